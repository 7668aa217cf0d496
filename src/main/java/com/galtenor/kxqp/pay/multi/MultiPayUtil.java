/*
 * Decides whether extra multi-instance packages may still be used, offered or updated, and opens
 * the related payment, VIP and engine screens. It reads cached flags and per-package JSON from the
 * "ext_app_info" and "ext_pay_app_info" preference stores. isMultiOverdue is the shared expiry
 * check that getNextMultiDownloadInfo and needShowMultiPayDialog build on. parseMultiInfo turns a
 * package's cached "_multi_json" string into a MultiInfoBean. The dialog helpers build a
 * NoticeDialogUtil or CustomDialog and some show it again only for a live Activity, with
 * outside-touch cancel off. Every method is static and the class keeps no fields, so all shared
 * state lives in the preferences.
 */
package com.galtenor.kxqp.pay.multi;

import static com.galtenor.kxqp.res.R.string.*;

import com.galtenor.kxqp.res.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.galtenor.app.AppUtils;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.deterrent.DialogBuilder;
import com.galtenor.kxqp.ui.widget.dialog.CustomDialog;
import com.galtenor.kxqp.ui.widget.dialog.DialogItem;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.RewardAdManager2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiPayUtil {

    /** 判断副应用是否过期 */
    public static boolean isMultiOverdue(Context context, String ffhPkg) {
        DebugLog.log("MultiPayUtil", "isMultiOverdue: ffhPkg=" + ffhPkg);
        String vPkg = PrefsHelper.get(context, "ext_app_info", "pkg", "");
        // vPkg is the package stored under "ext_app_info"/"pkg". An empty ffhPkg, or one equal to
        // that stored package, is never overdue.
        if (TextUtils.isEmpty(ffhPkg) || TextUtils.equals(ffhPkg, vPkg)) {
            return false;
        }
        // A package missing from the current multi-package list counts as overdue at once, before
        // any cached info is read.
        if (!AppUtils.getMultiPkgList(context, false).contains(ffhPkg)) {
            return true;
        }
        // The cached JSON is keyed "<pkg>_multi_json". When it is absent or fails to parse,
        // isVipUsable stays true and the method ends at return true.
        String multiInfoString = PrefsHelper.get(context, "ext_pay_app_info", ffhPkg + "_multi_json", "");
        boolean isVipUsable = true;

        if (!TextUtils.isEmpty(multiInfoString)) {
            MultiInfoBean multiInfoBean = parseMultiInfo(multiInfoString);
            if (multiInfoBean != null) {
                isVipUsable = multiInfoBean.isValid();
            }
        }
        // Past the list check, the only way to get false is a parsed flag of false together with a
        // passing VIP check. For example, flag true gives overdue, and flag false without VIP also
        // gives overdue.
        if (!isVipUsable) {
            if (VipManager.checkVip(context, false)) {
                return false;
            }
        }
        return true;
    }

    /** 获取即将下载的多开充值信息 */
    public static MultiInfoBean getNextMultiDownloadInfo(Context context) {
        // Walks the multi-package list in order and takes the first package that is neither
        // installed nor overdue.
        ArrayList<String> stringArrayList = AppUtils.getMultiPkgList(context, false);
        String download = "";
        for (String pkg: stringArrayList) {
            if (!AppUtils.isMultiPkgInstalled(context, pkg)) {
                if (!isMultiOverdue(context, pkg)) {
                    download = pkg;
                    break;
                }
            }
        }
        // If nothing matches, download stays empty and the key read becomes "_multi_json". The
        // result is then null unless a value is stored under that exact key.
        DebugLog.log("MultiPayUtil", "onClickRight: download=" + download);
        final String multiInfoString = PrefsHelper.get(context, "ext_pay_app_info", download + "_multi_json", "");

        return parseMultiInfo(multiInfoString);
    }

    /**
     * Returns null for null, empty or malformed input, and the parse error is only printed. Every
     * field is read with opt*, so a missing key gives 0, "" or false instead of failing. The
     * bean's valid flag is filled from the "overdue" key, and isMultiOverdue reads it back through
     * isValid().
     */
    public static MultiInfoBean parseMultiInfo(String multiInfoString) {
        JSONObject jsonArray = null;
        if (multiInfoString != null && !TextUtils.isEmpty(multiInfoString)) {
            try {
                jsonArray = new JSONObject(multiInfoString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonArray == null) {
            return null;
        }
        DebugLog.log("MultiPayUtil", "jsonArray =" + jsonArray.toString());
        MultiInfoBean multiInfoBean = new MultiInfoBean();
        multiInfoBean.setPosId(jsonArray.optInt("pos_id"));
        multiInfoBean.setTips(jsonArray.optString("tips"));
        multiInfoBean.setEndDate(jsonArray.optString("end_date"));
        multiInfoBean.setEndTime(jsonArray.optString("end_time"));
        multiInfoBean.setValid(jsonArray.optBoolean("overdue"));
        multiInfoBean.setMd5(jsonArray.optString("amd5"));
        multiInfoBean.setSize(jsonArray.optString("fsize"));
        multiInfoBean.setDurl(jsonArray.optString("url"));
        multiInfoBean.setMpkg(jsonArray.optString("mpkg"));

        DebugLog.log("MultiPayUtil", "multiInfoBean =" + multiInfoBean.toString());
        return multiInfoBean;
    }

    /** 解析多开保护订单 */
    public static ArrayList<OrderItemNewBean> parseOrderPreventList(String orderStringData) {
        // Returns null when the input is null, empty or not a JSON array, while an empty array
        // yields an empty list. Each element's vid, price, title, types and label become one
        // OrderItemNewBean, with opt* defaults for missing keys.
        JSONArray jsonArray = null;
        if (orderStringData != null && !TextUtils.isEmpty(orderStringData)) {
            try {
                jsonArray = new JSONArray(orderStringData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ArrayList<OrderItemNewBean> orderList = new ArrayList<>();
        if (jsonArray == null) {
            return null;
        }
        DebugLog.log("MultiPayUtil", "jsonArray =" + jsonArray.toString());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject orderBack = jsonArray.optJSONObject(i);
            OrderItemNewBean orderPreventItemBean2 = new OrderItemNewBean();
            String orderId = orderBack.optString("vid");
            DebugLog.log("MultiPayUtil", "orderId = " + orderId);

            orderPreventItemBean2.setOrderVid(orderId);
            orderPreventItemBean2.setOrderPrice(orderBack.optString("price"));
            orderPreventItemBean2.setOrderTitle(orderBack.optString("title"));
            orderPreventItemBean2.setOrderType(orderBack.optString("types"));
            orderPreventItemBean2.setOrderLabel(orderBack.optString("label"));
            DebugLog.log("MultiPayUtil", "orderPreventItemBean2 =" + orderPreventItemBean2.toString());
            orderList.add(orderPreventItemBean2);
        }
        // This loop only logs the built list and changes nothing.
        for (int i = 0; i < orderList.size(); i++) {
            DebugLog.log("MultiPayUtil", "orderListi:" + orderList.get(i).toString());
        }
        DebugLog.log("MultiPayUtil", "orderList:" + orderList.size());
        return orderList;
    }

    /** 打开多开充值 */
    public static void startMultiPayActivity(Context context, String vPkg, String ffhPkg, int type) {
        // ffhPkg travels as "multi_pkg" and vPkg as "add_pkg". setPackage limits the intent to
        // this app's own package.
        Intent intent = new Intent(context, PayMultiAppsActivity.class);
        intent.putExtra("multi_pkg", ffhPkg);
        intent.putExtra("type", type);
        intent.putExtra("add_pkg", vPkg);
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }


    /**
     * 展示多开引擎升级弹窗
     */
    public static boolean showMultiVersionUpdateDialog(Context context, String ffhPkg, NoticeDialogUtil.DialogClickListener dialogClickListener) {
        String vPkg = PrefsHelper.get(context, "ext_app_info", "pkg", "");
        // Uses the same guard as isMultiOverdue: no prompt for an empty package or for the stored
        // "pkg" package.
        if (TextUtils.isEmpty(ffhPkg) || TextUtils.equals(ffhPkg, vPkg)) {
            return false;
        }
        int multiVersionCode = AppUtils.getMultiVersionCode(context, ffhPkg);
        int newMultiVersionCode = PrefsHelper.get(context, "ext_pay_app_info", "multi_engine_new_vc", 0);
        int isChecked = PrefsHelper.get(context, "ext_pay_app_info", "checked_vc_multi_pay_" + ffhPkg, 0);

        // The prompt appears only when the installed engine is older than "multi_engine_new_vc"
        // and the checkbox has not been ticked for that version or a newer one. For example,
        // installed 3 and new 5 with stored 5 gives no dialog, while stored 4 or 0 shows it.
        if (multiVersionCode < newMultiVersionCode && isChecked < newMultiVersionCode) {
            String message = context.getString(multi_version_update_messgae);
            Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder()
                    .setTitle(context.getString(majia_check_update))
                    .setMessage(message)
                    .setHideLeft(false)
                    .setLeftText(context.getString(wont))
                    .setRightText(context.getString(yes_check))
                    .setMessageLeftAligned(true)
                    .setClickListener(dialogClickListener)
                    .setShowCheckbox(true)
                    .setCheckedCallback(isChecked1 -> {
                        // Ticking stores the new version so that this version stops prompting.
                        // Unticking removes the key, so later reads fall back to 0 and the prompt
                        // returns.
                        if (isChecked1) {
                            DebugLog.log("MultiPayUtil", "verCode = " + newMultiVersionCode);
                            PrefsHelper.put(context, "ext_pay_app_info", "checked_vc_multi_pay_" + ffhPkg, newMultiVersionCode);
                        } else {
                            PrefsHelper.remove(context, "ext_pay_app_info", "checked_vc_multi_pay_" + ffhPkg);
                        }
                    })
                    .show(context);
            // Whatever show(context) did, the dialog is dismissed first. It is shown again only
            // when the context is an Activity that is not finishing, with outside-touch cancel
            // turned off.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (dialog != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            // true means a dialog was built, even when the Activity check kept it hidden.
            return true;
        }
        return false;
    }

    /** 显示多开过期弹窗 */
    public static void showMultiVipOverdueDialog(Context context) {
        String message = context.getString(multi_pay_vip_overdue);
        boolean vipWithSubscription = VipManager.isVipWithSubscription(context);
        // Subscription VIPs get a different message, and everyone else gets the plain overdue
        // text.
        if (vipWithSubscription) {
            message = context.getString(multi_pay_no_ad_vip);
        }
        final String messageF = message;
        Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder()
                .setTitle(context.getString(hint))
                .setMessage(messageF)
                .setHideLeft(true)
                .setRightText(context.getString(i_got_it))
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .show(context);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Same dismiss-then-show pattern as the update dialog. Here the re-show is wrapped so that
        // an exception while showing is logged rather than thrown.
        try {
            if (dialog != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } catch (Exception e) {
            Log.e("MultiPayUtil", "showDialogMultiPayCondition", e);
        }


    }



    /**
     * 判断是否要显示多开充值弹窗
     */
    public static boolean needShowMultiPayDialog(Context context, int uid, String ffhPkg) {
        String vPkg = PrefsHelper.get(context, "ext_app_info", "pkg", "");
        // The flag must be exactly 1, and the -1 default counts as off.
        boolean enable = PrefsHelper.get(context, "ext_app_info", "enabled", -1) == 1;

        // mcount is the stored count under "multi_user_<uid>", or 0 when absent. A non-zero value
        // relaxes several capacity checks below.
        int mcount = PrefsHelper.get(context, "ext_app_info", "multi_user_" + uid, 0);

        DebugLog.log("MultiPayUtil", "run: extPkg = " + vPkg + ", enabled = " + enable + ", mcount = " + mcount + ", uid = " + uid);
        // isWeChat matches one fixed package only. That package, identify packages and all other
        // packages take separate branches below.
        boolean isWeChat = TextUtils.equals("com.tencent.mm", ffhPkg);

        boolean isIdentifyEnabled = VersionManager.getInstance().hasIdentifyAppEnabled();
        boolean isIdentifyPkg = VersionManager.getInstance().isIdentifyApp(context, ffhPkg);
        boolean isFakeDeviceApp = VersionManager.getInstance().isFakeDeviceApp(context, ffhPkg);

        //当区隔app为enable状态但是isIdentifyEnabled为false时，主动修复一次，再取一次isIdentifyEnabled
        if (enable && isIdentifyPkg && !isIdentifyEnabled) {
            PrefsHelper.put(context, "ext_app_info", ffhPkg + "_enabled", 1);
            isIdentifyEnabled = VersionManager.getInstance().hasIdentifyAppEnabled();
        }

        DebugLog.log("MultiPayUtil", "run: enable = " + enable + ", uid = " + uid + ", isIdentifyEnabled = " + isIdentifyEnabled + "，isIdentifyPkg = " + isIdentifyPkg);

        // 判断多开弹窗的显示逻辑
        int maxCapacity = AppUtils.getCapacity(context);
        int totalCurrentCount = AppUtils.getTotalCurrentCountInEngines(context);
        int extSpaceCurrentCount = AppUtils.countPkgInEngine(context, ffhPkg, vPkg);
        // The per-space limit defaults to 10 when "cnt" is absent.
        int countLimitInSpace = PrefsHelper.get(context, "ext_app_info", "cnt", 10);
        boolean exceedChecked = PrefsHelper.get(context, "ext_app_info", "exceed_checked", false);
        // The returned package is what the special kinds check for expiry later. An empty result
        // makes the space unusable.
        String multiPkgFromSpace = AppUtils.addToMultiPkg(context, ffhPkg, uid, true);

        DebugLog.log("MultiPayUtil", "run: ffhPkg=" + multiPkgFromSpace + ", " + totalCurrentCount);
        // && binds tighter than ||, so this reads uid > 0 && (isWeChat&&enable ||
        // isIdentifyPkg&&isIdentifyEnabled || (neither kind && mcount > 0) ||
        // enable&&isFakeDeviceApp). A uid of 0 or below never shows the dialog.
        boolean show = uid > 0 && ((isWeChat && enable) || (isIdentifyPkg && isIdentifyEnabled) ||
                (!isWeChat && !isIdentifyPkg && (mcount > 0)||
                        (enable && isFakeDeviceApp)));
        if (show) {
            boolean spaceHasMasterApp = false;
            // 主存在判定
            if ((isWeChat || isIdentifyPkg) && mcount == 0) {
                ArrayList<GaltenorAppInfo> masterAppList = InitialData.getInstance(context).getAppList(-1, uid);
                if (masterAppList != null && masterAppList.size() > 0) {
                    for (int i = 0, len = masterAppList.size(); i < len; i++) {
                        GaltenorAppInfo masterApp = masterAppList.get(i);
                        if (masterApp != null && masterApp.getDownloadStatus() == 1) {
                            spaceHasMasterApp = true;
                        }
                    }
                }
            }
            DebugLog.log("MultiPayUtil", "run: maxCapacity = " + maxCapacity +
            ", currentCount = " + totalCurrentCount +
            ", extSpaceCurrentCount=" + extSpaceCurrentCount +
            ", eChecked = " + exceedChecked +
            ", mcount = " + mcount +
            "，spaceHasMasterApp = " + spaceHasMasterApp);
            // show is recomputed from scratch and stays false when the master app exists. Ordinary
            // packages always pass the gate. The special kinds pass only if total capacity, the
            // per-space limit or a non-zero mcount leaves room.
            show = false;
            // canAdd is false only when the total is at or over capacity, and either the total
            // exceeds capacity or mcount is 0, and either the space is full or mcount is 0. For
            // example, max 10, total 10, space 3 of 10 and mcount 2 gives true. The same numbers
            // with mcount 0 give false.
            if (!spaceHasMasterApp && (!isWeChat && !isIdentifyPkg || totalCurrentCount < maxCapacity
                    || extSpaceCurrentCount < countLimitInSpace || mcount != 0)) {
                // 总引擎数和单空间数是否还允许添加
                boolean canAdd = !(totalCurrentCount >= maxCapacity
                        && (totalCurrentCount > maxCapacity || mcount <= 0)
                        && (extSpaceCurrentCount >= countLimitInSpace || mcount <= 0));
                // multiPkg为空或已过期时空间不可用
                boolean spaceUseable = !TextUtils.isEmpty(multiPkgFromSpace) && !isMultiOverdue(context, multiPkgFromSpace);
                // Ordinary packages need only canAdd. The two special kinds also need a non-empty
                // space package that is not overdue.
                show = (!isWeChat && !isIdentifyPkg && canAdd)
                        || ((isWeChat || isIdentifyPkg) && canAdd && spaceUseable);
            }
        }


        return show;
    }

    /** 判断多开引擎入口是否需要展示 */
    public static boolean checkMultiEngineShow(Context context){
        // With the 201 display style and free slots left, the entry is hidden regardless of the
        // flags below.
        if(hasMultiSlotsLeft(context)) {
            return false;
        }
        boolean showPayMulti = PrefsHelper.get(context, "ext_pay_app_info", "show_pay_multi", false);
        int total_cnt = PrefsHelper.get(context, "ext_app_info", "total_cnt", 10);
        int cnt = PrefsHelper.get(context, "ext_app_info", "cnt", 10);
        // Both counts default to 10, so hasMoreMulti is false unless "total_cnt" is stored above
        // "cnt".
        boolean hasMoreMulti = total_cnt > cnt;

        boolean multiPaySwitch = PrefsHelper.get(context, "ext_app_info", "switch_pay", 0) == 1;
        int total_currentCount = AppUtils.getTotalCurrentCountInEngines(context);
        // This is false only when "show_pay_multi" is set and the engines already hold cnt or
        // more. For example, cnt 10 and count 10 give false, which lets the entry show.
        boolean canAddMoreMulti = !(showPayMulti && total_currentCount >= cnt);
        Log.d("MultiPayUtil", "checkMultiEngineShow: hasMoreMulti=" + hasMoreMulti +
                ", showPayMulti=" + !canAddMoreMulti +
                ",multiPaySwitch=" + multiPaySwitch +
                ",currentCount=" + total_currentCount);
        // Either reason shows the entry, but only while "switch_pay" is exactly 1.
        return (hasMoreMulti || !canAddMoreMulti) && multiPaySwitch;

    }

    /**
     * Only the 201 display style counts slots: fewer than 5 listed packages means slots remain.
     * Every other style reports none left.
     */
    public static boolean hasMultiSlotsLeft(Context context) {
        boolean isDisplayStyle201 = GlobalConfigManager.isDisplayStyle201(context);
        if (isDisplayStyle201) {
            ArrayList<String> pkgs = AppUtils.getMultiPkgList(context, false);
            DebugLog.log("MultiPayUtil", "checkMultiEngineShow: " + pkgs.size());
            return pkgs.size() < 5;
        }
        return false;
    }

    /**
     * Neither button item gets a click action here. The only callback handed to the builder is
     * keyListener. The dialog cancels on back and on outside touch.
     */
    public static void showSvipUpgradeDialog(Context context, final RewardAdManager2.KeyListener keyListener) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        DialogItem dialogItem = new DialogItem();
        dialogItem.setText(context.getString(exit_dialog_no));

        DialogItem dialogItem1 = new DialogItem();
        dialogItem1.setText(context.getString(update_btn_update));

        builder.setMessage(context.getString(invite_to_upgrade_svip))
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setLeftButton(dialogItem)
                .setRightButton(dialogItem1)
                .setContentView(DialogBuilder.createView(context, false))
                .setKeyListener(keyListener)
                .show();
    }

    public static void showCyclePayHintDialog(Context context) {

        // The left button is hidden and its handler is empty, so only the right button dismisses.
        // The re-show runs only if show(context) left the dialog hidden, with no Activity check.
        Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder()
                .setTitle(context.getString(down_multi_title))
                .setMessage(context.getString(unbind_cycle_pay_hint))
                .setHideLeft(true)
                .setRightText(context.getString(i_got_it))
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {

                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null){
                            dialog.dismiss();
                        }
                    }
                })
                .show(context);
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /** 是否已安装多开包 */
    public static boolean isMultiApkInstalled(Context context) {
        return !AppUtils.getMultiPkgList(context, false).isEmpty();
    }

    /** 多开引擎是否已安装可用 */
    public static boolean isMultiEngineReady(Context context) {
        return AppUtils.getMultiEngineSparse(context, false).size() > 0;
    }

    /** 打开已安装的多开引擎，没有可打开的引擎时进入多开充值 */
    public static void openMultiEngine(Context context) {
        // Engines are tried in SparseArray index order. The first package with a launch intent is
        // started in a new task, and the method returns. If none can be launched, including when
        // the array is empty, the pay screen opens with empty packages and type 0.
        SparseArray<String> engines = AppUtils.getMultiEngineSparse(context, false);
        for (int i = 0; i < engines.size(); i++) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(engines.valueAt(i));
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
        }
        startMultiPayActivity(context, "", "", 0);
    }

    /** 多开引擎推荐弹窗：右键打开引擎（onOpen），左键或取消关闭（onClose） */
    public static void showMultiEngineDialog(Context context, final RewardAdManager2.KeyListener keyListener) {
        Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder()
                .setTitle(context.getString(hint))
                .setMessage(context.getString(open_multi_engine_message))
                .setHideLeft(false)
                .setLeftText(context.getString(exit_dialog_no))
                .setRightText(context.getString(update_btn_update))
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (keyListener != null) {
                            keyListener.onOpen();
                        }
                    }

                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (keyListener != null) {
                            keyListener.onClose();
                        }
                    }
                })
                .show(context);
        // Unlike the dismiss-then-show pattern above, this shows only when show(context) left the
        // dialog hidden and the Activity is still alive.
        if (dialog != null && !dialog.isShowing() && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    /** 付费包名是否为已购买的多开包（vip过期时购买记录被清除） */
    public static boolean hasPurchased(Context context, String payKey) {
        // A null or empty payKey never counts as purchased. Otherwise it must equal the stored
        // "pkg" value.
        return !TextUtils.isEmpty(payKey) && TextUtils.equals(payKey, PrefsHelper.get(context, "ext_app_info", "pkg", ""));
    }

    public static void openSvipUpgradePage(Context context) {
        // The context must be an Activity, because the exit transition is set through a cast after
        // the start.
        Intent intent = new Intent(context, NewPayVipActivity.class);
        intent.putExtra("from", "upgrade_svip");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(0, R.anim.slide_right_out);
    }
}
