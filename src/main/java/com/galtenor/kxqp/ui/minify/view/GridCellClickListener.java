/*
 * Turns a tap on one cell of the outer app grid into an action chosen by its appStyle and
 * gameType, such as opening a screen, starting an app, or showing a pay or upgrade dialog.
 * onDebouncedClick runs the gate checks (fast click, busy store, install permission, tip dialog),
 * then dispatchAction picks the branch. Steps that show a dialog hand the rest of the flow to
 * GridCell* callback classes, which keep a reference to this listener and call its package-private
 * methods, such as launchApp and isDoubleClick. All context, list and launch helpers are reached
 * through adapter.outerGrid.
 */
package com.galtenor.kxqp.ui.minify.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.cleanmaster.ui.SelectActivity;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.model.StartAppConfigBean;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NoAdVipUpgradeUtil;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.platforms.AddGameActivity;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfig;
import com.galtenor.kxqp.ui.AdAwardActivity;
import com.galtenor.kxqp.ui.DataMoveActivity;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.ToastUtil;
import com.galtenor.kxqp.ui.minify.listener.DebouncedClickListener;
import com.galtenor.kxqp.ui.minify.util.MinifyUtil;
import com.galtenor.kxqp.ui.widget.dialog.CustomDialog;
import com.galtenor.kxqp.ui.widget.dialog.DialogItem;
import com.galtenor.kxqp.util.AppLaunchUtilForSt;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.MultiAppStatusUtil;
import com.galtenor.kxqp.util.NewUserGiftUtil;
import com.galtenor.kxqp.util.PermissionRequester;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.StartOrAddAppCheckUtil;
import com.galtenor.kxqp.util.StoreUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;

/**
 * One instance is built per bound cell with fixed fields, so later changes to the grid's list are
 * not seen through cellInfo.
 */
class GridCellClickListener extends DebouncedClickListener {
    /**
     * Gives access to the grid (outerGrid with context, appList and launch helpers) and to the
     * adapter's dialogs and optional fragment.
     */
    final OuterGridView.GridAdapter adapter;
    /**
     * Selects the dispatchAction branch: a few fixed negative values mean special cells, -1 a
     * local app, and anything else an app entry.
     */
    final int appStyle;
    /**
     * May be null, which sends app entries to the background check instead of the switch; empty
     * together with a non-negative uid triggers the start statistic.
     */
    final String gameType;
    final int position;
    /**
     * Entry captured at bind time; dispatchAction and the later launch steps read this, not the
     * list.
     */
    final GaltenorAppInfo cellInfo;

    GridCellClickListener(OuterGridView.GridAdapter adapter, int appStyle, String gameType, int position, GaltenorAppInfo info) {
        this.adapter = adapter;
        this.appStyle = appStyle;
        this.gameType = gameType;
        this.position = position;
        this.cellInfo = info;
    }

    @Override
    public void onDebouncedClick(View view, boolean isFastClick) {
        DebugLog.log("OuterGridView","onSingleClick: localLinearLayout " +  appStyle + ", " + gameType);
        if (isFastClick) {
            return;
        }
        if(StoreUtil.isBusy(adapter.outerGrid.context)) {
            return;
        }

        // The info here is read fresh from appList at click time, while dispatchAction uses the
        // captured cellInfo. If the list changes after binding, the two can refer to different
        // entries.
        GaltenorAppInfo info = adapter.outerGrid.appList.get(position);

        // When the permission helper shows a request it returns true and the click ends here; a
        // cancel is handled by GridCellPermissionCancel with the same view.
        if (PermissionRequester.checkFreeFireInstallPermission(adapter.outerGrid.context, info.getAppPackageName(), new GridCellPermissionCancel(this, view))) {
            return;
        }

        DebugLog.log("OuterGridView","onSingleClick: uid = " +  appStyle + ", " + gameType);
        // Start statistics are sent only for app entries with uid 0 or more and no gameType; for
        // example uid -1, or gameType "3", sends nothing here.
        if (info.getUid() >= 0 && TextUtils.isEmpty(gameType)) {
            AppLaunchUtilForSt.statisticForStartApp(adapter.outerGrid.context.getApplicationContext(), info, false);
        }
        StartAppConfigBean.DataBean.TipBean tipBean = StartOrAddAppCheckUtil.findTipConfig(adapter.outerGrid.context,info.getAppPackageName());
        // A tip configured for this package is shown first, and dispatchAction is not called from
        // this method in that case; GridCellTipConfirm carries the view on. If the builder yields
        // no dialog, nothing further happens.
        if (tipBean != null) {
            Dialog dialog = StartOrAddAppCheckUtil.showTipDialog(tipBean,adapter.outerGrid.context
                            ,new GridCellTipConfirm(this, view),info.getAppPackageName()).create(adapter.outerGrid.context);
            if (dialog != null) {
                dialog.show();
            }
        } else {
            dispatchAction(view);
        }

    }

    /**
     * Routes the click by appStyle. The listed values get fixed handling, -1 has its own
     * handling, and every other value is treated as an app entry.
     */
    final void dispatchAction(View view) {
        if (appStyle == -2147483647) {
            // Users without any VIP get the no-ad upgrade dialog if they have user status and a
            // subscription VIP, otherwise the pay page when the context is an Activity; they reach
            // isDoubleClick only through GridCellNoAdUpgradeCallback after an upgrade.
            if (!VipManager.hasAnyVip(adapter.outerGrid.context)) {
                SpAesUtil aes = SpAesUtil.getInstance();
                boolean userStatus = aes.isUserStatus(adapter.outerGrid.context);
                DebugLog.log("OuterGridView","onSingleClick: vip=" + VipManager.checkVip(adapter.outerGrid.context,true));
                if (userStatus && VipManager.isSubscriptionVip(adapter.outerGrid.context, false)) {
                    NoAdVipUpgradeUtil.getInstance().showNoAdUpgradeDialog(adapter.outerGrid.context,
                            2,new GridCellNoAdUpgradeCallback(this));
                } else if (adapter.outerGrid.context instanceof Activity) {
                    AppUtils.openPayMore((Activity) adapter.outerGrid.context);
                }
                return;
            }


            isDoubleClick();

        } else if (appStyle == -2147483645) {
            // Builds an info object for the fixed package with the next uid from MinifyUtil, so
            // the multi dialog works on a new entry rather than on this cell's info.
            int uid = MinifyUtil.getNextUid(adapter.outerGrid.context,"com.tencent.mm");
            GaltenorAppInfo appInfo = new GaltenorAppInfo(adapter.outerGrid.context);
            appInfo.setUid(uid);
            appInfo.setAppPackageName("com.tencent.mm");
            adapter.showMultiDialog(null, null, null,position, null, null, null,appInfo,1);
        } else if (appStyle == -2147483644) {
            StatisticsManager2.getInstance().newBuilder()
                    .setType(166)
                    .setPriKey(1)
                    .buildImmediately()
                    .report(adapter.outerGrid.context);
            Intent intent = new Intent(adapter.outerGrid.context, DataMoveActivity.class);
            adapter.outerGrid.context.startActivity(intent);
        } else if (appStyle == -2147483643) {
            StatisticsManager2.getInstance().newBuilder()
                    .setDescription("微信专清icon点击")
                    .setPriKey(74000)
                    .setSecKey(2)
                    .build()
                    .reportEvent(adapter.outerGrid.context);
            Intent intent = new Intent(adapter.outerGrid.context, SelectActivity.class);
            // A failure to start the selection screen is caught and only printed, so the click
            // ends quietly.
            try {
                adapter.outerGrid.context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (appStyle == -2147483641) {

            // Busy state is checked again here; when busy, the add screen is not opened.
            if(StoreUtil.isBusy(adapter.outerGrid.context)) {
                return;
            }

            Intent addAppActivity = new Intent(adapter.outerGrid.context, AddGameActivity.class);
            adapter.outerGrid.context.startActivity(addAppActivity);
            if (adapter.outerGrid.context instanceof Activity) {
                Activity a = (Activity) adapter.outerGrid.context;
                int in = R.anim.slide_left_in;
                int out = R.anim.slide_left_out;
                if (in != 0 && out != 0) {
                    a.overridePendingTransition(in, out);
                }
            }
        } else if (appStyle == -1) {
            // Uses the captured cellInfo package, not the entry read fresh in onDebouncedClick.
            adapter.outerGrid.startLocalApp(cellInfo.getAppPackageName());
        } else {
            // The click stops here when the multi-app install check returns false;
            // GridCellInstallStatusCallback is passed to that check.
            if (!MultiAppStatusUtil.getInstance().checkMultiAppInstallStatus(adapter.outerGrid.context, cellInfo, new GridCellInstallStatusCallback(this))) {
                return;
            }
            // For safe-mode cells the fragment keeps the tapped view and the safe flag; with no
            // fragment this is skipped.
            if (cellInfo.getSafe()) {
                if (adapter.mFragment != null) {
                    adapter.mFragment.contentView = view;
                    adapter.mFragment.isSafeMode = cellInfo.getSafe();
                }
            }
            // Each reporting case uses type 107 with the game id as primary key, so getGameId must
            // parse as an int; for example "12" reports key 12, while a non-numeric id throws
            // NumberFormatException out of the click.
            if (gameType != null) {
                switch (gameType) {
                    case "3":
                        adapter.outerGrid.openTabActivity();
                        adapter.outerGrid.recordActivityIcon(cellInfo.getGameId());
                        StatisticsManager2.getInstance().newBuilder()
                                .setType(107)
                                .setPriKey(Integer.parseInt(cellInfo.getGameId()))
                                .build()
                                .report(adapter.outerGrid.context);
                        break;
                    case "10":
                        StatisticsManager2.getInstance().newBuilder()
                                .setType(107)
                                .setPriKey(Integer.parseInt(cellInfo.getGameId()))
                                .build()
                                .report(adapter.outerGrid.context);
                        // Without a network the ad award screen is not opened and a toast is shown
                        // instead; the 107 report is still sent because it comes first.
                        if (PhoneInfoUser.isNetworkAvailable(adapter.outerGrid.context)) {
                            Intent intent = new Intent(adapter.outerGrid.context, AdAwardActivity.class);
                            adapter.outerGrid.context.startActivity(intent);
                            int in = R.anim.slide_left_in;
                            int out = R.anim.slide_left_out;
                            if (in != 0 && out != 0 && adapter.outerGrid.context instanceof Activity) {
                                ((Activity) adapter.outerGrid.context).overridePendingTransition(in, out);
                            }
                        } else {
                            com.galtenor.kxqp.util.ToastUtil.showToast(adapter.outerGrid.context, R.string.network_unavailable);
                        }
                        break;
                    case "5":
                        Intent intent = new Intent(adapter.outerGrid.context, DataMoveActivity.class);
                        adapter.outerGrid.context.startActivity(intent);
                        break;
                    case "6":
                        adapter.outerGrid.openContainActivity();
                        adapter.outerGrid.recordActivityIcon(cellInfo.getGameId());
                        StatisticsManager2.getInstance().newBuilder()
                                .setType(107)
                                .setPriKey(Integer.parseInt(cellInfo.getGameId()))
                                .build()
                                .report(adapter.outerGrid.context);
                        break;
                    case "4": {
                        // getWxJumpType maps the cell's subtype to the int jump type that
                        // handleAppAction uses for this cell.
                        int packageNameForGp = adapter.outerGrid.getWxJumpType(cellInfo.getSubType());
                        adapter.outerGrid.handleAppAction(cellInfo, packageNameForGp);
                        StatisticsManager2.getInstance().newBuilder()
                                .setType(107)
                                .setPriKey(Integer.parseInt(cellInfo.getGameId()))
                                .build()
                                .report(adapter.outerGrid.context);
                    }
                    break;
                    case "0":
                        // Game id 46 with an Activity context shows the new user gift dialog; if
                        // the ticket flag is already set, a toast is shown and the method returns
                        // before both reports and the icon refresh.
                        if (Integer.parseInt(cellInfo.getGameId()) == 46 && adapter.outerGrid.context instanceof Activity) {
                            boolean hasShowNewUserTicket = PrefsHelper.getBoolean(adapter.outerGrid.context,
                                            "user_phone_info",
                                            "new_user_gift_has_show_ticket", false);
                            if (hasShowNewUserTicket) {
                                com.galtenor.kxqp.util.ToastUtil.showToast(adapter.outerGrid.context,
                                        adapter.outerGrid.context.getResources().getString(R.string.new_user_gift_has_give_ticket));
                                return;
                            }
                            NewUserGiftUtil.showNewUserGiftDialog((Activity) adapter.outerGrid.context);
                        } else {
                            adapter.outerGrid.openAppUrl(cellInfo, gameType);
                        }
                        StatisticsManager2.getInstance().newBuilder()
                                .setType(107)
                                .setPriKey(Integer.parseInt(cellInfo.getGameId()))
                                .build()
                                .report(adapter.outerGrid.context);
                        break;
                    // Unknown gameType values do nothing in the switch but still get the icon
                    // report and refresh below.
                    default:
                        break;
                }
                // Sent for every non-null gameType that reaches here, with the game id as int key
                // and the tag as string key.
                StatisticsManager2.getInstance().newBuilder().setDescription("icon位点击")
                        .setPriKey(63000)
                        .setSecKey(4)
                        .setIntKey(Integer.parseInt(cellInfo.getGameId()))
                        .setStringKey(cellInfo.getTag())
                        .build()
                        .reportEvent(adapter.outerGrid.context);
                // The casts require the context to be MainActivity with a MainFragment; any
                // failure, including ClassCastException, is caught and printed so the click still
                // completes.
                try {
                    ((MainFragment) ((MainActivity) adapter.outerGrid.context).getMainFragment()).refreshActivityIcons();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no gameType, the rest runs off the main thread on the computation pool via
                // GridCellArm64Check.
                ThreadPoolManager.executeComputation(new GridCellArm64Check(this, view));
            }
        }
    }

    /**
     * Decides how a cell starts, using its owning package from getBelongFfhPkg. For a safe-mode
     * cell whose multi payment is overdue, it shows an SVIP upgrade dialog (display style 201 and
     * SVIP user) or else the adapter's renew dialog. Otherwise it may show a multi version dialog
     * and calls launchApp only when none is shown. Non-safe cells go to the adapter's identify
     * check.
     */
    final void checkImportLogin(View view) {
        String pkg = cellInfo.getBelongFfhPkg();
        boolean safe = cellInfo.getSafe();
        if (safe) {
            boolean doubleOverDue = MultiPayUtil.isMultiOverdue(adapter.outerGrid.context, pkg);
            if (doubleOverDue) {
                if (GlobalConfig.isDisplayStyle201(adapter.outerGrid.context) && VipManager.isUserSvip(adapter.outerGrid.context)) {
                    CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(adapter.outerGrid.context);
                    DialogItem cancelItem = new DialogItem();
                    cancelItem.setText(adapter.outerGrid.context.getString(R.string.data_move_think_about));
                    DialogItem upgrateItem = new DialogItem();
                    upgrateItem.setText(adapter.outerGrid.context.getString(R.string.update_btn_update));
                    String showMessage = adapter.outerGrid.context.getString(R.string.vip_start_multi_pay_for_svip);
                    // Answers from this dialog go to GridCellSvipUpgradeListener, whose onOpen
                    // opens the SVIP upgrade page.
                    dialogBuilder
                            .setMessage(showMessage)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(true)
                            .setLeftItem(cancelItem)
                            .setRightItem(upgrateItem)
                            .setListener(new GridCellSvipUpgradeListener(this)).show();
                } else {
                    adapter.showRenewDialog(pkg);
                }

            } else {
                // Reads key pkg + "_multi_json" in "ext_pay_app_info"; for example pkg "a.b" reads
                // "a.b_multi_json", giving an empty string if unset.
                Log.d("OuterGridView","afterCheckImportLogin: " + "multiInfoJson=" + PrefsHelper.getString(adapter.outerGrid.context, "ext_pay_app_info", pkg + "_multi_json", ""));
                // The returned flag tells whether a dialog was shown; if it was,
                // GridCellMultiVersionDialogListener decides later between launching and
                // downloading.
                boolean showDialog = MultiPayUtil.showMultiVersionUpdateDialog(adapter.outerGrid.context, pkg, new GridCellMultiVersionDialogListener(this, view, pkg));
                if (!showDialog) {
                    launchApp(view);
                }
            }
        } else {
            adapter.judgeIdentifyPkgNeedShowDialogMulti(cellInfo, view);
        }
    }


    /**
     * Starts the captured cell's app, first offering the fake device dialog when the package
     * supports it and neither per-app flag is set.
     */
    final void launchApp(View view) {
        // Both flags are keyed by package and uid in "about_fake_device", and each boolean here is
        // true while its stored flag is still false; for example package "a.b" with uid 2 reads
        // "a.b_2_hint" and "a.b_2_enabled_fake".
        boolean hasShowHint = !PrefsHelper.getBoolean(adapter.outerGrid.context, "about_fake_device", cellInfo.getAppPackageName() + "_" + cellInfo.getUid() + "_hint", false);
        boolean hasShowFake = !PrefsHelper.getBoolean(adapter.outerGrid.context, "about_fake_device", cellInfo.getAppPackageName() + "_" + cellInfo.getUid() + "_enabled_fake", false);
        if ((AppUtils.isFakeDeviceSupported(cellInfo.getAppPackageName(), adapter.outerGrid.context)) && hasShowFake && hasShowHint) {
            adapter.showFakeDeviceDialog(cellInfo, view);
        } else {
            adapter.outerGrid.launchApp(cellInfo, view);
        }
    }

    /**
     * Opens the lock screen for the private activity, unless outerStatus is 3, in which case a
     * type 1 toast is shown instead.
     */
    final void isDoubleClick() {
        DebugLog.log("OuterGridView", "proxyPrivacyClick: outerStatus = " + adapter.outerGrid.outerStatus);
        if (adapter.outerGrid.outerStatus == 3) {
            ToastUtil.showToastByType(adapter.outerGrid.context, 1);
        } else {
            // Limiting the intent to this app's package keeps the "show_lock_app" action from
            // resolving to other apps.
            Intent intent = new Intent("show_lock_app");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                intent.setPackage(adapter.outerGrid.context.getPackageName());
            }
            Bundle bundle = new Bundle();
            bundle.putString("targetActivity", "com.galtenor.kxqp.ui.PrivActivity");
            intent.putExtras(bundle);
            intent.putExtra("from", 1);
            // NEW_TASK is set because the context may not be an Activity, and starting an activity
            // from a non-Activity context without it throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            adapter.outerGrid.context.startActivity(intent);
        }
    }
}
