/*
 * Handles one preset app whose package name is stored in the "firstStart" preferences under
 * customized_apk_pkg, where an empty value means there is no preset. checkCustomAppInList and
 * checkCustomAppAdded report whether that package is already among the added apps and, when it is
 * not, put an AppItem for it at the front of a display list. buildCustomAppInfo fills that AppItem
 * from the package manager when the package is on the device and keeps defaults when it is not.
 * showCustomAppDialog asks for confirmation and then downloads from customized_apk_url, setting
 * ApkDownloader.isCustomizedMode and customApkConfirmed.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galtenor.app.AppItem;
import com.galtenor.app.AppUtils;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.ApkDownloader;
import com.galtenor.kxqp.util.ImageLoaderUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.widget.IconImageAware;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 定制（预置）APK的Utils
 */
public class CustomizedApkUtil {
    /**
     * 定制APK是否已经被确认
     */
    public static boolean customApkConfirmed;

    /**
     * 检测是否存在定制apk，如果存在，包含在list中
     */
    public static boolean checkCustomAppInList(Context context, List<AppItem> appItemList) {
        // Fetches the added apps from InitialData and leaves the check, and any insertion into
        // appItemList, to checkCustomAppAdded.
        InitialData initialData = InitialData.getInstance(context);
        ArrayList<GaltenorAppInfo> list = initialData.getAppList(-1, 0);
        return checkCustomAppAdded(context, list, appItemList);
    }

    /**
     * 检测是否存在定制apk，如果存在，包含在list中
     * @param list   已经加入的应用列表list
     * @param appItemList   应用市场展示的列表list（有可能为空，用于获取定制apk的AppItem，显示icon等信息）
     * @return 返回true，表示当前已经加入了定制apk
     */
    public static boolean checkCustomAppAdded(Context context, ArrayList<GaltenorAppInfo> list, List<AppItem> appItemList) {
        // 定制apk packageName为空，则认为没有定制apk
        final String customizedApk = PrefsHelper.getString(context, "firstStart", "customized_apk_pkg", "");
        Log.d("CustomizedApkUtil", "checkCustomAppAdded: customizedApk=" + customizedApk);
        if (!TextUtils.isEmpty(customizedApk)) {
            // The item is built before the search, so it is also built, then thrown away, when the
            // package is already in the list.
            AppItem appItem = buildCustomAppInfo(context, customizedApk);
            // list must be non-null here; only an exact package name match counts.
            for (GaltenorAppInfo galtenorAppInfo : list) {
                if (TextUtils.equals(galtenorAppInfo.getAppPackageName(),
                        customizedApk)) {
                    return true;
                }
            }
            // The item goes in at index 0 so the preset shows first. The method still returns
            // false after inserting, because the result only means "already added". A second call
            // with the same appItemList inserts a second copy.
            if (appItem != null && appItemList != null) {
                appItemList.add(0, appItem);
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Returns null only when no preset is set; otherwise buildCustomAppInfo always returns an
     * item, even when the package is not installed.
     */
    public static AppItem getCustomAppInfo(Context context) {
        final String customizedApk = PrefsHelper.getString(context, "firstStart", "customized_apk_pkg", "");
        if (!TextUtils.isEmpty(customizedApk)) {
            return buildCustomAppInfo(context, customizedApk);
        } else {
            return null;
        }
    }

    public static AppItem buildCustomAppInfo(Context context, String customizedApk) {
        PackageManager pm = context.getPackageManager();
        String packageName = customizedApk;
        String appName = "";
        String appVersion = "";
        int versionCode = 0;
        Drawable iconPath = null;
        // Any exception here, such as the package not being installed, is printed and the defaults
        // stay: empty name and version, versionCode 0, no icon, and the given string as the
        // package name.
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(customizedApk, 0);
            PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName, 0);
            packageName = packageInfo.packageName;
            appVersion = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            appName = applicationInfo.loadLabel(pm).toString();
            iconPath = packageInfo.applicationInfo.loadIcon(pm);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The version manager is initialised before getIconPath uses it further down.
        VersionManager manager = VersionManager.getInstance();
        manager.init(context);

        // 以应用名和包名的hash作为id
        AppItem bannerItem = new AppItem(
                "" + (appName + packageName).hashCode(), appVersion, "0",
                appName, packageName, 5,
                1, 0,
                1);
        // The id is the hash of name plus package. For example, name "a" and package "b" give
        // "ab".hashCode() = 97*31+98 = 3105, so the id is "3105". For an uninstalled package the
        // name is empty, so only the package name is hashed.
        bannerItem.versionCode = "" + versionCode;
        bannerItem.icon = iconPath;
        // These fields are set to fixed values whether or not the package is installed;
        // isInstalled stays false even when it is.
        bannerItem.status = 1;
        bannerItem.iconPath = manager.getIconPath(bannerItem);
        bannerItem.description = "";
        bannerItem.remark = "";
        bannerItem.category = "";
        bannerItem.progress = 0;
        bannerItem.locked = false;
        bannerItem.lastUpdate = "0";
        bannerItem.installTime = 0l;
        bannerItem.apkPath = "";
        bannerItem.userId = 0;
        bannerItem.engineIndex = 0;
        bannerItem.isInstalled = false;
        bannerItem.alias = "";
        bannerItem.tag = "";
        bannerItem.type = 1;
        bannerItem.channel = "1";
        bannerItem.extraInfo = null;

        // apkPath becomes the installed path only when the package has a launch intent; otherwise
        // it keeps the empty string set above.
        String installedApkPath = AppUtils.getInstance().getInstalledApkPath(packageName);
        try {
            if (context.getPackageManager()
                    .getLaunchIntentForPackage(packageName) != null) {
                bannerItem.apkPath = installedApkPath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bannerItem;
    }

    public static void loadCustomIcon(Context context, ImageView imageView, final String imageUri) {
        // The image is loaded into the view through IconImageAware with default_icon as the image
        // resource argument. Only completion is logged; the start, failure and cancel callbacks do
        // nothing.
        ImageLoaderUtil.displayImageBg(context, imageUri, new IconImageAware(imageView), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Log.d("CustomizedApkUtil", "onLoadingComplete: imageUri=" + imageUri + ", view=" + view);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }, 0, 0, R.drawable.default_icon, true);
    }

    /**
     * 弹窗：是否确定下载预置的游戏
     */
    public static void showCustomAppDialog(final Context context, String alias, ApkDownloader apkDownloader) {
        // With no preset package stored, no dialog is shown.
        final String customizedApk = PrefsHelper.getString(context, "firstStart", "customized_apk_pkg", "");
        if (TextUtils.isEmpty(customizedApk)) {
            return;
        }
        // The branch taken when Wi-Fi is not connected shows the new_no_wifi_ad_download text; the
        // other branch asks for confirmation with a title and cannot be cancelled by an outside
        // touch.
        if (!PhoneInfoUser.isWifiConnected(context)) {
            String content = context.getString(R.string.new_no_wifi_ad_download);
            String left = context.getString(R.string.custom_dialog_btn_cancel);
            String right = context.getString(R.string.go_on);
            Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder()
                    .setMessage(content)
                    .setLeftText(left).setRightText(right)
                    .setClickListener(new NoticeDialogUtil.DialogClickListener() {

                        @Override
                        public void onClickLeft(Dialog dialog) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // A download starts only when the alias given equals the preset
                            // package and that package is not installed. In any other case,
                            // confirming just closes the dialog. isCustomizedMode is set before
                            // downloadApk is called, and customApkConfirmed after it.
                            if (TextUtils.equals(customizedApk, alias)) {
                                if (!AppUtils.isAppInstalled(context, customizedApk)) {
                                    String customizedUrl = PrefsHelper.getString(context, "firstStart", "customized_apk_url", "");
                                    ApkDownloader.isCustomizedMode = true;
                                    apkDownloader.downloadApk(context, customizedUrl);
                                    customApkConfirmed = true;
                                }
                            }
                        }
                    }).show(context);
            // If show(context) left the dialog hidden, it is shown here and can be cancelled by an
            // outside touch.
            if (dialog != null && !dialog.isShowing()) {
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        } else {
            Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder().setTitle(context.getString(R.string.down_multi_title))
                    .setMessage(context.getString(R.string.uninstall)).setHideLeft(false)
                    .setLeftText(context.getString(R.string.dialog_cancel))
                    .setRightText(context.getString(R.string.dialog_sure))
                    .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // Same rule as the no-Wi-Fi branch: download only for the matching,
                            // uninstalled preset.
                            if (TextUtils.equals(customizedApk, alias)) {
                                if (!AppUtils.isAppInstalled(context, customizedApk)) {
                                    String customizedUrl = PrefsHelper.getString(context, "firstStart", "customized_apk_url", "");
                                    ApkDownloader.isCustomizedMode = true;
                                    apkDownloader.downloadApk(context, customizedUrl);
                                    customApkConfirmed = true;
                                }
                            }
                        }
                    }).show(context);
            // A dialog that show(context) already put on screen is dismissed and then shown again
            // below. The second show happens only when the context is an Activity that is not
            // finishing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (dialog != null && context instanceof Activity) {
                if(!((Activity)context).isFinishing()){
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        }
    }
}
