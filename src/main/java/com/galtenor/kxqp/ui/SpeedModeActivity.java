/*
 * Shows the two packages named in gamePackages once for each user id that has apps, and lets the
 * user turn speed mode on or off. loadApps reads the package data on the UI thread. A worker
 * thread then finds the user ids and posts them to handler as message 0, which fills the list. The
 * toggle calls switchSpeedMode, which runs PackageManagerProxy.switchMode on a pool thread and
 * posts message 1. On failure, handler rolls back the "speed_mode_on" preference, the speedModeOn
 * field and the toggle together, so all three agree again.
 */
package com.galtenor.kxqp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.Versioning;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.util.LockAppManager;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.ResourceUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.widget.CustomToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SpeedModeActivity extends BaseActivity {
    private LinearLayout loadingLayout;
    /**
     * While true, loadApps makes the loading layout visible on every call, even one that then
     * returns early because a scan is still running.
     */
    private boolean showLoading = true;
    private ListView appListView;
    private AppAdapter adapter;
    private SharedPreferences lockAppPrefs;
    CustomToggleButton speedToggle;
    /**
     * Names of the gamePackages entries that loadApps found installed, kept in the same order as
     * appInfos.
     */
    private List<String> packageNames = new ArrayList<>();
    /**
     * User ids that have at least one app, replaced only when handler gets message 0. List rows
     * are grouped by user, so a row is userIndex * appInfos.size() + appIndex.
     */
    private List<Integer> userIds = new ArrayList<>();
    private Context context;
    private Dialog dialog;
    /**
     * Stops overlapping scans: set before the worker starts and cleared only when message 0
     * arrives, even on the no-apps path.
     */
    private boolean loading = false;
    /**
     * Overwritten from the stored preference in onCreate. While true, list taps only show a toast,
     * and getView uses enabledTextColor.
     */
    private boolean speedModeOn = true;
    private int enabledTextColor = 0;
    private int disabledTextColor = 0;
    private LinearLayout noAppLayout;
    /**
     * loadApps looks up index 0 and index 1 in two separate blocks. switchSpeedMode checks both
     * for each user before it restores packages.
     */
    public static final String[] gamePackages = {
            "com.google.android.play.games",
            "com.android.vending"
    };

    /**
     * 应用列表
     */
    private List<GaltenorAppInfo> appInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(ResourceUtil.getLayoutId(context, "speed_mode_activity"));
        lockAppPrefs = getSharedPreferences("lock_app", MODE_PRIVATE);

        appListView = findViewById(R.id.app_listview_app);
        loadingLayout = findViewById(R.id.ll_loading_all);
        noAppLayout = findViewById(R.id.add_no_app_layout);
        ((TextView) findViewById(R.id.speed_mode_desc)).setText(String.format(context.getString(R.string.speed_mode_desc), context.getString(
                R.string.app_name)));

        enabledTextColor = getResources().getColor(R.color.secondary_gray_color);
        disabledTextColor = getResources().getColor(R.color.image_item_text_color);
        // The "settings" preference "speed_mode_on" defaults to false and is the persisted copy of
        // speedModeOn.
        final SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        speedToggle = findViewById(R.id.private_toggle);
        speedModeOn = settings.getBoolean("speed_mode_on", false);
        speedToggle.setToggle(speedModeOn);
        speedToggle.setOnSwitchButtonClickListener(new CustomToggleButton.OnSwitchClickListener() {
            @Override
            public void onSwitchClick(CustomToggleButton view, boolean on) {
                // Compares against the stored value, not the field, so a click that matches the
                // saved state does nothing.
                if (settings.getBoolean("speed_mode_on", false) != on) {
                    if (on) {
                        // Turning on waits for the confirmation dialog, which writes the
                        // preference itself.
                        showEnableDialog();
                    } else {
                        // Turning off is saved before the switch runs. If the switch fails,
                        // message 1 writes true back.
                        settings.edit().putBoolean("speed_mode_on", on).apply();
                        speedModeOn = on;

                        ProgressDialogHelper pdh = ProgressDialogHelper.getInstance();
                        pdh.init(context);
                        // 如果文件被删除
                        boolean oom = false;
                        // Checks, for every user id and package, that a plugin directory exists.
                        // User 0 uses dataDir/gameplugins/<pkg> and user 2 uses
                        // dataDir/gameplugins/2/<pkg>. The break leaves only the inner loop, but
                        // oom stays true once set.
                        int first = userIds.size();
                        int second = packageNames.size();
                        try {
                            if (first > 0 && second > 0) {
                                for (int i = 0; i < first; i++) {
                                    Integer uid = userIds.get(i);
                                    try {
                                        uid = userIds.get(i);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (uid != null) {
                                        int userid = uid;
                                        for (int j = 0; j < second; j++) {
                                            File filePlugins = new File(context.getApplicationInfo().dataDir + "/gameplugins/" + (userid > 0 ? (userid + "/") : "") + packageNames.get(
                                                    j));
                                            if (!filePlugins.exists()) {
                                                oom = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.d("SpeedModeActivity", "callBack Exception = " + oom);
                        }

                        // The progress text key depends on whether any plugin directory was
                        // missing.
                        pdh.show(oom ? "ongoing_off_import" : "ongoing_off");
                        switchSpeedMode(0);
                    }
                }
            }
        });
        // appInfos must exist before loadApps clears it.
        appInfos = new ArrayList<>();
        loadApps();

        initListListener();
        initBackButton();
    }

    private void initBackButton() {
        ((ImageView) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    /**
     * Time of the last "unavailable" toast, which limits that toast to about one per second.
     */
    private long lastToastTime = 0;


    private void initListListener() {
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (speedModeOn) {
                    long now = System.currentTimeMillis();
                    // Math.abs keeps the throttle working if the clock moves backwards.
                    if (Math.abs(now - lastToastTime) > 1000) {
                        lastToastTime = now;
                        Toast.makeText(context, R.string.speed_mode_unavailable, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                selectedHolder = (AppViewHolder) view.getTag();
                if (appInfos.size() > 0) {
                    // Splits the row into app and user. With 2 apps and 3 users, position 5 gives
                    // app 5 % 2 = 1 and user userIds.get(5 / 2 = 2).
                    GaltenorAppInfo info = appInfos.get(position % appInfos.size());
                    int uid = userIds.get(position / appInfos.size());

                    // Installs that app's APK path for the chosen user id through PlatSdk.
                    PlatSdk.getInstance().installPackage(context, info.getPath(), null, uid);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    AppViewHolder selectedHolder;

    /**
     * Syncs the toggle with the field and reloads. Right after onCreate, this second loadApps
     * returns early if the first scan is still running.
     */
    @Override
    public void onResume() {
        super.onResume();
        speedToggle.setToggle(speedModeOn);
        loadApps();
    }

    /**
     * Refills appInfos and packageNames synchronously, then leaves the user id scan to a thread.
     * userIds keeps its old contents until that scan reports back.
     */
    private void loadApps() {
        if (showLoading) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        if (loading) {
            return;
        }
        loading = true;
        packageNames.clear();
        appInfos.clear();
        PackageManager pm = getPackageManager();
        {
            String pkg = gamePackages[0];
            PackageInfo packageInfo;
            try {
                // getPackageInfo throws for a package that isn't installed. The empty catch just
                // leaves that package out of both lists.
                packageInfo = pm.getPackageInfo(pkg, 0);
                if (packageInfo != null) {
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);

                    packageNames.add(pkg);

                    String appName = "";

                    appName = applicationInfo.loadLabel(pm).toString();

                    Bitmap icon = AppUtils.drawableToBitmap(packageInfo.applicationInfo.loadIcon(pm));
                    String path = "";
                    // Falls back to AppUtils for the APK path when sourceDir is null.
                    path = applicationInfo.sourceDir == null ? AppUtils.getInstance().getInstalledApkPath(pkg) : applicationInfo.sourceDir;

                    GaltenorAppInfo appInfo = new GaltenorAppInfo(null, pkg, appName, icon, null, path, null, null, null,
                            0);
                    appInfos.add(appInfo);
                }
            } catch (Exception e) {

            }
        }
        {
            // Same steps as the block above, for the second package.
            String pkg = gamePackages[1];
            PackageInfo packageInfo;
            try {
                packageInfo = pm.getPackageInfo(pkg, 0);
                if (packageInfo != null) {
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);

                    packageNames.add(pkg);

                    String appName = "";

                    appName = applicationInfo.loadLabel(pm).toString();

                    Bitmap icon = AppUtils.drawableToBitmap(packageInfo.applicationInfo.loadIcon(pm));
                    String path = "";
                    path = applicationInfo.sourceDir == null ? AppUtils.getInstance().getInstalledApkPath(pkg) : applicationInfo.sourceDir;

                    GaltenorAppInfo appInfo = new GaltenorAppInfo(null, pkg, appName, icon, null, path, null, null, null,
                            0);
                    appInfos.add(appInfo);
                }
            } catch (Exception e) {

            }
        }
        // Nothing installed: message 0 carries no list, so userIds stays as it was, but loading is
        // still reset and the adapter refreshed.
        if (appInfos.size() == 0) {
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
            return;
        }
        // The worker collects user ids into its own list; userIds is replaced on the UI thread
        // when message 0 arrives.
        new Thread() {
            @Override
            public void run() {
                // Probes users 0 through largestUserId inclusive; for example, a result of 3
                // checks 0, 1, 2 and 3. A user counts when its app list is not empty.
                int largestUserId = PlatSdk.loadMaxUid(context);
                List<?> appList = new ArrayList<>();
                final List<Integer> found = new ArrayList<>();
                for (int i = 0; i < largestUserId + 1; i++) {
                    appList = InitialData.getInstance(SpeedModeActivity.this)
                            .getAppList(-1, i);
                    if (appList.size() != 0) {
                        found.add(i);
                    }
                }
                // Drops any older pending message 0, so only the newest result is applied.
                handler.removeMessages(0);
                handler.sendMessage(handler.obtainMessage(0, found));
            }
        }.start();
    }


    /**
     * Created when the activity is constructed, so it handles messages on the main thread. Worker
     * threads post here so views are only touched on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean success = false;
            boolean on = false;

            switch (msg.what) {
                // Scan finished: clears loading, replaces userIds when a list came with the
                // message, and builds the adapter on the first result.
                case 0:
                    loading = false;
                    if (msg.obj != null) {
                        userIds.clear();
                        userIds.addAll((List<Integer>) msg.obj);
                    }
                    if (adapter == null) {
                        adapter = new AppAdapter();
                        appListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    loadingLayout.setVisibility(View.INVISIBLE);
                    adapter.getCount();
                    break;
                // Switch finished: arg1 is 1 on success, and arg2 is the requested type (1 on, 0
                // off).
                case 1:
                    ProgressDialogHelper.getInstance().dismiss();

                    success = msg.arg1 == 1;
                    on = msg.arg2 == 1;

                    if (success) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        Toast.makeText(context, on ? R.string.speed_mode_on : R.string.speed_mode_off, Toast.LENGTH_SHORT).show();
                    } else {
                        // On failure, restores the state opposite to the request in the
                        // preference, the field and the toggle.
                        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("speed_mode_on", !on).apply();
                        speedModeOn = !on;
                        speedToggle.setToggle(!on);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Row count is apps times users, with rows grouped by user in userIds order.
     */
    private class AppAdapter extends BaseAdapter {
        View itemView;
        AppViewHolder holder;

        @Override
        public int getCount() {
            // For example, 2 apps and 3 users give 6 rows. It is 0 while either list is empty.
            return appInfos.size() * userIds.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are just their positions; rows are resolved through appInfos and userIds
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its holder in the view tag, so findViewById runs only for newly
            // inflated rows.
            if (convertView != null) {
                itemView = convertView;
                holder = (AppViewHolder) itemView.getTag();
            } else {
                itemView = View.inflate(SpeedModeActivity.this.getApplicationContext(),
                        R.layout.speed_mode_item, null);
                holder = new AppViewHolder();
                holder.rootView = itemView
                        .findViewById(R.id.speed_mode_item_root);
                Versioning.setBackgroundDrawable(R.drawable.user_center_item_seletor,
                        holder.rootView, SpeedModeActivity.this);

                holder.listItemView = itemView.findViewById(R.id.mode_rl_list_item);
                holder.appNameView = itemView.findViewById(R.id.tv_app_name);
                holder.iconView = itemView.findViewById(R.id.iv_app_icon);
                holder.lockButton = itemView.findViewById(R.id.but_lockapp);
                // The lock button is hidden on every row.
                holder.lockButton.setVisibility(View.GONE);
                holder.headerLayout = itemView.findViewById(R.id.speed_mode_item_header_layout);
                holder.headerText = itemView.findViewById(R.id.speed_mode_item_header);
                itemView.setTag(holder);
            }
            //获取相应位置图标样式
            GaltenorAppInfo info = appInfos.get(position % appInfos.size());

            holder.iconView.setImageDrawable(new BitmapDrawable(info.getAppIcon()));

            String appid = "";
            if (info.getUid() != 0) {
                appid = info.getUid() + 1 + "";
            }

            holder.appNameView.setText(info.getAppName());
            // The name color follows speedModeOn, so notifyDataSetChanged after a switch recolors
            // the rows.
            if (speedModeOn) {
                holder.appNameView.setTextColor(enabledTextColor);
            } else {
                holder.appNameView.setTextColor(disabledTextColor);
            }
            LockAppManager.getInstance().isLocked(info);
            // Only the first row of each user group shows a header, with a 1-based group number:
            // with 2 apps, position 4 gets "3".
            if (position % appInfos.size() == 0) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.headerText.setText(String.valueOf(position / appInfos.size() + 1));
            } else {
                holder.headerLayout.setVisibility(View.GONE);
            }
            return itemView;
        }
    }

    static class AppViewHolder {
        View rootView;
        TextView appNameView;
        ImageView iconView;
        Button lockButton;
        View listItemView;
        View headerLayout;
        TextView headerText;
    }

    /**
     * Any dialog already showing is dismissed first, so only one warning is on screen.
     */
    private void showEnableDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        String title = com.galtenor.kxqp.swipe.util.DeviceViewHelper.getString(context, "speed_mode_enable_warning");
        String left = com.galtenor.kxqp.swipe.util.DeviceViewHelper.getString(context, "dialog_cancel");
        String right = com.galtenor.kxqp.swipe.util.DeviceViewHelper.getString(context, "first_enable");
        dialog = NoticeDialogUtil.createSimpleNoticeDialog(context, title, false, left, right,
                new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("speed_mode_on", false).apply();
                        speedModeOn = false;
                        speedToggle.setToggle(false);
                        if(dialog != null && dialog.isShowing()){
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("speed_mode_on", true).apply();
                        speedModeOn = true;
                        speedToggle.setToggle(true);
                        ProgressDialogHelper pdh = ProgressDialogHelper.getInstance();
                        pdh.init(context);
                        pdh.show("ongoing_on");
                        switchSpeedMode(1);
                    }
                });
        if (dialog != null) {
            // Not cancelable, so the user must pick one of the two buttons.
            dialog.setCancelable(false);
        }
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * type 1 turns speed mode on and type 0 turns it off. The result always comes back to handler
     * as message 1, even when an exception is thrown.
     */
    private void switchSpeedMode(final int type) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                boolean success = false;
                try {
                    PackageManagerProxy pm = PackageManagerProxy.getInstance();
                    pm.prepare();
                    // The proxy uses the opposite code: 0 to turn on, 1 to turn off.
                    int pm_type = type == 1 ? 0 : 1;
                    success = pm.switchMode(pm_type);
                    if (success) {
                        // After turning off, a user whose proxy package info is missing for either
                        // package gets restorePackages for that user.
                        if (type == 0) {
                            // Restore the packages for every user that lost one of them
                            int first = userIds.size();
                            int second = packageNames.size();
                            if (second > 0) {
                                if (first > 0) {
                                    for (int i = 0; i < first; i++) {
                                        Integer uid = userIds.get(i);
                                        try {
                                            uid = userIds.get(i);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (uid != null) {
                                            int userid = uid;
                                            PackageInfo packageInfo = pm.getPackageInfo(userid, gamePackages[0], 0);
                                            PackageInfo packageInfo1 = pm.getPackageInfo(userid, gamePackages[1], 0);
                                            if (packageInfo == null || packageInfo1 == null) {
                                                AppUtils.getInstance().restorePackages(context, userid);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                time = System.currentTimeMillis() - time;
                handler.removeMessages(1);
                Message msg = handler.obtainMessage(1);
                msg.arg1 = success ? 1 : 0;
                msg.arg2 = type;
                // The field changes here, on the worker thread, only on success; the message
                // carries the same result.
                if (success) {
                    speedModeOn = type == 1;
                }
                // Keeps the progress dialog up for about a second: 300 ms of work gives a 700 ms
                // delay, and 1500 ms gives none.
                handler.sendMessageDelayed(msg, time > 1000 ? 0 : (1000 - time));
            }
        };
        // The serial executor only forwards r to the computation pool, where the switch actually
        // runs.
        ThreadPoolManager.executeSerial(new Runnable() {
            @Override
            public void run() {
                ThreadPoolManager.executeComputation(r);
            }
        });
    }
}
