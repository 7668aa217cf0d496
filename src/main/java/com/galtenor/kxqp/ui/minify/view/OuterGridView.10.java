package com.galtenor.kxqp.ui.minify.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.galtenor.app.AppItem;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.DataWatcher;
import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.platforms.AppListAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.CustomPopupWindow;
import com.galtenor.kxqp.ui.minify.listener.DragListener;
import com.galtenor.kxqp.ui.minify.model.FolderInfo;
import com.galtenor.kxqp.util.AddAppUseTimeUtil;
import com.galtenor.kxqp.util.AddPathRecordUtil;
import com.galtenor.kxqp.util.ApkDownloader;
import com.galtenor.kxqp.util.AppUninstaller;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.StoreUtil;
import com.galtenor.kxqp.util.ToastUtil2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OuterGridView extends MoveGradleView implements DragListener, InnerCellView.CellListener, MinifyRoofController.RoofListener {

    /**
     * Shared by all instances, since it is static. A null list is treated the same as an empty one
     * in onRecommendClick.
     */
    public static List<AppItem> recommendList = new ArrayList<>();
    public static boolean popDialogShown = false;

    /**
     * Static holder for the app whose APK download was last started. It is written in the
     * package-type-1 branch.
     */
    public static GaltenorAppInfo pendingAppInfo;

    private ApkDownloader apkDownloader;

    private Map<Integer, View> viewMap = new HashMap<>();
    private PowerManager.WakeLock wakeLock = null;
    private SparseArray<List<GaltenorAppInfo>> groupedApps = new SparseArray<>();
    private ArrayList<FolderInfo> adapterList = new ArrayList<>();
    private String packageName = null;
    private int currentIndex = 0;
    List<GaltenorAppInfo> appList = new ArrayList<>();
    Context context;
    CustomPopupWindow popupWindow;

    public class GridAdapter extends AppListAdapter {

        @Override
        public void notifyData() {
            DebugLog.d("OuterGridView", "notifyData: ");
            notifyDataSetChanged();
            // An empty grid sends a broadcast scoped to packageName, with behavior 4 and
            // view_gone_visible 0. packageName starts out null, and in that case the action string
            // begins with "null".
            if (getCount() == 0) {
                final Intent intent = new Intent(packageName + ".action.switch.button");
                intent.putExtra("behavior", 4);
                intent.putExtra("view_gone_visible", 0);
                context.sendBroadcast(intent);
            }
        }

        @Override
        public void uninstallApp(GaltenorAppInfo info) {
            AppUninstaller appUninstaller = new AppUninstaller();
            appUninstaller.init(context, this, appList, null);
            appUninstaller.requestDelete(info);
        }

        /**
         * Moves the item at index desc to index dest and then saves the order. The insert comes
         * before the remove, so the remove index is adjusted for the shift. Example: in [A,B,C,D]
         * with desc=1 and dest=2, B is added at 3 to give [A,B,C,B,D], then index 1 is removed to
         * give [A,C,B,D].
         */
        public void moveItem(int dest, int desc) {
            if (appList == null) {
                return;
            }
            // Only desc is checked here. A dest outside 0..size-1 makes the add throw, because
            // dest+1 can be at most size.
            if (desc < 0 || desc >= appList.size()) {
                return;
            }

            GaltenorAppInfo info;
            info = appList.get(desc);
            if (desc < dest) {
                appList.add(dest + 1, info);
                appList.remove(desc);
            } else {
                appList.add(dest, info);
                appList.remove(desc + 1);
            }

            //保存调整结果
            saveAppOrder();
        }

        public void onItemsChanged(List<Integer> changed, View itemView) {
            notifyDataSetChanged(); //更新ui显示
            if (changed != null && changed.size() > 0) {
                for (int position : changed) {
                    refreshItem(position);
                }
            }
            clearPendingView(itemView);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Two-slot array of click timestamps kept by the adapter.
         */
        private long[] clickTimes = new long[2];

        private void launchWithSafeCheck(
                final GaltenorAppInfo infos,
                int isPackageType, View launcherEmpty,
                ImageView gameTypLoadImg, final TextView appName, int typeImg,
                final ImageView iconSmallFlag, View launcherHasDown, View mpb) {

            // On compat devices, a package type of 1 becomes 3 when an external package is
            // recorded in prefs and installed. That case then takes the direct-install branch
            // below.
            if (GameUtil.isCompatDevice(context)) {
                String pkg = PrefsHelper.load(context, "ext_app_info", "pkg", "");
                if (!TextUtils.isEmpty(pkg) && isPackageType == 1 && GameUtil.isAppInstalled(context, pkg)) {
                    isPackageType = 3;
                }
            }
            // These flags are written before the branch, so they are set even if the download that
            // follows fails.
            PrefsHelper.save(context, "has_pop_safe_dialog", "has_pop_safe", true);
            popDialogShown = true;
            PrefsHelper.save(context, "has_pop_dialog", "pop_dialog", true);

            if (isPackageType == 1) {
                String path = PrefsHelper.load(context, "ext_app_info", "path", "");
                pendingAppInfo = infos;
                // The downloader is created once and reused. Its listener is replaced only when
                // path is empty, so a later call with a non-empty path keeps whatever listener was
                // set before.
                if (apkDownloader == null) {
                    apkDownloader = new ApkDownloader();
                }
                //// 手机端没有对应的apk，告知一下用户
                if (TextUtils.isEmpty(path)) {
                    apkDownloader.setListener(new ApkDownloader.Listener() {
                        @Override
                        public void onResult(boolean complete) {
                            if (!complete) {
                                ToastUtil2.showToast(context, R.string.multi_engin_empty);
                                PrefsHelper.save(context, "has_pop_safe_dialog", "has_pop_safe", true);
                                PrefsHelper.remove(OuterGridView.this.getContext(), "about_fake_device", "multi_first_pkg");
                                if (launcherEmpty != null) {
                                    ImageView view = gameTypLoadImg;
                                }
                            }
                        }
                    });
                }
                // The package is recorded before the download starts. The failure callback removes
                // this key again, so it stays set only while the download is pending or after it
                // succeeds.
                PrefsHelper.save(context, "about_fake_device", "multi_first_pkg", infos.getAppPackageName());

                apkDownloader.startDownload(context, path);
            } else {
                PrefsHelper.save(context, "ext_app_info", "enabled", 1);
                //直接安装
                ignoreAndInstall(infos);
            }

        }

        private void ignoreAndInstall(final GaltenorAppInfo infos) {
            if (infos != null) {
                AddAppUseTimeUtil.markStartTime();
                // The ignore flag is keyed by package and uid, so each uid of the same package has
                // its own flag.
                PrefsHelper.save(context, "ext_app_info", infos.getAppPackageName() + "_" + infos.getUid() + "_ignore", true);

                // For com.tencent.mm with uid 0, the uid is moved to 1 when the VIP check passes.
                // This happens before installApp, so the preview is added under the new uid.
                if ("com.tencent.mm".equals(infos.getAppPackageName()) && infos.getUid() == 0) {
                    if (VipManager.isVipWithRefresh(context)) {
                        infos.setUid(1);
                    }
                }

                if ("com.tencent.mm".equals(infos.getAppPackageName())) {
                    refreshAppList();
                }
                installApp(infos);
            }
        }

        private void onRecommendClick(View imgStartRocket,
                                      ImageView launcherEmpty,
                                      TextView gameTypLoadImg,
                                      final int position, ImageView iconSmallFlag,
                                      View launcherHasDown, View mpb) {
            DebugLog.d("OuterGridView", "clickRecomm: position = " + position + ", " + recommendList + ", " + (recommendList != null ? recommendList.size() : 0));
            // Clicks are ignored while the store reports busy.
            if(StoreUtil.isBusy(context)){
                return;
            }
            // recommendList.get(position) can still throw if position is past the end, because
            // only emptiness is checked here.
            if (recommendList == null || recommendList.size() == 0 || recommendList.get(position) == null) {
                DebugLog.d("OuterGridView", "clickRecomm: return");
                return;
            }

            boolean exists;
            String launcherSelfProgassageName = recommendList.get(position).packageName;
            PackageInfo info = null;
            try {
                // A missing package is not an error in this flow. The exception is swallowed and
                // info stays null, which selects the not-installed branch.
                info = context.getPackageManager().getPackageInfo(launcherSelfProgassageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            exists = info != null;

            DebugLog.d("OuterGridView", "clickRecomm: exists = " + exists);
            if (exists) {
                AddAppUseTimeUtil.markStartTime();
                DataWatcher.StatisticUtil.reportMainRecommendClick(context, launcherSelfProgassageName, 0);
                //直接添加进多开环境
                AddPathRecordUtil.setDefaultPath(2);
                AddPathRecordUtil.setAddPkg(launcherSelfProgassageName);

                refreshAppList();

                List<String> list = new ArrayList<>();
                list.add(launcherSelfProgassageName);
                mFragment.addPackages(list, 2);

            } else {
                final int uninstallStrId = R.string.uninstall;
                // A resource id of 0 or less means the string is unavailable, and no toast is
                // shown.
                if (uninstallStrId > 0) {
                    Toast.makeText(context, uninstallStrId, Toast.LENGTH_SHORT).show();
                }
            }

        }

        private void installApp(GaltenorAppInfo info) {
            if (info == null) {
                return;
            }

            String[] infos = new String[2];
            infos[0] = info.getPath();
            DebugLog.d("OuterGridView", "installApp: infos[0] = " + infos[0]);
            //路径为空时按已安装的包补齐
            if (infos[0] == null) {
                infos[0] = GameUtil.resolveInstalledApk(context, info.getAppPackageName());
                info.setPath(infos[0]);
            }
            infos[1] = info.getAppPackageName();
            int mode = addPreview(info, info.getUid());
            // The fragment is reloaded for every preview mode except 1.
            if (mode != 1) {
                if (getFragment() != null) {
                    getFragment().reloadFragment(context);
                }
            }
        }
    }

    private class AppViewHolder {

        ImageView cornerIcon;
        RelativeLayout clickArea;
        ImageView appIcon;
        ImageView badgeImage;
        ImageView arrowView;
        TextView nameText;
        ImageView guardFree;
        ImageView freeGuardFlash;
    }

    private class PreviewViewHolder {
        RelativeLayout root;
        FrameLayout frame;
        PreviewImageView previewImage;
        TextView titleText;
        ImageView badgeView;
        ImageView badgeIcon;
        ImageView cornerIcon;
        TextView subtitleText;
    }

    private class FolderViewHolder {
        LinearLayout rootLayout;
        FrameLayout frame;
        ImageView appIcon;
        ImageView deleteIcon;
        TextView appName;
        ImageView flagIcon;
    }

    private interface ViewClickCallback {
        void onViewClick(View view);
    }

}
