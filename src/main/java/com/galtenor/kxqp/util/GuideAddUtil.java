/*
 * Shows a full-screen dialog that offers installed apps for the user to tick, then reports the
 * ticked package names through a GuideCallback. show() builds the dialog and adapter on the
 * calling thread, gathers candidates on an I/O thread with collectCandidates(), and posts
 * showAppList() back to the main thread. The grid cells load icons and labels asynchronously, and
 * their check state lives in the adapter's selectedMap. Tapping import passes that map to
 * addSelectedApps(), which may first run an extra APK check before addApps() dismisses the dialog
 * and calls onAddList. A main-looper handler and a broadcast receiver share the
 * isAdding32/isAdding64 flags to follow the adding work.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.app.ListUtil;
import com.galtenor.app.ServerConfigSync;
import com.galtenor.app.SmtServService;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.platforms.AddGameActivity;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.statistics.StatisticUtil;
import com.galtenor.kxqp.swipe.GlobalConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 引导添加应用弹窗工具类
 */
@SuppressWarnings("unchecked")
public class GuideAddUtil {
    /**
     * Both methods do nothing by default, so callers override only what they need; onAddList
     * receives null on skip, back, an empty selection or the done broadcast, and a non-empty list
     * after a real import.
     */
    public static class GuideCallback {
        public void onDismiss() {

        }

        public void onAddList(List<String> packageList) {

        }
    }
    /**
     * Set on the I/O thread by show() and read again by the handler's loadMessage branch.
     */
    private ArrayList<AppInfo> appList;
    private Dialog dialog;
    private String packageName;
    private Context context;
    private Resources resources;
    private ProgressDialogHelper doneHandler;
    /**
     * Caps how many candidates collectCandidates() returns; show() raises it to 16 before the I/O
     * task reads it, so only getGuidePackages() calls made before any show() use 12.
     */
    private int maxCount = 12;
    private GuideCallback callback;
    private AppListAdapter adapter;
    private GridView gridView;
    /**
     * Static, and set only after addSelectedApps() returns, which can be before the asynchronous
     * APK check has finished.
     */
    private static boolean importClicked = false;

    public static boolean isImporting() {
        return importClicked;
    }

    public static void setImporting(boolean importing) {
        importClicked = importing;
    }

    /**
     * Pairs a package name with its PackageInfo; equals and hashCode are not overridden, so
     * selectedMap keys match by identity and two entries with the same name stay separate.
     */
    class AppInfo {
        private String packageName;
        private PackageInfo packageInfo;

        public PackageInfo getPackageInfo() {
            return packageInfo;
        }

        public AppInfo(String packageName, PackageInfo packageInfo) {
            this.packageName = packageName;
            this.packageInfo = packageInfo;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    /**
     * Binds candidates to grid cells and keeps each cell's check state in selectedMap rather than
     * in the recycled CheckBox views.
     */
    class AppListAdapter extends BaseAdapter {

        /**
         * Initialised when the adapter is built, so the outer context must already be set, as
         * show() does before creating it.
         */
        PackageManager packageManager = context.getPackageManager();
        /**
         * Insertion order equals grid order, so addSelectedApps() reads the ticked packages in the
         * order they are shown.
         */
        private LinkedHashMap<AppInfo, Boolean> selectedMap = new LinkedHashMap<>();
        private ArrayList<AppInfo> items = new ArrayList<>();
        private List<Integer> positions = new ArrayList<>();

        /**
         * Needs gridView to be assigned first; a transparent selector hides the default press
         * highlight.
         */
        public AppListAdapter() {
            gridView.setSelector(new ColorDrawable(0));
        }

        public HashMap<AppInfo, Boolean> getSelectedMap() {
            return selectedMap;
        }

        /**
         * Rebuilds both the items and selectedMap, so every item gets a map entry and getView can
         * unbox its value without a null check.
         */
        public void setItems(ArrayList<AppInfo> data) {
            items.clear();
            selectedMap.clear();
            //如果预置数量不少于30，只取前30个数据
            List<String> predata = Arrays.asList(PresetConfig.preselectedPackages);
            // Example: with 40 preset names only the first 30 can trigger preselection.
            if (predata != null && predata.size() >= 30) {
                predata = predata.subList(0, 30);
            }
            for (int i = 0; i < data.size(); i++) {
                AppInfo data1 = data.get(i);
                items.add(data1);
                // Only the first max positions can start ticked: 3 normally, 1 in single-preselect
                // mode.
                int max = 3;
                if (GlobalConfigManager.isSinglePreselectMode(context)) {
                    max = 1;
                }
                // Example with max 3 and presets {a, c, d} for items [a, b, c, d]: a and c start
                // true, b is false, and d is false because index 3 is not below 3.
                if (i < max && predata != null && predata.contains(data1.getPackageName())) {
                    selectedMap.put(data1, true);
                } else {
                    selectedMap.put(data1, false);
                }
            }
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated anew when none is given or its tag is not a ViewHolder; otherwise
            // the recycled holder is reused.
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_guide_add_new1, null);
                ViewHolder holder = new ViewHolder();
                holder.rootView = convertView.findViewById(R.id.root_relative);
                convertView.setBackgroundColor(Color.WHITE);
                holder.nameView = convertView.findViewById(R.id.item_app_name);
                holder.tipView = convertView.findViewById(R.id.item_app_tip);
                holder.iconView = convertView.findViewById(R.id.item_app_icon);
                holder.checkBox = convertView.findViewById(R.id.item_checkbox);
                convertView.setTag(holder);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            final AppInfo appInfo = items.get(position);
            String packageName = appInfo.getPackageName();
            //特殊处理添加按钮
            if ("add".equals(packageName)) {
                holder.checkBox.setVisibility(View.GONE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        context.startActivity(new Intent(context, AddGameActivity.class));
                    }
                });
            } else {
                // The checkbox state and click listener are set on every call, even when the bound
                // item is unchanged, so a recycled view never shows another item's state.
                boolean checked = selectedMap.get(appInfo);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(checked);
                // The checkbox ignores direct taps so the whole cell is the touch target; the
                // listener flips the box and writes the same value into selectedMap to keep both
                // in step.
                holder.checkBox.setClickable(false);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean select = holder.checkBox.isChecked();
                        holder.checkBox.setChecked(!select);
                        selectedMap.put(appInfo, !select);
                    }
                });
            }

            //视图绑定到新的应用时加载图标和名称
            if (holder.boundInfo != appInfo) {
                // The holder records which item it is bound to, so a recycled view shown for a
                // different item loads that item's icon and label again.
                holder.boundInfo = appInfo;
                // Records each position bound to a new item, in binding order, duplicates
                // included.
                positions.add(position);
                try {
                    loadIconAndLabel(position, holder);
                } catch (Exception e) {
                    Log.e("GuideAddUtil", "handleIconAndName getView: has exception = " + e.getMessage());
                }

                // The recommendation tip is cleared first so a recycled cell loses its old tip,
                // then filled only at positions 0, 1 and 3 when tips are on and
                // collectCandidates() has loaded extraTexts.
                boolean can = position == 0 || position == 1 || position == 3;
                holder.tipView.setText(null);
                if (GlobalConfigManager.shouldShowRecommendTips(context)) {
                    if (extraTexts != null && can) {
                        boolean containsKey = extraTexts.containsKey(packageName);
                        String text = extraTexts.get(packageName);
                        Log.d("GuideAddUtil", "getView: packageName=" + packageName + ",text=" + text + ", " + containsKey);
                        holder.tipView.setText(text);
                    }
                }
            }

            return convertView;
        }

        /**
         * Queues the lookup on ThreadPoolManager's queue so loadLabel and loadIcon stay off the
         * main thread, then posts the results back to it.
         */
        private void loadIconAndLabel(final int position, final ViewHolder holder) {
            DebugLog.logDebug("GuideAddUtil", "handleIconAndName: " + position + ", " + holder);
            // 异步加载应用图标和标签
            ThreadPoolManager.executeQueue(new Runnable() {
                @Override
                public void run() {
                    // Stops early when the owning Activity is finishing, so no views of a closing
                    // dialog are updated.
                    if (context instanceof Activity && context != null && ((Activity) context).isFinishing()) {
                        return;
                    }


                    // The item is read again when the task runs, so a position past the current
                    // list, or an item without PackageInfo, ends the task with nothing applied.
                    if (position < items.size()) {
                        final AppInfo appInfo = items.get(position);
                        if (appInfo == null) {
                            return;
                        }
                        PackageInfo packageInfo = appInfo.getPackageInfo();
                        if (packageInfo == null) {
                            return;
                        }

                        // 获取应用名称
                        final String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                        // 获取应用图标
                        final Drawable drawable = packageInfo.applicationInfo.loadIcon(packageManager);
                        // Label and icon are applied only if the holder is still bound to the same
                        // item; a cell recycled for another item while the task ran keeps what its
                        // newer binding loads.
                        ThreadPoolManager.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (holder != null && holder.boundInfo == appInfo) {
                                    if (holder.iconView != null) {
                                        holder.iconView.setImageDrawable(drawable);
                                    }
                                    if (holder.nameView != null) {
                                        holder.nameView.setText(label);
                                    }
                                }
                            }
                        });
                    }
                }
            });

        }
    }

    /**
     * Caches the cell's views; boundInfo tells getView and the async loader which item the cell
     * currently shows.
     */
    private class ViewHolder {
        RelativeLayout rootView;
        TextView nameView;
        ImageView iconView;
        CheckBox checkBox;
        TextView tipView;
        AppInfo boundInfo;
    }

    /**
     * Holds the same package name that getView treats as the add-app entry.
     */
    private final String addTag = "add";

    /**
     * One lazily created instance; each show() call replaces the context, callback, dialog and
     * adapter it holds.
     */
    private static GuideAddUtil instance;

    public static GuideAddUtil getInstance() {
        if (instance == null) {
            instance = new GuideAddUtil();
        }
        return instance;
    }

    private GuideAddUtil() {
    }

    /**
     * Returns without doing anything when either argument is null, so no callback fires in that
     * case.
     */
    public void show(Context context, GuideCallback callback) {
        if (context == null || callback == null) {
            return;
        }
        this.context = context;
        this.packageName = context.getPackageName();
        this.resources = context.getResources();
        this.callback = callback;

        // The dialog exists before any candidates are known; it becomes visible only in
        // showDialog(), after the background gathering finds at least one app.
        dialog = new Dialog(context, R.style.pop_custom_dialog_theme);
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_guide_add_new1,
                null);
        dialog.setContentView(view);

        gridView = view.findViewById(R.id.griView_guide_add);
        // Must follow the gridView assignment, because the adapter constructor sets the grid's
        // selector.
        adapter = new AppListAdapter();
        Button btnImport = view.findViewById(R.id.guide_add_import);
        btnImport.setText(GlobalConfigManager.isFreeMode(this.context) ? this.context.getString(R.string.free_guide_add_import) :
                this.context.getString(R.string.guide_add_import));
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<AppInfo, Boolean> selectedCache = adapter.getSelectedMap();
                addSelectedApps(selectedCache);
                importClicked = true;
            }
        });
        view.findViewById(R.id.guide_add_jump).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticUtil.reportRecommendDialogSkip(context);
                dismissDialog();
                if (GuideAddUtil.this.callback != null) {
                    GuideAddUtil.this.callback.onAddList(null);
                    GuideAddUtil.this.callback.onDismiss();
                }
            }
        });

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(R.color.dialog_bg_color);
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
            p.height = ViewGroup.LayoutParams.MATCH_PARENT;
            p.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(p);
        }

        // Set before the I/O task starts, so collectCandidates() below stops at 16 apps.
        maxCount = 16;
        dialog.setCanceledOnTouchOutside(false);
        // Back is always consumed: it reports the statistic, closes a showing dialog and sends
        // onAddList(null) then onDismiss(), the same pair the skip button sends.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    StatisticUtil.reportRecommendDialogBack(context);
                    if (GuideAddUtil.this.dialog != null && GuideAddUtil.this.dialog.isShowing()) {
                        GuideAddUtil.this.dialog.dismiss();
                        if (GuideAddUtil.this.callback != null) {
                            GuideAddUtil.this.callback.onAddList(null);
                            GuideAddUtil.this.callback.onDismiss();
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        // Package lookups run on an I/O thread; if none of the candidates is installed the task
        // returns early, the dialog is never shown and no callback fires.
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                appList = collectCandidates(context);

                //没有待选项不弹窗
                if (appList.size() == 0) return;

                // Adapter and dialog are touched only on the main thread, so the result is posted
                // back there.
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        showAppList(appList);
                    }
                });
            }
        });
    }


    /***
     * 显示待选列表项
     */
    public void showAppList(ArrayList<AppInfo> appInfos) {
        Log.d("GuideAddUtil", "showDialog: " + (appInfos != null ? appInfos.size() : null));
        // setItems dereferences the list, so callers pass a non-null list; the adapter is attached
        // after its data is set, and the dialog shown last.
        adapter.setItems(appInfos);
        gridView.setAdapter(adapter);
        showDialog();
    }


    /**
     * Shows only a built dialog that is not yet visible; if show throws, the reference is dropped
     * and later calls do nothing until show() builds a new dialog.
     */
    public void showDialog() {
        Log.d("GuideAddUtil", "showDialog: ");
        try {
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
                StatisticUtil.reportRecommendDialogShowOneKey(context);
            }
        } catch (Exception e) {
            Log.e("GuideAddUtil", "showDialog()", e);
            dialog = null;
        }
    }

    public void dismissDialog() {
        try {
            // The reference is cleared only after a successful dismiss, or when dismiss throws; a
            // dialog that is not showing stays referenced.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            Log.e("GuideAddUtil", "dismissDialog()", e);
            dialog = null;
        }
    }

    /**
     * 从预制名单与服务器拉取的名单中，获取用户已安装应用的packagename，达到上限后直接中断排查，防止耗时
     */
    private ArrayList<AppInfo> collectCandidates(Context context) {
        Log.d("GuideAddUtil", "getPackageNameList: ");
        ArrayList<AppInfo> appInfos = new ArrayList<>();
        // Names on the blacklist are skipped before any PackageManager lookup.
        ArrayList<String> blackList = getBlackList(context);

        //合并去重server以及预置应用
        ArrayList<String> androidApps = new ArrayList<>();
        // Server recommendations come first and preset extras follow, each name kept once at its
        // first position; for example recommendations [a, b] plus extras [b, c] give [a, b, c].
        List<String> recommendPkgs = RecommendListManager.getInstance().getRecommendList(this.context);
        for (String addPkg : recommendPkgs) {
            if(!androidApps.contains(addPkg)) {
                androidApps.add(addPkg);
            }
        }
        for (String addPkg : PresetConfig.extraCandidatePackages) {
            if (!androidApps.contains(addPkg)) {
                androidApps.add(addPkg);
            }
        }

        // Loads the tip texts into the extraTexts field as a side effect; getView reads them
        // later.
        if (GlobalConfigManager.shouldShowRecommendTips(context)) {
            extraTexts = VersionManager.getInstance().queryRecommendAppTips(context, 1);
        }

        PackageManager pm = context.getPackageManager();

        // Walks the merged names in order and stops at maxCount installed matches, so for example
        // 40 names with the cap at 16 stop at the 16th installed one.
        for (String pkg : androidApps) {
            if (blackList.contains(pkg)) {
                continue;
            }
            // getPackageInfo throws for a package that is not installed; the empty catch turns
            // that into a skip, as it does for any other failure here.
            try {
                PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
                if (packageInfo == null) {
                    continue;
                }
                // Packages in ignoredPackages are left out only when Arm64Utils reports they need
                // an arm64 install.
                if (AppConstants.ignoredPackages.contains(pkg) &&
                        Arm64Utils.needsArm64Install(context, pkg)){
                    Log.d("GuideAddUtil", "getAppInfoList: filter " + pkg);
                    continue;
                }
                AppInfo appInfo = new AppInfo(pkg, packageInfo);
                appInfos.add(appInfo);
                if (appInfos.size() == maxCount) {
                    break;
                }
            } catch (Exception e) {

            }
        }

        Log.d("GuideAddUtil", "getPackageNameList: end");

        return appInfos;
    }

    /**
     * Package-name-to-tip map filled by collectCandidates(); it stays null while tips are off, and
     * getView then shows none.
     */
    private Map<String,String> extraTexts;

    /**
     * Combines the stored "pkg" value from "ext_app_info" with either the saved "black_list"
     * preference or, when that key is absent, AppConstants.defaultBlackList.
     */
    public ArrayList<String> getBlackList(Context context) {
        ArrayList<String> blackList = new ArrayList<>();
        String pkg = PrefsHelper.getString(context, "ext_app_info", "pkg", null);
        if(!TextUtils.isEmpty(pkg)) {
            blackList.add(pkg);
        }
        SharedPreferences sp = context.getSharedPreferences("appsConfig", Context.MODE_PRIVATE);
        String blackListOnLocal = sp.getString("black_list", null);
        if (blackListOnLocal == null) {
            blackList.addAll(Arrays.asList(AppConstants.defaultBlackList));//添加默认黑名单。
        } else {
            // Entries are split on ";" and empty pieces dropped, so "a;;b" yields a and b; a saved
            // empty string yields no entries and also keeps the defaults out.
            String[] split = blackListOnLocal.split(";");
            for (String pkg_item : split) {
                if(!TextUtils.isEmpty(pkg_item)) {
                    blackList.add(pkg_item);
                }
            }
        }
        return blackList;
    }


    /**
     * Appends extraBlackList names missing from defaultBlackList by replacing the static array,
     * only when all of the AppConfig and PhoneInfoUser conditions hold.
     */
    public static void updateDefaultBlackList(Context context) {
        Log.d("GuideAddUtil", "updateDefaultBlackList: start " + context + ", " + context.getApplicationContext()+", "+ListUtil.getProcessName());
        if (AppConfig.shouldExtendBlackList(context)) {
            if (PhoneInfoUser.isHuaweiPhone()) {
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P && PhoneInfoUser.isMemoryLessThan4G(context)) || PhoneInfoUser.isHuaweiModel()) {
                    Log.d("GuideAddUtil", "updateDefaultBlackList: count = " + AppConstants.defaultBlackList.length);
                    // Duplicates are skipped, so repeated calls leave the array unchanged once
                    // both lists are merged.
                    ArrayList<String> list = new ArrayList(Arrays.asList(AppConstants.defaultBlackList));
                    ArrayList<String> list2 = new ArrayList(Arrays.asList(AppConstants.extraBlackList));
                    for (String pkg : list2) {
                        if (!list.contains(pkg)) {
                            list.add(pkg);
                        }
                    }
                    // The new array affects only later getBlackList() calls, and only while no
                    // "black_list" preference is saved.
                    AppConstants.defaultBlackList = list.toArray(new String[]{});
                    Log.d("GuideAddUtil", "2updateDefaultBlackList: count = " + AppConstants.defaultBlackList.length);
                }
            }
        }
        Log.d("GuideAddUtil", "updateDefaultBlackList: end");
    }


    /**
     * Shared by addApps(), the handler and the receiver: addApps() sets isAdding32, the done
     * broadcast clears it, and the receiver completes only while isAdding64 is false.
     */
    private boolean isAdding32;
    private boolean isAdding64;
    private boolean receiverRegistered = false;

    /**
     * 收集选中的应用并添加
     */
    private void addSelectedApps(HashMap<AppInfo, Boolean> appInfos) {
        // Keeps only entries mapped to true, in the map's iteration order.
        final ArrayList<String> pkgNames = new ArrayList<>();
        for (AppInfo appInfo : appInfos.keySet()) {
            Boolean checked = appInfos.get(appInfo);
            if (checked != null && checked) {
                pkgNames.add(appInfo.getPackageName());
            }
        }
        // The config pull runs on an I/O thread alongside the rest and is not awaited.
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                ServerConfigSync.pullStartAppConfig(context, pkgNames);
            }
        });
        // One package is checked by name: when it is ticked and Arm64Utils says it needs an arm64
        // install, adding waits for the APK copy result; otherwise addApps() runs at once.
        if (pkgNames.contains("com.tencent.mm") && Arm64Utils.needsArm64Install(context, "com.tencent.mm")) {
            Arm64Utils.checkAndCopySdcardApk(context, 0, "com.tencent.mm", new Arm64Utils.ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    Log.d("GuideAddUtil", "onHandle: " + success);
                    if (success) {
                        addApps(pkgNames);
                    } else {
                        // When the copy fails, arm info is fetched; on success the package is kept
                        // if an arm entry exists for it and removed otherwise, and either way the
                        // rest are added.
                        Arm64Utils.getInstance().checkArmInfo(context, new Arm64Utils.ArmInfoCallback() {
                            @Override
                            public void onSuccess() {
                                if (Arm64Utils.findArmBean(context, "com.tencent.mm") != null) {
                                    String innerApkPath = Arm64Utils.getInnerApkPath(context, "com.tencent.mm");
                                    Log.d("GuideAddUtil", "onClick: exit = " + new boolean[]{new File(innerApkPath).exists()}[0]);
                                    addApps(pkgNames);
                                } else {
                                    pkgNames.remove("com.tencent.mm");
                                    addApps(pkgNames);
                                }
                            }

                            // On failure only a log line is written: addApps() is not called, so
                            // the dialog stays open and no callback fires.
                            @Override
                            public void onFailure(String reason) {
                                Log.d("GuideAddUtil", "onFailed: " + reason);
                            }
                        });
                    }
                }
            });
        } else {
            addApps(pkgNames);
        }
    }

    /**
     * Closes the dialog and reports through onAddList, but only when a callback is set; onDismiss
     * is not called on this path.
     */
    private void addApps(ArrayList<String> pkgNames) {
        // With nothing ticked the callback receives null rather than an empty list.
        if (pkgNames.isEmpty()) {
            if (callback != null) {
                dismissDialog();
                callback.onAddList(null);
            }
            return;
        }
        // Marks the adding work as started; the done broadcast clears this flag.
        isAdding32 = true;
        // Builds the log string with ";" between names and none at the end, so [a, b, c] gives
        // "a;b;c".
        StringBuilder s32 = new StringBuilder();
        for (int i = 0; i < pkgNames.size(); i++) {
            if (i == pkgNames.size() - 1) {
                s32.append(pkgNames.get(i));
            } else {
                s32.append(pkgNames.get(i) + ";");
            }
        }
        Log.d("GuideAddUtil", "addApps(): 32位=" + s32.toString());
        if (callback != null) {
            dismissDialog();
            callback.onAddList(pkgNames);
        }
    }

    /**
     * Handler处理信息
     */
    private final int checkMessage = 1;
    /**
     * Its value 2 selects the handler branch that redisplays the list stored in appList.
     */
    private final int loadMessage = 2;
    /**
     * Zero means no pid recorded yet; the first matching service pid found by the check branch is
     * stored here and later ones must equal it.
     */
    private int mainProcessPid = 0;
    /**
     * Bound to the main looper, so its branches may touch the dialog and adapter.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.d("GuideAddUtil", "handleMessage: msg = " + msg.what);
            switch (msg.what) {
                // isRun starts as the inverse of isAdding32; the service scan runs only while
                // adding is in progress.
                case checkMessage:
                    //检查添加服务是否仍在运行
                    boolean isRun = !isAdding32;
                    if (!isRun) {
                        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningServiceInfo> serviceList;
                        // Requests up to 400 running services, then uses the size actually
                        // returned.
                        int serviceSize = 400;
                        serviceList = am.getRunningServices(serviceSize);
                        if (serviceList != null) {
                            serviceSize = serviceList.size();
                            Log.d("GuideAddUtil", "serviceList size = " + serviceSize);
                            for (int i = 0; i < serviceSize; i++) {
                                Log.d("GuideAddUtil", "serviceList[" + i + "] = "
                                        + serviceList.get(i).service.getClassName()
                                        + ",serviceList PackageName = " + serviceList.get(i).service.getPackageName());
                                // A service counts only when its class name equals
                                // SmtServService's simple name and it belongs to this package; the
                                // first such pid is recorded, and later checks pass only for that
                                // same pid.
                                final String className = SmtServService.class.getSimpleName();
                                if (className.equals(serviceList.get(i).service.getClassName())) {
                                    if (context.getPackageName().equals(serviceList.get(i).service.getPackageName())) {
                                        int cPid = serviceList.get(i).pid;
                                        Log.d("GuideAddUtil", "MSG_CHECK_ACTIVE_SRV cpid = " + cPid + ", mMainProcess = " + mainProcessPid);
                                        if (mainProcessPid == 0) {
                                            //初始化赋值
                                            isRun = true;
                                            mainProcessPid = cPid;
                                        } else if (mainProcessPid == cPid) {
                                            isRun = true;
                                        }
                                        if (isRun) {
                                            break;
                                        }
                                        //判断64位
                                    } else if ((context.getPackageName() + ".b64")
                                            .equals(serviceList.get(i).service.getPackageName())) {

                                    }
                                }
                            }
                        }
                    }
                    Log.d("GuideAddUtil", "isRun = " + isRun);

                    // While running, any pending check is removed before one is queued for 20 000
                    // ms later, so at most one check waits in the queue.
                    if (isRun) {
                        // 仍在运行，稍后再次检查
                        handler.removeMessages(1);
                        Message message = handler.obtainMessage(1);
                        handler.sendMessageDelayed(message, 20000);
                    } else {
                        //启动添加
                        if (adapter != null) {
                            // When the check finds nothing running, the adapter's current ticks
                            // are passed to addSelectedApps() again.
                            HashMap<AppInfo, Boolean> appInfos = adapter.getSelectedMap();
                            addSelectedApps(appInfos);
                        }
                    }
                    break;
                case loadMessage:
                    showAppList(appList);
                    break;
            }
        }
    };

    /**
     * Reacts only to the package-scoped "addList.done" action; after clearing isAdding32 it
     * finishes up only if isAdding64 is false too.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ((context.getPackageName() + ".action.addList.done").equals(intent.getAction())) {
                isAdding32 = false;
                Log.d("GuideAddUtil", "mReceiver ACTION_ADD_LIST_DONE 32位 " + "isAdding_32=" + isAdding32 + " isAdding_64=" + isAdding64);
                if (!isAdding64) {
                    if (doneHandler != null) {
                        doneHandler.dismissProgressDialog();
                    }
                    //取消注册
                    if (receiverRegistered) {
                        // Unregisters through the stored context rather than the one passed in,
                        // and resets the flag afterwards so the receiver is never unregistered
                        // twice.
                        try {
                            GuideAddUtil.this.context.unregisterReceiver(receiver);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        receiverRegistered = false;
                    }
                    // Sends null to onAddList, then removes pending check messages so the
                    // 20-second polling stops.
                    if (callback != null) {
                        callback.onAddList(null);
                    }
                    if (handler != null) {
                        handler.removeMessages(checkMessage);
                    }
                }
            }
        }
    };

    /** The names of the installed apps that the guide offers to add. */
    public List<String> getGuidePackages(Context context) {
        // Runs collectCandidates() on the calling thread, with its PackageManager lookups, the
        // current maxCount cap and the extraTexts side effect, and returns the names in candidate
        // order.
        List<String> packages = new ArrayList<>();
        for (AppInfo info : collectCandidates(context)) {
            packages.add(info.getPackageName());
        }
        return packages;
    }
}
