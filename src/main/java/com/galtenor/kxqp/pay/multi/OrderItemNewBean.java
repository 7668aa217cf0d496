package com.galtenor.kxqp.pay.multi;

public class OrderItemNewBean {
    /**
     * Fields default to empty strings so the list rows and pay extras never receive null from an
     * unset field.
     */
    private String orderVid = "";
    private String orderPrice = "";
    private String orderTitle = "";
    private String orderType = "";
    private String orderLabel = "";
    /**
     * A boxed Boolean that callers unbox directly, so setting it to null makes them throw.
     */
    private Boolean selected = false;

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public String getOrderVid() {
        return orderVid;
    }

    public void setOrderVid(String orderVid) {
        this.orderVid = orderVid;
    }

    public String getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(String orderPrice) {
        this.orderPrice = orderPrice;
    }

    public String getOrderTitle() {
        return orderTitle;
    }

    public void setOrderTitle(String orderTitle) {
        this.orderTitle = orderTitle;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getOrderLabel() {
        return orderLabel;
    }

    public void setOrderLabel(String orderLabel) {
        this.orderLabel = orderLabel;
    }

    @Override
    public String toString() {
        return "OrderItemNewBean{" +
                "orderVid='" + orderVid + '\'' +
                ", orderPrice='" + orderPrice + '\'' +
                ", orderTitle='" + orderTitle + '\'' +
                ", orderType='" + orderType + '\'' +
                ", orderLabel='" + orderLabel + '\'' +
                '}';
    }
}
