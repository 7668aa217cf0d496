/*
 * Holds one ad platform entry with its weight and ad id, ordered by weight so that sorting puts
 * heavier entries first. compareTo casts its argument and throws ClassCastException for other
 * types. equals and hashCode keep Object identity.
 */
package com.galtenor.kxqp.ui.ad;

/**
 * description：广告策略bean
 */
public class BannerAdPolicy implements Comparable{

    private int adPlat;
    private int weight;
    private String adId;

    @Override
    public int compareTo(Object o) {
        return compareWeight((BannerAdPolicy) o);
    }

    @Override
    public String toString() {
        return "BannerAdPolicyBean{" +
                "adPlat=" + adPlat +
                ", weight=" + weight +
                ", adId=" + adId +
                '}';
    }

    public int getAdPlat() {
        return adPlat;
    }

    public void setAdPlat(int adPlat) {
        this.adPlat = adPlat;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public int compareWeight(BannerAdPolicy bean2) {
        // The reversed subtraction gives descending order: weight 10 against 3 yields 3 - 10 = -7,
        // so the 10 sorts first.
        return bean2.weight - weight;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
