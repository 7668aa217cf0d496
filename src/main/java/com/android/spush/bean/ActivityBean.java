package com.android.spush.bean;

import java.util.List;

public class ActivityBean extends BaseBean{

    private List<ActivityDataBean> dataList;

    public List<ActivityDataBean> getDataList() {
        return dataList;
    }

    public void setDataList(List<ActivityDataBean> dataList) {
        this.dataList = dataList;
    }

    @Override
    public String toString() {
        return "ActivityBean{" +
                "index_='" + index + '\'' +
                ", data=" + data +
                ", show=" + show +
                ", read=" + read +
                ", type=" + type +
                ", dataList=" + dataList +
                '}';
    }

    public static class ActivityDataBean{

        private int id;
        private ActivityMsgBean msg;
        private String period;
        private String network;
        String targetActivity;
        int targetCode;
        int web;
        /**
         * 活动链接
         */
        private String url;

        @Override
        public String toString() {
            return "DataBean{" +
                    "id=" + id +
                    ", msg=" + msg +
                    ", period='" + period + '\'' +
                    ", network='" + network + '\'' +
                    ", targetActivity='" + targetActivity + "" +
                    targetCode +
                    ", web=" + web +
                    ", url='" + url + '\'' +
                    '}';
        }

        public int getTargetCode() {
            return targetCode;
        }

        public void setTargetCode(int targetCode) {
            this.targetCode = targetCode;
        }

        public int getWeb() {
            return web;
        }

        public void setWeb(int web) {
            this.web = web;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public ActivityMsgBean getMsg() {
            return msg;
        }

        public void setMsg(ActivityMsgBean msg) {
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

        public static class ActivityMsgBean {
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
