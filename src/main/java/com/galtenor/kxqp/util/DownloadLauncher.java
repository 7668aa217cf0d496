/*
 * Sends the user to a download for a package by one of three routes, picked by the "downloadmode"
 * value in the "control" preferences. "1" tries a market app, then any browser, then the in-app
 * web view; "2" tries the browser before the market; any other value goes straight to the web
 * view. The market route first tries stores chosen by sub-channel id, then offers a chooser
 * limited to a known list of store packages that handle the market URI. The browser and web-view
 * routes use a built promotion URL when no download URL is given.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.ui.AliWebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class DownloadLauncher {
    public static void startDownload(Context context, String packageName, String downloadUrl) {
        // From Honeycomb on, MODE_MULTI_PROCESS makes the prefs re-read values written by other
        // processes. Older releases get MODE_PRIVATE.
        int mode = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE
                : Context.MODE_MULTI_PROCESS;
        SharedPreferences sp = context.getSharedPreferences("control", mode);
        String downloadMode = sp.getString("downloadmode", "");
        // A missing value reads as empty and takes the web-view branch.
        if (downloadMode.equals("1")) {
            boolean success = tryOpenMarket(context, packageName);
            if (success) {
                return;
            }

            success = tryOpenBrowser(context, packageName, downloadUrl);
            if (success) {
                return;
            }

            // The web view is the last fallback in every branch and reports no failure.
            openInWebView(context, packageName, downloadUrl);
        } else if (downloadMode.equals("2")) {
            boolean success;
            success = tryOpenBrowser(context, packageName, downloadUrl);
            if (success) {
                return;
            }

            success = tryOpenMarket(context, packageName);
            if (success) {
                return;
            }

            openInWebView(context, packageName, downloadUrl);
        } else {
            openInWebView(context, packageName, downloadUrl);
        }
    }

    private static boolean tryOpenMarket(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Uri uri = Uri.parse("market://details?id=" + packageName);
        int subChannelId = GameUtil.getInstance().getSubChannelId();

        // 按channel id定向
        List<String> targetMarketPackageName = new ArrayList<String>();
        // Sub-channel ids map to one or more preferred store packages. An unlisted id leaves the
        // list empty and skips to the general search; id 13, for example, gives three candidates
        // tried in order.
        switch (subChannelId) {
            case 3:
                targetMarketPackageName.add( "com.tencent.android.qqdownloader");
                break;
            case 8:
                targetMarketPackageName.add( "com.huawei.appmarket");
                break;
            case 22:
                targetMarketPackageName.add("com.qihoo.appstore");
                break;
            case 13:
                targetMarketPackageName.add( "com.wandoujia.phoenix2");
                targetMarketPackageName.add( "com.pp.assistant");
                targetMarketPackageName.add( "com.uc.appstore");
                break;
            case 21:
                targetMarketPackageName.add("com.baidu.appsearch");
                targetMarketPackageName.add( "com.dragon.android.pandaspace");
                targetMarketPackageName.add( "com.hiapk.marketpho");
                break;
            case 24:
                targetMarketPackageName.add( "com.oppo.market");
                break;
            case 27:
                targetMarketPackageName.add( "com.xiaomi.market");
                break;
            case 52:
                targetMarketPackageName.add( "com.bbk.appstore");
                break;
            case 15:
                targetMarketPackageName.add( "com.sec.android.app.samsungapps");
                break;
            case 53:
                targetMarketPackageName.add( "cn.goapk.market");
                break;
            case 26:
                targetMarketPackageName.add( "com.lenovo.leos.appstore");
                break;
            case 25:
                targetMarketPackageName.add( "com.meizu.mstore");
                break;
        }

        for (int i = 0; i < targetMarketPackageName.size(); ++i) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(targetMarketPackageName.get(i));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Each target starts only if it resolves the market URI. The first one that resolves
            // wins and ends the method.
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            if (list != null && list.size() > 0) {
                context.startActivity(intent);
                return true;
            }
        }

        // Stores the chooser may offer. Packages that resolve the URI but are not in this list are
        // left out.
        List<String> marketPackageNames = new ArrayList<String>();
        // 腾讯应用宝
        marketPackageNames.add("com.tencent.android.qqdownloader");
        // 百度手机助手
        marketPackageNames.add("com.baidu.appsearch");
        // 91手机助手
        marketPackageNames.add("com.dragon.android.pandaspace");
        marketPackageNames.add("com.hiapk.marketpho");
        // 豌豆荚
        marketPackageNames.add("com.wandoujia.phoenix2");
        // pp助手
        marketPackageNames.add("com.pp.assistant");
        marketPackageNames.add("com.UCMobile");
        // UC应用商店
        marketPackageNames.add("com.uc.appstore");
        marketPackageNames.add("com.qihoo.appstore");
        marketPackageNames.add("cn.goapk.market");
        // 搜狗应用商城
        marketPackageNames.add("com.sogou.appmall");
        // 小米应用商店
        marketPackageNames.add("com.xiaomi.market");
        // 华为应用商店
        marketPackageNames.add("com.huawei.appmarket");
        // VIVO官方应用商店
        marketPackageNames.add("com.bbk.appstore");
        // OPPO应用中心
        marketPackageNames.add("com.oppo.market");
        // Mstore(魅族应用商店)
        marketPackageNames.add("com.meizu.mstore");
        // 联想应用商店
        marketPackageNames.add("com.lenovo.leos.appstore");
        // 木蚂蚁安卓市场
        marketPackageNames.add("com.mumayi.market.ui");
        marketPackageNames.add("com.mappn.gfan");
        // 乐视应用商店
        marketPackageNames.add("com.letv.app.appstore");
        marketPackageNames.add("com.eoemobile.netmarket");
        marketPackageNames.add("com.liqucn.android");
        // 联通应用商店
        marketPackageNames.add("com.infinit.wostore.ui");
        // 移动MM
        marketPackageNames.add("com.aspire.mm");
        marketPackageNames.add("com.pc6.wangxia");

        marketPackageNames.add("com.pravesh.yourwebapp");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> resolveList = pm.queryIntentActivities(intent, 0);
        // With no handler for the market URI the method returns false, so the caller moves to the
        // next route.
        if (resolveList == null || resolveList.size() <= 0)
            return false;

        List<Intent> intents = new ArrayList<Intent>();
        for (ResolveInfo resolveInfo : resolveList) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            String marketPackageName = activityInfo.packageName;
            if (marketPackageNames.contains(marketPackageName)) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                marketIntent.setPackage(marketPackageName);
                intents.add(marketIntent);
            }
        }

        if (intents.isEmpty())
            return false;

        // The first match becomes the chooser's main target and the rest are extra initial
        // intents. For example, three matching stores give one main target plus two extras.
        Intent chooser = Intent.createChooser(intents.remove(0), "");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
        context.startActivity(chooser);

        return true;
    }

    private static boolean tryOpenBrowser(Context context, String packageName,
            String downloadUrl) {
        // An empty or null URL falls back to the promotion URL for the package.
        downloadUrl = TextUtils.isEmpty(downloadUrl) ? buildPromotionUrl(packageName) : downloadUrl;

        Uri uri = Uri.parse(downloadUrl);
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        // Starts only when some activity resolves the plain VIEW intent. Otherwise it returns
        // false so the caller tries the next route.
        if (list != null && list.size() > 0) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    private static void openInWebView(Context context, String packageName, String downloadUrl) {
        downloadUrl = TextUtils.isEmpty(downloadUrl) ? buildPromotionUrl(packageName) : downloadUrl;

        // Opens the in-app web view with the URL plus extras marking an apk for the app's own
        // browser. Nothing checks whether the activity resolves.
        Intent intent = new Intent(context, AliWebViewActivity.class);
        intent.putExtra("click_url", downloadUrl);
        intent.putExtra("type", "apk");
        intent.putExtra("browserType", "self");
        context.startActivity(intent);
    }

    private static String buildPromotionUrl(String packageName) {
        // Appends the package name as the last query parameter, so the result is never empty.
        String url = "http://download.example/promotion?chid=10020&subchid=1&tpkg=" + packageName;
        url.replaceAll("&amp;", "&");
        return url;
    }
}
