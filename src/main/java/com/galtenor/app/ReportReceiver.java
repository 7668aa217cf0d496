/*
 * Tracks app downloads started from ranking, recommendation and ad items, stores a record of each
 * download, and reports download-finished (3) and install (4) events through ReportUtil.
 * saveRecord registers the receiver and stores the bean. Every broadcast is then handled on an IO
 * thread. Package changes reload the recommendation lists and report the install of
 * RequestManager's current item. Every broadcast then scans all stored records in processRecords,
 * matching them against the intent's extras. The registered flag keeps register and unregister
 * from acting twice.
 */
package com.galtenor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.kxqp.avds.AdBaseBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.recommend.bean.RecommendItem;
import com.galtenor.kxqp.ui.RecommendHelper;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.yingyongbao.DownloadDBHelper;
import com.galtenor.kxqp.yingyongbao.bean.RankingItem;
import com.galtenor.kxqp.yingyongbao.ui.util.FeedbackIdChecker;
import com.galtenor.kxqp.yingyongbao.ui.imp.RankingListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ReportReceiver extends BroadcastReceiver {
    /**
     * Created lazily on the first getInstance call.
     */
    private static ReportReceiver instance;
    public ReportReceiver() {

    }

    public static List<RankingItem> pendingRecords = new ArrayList<>();
    public Object lock = new Object();
    public void saveRecord(Context context, BaseBean bean) {
        register(context.getApplicationContext()); // a saved record waits for its download and install reports
        // The bean's string form is the row key that updateData and deleteData use later. The
        // insert time drives the 30-minute expiry in processRecords.
        DownloadDBHelper.getInstance(context).saveItem(bean.toString(), System.currentTimeMillis(), bean.source, bean.pos, "");
    }

    public static ReportReceiver getInstance() {
        if (instance == null) {
            instance = new ReportReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The database scan runs on an IO thread, so onReceive returns at once.
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                if (intent != null) {
                    String action = intent.getAction();
                    Log.d("ReportReceiver", "onReceive: action=" + action);
                    boolean isPackageInstalled = TextUtils.equals(action, "android.intent.action.PACKAGE_ADDED")
                            || TextUtils.equals(action, "android.intent.action.PACKAGE_REMOVED")
                            || TextUtils.equals(action, "android.intent.action.PACKAGE_REPLACED");
                    if (isPackageInstalled) {
                        //游戏列表发生变化，重新读取缓存
                        RecommendHelper.loadHotList(context);
                        RecommendHelper.loadCommonList(context, true);
                    }
                    Uri data = intent.getData();
                    // For package broadcasts the scheme-specific part of the "package:" URI is the
                    // package name.
                    String dataStr = data != null ? data.getEncodedSchemeSpecificPart() : null;
                    Log.d("ReportReceiver", "Data: " + dataStr);
                    if (TextUtils.equals(action, "android.intent.action.PACKAGE_ADDED")) {
                        // Reports install only when the added package equals the current item's
                        // package. Clearing the current item stops the same item being reported
                        // again on this path.
                        BaseBean bean = RequestManager.getCurrentItem();
                        /*上报安装*/
                        if (bean != null && TextUtils.equals(dataStr, bean.packageName)) {
                            ReportUtil.report(context, 4, bean);
                            RequestManager.setCurrentItem(null);
                        }
                    } else if (TextUtils.equals(action, "android.intent.action.PACKAGE_REMOVED")) {
                        Log.d("ReportReceiver", "uninstall " + dataStr);
                    }
                }
                // Runs for every received broadcast. The expiry cleanup therefore also happens on
                // package broadcasts, though reporting needs one of the app's own actions.
                processRecords(context, intent);
            }
        });
    }

    //用来匹配之前漏掉的需要上报的数据
    private void processRecords(Context context, Intent intent) {
        Cursor cursor = DownloadDBHelper.getInstance(context).queryAll();
        String action = intent.getAction();
        String filename = intent.getStringExtra("filename");
        String pkg = intent.getStringExtra("pkg");
        String urlPath = intent.getStringExtra("urlpath");
        String id = intent.getStringExtra("gameid");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()){
                    do {
                        int index = cursor.getColumnIndex("yyb_download_data");
                        String yinyongbao = cursor.getString(index);
                        int source = cursor.getInt(cursor.getColumnIndex("source"));
                        long insertTime = cursor.getLong(cursor.getColumnIndex("insert_time"));
                        int pos = cursor.getInt(cursor.getColumnIndex("pos"));

                        BaseBean bean = null;
                        // Source 1 is a ranking item, 2 a recommendation and 3 an ad. Any other
                        // value, or a failed parse, deletes the row.
                        if (source == 2) {
                            bean = new RecommendItem().parse(context, yinyongbao);
                        } else if (source == 1) {
                            bean = new RankingItem().parseRequest(context, yinyongbao);
                        } else if (source == 3) {
                            bean = new AdBaseBean().parse(context, yinyongbao);
                        }
                        if (bean == null) {
                            DownloadDBHelper.getInstance(context).deleteData(yinyongbao);
                            continue;
                        }
                        // A row matches when its download URL equals urlpath, or when pkg is valid
                        // and equals the bean's package. Rows that don't match are dropped once
                        // older than 30 minutes. For example, a row inserted 31 minutes ago has
                        // 1,860,000 ms > 1,800,000 ms and is deleted.
                        if (!TextUtils.equals(bean.downloadUrl, urlPath)
                                && (FeedbackIdChecker.isInvalid(pkg) || !TextUtils.equals(bean.packageName, pkg))) {
                            long duration = System.currentTimeMillis() - insertTime;
                            if (duration > (30 * 60 * 1000)) {
                                DownloadDBHelper.getInstance(context).deleteData(yinyongbao);
                            }
                            continue;
                        }

                        /*下载完成上报*/
                        if (!TextUtils.equals(action, context.getPackageName() + ".download.finished")
                                && !TextUtils.equals(action, context.getPackageName() + ".action.installed")) {
                            continue;
                        }
                        Log.d("ReportReceiver", "onReceive: " + bean.packageName + "\t" + bean.name);
                        if (TextUtils.equals(action, context.getPackageName() + ".download.finished")) {
                            // Status 1 or 5 breaks out of the whole scan, so rows after this one
                            // are not examined for this broadcast.
                            if (bean.downloadStatus == 1 || bean.downloadStatus == 5) {
                                break;
                            }
                            // The rewritten row now stores status 1, so a repeated
                            // download-finished broadcast for it hits the break above.
                            bean.downloadStatus = 1;      //下载完成
                            DownloadDBHelper.getInstance(context).updateData(yinyongbao, bean.toString());
                            ReportUtil.report(context, 3, bean);
                        } else if (TextUtils.equals(action, context.getPackageName() + ".action.installed")) {
                            PrefsHelper.getInt(context, "activity_icon_sp_file", "percent_start", 0);
                            //游戏安装完成后，删除安装包
                            Random random = new Random();
                            int current = random.nextInt(100);
                            // Path is the package's download directory plus "apk/" plus the bean's
                            // download file name.
                            File apk = new File(RankingListFragment.getDownloadDir(bean.packageName) + "apk/", BaseBean.getDownloadFilename(bean));
                            if (apk.exists() && apk.isFile()) {
                                if (apk.delete()) {
                                    final Context toastContext = context;
                                    final String toastName = bean.name;
                                    // Toast must be shown from the main looper, because this code
                                    // runs on the IO thread.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(toastContext, toastName + "的下载文件已删除！！", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                            // Install is reported even when no APK was found. Deleting the row
                            // means each record is reported installed once.
                            ReportUtil.report(context, 4, bean);
                            /*游戏安装完成后，数据库中的就需要进行删除*/
                            DownloadDBHelper.getInstance(context).deleteData(yinyongbao);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e("ReportReceiver", "processRecords failed", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // The helper is closed after each scan.
                DownloadDBHelper.getInstance(context).close();
            }
        }
    }

    /**
     * Guards both registrations. The check-and-set is not synchronized.
     */
    public boolean registered = false;
    public void register(Context context) {
        if (!registered) {
            Log.d("ReportReceiver", "register: " + pendingRecords.size());
            registered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(context.getPackageName() + ".download.finished");
            filter.addAction(context.getPackageName() + ".action.installed");
            context.registerReceiver(this, filter); // the app's own actions carry no data
            // System package broadcasts carry "package:" data and need a filter with that scheme.
            // A filter with a data scheme would not match the app's data-less actions, so two
            // filters are registered.
            filter = new IntentFilter();
            filter.addAction("android.intent.action.PACKAGE_ADDED");
            filter.addAction("android.intent.action.PACKAGE_REMOVED");
            filter.addAction("android.intent.action.PACKAGE_REPLACED");
            filter.addDataScheme("package");
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        if (registered) {
            Log.d("ReportReceiver", "unRegister: ");
            // One unregisterReceiver call removes both filters, since both were registered for
            // this same receiver object.
            context.unregisterReceiver(this);
            registered = false;
        }
    }
}
