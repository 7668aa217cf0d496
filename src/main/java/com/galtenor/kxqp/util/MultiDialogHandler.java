/*
 * Works out which multi-instance prompt, if any, should appear before an app is launched, and
 * builds and shows those prompts. getMultiDialogType reads several "ext_app_info" preferences, the
 * app list and engine counts, and returns a code: 0 for no prompt, or 1, 3 or 4, numbers that also
 * appear as cases in showMultiDialog. shouldShowUninstallExt applies a separate capacity check to
 * the same stored package name. startApp and showMultiDialog build dialogs through
 * NoticeDialogUtil, and their button clicks go to the one DialogClickListener held by the shared
 * instance, so callers set that listener before showing a dialog.
 */
package com.galtenor.kxqp.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galtenor.app.GameUtil;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.multi.MultiInfoBean;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.InitialData;

import java.util.ArrayList;
import java.util.Map;

/**
 * Its static methods need no instance. The two dialog methods use the instance because they read
 * its clickListener when a button is clicked, not when the dialog is built.
 */
public class MultiDialogHandler {

    /**
     * Created lazily by getInstance; null until the first call.
     */
    public static MultiDialogHandler instance;
    /**
     * The one listener for every dialog this instance shows. A later setClickListener call
     * replaces it even for dialogs already on screen. When it is null, a click only dismisses the
     * dialog.
     */
    private DialogClickListener clickListener;
    public DismissListener listener;

    /**
     * Lazy creation with double checking: the second null check inside the lock stops two threads
     * that both passed the first check from each creating an object.
     */
    public static MultiDialogHandler getInstance() {
        if (instance == null) {
            synchronized (MultiDialogHandler.class) {
                if (instance == null) {
                    instance = new MultiDialogHandler();
                }
            }
        }
        return instance;
    }

    /**
     * 判断启动应用前需要弹出的多开弹窗类型
     * @param context 上下文
     * @param pkg 需要启动的包名
     * @param showFlag 用户 uid
     * @return 弹窗类型，0 表示不弹窗
     */
    public static int getMultiDialogType(Context context, String pkg, int showFlag) {
        // Packages that run in a multi-engine take their own path through the method. Every other
        // package goes on only when it is WeChat with a non-negative uid.
        boolean tousflag = VersionManager.getInstance().isMultiEnginePkg(context, pkg);
        // Example: pkg "com.tencent.mm" with showFlag -1, not a multi-engine package, returns 0
        // here.
        if((showFlag < 0 || !TextUtils.equals("com.tencent.mm",pkg)) && !tousflag){
            return 0;
        }

        // Only multi-engine packages that need a version check are tested. If
        // checkVersionForFakeDevice fails, no prompt is shown.
        if(tousflag && VersionManager.getInstance().needCheckVersion(context, pkg)){
            if (!GameUtil.checkVersionForFakeDevice(pkg, context)){
                return 0;
            }
        }

        // The ignore flag is stored per package and uid, as "<pkg>_<uid>_ignore".
        boolean ignore = PrefsHelper.getBoolean(context, "ext_app_info", pkg + "_" + showFlag + "_ignore", false);
        int setting = PrefsHelper.getInt(context, "ext_app_info", "enabled", -1);
        // An "enabled" value of 0 means the feature was turned off. The raw value stays in setting
        // because it is read again further down when the result code is chosen.
        boolean settingBool = setting == 0;
        if(tousflag){
            // For multi-engine packages, the per-package "<pkg>_enabled" value replaces the global
            // one.
            setting = PrefsHelper.getInt(context, "ext_app_info", pkg + "_enabled", -1);
            settingBool = setting == 0;
        }
        Log.d("MultiDialogHandleUtil", "needShowMultiDialog: setting = " + setting + ", ignore = "
                + ignore + ", uid = " + showFlag);

        if (ignore || settingBool) {
            return 0;
        }
        // The multi_user flag is kept per uid and defaults to 0, which takes the branch that
        // inspects the local app list.
        int multiUser = PrefsHelper.getInt(context, "ext_app_info", "multi_user_" + showFlag, 0);
        String pkgName = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
        boolean isAppInstalledInMainApp = GameUtil.isAppInstalled(context, pkgName);

        boolean hasDefault = false;
        // When the uid's app list has entries, any entry with download status 1 counts as a
        // default app and suppresses the prompt. When the list is null or empty, the capacity
        // check below may return 4 straight away.
        if (multiUser == 0){
            ArrayList<GaltenorAppInfo> localGameList = InitialData.getInstance(context).
                    getAppList(-1, showFlag);
            if (localGameList != null && localGameList.size() > 0) {
                int size = localGameList.size();
                // The loop does not stop at the first match. The result is the same, because
                // hasDefault is only ever set to true.
                for (int i = 0; i < size; i++) {
                    GaltenorAppInfo appInfo = localGameList.get(i);
                    if (appInfo != null && appInfo.getDownloadStatus() == 1) {
                        hasDefault = true;
                    }
                }
            }else {
                /*返回码*/
                int result;
                //判断需要不需要弹简快多开引导弹窗逻辑
                int currentCount = GameUtil.getTotalCurrentCountInEngines(context);
                int capacity = GameUtil.getCapacity(context);
                int totalLimit = GameUtil.getTotalCountLimit(context);
                int pkgNameCount = GameUtil.countPkgInAllEngines(pkg, context);
                //获取多开下载信息
                MultiInfoBean multiInfoBean = MultiPayUtil.getNextMultiDownloadInfo(context);

                Log.d("MultiDialogHandleUtil", "needShowMultiDialog: count=" + currentCount +
                        ", " + pkgNameCount +", " + capacity + ", " + totalLimit);

                //判断是否勾选了不在提醒
                boolean notRemind = PrefsHelper.getBoolean(context,
                        "ext_app_info", pkg + "_exceed_install_not_remind", false);

                // All of these must hold: VIP, a next-download entry exists, and the user has not
                // chosen "don't remind". Also, either the installed count or this package's
                // instance count must reach capacity while capacity is still below the total
                // limit. Example: capacity 3, totalLimit 5, currentCount 3 gives 4. With capacity
                // 5 equal to totalLimit 5, no 4 is returned.
                if(VipManager.checkVip(context, false)
                        && multiInfoBean != null
                        && !notRemind//未勾选不再提醒
                        && ((currentCount >= capacity || pkgNameCount >= capacity)//当前已安装数量或当前包名的分身数量达到空间数量
                        && capacity < totalLimit)//空间数 < 总空间限制
                ){//代表已经是多开会员并且空闲空间数量为0
                    result = 4;
                    return result;
                }

            }
        }else if (tousflag || "com.tencent.mm".equals(pkg)) {
            hasDefault = true;
            if (tousflag) {
                PrefsHelper.putInt(context, "ext_app_info", pkg + "_enabled", 1);
                PrefsHelper.putInt(context, "ext_app_info", "enabled", 1);
            } else {
                PrefsHelper.putInt(context, "ext_app_info", "enabled", 1);
            }
        }
        Log.d("MultiDialogHandleUtil", "needShowMultiDialog: spaceHasMasterApp = " + hasDefault);
        if (hasDefault) {//多开模式中存在默认应用
            return 0;
        }

        /*返回码*/
        int result = 0;
        Log.d("MultiDialogHandleUtil", "needShowMultiDialog: pkg = " + pkgName);
        int switchRes = PrefsHelper.getInt(context, "ext_app_info", "switch", -1);
        // compatDevice needs both a refreshed VIP check and the switch preference set to 1.
        boolean compatDevice = VipManager.isVipWithRefresh(context) && (switchRes == 1);

        // When a package name is stored, the result is 1 if that package is not installed. If it
        // is installed, the result is 0 when setting is 1 and 3 otherwise. A switch value of 0
        // then forces 0. Example: stored package installed, setting -1, switch 1 gives 3.
        if (!TextUtils.isEmpty(pkgName)) {
            result = !isAppInstalledInMainApp ? 1 : setting == 1 ? 0 : 3;
            result = switchRes == 0 ? 0 : result;
        } else if ((GameUtil.isCompatDevice(context) || compatDevice) && PhoneInfoUser.canShowMultiDialog(context)) {
            result = 1;
        }
        Log.d("MultiDialogHandleUtil", "needShowMultiDialog: show = " + result);
        return result;
    }

    /**
     * Returns true only when a package name is stored, the switch preference is exactly 1, the
     * package's instance count across all engines has reached the total capacity, and the stored
     * package is not installed. Example: capacity 2 and pkgCount 2 count as exceeded.
     */
    public static boolean shouldShowUninstallExt(Context context, String pkg) {
        int capacity = GameUtil.getTotalCapacity(context, true);
        int pkgCount = GameUtil.countPkgInAllEngines(pkg, context);
        String pkgName = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
        int switchRes = PrefsHelper.getInt(context, "ext_app_info", "switch", -1);
        if (TextUtils.isEmpty(pkgName) || (switchRes != 1)) {
            return false;
        }
        boolean pkgExceed = pkgCount >= capacity;
        boolean showUninstallExt = pkgExceed && !GameUtil.isAppInstalled(context, pkgName);
        Log.d("MultiDialogHandleUtil", "onReceive: pkgExceed=" + pkgExceed + ", showUninstallExt=" + showUninstallExt);
        return showUninstallExt;
    }

    /**
     * 返回 true 表示弹出了提示弹窗
     */
    public boolean startApp(Context context, GaltenorAppInfo appInfo) {
        Boolean isMultiEngineInstall = PrefsHelper.getBoolean(context, "ext_app_info", "multi_engin_install", false);
        Boolean isShowMultiEngineWechatTips = PrefsHelper.getBoolean(context, "ext_app_info", "show_tips_for_uid_0_wechat", false);
        Log.d("MultiDialogHandleUtil", "startApp: " + isMultiEngineInstall + ", " + isShowMultiEngineWechatTips);
        // The WeChat notice is shown at most once: after a successful show, the flag written at
        // the end makes every later call return false here. It is also skipped unless a
        // multi-engine install has been recorded.
        if (!isMultiEngineInstall || isShowMultiEngineWechatTips) {
            return false;
        }
        Dialog dialog = NoticeDialogUtil.createSimpleNoticeDialog(context, context.getString(R.string.multi_safe_message_for_wechat0),
                false, context.getString(R.string.mutli_wechat_continue_launch),
                context.getString(R.string.mutli_wechat_relection), new NoticeDialogUtil.DialogClickListener() {
            // Both buttons dismiss first and then forward to the shared clickListener, so a
            // listener that shows another dialog runs after this one has closed.
            @Override
            public void onClickLeft(Dialog dialogz) {
                if (dialogz != null && dialogz.isShowing()) {
                    dialogz.dismiss();
                }
                if (clickListener != null) {
                    clickListener.onLeftClick();
                }
            }

            @Override
            public void onClickRight(Dialog dialogz) {
                if (dialogz != null && dialogz.isShowing()) {
                    dialogz.dismiss();
                }
                if (clickListener != null) {
                    clickListener.onRightClick();
                }
            }
        });
        // When no dialog is created, or it is already showing, false is returned and the shown
        // flag is left unset, so a later call can try again.
        if (dialog == null || dialog.isShowing()) {
            return false;
        }
        // Touching outside does not close the notice, so it closes only through a button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The flag is written only after show(), marking the notice as seen.
        PrefsHelper.putBoolean(context, "ext_app_info", "show_tips_for_uid_0_wechat", true);
        return true;
    }

    public void setClickListener(DialogClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface DialogClickListener {
        void onLeftClick();

        void onRightClick();
    }

    public interface MultiCheckListener extends DialogClickListener {
        void onCheckedChanged(boolean isChecked);
    }

    /**
     * 弹出多开相关的弹窗
     *
     * @param context 上下文
     * @param type 弹窗类型
     * @param header 附加参数，可包含 version、showNotRemind、rightButton
     * @return 创建的弹窗，布局加载失败时为 null
     */
    public Dialog showMultiDialog(final Context context, final int type, final Map<String, String> header) {
        Log.d("MultiDialogHandleUtil", "showDialogForMulti: type = " + type);
        String leftText = null;
        String rightText = null;

        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.ly_dialog_multi_new, null);
        if (viewGroup == null) {
            return null;
        }
        TextView titleTV = viewGroup.findViewById(R.id.tv_title);
        TextView contentTV = viewGroup.findViewById(R.id.tv_content);
        TextView updateCodeTV = viewGroup.findViewById(R.id.tv_updateVersionCode);
        TextView updateMsgTV = viewGroup.findViewById(R.id.tv_multi_tips);
        CheckBox checkBox = viewGroup.findViewById(R.id.cb_checkbox);
        // Checkbox changes are forwarded only when the current listener is a MultiCheckListener. A
        // plain DialogClickListener never hears about them.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (clickListener instanceof MultiCheckListener) {
                    Log.d("MultiDialogHandleUtil", "onCheckedChanged: " + isChecked);
                    ((MultiCheckListener) clickListener).onCheckedChanged(isChecked);
                }
            }
        });
        // Optional views start hidden, and each case turns on only what it uses. Case 6 always
        // shows the checkbox, while case 9 shows it only when showNotRemind allows.
        updateCodeTV.setVisibility(View.GONE);
        updateMsgTV.setVisibility(View.GONE);
        checkBox.setVisibility(View.GONE);
        titleTV.setText(R.string.down_multi_title);
        boolean showNotRemind = true;
        if (header != null) {
            String updateCode = header.get("version");
            if (!TextUtils.isEmpty(updateCode)) {
                updateCodeTV.setVisibility(View.VISIBLE);
                updateCodeTV.setText(updateCode);
            }
            String showCheckBox = header.get("showNotRemind");
            if (showCheckBox != null) {
                // Boolean.valueOf gives true only for "true" in any letter case, so any other
                // present value hides the case 9 checkbox. A missing key keeps the default true.
                showNotRemind = Boolean.valueOf(showCheckBox);
            }
        }

        switch (type) {
            case 1:
                contentTV.setText(R.string.multi_safe_message);
                leftText = context.getString(R.string.mutli_wechat_continue_launch);
                rightText = context.getString(R.string.mutli_wechat_relection);
                break;
            case 2:
                titleTV.setText(R.string.version_update_title_multi);
                contentTV.setText(R.string.multi_new_version);
                updateMsgTV.setVisibility(View.VISIBLE);
                updateMsgTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameUtil.openWebDownloadLink(context);
                    }
                });
                leftText = context.getString(R.string.pause_use);
                rightText = context.getString(R.string.enable_now);
                break;
            case 3:
                contentTV.setText(R.string.multi_user_vip_only);
                leftText = context.getString(R.string.disable);
                rightText = context.getString(R.string.pay_again);
                break;
            case 4:
                String fullText = context.getString(R.string.tip_to_use_default_mm);
                // String.replace wraps every occurrence of the word in a font tag, so
                // Html.fromHtml renders each one in the given color.
                String freeStr = "免费";
                String freeHmtl = "<font color='#0F9D58'>" + freeStr + "</font>";
                String str = fullText.replace(freeStr, freeHmtl);
                contentTV.setText(Html.fromHtml(str));
                rightText = context.getString(R.string.dialog_sure);
                break;
            case 5:
                contentTV.setText(R.string.multi_app_vip_only);
                leftText = context.getString(R.string.disable);
                rightText = context.getString(R.string.pay_again);
                break;
            case 6:
                contentTV.setText(R.string.open_multi_engine_message);
                checkBox.setVisibility(View.VISIBLE);
                leftText = context.getString(R.string.mutli_wechat_continue_launch);
                rightText = context.getString(R.string.mutli_wechat_relection);
                break;
            case 7:
                freeStr = "免费";
                freeHmtl = "<font color='#0F9D58'>" + freeStr + "</font>";
                str = context.getString(R.string.free_trial_vip_dialog).
                        replace(freeStr, freeHmtl);
                contentTV.setText(Html.fromHtml(str));
                leftText = context.getString(R.string.mutli_wechat_continue_launch);
                rightText = context.getString(R.string.mutli_wechat_relection);
                break;
            case 8:
                contentTV.setText(R.string.multi_safe_message_for_wechat0);
                leftText = context.getString(R.string.mutli_wechat_continue_launch);
                rightText = context.getString(R.string.mutli_wechat_relection);
                break;
            case 9:
                checkBox.setVisibility(showNotRemind ? View.VISIBLE : View.GONE);
                titleTV.setText(R.string.majia_check_update);
                contentTV.setText(R.string.multi_version_update_messgae);
                leftText = context.getString(R.string.wont);
                rightText = context.getString(R.string.yes_check);
                break;
            case 10:
                titleTV.setText(R.string.version_update_title_multi);
                contentTV.setText(R.string.multi_version_message);
                leftText = context.getString(R.string.pause_use);
                rightText = context.getString(R.string.enable_now);
                break;
            case 11:
                contentTV.setText(R.string.mobile_download_content);
                leftText = context.getString(R.string.dialog_cancel);
                rightText = context.getString(R.string.download);
                break;
            case 12:
                contentTV.setText(Html.fromHtml(context.getString(R.string.dialog_12_content).
                        replace("免费", "<font color='#0F9D58'>" + "免费" + "</font>")));
                leftText = context.getString(R.string.dialog_sure);
                rightText = context.getString(R.string.dialog_cancel);
                break;
            case 13:
                contentTV.setText(Html.fromHtml(context.getString(R.string.dialog_13_content).
                        replace("免费", "<font color='#0F9D58'>" + "免费" + "</font>")));
                rightText = context.getString(R.string.i_got_it);
                break;
        }

        // Types with no left text (4, 13 and any number not listed) produce a simple dialog. An
        // unlisted type also keeps the default title, empty content and a null right text.
        boolean simple = TextUtils.isEmpty(leftText);
        return NoticeDialogUtil.createViewNoticeDialog(context, viewGroup, simple, leftText, rightText, new NoticeDialogUtil.DialogClickListener() {
            @Override
            public void onClickLeft(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // For types 3 and 5, the left button stores the stream flag in "app_use_time_file"
                // and broadcasts "<package>.streamAd" with streamAdStatus true before the listener
                // runs.
                if (type == 3 || type == 5) {
                    PrefsHelper.putBoolean(context, "app_use_time_file", "app_stream_show", true);
                    Intent intent = new Intent();
                    intent.setAction(context.getPackageName() + ".streamAd");
                    intent.putExtra("streamAdStatus", true);
                    context.sendBroadcast(intent);
                }
                if (clickListener != null) {
                    clickListener.onLeftClick();
                }
            }

            @Override
            public void onClickRight(Dialog dialog) {
                boolean dissmissDialog = true;
                // Any non-null "rightButton" value in the header keeps the dialog open on a right
                // click. The value itself is never read, and the listener is still called either
                // way.
                if (header != null) {
                    String cancel = header.get("rightButton");
                    if (cancel != null) {
                        dissmissDialog = false;
                    }
                }
                if (dissmissDialog && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (clickListener != null) {
                    clickListener.onRightClick();
                }
            }
        });

    }

    /**
     * The dismiss listener is only stored and returned here. Nothing in this class calls
     * onDismiss.
     */
    public DismissListener getListener() {
        return listener;
    }

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    public interface DismissListener {
        void onDismiss();
    }
}
