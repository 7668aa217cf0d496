/*
 * Lets the user pick, in a dialog, which of the app's launcher entry components appears on the
 * home screen, then applies the choice by enabling that component and disabling the rest.
 * getAppIconItems builds the candidates, marking as checked those whose enabled setting is
 * explicitly enabled. showCustomAppIconDialog shows them in a three-column grid with single
 * selection and, on confirm, posts setLauncherIcon to the main thread after 500 ms.
 * setLauncherIcon changes only components not already in their target state, and also disables
 * HelloActivity unless it is already disabled. Showing, postponing and confirming are reported
 * under event id 118000 with actions 1, 2 and 3.
 */
package com.galtenor.kxqp.util;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.widget.adapter.BaseRecyclerAdapter;
import com.galtenor.kxqp.widget.adapter.CommonViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomAppIconUtil {

    /**
     * Does nothing for a null context. The dialog is handed to RewardAdManager2 to show, and the
     * show statistic is sent right after.
     */
    public static void showCustomAppIconDialog(final Context context) {
        if (context == null) {
            return;
        }
        final Dialog dialog = new Dialog(context, R.style.pop_custom_dialog_theme);
        View mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_show_custom_app_icon, null);
        dialog.setContentView(mDialogView);
        RecyclerView recyclerView = dialog.findViewById(R.id.app_icon_recycler);
        TextView tvLeft = dialog.findViewById(R.id.tv_left);
        TextView tvRight = dialog.findViewById(R.id.tv_right);
        tvRight.setText(R.string.sure_commit);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        final List<AppInfo> appInfos = getAppIconItems(context);
        boolean isNoChecked = true;
        for (AppInfo info : appInfos) {
            if (info.checked) {
                isNoChecked = false;
                break;
            }
        }
        // The calculator entry is always in the list, so index 0 exists. When no component is
        // explicitly enabled, for example when all are in the default state, the first entry is
        // preselected.
        if (isNoChecked) {
            appInfos.get(0).checked = true;
        }
        final BaseRecyclerAdapter<AppInfo> adapter = new BaseRecyclerAdapter<AppInfo>(context,
                R.layout.item_change_app_icon, appInfos) {

            @Override
            public void convert(CommonViewHolder holder, final AppInfo item) {
                View itemView = holder.findView(R.id.item_app_icon);
                itemView.setBackgroundResource(item.icon);
                TextView appNameTextView = (TextView) holder.findView(R.id.item_app_name);
                appNameTextView.setText(item.name);
                itemView = holder.findView(R.id.item_checked);
                itemView.setVisibility(item.checked ? View.VISIBLE : View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("CustomAppIconUtil", "onBindViewHolder onClick: " + item);
                        List<AppInfo> datas = getItems();
                        // Flags on the adapter's items are cleared first and the clicked one is
                        // set afterwards, so only the clicked item stays checked. The refresh
                        // redraws every check mark.
                        for (AppInfo model : datas) {
                            model.checked = false;
                        }
                        if (!item.checked) {
                            item.checked = true;
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        };
        recyclerView.setAdapter(adapter);
        tvLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                StatisticsManager2.get().build().setDescription("以后再说点击数")
                        .setEventId(118000).setAction(2)
                        .create().send(context);
            }
        });
        tvRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                StatisticsManager2.get().build().setDescription("确认修改点击数")
                        .setEventId(118000).setAction(3)
                        .create().send(context);
                // setLauncherIcon reads the checked flags from the adapter's items when it runs,
                // 500 ms after the dialog is dismissed.
                ThreadPoolManager.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setLauncherIcon(context, adapter.getItems());
                    }
                }, 500);
            }
        });
        // The window is sized only when the dialog has one; the transparent background lets the
        // layout's own shape show.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            //窗口的宽高
            WindowManager.LayoutParams manager = window.getAttributes();
            manager.width = WindowManager.LayoutParams.MATCH_PARENT;//设置宽度
            manager.height = WindowManager.LayoutParams.WRAP_CONTENT;//设置高度
            window.setAttributes(manager);
        }
        dialog.setCanceledOnTouchOutside(true);
        RewardAdManager2.getInstance(context).showDialog(dialog);
        StatisticsManager2.get().build().setDescription("图标定制弹窗展示数")
                .setEventId(118000).setAction(1)
                .create().send(context);
    }

    /**
     * Order is Launcher2Activity when its info resolves, then the calculator entry, then
     * Launcher_SubChId_24 only for main channel 10022 with sub channel 24. checked means the
     * setting equals 1 (COMPONENT_ENABLED_STATE_ENABLED), so components in the default state 0
     * start unchecked. Each call builds a new list.
     */
    public static List<AppInfo> getAppIconItems(Context context) {
        List<AppInfo> appInfos = new ArrayList<>();
        int calculateCState = getComponentState(context, "com.galtenor.kxqp.ui.LauncherCalculator");
        int helloState = getComponentState(context, "com.galtenor.kxqp.ui.HelloActivity");
        int shortCutState = getComponentState(context, "com.galtenor.kxqp.ui.Launcher2Activity");
        Log.d("CustomAppIconUtil", "initData: state:" + shortCutState + ", " + Build.VERSION.SDK_INT + ", " + calculateCState + ", " + helloState);
        ActivityInfo launcher2Activity = getActivityInfoSafe(context, "com.galtenor.kxqp.ui.Launcher2Activity");
        Log.d("CustomAppIconUtil", "initData: activityInfo=" + launcher2Activity);
        if (launcher2Activity != null) {
            boolean isChecked = shortCutState == 1;
            appInfos.add(new AppInfo(launcher2Activity.icon, context.getString(launcher2Activity.labelRes), "com.galtenor.kxqp.ui.Launcher2Activity", isChecked));
            Log.d("CustomAppIconUtil", "initData: activityInfo=" + launcher2Activity.name + ", " + launcher2Activity.icon + ", " + launcher2Activity.labelRes);
        }
        boolean isChecked = calculateCState == 1;
        appInfos.add(new AppInfo(R.drawable.shortcut_icon_calc, context.getString(R.string.calculator), "com.galtenor.kxqp.ui.LauncherCalculator", isChecked));
        int subChId = DualaidApkInfoUser.getSubChId(context);
        if (DualaidApkInfoUser.getMainChId(context) == 10022 && subChId == 24) {
            // The extra entry's icon and label come from its manifest entry, as for
            // Launcher2Activity.
            launcher2Activity = getActivityInfoSafe(context, "com.galtenor.kxqp.ui.Launcher_SubChId_24");
            shortCutState = getComponentState(context, "com.galtenor.kxqp.ui.Launcher_SubChId_24");
            appInfos.add(new AppInfo(launcher2Activity.icon, context.getString(launcher2Activity.labelRes), "com.galtenor.kxqp.ui.Launcher_SubChId_24", shortCutState == 1));
        }
        return appInfos;
    }

    /**
     * One selectable launcher entry: icon and label resources, the component class name used to
     * enable or disable it, and whether it is the selected one. The mutable checked flag is shared
     * between the dialog's adapter and setLauncherIcon.
     */
    public static class AppInfo {
        public String componentName;
        public boolean checked;
        public int icon;
        public String name;

        AppInfo(int icon, String name, String componentName, boolean checked) {
            this.icon = icon;
            this.name = name;
            this.componentName = componentName;
            this.checked = checked;
        }

        /**
         * Leaves componentName null and checked false.
         */
        public AppInfo(int icon, String name) {
            this.icon = icon;
            this.name = name;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "AppInfo{" +
                    "appIcon=" + icon +
                    ", appName='" + name + '\'' +
                    ", componentName='" + componentName + '\'' +
                    ", isChecked=" + checked +
                    '}';
        }
    }

    /**
     * 切换快捷图标
     *
     * @param appInfos 要切换到的图标集合，里面有ischecked，就是要打开的图标，其它的都关闭
     */
    public static void setLauncherIcon(Context context, List<AppInfo> appInfos) {
        // When the running APK version differs from the first installed one,
        // GameUtil.recordShortCutInfo is called with false before any component changes.
        int currentApkVersion = DualaidApkInfoUser.getCurrentApkVersion(context);
        int firstApkVersion = DualaidApkInfoUser.getFirstApkVersion(context);
        Log.d("CustomAppIconUtil", "setLauncherIcon: currentApkVersion = " + currentApkVersion + ", firstApkVersion = " + firstApkVersion);
        if (currentApkVersion != firstApkVersion) {
            GameUtil.recordShortCutInfo(context, false);
        }
        // The copy is sorted so the caller's list keeps its order. Checked entries move to the
        // front, so the chosen component is enabled before the others are disabled.
        ArrayList<AppInfo> datas = new ArrayList<>(appInfos);
        Collections.sort(datas, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo o1, AppInfo o2) {
                Log.d("CustomAppIconUtil", "compare: o1=" + o1 + ", " + o2);
                if (o1.checked) {
                    return -1;
                } else {
                    if (o2.checked) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
        int helloState = getComponentState(context, "com.galtenor.kxqp.ui.HelloActivity");
        Log.d("CustomAppIconUtil", "onClickRight: appInfos=" + datas + ", " + helloState);
        //特殊处理启动图标
        boolean isHideHello = helloState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || helloState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        List<AppInfo> componentNameList = new ArrayList<>();
        for (AppInfo appInfo : datas) {
            // A component in the default state is never skipped, so it always gets an explicit
            // enable or disable.
            int state = getComponentState(context, appInfo.componentName);
            //跳过已处于目标状态的组件
            if ((appInfo.checked && state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                    || (!appInfo.checked && state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)) {
                continue;
            }
            componentNameList.add(appInfo);
        }
        for (int i = 0; i < componentNameList.size(); i++) {
            AppInfo appInfo = componentNameList.get(i);
            // isOnlyHome is true only for the last call in the run. Example: calculator checked
            // and Launcher2Activity unchecked, both needing a change. If Hello is already
            // disabled, the calls are (calc, true, false) then (Launcher2, false, true). Otherwise
            // both pass false, and the Hello disable below carries true.
            boolean isOnlyHome = (isHideHello == false && i >= componentNameList.size() - 1);
            GameUtil.changeLauncherComponent(context, appInfo.checked, appInfo.componentName, isOnlyHome);
        }
        if (isHideHello) {
            GameUtil.changeLauncherComponent(context, false, "com.galtenor.kxqp.ui.HelloActivity", true);
        }
    }

    /**
     * Used by getAppIconItems, where a null result drops Launcher2Activity from the list.
     */
    private static ActivityInfo getActivityInfoSafe(Context context, String name) {
        ActivityInfo activityInfo = null;
        int state = getComponentState(context, name);
        ComponentName componentName = new ComponentName(context.getPackageName(), name);
        try {
            // Disabled or default components need MATCH_DISABLED_COMPONENTS to be found. The other
            // branch passes MATCH_ALL (131072). Returns null if the lookup throws.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                activityInfo = context.getPackageManager().getActivityInfo(componentName, PackageManager.MATCH_DISABLED_COMPONENTS);
            } else {
                activityInfo = context.getPackageManager().getActivityInfo(componentName, PackageManager.MATCH_ALL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activityInfo;
    }

    /**
     * Returns the package manager's explicit setting for a component of this app: 0 default, 1
     * enabled, 2 disabled, as compared elsewhere in this class.
     */
    public static int getComponentState(Context context, String name) {
        return context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context.getPackageName(), name));
    }

    /**
     * 更换图标时是否在一天内
     */
    public static boolean isWithinOneDay(Context context) {
        // Example: a time saved 23 hours ago gives true, 25 hours ago false. The absolute value
        // also counts a stored time up to a day in the future.
        long last = GlobalConfigManager.getChangeAppIconTime(context);
        return Math.abs(System.currentTimeMillis() - last) < 24 * 60 * 60 * 1000;
    }

    /**
     * Same entries as getAppIconItems, built fresh on each call.
     */
    public static List<AppInfo> getAppIconList(Context context) {
        return getAppIconItems(context);
    }
}
