package com.android.spush.bean;

import java.util.List;

public class UpdateBean extends BaseBean{
    List<UpdateDataBean> dataList;

    @Override
    public String toString() {
        return "UpdateBean{" +
                "index_='" + index + '\'' +
                ", data=" + data +
                ", show=" + show +
                ", read=" + read +
                ", type=" + type +
                ", dataList=" + dataList +
                '}';
    }

    public List<UpdateDataBean> getDataList() {
        return dataList;
    }

    public void setDataList(List<UpdateDataBean> dataList) {
        this.dataList = dataList;
    }

    public static class UpdateDataBean{
        int id;
        UpdateMsgBean msg;
        String period;
        String network;
        String url;
        String md5;
        String verCode;
        String verName;
        String size;

        @Override
        public String toString() {
            return "DataBean{" +
                    "id=" + id +
                    ", msg=" + msg +
                    ", period='" + period + '\'' +
                    ", network='" + network + '\'' +
                    ", url='" + url + "" +
                    md5 + "" +
                    verCode + "" +
                    verName +
                    "', size='" + size + '\'' +
                    '}';
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public String getVerCode() {
            return verCode;
        }

        public void setVerCode(String verCode) {
            this.verCode = verCode;
        }

        public void setVerName(String verName) {
            this.verName = verName;
        }

        public void setSize(String size) {
            this.size = size;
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

        public UpdateMsgBean getMsg() {
            return msg;
        }

        public void setMsg(UpdateMsgBean msg) {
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

        public static class  UpdateMsgBean{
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
