/*
 * Keeps a comp version and a main version in step between files in a game_res folder and the
 * "platform" shared preferences. getStoragePath chooses the base folder: external storage when it
 * has more free space than asked for, otherwise the app's data directory with an extra 20 MB
 * margin. readCompVersion trusts the stored preference first, falls back to the compVersion file,
 * and raises a value below the build's comp version to that version through saveCompVersion.
 * saveMainVersion rewrites the version attribute of the main element in verinfo.cfg, or creates
 * the file. init must run first, because every storage method reads appContext.
 */
package com.galtenor.kxqp.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.galtenor.app.GameUtilBuild;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Pattern;

/**
 * Process-wide singleton; the version and state fields below are plain statics shared by every
 * caller.
 */
public class CompVersionHelper {
    public static String ACTION_SUFFIX = ".action.dlist";
    public final boolean enabled = false;
    private static volatile CompVersionHelper instance;

    /**
     * Matches an optional sign followed by zero or more digits, so the empty string also matches.
     */
    Pattern numberPattern = Pattern.compile("^[-\\+]?[\\d]*$");

    private Context appContext = null;
    private static long cacheTime = 0;
    private static String cachedPath = "";
    private static boolean cacheValid = false;
    private String cachedCompVersion = null;
    private String cachedMainVersion = null;
    private String cachedStoragePath = null;
    private Object compLock = new Object();
    private boolean compLoading = false;
    private boolean compLoaded = false;
    private Object mainLock = new Object();
    private boolean mainLoaded = false;

    public static boolean updateChecked;
    public static boolean updateAvailable;
    public static boolean updating;
    public static boolean downloadFinished;
    public static int STATE_NONE;
    public static int STATE_WAITING = 1;
    public static int STATE_DOWNLOADING = 2;
    public static int STATE_DOWNLOADED = 3;
    public static int STATE_INSTALLING = 4;
    public static int STATE_INSTALLED = 5;
    public static int STATE_FAILED = 6;
    public static boolean forceUpdate;
    public static boolean autoUpdate = true;
    public static int NET_NONE;
    public static int NET_WIFI = 1;
    public static int NET_MOBILE = 2;
    public static String currentVersion;
    private static boolean initialized;
    private static boolean loading;
    private static boolean loaded;

    private CompVersionHelper() {
    }

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to threads
     * that skip the synchronized block.
     */
    public static CompVersionHelper getInstance() {
        if (instance == null) {
            synchronized (CompVersionHelper.class) {
                if (instance == null) {
                    instance = new CompVersionHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        if (context == null) {
            return;
        }
        // The singleton keeps the application context, which outlives any Activity passed in. The
        // given context is kept only when getApplicationContext returns null.
        appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
    }

    /**
     * 获取存储的路径
     *
     * @param spaceMin 路径下最少要有多少空间
     * @return 存储路径
     */
    public String getStoragePath(long spaceMin) {
        // Needs init to have set appContext; otherwise this line throws NullPointerException.
        String packageName = appContext.getPackageName();
        String storePath = null;
        if (GameUtilBuild.getIntance().hasExternalStorage()) {
            //如果存在外部存储，优先考虑外部存储
            File externalFile = Environment.getExternalStorageDirectory();
            // The comparison is strict, so even spaceMin 0 needs at least one free byte. For
            // package "a.b" the path becomes "<external>/.a.b/".
            if (GameUtilBuild.getFreeSpace(externalFile) > spaceMin) {
                storePath = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
            }
        }
        if (storePath == null) {
            String dataDir = appContext.getApplicationInfo().dataDir;
            // Removing the package name from the data dir gives its parent, e.g. "/data/data/a.b"
            // becomes "/data/data/", so free space is measured on that volume.
            File dataDirFile = new File(dataDir.replace(appContext.getPackageName(), ""));
            // Internal storage needs spaceMin plus 20971520 bytes (20 * 1024 * 1024). The int
            // product fits and is widened to long for the addition.
            if (GameUtilBuild.getFreeSpace(dataDirFile) > spaceMin + 20 * 1024 * 1024) {
                storePath = dataDir + "/";
            }
        }

        // Null when neither location passes its free-space check.
        return storePath;
    }

    /**
     * 读取当前comp版本信息
     */
    public String readCompVersion(Context context) {
        String verString = "";
        File f_res = null;

        try {
            String storePath = getStoragePath(0);
            String fullPath = storePath + "game_res/" + "compVersion";
            f_res = new File(fullPath);
            int platformVer = 0;
            // From API 11 on, MODE_MULTI_PROCESS makes the preferences reread values written by
            // other processes. The default "0" sends the code on to the file fallback.
            String platformVerString = context.getSharedPreferences("platform", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("current_version", "0");
            //默认使用sp中的版本号
            verString = platformVerString;
            //判断是否从sp中读取到版本号
            try {
                // A non-numeric or empty stored value becomes 0, which also sends the code to the
                // file.
                platformVer = Integer.parseInt(platformVerString);
            } catch (Exception e) {
                Log.e("VersionManagerExt", "getCompVersion: has exception = " + e.getMessage());
                platformVer = 0;
            }

            //判读是否需要从外部文件读取版本号
            if (platformVer <= 0 && f_res.exists()) {
                InputStreamReader read = new InputStreamReader(new FileInputStream(f_res), "UTF-8");
                try {
                    BufferedReader br = new BufferedReader(read);
                    verString = br.readLine();
                } finally {
                    read.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure up to here returns the value held so far and skips the check against the
            // build version.
            return verString;
        }

        try {
            int curCompVer = GameUtilBuild.getCompVersion(context);
            // Example: stored "12" with build comp version 15 gives 12 < 15, so "15" is saved and
            // returned; stored "20" is kept. A null or empty string is replaced the same way.
            // Non-numeric text throws NumberFormatException, which is caught below, and the string
            // is returned unchanged.
            if (!(verString != null && verString.length() > 0 && Integer.parseInt(verString) >= curCompVer)) {
                verString = String.valueOf(GameUtilBuild.getCompVersion(context));
                //更新comp配置信息
                saveCompVersion(verString);
                return verString;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return verString;
    }

    /**
     * 保存compVersion版本
     *
     * @param version 版本号
     */
    public void saveCompVersion(String version) {
        // A null, empty or whitespace-only version leaves both the file and the preferences
        // untouched.
        if (version == null || version.trim().length() <= 0) {
            //空版本号不处理
            return;
        }
        String storePath = getStoragePath(0);
        File f_res = null;
        String fullPath = "";
        final String FNAME = "compVersion";
        fullPath = storePath + "game_res/" + FNAME;
        f_res = new File(fullPath);
        OutputStream output = null;
        try {
            if (f_res.exists()) {
                f_res.delete();
            }
            // Creates the game_res folder if it is missing.
            f_res.getParentFile().mkdirs();
            output = new FileOutputStream(f_res);
            // Uses the platform default charset; decimal digits encode the same way in UTF-8.
            output.write(version.getBytes());
            output.flush();
            // Closing here means the preference below is written only after the file write
            // succeeded. The second close in finally is harmless for a FileOutputStream.
            output.close();
            //同步更新到sharepref
            appContext.getSharedPreferences("platform", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .edit().putString("current_version", version).commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存主程序版本
     */
    public void saveMainVersion(String version) {
        if (version == null || version.trim().length() <= 0) {
            //空版本号不处理
            return;
        }
        String storePath = getStoragePath(0);
        File f_res = null;
        String fullPath = "";
        final String FNAME = "verinfo.cfg";
        fullPath = storePath + "game_res/" + FNAME;
        f_res = new File(fullPath);

        String sVerContent = "";
        try {
            if (f_res.exists()) {
                // Lines are joined without their line breaks, so the rewritten file is a single
                // line.
                InputStreamReader read = new InputStreamReader(new FileInputStream(f_res), "UTF-8");
                try {
                    BufferedReader br = new BufferedReader(read);
                    String line;
                    while ((line = br.readLine()) != null) {
                        sVerContent += line;
                    }
                } finally {
                    read.close();
                }

                //to parse xml file
                if (sVerContent.length() > 0) {
                    final String TAG_MAIN = "<main";
                    final String TAG_MAIN_VERSION = "version=";
                    // do-while(false) lets each failed lookup break out and leave sVerContent
                    // unchanged.
                    do {
                        StringBuilder sb = new StringBuilder(sVerContent);
                        int posMain = sb.indexOf(TAG_MAIN);
                        if (posMain < 0) {
                            break;
                        }
                        // The search starts after "<main", so the version attribute of the XML
                        // declaration is never matched.
                        int posMainVer = sb.indexOf(TAG_MAIN_VERSION, posMain + TAG_MAIN.length());
                        if (posMainVer < 0) {
                            break;
                        }
                        // Example: `<main version="3" />` with version "4" finds the quotes around
                        // 3, deletes the 3 and inserts 4, giving `<main version="4" />`.
                        int posFirstQuote = sb.indexOf("\"", posMainVer); //前面引号的位置
                        int posSecondQuote = sb.indexOf("\"", posFirstQuote + 1); //后面引号的位置
                        if (posFirstQuote < 0 || posSecondQuote < 0) {
                            break;
                        }
                        //delete old version string
                        sb.delete(posFirstQuote + 1, posSecondQuote);
                        //insert new version string
                        sb.insert(posFirstQuote + 1, version);
                        sVerContent = sb.toString();
                    } while (false);
                }
            }

            //try to create one file default
            if (sVerContent.length() == 0) {
                String TAG_MAIN = "<main";
                String TAG_MAIN_VERSION = "version";
                TAG_MAIN = TAG_MAIN + " " + TAG_MAIN_VERSION + "=\"" + version + "\" />\n";
                String TAG_ROOT = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
                TAG_ROOT = TAG_ROOT + "<verinfo>\n" + TAG_MAIN + "</verinfo>";
                sVerContent = TAG_ROOT;
            }

            if (!f_res.exists()) {
                f_res.getParentFile().mkdirs();
                f_res.createNewFile();
            } else {
                // The old file is deleted; the FileOutputStream below recreates it.
                f_res.delete();
            }

            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f_res), "UTF-8");
            try {
                BufferedWriter bout = new BufferedWriter(out);
                bout.write(sVerContent);
                // Closing the BufferedWriter flushes it and closes out; the finally close then has
                // nothing left to do.
                bout.close();
            } finally {
                out.close();
            }

            //同步更新到sharepref
            appContext.getSharedPreferences("platform", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .edit().putString("current_main_version", version).commit();
        } catch (Exception e) {
            // Any I/O failure also skips the "current_main_version" preference update.
            e.printStackTrace();

        }
    }

    /**
     * 保存指定key, value到version文件
     *
     * @param key   键
     * @param value 值
     */
    public void saveVersionByKey(String key, String value) {
        // GameUtilBuild takes value before key, the reverse of this method's parameter order.
        GameUtilBuild.saveVersionToFileByKey(appContext, value, key);
    }

}
