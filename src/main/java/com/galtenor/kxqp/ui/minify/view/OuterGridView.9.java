package com.galtenor.kxqp.ui.minify.view;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galtenor.app.AppItem;
import com.galtenor.app.AppUtils;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.platforms.AppListAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.repository.MemoryCacheRepository;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.ui.CustomPopupWindow;
import com.galtenor.kxqp.ui.CustomizedApkUtil;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.MainScrollView;
import com.galtenor.kxqp.ui.minify.listener.DragListener;
import com.galtenor.kxqp.ui.minify.util.MinifyUtil;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.MultiDialogHandler;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.PurchaseDialogController;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.StoreUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.ToastUtil2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OuterGridView extends MoveGradleView implements DragListener, InnerCellView.CellListener, MinifyRoofController.RoofListener {

    private static final String TAG = "OuterGridView";

    private SparseArray<List<GaltenorAppInfo>> groupedApps = new SparseArray<>();

    private String packageName = null;
    public boolean dialogShowing;
    //是否处于编辑模式
    public boolean inDeleteMode = false;
    Context context;
    private int column = 0;
    private int headerOffset = 0;
    private boolean showMultiIcon = false;

    /**
     * 记录推荐区域位置，供弹窗时设置依赖于view
     */
    private View anchorView;
    private View contentImageView;
    private View dragMiddleView;
    //微信实时检测使用
    private boolean needsWeChatCheck = false;

    /**
     * 推荐区域使用的数据
     */
    public static List<AppItem> recommendList = new ArrayList<>();

    List<GaltenorAppInfo> appList = new ArrayList<>();

    private Map<String, String> appLabelCache = new HashMap<>();

    CustomPopupWindow actionMenu;
    private MainScrollView scrollView;
    private int scrollStep;

    private Paint gridPaint;

    private interface ViewCallback {
        void onView(View view);
    }

    private class ViewHolder {
        ImageView freeGuardFlash;
        RelativeLayout clickArea;
        ImageView badgeImage;
        ImageView appIcon;
        ImageView arrowView;
        TextView nameText;
        ImageView cornerIcon;
        ImageView guardFree;
    }

    private class RowViewHolder {
        LinearLayout container;
        FrameLayout iconFrame;
        ImageView appIcon;
        ImageView badgeImage;
        TextView nameText;
        ImageView cornerIcon;
    }

    private class PreviewViewHolder {
        RelativeLayout container;
        FrameLayout previewFrame;
        PreviewImageView previewImage;
        TextView nameText;
        ImageView statusIcon;
        ImageView markIcon;
        ImageView extraIcon;
        TextView extraText;
    }

    private class SimplePreviewViewHolder {
        RelativeLayout container;
        PreviewImageView previewImage;
        TextView nameText;
        ImageView statusIcon;
        ImageView markIcon;
    }

    public class GridAdapter extends AppListAdapter {

         /*推荐区域格子的数据绑定*/
        private void getRecomView(ViewHolder viewHolder, int position, View convertView) {
            DebugLog.debug(TAG, "getRecomView: " + position + ", recommNum " + recommendList);
            if (recommendList != null && recommendList.size() != 0) {
                GaltenorAppInfo galtenorAppInfo = appList.get(position);
                DebugLog.debug(TAG, "getRecomView: galtenorAppInfo=" + galtenorAppInfo.getAppPackageName());
                // Type "2" marks an entry whose recommended item is found by package name instead
                // of by grid position. For any other type recommPos stays 0, so the first
                // recommended item is shown.
                boolean isMaxJoin = TextUtils.equals(galtenorAppInfo.getType(), "2");
                int recommPos = 0;
                if (isMaxJoin) {
                    for (int i = 0; i < recommendList.size(); i++) {
                        if (TextUtils.equals(recommendList.get(i).packageName, galtenorAppInfo.getAppPackageName())) {
                            // position is overwritten with the index in recommendList. The click
                            // listener later passes this index on as finalPosition, not the grid
                            // position.
                            position = i;
                            recommPos = i;
                            break;
                        }
                    }
                }
                // This can only trigger when recommPos is still 0 and the list is non-empty, so it
                // never changes anything. The guard above ensures size() is at least 1.
                if (recommPos >= recommendList.size()) {
                    recommPos = recommendList.size() - 1;
                }
                String appName = recommendList.get(recommPos).appName;
                int recomImageId = R.drawable.point_new;
                Drawable recommIconDraw = recommendList.get(recommPos).icon;
                ImageView imageView = viewHolder.arrowView;
                ImageView middleTV = viewHolder.appIcon;
                // Keeps the last bound recommend cell and its arrow and icon views. The popup
                // anchors to them, and confirmSafeDialog posts its delayed click through
                // anchorView.
                if (convertView != null) {
                    anchorView = convertView;
                }
                if (imageView != null) {
                    contentImageView = imageView;
                }
                if (middleTV != null) {
                    dragMiddleView = middleTV;
                }
                TextView textView = viewHolder.nameText;
                ImageView cornerMarkIV = viewHolder.cornerIcon;
                ImageView guardFreeTV = viewHolder.guardFree;
                ImageView guardFlashIV = viewHolder.freeGuardFlash;
                String path = recommendList.get(recommPos).getPackageName();

                // On device type Z the free-guard flash and text show in two cases: WeChat for a
                // non-VIP user when getMultiDialogType returns 0, or whenever the
                // app_dialog_for_multi flag is set. Because of operator precedence, hasAppDialog
                // alone is enough.
                if (AppUtils.isDeviceTypeZ(context)) {
                    int nextUid = MinifyUtil.getNextUid(context, path);
                    int showDialog = MultiDialogHandler.getMultiDialogType(context, path, nextUid);
                    Boolean hasAppDialog = PrefsHelper.getBoolean(context, "app_use_time_file", "app_dialog_for_multi", false);
                    //若有微信双开框闪烁，显示免费文字
                    if (("com.tencent.mm".equals(path) && !VipManager.checkVip(context, true) && showDialog == 0 || hasAppDialog)) {
                        // 保存微信是否处于多开未启用的状态
                        needsWeChatCheck = true;
                        guardFlashIV.setVisibility(View.VISIBLE);
                        guardFreeTV.setVisibility(View.VISIBLE);
                    } else {
                        needsWeChatCheck = false;
                        guardFreeTV.setVisibility(View.GONE);
                        guardFlashIV.setVisibility(View.GONE);
                    }
                }
                //新功能显示
                imageView.setImageDrawable(context.getResources().getDrawable(recomImageId));
                imageView.setVisibility(View.VISIBLE);
                cornerMarkIV.setVisibility(View.GONE);
                // If the recommended package matches the stored customized apk and that apk is not
                // installed yet, its name and icon come from prefs. A field that is empty in prefs
                // leaves the recycled view's old text or icon in place.
                String keyCustomizedPkg = PrefsHelper.getString(context, "firstStart", "customized_apk_pkg", "");
                if (TextUtils.equals(keyCustomizedPkg, path) && !AppUtils.isAppInstalled(context, keyCustomizedPkg)) {
                    String customizedApkName = PrefsHelper.getString(context, "firstStart", "customized_apk_name", "");
                    String customizedApkIcon = PrefsHelper.getString(context, "firstStart", "customized_apk_icon", "");
                    DebugLog.debug(TAG, "setAppIcon: iconUrl=" + customizedApkIcon + ", setAppName=" + customizedApkName);
                    if (!TextUtils.isEmpty(customizedApkName)) {
                        textView.setText(customizedApkName);
                    }
                    if (!TextUtils.isEmpty(customizedApkIcon)) {
                        CustomizedApkUtil.loadCustomIcon(context, middleTV, customizedApkIcon);
                    }
                } else {
                    loadAppIcon(middleTV, path, recommendList.get(recommPos));
                    loadAppLabel(textView, path);
                }

                int deleteImage = FlavorUtil.getDrawableId(context, "icon_dele");
                // In delete mode the badge and icon shake. Outside it, any running animation must
                // be cleared, because recycled views would otherwise keep shaking.
                if (inDeleteMode) {
                    ImageView delIv = viewHolder.badgeImage;
                    delIv.setImageDrawable(context.getResources().getDrawable(deleteImage));
                    delIv.setVisibility(View.VISIBLE);
                    int shakeAnim = R.anim.shake;
                    middleTV.startAnimation(AnimationUtils.loadAnimation(context, shakeAnim));
                    delIv.startAnimation(AnimationUtils.loadAnimation(context, shakeAnim));
                } else {
                    ImageView delIv = viewHolder.badgeImage;
                    if (delIv != null) {
                        delIv.setImageDrawable(context.getResources().getDrawable(deleteImage));
                        delIv.setVisibility(View.GONE);
                        delIv.clearAnimation();
                    }
                    if (middleTV != null) {
                        middleTV.clearAnimation();
                    }
                }
                final String pkgName = recommendList.get(recommPos).packageName;
                // 创建ExcellianceAppInfo
                GaltenorAppInfo galtenorAppInfo1 = new GaltenorAppInfo(context,
                        pkgName, appName,
                        null, "",
                        AppUtils.getInstance().getInstalledApkPath(pkgName),
                        "0", String.valueOf(5), (appName + pkgName).hashCode() + "", 0);
                galtenorAppInfo1.setDownloadStatus(1);
                galtenorAppInfo1.cid = -0;
                RelativeLayout clickableItemRl = viewHolder.clickArea;
                final int finalPosition = position;
                clickableItemRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Keeps the two most recent click times; clickTimes[0] becomes the
                        // previous click. A second click within 300 ms of the last one is dropped,
                        // so a double tap starts only one launch or dialog. Example: clicks at
                        // 1000 and 1250 ms differ by 250, so the second is ignored.
                        clickTimes[0] = clickTimes[1];
                        clickTimes[1] = System.currentTimeMillis();
                        if (clickTimes[1] - clickTimes[0] < 300) {
                            DebugLog.debug(TAG, "onClick: -------getRecomView------");
                            return;
                        }
                        guardFlashIV.setVisibility(View.GONE);
                        if (StoreUtil.isBusy(context)) {
                            return;
                        }
                        // On compat devices, when usage time is enabled and the user is VIP, the
                        // dialogs are skipped and the app installs directly. Otherwise a positive
                        // dialog type shows the multi dialog, unless the multi icon is already
                        // shown.
                        if (AppUtils.isCompatDevice(context)) {
                            //检查免封号应用是否禁用
                            AppUtils.getInstance().checkEnabledState(context);
                            //检查是否开启使用时长
                            boolean isUseTime =
                                    PrefsHelper.getInt(context, "ext_app_info",
                                            "enabled", -1) == 1;
                            //已开启使用时长
                            if (isUseTime && VipManager.isVipWithRefresh(context)) {
                                ignoreAndInstall(galtenorAppInfo1);
                                return;
                            }
                            int nextUid = MinifyUtil.getNextUid(context, galtenorAppInfo1.getAppPackageName());
                            int showDialog = MultiDialogHandler.getMultiDialogType(context, galtenorAppInfo1.getAppPackageName(), nextUid);
                            DebugLog.debug(TAG, "onClick: nextUid = " + nextUid + ", showMulti = " + showDialog + ", =" + showMultiIcon);
                            if (showDialog > 0 && !showMultiIcon) {
                                // This counts only a tap on WeChat. It marks the purchase flow as
                                // used before the dialog opens.
                                if(galtenorAppInfo1 != null && galtenorAppInfo1.getAppPackageName().equals("com.tencent.mm")) {
                                    PurchaseDialogController.setHasUsed(true);
                                    StatisticsManager2.getInstance().builder().setDescription("点击首个微信触发防封号引擎提示").setEventKey(17000).setEventValue(1).build().send(context);
                                }
                                showMultiDialog(v, imageView, textView, finalPosition, cornerMarkIV, convertView, middleTV, galtenorAppInfo1, showDialog);
                            } else {
                                onRecommendClick(v, imageView, textView, finalPosition, cornerMarkIV, convertView, middleTV);
                            }
                        } else {
                            onRecommendClick(v, imageView, textView, finalPosition, cornerMarkIV, convertView, middleTV);
                        }

                    }
                });
                clickableItemRl.setLongClickable(false);
                return;
            }
        }

        /**
         * 加载应用名称
         *
         * @param textView
         * @param path
         */
        private void loadAppLabel(final TextView textView, final String path) {
            // Labels are cached per package. The cache also holds null for packages that were not
            // found, and those are looked up again each time, because isEmpty treats null as
            // missing.
            String appLabel = appLabelCache.get(path);
            if (TextUtils.isEmpty(appLabel)) {
                ThreadPoolManager.executeComputation(new Runnable() {
                    @Override
                    public void run() {
                        PackageManager pm = context.getPackageManager();
                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = pm.getApplicationInfo(path, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            Log.e(TAG, "AppShortcutGridAdapter/getRecomView run:" + e.toString());
                        }
                        // The lookup runs on a worker thread, and the text is set through
                        // messageHandler on the UI thread. The TextView may have been recycled to
                        // another item by then, so a late result can land on a different cell.
                        final String label = applicationInfo != null ? applicationInfo.loadLabel(pm).toString() : null;
                        appLabelCache.put(path, label);
                        messageHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (label != null) {
                                    // Device type Y puts the recommend_rename prefix before the
                                    // label. Labels served from the cache get no prefix.
                                    if (AppUtils.isDeviceTypeY(context)) {
                                        textView.setText(context.getString(R.string.recommend_rename) + label);
                                    } else {
                                        textView.setText(label);
                                    }
                                } else {
                                    textView.setText("");
                                }
                            }
                        });
                    }
                });
            } else {
                if (appLabel != null) {
                    textView.setText(appLabel);
                } else {
                    textView.setText("");
                }
            }
        }

        /**
         * 加载应用图标
         *
         * @param view
         * @param path
         * @param appItem
         */
        private void loadAppIcon(final ImageView view, final String path, final AppItem appItem) {
            // The icon lookup order is: memory cache by icon key, then a png named after the
            // package in the hidden resource dir, then the installed app's icon. The result is
            // cached under the same key.
            final String iconPath = VersionManager.getInstance().getHiddenResDir() + "game_res/3rd/icon/"
                    + path + ".png";
            String icon = appItem.getIconKey();
            Bitmap bitmap = MemoryCacheRepository.getInstance(context).getBitmap(icon);
            DebugLog.debug(TAG, "setAppIcon: bitmap = " + bitmap + ", " +
                    iconPath + ", " + new File(iconPath).exists() + ", icon = " + icon);
            if (bitmap != null) {
                appItem.icon = new BitmapDrawable(bitmap);
                view.setBackgroundDrawable(appItem.icon);
                return;
            }
            ThreadPoolManager.executeComputation(new Runnable() {
                @Override
                public void run() {
                    Bitmap loadBitmap = BitmapFactory.decodeFile(iconPath);
                    if (loadBitmap == null) {
                        loadBitmap = AppUtils.getAppIconBitmap(context, appItem.packageName);
                    }
                    // loadBitmap can still be null if neither source worked. A null bitmap is then
                    // cached and wrapped in a drawable.
                    MemoryCacheRepository.getInstance(context).putBitmap(appItem.getIconKey(), loadBitmap);
                    final Drawable drawable = new BitmapDrawable(loadBitmap);
                    appItem.icon = drawable;
                    final Bitmap finalLoadBitmap = loadBitmap;
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DebugLog.debug(TAG, "setAppIcon: setBackgroundDrawable = " + finalLoadBitmap + ", " + drawable);
                            view.setBackgroundDrawable(drawable);
                        }
                    });
                }
            });
        }

        private long[] clickTimes = new long[2];

        private long lastClickTime;

         /*弹出多开提示弹窗*/
        private void showMultiDialog(
                final View v,
                final ImageView imageView,
                final TextView text,
                final int position,
                final ImageView imageView1,
                final View paramView,
                final View view,
                final GaltenorAppInfo galtenorAppInfo, int showMulti) {
            DebugLog.debug(TAG, "showDialogUpdateMulti: v = " + v + ", imageView = " + imageView
                    + ", text = " + text + ", paramView = " + paramView + ", view = " + view);
            final ViewGroup viewLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_multi, null);
            if (viewLayout == null) {
                return;
            }
            // Dialog type 1 becomes 3 when the pending update package in ext_app_info is already
            // installed. The right button checks this again, because the package may be installed
            // while the dialog is open.
            String needUpdatePkg = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
            if (!TextUtils.isEmpty(needUpdatePkg) && showMulti == 1) {
                if (AppUtils.isAppInstalled(context, needUpdatePkg)) {
                    showMulti = 3;
                }
            }
            if (AppUtils.isCompatDevice(context)) {
                StatisticsManager2.getInstance().builder().setEventId(134, true).setEventKey(1).build().send(context);
            }
            // "size" must parse as a float. A non-numeric stored value makes Float.valueOf throw,
            // and it is not caught here.
            String size1 = PrefsHelper.getString(context, "ext_app_info", "size", "0");
            String flag = PrefsHelper.getString(context, "ext_app_info", "flag", "0");

            try {
                // Only the parse of flag is guarded. The enabled value read here is not used.
                if (Integer.parseInt(flag) == 1) {
                    int enabled = PrefsHelper.getInt(context, "ext_app_info",
                            "enabled", -1);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            float size = Float.valueOf(size1);
            NoticeDialogUtil.fillMultiUpdateView(context, size, viewLayout, showMulti, false, galtenorAppInfo);
            String btnText1 = context.getString(R.string.enable_now);

            String btnText2 = context.getString(R.string.pause_use);
            // This is a one-element array, so the anonymous listener can update the dialog type it
            // captured.
            final int[] finalShowMulti = {showMulti};
            Dialog dialog = NoticeDialogUtil.createViewNoticeDialog(
                    context,
                    viewLayout,
                    false,
                    btnText2, btnText1, new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (v != null && imageView != null) {
                                confirmSafeDialog(v, imageView, text, position, imageView1, paramView, view);
                            }
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            //跳转携带的的参数（用户是否使用）
                            PurchaseDialogController.setHasUsed(false);
                            if (AppUtils.isCompatDevice(context)) {
                                MainFragment.dialogRequestCode = 0;
                                StatisticsManager2.getInstance().builder().setEventId(134, true).setEventKey(3).build().send(context);
                            }
                            boolean isVip = VipManager.isVipWithRefresh(context);
                            if (!isVip) {
                                // A non-VIP user is sent to requestVip and the dialog closes. The
                                // launch only goes ahead for VIP users.
                                requestVip(galtenorAppInfo);
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                dialogShowing = false;
                                return;
                            }

                            String needUpdatePkg = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
                            if (!TextUtils.isEmpty(needUpdatePkg) && finalShowMulti[0] == 1) {
                                if (AppUtils.isAppInstalled(context, needUpdatePkg)) {
                                    finalShowMulti[0] = 3;
                                }
                            }
                            // Type 1 needs PhoneInfoUser.canDownloadMulti. When it is refused, a
                            // toast shows and the dialog stays open.
                            if (!PhoneInfoUser.canDownloadMulti(context) && finalShowMulti[0] == 1) {
                                ToastUtil2.showToast(context, R.string.can_not_download_multi);
                            } else {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                    dialogShowing = false;
                                }
                                launchWithSafeCheck(galtenorAppInfo, finalShowMulti[0], v, imageView, text, position, imageView1, paramView, view);
                            }
                        }
                    }
            );
            if (dialog != null) {
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back on compat devices is treated like the left button: it notifies the
                        // dismiss listener and goes on through confirmSafeDialog. Returning false
                        // still lets the dialog handle back.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (AppUtils.isCompatDevice(context)) {
                                StatisticsManager2.getInstance().builder().setEventId(134, true).setEventKey(4).build().send(context);
                                if (v == null || imageView == null) {
                                    return false;
                                }
                                MultiDialogHandler.DismissListener listener = MultiDialogHandler.getInstance().getListener();
                                if (listener != null) {
                                    listener.onDismiss();
                                }
                                confirmSafeDialog(v, imageView, text, position, imageView1, paramView, view);
                            }
                        }
                        return false;
                    }
                });
            }
            // This is set before showing, and it is reset to 0 by the buttons on compat devices.
            // 134 matches the statistics event id used for this dialog.
            MainFragment.dialogRequestCode = 134;
            // The dialog was just created, so it is normally not showing here. It is shown only
            // when the context is a live Activity, otherwise nothing appears and dialogShowing
            // stays false.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (dialog != null
                    && context instanceof Activity
                    && !((Activity) context).isFinishing()) {
                // Dismissing by any path clears dialogShowing and the PurchaseDialogController
                // state that is set right after show().
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogShowing = false;
                        PurchaseDialogController.setDialog(null);
                        PurchaseDialogController.setDialogShown(false);
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                PurchaseDialogController.setDialog(dialog);
                PurchaseDialogController.setDialogShown(true);

                dialogShowing = true;
                DebugLog.debug(TAG, "showDialogUpdateMulti: recommNum = " + recommendList);
                // After showing, the first recommended app is handed to the fragment as the
                // back-intercept app. It gets uid 0, a label from PackageManager, and the icon
                // path; the bitmap is rendered only when the png file is missing.
                if (recommendList == null || recommendList.size() == 0 || recommendList.get(0) == null) {
                    DebugLog.debug(TAG, "showDialogUpdateMulti: .......");
                    return;
                }
                try {
                    PackageManager pm = context.getPackageManager();
                    String packageName = recommendList.get(0).packageName;
                    // If that package is not installed this throws NameNotFoundException, and the
                    // fragment is not updated.
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    String packageName_zs = packageInfo.applicationInfo.loadLabel(pm)
                            .toString();
                    String path = AppUtils.getInstance().getInstalledApkPath(packageName);
                    GaltenorAppInfo app = new GaltenorAppInfo(context);
                    app.setUid(0);
                    //设置app名字
                    app.setAppName(packageName_zs);
                    app.setAppPackageName(packageName);
                    app.setPath(path);
                    Drawable drawable = null;
                    VersionManager versionManager = VersionManager.getInstance();
                    versionManager.init(context);
                    String inPath = versionManager.getHiddenResDir()
                            + "game_res/3rd/icon/" + packageName + ".png";
                    File file1 = new File(inPath);
                    if (!file1.exists()) {
                        drawable = packageInfo.applicationInfo.loadIcon(pm);
                        if (drawable != null) {
                            Bitmap bitmap = AppUtils.renderDrawable(drawable);
                            if (bitmap != null) {
                                app.setIcon(bitmap);
                            }
                        }
                    }
                    app.setIconPath(inPath);
                    MainFragment fragment = OuterGridView.this.getFragment();
                    if (fragment != null) {
                        fragment.setBackInterceptAppInfo(app);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 确认是否弹出防封号引擎弹框
         *
         * @param v
         * @param imageView
         * @param text
         * @param position
         * @param imageView1
         * @param paramView
         * @param view
         */
        private void confirmSafeDialog(View v, ImageView imageView, TextView text, int position,
                                       ImageView imageView1, View paramView, View view) {
            dialogShowing = false;
            PurchaseDialogController.setHasUsed(false);
            if (AppUtils.isCompatDevice(context)) {
                MainFragment.dialogRequestCode = 0;
                StatisticsManager2.getInstance().builder().setEventId(134, true).setEventKey(2).build().send(context);
            }
            // Records that the safe dialog was shown, whichever way it was closed.
            PrefsHelper.putBoolean(context, "has_pop_safe_dialog", "has_pop_safe", true);
            if (AppUtils.isCompatDevice(context)) {
                boolean isUseTime = PrefsHelper.getInt(context, "ext_app_info", "enabled", -1) == 1;
                // When usage time is off, the multi icon is turned on first. The click is then
                // posted to anchorView so it runs after that state change. If anchorView was never
                // bound, no click happens.
                if (!isUseTime) {
                    SpAesUtil.getInstance().setMultiIconOpen(context, 1);
                    //新功能第一次弹出时，设置为显示
                    setMultiIconShown(true);
                    if (anchorView != null) {
                        anchorView.post(new Runnable() {
                            @Override
                            public void run() {
                                onRecommendClick(v, imageView, text, position, imageView1, paramView, view);
                            }
                        });
                    }
                } else {
                    onRecommendClick(v, imageView, text, position, imageView1, paramView, view);
                }
            } else {
                onRecommendClick(v, imageView, text, position, imageView1, paramView, view);
            }
        }

    }

}
