/*
 * Records version history and reads build, channel and advertising-id facts, mostly through two
 * SharedPreferences files: "hello" and "main_process". Both handles live in static fields and are
 * opened lazily by whichever accessor runs first, so no call order is needed. Readers that combine
 * the two files take the later time, the OR of the flags, or the smaller non-zero first version.
 * Channel ids fall back from ChannelInfo to manifest meta-data when ChannelInfo gives 0. The OAID
 * is fetched on an IO thread through reflection, loading its SDK first if the helper class is
 * missing, and the callback stores it where getOAID reads it.
 */
package com.galtenor.kxqp.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.baseinterface.IOAIDCallback;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.util.Reflecting;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.VersionInfo.ChannelInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class DualaidApkInfoUser extends ChannelInfo {

    public static final String FIRST_APK_VERSION = "new_user_version";

    public static final String CURRENT_APK_VERSION = "currentApkVersion";

    public static final String LAST_APK_VERSION = "lastApkVersion";

    public static final String FIRST_MAIN_VERSION = "firstMainVersion";

    public static final String FIRST_COMP_VERSION = "firstCompVersion";

    private final static String TAG = "DualaidApkInfoUser";

    /**
     * Handle to the "hello" file, shared by every static method here; it stays null until an
     * accessor opens it.
     */
    private static SharedPreferences sHelloSP;

    /**
     * Handle to the "main_process" file, opened only by checkSpObjectStatus, so every reader of it
     * calls that method first.
     */
    private static SharedPreferences sMainSp;


    /******************************************获取获取公共组件版本号的函数区域－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－*/
    public static int getCurrentCommonVersion(Context context) {
        int retVal = 0;
        getAllInfos(context, true);
        // With reload true the build facts are reread on every call; a null map yields "0", which
        // parses to 0.
        String ver = (infoMaps != null) ? infoMaps.get("currcommonver") : "0";
        retVal = Integer.parseInt(ver);
        return retVal;
    }

    /**
     * 获取当前 hello模块的 版本号
     */
    public static int getCurrentApkVersion(Context context) {
        // On API 11 and later the file opens with MODE_MULTI_PROCESS, so values written by another
        // process are picked up; older systems use private mode.
        if (sHelloSP == null) {
            sHelloSP = context.getSharedPreferences("hello",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        }
        int curver = ChannelInfo.getApkVersion(context);
        int ver = sHelloSP.getInt(CURRENT_APK_VERSION, 0);
        // A stored 0 means no version was ever recorded. For example, stored 5 and build 7 makes
        // last 5 and current 7, and the method returns 7. Stored 0 writes only the current
        // version. A stored value above the build's is returned unchanged.
        if (ver < curver) {
            if (ver > 0)
                setLastApkVersion(context, ver);
            setCurrentApkVersion(context);
            ver = curver;
        }
        return ver;
    }

    /**
     * 设置当前 hello 模块的 版本号
     */
    public static void setCurrentApkVersion(Context context) {
        if (sHelloSP == null) {
            sHelloSP = context.getSharedPreferences("hello",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        }
        int curver = ChannelInfo.getApkVersion(context);
        // commit writes synchronously, so the value is on disk before this returns.
        sHelloSP.edit().putInt(CURRENT_APK_VERSION, curver).commit();
    }

    /**
     * 获取上个版本 的 hello模块的 版本号
     */
    public static int getLastApkVersion(Context context) {
        if (sHelloSP == null) {
            sHelloSP = context.getSharedPreferences("hello",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        }
        // The default argument is evaluated on every call, even when a last version exists, so
        // this read can also record the current version; with no last version stored, the current
        // one is returned.
        return sHelloSP.getInt(LAST_APK_VERSION, getCurrentApkVersion(context));
    }


    /**
     * 设置上个版本 的 hello模块的 版本号
     */
    public static void setLastApkVersion(Context context, int version) {
        if (sHelloSP == null) {
            sHelloSP = context.getSharedPreferences("hello",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        }
        sHelloSP.edit().putInt(LAST_APK_VERSION, version).commit();
    }

    /**
     * 获取第一次记录的版本号信息
     */
    public static int getFirstApkVersion(Context context) {
        checkSpObjectStatus(context);
        int firstVer = sHelloSP.getInt(FIRST_APK_VERSION, 0);
        int mainfristVer = sMainSp.getInt(FIRST_APK_VERSION, 0);
        DebugLog.logDebug(TAG, "getFirstApkVersion main = " + mainfristVer + ", firstVer = " +
                firstVer);
        // Worked cases: hello 3 and main 5 give 3. Hello 0 and main 5 give min 0, so firstVer
        // stays 0 here and becomes 5 below. Hello 4 and main 0 keep 4. Both 0 give 0.
        int minNum = Math.min(firstVer, mainfristVer);
        if (minNum != 0) {
            firstVer = minNum;
        }
        DebugLog.log("1getFirstApkVersion = " + firstVer);
        if (firstVer == 0 && mainfristVer > 0) {
            firstVer = mainfristVer;
        }
        DebugLog.log("2getFirstApkVersion = " + firstVer);
        return firstVer;
    }

    /**
     * 获取第一次记录的主版本号
     */
    public static int getFirstMainVersion(Context context) {
        if (sHelloSP == null) {
            sHelloSP = context.getSharedPreferences("hello",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        }
        return sHelloSP.getInt(FIRST_MAIN_VERSION, 0);
    }

    /**
     * 获取第一次记录的组件版本号
     */
    public static int getFirstCompVersion(Context context) {
        if (sHelloSP == null) {
            sHelloSP = context.getSharedPreferences("hello",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        }
        return sHelloSP.getInt(FIRST_COMP_VERSION, 0);
    }

    public static void setMultiAppList(Context context, String list) {
        if (sHelloSP == null) {
            sHelloSP = context.getSharedPreferences("hello",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        }
        sHelloSP.edit().putString("multiAppList", list).commit();
    }

    public static void setVipType(Context context, int vipType) {
        if (sHelloSP == null) {
            sHelloSP = context.getSharedPreferences("hello",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        }
        sHelloSP.edit().putInt("vipType", vipType).commit();
    }

    /**
     * 推荐获取新用户入口时间
     */
    public static long getRecomNewUserTime(Context context) {
        checkSpObjectStatus(context);
        long time = sHelloSP.getLong("recomm_new_usr_time", 0L);
        long mainTime = sMainSp.getLong("recomm_new_usr_time", 0L);
        // The later of the two timestamps wins; 0 when neither file has one.
        if (mainTime > time) {
            return mainTime;
        } else {
            return time;
        }
    }

    public static boolean checkIsNewUser(Context context) {
        checkSpObjectStatus(context);
        boolean isNewUser = sHelloSP.getBoolean("new_usr", false);
        boolean isMainNewUser = sMainSp.getBoolean("new_usr", false);
        // Non-short-circuit OR of values already read: true if either file flags the user as new.
        return isNewUser | isMainNewUser;
    }

    /**
     * 新用户使用时间
     */
    public static long getNewUserTime(Context context) {
        checkSpObjectStatus(context);
        long time = sHelloSP.getLong("new_usr_time", 0L);
        long mainTime = sMainSp.getLong("new_usr_time", 0L);
        if (mainTime > time) {
            return mainTime;
        } else {
            return time;
        }
    }

    /**
     * Opens either missing handle; "hello" uses the same mode rule as the accessors, and
     * "main_process" is always private.
     */
    private static void checkSpObjectStatus(Context context) {
        if (sHelloSP == null) {
            sHelloSP = context.getSharedPreferences("hello",
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        }
        if (sMainSp == null) {
            sMainSp = context.getSharedPreferences("main_process", Context.MODE_PRIVATE);
        }
    }

    public static int getTargetSdkVersion(Context context) {
        // A null context gives 0 rather than an exception.
        if (context == null) {
            return 0;
        }
       return context.getApplicationInfo().targetSdkVersion;
    }

    public static ApplicationInfo getMetaDataAppInfo(Context context) {
        ApplicationInfo applicationInfo = null;
        try {
            // GET_META_DATA is needed for metaData to be filled; if the package is not found, the
            // trace is printed and null is returned.
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationInfo;
    }

    /**
     * 获取AndroidManifest中的Int值
     */
    public static int getIntMetaData(Context context, String key) {
        Log.d(TAG, "getIntMetaData: " + context + ", " + key);
        if (context == null || TextUtils.isEmpty(key)) {
            return 0;
        }
        ApplicationInfo applicationInfo = getMetaDataAppInfo(context);
        if (applicationInfo == null || applicationInfo.metaData == null) {
            return 0;
        }
        // Bundle.getInt returns 0 for a missing or non-int key, so 0 is this method's "no value"
        // result on every path.
        return applicationInfo.metaData.getInt(key);
    }

    /**
     * 获取 MainChannel id
     */
    public static int getMainChId(Context context) {
        int mainChId = ChannelInfo.getMainChId(context);
        // 0 from ChannelInfo counts as unset, so the manifest's "MainChId" is used, which is
        // itself 0 when absent.
        if (mainChId == 0) {
            int mainChIdFromConfig = getIntMetaData(context, "MainChId");
            Log.d(TAG, "getMainChId: mainChIdFromConfig = " + mainChIdFromConfig);
            return mainChIdFromConfig;
        } else {
            Log.d(TAG, "getMainChId: " + mainChId);
            return mainChId;
        }
    }

    /**
     * 获取当前 SubChannel id
     */
    public static int getSubChId(Context context) {
        int subChId = ChannelInfo.getSubChId(context);
        // Same fallback as getMainChId, using the "SubChId" meta-data key.
        if (subChId == 0) {
            int subChIdFromConfig = getIntMetaData(context, "SubChId");
            Log.d(TAG, "getSubChId: subChIdFromConfig = " + subChIdFromConfig);
            return subChIdFromConfig;
        } else {
            Log.d(TAG, "getSubChId: " + subChId);
            return subChId;
        }
    }

    /**
     * 异步获取 OAID 并保存
     */
    public static void setOAID(Context context) {
        Log.d(TAG, "setOAID: context=" + context);
        // Set only when empty, so the Reflecting lookups made on the worker thread use this app's
        // class loader.
        if (Reflecting.mClassLoader == null) {
            Reflecting.mClassLoader = context.getClassLoader();
        }
        // Runs on the IO pool, so setOAID returns before the id is stored, and getOAID gives ""
        // until the callback fires.
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                Class oaidHepler = Reflecting.getClass("com.zm.oaid.OAIDHelper");
                Log.d(TAG, "setOAIDonClick: aClass=" + oaidHepler);

                // The helper class is not loadable yet, so the SDK is loaded through loadSdk and
                // the lookup is retried afterwards.
                if (oaidHepler == null) {
                    loadSdk(context, "oaid", "com.zm.oaid.OAIDHelper");

                    // 打开 OAID SDK 所需的资源文件
                    try {
                        AssetManager assetManager = context.getApplicationContext().getAssets();
                        // The streams are only opened, checking that the assets exist, and are
                        // then closed; a missing file is just logged.
                        InputStream open = assetManager.open("zlsioh.dat");
                        open.close();
                        InputStream open1 = assetManager.open("supplierconfig.json");
                        open1.close();
                        Log.d(TAG, "getFactoryByType: open = " + open + "," + open1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // The second lookup's result goes on to invokeMethod whether or not it was
                    // found.
                    oaidHepler = Reflecting.getClass("com.zm.oaid.OAIDHelper");
                }

                Log.d(TAG, "setOAID: aClass=" + oaidHepler);


                // These types must match the callFromReflect(Context, IOAIDCallback) signature for
                // the reflective lookup to find it.
                Class[] parameterTypes = {Context.class, IOAIDCallback.class};
                IOAIDCallback ioaidCallback = new IOAIDCallback() {
                    @Override
                    public void onSupport(boolean isSupport, String udid) {
                        Log.d(TAG, "setOAID OnSupport: isSupport=" + isSupport + ", " + udid);
                        // The id is stored whatever isSupport says, under the file and key that
                        // getOAID reads.
                        PrefsHelper.putString(context, "user_phone_info", "phone_oaid", udid);
                    }
                };
                Object[] args = {context, ioaidCallback};
                Reflecting.invokeMethod(parameterTypes, args, "callFromReflect", oaidHepler);
            }
        });
    }


    public static void loadSdk(Context context, String name, String className) {
        Log.d(TAG, "loadMySdk start " + context.getPackageName());
        try {
            Log.d(TAG, "loadMySdk getClassLoader() " + context.getClassLoader().getParent());
            // initialize is false, so MySdk's static initializers wait until its first real use,
            // which is the getInstance call.
            Class<?> mySdkClass = Class.forName("com.galtenor.kxqp.sdk.MySdk",
                    false, context.getClassLoader());
            //获取Class.getMethod
            Method getInstance = mySdkClass.getDeclaredMethod("getInstance", Context.class);
            Method initMySdk = mySdkClass.getDeclaredMethod("initMySdk", String.class, String.class);
            // For a static method Method.invoke ignores the receiver, so passing the Class is
            // harmless. The returned instance then gets initMySdk(name, className). Any failure is
            // printed and the method returns normally.
            Object object = getInstance.invoke(mySdkClass, context);
            initMySdk.invoke(object, name, className);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "loadMySdk end");
    }

    public static String getOAID(Context context) {
        return PrefsHelper.getString(context, "user_phone_info", "phone_oaid", "");
    }

    /** The app's build facts (platform, versions, channels, pay platform), cached after the first read. */
    static java.util.Map<String, String> infoMaps;

    /** Reads the build facts through GameUtilBuild, once unless reload. */
    public static synchronized java.util.Map<String, String> getAllInfos(Context context, boolean reload) {
        // Synchronized on the class, so concurrent first calls do one read each in turn; with
        // reload true the map is replaced on every call.
        if (infoMaps == null || reload) {
            infoMaps = com.galtenor.app.GameUtilBuild.getAllInfos(context);
        }
        return infoMaps;
    }

    public static String getCurrentCompVersion(Context context) {
        return com.galtenor.app.GameUtilBuild.getCurrentCompVersion(context);
    }

    /** The engine (platform) type this build runs, as GameUtilBuild reports it. */
    public static int getPlatformType(Context context) {
        // The context is not passed on to GameUtilBuild.
        return com.galtenor.app.GameUtilBuild.getPlatformType();
    }
}
