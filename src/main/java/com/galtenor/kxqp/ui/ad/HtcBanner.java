package com.galtenor.kxqp.ui.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.avds.BaseAvd;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipFile;

public class HtcBanner extends BaseAvd {
    private final String tag = "HtcBanner";
    /**
     * url路径
     */
    private String url;
    /**
     * icon路径
     */
    private String icon;
    /**
     * md5值
     */
    private String md5;
    /**
     * banner位置
     */
    private int pos;
    /**
     * banner名字
     */
    private String name;
    public Bitmap bannerBitmap;
    private android.content.Context context;
    private android.content.SharedPreferences prefs;
    private Dialog dialog;

    private int size;
    private boolean lockFile;
    private boolean showToast;
    private boolean limitNetwork;

    public HtcBanner() {
        dialog = null;
        showToast = true;
        limitNetwork = false;
    }

    public HtcBanner(android.content.Context context) {
        dialog = null;
        showToast = true;
        limitNetwork = false;
        this.context = context;
        int mode = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? android.content.Context.MODE_MULTI_PROCESS : android.content.Context.MODE_PRIVATE;
        prefs = context.getSharedPreferences("adSwitcher", mode);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setLockFile(boolean lockFile) {
        this.lockFile = lockFile;
    }

    public boolean isShowToast() {
        return showToast;
    }

    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    /**
     * 后台下载：不提示、不显示进度
     */
    public void setBackgroundDownload(boolean backgroundDownload) {
        this.showToast = !backgroundDownload;
    }

    public void setLimitNetwork(boolean limitNetwork) {
        this.limitNetwork = limitNetwork;
    }

    public static String getApkDir(android.content.Context context) {
        return getApkDir(context, false);
    }

    public static String getApkDir(android.content.Context context, boolean force_internal) {
        String apkDir = "";
        //如果拥有SD卡读写权限，以外置SDcard优先
        boolean hasExternalStorage = com.galtenor.kxqp.swipe.GlobalConfigManager.hasExternalStorageAccess(context);
        if (hasExternalStorage && !force_internal) {
            apkDir = Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/";
        } else {
            apkDir = context.getFilesDir().getAbsolutePath() + java.io.File.separator + "packages" + java.io.File.separator + Environment.DIRECTORY_DOWNLOADS + "/";
        }
        apkDir = apkDir + "apk";
        if (!(new File(apkDir)).exists()) {
            (new File(apkDir)).mkdirs();
        }
        return apkDir;
    }

    public static String getBannerDir(android.content.Context context) {
        return AppUtils.getDataRootDir(context) + "banner/";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        if (icon == null) {
            return "";
        }
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    @Override
    public String toString() {
        return "HtcBanner{" +
                "ic='" + icon + '\'' +
                ", url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                ", pos='" + pos + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    public boolean isNotEmpty(String str) {
        if (str != null && !"".equals(str)) {
            return true;
        }
        return false;
    }

    public void loadBanner(String keyPreBanner) {
        setIcon(prefs.getString(keyPreBanner + "ic", getIcon()));
        setUrl(prefs.getString(keyPreBanner + "url", getUrl()));
        setName(prefs.getString(keyPreBanner + "name", getName()));
        setPos(prefs.getInt(keyPreBanner + "pos", -1));

        String[] sArr = getIcon().split("\\/");
        Log.v(tag, "htc ic:" + getIcon());
        if (!"".equals(getIcon()) && getIcon() != null && sArr != null && sArr.length > 0) {
            File htcBannerImgUrl = new File(getBannerDir(context) + sArr[sArr.length - 1]);
            Log.v(tag, "htcBannerImgUrl path :" + htcBannerImgUrl.getAbsolutePath());
            if (htcBannerImgUrl.exists()) {
                bannerBitmap = BitmapFactory.decodeFile(htcBannerImgUrl.getPath());
                Log.v(tag, "bannerBitmap==null :" + (bannerBitmap == null));
            }
        }
    }

    public boolean downloading = false;
    boolean pending = false;

    public void downloadImage(final String imageUrl, final String str) {
        Log.v(tag, "imageurl:" + imageUrl + " md5:" + str);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int downloadLength = 0;  //已经下载好的大小
                String bannerDir = getBannerDir(context);
                File fileDir = new File(bannerDir);
                String[] split = imageUrl.split("\\/");
                String savePath = bannerDir + "/" + split[split.length - 1] + ".dload";
                Log.v(tag, "savePath:" + savePath);
                RandomAccessFile raf = null;
                BufferedInputStream in = null;
                try {
                    fileDir.mkdirs();  //创建文件夹，如果存在，则不创建
                    File saveFile = new File(savePath);
                    URL url = new URL(imageUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    if (saveFile.exists()) {
                        downloadLength = (int) saveFile.length();
                        conn.setRequestProperty("Range", "bytes=" + downloadLength + "-"); //设置range，实现断点续传
                        if (conn.getResponseCode() != 206) {
                            conn.disconnect();
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestProperty("Accept-Encoding", "identity");
                            Log.v(tag, "downloaded:" + downloadLength + " conn.getContentLength():" + conn.getContentLength());
                            if (downloadLength == conn.getContentLength()) {
                                String nameWithoutExtension = savePath.substring(0, savePath.lastIndexOf(".dload"));
                                Log.v(tag, "nameZip:" + nameWithoutExtension);
                                File nameZipFile = new File(nameWithoutExtension);
                                if (nameZipFile.exists()) {
                                    nameZipFile.delete();
                                }
                                new File(savePath).renameTo(new File(nameWithoutExtension));
                                broadcastBanner();
                                AppUtils appUtils = AppUtils.getInstance();
                                appUtils.setContext(context);
                                String fileMD5 = appUtils.getFileMd5(savePath);
                                if (str != null && str.length() > 0) {
                                    boolean isGood = str == null || fileMD5 == null || str.equals(fileMD5);
                                    if (isGood) {
                                        conn.disconnect();
                                        return;
                                    } else {
                                        new File(savePath).delete();
                                        downloadLength = 0;
                                    }
                                }
                            } else if (downloadLength > conn.getContentLength()) {
                                saveFile.delete();
                                downloadLength = 0;
                            } else {
                                conn.disconnect();
                                return;
                            }
                        }
                    }
                    int contentLengthTotal = downloadLength + conn.getContentLength();
                    in = new BufferedInputStream(conn.getInputStream());
                    raf = new RandomAccessFile(saveFile, "rw");
                    //开始下载
                    raf.seek(downloadLength);
                    int byteRead;
                    byte[] buffer = new byte[1024];
                    double prePercent = 0;
                    //读取到的数据长度为-1时，退出循环
                    while ((byteRead = in.read(buffer)) != -1) {
                        downloadLength += byteRead;
                        raf.write(buffer, 0, byteRead);
                        int progress = (int) (((float) downloadLength / contentLengthTotal) * 100);
                        if (progress != prePercent) {
                            prePercent = progress;
                        }
                    }
                    conn.disconnect();
                    in.close();
                    raf.close();
                    Log.v(tag, "run: renameTo");
                    String nameZip = savePath.substring(0, savePath.lastIndexOf(".dload"));
                    new File(nameZip).delete();
                    new File(savePath).renameTo(new File(nameZip));
                    broadcastBanner();
                } catch (Exception e) {
                    Log.e(tag, e.getLocalizedMessage() + " ");
                    e.printStackTrace();
                } finally {
                    try {
                        if (raf != null) {
                            raf.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e1) {
                    }
                }
            }
        }).start();
    }

    public void broadcastBanner() {
        Log.v(tag, "addHtcBanner: " + pos);
        Intent intent = new Intent(context.getPackageName() + ".action.htcbanner");
        intent.putExtra("url", url);
        intent.putExtra("pos", pos);
        intent.putExtra("name", name);
        intent.putExtra("ic", icon);
        intent.putExtra("flag", getAd_flag_upload());
        intent.putExtra("bid", getAd_bid());
        context.sendBroadcast(intent);
    }

    /**
     * 取得banner图片
     */
    public Bitmap getBitmap(android.content.Context context) {
        if (icon != null) {
            String[] sArr = icon.split("\\/");
            File htcBannerImgUrl = new File(getBannerDir(context) + sArr[sArr.length - 1]);
            Log.v(HtcBanner.class.getSimpleName(), "htcBannerImgUrl path :" + htcBannerImgUrl.getAbsolutePath());
            if (htcBannerImgUrl.exists()) {
                return BitmapFactory.decodeFile(getBannerDir(context) + sArr[sArr.length - 1]);
            }
        } else {
            Log.v(tag, "getImage: " + icon);
        }
        return null;
    }

    /**
     * 文件以.apk结束则认定为apk
     */
    public boolean isApkFile(String url, android.content.Context context) {
        return isNotEmpty(url) && url.endsWith(".apk");
    }

    public boolean tryInstallDownloaded(String url, android.content.Context context, boolean need_install, boolean force_internal) {
        String name = url.substring(url.lastIndexOf("/") + 1);
        String path = getApkDir(context, force_internal) + java.io.File.separator + name;
        File download = new File(path);
        Log.v(tag, path);
        if (download.exists()) {
            //验证apk文件的完整性
            try {
                ZipFile zipFile = new ZipFile(path);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            //验证apk文件的md5
            if (isNotEmpty(md5)) {
                AppUtils appUtils = AppUtils.getInstance();
                appUtils.setContext(context);
                String fileMD5 = appUtils.getFileMd5(path);
                if (fileMD5 == null || !md5.equalsIgnoreCase(fileMD5)) {
                    Log.v(tag, "md5 mismatch: " + path);
                    return false;
                }
            }
            downloading = false;
            Intent intent = new Intent(context.getPackageName() + ".download.progress");
            intent.putExtra("progress", 100);
            intent.putExtra("urlpath", this.url);
            intent.putExtra("filename", name);
            Log.e(tag, "sendBroadcast(intent)--url=" + this.url + ",  filename=" + name);
            context.sendBroadcast(intent);

            if (need_install) {
                com.galtenor.kxqp.util.ApkUpdateUtils.startInstall(context, download);
            }
            return true;
        } else {
            return false;
        }
    }

    public void startDownload(String url, android.content.Context context, boolean need_install) {
        downloadApk(url, context, need_install, false);
    }

    public void downloadApk(final String url, final android.content.Context context, final boolean need_install, boolean force_internal) {
        Log.d(tag, "downApk: " + url + ", " + need_install + ", " + force_internal);
        downloading = true;
        Intent intent = new Intent(context.getPackageName() + ".action.download");
        String apkName = url.substring(url.lastIndexOf("/") + 1);
        if (apkName != null && apkName.length() > 50) {
            apkName = apkName.substring(0, 50 + 1);
        }
        if (lockFile) {
            apkName = "wx" + apkName;
        }
        Log.d(tag, "apkName = " + apkName);
        intent.putExtra("filename", apkName);
        intent.putExtra("isShowUpatePrompt", false);
        intent.putExtra("filepath", getApkDir(context, force_internal));
        intent.putExtra("urlpath", url);
        intent.putExtra("needInstall", need_install);
        if (limitNetwork) {
            intent.putExtra("limit_network_type", limitNetwork);
        }
        intent.putExtra("lockFile", lockFile);
        if (md5 != null) {
            intent.putExtra("md5", md5);
        }
        intent.putExtra("type", "apk");
        //获取下载大小
        if (size > 0) {
            intent.putExtra("size", String.valueOf(size));
        }
        //防止隐式调用
        intent.setPackage(context.getPackageName());
        try {
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(tag, "downApk: startService");
        if (showToast) {
            ThreadPoolManager.postToMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.downloading, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public void showDownloadDialog(final android.content.Context context) {
        if (dialog == null) {
            ViewGroup rlAboutDialog = (ViewGroup) (LayoutInflater.from(context).inflate(R.layout.dialog_update_version, null));
            rlAboutDialog.findViewById(R.id.ll_UpdateVersion);
            int resId = 0;
            resId = R.id.tv_UpdateVersion_title;
            if (resId != 0) {
                TextView tv = (TextView) rlAboutDialog.findViewById(resId);
                resId = R.string.ad_download;
                if (resId != 0) {
                    tv.setText(resId);
                }
            }
            resId = R.id.tv_about_updateContent;
            if (resId != 0) {
                TextView tv = (TextView) rlAboutDialog.findViewById(resId);
                resId = R.string.new_no_wifi_ad_download;
                if (resId != 0) {
                    tv.setText(resId);
                }
            }
            resId = R.id.btn_about_noUpdate;
            if (resId != 0) {
                TextView tv = (TextView) rlAboutDialog.findViewById(resId);
                resId = R.string.exit_dialog_no;
                if (resId != 0) {
                    tv.setText(resId);
                }
                tv.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        if (listener != null) {
                            listener.onComplete();
                        }
                    }
                });
            }
            resId = R.id.btn_about_yesUpdate;
            if (resId != 0) {
                TextView tv = (TextView) rlAboutDialog.findViewById(resId);
                resId = R.string.exit_dialog_yes;
                if (resId != 0) {
                    tv.setText(resId);
                }
                tv.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        startDownload(url, context, true);
                        if (listener != null) {
                            listener.onComplete();
                        }
                    }
                });
            }
            rlAboutDialog.setBackgroundColor(context.getResources().getColor(R.color.transparent));

            dialog = new Dialog(context, R.style.pay_custom_dialog_theme);
            dialog.setContentView(rlAboutDialog);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            });

            // 使dialog宽度填充屏幕
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);// 设置对话框显示在窗口的中间
            WindowManager.LayoutParams params = window.getAttributes();
            WindowManager wm = (WindowManager) rlAboutDialog.getContext().getSystemService(android.content.Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            params.width = width;
            params.height = height;
            window.setAttributes(params);
        }

        if (!dialog.isShowing() && this.context instanceof Activity && !((Activity) this.context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * 打开banner，如果是apk文件，则进行下载；否则是网页
     */
    public void  openBanner() {
        if (isNotEmpty(getUrl()) && context != null) {
            if (isApkFile(getUrl(), context)) {
                showDownDialog();
                return;
            }
            try {
                Intent intent = new Intent();
                intent.setClassName(context, "com.galtenor.kxqp.ui.AliWebViewActivity");
                intent.putExtra("click_url", getUrl());
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, e.getLocalizedMessage());
            }
        }
    }

    public boolean showDownDialog() {
        return showDownDialog(true);
    }

    public boolean showDownDialog(boolean hasWifiDialog) {
        return showDownDialog(hasWifiDialog, true);
    }

    public boolean showDownDialog(boolean hasWifiDialog, boolean needInstall) {
        return showDownDialog(hasWifiDialog, needInstall, false);
    }

    public boolean showDownDialog(boolean hasWifiDialog, boolean needInstall, boolean force_internal) {
        Log.d(tag, "showDownDialog: " + lockFile + ", " + hasWifiDialog + ", " + needInstall + ", " + force_internal + ", isDownloading = " + downloading);
        boolean lock = lockFile;
        if ((!lock && tryInstallDownloaded(getUrl(), context, needInstall, force_internal))) {
            if (listener != null) {
                listener.onComplete();
            }
            return true;
        }
        if (downloading) {
            if (showToast) {
                Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show();
            }
            if (listener != null) {
                listener.onComplete();
            }
            return false;
        }
        //OPT:使用是否切换至移动网络来判定是否提示下载
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!hasWifiDialog) {
            downloadApk(getUrl(), context, needInstall, force_internal);
            if (listener != null) {
                listener.onComplete();
            }
            return false;
        }

        if (wifiInfo.isConnected()) {
            Log.d(tag, "showDownDialog: isWifi");
            downloadApk(getUrl(), context, needInstall, force_internal);
            if (listener != null) {
                listener.onComplete();
            }
        } else {
            NetworkInfo mobileNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetInfo.isConnected()) {
                Log.d(tag, "showDownDialog: isMobile");
                showDownloadDialog(context);
            } else {
                Toast.makeText(context, R.string.network_error_retry, Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }
        return false;
    }

    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String filePath = intent.getStringExtra("filepath");
            String name = intent.getStringExtra("filename");
            if (isNotEmpty(name)) {
                if (url.endsWith(name)) {
                    //here is your download call back
                    return;
                }
            }
        }
    };

    public Callback listener;

    public interface Callback {
        void onComplete();
    }
}
