/*
 * Common base for event reports sent through BaseRequest.sendReport. It stores a version, a method
 * name and an interface key, returned by getKey, getValue and getInterfaceKey. Subclasses build
 * the report body in buildParams and name the action in getActionName, using the field-name
 * strings declared here as JSON keys.
 */
package com.galtenor.kxqp.yingyongbao;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ReportBean implements ReportKeys {
    /**
     * JSON key names shared by every report; ClickReport uses them when building its entries.
     */
    static String KEY_PACKAGE_NAME = "packageName";
    static String KEY_INTERFACE_NAME = "interfaceName";
    static String KEY_HOST_VERSION_CODE = "hostVersionCode";
    /**
     * Per-instance JSON key names; ClickReport uses each both to read an app object and to write
     * the report entry.
     */
    String appId = "appId";
    String apkId = "apkId";
    String versionCode = "versionCode";
    String operateTime = "operateTime";
    String recommendId = "recommendId";
    String source = "source";
    String channelId = "channelId";
    String dataAnalysisId = "dataAnalysisId";
    String imei = "imei";
    String imsi = "imsi";
    String macAddr = "macAddr";
    String lastInterfaceName = "lastInterfaceName";
    protected String version;
    protected String methodName;
    private final String interfaceKey;

    /**
     * BaseRequest's factory methods pass the request's key, value and cache key, in that order.
     */
    public ReportBean(String version, String methodName, String interfaceKey) {
        this.version = version;
        this.methodName = methodName;
        this.interfaceKey = interfaceKey;
    }

    @Override
    public String getKey() {
        return version;
    }

    @Override
    public String getValue() {
        return methodName;
    }

    public abstract JSONObject buildParams(Context context, JSONArray appList);

    public abstract String getActionName();

    /**
     * Written by ClickReport as interfaceName in each entry.
     */
    public String getInterfaceKey() {
        return interfaceKey;
    }
}
