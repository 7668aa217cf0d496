package com.galtenor.kxqp.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.GameUtil;

import java.io.File;

/**
 * Copies a game's installed APK, or its split APKs, into the app's own storage. A null return
 * means nothing was copied.
 */
public class FileCopyUtil {
    /**
     * 复制游戏apk
     *
     * @return 如果为空，则没有复制apk，不为空则复制apk，返回值表示复制的文件路径(文件路径或者父文件夹路径)
     */
    public static String copyApkToData(Context context, String pkgName) {
        return copyApkToData(context, pkgName, false);
    }

    /**
     * 复制游戏apk
     *
     * @return 如果为空，则没有复制apk，不为空则复制apk，返回值表示复制的文件路径(文件路径或者父文件夹路径)
     */
    public static String copyApkToData(Context context, String pkgName, boolean forceCopy) {
        Log.d("FileCopyUtil", "copyApkToData: start forceCopy = " + forceCopy + ", pkgName = " + pkgName);
        String newApkPath = null;
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        String packageSourcePath = GameUtil.getInstance().getInstalledApkPath(pkgName);
        Log.d("FileCopyUtil", "copyApkToData: " + packageSourcePath);
        // Copying happens only when Arm64Utils reports the package as not arm64. Otherwise null is
        // returned.
        if (!Arm64Utils.isArm64Type(context, pkgName, packageSourcePath)) {
            //可能存在多个 apk 的情况
            String innerApkPath = Arm64Utils.getInnerApkPath(context, pkgName);
            File newApkFile = new File(innerApkPath);
            boolean isSuccess = true;
            if (forceCopy) {
                if (newApkFile.exists()) {
                    // With more than one file in the target's folder (a split install), the whole
                    // folder is removed so no stale splits remain; a target that is the folder goes.
                    if (newApkFile.isFile() && newApkFile.getParentFile().listFiles().length > 1) {
                        FileUtil.deleteRecursively(newApkFile.getParentFile());
                    } else {
                        FileUtil.deleteRecursively(newApkFile);
                    }
                    Log.d("FileCopyUtil", "copyApkToData: delete old apk");
                }
            }
            // An existing target is reused and nothing is returned, so a caller gets null unless
            // forceCopy removed the old copy first.
            if (!newApkFile.exists()) {
                //多 apk 情况
                boolean isMultiApk = GameUtil.isMultiApk(context, pkgName);
                Log.d("FileCopyUtil", "copyApkToData: multiApk = " + isMultiApk);
                if (isMultiApk) {
                    File tempApk = new File(packageSourcePath);
                    if (tempApk.exists()) {
                        File parent = tempApk.getParentFile();
                        File[] fileArr = parent.listFiles();
                        File toParent = innerApkPath.endsWith(".apk") ? newApkFile.getParentFile() : newApkFile;
                        if (!toParent.exists()) {
                            toParent.mkdirs();
                        }
                        String toParentPath = toParent.getAbsolutePath();
                        for (int i = 0; i < fileArr.length; i++) {
                            // Adds the separator only when it is missing, e.g. "/data/x" gives
                            // "/data/x/base.apk".
                            String toFilePath = toParentPath.endsWith(File.separator)?toParentPath:toParentPath+File.separator;
                            toFilePath +=fileArr[i].getName();
                            if (fileArr[i].getAbsolutePath().endsWith(".apk")) {
                                boolean copied = copyApkFile(fileArr[i], toFilePath);
                                isSuccess &= copied;
                                if (!copied) {
                                    //出现异常删除文件
                                    FileUtil.deleteRecursively(toParent);
                                    Log.e("FileCopyUtil", "copyApkToData: has exception = " + toFilePath);
                                    break;
                                }
                            }
                        }
                        if (isSuccess) {
                            newApkPath = toParentPath;
                        }
                    }
                } else {
                    File tempFile = new File(innerApkPath + ".tmp");
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    boolean copied = FileUtil.copyFile(packageSourcePath, tempFile.getAbsolutePath());
                    if (copied && tempFile.exists()) {
                        boolean result = tempFile.renameTo(newApkFile);
                        Log.d("FileCopyUtil", "copyApkToData: result = " + result);
                        // The path is returned only when both the copy and the rename succeed.
                        if (result) {
                            newApkPath = innerApkPath;
                        }
                    }
                }

            }
        }
        if (!TextUtils.isEmpty(newApkPath)) {
            File checkFile = new File(newApkPath);
            Log.d("FileCopyUtil", "copyApkToData: file exits = " + checkFile.exists() + ", " + checkFile.getAbsolutePath());
        }
        Log.d("FileCopyUtil", "copyApkToData: end " + newApkPath);
        return newApkPath;
    }

    /**
     * 先复制到临时文件，复制完成后修改文件名字
     *
     * @param fromFile
     * @param toFilePath
     */
    private static boolean copyApkFile(File fromFile, String toFilePath) {
        File tmpFile = new File(toFilePath + ".tmp");
        DebugLog.log("FileCopyUtil", "copyApkToData: tmpFile path = " + tmpFile.getAbsolutePath());
        if (!tmpFile.getParentFile().exists()) {
            tmpFile.getParentFile().mkdirs();
        }
        boolean result = FileUtil.copyFile(fromFile.getAbsolutePath(), tmpFile.getAbsolutePath());
        if (result && tmpFile.exists()) {
            File toFile = new File(toFilePath);
            boolean renameResult = tmpFile.renameTo(toFile);
            DebugLog.log("FileCopyUtil", "handleCopyFile: " + renameResult + ", " + toFile.exists() + ", " + toFile.getAbsolutePath());
            return renameResult;
        }
        return false;
    }

    /**
     * 复制文件，或复制文件夹中的apk到目标路径
     *
     * @param context
     * @param fromFileStr
     * @param toFileStr
     */
    public static boolean copyFile(Context context, String fromFileStr, String toFileStr, boolean overwrite) {
        Log.d("FileCopyUtil", "copyFile: " + context + ", " + fromFileStr + ", " + toFileStr + ", " + overwrite);
        if (context == null || TextUtils.isEmpty(fromFileStr) || TextUtils.isEmpty(toFileStr)) {
            Log.e("FileCopyUtil", "copyFile: some params is error");
            return false;
        }
        //检查文件是否存在以及是否为文件
        File fromFile = new File(fromFileStr);
        if (!fromFile.exists()) {
            Log.d("FileCopyUtil", "copyFile: sourceDir is not exits");
            return false;
        }
        File toFile = new File(toFileStr);
        if (overwrite) {
            if (toFile.exists()) {
                FileUtil.deleteRecursively(toFile);
            }
            File tmpFile = new File(toFileStr + ".tmp");
            if (tmpFile.exists()) {
                FileUtil.deleteRecursively(tmpFile);
            }
        }
        if (fromFile.isFile()) {
            return copyApkFile(fromFile, toFileStr);
        } else {//是文件夹
            File[] fileArr = fromFile.listFiles();
            //检查目标文件的存在性
            if (!toFile.exists()) {
                if (!toFile.getParentFile().exists()) {
                    toFile.getParentFile().mkdirs();
                }
                // A target named as an apk or jar file stands for its folder; any other target
                // is the folder itself.
                if (!toFileStr.endsWith(".apk") && !toFileStr.endsWith(".jar")) {
                    toFile.mkdirs();
                } else {
                    toFile = toFile.getParentFile();
                }
            }
            Log.d("FileCopyUtil", "copyApkFile: targetFilePath = " + toFile.getAbsolutePath());
            boolean isSuccess = true;
            if (fileArr != null) {
                for (int i = 0; i < fileArr.length; i++) {
                    String toFilePath = toFile.getAbsolutePath().endsWith(File.separator) ? toFile.getAbsolutePath() : toFile.getAbsolutePath() + File.separator;
                    toFilePath += fileArr[i].getName();
                    if (fileArr[i].getAbsolutePath().endsWith(".apk")) {
                        // Non-short-circuit AND starting from true, so every APK is attempted and
                        // the result turns false when any copy fails.
                        isSuccess = copyApkFile(fileArr[i], toFilePath) & isSuccess;
                    }
                }
            }
            return isSuccess;
        }
    }

    public static String copyApk(Context context, String pkgName, boolean forceCopy) {
        return copyApkToData(context, pkgName, forceCopy);
    }
}
