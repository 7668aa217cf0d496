/*
 * Turns app-ranking JSON entries into RankingItem beans and offers static helpers for installing,
 * launching, version checks and icon caching. parseList walks a JSON array and hands each object
 * to fromJson, which can drop apps that are already installed and builds a GaltenorAppInfo that
 * then holds status, progress, size and icon path for the item's getters and setters. fromJson
 * sets status 5 when the installed version code equals the entry's "ver", and getStatusText maps
 * that status to the "state_open" label. toString writes the source JSON plus the request fields,
 * which parseRequest reads back, so an item can be passed around as a string and rebuilt.
 */
package com.galtenor.kxqp.yingyongbao.bean;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.galtenor.app.BaseBean;
import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.InitialData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排行榜项
 */
public class RankingItem extends BaseBean {
    /**
     * Always set to an empty string by fromJson; nothing else here assigns it.
     */
    public String category;

    /**
     * Filled only by parseRequest from "requestVer" and written back by toString, as are
     * requestCmd and reportInterfaceName.
     */
    public String requestVer;

    public String requestCmd;

    /**
     * Comes from the "genereteTime" key, or the current time in milliseconds when that key is
     * absent.
     */
    public long generateTime;

    public String reportInterfaceName;

    /**
     * Created in fromJson; the status, progress, size, name, package and icon accessors below all
     * call into it, so they throw until fromJson has run.
     */
    public GaltenorAppInfo appInfo;

    public int displayMode = 1;

    private int version;

    private String totalDownloads;
    private String tagline;
    public double star;
    public String remark = "";
    private int online = 0;

    /**
     * Overwritten from "isReport" (default true) in parseRequest and written back under that key
     * by toString.
     */
    public boolean reportEnabled = true;

    public RankingItem() {
    }

    /**
     * Delegates to parseRequest, so it returns null when the string is not a valid JSON object.
     */
    @Override
    public BaseBean parse(Context context, String json) {
        return parseRequest(context, json);
    }

    /**
     * Returns the localized label for the item's download status; statuses with no case, such as
     * 3, 6 or 7, give an empty string.
     */
    public static String getStatusText(Context context, GaltenorAppInfo info) {
        String text = "";
        switch (info.getDownloadStatus()) {
            case 0:
                text = DeviceViewHelper.getStringByName(context, "state_download");
                break;
            case 1:
                text = DeviceViewHelper.getStringByName(context, "state_open");
                text = DeviceViewHelper.getStringByName(context, "state_install");
                break;
            case 4:
                text = DeviceViewHelper.getStringByName(context, "state_continue");
                break;
            case 2:
                text = DeviceViewHelper.getStringByName(context, "state_downloading");
                break;
            case 5:
            case 8:
                text = DeviceViewHelper.getStringByName(context, "state_open");
                break;
        }
        return text;
    }

    /**
     * 根据json解析
     */
    public static ArrayList<RankingItem> parseList(Context context, JSONArray array, boolean foreInstall) {
        //获取到所有的app信息
        InitialData.getInstance(context).getAllApps();
        // A null array gives an empty list; non-object elements and entries that fromJson rejects
        // are skipped, so the list can be shorter than the array.
        ArrayList<RankingItem> items = new ArrayList<>();

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    RankingItem item = fromJson(context, obj, foreInstall);
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
        }

        return items;
    }

    /**
     * json解析返回对象
     * @param foreInstall 是否展示已经安装的item
     */
    public static RankingItem fromJson(Context context, JSONObject obj, boolean foreInstall) {
        RankingItem item = new RankingItem();
        item.ownJson = obj.toString();
        item.category = "";
        item.name = obj.optString("name");
        item.desc = obj.optString("desc");
        item.bytes = obj.optLong("size");
        item.star = obj.optDouble("star");
        item.icon = obj.optString("icon");
        item.downloadUrl = obj.optString("addr");
        item.packageName = obj.optString("pkg");
        // The fallback time is read before the installed check, so a dropped entry has still cost
        // this call.
        item.generateTime = obj.optLong("genereteTime", System.currentTimeMillis());
        //过滤已经存在的软件
        if (!foreInstall && AppUtils.isAppInstalled(context, item.packageName)) {
            return null;
        }
        item.version = obj.optInt("ver");
        item.online = obj.optInt("online");
        item.totalDownloads = obj.optString("totalDownloadTimes");
        // The id argument is the string form of the hash of name plus package, e.g. name "A" and
        // package "b" hash the string "Ab".
        item.appInfo = new GaltenorAppInfo(context.getApplicationContext(), item.packageName,
                item.name, null, "", "", "", "", (item.name + item.packageName).hashCode() + "", 0);

        // Uses the JSON "size" as the app size only when the new app info reports zero.
        if (item.appInfo.getAppSize() == 0) {
            item.appInfo.setAppSize((int) item.bytes);
        }
        item.setDownloadStatus(obj.optInt("downloadStatus", 0));
        item.setVersion(item.version);
        item.setStar(item.star);
        item.setTagline(item.icon);
        item.setDesc(item.desc);
        item.setTotalDownloads(item.totalDownloads);
        item.setDownloadUrl(item.downloadUrl);
        item.data = obj.optJSONObject("data");

        //判断是否版本一致
        if (isVersionInstalled(context, item.getPackageName(), item.version)) {
            item.setDownloadStatus(5);
        }
        return item;
    }

    /**
     * 安装app
     */
    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        try {
            context.startActivity(intent);
            //广播请求安装的包名
            Intent intentPermission = new Intent(context.getPackageName() + ".iconPackage.requestInstall");
            // Strips the last four characters to get the package name, e.g. "com.demo.app.apk"
            // gives "com.demo.app"; the APK file must be named after its package for this to hold.
            String pkg = file.getName().substring(0, file.getName().length() - 4);
            intentPermission.putExtra("packageName", pkg);
            // Sent only after startActivity succeeds; any exception skips the broadcast and is
            // only printed.
            context.sendBroadcast(intentPermission);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动app
     */
    public static void launchApp(Context context, String packageName) {
        try {
            // getLaunchIntentForPackage returns null for a package with no launcher activity;
            // whatever startActivity then throws is caught and printed.
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * app版本是否一致
     *
     * @param installVersion 新版本
     */
    public static boolean isVersionInstalled(Context context, String packageName, int installVersion) {
        // Not installed means false, whatever installVersion is.
        if (!AppUtils.isAppInstalled(context, packageName)) {
            return false;
        }
        // Stays 0 if the package lookup fails, so the result is then true only when installVersion
        // is also 0.
        int packageVersion = 0;//安装包版本
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            packageVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d("RankingItem", "isExit: " + packageVersion + "\t" + installVersion);
        return packageVersion == installVersion;
    }


    /**
     * 实现自动缓存下载的图片
     */
    public static String cacheIcon(Context context, String url, String pkg, String name) {
        try {
            // Icons are cached in a folder named after this app's package at the root of external
            // storage, as "<pkg>_<name>.png".
            String baseDir = Environment.getExternalStorageDirectory().toString() + File.separator +
                    context.getPackageName();
            String filePath = baseDir + File.separator + pkg + "_" + name + ".png";
            File file = new File(filePath);
            // pkg and name come from outside, so the resolved path is checked before any directory
            // is made or file is written; a name that resolves outside the base folder returns
            // null.
            if (!isInsideDir(new File(baseDir), file)) {
                return null;
            }
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            URL urls = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urls.openConnection();
            // Only the connect timeout is set, at 10 seconds; reading the body has no limit here.
            conn.setConnectTimeout(10 * 1000);
            conn.setRequestMethod("GET");
            InputStream inStream = conn.getInputStream();
            if (conn.getResponseCode() == 200) {
                byte[] data = readStream(inStream);
                if (data == null) {
                    return null;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int quality = 90;
                int factor = 2;
                // The first pass is at quality 100; the loop runs while the size in whole
                // kilobytes exceeds 30, so 30,900 bytes (30 KB by integer division) stops it and
                // 31,744 bytes (31 KB) does not.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                while (baos.toByteArray().length / 1024 > 30) {
                    // Quality passes use 90, 80 and so on down to 20; once quality reaches 10 the
                    // else branch draws into a smaller ARGB_4444 bitmap, dividing width and height
                    // by factor 2, then 3, and so on.
                    if (quality > 10) {
                        baos.reset();
                        bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
                        quality -= 10;
                    } else {
                        Bitmap temp = Bitmap.createBitmap(bitmap.getWidth() / factor,
                                bitmap.getHeight() / factor, Bitmap.Config.ARGB_4444);
                        Canvas canvas = new Canvas(temp);
                        Rect src = new Rect(0, 0, bitmap.getWidth() / factor, bitmap.getHeight() / factor);
                        canvas.drawBitmap(bitmap, null, src, null);
                        baos.reset();
                        temp.compress(Bitmap.CompressFormat.PNG, quality, baos);
                        factor++;
                    }
                }
                try {
                    // Only the final bytes in baos reach the file; a write failure returns null
                    // instead of the path.
                    FileOutputStream outStream = new FileOutputStream(file);
                    outStream.write(baos.toByteArray());
                    outStream.flush();
                    outStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return filePath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The separator is appended so that a sibling folder whose name only begins with the base
        // name, e.g. "<base>2/x.png", fails the prefix test; canonical paths resolve any ".."
        // first.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Reads 1 KB chunks until end of stream and closes both the input and the buffer, so callers
     * must not reuse inStream afterwards.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        outSteam.close();
        inStream.close();
        return outSteam.toByteArray();
    }

    public String getTagline() {
        return tagline;
    }

    public String getDesc() {
        return desc;
    }

    public double getStar() {
        return star;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setStar(double star) {
        this.star = star;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTotalDownloads() {
        return totalDownloads;
    }

    public void setTotalDownloads(String totalDownloads) {
        this.totalDownloads = totalDownloads;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Reads the package name from appInfo, not the packageName field, though fromJson passes the
     * same value to both.
     */
    public String getPackageName() {
        return appInfo.getAppPackageName();
    }

    public void setDownloadStatus(int state) {
        appInfo.setDownloadStatus(state);
    }

    public String getAppName() {
        return appInfo.getAppName();
    }

    public long getAppSize() {
        return appInfo.getAppSize();
    }

    public int getDownloadStatus() {
        return appInfo.getDownloadStatus();
    }

    public int getDownloadProgress() {
        return appInfo.getDownloadProgress();
    }

    public void setDownloadProgress(int progress) {
        appInfo.setDownloadProgress(progress);
    }

    public String getIconPath() {
        return appInfo.getIconPath();
    }

    public void setIconPath(String iconPath) {
        this.appInfo.setIconPath(iconPath);
    }

    @Override
    public String toString() {
        // Starts from the JSON the item was parsed from and adds the request fields, producing the
        // format parseRequest expects; a JSON error yields an empty string.
        try {
            JSONObject object = new JSONObject(ownJson);
            object.put("requestVer", requestVer);
            object.put("requestCmd", requestCmd);
            object.put("reportInterfaceName", reportInterfaceName);
            object.put("isReport", reportEnabled);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public RankingItem parseRequest(Context context, String json) {
        try {
            Log.d("RankingItem", "parse: " + json);
            JSONObject obj = new JSONObject(json);
            // foreInstall is true, so fromJson never returns null here and the item is always
            // filled; only invalid JSON leads to the null return.
            RankingItem item = fromJson(context, obj, true);
            item.requestVer = obj.optString("requestVer");
            item.requestCmd = obj.optString("requestCmd");
            item.reportInterfaceName = obj.optString("reportInterfaceName");
            // Missing "source" defaults to 1 and missing "pos" to 0.
            item.source = obj.optInt("source", 1);
            item.reportEnabled = obj.optBoolean("isReport", true);
            item.pos = obj.optInt("pos");
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
