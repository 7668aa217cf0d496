package com.android.spush.bean;

import java.util.List;

public class MessageBean extends BaseBean{
    List<MessageDataBean> dataList;

    @Override
    public String toString() {
        return "MessageBean{" +
                "index_='" + index + '\'' +
                ", data=" + data +
                ", show=" + show +
                ", read=" + read +
                ", type=" + type +
                ", dataList=" + dataList +
                '}';
    }

    public List<MessageDataBean> getDataList() {
        return dataList;
    }

    public void setDataList(List<MessageDataBean> dataList) {
        this.dataList = dataList;
    }

    public static class MessageDataBean{
        int id;
        MessageMsgBean msg;
        String period;
        String network;

        @Override
        public String toString() {
            return "DataBean{" +
                    "id='" + id + '\'' +
                    ", msg=" + msg +
                    ", period='" + period + '\'' +
                    ", network='" + network + '\'' +
                    '}';
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public MessageMsgBean getMsg() {
            return msg;
        }

        public void setMsg(MessageMsgBean msg) {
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

        public static class MessageMsgBean {
            private String title;
            private String content;
            private String tail;

            @Override
            public String toString() {
                return "MsgBean{" +
                        "title='" + title + '\'' +
                        ", content='" + content + '\'' +
                        ", tail='" + tail + '\'' +
                        '}';
            }

            public String getTail() {
                return tail;
            }

            public void setTail(String tail) {
                this.tail = tail;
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
