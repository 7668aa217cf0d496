package com.android.spush.bean;

import java.util.List;

public class VipBean extends BaseBean{
    private List<VipDataBean> dataList;

    public List<VipDataBean> getDataList() {
        return dataList;
    }

    public void setDataList(List<VipDataBean> dataList) {
        this.dataList = dataList;
    }

    @Override
    public String toString() {
        return "VipBean{" +
                "index_='" + index + '\'' +
                ", data=" + data +
                ", show=" + show +
                ", read=" + read +
                ", type=" + type +
                ", dataList=" + dataList +
                '}';
    }

    public static class VipDataBean{
        private int id;
        private String memberShipDue;
        private VipMsgBean msg;
        private String period;
        private String network;

        @Override
        public String toString() {
            return "DataBean{" +
                    "id=" + id +
                    ", memberShipDue='" + memberShipDue + '\'' +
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

        public String getMemberShipDue() {
            return memberShipDue;
        }

        public void setMemberShipDue(String memberShipDue) {
            this.memberShipDue = memberShipDue;
        }

        public VipMsgBean getMsg() {
            return msg;
        }

        public void setMsg(VipMsgBean msg) {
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

        public static class VipMsgBean {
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
