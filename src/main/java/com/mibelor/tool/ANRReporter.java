/*
 * Writes an ANR error's stack trace, headed by device and app details, to a timestamped file under
 * an "anr" cache subdirectory, and uploads pending files from that directory with
 * MultipartUploader. One shared instance holds the application context, the upload URL and the
 * version code, which is read once at construction. A file counts as pending while its name ends
 * with "_<versionCode>_<timestamp>.trace" or ".txt". After the server accepts an upload,
 * markUploaded renames the file so the version code no longer matches, and later scans skip it.
 * Call saveAnrReport first, then reportCachedFiles or uploadFile.
 */
package com.mibelor.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * ANR文件上传
 */
public class ANRReporter {
    /**
     * Always the application context taken in the constructor, so the shared instance does not
     * hold on to the caller's context.
     */
    private Context context;
    private String uploadUrl;
    /**
     * Stays null if the package lookup fails; uploadDirectory then uploads nothing, and file names
     * carry "null" in its place.
     */
    private String versionCode;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private volatile static ANRReporter instance;

    private ANRReporter(Context context) {
        this.context = context.getApplicationContext();
        uploadUrl = "http://log.example/tracelog.php";
        readVersionCode();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static ANRReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (ANRReporter.class) {
                if (instance == null) {
                    instance = new ANRReporter(context);
                }
            }
        }
        return instance;
    }

    /**
     * A null or empty URL is ignored, and the previous URL stays in place.
     */
    public void setUploadUrl(String uploadUrl) {
        if (!TextUtils.isEmpty(uploadUrl)) {
            this.uploadUrl = uploadUrl;
        }
    }

    /**
     * 从PackageInfo中读取versionCode
     */
    private void readVersionCode() {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 request no extra package details; only versionCode is needed here.
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(packInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存ANR时生成的异常堆栈
     *
     * @param error ANR的异常堆栈
     * @return 写入文件的路径
     */
    public String saveAnrReport(AnrError error) {
        // 应用内部缓存目录
        String internalDir = context.getCacheDir().getAbsolutePath();
        // 外置存储为模拟存储且外部缓存目录可用时使用外部缓存目录，否则使用内部缓存目录
        String externalDir = Environment.isExternalStorageEmulated() ? context.getExternalCacheDir() != null ? context.getExternalCacheDir().getAbsolutePath() : internalDir : internalDir;
        // Gives "<chosen cache dir>/anr", the same directory that reportCachedFiles scans.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(externalDir).append(File.separator).append("anr");
        return writeReport(error, stringBuilder.toString());
    }

    /**
     * Creates the directory if needed, writes the report only when no file of that name exists
     * yet, and returns the path in every case, even if writing failed.
     */
    private String writeReport(AnrError error, String anrDirPath) {
        File anrDir = new File(anrDirPath);
        if (!anrDir.exists()) {
            anrDir.mkdirs();
        }
        String fileName;
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Without meta-data the channel ids default to 0, as for missing keys.
            String chid = meta != null ? meta.getInt("MainChId") + "_" + meta.getInt("SubChId") : "0_0";
            // For channel ids 3 and 7 and version code 42 this gives
            // "3_7_<package>_42_<yyyy_MM_dd_HH_mm_ss>.trace", whose tail matches
            // pendingSuffixRegex.
            fileName = chid + "_" + context.getPackageName() + "_" + versionCode + "_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA).format(new Date()).toString() + ".trace";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Fallback name such as "anr_42_<timestamp>.txt", which also ends with the pending
            // suffix.
            fileName = "anr_" + versionCode + "_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA).format(new Date()).toString() + ".txt";
        }
        File file = new File(anrDirPath, fileName);
        // Two reports in the same second share a name; the second is not written, and the first
        // file's path is returned.
        if (!file.exists()) {
            try {
                file.createNewFile();
                StringWriter traceWriter = new StringWriter();
                PrintWriter writer = new PrintWriter(traceWriter);
                // The header lines come first, then a blank line, then the chained trace of every
                // captured thread.
                writeDeviceInfo(writer);
                writer.write("\n");
                error.printStackTrace(writer);
                String anrTrace = traceWriter.toString();
                // Each chained cause prints as "Caused by: <class>: <thread name> (state = …)";
                // removing the prefix leaves only the thread description above its frames.
                anrTrace = anrTrace.replaceAll("Caused by: \\S*: ", "");
                writeFile(anrTrace, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Encodes with the platform default charset; an I/O error is logged and the stream is still
     * closed in finally.
     */
    private void writeFile(String anrTrace, File file) {
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            outputStream.write(anrTrace.getBytes());
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 上传当前应用缓存目录下/anr目录下的文件
     */
    public void reportCachedFiles() {
        // 应用内部缓存目录
        String internalDir = context.getCacheDir().getAbsolutePath();
        // 外置存储为模拟存储且外部缓存目录可用时使用外部缓存目录，否则使用内部缓存目录
        String externalDir = Environment.isExternalStorageEmulated() ? context.getExternalCacheDir() != null ? context.getExternalCacheDir().getAbsolutePath() : internalDir : internalDir;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(externalDir).append(File.separator).append("anr");
        uploadDirectory(stringBuilder.toString());
    }

    /**
     * Uploads matching files one after another on the calling thread, which blocks for every
     * network request.
     */
    private void uploadDirectory(String anrDirPath) {
        File anrDir = new File(anrDirPath);
        if (anrDir.exists() && anrDir.isDirectory()) {
            // listFiles returns null on an I/O error, which ends the scan.
            File[] children = anrDir.listFiles();
            if (children == null) {
                return;
            }
            for (File file : children) {
                // Files from other version codes and files already renamed to "_uploaded" fail the
                // match and are skipped.
                if (!TextUtils.isEmpty(versionCode) && Pattern.compile(pendingSuffixRegex()).matcher(file.getName()).find()) {
                    uploadFile(file.getAbsolutePath());
                }
            }
        }
    }

    // 上传文件到服务器
    public void uploadFile(String anrFilePath) {
        // The single map entry's key becomes the multipart filename sent to the server.
        File file = new File(anrFilePath);
        Map<String, File> upFile = new HashMap<>();
        upFile.put(file.getName(), file);
        try {
            MultipartUploader.UploadResult result = MultipartUploader.upload(uploadUrl, null, upFile);
            // Status 1 means HTTP 200 with the body "ok"; any other reply leaves the file pending
            // so a later scan retries it.
            if (result.status == 1 /* 成功 */) {
                Log.d("ANRHandler", String.format("ANRReporter/uploadANRFileToServer:thread(%s) filePath(%s) success", Thread.currentThread().getName(), anrFilePath));
                markUploaded(file);
            } else {
                Log.d("ANRHandler", String.format("ANRReporter/uploadANRFileToServer:thread(%s) filePath(%s) fail msg(%s)", Thread.currentThread().getName(), anrFilePath, result.message));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ANRHandler", "ANRReporter/uploadANRFileToServer:" + e.toString());
        }
    }

    private void markUploaded(File file) {
        // Replaces only the version code that precedes the timestamp in the file name.
        String postfix = file.getName().replaceFirst(pendingSuffixRegex(), "_uploaded$1");
        // "3_7_pkg_42_<ts>.trace" becomes "3_7_pkg_uploaded_<ts>.trace"; the rename result is not
        // checked.
        file.renameTo(new File(file.getParentFile(), postfix));
    }

    private String pendingSuffixRegex() {
        // Group 1 captures "_" + four digits + five "_dd" pairs + the extension, anchored at the
        // end; markUploaded reuses it as $1.
        return "_" + Pattern.quote(versionCode) + "(_\\d{4}(_\\d{2}){5}\\.(trace|txt))$";
    }

    /**
     * Writes one "key: value" line per field; the channel id lines appear only when meta-data
     * exists.
     */
    private void writeDeviceInfo(PrintWriter w) {
        w.print("pkgName: ");
        w.println(context.getPackageName());
        long now = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA);
        String currentTime = dateFormat.format(new Date(now));
        w.print("time: ");
        w.println(currentTime);
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null) {
                int mainChId = meta.getInt("MainChId");
                int subChId = meta.getInt("SubChId");
                w.print("mainChId: ");
                w.println(mainChId);
                w.print("subChId: ");
                w.println(subChId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        w.print("apk: ");
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Written as versionName_versionCode, e.g. "1.2_42".
        w.print(packageInfo.versionName);
        w.print('_');
        w.println(packageInfo.versionCode);
        w.print("net: ");
        w.println(getNetworkType());
        w.print("sdk: ");
        w.print(Build.VERSION.RELEASE);
        w.print("_");
        w.println(Build.VERSION.SDK_INT);
        w.print("V: ");
        w.println(Build.MANUFACTURER);
        w.printf("B: ");
        w.println(Build.BRAND);
        w.print("M: ");
        w.println(Build.MODEL);
        w.print("CPU: ");
        w.println(Build.CPU_ABI);
    }

    /**
     * 获取当前网络类型
     *
     * @return 无网络时返回空字符串
     */
    public String getNetworkType() {
        // Joins the type and subtype names with no separator, and returns the empty string when
        // there is no active network.
        String networkTypeName = "";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            networkTypeName = ni.getTypeName() + ni.getSubtypeName();
        }
        return networkTypeName;
    }
}
