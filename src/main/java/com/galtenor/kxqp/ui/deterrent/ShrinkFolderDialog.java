/*
 * Builds a pop-up grid of cloned app entries and launches the one that is tapped. createDialog
 * sizes the grid from the screen width and fills it through ShrinkAppAdapter. On a tap it either
 * starts the app at once on an IO thread or first shows a reward dialog whose result decides the
 * launch. startApp shows a launch animation on the main thread, schedules its dismissal, and asks
 * PlatSdk to start the app under the entry's uid. The dialogWidth field is shared state:
 * createDialog sets it before the adapter reads it to size each cell, and because one instance is
 * reused, each new dialog overwrites it.
 */
package com.galtenor.kxqp.ui.deterrent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.ImageLoaderUtil;
import com.galtenor.kxqp.util.RepairUtil;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.widget.IconImageAware;
import com.galtenor.kxqp.ui.view.LaunchWindowAnimation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ShrinkFolderDialog {
    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    private static ShrinkFolderDialog instance;
    /**
     * Usable grid width in pixels, which is the screen width minus 78dp. ShrinkAppAdapter also
     * uses it as the basis for each cell's size.
     */
    private int dialogWidth;
    private int gridHeight;

    private ShrinkFolderDialog() {
    }

    public static ShrinkFolderDialog getInstance() {
        if (instance == null) {
            instance = new ShrinkFolderDialog();
        }
        return instance;
    }


    /**
     * Returns null when context or appInfos is null; otherwise it builds, shows and returns the
     * dialog. The reward path casts the context to Activity, so it must be one whenever that path
     * can be taken.
     */
    public Dialog createDialog(final Context context, final List<GaltenorAppInfo> appInfos) {
        if (context == null || appInfos == null) {
            return null;
        }
        final Dialog dialog;
        dialog = new Dialog(context, R.style.pop_custom_dialog_theme);

        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_show_shrink_folder,
                null);
        dialog.setContentView(content);
        // Example: a 1080 px wide screen at density 3 loses 78dp = 234 px, giving dialogWidth 846.
        dialogWidth = DensityUtil.getScreenWidth(context)
                - DensityUtil.dip2px(context, 78F);
        GridView gridView = dialog.findViewById(R.id.shrink_app_grid);
        // Up to 12 apps fit in three rows of four cells, so the grid is three cells tall. More
        // apps get a square grid, four cells tall, that scrolls. Example: with dialogWidth 846,
        // the integer division comes first (846 / 4 = 211), then 211 * 3 = 633 px.
        if (appInfos.size() <= 12) {
            gridHeight =  (int)(dialogWidth /4  * 3);
        } else {
            gridHeight = dialogWidth;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dialogWidth, gridHeight);
        gridView.setLayoutParams(layoutParams);
        ShrinkAppAdapter adapter = new ShrinkAppAdapter(appInfos);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View clickedView, final int position, long id) {
                // The position indexes the same list the adapter displays, so it maps directly to
                // the tapped entry.
                final GaltenorAppInfo info = appInfos.get(position);
                // The folder dialog is dismissed before any launch or reward dialog appears.
                RewardAdManager2.getInstance(context).dismissDialog(dialog);
                Log.d("ShrinkFolderDialogUtil", "onClick: appInfo=" + info);
                boolean arm64 = info.isArm64();
                // Launch counts are stored per package and uid, so two clones of one package are
                // counted separately. A missing count reads as 0.
                String key = info.getAppPackageName() + "_" + info.getUid();
                int startedCount = PrefsHelper.getInt(
                        context, "app_info", key + "_started_time", 0);
                // Unsafe 32-bit apps started fewer than six times launch directly; all others go through the reward dialog.
                if (info.getSafe() || arm64 || startedCount >= 6) {
                    // The reward dialog decides the launch through its callback, and only a true
                    // freeFlag starts the app. A failure or a false flag only sends statistics
                    // event 106000 of type 3; the false case adds subtype 2.
                    DialogBuilder.getInstance(context).showDialog((Activity) context, null, new RewardAdManager2.PayCallback() {
                        @Override
                        public void onFailure() {
                            StatisticsManager2.getInstance().newBuilder()
                                    .setDescription("试用领取失败-启动多开应用时弹窗")
                                    .setKey(106000).setType(3)
                                    .build().send(context);
                        }

                        @Override
                        public void onResult(boolean freeFlag) {
                                Log.d("ShrinkFolderDialogUtil", "onSuccess: freeFlag=" + freeFlag);
                            if (freeFlag) {
                                startApp(context, clickedView, info);
                            } else {
                                StatisticsManager2.getInstance().newBuilder()
                                        .setDescription("试用领取失败-启动多开应用时弹窗")
                                        .setKey(106000).setType(3).setSubType(2)
                                        .build().send(context);
                            }
                        }
                    }, null);
                } else {
                    Log.d("ShrinkFolderDialogUtil", "startApp: ");
                    // Here startApp is entered from an IO thread; it moves its own UI work to the
                    // main thread.
                    ThreadPoolManager.executeIo(new Runnable() {
                        @Override
                        public void run() {
                            startApp(context, clickedView, info);
                        }
                    });
                }
            }
        });

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // A ColorDrawable of 0 is fully transparent, so only the inflated layout's own
            // background shows.
            dialogWindow.setBackgroundDrawable(new ColorDrawable(0));

            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            // The window spans the full width and wraps its content height, while the grid inside
            // stays narrower by the 78dp margin.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(params);
        }
        // Tapping outside cancels the dialog without launching anything.
        dialog.setCanceledOnTouchOutside(true);
        // Shown through RewardAdManager2, the same manager the click handler uses to dismiss it.
        RewardAdManager2.getInstance(context).showDialog(dialog);
        return dialog;
    }

    /**
     * clickedView is the tapped grid cell and serves as the animation's source. The animation is
     * only posted to the main thread, while startAppByUid runs at once on the calling thread. The
     * launch request can therefore go out before the animation appears.
     */
    private void startApp(final Context context, final View clickedView, final GaltenorAppInfo info) {
        Log.d("ShrinkFolderDialogUtil", "startApp: context=" + context);
        ThreadPoolManager.postToMain(new Runnable() {
            @Override
            public void run() {
                LaunchWindowAnimation.getInstance().setAppInfo(info)
                        .setLaunchStatus(true)
                        .setSourceItemView(clickedView)
                        .setFloatWindow(false)
                        .startAppAnimationDialog(context, false);
                // After the delay chosen below, this resets the launch status and closes the
                // animation dialog.
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        LaunchWindowAnimation.getInstance()
                                .setLaunchStatus(false)
                                .dismissDialog();
                    }
                };
                TimeUnit timeUnit;
                long value;
                // Apps that RepairUtil reports as repairable get a 5-minute timeout (300000 ms);
                // all others get 60 seconds (60000 ms).
                if (RepairUtil.checkRepairable(info.getAppPackageName())) {
                    timeUnit = TimeUnit.MINUTES;
                    value = 5L;
                } else {
                    timeUnit = TimeUnit.SECONDS;
                    value = 60L;
                }
                long delay = timeUnit.toMillis(value);
                ThreadPoolManager.postToMainDelayed(runnable, delay);
            }
        });
        PlatSdk.getInstance().startAppByUid(context, info.getPath(), info.getAppPackageName(), info.getUid());
    }

    /**
     * Adapter over the same list that createDialog indexes on a click; item ids are simply
     * positions.
     */
    class ShrinkAppAdapter extends BaseAdapter {
        private List<GaltenorAppInfo> appInfos;

        public ShrinkAppAdapter(List<GaltenorAppInfo> appInfos) {
            this.appInfos = appInfos;
        }

        @Override
        public int getCount() {
            return appInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return appInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // A new cell is built when there is nothing to recycle or the recycled view has no
            // ViewHolder tag. Otherwise the cached child views are reused.
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag()
                    instanceof ViewHolder)) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View content = inflater.inflate(R.layout.app_category_shortcut_activity_recomm,
                        null);
                ViewHolder holder = new ViewHolder();
                holder.rootLayout = content.findViewById(
                            R.id.root_relative);
                content.setBackgroundColor(Color.WHITE);
                // Each cell is a square a quarter of dialogWidth wide, so four fit per row. With
                // dialogWidth 846, each cell is 211 px.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialogWidth/4, dialogWidth/4);
                holder.rootLayout.setLayoutParams(params);
                holder.frontView = content.findViewById(R.id.item_front);
                holder.hintPoint = content.findViewById(R.id.hint_point);
                // The hint dot is hidden only when a cell is created; nothing here shows it again,
                // so recycled cells keep it hidden.
                holder.hintPoint.setVisibility(View.GONE);
                holder.nameView = content.findViewById(R.id.item_app_name);
                holder.iconView = content.findViewById(R.id.item_app_icon);
                ViewGroup.LayoutParams iconParams = holder.iconView.getLayoutParams();
                // The icon and the front overlay are given the same 43dp square size.
                iconParams.width = DensityUtil.dip2px(context, 43);;
                iconParams.height = DensityUtil.dip2px(context, 43);
                holder.iconView.setLayoutParams(iconParams);
                ViewGroup.LayoutParams frontParams = holder.frontView.getLayoutParams();
                frontParams.width = DensityUtil.dip2px(context, 43);
                frontParams.height = DensityUtil.dip2px(context, 43);
                holder.frontView.setLayoutParams(frontParams);
                content.setTag(holder);
                convertView = content;
            }
            // From here on, the cell is refilled for this position whether it was just built or
            // recycled.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            final GaltenorAppInfo appInfo = appInfos.get(position);
            Resources resources = context.getResources();
            // The overlay is redrawn on every bind, starting from the blank front drawable.
            Bitmap bitmap = ((BitmapDrawable) resources.getDrawable(
                    R.drawable.icon_front_blank_old)).getBitmap();
            // If the uid is numeric, Java adds 1 before converting to a string, so uid 0 is
            // labelled 1.
            String uidText = appInfo.getUid()+1 + "";
            Bitmap label = AppUtils.drawCornerLabel(context, bitmap, uidText,
                    Color.parseColor("#3B84D8"));
            holder.frontView.setImageDrawable(new BitmapDrawable(label));
            holder.nameView.setTextColor(resources.getColor(R.color.color_333333));
            holder.nameView.setText(appInfo.getAppName());

            // The icon loads asynchronously, and the finished bitmap is also stored back on the
            // entry.
            loadIcon(context, appInfo, holder.iconView);
            return convertView;
        }

        private void loadIcon(Context context, final GaltenorAppInfo info, ImageView iv) {
            String appIconPath = info.getAppIconPath();
            Log.d("ShrinkFolderDialogUtil", "ZMKJTEST appIconPath = " + appIconPath + ", appInfo count = " + info.count);
            // An icon file whose path contains package_uid is removed from the disk cache. The
            // loader then rereads the current file instead of an older cached copy.
            if (appIconPath != null && appIconPath.contains(info.getAppPackageName() + "_" + info.getUid())) {
                ImageLoader imageLoader = ImageLoaderUtil.getImageLoader();
                if (imageLoader != null) {
                    imageLoader.getDiskCache().remove("file://" + appIconPath);
                }
            }
            // default_icon is the fallback image. Any exception from the loader is caught and
            // printed, so a bad icon does not stop the cell from being returned.
            try {
                ImageLoaderUtil.displayImageBg(context, "file://" + appIconPath,
                        new IconImageAware(iv), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                               Log.d("ShrinkFolderDialogUtil", "onLoadingComplete: "+info.count);
                                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                                // Caches the loaded bitmap on the entry itself.
                                info.setIcon(bitmap);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        }, 0, 0, R.drawable.default_icon, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds one cell's child views. It is stored as the cell's tag so that recycled cells skip the
     * view lookups.
     */
    private class ViewHolder {
        RelativeLayout rootLayout;
        ImageView iconView;
        TextView nameView;
        ImageView frontView;
        ImageView hintPoint;
    }
}
