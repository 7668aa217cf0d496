/*
 * Prepares share intents for a promotional message and launches them directly in specific
 * third-party share activities. prepareShareIntents must run first. It builds an image template
 * and a text template, then queries the activities that accept image sends. It stores the selected
 * ones in activityInfoMap, keyed by their short class name with a leading dot. launchShareActivity
 * looks a short name up in that map, copies the matching template, points it at the resolved
 * component and starts it. Both methods work on state held by the singleton, so the latest prepare
 * call determines what launches.
 */
package com.galtenor.kxqp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareHelper {
    private static ShareHelper instance;

    private static final String[] thirdPartyPackages = new String[]{"com.tencent.mm", "com.tencent.mobileqq", "com.facebook.katana", "com.whatsapp"};
    private static final String[] shareActivityNames = new String[]{"com.galtenor.kxqp.ui.ShareWXActivity",
            "com.galtenor.kxqp.ui.ShareQQActivity", "com.galtenor.kxqp.ui.ShareFBActivity",
            "com.galtenor.kxqp.ui.ShareWhatsActivity"};

    private ShareHelper() {

    }

    /**
     * Lazily creates the single instance; the class lock is taken only while the field is still
     * null.
     */
    public static ShareHelper getInstance() {
        if (instance == null) {
            synchronized (ShareHelper.class) {
                if (instance == null) {
                    instance = new ShareHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Templates filled by prepareShareIntents. Launches copy them, so the templates themselves are
     * not modified by a launch.
     */
    private Intent imageShareIntent;
    private Intent textShareIntent;

    /**
     * Maps a dot-prefixed short activity class name to its ResolveInfo. It is null until
     * prepareShareIntents reaches the query, and it is rebuilt on each successful query.
     */
    private Map<String,ResolveInfo> activityInfoMap;

    public void prepareShareIntents(Context context) {
        try {
            Intent img = new Intent(Intent.ACTION_SEND);
            img.setType("image/*");
            String shareUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.galtenor.dualaid";
            Log.d("ShareToThirdApp", "shareUrl = " + shareUrl);
            //微信分享运营文案
            String messageOL = "\u3010\u53cc\u5f00\u52a9\u624b\u30111\u5143\u7279\u4ef7\u5f00\u4f1a\u5458, \u6700\u540e\u4e00\u6ce2\u6298\u6263\u5217\u961f\u6765\u88ad __ \u3010\u4e0b\u8f7d\u94fe\u63a5\u3011\uff1a"
                    + shareUrl;
            // EXTRA_TEXT is removed, so the image template carries the message only in the custom
            // "Kdescription" extra; the text template adds it back.
            img.removeExtra(Intent.EXTRA_TEXT);
            img.putExtra("self_pkg", context.getPackageName());
            img.putExtra("Kdescription", messageOL);
            // Both templates start in a new task and grant read access to any attached URI. The
            // text template later replaces these flags wholesale with its own fixed value.
            img.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            int type = img.getIntExtra("type", -1);
            ComponentName componentName = img.getComponent();
            if (componentName != null) {
                img.setComponent(null);
            }
            imageShareIntent = new Intent(img);

            // Starts from img, so it inherits the custom extras, then switches the type to plain
            // text and puts the message in EXTRA_TEXT.
            Intent text = new Intent(img);
            text.setType("text/plain");
            text.putExtra(Intent.EXTRA_TEXT, messageOL);
            text.removeExtra(Intent.EXTRA_STREAM);
            text.setComponent(null);
            text.setFlags(453509121);
            textShareIntent = text;

            // The query uses only the action and MIME type, without extras or flags. MATCH_ALL
            // asks the package manager not to filter the returned activities.
            Intent queryLocal = new Intent(img.getAction());
            queryLocal.setType(img.getType());
            List<List<ResolveInfo>> shareThirdApp = new ArrayList<>();
            List<ResolveInfo> infoLocal = context.getPackageManager().queryIntentActivities(queryLocal, PackageManager.MATCH_ALL);
            Log.d("ShareToThirdApp", "infoLocal = " + infoLocal);
            if (infoLocal != null) {
                List<ResolveInfo> shareWx = new ArrayList<>();
                // Only two kinds of activity are kept: one package's activity ending in
                // ".ShareImgUI" is put at the front of the list, and another package's
                // ".JumpActivity" at the end. Every other match is ignored.
                for (ResolveInfo resolveInfo : infoLocal) {
                    if (resolveInfo != null
                            && "com.tencent.mm".equals(resolveInfo.activityInfo.packageName)
                            && resolveInfo.activityInfo.name != null &&
                            resolveInfo.activityInfo.name.endsWith(".ShareImgUI")) {
                        ComponentName componentName1 = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                        Log.d("ShareToThirdApp", "componentName = " + componentName1);
                        shareWx.add(0, resolveInfo);
                    } else if (resolveInfo != null
                            && "com.tencent.mobileqq".equals(resolveInfo.activityInfo.packageName)
                            && resolveInfo.activityInfo.name != null
                            && resolveInfo.activityInfo.name.endsWith(".JumpActivity")) {
                        shareWx.add(resolveInfo);
                    }
                }
                // With no match, shareThirdApp stays empty and the map below is created empty, so
                // every later launch returns false.
                if (shareWx.size() > 0) {
                    shareThirdApp.add(shareWx);
                }

                activityInfoMap = new HashMap<>();
                int size = shareThirdApp.size();
                Log.d("ShareToThirdApp", "size: " + size);
                for (int i = 0; i < size; i++) {
                    List<ResolveInfo> resolveInfoList = shareThirdApp.get(i);
                    if (resolveInfoList == null) {
                        continue;
                    }
                    for (ResolveInfo resolveInfo : resolveInfoList) {
                        String name = resolveInfo.activityInfo.name;
                        Log.d("ShareToThirdApp", "name = " + name);
                        if (name == null) {
                            continue;
                        }
                        // Keeps the last dot-separated segment as the key: "x.y.ShareImgUI"
                        // becomes ".ShareImgUI". Two activities with the same last segment share a
                        // key, and the later one replaces the earlier.
                        String[] split = name.split("\\.");
                        name = split[split.length - 1];
                        Log.d("ShareToThirdApp", "split name = " + name);
                        activityInfoMap.put("." + name, resolveInfo);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged. The map keeps whatever was filled so far, or its previous
            // value if the failure came before the query.
            e.printStackTrace();
        }
    }

    /**
     * Returns false when prepareShareIntents has not built a non-empty map or the name is not a
     * key in it; otherwise it starts the activity and returns true. The name must include the
     * leading dot, for example ".JumpActivity".
     */
    public boolean launchShareActivity(Context context, String shareActivityName) {
        if (activityInfoMap == null || activityInfoMap.size() == 0) {
            return false;
        }
        ResolveInfo resolveInfo = activityInfoMap.get(shareActivityName);
        if (resolveInfo == null) {
            return false;
        }
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        if (activityInfo == null) {
            return false;
        }
        String name = activityInfo.name;
        // The package comes from the activity's application info and the class from the activity
        // itself, forming an explicit component.
        String packageName = activityInfo.applicationInfo.packageName;
        ComponentName componentName = new ComponentName(packageName, name);
        Log.d("ShareToThirdApp", "launchActivity: " + packageName + ", " + name);
        Intent intent;
        // ".ShareToTimeLineUI" selects the image template; any other key gets the text template.
        if (shareActivityName.equals(".ShareToTimeLineUI")) {
            intent = new Intent(imageShareIntent);
        } else {
            intent = new Intent(textShareIntent);
        }
        intent.setComponent(componentName);
        context.startActivity(intent);
        return true;
    }
}
