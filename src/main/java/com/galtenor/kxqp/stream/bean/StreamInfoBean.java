/*
 * Data holder for one stream entry, either a news item or an ad. It carries text fields, a comment
 * count, one image URL plus an image list, and flags that mark an entry as an ad, a big picture, a
 * video or a placeholder. It has no behaviour beyond its getters and setters, and every flag and
 * the count start at false or 0.
 */
package com.galtenor.kxqp.stream.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 信息流的一条资讯或广告
 */
public class StreamInfoBean {

    private String title;
    private String desc;
    private String source;
    private String publishTime;
    private int commentNum;
    private String imgUrl;
    /**
     * Starts as an empty list, so getImages returns a list until setImages is given null.
     * setImages keeps the list it is passed, so later changes the caller makes to that list show
     * here.
     */
    private List<String> images = new ArrayList<>();
    private boolean ad;
    private boolean bigPic;
    private boolean video;
    /** 无内容时占位 */
    private boolean temp;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public int getCommentNum() {
        return commentNum;
    }

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public boolean isBigPic() {
        return bigPic;
    }

    public void setBigPic(boolean bigPic) {
        this.bigPic = bigPic;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }
}
