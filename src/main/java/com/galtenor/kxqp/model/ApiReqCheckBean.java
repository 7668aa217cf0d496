package com.galtenor.kxqp.model;

import java.util.List;

/** Which api requests may be skipped: the server's time (seconds) and, per api (pos), its switch, path and last update. */
public class ApiReqCheckBean {
    private int currentTime;
    private List<ReqDataBean> reqData;

    public int getCurrentTime() {
        return currentTime;
    }

    public List<ReqDataBean> getReqData() {
        return reqData;
    }

    @Override
    public String toString() {
        return "ApiReqCheckBean{currentTime=" + currentTime + ", reqData=" + (reqData == null ? 0 : reqData.size()) + "}";
    }

    public static class ReqDataBean {
        private String pos;
        private int switchX;
        private String req_path;
        private int utime;

        public String getPos() {
            return pos;
        }

        public int getSwitchX() {
            return switchX;
        }

        public String getReq_path() {
            return req_path;
        }

        public int getUtime() {
            return utime;
        }
    }
}
