package com.galtenor.kxqp.points.bean;

import java.util.List;

/**
 * Gson bean for the daily sign-in: the task id, the days signed so far, whether today is signed
 * (1) or not (0), and the coins rewarded for each day.
 */
public class SignConfig {
    private String id;
    private int day;
    private int today;
    private List<String> config;

    public String getId() {
        return id;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getToday() {
        return today;
    }

    public List<String> getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "SignConfig{id=" + id + ", day=" + day + ", today=" + today + ", config=" + config + '}';
    }
}
