/*
 * Holds one purchasable order item as strings from the order query, plus local flags for discount
 * and selection. Every string field starts as "" except orderSource and orderRemark, which start
 * null. Equality is object identity, so a list can hold two beans with the same orderId as
 * separate entries.
 */
package com.galtenor.kxqp.bean;

/**
 * 查询订单接口优化后的实体类
 */
public class OrderItemNewBean {

    //添加卡券，卡券id
    private String orderSource;
    //添加卡券，卡券说明
    private String orderRemark;

    /**
     * 商品主键id
     */
    private String orderId = "";

    /**
     * 是否是测试订单，0:否，1:是
     */
    private String isPayTest = "";

    /**
     * 价格，<b>仅实际付款金额,而无倍率信息，注意</b>
     */
    private String orderCurrentPrice = "";

    /**
     * 价格,有倍率信息的金额
     */
    private String orderOldPrice = "";

    /**
     * 接口返回的时间
     */
    private String orderTime = "";

    /**
     * 倍率
     */
    private String orderTitle = "";

    /**
     * 注册的tab标词
     */
    private String orderType = "";

    /**
     * 显示在标题右侧的描述
     */
    private String orderUnit = "";

    /**
     * 增值的文案
     */
    private String orderContent = "";

    /**
     * 测试使用的字段,产品描述
     */
    private String orderName = "";

    /**
     * 主标题
     */
    private String orderSubTitle = "";

    /**
     * 日期显示
     */
    private String orderDsc = "";

    /**
     * 轮播图上的文字颜色
     */
    private String tColor = "";

    /**
     * 轮播图上的背景颜色
     */
    private String bColor = "";

    /**
     * 额外的打点信息
     */
    private String orderExtra = "";

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    /**
     * Unlike most string fields here, this returns null until setOrderSource is called.
     * orderRemark behaves the same way.
     */
    public String getOrderSource() {
        return orderSource;
    }

    public void setOrderSource(String orderSource) {
        this.orderSource = orderSource;
    }

    public String getOrderRemark() {
        return orderRemark;
    }

    public void setOrderRemark(String orderRemark) {
        this.orderRemark = orderRemark;
    }

    /**
     * 标识当前选择item是否有优惠,true代表有优惠,使用{@link OrderItemNewBean#orderOldPrice}字段
     */
    private boolean hasDiscount = false;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * The selection flag for the list. It starts false and changes only through setChecked.
     */
    private boolean isChecked = false;

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * isPayTest has only a setter here, and its value is read back only through toString.
     */
    public void setIsPayTest(String isPayTest) {
        this.isPayTest = isPayTest;
    }

    public String getOrderCurrentPrice() {
        return orderCurrentPrice;
    }

    public void setOrderCurrentPrice(String orderCurrentPrice) {
        this.orderCurrentPrice = orderCurrentPrice;
    }

    public String getOrderOldPrice() {
        return orderOldPrice;
    }

    public void setOrderOldPrice(String orderOldPrice) {
        this.orderOldPrice = orderOldPrice;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getOrderTitle() {
        return orderTitle;
    }

    public void setOrderTitle(String orderTitle) {
        this.orderTitle = orderTitle;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getOrderUnit() {
        return orderUnit;
    }

    public void setOrderUnit(String orderUnit) {
        this.orderUnit = orderUnit;
    }

    public String getOrderContent() {
        return orderContent;
    }

    public void setOrderContent(String orderContent) {
        this.orderContent = orderContent;
    }

    public String getOrderSubTitle() {
        return orderSubTitle;
    }

    public void setOrderSubTitle(String orderSubTitle) {
        this.orderSubTitle = orderSubTitle;
    }

    public String getOrderDsc() {
        return orderDsc;
    }

    public void setOrderDsc(String orderDsc) {
        this.orderDsc = orderDsc;
    }

    public String getTColor() {
        return tColor;
    }

    public void setTColor(String tColor) {
        this.tColor = tColor;
    }

    public String getBColor() {
        return bColor;
    }

    public void setBColor(String bColor) {
        this.bColor = bColor;
    }

    /**
     * orderExtra and hasDiscount have setters but no getters in this class, and toString prints
     * neither.
     */
    public void setOrderExtra(String orderExtra) {
        this.orderExtra = orderExtra;
    }

    public void setHasDiscount(boolean hasDiscount) {
        this.hasDiscount = hasDiscount;
    }

    /**
     * Delegates to Object.equals, so two beans are equal only when they are the same instance,
     * even if every field matches.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * Matches equals by also using the identity-based Object.hashCode.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Leaves out orderSource, orderRemark, orderExtra and hasDiscount.
     */
    @Override
    public String toString() {
        return "OrderItemNewBean{" +
                "orderId='" + orderId + '\'' +
                ", isPayTest='" + isPayTest + '\'' +
                ", orderCurrentPrice='" + orderCurrentPrice + '\'' +
                ", orderOldPrice='" + orderOldPrice + '\'' +
                ", orderTime='" + orderTime + '\'' +
                ", orderTitle='" + orderTitle + '\'' +
                ", orderType='" + orderType + '\'' +
                ", orderUnit='" + orderUnit + '\'' +
                ", orderContent='" + orderContent + '\'' +
                ", orderName='" + orderName + '\'' +
                ", orderSubTitle='" + orderSubTitle + '\'' +
                ", orderDsc='" + orderDsc + '\'' +
                ", tColor='" + tColor + '\'' +
                ", bColor='" + bColor + '\'' +
                ", isChecked=" + isChecked +
                '}';
    }
}
