package com.android.spush.bean;

import java.util.List;

public class NewsBean extends BaseBean{
    List<NewsDataBean> dataList;

    @Override
    public String toString() {
        return "NewsBean{" +
                "index_='" + index + '\'' +
                ", data=" + data +
                ", show=" + show +
                ", read=" + read +
                ", type=" + type +
                ", dataList=" + dataList +
                '}';
    }

    public List<NewsDataBean> getDataList() {
        return dataList;
    }

    public void setDataList(List<NewsDataBean> dataList) {
        this.dataList = dataList;
    }

    public static class NewsDataBean{
        int id;
        NewsMsgBean msg;
        String period;
        String network;
        String url;

        @Override
        public String toString() {
            return "DataBean{" +
                    "id='" + id + '\'' +
                    ", msg=" + msg +
                    ", period='" + period + '\'' +
                    ", network='" + network + '\'' +
                    ", url='" + url + '\'' +
                    '}';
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

        public NewsMsgBean getMsg() {
            return msg;
        }

        public void setMsg(NewsMsgBean msg) {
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

        public static class NewsMsgBean {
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
