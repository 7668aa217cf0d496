package com.galtenor.app;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.bumptech.glide.RequestManager;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.sdk.staticslio.StaticSdk;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.RecommendHelper;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.VersionInfo.DeviceInfo;
import com.bumptech.glide.Glide;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.PermissionPrivacyDialog;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.utils.SpUtil;
import com.galtenor.staticslio.StatisticsManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class GameUtilBuild extends NetInfo {

    public static GameUtilBuild instance;
    private Context mContext = null;
    public static final boolean DEBUG = false;
    private static final String TAG = "GameUtilBuild";
    public static final String PLATFORM_DIR = "tmp";
    private static String mAppRootDir;
    private static String currentVersionByKey;
    public static final int TYPE_WRITE_AD_AWARD = 1;
    public static final int TYPE_WRITE_ALIPAY_SP = 2;
    public static final int TYPE_WRITE_HELLO_SP = 3;
    public static final int TYPE_WRITE_HELLO_SP_02 = 4;
    public static final int TYPE_WRITE_SP_IN_MAIN_PROCESS = 5;
    public static final int TYPE_WRITE_WX_MOVE_DATA = 9;
    public static final String ACTION_WRITE_INFO = ".action.write.info";
    private static final String STATICS_AUTHORITY = ".staticslioprovider";
    private static final String STATICS_CHANNEL = "200";

    public static final String KEY_NEW_USER_TIME = "new_usr_time";
    public static final String KEY_RCOM_NEW_USER_TIME = "recomm_new_usr_time";
    public static final String KEY_NEW_USER = "new_usr";

    private GameUtilBuild() {
    }

    public static GameUtilBuild getIntance() {
        if (instance == null) {
            instance = new GameUtilBuild();
        }
        return instance;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public static int getPlatformType() {
        return 20;
    }

    public static String getVersionName(Context mContext) {
        try {
            int version = getOTAVersion(mContext);
            String versionName = String.valueOf(version);
            if (versionName != null && versionName.length() > 0) {
                return versionName;
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static int getMainChId(Context mContext) {
        if (mContext == null) {
            return 0;
        }
        SharedPreferences chSharedPreferences = mContext.getSharedPreferences("kxqpChannal", Context.MODE_PRIVATE);
        //拼接SharedPreferences的key
        String[] chanIdemptyString = new String[]{"mai", "nChan", "nalId"};
        String getStringName = "";
        for (int i = 0; i < chanIdemptyString.length; i++) {
            getStringName += chanIdemptyString[i];
        }
        int mainChId = chSharedPreferences.getInt(getStringName, 0);
        if (mainChId != 0) {
            return mainChId;
        }

        try {
            ApplicationInfo appinfo = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bl = appinfo.metaData;
            mainChId = 10141;
            SharedPreferences.Editor editor = chSharedPreferences.edit();
            editor.putInt(getStringName, mainChId);
            editor.commit();
            return mainChId;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }

        return 0;
    }

    public static int getSubChId(Context mContext) {
        SharedPreferences chSharedPreferences = mContext.getSharedPreferences(
                "kxqpChannal", 0);
        int subChId = chSharedPreferences.getInt("subChannalId", 0);
        if (subChId != 0) {
            return subChId;
        }

        try {
            ApplicationInfo appinfo = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bl = appinfo.metaData;
            subChId = 5;
            SharedPreferences.Editor editor = chSharedPreferences.edit();
            editor.putInt("subChannalId", subChId);
            editor.commit();
            return subChId;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }

        return 0;
    }

    public static int getApkMainCh(Context context, boolean useApkMeta) {
        if (!useApkMeta) {
            return getMainChId(context);
        }
        int channel = 0;
        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bl = appinfo.metaData;
            channel = 10141;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    public static int getApkMainCh(Context context) {
        return getApkMainCh(context, false);
    }

    public static int getApkSubCh(Context context, boolean useApkMeta) {
        if (!useApkMeta) {
            return getSubChId(context);
        }
        int channel = 0;
        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bl = appinfo.metaData;
            channel = 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    public static int getApkSubCh(Context context) {
        return getApkSubCh(context, false);
    }

    public static int getOTAVersion(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences("kxqpVersion", Context.MODE_PRIVATE);
        int versionCode = 0;
        try {
            ApplicationInfo appinfo = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bl = appinfo.metaData;
            versionCode = 2009;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return versionCode;
    }

    public int getCompVersion() {
        int compVersion = 0;
        try {
            ApplicationInfo appinfo = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bl = appinfo.metaData;
            compVersion = 75400;
        } catch (Exception e) {
            Log.d(TAG, "getCompVersion e:" + e);
        }
        return compVersion;
    }

    public static int getCompVersion(Context context) {
        int compVersion = 0;
        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bl = appinfo.metaData;
            compVersion = 75400;
        } catch (Exception e) {
            Log.d(TAG, "getCompVersion e:" + e);
        }
        return compVersion;
    }

    public static String getCurrentCompVersion(Context context) {
        String compVersion = null;
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            compVersion = getData(context.getSharedPreferences(
                    "platform", sdkVersion < 11 ? Context.MODE_PRIVATE
                    : Context.MODE_MULTI_PROCESS), "current_version", "0");
            String compVersionPath = getAppRootDir(context) + "game_res/compVersion";
            File file = new File(compVersionPath);
            int compVer = 0;
            try {
                compVer = Integer.parseInt(compVersion);
            } catch (Exception e) {
                Log.e(TAG, "getCurrentCompVersion: has exception = " + e.getMessage());
            }
            if (compVer > 0) {
                int manifestCompVer = getCompVersion(context);
                if (compVer < manifestCompVer) {
                    compVersion = String.valueOf(manifestCompVer);
                    saveCompVersionToFile(compVersion, context);
                }
            } else if (file.exists()) {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try {
                    BufferedReader read = new BufferedReader(reader);
                    compVersion = read.readLine();
                } finally {
                    reader.close();
                }
                int manifestCompVer = getCompVersion(context);
                if (Integer.parseInt(compVersion) < manifestCompVer) {
                    compVersion = String.valueOf(manifestCompVer);
                    saveCompVersionToFile(compVersion, context);
                }
            } else {
                int debugVersion = getCompVersion(context);
                compVersion = String.valueOf(debugVersion);
                saveCompVersionToFile(compVersion, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return compVersion;
    }

    private static void saveFirstCompVersion(String compVersion, Context context) {
        if (TextUtils.isEmpty(compVersion)) return;
        int sdkVersion = Build.VERSION.SDK_INT;
        SharedPreferences helloSp = context.getSharedPreferences("hello", sdkVersion < 11 ? Context.MODE_PRIVATE
                : Context.MODE_MULTI_PROCESS);
        int h = helloSp.getInt("firstCompVersion", 0);
        Log.d(TAG, "saveFirstCompVersion: " + h + ", compVersion = " + compVersion);
        if (h == 0) {
            helloSp.edit().putInt("firstCompVersion", Integer.parseInt(compVersion)).commit();
        }
    }

    public static void saveCompVersionToFile(String compVersion, Context context) {
        saveFirstCompVersion(compVersion, context);
        if (compVersion == null || compVersion.trim().length() <= 0) {
            return;
        }
        String fileName = getAppRootDir(context) + "game_res/" + "compVersion";
        File file = new File(fileName);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(file);
            try {
                os.write(compVersion.getBytes());
                os.flush();
            } finally {
                os.close();
            }

            String[] value = new String[]{"plat", "form"};
            String getStringName = "";
            for (int i = 0; i < value.length; i++) {
                getStringName += value[i];
            }
            int mode = Context.MODE_PRIVATE;
            if (Build.VERSION.SDK_INT >= 11)
                mode = Context.MODE_MULTI_PROCESS;
            SharedPreferences sp = context.getSharedPreferences(getStringName, mode);
            saveData(sp, "current_version", compVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int getMainVersion() {
        int mainVersion = 0;
        try {
            ApplicationInfo appinfo = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bl = appinfo.metaData;
            mainVersion = 270800;
        } catch (Exception e) {
            Log.d(TAG, "getCompVersion e:" + e);
        }
        return mainVersion;
    }

    public static int getMainVersion(Context context) {
        int mainVersion = 0;
        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bl = appinfo.metaData;
            mainVersion = 270800;
        } catch (Exception e) {
            Log.d(TAG, "getCompVersion e:" + e);
        }
        return mainVersion;
    }

    public static String getCurrentMainVersion(Context context) {
        String compVersion = "0";
        try {
            int sdk = Build.VERSION.SDK_INT;
            compVersion = getData(context.getSharedPreferences(
                    "platform", sdk < 11 ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS),
                    "current_main_version", "0");
            String fileName = getAppRootDir(context) + "game_res/verinfo.cfg";
            File file = new File(fileName);
            int mainVer = Integer.parseInt(compVersion);
            if (mainVer > 0) {
                int manifestMain = getMainVersion(context);
                if (mainVer < manifestMain) {
                    compVersion = String.valueOf(manifestMain);
                    saveMainVersionToFile(compVersion, context);
                }
            } else if (file.exists()) {
                InputStream is = new FileInputStream(file);
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                StringBuilder outStrBuilder = new StringBuilder();
                int readLenght = 0;
                try {
                    while ((readLenght = is.read(buffer)) > 0) {
                        outStrBuilder.append(new String(buffer, 0, readLenght, "UTF-8"));
                    }
                } finally {
                    is.close();
                }

                String mainInfoStr = outStrBuilder.toString();
                if (mainInfoStr != null && mainInfoStr.trim() != null
                        && mainInfoStr.trim().length() > 0) {
                    ByteArrayInputStream mainInfoStream = new ByteArrayInputStream(mainInfoStr.getBytes());
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(mainInfoStream, "UTF-8");
                    int evtType = parser.getEventType();
                    while (evtType != XmlPullParser.END_DOCUMENT) {
                        switch (evtType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String tag = parser.getName();

                                if (tag.equalsIgnoreCase("main")) {
                                    compVersion = parser.getAttributeValue(null, "version");
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                        }
                        evtType = parser.next();
                    }
                    mainInfoStream.close();
                }
                int manifestMain = getMainVersion(context);
                if (Integer.parseInt(compVersion) < manifestMain) {
                    compVersion = String.valueOf(manifestMain);
                    saveMainVersionToFile(compVersion, context);
                }
            } else {
                int debugMain = getMainVersion(context);
                compVersion = String.valueOf(debugMain);
                saveMainVersionToFile(compVersion, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return compVersion;
    }

    private static void savaFirstMainVersion(String version, Context context) {
        Log.d(TAG, "savaFirstMainVersion: " + version);
        if (TextUtils.isEmpty(version)) return;
        int sdkVersion = Build.VERSION.SDK_INT;
        SharedPreferences mainSp = context.getSharedPreferences("hello", sdkVersion < 11 ? Context.MODE_PRIVATE
                : Context.MODE_MULTI_PROCESS);
        int h = mainSp.getInt("firstMainVersion", 0);
        Log.d(TAG, "savaFirstMainVersion: " + h  + ", mainVersion = " + version);
        if (h == 0) {
            mainSp.edit().putInt("firstMainVersion", Integer.parseInt(version)).commit();
        }
    }

    public static void saveMainVersionToFile(String version, Context context) {
        Log.d(TAG, "saveMainVersionToFile: ");
        savaFirstMainVersion(version, context);
        if (version == null || version.trim().length() <= 0) {
            return;
        }
        File file = new File(getAppRootDir(context) + "game_res/verinfo.cfg");
        StringBuilder finalMainInfoStrBuilder = new StringBuilder();
        try {
            String curVerSionInfoStr, mainInfoStr = "";
            if (file.exists()) {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try {
                    BufferedReader read = new BufferedReader(reader);

                    while ((curVerSionInfoStr = read.readLine()) != null) {
                        mainInfoStr += curVerSionInfoStr;
                    }
                } finally {
                    reader.close();
                }
                if (mainInfoStr.length() > 0) {
                    StringBuilder strBuilder = new StringBuilder(mainInfoStr);
                    int mainPosition = strBuilder.indexOf("<main");
                    if (mainPosition >= 0) {
                        int versionAttriPosition = strBuilder.indexOf("version=", mainPosition + "<main".length());
                        if (versionAttriPosition >= 0) {
                            int versionStrStartIndex = strBuilder.indexOf("\"", versionAttriPosition);
                            int versionStrEndIndex = strBuilder.indexOf("\"", versionStrStartIndex + 1);
                            if (versionStrStartIndex >= 0 && versionStrEndIndex >= 0) {
                                strBuilder.delete(versionStrStartIndex + 1, versionStrEndIndex);
                                strBuilder.insert(versionStrStartIndex + 1, version);
                                mainInfoStr = strBuilder.toString();
                            }
                        }
                    }
                }
            }
            if (mainInfoStr.length() == 0) {
                String mainVersionInfoStr = "<main version=\"" + version + "\" />\n";

                finalMainInfoStrBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
                finalMainInfoStrBuilder.append("<verinfo>\n");
                finalMainInfoStrBuilder.append(mainVersionInfoStr);
                finalMainInfoStrBuilder.append("</verinfo>");

                mainInfoStr = finalMainInfoStrBuilder.toString();
                finalMainInfoStrBuilder.delete(0, finalMainInfoStrBuilder.length());
            }
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } else {
                file.delete();
            }


            OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                BufferedWriter writer = new BufferedWriter(ow);
                writer.write(mainInfoStr);
                writer.close();
            } finally {
                ow.close();
            }

            int sdk = Build.VERSION.SDK_INT;
            SharedPreferences sp = context.getSharedPreferences("platform",
                    sdk < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            saveData(sp, "current_main_version", version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDefaultPayPlatform(Context context) {
        String defaultThirdpayvendor = "";
        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bl = appinfo.metaData;
            defaultThirdpayvendor = bl.getString("thirdpayvendor");

        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return defaultThirdpayvendor;
    }

    public static Map<String, String> getAllInfos(Context mContext) {
        Map<String, String> mapInfo = new HashMap<String, String>();
        int clientType = GameUtilBuild.getPlatformType();
        mapInfo.put("platform", String.valueOf(clientType));

        String clientVer = GameUtilBuild.getVersionName(mContext);
        mapInfo.put("vername", clientVer);

        int clientChannel = GameUtilBuild.getMainChId(mContext);
        mapInfo.put("mainch", String.valueOf(clientChannel));

        int subChannel = GameUtilBuild.getSubChId(mContext);
        mapInfo.put("subch", String.valueOf(subChannel));

        clientChannel = GameUtilBuild.getApkMainCh(mContext, true);
        mapInfo.put("apkmainch", String.valueOf(clientChannel));

        subChannel = GameUtilBuild.getApkSubCh(mContext, true);
        mapInfo.put("apksubch", String.valueOf(subChannel));

        int OTAVersion = GameUtilBuild.getOTAVersion(mContext);
        mapInfo.put("otaver", String.valueOf(OTAVersion));

        int compVersion = GameUtilBuild.getCompVersion(mContext);
        mapInfo.put("compver", String.valueOf(compVersion));

        String curCompVersion = GameUtilBuild.getCurrentCompVersion(mContext);
        mapInfo.put("currcompver", curCompVersion);

        compVersion = GameUtilBuild.getMainVersion(mContext);
        mapInfo.put("mainver", String.valueOf(compVersion));

        curCompVersion = GameUtilBuild.getCurrentMainVersion(mContext);
        mapInfo.put("currmainver", curCompVersion);

        String paltform = GameUtilBuild.getDefaultPayPlatform(mContext);
        mapInfo.put("defaultpay", paltform);

        return mapInfo;
    }

    public static String getAppRootDir(Context context) {
        if (TextUtils.isEmpty(mAppRootDir)) {
            String appPackageName = context.getPackageName();
            String dataDir = context.getApplicationInfo().dataDir;
            mAppRootDir = dataDir + "/" + appPackageName + "/";
        }
        DebugLog.log(TAG, "getAppRootDir: " + mAppRootDir);
        return mAppRootDir;
    }

    public static int byteArraytoInt(byte[] b) {
        int mask = 0xFF;
        int res = 0;
        // 小端序：第i个字节对应第i*8位
        for (int i = 0; i < b.length; i++) {
            res += (b[i] & mask) << (i * 8);
        }
        return res;
    }

    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                NetworkInfo networkinfo = manager.getActiveNetworkInfo();
                if (networkinfo != null) {
                    return networkinfo.isConnected();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public static boolean checkWifiState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            if (networkinfo != null && networkinfo.isConnected()
                    && networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;

    }

    public int getApkMainCh() {
        return getApkMainCh(mContext);
    }

    public int getApkSubCh() {
        return getApkSubCh(mContext);
    }

    public int getOTAVersion() {
        int versionCode = 0;
        try {
            ApplicationInfo appinfo = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bl = appinfo.metaData;
            versionCode = 2009;
        } catch (Exception e) {
            Log.d(TAG, "getOTAVersion e:" + e);
            versionCode = 0;
        }
        return versionCode;
    }

    public String getCurrentCompVersion() {
        String compVersion = "0";
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            compVersion = getData(mContext.getSharedPreferences(
                    "platform", sdkVersion < 11 ? Context.MODE_PRIVATE
                    : Context.MODE_MULTI_PROCESS), "current_version", "0");
            String compVersionPath = getAppRootDir(mContext) + "game_res/compVersion";
            File file = new File(compVersionPath);
            Log.d(TAG, "getCurrentCompVersion: " + compVersion + ", " + compVersionPath + ",  exits = " + file.exists());
            int compVer = 0;
            try {
                compVer = Integer.parseInt(compVersion);
            } catch (Exception e) {
            }
            if (compVer > 0) {
                int manifestCompVer = getCompVersion();
                Log.d(TAG, "getCurrentCompVersion: mainifest = " + manifestCompVer);
                if (compVer < manifestCompVer) {
                    compVersion = String.valueOf(manifestCompVer);
                    saveCompVersionToFile(compVersion);
                }
            } else if (file.exists()) {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try {
                    BufferedReader read = new BufferedReader(reader);
                    compVersion = read.readLine();
                } finally {
                    reader.close();
                }
                int manifestCompVer = getCompVersion();
                Log.d(TAG, "getCurrentCompVersion: compVersion = " + compVersion + ", " + manifestCompVer);
                if (compVersion == null || Integer.parseInt(compVersion) < manifestCompVer) {
                    compVersion = String.valueOf(manifestCompVer);
                    saveCompVersionToFile(compVersion);
                }
            } else {
                int debugVersion = getCompVersion();
                compVersion = String.valueOf(debugVersion);
                saveCompVersionToFile(compVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getCurrentCompVersion: compVersion return = " + compVersion);
        return compVersion;
    }

    public void saveCompVersionToFile(String compVersion) {
        Log.d(TAG, "saveCompVersionToFile: " + compVersion);
        saveFirstCompVersion(compVersion, mContext);
        if (compVersion == null || compVersion.trim().length() <= 0) {
            return;
        }
        String fileName = getAppRootDir(mContext) + "game_res/" + "compVersion";
        File file = new File(fileName);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(file);
            try {
                os.write(compVersion.getBytes());
                os.flush();
            } finally {
                os.close();
            }

            String[] value = new String[]{"plat", "form"};
            String getStringName = "";
            for (int i = 0; i < value.length; i++) {
                getStringName += value[i];
            }
            int mode = Context.MODE_PRIVATE;
            if (Build.VERSION.SDK_INT >= 11)
                mode = Context.MODE_MULTI_PROCESS;
            SharedPreferences sp = mContext.getSharedPreferences(getStringName, mode);
            saveData(sp, "current_version", compVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCurrentMainVersion() {
        String compVersion = "0";
        try {
            int sdk = Build.VERSION.SDK_INT;
            compVersion = getData(mContext.getSharedPreferences(
                    "platform", sdk < 11 ? Context.MODE_PRIVATE
                            : Context.MODE_MULTI_PROCESS),
                    "current_main_version", "0");
            String fileName = getAppRootDir(mContext) + "game_res/verinfo.cfg";
            File file = new File(fileName);
            int mainVer = Integer.parseInt(compVersion);
            if (mainVer > 0) {
                int manifestMain = getMainVersion();
                if (mainVer < manifestMain) {
                    compVersion = String.valueOf(manifestMain);
                    saveMainVersionToFile(compVersion);
                }
            } else if (file.exists()) {
                InputStream is = new FileInputStream(file);
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                StringBuilder outStrBuilder = new StringBuilder();
                int readLenght = 0;
                try {
                    while ((readLenght = is.read(buffer)) > 0) {
                        outStrBuilder.append(new String(buffer, 0, readLenght, "UTF-8"));
                    }
                } finally {
                    is.close();
                }

                String mainInfoStr = outStrBuilder.toString();
                if (mainInfoStr != null && mainInfoStr.trim() != null
                        && mainInfoStr.trim().length() > 0) {
                    ByteArrayInputStream mainInfoStream = new ByteArrayInputStream(mainInfoStr.getBytes());
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(mainInfoStream, "UTF-8");
                    int evtType = parser.getEventType();
                    while (evtType != XmlPullParser.END_DOCUMENT) {
                        switch (evtType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String tag = parser.getName();

                                if (tag.equalsIgnoreCase("main")) {
                                    compVersion = parser.getAttributeValue(null, "version");
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                        }
                        evtType = parser.next();
                    }
                    mainInfoStream.close();
                }
                int manifestMain = getMainVersion();
                if (Integer.parseInt(compVersion) < manifestMain) {
                    compVersion = String.valueOf(manifestMain);
                    saveMainVersionToFile(compVersion);
                }
            } else {
                int debugMain = getMainVersion();
                compVersion = String.valueOf(debugMain);
                saveMainVersionToFile(compVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return compVersion;
    }

    public void saveMainVersionToFile(String version) {
        savaFirstMainVersion(version, mContext);
        if (version == null || version.trim().length() <= 0) {
            return;
        }
        File file = new File(getAppRootDir(mContext) + "game_res/verinfo.cfg");
        StringBuilder finalMainInfoStrBuilder = new StringBuilder();
        try {
            String curVerSionInfoStr, mainInfoStr = "";
            if (file.exists()) {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try {
                    BufferedReader read = new BufferedReader(reader);

                    while ((curVerSionInfoStr = read.readLine()) != null) {
                        mainInfoStr += curVerSionInfoStr;
                    }
                } finally {
                    reader.close();
                }
                if (mainInfoStr.length() > 0) {
                    StringBuilder strBuilder = new StringBuilder(mainInfoStr);
                    int mainPosition = strBuilder.indexOf("<main");
                    if (mainPosition >= 0) {
                        int versionAttriPosition = strBuilder.indexOf("version=", mainPosition + "<main".length());
                        if (versionAttriPosition >= 0) {
                            int versionStrStartIndex = strBuilder.indexOf("\"", versionAttriPosition);
                            int versionStrEndIndex = strBuilder.indexOf("\"", versionStrStartIndex + 1);
                            if (versionStrStartIndex >= 0 && versionStrEndIndex >= 0) {
                                strBuilder.delete(versionStrStartIndex + 1, versionStrEndIndex);
                                strBuilder.insert(versionStrStartIndex + 1, version);
                                mainInfoStr = strBuilder.toString();
                            }
                        }
                    }
                }
            }
            if (mainInfoStr.length() == 0) {
                String mainVersionInfoStr = "<main version=\"" + version + "\" />\n";

                finalMainInfoStrBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
                finalMainInfoStrBuilder.append("<verinfo>\n");
                finalMainInfoStrBuilder.append(mainVersionInfoStr);
                finalMainInfoStrBuilder.append("</verinfo>");

                mainInfoStr = finalMainInfoStrBuilder.toString();
                finalMainInfoStrBuilder.delete(0, finalMainInfoStrBuilder.length());
            }
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } else {
                file.delete();
            }


            OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                BufferedWriter writer = new BufferedWriter(ow);
                writer.write(mainInfoStr);
                writer.close();
            } finally {
                ow.close();
            }

            int sdk = Build.VERSION.SDK_INT;
            SharedPreferences sp = mContext.getSharedPreferences("platform",
                    sdk < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            saveData(sp, "current_main_version", version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveData(SharedPreferences sp, String key, String value) {
        Log.d(TAG, "saveData: " + key + ", " + value);
        sp.edit().putString(key, value).commit();
    }

    public static String getData(SharedPreferences sp, String key,
                                 String defVal) {
        return sp.getString(key, defVal);
    }

    //上报数据是否是m用户
    public static boolean checkIsUserM(int uid) {
        return !GlobalConfigManager.isNotUserM(uid);
    }

    /**
     * 获取文件的md5值。
     *
     * @param fileName 文件名
     */
    public String computeFileMd5(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return null;
        }

        File file = new File(fileName);

        if (!file.exists()) {
            return null;
        }

        byte[] buffer = new byte[1024];
        int len;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);

            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }

            in.close();

            byte[] md5Bytes = digest.digest();

            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < md5Bytes.length; i++) {
                String hex = Integer.toString((0xFF & md5Bytes[i]) + 0x100, 16).substring(1);

                hexValue.append(hex);
            }

            return hexValue.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static long getFreeSpace(String disk) {

        long space = 0;

        if (Build.VERSION.SDK_INT <= 8) {
            StatFs sf = new StatFs(disk);
            long blockSize = sf.getBlockSize();
            long freeBlocks = sf.getAvailableBlocks();
            space = (freeBlocks * blockSize);
        } else {
            File diskFile = new File(disk);

            if (!diskFile.isDirectory()) {
                diskFile = diskFile.getParentFile();
            }

            space = diskFile.getFreeSpace();
        }

        return space;

    }

    public static long getFreeSpace(File disk) {

        long space = 0;

        if (Build.VERSION.SDK_INT <= 8) {
            StatFs sf = new StatFs(disk.getPath());
            long blockSize = sf.getBlockSize();
            long freeBlocks = sf.getAvailableBlocks();
            space = (freeBlocks * blockSize);
        } else {
            File diskFile = disk;

            if (!diskFile.isDirectory()) {
                diskFile = diskFile.getParentFile();
            }

            space = diskFile.getFreeSpace();
        }

        return space;

    }

    public int remoteRunningPid(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am
                .getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.processName.endsWith(context.getPackageName() + ":lbcore")) {
                    return info.pid;
                }
            }
        }
        return -1;
    }

    public int mainRunningPid(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am
                .getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.processName.equals(context.getPackageName())) {
                    return info.pid;
                }
            }
        }
        return -1;
    }

    public boolean isTop(Context context) {
        boolean isTop = false;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
            if (!list.isEmpty()) {
                String topPackage = list.get(0).topActivity.getPackageName();
                if (topPackage != null
                        && topPackage.equals(context.getPackageName())) {
                    isTop = true;
                } else {
                    isTop = false;
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return isTop;
    }

    public static int getApkVersion(Context context,
                                    String apkDownPath) {
        int apkVersion = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(apkDownPath, 0);
            apkVersion = info.versionCode;
        } catch (final Exception e) {
        }
        return apkVersion;
    }

    public static String getApkVersionName(Context context,
                                           String apkDownPath) {
        String apkVersionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(apkDownPath, 0);
            apkVersionName = info.versionName;
        } catch (final Exception e) {
        }
        return apkVersionName;
    }

    /**
     * 获取目标apk中的包名
     */
    public static String getPackageNameFromApk(Context context, String apkFilePath) {
        String packageName = null;
        PackageInfo packageArchiveInfo;
        if (apkFilePath == null || apkFilePath.length() == 0) {
            return packageName;
        }

        File file = new File(apkFilePath);

        if (!file.exists()) {
            return packageName;
        }

        if (context != null) {
            PackageManager packageManager = context.getPackageManager();

            try {
                packageArchiveInfo = packageManager.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
            } catch (final Exception e) {
                e.printStackTrace();
                packageArchiveInfo = null;
            }


            if (packageArchiveInfo != null) {
                ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;

                if (Build.VERSION.SDK_INT >= 8 && applicationInfo != null) {
                    applicationInfo.sourceDir = apkFilePath;
                    applicationInfo.publicSourceDir = apkFilePath;
                }

                if (applicationInfo != null) {
                    packageName = applicationInfo.packageName;
                }
            }
        }
        return packageName;
    }

    public boolean hasExternalStorage() {
        return GlobalConfigManager.hasExternalStorage(mContext);
    }

    public String getSignature(Context context) {
        String signString = "";
        try {
            Signature[] sig = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

            signString = sig[0].toCharsString();
            //当签名的字符串长度超过128的时候进行截取
            if (signString != null && signString.length() > 128) {
                signString = signString.substring(0, 128);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return signString;


    }

    public static void saveVersionToFileByKey(Context context, String version, String versionKey) {

        int sdk = Build.VERSION.SDK_INT;
        SharedPreferences sh = context.getSharedPreferences(
                "platform", sdk < 11 ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);
        sh.edit().putString("current_" + versionKey + "_version", version).commit();
    }

    /**
     * 获取签名档统计参数
     */
    public String getSDKDataParam() {
        if (mContext == null) {
            return "";
        }

        String sdkver = DeviceInfo.getSdkVersion();
        String andver = DeviceInfo.getAndroidVersion();
        String type = DeviceInfo.getModel();
        String imei = DeviceInfo.getImei(mContext);
        String imsi = DeviceInfo.getImsi(mContext);
        String phonenum = DeviceInfo.getPhoneNumber(mContext);
        String screen = DeviceInfo.getScreenInfo(mContext);
        String nettype = DeviceInfo.getNetworkType(mContext);
        String signature = getSignature(mContext);
        String aid = DeviceInfo.getAndroidId(mContext);
        String fp = GameUtilBuild.getSDCardIdentify(mContext);
        String totalmem = getTotalMemory();

        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        Log.d("GameUtilBuild", "getSDKDataParam totalmem:" + totalmem);

        JSONObject json = new JSONObject();
        String result = "";
        try {
            if (sdkver != null && sdkver.length() > 0) {
                json.put("sdkver", sdkver);
            }
            if (andver != null && andver.length() > 0) {
                json.put("andver", andver);
            }
            if (type != null && type.length() > 0) {
                json.put("model", type);
            }
            if (screen != null && screen.length() > 0) {
                json.put("screen", screen);
            }
            if (nettype != null && nettype.length() > 0) {
                json.put("nettype", nettype);
            }
            if (phonenum != null && phonenum.length() > 0) {
                json.put("phonenum", phonenum);
            }

            if (imei != null && imei.length() > 0) {
                json.put("imei", imei);
            }
            if (imsi != null && imsi.length() > 0) {
                json.put("imsi", imsi);
            }

            if (totalmem != null && totalmem.length() > 0) {
                json.put("meminfo", totalmem);
            }
            if (aid != null && aid.length() > 0) {
                json.put("aid", aid);
            }

            if (fp != null && fp.length() > 0) {
                json.put("fp", fp);
            }
            if (language != null && language.length() > 0) {
                json.put("language", language);
            }
            if (country != null && country.length() > 0) {
                json.put("country", country);
            }

            /*
             * 获取签名
             */
            if (signature != null && signature.length() > 0) {
                json.put("sign", signature);
            }
            result = json.toString();
            result = AesUtils.encryptWithDefaultKey(result);
            result = URLEncoder.encode(result, "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getTotalMemory() {
        String memInfoPath = "/proc/meminfo";// 系统内存信息文件
        String firstLine;
        String[] fields;
        long initial_memory = 0;
        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader reader = new BufferedReader(
                    fileReader, 8192);
            firstLine = reader.readLine();// 读取meminfo第一行，系统总内存大小
            fields = firstLine.split("\\s+");
            initial_memory = Long.valueOf(fields[1]);
            reader.close();

        } catch (Exception e) {
        }
        if (initial_memory < 1024) {
            return String.valueOf(initial_memory) + "KB";
        } else if (initial_memory < (1024 * 1024)) {
            return String.valueOf(initial_memory / 1024) + "MB";
        } else {
            return String.format(Locale.ENGLISH, "%.2fGB", initial_memory / 1024.0f / 1024.0f);
        }
    }


    public static String getSDCardIdentify(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        SharedPreferences sp = context.getSharedPreferences("userInfo", sdk < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String s = sp.getString("sdCardIdentify", null);
        try {
            String pos = getIDFilePosition(context);
            File file = new File(pos);
            if (s != null) {
                //没有文件但是有缓存，需要把缓存写入到文件中
                if (!file.exists()) {
                    markIdentify(context, s.trim());
                }
                return decryptID(s.trim(), "utf-8");
            } else if (!file.exists()) {
                s = PhoneInfoUser.getDeviceId(context);
                s += System.currentTimeMillis();
                markIdentify(context, encryptID(s.trim()));
                return s;
            } else {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(file));
                BufferedReader bufferedReader = new BufferedReader(reader);
                String curStr, string = "";
                while ((curStr = bufferedReader.readLine()) != null) {
                    string += curStr;
                }
                reader.close();
                if (!TextUtils.isEmpty(string)) {
                    sp.edit().putString("sdCardIdentify", string.trim()).commit();
                }
                if (!TextUtils.isEmpty(string)) {
                    return decryptID(string.trim(), "utf-8");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getIDFilePosition(Context context) {
        String packName = context.getPackageName();
        StringBuilder filePathBuilder = new StringBuilder();
        if (!GlobalConfigManager.hasExternalStorage(context)) {
            filePathBuilder.append(context.getApplicationInfo().dataDir).append("/");
        } else {
            filePathBuilder.append(Environment.getExternalStorageDirectory()
                    .toString()).append("/.android/.systems/");
        }
        filePathBuilder.append(".idcard");
        return filePathBuilder.toString();
    }

    /**
     * 将字符串写入到idcard中
     */
    public static void markIdentify(Context context, String str) {
        if (TextUtils.isEmpty(str)) return;
        String pos = getIDFilePosition(context);
        File file = new File(pos);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            } else {
                file.delete();
            }
            file.createNewFile();
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            BufferedWriter bWriter = new BufferedWriter(writer);
            bWriter.write(str.toString());
            bWriter.flush();
            bWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String encryptID(String strId) {
        return encrypt(strId, "ID_KEY_PLACEHOLDER");
    }

    public static String encrypt(String strPay) {
        return encrypt(strPay, "PAY_KEY_PLACEHOLDER");
    }

    public static String encrypt(String strKey, String key) {
        try {
            byte[] keyBytes = key.getBytes("utf-8");
            byte[] strBytes = strKey.getBytes("utf-8");
            for (int xor : keyBytes) {
                for (int i = 0; i < strBytes.length; i++) {
                    strBytes[i] = (byte) (strBytes[i] ^ xor);
                }
            }
            return Base64.encodeToString(strBytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decryptID(String encryptStr, String type) {
        return decrypt(encryptStr, "ID_KEY_PLACEHOLDER", type);
    }

    public static String decrypt(String encryptStr, String key, String type) {
        try {
            byte[] keyBytes = key.getBytes("utf-8");
            byte[] strBytes = Base64.decode(encryptStr, Base64.DEFAULT);
            for (int xor : keyBytes) {
                for (int i = 0; i < strBytes.length; i++) {
                    strBytes[i] = (byte) (strBytes[i] ^ xor);
                }
            }
            if (type.equalsIgnoreCase("utf-8")) {
                return new String(strBytes, "utf-8");
            } else if (type.equalsIgnoreCase("base64")) {
                return Base64.encodeToString(strBytes, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public String getInfoFromFile(Context context, String key) {
        String fileName = getAppRootDir(context) + "game_res/info.data";
        File dataFile = new File(fileName);
        if (dataFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(
                        dataFile), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String curStr;
                while ((curStr = br.readLine()) != null) {
                    sb.append(curStr);
                }
                if (sb.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(sb.toString());
                        return object.optString(key);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null) {
                        br.close();
                        br = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return null;
    }

    //存储信息，已存在的key不会被覆盖
    public void saveInfoToFile(Context context, String key, String value) {
        if (value == null || value.trim().length() <= 0) {
            return;
        }
        String fileName = getAppRootDir(context) + "game_res/info.data";
        File dataFile = new File(fileName);
        try {
            JSONObject saveObj = new JSONObject();
            if (!dataFile.exists()) {
                dataFile.getParentFile().mkdirs();
            } else {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(
                            dataFile), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String curStr;
                    while ((curStr = br.readLine()) != null) {
                        sb.append(curStr);
                    }
                    if (sb.length() > 0) {
                        try {
                            JSONObject object = new JSONObject(sb.toString());
                            Iterator<String> keys = object.keys();
                            while (keys.hasNext()) {
                                String keyTemp = keys.next();
                                String val = object.optString(keyTemp);
                                if (val != null) {
                                    if (TextUtils.equals(keyTemp, key)) {
                                        return;
                                    } else {
                                        saveObj.putOpt(keyTemp, val);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                            br = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            saveObj.putOpt(key, value);
            OutputStream os = new FileOutputStream(dataFile);
            os.write(saveObj.toString().getBytes());
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 先从SP中获取值，如果没有再从info中获取
     */
    public String getCliendID(Context context) {
        String cliendId = SpUtil.getString(context, "hello", "statistics_cqid", "");
        if (TextUtils.isEmpty(cliendId)) {
            String info = getInfoFromFile(context, "cqid");
            if (!TextUtils.isEmpty(info)) {
                return info;
            }
        }
        return cliendId;
    }

    /**
     * 检查是否上传过统计
     */

    public static void checkSent(final Context context, final String action) {
        Log.d(TAG, "checkSent: " + action);
        final SharedPreferences sp = context.getSharedPreferences("UPLOADTIME", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        boolean sent = sp.getBoolean("FIRST_SENT", false);
        if (!sent) {//没有上传
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    StatisticsManager statisticsManager = StatisticsManager.getInstance(context);
                    if (statisticsManager == null) return;
                    if (statisticsManager != null) {
                        boolean result = statisticsManager.upLoadBasicInfoStaticDataSyncImmediate("105", STATICS_CHANNEL, 19, false, action, true);
                        Log.d(TAG, "checkSent = " + result);
                        if (result) {
                            long updateTime = sp.getLong("UPDATA_TIME", System.currentTimeMillis());
                            sp.edit().putLong("UPDATA_TIME", updateTime).commit();
                            sp.edit().putBoolean("FIRST_SENT", true).commit();
                        }
                    }
                }
            });

        }
    }

    public synchronized static void initStatitics(Context context) {
        if (!isUserAgree(context)) {
            return;
        }
        //初始化本地缓存的clientId
        initClientId(context);
        String packName = context.getPackageName();
        SharedPreferences HelloSp = context.getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        boolean isFirst = HelloSp.getBoolean("gameCenterFirstStart", true);
        StaticSdk.getInstance(context).initStatistics(packName, packName + STATICS_AUTHORITY, STATICS_CHANNEL, isFirst ? 1 : 0);
    }

    public static boolean isUserAgree(Context context) {
        return PermissionPrivacyDialog.hasUserAgreed(context);
    }

    /**
     * 根据各方的clientID赋值
     */
    private static void initClientId(final Context context) {
        int sdk = Build.VERSION.SDK_INT;
        final SharedPreferences mSharedPreferences = context.getSharedPreferences("hello",
                sdk < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String staticsCqid = mSharedPreferences.getString("statistics_cqid", "");

        String info = GameUtilBuild.getIntance().getInfoFromFile(context, "cqid");
        if (TextUtils.isEmpty(staticsCqid)) {
            if (!TextUtils.isEmpty(info)) {
                mSharedPreferences.edit().putString("statistics_cqid", info).commit();
            }
            staticsCqid = info;
        }
        if (TextUtils.isEmpty(staticsCqid)) {
            String imeinfo = DeviceInfo
                    .getAndroidId(context);
            if (imeinfo != null && imeinfo.length() > 5) {
                StringBuilder sb = new StringBuilder();
                String imeinfoHead = imeinfo.substring(0, 3);
                String imeinfoTail = imeinfo.substring(imeinfo.length() - 3,
                        imeinfo.length());
                String currentTimeString = String.valueOf(System
                        .currentTimeMillis());
                String timeFragment = currentTimeString.substring(currentTimeString.length() - 4, currentTimeString.length());
                sb.append(imeinfoHead);
                sb.append(imeinfoTail);
                sb.append(timeFragment);
                Random r = new Random();
                for (int i = 0; i < 10; i++) {
                    char t;
                    int temp = r.nextInt(36);
                    if (temp > 9) {//大于9 转换为字母
                        temp -= 10;
                        t = (char) (temp + 97);
                        sb.append(t);
                    } else {
                        sb.append(temp);
                    }
                }
                SpUtil.putString(context, "hello", "statistics_cqid", sb.toString());
                GameUtilBuild.getIntance().saveInfoToFile(context, "cqid", sb.toString());
            }
        } else {
            if (TextUtils.isEmpty(info)) {
                GameUtilBuild.getIntance().saveInfoToFile(context, "cqid", staticsCqid);
            }
        }
    }

    public static void initNewUserTime(Context context) {
        Log.d(TAG, "initNewUserTime: ");
        context.getSharedPreferences("hello", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                .edit().putBoolean("new_usr", true)
                .putLong("new_usr_time", System.currentTimeMillis())
                .putLong("recomm_new_usr_time", System.currentTimeMillis())
                .commit();
        try {
            Intent serviceIntent = new Intent();
            ComponentName componentName = new ComponentName(
                    context.getApplicationContext().getPackageName(),
                    SmtServService.class.getName());
            serviceIntent.setComponent(componentName);
            serviceIntent.setAction(context.getPackageName() + ACTION_WRITE_INFO);
            serviceIntent.putExtra("type", TYPE_WRITE_SP_IN_MAIN_PROCESS);
            JSONArray params = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("spFileName", "main_process");
            JSONArray array = new JSONArray();
            array.put(new JSONObject()
                    .put("keyName", KEY_NEW_USER)
                    .put("value", true)
                    .put("valueType", 5));
            array.put(new JSONObject()
                    .put("keyName", KEY_NEW_USER_TIME)
                    .put("value", System.currentTimeMillis())
                    .put("valueType", 3));
            array.put(new JSONObject()
                    .put("keyName", KEY_RCOM_NEW_USER_TIME)
                    .put("value", System.currentTimeMillis())
                    .put("valueType", 3));
            object.put("keyValues", array);
            params.put(object);
            serviceIntent.putExtra("info", params.toString());
            context.startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 初始化各种包列表
     */
    public static void initPkgList(final Context context) {
        ThreadPoolManager.executeOnBackground(new Runnable() {
            @Override
            public void run() {
                //初始化版本管理器，用于获取包列表
                VersionManager.getInstance().init(context);
                VersionManager.getInstance().getUid();
                //访问新版本管理器
                VersionManager.getInstance().queryAppList();

                //搜索的列表
                RecommendHelper.loadHotList(context);

                //爆款公用列表
                RecommendHelper.reloadCommonList(context);
            }
        });
    }

    /**
     * 加载预加载图片
     */
    public static void checkNeddPreLoadImg(final Context context) {
        Log.d(TAG, "checkNeddPreLoadImg: " + context);
        if (!GlobalConfigManager.needPreloadImages()) return;
        ThreadPoolManager.executeOnBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestManager rm = Glide.with(context);
                    rm.downloadOnly().load("https://images.example/app_img/27/1590666006789376.jpg").submit();
                    rm.downloadOnly().load("https://images.example/app_img/22/1587459308937075.jpg").submit();
                    rm.downloadOnly().load("https://images.example/app_img/23/1587461294406359.png").submit();
                    rm.downloadOnly().load("https://images.example/app_img/24/1587461320681764.png").submit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static boolean checkIsNoGuid(int uid) {
        return uid == 69 || uid == 91;
    }

    public static boolean checkIsUserC(int uid) {
        return uid == 30 || uid == 36 || uid == 37 || uid == 38 || uid == 39
                || uid == 40 || uid == 41 || uid == 42 || uid == 43 || uid == 45
                || uid == 48 || uid == 50 || uid == 54 || uid == 62
                || uid == 66 || uid == 69 || uid == 71;
    }

    public static boolean checkIsUserI(int uid) {
        return uid == 38 || uid == 48 || uid == 54 || uid == 66;
    }
}
