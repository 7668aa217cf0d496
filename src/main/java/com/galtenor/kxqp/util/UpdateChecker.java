/*
 * Builds version-check requests that describe the device, the installed app and its tracked
 * packages, sends them, and turns the parsed server reply into an update dialog and a download.
 * One instance holds the application context and the state shared between calls: the last parsed
 * reply (serverConfig), the download URL and version name copied from it, the dialog on screen, a
 * one-shot UpdateCallback and a one-shot list of extra packages. The main path is checkVersion,
 * then parseServerConfig, which posts handleServerVersion to the main thread, which may call
 * showDialogUpdate. There, the buttons send statistics events and start the download.
 * checkNewVersionForMulti is a separate path that compares versions stored in the "ext_app_info"
 * preferences and shows its own dialog, which downloads through ApkDownloader.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.util.VersionInfo.DeviceInfo;
import com.galtenor.kxqp.util.VersionInfo.StringEncoder;
import com.galtenor.kxqp.util.DensityUtil;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新检查器，负责拼装更新请求参数、请求服务端配置、展示更新弹窗并驱动下载。
 */
public class UpdateChecker {

    /**
     * Created lazily by getInstance. Every caller shares this one instance and its fields.
     */
    private static UpdateChecker instance;       // 单例引用
    /**
     * Static, so a non-null uid read once is reused for the life of the process. A null result is
     * read again on the next call.
     */
    private static String cachedUid;             // 缓存uid，避免频繁读取SP
    private Context appContext;                  // 应用上下文
    private int cachedVersionCode = -1;          // 缓存获取到的版本号
    /**
     * Set by parseServerConfig from the server reply and handed to the dialog through the Bundle.
     */
    private String updateUrl;                    // APK下载地址
    private String verName;                      // 服务端返回的版本名称
    /**
     * Written by checkVersion and setServerConfig. The left dialog button clears it unless
     * userCancelled is set. While it is null, parseServerConfig returns true and isForceUpdate
     * returns false.
     */
    private AppUpdateInfo serverConfig;          // 最近一次返回的服务端信息
    /**
     * Bound to the main looper, so dialog work posted from the thread that ran the network request
     * runs on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()); // 主线程Handler
    /**
     * Replaced on each showDialogUpdate, after dismissDialog has closed the previous dialog.
     */
    private Dialog updateDialog;                 // 更新弹窗引用
    private ApkDownloader downloader;            // APK下载器实例
    /**
     * One-shot: each dialog button calls it at most once and then sets it to null.
     */
    private UpdateCallback callback;             // 更新流程回调
    /**
     * When true, the next left click keeps serverConfig. It is reset to false after every left
     * click.
     */
    private boolean userCancelled;               // 标记用户是否主动取消
    /**
     * Merged into the next app array built and then cleared, so setExtraPackages affects only one
     * request.
     */
    private List<String> extraPackages = new ArrayList<>(); // 附加需要检查的包名列表
    /**
     * Passed as the ent parameter by checkVersion. It is static and public, so a change applies to
     * every later check.
     */
    public static int checkType = 1;

    public ApkDownloader getDownloader() {
        return downloader;
    }
    public AppUpdateInfo getServerConfig() {
        return serverConfig;
    }
    public void setServerConfig(AppUpdateInfo serverConfig) {
        this.serverConfig = serverConfig;
    }
    public String getVerName(){
        return verName;
    }

    /**
     * Keeps only the application context, so the long-lived instance does not hold a reference to
     * an Activity.
     */
    private UpdateChecker(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; the context passed on later calls is ignored.
     */
    public static UpdateChecker getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateChecker(context);
        }
        return instance;
    }

    /**
     * 获取当前安装包的 versionCode。
     *
     * @return 若获取失败返回 -1。
     */
    public int getLocalVersionCode() {
        int versionCode = -1;
        try {
            // Reads the int versionCode of this package. On NameNotFoundException it returns -1.
            versionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 获取 64 位包对应的 versionCode。
     *
     * @return 若获取失败返回 -1。
     */
    public int getLocalVersionCode64() {
        int versionCode = -1;
        try {
            // Looks up a second package, named as this package plus ".b64". It returns -1 when no
            // such package is installed.
            String packageNameRealTime = appContext.getPackageName() + ".b64";
            versionCode = appContext.getPackageManager().getPackageInfo(packageNameRealTime, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ApkVersionInfo", "getLocalVersionCode_64: has exception = " + e.getMessage());
        }
        return versionCode;
    }


    public String getPackageName() {
        return appContext.getPackageName();
    }

    /**
     * 读取 `ApplicationInfo` 以便获取 meta-data。
     */
    public ApplicationInfo getApplicationInfo() {
        ApplicationInfo appInfo = null;
        try {
            // GET_META_DATA is needed so that metaData is filled in for the channel getters. The
            // method returns null if the lookup fails.
            appInfo = appContext.getApplicationContext().getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appInfo;
    }

    public int getMainChannelId() {
        // Bundle.getInt returns 0 when the manifest has no MainChId entry. The same holds for
        // SubChId below.
        return getApplicationInfo().metaData.getInt("MainChId");
    }

    public int getSubChannelId() {
        return getApplicationInfo().metaData.getInt("SubChId");
    }

    /**
     * 读取应用签名，用于服务端校验身份。
     */
    public String getSignature() {
        try {
            PackageInfo packageInfo = appContext.getPackageManager().
                    getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                // Sends only the first signing certificate, as the hex text that toCharsString
                // produces. Any exception, such as an empty signature array, gives null.
                return packageInfo.signatures[0].toCharsString();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 从 SharedPreferences 读取登录后的 uid。
     */
    public String getUid() {
        if (cachedUid != null) return cachedUid;
        if (appContext == null) return cachedUid;
        String sharedFileMode = "userInfo";
        int sharedMode = 0;
        // On API 11 and above, MODE_MULTI_PROCESS is added to mode 0 (private), so the file is
        // reloaded when another process has changed it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            sharedMode += Context.MODE_MULTI_PROCESS;
        }
        try {
            // A missing key or an exception leaves cachedUid null, so the next call tries the file
            // again.
            cachedUid = appContext.getSharedPreferences(sharedFileMode, sharedMode).getString("uid", null);
        } catch (Exception e) {
        }
        if (cachedUid != null) return cachedUid;
        return cachedUid;
    }

    public String getCheckUrl(){
        // The dummy first parameter lets every parameter from buildQueryParams start with "&".
        // Example: "...?placeholder=1&issl=1&chid=..."
        return CommonData.CHECKVERSIONURL + "?placeholder=1" + buildQueryParams();
    }
    /**
     * 返回完整的版本检查 URL，包含所有设备与环境参数。
     *
     * @param ent 当前检查类型。
     */
    public String buildCheckUrl(int ent) {
        // For ent 1, the result begins "...?ent=1&needInfo=1&issl=1&chid=".
        return CommonData.CHECKVERSIONURL + "?ent=" + ent + "&needInfo=1" + buildQueryParams();
    }

    /**
     * 以 JSON 形式构建请求参数，用于 POST 请求。
     */
    public String buildJsonParams() {

        // getAppArray consumes extraPackages. If this method and buildQueryParams run one after
        // the other, only the first call includes the extra packages.
        String appf = getAppArray();
        if (!TextUtils.isEmpty(appf)) {
            // The JSON text is Base64-encoded, then URL-encoded. Base64.DEFAULT inserts line
            // breaks, which URLEncoder turns into %0A. If URL encoding throws, appf keeps the
            // plain Base64 text. The value is also stored through setMultiAppList.
            String encoded = Base64.encodeToString(appf.getBytes(), Base64.DEFAULT);
            try {
                appf = URLEncoder.encode(encoded, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DualaidApkInfoUser.setMultiAppList(appContext, appf);
        }

        boolean isWechatArm64 = Arm64Utils.isWechatArm64(appContext);
        // Carries the same fields as buildQueryParams except manufacturer, with numbers kept as
        // JSON numbers. Unlike buildQueryParams, it does not store vipType through setVipType.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("issl", 1);
            jsonObject.put("chid", getMainChannelId());
            jsonObject.put("subchid", getSubChannelId());
            jsonObject.put("pkg", getPackageName());
            // org.json's put with a null value removes the key, so a null signature or uid is left
            // out of the JSON instead of being sent as null.
            jsonObject.put("sn", getSignature());
            jsonObject.put("imei", PhoneInfoUser.getImei(appContext));
            jsonObject.put("aid", PhoneInfoUser.getAndroidId(appContext));
            jsonObject.put("uid", getUid());
            jsonObject.put("rid", SpAesUtil.getInstance().getUserId(appContext));
            jsonObject.put("vipType", VipManager.getVipValueForDisplay(appContext));
            jsonObject.put("api", Build.VERSION.SDK_INT);
            jsonObject.put("release", Build.VERSION.RELEASE);
            jsonObject.put("model", StringEncoder.encode(DeviceInfo.getModel()));
            jsonObject.put("brand", StringEncoder.encode(DeviceInfo.getBrand()));
            jsonObject.put("abTest", GlobalConfigManager.getAbTest(appContext));
            if (!TextUtils.isEmpty(appf)) {
                jsonObject.put("appArray", appf);
            }
            //软件版本数据信息
            jsonObject.put("vc", DualaidApkInfoUser.getCurrentApkVersion(appContext));
            jsonObject.put("firstApkVer", DualaidApkInfoUser.getFirstApkVersion(appContext));
            jsonObject.put("lastApkVer",  DualaidApkInfoUser.getLastApkVersion(appContext));
            //主程序数据信息
            jsonObject.put("mainver",DualaidApkInfoUser.getCurrentMainVersion(appContext));
            jsonObject.put("firstMainVer",DualaidApkInfoUser.getFirstMainVersion(appContext));
            jsonObject.put("apkMainVer",DualaidApkInfoUser.getMainVersion(appContext));
            //兼容层数据信息
            jsonObject.put("compver",  VersionManager.getInstance().getCompVersion(appContext));
            jsonObject.put("firstCompVer",  DualaidApkInfoUser.getFirstCompVersion(appContext));
            jsonObject.put("apkCompVer",  DualaidApkInfoUser.getCompVersion(appContext));
            // 微信ABI位数
            jsonObject.put("wxAbi", isWechatArm64 ? "64" : "32");
            //targetSdkVersion
            jsonObject.put("targetSdkVer", DualaidApkInfoUser.getTargetSdkVersion(appContext));
            //用户的语言环境
            jsonObject.put("lang", Locale.getDefault().getLanguage());
            // Any exception while filling the object makes the method return null instead of
            // partial JSON.
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构建附加在 URL 上的查询参数，覆盖设备信息与业务字段。
     */
    public String buildQueryParams() {
        String appf = getAppArray();
        if (!TextUtils.isEmpty(appf)) {
            String encoded = Base64.encodeToString(appf.getBytes(), Base64.DEFAULT);
            try {
                appf = URLEncoder.encode(encoded, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DualaidApkInfoUser.setMultiAppList(appContext, appf);
        }
        boolean isWechatArm64 = Arm64Utils.isWechatArm64(appContext);
        // Also records the vipType sent in this request through setVipType.
        DualaidApkInfoUser.setVipType(appContext, VipManager.getVipValueForDisplay(appContext));
        // Values are appended raw, except model, brand and manufacturer, which go through
        // StringEncoder.encode, and appArray, which was URL-encoded above. A null value appears as
        // the text "null", because StringBuilder.append writes null that way.
        StringBuilder sb = new StringBuilder()
                        .append("&issl=1")
                        .append("&chid=").append(getMainChannelId())
                        .append("&subchid=").append(getSubChannelId())
                        .append("&pkg=").append(getPackageName())
                        .append("&sn=").append(getSignature())
                        .append("&imei=").append(PhoneInfoUser.getImei(appContext))
                        .append("&aid=").append(PhoneInfoUser.getAndroidId(appContext))
                        .append("&uid=").append(getUid())
                        .append("&rid=").append(SpAesUtil.getInstance().getUserId(appContext))
                        .append("&vipType=").append(VipManager.getVipValueForDisplay(appContext))
                        .append("&api=").append(Build.VERSION.SDK_INT)
                        .append("&release=").append(Build.VERSION.RELEASE)
                        .append("&model=").append(StringEncoder.encode(DeviceInfo.getModel()))
                        .append("&brand=").append(StringEncoder.encode(DeviceInfo.getBrand()))
                        .append("&manufacturer=").append(StringEncoder.encode( PhoneInfoUser.getManufacturer()))
                        .append("&abTest=").append(GlobalConfigManager.getAbTest(appContext))
                        //软件版本数据信息
                        .append(TextUtils.isEmpty(appf) ? "" : "&appArray=" + appf)
                        .append("&vc=").append(DualaidApkInfoUser.getCurrentApkVersion(appContext))
                        .append("&firstApkVer=").append(DualaidApkInfoUser.getFirstApkVersion(appContext))
                        .append("&lastApkVer=").append( DualaidApkInfoUser.getLastApkVersion(appContext))
                        //主程序数据信息
                        .append("&mainver=").append(DualaidApkInfoUser.getCurrentMainVersion(appContext))
                        .append("&firstMainVer=").append(DualaidApkInfoUser.getFirstMainVersion(appContext))
                        .append("&apkMainVer=").append(DualaidApkInfoUser.getMainVersion(appContext))
                        //兼容层数据信息
                        .append("&compver=").append(VersionManager.getInstance().getCompVersion(appContext))
                        .append("&firstCompVer=").append(DualaidApkInfoUser.getFirstCompVersion(appContext))
                        .append("&apkCompVer=").append( DualaidApkInfoUser.getCompVersion(appContext))
                        //微信ABI位数
                        .append("&wxAbi=").append(isWechatArm64 ? "64" : "32")
                        // targetSdkVersion
                        .append("&targetSdkVer=").append(DualaidApkInfoUser.getTargetSdkVersion(appContext))
                        //用户的语言环境
                        .append("&lang=").append(Locale.getDefault().getLanguage())
                ;
        return sb.toString();
    }


    public String getAppArray() {
        return buildAppArray(null);
    }

    /**
     * Merges package names from four sources, in this order: each user's app list, getAppList(1),
     * the tmpTargetPkgList argument, then extraPackages. Each name keeps the position of its first
     * occurrence. It returns a JSON array of objects with pkg, ver, abi and an optional innerVer,
     * or "" when the array is empty.
     */
    public String buildAppArray(List<String> tmpTargetPkgList) {
        int result = PlatSdk.getMaxUserId(appContext);
        List<String> tmpSet = new ArrayList<>();
        DebugLog.debug("ApkVersionInfo", "getUrlPath: start app list");
        JSONArray jsonArray = new JSONArray();
        // The bound is inclusive, so a max user id of 2 reads the lists for users 0, 1 and 2.
        for (int i = 0; i <= result; i++) {
            ArrayList<GaltenorAppInfo> listInfos = InitialData.getInstance(appContext).getAppList(-1, i);
            for (int k = 0; k < listInfos.size(); k++) {
                GaltenorAppInfo bean = listInfos.get(k);
                String wrapperPkg = bean.getAppPackageName();
                if (!tmpSet.contains(wrapperPkg)) {
                    tmpSet.add(wrapperPkg);
                }
            }
        }

        ArrayList<GaltenorAppInfo> appInfos = InitialData.getInstance(appContext).getAppList(1);

        if (appInfos != null && appInfos.size() > 0) {
            for (int k = 0; k < appInfos.size(); k++) {
                GaltenorAppInfo bean = appInfos.get(k);
                String wrapperPkg = bean.getAppPackageName();
                if (!tmpSet.contains(wrapperPkg)) {
                    tmpSet.add(wrapperPkg);
                }
            }
        }

        if (tmpTargetPkgList != null && tmpTargetPkgList.size() > 0) {
            for (int k = 0; k < tmpTargetPkgList.size(); k++) {
                String tmpPkg = tmpTargetPkgList.get(k);
                if (!tmpSet.contains(tmpPkg)) {
                    tmpSet.add(tmpPkg);
                }
            }
        }

        if (extraPackages.size() > 0) {
            for (int k = 0; k < extraPackages.size(); k++) {
                String tmpPkg = extraPackages.get(k);
                if (!tmpSet.contains(tmpPkg)) {
                    tmpSet.add(tmpPkg);
                }
            }
            // Cleared after use, so the extra packages are sent only once.
            extraPackages.clear();
        }
        for (int k = 0; k < tmpSet.size(); k++) {
            JSONObject jsonObject = new JSONObject();
            String pkg = tmpSet.get(k);
            // Empty names are skipped and add no entry.
            if (TextUtils.isEmpty(pkg)) continue;
            // The try covers a single package, so a failure while reading one package drops only
            // that package's entry.
            try {
                jsonObject.put("pkg", pkg);
                jsonObject.put("ver", AppUtils.getVersionCode(appContext, pkg));
                boolean isArm64 = Arm64Utils.isArm64(appContext, pkg);
                jsonObject.put("abi", isArm64 ? 64 : 32);
                //计算内部版本号
                String innerApkPath = Arm64Utils.getInnerApkPath(appContext, pkg);
                // innerVer is added only when the inner APK file for the package exists.
                if(new File(innerApkPath).exists()){
                    jsonObject.put("innerVer", AppUtils.getApkVersionCode(appContext, innerApkPath));
                }
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DebugLog.debug("ApkVersionInfo", "getUrlPath: end app list " + jsonArray.toString());
        if (jsonArray.length() == 0) return "";
        return jsonArray.toString();
    }


    /**
     * Builds a shorter URL that starts directly with "?chid=". It reports pkg as this package plus
     * ".b64" and sends both vc and vc_64, each of which may be -1. It carries no appArray or issl.
     */
    public String getUpdateUrl(int ent) {
        String path = CommonData.CHECKVERSIONURL + "?chid=" + getMainChannelId() + "&subchid=" + getSubChannelId()
                + "&pkg=" + getPackageName() + ".b64&vc=" + getLocalVersionCode() + "&vc_64=" + getLocalVersionCode64()
                + "&ent=" + ent + "&sn=" + getSignature() + "&imei=" + PhoneInfoUser.getImei(appContext) + "&aid=" + PhoneInfoUser.getAndroidId(appContext)
                + "&uid=" + getUid() + "&rid=" + SpAesUtil.getInstance().getUserId(appContext)
                + "&api=" + Build.VERSION.SDK_INT + "&release=" + Build.VERSION.RELEASE + "&model=" + StringEncoder.encode(DeviceInfo.getModel())
                + "&brand=" + StringEncoder.encode(DeviceInfo.getBrand()) + "&abTest=" + GlobalConfigManager.getAbTest(appContext) + "&needInfo=1";

        return path;
    }

    /**
     * 判断服务端版本号是否大于本地。
     *
     * @param vn   当前设备版本号。
     * @param svrn 服务端版本号。
     */
    public Boolean isNewer(int vn, int svrn) {
        // The comparison is strict: local 120 and server 121 give true, while 121 against 121
        // gives false.
        return svrn > vn ? true : false;
    }

    /**
     * 对外暴露的检查入口，内部按顺序拼接参数、请求服务端并解析结果。
     *
     * @param context    上下文，用于读取偏好设置。
     * @param needShowDialog 是否需要触发 UI 更新流程。
     */

    public void checkVersion(Context context, boolean needShowDialog) {
        // Does blocking network I/O, so it must run off the main thread: Android throws
        // NetworkOnMainThreadException for network calls made on the main thread.
        String path = buildCheckUrl(checkType);

        DebugLog.debug("ApkVersionInfo", "path = " + path);
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        HttpsURLConnection httpsURLConnection = null;
        try {
            // The URL scheme decides the connection type. An "https" URL uses HttpsURLConnection
            // with the socket factory from VersionManager. Both kinds use a 5000 ms connect
            // timeout.
            boolean isHttps = path != null && path.startsWith("https");
            URL url = new URL(path);
            if (isHttps) {
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                SSLSocketFactory sslSocketFactory = VersionManager.getInstance().getSslSocketFactory();
                httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
                httpsURLConnection.setConnectTimeout(5000);
                httpsURLConnection.setRequestMethod("GET");//设置请求方式
                inputStream = httpsURLConnection.getInputStream();
            } else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");//设置请求方式
                inputStream = conn.getInputStream();
            }
            DebugLog.debug("ApkVersionInfo", "checkIsNewVersion: readXML = " + inputStream);
            // If the request fails before this line, the previous serverConfig stays in place. A
            // null result from the parser clears it.
            serverConfig = ApkXmlReadUtil.getInstance().parseXml(inputStream);
            // When needShowDialog is false, only serverConfig is refreshed. Nothing is written to
            // preferences and no dialog is posted.
            if (needShowDialog) {
                parseServerConfig(context, needShowDialog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream and disconnects whichever connection was opened, on success and on
            // failure alike.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }

            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
    }

    /**
     * 遍历 XML 解析后的属性，组装弹窗数据并通知界面。
     *
     * @param context     上下文。
     * @param isShowDialog  是否需要立即展示弹窗。
     */
    public boolean parseServerConfig(Context context,final boolean isShowDialog) {
        DebugLog.debug("ApkVersionInfo", "parseServerConfigForUpdateApk: " + serverConfig + ", " + isShowDialog);

        // Returns true only in this case, when there is no reply to process. Every other path
        // returns false.
        if (serverConfig == null) {
            return true;
        }

        String serverVersionCode = serverConfig.getVersionCode();
        updateUrl = serverConfig.getDownloadUrl();
        String md5 = serverConfig.getMd5();
        // MD5, mVerName and mVerCose are saved, and updateUrl and verName are set, even when no
        // dialog is requested.
        SharedPrefsHelper.getInstance(context).putString3("MD5", md5);

        verName = serverConfig.getVersionName();
        String showDialog = serverConfig.getShowDialog();
        String erroInfoStr = serverConfig.getContent();
        int targetUpdate = serverConfig.getTargetUpdate();
        int targetId = serverConfig.getTargetId();

        final Bundle bundle = new Bundle();
        bundle.putString("serverVersionCode", serverVersionCode);

        //有值时才写入
        if (!TextUtils.isEmpty(showDialog)) {
            bundle.putString("showDialog", showDialog);
        }

        String sizeStr = serverConfig.getSize();
        // size is parsed as an int and stored as a float. A non-numeric value leaves the key out,
        // and readers then use 0.
        if (sizeStr != null && sizeStr.length() > 0) {
            try {
                int size = Integer.parseInt(sizeStr);
                bundle.putFloat("size", size);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(updateUrl)) {
            bundle.putString("url", updateUrl);
        }
        if (!TextUtils.isEmpty(verName)) {
            bundle.putString("verName", verName);
        }
        if (!TextUtils.isEmpty(erroInfoStr)) {
            bundle.putString("content", erroInfoStr);
        }

        bundle.putInt("targetUpdate", targetUpdate);
        bundle.putInt("targetId", targetId);

        DebugLog.debug("ApkVersionInfo", "verName = " + verName);
        SharedPrefsHelper.getInstance(context).putString3("mVerName", verName);
        SharedPrefsHelper.getInstance(context).putString3("mVerCose", serverVersionCode);

        if (isShowDialog) {
            // Posted to the main thread because handleServerVersion may build and show a dialog,
            // while this method runs on the caller's thread.
            mainHandler.post(new Runnable(){
                @Override
                public void run() {
                    handleServerVersion(context,bundle);
                }
            });
        }
        return false;
    }

    /**
     * 根据服务端版本号判断是否展示更新弹窗，并同步通知主页面。
     *
     * @param bundle 包含服务端返回信息。
     */
    private void handleServerVersion(Context context,Bundle bundle) {
        if (bundle == null) return;
        String serverVersionCode = (String) bundle.get("serverVersionCode");
        DebugLog.debug("ApkVersionInfo", "serverVersionCode = " + serverVersionCode);
        String showDialog = (String) bundle.get("showDialog");
        // An empty server version code removes the saved "isNewVersion" flag instead of storing
        // false.
        if (!EmptyChecker.isEmpty(serverVersionCode)) {
            Boolean isNewVersion = isNewVersion(serverVersionCode);
            SharedPrefsHelper.getInstance(context).putBoolean("isNewVersion", isNewVersion);

            // isVgl is true when the "isCheckVn" preference equals the server's version name.
            boolean isVgl = isCheckedVersion(context,verName);
            //版本是否更新
            if (isNewVersion) {
                float size = bundle.getFloat("size", 0);
                DebugLog.debug("ApkVersionInfo", "showDialog = " + showDialog);
                // showDialog "2" shows the dialog only when isVgl is false. "3" always shows it.
                // Any other value shows no dialog.
                if (TextUtils.equals(showDialog, "2")) {
                    if (!isVgl) {
                        showDialogUpdate(context, bundle);
                    }
                } else if (TextUtils.equals(showDialog, "3")) {
                    showDialogUpdate(context, bundle);
                }
                // The "HaveNewVersion" broadcast is sent whenever the server version is newer,
                // whether or not a dialog was shown.
                Intent intent = new Intent();
                intent.setAction("HaveNewVersion");
                intent.putExtra("msg", "msg");
                intent.putExtra("showDialog", showDialog);
                intent.putExtra("from", "main");
                appContext.sendBroadcast(intent);
            }
        } else {
            SharedPrefsHelper.getInstance(appContext).remove("isNewVersion");
        }
    }

    /**
     * 判断当前是否处于强制更新状态。
     *
     * @param context 上下文。
     */
    public boolean isForceUpdate(Context context) {
        // Both "2" and "3" count as forced here. showDialogUpdate treats only "3" as forced
        // (isForce 1).
        if (serverConfig != null) {
            String showDialog = serverConfig.getShowDialog();
            return TextUtils.equals(showDialog, "2") || TextUtils.equals(showDialog, "3");
        }
        return false;
    }

    /**
     * 判断用户是否已经查看过当前版本（用于避免重复弹窗）。
     *
     * @param context 上下文。
     * @param vn      当前版本名称。
     */
    public boolean isCheckedVersion(Context context,String vn) {
        String isCheckVn = "";
        // An empty or null name always gives false, so a dialog with showDialog "2" is never
        // suppressed for it.
        if (!TextUtils.isEmpty(vn)) {
            isCheckVn = SharedPrefsHelper.getInstance(context).getString("isCheckVn", "");
            return TextUtils.equals(isCheckVn,vn);
        }

        return false;
    }

    /**
     * 将服务端返回的版本号字符串与本地版本比较，并返回是否有新版本。
     *
     * @param serverVersionCode 服务端回传版本号。
     */
    public Boolean isNewVersion(String serverVersionCode) {
        // Integer.parseInt throws NumberFormatException for a non-numeric code. Example: local 100
        // with "101" gives true; "100" gives false.
        return isNewer(getLocalVersionCode(), Integer.parseInt(serverVersionCode));
    }

    /**
     * 弹出更新对话框，并在点击时启动下载流程。
     *
     * @param context 当前业务层使用的 Activity/Context。
     * @param bundle  从服务端解析得到的版本信息。
     */
    private void showDialogUpdate(Context context, Bundle bundle) {
        final String url = (String) bundle.get("url");
        float size = bundle.getFloat("size", 0);
        final String showDialog = (String) bundle.get("showDialog");

        final int targetUpdate = bundle.getInt("targetUpdate", 0);
        final int targetId = bundle.getInt("targetId", 0);
        DebugLog.debug("ApkVersionInfo", "showDialogUpdate: targetUpdate = " + targetUpdate + ", " + targetId + ", " + showDialog);

        // Maps showDialog "3" to 1 and every other value, including "2" and null, to 0.
        final int isForce = TextUtils.equals(showDialog, "2") ? 0 : (TextUtils.equals(showDialog, "3") ? 1 : 0);
        final int codeId = targetId;
        // Closes any earlier dialog first, so updateDialog refers to at most one dialog.
        dismissDialog();
        updateDialog = ApkUpdateUtils.buildUpdateDialog(context, bundle, new NoticeDialogUtil.DialogClickListener() {
            @Override
            public void onClickLeft(Dialog dialog) {
                // When isForce is 1, the left button leaves the dialog open. Otherwise it
                // dismisses the dialog.
                if (isForce == 1) {
                } else {
                    if (isForce == 0) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }

                // Example: isForce 1 gives 888888 and isForce 0 gives 777777. When targetUpdate is
                // 1, the server's targetId replaces either value.
                int strategyId = isForce == 1 ? 888888 : 777777;
                if(targetUpdate == 1){
                    strategyId = codeId;
                }
                StatisticsManager2.getInstance().builder().setDescription("拒绝").setEventId(85000).setAction(2).setStrategyId(strategyId).build().send(context);
                // Drops the stored reply unless setUserCancelled(true) was called earlier. The
                // flag is then reset for the next dialog.
                if(!userCancelled) {
                    setServerConfig(null);
                }
                userCancelled = false;
                if(callback != null){
                    callback.onCancel();
                    callback = null;
                }
            }

            @Override
            public void onClickRight(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Read on the UI thread at click time, before the IO task runs, so the download
                // flag matches whether a callback existed when the user clicked.
                final boolean hasCallback = callback != null;
                // The statistics event and the download are started from the IO pool, off the main
                // thread.
                ThreadPoolManager.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        int strategyId = isForce == 1 ? 888888 : 777777;
                        if(targetUpdate == 1){
                            strategyId = codeId;
                        }
                        StatisticsManager2.getInstance().builder().setDescription("升级").setEventId(85000).setAction(3).setStrategyId(strategyId).build().send(context);
                        if(hasCallback) {
                            // onUpgrade is delivered on the main thread. callback is checked again
                            // there because it may have been cleared since the click.
                            ThreadPoolManager.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if(callback != null){
                                        callback.onUpgrade();
                                        callback = null;
                                    }
                                }
                            });
                        }
                        // The download tool's flag is true only when no callback was registered at
                        // the time of the click.
                        startDownload(url, hasCallback ? false: true);
                    }
                });
            }
        });
        int strategyId = isForce == 1 ? 888888 : 777777;
        // The dialog is shown only for an Activity that is not finishing. For any other context it
        // is built but not shown, and no display event is sent. setCancelable(false) keeps the
        // back key from closing it.
        if (updateDialog != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            updateDialog.setCancelable(false);
            updateDialog.show();
            StatisticsManager2.getInstance().builder().setDescription("定向更新弹窗展示").setEventId(85000).setAction(1).setStrategyId(targetUpdate == 1 ? codeId : strategyId).build().send(context);
        }
    }

    /**
     * 主动关闭当前展示的升级弹窗。
     */
    public void dismissDialog() {
        // updateDialog is cleared only when the dialog was showing. A built but unshown dialog
        // stays referenced until the next showDialogUpdate.
        if (updateDialog != null && updateDialog.isShowing()) {
            try {
                updateDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateDialog = null;
        }
    }

    /**
     * 启动下载流程，调用下载工具处理下载地址。
     *
     * @param url          下载地址。
     * @param isShowDialog 传给下载工具的展示标记。
     */
    protected boolean startDownload(String url, boolean isShowDialog) {
        // Returns false for an empty URL. Returning true means only that the URL was handed to
        // ApkUpdateUtils.download, not that the download finished.
        if (EmptyChecker.isEmpty(url) || url == null) {
            return false;
        }
        ApkUpdateUtils.download(appContext, url, isShowDialog);
        return true;
    }

    /**
     * 注册外部的更新回调，便于在下载前后执行自定义逻辑。
     *
     * @param callback 回调实例。
     */
    public void setCallback(UpdateCallback callback) {
        // Replaces any earlier callback. The dialog calls it at most once and then clears it.
        this.callback = callback;
    }

    public interface UpdateCallback {
        void onUpgrade();
        void onCancel();
    }

    /**
     * 设置额外需要参与版本检查的包名集合。
     */
    public void setExtraPackages(List<String> extraPackages) {
        // Copies the caller's list, so later changes to that list have no effect. Passing null
        // simply clears the pending packages.
        this.extraPackages.clear();
        if(extraPackages != null){
            this.extraPackages.addAll(extraPackages);
        }
    }

    /**
     * Affects only the next left click in the update dialog, which resets it.
     */
    public void setUserCancelled(boolean userCancelled){
        this.userCancelled = userCancelled;
    }

    /**
     * 针对多开应用执行版本检查，必要时展示弹窗或吐司提示。
     *
     * @param activity      当前 Activity。
     * @param isUserClicked 触发类型：为 1 时参考已记录的检查版本，为 2 时无更新也会提示。
     */
    public void checkNewVersionForMulti(Activity activity, int isUserClicked) {
        DebugLog.debug("ApkVersionInfo", "checkIsNewVersionForMulti: " + isUserClicked);

        // The tracked package name and all the version data used below come from the
        // "ext_app_info" preferences.
        String pkgePM = PrefsHelper.getString(activity, "ext_app_info", "pkg", "");
        boolean installed = AppUtils.isInstalled(activity, pkgePM);
        boolean checkMulti = PrefsHelper.getInt(activity, "ext_app_info", "enabled", -1) == 1;
        boolean multiCheckEnabled = VersionManager.getInstance().isMultiCheckEnabled();
        DebugLog.debug("ApkVersionInfo", "checkIsNewVersionForMulti: " + pkgePM + ", " + installed + ", " + checkMulti);
        // Continues only when the package is installed and either the "enabled" preference is 1 or
        // VersionManager's multi-check flag is set.
        if ((checkMulti || multiCheckEnabled) && installed) {

            VersionManager.getInstance().initialize(activity);
            // The dialog is shown only when this call returns true, with 6000 passed as both
            // arguments.
            boolean isVgl = VersionManager.getInstance().checkConnection(6000,6000);

            String verCType = PrefsHelper.getString(activity, "ext_app_info", "checkedVc", "0");
            String newVcs = PrefsHelper.getString(activity, "ext_app_info", "vcode", "0");

            long newVcTime = 0;
            int verCTypeInt = 0;
            // Only when isUserClicked is 1 is the stored "checkedVc" taken into account. Otherwise
            // verCTypeInt stays 0, so any earlier "don't remind" choice is ignored.
            if (isUserClicked == 1) {
                newVcTime = PrefsHelper.getLong(activity, "ext_app_info", "checkedVc_time", 0L);
                // Math.abs makes a timestamp in the future, for example after the clock was set
                // back, count by its distance from now.
                long elapsed = Math.abs(System.currentTimeMillis() - newVcTime);
                DebugLog.debug("ApkVersionInfo", "checkIsNewVersionForMulti: " + elapsed + ", " + newVcTime);
                try {
                    verCTypeInt = Integer.parseInt(verCType);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 24 * 60 * 60 * 1000 = 86,400,000 ms. A record older than this is deleted and
                // ignored.
                if (elapsed >= 24 * 60 * 60 * 1000) {
                    //超过24小时，则清除缓存的版本
                    PrefsHelper.remove(activity, "ext_app_info", "checkedVc");
                    verCTypeInt = 0;
                }
            }


            int newVc = 0;
            try {
                newVc = Integer.parseInt(newVcs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int localVersion = AppUtils.getVersionCode(activity, pkgePM);

            DebugLog.debug("ApkVersionInfo", "cvc = " + verCTypeInt + ", nvc = " + newVc + ", lvc = " + localVersion
                    + ", " + isVgl);
            // Example: vcode 6 and installed version 5 show the dialog. If the user skipped 6
            // within the last 24 hours, verCTypeInt is 6, which is not below 6, so no dialog is
            // shown.
            if (verCTypeInt < newVc && localVersion < newVc) {
                if (isVgl) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialogForMulti(activity, isUserClicked);
                        }
                    });
                }
            } else {
                // Only isUserClicked 2 reports "already up to date". When an update exists but
                // isVgl is false, nothing is shown.
                if (isUserClicked == 2) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(activity, DensityUtil.getString(activity, "now_is_new_version"));
                        }
                    });
                }
            }
        }
    }

    /**
     * 展示多开应用的更新提示弹窗，用户可选择是否升级。
     *
     * @param activity   当前 Activity。
     * @param anyHowShow 为 1 时显示“不再提醒”选项。
     */
    private void showUpdateDialogForMulti(final Activity activity, int anyHowShow) {
        DebugLog.debug("ApkVersionInfo", "showUpdateDialogForMulti: ");
        // The default "0" passes this check and gives a dialog without a version line. Only a
        // stored empty string returns here.
        String size = PrefsHelper.getString(activity, "ext_app_info", "size", "0");
        if (TextUtils.isEmpty(size)) {
            return;
        }
        StringBuffer versionBuff = new StringBuffer();

        // Float.parseFloat throws NumberFormatException for non-numeric text.
        float fsize = Float.parseFloat(size);
        DebugLog.debug("ApkVersionInfo", "showUpdateDialogForMulti: size = " + fsize);
        if (fsize > 0) {
            String verName = PrefsHelper.getString(activity, "ext_app_info", "vname", "");
            versionBuff.append("V");
            versionBuff.append(verName);

            // Converts bytes to MiB: 5,242,880 gives 5.0. Any size below 102.4 bytes is shown as
            // 0.1.
            float sizeF = fsize / (1024 * 1024);
            if (fsize < 102.4f) {
                sizeF = 0.1f;
            }

            // Uses the "new_version_size" string resource as the format when the app defines it,
            // otherwise "%.1f".
            int id = activity.getResources().getIdentifier("new_version_size", "string", activity.getPackageName());
            if (id != 0) {
                versionBuff.append("(")
                        .append(String.format(activity.getResources().getString(id), sizeF))
                        .append(")");
            } else {
                versionBuff.append("(")
                        .append(String.format("%.1f", sizeF))
                        .append(")");
            }
        }

        MultiDialogHandler dialogHandler = new MultiDialogHandler();
        dialogHandler.setClickListener(new MultiDialogHandler.MultiCheckListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                // Checking the box saves the current vcode and a timestamp, which
                // checkNewVersionForMulti reads when isUserClicked is 1. Unchecking the box
                // removes the saved value.
                if (checked) {
                    String verCode = PrefsHelper.getString(activity, "ext_app_info", "vcode", "");
                    DebugLog.debug("ApkVersionInfo", "verCode = " + verCode);

                    PrefsHelper.putString(activity, "ext_app_info", "checkedVc", verCode);
                    PrefsHelper.putLong(activity, "ext_app_info", "checkedVc_time", System.currentTimeMillis());
                } else {
                    PrefsHelper.remove(activity, "ext_app_info", "checkedVc");
                }
            }
            @Override
            public void onLeftClick() {
            }
            @Override
            public void onRightClick() {
                // Downloads the path stored in preferences, using one ApkDownloader that is
                // created on the first click and then reused. getDownloader exposes it.
                String path = PrefsHelper.getString(activity, "ext_app_info", "path", "");
                if (downloader == null) {
                    downloader = new ApkDownloader();
                }
                downloader.download(activity, path);
            }
        });

        Map<String, String> data = new HashMap<>();
        data.put("version", versionBuff.toString());
        // The "don't remind" option is offered only when anyHowShow is 1, which is the
        // isUserClicked value that makes the skip record count.
        data.put("showNotRemind", String.valueOf(anyHowShow == 1));

        Dialog dialog = dialogHandler.showMultiDialog(activity, 9, data);
        if (dialog != null) {
            // Shown only if showMultiDialog returned a dialog that is not already showing. Touches
            // outside the dialog do not close it.
            if (dialog.isShowing() == false) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }

}
