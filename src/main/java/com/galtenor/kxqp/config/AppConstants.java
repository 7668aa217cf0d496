package com.galtenor.kxqp.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Package lists the app decides by: what it offers to clone, how it runs a clone and what it backs up. */
public class AppConstants {
    public static final String WECHAT = "com.tencent.mm";
    public static final String QQ = "com.tencent.mobileqq";

    /** Google services: speed mode turns them off, and an app that needs them turns them on again. */
    public static final String[] GMS_PACKAGES = {
            "com.google.android.gms", "com.google.android.gsf", "com.android.vending"
    };

    /** The UnionPay (Yunshanfu) apps, listed on the add page even when they come with the system. */
    public static final List<String> YUNSHANFU_PACKAGES = Arrays.asList("com.unionpay", "com.unionpay.tsmservice");

    /** Packages never offered for a clone: the system's own parts and this app. */
    public static String[] defaultBlackList = {
            "com.galtenor.kxqp", "com.android.settings", "com.android.systemui", "com.android.phone",
            "com.android.contacts", "com.android.dialer", "com.android.mms", "com.android.camera",
            "com.android.gallery3d", "com.android.vending", "com.google.android.gms"
    };
    /** Added to the default black list where the channel asks for a longer one. */
    public static final String[] extraBlackList = {
            "com.android.browser", "com.android.calendar", "com.android.deskclock", "com.android.calculator2"
    };
    public static final String[] DEFAULT_BLACK_LIST = defaultBlackList;

    /** Apps the recommendation and the backup offer at first. */
    public static final String[] DEFAULT_BACKUP_APPS = {WECHAT, QQ};

    /** Components (login SDK carriers) that the recommendation list asks the server about. */
    public static final List<String> compPackages = Arrays.asList("com.taobao.taobao", "com.eg.android.AlipayGphone", QQ, WECHAT);
    /** Apps whose clone is installed from the apk inside the app. */
    public static final List<String> innerPackages = Arrays.asList(WECHAT, QQ);
    /** Apps the guide to add never proposes. */
    public static final List<String> ignoredPackages = Arrays.asList("com.galtenor.kxqp", "com.android.vending");
    /** Apps that log in through Taobao and may run beside its login SDK. */
    public static final String[] TAOBAO_LOGIN_PKGS = {"com.taobao.taobao", "com.tmall.wireless", "com.taobao.idlefish"};
    /** Apps that a one-key repair may restore. */
    public static final List<String> whitelistPkgs = Arrays.asList(WECHAT, QQ, "com.tencent.tim");
    /** Apps that run in the 32-bit engine; the server's list replaces it. */
    public static List<String> support32Pkgs = new ArrayList<>(Arrays.asList(WECHAT, QQ));
    /** Apps whose clone starts at once, without the 64-bit check. */
    public static final List<String> WHITE_LIST_PKGS = Arrays.asList(WECHAT, QQ);
    /** Apps never started in the 64-bit engine. */
    public static final List<String> arm64ExcludedPackages = Arrays.asList("com.tencent.tmgp.sgame");
    public static final List<String> NO_ARM64_PACKAGES = arm64ExcludedPackages;
    /** Apps whose clone may be updated from its pop-up menu. */
    public static final List<String> UPDATABLE_PACKAGES = Arrays.asList(WECHAT, QQ);
    /** Game libraries that have their own arm build. */
    public static final List<String> armLibs = Arrays.asList("libunity.so", "libcocos2dcpp.so");
    /** Apps the 64-bit engine supports. */
    public static final List<String> SUPPORTED_64BIT_PKGS = Arrays.asList(WECHAT, QQ, "com.eg.android.AlipayGphone", "com.taobao.taobao");
}
