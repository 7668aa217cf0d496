/*
 * Holds one candidate ad in a parallel round: its platform, id, price, timeout, immediate flag,
 * load status, whether it competes, and the index of its group. Status starts as WAITING and is
 * updated through setStatus as loading proceeds. compareTo lets a list of candidates be sorted so
 * that the best one comes first, using price and then load success.
 */
package com.galtenor.kxqp.splash.bean;

public class ParallelAdBean implements Comparable<ParallelAdBean> {

    private static final String TAG = "SplashAdBean";
    private int adPlat;
    private String adId;
    private int price;
    private int out_time;
    private int is_now;
    /**
     * Every new bean starts as WAITING until setStatus changes it.
     */
    private AdStatus status = AdStatus.WAITING;
    private int arrayIndex;//二级数组在一级数组中的索引
    private boolean isCompeteAd;

    public boolean isCompeteAd() {
        return isCompeteAd;
    }

    public void setCompeteAd(boolean competeAd) {
        isCompeteAd = competeAd;
    }

    public AdStatus getStatus() {
        return status;
    }

    public void setStatus(AdStatus status) {
        this.status = status;
    }

    public int getArrayIndex() {
        return arrayIndex;
    }

    public void setArrayIndex(int arrayIndex) {
        this.arrayIndex = arrayIndex;
    }

    public int getAdPlat() {
        return adPlat;
    }

    public void setAdPlat(int adPlat) {
        this.adPlat = adPlat;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getOut_time() {
        return out_time;
    }

    public void setOut_time(int out_time) {
        this.out_time = out_time;
    }

    /**
     * The flag is stored as an int. Only 1 reads as true, and 0, 2 or any other value reads as
     * false.
     */
    public boolean getIs_now() {
        return is_now == 1;
    }

    public void setIs_now(int is_now) {
        this.is_now = is_now;
    }

    @Override
    public String toString() {
        return "SplashAdBean{" +
            "adPlat=" + adPlat +
            ", adId='" + adId + '\'' +
            ", price=" + price +
            ", out_time=" + out_time +
            ", is_now=" + is_now +
            ", status=" + status +
            ", arrayIndex=" + arrayIndex +
            ", isCompeteAd=" + isCompeteAd +
            '}';
    }


    /**
     * Orders higher prices first, so sorting puts the best ad at index 0; price -1 means no price
     * yet and sorts first, so a bidding ad is waited for. With equal prices an ad that loaded
     * successfully sorts ahead. The ordering is not symmetric for every status pair.
     */
    @Override
    public int compareTo(ParallelAdBean node) {
        // Example: if this price is 5 and the other is -1, the result is 1, so the unpriced ad
        // goes ahead. If both are -1, the result is 0.
        if (node.price == -1) {
            return price == -1 ? 0 : 1;
        }
        // Example: if this price is -1 and the other is 5, control falls through to -1, so this
        // unpriced ad sorts first.
        if (price != -1) {
            if (node.price > price) {
                // Example: if this price is 5 and the other is 8, the result is 1, so the dearer
                // ad sorts ahead.
                return 1;
            }
            if (node.price >= price) {
                // Here the prices are equal. A loaded other ad wins with 1. If neither ad is
                // loaded, the result is 0. If only this one is loaded, the result is -1.
                if (node.getStatus() == AdStatus.LOAD_SUCCESS) {
                    return 1;
                }
                if (getStatus() != AdStatus.LOAD_SUCCESS) {
                    return 0;
                }
            }
        }
        return -1;
    }
}
