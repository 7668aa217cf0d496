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

/**
 * Holds app-wide config state in static fields, shared by every caller in the process; each bean
 * is parsed from preferences once and kept in memory after that.
 */
public class GlobalConfigManager extends GlobalConfig {

    private static final String TAG = "GlobalConfig";
    private static int displayStyle = -1;
    private static int displayStyle2 = 7;
    private static BackupAppConfigBean backupAppConfig;
    private static UsedStartAppConfigBean usedStartAppConfig;
    private static StartAppConfigBean startAppConfig;
    private static GlobalConfigBean globalConfig;
    private static ApiReqCheckBean apiReqCheckConfig;
    private static String[][] abTestTable = abTestValues;

    public static void initAbTest(Context context) {
        // On API 11 and up, MODE_MULTI_PROCESS lets other processes of the app see the stored
        // style.
        SharedPreferences sharedPref = context.getSharedPreferences("global_config", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        displayStyle = sharedPref.getInt("defDisplayStyle", -1);
        displayStyle2 = sharedPref.getInt("defDisplayStyle2", displayStyle2);
        DebugLog.debug(TAG, "setABTest: " + displayStyle);
        boolean useDefault = displayStyle == -1;
        DebugLog.debug(TAG, "checkSent setABTest: reset:" + useDefault + ", length = " + abTestTable.length);
        // A random group is drawn only when no style was stored yet (-1), so a device keeps its
        // first group across launches.
        if (useDefault) {
            if (abTestTable.length != 0) {
                // Picks a row with equal odds: nextInt(length*1000)/1000 falls in 0..length-1.
                // With 3 rows, a draw of 2999 gives row 2.
                int position = (new Random()).nextInt(abTestTable.length * 1000) / 1000;
                displayStyle = Integer.parseInt(abTestTable[position][0]);
                DebugLog.debug(TAG, "setABTest: defDisplayStyle = " + displayStyle + ", position = " + position);
            } else {
                displayStyle = 5;
            }
            // Runs after the random pick so a matching letter in the external file takes
            // precedence over it.
            loadAbTestFromFile(context);
            DebugLog.debug(TAG, "setABTest defDisplayStyle:" + displayStyle);
            // commit() writes synchronously, so the chosen group is stored before anything else
            // reads the preferences.
            sharedPref.edit().putInt("defDisplayStyle", displayStyle).putInt("defDisplayStyle2", displayStyle2).putInt("defSwitchDisplayState", 1).putString("abTestType", getAbTestType(displayStyle)).commit();
        }

        // Applied on every call, whether or not a new group was drawn.
        DisplayUtil.setDisplayStyle(displayStyle2);
    }

    public static boolean isNotAbTestGroup(Context context) {
        return !isAbTestGroup(getDisplayStyle(context));
    }

    public static boolean isSpecialAbTestGroup(Context context) {
        int ds = GlobalConfigManager.getDisplayStyle(context);
        // Since isEnabled() always returns true, this always returns true and the style checks
        // never decide the result.
        return GlobalConfigManager.isEnabled() || ds == 152 || ds == 155;
    }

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
     * Parsed lazily and cached; while the stored string is empty or fails to parse, this returns
     * null and retries on the next call.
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

    public static void setGlobalConfig(GlobalConfigBean globalConfig) {
        GlobalConfigManager.globalConfig = globalConfig;
        // Throws if given null, because toString() is called on the new value.
        DebugLog.debug(TAG, "setsGlobalConfigBean: " + GlobalConfigManager.globalConfig.toString());
    }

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

    public static void setStartAppConfig(StartAppConfigBean startAppConfigBean) {
        GlobalConfigManager.startAppConfig = startAppConfigBean;
        DebugLog.debug(TAG, "setStartAPPConfigBean: " + GlobalConfigManager.startAppConfig.toString());
    }

    /**
     * Unlike getGlobalConfig, this never returns null: an empty bean is cached when nothing usable
     * is stored.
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
     * Updates the cache and persists it, so the next process start reads the same value back.
     */
    public static void setUsedStartAppConfig(Context context, UsedStartAppConfigBean usedStartAppConfigBean) {
        GlobalConfigManager.usedStartAppConfig = usedStartAppConfigBean;
        Gson gson = new Gson();
        String usedStartAppConfigStr = gson.toJson(usedStartAppConfig);
        DebugLog.debug(TAG, "setUsedStartAppConfigBean: String  " + usedStartAppConfigStr);
        PrefsHelper.putString(context.getApplicationContext(), "global_config_from_server", "used_start_app_config_value", usedStartAppConfigStr);
    }

    /**
     * Never returns null: an empty bean stands in when the stored string is missing or bad.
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
        // Returns 0 for an empty letter or one with no match, and callers treat 0 as "no
        // override".
        if (TextUtils.isEmpty(letter)) {
            return 0;
        }

        for (int i = 0; i < abTestTable.length; i++) {
            DebugLog.debug(TAG, "getABTestValueFromLetter-----" + abTestTable[i][1]);
            // Upper-cases the input only, so the table letters must already be upper case to
            // match.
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
        String packageName = context.getPackageName();
        File fileDir = null;
        File configFile = null;
        boolean hasAccessToExSdcard = hasExternalStorageAccess(context);
        if (hasAccessToExSdcard) {
            fileDir = new File(Environment.getExternalStorageDirectory().toString()
                    + "/." + packageName + "/");
            configFile = new File(fileDir.toString() + "/.test.cfg");
            // Silently returns when the file is missing, which is the normal case.
            if (!configFile.exists()) return;
            String result = "";
            try {
                //使用BufferReader一行一行地读取
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)));
                String line = "";
                while ((line = br.readLine()) != null) {
                    // Lines are joined with no separator, so a file split across lines is read as
                    // one token.
                    result += line;
                }
                br.close();

                if (!TextUtils.isEmpty(result)) {
                    int abtest = getAbTestValue(result.trim());
                    DebugLog.debug(TAG, "getAbTestValueFromFile: abTestFromFile = " + abtest + ", result = " + result);
                    // A result of 0 means no match, so it leaves the current style as it is.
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

    public static boolean isAbTestAllowed(Context context) {
        return !GlobalConfigManager.isEnabled() && GlobalConfig.isAbTestEnabled(context);
    }

    /**
     * Always returns true, so isAbTestAllowed always returns false.
     */
    public static boolean isEnabled() {
        boolean enabled = true;

        return enabled;
    }

}
