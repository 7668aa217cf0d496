/*
 * Maps a lowercase model name or a manufacturer to singleton handlers that describe settings
 * activities, one AppInfo per numeric type, and asks the PackageManager which of those activities
 * exist on the device. Detection runs from isAnyAppInstalled: the current model's handler is tried
 * first, then the manufacturer's other handlers. The first activity that resolves causes its model
 * and manufacturer to be stored in the "phone_info" preferences. getSavedModelInfo reads that
 * record and, when it is empty, runs detection once per process, guarded by the static
 * fallbackTried flag.
 */
package com.galtenor.kxqp.guideline.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Description 各机型 有尝试性帮玩家点击到 引导页 的权限页面的 调用方
 */

public abstract class PhoneModel {

    /**
     * Returns the activity for one requirement type, or null when the model has none; callers skip
     * null results.
     */
    public abstract AppInfo getAppInfo(int requireType);

    /**
     * The returned name must equal a key accepted by getModelHandler, because
     * getAppInfosByManufacturer looks each handler up again by this name and drops it when the
     * lookup fails.
     */
    public abstract String getModelName();

    public abstract String getManufacturerName();

    /**
     * Resolves an explicit component intent against the PackageManager; a null ActivityInfo means
     * no such activity is installed, and any exception during resolution is also reported as
     * false.
     */
    public static boolean isActivityInPackage(Context context, String pkgNameStr, String className) {
        PackageManager mPm = context.getApplicationContext().getPackageManager();
        try {
            Intent intent = new Intent();
            intent.setClassName(pkgNameStr, className);
            ActivityInfo activityInfo = intent.resolveActivityInfo(mPm, intent.getFlags());
            if (activityInfo == null) {
                return false;
            }
            Log.v("Phone","isExitstActivityInPkg:exist " + className);
            return true;
        } catch (Exception e) {
            Log.e("Phone","isExitstActivityInPkg: e:" + (e == null ? "":e.getLocalizedMessage()));
            return false;
        }
    }

    /**
     * Matches exact lowercase strings only, so callers normalize first; unknown or null input
     * returns null. The "vivo x6a" key is split further by Build.MODEL, e.g. a device reporting
     * "VIVO X9S" gets the X21a variant handler.
     */
    public static PhoneModel getModelHandler(String model) {
        PhoneModel result = null;
        if ("oppo r7".equals(model)) {
            result = OppoR7Model.getInstance();
        } else if ("oppo r9".equals(model)) {
            result = OppoR9Model.getInstance();
        } else if ("pacm00".equals(model)) {
            result = OppoPacm00Model.getInstance();
        } else if ("redmi note 3".equals(model)) {
            result = XiaomiRedmiNote3Model.getInstance();
        } else if ("mi 4lte".equals(model)) {
            result = XiaomiRomPermission.getInstance();
        } else if ("hi6250".equals(model)) {
            result = HuaweiHi6250Model.getInstance();
        } else if ("vtr-al00".equals(model) || "ane-al00".equals(model)) {
            result = HuaweiRomPermission.getInstance();
        } else if ("vivo x6a".equals(model)) {
            if ("vivo x9s".equalsIgnoreCase(Build.MODEL)) {
                result = VivoX21aVariantModel.getInstance();
            } else {
                result = VivoX6aModel.getInstance();
            }
        } else if ("m1 metal".equals(model)) {
            result = MeizuM1MetalModel.getInstance();
        } else if ("mx5".equals(model)) {
            result = MeizuMx5Model.getInstance();
        } else if ("vivo x21a".equals(model)) {
            result = VivoX21aModel.getInstance();
        } else if ("gionee s10c".equals(model)) {
            result = GioneeS10cModel.getInstance();
        } else if ("zuk z2131".equals(model)) {
            result = ZukRomPermission.getInstance();
        }
        return result;
    }

    /**
     * Returns null when no handler matches, an empty map when types is null or empty, and
     * otherwise only the types for which the handler has an AppInfo.
     */
    public static Map<Integer, AppInfo> getAppInfosByModel(String model, ArrayList<Integer> types) {
        PhoneModel handler = getModelHandler(model);
        if (handler != null) {
            Map<Integer, AppInfo> result = new HashMap<>(3);
            if (types != null && !types.isEmpty()) {
                for (int type : types) {
                    AppInfo info = handler.getAppInfo(type);
                    if (info != null) {
                        result.put(type, info);
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Never returns null; an unrecognized or differently cased manufacturer yields an empty list.
     */
    public static ArrayList<PhoneModel> getModelsByManufacturer(String manufacturer) {
        ArrayList<PhoneModel> models = new ArrayList<>(1);
        if ("huawei".equals(manufacturer)) {
            models.add(HuaweiRomPermission.getInstance());
            models.add(HuaweiHi6250Model.getInstance());
        } else if ("vivo".equals(manufacturer)) {
            models.add(VivoX6aModel.getInstance());
            models.add(VivoX21aModel.getInstance());
        } else if ("oppo".equals(manufacturer)) {
            models.add(OppoR7Model.getInstance());
            models.add(OppoR9Model.getInstance());
            models.add(OppoPacm00Model.getInstance());
        } else if ("xiaomi".equals(manufacturer)) {
            models.add(XiaomiRedmiNote3Model.getInstance());
            models.add(XiaomiRomPermission.getInstance());
        } else if ("meizu".equals(manufacturer)) {
            models.add(MeizuM1MetalModel.getInstance());
            models.add(MeizuMx5Model.getInstance());
        } else if ("gionee".equals(manufacturer)) {
            models.add(GioneeS10cModel.getInstance());
        } else if ("zuk".equals(manufacturer)) {
            models.add(ZukRomPermission.getInstance());
        }
        return models;
    }

    public static Map<String, Map<Integer, AppInfo>> getAppInfosByManufacturer(String manufacturer, ArrayList<Integer> types) {
        ArrayList<PhoneModel> models = getModelsByManufacturer(manufacturer);
        if (models != null && !models.isEmpty()) {
            Map<String, Map<Integer, AppInfo>> result = new LinkedHashMap<>(1);

            //如果有当前机型
            PhoneModel currentModel = getModelHandler(ModelUtils.getNormalizedModel());
            // The device's own handler is moved or inserted at index 0, even when it belongs to
            // another manufacturer, and the LinkedHashMap keeps that order so it is probed first;
            // contains and remove rely on equals between handler instances.
            if (currentModel != null) {
                //如果包含在列表中，删除
                if (models.contains(currentModel)) {
                    models.remove(currentModel);
                }
                //再插入到列表最前面
                models.add(0, currentModel);
            }

            for (PhoneModel model : models) {
                String modelName = model.getModelName();
                Map<Integer, AppInfo> infos = getAppInfosByModel(modelName, types);
                // A model whose name finds no handler, or whose handler has no AppInfo for any
                // requested type, is left out of the result.
                if (infos != null && !infos.isEmpty()) {
                    result.put(modelName, infos);
                    continue;
                }
                Log.v("Phone", "getAppInfoByType_Manufacturer: null");
            }
            return result;
        }
        return null;
    }

    public static boolean isCurrentModelAppInstalled(Context context) {
        // The model may be a previously saved name rather than the device's own, so a handler
        // detected earlier is reused.
        String model = ModelUtils.getCurrentModel(context);

        ArrayList<Integer> types = new ArrayList<>(2);
        types.add(1);
        types.add(2);
        types.add(3);
        types.add(4);

        PhoneModel phoneModel = getModelHandler(model);
        Map<Integer, AppInfo> appInfos = getAppInfosByModel(model, types);
        // Without a handler appInfos is null as well, so the result is false.
        return phoneModel != null && isModelAppInstalled(context,
                phoneModel.getManufacturerName(), phoneModel.getModelName(), appInfos);
    }

    /**
     * A positive result also persists the matching model and manufacturer through
     * isModelAppInstalled, which later calls to getCurrentModel read back.
     */
    public static boolean isAnyAppInstalled(Context context) {
        //如果当前机型有，返回true
        if (isCurrentModelAppInstalled(context)) {
            return true;
        }

        String manufacturer = ManufacturerInfo.getManufacturer(context);
        ArrayList<Integer> types = new ArrayList<>(2);
        types.add(1);
        types.add(2);
        types.add(3);
        types.add(4);

        Map<String, Map<Integer, AppInfo>> infos = getAppInfosByManufacturer(manufacturer, types);
        if (infos == null || infos.isEmpty()) {
            return false;
        }

        for (Map.Entry<String, Map<Integer, AppInfo>> entry : infos.entrySet()) {
            String model = entry.getKey();
            Map<Integer, AppInfo> appInfos = entry.getValue();
            // Passes the manufacturer string as given, so the saved record holds the value from
            // ManufacturerInfo even for a front-inserted handler of another manufacturer.
            boolean installed = isModelAppInstalled(context, manufacturer, model, appInfos);
            if (installed) {
                return true;
            }
        }
        return false;
    }

    private static boolean isModelAppInstalled(Context context, String manufacturer, String model, Map<Integer, AppInfo> appInfos) {
        if (appInfos == null || appInfos.isEmpty()) {
            return false;
        }

        Set<Map.Entry<Integer, AppInfo>> entries = appInfos.entrySet();
        // Stops at the first entry whose activity resolves; HashMap order is unspecified, so which
        // type triggers the save can vary, though the saved model is the same.
        for (Map.Entry<Integer, AppInfo> entry : entries) {
            AppInfo info = entry.getValue();
            String packageName = info.getPackageName();
            String activityName = info.getActivityName();

            boolean exist = isActivityInPackage(context, packageName, activityName);
            if (!exist) {
                Log.v("Phone", "isExitAppInManufacturer: no " + model);
            } else {
                Log.v("Phone", "isExitAppInManufacturer: model:" + model + " manufacturer:" + manufacturer);
                saveModelInfo(context, model, manufacturer);
                return true;
            }
        }
        return false;
    }

    public static void saveModelInfo(Context context, String model, String manufacturer) {
        SharedPreferences sp = context.getSharedPreferences("phone_info", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate getSavedModelInfo already sees the values.
        sp.edit().putString("model", model).putString("manufacturer", manufacturer).apply();
    }

    /**
     * Set before detection starts, so a nested call during that detection returns nulls instead of
     * recursing; it is static and never reset, so the fallback runs at most once per process even
     * when nothing is found.
     */
    static boolean fallbackTried = false;

    public static String[] getSavedModelInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("phone_info", Context.MODE_PRIVATE);
        String model = sp.getString("model", null);
        String manufacturer = sp.getString("manufacturer", null);
        // Only when both keys are absent, e.g. first call with empty preferences: the flag is set,
        // detection may save a model, and the re-read returns it, or {null, null} when nothing was
        // found.
        if (model == null && manufacturer == null && !fallbackTried) {
            fallbackTried = true;
            isAnyAppInstalled(context);
            return PhoneModel.getSavedModelInfo(context);
        }
        return new String[]{model, manufacturer};
    }

}
