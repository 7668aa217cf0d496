package com.galtenor.kxqp.platforms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.galtenor.kxqp.swipe.AppListHelper;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.LockAppManager;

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
        if (android.os.Build.VERSION.SDK_INT >= 33) {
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
            cell.setOnClickListener(new AppShortcutGridAdapter$38(this, new ArrayList<>(shrinkList)));
        } else {
            String name = getExtraName(position - appInfoList.size());
            nameView.setText(DeviceViewHelper.getStringByName(mContext, name));
            iconView.setImageResource(DeviceViewHelper.getDrawableId(mContext, name));
            if ("add_priv_app".equals(name)) {
                cell.setOnClickListener(new AppShortcutGridAdapter$13(this));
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
}
