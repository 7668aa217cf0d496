package com.galtenor.app;

import android.content.Context;

import org.json.JSONObject;

/**
 * 可以用于列表展示的数据封装
 */
public abstract class BaseBean {
    /**
     * 来源,接口1
     */
    public static final int SOURCE_YYB = 1;
    /**
     * 来源,接口2
     */
    public static final int SOURCE_WDJ = 2;
    /**
     * 来源,离线
     */
    public static final int SOURCE_OFFLINE = 3;
    /**
     * app名称
     */
    public String name;

    /**
     * 描述
     */
    public String desc;

    /**
     * app图标
     */
    public String icon;

    /**
     * app下载地址
     */
    public String downloadUrl;

    /**
     * app包名
     */
    public String packageName;

    /**
     * This field is included in toString but has no doc comment. Parsing in subclasses gives it
     * its meaning.
     */
    public long bytes;

    /**
     * 版本号
     */
    public int versionCode;
    /**
     * 版本名
     */
    public String versionName;

    /**
     * 原json
     */
    public String ownJson;
    /**
     * The parsed JSON object, kept next to the raw ownJson string.
     */
    public JSONObject data;

    /**
     * 下载状态
     */
    public int downloadStatus;

    /**
     * 数据来源
     */
    public int source;

    /**
     * 数据显示时的位置
     */
    public int pos;

    /**
     * 解析数据
     * @param json 对应的json数据
     * @return BaseBean
     */
    public abstract BaseBean parse(Context context, String json);

    @Override
    public String toString() {
        return "BaseBean{" +
                "name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", icon='" + icon + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", packageName='" + packageName + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", bytes=" + bytes +
                ", ownJson='" + ownJson + '\'' +
                ", data=" + data +
                ", downloadStatus=" + downloadStatus +
                ", source=" + source +
                ", pos=" + pos +
                '}';
    }

    /**
     * 根据app信息生成一个指定的文件名(保存时使用)
     */
    public static String getDownloadFilename(BaseBean baseBean) {
        // The name is the package name followed directly by the version code, for example
        // "com.a.b" with version 12 becomes "com.a.b12.apk". A null package name produces
        // "null12.apk".
        return baseBean.packageName + baseBean.versionCode + ".apk";
    }
}
