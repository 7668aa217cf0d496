/*
 * Gathers the app's versions, channels, identifiers and device details into request parameters,
 * queries several configuration endpoints with them, and saves or forwards what comes back.
 * buildRequestParams and fillCommonParams fill a map that UrlBuilder turns into a URL, while
 * getCommonParams and fillCommonJson fill a JSONObject that toQueryString flattens into a query
 * string. Before the global-config and backup pulls, checkNeedUpload can skip the request or swap
 * in another path, based on the bean fetched by pullApiReqCheck and on per-endpoint times that
 * updatePullSuccessTime writes to the "user_phone_info" prefs. The main process writes replies to
 * prefs itself; other processes hand them to SmtServService in an intent. The compatibility
 * version lives both in a file under the resource directory and in the "platform" prefs, and
 * resolveCompVersion and saveCompVersion keep the two in step with the apk's own value.
 */
package com.galtenor.kxqp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galtenor.app.GameUtil;
import com.galtenor.app.ListUtil;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.SmtServService;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.bean.UpFileLoadBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.model.ApiReqCheckBean;
import com.galtenor.kxqp.model.BackupAppConfigBean;
import com.galtenor.kxqp.model.GlobalConfigBean;
import com.galtenor.kxqp.model.StartAppConfigBean;
import com.galtenor.kxqp.model.UsedStartAppConfigBean;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.VersionInfo.DeviceInfo;
import com.galtenor.kxqp.util.VersionInfo.StringEncoder;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.NetUtils;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.UpdateChecker;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.net.http.UrlBuilder;
import com.galtenor.kxqp.pay.VipManager;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so state shared between calls lives only in the two static fields and in
 * the prefs and files the methods read and write.
 */
public class RecommendHelper {
    /**
     * Time in milliseconds when isPullDue last returned true. Starting at 0 makes the first call
     * in a process due, and the value resets when the process restarts.
     */
    private static long lastPullTime = 0;
    /**
     * Accepts an optional sign followed by digits only, so "42", "-7" and "+7" match while " 42",
     * "4.2" and "" do not. The pattern does not limit length.
     */
    private static Pattern integerPattern = Pattern.compile("^[-\\+]?[\\d]+$");

    /**
     * Adds version, channel, platform type and device fields to the caller's map, replacing any
     * keys with the same names. A null map is ignored. Text fields go through
     * StringEncoder.encode, and "api" stays an int. The "compver" lookup can write the compVersion
     * file and prefs as a side effect.
     */
    public static void fillCommonParams(Context context, Map map) {
        if (map == null) {
            return;
        }
        map.put("compver", resolveCompVersion(context));
        map.put("mainver", DualaidApkInfoUser.getCurrentMainVersion(context));
        map.put("chid", DualaidApkInfoUser.getApkMainCh(context));
        map.put("subchid", DualaidApkInfoUser.getApkSubCh(context));
        map.put("type", DualaidApkInfoUser.getPlatformType(context));
        map.put("api", Build.VERSION.SDK_INT);
        map.put("release", Build.VERSION.RELEASE);
        map.put("abi", StringEncoder.encode(Build.CPU_ABI));
        map.put("abi2", StringEncoder.encode(Build.CPU_ABI2));
        // An unset property or a failed reflective call gives "" here, so these keys are always
        // present.
        map.put("abilist", StringEncoder.encode(getSystemProperty("ro.product.cpu.abilist")));
        map.put("abilist32", StringEncoder.encode(getSystemProperty("ro.product.cpu.abilist32")));
        map.put("abilist64", StringEncoder.encode(getSystemProperty("ro.product.cpu.abilist64")));
        map.put("brand", StringEncoder.encode(Build.BRAND));
        map.put("manufacturer", StringEncoder.encode(Build.MANUFACTURER));
        map.put("model", StringEncoder.encode(Build.MODEL));
        map.put("product", StringEncoder.encode(Build.PRODUCT));
        map.put("memory", PhoneInfoUser.getMemoryInfo(true));
    }

    /**
     * Chooses the compatibility version in order. A prefs value that parses to a positive number
     * wins over the file. Otherwise the first line of the compVersion file is used. Whichever was
     * chosen, if it is lower than the apk's own value, the apk value is saved and returned.
     * Example: prefs "0", file "15", apk 12 returns "15". Prefs "10", apk 12 saves and returns
     * "12". On an exception it returns whatever result held at that moment.
     */
    public static String resolveCompVersion(Context mContext) {
        String result = "";
        try {
            // No minimum free space is required here, so the external directory is used whenever
            // it is ready.
            String resDir = getResDirPath(mContext, 0);
            String compversionFilePath = resDir + "game_res/compVersion";
            File compversionFile = new File(compversionFilePath);
            // From API 11, MODE_MULTI_PROCESS makes the prefs reread values that other processes
            // have written.
            SharedPreferences pref = mContext.getSharedPreferences("platform", Build.VERSION.SDK_INT <
                    11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            String current_version = pref.getString("current_version", "0");
            int versionFromSharedPrefs = 0;
            try {
                // A non-numeric prefs string leaves 0 here, which sends the lookup on to the file.
                versionFromSharedPrefs = Integer.parseInt(current_version);
            } catch (Exception e) {
            }
            result = current_version;
            // The file is read only when prefs hold no positive version, so a positive prefs value
            // is never checked against the file.
            if (versionFromSharedPrefs <= 0 && compversionFile.exists()) {
                InputStreamReader fr = new InputStreamReader(new FileInputStream(compversionFile), "UTF-8");
                try {
                    BufferedReader bf = new BufferedReader(fr);
                    // Only the first line is read. An empty file gives null, which fails the next
                    // check and falls through to the apk value.
                    result = bf.readLine();
                } finally {
                    fr.close();
                }
            }

            int verFromApkPropertyFile = DualaidApkInfoUser.getCompVersion(mContext);
            // A result that is not a number throws here, and the outer catch returns that text
            // unchanged.
            if (result != null && result.length() > 0 && Integer.parseInt(result) >=
                    verFromApkPropertyFile) {
                return result;
            }
            String compVersion = String.valueOf(DualaidApkInfoUser.getCompVersion(mContext));
            result = compVersion;
            // Writing the apk value back means the next call finds a positive prefs value and can
            // skip reading the file.
            saveCompVersion(mContext, compVersion);
            return compVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads a system property through the hidden android.os.SystemProperties.get(name, default) by
     * reflection, passing "" as the default. Any reflection failure, and a null result, both give
     * "".
     */
    public static String getSystemProperty(String propName) {
        String value = "";
        try {
            Class clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getDeclaredMethod("get", String.class, String.class);
            method.setAccessible(true);
            value = (String) method.invoke(null, propName, "");
            if (value != null) {
                return value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses "<external storage>/.<package>/" when external storage is ready and has more than
     * needSpace bytes free. Otherwise it uses the app's data directory, but only if that volume
     * has more than needSpace plus 20 MiB free. If neither fits it returns null. Example:
     * needSpace 0 needs more than 20,971,520 bytes free internally.
     */
    public static String getResDirPath(Context mContext, long needSpace) {
        String result = null;
        String packageName = mContext.getPackageName();
        if (GameUtil.getInstance().isExternalReady(mContext) &&
                GameUtil.getUsableSpace(Environment.getExternalStorageDirectory()) > needSpace) {
            result = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
        }
        if (result == null) {
            // Removing the package name from dataDir, for example "/data/data/pkg" to
            // "/data/data/", measures free space on the shared data directory rather than in the
            // app's own folder.
            if (GameUtil.getUsableSpace(new File(mContext.getApplicationInfo().dataDir.replace(mContext.getPackageName(), ""))) > (needSpace + 20 * 1024 * 1024)) {
                result = mContext.getApplicationInfo().dataDir + "/";
            }
        }
        return result;
    }

    /**
     * Same external path as getResDirPath, but chosen by GlobalConfigManager.hasExternalStorage
     * with no space check. It falls back to dataDir, so it never returns null.
     */
    public static String getStorageRootPath(Context mContext) {
        String result = null;
        String packageName = mContext.getPackageName();
        if (GlobalConfigManager.hasExternalStorage(mContext)) {
            result = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
        }
        if (result == null) {
            result = mContext.getApplicationInfo().dataDir + "/";
        }
        return result;
    }

    /**
     * Does nothing for a null or blank version. Otherwise it replaces the compVersion file with
     * the string's bytes in the platform default charset, then mirrors the value into the
     * "platform" prefs. The file write comes first in the same try, so a failed write also skips
     * the prefs update.
     */
    public static void saveCompVersion(Context mContext, String compVersion) {
        if (compVersion == null || compVersion.trim().length() <= 0) {
            return;
        }
        String resDir = getResDirPath(mContext, 0);
        String compversionFilePath = resDir + "game_res/compVersion";
        File compversionFile = new File(compversionFilePath);
        try {
            if (compversionFile.exists()) {
                compversionFile.delete();
            }
            // Creates game_res the first time, because FileOutputStream does not create parent
            // directories.
            compversionFile.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(compversionFile);
            try {
                byte[] buffer = compVersion.getBytes();
                os.write(buffer);
                os.flush();
            } finally {
                os.close();
            }

            SharedPreferences pref = mContext.getSharedPreferences("platform", Build.VERSION.SDK_INT < 11 ?
                    Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            // commit writes synchronously, so a resolveCompVersion call that follows in any
            // process sees the new value.
            pref.edit().putString("current_version", compVersion).commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the request only when the URL starts with "http", compared without regard to case,
     * which also covers "https". Any other URL, or null, returns null without touching the
     * network. A POST sends an empty body. Both timeouts are in milliseconds.
     */
    public static String fetchUrl(String url, boolean postUrl, int soTimeout, int connTimeout) {
        if (url != null && (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https"))) {
            return postUrl ? NetUtils.post(url, "", soTimeout, connTimeout) : NetUtils.get(url, soTimeout, connTimeout);
        }
        return null;
    }


    /**
     * Returns -1 both for unparsable input and for the string "-1", so callers cannot tell the two
     * apart.
     */
    public static int parseIntOrNegative(String value) {
        return parseIntOrDefault(value, -1);
    }

    /**
     * Empty text and text that fails integerPattern return defaultValue. A digit string too long
     * for an int passes the pattern, so Integer.parseInt throws NumberFormatException to the
     * caller.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        if (TextUtils.isEmpty(value) ||
                !integerPattern.matcher(value).matches()) {
            return defaultValue;
        }

        return Integer.parseInt(value);
    }

    /**
     * Builds a JSON string with uid, androidId, networkType and "gamelist", the package names from
     * getUserApps. It returns "" when the list is null or empty or when JSON building fails, so a
     * non-empty result always carries gamelist.
     */
    public static String buildUserInfoJson(Context mContext) {
        String uid = VersionManager.getInstance().getUidAsync();
        String androidid = DeviceInfo.getAndroidId(mContext);
        String networkType = DeviceInfo.getNetworkType(mContext);
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("uid", uid);
            jobj.put("androidId", androidid);
            jobj.put("networkType", networkType);
            try {
                List<GaltenorAppInfo> userApp = getUserApps(mContext);
                if (userApp == null) {
                    return "";
                }
                int len = userApp.size();
                if (len > 0) {
                    JSONArray packageArray = new JSONArray();
                    for (int i = 0; i < len; i++) {
                        GaltenorAppInfo info = userApp.get(i);
                        // Concatenating with "" turns a null package name into the text "null"
                        // instead of leaving a JSON null.
                        packageArray.put("" + info.getAppPackageName());
                    }
                    jobj.put("gamelist", packageArray);
                    return jobj.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Collects apps for every user index from 0 to the loaded max uid inclusive, then adds the
     * list from getAppList(1). A negative max skips the loop. Duplicate entries across indexes are
     * kept. A null context returns null.
     */
    public static List<GaltenorAppInfo> getUserApps(Context context) {
        if (context == null) {
            return null;
        }
        int max = PlatSdk.loadMaxUid(context);
        ArrayList<GaltenorAppInfo> result = new ArrayList<>();
        DebugLog.log("VersionManagerExtend", "getUserApp: maxUid = " + max);
        for (int index = 0; index <= max; index++) {
            ArrayList<GaltenorAppInfo> atUid = InitialData.getInstance(context).getAppList
                    (-1, index);
            result.addAll(atUid);
        }
        ArrayList<GaltenorAppInfo> atRoot = InitialData.getInstance(context).getAppList
                (1);
        if (atRoot != null && atRoot.size() > 0) {
            result.addAll(atRoot);
        }

        // This loop only logs and does not change the list.
        for (int index = 0; index < result.size(); index++) {
            DebugLog.log("VersionManagerExtend", "getUserApp: " + result.get
                    (index));
        }
        return result;
    }

    /**
     * Turns an upload-instruction reply into beans. Only a reply whose "msg" equals "success" is
     * used, and "code" does not affect the outcome. Each data entry becomes a bean and is kept
     * only if isValid passes. The result is never null: empty input, a failed reply or a parse
     * error gives an empty list, or whatever was collected before the error.
     */
    public static List<UpFileLoadBean> parseUploadFile(String json) {
        DebugLog.log("VersionManagerExtend", "parserUploadFile: " + json);
        List<UpFileLoadBean> upFileLoadBeans = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jo = new JSONObject(json);
                jo.optInt("code");
                String msg = jo.optString("msg");
                boolean isSuccess = TextUtils.equals(msg, "success");
                if (isSuccess) {
                    JSONArray ja = jo.optJSONArray("data");
                    if (ja != null) {
                        int len = ja.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject dataJ = ja.getJSONObject(i);
                            if (dataJ != null) {
                                String action = dataJ.optString("action");
                                String filename = dataJ.optString("filename");
                                String host = dataJ.optString("host");
                                String pkg = dataJ.optString("pkg");
                                String token = dataJ.optString("token");
                                // The constructor takes pkg and token before host, which is not
                                // the order the fields are read above.
                                UpFileLoadBean bean = new UpFileLoadBean(action, filename, pkg,
                                        token, host);

                                DebugLog.log("VersionManagerExtend", "parserUploadFile: isUsable = " +
                                        bean.isValid());
                                if (bean.isValid()) {
                                    upFileLoadBeans.add(bean);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return upFileLoadBeans;
    }

    /**
     * Reads manifest data, including activities, from an apk file without installing it. It
     * returns null for a null context, an empty path, a missing file, or a file the package
     * manager cannot parse.
     */
    public static PackageInfo getArchivePackageInfo(Context context, String gamePath) {
        if (context == null || TextUtils.isEmpty(gamePath)) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        DebugLog.log("VersionManagerExtend", "----" + gamePath + "-len:" + gamePath.length() +
                "-exist:" + new File(gamePath).exists());
        if (gamePath.length() != 0 && new File(gamePath).exists()) {
            try {
                info = pm.getPackageArchiveInfo(gamePath, PackageManager.GET_ACTIVITIES);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return info;
        }
        return null;
    }

    /**
     * Any exception from startService, such as a refused background start or a SecurityException,
     * is logged and swallowed, so callers cannot tell whether the service started.
     */
    public static void startServiceSafely(Context mContext, Intent intent) {
        DebugLog.log("VersionManagerExtend", "SERVICE_TEST startServiceSupport: " + intent);
        try {
            mContext.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VersionManagerExtend", "startServiceSupport: " + e.getMessage());
        }
    }

    /**
     * Gives fillCommonJson a fresh object, so the result holds only the common fields.
     */
    public static JSONObject getCommonParams(Context context) {
        JSONObject jsonObject = new JSONObject();
        return fillCommonJson(context, jsonObject);
    }

    /**
     * Fills the object with package, version, channel, device and identity fields, all unencoded,
     * since toQueryString encodes later. Every value is read before the first put. An exception
     * while reading, such as the package lookup failing, returns the object with no fields added,
     * while one during the puts leaves it partly filled.
     */
    public static JSONObject fillCommonJson(Context context, JSONObject jsonObject) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int vc = info.versionCode;
            String vn = info.versionName;
            String pkg = context.getPackageName();
            String brand;
            String model;
            String manufacturer;
            String product;
            try {
                // Empty device fields become a single space rather than being left out, and
                // non-empty ones are lowercased.
                brand = TextUtils.isEmpty(Build.BRAND) ? " " : Build.BRAND.toLowerCase();
            } catch (Exception e) {
                brand = " ";
                e.printStackTrace();
            }
            try {
                // Only Build.MODEL is tested for emptiness, but the value sent comes from
                // DeviceInfo.getModel and is not lowercased.
                model = TextUtils.isEmpty(Build.MODEL) ? " " : DeviceInfo.getModel();
            } catch (Exception e) {
                model = " ";
                e.printStackTrace();
            }
            try {
                manufacturer = TextUtils.isEmpty(Build.MANUFACTURER) ? " " : Build.MANUFACTURER.toLowerCase();
            } catch (Exception e) {
                manufacturer = " ";
                e.printStackTrace();
            }
            try {
                product = TextUtils.isEmpty(Build.PRODUCT) ? " " : Build.PRODUCT.toLowerCase();
            } catch (Exception e) {
                product = " ";
                e.printStackTrace();
            }
            GameUtil gameUtil = GameUtil.getInstance();
            Integer mainChid = gameUtil.getMainChannelId();
            Integer subChid = gameUtil.getSubChannelId();
            Integer otaVersion = gameUtil.getOtaVersion();
            Integer compVersion = gameUtil.getCompVersion();
            // Two versions of each kind are sent: "compver" and "mainver" from GameUtil and
            // DualaidApkInfoUser, and "currcompver" and "currmainver" from the current-version
            // getters.
            String currCompVersion = DualaidApkInfoUser.getCurrentCompVersion(context);
            Integer mainVersion = DualaidApkInfoUser.getMainVersion(context);
            String currMainVersion = DualaidApkInfoUser.getCurrentMainVersion(context);
            String rid = SpAesUtil.getInstance().getUserId(context);

            VersionManager instance = VersionManager.getInstance();
            // init runs before getUidAsync is read below, the same order buildRequestParams uses.
            instance.init(context);
            jsonObject.put("pkgName", pkg);
            jsonObject.put("vc", vc);
            jsonObject.put("vn", vn);
            jsonObject.put("brand", brand);
            jsonObject.put("manufacturer", manufacturer);
            jsonObject.put("rid", rid);
            jsonObject.put("model", model);
            jsonObject.put("product", product);
            jsonObject.put("apkmainch", mainChid);
            jsonObject.put("apksubch", subChid);
            jsonObject.put("chid", mainChid);//与apkmainch 功能相同
            jsonObject.put("subchid", subChid);//与apksubch 功能相同
            jsonObject.put("otaVersion", otaVersion);
            jsonObject.put("currcompver", currCompVersion);
            jsonObject.put("compver", compVersion);
            jsonObject.put("uid", instance.getUidAsync());
            // The same value goes out under both "andid" and "aid".
            jsonObject.put("andid", PhoneInfoUser.getAid(context));
            jsonObject.put("aid", PhoneInfoUser.getAid(context));
            jsonObject.put("sdkInt", DeviceInfo.getSdkInt());
            jsonObject.put("release", DeviceInfo.getRelease());
            jsonObject.put("currmainver", currMainVersion);
            jsonObject.put("issl", 1);
            jsonObject.put("mainver", mainVersion);

            String cqid = GameUtil.getInstance().getCqid(context);
            String uqid = GameUtil.getInstance().getUqid(context);
            // cqid and uqid are left out when null instead of being sent as empty values.
            if (cqid != null) {
                jsonObject.put("cqid", cqid);
            }
            if (uqid != null) {
                jsonObject.put("uqid", uqid);
            }
            // The flag is added only when true, so its absence means the gift ticket has not been
            // shown.
            boolean hasShowForUser = PrefsHelper.getBoolean(context, "user_phone_info",
                    "new_user_gift_has_show_ticket", false);
            if (hasShowForUser) {
                jsonObject.put("hasShowForUser", 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Fetches the request-check config that checkNeedUpload relies on, using a GET with 15 second
     * timeouts. Only a reply with code 1 and a "data" object replaces the in-memory config and the
     * "api_check_req" copy in prefs. Any other reply or a failure leaves the previous config in
     * place.
     */
    public static void pullApiReqCheck(Context context) {
        Map requestMap = buildRequestParams(context);
        // fillCommonParams has already put these keys with the same encoded values. Putting them
        // again into the LinkedHashMap overwrites the values but keeps their original positions.
        requestMap.put("brand", StringEncoder.encode(Build.BRAND));
        requestMap.put("manufacturer", StringEncoder.encode(Build.MANUFACTURER));
        requestMap.put("model", StringEncoder.encode(Build.MODEL));
        requestMap.put("product", StringEncoder.encode(Build.PRODUCT));
        requestMap.put("memory", PhoneInfoUser.getMemoryInfo(true));

        String requestUrl = UrlBuilder.buildUrl(CommonData.URL_API_REQ_CHECK, requestMap);
        DebugLog.log("VersionManagerExtend", "pullApiReqCheckFromServer: " + requestUrl);
        String result = fetchUrl(requestUrl, false, 15 * 1000, 15 * 1000);
        DebugLog.log("VersionManagerExtend", "pullApiReqCheckFromServer: result = " + result);

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                if (code == 1) {
                    JSONObject dataJson = jsonObject.optJSONObject("data");
                    if (dataJson != null) {
                        String dataJsonStr = dataJson.toString();
                        Gson gson = new Gson();
                        ApiReqCheckBean apiReqCheckBean = gson.fromJson(dataJsonStr, ApiReqCheckBean.class);
                        if (apiReqCheckBean != null) {
                            Log.d("VersionManagerExtend", "pullApiReqCheckFromServer: " + apiReqCheckBean.toString());
                            GlobalConfigManager.setApiReqCheckConfig(apiReqCheckBean);
                            // The raw data JSON is persisted, presumably so
                            // GlobalConfigManager.getApiReqCheckConfig(context) can restore it
                            // later, and that copy is what checkNeedUpload reads.
                            PrefsHelper.putString(context, "user_phone_info", "api_check_req", dataJson.toString());
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Client pull: no "type" override and no checkNeedUpload gate.
     */
    public static boolean pullGlobalConfigClient(Context context) {
        return pullGlobalConfig(context, false, true);
    }

    public static boolean pullGlobalConfigAll(Context context, boolean pullAllTypes) {
        return pullGlobalConfig(context, pullAllTypes, true);
    }

    /**
     * Delegates with checkNeedUpload off, so the request is always sent.
     */
    public static boolean pullGlobalConfig(Context context, boolean pullAllTypes,
                                           boolean putAllSource) {
        return pullGlobalConfig(context, pullAllTypes, putAllSource, false);
    }

    /**
     * Fetches the global config. It returns true when checkNeedUpload says the stored copy is
     * current or when the server answers code 1, and false for an empty reply, another code or a
     * parse failure. The raw reply is saved and parsed into GlobalConfigBean before the code is
     * checked, so even a reply with another code replaces both.
     */
    public static boolean pullGlobalConfig(Context context, boolean pullAllTypes,
                                           boolean putAllSource, boolean checkNeedUpload) {
        Log.d("VersionManagerExtend", "pullConfigFromServer: " + pullAllTypes + ", " + putAllSource
                + ", " + checkNeedUpload + ", " + Thread.currentThread().getName());
        String url = CommonData.GLOBAL_CONFIG_URL;
        if (checkNeedUpload) {
            // checkNeedUpload returns the same URL, a replacement path, or "" when the last
            // success is at least as new as the server's update time.
            url = checkNeedUpload(context, url);
            if (TextUtils.isEmpty(url)) {
                return true;
            }
        }
        Map requestMap = buildRequestParams(context);

        // Runs installApk32 for a fixed package before its installed version code is read into
        // "realWxCode". "wxAbi" and "wxCode" are always sent as "64" and 0.
        GameUtil.installApk32(context, "com.tencent.mm");
        requestMap.put("wxAbi", "64");
        requestMap.put("wxCode", 0);
        requestMap.put("realWxCode", GameUtil.getInstalledVersionCode(context, "com.tencent.mm"));

        if (pullAllTypes) {
            // Replaces the platform "type" that fillCommonParams put.
            requestMap.put("type", "1");
        }
        requestMap.put("douyin", "1");
        requestMap.put("supportOthers", "1");
        requestMap.put("supportApkVer", "1");
        requestMap.put("brand", StringEncoder.encode(Build.BRAND));//添加品牌字段
        requestMap.put("manufacturer", StringEncoder.encode(Build.MANUFACTURER));//添加生产厂商字段
        requestMap.put("model", StringEncoder.encode(Build.MODEL));
        requestMap.put("product", StringEncoder.encode(Build.PRODUCT));//添加产品名称字段
        requestMap.put("memory", PhoneInfoUser.getMemoryInfo(true));
        // Builds "pkgVerList" from the packages directory. Each subdirectory name up to its first
        // "-" is the package, the first .apk inside gives a version code, and the highest code per
        // package is kept. Example: "p-1" holding version 5 and "p-2" holding version 7 give
        // {"p":7}.
        String packagesDir = Arm64Utils.getPackagesDir(context);
        File file = new File(packagesDir);
        if (file.exists()) {
            // listFiles returns null when the path is not a readable directory, and the check
            // below then leaves pkgVerList out.
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                JSONObject pkgVerJson = new JSONObject();
                Map<String, Integer> pkgMap = new HashMap<>();
                for (File pkgFile : files) {
                    DebugLog.log("VersionManagerExtend", "pullConfigFromServer: file=" + pkgFile);
                    if (pkgFile.isDirectory()) {
                        // A name with no "-" gives the whole name as the package.
                        String[] name = pkgFile.getName().split("-");
                        String pkg = name[0];
                        File[] apkFiles = pkgFile.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname != null && pathname.getName().endsWith(".apk");
                            }
                        });
                        if (apkFiles != null && apkFiles.length > 0) {
                            // File.listFiles has no set order, so with several apks in one folder
                            // the file measured is not fixed.
                            File apkFile = apkFiles[0];
                            int vcode = GameUtil.getApkVersionCode(context, apkFile.getAbsolutePath());
                            if (pkgMap.containsKey(pkg)) {
                                int vc = pkgMap.get(pkg);
                                if (vcode > vc) {
                                    pkgMap.put(pkg, vcode);
                                }
                            } else {
                                pkgMap.put(pkg, vcode);
                            }
                        }
                    }
                }
                Set<String> pkgSet = pkgMap.keySet();
                for (String pkg : pkgSet) {
                    Integer vc = pkgMap.get(pkg);
                    try {
                        pkgVerJson.put(pkg, vc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Base64.DEFAULT breaks lines every 76 characters. Removing all whitespace,
                    // and any '*', keeps the value on one line in the query string.
                    String base64Str = Base64.encodeToString(pkgVerJson.toString().getBytes("UTF-8"), Base64.DEFAULT)
                            .replaceAll("[\\s*\t\n\r]", "");
                    requestMap.put("pkgVerList", base64Str);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        String requestUrl = UrlBuilder.buildUrl(url, requestMap);
        DebugLog.log("VersionManagerExtend", "pullConfigFromServer: " + requestUrl);

        // GET with 15 second socket and connect timeouts. null comes back for a non-http URL.
        String result = fetchUrl(requestUrl, false, 15 * 1000, 15 * 1000);
        DebugLog.log("VersionManagerExtend", "pullConfigFromServer: result = " + result);
        if (!TextUtils.isEmpty(result)) {
            try {
                PrefsHelper.putString(context, "global_config_from_server",
                        "config_value_all", result);
                try {
                    Gson gson = new Gson();
                    // A Gson failure is caught here, so the JSON code check below still runs.
                    GlobalConfigBean globalConfigBean = gson.fromJson(result, GlobalConfigBean.class);
                    GlobalConfigManager.setGlobalConfig(globalConfigBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                if (code == 1) {
                    // The time is saved under the original GLOBAL_CONFIG_URL's name even when
                    // checkNeedUpload swapped in req_path. That keeps the key matching the one
                    // checkNeedUpload looks up.
                    updatePullSuccessTime(context, CommonData.GLOBAL_CONFIG_URL);
                    JSONObject dataJson = jsonObject.optJSONObject("data");
                    if (dataJson != null && !TextUtils.isEmpty(dataJson.toString())) {
                        // Only the main process writes "config_value" directly and refreshes the
                        // 32-bit support list. Other processes send the data to SmtServService
                        // with type 7 on the "<package>.action.write.info" action.
                        boolean mainProcess = ListUtil.isMainProcess(context);
                        if (mainProcess) {
                            PrefsHelper.putString(context, "global_config_from_server",
                                    "config_value", dataJson.toString());
                            Arm64Utils.getSupport32List(context);
                        } else {
                            Intent sIntent = new Intent(context, SmtServService.class);
                            sIntent.setAction(context.getPackageName() + ".action.write.info");
                            sIntent.setPackage(context.getPackageName());
                            sIntent.putExtra("type", 7);
                            sIntent.putExtra("info", dataJson.toString());
                            startServiceSafely(context, sIntent);
                        }
                    }
                    // Code 1 counts as success even when "data" is missing and nothing beyond the
                    // raw reply was stored.
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The LinkedHashMap keeps insertion order: version fields first, then the common device
     * fields, then identifiers. uid is left out when null. Null imei and imsi become "". rid is
     * put as returned, even if null.
     */
    public static Map buildRequestParams(Context context) {
        Map requestMap = new LinkedHashMap<>();
        requestMap.put("sdkver", DualaidApkInfoUser.getOTAVersion(context));
        requestMap.put("vc", DualaidApkInfoUser.getApkVersion(context));
        requestMap.put("vn", DualaidApkInfoUser.getApkVersionName(context));
        requestMap.put("firstVer", DualaidApkInfoUser.getFirstApkVersion(context));
        fillCommonParams(context, requestMap);
        DebugLog.log("VersionManagerExtend", "chid=" + DualaidApkInfoUser.getApkMainCh(context) + "subchid=" +
                DualaidApkInfoUser.getApkSubCh(context));
        VersionManager instance = VersionManager.getInstance();
        instance.init(context);
        String uid = instance.getUidAsync();
        if (uid != null) {
            requestMap.put("uid", uid);
        }
        String rid = SpAesUtil.getInstance().getUserId(context);
        DebugLog.log("VersionManagerExtend", "pullConfigFromServer: rid=" + rid);
        requestMap.put("rid", rid);
        String imei = PhoneInfoUser.getImei(context);
        requestMap.put("imei", imei == null ? "" : imei);
        String imsi = PhoneInfoUser.getImsi(context);
        requestMap.put("imsi", imsi == null ? "" : imsi);
        requestMap.put("pkg", context.getPackageName());
        requestMap.put("aid", PhoneInfoUser.getAid(context));
        // "issl" is the string "1" here but the int 1 in fillCommonJson.
        requestMap.put("issl", 1 + "");
        return requestMap;
    }

    /**
     * Runs only when GlobalConfigManager reports the feature enabled. Installs whose first apk
     * version is 720 or higher also need the new-user-gift switch. Example: first version 700
     * skips that second check and still pulls. An empty reply leaves the stored gift config
     * untouched.
     */
    public static void pullNewUserGift(Context context) {
        boolean enabled = GlobalConfigManager.isEnabled();
        if (!enabled) {
            return;
        }
        int firstApkVersion = DualaidApkInfoUser.getFirstApkVersion(context);
        if (firstApkVersion >= 720) {
            if (!GlobalConfigManager.isNewUserGiftEnabled(context)) {
                return;
            }
        }
        JSONObject jsonObject = getCommonParams(context);
        // Unlike the other pulls, this URL goes to NetUtils.get directly, not through fetchUrl's
        // http check.
        String requestUrl = CommonData.NEW_USER_GIFT_URL + "?" + toQueryString(context, jsonObject);
        DebugLog.log("VersionManagerExtend", "pullConfigForNewUserGift: " + requestUrl);
        String result = NetUtils.get(requestUrl, 15 * 1000, 15 * 1000);
        if (!TextUtils.isEmpty(result)) {
            try {
                // The main process writes "new_user_gift_config" itself. Other processes forward
                // the reply to SmtServService with type 11.
                boolean mainProcess = ListUtil.isMainProcess(context);
                if (mainProcess) {
                    PrefsHelper.putString(context, "user_phone_info", "new_user_gift_config", result);
                } else {
                    Intent sIntent = new Intent(context, SmtServService.class);
                    sIntent.setAction(context.getPackageName() + ".action.write.info");
                    sIntent.setPackage(context.getPackageName());
                    sIntent.putExtra("type", 11);
                    sIntent.putExtra("info", result);
                    startServiceSafely(context, sIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DebugLog.log("VersionManagerExtend", "pullConfigForNewUserGift: result = " + result);
    }

    /**
     * Joins the object's keys as name=value pairs separated by "&". Values are encoded with
     * StringEncoder and names are not. Example: {"vc":5,"brand":"x"} gives "vc=5&brand=" followed
     * by the encoded "x". A null or keyless object gives "". An exception mid-loop keeps the pairs
     * built so far.
     */
    public static String toQueryString(Context context, JSONObject jsonObject) {
        String result = "";
        if (jsonObject == null) {
            return result;
        }
        JSONArray names = jsonObject.names();
        // names() is null for an object without keys
        if (names == null) {
            return result;
        }
        int length = names.length();
        if (length == 0) {
            return result;
        }
        StringBuffer buffer = new StringBuffer();
        try {
            for (int index = 0; index < names.length(); index++) {
                String name = names.optString(index);
                if (index > 0) {
                    buffer.append("&");
                }
                buffer.append(name);
                if (index <= names.length() - 1) {
                    buffer.append("=");
                }
                // String.valueOf turns numbers and booleans into text, and a JSON null becomes
                // "null".
                String value = String.valueOf(jsonObject.opt(name));
                buffer.append(StringEncoder.encode(value));
            }
        } catch (Exception e) {
            Log.e("VersionManagerExtend", "jsonToGetParams: has exception = " + e.getMessage());
        }
        DebugLog.log("VersionManagerExtend", "jsonToGetParams: " + buffer.toString());
        result = buffer.toString();
        return result;
    }

    /**
     * Passes a null package list instead of a specific set to buildAppArray.
     */
    public static void pullStartAppConfigAll(Context context) {
        pullStartAppConfig(context, (ArrayList<String>) null);
    }

    /**
     * singletonList is immutable and contains the one given package, even if it is null.
     */
    public static void pullStartAppConfigSingle(Context context, String pkg) {
        List<String> pkgArr = Collections.singletonList(pkg);
        pullStartAppConfig(context, pkgArr);
    }

    /**
     * Posts the device and app details as a JSON body, with buildAppArray's output Base64-encoded
     * in "AllMultiAppListStr". It saves the raw reply, parses it, and prunes the used start-app
     * config against it. An empty reply changes nothing. Any failure after the raw save is only
     * logged.
     */
    public static void pullStartAppConfig(Context context, List<String> pkgArr) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("vc", DualaidApkInfoUser.getApkVersion(context));
        json.put("chid", DualaidApkInfoUser.getApkMainCh(context));
        json.put("subchid", DualaidApkInfoUser.getApkSubCh(context));
        json.put("pkgname", context.getPackageName());
        json.put("api", Build.VERSION.SDK_INT);
        // Only the emptiness of Build.MODEL is checked, and the value sent comes from
        // DeviceInfo.getModel.
        json.put("model", TextUtils.isEmpty(Build.MODEL) ? " " : DeviceInfo.getModel());
        json.put("abTest", GlobalConfigManager.getAbTestConfig(context));
        json.put("mainVer", DualaidApkInfoUser.getCurrentMainVersion(context));
        json.put("vmVer", VersionManager.getInstance().getCompVersion());
        json.put("aid", PhoneInfoUser.getAid(context));
        json.put("rid", SpAesUtil.getInstance().getUserId(context));
        json.put("targetSdkVer", DualaidApkInfoUser.getTargetSdkVersion(context));
        json.put("brand", TextUtils.isEmpty(Build.BRAND) ? " " : Build.BRAND.toLowerCase());
        json.put("lang", Locale.getDefault().getLanguage());
        json.put("issl", 1 + "");
        json.put("vipType", VipManager.getVipValueForDisplay(context));
        try {
            String allMultiAppListStr = UpdateChecker.getInstance(context).buildAppArray(pkgArr);
            String listBase64 = Base64.encodeToString(allMultiAppListStr.getBytes("UTF-8"), Base64.DEFAULT);
            // Strips the line breaks that Base64.DEFAULT inserts, as in pullGlobalConfig.
            listBase64 = listBase64.replaceAll("[\\s*\t\n\r]", "");
            json.put("AllMultiAppListStr", listBase64);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String jsonString = mapToJson(json).toString();
        // mapToJson builds the body from this map, and postWithDefaults sends it to the start-app
        // endpoint.
        String result = NetUtils.postWithDefaults(CommonData.START_APP_CONFIG_URL, jsonString);

        DebugLog.log("VersionManagerExtend", "pullConfigForStartApp: requestUrl = " + jsonString);
        DebugLog.log("VersionManagerExtend", "pullConfigForStartApp: result = " + result);
        if (!TextUtils.isEmpty(result)) {
            try {
                // The raw reply is stored before parsing, so an unparsable reply still replaces
                // "start_app_config_value".
                PrefsHelper.putString(context, "global_config_from_server",
                        "start_app_config_value", result);
                try {
                    Gson gson = new Gson();
                    StartAppConfigBean bean = gson.fromJson(result, StartAppConfigBean.class);
                    UsedStartAppConfigBean usedStartAppConfig = GlobalConfigManager.getUsedStartAppConfig(context);
                    // When the used config has no data list, pruning and its save are skipped, but
                    // the new start-app config is still set below.
                    List<UsedStartAppConfigBean.UsedDataBean> usdBeans = usedStartAppConfig.getData();
                    if (usdBeans != null) {
                        Iterator<UsedStartAppConfigBean.UsedDataBean> iterator = usdBeans.iterator();
                        while (iterator.hasNext()) {
                            // For each used entry: pkgDelete stays true unless a reply entry has
                            // the same package, and needUpdateConfig marks a changed tip. Example:
                            // used A with tip 3 and reply A with tip 4 drops A. Used B with no
                            // reply entry also drops B.
                            boolean needUpdateConfig = false;
                            UsedStartAppConfigBean.UsedDataBean usedConfigBean = iterator.next();
                            List<StartAppConfigBean.DataBean> atDataBeans = bean.getData();
                            boolean pkgDelete = true;
                            for (StartAppConfigBean.DataBean dataBean : atDataBeans) {
                                if (TextUtils.equals(dataBean.getPkg(), usedConfigBean.getPkg())) {
                                    // A reply without a tip or with tip_id 0, or a used tip_id of -1, disables the
                                    // comparison and keeps the entry.
                                    if (dataBean.getTip() != null && dataBean.getTip().getTip_id() != 0 && usedConfigBean.getTip_id() != -1) {
                                        // Matching ids keep the used entry. Setting the reply's
                                        // tip_id to 0 stores the tip as already handled, and a 0
                                        // also keeps the entry on the next comparison.
                                        if (usedConfigBean.getTip_id() == dataBean.getTip().getTip_id()) {
                                            needUpdateConfig = false;
                                            dataBean.getTip().setTip_id(0);
                                        } else {
                                            needUpdateConfig = true;
                                        }
                                    } else {
                                        needUpdateConfig = false;
                                    }
                                    if (needUpdateConfig) {
                                        iterator.remove();
                                    }
                                    // A reply entry for the package exists, so the check below
                                    // does not delete the entry even when the tip stayed the same.
                                    pkgDelete = false;
                                }
                            }
                            if (pkgDelete) {
                                iterator.remove();
                            }
                        }
                        // The pruned used config is saved once, after every entry has been
                        // checked.
                        GlobalConfigManager.setUsedStartAppConfig(context, usedStartAppConfig);
                    }
                    // Stored after pruning, so any tip_id set to 0 above is part of the stored
                    // config.
                    GlobalConfigManager.setStartAppConfig(bean);
                } catch (Exception e) {
                    Log.e("VersionManagerExtend", "pullConfigForStartApp : has exception = " + e
                            .getMessage());
                }

            } catch (Exception e) {
                Log.e("VersionManagerExtend", "pullConfigForStartApp : has exception = " + e
                        .getMessage());
            }
        }
    }

    /**
     * Fetches the backup-app config with a GET, optionally gated by checkNeedUpload. A non-empty
     * reply records the success time before parsing, so an unparsable reply still counts as a
     * success. An empty or null reply, such as after a network failure, replaces the config with
     * AppConstants.DEFAULT_BACKUP_APPS.
     */
    public static void pullBackupPackage(Context context, boolean checkNeedUpload) {
        String url = CommonData.BACK_UP_APP_CONFIG_URL;
        Log.d("VersionManagerExtend", "pullBackupPackage: " + checkNeedUpload);
        if (checkNeedUpload) {
            url = checkNeedUpload(context, url);
            if (TextUtils.isEmpty(url)) {
                return;
            }
        }
        JSONObject jsonObject = getCommonParams(context);
        // When checkNeedUpload swapped in req_path, that path becomes the base for the query
        // string.
        String requestUrl = url + "?" + toQueryString(context, jsonObject);
        String result = NetUtils.get(requestUrl, 15 * 1000, 15 * 1000);
        DebugLog.log("VersionManagerExtend", "pullBackUpPackage: requestUrl = " + requestUrl);
        DebugLog.log("VersionManagerExtend", "pullBackUpPackage: result = " + result);
        if (!TextUtils.isEmpty(result)) {
            // Keyed by the original endpoint's name, matching the key checkNeedUpload reads.
            updatePullSuccessTime(context, CommonData.BACK_UP_APP_CONFIG_URL);
            try {
                Gson gson = new Gson();
                BackupAppConfigBean bean = gson.fromJson(result, BackupAppConfigBean.class);
                GlobalConfigManager.setBackupAppConfig(context, bean);
            } catch (Exception e) {
                Log.e("VersionManagerExtend", "pullBackupPackage : has exception = " + e
                        .getMessage());
            }
        } else {
            BackupAppConfigBean bean = new BackupAppConfigBean();
            bean.setData(Arrays.asList(AppConstants.DEFAULT_BACKUP_APPS));
            GlobalConfigManager.setBackupAppConfig(context, bean);
        }
    }

    /**
     * Returns true at most once per hour within a process and records the time when it does. The
     * absolute difference also makes a clock moved back by an hour or more count as due.
     */
    public static boolean isPullDue() {
        long current = System.currentTimeMillis();
        long diff = Math.abs(current - lastPullTime);
        long i = TimeUnit.HOURS.toMillis(1);
        boolean pullConfig = diff >= i;
        if (!pullConfig) {
            return false;
        }
        lastPullTime = current;
        return true;
    }

    private static JSONObject mapToJson(Map<String, Object> map) {
        if (map != null) {
            JSONObject object = new JSONObject();
            Set<String> keys = map.keySet();
            for (String key : keys) {
                try {
                    object.put(key, map.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Keys whose values JSONObject rejects, such as NaN, are skipped one by one, and the
            // other keys are still copied. A null map gives null.
            return object;
        }
        return null;
    }

    /**
     * Decides whether an endpoint needs fetching. If the cached check config's server time, in
     * seconds, differs from the device clock by more than 300 s, it returns the URL unchanged.
     * Example: server 1000 and device 1400 give a difference of 400, so the URL is returned.
     * Otherwise the first entry whose pos ends the URL may replace the URL. If its stored success
     * time is nonzero and at least the entry's utime, it returns "", meaning skip.
     */
    public synchronized static String checkNeedUpload(Context context, String url) {
        ApiReqCheckBean apiReqCheckBean = GlobalConfigManager.getApiReqCheckConfig(context);
        DebugLog.log("VersionManagerExtend", "checkNeedUpload: " + apiReqCheckBean);
        if (apiReqCheckBean != null) {
            int currentTime = apiReqCheckBean.getCurrentTime();
            DebugLog.log("VersionManagerExtend", "checkNeedUpload: " + currentTime + ", "
                    + System.currentTimeMillis() / 1000);
            // With no cached config this check and the lookup below are both skipped, URL_KEY
            // stays "", and the URL comes back unchanged.
            if (Math.abs(System.currentTimeMillis() / 1000 - currentTime) > 5 * 60) {
                Log.d("VersionManagerExtend", "checkNeedUpload: client diff time 5min with server");
                return url;
            }
        }

        int serverUpdateTime = 0;
        String URL_KEY = "";

        if (apiReqCheckBean != null) {
            List<ApiReqCheckBean.ReqDataBean> reqData = apiReqCheckBean.getReqData();
            if (reqData != null && reqData.size() > 0) {
                for (ApiReqCheckBean.ReqDataBean dataBean : reqData) {
                    DebugLog.log("VersionManagerExtend", "checkNeedUpload: URL_KEY = " + dataBean
                            .getPos() + ", " + url);
                    // The match uses the URL passed in. Since updatePullSuccessTime stores times
                    // under the URL's last path segment, pos must equal that segment for the
                    // stored time to be found.
                    if (!TextUtils.isEmpty(dataBean.getPos()) && url.endsWith(dataBean.getPos())) {
                        // only the first matching entry counts, even when it is switched off
                        if (dataBean.getSwitchX() == 1) {
                            String req_path = dataBean.getReq_path();
                            if (!TextUtils.isEmpty(req_path)) {
                                url = req_path;
                            }
                            serverUpdateTime = dataBean.getUtime();
                            URL_KEY = dataBean.getPos();
                        }
                        break;
                    }
                }
            }
        }

        DebugLog.log("VersionManagerExtend", "checkNeedUpload: serverUpdateTime = " +
                serverUpdateTime + ", " + URL_KEY);
        Log.d("VersionManagerExtend", "checkNeedUpload: URL_KEY = " + URL_KEY);
        // URL_KEY is set only by an entry that is switched on, so a switched-off match returns the
        // URL as given.
        if (!TextUtils.isEmpty(URL_KEY)) {

            int lastUpdateTime = PrefsHelper.getInt(context, "user_phone_info", "url_update_time_" + URL_KEY, 0);
            Log.d("VersionManagerExtend", "checkNeedUpload: lastUpdateTime = " + lastUpdateTime
                    + ", serverUpdateTime = " + serverUpdateTime + ", diff = " + (lastUpdateTime -
                    serverUpdateTime));
            // A stored 0 means no recorded success, so the fetch goes ahead. Equal times count as
            // up to date. Example: stored 2000 and utime 1800 return "".
            if (lastUpdateTime != 0 && lastUpdateTime >= serverUpdateTime) {
                Log.d("VersionManagerExtend", "checkNeedUpload: local hasUpdate");
                url = "";
                Log.d("VersionManagerExtend", "checkNeedUpload: url = " + url);
                return url;
            }
        }
        Log.d("VersionManagerExtend", "checkNeedUpload: url = " + url);
        return url;
    }

    /**
     * Returns the text after the last "/", for example "getConfig" from ".../a/getConfig". A URL
     * with no slash comes back whole, and one ending in "/" gives "". Like the other two
     * synchronized methods, it holds the class lock.
     */
    public synchronized static String getUrlApiName(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        int startIndex = url.lastIndexOf("/");
        String realApi = url.substring(startIndex + 1);
        Log.d("VersionManagerExtend", "getURLRealApi: " + realApi);
        return realApi;
    }

    /**
     * Stores the current time in seconds, as an int, under "url_update_time_" plus the URL's last
     * segment. A URL whose name is empty stores nothing.
     */
    public synchronized static void updatePullSuccessTime(Context context, String url) {
        String URL_KEY = getUrlApiName(url);

        Log.d("VersionManagerExtend", "updatePullSuccessTime: " + URL_KEY);
        if (TextUtils.isEmpty(URL_KEY)) {
            return;
        }
        PrefsHelper.putInt(context, "user_phone_info", "url_update_time_" + URL_KEY, (int) (System
                .currentTimeMillis() / 1000));
    }

}
