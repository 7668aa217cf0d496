/*
 * Reacts to the download manager's completion broadcast, but only for the download whose id was
 * saved under "downloadId". It looks up that download's row, and when the download succeeded it
 * may report a statistics event and then starts installing the downloaded file. A toast then shows
 * a completion or failure message, provided the matching string resource exists.
 */
package com.galtenor.kxqp.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.sdk.StatisticsManager2;

import java.io.File;

public class ApkDownloadCompleteReceiver extends BroadcastReceiver {

    /**
     * Reads the single row for the finished id; if the query throws, the cursor stays null and
     * nothing further happens.
     */
    private static void handleDownloadComplete(final Context context, long completeDownloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(completeDownloadId);
        //cursor 是一个与数据相关联的临时对象
        Cursor c = null;
        try {
            c = downloadManager.query(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (c != null) {
            if (c.moveToFirst()) {
                //获取状态
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                // getIdentifier returns 0 when no such string resource exists, and that 0 is what
                // suppresses the toast below.
                int bindTitle = context.getResources().getIdentifier("complete_update", "string", context.getPackageName());
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // COLUMN_LOCAL_URI holds a file URI; getPath strips the scheme to give the
                    // filesystem path handed to the installer.
                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (uriString != null && uriString.length() > 0) {
                        try {
                            Log.d("ApkDownloadCompleteRec", "uriString = " + uriString);
                            String apkPath2 = Uri.parse(uriString).getPath();
                            Log.d("ApkDownloadCompleteRec", "apkPath2 = " + apkPath2);
                            // 下载的包名与记录的包名一致时上传点位
                            if (AppUtils.isCompatDevice(context)){
                                String pkg = PrefsHelper.getString(context, "ext_app_info", "pkg","");
                                String pkgPro = AppUtils.getApkPackageName(context, apkPath2);
                                if (!TextUtils.isEmpty(pkg)){
                                    if (TextUtils.equals(pkgPro, pkg)){
                                        StatisticsManager2.getInstance().newEvent()
                                            .setEvent(135, true)
                                            .setValue(1)
                                            .build().report(context);
                                    }
                                }
                            }
                            Log.d("ApkDownloadCompleteRec", "ApkUpdateUtils installApk: 1");
                            // Installation starts whether or not the event was reported; an
                            // exception anywhere in this block is printed and the toast still
                            // shows.
                            ApkUpdateUtils.startInstall(context,new File(apkPath2));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Any status other than successful, including a paused or still-running one,
                    // switches the toast to the failure text.
                    bindTitle = context.getResources().getIdentifier("ds_error_dload_failed", "string", context.getPackageName());
                }
                if (bindTitle != 0) {
                    Toast.makeText(context, bindTitle, Toast.LENGTH_SHORT).show();
                }
            }
            c.close();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //得到action
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return;
        }
        Log.d("ApkDownloadCompleteRec", "action = " + action);
        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            //得到当前下载完成的id
            long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            long apkId = SharedPrefsHelper.getInstance(context).getLong("downloadId", -1L);
            Log.d("ApkDownloadCompleteRec", "downloadApkId = " + completeDownloadId + ", id = " + apkId);
            // Completions of other downloads are ignored, so a download started elsewhere in the
            // system never reaches the install step.
            if (completeDownloadId == apkId) {
                handleDownloadComplete(context, completeDownloadId);
            }
        } else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {

        }
    }
}
