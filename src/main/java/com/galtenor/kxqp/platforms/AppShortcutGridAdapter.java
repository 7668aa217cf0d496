package com.galtenor.kxqp.platforms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.app.AppItem;
import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.NoAdVipUpgradeUtil;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.AppListHelper;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.BooleanCallback;
import com.galtenor.kxqp.ui.deterrent.DialogBuilder;
import com.galtenor.kxqp.ui.deterrent.ShrinkFolderDialog;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.LockAppManager;
import com.galtenor.kxqp.util.PayPathManager;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.StoreUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home grid of the apps added to the virtual space: the added apps first, then the optional
 * entries (private space, multi icon, data move, WeChat clean), then the recommended apps.
 */
public class AppShortcutGridAdapter extends BaseAppAdapter {

    private static final String TAG = "AppShortcutGridAdapter";
    /** Broadcast after a recommended app was added, so each grid reloads. */
    public static final String ACTION_ADD_RECOMM = ".add_recomm_app";

    /** Grid entry types that stand for a screen of this app rather than an added app. */
    public static final String[] ACTIVITY_ICONS = {"1", "2", "3", "4", "5", "6", "7", "8"};
    /** The recommended apps shown after the added ones, shared by every grid. */
    public static List<AppItem> recommNum = new ArrayList<>();
    /** Set when the shrink-folder list changed and the folder views must be rebuilt. */
    public static boolean needShrinkRefresh;

    final Context mContext;
    final Handler mHandler = new Handler(Looper.getMainLooper());
    boolean isDeleState;
    /** The times of the last two taps, to drop double taps. */
    final long[] antiDoubleClick = new long[2];

    public boolean needAddPriv;
    public boolean needMultiIcon;
    public boolean needDataMove;
    public boolean needWechatClean;
    /** Where the app was started from, for the splash ad checks. */
    public int splashPostion;
    public BroadcastReceiver receiver;

    private final List<GaltenorAppInfo> appInfoList = new ArrayList<>();
    /** Apps of the folded spaces ("shrink_folder_uid_list"), shown as one folder to non-VIP users. */
    private final List<GaltenorAppInfo> shrinkList = new ArrayList<>();

    public AppShortcutGridAdapter(Context context) {
        mContext = context;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DebugLog.log(TAG, "onReceive: " + intent.getAction());
                notifyDataSetChanged();
            }
        };
        IntentFilter filter = new IntentFilter(context.getPackageName() + ACTION_ADD_RECOMM);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public List<GaltenorAppInfo> getAppInfoList() {
        return appInfoList;
    }

    /**
     * Shows LIST as the added apps, in its order. For a user without VIP, the apps of the folded
     * spaces go into one folder cell at the end of the grid instead.
     */
    @Override
    public void addList(List<GaltenorAppInfo> list) {
        appInfoList.clear();
        shrinkList.clear();
        if (list != null) {
            String shrinkUids = PrefsHelper.getPrefString(mContext, "sundry_config", "shrink_folder_uid_list", "");
            List<String> uids = Arrays.asList(shrinkUids.split(","));
            boolean vip = VipManager.hasAnyVip(mContext);
            for (GaltenorAppInfo info : list) {
                if (!vip && uids.contains(String.valueOf(info.getUid()))) {
                    shrinkList.add(info);
                } else {
                    appInfoList.add(info);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyData() {
        notifyDataSetChanged();
    }

    /** Takes an app that was removed from the virtual space off the grid. */
    @Override
    public void uninstallApp(GaltenorAppInfo data) {
        if (appInfoList.remove(data)) {
            notifyDataSetChanged();
        }
    }

    public void setRecommNum(List<AppItem> recommApps) {
        recommNum = recommApps != null ? recommApps : new ArrayList<AppItem>();
        notifyDataSetChanged();
    }

    /** Moves the app dragged from position FROM to position TO; the others shift by one. */
    public void refreshList(int to, int from) {
        if (from < 0 || from >= appInfoList.size() || to < 0 || to >= appInfoList.size() || from == to) {
            return;
        }
        GaltenorAppInfo moved = appInfoList.remove(from);
        appInfoList.add(to, moved);
        notifyDataSetChanged();
    }

    private int getExtraCount() {
        return (needAddPriv ? 1 : 0) + (needMultiIcon ? 1 : 0) + (needDataMove ? 1 : 0) + (needWechatClean ? 1 : 0);
    }

    @Override
    public int getCount() {
        return appInfoList.size() + getExtraCount() + (recommNum == null ? 0 : recommNum.size())
                + (shrinkList.isEmpty() ? 0 : 1);
    }

    @Override
    public Object getItem(int position) {
        if (position < appInfoList.size()) return appInfoList.get(position);
        int recommIndex = position - appInfoList.size() - getExtraCount();
        if (recommIndex >= 0 && recommNum != null && recommIndex < recommNum.size()) return recommNum.get(recommIndex);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The name of the optional entry at INDEX among those switched on, in grid order. */
    private String getExtraName(int index) {
        String[] names = {"add_priv_app", "multi_icon_app", "data_move_app", "wechat_clean_app"};
        boolean[] shown = {needAddPriv, needMultiIcon, needDataMove, needWechatClean};
        for (int i = 0; i < names.length; i++) {
            if (shown[i] && index-- == 0) return names[i];
        }
        return "";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout cell = new LinearLayout(mContext);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView iconView = new ImageView(mContext);
        int size = DeviceViewHelper.dip2px(mContext, 48);
        cell.addView(iconView, new LinearLayout.LayoutParams(size, size));
        TextView nameView = new TextView(mContext);
        nameView.setSingleLine(true);
        nameView.setGravity(Gravity.CENTER);
        cell.addView(nameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Object item = getItem(position);
        if (item instanceof GaltenorAppInfo) {
            final GaltenorAppInfo info = (GaltenorAppInfo) item;
            nameView.setText(info.getAppName());
            Bitmap bitmap = DeviceViewHelper.loadIconBitmap(mContext, info.getIconPath());
            Drawable icon = bitmap != null ? new BitmapDrawable(mContext.getResources(), bitmap)
                    : DeviceViewHelper.getAppIcon(info.getAppPackageName(), mContext);
            iconView.setImageDrawable(icon);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startApp(info, false);
                }
            });
        } else if (item instanceof AppItem) {
            AppItem app = (AppItem) item;
            nameView.setText(app.label);
            iconView.setImageDrawable(app.icon);
        } else if (!shrinkList.isEmpty() && position == getCount() - 1) {
            nameView.setText(DeviceViewHelper.getStringByName(mContext, "shrink_folder_app"));
            iconView.setImageResource(DeviceViewHelper.getDrawableId(mContext, "default_icon"));
            cell.setOnClickListener(new ShrinkFolderClickListener(this, new ArrayList<>(shrinkList)));
        } else {
            String name = getExtraName(position - appInfoList.size());
            nameView.setText(DeviceViewHelper.getStringByName(mContext, name));
            iconView.setImageResource(DeviceViewHelper.getDrawableId(mContext, name));
            if ("add_priv_app".equals(name)) {
                cell.setOnClickListener(new PrivSpaceClickListener(this));
            }
        }
        return cell;
    }

    /**
     * Starts the copy of INFO in the virtual space. A second tap within 300 ms is dropped unless
     * FORCE is set, as from a desktop shortcut. Returns whether the engine started it.
     */
    public boolean startApp(GaltenorAppInfo info, boolean force) {
        if (info == null || TextUtils.isEmpty(info.getAppPackageName())) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (!force && now - antiDoubleClick[1] < 300L) {
            return false;
        }
        antiDoubleClick[0] = antiDoubleClick[1];
        antiDoubleClick[1] = now;
        if (LockAppManager.getInstance().isAppLocked(mContext, info)) { // the lock screen starts it on the right password
            mContext.startActivity(new Intent("show_lock_app").setPackage(mContext.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("path", info.getPath()).putExtra("packageName", info.getAppPackageName()).putExtra("iconPath", info.getIconPath())
                    .putExtra("uid", info.getUid()).putExtra("arm64", info.isArm64()).putExtra("ralArm64", info.isRalArm64()).putExtra("fromShortCut", force));
            return false;
        }
        boolean started = PlatSdk.getInstance().startApp(mContext, info.getPath(), info.getAppPackageName(), info.getUid());
        if (started) {
            AppListHelper.getInstance().setLastStartTime(now);
        }
        DebugLog.log(TAG, "startApp: " + info.getAppPackageName() + ", uid=" + info.getUid() + ", splash=" + splashPostion + ", started=" + started);
        return started;
    }

    /** Tells every grid that a recommended app was added. */
    public void sendClickAddRecomApp() {
        Intent intent = new Intent(mContext.getPackageName() + ACTION_ADD_RECOMM);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /** The same, from the minified home screen. */
    public void sendClickAddRecomAppMinify() {
        Intent intent = new Intent(mContext.getPackageName() + ACTION_ADD_RECOMM);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("minify", true);
        mContext.sendBroadcast(intent);
    }

    /**
     * Click handler for the grid entry that opens the lock screen for VIP users and otherwise leads to
     * payment or a VIP upgrade.
     */
    static class PrivSpaceClickListener implements View.OnClickListener {

        final AppShortcutGridAdapter adapter;

        PrivSpaceClickListener(AppShortcutGridAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(final View view) {
            // A tap while in delete mode only leaves delete mode and tells the host it ended; it never
            // opens anything.
            if(adapter.isDeleState) {
                adapter.isDeleState = false;
                if(adapter.mContext instanceof BooleanCallback) {
                    ((BooleanCallback)adapter.mContext).onResult(false);
                }
                adapter.notifyDataSetChanged();
                return;
            }

            // Taps are ignored while the store reports it is busy.
            if (StoreUtil.isBusy(adapter.mContext)) {
                return;
            }

            // Keeps the last two tap times. The new time is stored even when the tap is dropped, so
            // each rapid tap is compared with the one just before it.
            adapter.antiDoubleClick[0] = adapter.antiDoubleClick[1];
            adapter.antiDoubleClick[1] = System.currentTimeMillis();
            // For example, taps at 1000 ms and 1200 ms are 200 ms apart, which is under 300, so the
            // second is dropped.
            if (adapter.antiDoubleClick[1] - adapter.antiDoubleClick[0] < 300L) {
                return;
            }

            // Any one of paid, refreshed VIP, subscription or trial access is enough to open the lock
            // screen.
            boolean isVip = PayUtil.isPaid(adapter.mContext) || VipManager.isVipWithRefresh(adapter.mContext)
                    ||VipManager.isVipBySubscription(adapter.mContext) || PayUtil.isFreePayAllowed(adapter.mContext);
            if(isVip) {
                Intent intent = new Intent("show_lock_app");
                // Limiting the broadcast-style action to this package keeps another app from answering
                // the intent.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                    intent.setPackage(adapter.mContext.getPackageName());
                }
                Bundle data = new Bundle();
                data.putString("targetActivity", "com.galtenor.kxqp.ui.PrivActivity");
                intent.putExtras(data);
                intent.putExtra("from", 1);
                // The context may not be an Activity, so the new-task flag is needed to start from it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                adapter.mContext.startActivity(intent);
                return;
            }
            boolean loginState = SpAesUtil.getInstance().isUserStatus(adapter.mContext);
            DebugLog.log("AppShortcutGridAdapter", "onSingleClick: vip=" + VipManager.queryVipValue(adapter.mContext, true));
            // Only logged-in subscription VIPs are offered the upgrade dialog; everyone else goes
            // straight to payment.
            if (loginState && VipManager.isSubscriptionVip(adapter.mContext, false)) {
                NoAdVipUpgradeUtil.getInstance().showNoAdUpgradeDialog(adapter.mContext, 2, new NoAdVipUpgradeUtil.NoAdVipCallback() {
                    @Override
                    public void onVipUpgraded() {
                        // After an upgrade the same view is clicked again, so the VIP check above now
                        // passes and the lock screen opens.
                        DebugLog.log("AppShortcutGridAdapter", "onUpgradeSuccess: ");
                        // 升级成功后重新触发一次点击
                        adapter.mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.performClick();
                            }
                        }, 16);
                    }

                    @Override
                    public void onUpgradeFailed() {
                        // Posting to the handler runs the payment page on the handler's thread.
                        adapter.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                openPayPage();
                            }
                        });
                    }
                });
            } else {
                openPayPage();
            }
        }

        /**
         * Records the payment path and statistics event before choosing the payment screen from the
         * test group.
         */
        final void openPayPage() {
            Intent intent = new Intent();
            PayPathManager.getInstance().setPayPath(adapter.mContext, 4);
            StatisticsManager2.getInstance().builder().setEventId(64000).setSubType(4).build().upload(adapter.mContext);
            if (GlobalConfigManager.isSpecialAbTestGroup(adapter.mContext)) {
                intent.setClass(adapter.mContext, NewPayVipActivity.class);
            } else {
                intent.setClass(adapter.mContext, NewPayVipActivity.class);
            }
            intent.putExtra("showShare", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            adapter.mContext.startActivity(intent);
        }
    }

    /**
     * Click handler that opens the shrink-folder dialog for the given list when that feature is on,
     * otherwise upgrades or asks the user before adding more.
     */
    static class ShrinkFolderClickListener implements View.OnClickListener {

        final AppShortcutGridAdapter adapter;

        final List shrinkApps;

        ShrinkFolderClickListener(AppShortcutGridAdapter adapter, List list) {
            this.adapter = adapter;
            this.shrinkApps = list;
        }

        @Override
        public void onClick(View view) {
            // When shrink folders are enabled, no VIP or login check is made.
            if (GlobalConfigManager.isShrinkFolderEnabled(adapter.mContext)) {
                ShrinkFolderDialog.getInstance().createDialog(adapter.mContext, shrinkApps);
            } else {
                boolean loginState = SpAesUtil.getInstance().isUserStatus(adapter.mContext);
                DebugLog.log("AppShortcutGridAdapter", "onSingleClick: vip=" + VipManager.queryVipValue(adapter.mContext, true));
                // Only logged-in subscription VIPs see the upgrade dialog; others get the deny dialog
                // at once.
                if (loginState && VipManager.isSubscriptionVip(adapter.mContext, false)) {
                    NoAdVipUpgradeUtil.getInstance().showNoAdUpgradeDialog(adapter.mContext, 1, new NoAdVipUpgradeUtil.NoAdVipCallback() {
                        @Override
                        public void onVipUpgraded() {
                            DebugLog.log("AppShortcutGridAdapter", "onUpgradeSuccess: ");
                            adapter.mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Data and the VIP display are refreshed only if a fresh check
                                    // confirms VIP, so a reported upgrade that did not take effect
                                    // changes nothing.
                                    if (VipManager.isVipWithRefresh(adapter.mContext)) {
                                        SpAesUtil.getInstance().setSwitchAccount(adapter.mContext, true);
                                        adapter.getmFragment().refreshData();
                                        adapter.getmFragment().updateVipUi();
                                    }
                                }
                            }, 16);
                        }

                        @Override
                        public void onUpgradeFailed() {
                            // If the upgrade fails, the user falls back to the same deny dialog as
                            // non-subscribers.
                            adapter.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showDenyDialog();
                                }
                            });
                        }
                    });
                } else {
                    showDenyDialog();
                }
            }
        }

        /**
         * Shows the deny tip. The context must be an Activity here, or the cast fails.
         */
        final void showDenyDialog() {
            String tips = adapter.mContext.getString(R.string.toast_deny_add2);
            DialogBuilder.getInstance(adapter.mContext).show((Activity) adapter.mContext, tips, new RewardAdManager2.PayCallback() {
                @Override
                public void onResult(boolean freeFlag) {
                    DebugLog.log("AppShortcutGridAdapter", "onSuccess: freeFlag=" + freeFlag + ",getmFragment=" + adapter.getmFragment());
                    // Only a free grant switches the account flag and refreshes the fragment;
                    // otherwise nothing changes.
                    if (freeFlag) {
                        SpAesUtil.getInstance().setSwitchAccount(adapter.mContext, true);
                        adapter.getmFragment().refreshData();
                        adapter.getmFragment().updateVipUi();
                    }
                }
            });
        }
    }
}
