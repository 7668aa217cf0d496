/*
 * Holds the process-wide configuration: the A/B group and skin codes stored in the multi-process
 * global_config preferences, and server JSON configs parsed with Gson and cached in static fields.
 * initAbTest draws a group once, lets a letter in an external file override it, and persists the
 * result; later calls only reload it. Each config getter parses its preference string on first use
 * and keeps the object until the matching setter replaces it; the used-start and backup setters
 * also write JSON back. Most remaining methods forward to GlobalConfig helpers, often under
 * several names, and isEnabled() gates a set of features.
 */
package com.galtenor.kxqp.swipe;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.model.ApiReqCheckBean;
import com.galtenor.kxqp.model.BackupAppConfigBean;
import com.galtenor.kxqp.model.GlobalConfigBean;
import com.galtenor.kxqp.model.StartAppConfigBean;
import com.galtenor.kxqp.model.UsedStartAppConfigBean;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DisplayUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

public class GlobalConfigManager extends GlobalConfig {

    private static final String TAG = "GlobalConfig";
    /**
     * -1 means no group has been drawn yet; initAbTest treats that value as the signal to draw and
     * save one.
     */
    private static int displayStyle = -1;
    /**
     * Skin code, 7 unless preferences hold another value.
     */
    private static int displayStyle2 = 7;
    private static BackupAppConfigBean backupAppConfig;
    private static UsedStartAppConfigBean usedStartAppConfig;
    private static StartAppConfigBean startAppConfig;
    private static GlobalConfigBean globalConfig;
    private static ApiReqCheckBean apiReqCheckConfig;
    /**
     * Rows of group code and group letter. Column 0 is parsed as an int, and column 1 is compared
     * with an upper-cased letter.
     */
    private static String[][] abTestTable = abTestValues;

    public static void initAbTest(Context context) {
        // MODE_MULTI_PROCESS from API 11 on, so each process reloads the stored group instead of
        // keeping a stale in-memory copy.
        SharedPreferences sharedPref = context.getSharedPreferences("global_config", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        displayStyle = sharedPref.getInt("defDisplayStyle", -1);
        // The current field value is the fallback, so a skin already set in this process survives
        // when none is stored.
        displayStyle2 = sharedPref.getInt("defDisplayStyle2", displayStyle2);
        DebugLog.debug(TAG, "setABTest: " + displayStyle);
        boolean useDefault = displayStyle == -1;
        DebugLog.debug(TAG, "checkSent setABTest: reset:" + useDefault + ", length = " + abTestTable.length);
        // Draws and saves only on the first run; once a group is stored, later calls just reload
        // it.
        if (useDefault) {
            if (abTestTable.length != 0) {
                // Picks a row uniformly. With 4 rows, nextInt(4000) gives 0..3999, and dividing by
                // 1000 gives an index of 0..3.
                int position = (new Random()).nextInt(abTestTable.length * 1000) / 1000;
                displayStyle = Integer.parseInt(abTestTable[position][0]);
                DebugLog.debug(TAG, "setABTest: defDisplayStyle = " + displayStyle + ", position = " + position);
            } else {
                // With an empty table the group falls back to 5.
                displayStyle = 5;
            }
            // Runs after the random draw, so a letter in the external test file wins over it.
            loadAbTestFromFile(context);
            DebugLog.debug(TAG, "setABTest defDisplayStyle:" + displayStyle);
            // commit() writes synchronously, so other processes can read the group once this
            // returns. abTestType stores the group name of the final code, after any file
            // override.
            sharedPref.edit().putInt("defDisplayStyle", displayStyle).putInt("defDisplayStyle2", displayStyle2).putInt("defSwitchDisplayState", 1).putString("abTestType", getAbTestType(displayStyle)).commit();
        }

        // Applied on every call, not only after the first draw.
        DisplayUtil.setDisplayStyle(displayStyle2);
    }

    public static boolean isNotAbTestGroup(Context context) {
        return !isAbTestGroup(getDisplayStyle(context));
    }

    /**
     * isEnabled() returns true, so this returns true for every group whatever the display style
     * is.
     */
    public static boolean isSpecialAbTestGroup(Context context) {
        int ds = GlobalConfigManager.getDisplayStyle(context);
        return GlobalConfigManager.isEnabled() || ds == 152 || ds == 155;
    }

    /**
     * False unless the cached global config has a data section whose bz1show equals 1.
     */
    public static boolean isVipRightsShown(Context context) {
        boolean result = false;
        GlobalConfigBean globalConfigBean = getGlobalConfig(context);
        if (globalConfigBean != null) {
            GlobalConfigBean.DataBean dataBean = globalConfigBean.getData();
            if (dataBean != null) {
                int isShow = dataBean.getBz1show();
                DebugLog.debug(TAG, "checkIsShowVipRightsInAdd: bz1show = " + isShow);
                result = isShow == 1;
            }
        }
        return result;
    }

    /**
     * Parsed from preferences only while the cache is null. An empty string or bad JSON leaves it
     * null, so the next call reads and parses again.
     */
    public static GlobalConfigBean getGlobalConfig(Context context) {
        if (globalConfig == null) {
            String globalConfigStr = PrefsHelper.getString(context, "global_config_from_server", "config_value_all", "");
            if (!TextUtils.isEmpty(globalConfigStr)) {
                try {
                    Gson gson = new Gson();
                    globalConfig = gson.fromJson(globalConfigStr, GlobalConfigBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return globalConfig;
    }

    /**
     * Replaces the cache without saving it. The argument must not be null, since toString() is
     * called for the log line.
     */
    public static void setGlobalConfig(GlobalConfigBean globalConfig) {
        GlobalConfigManager.globalConfig = globalConfig;
        DebugLog.debug(TAG, "setsGlobalConfigBean: " + GlobalConfigManager.globalConfig.toString());
    }

    /**
     * Reads from the user_phone_info store, not global_config_from_server. Any exception,
     * including one from the read itself, leaves the cache null for the next attempt.
     */
    public static ApiReqCheckBean getApiReqCheckConfig(Context context) {
        if (apiReqCheckConfig == null) {
            try {
                String apiReqCheckStr = PrefsHelper.getString(context, "user_phone_info", "api_check_req", "");
                if (!TextUtils.isEmpty(apiReqCheckStr)) {
                    Gson gson = new Gson();
                    apiReqCheckConfig = gson.fromJson(apiReqCheckStr, ApiReqCheckBean.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return apiReqCheckConfig;
    }

    public static void setApiReqCheckConfig(ApiReqCheckBean apiReqCheckConfig) {
        GlobalConfigManager.apiReqCheckConfig = apiReqCheckConfig;
    }

    /**
     * Same lazy parse as getGlobalConfig: an empty or unparsable string leaves the cache null and
     * is retried on the next call.
     */
    public static StartAppConfigBean getStartAppConfig(Context context) {
        if (startAppConfig == null) {
            String startAppConfigStr = PrefsHelper.getString(context, "global_config_from_server", "start_app_config_value", "");
            if (!TextUtils.isEmpty(startAppConfigStr)) {
                try {
                    Gson gson = new Gson();
                    startAppConfig = gson.fromJson(startAppConfigStr, StartAppConfigBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return startAppConfig;
    }

    /**
     * Must not be null because toString() runs for the log line; only the in-memory copy changes.
     */
    public static void setStartAppConfig(StartAppConfigBean startAppConfigBean) {
        GlobalConfigManager.startAppConfig = startAppConfigBean;
        DebugLog.debug(TAG, "setStartAPPConfigBean: " + GlobalConfigManager.startAppConfig.toString());
    }

    /**
     * Never returns null. With no stored or parsable JSON an empty bean is created and cached, so
     * later calls skip preferences until setUsedStartAppConfig replaces it.
     */
    public static UsedStartAppConfigBean getUsedStartAppConfig(Context context) {
        if (usedStartAppConfig == null) {
            String start_app_config = PrefsHelper.getString(context.getApplicationContext(), "global_config_from_server", "used_start_app_config_value", "");
            DebugLog.debug(TAG, "getUsedStartAppConfigBean String = " + start_app_config);

            if (!TextUtils.isEmpty(start_app_config)) {
                try {
                    Gson gson = new Gson();
                    usedStartAppConfig = gson.fromJson(start_app_config, UsedStartAppConfigBean.class);
                    DebugLog.debug(TAG, "getUsedStartAppConfigBean object= " + usedStartAppConfig.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (usedStartAppConfig == null) {
            usedStartAppConfig = new UsedStartAppConfigBean();
        }

        return usedStartAppConfig;
    }

    /**
     * Updates the cache and persists it as JSON, so a later process reads the same values.
     */
    public static void setUsedStartAppConfig(Context context, UsedStartAppConfigBean usedStartAppConfigBean) {
        GlobalConfigManager.usedStartAppConfig = usedStartAppConfigBean;
        Gson gson = new Gson();
        String usedStartAppConfigStr = gson.toJson(usedStartAppConfig);
        DebugLog.debug(TAG, "setUsedStartAppConfigBean: String  " + usedStartAppConfigStr);
        PrefsHelper.putString(context.getApplicationContext(), "global_config_from_server", "used_start_app_config_value", usedStartAppConfigStr);
    }

    /**
     * Same caching as getUsedStartAppConfig: the empty fallback bean stays cached, and the result
     * is never null.
     */
    public static BackupAppConfigBean getBackupAppConfig(Context context) {
        if (backupAppConfig == null) {
            String cacheBackupConfig = PrefsHelper.getString(context.getApplicationContext(), "global_config_from_server", "backup_app_config_value", "");
            DebugLog.debug(TAG, "getBackupConfigBean String = " + cacheBackupConfig);

            if (!TextUtils.isEmpty(cacheBackupConfig)) {
                try {
                    Gson gson = new Gson();
                    backupAppConfig = gson.fromJson(cacheBackupConfig, BackupAppConfigBean.class);
                    DebugLog.debug(TAG, "getBackupConfigBean object= " + backupAppConfig.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (backupAppConfig == null) {
            backupAppConfig = new BackupAppConfigBean();
        }

        return backupAppConfig;
    }

    /**
     * Persists through the same store and key that getBackupAppConfig reads, keeping the saved
     * string in step with the cache.
     */
    public static void setBackupAppConfig(Context context, BackupAppConfigBean backupAppConfig) {
        GlobalConfigManager.backupAppConfig = backupAppConfig;
        Gson gson = new Gson();
        String backupAppConfigStr = gson.toJson(GlobalConfigManager.backupAppConfig);
        DebugLog.debug(TAG, "setBackupAppConfigBean: String  " + backupAppConfigStr);
        PrefsHelper.putString(context.getApplicationContext(), "global_config_from_server", "backup_app_config_value", backupAppConfigStr);
    }

    /**
     * 根据文本文件中的abtest指定实际的值
     */
    private static int getAbTestValue(String letter) {
        // Upper-cases the input and compares it exactly with column 1. For example, a file holding
        // "b" matches the row whose letter is "B" and returns that row's column 0 parsed as an
        // int. Empty input or no match gives 0, which the caller treats as no override.
        if (TextUtils.isEmpty(letter)) {
            return 0;
        }

        for (int i = 0; i < abTestTable.length; i++) {
            DebugLog.debug(TAG, "getABTestValueFromLetter-----" + abTestTable[i][1]);
            if (letter.toUpperCase().equals(abTestTable[i][1])) {
                DebugLog.debug(TAG, "getABTestValueFromLetter: " + abTestTable[i][0]);
                return Integer.parseInt(abTestTable[i][0]);
            }
        }

        return 0;
    }

    /**
     * 从文本文件中加载abtest类型
     */
    public static void loadAbTestFromFile(Context context) {
        // Consulted only with external storage access, and a missing file leaves displayStyle
        // untouched. Nothing is saved here: initAbTest persists the value, while a direct call
        // changes the field only for this process.
        String packageName = context.getPackageName();
        File fileDir = null;
        File configFile = null;
        boolean hasAccessToExSdcard = hasExternalStorageAccess(context);
        if (hasAccessToExSdcard) {
            fileDir = new File(Environment.getExternalStorageDirectory().toString()
                    + "/." + packageName + "/");
            // The file is .test.cfg inside the hidden folder named "." plus the package name, at
            // the root of external storage.
            configFile = new File(fileDir.toString() + "/.test.cfg");
            if (!configFile.exists()) return;
            String result = "";
            try {
                //使用BufferReader一行一行地读取
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)));
                String line = "";
                while ((line = br.readLine()) != null) {
                    // Lines are joined with no separator, so "A" on one line and "B" on the next
                    // becomes "AB" and is looked up as one string.
                    result += line;
                }
                br.close();

                if (!TextUtils.isEmpty(result)) {
                    int abtest = getAbTestValue(result.trim());
                    DebugLog.debug(TAG, "getAbTestValueFromFile: abTestFromFile = " + abtest + ", result = " + result);
                    // Only a positive code replaces the drawn group; the 0 from a failed lookup
                    // keeps it.
                    if (abtest > 0) {
                        DebugLog.debug(TAG, "getAbTestValueFromFile: before = " + displayStyle);
                        displayStyle = abtest;
                        DebugLog.debug(TAG, "getAbTestValueFromFile: after = " + displayStyle);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "setABTest: e1 = " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "setABTest: e2 = " + e.getMessage());
            }
        }
    }

    /**
     * isEnabled() returns true, so this returns false whatever GlobalConfig reports.
     */
    public static boolean isAbTestAllowed(Context context) {
        return !GlobalConfigManager.isEnabled() && GlobalConfig.isAbTestEnabled(context);
    }

    /**
     * Fixed to true. isAbTestAllowed, allowRepeatAdd, isMultiUnlimited, isSpecialAbTestGroup and
     * ActivityTracker's timing reports all depend on it.
     */
    public static boolean isEnabled() {
        boolean enabled = true;

        return enabled;
    }

    /** Every style code with its group name, for the first screen's style choice. */
    public static final String[][] DEFAULT_STYLES = styleGroups;

    /** True in the process whose name is the package name. */
    public static boolean mainProcess;

    /**
     * Changed only through setInForeground; it stays false until a caller records otherwise.
     */
    private static boolean inForeground;

    /**
     * Keeps the Application (when given one) and the application context for the callers that
     * have no context of their own. Called from attachBaseContext, when getApplicationContext()
     * may still be null, and again from onCreate.
     */
    public static void init(Context ctx) {
        if (ctx instanceof android.app.Application) {
            setApplication((android.app.Application) ctx);
        }
        Context appContext = ctx.getApplicationContext();
        setContext(appContext != null ? appContext : ctx);
    }

    public static Context getAppContext() {
        // Prefers the stored application context and falls back to the Application kept by init.
        return context != null ? context : application;
    }

    /**
     * Returns a Context, not an instance of this class.
     */
    public static Context getInstance() {
        return getAppContext();
    }

    public static void setInForeground(boolean foreground) {
        inForeground = foreground;
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    /** Gives a process other than the main one its own WebView data directory. */
    public static void setWebViewDataDirectory(String processName) {
        setWebViewDataSuffix(processName);
    }

    /** Loads the stored styles and the server config into the caches before the home screen uses them. */
    public static void applyConfig(Context ctx) {
        // Initialises only when no context is stored yet, so an earlier init is kept.
        if (getContext() == null) init(ctx);
        loadDefStyle(ctx);
        loadBannerStyle(ctx);
        getDisplayStyle(ctx);
        // Fills the globalConfig cache from preferences if it is still empty.
        getGlobalConfig(ctx);
    }

    /**
     * Alias of getBackupAppConfig, so it never returns null either.
     */
    public static BackupAppConfigBean backupAppConfig(Context ctx) {
        return getBackupAppConfig(ctx);
    }

    public static void saveUsedStartAppConfig(Context ctx, UsedStartAppConfigBean usedStartAppConfigBean) {
        setUsedStartAppConfig(ctx, usedStartAppConfigBean);
    }

    /** Records whether notifications are allowed, so the help entries can tell the user. */
    public static boolean checkNotificationGuide(Context ctx) {
        boolean enabled = androidx.core.app.NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        // The result is stored under notificationEnabled for checkNotificationHelp; apply() writes
        // in the background.
        getConfigPrefs(ctx).edit().putBoolean("notificationEnabled", enabled).apply();
        return enabled;
    }

    /** Records whether the notification help still needs showing: only while notifications are off. */
    public static boolean checkNotificationHelp(Context ctx) {
        // Defaults to enabled, so no help is reported as needed until checkNotificationGuide has
        // stored a value. Call that method first for a real answer.
        boolean need = !getConfigPrefs(ctx).getBoolean("notificationEnabled", true);
        getConfigPrefs(ctx).edit().putBoolean("notificationHelp", need).apply();
        return need;
    }

    public static boolean checkPhoneStatePermission(Context ctx) {
        return hasPhoneStatePermission(ctx);
    }

    /**
     * checkSdPermission and the four storage getters after checkStoragePermission all return
     * hasExternalStorageAccess. Only checkStoragePermission passes an extra flag of its own.
     */
    public static boolean checkSdPermission(Context ctx) {
        return hasExternalStorageAccess(ctx);
    }

    public static boolean checkStoragePermission(Context ctx, boolean check) {
        return checkExternalStorage(ctx, check);
    }

    public static boolean hasExternalStorage(Context ctx) {
        return hasExternalStorageAccess(ctx);
    }

    public static boolean hasSdPermission(Context ctx) {
        return hasExternalStorageAccess(ctx);
    }

    public static boolean hasStorageAccess(Context ctx) {
        return hasExternalStorageAccess(ctx);
    }

    public static boolean isExternalStorageEnabled(Context ctx) {
        return hasExternalStorageAccess(ctx);
    }

    /** The group name of a style code, as stored under "abTestType". */
    public static String getAbTestType(int style) {
        // The same name that initAbTest saves under abTestType for the chosen code.
        return getGroupName(style);
    }

    public static boolean isAbTestGroup(int style) {
        // Linear scan of column 0. With rows coded 10 and 20, a style of 20 returns true and 5
        // returns false. A non-numeric code in the table throws NumberFormatException.
        for (int i = 0; i < abTestTable.length; i++) {
            if (style == Integer.parseInt(abTestTable[i][0])) return true;
        }
        return false;
    }

    /**
     * These five getters return the same current group name under different names.
     */
    public static String getAbTest(Context ctx) {
        return getCurrentGroupName(ctx);
    }

    public static String getAbTestInfo(Context ctx) {
        return getCurrentGroupName(ctx);
    }

    public static String getAbTestConfig(Context ctx) {
        return getCurrentGroupName(ctx);
    }

    public static String getAbTestBranchName(Context ctx) {
        return getCurrentGroupName(ctx);
    }

    public static String getConfigTag(Context ctx) {
        return getCurrentGroupName(ctx);
    }

    /**
     * The six int getters from here to getDefaultStyle all return the stored display style.
     */
    public static int getAbTestBranch(Context ctx) {
        return getDisplayStyle(ctx);
    }

    public static int getGroupId(Context ctx) {
        return getDisplayStyle(ctx);
    }

    public static int getConfigCode(Context ctx) {
        return getDisplayStyle(ctx);
    }

    public static int getLevel(Context ctx) {
        return getDisplayStyle(ctx);
    }

    public static int getAppType(Context ctx) {
        return getDisplayStyle(ctx);
    }

    public static int getDefaultStyle(Context ctx) {
        return getDisplayStyle(ctx);
    }

    /** Draws the A/B group when none is stored yet, then gives it. */
    public static int getDefDisplayStyle(Context ctx) {
        // Calls initAbTest each time. It rereads preferences, draws only if nothing is stored, and
        // reapplies the skin to DisplayUtil.
        initAbTest(ctx);
        return displayStyle;
    }

    /** Groups 130 and 147 start with the private space switched on. */
    public static boolean isPrivateDefaultOn(Context ctx) {
        int style = getDisplayStyle(ctx);
        return style == 130 || style == 147;
    }

    public static String getDebugInfo(Context ctx) {
        // Joins group code, group name and skin code into one line for logging.
        return "style=" + getDisplayStyle(ctx) + ", group=" + getCurrentGroupName(ctx) + ", style2=" + getDisplayStyle2(ctx);
    }

    public static long getFirstTime(Context ctx) {
        return getNewUserTime(ctx);
    }

    public static long getChangeAppIconTime(Context ctx) {
        // Reads the config preferences directly, and gives 0 when no change time was saved.
        return getConfigPrefs(ctx).getLong("changeAppIconTime", 0L);
    }

    /** The chosen skin: 7 (white) unless the user picked another in the style settings. */
    public static int getStyle(Context ctx) {
        return getDisplayStyle2(ctx);
    }

    public static void setStyle(Context ctx, int style) {
        saveDisplayStyle2(ctx, style);
    }

    /**
     * getThemeStyle and getDisplaySetting are further names for getDisplayStyle2.
     */
    public static int getThemeStyle(Context ctx) {
        return getDisplayStyle2(ctx);
    }

    public static int getDisplaySetting(Context ctx) {
        return getDisplayStyle2(ctx);
    }

    /** Uids above 0 belong to signed-in users; 0 or less is a user with no account. */
    public static boolean isNotUserM(int uid) {
        return uid <= 0;
    }

    /** Like isAbTestAllowed, never true while isEnabled() holds: repeated adds stay a paid feature. */
    public static boolean allowRepeatAdd(Context ctx) {
        return !isEnabled() && getConfigFlag(ctx, "allowRepeatAdd", false);
    }

    /** Never true while isEnabled() holds, so the purchase check stays in force. */
    public static boolean isMultiUnlimited(Context ctx) {
        return !isEnabled() && getConfigFlag(ctx, "multiUnlimited", false);
    }

    public static int getAccountCheckCodeId(Context ctx) {
        // Each int getter below passes its own key and a third argument to getConfigValue. That
        // argument varies per key (-1, 0 or 1), so check it before copying a getter for another
        // setting.
        return getConfigValue(ctx, "accountCheckCodeId", -1);
    }

    public static int getShowCheckCodeId(Context ctx) {
        return getConfigValue(ctx, "showCheckCodeId", 1);
    }

    public static int getCacheMode(Context ctx) {
        return getConfigValue(ctx, "cacheMode", 1);
    }

    public static int getCacheFlag(Context ctx) {
        return getConfigValue(ctx, "cacheFlag", -1);
    }

    public static int getScreenType(Context ctx) {
        return getConfigValue(ctx, "screenType", 1);
    }

    public static int getScreenFlag(Context ctx) {
        return getConfigValue(ctx, "screenFlag", -1);
    }

    public static int getRecommendSwitch(Context ctx) {
        return getConfigValue(ctx, "recommendSwitch", 1);
    }

    public static int getRecommendPosition(Context ctx) {
        return getConfigValue(ctx, "recommendPosition", -1);
    }

    public static int getDisplayLevel(Context ctx) {
        return getConfigValue(ctx, "displayLevel", 0);
    }

    public static int getPerState(Context ctx) {
        return getConfigValue(ctx, "perState", -1);
    }

    public static int getChannel(Context ctx) {
        return getConfigValue(ctx, "channel", 0);
    }

    public static int getLayoutStyle(Context ctx) {
        return getConfigValue(ctx, "layoutStyle", 0);
    }

    public static int getStatusMode(Context ctx) {
        return getConfigValue(ctx, "statusMode", 0);
    }

    public static int getSwipeMode(Context ctx) {
        return getConfigValue(ctx, "swipeMode", 0);
    }

    public static int getSwipeModeOne(Context ctx) {
        return getConfigValue(ctx, "swipeModeOne", -1);
    }

    public static int getSwipeModeTwo(Context ctx) {
        return getConfigValue(ctx, "swipeModeTwo", -1);
    }

    public static int getSwipeStatus(Context ctx) {
        return getConfigValue(ctx, "swipeStatus", 0);
    }

    /**
     * The flag getters pass true for most keys and false for others, such as darkStyle, freeMode
     * and skipNav. Keep that argument when renaming or moving a getter.
     */
    public static boolean isAdEnabled(Context ctx) {
        return getConfigFlag(ctx, "adEnabled", true);
    }

    public static boolean isAppListCheckEnabled(Context ctx) {
        return getConfigFlag(ctx, "appListCheck", true);
    }

    public static boolean isAppLockEnabled(Context ctx) {
        return getConfigFlag(ctx, "appLock", true);
    }

    public static boolean isAutoActiveEnabled(Context ctx) {
        return getConfigFlag(ctx, "autoActive", true);
    }

    public static boolean isBatchAddEnabled(Context ctx) {
        return getConfigFlag(ctx, "batchAdd", true);
    }

    public static boolean isBottomButtonStyle(Context ctx) {
        return getConfigFlag(ctx, "bottomButtonStyle", false);
    }

    public static boolean isCheckUpdateEnabled(Context ctx) {
        return getConfigFlag(ctx, "checkUpdate", true);
    }

    public static boolean isDarkStyle(Context ctx) {
        return getConfigFlag(ctx, "darkStyle", false);
    }

    public static boolean isDeterrentEnabled(Context ctx) {
        return getConfigFlag(ctx, "deterrent", true);
    }

    public static boolean isDownloadOptionEnabled(Context ctx) {
        return getConfigFlag(ctx, "downloadOption", true);
    }

    public static boolean isExtAppInfoEnabled(Context ctx) {
        return getConfigFlag(ctx, "extAppInfo", true);
    }

    /**
     * freeMode and freeTip pass false while freeTrial passes true, so these related flags do not
     * share one fallback.
     */
    public static boolean isFreeMode(Context ctx) {
        return getConfigFlag(ctx, "freeMode", false);
    }

    public static boolean isFreeTipEnabled(Context ctx) {
        return getConfigFlag(ctx, "freeTip", false);
    }

    public static boolean isFreeTrialEnabled(Context ctx) {
        return getConfigFlag(ctx, "freeTrial", true);
    }

    public static boolean isGuideEnabled(Context ctx) {
        return getConfigFlag(ctx, "guide", true);
    }

    public static boolean isManagerMode(Context ctx) {
        return getConfigFlag(ctx, "managerMode", false);
    }

    public static boolean isMultiEngineEnabled(Context ctx) {
        return getConfigFlag(ctx, "multiEngine", true);
    }

    public static boolean isNewOverdueDialogEnabled(Context ctx) {
        return getConfigFlag(ctx, "newOverdueDialog", true);
    }

    public static boolean isNewPayVipEnabled(Context ctx) {
        return getConfigFlag(ctx, "newPayVip", true);
    }

    public static boolean isNewPayVipPageEnabled(Context ctx) {
        return getConfigFlag(ctx, "newPayVipPage", true);
    }

    public static boolean isNewPriceStyle(Context ctx) {
        return getConfigFlag(ctx, "newPriceStyle", false);
    }

    public static boolean isNewUserGiftEnabled(Context ctx) {
        return getConfigFlag(ctx, "newUserGift", true);
    }

    public static boolean isNewbieUrlEnabled(Context ctx) {
        return getConfigFlag(ctx, "newbieUrl", false);
    }

    public static boolean isOnePageAdEnabled(Context ctx) {
        return getConfigFlag(ctx, "onePageAd", false);
    }

    public static boolean isOptimizedStyle(Context ctx) {
        return getConfigFlag(ctx, "optimizedStyle", false);
    }

    public static boolean isPayInMainTab(Context ctx) {
        return getConfigFlag(ctx, "payInMainTab", false);
    }

    public static boolean isPayTabEnabled(Context ctx) {
        return getConfigFlag(ctx, "payTab", true);
    }

    public static boolean isPointsMode(Context ctx) {
        return getConfigFlag(ctx, "pointsMode", true);
    }

    public static boolean isPulseAnimationEnabled(Context ctx) {
        return getConfigFlag(ctx, "pulseAnimation", true);
    }

    public static boolean isQqServiceEnabled(Context ctx) {
        return getConfigFlag(ctx, "qqService", true);
    }

    public static boolean isRepeatAddDialogEnabled(Context ctx) {
        return getConfigFlag(ctx, "repeatAddDialog", true);
    }

    public static boolean isResourceUpdateEnabled(Context ctx) {
        return getConfigFlag(ctx, "resourceUpdate", true);
    }

    public static boolean isRewardAdEnabled(Context ctx) {
        return getConfigFlag(ctx, "rewardAd", true);
    }

    public static boolean isRomReportEnabled(Context ctx) {
        return getConfigFlag(ctx, "romReport", true);
    }

    public static boolean isSearchHintClickDismiss(Context ctx) {
        return getConfigFlag(ctx, "searchHintClickDismiss", true);
    }

    public static boolean isSearchHintEnabled(Context ctx) {
        return getConfigFlag(ctx, "searchHint", true);
    }

    public static boolean isServerConfigEnabled(Context ctx) {
        return getConfigFlag(ctx, "serverConfig", true);
    }

    public static boolean isShareClientEnabled(Context ctx) {
        return getConfigFlag(ctx, "shareClient", true);
    }

    public static boolean isShareHidden(Context ctx) {
        return getConfigFlag(ctx, "shareHidden", false);
    }

    public static boolean isShrinkFolderEnabled(Context ctx) {
        return getConfigFlag(ctx, "shrinkFolder", true);
    }

    /**
     * shrinkStyleA and shrinkStyleB are independent keys, both passed false. Nothing here makes
     * them exclusive.
     */
    public static boolean isShrinkStyleA(Context ctx) {
        return getConfigFlag(ctx, "shrinkStyleA", false);
    }

    public static boolean isShrinkStyleB(Context ctx) {
        return getConfigFlag(ctx, "shrinkStyleB", false);
    }

    public static boolean isSinglePreselectMode(Context ctx) {
        return getConfigFlag(ctx, "singlePreselect", false);
    }

    public static boolean isSkipNav(Context ctx) {
        return getConfigFlag(ctx, "skipNav", false);
    }

    /**
     * splashGroupOne and splashGroupTwo are read as separate flags. Nothing here stops both from
     * being true at once.
     */
    public static boolean isSplashGroupOne(Context ctx) {
        return getConfigFlag(ctx, "splashGroupOne", false);
    }

    public static boolean isSplashGroupTwo(Context ctx) {
        return getConfigFlag(ctx, "splashGroupTwo", false);
    }

    public static boolean isStyleSwitchEnabled(Context ctx) {
        return getConfigFlag(ctx, "styleSwitch", true);
    }

    public static boolean isSwitchMode(Context ctx) {
        return getConfigFlag(ctx, "switchMode", false);
    }

    public static boolean isUserGuideEnabled(Context ctx) {
        return getConfigFlag(ctx, "userGuide", true);
    }

    public static boolean isWxRestoreEnabled(Context ctx) {
        return getConfigFlag(ctx, "wxRestore", true);
    }

    /**
     * checkAppList here and appListCheck in isAppListCheckEnabled are different keys and can hold
     * different values.
     */
    public static boolean needCheckAppList(Context ctx) {
        return getConfigFlag(ctx, "checkAppList", true);
    }

    public static boolean needCheckAppListPermission(Context ctx) {
        return getConfigFlag(ctx, "checkAppListPermission", true);
    }

    public static boolean needSyncVipStatus(Context ctx) {
        return getConfigFlag(ctx, "syncVipStatus", true);
    }

    public static boolean shouldAutoHideIndicator(Context ctx) {
        return getConfigFlag(ctx, "autoHideIndicator", true);
    }

    public static boolean shouldShowRecommendTips(Context ctx) {
        return getConfigFlag(ctx, "recommendTips", true);
    }

    public static boolean useAlternateGuideImage(Context ctx) {
        return getConfigFlag(ctx, "alternateGuideImage", false);
    }

    public static boolean useNewFfhIcon(Context ctx) {
        return getConfigFlag(ctx, "newFfhIcon", false);
    }

    public static boolean useNewPayPage(Context ctx) {
        return getConfigFlag(ctx, "newPayPage", true);
    }

    /**
     * The getters from here to the end take no context and read through getAppContext(), so they
     * use whatever init stored.
     */
    public static boolean isIconStatisticsEnabled() {
        return getConfigFlag(getAppContext(), "iconStatistics", true);
    }

    public static boolean isRetainDialogEnabled() {
        return getConfigFlag(getAppContext(), "retainDialog", false);
    }

    public static boolean isTitleImageEnabled() {
        return getConfigFlag(getAppContext(), "titleImage", true);
    }

    public static boolean needPreloadImages() {
        return getConfigFlag(getAppContext(), "preloadImages", true);
    }
}
