/*
 * Handles a pushed update entry and skips any version that is not newer than the installed one. It
 * then looks for an already downloaded APK named after the entry's MD5, and if the checksum
 * matches it posts an install notification right away. Otherwise, on Wi-Fi, it posts a download
 * through the handler and notifies when the download succeeds. On another connected network it
 * instead notifies with a version-check web page. Each notification shown here is followed by
 * marking the entry as "show" in PushDbHelper for its index.
 */
package com.android.spush.callback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.spush.NotificationHelper;
import com.android.spush.PushDbHelper;
import com.android.spush.PushItem;
import com.android.spush.bean.UpdateBean;
import com.android.spush.bean.UpdateBean.UpdateDataBean;
import com.android.spush.parser.FileDownloader;
import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.util.CommonData;

import java.io.File;

/**
 * The base class supplies the context and handler fields used below.
 */
class UpdateCallBack extends com.android.spush.notify.callback.UpdateCallBack {
    public UpdateCallBack(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    public void onUpdateItem(UpdateBean updateBean, final UpdateDataBean dataBean) {
        final int index = updateBean.getIndex();
        // parseInt throws on a non-numeric verCode, and because this sits outside the try, the
        // exception leaves the method.
        int version = Integer.parseInt(dataBean.getVerCode());
        // Example: with 120 installed, a pushed 121 continues, while a pushed 120 returns here.
        if (DualaidApkInfoUser.getApkVersion(context) >= version) {
            Log.d("UpdateCallBack", "now is the lastest verison");
            return;
        }
        String pkgDir;
        //判断存储路径
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            pkgDir = Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/";
        } else {
            pkgDir = context.getApplicationInfo().dataDir + "/";
        }
        Log.d("UpdateCallBack", "pkgDir = " + pkgDir);
        // The lowercased MD5 is used as the file name, so an earlier download of the same build
        // lands on the same path and is found again.
        String apkName = dataBean.getMd5().toLowerCase() + ".apk";
        final File apkFile = new File(pkgDir + apkName);
        if (apkFile.exists()) {
            //计算md5
            String fileMd5 = AppUtils.getInstance().getFileMd5(apkFile.getAbsolutePath());
            Log.d("UpdateCallBack", "fileMd5 = " + fileMd5);
            // A checksum mismatch, such as from an incomplete file, falls through and downloads
            // again to the same path.
            if (TextUtils.equals(fileMd5.toLowerCase(), dataBean.getMd5().toLowerCase())) {
                installApk(dataBean, index, apkFile);
                return;
            }
        }
        // Network lookup and notification run inside this try; any exception is only printed.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // If no network is connected, nothing is shown and the entry is not marked.
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    Log.d("UpdateCallBack", "去下载");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // FileDownloader receives the url, the target path and the lowercased
                            // expected MD5.
                            new FileDownloader(dataBean.getUrl(), apkFile.getAbsolutePath(), dataBean.getMd5().toLowerCase(), new FileDownloader.DownloadListener() {
                                @Override
                                public void onSuccess() {
                                    // A successful download leads to the same install notification
                                    // as a cached file.
                                    installApk(dataBean, index, apkFile);
                                }

                                @Override
                                public void onFailure(String msg) {
                                    // A failed download only logs: there is no notification and no
                                    // show mark.
                                    Log.d("UpdateCallBack", "下载失败" + msg);
                                }
                            }).start();
                        }
                    });
                } else {
                    // Off Wi-Fi the APK is not fetched; the notification opens a web page
                    // addressed by its class name in this package.
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.kxqp.ui.AliWebViewActivity"));
                    // If CHECK_VERSION_URL is empty, no notification is shown and the entry stays
                    // unmarked.
                    if (!TextUtils.isEmpty(CommonData.CHECK_VERSION_URL)) {
                        intent.putExtra("click_url", CommonData.CHECK_VERSION_URL);
                        intent.putExtra("check_version", true);
                        intent.putExtra("from", "new_version");
                        NotificationHelper.createNotification(context, PushItem.UPDATE_TYPE, dataBean.getMsg().getTitle(), dataBean.getMsg().getContent(), intent, dataBean.getId(), false);
                        // Marked on the calling thread here, unlike in installApk.
                        PushDbHelper.getInstance(context).updateShowOrReadByType(PushItem.UPDATE_TYPE, index, "show", 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFailed(String failedInfo) {
        Log.d("UpdateCallBack", "failedInfo = " + failedInfo);
    }


    /**
     * Builds an install intent for the given APK, shows it as a notification, then marks the entry
     * shown.
     */
    private void installApk(UpdateDataBean dataBean, final int index, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = AppUtils.getUriForFile(context, apkFile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }

        intent.putExtra("notification", PushItem.UPDATE_TYPE);
        Log.d("UpdateCallBack", "index_ = " + index);
        intent.putExtra("index", index);
        NotificationHelper.createNotification(context, PushItem.UPDATE_TYPE, dataBean.getMsg().getTitle(), dataBean.getMsg().getContent(), intent, dataBean.getId(), false);
        // The database update runs on its own thread after the notification is already posted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PushDbHelper.getInstance(context).updateShowOrReadByType(PushItem.UPDATE_TYPE, index, "show", 1);
            }
        }).start();

    }
}
