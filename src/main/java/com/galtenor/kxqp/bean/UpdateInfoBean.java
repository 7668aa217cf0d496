/*
 * Holds two sets of values for an update dialog. One is a display item with type, title, image
 * size, margin, image link and sort order; the other is a notice with position, title, two integer
 * ids, time, link and flag. Every field is a plain mutable value with a getter and setter and no
 * checks, and the two sets share no fields.
 */
package com.galtenor.kxqp.bean;

/**
 * Update弹框Bean
 */
public class UpdateInfoBean {
    private int itemType;        //显示类型
    private String itemTitle;    //显示标题
    private int itemWidth;       //图片宽度
    private int itemHeight;      //图片高度
    private int itemMargin;      //文字外边距
    private String itemUrl;      //图片地址
    /**
     * The display order as an int; the bean does not sort anything itself.
     */
    private int itemSort;        //显示顺序

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public int getItemMargin() {
        return itemMargin;
    }

    public void setItemMargin(int itemMargin) {
        this.itemMargin = itemMargin;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public void setItemUrl(String itemUrl) {
        this.itemUrl = itemUrl;
    }

    public int getItemSort() {
        return itemSort;
    }

    public void setItemSort(int itemSort) {
        this.itemSort = itemSort;
    }

    // The update notice itself: where it shows (pos), its title, its content and channel ids,
    // when (time), its link and flag.
    private int pos;
    private String title;
    /**
     * con and ch are ints, so their ids are numbers rather than text.
     */
    private int con;
    private int ch;
    /**
     * Stored as an int, unlike the long times used in the coupon beans. The bean does no
     * conversion.
     */
    private int time;
    private String link;
    private int flag;

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCon() {
        return con;
    }

    public void setCon(int con) {
        this.con = con;
    }

    public int getCh() {
        return ch;
    }

    public void setCh(int ch) {
        this.ch = ch;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
