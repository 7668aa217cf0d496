/*
 * Decides whether a per-package notice should appear before an app is started or added, and builds
 * that dialog. findStartAppConfig finds the package's entry in the start-app config from
 * GlobalConfigManager. findTipConfig takes that entry's tip and checks it against the saved
 * used-tip records, returning null when the same tip_id was already acknowledged. It updates those
 * records as it goes. buildTipDialog sends a statistics event, maps the tip's text and action code
 * onto a NoticeDialogBuilder, and appends a used-tip record when the user ticks "never remind".
 * Both paths share the record store, so suppression decided in one is honoured by the other.
 */
package com.galtenor.kxqp.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.model.StartAppConfigBean;
import com.galtenor.kxqp.model.UsedStartAppConfigBean;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GradeDialogHelper;
import com.galtenor.kxqp.ui.AliWebViewActivity;

import java.util.List;

/**
 * 添加和启动是否允许
 */

public class StartOrAddAppCheckUtil {

    /**
     * 获取对应包名的PKG的返回
     */
    public static StartAppConfigBean.DataBean findStartAppConfig(Context context, String appPackageName){
        // The first entry whose pkg equals appPackageName wins. Null is returned when the config,
        // its data list or a match is absent.
        StartAppConfigBean startAppConfigBean = com.galtenor.kxqp.swipe.GlobalConfigManager.getStartAppConfig(context);
        if (startAppConfigBean != null) {
            List<StartAppConfigBean.DataBean> data = startAppConfigBean.getData();
            if(data != null) {
                for(StartAppConfigBean.DataBean dataBean : data) {
                    if(TextUtils.equals(dataBean.getPkg(), appPackageName)) {
                        Log.d("StartOrAddAppCheckUtil", "dataBean.getPkg() = " + dataBean.getPkg() + "  appPackageName = " + appPackageName);
                        return dataBean;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 检查提示语
     */
    public static StartAppConfigBean.DataBean.TipBean findTipConfig(Context context, String appPackageName) {
        StartAppConfigBean.DataBean dataBean = StartOrAddAppCheckUtil.findStartAppConfig(context, appPackageName);
        if(dataBean == null) {
            return null;
        }
        StartAppConfigBean.DataBean.TipBean tip = dataBean.getTip();
        if(tip == null) {
            return null;
        }
        // A tip_id of 0 means there is no tip to show.
        if(tip.getTip_id() == 0) {
            return null;
        }

        // remind && tip_id相同，代表不再弹框
        UsedStartAppConfigBean usedStartAppConfigBean = com.galtenor.kxqp.swipe.GlobalConfigManager.getUsedStartAppConfig(context);
        boolean findPkgGoOnOpen = false;
        UsedStartAppConfigBean.UsedDataBean pkgUsedDataBean = null;
        // Each used record pairs a package with the tip_id last acknowledged. A matching id
        // suppresses the tip. With a different id, tip_type 0 overwrites the stored id in place,
        // so this tip shows now and not again. Any other type drops the old record, leaving the
        // checkbox to decide.
        for(UsedStartAppConfigBean.UsedDataBean usedDataBean : usedStartAppConfigBean.getData()) {
            if (TextUtils.equals(usedDataBean.getPkg(), appPackageName)) {
                // 已经存在始终打开还提示的列表中
                int tipId = tip.getTip_id();
                int usedTipId = usedDataBean.getTip_id();
                // For example, stored tip_id 5 with config tip_id 5 returns null; config tip_id 6
                // carries on and shows the new tip.
                if(usedTipId == tipId) {
                    return null;
                }

                if(tip.getTip_type() == 0) {
                    // 不开启强制提醒状态
                    usedDataBean.setTip_id(tipId);
                } else {
                    // 这里说明该弹框可以重新弹起了，移除旧记录
                    pkgUsedDataBean = usedDataBean;
                }
                findPkgGoOnOpen = true;
                break;
            }
        }

        // Removal happens after the loop because removing from the list while iterating over it
        // would throw ConcurrentModificationException.
        if(pkgUsedDataBean != null) {
            usedStartAppConfigBean.getData().remove(pkgUsedDataBean);
        }
        if(!findPkgGoOnOpen) {
            // A package without a record gets one at once only for tip_type 0, so it shows a
            // single time. Other types are recorded only when the user ticks the checkbox.
            if (tip.getTip_type() == 0) {
                usedStartAppConfigBean.getData().add(new UsedStartAppConfigBean.UsedDataBean(appPackageName, tip.getTip_id(), 0));
            }
        }

        // Saved before the market check below, so a tip_type 0 tip counts as seen even when that
        // check makes this method return null.
        com.galtenor.kxqp.swipe.GlobalConfigManager.saveUsedStartAppConfig(context, usedStartAppConfigBean);

        int tip_action = tip.getTip_action();
        //判断是否跳转google market
        if(tip_action == 4 && tip.getMarket() == 1 && !AppUtils.isAppInstalled(context, "com.android.vending")) {
            return null;
        }

        return tip;
    }

    /**
     * 显示提示的弹框
     */
    public static NoticeDialogUtil.NoticeDialogBuilder showTipDialog(StartAppConfigBean.DataBean.TipBean tip,
                                                                     Context context,
                                                                     ClickListener clickListener,
                                                                     String appPackageName) {
        // Passes no cancel listener and no remindCheck, so the left button uses the default "still
        // open" label.
        return buildTipDialog(tip, context, clickListener, null, null, appPackageName);
    }

    /**
     * 创建提示弹框
     */
    public static NoticeDialogUtil.NoticeDialogBuilder buildTipDialog(final StartAppConfigBean.DataBean.TipBean tip,
                                                                      final Context context,
                                                                      final ClickListener clickListener,
                                                                      final CancelListener cancelListener,
                                                                      final String remindCheck,
                                                                      final String appPackageName) {
        // 显示前统计一次
        StatisticsManager2.getInstance().newBuilder().setEventName("特殊应用弹窗").setEventId(101000)
                .setAction(tip.getTip_action()).setTargetId(tip.getTip_id()).build().send(context);

        // A one-element array lets the checkbox callback store a value that onClickLeft reads
        // later.
        final boolean[] checked = {false};

        final NoticeDialogUtil.NoticeDialogBuilder dialogBuilder = new NoticeDialogUtil.NoticeDialogBuilder()
                .setCancelable(true)
                .setTitle(tip.getTip_title())
                .setContent(tip.getTip_content())
                .setShowCheckBox(tip.getTip_type() == 1)
                .setCheckText(context.getResources().getString(R.string.remind_never))
                .setCheckedCallback(new NoticeDialogUtil.CheckedCallback() {
                    @Override
                    public void onChecked(boolean isChecked) {
                        checked[0] = isChecked;
                    }
                })
                .setCancelCallback(new NoticeDialogUtil.CancelCallback() {
                    @Override
                    public void onCancel() {
                        if(cancelListener != null) {
                            cancelListener.onCancel();
                        }
                    }
                })
                .setLeftText(TextUtils.isEmpty(remindCheck) ? context.getResources().getString(R.string.still_open) : remindCheck)
                .setRightText(context.getResources().getString(R.string.sure))
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        // 添加到配置文件中
                        if(checked[0]) {
                            UsedStartAppConfigBean usedStartAppConfigBean = com.galtenor.kxqp.swipe.GlobalConfigManager.getUsedStartAppConfig(context);
                            usedStartAppConfigBean.getData().add(new UsedStartAppConfigBean.UsedDataBean(appPackageName, tip.getTip_id(), 0));
                            com.galtenor.kxqp.swipe.GlobalConfigManager.saveUsedStartAppConfig(context, usedStartAppConfigBean);
                        }
                        // The left button always continues the caller's open or add flow.
                        // clickListener must be non-null here and for action 1.
                        clickListener.onClick();
                        dialog.dismiss();
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        int tip_action = tip.getTip_action();
                        // Action 1 continues the flow, 2 opens tip_h5, 3 opens tip_url, and 4
                        // opens a market page for target_pkg. Any other code leaves the dialog
                        // open and does nothing.
                        switch (tip_action) {
                            case 1:
                                clickListener.onClick();
                                dialog.dismiss();
                                break;
                            case 2:
                                openTipUrl(dialog, context, tip.getTip_h5());
                                dialog.dismiss();
                                break;
                            case 3:
                                openTipUrl(dialog, context, tip.getTip_url());
                                dialog.dismiss();
                                break;
                            case 4:
                                // 调用应用商店
                                GradeDialogHelper.rateAppByType(context, tip.getTarget_pkg(), tip.getMarket());
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });

        return dialogBuilder;
    }

    /**
     * 打开网址
     */
    private static void openTipUrl(Dialog dialog,Context context,String url) {
        // Opens the URL in AliWebViewActivity under the "click_url" extra and closes the dialog.
        // The caller's flow is not continued.
        Intent contactintent = new Intent(context, AliWebViewActivity.class);
        contactintent.putExtra("click_url", url);
        context.startActivity(contactintent);
        dialog.dismiss();
    }

    /**
     * Called when the notice dialog is cancelled, if the caller supplied one.
     */
    public interface CancelListener {
        void onCancel();
    }

    /**
     * Continues the caller's open or add flow.
     */
    public interface ClickListener {
        void onClick();
    }
}
