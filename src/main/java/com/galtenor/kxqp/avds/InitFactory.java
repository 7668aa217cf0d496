package com.galtenor.kxqp.avds;

import android.content.Context;
import android.text.TextUtils;

/**
 * 广告工厂的创建与广告位配置的键
 */
public class InitFactory {

    /**
     * 需要动态加载的广告 jar：{标识, 是否加载}。广告平台的 SDK 已编入（stubs/adsdk/standin），无 jar 需要加载。
     */
    public static final String[][] DYNAMIC_JARS = {};

    /** 应用开屏的配置标签（容器标签 "ap"） */
    public static final String KEY_SPLASH_APP_NAME = "al";
    /** 应用开屏的总数 */
    public static final String KEY_SP_APP_TOTAL = "ap_total";
    /** 第 3 个开屏位（快捷方式）的配置前缀 */
    public static final String KEY_SPLASH_APP_NAME_3 = "sl3";

    /** 开屏连续失败的最大次数 */
    public static int failedMaxCount = 3;
    public static int b_total;
    public static int sp_total;
    public static int sp_app_total;
    public static int ch_total;

    /**
     * 广告位配置的前缀，例如 ("bl", 2) 为 "bl2"
     */
    public static String getPref(String name, int position) {
        return name + position;
    }

    /**
     * 动态 jar 在 assets 中的文件名；没有对应的 jar 时为空串
     */
    public static String getSdkAssetFileName(String identifing) {
        for (String[] jar : DYNAMIC_JARS) {
            if (TextUtils.equals(jar[0], identifing)) {
                return identifing + ".jar";
            }
        }
        return "";
    }

    /**
     * 按广告平台创建工厂。平台号不大于 0、3（本地 html banner）和 34（banner 新策略，见 BannerAdLoader）没有工厂。
     */
    public static AvdsFactory initAdFactory(Context context, int plat) {
        if (context == null || plat <= 0 || plat == 3 || plat == 34) {
            return null;
        }
        return new AvdsFactory(plat);
    }
}
