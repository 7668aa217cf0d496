/*
 * Holds one activity coupon ticket: its kind, the value that kind uses (discount, fixed price,
 * reduction or experience days), its validity window, a usability flag and linked order ids.
 * Instances travel between Android components as a Parcelable, and writeToParcel and the Parcel
 * constructor share one field order. Sorting runs compareTo, then compareTicket, then
 * compareByType, putting usable tickets first and then ordering by type number and that type's own
 * value. The static isValidTicketId checks an id string by its numeric range, and isAboutToExpire
 * reads the end time in either seconds or milliseconds.
 */
package com.galtenor.kxqp.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动通用卡券对象
 */
public class ActivityTicketBean implements Parcelable , Comparable {
    /**
     * Defaults to -1, which matches none of the cases in compareByType, so two tickets both left
     * at -1 compare as equal there.
     */
    int ticketType = -1;//卡券类型，1是折扣券，2是固定价格，3是减钱券，4是赠送体验
    String ticketId;//卡券Id
    int orderType = -1;
    int ticketDiscount;//折扣
    float fullPrice;//满赠
    float reducePrice;//减
    float fixedPrice;//固定价格
    int experienceDays;//赠送时间

    String ticketText;  //卡券描述文案
    long ticketStartTime;//卡券开始时间
    long ticketEndTime;//卡券结束时间

    /**
     * New tickets start usable, and compareTicket ranks usable tickets ahead of unusable ones.
     */
    boolean canUse = true;
    /**
     * Initialised empty, so a ticket built with the no-argument constructor returns a list rather
     * than null from getOrderIdList; after unparcelling it holds whatever createStringArrayList
     * returned.
     */
    List<String> orderIdList = new ArrayList<>();

    int rid = 0;

    public ActivityTicketBean() {
    }

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    /**
     * Returns the field itself rather than a copy, so callers add or remove order ids through it;
     * there is no setter.
     */
    public List<String> getOrderIdList() {
        return orderIdList;
    }

    public int getTicketType() {
        return ticketType;
    }

    public void setTicketType(int ticketType) {
        this.ticketType = ticketType;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public int getTicketDiscount() {
        return ticketDiscount;
    }

    public void setTicketDiscount(int ticketDiscount) {
        this.ticketDiscount = ticketDiscount;
    }

    public float getFullPrice() {
        return fullPrice;
    }

    public void setFullPrice(float fullPrice) {
        this.fullPrice = fullPrice;
    }

    public float getReducePrice() {
        return reducePrice;
    }

    public void setReducePrice(float reducePrice) {
        this.reducePrice = reducePrice;
    }

    public float getFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(float fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public int getExperienceDays() {
        return experienceDays;
    }

    public void setExperienceDays(int experienceDays) {
        this.experienceDays = experienceDays;
    }

    public String getTicketText() {
        return ticketText;
    }

    public void setTicketText(String ticketText) {
        this.ticketText = ticketText;
    }

    public long getStartTime() {
        return ticketStartTime;
    }

    public void setStartTime(long ticketStartTime) {
        this.ticketStartTime = ticketStartTime;
    }

    public long getEndTime() {
        return ticketEndTime;
    }

    public void setEndTime(long ticketEndTime) {
        this.ticketEndTime = ticketEndTime;
    }

    public boolean isCanUse() {
        return canUse;
    }

    public void setCanUse(boolean canUse) {
        this.canUse = canUse;
    }

    /**
     * Accepts only a non-empty, digits-only string whose integer value lies in 7000 to 7999; for
     * example "7123" is valid, while "6999", "8000" and "-7123" are not, the last failing the
     * digits-only check.
     */
    public static boolean isValidTicketId(String ticketId) {
        boolean isValidTicketId = false;
        if (!TextUtils.isEmpty(ticketId)) {
            if (TextUtils.isDigitsOnly(ticketId)) {
                int parseInt = Integer.parseInt(ticketId);
                if (parseInt >= 7000 && parseInt < 8000) {
                    isValidTicketId = true;
                }
            }
        }
        return isValidTicketId;
    }

    /**
     * Casts its argument, so comparing against any other type throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareTicket((ActivityTicketBean) o);
    }

    /**
     * Usable tickets sort before unusable ones; a null argument sorts after this ticket. Two
     * unusable tickets compare as equal.
     */
    public int compareTicket(ActivityTicketBean another) {
        int result = -1;
        if(another == null) {
            return result;
        }
        Log.d("ActivityTicketBean", "isCanUse = " + isCanUse() + ", another.isCanUse = " + another.isCanUse());
        // Type and value ordering applies only among usable tickets, so an unusable ticket is
        // never ranked by its price or discount.
        if(isCanUse() && another.isCanUse()) {
            result = compareByType(another);
        } else {
            if(isCanUse()) {
                result = - 1;
            } else {
                result = another.isCanUse() ? 1 : 0;
            }
        }
        return result;
    }

    private int compareByType(ActivityTicketBean another) {
        int result = -1;
        Log.d("ActivityTicketBean", "getTicketType = " + getTicketType() + ", another = " + another.getTicketType());
        // Different types order by ascending type number: type 1 against type 4 gives 1 - 4 = -3,
        // so discount tickets come first and experience-day tickets last.
        if(getTicketType() != another.getTicketType()) {//时间券排序靠后
            result = getTicketType() - another.getTicketType();
            return result;
        }
        switch (getTicketType()) {
            case 1:
                // Within a type the smaller value sorts first: a discount of 7 against 9 gives -2,
                // and the same holds for reductions and experience days below.
                result = getTicketDiscount() - another.getTicketDiscount();
                break;
            case 2:
                // Prices are compared directly, so fractional gaps such as 9.5 and 10.0 keep their
                // order.
                result = Float.compare(getFixedPrice(), another.getFixedPrice());
                break;
            case 3:
                result = Float.compare(getReducePrice(), another.getReducePrice());
                break;
            case 4:
                result = getExperienceDays() - another.getExperienceDays();
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    @Override
    public String toString() {
        return "ActivityTicketBean{" +
                "ticketType=" + ticketType +
                ", ticketId='" + ticketId +
                ", orderType=" + orderType +
                ", ticketDiscount=" + ticketDiscount +
                ", fullPrice=" + fullPrice +
                ", reducePrice=" + reducePrice +
                ", fixedPrice=" + fixedPrice +
                ", experienceDays=" + experienceDays +
                ", ticketText='" + ticketText + '\'' +
                ", ticketStartTime=" + ticketStartTime +
                ", ticketEndTime=" + ticketEndTime +
                ", canUse=" + canUse +
                ", orderIdList=" + orderIdList +
                ", rid=" + rid +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly;
        // reordering or adding a field on one side only shifts every later value read back.
        dest.writeInt(this.ticketType);
        dest.writeString(this.ticketId);
        dest.writeInt(this.orderType);
        dest.writeInt(this.ticketDiscount);
        dest.writeFloat(this.fullPrice);
        dest.writeFloat(this.reducePrice);
        dest.writeFloat(this.fixedPrice);
        dest.writeInt(this.experienceDays);
        dest.writeString(this.ticketText);
        dest.writeLong(this.ticketStartTime);
        dest.writeLong(this.ticketEndTime);
        // canUse travels as one byte, 1 or 0, and the constructor turns any nonzero byte back into
        // true.
        dest.writeByte((byte)(this.canUse ? 1 : 0));
        dest.writeStringList(this.orderIdList);
        dest.writeInt(this.rid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ActivityTicketBean> CREATOR = new Creator<ActivityTicketBean>() {
        @Override
        public ActivityTicketBean createFromParcel(Parcel in) {
            return new ActivityTicketBean(in);
        }

        @Override
        public ActivityTicketBean[] newArray(int size) {
            return new ActivityTicketBean[size];
        }
    };

    /**
     * Reads fields in the same sequence writeToParcel wrote them; CREATOR calls this when a ticket
     * is unparcelled.
     */
    protected ActivityTicketBean(Parcel in) {
        this.ticketType = in.readInt();
        this.ticketId = in.readString();
        this.orderType = in.readInt();
        this.ticketDiscount = in.readInt();
        this.fullPrice = in.readFloat();
        this.reducePrice = in.readFloat();
        this.fixedPrice = in.readFloat();
        this.experienceDays = in.readInt();
        this.ticketText = in.readString();
        this.ticketStartTime = in.readLong();
        this.ticketEndTime = in.readLong();
        this.canUse = in.readByte() != 0;
        this.orderIdList = in.createStringArrayList();
        this.rid = in.readInt();
        Log.d("ActivityTicketBean", "ActivityTicketBean: rid " + rid);
    }


    /** Usable, and its end is less than three days away (end times in seconds or milliseconds). */
    public boolean isAboutToExpire() {
        // Values below 100,000,000,000 are taken as seconds and scaled to milliseconds, so an end
        // of 5,000,000 becomes 5,000,000,000 ms, while 200,000,000,000 is used as it is.
        long end = ticketEndTime < 100000000000L ? ticketEndTime * 1000 : ticketEndTime;
        long left = end - System.currentTimeMillis();
        // The window is 3 × 24 × 3600 × 1000 = 259,200,000 ms; an end already passed gives left of
        // zero or less and returns false, as does any unusable ticket.
        return canUse && left > 0 && left < 3L * 24 * 3600 * 1000;
    }

    /**
     * Delegates to isAboutToExpire, so both names give the same answer.
     */
    public boolean isWillExpire() {
        return isAboutToExpire();
    }
}
