package com.android.spush.bean;

import java.util.List;

public class ThirdAppBean extends BaseBean{
    List<ThirdAppDataBean> dataList;

    @Override
    public String toString() {
        return "ThirdAppBean{" +
                "index_='" + index + '\'' +
                ", data=" + data +
                ", show=" + show +
                ", read=" + read +
                ", type=" + type +
                ", dataList=" + dataList +
                '}';
    }

    public List<ThirdAppDataBean> getDataList() {
        return dataList;
    }

    public void setDataList(List<ThirdAppDataBean> dataList) {
        this.dataList = dataList;
    }

    public static class ThirdAppDataBean{
        int id;
        ThirdAppMsgBean msg;
        String period;
        String network;
        String appName;
        String pkgName;
        String deepLink;

        @Override
        public String toString() {
            return "DataBean{" +
                    "id=" + id +
                    ", msg=" + msg +
                    ", period='" + period + '\'' +
                    ", network='" + network + '\'' +
                    ", appName='" + appName + '\'' +
                    ", pkgName='" + pkgName + '\'' +
                    ", deepLink='" + deepLink + '\'' +
                    '}';
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setPkgName(String pkgName) {
            this.pkgName = pkgName;
        }

        public String getDeepLink() {
            return deepLink;
        }

        public void setDeepLink(String deepLink) {
            this.deepLink = deepLink;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public ThirdAppMsgBean getMsg() {
            return msg;
        }

        public void setMsg(ThirdAppMsgBean msg) {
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

        public static class  ThirdAppMsgBean{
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
