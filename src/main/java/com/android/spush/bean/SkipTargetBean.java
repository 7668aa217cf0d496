package com.android.spush.bean;

import java.util.List;

import org.json.JSONObject;

public class SkipTargetBean extends BaseBean{
    List<SkipTargetDataBean> dataList;

    @Override
    public String toString() {
        return "SkipTargetBean{" +
                "index_='" + index + '\'' +
                ", data=" + data +
                ", show=" + show +
                ", read=" + read +
                ", type=" + type +
                ", dataList=" + dataList +
                '}';
    }

    public List<SkipTargetDataBean> getDataList() {
        return dataList;
    }

    public void setDataList(List<SkipTargetDataBean> dataList) {
        this.dataList = dataList;
    }

    public static class SkipTargetDataBean{
        int id;
        SkipTargetMsgBean msg;
        String period;
        String network;
        JSONObject extra;

        @Override
        public String toString() {
            return "DataBean{" +
                    "id=" + id +
                    ", msg=" + msg +
                    ", period='" + period + '\'' +
                    ", network='" + network + '\'' +
                    ", targetActivity='" + targetActivity + '\'' +
                    '}';
        }

        String targetActivity;

        public void setExtra(JSONObject extra) {
            this.extra = extra;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public SkipTargetMsgBean getMsg() {
            return msg;
        }

        public void setMsg(SkipTargetMsgBean msg) {
            this.msg = msg;
        }

        public String getPeriod() {
            return period;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public void setNetwork(String network) {
            this.network = network;
        }

        public String getTargetActivity() {
            return targetActivity;
        }

        public void setTargetActivity(String targetActivity) {
            this.targetActivity = targetActivity;
        }

        public static class  SkipTargetMsgBean{
            private String title;
            private String content;

            @Override
            public String toString() {
                return "MsgBean{" +
                        "title='" + title + '\'' +
                        ", content='" + content + '\'' +
                        '}';
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getContent() {
                return content;
            }

            public void setContent(String content) {
                this.content = content;
            }
        }
    }
}
