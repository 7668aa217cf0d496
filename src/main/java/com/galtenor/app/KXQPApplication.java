package com.galtenor.app;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.mibelor.tool.ANRHandler;
import com.galtenor.kxqp.avds.InitFactory;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.loader.NougatClassLoader;
import com.galtenor.kxqp.pay.util.HackUtil;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.receiver.ReceiverManager;
import com.galtenor.kxqp.repository.ViewRepository;
import com.galtenor.kxqp.huawei.HuaweiSdkController;
import com.galtenor.kxqp.swipe.ActivityTracker;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.AppStateHelper;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DynamicJarLoader;
import com.galtenor.kxqp.util.FileUtil;
import com.galtenor.kxqp.util.GuideAddUtil;
import com.galtenor.kxqp.util.MainUtils;
import com.galtenor.kxqp.util.PermissionPrivacyDialog;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.utils.MemoryCacheInitializer;
import com.galtenor.kxqp.utils.PreferenceWriter;
import com.galtenor.kxqp.utils.ProcessInitializer;

import dalvik.system.PathClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class KXQPApplication extends MultiDexApplication {
    private static Application proxyApplication = null;
    private static ClassLoader platformClassLoader;

    private String processName, processNameCache;
    private Handler mainHandler;
    private SharedPreferences helloPrefs, globalConfigPrefs, platformPrefs, extractInfoPrefs, extAppInfoPrefs, vmUpdatePrefs;
    private static boolean proxyMode = true;
    public static String platformJarName = "kxqpplatform2.jar";
    private Context appContext;
    private String[] jarSuffixes = {
            ".odex",
            ".dex"
    };

    private static boolean isPluginProcess;

    public String getPlatformDir(long updateTime) {
        getPackageName();
        return getDataDirPath() + "/";
    }

    public boolean isNotOptimizedDex(String fileName){
        if(fileName == null){
            return false;
        }
        for (String jarSuffix : jarSuffixes) {

            if (fileName.toLowerCase().endsWith(jarSuffix)) {
                return false;
            }
        }
        return true;
    }

    public int unzipFile(File path,String outPath) throws ZipException,IOException {
        DebugLog.d("KXQPApplication", "unZipFile: " + path.getAbsolutePath() + ", \t " + outPath);
        if (!outPath.endsWith(File.separator)) {
            outPath += File.separator;
        }
        ZipFile zf = new ZipFile(path);
        OutputStream out = null;
        InputStream in = null;
        try {
        for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {

            ZipEntry entry = ((ZipEntry) entries.nextElement());
            String zipEntryName = entry.getName();
            if(zipEntryName != null && zipEntryName.contains("../")){
                continue;
            }
            if (entry.isDirectory()) {
                File folder = new File(outPath+zipEntryName);
                folder.mkdir();

                continue;
            }
            File outFile = new File(outPath + zipEntryName);
            File p = outFile.getParentFile();
            p.mkdirs();

            out = new BufferedOutputStream(new FileOutputStream(outPath + zipEntryName));
            in = new BufferedInputStream(zf.getInputStream(entry));
            byte[] tau = new byte[1024];

            int size = 0;
            while ((size = in.read(tau, 0, 1024)) != -1) {
                out.write(tau, 0, size);
            }
            out.flush();
            out.close();
            in.close();
        }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } finally {
                zf.close();
            }
        }
        return 0;
    }

    /**
     * 天真的文件拷贝
     * @param src
     * @param dest
     * @throws Exception
     */
    public void copyFile(File src,File dest) throws Exception {
        if(src.getPath().equals(dest.getPath())) {
            //当两个File相同的时候，为了避免dest流丢失，直接返回不进行后续流操作
            return;
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
        InputStream in = new BufferedInputStream(new FileInputStream(src));
        byte[] tau = new byte[8<<10];

        int size = 0;
        while ((size = in.read(tau)) != -1) {
            out.write(tau, 0, size);
        }
        in.close();
        out.flush();
        out.close();
    }

    private int findDynamicJarPid() {
        int updateCode = Integer.parseInt(platformPrefs.getString("update_info", "0"));
        if ((updateCode & 0x01) != 0) {
            SharedPreferences.Editor editor = platformPrefs.edit();
            editor.putString("update_info", String.valueOf(updateCode & (~0x01)));
            editor.commit();

            ActivityManager activityManager = (ActivityManager)
                    KXQPApplication.this.getSystemService(ACTIVITY_SERVICE);
            Log.d("KXQPApplication", "killRunningServiceProcess: getRunningAppProcesses");
            List<ActivityManager.RunningAppProcessInfo> procList
                    = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo minfo : procList) {
                if (minfo.processName.equals(getPackageName() + ":dynamic_jar")) {
                    return minfo.pid;
                }
            }
        }
        return 0;
    }

    private void handleUpdateFlags(int stage) {
        switch (stage) {
            case 0: {
                int updateCode = Integer.parseInt(platformPrefs.getString("update_info", "0"));
                if ((updateCode & 0x02) != 0) {
                    String curProcName = getCurrentProcessName(KXQPApplication.this);
                    boolean isMainProc = curProcName != null
                            && curProcName.equals(getPackageName());
                    if (isMainProc) {
                        SharedPreferences.Editor editor = platformPrefs.edit();
                        editor.putString("update_info", String.valueOf(updateCode & (~0x02)));
                        editor.commit();
                    }
                }
            }
            break;
            case 1: {
                int updateCode = Integer.parseInt(platformPrefs.getString("update_info", "0"));
                if ((updateCode & 0x04) != 0) {
                    String curProcName = proxyMode ?
                            getCurrentProcessName(KXQPApplication.this) : null;
                    boolean isLBCoreProc = curProcName != null && curProcName.endsWith(":lbcore");
                    if (isLBCoreProc) {
                        saveStringSync(platformPrefs, "update_info",
                                String.valueOf(updateCode & (~0x04)));
                    }
                }
            }
            break;
        }
    }

    public static void saveStringSync(SharedPreferences sp, String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    private void extractSdk(int newerJarVer) {
        Log.d("KXQPApplication","extractSDK: " + newerJarVer);
        //jar父路径
        String jarParentPath = getDataDirPath()
                + File.separatorChar + ".platformcache";

        File parentFile = new File(jarParentPath);
        if(!parentFile.exists()){
            //创建不存在的文件夹（包含级联创建）
            parentFile.mkdirs();
        }
        File lockFile = new File(jarParentPath + "/extracting.jar.lock");
        RandomAccessFile raf = null;
        FileChannel fcin = null;
        FileLock lockin = null;
        try {
            if(!lockFile.exists()){
                lockFile.createNewFile();
            }
            raf = new RandomAccessFile(lockFile, "rw");
            fcin = raf.getChannel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int lockCount = 0;
        while (fcin != null && lockCount++ < 5) {
            try {
                lockin = fcin.tryLock();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (lockin != null) {
                //说明加锁成功
                break;
            } else {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        }
        GameUtilBuild gameUtils = GameUtilBuild.getIntance();
        gameUtils.setContext(this);
        //调用接口查看平台类型
        int currPType = GameUtilBuild.getPlatformType();
        String jarName = jarParentPath
                + File.separatorChar
                + platformJarName;
        int oldPType = platformPrefs.getInt("ptype", -1);
        if (oldPType > 0 && currPType != oldPType) {
            platformPrefs.edit().remove("ptype")
                    .remove("version")
                    .remove("main_version")
                    .remove("share_version")
                    .remove("bd_version").commit();
        }
        DebugLog.d("KXQPApplication", "extractSDK: currPType = " + oldPType +
                ", " + currPType);
        if (oldPType < 0 || currPType != oldPType) {
            platformPrefs.edit().putInt("ptype", currPType).commit();
            //使用新的平台类型，需要更新文件版本
            gameUtils.saveCompVersionToFile(String.valueOf(gameUtils.getCompVersion()));
            gameUtils.saveMainVersionToFile(String.valueOf(gameUtils.getMainVersion()));
        }
        //vm_jar文件版本
        String verString = platformPrefs.getString("version", "-1");
        //main_jar文件版本
        String mainVerString = platformPrefs.getString("main_version", "-1");

        //获取之前读取组件版本号 generic.dat文件的版本号
        int cVer = Integer.parseInt(gameUtils.getCurrentCompVersion());
        int versionCode = DualaidApkInfoUser.getApkVersion(this);
        long modifiedTimeCache = vmUpdatePrefs.getLong("version_resource_modified_time_" + versionCode, 0l);
        long lastModifiedTime = new File(getPackageResourcePath()).lastModified();
        Log.d("KXQPApplication",String.format("ProcessUtil/extractSDK:thread(%s) versionCode(%s) modifiedTimeCache(%s) lastModifiedTime(%s)",Thread.currentThread().getName(), versionCode, modifiedTimeCache, lastModifiedTime));
        boolean needGenerateCoreJarAccordingLastModifiedTime = false;
        int version = Integer.parseInt(verString);
        Log.d("KXQPApplication", "extractSDK: version = " + verString +
                ", " + gameUtils.getCompVersion() +
                ", " + cVer);
        if (modifiedTimeCache == 0 || modifiedTimeCache != lastModifiedTime) {
            if (modifiedTimeCache == 0l) {
                //sp可能被清除，此处也要清空
                vmUpdatePrefs.edit().clear().commit();
            }
            //如果版本被降级或者恢复到旧版本（版本比内置版本还低）
            if (version > gameUtils.getCompVersion() && (version > cVer || cVer > gameUtils.getCompVersion())) {
                needGenerateCoreJarAccordingLastModifiedTime = false;
            } else {
                needGenerateCoreJarAccordingLastModifiedTime = true;
            }
        }
        Log.d("KXQPApplication",String.format("ProcessUtil/extractSDK:thread(%s) needGenerateCoreJar according lastModifiedTime (%s)",Thread.currentThread().getName(),needGenerateCoreJarAccordingLastModifiedTime));

        if (Integer.parseInt(verString) < gameUtils.getCompVersion() || needGenerateCoreJarAccordingLastModifiedTime) {
            File vmJar = new File(jarName);
            if (vmJar.exists()) {
                Log.d("KXQPApplication", "extractSDK: delete file " + jarName);
                vmJar.delete();
            }
            //同时删除.platformcache文件下所有so
            deleteSoFiles(new File(getDataDirPath() + File.separator + ".platformcache"));
        }
        vmUpdatePrefs.edit().putLong("version_resource_modified_time_" + versionCode, lastModifiedTime).commit();
        String oldApkVer = platformPrefs.getString("old_apk_comp_version", "-1");
        Log.d("KXQPApplication", "extractSDK: version = " + verString
                + ", " + mainVerString
                + ", " + cVer
                + ", " + oldApkVer
                + ", " + processName);
        if (oldApkVer.length() == 0 || Integer.parseInt(oldApkVer) < 0) {
            platformPrefs.edit().putString("old_apk_comp_version", verString).commit();
            oldApkVer = verString;
        }
        boolean jarErrpr = false;
        jarName = jarParentPath
                + File.separatorChar
                + platformJarName;
        if (new File(jarName).exists()) {
            try {
                new ZipFile(jarName).close();
            } catch (Exception e) {
                e.printStackTrace();
                jarErrpr = true;
            }
        }
        Log.d("KXQPApplication", "extractSDK: version = " + verString
                + ", " + gameUtils.getCompVersion()
                + ", jarErrpr = " + jarErrpr);
        if (Integer.parseInt(verString) < gameUtils.getCompVersion() || jarErrpr) {
            File vmJar = new File(jarName);
            if(vmJar.exists()){
                vmJar.delete();
            }
            //只需要在lbcore中 kill lbcore即可
            String currProName = getCurrentProcessName(KXQPApplication.this);
            boolean isMainPro = currProName != null && currProName.equals(getPackageName());
            if (isMainPro) {
                int lbCorePid = getLbcorePid(KXQPApplication.this);
                if (lbCorePid > 0) {
                    android.os.Process.killProcess(lbCorePid);
                }
            }
        }
        //判断是否jar是否可用
        jarErrpr = false;
        String curJar = jarParentPath
                + File.separatorChar
                + "main.jar";
        if (new File(curJar).exists()) {
            try {
                ZipFile zipFile = new ZipFile(curJar);
                zipFile.close();
            } catch (Exception e) {
                e.printStackTrace();
                jarErrpr = true;
            }
        }
        if (Integer.parseInt(mainVerString) < gameUtils.getMainVersion() || jarErrpr) {
            File tempMainJar = new File(curJar);
            if(tempMainJar.exists()){
                tempMainJar.delete();
            }
        }
        if(TextUtils.equals(processNameCache, this.getPackageName())){
            updateVmJar(gameUtils,cVer);
        }else {
            updateVmJar(gameUtils,cVer);
        }
        updateMainJarFromApk(newerJarVer, gameUtils);

        boolean hasAsset = false;
        try {
            getAssets().open(platformJarName);
            getAssets().open("main.jar");
            hasAsset = true;
        } catch (Exception e) {
        }
        if (hasAsset) {
            if(TextUtils.equals(processNameCache, this.getPackageName())){
                extractVmJarFromAssets(gameUtils,jarName);
                extractMainJarFromAssets(gameUtils,curJar);
            }else{
                extractVmJarFromAssets(gameUtils,jarName);
                extractMainJarFromAssets(gameUtils,curJar);
            }

        } else {
            writeDecodedJars(raf, fcin, lockin, gameUtils, jarName,oldApkVer,curJar);
        }

        try {
            if (lockin != null)
                lockin.release();
            if (fcin != null)
                fcin.close();
            if (raf != null)
                raf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int pid = findDynamicJarPid();
        if (pid > 0) {
            android.os.Process.killProcess(pid);
        }
    }

    /**
     * 删除文件夹下所有的lib_xxx文件夹
     *
     * @param rootDirectory
     */
    private void deleteSoFiles(File rootDirectory) {
        Log.d("KXQPApplication", "deleteAllSoFile: " + (rootDirectory != null ? rootDirectory.getAbsolutePath() : null));
        if (rootDirectory == null || !rootDirectory.exists() || rootDirectory.isFile()) {
            return;
        }
        File[] files = rootDirectory.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        for (File file : files) {
            if (file != null && file.exists()) {
                //是文件夹并且文件夹名以lib_开头，如“lib_platform”，则删除
                //是文件夹但不以lib_开头，则递归处理
                //不处理文件
                if (file.isDirectory()) {
                    if (file.getName().startsWith("lib_")) {
                        deleteDirectory(file);
                    } else {
                        deleteSoFiles(file);
                    }
                }
            }
        }
    }

    /**
     * 删除文件夹
     *
     * @param file
     */
    private void deleteDirectory(File file) {
        Log.d("KXQPApplication", "deleteDir: " + (file != null ? file.getAbsolutePath() : null));
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(file);
        } catch (Throwable e) {
            e.printStackTrace();
            FileUtil.deleteRecursively(file);
        }
    }

    private void  writeDecodedJars(RandomAccessFile raf, FileChannel fcin, FileLock lockin, GameUtilBuild gameUtils, String jarName, String oldApkVer,String curJar) {
        Log.d("KXQPApplication", "loadIconMaskFile: ");

        if ((new File(jarName)).exists() == false) {
            OutputStream out = null;
            InputStream is = null;
            try {
                is = getAssets().open("icon.png");
                is.skip(926);
                byte bb[] = new byte[4];
                is.read(bb);
                int len = GameUtilBuild.byteArraytoInt(bb);
                int bytes = 1024;
                byte[] buffer = new byte[bytes];
                int count = is.read(buffer);
                //处理main_jar
                boolean curJarFile = new File(curJar).exists();

                if ((new File(jarName).exists())) {
                    (new File(jarName)).delete();
                }

                if ((new File(curJar).exists())) {
                    (new File(curJar)).delete();
                }

                String tempJar = jarName + ".tmp";
                File tempFile = new File(tempJar);
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
                out = new FileOutputStream(tempJar);

                byte[] key = "{&$%!5(h^#$<!#c*?@6@".getBytes();
                int p = 0;
                int total = 0;

                while (count > 0) {
                    for (int i = 0; i < count; i++) {
                        buffer[i] ^= key[p++];
                        if (p >= key.length) {
                            p = 0;
                        }
                    }
                    out.write(buffer, 0, count);
                    total += count;
                    int left = len - total;
                    if (left > 1024) {
                        count = is.read(buffer);
                    } else {
                        buffer = new byte[left];
                        count = is.read(buffer);
                        for (int i = 0; i < count; i++) {
                            buffer[i] ^= key[p++];
                            if (p >= key.length) {
                                p = 0;
                            }
                        }
                        out.write(buffer, 0, count);
                        break;
                    }
                }
                out.flush();
                out.close();

                buffer = new byte[bytes];
                count = is.read(buffer);
                String mainTemp = curJar + ".tmp";
                File mainF = new File(mainTemp);
                if (mainF != null && mainF.exists()) {
                    mainF.delete();
                }
                out = new FileOutputStream(mainTemp);
                while (count > 0) {
                    for (int i = 0; i < count; i++) {
                        buffer[i] ^= key[p++];
                        if (p >= key.length) {
                            p = 0;
                        }
                    }
                    out.write(buffer, 0, count);

                    count = is.read(buffer);
                }
                out.flush();
                is.close();
                out.close();
                {
                    String cmd = "chmod 755 " + jarName;
                    Runtime.getRuntime().exec(cmd);
                    cmd = "chmod 755 " + curJar;
                    Runtime.getRuntime().exec(cmd);
                    SharedPreferences.Editor editor = platformPrefs.edit();
                    int cVer = gameUtils.getCompVersion();
                    editor.putString("version", String.valueOf(cVer));
                    if(oldApkVer.length()>0 && Integer.parseInt(oldApkVer) < cVer){
                        editor.putString("old_apk_comp_version", String.valueOf(cVer));
                    }
                    Log.d("KXQPApplication", "loadIconMaskFile: cVer = " + cVer + ", " + oldApkVer);
                    editor.commit();
                    int mainVer = gameUtils.getMainVersion();
                    editor.putString("main_version", String.valueOf(mainVer));
                    if(!curJarFile)
                        editor.putInt("new_main_version", mainVer);
                    editor.commit();
                }
                if (!tempFile.renameTo(new File(jarName)))
                    throw new Exception("vmJar rename failed");
                if (!mainF.renameTo(new File(curJar)))
                    throw new Exception("mainJar rename failed");
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e2) {

                }

                try {
                    if (lockin != null)
                        lockin.release();
                    if (fcin != null)
                        fcin.close();
                    if (raf != null)
                        raf.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
                DebugLog.d("KXQPApplication", "assets platform not exists");
            }
        }
    }

    private void updateMainJarFromApk(int newerJarVer, GameUtilBuild gameUtils) {
        if (gameUtils.getMainVersion() < newerJarVer) {
            String rootPath = getPlatformDir(0);
            String mdataDir = getDataDirPath();
            String mainTempPath = mdataDir + "/.platformcache/tmp/main";
            File tmpFile = new File(mainTempPath);
            if (tmpFile == null || !tmpFile.exists() || !tmpFile.isDirectory()) {
                tmpFile.mkdirs();
            }
            boolean exits = new File(mainTempPath + "/main.jar").exists();
            if (exits) {
                boolean jarError = false;
                try {
                    ZipFile zip = new ZipFile(mainTempPath + "/main.jar");
                } catch (Exception e) {
                    e.printStackTrace();
                    jarError = true;
                }
                if (jarError) {
                    (new File(mainTempPath + "/main.jar")).delete();
                    exits = false;

                }
            }
            if (!exits) {
                File apkFile = new File(rootPath + "apk/main.zip");
                if (!apkFile.exists()) {
                    apkFile = new File(rootPath + "apk/main.zip.dload");
                }
                if (apkFile.exists()) {
                    //处理文件
                    {
                        File[] files = tmpFile.listFiles();
                        for (File file : files) {
                            String absolutePath = file.getAbsolutePath();
                            File tempFile = new File(absolutePath);
                            if (tempFile != null && tempFile.exists() && !tempFile.isDirectory() && isNotOptimizedDex(absolutePath)) {
                                tempFile.delete();
                            }
                        }
                    }
                    try {
                        //解压zip包
                        String mainTmpDir = mdataDir + "/.platformcache/tmp/main";
                        unzipFile(apkFile, mainTmpDir + "/");
                        String jarFile = mainTmpDir + "/main.jar";
                        String cmd = "chmod 755 " + jarFile;
                        Runtime runtime = Runtime.getRuntime();
                        if (new File(jarFile).exists()) {
                            try {
                                runtime.exec(cmd);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!(new File(mainTempPath + "/main.jar").exists())) {
                    gameUtils.saveMainVersionToFile(String.valueOf(gameUtils.getMainVersion()));
                }
            }
        }
    }
    private void extractMainJarFromAssets( GameUtilBuild gameUtils,String curJar){
        if (!(new File(curJar)).exists()) {
            InputStream is = null;
            OutputStream out = null;
            try {
                out = new FileOutputStream(curJar);
                is = getAssets().open("main.jar");
                int bytes = 1024;
                byte[] buffer = new byte[bytes];
                int count = is.read(buffer);
                while (count > 0) {
                    out.write(buffer, 0, count);
                    count = is.read(buffer);
                }
                out.flush();
                is.close();
                out.close();
                {
                    String cmd = "chmod 755 " + curJar;
                    Runtime.getRuntime().exec(cmd);
                    SharedPreferences.Editor editor = platformPrefs.edit();
                    editor.putString("main_version", String.valueOf(gameUtils.getMainVersion()));
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e2) {

                }
            }
        }
    }
    private void extractVmJarFromAssets(final GameUtilBuild gameUtils,String jarName){
        if (!(new File(jarName)).exists()) {
            InputStream is = null;
            OutputStream out = null;
            try {
                out = new FileOutputStream(jarName);

                is = getAssets().open(platformJarName);
                int bytes = 1024;
                byte[] buffer = new byte[bytes];
                int count = is.read(buffer);
                while (count > 0) {
                    out.write(buffer, 0, count);
                    count = is.read(buffer);
                }
                out.flush();
                is.close();
                out.close();
                {
                    String cmd = "chmod 755 " + jarName;
                    Runtime.getRuntime().exec(cmd);
                    SharedPreferences.Editor editor = platformPrefs.edit();
                    final int cVer = gameUtils.getCompVersion();
                    editor.putString("version", String.valueOf(cVer));
                    Log.d("KXQPApplication", "loadAssetVm: " + String.valueOf(cVer));
                    editor.commit();
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e2) {

                }
            }
        }
    }
    private void updateVmJar(final GameUtilBuild gameUtils, int cVer){
        String verString = platformPrefs.getString("version", "-1");
        Log.d("KXQPApplication", "loadVm: " + gameUtils.getCompVersion() +
                ", " + verString +
                ", " + cVer);
        if (Integer.parseInt(verString) < cVer) {
                String rootPath = getPlatformDir(0);
                String dataDir = getDataDirPath();
                String tmpVmJarPath = dataDir + "/.platformcache/tmp/vm";
                File tmpFile = new File(tmpVmJarPath);
                if (tmpFile == null || !tmpFile.exists() || !tmpFile.isDirectory()) {
                    tmpFile.mkdirs();
                }
                boolean exits = new File(tmpVmJarPath + "/" + platformJarName).exists();
                Log.d("KXQPApplication", "loadVm: tmpPath = " + tmpVmJarPath + ", " + exits);
                if (exits) {
                    boolean jarError = false;
                    try {
                        ZipFile zip = new ZipFile(tmpVmJarPath + "/" + platformJarName);
                    } catch (Exception e) {
                        e.printStackTrace();
                        jarError = true;
                    }
                    if (jarError) {
                        (new File(tmpVmJarPath + "/" + platformJarName)).delete();
                        exits = false;
                    }
                }
                Log.d("KXQPApplication", "loadVm: 2 exits = " + exits + ", " + rootPath);
                if (!exits) {
                    File apkFile = new File(rootPath + "apk/vm.zip");
                    if (!apkFile.exists()) {
                        apkFile = new File(rootPath + "apk/vm.zip.dload");
                    }
                    if (apkFile.exists()) {
                        // delete old
                        {
                            File[] files = tmpFile.listFiles();
                            for (File file : files) {
                                String absolutePath = file.getAbsolutePath();
                                File tempFile = new File(absolutePath);
                                if (tempFile != null && tempFile.exists() && !tempFile.isDirectory() && isNotOptimizedDex(absolutePath)) {
                                    tempFile.delete();
                                    Log.d("KXQPApplication", "loadVm: delete = " + tempFile.getAbsolutePath());
                                }
                            }
                        }
                        try {
                            String mianTmp = dataDir + "/.platformcache/tmp/vm";
                            String mainTmpJar = mianTmp + "/";
                            unzipFile(apkFile, mainTmpJar);
                            String jarFile = mainTmpJar + platformJarName;
                            String cmd = "chmod 755 " + jarFile;
                            //取得cmd运行环境
                            Runtime runtime = Runtime.getRuntime();
                            if (new File(jarFile).exists()) {
                                try {
                                    runtime.exec(cmd);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.e("KXQPApplication","KXQPApplication/extractSDK run:" +e.toString());
                                }
                            }
                            //libkxqpplatform.so
                            String soFileName = "";
                            String[] soNames = {"platform", ".so"};
                            for (String str : soNames) {
                                soFileName += str;
                            }
                            cmd = "chmod 755 " + mainTmpJar + "libkxqp" + soFileName;
                            if (new File(mainTmpJar + "libkxqp" + soFileName).exists()) {
                                try {
                                    runtime.exec(cmd);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            //另外拷贝一份so
                            File soFile = new File(mainTmpJar + "libkxqp" + soFileName);
                            if (soFile != null && soFile.exists()) {
                                //向data目录拷贝so

                                File file = new File(getDataDirPath() + "/.platformcache/libkxqp" + soFileName);
                                if (file != null && file.exists()) {
                                    //删除旧的so 避免直接覆盖
                                    file.delete();
                                }
                                copyFile(soFile, file);
                            }
                            cmd = "chmod 755 " + getDataDirPath() + "/.platformcache/libkxqp" + soFileName;
                            if (new File(getDataDirPath() + "/.platformcache/libkxqp" + soFileName).exists()) {
                                runtime.exec(cmd);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String jarName = tmpVmJarPath + "/" + platformJarName;
                    boolean jarExit = (new File(jarName)).exists();
                    Log.d("KXQPApplication", "loadVm: 2222 pathName = " + jarName +
                            " , exists = " + jarExit);
                    if (!jarExit) {
                        gameUtils.saveCompVersionToFile(String.valueOf(gameUtils.getCompVersion()));
                    }
                }
        }
    }

    /**
     * 加载平台jar
     *
     * @param stage 0:Default, when the main process starts, it will load main.jar.
     *              1:platform jar
     *              2:crash report process.
     * @return whether the jar was loaded
     */
    private boolean loadPlatform(int stage) {
        ClassLoader myClassLoader = KXQPApplication.class.getClassLoader();
        String tmpPath = "tmp/vm";
        String jarName = platformJarName;
        boolean pathExists = false;
        final GameUtilBuild gameUtils = GameUtilBuild.getIntance();
        gameUtils.setContext(this);
        switch (stage) {
            case 2://CRASH_EXCEPTION
            case 0://DEFAULT
            {
                tmpPath = "tmp/main";
                jarName = "main.jar";
                //之前的generic.dat版本号
                int mver = Integer.parseInt(gameUtils.getCurrentMainVersion());
                if (gameUtils.getMainVersion() < mver) {
                    pathExists = true;
                }


                int SDK_VER = Build.VERSION.SDK_INT;
                SharedPreferences sp = getSharedPreferences("platform_apps_count",
                        SDK_VER < 11 ? MODE_PRIVATE : MODE_MULTI_PROCESS);
                if (pathExists) {
                    int crashedMainVersion = sp.getInt("crashed_main_ver", 0);
                    int crashCount = sp.getInt("crash_count", 0);
                    //新的main jar崩溃3次以上就不用新的main jar。
                    if (mver == crashedMainVersion && crashCount > 3) {
                        pathExists = false;
                    }
                }
                extractSdk(mver);
                handleUpdateFlags(stage);
            }
            break;
            case 1: {//lbcore process
                tmpPath = "tmp/vm";
                jarName = platformJarName;

                int aVer = gameUtils.getCompVersion();

                int cVer = Integer.parseInt(gameUtils.getCurrentCompVersion());
                Log.d("KXQPApplication", "loadPlatform: vm aVer = " + aVer +
                        ",  cVer = " + cVer);
                if (aVer < cVer) {
                    pathExists = true;
                }
                handleUpdateFlags(stage);
                int updateCode = Integer.parseInt(platformPrefs.getString("update_info", "0"));
                if (proxyMode && (updateCode & 0x04) != 0) {
                    pathExists = false;
                }
                if (pathExists) {
                    String oldApkVer = platformPrefs.getString("old_apk_comp_version", "-1");
                    if (oldApkVer.length() > 0 && cVer == Integer.parseInt(oldApkVer)) {
                        pathExists = false;
                    }
                }
            }
            break;
            default: {
            }
        }

        String rootPath = getDataDirPath() + File.separatorChar
                + ".platformcache" + File.separatorChar;
        String path = rootPath + jarName;
        //加载新的jar 包
        if (pathExists) {
            String startPath = rootPath + tmpPath + File.separatorChar + jarName;
            if (new File(startPath).exists()) {
                path = startPath;
            } else if (stage == 0 || stage == 2) {
                return true;
            }
        } else if (stage == 0 || stage == 2) {
            return true;
        }
        boolean isHaveFile = true;
        File jarFile = new File(path);
        if (!jarFile.exists()) {
            isHaveFile = false;
            DebugLog.d("KXQPApplication", "load("
                    + path + ") not exist!");
        }
        if (isHaveFile) {
            String dexParent = jarFile.getParent();
            String libPath;
            if (stage == 1) {
                libPath = dexParent + "/lib";
            } else {
                libPath = dexParent + "/lib_main";
            }

            File soDir = new File(libPath);
            if (soDir == null || !soDir.exists() || !soDir.isDirectory()) {
                soDir.mkdirs();
            }
            if ((stage == 0 || stage == 2) && Build.VERSION.SDK_INT >= 24) {
                try {
                    platformClassLoader = NougatClassLoader.create((PathClassLoader) myClassLoader, this);
                    myClassLoader = platformClassLoader;

                } catch (Exception e) {
                    DebugLog.d("KXQPApplication", "loadPlatform(): Android N exception ");
                }
            }
            if (stage == 1 && Build.VERSION.SDK_INT >= 24 && platformClassLoader != null) {
                myClassLoader = platformClassLoader;
            }
            if (HackUtil.addJarToClassLoaderList(path, dexParent, libPath, myClassLoader, false, true) == null) {
                myClassLoader = null;
            }

            if ((stage == 0 || stage == 2)) {
                int valid = platformPrefs.getInt("new_main_version", -1);
                if (valid > 0) {
                    SharedPreferences.Editor et = platformPrefs.edit();
                    et.remove("new_main_version").commit();
                }
            }
        }
        return isHaveFile && myClassLoader != null;
    }

    private String getCurrentProcessName(Context context) {
        return ListUtil.getProcessName();
    }

    private int getLbcorePid(Context context) {
        if (!PermissionPrivacyDialog.isUserAgreed(context)) {
            return -1;
        }
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(ACTIVITY_SERVICE);
        Log.d("KXQPApplication", "remoteRunningPid: getRunningAppProcesses");
        List<ActivityManager.RunningAppProcessInfo> procList
                = activityManager.getRunningAppProcesses();
        if (procList != null) {
            for (ActivityManager.RunningAppProcessInfo minfo : procList) {
                if (minfo.processName.endsWith(context.getPackageName() + ":lbcore")) {
                    return minfo.pid;
                }
            }
        }
        return -1;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreate() {
        super.onCreate();

        DebugLog.d("KXQPApplication", String.format("KXQPApplication/onCreate:thread(%s)", Thread.currentThread().getName()));

        GlobalConfigManager.init(getApplicationContext());

        appContext = KXQPApplication.this;

        isPluginProcess = processNameCache != null &&
                (processNameCache.contains(":platform.gameplugin") ||
                        proxyMode && processNameCache.contains(":lbcore"));

        if (!isPluginProcess && isMainProcess(processNameCache)) {
            ThreadPoolManager.executeStatistic(new Runnable() {
                @Override
                public void run() {
                    GameUtilBuild.initStatitics(appContext);

                }
            });

            initReportIfNeeded(appContext);

            PreferenceWriter.saveVersionCode(appContext, helloPrefs);
            if (PermissionPrivacyDialog.isUserAgreed(appContext)) {
                GameUtilBuild.checkNeddPreLoadImg(appContext);
                GameUtilBuild.initPkgList(appContext);
                ReceiverManager.registerReceiver(appContext.getApplicationContext());
            }
        }

        if (proxyMode) {
            PackageManagerProxy pkgProxy = PackageManagerProxy.getInstance();
            final boolean mainProcess = processNameCache != null &&
                    !processNameCache.equals(getApplicationContext().getPackageName());
            final boolean cwvProcess = processNameCache != null && processNameCache.endsWith(":cwv");
            if (mainProcess && !cwvProcess
                    && !(processNameCache != null && processNameCache.endsWith(":dynamic_jar"))) {
                pkgProxy.onApplicationCreate(this);
            }
        }

        if (isMainProcess(processNameCache)) {
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    ANRHandler.getInstance(appContext)
                            .setUploadUrl(CommonData.ANR_REPORT_URL)
                            .setDumpAllThreads(true)
                            .startWatchDog();
                }
            });

            //获取oaid
            DualaidApkInfoUser.setOAID(appContext);
        }

        if (isMainProcess(processNameCache) && GlobalConfigManager.isEnabled()) {
            ThreadPoolManager.executeSerial(new Runnable() {
                @Override
                public void run() {
                    initPlatform();
                }
            });
        } else {
            initPlatform();
        }
        if (isMainProcess(processNameCache)) {
            ThreadPoolManager.executeAd(new Runnable() {
                @Override
                public void run() {
                    //加载动态jar
                    for (String jar[] : InitFactory.DYNAMIC_JARS) {
                        Boolean needLoadJar = Boolean.valueOf(jar[1]);
                        boolean checkNeedReloadDynamicJar = false;
                        if (needLoadJar) {
                            //判断是否更新动态jar
                            checkNeedReloadDynamicJar = InitialData.checkJarVersion(KXQPApplication.this, jar[0]);
                        }

                        if (checkNeedReloadDynamicJar) {
                            String jarPath = InitialData.loadAssetJarPath(KXQPApplication.this, jar[0], null);
                            DynamicJarLoader.addAssetsDirToAssetsManager(KXQPApplication.this, jar[0],
                                    new File(jarPath), InitFactory.getSdkAssetFileName(jar[0]));
                        }
                    }
                }
            });
        }
    }

    private void initPlatform() {
        if (!initScheduled) {
            initScheduled = true;
            ThreadPoolManager.executeSerial(new Runnable() {
                @Override
                public void run() {
                    initUserManager();
                    DebugLog.d("KXQPApplication", "run: initUserManager");
                }
            });
        }
        if (proxyMode) {
            platformJarName = "kxqpplatform2.jar";
        }
        String curProcName = getCurrentProcessName(KXQPApplication.this);
        boolean isJarUpdateProc = curProcName != null && curProcName.endsWith(":dynamic_jar");
        if (isJarUpdateProc) {
            com.github.a.a.a().a(appContext);
            initPlatSdkProcess(getApplicationContext());
            return;
        }

        isPluginProcess = curProcName != null &&
                (curProcName.contains(":platform.gameplugin") ||
                        KXQPApplication.proxyMode && curProcName.contains(":lbcore"));
        if (!isPluginProcess) {
            if (!KXQPApplication.proxyMode) {
                boolean crash_report_process = curProcName != null &&
                        curProcName.endsWith(":crash_report");
                loadPlatform(crash_report_process ? 2 : 0);
            } else {
                com.github.a.a.a().a(this);
            }

            if (Build.VERSION.SDK_INT < 21) {
                try {
                    MainUtils.init();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (!KXQPApplication.proxyMode) {
            loadPlatform(1);
        }

        if (isMainProcess(curProcName)) {
            ThreadPoolManager.executeSerial(new Runnable() {
                @Override
                public void run() {
                    ProcessInitializer.getInstance().init(appContext);
                }
            });
            GuideAddUtil.updateDefaultBlackList(this);
        }

        ActivityTracker.registerLifecycle(this, curProcName);
    }

    private void initUserManager() {
        if (isPluginProcess) {
            return;
        }
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 17 && sdkVersion <= 23) {
            try {
                Class<?> userManager = UserManager.class;
                Method mGetInstanceMethod = userManager.getMethod("get", Context.class);
                mGetInstanceMethod.invoke(userManager, getApplicationContext());
            } catch (Exception e) {
                Log.e("KXQPApplication", "onCreate: " + e);
            }
        }
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        DebugLog.d("KXQPApplication", String.format("KXQPApplication/attachBaseContext:thread(%s)", Thread.currentThread().getName()));
        GlobalConfigManager.init(this);

        processName = getCurrentProcessName(this);
        processNameCache = processName;
        if (TextUtils.equals(processName, getPackageName())) {
            GlobalConfigManager.mainProcess = true;
        }
        if (Build.VERSION.SDK_INT >= 28 && getApplicationInfo().targetSdkVersion >= 28) {
            //适配不同进程的webview
            if (!TextUtils.equals(processName, getPackageName())) {
                GlobalConfigManager.setWebViewDataDirectory(processName);
            }
        }
        initSharedPrefs(base);

        if (ListUtil.isMainProcess(base) && GlobalConfigManager.isEnabled()) {
            initLaunchImage(base);

            ThreadPoolManager.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    runPostInit(base);
                }
            }, 200);
        }

        mainHandler = new Handler(Looper.getMainLooper());
        initComponents(base);
        if (isMainProcess(processNameCache)) {
            ProcessInitializer.getInstance().attach(base);
        }
        //核心以及其他组件
        if (!isPluginProcess) {
            initPlatSdkProcess(getApplicationContext());
        }
        if (isMainProcess(processNameCache)) {
            DebugLog.d("KXQPApplication", "attachBaseContext: loadJar start");
            //统计无需加载的动态jar的个数
            InitialData.defaultFlag = 0;
            for (String jar[] : InitFactory.DYNAMIC_JARS) {
                Boolean sdkEnable = Boolean.valueOf(jar[1]);
                DebugLog.d("KXQPApplication", "attachBaseContext: sdkEnable = " + sdkEnable +
                        ", " + jar[0]);
                if (sdkEnable) {
                    //判断是否需要更新jar包
                    boolean checkNeedLoadJar = InitialData.checkJarVersion(this, jar[0]);
                    DebugLog.d("KXQPApplication", "attachBaseContext: loadDynamicJar start = " +
                            jar[0] + ", checkNeedLoadJar = " + checkNeedLoadJar);
                    //需要加载动态jar
                    if (checkNeedLoadJar) {
                        DynamicJarLoader.loadDynamicJar(KXQPApplication.this,
                                jar[0],
                                InitialData.loadAssetJarPath(KXQPApplication.this, jar[0], null)
                        );
                    } else {
                        InitialData.defaultFlag++;
                    }
                    DebugLog.d("KXQPApplication", "attachBaseContext: loadDynamicJar end = " +
                            jar[0]);
                }
            }
            DebugLog.d("KXQPApplication", "attachBaseContext: loadJar end , " +
                    InitialData.defaultFlag);

            if (AppConfig.isRestrictedChannel(KXQPApplication.this) || AppConfig.isRestrictedFlavor(KXQPApplication.this)) {
                //隐私协议未同意时，若为华为设备，禁用部分组件
                if (AppStateHelper.isHuaweiDevice() && !PermissionPrivacyDialog.isUserAgreed(KXQPApplication.this)) {
                    HuaweiSdkController.disableSdkComponents(KXQPApplication.this);
                }
            }
        }
    }

    private void runPostInit(final Context context) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                MemoryCacheInitializer.initMemoryCache(context);
            }
        });
    }

    private void initComponents(final Context context) {
        //确保该属性为最新
        if (proxyMode) {
            platformJarName = "kxqpplatform2.jar";
        }

        if (processName != null && processName.endsWith(":dynamic_jar")) {
            //只有开关打开的情况下才去请求
            if (GlobalConfigManager.isEnabled()) {
                CommonData.requestUrl();
            }
            return;
        }

        PackageManagerProxy pkgProxy = PackageManagerProxy.getInstance();
        if (proxyMode) {
            isPluginProcess = processName != null &&
                    (processName.contains(":platform.gameplugin") || processName.contains(":lbcore"));
            if (!isPluginProcess) {
                //只有开关打开的情况下才去请求
                if (GlobalConfigManager.isEnabled()) {
                    CommonData.requestUrl();
                }
                if (processName != null && processName.endsWith(":crash_report")) {
                    loadPlatform(2);
                } else {
                    loadPlatform(0);
                }
                final boolean cwvProcess = processName != null && processName.endsWith(":cwv");
                if (processName != null && !cwvProcess) {
                    if (isMainProcess(processNameCache) && GlobalConfigManager.isEnabled()) {
                        ThreadPoolManager.executeSerial(new Runnable() {
                            @Override
                            public void run() {
                                loadPlatform(1);
                            }
                        });
                    } else {
                        loadPlatform(1);
                    }
                }
            } else {
                loadPlatform(1);
            }
            final boolean mainProcess = processName != null &&
                    !processName.equals(getPackageName());
            final boolean cwvProcess = processName != null && processName.endsWith(":cwv");
            if (mainProcess && !cwvProcess) {
                pkgProxy.onAttachBaseContext(this, context);
            }
        }
    }

    private boolean isMainProcess(String processName) {
        return processName != null && processName.equals(getPackageName());
    }


    private void initSharedPrefs(Context base) {
        helloPrefs = base.getSharedPreferences("hello",
                Build.VERSION.SDK_INT < 11 ? MODE_PRIVATE : MODE_MULTI_PROCESS);
        platformPrefs = base.getSharedPreferences("platform",
                Build.VERSION.SDK_INT < 11 ? MODE_PRIVATE : MODE_MULTI_PROCESS);
        extractInfoPrefs = base.getSharedPreferences("extractInfo",
                Build.VERSION.SDK_INT < 11 ? MODE_PRIVATE : MODE_MULTI_PROCESS);
        globalConfigPrefs = base.getSharedPreferences("global_config",
                Build.VERSION.SDK_INT < 11 ? MODE_PRIVATE : MODE_MULTI_PROCESS);
        extAppInfoPrefs = base.getSharedPreferences("ext_app_info",
                Build.VERSION.SDK_INT < 11 ? MODE_PRIVATE : MODE_MULTI_PROCESS);
        vmUpdatePrefs = base.getSharedPreferences("vmUpdate",
                Build.VERSION.SDK_INT < 11 ? MODE_PRIVATE : MODE_MULTI_PROCESS);
        if (ListUtil.isMainProcess(base)) {
            DebugLog.d("KXQPApplication", "initSp: isMainProcess");
            try {
                PrefsHelper.getLong(base, "alipay", "trial_endTime", 0l);
            } catch (Exception e) {
                e.printStackTrace();
                //旧版本把trial_endTime，no_ad_trial_endTime作为正常字段存储，旧的方式就会有异常，此处做兼容处理
                int value = PrefsHelper.getInt(base, "alipay", "trial_endTime", 0);
                PrefsHelper.putLong(base, "alipay", "trial_endTime", (long) value);
            }
            try {
                PrefsHelper.getLong(base, "alipay", "no_ad_trial_endTime", 0l);
            } catch (Exception e) {
                e.printStackTrace();
                //旧版本把trial_endTime，no_ad_trial_endTime作为正常字段存储，旧的方式就会有异常，此处做兼容处理
                int value = PrefsHelper.getInt(base, "alipay", "no_ad_trial_endTime", 0);
                PrefsHelper.putLong(base, "alipay", "no_ad_trial_endTime", (long) value);
            }
        }
    }

    private void initLaunchImage(final Context base) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewRepository.getInstance(base).decodeBitmap("share");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("KXQPApplication","KXQPApplication/initLaunchImage run:" +e.toString());
                }
            }
        });
    }

    private Application getProxyApplication() {
        if (proxyApplication == null) {
            try {
                Class proxyCls = Class.forName("com.galtenor.kxqp.platform.gameplugin.ApplicationProxy");
                Method getInstanceMethod = proxyCls.getDeclaredMethod("getInstance");
                proxyApplication = (Application) getInstanceMethod.invoke(null);
            } catch (Exception e) {
            }
        }
        return proxyApplication;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (isPluginProcess) {
            Application app = getProxyApplication();
            if (app != null) {
                app.onTerminate();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isPluginProcess) {
            Application app = getProxyApplication();
            if (app != null) {
                app.onConfigurationChanged(newConfig);
            }
        }
    }

    boolean initScheduled = false;

    private String getDataDirPath() {
        StringBuffer sb = new StringBuffer(getFilesDir().toString());
        return sb.substring(0, sb.lastIndexOf("/")).toString();
    }

    private void initPlatSdkProcess(Context base) {
        try {
            DebugLog.d("KXQPApplication", "it's ok1 initProcess");
            PlatSdk.getInstance().initProcess(this);
            DebugLog.d("KXQPApplication", "it's ok2 initProcess");
        } catch (Exception e) {
            Log.e("KXQPApplication", "error2...: initProcess" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void initReportIfNeeded(Context context) {
        boolean isNav = helloPrefs.getBoolean("nav", false);
        DebugLog.d("KXQPApplication", "attachWork: isNav=" + isNav + ", mPName=" + processName);
        if (!isNav) {
            int firstApk = DualaidApkInfoUser.getFirstApkVersion(context);
            int currentApk = DualaidApkInfoUser.getCurrentApkVersion(context);
            Log.d("KXQPApplication", "initNewReport firstApkVersion: " + firstApk + ", " + currentApk);
            if (firstApk > 0 && firstApk < currentApk) {
                Log.d("KXQPApplication", "initNewReport initNewReport: return");
                return;
            }
            //初始化ABTest
            GlobalConfigManager.initAbTest(context);
        }
    }
}
