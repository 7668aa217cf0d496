package com.galtenor.kxqp.util;

/**
 * The apps the app proposes for cloning before the server's recommend list is known, most
 * wanted first.
 */
public class PresetConfig {

    /** The preset apps, in the order they are shown. */
    public static final String[] packages = {
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "com.ss.android.ugc.aweme",
            "com.smile.gifmaker",
            "com.sina.weibo",
            "com.taobao.taobao",
            "com.eg.android.AlipayGphone",
            "com.xunmeng.pinduoduo",
            "com.tencent.tmgp.sgame",
            "com.whatsapp",
            "com.facebook.katana",
            "com.instagram.android",
            "org.telegram.messenger",
            "jp.naver.line.android",
    };

    public static final String[] presetPackages = packages;

    /** The presets that start checked on the guide's add screen. */
    public static final String[] preselectedPackages = packages;

    public static final String[] defaultPkgs = packages;

    /** Added to the recommend list when missing from it. */
    public static final String[] extraCandidatePackages = {
            "com.tencent.mm",
            "com.tencent.mobileqq",
    };

    /** The package's place in {@link #packages}, or -1. */
    public static int indexOf(String pkg) {
        for (int i = 0; i < packages.length; i++) {
            if (packages[i].equals(pkg)) return i;
        }
        return -1;
    }
}
