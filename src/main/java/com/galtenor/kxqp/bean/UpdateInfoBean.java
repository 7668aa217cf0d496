package com.galtenor.kxqp.bean;

/**
 * Update弹框Bean
 */
public class UpdateInfoBean {
    /**
     * Tells the dialog how to show this item, text or image.
     */
    private int itemType;        //显示类型
    private String itemTitle;    //显示标题
    /**
     * Width and height describe the image; margin applies to text.
     */
    private int itemWidth;       //图片宽度
    private int itemHeight;      //图片高度
    private int itemMargin;      //文字外边距
    private String itemUrl;      //图片地址
    /**
     * Items are shown in ascending itemSort order.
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
}
