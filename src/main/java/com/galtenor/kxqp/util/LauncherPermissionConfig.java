/*
 * Maps the current device's brand and model to launcher shortcut-permission details and sorts
 * devices into numbered groups. getPermissionInfo looks up a package and activity pair in an
 * embedded JSON text and returns it in a LabelBean. The JSON is keyed by brand_model, or by the
 * bare brand as a fallback. isActivityExists checks whether such a package and activity pair
 * resolves through the PackageManager. getPermissionType compares a normalized brand_model string
 * against two fixed arrays. The methods share no mutable state; the JSON and arrays are only read.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.bean.LabelBean;
import com.galtenor.kxqp.info.PhoneInfoUser;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherPermissionConfig {
    /**
     * Entries are compared with the string getPermissionType builds, which is lowercased and has
     * no spaces, so entries must be written in that form.
     */
    public static final String[] zeroTypeModels = {"vivo_vivox5max+", "oppo_a31c"};
    /**
     * Models here get type 1, but only if they are absent from zeroTypeModels, because that list
     * is checked first.
     */
    public static final String[] oneTypeModels = {"vivo_vivox3f","oppo_oppor7","oppo_oppor9","smartisan_od103"};

    /**
     * Each supported device has two keys, prefix_permissionPkgName and prefix_permissionActivity.
     * The prefix is either a brand_model pair or a bare brand used as the fallback.
     */
    private static String permissionConfigJson = "{\n"
            + "    \"oppo_oppor11_permissionActivity\": \"com.oppo.launcher.shortcut.ShortcutSettingsActivity\",\n"
            + "    \"oppo_oppor11_permissionPkgName\": \"com.oppo.launcher\",\n"
            + "    \"vivo_vivox7_permissionActivity\": \"com.bbk.launcher2.installshortcut.PurviewActivity\",\n"
            + "    \"vivo_vivox7_permissionPkgName\": \"com.bbk.launcher2\",\n"
            + "    \"vivo_vivox9s_permissionActivity\": \"com.bbk.launcher2.installshortcut.PurviewActivity\",\n"
            + "    \"vivo_vivox9s_permissionPkgName\": \"com.bbk.launcher2\",\n"
            + "    \"vivo_vivox9_permissionActivity\": \"com.bbk.launcher2.installshortcut.PurviewActivity\",\n"
            + "    \"vivo_vivox9_permissionPkgName\": \"com.bbk.launcher2\",\n"
            + "    \"vivo_vivoy51a_permissionActivity\": \"com.bbk.launcher2.installshortcut.PurviewActivity\",\n"
            + "    \"vivo_vivoy51a_permissionPkgName\": \"com.bbk.launcher2\",\n"
            + "    \"vivo_vivox21a_permissionActivity\": \"com.bbk.launcher2.installshortcut.PurviewActivity\",\n"
            + "    \"vivo_vivox21a_permissionPkgName\": \"com.bbk.launcher2\",\n"
            + "    \"oppo_permissionActivity\": \"com.oppo.launcher.shortcut.ShortcutSettingsActivity\",\n"
            + "    \"oppo_permissionPkgName\": \"com.oppo.launcher\"\n" + "}";

    private static String pkgNameKeySuffix = "permissionPkgName";

    private static String activityKeySuffix = "permissionActivity";


    /**
     * brandModel is matched against the package keys in the JSON text. If nothing matches, the lowercase
     * brand is used instead, for example "oppo" for an unlisted oppo model. Keys are brandModel +
     * "_" + suffix. A loose substring match can give a LabelBean with empty package and activity
     * fields, but the title is always set.
     */
    public static LabelBean getPermissionInfo(String brandModel) {
        if(TextUtils.isEmpty(brandModel)) return null;
        // The quotes and suffix make this an exact key test. For example, "a_b" matches only a key
        // written as "a_b_permissionPkgName", not a longer model that starts with "a_b".
        if(!permissionConfigJson.contains("\"" + brandModel + "_" + pkgNameKeySuffix + "\"")){
            brandModel = PhoneInfoUser.getBrand().toLowerCase();
            if(!permissionConfigJson.contains(brandModel)) return null;
        }

        try {
            // The JSON is parsed again on every call. optString returns an empty string for a
            // missing key, and the checks below then leave that bean field unset.
            JSONObject jsonObject = new JSONObject(permissionConfigJson);
            String pkgName = jsonObject.optString(brandModel + "_" + pkgNameKeySuffix);
            String activity = jsonObject.optString(brandModel + "_" + activityKeySuffix);

            LabelBean labelBean = new LabelBean();
            if (!TextUtils.isEmpty(pkgName)) {
                labelBean.setSubtitle(pkgName);
            }
            if (!TextUtils.isEmpty(activity)) labelBean.setHint(activity);
            // The title holds the key prefix actually used, so a caller can tell whether the brand
            // fallback replaced the given brandModel.
            labelBean.setTitle(brandModel);
            return labelBean;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    //判断android中的activity是否存在

    public static boolean isActivityExists(Context context, String pkgName, String activityName) {

        // resolveActivityInfo returns null when no installed activity matches the explicit package
        // and class name, giving false. Any exception during resolution also gives false instead
        // of propagating.
        Context applicationContext = context.getApplicationContext();
        PackageManager packageManager = applicationContext.getPackageManager();
        boolean result = true;
        try {
            Intent intent = new Intent();
            intent.setClassName(pkgName, activityName);
            ActivityInfo activityInfo = intent.resolveActivityInfo(packageManager, intent.getFlags());
            if (activityInfo == null) {
                result = false;
            } else {
                Log.v("PhoneUtil", "isExitstActivityInPkg:exist " + activityName);
            }
        } catch (Exception e) {
            result = false;
            Log.e("PhoneUtil","exception = "+e.getMessage());
        }
        return result;
    }

    /**
     *
     * @return 0 ,1 ,其它
     */
    public static int getPermissionType() {
        List acrZeroTypeList = Arrays.asList(zeroTypeModels);
        List acrOneTypeList = Arrays.asList(oneTypeModels);
        GameUtil.getInstance();
        // Brand and model are joined with an underscore, then trimmed, lowercased and stripped of
        // spaces. For example, brand "Foo" and model "Bar X1" become "foo_barx1".
        String model = PhoneInfoUser.getBrand() + "_" + PhoneInfoUser.getModel();
        String phoneModel = model.toString().trim().toLowerCase().replace(" ", "");

        // Returns 0 for a device in the first array, 1 for one in the second, and -1 for any other
        // device.
        return acrZeroTypeList.contains(phoneModel) ? 0 : acrOneTypeList.contains(phoneModel) ? 1 : -1;

    }
}
