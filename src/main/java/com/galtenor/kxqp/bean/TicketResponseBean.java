/*
 * Wraps a coupon query response: an activity due time, an activity link, the server's current time
 * and the coupon list. The list object is created once and kept. setTickets replaces its contents,
 * not the reference, so a list obtained earlier from getTickets or getTicketList sees the new
 * coupons.
 */
package com.galtenor.kxqp.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡券接口返回实体
 */
public class TicketResponseBean {
    private long activityDueTime;
    private String activityUrl;
    private long serverCurrentTime;
    private List<ActivityTicketBean> tickets = new ArrayList<>();

    @Override
    public String toString() {
        return "TicketResponseBean{" +
                "activityDueTime=" + activityDueTime +
                ", activityUrl='" + activityUrl + '\'' +
                ", serverCurrentTime=" + serverCurrentTime +
                ", tickets=" + tickets +
                '}';
    }

    public long getActivityDueTime() {
        return activityDueTime;
    }

    public void setActivityDueTime(long activityDueTime) {
        this.activityDueTime = activityDueTime;
    }

    public String getActivityUrl() {
        return activityUrl;
    }

    public void setActivityUrl(String activityUrl) {
        this.activityUrl = activityUrl;
    }

    public long getServerCurrentTime() {
        return serverCurrentTime;
    }

    public void setServerCurrentTime(long serverCurrentTime) {
        this.serverCurrentTime = serverCurrentTime;
    }

    public List<ActivityTicketBean> getTickets() {
        return tickets;
    }

    /**
     * Copies the given coupons into the owned list, so later changes to the argument list do not
     * reach this bean.
     */
    public void setTickets(List<ActivityTicketBean> tickets) {
        this.tickets.clear();
        this.tickets.addAll(tickets);
    }

    // the names the user screens read the same values by

    public long getCurrentTime() {
        // getCurrentTime and getServerTime both return serverCurrentTime.
        return serverCurrentTime;
    }

    public long getServerTime() {
        return serverCurrentTime;
    }

    /**
     * getEndTime and getExpireTime both return activityDueTime, the value set by
     * setActivityDueTime.
     */
    public long getEndTime() {
        return activityDueTime;
    }

    public long getExpireTime() {
        return activityDueTime;
    }

    public String getUrl() {
        return activityUrl;
    }

    public List<ActivityTicketBean> getTicketList() {
        return tickets;
    }
}
