/*
 * Holds one message or download entry: its text, link, file checks and version data, plus its
 * position, sort order, and read and checked flags. Fields are package-private, so subclasses and
 * classes in this package read size, verName and extra directly; those three have setters but no
 * getters here.
 */
package com.galtenor.kxqp.bean;

import org.json.JSONObject;

public class InfoItemBean {

    /**
     * index and sortOrder are separate ints, and setting one never changes the other.
     */
    int index;
    boolean checkStatus;
    boolean readStatus;
    int sortOrder;
    String type;
    String title;
    String content;
    String tail;
    /**
     * time, verCode and size are kept as strings, so any number parsing is left to the reader.
     */
    String time;
    String url;
    String size;
    String md5;
    String verCode;
    String verName;
    String targetActivity;
    /**
     * A raw org.json object. setExtra stores the reference it is given, with no parsing.
     */
    JSONObject extra;


    public String getTail() {
        return tail;
    }

    public void setTail(String tail) {
        this.tail = tail;
    }

    public void setExtra(JSONObject extra) {
        this.extra = extra;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setSize(String size) {
        this.size = size;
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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }

    public boolean isReadStatus() {
        return readStatus;
    }

    public void setReadStatus(boolean readStatus) {
        this.readStatus = readStatus;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTargetActivity() {
        return targetActivity;
    }

    public void setTargetActivity(String targetActivity) {
        this.targetActivity = targetActivity;
    }
}
