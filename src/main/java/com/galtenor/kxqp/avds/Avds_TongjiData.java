/*
 * Carries the platform and ad id of an ad event to callbacks; toString prints both, and a null
 * field shows as the word null.
 */
package com.galtenor.kxqp.avds;

/**
 * 广告回调带出的统计数据
 */
public class Avds_TongjiData {

    /**
     * 广告平台
     */
    public String supplier;

    public String adId;

    public Avds_TongjiData(String supplier, String adId) {
        this.supplier = supplier;
        this.adId = adId;
    }

    @Override
    public String toString() {
        return "Avds_TongjiData{supplier='" + supplier + "', adId='" + adId + "'}";
    }
}
