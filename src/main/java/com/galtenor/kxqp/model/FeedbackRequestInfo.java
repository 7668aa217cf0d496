/*
 * Serializable holder of one feedback, filled through setters. The path lists start empty, and
 * netPathList can only be filled through the list its getter returns.
 */
package com.galtenor.kxqp.model;

import java.io.Serializable;
import java.util.ArrayList;

/** A feedback to send: its type and text, how to reach the user, and its pictures (local, then uploaded). */
public class FeedbackRequestInfo implements Serializable {
    private int type;
    private String content;
    private String phoneNum;
    private String qqNum;
    private String uid;
    private boolean arm64;
    private String feedbackId;
    /**
     * Never null unless setLocalPathList is given null.
     */
    private ArrayList<String> localPathList = new ArrayList<>();
    /**
     * Has no setter, so callers add uploaded paths to the list returned by getNetPathList.
     */
    private ArrayList<String> netPathList = new ArrayList<>();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getQqNum() {
        return qqNum;
    }

    public void setQqNum(String qqNum) {
        this.qqNum = qqNum;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isArm64() {
        return arm64;
    }

    public void setArm64(boolean arm64) {
        this.arm64 = arm64;
    }

    public String getFeedbackId() {
        return feedbackId;
    }

    public void setFeedbackId(String feedbackId) {
        this.feedbackId = feedbackId;
    }

    public ArrayList<String> getLocalPathList() {
        return localPathList;
    }

    public void setLocalPathList(ArrayList<String> localPathList) {
        this.localPathList = localPathList;
    }

    public ArrayList<String> getNetPathList() {
        return netPathList;
    }

    @Override
    public String toString() {
        // Leaves out uid, arm64, feedbackId and the local paths.
        return "type=" + type + ", content=" + content + ", phone=" + phoneNum + ", qq=" + qqNum + ", pictures=" + netPathList;
    }
}
