/*
 * Removes cloned apps from the host's virtual accounts. A confirmation dialog starts the deletion
 * on background pools, and each app goes through performUninstall. That method cancels the app's
 * notification, deletes its plugin directory or APK and config, and drops it from the shared
 * appList. It then removes shortcuts, asks the engine to uninstall, and may open the system
 * uninstaller. The context, adapter, appList and secondaryList fields are set by init,
 * initWithSecondaryList or setContext, and are shared by every step; removal changes both lists in
 * place and posts adapter refreshes to the main thread. Context must be set before
 * showDeleteDialog runs, because it reads resources and preferences at once.
 */
package com.galtenor.kxqp.util;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import android.util.LruCache;

import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.ShortCutActivity;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.platforms.BaseAppAdapter;
import com.galtenor.kxqp.platforms.DataChangeListener;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.repository.AppRepository;
import com.galtenor.kxqp.repository.MemoryCacheRepository;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.EventLogger;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.util.ResourceUtil;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.minify.callback.DeleteActionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AppUninstaller {

    private static final String TAG = "GaltenorUtil";
    // 需要走系统卸载的标志位
    private static final int FLAG_SYSUNINS = 0x80;

    private Context context;
    private BaseAppAdapter adapter;
    private List<GaltenorAppInfo> appList;
    /**
     * Only set by initWithSecondaryList; while it is null, every adt "0" branch in the dialog is
     * skipped.
     */
    private List<GaltenorAppInfo> secondaryList;
    private String packageName;
    /**
     * Cleared while the uids of a folder are removed in bulk, so each removal does not post its
     * own adapter refresh; a single notifyDataChanged follows the loop.
     */
    private boolean refreshEnabled = true;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Deletes depth-first, so each directory is already empty when its own delete runs. If
     * listFiles returns null (not a directory, or an I/O error), it goes straight to the final
     * delete; failed deletes are ignored.
     */
    public static void deleteRecursively(File directory) {
        if (directory.isFile())
            directory.delete();
        else {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files)
                    deleteRecursively(file);
            }
            directory.delete();
        }
    }

    public void init(Context context, BaseAppAdapter adapter, List<? extends GaltenorAppInfo> appList) {
        this.context = context;
        this.adapter = adapter;
        // The unchecked cast keeps the caller's list object, so removeFromList removes entries
        // from that same list.
        this.appList = (List<GaltenorAppInfo>) appList;
        this.packageName = context.getPackageName();
    }

    /**
     * Like init, but also stores the secondary list, which turns on the adt "0" handling in the
     * delete dialog.
     */
    public void initWithSecondaryList(Context context, BaseAppAdapter adapter, List<? extends GaltenorAppInfo> appList, List<? extends GaltenorAppInfo> secondaryList) {
        this.context = context;
        this.adapter = adapter;
        this.appList = (List<GaltenorAppInfo>) appList;
        this.secondaryList = (List<GaltenorAppInfo>) secondaryList;
        this.packageName = context.getPackageName();
    }

    public void uninstallWithContext(GaltenorAppInfo appInfo, Context context, DeleteActionListener listener) {
        // Replaces the stored context before the dialog is built, so the dialog and the later
        // removal both use the caller's context.
        this.context = context;
        showDeleteDialog(appInfo, listener);
    }

    public void requestDelete(GaltenorAppInfo appInfo) {
        // With a null listener, neither button fires an onAction callback.
        showDeleteDialog(appInfo, null);
    }

    /**
     * Returns an empty list for uid 0, for negative uids, and for uids above the account count;
     * e.g. with 3 accounts, uid 4 returns empty without querying InitialData.
     */
    private List<GaltenorAppInfo> getAppList(int userId) {
        List<GaltenorAppInfo> list = new ArrayList<GaltenorAppInfo>();
        if (userId > 0 && userId <= PlatSdk.getAccountCount(context)) {
            list = InitialData.getInstance(context).getAppList(-1, userId);
        }
        return list;
    }

    /**
     * 卸载应用弹框
     */
    public void showDeleteDialog(final GaltenorAppInfo appInfo, final DeleteActionListener listener) {
        // Default prompt. It is replaced below by the multi-app prompt for the all-clones uid when
        // the user is neither paid nor VIP, and by a prompt naming the app for adt "0" entries.
        String are_you_sure_del_app = ResourceUtil.getStringByName(context, "deleteapp_prompt");
        // 代表所有分身的特殊 uid
        if (appInfo.getUid() == -2147483646) {
            // Paid or VIP users keep the default prompt for the all-clones uid.
            if (PayUtil.isPaid(context) || VipManager.isUserVip(context) ||
                VipManager.isVipWithRefresh(context)
 || PayUtil.isPaid(context)) {

            } else {
                are_you_sure_del_app = ResourceUtil.getStringByName(context, "deletemoreapp_prompt");
            }
        }
        String str_exit = ResourceUtil.getStringByName(context, "wont");
        String str_dele = ResourceUtil.getStringByName(context, "dele");
        // This preference file holds the colon-separated delepak list of deleted packages and the
        // per-package "_time" stamps written during secondary-list removal.
        final SharedPreferences sp = context.getSharedPreferences("deleRomm", Context.MODE_PRIVATE);
        // Formats the prompt with the app name, overriding the choice made above; this only
        // applies when a secondary list was given.
        if (secondaryList != null && appInfo != null && appInfo.getAdt() != null && "0".equals(appInfo.getAdt())) {
            int id = R.string.are_you_sure_del_app;
            if (id != 0) {
                are_you_sure_del_app = context.getResources().getString(id, appInfo.getAppName());
            }
        }
        // str_dele is passed before str_exit, matching onClickLeft as the delete action and
        // onClickRight as the cancel action.
        Dialog dialog = NoticeDialogUtil.createSimpleNoticeDialog(context, are_you_sure_del_app, false, str_dele, str_exit,
            new NoticeDialogUtil.DialogClickListener() {

                @Override
                public void onClickLeft(Dialog dialog) {
                    // Stores a null bitmap under the app's icon path in the memory cache before
                    // the deletion starts.
                    MemoryCacheRepository.getInstance(context).putBitmap(appInfo.getIconPath(), null);
                    // Builds the colon-separated delepak value; e.g. an existing "a" plus package
                    // "b" is saved as "a:b".
                    String Remove = "";
                    if (sp.getString("delepak", "") == "") {
                        Remove = "";
                    } else {
                        Remove = sp.getString("delepak", "") + ":";
                    }
                    sp.edit().putString("delepak", Remove + appInfo.getAppPackageName()).apply();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // The deletion runs off the main thread; the UI updates it causes are posted
                    // back through Handlers in removeFromList and notifyDataChanged.
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Reports the deletion with the package, the uid, and the path value
                            // AddPathRecordUtil holds for that uid and package.
                            StatisticsManager2.Builder calendarReportLimit = StatisticsManager2.getInstance().newBuilder().setDescription("删除应用").setEventId(36000);
                            calendarReportLimit.setExtra(JsonBuilder.getInstance().newObject().put("pkg", appInfo.getAppPackageName())
                                    .put("uid", appInfo.getUid() + "")
                                    .put("path", Integer.valueOf(AddPathRecordUtil.getInstance(context).getPath(appInfo.getUid(), appInfo.getAppPackageName())))
                                    .build()).report(context);
                            // Icon bitmaps are keyed as package_uid, e.g. "com.example.game_2" for
                            // uid 2.
                            LruCache<String, Bitmap> mCache = AppUtils.getBitmapCache();
                            // For the all-clones uid, accounts are cleared from the highest number
                            // down to 1; e.g. with 3 accounts the order is 3, 2, 1, and uid 0 is
                            // not touched.
                            if (appInfo.getUid() == -2147483646) {
                                int totalAccount = PlatSdk.getAccountCount(context);
                                for (int i = totalAccount; i >= 1; i--) {
                                    removeUidApps(mCache, i);
                                }
                            } else if (appInfo.getUid() == -2147483642) {
                                // 收起文件夹的特殊 uid，逐个移除其中各 uid 的应用
                                String str = PrefsHelper.getString(context, "sundry_config", "shrink_folder_uid_list", "");
                                Log.d(TAG, "initView: AppShortcutGridAdapter.shrinkList=" + str);
                                // With no recorded folder uids, run returns here, so the
                                // shrink-list cleanup, the refresh broadcast and the listener
                                // callback below are all skipped.
                                if (TextUtils.isEmpty(str)) {
                                    return;
                                }
                                // split drops a trailing comma, so "2,5," gives "2" and "5". A
                                // piece that is not a number throws inside the try, and only that
                                // uid is skipped.
                                String[] split = str.split(",");
                                refreshEnabled = false;
                                for (String s : split) {
                                    try {
                                        int uid = Integer.parseInt(s);
                                        removeUidApps(mCache, uid);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Bulk removal is done: turns per-app refreshes back on and posts
                                // one adapter refresh.
                                refreshEnabled = true;
                                notifyDataChanged();
                            } else {
                                // Single app: evicts its icon, logs, removes it, and for adt "0"
                                // also drops its entry from secondaryList.
                                mCache.remove(appInfo.getAppPackageName() + "_" + appInfo.getUid());
                                EventLogger.logEvent(context, "460", appInfo.getAppPackageName(), "app_press_del_confirm", "1", "1", "1", null);

                                removeApp(appInfo);
                                // Finds the first secondary entry with the same package. The
                                // equals check after the loop is needed because, when nothing
                                // matched, info1 holds the last element.
                                if (secondaryList != null && appInfo != null && appInfo.getAdt() != null && "0".equals(appInfo.getAdt())) {
                                    Iterator<GaltenorAppInfo> it1 = secondaryList.iterator();
                                    GaltenorAppInfo info1 = null;
                                    while (it1.hasNext()) {
                                        info1 = it1.next();
                                        if (appInfo.getAppPackageName().equals(info1.getAppPackageName())) {
                                            break;
                                        }
                                    }
                                    if (info1 != null && appInfo.getAppPackageName().equals(info1.getAppPackageName())) {
                                        // Stores the removal time under package_time with a
                                        // synchronous commit. The entry is then removed through
                                        // the iterator, which is allowed because the loop broke
                                        // right after next().
                                        sp.edit().putLong(appInfo.getAppPackageName() + "_time", System.currentTimeMillis()).commit();
                                        it1.remove();
                                        try {
                                            // Sends the downloadcomp action to the named service
                                            // inside the host package; any failure to start it is
                                            // swallowed.
                                            Intent intentComp = new Intent(context.getPackageName() + ".action.downloadcomp");
                                            intentComp.setPackage(context.getPackageName());
                                            intentComp.setComponent(new ComponentName(context.getPackageName(), "com.android.ggapsvc.LBService"));
                                            context.startService(intentComp);
                                        } catch (Exception echa) {
                                        }
                                    }
                                }

                            }
                            // If the uid has no apps left, its entry is dropped from the shrink
                            // folder list; e.g. "2,5," with uid 5 becomes "2,", since each kept
                            // entry is joined back with a trailing comma.
                            List<GaltenorAppInfo> mDownloadedAppList = InitialData.getInstance(context).getAppList(-1, appInfo.getUid());
                            Log.d(TAG, "initDeletApp: mDownloadedAppList=" + mDownloadedAppList);
                            String str = PrefsHelper.getString(context, "sundry_config", "shrink_folder_uid_list", "");
                            String s = String.valueOf(appInfo.getUid());
                            boolean remove;
                            if (mDownloadedAppList.isEmpty()) {
                                List<String> stringList = new ArrayList<>(Arrays.asList(str.split(",")));
                                remove = stringList.remove(s);
                                Log.d(TAG, "run: remove=" + remove);
                                if (remove) {
                                    StringBuilder replace = new StringBuilder();
                                    for (String str1 : stringList) {
                                        replace.append(str1);
                                        replace.append(",");
                                    }
                                    Log.d(TAG, "run: replace=" + replace.toString());
                                    PrefsHelper.putString(context, "sundry_config", "shrink_folder_uid_list", replace.toString());
                                }
                            }
                            // Only app type 21 receives the refresh_local_app broadcast with
                            // refresh_flag set to true.
                            int mAppType = GlobalConfigManager.getAppType(context);
                            if (mAppType == 21) {
                                Intent refreshLocalAppIntent = new Intent(context.getPackageName() + ".refresh_local_app");
                                refreshLocalAppIntent.putExtra("refresh_flag", true);
                                context.sendBroadcast(refreshLocalAppIntent);
                            }
                            // onAction(2) reports a confirmed delete and onAction(1) a cancel, so
                            // callers can tell the two apart.
                            if (listener != null) {
                                listener.onAction(2);
                            }
                        }
                    };
                    // The serial task only hands the runnable on to the computation pool, so the
                    // serial queue orders the hand-offs, not the deletions themselves.
                    ThreadPoolManager.executeSerial(new Runnable() {
                        @Override
                        public void run() {
                            ThreadPoolManager.executeComputation(runnable);
                        }
                    });
                }

                // Removes every app in the account from last to first, with the same cache,
                // logging, removeApp and secondaryList steps as the single-app path. An empty
                // account, or a uid outside 1 to the account count, does nothing.
                private void removeUidApps(LruCache<String, Bitmap> mCache, int uid) {
                    List<GaltenorAppInfo> appList = getAppList(uid);
                    if (appList == null || appList.size() == 0) {
                        return;
                    }
                    GaltenorAppInfo delAppInfo;
                    for (int i1 = appList.size() - 1; i1 >= 0; i1--) {
                        delAppInfo = appList.get(i1);
                        mCache.remove(delAppInfo.getAppPackageName() + "_" + delAppInfo.getUid());
                        EventLogger.logEvent(context, "460", delAppInfo.getAppPackageName(),
                            "app_press_del_confirm", "1", "1", "1", null);
                        removeApp(delAppInfo);
                        if (secondaryList != null && delAppInfo != null && delAppInfo.getAdt() != null && "0".equals(delAppInfo.getAdt())) {
                            Iterator<GaltenorAppInfo> it1 = secondaryList.iterator();
                            GaltenorAppInfo info1 = null;
                            while (it1.hasNext()) {
                                info1 = it1.next();
                                if (delAppInfo.getAppPackageName().equals(info1.getAppPackageName())) {
                                    break;
                                }
                            }
                            if (info1 != null && delAppInfo.getAppPackageName().equals(info1.getAppPackageName())) {
                                sp.edit().putLong(delAppInfo.getAppPackageName() + "_time", System.currentTimeMillis()).commit();
                                it1.remove();
                                try {
                                    Intent intentComp = new Intent(context.getPackageName() + ".action.downloadcomp");
                                    intentComp.setPackage(context.getPackageName());
                                    intentComp.setComponent(new ComponentName(context.getPackageName(), "com.android.ggapsvc.LBService"));
                                    context.startService(intentComp);
                                } catch (Exception echa) {
                                }
                            }
                        }
                    }
                }

                @Override
                public void onClickRight(Dialog dialog) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (listener != null) {
                        listener.onAction(1);
                    }
                    EventLogger.logEvent(context, "460", appInfo.getAppPackageName(),
                        "app_press_del_confirm", "1", "1", "2", null);
                }
            });
        if (dialog != null) {
            // A dialog that is already showing is dismissed and shown again. Touching outside does
            // not close it, so one of the two buttons must be pressed.
            if (dialog.isShowing())
                dialog.dismiss();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * 移除app。分别移除游戏资源，列表，短方式，游戏库
     */
    @Deprecated
    public void removeApp(GaltenorAppInfo appInfo) {
        // Uses the stored context and the non-main-app path with no engine key.
        uninstallApp(appInfo, false, null);
    }

    public void uninstallApp(Context context, GaltenorAppInfo appInfo) {
        // Same as removeApp, but with the given context instead of the stored one.
        performUninstall(context, appInfo, false, null);
    }

    @Deprecated
    public void uninstallApp(GaltenorAppInfo appInfo,
                             boolean fromMainApp, String engineKey) {
        performUninstall(context, appInfo, fromMainApp, engineKey);
    }

    /**
     * 卸载应用
     */
    public void performUninstall(Context context, GaltenorAppInfo appInfo,
                                 boolean fromMainApp, String engineKey) {
        // A null appInfo is ignored.
        if (appInfo == null) {
            return;
        }
        VersionManager versionManager;
        // Fake-device preferences are keyed by package and uid, e.g. "pkg_2_hint" and
        // "pkg_2_enabled_fake" for uid 2.
        if (VersionManager.getInstance().isFakeDeviceEnabled(context, appInfo.getAppPackageName())) {
            PrefsHelper.removeKey(context, "about_fake_device", appInfo.getAppPackageName() + "_" + appInfo.getUid() + "_hint");
            PrefsHelper.removeKey(context, "about_fake_device", appInfo.getAppPackageName() + "_" + appInfo.getUid() + "_enabled_fake");
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The gameId is also used as the notification id. A null or non-numeric id throws inside
        // the try and is only logged.
        String gameId = appInfo.getGameId();
        try {
            manager.cancel(Integer.parseInt(gameId));
        } catch (Exception e) {
            Log.e(TAG, "parse int has exception = " + e.getMessage());
        }
        Log.d(TAG, "clickRemove: " + appInfo.isArm64() + ", " + appInfo.isRalArm64());
        // 64-bit apps are handed to the ".b64" package: local records are cleared, then its
        // activity is started with type 3 and the path, package and user. The early return skips
        // the file deletion, engine uninstall, system-uninstall check and the ShortCutActivity
        // finish below.
        if (appInfo.isArm64()) {
            versionManager = VersionManager.getInstance();
            //删除64位插件游戏相关数据
            versionManager.removeGameByPackage(appInfo.getAppPackageName(), appInfo.getUid(), true);
            versionManager.removeGameByPackage(appInfo.getAppPackageName(), appInfo.getUid(), false);
            //移除order文件中对应的数据
            InitialData.removeFromOrder(context, appInfo);
            notifyUninstalled(fromMainApp);
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName(context.getPackageName() + ".b64", "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
            serviceIntent.setPackage(context.getPackageName() + ".b64");
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            serviceIntent.putExtra("type", 3);
            serviceIntent.putExtra("path", appInfo.getPath());
            serviceIntent.putExtra("pkg", appInfo.getAppPackageName());
            serviceIntent.putExtra("user", appInfo.getUid());
            try {
                context.startActivity(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This update-view broadcast is sent whatever fromMainApp is, unlike the one in
            // notifyUninstalled.
            Intent localIntent = new Intent(context.getPackageName() + VersionManager.ACTION_UPDATE_VIEW_SUFFIX);
            localIntent.putExtra("type", VersionManager.UPDATE_TYPE_REMOVE_APP);
            context.sendBroadcast(localIntent);
            LockAppManager.getInstance().unlockApp(context, appInfo);
            return;
        } else {
            versionManager = VersionManager.getInstance();
            //移除游戏资源
            if (appInfo.getPath() != null && appInfo.getPath().contains(VersionManager.getInstance().getResFolderName())) {
                removeGameResAndConfig(context, appInfo);
            } else {
                removeGameRes(context, appInfo);
            }
            //从列表中移除
            removeFromList(appInfo.getAppPackageName(), appInfo.getUid());
            // addShortCut renames appInfo with the account suffix before removeShortCut reads the
            // name; e.g. "Game" at uid 2 becomes "Game 3", and removeShortCut then builds the
            // label "Game 3 3".
            addShortCut(context, appInfo);
            removeShortCut(context, appInfo);
            // Calls from the main app go through performAppAction with action 3 and the engine
            // key; other calls use the engine's uninstallApp.
            if (fromMainApp) {
                PlatSdk.getInstance().performAppAction(context, 3, appInfo.getAppPackageName(), appInfo.getUid(), fromMainApp, engineKey);
            } else {
                Log.d(TAG, "clickRemove: uninstallApp");
                //从引擎中卸载
                PlatSdk.getInstance().uninstallApp(context, appInfo.getAppPackageName(), 0, appInfo.getUid());
            }
            int gameIdInt = 0;
            try {
                gameIdInt = Integer.parseInt(appInfo.getGameId());
            } catch (Exception e) {
                Log.e(TAG, "parse int has exception = " + e.getMessage());
            }
            if (gameIdInt <= 100000 && gameIdInt >= 0
                && (appInfo.getPath() == null
                || appInfo.getPath().contains(VersionManager.getInstance().getResFolderName()))
                ) {
                versionManager.removeFromAppList(appInfo.getGameId(), appInfo.getAppPackageName(), appInfo.getUid());
            } else {
                versionManager.removeFromAppList(appInfo.getGameId(), appInfo.getAppPackageName(), appInfo.getUid());
            }
            // For adt "0", the package's stored play time is removed with a synchronous commit.
            if ("0".equals(appInfo.getAdt())) {
                context.getSharedPreferences("playTime", Context.MODE_PRIVATE).edit().remove(appInfo.getAppPackageName()).commit();
            }
            notifyUninstalled(fromMainApp);
            // When the account has no apps left, its user is removed from PackageManagerProxy; a
            // null list skips this step.
            List<GaltenorAppInfo> appEntityList = InitialData.getInstance(context).getAppList(-1, appInfo.getUid());
            if (null != appEntityList && appEntityList.size() == 0) {
                PackageManagerProxy.getInstance().removeUser(appInfo.getUid());
            }
        }

        //带系统卸载标志或下载状态为5的应用需要系统卸载
        String appFlag = appInfo.getFlag();
        Log.d(TAG, "showUninstallDialog, appInfo.getFlag()=" + appInfo.getFlag());
        // A missing or non-numeric flag parses to 0, so in that case only download status 5 can
        // open the system uninstaller.
        int flagInt = 0;
        try {
            flagInt = Integer.parseInt(appFlag);
        } catch (Exception e) {
            Log.e(TAG, "parse int has exception = " + e.getMessage());
        }
        if ((FLAG_SYSUNINS == (flagInt & FLAG_SYSUNINS))
            || appInfo.getDownloadStatus() == 5) {
            try {
                // The system uninstall screen opens only when the package has a launch intent,
                // meaning it is installed on the device with a launcher entry.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.getAppPackageName());
                Log.d(TAG, "showUninstallDialog, intent="+ intent);
                if (intent != null) {
                    Uri packageuri = Uri.parse("package:" + appInfo.getAppPackageName());
                    Intent uninstall = new Intent(Intent.ACTION_DELETE, packageuri);
                    uninstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(uninstall);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on every non-64-bit path. When called from a ShortCutActivity, that activity is
        // closed afterward.
        LockAppManager.getInstance().unlockApp(context, appInfo);
        if (context instanceof ShortCutActivity) {
            ((ShortCutActivity) context).finish();
        }
    }

    /**
     * The repository refresh runs synchronously, before any adapter refresh is posted. While
     * refreshEnabled is false, only the adapter refresh is held back; the count report and the
     * fromMainApp broadcast still go out.
     */
    private void notifyUninstalled(boolean fromMainApp) {
        AppRepository.getInstance(context).refresh(); // the grids read the lists through its cache
        if (refreshEnabled) {
            notifyDataChanged();
        }
        AppUtils.reportAppAndSpaceCount(context);
        if (fromMainApp) {
            Intent updateViewIntent = new Intent(context.getPackageName() + VersionManager.ACTION_UPDATE_VIEW_SUFFIX);
            updateViewIntent.putExtra("type", VersionManager.UPDATE_TYPE_REMOVE_APP);
            context.sendBroadcast(updateViewIntent);
        }
    }

    /**
     * Posts to the main thread because adapter updates belong there. A null adapter makes the
     * posted task do nothing, and the data-change listener is only told when the adapter has one.
     */
    private void notifyDataChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyData();
                    DataChangeListener listener = adapter.getDataChangeListener();
                    Log.v(TAG, "uninstallApp :" + (listener != null));
                    if (listener != null) {
                        listener.onDataRefreshed();
                    }
                }
            }
        });
    }

    /**
     * 移除游戏的插件目录
     */
    public void removeGameRes(Context context, GaltenorAppInfo appInfo) {
        // Builds the plugin directory path; e.g. uid 2 and package p give dataDir/gameplugins/2/p,
        // while uid 0 gives dataDir/gameplugins/p.
        File dex = new File(context.getApplicationInfo().dataDir + "/gameplugins/"
            + (appInfo.getUid() > 0 ? appInfo.getUid() + "/" : "")
            + appInfo.getAppPackageName());
        if (dex.exists()) {
            Log.d(TAG, "removeGameRes dex exists");
            deleteRecursively(dex);
        }
    }

    /**
     * 移除游戏资源和配置文件
     */
    public void removeGameResAndConfig(Context context, GaltenorAppInfo appInfo) {
        // The config root depends on where the APK is stored. Paths under /data/ use the host's
        // dataDir with its package name removed plus the resource folder name; other paths use a
        // hidden folder on external storage.
        String gameConfig = Environment.getExternalStorageDirectory().toString() + "/."
            + VersionManager.getInstance().getResFolderName();
        String gameConfigFromSource = context.getApplicationInfo().dataDir.replace(context
            .getPackageName(), "") + VersionManager.getInstance().getResFolderName();
        if (appInfo.getPath().startsWith("/data/")) {
            gameConfig = gameConfigFromSource + "/game_res/3rd/";
        } else {
            gameConfig = gameConfig + "/game_res/3rd/";
        }
        // The config file is root/game_res/3rd/config/<package>.cfg; it is deleted only if it
        // exists.
        File file = new File(gameConfig + "config/" + appInfo.getAppPackageName() + ".cfg");// 配置文件
        Log.d(TAG, "removeGameRes cfg path:" + file);
        if (file.exists()) {
            Log.d(TAG, "removeGameRes cfg exists");
            file.delete();
        }
        File apk = new File(appInfo.getPath());// 游戏APK
        Log.d(TAG, "removeGameRes apk path:" + apk);
        if (apk.exists()) {
            Log.d(TAG, "removeGameRes apk exists");
            apk.delete();
        }
        // A partial download file sits next to the APK with a ".dload" suffix.
        File dload = new File(appInfo.getPath() + ".dload");
        if (dload.exists()) {
            Log.d(TAG, "removeGameRes apk dload exists");
            dload.delete();
        }
        // Same plugin directory that removeGameRes deletes.
        File dex = new File(context.getApplicationInfo().dataDir + "/gameplugins/"
            + (appInfo.getUid() > 0 ? appInfo.getUid() + "/" : "")
            + appInfo.getAppPackageName());
        Log.d(TAG, "removeGameRes dex path:" + dex);
        if (dex.exists()) {
            Log.d(TAG, "removeGameRes dex exists");
            deleteRecursively(dex);
        }
    }

    /**
     * 从列表中移除
     */
    public void removeFromList(String pkg, int type) {
        // type is matched against the uid. When no entry matches both package and uid, nothing
        // happens, and at most one entry is removed.
        if (pkg == null || appList == null || appList.isEmpty()) {
            return;
        }
        Iterator<GaltenorAppInfo> iter = appList.iterator();
        GaltenorAppInfo keepInfo = null;
        boolean keep = false;
        while (iter.hasNext()) {
            keepInfo = iter.next();
            if (pkg.equals(keepInfo.getAppPackageName()) && type == keepInfo.getUid()) {
                keep = true;
                break;
            }
        }
        // The adapter refresh is posted to the main thread only when an entry was actually
        // removed.
        if (keep) {
            appList.remove(keepInfo);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyData();
                }
            });
        }
    }

    /**
     * Renames appInfo in place: uid 0 gets the "mate" string appended, other uids get a space plus
     * uid+1. Then, on the IO pool, if a shortcut with that name exists, it broadcasts the
     * launcher's UNINSTALL_SHORTCUT with a ShortCutActivity intent carrying gameid, savePath,
     * gamelib and flag.
     */
    public void addShortCut(final Context context, final GaltenorAppInfo appInfo) {
        if (appInfo.getUid() == 0) {
            String mString_mate = ResourceUtil.getStringByName(context, "mate");
            appInfo.setAppName(appInfo.getAppName() + mString_mate);
        } else {
            appInfo.setAppName(appInfo.getAppName() + " " + (appInfo.getUid() + 1));
        }
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                boolean isAdd = AppUtils.isShortcutAdded(context, appInfo.getAppName());
                Log.d(TAG, "addShortCut = " + isAdd);
                if (isAdd) {
                    try {
                        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
                        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appInfo.getAppName());
                        shortcut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Intent shortcutIntent = new Intent("android.intent.action.MAIN");
                        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        shortcutIntent.putExtra("gameid", appInfo.getGameId());
                        shortcutIntent.putExtra("savePath", appInfo.getPath());
                        shortcutIntent.putExtra("gamelib", appInfo.getAppPackageName());
                        shortcutIntent.putExtra("flag", appInfo.getFlag());
                        shortcutIntent.setClass(context, ShortCutActivity.class);
                        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                        context.sendBroadcast(shortcut);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * @see #addShortCut(Context, GaltenorAppInfo)
     */
    private void removeShortCut(final Context context, final GaltenorAppInfo appInfo) {
        // Builds the suffixed label without changing appInfo. The existence check uses the app's
        // current name, while the broadcast names the label; the target intent carries no extras.
        final String label;
        if (appInfo.getUid() == 0) {
            String mString_mate = ResourceUtil.getStringByName(context, "mate");
            label = appInfo.getAppName() + mString_mate;
        } else {
            label = appInfo.getAppName() + " " + (appInfo.getUid() + 1);
        }
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                boolean isAdd = AppUtils.isShortcutAdded(context, appInfo.getAppName());
                Log.d(TAG, "addShortCut = " + isAdd);
                if (isAdd) {
                    try {
                        Log.d("launch", "removeShortcut:" + label);
                        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
                        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
                        shortcut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Intent shortcutIntent = new Intent("android.intent.action.MAIN");
                        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        shortcutIntent.setClass(context, ShortCutActivity.class);
                        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                        context.sendBroadcast(shortcut);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Overload that calls initWithSecondaryList.
     */
    public void init(Context context, BaseAppAdapter adapter, List<? extends GaltenorAppInfo> appList, List<? extends GaltenorAppInfo> secondaryList) {
        initWithSecondaryList(context, adapter, appList, secondaryList);
    }
}
