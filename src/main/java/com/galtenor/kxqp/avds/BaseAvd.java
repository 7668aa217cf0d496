/*
 * Holds the fields every ad object shares and lets one ad copy them from another; AvdsFactory uses
 * cloneBaseData to hand its values to each ad it builds.
 */
package com.galtenor.kxqp.avds;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告的公共数据：广告来源、上报标识、竞价id、配置前缀
 */
public class BaseAvd {

    private int ad_source;
    private int ad_flag_upload;
    private String ad_bid;
    private String pref;
    /**
     * A per-object key-value store that cloneBaseData does not copy, so each new ad starts with an
     * empty map.
     */
    private Map<String, Object> infoMap = new HashMap<>();

    public int getAd_source() {
        return ad_source;
    }

    public void setAd_source(int ad_source) {
        this.ad_source = ad_source;
    }

    public int getAd_flag_upload() {
        return ad_flag_upload;
    }

    public void setAd_flag_upload(int ad_flag_upload) {
        this.ad_flag_upload = ad_flag_upload;
    }

    public String getAd_bid() {
        return ad_bid;
    }

    public void setAd_bid(String ad_bid) {
        this.ad_bid = ad_bid;
    }

    public String getPref() {
        return pref;
    }

    public void setPref(String pref) {
        this.pref = pref;
    }

    /**
     * 复制另一个广告的公共数据
     */
    public void cloneBaseData(BaseAvd other) {
        // A null source leaves every field of this ad unchanged.
        if (other == null) {
            return;
        }
        ad_source = other.ad_source;
        ad_flag_upload = other.ad_flag_upload;
        ad_bid = other.ad_bid;
        pref = other.pref;
    }

    public void putInfoMap(String key, Object value) {
        infoMap.put(key, value);
    }

    public Object getValueFromInfoMap(String key) {
        return infoMap.get(key);
    }
}
