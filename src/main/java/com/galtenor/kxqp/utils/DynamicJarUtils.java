package com.galtenor.kxqp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.galtenor.app.GameUtilBuild;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.HelloActivity;
import com.galtenor.kxqp.ssl.TlsTrustManager;
import com.galtenor.kxqp.util.ApkXmlReadUtil;
import com.galtenor.kxqp.util.AppUpdateInfo;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.NetUtils;
import com.galtenor.kxqp.util.UpdateChecker;
import com.galtenor.kxqp.util.VersionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;

public class DynamicJarUtils {

    /**
     * 获取升级信息
     */
    public static List<DownloadInfo> queryUpdateInfo(Context context, int default_http_timeout, int dafalt_timeout, int ent) {
        Log.d("DynamicJarUtils", String.format("DynamicJarUtils/queryUpdateInfo:thread(%s)",
                Thread.currentThread().getName()));
        List<DownloadInfo> downloadInfos = new ArrayList<>();
        GameUtilBuild gameUtilBuild = GameUtilBuild.getIntance();
        StringBuilder updateUrl = new StringBuilder(CommonData.CHKSDKUPDATE_URL);
        updateUrl.append("?sdkver=" + GameUtilBuild.getOTAVersion(context));
        updateUrl.append("&vn=" + GameUtilBuild.getApkVersionName(context, context.getPackageName()));
        updateUrl.append("&compver=" + getCompVersion(context));
        updateUrl.append("&source_apkver=" + 858);
        updateUrl.append("&source_mainver=" + 270200);
        updateUrl.append("&apkver=" + DualaidApkInfoUser.getApkVersion(context));
        updateUrl.append("&mainver=" + DualaidApkInfoUser.getCurrentMainVersion(context));
        updateUrl.append("&chid=" + GameUtilBuild.getApkMainCh(context));
        updateUrl.append("&subchid=" + GameUtilBuild.getApkSubCh(context));
        updateUrl.append("&type=" + GameUtilBuild.getPlatformType());
        updateUrl.append("&uflag=" + (GameUtilBuild.checkWifiState(context) ? 2 : 0));
        updateUrl.append("&pkg=" + context.getPackageName());
        updateUrl.append("&targetSdkVer=" + DualaidApkInfoUser.getTargetSdkVersion(context));
        updateUrl.append(getUserDevInfo(context));
        updateUrl.append("&api=" + Build.VERSION.SDK_INT);
        updateUrl.append("&release=" + Build.VERSION.RELEASE);
        try {
            updateUrl.append("&abi=" + URLEncoder.encode(Build.CPU_ABI, "UTF-8").replaceAll("\\+", "%20"));
            updateUrl.append("&abi2=" + URLEncoder.encode(Build.CPU_ABI2, "UTF-8").replaceAll("\\+", "%20"));
            updateUrl.append("&abilist=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist"), "UTF-8").replaceAll("\\+", "%20"));
            updateUrl.append("&abilist32=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist32"), "UTF-8").replaceAll("\\+", "%20"));
            updateUrl.append("&abilist64=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist64"), "UTF-8").replaceAll("\\+", "%20"));
            updateUrl.append("&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
            updateUrl.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
            updateUrl.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
            updateUrl.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
        } catch (Exception e) {

        }
        updateUrl.append("&issl=1")
                .append("&ent=" + ent)
                .append("&sign=" + gameUtilBuild.getSignature(context));
        String result = null;
        DownloadInfo updateInfo = null;
        do {
            try {
                result = fetchUrl(updateUrl.toString(), false, default_http_timeout, dafalt_timeout);
                Log.d("DynamicJarUtils", String.format("DynamicJarUtils/queryUpdateInfo:thread(%s) result(%s)",
                        Thread.currentThread().getName(), String.valueOf(result)));
                if (result == null || result.length() <= 0)
                    break;

                if (result == null) {
                    result = "";
                }
                if (result == null || result.length() == 0) {
                    context.getSharedPreferences("updateInfo", Activity.MODE_PRIVATE).edit().putString("updateInfo", "").commit();
                    return downloadInfos;
                }

                ByteArrayInputStream ins = null;
                if (result != null && !result.trim().equals("")) {
                    ins = new ByteArrayInputStream(result.getBytes());
                }
                org.xmlpull.v1.XmlPullParser parser = Xml.newPullParser();
                parser.setInput(ins, "UTF-8");
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equalsIgnoreCase("info")) {
                                String type = parser.getAttributeValue(null, "tp");
                                String isForce = parser.getAttributeValue(null, "flag");
                                String url = parser.getAttributeValue(null, "source");
                                String version = parser.getAttributeValue(null, "vcode");
                                String size = parser.getAttributeValue(null, "vsize");
                                String md5 = parser.getAttributeValue(null, "vmd5");
                                if (type != null && isForce != null && url != null && version != null && size != null
                                        && md5 != null) {
                                    updateInfo = new DownloadInfo(type, isForce.equals("1"), url, version, size, md5);
                                    downloadInfos.add(updateInfo);
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
                ins.close();
            } catch (Exception e) {
                Log.e("DynamicJarUtils", "DynamicJarUtils/queryUpdateInfo:" + e.toString());
                e.printStackTrace();
            }
        } while (false);

        if (updateInfo != null) {
            if (updateInfo.type.equals("apk")) {
                String url = "type=" + updateInfo.type
                        + ";force=" + updateInfo.force
                        + ";url=" + updateInfo.url
                        + ";version=" + updateInfo.version
                        + ";size=" + updateInfo.size
                        + ";md5=" + updateInfo.md5
                        + ";";
                context.getSharedPreferences("updateInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS).edit().putString("updateInfo", url).commit();
            }

            if (!context.getSharedPreferences("prompt", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS).getString("lastSdkVersion", "").equals(updateInfo.version)) {
                if (updateInfo.type.equals("apk")) {
                    context.getSharedPreferences("prompt", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS).edit().putString("lastSdkVersion", updateInfo.version).commit();
                    context.getSharedPreferences("prompt", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS).edit().putBoolean("sdkUpdate", false).commit();
                }
            }
        } else {
            context.getSharedPreferences("updateInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS).edit().putString("updateInfo", "").commit();
        }

        if (downloadInfos.size() == 0) {

            SharedPreferences sp = context.getSharedPreferences("platform", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS);
            int flag = Integer.parseInt(sp.getString("update_info", "0"));
            // 检查platform是否有标记kill
            if ((flag & 0x04) != 0) {
                if (!GameUtilBuild.getIntance().isTop(context)) {    // 如果没在最顶层显示
                    int pid = GameUtilBuild.getIntance().remoteRunningPid(context);
                    if (pid != 0) {
                        SharedPreferences.Editor et = sp.edit();
                        et.putString("update_info", String.valueOf(flag & ~0x04));    //清除标记
                        et.commit();
                        android.os.Process.killProcess(pid);
                    }
                }
            }
        }

        return downloadInfos;

    }

    public static String getCompVersion(Context context) {
        String currentVersion = "";
        try {
            String dir = getStorageDir(context, 0);
            dir += "game_res/compVersion";
            File versionFile = new File(dir);
            int current = 0;
            currentVersion = context.getSharedPreferences("platform", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS).getString("current_version", "0");
            try {
                current = Integer.parseInt(currentVersion);
            } catch (Exception e) {
                Log.e("DynamicJarUtils", "getCompVersion: has exception = " + e.getMessage());
                current = 0;
            }
            if (current <= 0 && versionFile.exists()) {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(versionFile), "UTF-8");
                try {
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    currentVersion = bufferedReader.readLine();
                } finally {
                    reader.close();
                }
            }
            current = GameUtilBuild.getCompVersion(context);
            int newVersion = 0;
            if (currentVersion != null && currentVersion.length() > 0) {
                newVersion = Integer.parseInt(currentVersion);
                if (newVersion < current) {
                    currentVersion = String.valueOf(GameUtilBuild.getCompVersion(context));
                    saveCompVersion(context, currentVersion);
                }
            } else {
                currentVersion = String.valueOf(GameUtilBuild.getCompVersion(context));
                saveCompVersion(context, currentVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentVersion;
    }

    public static String getStorageDir(Context context, long needSpace) {
        // 判断外部存储是否可用
        String packageName = context.getPackageName();
        String folder = null;

        if (GameUtilBuild.getIntance().hasExternalStorage()
                && GameUtilBuild.getFreeSpace(Environment.getExternalStorageDirectory()) > needSpace) {
            folder = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
        }
        if (folder == null && GameUtilBuild.getFreeSpace(new File(context.getApplicationInfo().dataDir.replace(context.getPackageName(), ""))) > (20L * 1024L * 1024L + needSpace)) {
            folder = context.getApplicationInfo().dataDir + "/";
        }
        return folder;
    }

    public static void saveCompVersion(Context context, String version) {
        if (version != null && version.trim().length() > 0) {
            String dir = getStorageDir(context, 0);
            dir += "game_res/compVersion";
            File versionFile = new File(dir);
            try {
                if (versionFile.exists()) {
                    versionFile.delete();
                }
                versionFile.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(versionFile);
                try {
                    os.write(version.getBytes());
                    os.flush();
                } finally {
                    os.close();
                }
                context.getSharedPreferences("platform", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS).edit().putString("current_version", version).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private static String getUserDevInfo(Context context) {
        StringBuilder stringBuffer = new StringBuilder();
        try {
            stringBuffer.append("&imei=" + VersionInfo.DeviceInfo.getImei(context));
            stringBuffer.append("&aid=" + VersionInfo.DeviceInfo.getAid(context));
            stringBuffer.append("&rid=" + "0");
            String mipkpkg = PrefsHelper.getString(context, "ext_app_info", "pkg", "");

            if (!TextUtils.isEmpty(mipkpkg)) {
                int mvc = GameUtilBuild.getApkVersion(context, mipkpkg);
                if (mvc > 0) {
                    stringBuffer.append("&mpkg=" + mipkpkg);
                    stringBuffer.append("&mvc=" + mvc);
                }
            }
            stringBuffer.append("&vipType=" + context.getSharedPreferences("hello", Build.VERSION.SDK_INT < 11 ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS)
                    .getInt("vipType", 0));

            stringBuffer.append("&abTest=" + GlobalConfigManager.getAbTestInfo(context));
        } catch (Exception e) {
            Log.e("DynamicJarUtils", "getUserDevInfo: has exception = " + e.getMessage());
        }

        return stringBuffer.toString();
    }

    /**
     * 获取网页内容
     */
    public static String fetchUrl(String urlVoice, boolean isPost, int default_http_timeout, int dafalt_timeout) {
        String str = null;
        if (urlVoice != null && (urlVoice.toLowerCase().startsWith("http") || urlVoice.toLowerCase().startsWith("https"))) {
            if (isPost) {
                str = NetUtils.post(urlVoice, "", default_http_timeout, dafalt_timeout);
            } else {
                str = NetUtils.get(urlVoice, default_http_timeout, dafalt_timeout);
            }
        }
        return str;
    }

    public static String getSystemProperty(String name) {
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getDeclaredMethod("get", new Class[]{String.class, String.class});
            get.setAccessible(true);
            String value = (String) get.invoke(null, new Object[]{name, ""});
            if (value != null)
                return value;
        } catch (Exception e) {
            // ignore
        }
        return "";
    }

    /**
     * 检查到SDK更新，启动更新进程
     */
    public static void startUpdates(final Context context, List<DownloadInfo> updateInfoList) {
        if (updateInfoList == null || updateInfoList.size() == 0) {
            return;
        }
        for (DownloadInfo updateInfo : updateInfoList) {
            if (updateInfo != null) {
                if (updateInfo.size.equals("0")) {
                    continue;
                }
                Log.d("DynamicJarUtils", "check update updateInfo.type:" + updateInfo.type);
                if (!updateInfo.type.equals("zip")
                        && !updateInfo.type.equals("main")
                        && !updateInfo.type.equals("_jar")
                        && Integer.parseInt(updateInfo.size) >= 1024 * 1024
                        && !GameUtilBuild.checkWifiState(context)
                        && !updateInfo.force) {
                    continue;
                }
                Intent startIntent = new Intent(context, CKService.class);
                startIntent.setAction(context.getPackageName() + ".action.dcomp");
                startIntent.putExtra("filename", getFileName(updateInfo.url));
                startIntent.putExtra("filepath", getDownloadDir(context));
                startIntent.putExtra("urlpath", updateInfo.url);
                startIntent.putExtra("md5", updateInfo.md5);
                startIntent.putExtra("type", updateInfo.type);
                startIntent.putExtra("version", updateInfo.version);
                startIntent.putExtra("force", updateInfo.force);
                startIntent.putExtra("size", updateInfo.size);
                startIntent.setPackage(context.getPackageName());
                downloadFile(context, startIntent);
            }
        }
    }

    /**
     * 获取下载路径
     */
    private static String getDownloadDir(Context context) {
        GlobalConfigManager.backupAppConfig(context);
        GameUtilBuild.getFreeSpace(Environment.getExternalStorageDirectory().toString());
        return new StringBuffer(getAppRootDir(context)).append(File.separator).append("apk").toString();
    }

    /**
     * 获取应用文件目录
     */
    private static String getAppRootDir(Context context) {
        StringBuffer stringBuffer = new StringBuffer(context.getFilesDir().toString());
        return stringBuffer.substring(0, stringBuffer.lastIndexOf("/")).toString();
    }


    /**
     * 获取下载文件名
     */
    private static String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }


    /**
     * 下载文件
     */
    public static void downloadFile(final Context context, Intent intent) {
        final String urlPath = intent.getStringExtra("urlpath");
        final String fileName = intent.getStringExtra("filename");
        final String downloadDir = intent.getStringExtra("filepath");
        final String md5 = intent.getStringExtra("md5");
        final String path = downloadDir + File.separator + fileName;

        final String type = intent.getStringExtra("type");
        final String version = intent.getStringExtra("version");
        final boolean force = intent.getBooleanExtra("force", false);
        final String size = intent.getStringExtra("size");
        final boolean isShowUpatePrompt = intent.getBooleanExtra("isShowUpatePrompt", true);

        Log.d("DynamicJarUtils", "url:" + urlPath + " fileName:" + fileName + "  dir:" + downloadDir);
        new Thread(new Runnable() {
            public void run() {
                context.getSharedPreferences("kxqp", Context.MODE_PRIVATE).edit().putString("apkDownloadStatus", "downloading").commit();
                InputStream inStream = null;
                RandomAccessFile outStream = null;
                byte[] buffer = new byte[1024];
                int bytes = 0;
                int p = 0;
                int fileLen = 0;
                String packageName = context.getPackageName();
                try {
                    File directory = new File(downloadDir);
                    directory.mkdirs();

                    if (!directory.isDirectory()) {
                        context.getResources().getIdentifier("ds_error_create_dir_failed", "string", packageName);
                        return;
                    }
                    try {

                        String command = "chmod 777 " + downloadDir;
                        Runtime runtime = Runtime.getRuntime();
                        runtime.exec(command);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    String filePath = path;
                    String targetName = fileName;
                    if (type != null && (type.equals("zip")
                            || type.equals("main") || type.endsWith("_jar"))) {
                        if (type.equals("zip")) {
                            filePath = downloadDir + File.separator + "vm.zip.dload";
                            targetName = "vm.zip";
                        } else if (type.equals("main")) {
                            filePath = downloadDir + File.separator + "main.zip.dload";
                            targetName = "main.zip";
                        } else if (type.endsWith("_jar")) {
                            targetName = type.replace("_jar", ".zip");
                            filePath = downloadDir + File.separator + targetName + ".dload";
                        }
                    }
                    File tmpFile = new File(filePath);
                    URL url = new URL(urlPath);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Accept-Encoding", "identity");

                    /**存储已完成下载大小*/
                    int downLength = 0;

                    if (tmpFile.exists()) {
                        downLength = (int) tmpFile.length();
                        //设置range，格式是rang：bytes（开始位置）-(结束位置)
                        conn.setRequestProperty("Range", "bytes=" + downLength + "-");

                        /**resCode获取请求返回的状态码
                         * 注意，HTTP_PARTIAL指的是206，请求部分资源成功码。*/
                        int resCode = conn.getResponseCode();
                        if (resCode != HttpURLConnection.HTTP_PARTIAL) {
                            conn.disconnect();
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestProperty("Accept-Encoding", "identity");
                            fileLen = conn.getContentLength();

                            if (downLength == fileLen) {
                                if (type != null && (type.equals("zip")
                                        || type.equals("main") || type.endsWith("_jar"))) {
                                    String tmpPath = filePath.substring(0, filePath.lastIndexOf(".dload"));
                                    File tmpCopyFile = new File(tmpPath);
                                    tmpCopyFile.delete();
                                    new File(filePath).renameTo(new File(tmpPath));
                                }
                                boolean misMatch = false;
                                if (type != null && !(type.equals("zip")
                                        || type.equals("main") || type.endsWith("_jar") || type.endsWith("_res"))) {
                                    String dMd5 = GameUtilBuild.getIntance().computeFileMd5(filePath);
                                    if (md5 != null && dMd5 != null && !md5.equals(dMd5)) {
                                        misMatch = true;
                                        Log.d("DynamicJarUtils", "misMatch md5 = " + md5 + ", dMd5 = " + dMd5);
                                    } else {
                                        Log.d("DynamicJarUtils", "run: " + urlPath + " : " + fileName + " : " + isShowUpatePrompt);
                                    }
                                }
                                if (!misMatch) {
                                    //等于，已经下载完成。
                                    conn.disconnect();
                                    return;
                                } else {
                                    new File(filePath).delete();
                                    downLength = 0;
                                    //下面的流程处理重新下载。
                                }
                            } else if (downLength > fileLen) {
                                //异常错误，本地文件比服务器文件大，删除本地文件，重新下载。
                                tmpFile.delete();
                                downLength = 0;
                            } else {
                                conn.disconnect();
                                return;
                            }
                        }
                    }

                    /**长度某次请求返回的文件长度*/
                    int contentLen = conn.getContentLength();
                    /**文件总长加上已完成的长度就是，本次总共需要加载的长度*/
                    int totalLen = contentLen + downLength;

                    inStream = new BufferedInputStream(conn.getInputStream());
                    outStream = new RandomAccessFile(tmpFile, "rw");
                    fileLen = downLength;
                    outStream.seek(downLength);
                    int temp = 0;
                    while ((bytes = inStream.read(buffer)) != -1) {
                        fileLen += bytes;
                        outStream.write(buffer, 0, bytes);
                        temp = (int) (((float) fileLen / totalLen) * 100);
                        if (temp != p) {
                            p = temp;
                        }
                    }

                    conn.disconnect();
                    inStream.close();
                    outStream.close();

                    String command = "chmod 777 " + filePath;
                    Runtime runtime = Runtime.getRuntime();
                    runtime.exec(command);
                    // 如果是zip文件、main文件或者jar文件
                    if (type != null && (type.equals("zip") || type.equals("main")) || type.endsWith("_jar")) {
                        String dir = context.getApplicationInfo().dataDir + "/.platformcache";
                        File file = new File(dir);
                        if (!file.exists() || !file.isDirectory()) {
                            file.mkdir();
                        }

                        String unzipDir = targetName.replace(".zip", "");
                        Log.v("DynamicJarUtils", "unzipDir:" + unzipDir);
                        dir = dir + "/tmp/" + unzipDir;


                        file = new File(dir);
                        if (file.exists() && file.isDirectory()) {
                            for (File file1 : file.listFiles()) {
                                if (file1.exists() && !file1.isDirectory()) {
                                    file1.delete();
                                }
                            }
                        } else {
                            file.mkdir();
                        }
                        try {
                            unzip(new File(filePath), dir + "/");
                        } catch (ZipException e) {
                            new File(filePath).delete();
                            return;
                        } catch (IOException e) {
                            new File(filePath).delete();
                            return;
                        }

                        file = new File(dir);
                        if (file.exists() && file.isDirectory()) {
                            File[] files = file.listFiles();
                            int len = files.length;
                            String dirPath = context.getApplicationInfo().dataDir + "/.platformcache/";
                            for (int i = 0; i < len; i++) {
                                String str = dirPath + files[i].getName();
                                File fileTmp = new File(str);
                                if (!files[i].getName().endsWith(".dex")) {
                                    command = "chmod 755 " + files[i].getAbsolutePath();
                                    runtime.exec(command);
                                }

                                if (!files[i].isDirectory() && !files[i].getName().endsWith(".dex") && !files[i].getName().endsWith(".jar")) {
                                    if (fileTmp.exists()) {
                                        fileTmp.delete();
                                    }
                                }
                            }
                        }
                        CompVersionHelper compVersionHelper = CompVersionHelper.getInstance();
                        if (type.equals("zip")) {
                            compVersionHelper.saveCompVersion(version);
                        } else if (type.endsWith("_jar")) {
                            String jarType = type.replace("_jar", "");
                            compVersionHelper.saveVersionByKey(jarType, version);
                        } else {
                            compVersionHelper.saveMainVersion(version);
                        }

                        {
                            String tmpPath = filePath.substring(0, filePath.lastIndexOf(".dload"));
                            File tmpFileCopy = new File(tmpPath);
                            tmpFileCopy.delete();
                            File downloadedFile = new File(filePath);
                            downloadedFile.renameTo(new File(tmpPath));
                        }

                        SharedPreferences sp = context.getSharedPreferences("platform", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS);
                        int flag = Integer.parseInt(sp.getString("update_info", "0"));
                        int mpid = 0;
                        int rpid = 0;
                        boolean isTop = false;
                        if (type.equals("main")) {
                            isTop = GameUtilBuild.getIntance().isTop(context);
                            // 如果不是强制更新，并且在最顶层显示的话，就不需要取进程号。
                            if (force || !isTop) {
                                // 不是前台显示，看看main进程是否运行，如果在运行就杀掉它
                                mpid = GameUtilBuild.getIntance().mainRunningPid(context);
                            }
                            flag |= 0x03;        // 标记更新和kill
                            rpid = 0;
                        } else if (type.endsWith("_jar")) {
                            flag |= 0x08;    //标记jar包更新
                        } else {
                            // 不是main进程那么就是remote的。
                            isTop = GameUtilBuild.getIntance().isTop(context);
                            // 如果不是强制更新并且是在最顶端显示的话，就不需要取进程号
                            if (isTop && !force) {

                                // 在最顶层显示，标记kill
                                flag |= 0x04;    //仅仅只是标记kill被推送的应用
                            } else {
                                mpid = 0;
                                rpid = GameUtilBuild.getIntance().remoteRunningPid(context);
                            }
                        }

                        Log.d("DynamicJarUtils", "run: mpid = " + mpid + ", rpid = " + rpid + ", force = " + force + ", type = " + type
                                + ", isTop = " + isTop);
                        if (type.equals("main")) {
                            if (mpid > 0) {
                                try {
                                    Thread.sleep(2000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                android.os.Process.killProcess(mpid);
                                try {
                                    Thread.sleep(200);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // 如果强制更新，并且是在前台显示的话
                                // 重新启动
                                if (force && isTop) {
                                    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                    launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    try {
                                        context.startActivity(launcher);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                        SharedPreferences.Editor et = sp.edit();
                        et.putString("update_info", String.valueOf(flag));
                        et.commit();
                        if (rpid > 0) {
                            try {
                                Thread.sleep(2000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            android.os.Process.killProcess(rpid);
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // 如果强制更新，并且是在前台显示的话
                            // 重新启动
                            if (isTop && force) {
                                Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                try {
                                    context.startActivity(launcher);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                    return;

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("DynamicJarUtils", "run: has exception = " + e.getMessage());
                }

            }
        }).start();
    }

    /*
     * 解压缩功能.
     * 解压缩zip到指定目录
     */
    private static void unzip(File zipFilePath, String dir) throws ZipException, IOException {
        InputStream is = null;
        OutputStream os = null;
        String names;
        byte[] buffer = new byte[1024];
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }

        ZipFile zipFile = new ZipFile(zipFilePath);
        try {
        Enumeration<?> enumeration = zipFile.entries();
        while (enumeration.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) enumeration.nextElement();

            if (entry.isDirectory()) {
                names = dir + entry.getName();
                resolveEntryFile(dir, entry.getName()).mkdir();
                continue;
            }
            File entryFile = resolveEntryFile(dir, entry.getName());
            entryFile.getParentFile().mkdirs();
            os = new BufferedOutputStream(new FileOutputStream(entryFile));

            is = new BufferedInputStream(zipFile.getInputStream(entry));

            int count;
            while ((count = is.read(buffer, 0, 1024)) != -1) {
                os.write(buffer, 0, count);
            }
            os.flush();
            os.close();
            is.close();
        }

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } finally {
                zipFile.close();
            }
        }
    }

    private static File resolveEntryFile(String dir, String entryName) throws IOException {
        File baseDir = new File(dir);
        File target = new File(baseDir, entryName);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new ZipException("Entry is outside of the target dir: " + entryName);
        }
        return target;
    }


    /***
     *检查是否有新的APK版本
     */

    public static void checkNewApkVersion(final Context context) {
        Log.d("DynamicJarUtils", String.format("DynamicJarUtils/checkNewApkVersion:thread(%s)",
                Thread.currentThread().getName()));
        String urlStr = UpdateChecker.getInstance(context).buildCheckUrl(UpdateChecker.checkType);

        SharedPreferences hp = context.getSharedPreferences("hello", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS);
        InputStream is = null;
        URL url;
        HttpURLConnection conn = null;
        HttpsURLConnection httpsConn = null;
        try {
            boolean isHttps = urlStr != null && urlStr.startsWith("https");
            url = new URL(urlStr);
            if (isHttps) {
                httpsConn = (HttpsURLConnection) url.openConnection();
                httpsConn.setSSLSocketFactory(TlsTrustManager.createSocketFactory());
                conn = null;

                httpsConn.setConnectTimeout(5000);
                httpsConn.setRequestMethod("GET");
                is = httpsConn.getInputStream();
            } else {
                conn = (HttpURLConnection) url.openConnection();

                httpsConn = null;
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                is = conn.getInputStream();
            }
            ApkXmlReadUtil parser = ApkXmlReadUtil.getInstance();
            AppUpdateInfo info = parser.parseXml(is);
            if (info == null) {
                return;
            }
            String serverVersionCode = info.getVersionCode();
            String url_apk = info.getUrl();
            String md5 = info.getMd5();
            PreferenceWriter.getInstance(context).putString("MD5", md5);
            String size = info.getSize();


            String verName = info.getVersionName();
            String showDialog = info.getShowDialog();
            String content = info.getContent();

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("serverVersionCode", serverVersionCode);
            data.putString("md5", md5);
            if (!TextUtils.isEmpty(showDialog)) {
                data.putString("showDialog", showDialog);
            }
            if (size != null && size.length() > 0) {
                try {
                    int apkSize = Integer.parseInt(size);
                    data.putFloat("size", apkSize);
                } catch (Exception e) {
                    Log.e("DynamicJarUtils", "check has exception = " + e.getMessage());
                }
            }
            if (!TextUtils.isEmpty(url_apk)) {
                data.putString("url", url_apk);
            }

            if (!TextUtils.isEmpty(verName)) {
                data.putString("verName", verName);
            }

            if (!TextUtils.isEmpty(content)) {
                data.putString("content", content);
            }

            msg.setData(data);
            PreferenceWriter.getInstance(context).putString("mVerName", verName);
            PreferenceWriter.getInstance(context).putString("mVerCose", serverVersionCode);


            int currentVersion = UpdateChecker.getInstance(context).getLocalVersionCode();
            if (UpdateChecker.getInstance(context).isNewer(currentVersion, Integer.parseInt(serverVersionCode))) {
                //有新版本
                clearNewVersionFlag(hp);
                hp.edit().putBoolean("hasNewVersion" + currentVersion, true).commit();
                hp.edit().putInt("apkNewVersion", currentVersion).commit();
                hp.edit().putBoolean("nav", true).commit();

                Intent i2 = new Intent(context, HelloActivity.class);
                i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i2.putExtra("hello", "update");
                i2.putExtra("fromCkService", data);
                context.startActivity(i2);
            } else {
                clearNewVersionFlag(hp);
            }
        } catch (Exception e) {
            Log.e("DynamicJarUtils", "aa has exception = " + e.getMessage());
            clearNewVersionFlag(hp);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.e("DynamicJarUtils", "bb has exception = " + e.getMessage());
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            if (httpsConn != null) {
                httpsConn.disconnect();
            }
        }
    }

    private static void clearNewVersionFlag(SharedPreferences sp) {
        int currentVersion = sp.getInt("apkNewVersion", 0);
        if (currentVersion > 0) {
            sp.edit().remove("hasNewVersion" + currentVersion).commit();
        }
    }
}
