/*
 * Holds the activity's fields as read, with most texts in a Chinese and an English field side by
 * side; the caller picks which one to show. Only imgUrl can be changed after reading.
 */
package com.galtenor.kxqp.model;

/** The praise-for-reward activity: texts in Chinese and English, its picture, and the user's state in it. */
public class HighPraiseBean {
    /**
     * showSwitch is kept as a string and isGet as an int, so callers compare them in different
     * ways.
     */
    private String showSwitch;
    private int isGet;
    private String title;
    private String titleEn;
    private String enterName;
    private String enterNameEn;
    private String banner;
    private String bannerEn;
    private String imgUrl;
    private String msgCn;
    private String msgEn;
    private String noMsgCn;
    private String noMsgEn;
    private String passMsgCn;
    private String passMsgEn;
    private String ruleCn;
    private String ruleEn;

    public String getShowSwitch() {
        return showSwitch;
    }

    public int getIsGet() {
        return isGet;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public String getEnterName() {
        return enterName;
    }

    public String getEnterNameEn() {
        return enterNameEn;
    }

    public String getBanner() {
        return banner;
    }

    public String getBannerEn() {
        return bannerEn;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    /**
     * The only setter; it lets a caller replace the picture url after parsing.
     */
    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getMsgCn() {
        return msgCn;
    }

    public String getMsgEn() {
        return msgEn;
    }

    public String getNoMsgCn() {
        return noMsgCn;
    }

    public String getNoMsgEn() {
        return noMsgEn;
    }

    public String getPassMsgCn() {
        return passMsgCn;
    }

    public String getPassMsgEn() {
        return passMsgEn;
    }

    public String getRuleCn() {
        return ruleCn;
    }

    public String getRuleEn() {
        return ruleEn;
    }
}
