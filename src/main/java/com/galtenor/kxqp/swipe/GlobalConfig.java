package com.galtenor.kxqp.swipe;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.galtenor.app.ListUtil;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DisplayUtil;

/**
 * Holds process-wide static settings and helpers; every value here is shared by all callers in the
 * same process, and display and banner styles are cached after their first read from the
 * "global_config" preferences.
 */
public class GlobalConfig {
    protected static Application application;
    protected static Context context;

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return context;
    }

    public static void setApplication(Application context) {
        GlobalConfig.application = context;
    }

    public static void setContext(Context context) {
        GlobalConfig.context = context;
    }

    public static boolean enabled;
    protected static int unusedStyle = -1;

    protected static boolean accessFlag = false;
    public static boolean isAccessFlag() {
        return accessFlag;
    }

    public static void setAccessFlag(boolean value) {
        accessFlag = value;
    }

    /**
     * Reads "defStyle" only while the cached value is -1. Because defStyle starts at 0, this reads
     * nothing until something sets it to -1 first.
     */
    public static void loadDefStyle(Context ctx) {
        if (ctx != null && defStyle == -1) {
            SharedPreferences sp = ctx.getSharedPreferences("global_config",
                    android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            defStyle = sp.getInt("defStyle", -1);
        }
    }

    /**
     * Caches "defDisplayStyle" in the static field on the first call that has a non-null context.
     * Later calls return that cached value, even if the preference has changed since. It returns
     * -1 when nothing is stored.
     */
    public static int getDisplayStyle(Context ctx) {
        if (defDisplayStyle == -1 && ctx != null) {
            SharedPreferences sp = ctx.getSharedPreferences("global_config",
                    android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            defDisplayStyle = sp.getInt("defDisplayStyle", -1);
        }
        return defDisplayStyle;
    }

    /**
     * Not cached: every call reads the preference again. A missing value (-1) comes back as 7, so
     * a user with no saved choice counts as style 7.
     */
    public static int getDisplayStyle2(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("global_config",
                android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        int code = sp.getInt("defDisplayStyle2", -1);
        if (code == -1) {
            code = 7;
        }
        return code;
    }

    /**
     * commit() writes synchronously before DisplayUtil is told, so a listener that rereads the
     * preference sees the new value.
     */
    public static void saveDisplayStyle2(Context ctx, int displayStyle2) {
        SharedPreferences sp = ctx.getSharedPreferences("global_config",
                android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        sp.edit().putInt("defDisplayStyle2", displayStyle2).commit();
        DisplayUtil.updateDisplayStyle(displayStyle2);
    }

    /**
     * Adds up bits starting from 1: +1 when display style 2 is 7, +2 when feature G2 is on. For
     * example, style 7 with G2 gives 1+1+2 = 4, and style 5 with G2 gives 3.
     */
    public static int getFlagCode(Context ctx) {
        int flag = 1;
        if (isDisplayStyle7(ctx)) {
            flag += 1;
        }
        if (isFeatureG2(ctx)) {
            flag += 2;
        }
        return flag;
    }

    public static boolean isDisplayStyle7(Context ctx) {
        return getDisplayStyle2(ctx) == 7;
    }

    public static boolean isNotDisplayStyle9(Context ctx) {
        int style = getDisplayStyle(ctx);
        return style != 9;
    }

    /**
     * Maps each numeric display-style code, kept as a string, to its group name. getGroupName
     * returns the first match, so if a code is listed twice, only its first entry counts.
     */
    public final static String[][] styleGroups = {
            {"57", "B1"}, {"58", "C1"}, {"59", "D1"},
            {"77", "B2"}, {"78", "C2"}, {"79", "D2"},

            {"60", "E1"}, {"61", "F1"}, {"86", "V1"}, {"87", "W1"},
            {"103", "DEF_I3"}, {"49", "T"}, {"55", "Z"},
            {"56", "A1"}, {"33", "D"}, {"36", "G"}, {"68", "M1"},
            {"73", "I2"}, {"75", "Z2"}, {"76", "A2"},
            {"80", "P1"}, {"81", "Q1"}, {"82", "R1"}, {"83", "S1"}, {"84", "T1"},
            {"90", "AA"}, {"91", "AB"}, {"92", "AC"}, {"93", "AD"}, {"94", "AE"},
            {"100", "I3"}, {"97", "AH"}, {"98", "AI"}, {"99", "AJ"},
            {"101", "AK"}, {"102", "AL"}, {"104", "AM"}, {"105", "AN"},
            {"106", "AO"}, {"107", "AP"}, {"108", "AK1"}, {"109", "AE1"},
            {"110", "AH1"}, {"111", "AI1"}, {"112", "AQ"}, {"113", "AR"},
            {"114", "AS"}, {"115", "AT1"}, {"116", "AU1"}, {"117", "AV1"},
            {"118", "AW1"}, {"119", "AX1"}, {"120", "AY1"}, {"121", "AZ1"},
            {"122", "BA1"}, {"123", "AZ2"}, {"124", "BB1"}, {"125", "BC1"},
            {"126", "BD1"}, {"127", "BE1"}, {"128", "AM1"}, {"129", "BF1"},
            {"130", "BG1"}, {"131", "BH1"}, {"132", "BI1"}, {"133", "BJ1"},
            {"134", "BK1"}, {"135", "BL1"}, {"136", "BM1"}, {"137", "BN1"},
            {"138", "BO1"}, {"139", "AQ1"},

            {"140", "BH2"},
            {"141", "BO2"},

            {"142", "BP1"},
            {"143", "BB2"},
            {"144", "BC2"},
            {"145", "BQ1"},

            {"148", "BS1"},
            {"146", "AV2"},
            {"147", "BR1"},
            {"149", "BM2"},
            {"151", "BM3"},
            {"150", "BT"},

            {"152", "BU1"},
            {"153", "BW1"},
            {"154", "BV1"},
            {"155", "BX1"},
            {"156", "BY1"},
            {"157", "BZ1"},

            {"158", "CA1"},
            {"159", "CB1"},
            {"160", "CC1"},
            {"161", "CD1"},
            {"162", "CE1"},
            {"163", "CF1"},
            {"164", "CG1"},
            {"165", "CH1"},
            {"166", "CI1"},
            {"167", "CJ1"},
            {"168", "CK1"},
            {"169", "CL1"},
            {"170", "CM1"},
            {"171", "CN1"},
            {"172", "CO1"},

            {"173", "CJ2"},
            {"174", "CP1"},
            {"175", "CQ1"},
            {"176", "CR1"},
            {"177", "CO2"},
            {"178", "CS1"},
            {"179", "CM2"},
            {"180", "CT1"},
            {"181", "CU1"},
            {"182", "CV1"},
            {"183", "CQ2"},
            {"184", "CW1"},
            {"185", "CX1"},
            {"186", "CY1"},
            {"187", "CZ1"},
            {"188", "DA1"},
            {"189", "DB1"},
            {"190", "DC1"},

            {"191", "DE1"},
            {"192", "DF1"},

            {"193", "DG1"},
            {"194", "DH1"},

            {"200", "DK1"},
            {"203", "DN1"},
            {"204", "DO1"},

            {"201", "DL1"},
            {"208", "DS1"},
            {"209", "DT1"},
    };
    /**
     * These are subsets of styleGroups with the same code-to-name pairs. Keep the names identical
     * to the ones in styleGroups whenever either list changes.
     */
    public static String[][] extraStyleGroups = {
            {"100", "I3"},
            {"173", "CJ2"},
            {"200", "DK1"},
            {"203", "DN1"},
            {"204", "DO1"},
            {"201", "DL1"},
            {"208", "DS1"},
    };
    public static String[][] smallStyleGroups = {
            {"181", "CU1"},
            {"182", "CV1"},
    };
    public static final String[][] bannerGroupsA = {
            {"165", "CH1"},
            {"180", "CT1"},
            {"193", "DG1"},
            {"194", "DH1"},
    };

    public static final String[][] bannerGroupsB = {
            {"165", "CH1"},
            {"180", "CT1"},
    };

    public static final String[][] bannerGroupsC = {
            {"188", "DA1"},
            {"189", "DB1"},
            {"190", "DC1"},
            {"191", "DE1"},
            {"192", "DF1"},
    };

    public static final String[][] bannerGroupsI = {
    };

    public static final String[][] bannerGroupsJ = {
    };

    public static final String[][] bannerGroupsK= {
    };

    public static final String[][] bannerGroupsL= {
    };

    public static final String[][][] bannerGroupTables = {
            bannerGroupsA, bannerGroupsB, bannerGroupsC,
            bannerGroupsI, bannerGroupsJ, bannerGroupsK, bannerGroupsL
    };

    /**
     * Codes kept apart from styleGroups. getGroupName does not search this table, so the codes
     * found only here resolve to the default group.
     */
    protected static String[][] legacyGroups = {
            {"30", "C"},
            {"34", "E"},
            {"35", "F"},
            {"37", "H"},
            {"38", "I"},
            {"39", "J"},
            {"40", "K"},
            {"41", "L"},
            {"42", "M"},
            {"43", "N"},
            {"44", "O"},
            {"46", "Q"},
            {"47", "R"},
            {"48", "S"},
            {"50", "U"},
            {"51", "V"},
            {"52", "W"},
            {"53", "X"},
            {"54", "Y"},

            {"62", "G1"},
            {"63", "H1"},
            {"64", "I1"},
            {"65", "J1"},
            {"66", "K1"},
            {"67", "L1"},
            {"69", "N1"},
            {"70", "O1"},
            {"71", "G2"},
            {"72", "H2"},
            {"74", "J2"},
            {"85", "U1"},
            {"88", "X1"},
            {"89", "Y1"},
            {"95", "AF"},
            {"96", "AG"},
            {"106", "AO"},
            {"108", "AK1"},
            {"109", "AE1"},
            {"110", "AH1"},
            {"111", "AI1"},
    };

    public static String[][] pageStyleGroups = {
            {"75", "Z2"},
            {"76", "A2"},
            {"68", "M1"},
            {"80", "P1"},
            {"81", "Q1"},
            {"82", "R1"},
            {"83", "S1"}
    };

    /**
     * The initial values differ on purpose: defStyle at 0 and defBannerStyle at 1 skip the
     * preference read in loadDefStyle, loadStyle and loadBannerStyle until they are set to -1.
     * defDisplayStyle at -1 makes getDisplayStyle read on first use.
     */
    public static int defStyle = 0;
    public static int defBannerStyle = 1;
    public static int defDisplayStyle = -1;

    /**
     * Entries are parsed on every call. Any entry that is not a number throws
     * NumberFormatException.
     */
    public static boolean isPageStyle(int style) {
        for (int i = 0; i < pageStyleGroups.length; i++) {
            if (style == Integer.parseInt(pageStyleGroups[i][0])) return true;
        }
        return false;
    }

    /**
     * This may update defStyle, but the method always returns 0 whatever is stored.
     */
    public static int loadStyle(Context ctx) {
        if (defStyle == -1 && ctx != null) {
            SharedPreferences sp = ctx.getSharedPreferences("global_config",
                    android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            defStyle = sp.getInt("defStyle", -1);
        }
        return 0;
    }

    /**
     * This may update defBannerStyle, but the method always returns 1 whatever is stored.
     */
    public static int loadBannerStyle(Context ctx) {
        if (defBannerStyle == -1 && ctx != null) {
            SharedPreferences sp = ctx.getSharedPreferences("global_config",
                    android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            defBannerStyle = sp.getInt("defBannerStyle", -1);
        }
        return 1;
    }

    public static String getCurrentGroupName(Context ctx) {
        // If the stored value is also missing, -1 goes through to getGroupName and resolves to
        // "DEF_I3".
        if (defDisplayStyle == -1) defDisplayStyle = getDisplayStyle(ctx);
        return getGroupName(defDisplayStyle);
    }

    /**
     * An unknown code, including -1, returns "DEF_I3". In the main process, identified by its
     * process name equal to the package name, it also saves 103 as defDisplayStyle so later reads
     * become consistent. Other processes return the default without writing it.
     */
    public static String getGroupName(int style) {
        DebugLog.log("GlobalConfig", "getGroup: style = " + style);
        for (int i = 0; i < styleGroups.length; i++) {
            if (style == Integer.parseInt(styleGroups[i][0])) {
                return styleGroups[i][1];
            }
        }
        // Code 103 is already listed in styleGroups with the same name, so this check only repeats
        // that result.
        if (style == 103) return "DEF_I3";

        // unknown style: in the main process, fall back to the default style 103
        String pName = ListUtil.getProcessName();
        Log.d("GlobalConfig", "getGroup: PName = " + pName);
        Context ctx = null;

        // The explicitly set context takes priority, and the Application is used only when it is
        // missing. With neither one, nothing is saved.
        if (context != null) {
            ctx = context;
        }

        if (ctx == null && application != null) {
            ctx = application;
        }
        if (ctx != null && TextUtils.equals(pName, ctx.getPackageName())) {
            ctx.getSharedPreferences("global_config", android.os.Build.VERSION.SDK_INT >= 11 ?
                    Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).edit().putInt("defDisplayStyle", 103).apply();
        }
        return "DEF_I3";
    }

    /**
     * The same key is kept in two files. The larger timestamp wins, and 0 means neither file
     * recorded a time.
     */
    public static long getNewUserTime(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("hello",
                android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        SharedPreferences mainSp = ctx.getSharedPreferences("main_process", Context.MODE_PRIVATE);

        long time = sp.getLong("new_usr_time", 0L);
        long mainTime = mainSp.getLong("new_usr_time", 0L);
        DebugLog.log("GlobalConfig", "getNewUserTime: new_usr_time = " + time + " , " + mainTime);
        if (mainTime > time) {
            time = mainTime;
        }
        return time;
    }

    public static boolean isFeatureC(Context ctx) {
        return false;
    }

    public static boolean isFeatureD(Context ctx) {
        return true;
    }

    public static boolean isFeatureE(Context ctx) {
        return false;
    }

    public static boolean isFeatureF(Context ctx) {
        return true;
    }

    public static boolean isFeatureH(Context ctx) {
        return false;
    }

    public static boolean isDisplayStyle80(Context ctx) {
        return getDisplayStyle(ctx) == 80;
    }

    public static boolean isDisplayStyle90(Context ctx) {
        return getDisplayStyle(ctx) == 90;
    }

    public static boolean isFeatureG(Context ctx) {
        return true;
    }

    public static boolean isFeatureG2(Context ctx) {
        return true;
    }

    public static boolean isFeatureI(Context ctx) {
        return true;
    }

    public static boolean isFeatureJ(Context ctx) {
        return isFeatureK(ctx);
    }
    public static boolean isFeatureK(Context ctx) {
        return true;
    }

    public static boolean isFeatureL(Context ctx) {
        return true;
    }

    public static boolean isFeatureP2(Context ctx) {
        return true;
    }

    public static boolean isFeatureT2(Context ctx) {
        return true;
    }

    public static boolean isFeatureO2(Context ctx) {
        return true;
    }

    public static boolean isFeatureQ(Context ctx) {
        return true;
    }

    public static boolean isFeatureAa(Context ctx) {
        return true;
    }

    public static boolean isFeatureZ(Context ctx) {
        return true;
    }

    public static boolean isFeatureR(Context ctx) {
        return true;
    }

    public static boolean isDisplayStyle173(Context ctx) {
        return getDisplayStyle(ctx) == 173;
    }
    public static boolean isDisplayStyle174(Context ctx) {
        return getDisplayStyle(ctx) == 174;
    }

    public static boolean isDisplayStyle200(Context ctx) {
        return getDisplayStyle(ctx) == 200;
    }

    public static boolean isDisplayStyle209(Context ctx) {
        return getDisplayStyle(ctx) == 209;
    }
    public static boolean isDisplayStyle201(Context ctx) {
        return getDisplayStyle(ctx) == 201;
    }

    public static boolean isFeatureQ2(Context ctx) {
        return true;
    }

    public static boolean isFeatureO(Context ctx) {
        return false;
    }

    public static boolean isFeatureP(Context ctx) {
        return false;
    }

    public static boolean isFeatureAb(Context ctx) {
        return false;
    }

    public static boolean isFeatureAc(Context ctx) {
        return false;
    }

    public static boolean isFeatureAd(Context ctx) {
        return true;
    }

    public static boolean isFeatureX2(Context ctx) {
        return false;
    }

    public static boolean isFeatureU2(Context ctx) {
        return true;
    }

    public static boolean isFeatureR2(Context ctx) {
        return true;
    }

    public static boolean isFeatureW2(Context ctx) {
        return true;
    }

    public static boolean isFeatureV2(Context ctx) {
        return false;
    }

    public static boolean isFeatureS2(Context ctx) {
        return false;
    }

    public static boolean isFeatureM(Context ctx) {
        return false;
    }

    public static boolean isFeatureU(Context ctx) {
        return false;
    }

    public static boolean isFeatureS(Context ctx) {
        return false;
    }

    public static boolean isFeatureW(Context ctx) {
        return false;
    }

    public static boolean isFeatureV(Context ctx) {
        return false;
    }

    public static boolean isFeatureAf(Context ctx) {
        return false;
    }

    public static boolean isFeatureT(Context ctx) {
        return false;
    }

    public static boolean isFeatureN(Context ctx) {
        return false;
    }

    public static boolean isFeatureY(Context ctx) {
        return false;
    }

    public static boolean isFeatureY2(Context ctx) {
        return false;
    }

    public static boolean isFeatureAg(Context ctx) {
        return false;
    }

    public static boolean isFeatureAh(Context ctx) {
        return true;
    }

    public static boolean isFeatureAi(Context ctx) {
        return true;
    }

    public static boolean isFeatureAj(Context ctx) {
        return false;
    }
    public static boolean isFeatureAk(Context ctx) {
        return true;
    }
    public static boolean isFeatureAl(Context ctx) {
        return true;
    }
    public static boolean isFeatureAm(Context ctx) {
        return false;
    }

    public static boolean isFeatureAn(Context ctx) {
        return true;
    }

    /**
     * Time in milliseconds of the last refresh that shouldRefresh allowed. It starts at 0, so the
     * first call returns true.
     */
    public static long lastCheckTime;


    /**
     * WebView.setDataDirectorySuffix exists only from API 28. Android requires it to be called
     * before any WebView is created in the process.
     */
    public static void setWebViewDataSuffix(String suffix) {
        if (Build.VERSION.SDK_INT >= 28) {
            WebView.setDataDirectorySuffix(suffix);
        }
    }

    /**
     * Returns true at most once per 5 minutes (300000 ms) and records that time. The absolute
     * value means a clock set backwards by more than 5 minutes also triggers a refresh.
     */
    public static boolean shouldRefresh() {
        long cur = System.currentTimeMillis();
        if (Math.abs(cur - lastCheckTime) > 300000) {
            lastCheckTime = cur;
            return true;
        }
        return false;
    }

    public static boolean hasExternalStorageAccess(Context context) {
        return checkExternalStorage(context, true);
    }

    /**
     * A null context falls back to the Application. If that is null too, only the mount state is
     * checked.
     */
    public static boolean checkExternalStorage(Context context, boolean check) {
        if (context == null) {
            context = getApplication();
        }

        // BASE (API 1) is used as the default, so with no context the runtime-permission branch is
        // skipped.
        int targetSdkVersion = Build.VERSION_CODES.BASE;
        if (context != null) {
            targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        }

        // Runtime permission checks apply only when both the device and the target SDK are 23 or
        // higher. Otherwise, being mounted is enough.
        if (context != null && Build.VERSION.SDK_INT >= 23 && targetSdkVersion >= 23) {
            boolean storageAllow = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
            if (!storageAllow) return false;

            // the media location permission is only required when check is false
            boolean check1 = true;
            // ACCESS_MEDIA_LOCATION exists from API 29 (Q), so on older devices this check stays
            // true.
            if (!check && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                check1 = context.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
            }

            DebugLog.log("GlobalConfig", "hasExternalStorage: accessMediaLocation=" + check1);
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && check1;
        } else {
            String state = Environment.getExternalStorageState();
            if (state != null) {
                return state.equals(Environment.MEDIA_MOUNTED);
            } else {
                return false;
            }
        }
    }

    public static boolean canUseExternalStorage(Context context) {
        return hasExternalStorageAccess(context);
    }

    /**
     * Below API 23, permissions are granted at install time, so this returns true. The context
     * must not be null on API 23 and above.
     */
    public static boolean hasPhoneStatePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission( Manifest.permission.READ_PHONE_STATE ) ==
                    PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * The A/B groups a new install is drawn from: code and upper-case letter, as in styleGroups.
     */
    public static String[][] abTestValues = extraStyleGroups;

    protected static SharedPreferences getConfigPrefs(Context ctx) {
        return ctx.getSharedPreferences("global_config",
                android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }

    /**
     * Reads a switch of the "global_config" preferences; with no context (nor Application) the
     * default answers.
     */
    protected static boolean getConfigFlag(Context ctx, String key, boolean def) {
        if (ctx == null) ctx = context != null ? context : application;
        if (ctx == null) return def;
        return getConfigPrefs(ctx).getBoolean(key, def);
    }

    protected static int getConfigValue(Context ctx, String key, int def) {
        if (ctx == null) ctx = context != null ? context : application;
        if (ctx == null) return def;
        return getConfigPrefs(ctx).getInt(key, def);
    }

    public static boolean isAbTestEnabled(Context ctx) {
        return getConfigFlag(ctx, "abTestEnabled", abTestValues.length > 0);
    }

    public static boolean isIconNoAdRewardEnabled(Activity activity) {
        return getConfigFlag(activity, "iconNoAdReward", true);
    }

    public static boolean isIconVipRewardEnabled(Activity activity) {
        return getConfigFlag(activity, "iconVipReward", true);
    }

    public static boolean useNewPayVipPage(Context ctx) {
        return getConfigFlag(ctx, "newPayVipPage", true);
    }
}
