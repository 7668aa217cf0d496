package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class DynamicJarLoader {

    public static void loadDynamicJar(Context context, String sdkAssetFileName, String jarFilePath) {
        if (TextUtils.isEmpty(jarFilePath)) {
            Log.e("DynamicLoadJarUtils", "loadDynamicJar: jarFilePath is empty");
            return;
        }
        File jarFile = new File(jarFilePath);
        File jarFileParentFile = jarFile.getParentFile();
        // The parent directory is created up front so that a later write to the jar path has
        // somewhere to go.
        if (!jarFileParentFile.exists()) {
            jarFileParentFile.mkdirs();
        }
        boolean jarFileExists = jarFile.exists();
        DebugLog.c("DynamicLoadJarUtils", "loadDynamicJar: jarFileExists = " + jarFileExists);

        if (!jarFileExists) {
            onJarMissing(context, jarFile);
        }

        // The file is checked again because onJarMissing runs between the two checks and may
        // create the jar.
        if (!jarFile.exists()) {
            DebugLog.c("DynamicLoadJarUtils", "loadDynamicJar: jar not exists : " + jarFile.getAbsolutePath());
            return;
        }

        addJarToClassLoaderList(context, sdkAssetFileName, jarFile);
    }

    private static void onJarMissing(Context context, File jarFile) {
        // 当前不做任何处理
    }

    /**
     * 动态添加 assets 目录
     */
    public static void addAssetsDirToAssetsManager(Context context, String dirName, File jarFile, String sdkAssetFileName) {
        DebugLog.c("DynamicLoadJarUtils", "addAssetsDirToAssetsManager: sdkAssetFileName = " + sdkAssetFileName
                + ", jarName = " + dirName + ", jarFile = " + (jarFile != null ? jarFile.exists() : null)
                + ", context = " + context);
        // Any missing input ends the call quietly, with nothing added.
        if (TextUtils.isEmpty(sdkAssetFileName) || jarFile == null || !jarFile.exists() || context == null) {
            return;
        }
        AssetManager assetManager = context.getApplicationContext().getAssets();
        boolean assetsCanRead = true;
        try {
            // The stream is opened only as a probe. If it opens, the asset is already visible and
            // the jar path is not added again.
            assetManager.open(sdkAssetFileName);
        } catch (IOException e) {
            Log.e("DynamicLoadJarUtils", "checkAndAddAssetsDirToAssetsManager: has exception = " + e.getMessage());
            assetsCanRead = false;
        } catch (Exception e) {
            Log.e("DynamicLoadJarUtils", "checkAndAddAssetsDirToAssetsManager: has exception = " + e.getMessage());
            assetsCanRead = false;
        }
        DebugLog.c("DynamicLoadJarUtils", "addAssetsDirToAssetsManager: assetsCanRead = " + assetsCanRead
                + ", jarPath = " + jarFile.getAbsolutePath());
        if (!assetsCanRead) {
            try {
                // addAssetPath is reached by reflection. It adds the jar as an extra asset source
                // on the application context's AssetManager.
                Method assets_method = AssetManager.class.getDeclaredMethod("addAssetPath", new Class[]{String.class});
                assets_method.invoke(assetManager, jarFile.getAbsolutePath());
                // The asset is opened again to confirm that the added path made it readable. Any
                // failure is only logged.
                InputStream open = assetManager.open(sdkAssetFileName);
                DebugLog.c("DynamicLoadJarUtils", "addAssetsDirToAssetsManager: open = " + open + ", " + sdkAssetFileName
                        + ", " + assetManager + ", " + context.getApplicationContext()
                        + ", " + Thread.currentThread().getName());
            } catch (Exception e) {
                Log.e("DynamicLoadJarUtils", "exception = " + e.getMessage());
            }
        }
    }

    /**
     * 拷贝 assets 目录下的 jar, 到数据目录
     */
    private static void copyJarFromAssetsToData(Context context, File jarFile) {
        DebugLog.c("DynamicLoadJarUtils", "copyJarFromAssetsToData: " + (jarFile != null ? jarFile.getName() : null));
        try {
            String jarName = jarFile.getName();
            DebugLog.c("DynamicLoadJarUtils", "copyJarFromAssetsToData: fileName = " + jarName);
            AssetManager jarAssetsManager = context.getAssets();
            DebugLog.c("DynamicLoadJarUtils", "copyJarFromAssetsToData: assetsManager = " + jarAssetsManager);
            // The asset name is the target file's name, so the asset must share the jar file's
            // name.
            InputStream jarInputStream = jarAssetsManager.open(jarName);
            DebugLog.c("DynamicLoadJarUtils", "copyJarFromAssetsToData: inputStream = " + jarInputStream);
            if (jarInputStream != null) {
                FileOutputStream jarOutputStream = new FileOutputStream(jarFile);
                byte[] par = new byte[1024];
                int len = jarInputStream.read(par);
                // Copying stops at the first read that returns zero or less. A read returns -1 at
                // end of stream.
                while (len > 0) {
                    jarOutputStream.write(par, 0, len);
                    len = jarInputStream.read(par);
                }
                jarOutputStream.flush();
                jarInputStream.close();
                jarOutputStream.close();
                boolean jarExists = jarFile.exists();
                DebugLog.c("DynamicLoadJarUtils", "copyJarFromAssetsToData: jarExists = " + jarExists);
                String filePath = jarFile.toString();
                if (jarExists) {
                    // Mode 755 gives the owner read, write and execute, and everyone else read and
                    // execute.
                    String command = "chmod 755 " + filePath;
                    Runtime runtime = Runtime.getRuntime();
                    DebugLog.c("DynamicLoadJarUtils", "copyJarFromAssetsToData: command = " + command
                            + ", jarExists = " + jarExists + ", " + jarFile.exists());
                    runtime.exec(command);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any failure while copying is only printed, so a partially written file can remain.
            e.printStackTrace();
        }
    }

    /**
     * 动态添加 jar 包到 classloader 中
     */
    private static void addJarToClassLoaderList(Context context, String sdkAssetFileName, File jarFile) {
        String jarPath = jarFile.getAbsolutePath();
        DebugLog.c("DynamicLoadJarUtils", "addJarToClassLoaderList: " + sdkAssetFileName + ", " + jarPath + ", " + jarFile
                + (jarFile != null ? ", " + jarFile.exists() : ""));

        if (jarFile.exists()) {
            CharSequence optimizedDirectory = jarFile.getParent();
            // The native library directory sits beside the jar. For example, jar /data/x/a.jar
            // with asset name sdk gives /data/x/lib_sdk.
            CharSequence libraryPath = optimizedDirectory + "/lib_" + sdkAssetFileName;
            File libraryFileDir = new File((String) libraryPath);
            if (!libraryFileDir.exists() || !libraryFileDir.isDirectory()) {
                libraryFileDir.mkdirs();
            }

            // 加载 HackUtil 类
            Class HackUtil = null;
            // The jar is injected into the context's own class loader.
            ClassLoader parentDelClassLoader = context.getClassLoader();
            try {
                HackUtil = Class.forName("com.galtenor.kxqp.pay.util.HackUtil");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            DebugLog.c("DynamicLoadJarUtils", "HackUtil = " + HackUtil);

            // 父 ClassLoader 中找不到 ImageLoaderUtil 时为 app 模式
            boolean isAppModelForCheckClassPathExist = false;
            if (parentDelClassLoader != null && parentDelClassLoader.getParent() != null) {
                try {
                    // The lookup passes false so that the class is only located, not initialized,
                    // in the parent loader.
                    Class.forName("com.galtenor.kxqp.util.ImageLoaderUtil", false, parentDelClassLoader.getParent());
                    isAppModelForCheckClassPathExist = true;
                } catch (Exception ex) {
                    Log.i("DynamicLoadJarUtils", "app mode");
                }
            }

            DebugLog.c("DynamicLoadJarUtils", "addJarToClassLoaderList: " + isAppModelForCheckClassPathExist
                    + ", " + jarPath + ", " + optimizedDirectory + ", " + libraryPath + ", " + Thread.currentThread().getName());
            DebugLog.c("DynamicLoadJarUtils", "addJarToClassLoaderList: classLoader = " + parentDelClassLoader);
            // 动态为宿主ClassLoader添加Jar包
            try {
                // The two branches call different HackUtil methods with the same six arguments.
                if (isAppModelForCheckClassPathExist) {
                    Method method_addJar = HackUtil.getDeclaredMethod("addJarToClassLoaderList", new Class[]{String.class, String.class, String.class, ClassLoader.class, boolean.class, boolean.class});
                    // HackUtil is passed as the receiver of a method looked up on the class
                    // itself.
                    method_addJar.invoke(HackUtil, new Object[]{jarPath, optimizedDirectory, libraryPath, parentDelClassLoader, false, true});
                } else {
                    Method method_addJar = HackUtil.getDeclaredMethod("addJarToClassLoader", new Class[]{String.class, String.class, String.class, ClassLoader.class, boolean.class, boolean.class});
                    method_addJar.invoke(HackUtil, new Object[]{jarPath, optimizedDirectory, libraryPath, parentDelClassLoader, false, true});
                }
                DebugLog.c("DynamicLoadJarUtils", "2addJarToClassLoaderList: classLoader = " + parentDelClassLoader);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
