/*
 * Describes one payment option in a list, with its title, icon, tip and type id. Every field is
 * fixed at construction except the checked flag, which setChecked changes so a screen can mark the
 * chosen option.
 */
package com.galtenor.kxqp.pay.ali;

/**
 * 支付页的一种支付方式：名称、图标、是否选中、提示语和支付方式 id（1 支付宝，2/5 微信，3 京东，4 京东白条）
 */
public class PayTypeItem {
    private final String title;
    private final int iconRes;
    /**
     * This is the only mutable field, and nothing in this class keeps a single item checked across
     * a list.
     */
    private boolean checked;
    private final String tip;
    private final int payType;

    public PayTypeItem(String title, int iconRes, boolean checked, String tip, int payType) {
        this.title = title;
        this.iconRes = iconRes;
        this.checked = checked;
        this.tip = tip;
        this.payType = payType;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getTip() {
        return tip;
    }

    public int getPayType() {
        return payType;
    }
}
