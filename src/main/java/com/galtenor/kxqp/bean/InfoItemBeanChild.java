/*
 * Adds two integer fields, web and wx, to an info item, and prints them with the inherited fields
 * for logging.
 */
package com.galtenor.kxqp.bean;

public class InfoItemBeanChild extends InfoItemBean {
    int web;

    public int getWeb() {
        return web;
    }

    public void setWeb(int web) {
        this.web = web;
    }

    public int getWx() {
        return wx;
    }

    public void setWx(int wx) {
        this.wx = wx;
    }

    /**
     * Declared after its accessors; field order does not affect the getters above.
     */
    int wx;

    /**
     * Prints index under the label index_, and leaves out sortOrder and extra.
     */
    @Override
    public String toString() {
        return "InfoItemBeanChild{" +
                "web=" + web +
                ", wx=" + wx +
                ", checkStatus=" + checkStatus +
                ", readStatus=" + readStatus +
                ", type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", tail='" + tail + '\'' +
                ", time='" + time + '\'' +
                ", url='" + url + '\'' +
                ", size='" + size + '\'' +
                ", md5='" + md5 + '\'' +
                ", verCode='" + verCode + '\'' +
                ", verName='" + verName + '\'' +
                ", targetActivity='" + targetActivity + '\'' +
                ", index_=" + index +
                '}';
    }
}
