package com.galtenor.kxqp.bean;

/** The device facts sent with a sign-up: ids, system, model, memory, screen and network. */
public class DeviceInfo {
    public String androidId;
    public String androidVersion;
    public String sdkVersion;
    public String imei;
    public String imsi;
    public String model;
    public String memInfo;
    public String screen;
    public String netType;
}
