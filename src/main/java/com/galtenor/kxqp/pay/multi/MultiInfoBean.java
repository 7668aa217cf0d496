/*
 * Holds the parsed engine record that MultiOrderFragment reads. A non-null instance there means
 * the engine has been bought, and posId picks the slot in the engine package lookup. endDate fills
 * the expiry text, and durl and mpkg are handed to the download call. The fields are plain and
 * mutable with no checks. toString prints every field except valid, and it quotes the integer
 * posId the same way as the strings.
 */
package com.galtenor.kxqp.pay.multi;

public class MultiInfoBean {
    /**
     * Zero-based slot index. It is shown to users as posId + 1 and zero-padded to three digits in
     * the renewal flag, so slot 7 becomes "007".
     */
    private int posId;
    private String tips;
    private String endDate;
    private String endTime;
    private String md5;
    private String size;
    private String durl;
    private String mpkg;
    private boolean valid;

    public int getPosId() {
        return posId;
    }

    public void setPosId(int posId) {
        this.posId = posId;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDurl() {
        return durl;
    }

    public void setDurl(String durl) {
        this.durl = durl;
    }

    public String getMpkg() {
        return mpkg;
    }

    public void setMpkg(String mpkg) {
        this.mpkg = mpkg;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public String toString() {
        return "MultiInfoBean{" +
                "posId='" + posId + '\'' +
                ", tips='" + tips + '\'' +
                ", endDate='" + endDate + '\'' +
                ", endTime='" + endTime + '\'' +
                ", md5='" + md5 + '\'' +
                ", size='" + size + '\'' +
                ", durl='" + durl + '\'' +
                ", mpkg='" + mpkg + '\'' +
                '}';
    }
}
