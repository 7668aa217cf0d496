package com.galtenor.kxqp.points.bean;

/**
 * Gson bean for one entry of the coins detail list: what the coins were for, when, how many, and
 * whether they were earned ("1") or spent.
 */
public class CoinsDetailBean {
    private String name;
    private String cdate;
    private String mark;
    private String coins;

    public String getName() {
        return name;
    }

    public String getCdate() {
        return cdate;
    }

    public String getMark() {
        return mark;
    }

    public String getCoins() {
        return coins;
    }
}
