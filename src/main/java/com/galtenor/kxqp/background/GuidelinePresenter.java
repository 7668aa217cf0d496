/*
 * Decides whether a per-device guide dialog can be shown and, if it can, opens it with the
 * arguments the dialog needs. Each show entry point first finds a resource folder named after the
 * device model plus a suffix, then checks that a layout named notification_main exists, then asks
 * PhoneModel for the model's handler and for its AppInfo of one type: 2 for launch, 1 for
 * notification and 4 for relevance. Only when every check passes does it call showGuideline.
 * showGuideline packs the target package, activity, hint text and resource path into a Bundle and
 * shows a GifDialogFragment tagged with the model name. Every failed check returns false instead
 * of showing a partial dialog.
 */
package com.galtenor.kxqp.background;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.guideline.model.AppInfo;
import com.galtenor.kxqp.guideline.model.ModelUtils;
import com.galtenor.kxqp.guideline.model.PhoneModel;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;

import java.io.File;
import java.io.IOException;

public class GuidelinePresenter {

    /**
     * No separator is inserted between the path from getResPathFor and the fixed sub-path, and
     * callers append a folder name directly after the trailing slash.
     */
    public static String getResourceDir(Context context) {
        return VersionManager.getInstance().getResPathFor(context) + "game_res/3rd/res/";
    }

    /**
     * Shortcut that intercepts the back key and uses the detected model.
     */
    public static boolean showLaunchGuideline(FragmentActivity activity, boolean isShowByEngine) {
        return showLaunchGuideline(activity, isShowByEngine, true, null);
    }

    /**
     * Shortcut for the launch guide without the engine suffix, optionally for an explicit model.
     */
    public static boolean showLaunchGuideline(FragmentActivity activity, boolean interceptBackKey,
          String model) {
        return showLaunchGuideline(activity, false, interceptBackKey, model);
    }

    /**
     * A non-null model overrides the detected one only for the handler lookup and the dialog tag.
     * The folder name still comes from buildResourceName, which always reads the detected model.
     * Unlike the other guides, this one looks only on disk and never in assets, so isAsset is
     * passed as false.
     */
    public static boolean showLaunchGuideline(FragmentActivity activity,
          boolean isShowByEngine, boolean interceptBackKey, String model) {
        String currentModel = model == null ? ModelUtils.getCurrentModel(activity) : model;
        String name = buildResourceName(activity, "_launch", isShowByEngine);
        String dir = getResourceDir(activity) + name;
        File f = new File(dir);
        // The folder must exist and be a directory, so a plain file with that name is rejected.
        if (!f.exists() || !f.isDirectory()) {
            Log.e("ShowGuideline", f.getAbsolutePath() + " is not exists");
            return false;
        }

        // A missing notification_main layout stops every guide at this point.
        if (!isNotificationMainPresent(activity)) {
            return false;
        }

        boolean success = false;
        //获取当前机型
        PhoneModel model1 = PhoneModel.getModelHandler(currentModel);
        // An unknown model gives a null handler, and a model with no type 2 entry gives a null
        // AppInfo; either way success stays false.
        if (model1 != null) {
            AppInfo infoCharge = model1.getAppInfo(2);
            // Passes layout id 0 and no keyOfProp, and forwards interceptBackKey unchanged.
            if (infoCharge != null) {
                //弹框
                success = showGuideline(currentModel, f.getAbsolutePath(), infoCharge.getPackageName(),
                        infoCharge.getActivityName(), activity, 0, false, infoCharge.getHintText(activity), null, interceptBackKey);
            }
        }

        return success;
    }

    /**
     * Only checks that DeviceViewHelper finds a layout with this name; each caller checks
     * separately whether the per-model resources exist.
     */
    public static boolean isNotificationMainPresent(Context context) {
        //判断弹框布局是否存在
        boolean exist = DeviceViewHelper.getLayout(context, "notification_main") != null;
        if (!exist) {
            //只查看是否有弹框布局，是否有资源还需判断
            Log.v("ShowGuideline", "notification_main is not exist");
        }
        return exist;
    }

    /**
     * Builds the folder or asset name by lower-casing the detected model, turning each space into
     * an underscore, appending the suffix, and adding "_engine" when isShowByEngine is set.
     * Example: model "Abc 12", suffix "_notification" and engine true give
     * "abc_12_notification_engine". A null model becomes empty, which leaves only the suffix, such
     * as "_launch".
     */
    public static String buildResourceName(Context context, String suff,
          boolean isShowByEngine) {
        String currentModel = ModelUtils.getCurrentModel(context);
        currentModel = currentModel == null ? "" : currentModel;
        return isShowByEngine ?  currentModel.toLowerCase().replace(" ", "_").concat(suff)
                .concat("_engine") : currentModel.toLowerCase().replace(" ", "_").concat(suff);
    }

    /**
     * Same name, without the engine suffix.
     */
    public static String buildResourceName(Context context, String suff) {
        return buildResourceName(context, suff, false);
    }

    /**
     * On API 26 and above this returns false before any lookup. Resources are searched first in
     * the APK assets as a relative path, and only then as a file or folder under getResourceDir.
     * isAsset tells the dialog which of the two kinds of path it receives.
     */
    public static boolean showNotificationGuideline(FragmentActivity activity,
          boolean isShowByEngine) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return false;
        }

        String currentModel = ModelUtils.getCurrentModel(activity);
        Log.v("ShowGuideline", "showNotificationManager model:" + currentModel);

        if (!isNotificationMainPresent(activity)) {
            return false;
        }

        String path = buildResourceName(activity, "_notification", isShowByEngine);
        //判断资源文件是否存在
        try {
            // A null or empty listing means there is no asset folder with this name, so the path
            // switches to the absolute on-disk one.
            String[] files = activity.getAssets().list(path);
            boolean isAsset = files != null && files.length != 0;
            //资源文件存在再看机型是否存在并有对应应用存在
            boolean resIsExist = isAsset;
            //如果没有，使用额外文件
            if (!resIsExist) {
                path = getResourceDir(activity) + path;
                File f = new File(path);
                // exists() accepts a plain file as well as a folder here, unlike the launch check.
                resIsExist = f.exists();
            }
            if (!resIsExist) {
                Log.e("ShowGuideline", path + " is not exists");
                return false;
            }

            //获取当前机型
            PhoneModel model = PhoneModel.getModelHandler(currentModel);
            boolean success = false;
            if (model != null) {
                AppInfo infoNotification = model.getAppInfo(1);
                if (infoNotification != null) {
                    //弹框
                    success = showGuideline(currentModel, path, infoNotification.getPackageName(),
                            infoNotification.getActivityName(), activity, 0, isAsset, infoNotification.getHintText(activity));
                }
            }
            // Runs whenever resources were found, even when no handler or type 1 entry exists and
            // no dialog is shown. It is skipped on every early return and when an IOException is
            // thrown.
            BackgroundJudge.recordFirstStartDone(activity, isShowByEngine);
            return success;

        } catch (IOException e) {
            // An IOException from listing assets ends in false without recording the first start.
            Log.e("ShowGuideline", "e :" + e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Uses the same resource search as the notification guide, but with no API level gate, no
     * engine suffix, the type 4 entry and no first-start record. It catches every Exception, not
     * only IOException.
     */
    public static boolean showRelevanceGuideline(FragmentActivity activity) {
        String currentModel = ModelUtils.getCurrentModel(activity);
        Log.v("ShowGuideline", "showRelevanceManager model:" + currentModel);

        boolean exist = isNotificationMainPresent(activity);
        if (!exist) {
            return false;
        }

        String path = buildResourceName(activity, "_relevance");
        //判断资源文件是否存在
        try {
            String[] files = activity.getAssets().list(path);
            boolean isAsset = files != null && files.length != 0;
            //资源文件存在再看机型是否存在并有对应应用存在
            boolean resIsExist = isAsset;
            //如果没有，使用额外文件
            if (!resIsExist) {
                path = getResourceDir(activity) + path;
                File f = new File(path);
                resIsExist = f.exists();
            }
            if (!resIsExist) {
                Log.e("ShowGuideline", path + " is not exists");
                return false;
            }

            //获取当前机型
            PhoneModel model = PhoneModel.getModelHandler(currentModel);
            if (model != null) {
                AppInfo infoRelevance = model.getAppInfo(4);
                if (infoRelevance != null) {
                    //弹框
                    return showGuideline(currentModel, path, infoRelevance.getPackageName(),
                            infoRelevance.getActivityName(), activity, 0, isAsset, infoRelevance.getHintText(activity));
                }
            }

        } catch (Exception e) {
            Log.e("ShowGuideline", "e :" + e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Shortcut with no keyOfProp.
     */
    public static boolean showGuideline(String tag, String girParentPath, String packageName,
          String activityName, FragmentActivity activity, int layoutResId, boolean isAsset, String text) {
        return showGuideline(tag, girParentPath, packageName, activityName, activity, layoutResId, isAsset, text, null);
    }

    /**
     * Shortcut that intercepts the back key.
     */
    public static boolean showGuideline(String tag, String girParentPath, String packageName,
        String activityName, FragmentActivity activity, int layoutResId, boolean isAsset, String text, String keyOfProp) {
        return showGuideline(tag, girParentPath, packageName, activityName, activity, layoutResId, isAsset, text, keyOfProp, true);
    }

    /**
     * tag is also the FragmentManager tag. If a fragment with that tag is already present, no
     * second dialog is shown, yet the method still returns true. True therefore means a dialog
     * with that tag was already present or has just been shown.
     */
    public static boolean showGuideline(String tag, String girParentPath, String packageName,
        String activityName, FragmentActivity activity, int layoutResId, boolean isAsset, String text, String keyOfProp, boolean interceptBackKey) {

        GifDialogFragment fragment = new GifDialogFragment();
        Bundle bundle = new Bundle();
        // 设置样式
        bundle.putInt("layoutName", layoutResId);
        bundle.putString("packageName", packageName);
        bundle.putString("activityName", activityName);
        // jumpAction is always empty here.
        bundle.putString("jumpAction", "");
        bundle.putString("girParentPath", girParentPath);
        bundle.putBoolean("is_asset", isAsset);
        // The hint is indented with two ideographic spaces (U+3000).
        bundle.putString("tx_message", "\u3000\u3000" + text);

        bundle.putString("keyOfProp", keyOfProp);

        bundle.putBoolean("interceptBackKey", interceptBackKey);
        Log.d("ShowGuideline", "interceptBackKey = " + interceptBackKey);

        // The arguments are attached before show so the fragment has them when it is created.
        fragment.setArguments(bundle);

        try {
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm.findFragmentByTag(tag) == null) {
                fragment.show(fm, tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ShowGuideline", "e:" + e.getLocalizedMessage());
            // Any exception from the lookup or from show, such as the one thrown once the activity
            // state has been saved, makes the method return false.
            return false;
        }
        return true;
    }

}
