/*
 * Shows the consent dialogs and builds the clickable links to the service agreement and the
 * privacy policy. showPermissionDialog builds its dialog lazily and keeps it in privacyDialog
 * until dismissDialog3 clears it. showQuitDialog builds a fresh dialog on every call. Both pass
 * the user's button choice to a PermissionPrivacyCallback. Each link span opens an in-app web page
 * through an intent limited to this app's package, and can send a click count through
 * reportStatistics, which sends nothing until isUserAgreed is true. isUserAgreed reads the stored
 * consent flag and sets it for upgrade installs.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galtenor.app.ListUtil;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.ui.AppStateHelper;
import com.galtenor.kxqp.util.VersionInfo.ChannelInfo;
import com.galtenor.kxqp.util.ResourceUtil;

public class PermissionPrivacyDialog {
    /**
     * Cached between calls on the singleton. Null means the next showPermissionDialog call
     * rebuilds the view and its listeners.
     */
    private Dialog privacyDialog;
    /**
     * Created on the first getInstance call and then held in this static field, so every caller
     * shares one cached dialog.
     */
    private static PermissionPrivacyDialog instance;

    /**
     * Names of string resources whose text boldKeywords finds in the permission paragraph and
     * makes bold.
     */
    private String[] permissionNames = {
            "permission_1",
            "permission_2",
            "permission_3",
            "permission_4",
            "permission_5",
            "permission_6",
            "permission_7",
    };
    public static PermissionPrivacyDialog getInstance() {
        if (instance == null) {
            instance = new PermissionPrivacyDialog();
        }
        return instance;
    }

    private Dialog createDialog(Context context, View container) {
        // The theme, background color and window animation are all looked up by resource name at
        // runtime.
        int styleId = ResourceUtil.getStyleId(context, "pop_custom_dialog_theme");//获取style文件中自定义dailog的id
        Dialog dialog = new Dialog(context, styleId);
        dialog.setContentView(container);
        Window window = dialog.getWindow();
        int color = context.getResources().getIdentifier("dialog_bg_color", "color", context.getPackageName());
        if (null != window) {
            window.setBackgroundDrawableResource(color);
            WindowManager.LayoutParams winParams = window.getAttributes();
            // Width and height both use MATCH_PARENT, so the window covers the whole screen and
            // the inflated layout decides what is drawn inside it.
            winParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            int animId = ResourceUtil.getStyleId(context, "dialogWindowAnim");
            window.setWindowAnimations(animId);
            winParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            winParams.gravity = Gravity.CENTER;
            window.setAttributes(winParams);
        }
        return dialog;
    }

    /**
     * 同意/退出
     */
    public void showQuitDialog(Context context, PermissionPrivacyCallback callback) {
        View container = ResourceUtil.inflateLayout(context, "dialog_quit_and_sure");
        Dialog dialog = createDialog(context, container);
        TextView mContent = container.findViewById(ResourceUtil.getId(context, "content_tv"));
        Button btnAgree = container.findViewById(ResourceUtil.getId(context, "btn_agree"));
        TextView btnDisagree = container.findViewById(ResourceUtil.getId(context, "btn_disagree_quit"));

        String contentString = ResourceUtil.getString(context, "quit_and_sure");
        final SpannableString content = new SpannableString(contentString);
        // The first 《…》 pair, brackets included, becomes the privacy link, and the last pair
        // becomes the agreement link. If a bracket is missing, indexOf returns -1 and setSpan
        // rejects it, so the string must contain both pairs. With only one pair, both spans cover
        // the same text.
        content.setSpan(getPrivacySpan(context), contentString.indexOf("《"), contentString.indexOf("》") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(getUserAgreementSpan(context), contentString.lastIndexOf("《"), contentString.lastIndexOf("》") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what lets the ClickableSpans in this text react to taps.
        mContent.setMovementMethod(LinkMovementMethod.getInstance());
        mContent.setText(content);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so it is gone whatever the
                // callback does next.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                callback.onAgree();
            }
        });
        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                callback.onDisagree();
            }
        });

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Showing needs a live Activity, so a non-Activity or finishing context skips the show.
        // The dialog is not cancelable, so back presses and outside taps do not close it and the
        // user must pick a button.
        if (dialog != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            //是否可以取消
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public void showPermissionDialog(Context context, PermissionPrivacyCallback callback, DialogInterface.OnKeyListener keyListener) {

        // Views and listeners are built only when no dialog is cached. A later call while one is
        // cached just shows it again, keeping the first call's callback and key listener and
        // ignoring the new ones.
        if (privacyDialog == null) {

            View container = ResourceUtil.inflateLayout(context, "dialog_permission_privacy");
            privacyDialog = createDialog(context, container);
            TextView mContent = container.findViewById(ResourceUtil.getId(context, "permission_privacy_tv"));
            TextView mContent2 = container.findViewById(ResourceUtil.getId(context, "privacy_text"));
            Button btnAgree = container.findViewById(ResourceUtil.getId(context, "btn_agree_continue"));

            String contentString = ResourceUtil.getString(context, "permission_paragraph_5");
            SpannableString permissionContent = new SpannableString(contentString);

            // Bold spans go on before the link spans, on the same SpannableString.
            boldKeywords(context, permissionContent);

            permissionContent.setSpan(getPrivacySpan(context), contentString.indexOf("《"), contentString.indexOf("》") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            permissionContent.setSpan(getUserAgreementSpan(context), contentString.lastIndexOf("《"), contentString.lastIndexOf("》") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mContent.setMovementMethod(LinkMovementMethod.getInstance());
            mContent.setText(permissionContent);
            mContent2.setVisibility(View.GONE);

            TextView btnDisagree = container.findViewById(ResourceUtil.getId(context, "btn_disagree"));
            btnDisagree.setVisibility(View.VISIBLE);
            // The callback runs first. dismissDialog3 then clears the cache, so the next
            // showPermissionDialog builds a new dialog.
            btnDisagree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onDisagree();
                    dismissDialog3();
                }
            });

            if (AppStateHelper.isAlternateTheme()) {
                TextView btnDisagree2 = container.findViewById(ResourceUtil.getId(context, "btn_disagree"));
                btnDisagree2.setVisibility(View.VISIBLE);
                btnDisagree2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onDisagree();
                        dismissDialog3();
                    }
                });
            }

            btnAgree.setBackgroundResource(ResourceUtil.getDrawableId(context, "user_button_bg_selector"));
            btnAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onAgree();
                    dismissDialog3();
                }
            });
            privacyDialog.setOnKeyListener(keyListener);
            // Key events still reach the supplied key listener even though the dialog is not
            // cancelable.
            privacyDialog.setCancelable(false);
        }

        // Runs on every call, whether the dialog was just built or taken from the cache.
        showDialog();
    }

    /**
     * 重要权限内容加粗
     */
    private void boldKeywords(Context context, SpannableString spannableContent) {
        try {
            // Only the first occurrence of each keyword is bolded. If a keyword is absent, indexOf
            // gives -1 and setSpan throws. The catch then ends the loop, so later keywords stay
            // plain.
            for (int i = 0; i < permissionNames.length; i++) {
                String keyword = ResourceUtil.getString(context, permissionNames[i]);
                int start = spannableContent.toString().indexOf(keyword);
                spannableContent.setSpan(new StyleSpan(Typeface.BOLD), start, start + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shorthand that always reports clicks.
     */
    public static ClickableSpan getUserAgreementSpan(Context context) {
        return getUserAgreementSpan(context, true);
    }

    /**
     * Uses the default link color, or the alternate color when AppStateHelper reports the
     * alternate theme.
     */
    public static ClickableSpan getUserAgreementSpan(Context context, boolean isReport) {
        int colorId = ResourceUtil.getColor(context, "color_4b74c8");
        if (AppStateHelper.isAlternateTheme()) {
            colorId = ResourceUtil.getColor(context, "color_08c363");
        }
        return createUserAgreementSpan(context, isReport, colorId);
    }


    /**
     * The returned span opens the service agreement page. Its color comes from updateDrawState,
     * which also removes the underline.
     */
    public static ClickableSpan createUserAgreementSpan(final Context context, boolean report, int color) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (report){
                    reportStatistics(context, "服务协议的点击次数", 84000, 5);
                }
                // The action name is built from the app's own package, and setPackage limits
                // delivery to this app's components.
                Intent intent = new Intent(context.getPackageName() + ".act.action.aliweb");
                intent.setPackage(context.getPackageName());
                String clickUrl = "";
                // The switch is on the constant 0, so the default branch runs and clickUrl starts
                // as APP_SERVICE_PROTOCOL_URL.
                switch (0) {
                    case 1003:
                        clickUrl = CommonData.APP_SERVICE_PROTOCOL_20_URL;
                        break;
                    case 1002:
                        clickUrl = CommonData.APP_SERVICE_PROTOCOL_18_URL;
                        break;

                    case 1001:
                        clickUrl = CommonData.APP_SERVICE_PROTOCOL_17_URL;
                        break;

                    case 1000:
                        clickUrl = CommonData.APP_SERVICE_PROTOCOL_16_URL;
                        break;

                    default:
                        clickUrl = CommonData.APP_SERVICE_PROTOCOL_URL;
                        break;
                }
                // Main channel 17060, or main channel 17022 with sub-channel 21, replaces the URL
                // with the _17 variant.
                int mainChId = ChannelInfo.getMainChId(context);
                if (mainChId == 17060
                        || (mainChId == 17022
                        && ChannelInfo.getSubChId(context) == 21)) {
                    clickUrl = CommonData.APP_SERVICE_PROTOCOL_17_URL;
                }
                if (!TextUtils.isEmpty(clickUrl)) {
                    intent.putExtra("click_url", clickUrl);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the captured context is
                    // not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                // Setting the highlight to transparent keeps the tapped link from staying tinted.
                if (widget instanceof TextView) {
                    ((TextView) widget).setHighlightColor(context.getResources().getColor(android.R.color.transparent));
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }

        };
    }

    public static ClickableSpan getPrivacySpan(Context context) {
        return getPrivacySpan(context, true);
    }

    /**
     * Same theme-based color choice as getUserAgreementSpan, passed on to createPrivacySpan.
     */
    public static ClickableSpan getPrivacySpan(Context context, boolean report) {

        int colorId = ResourceUtil.getColor(context, "color_4b74c8");
        if (AppStateHelper.isAlternateTheme()) {
            colorId = ResourceUtil.getColor(context, "color_08c363");
        }
        return createPrivacySpan(context, report, colorId);
    }

    /**
     * Works like createUserAgreementSpan, with the same constant switch and channel override. The
     * differences are that it reports with second key 2 and resolves the privacy-policy URLs.
     */
    public static ClickableSpan createPrivacySpan(final Context context, boolean report, int color) {

        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (report) {
                    reportStatistics(context, "隐私政策的点击次数", 84000, 2);
                }
                Intent intent = new Intent(context.getPackageName() + ".act.action.aliweb");
                intent.setPackage(context.getPackageName());
                String clickUrl = "";
                switch (0) {
                    case 1003:
                        clickUrl = CommonData.PRIVACY_20_URL;
                        break;
                    case 1002:
                        clickUrl = CommonData.PRIVACY_18_URL;
                        break;

                    case 1001:
                        clickUrl = CommonData.PRIVACY_17_URL;
                        break;

                    case 1000:
                        clickUrl = CommonData.PRIVACY_16_URL;
                        break;

                    default:
                        clickUrl = CommonData.PRIVACY_URL;
                        break;
                }
                int mainChId = ChannelInfo.getMainChId(context);
                if (mainChId == 17060
                        || (mainChId == 17022
                        && ChannelInfo.getSubChId(context) == 21)) {
                    clickUrl = CommonData.PRIVACY_17_URL;
                }
                if (!TextUtils.isEmpty(clickUrl)) {
                    intent.putExtra("click_url", clickUrl);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                if (widget instanceof TextView) {
                    ((TextView) widget).setHighlightColor(context.getResources().getColor(android.R.color.transparent));
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        };
    }

    public void showDialog() {
        try {
            // Shows only when not already showing, so repeated calls do not stack dialogs.
            if (privacyDialog != null && !privacyDialog.isShowing()) {
                privacyDialog.show();
            }
        } catch (Exception e) {
            Log.e("PermissionAndPrivacy", "showDialog()", e);
            // Any failure drops the cache, so the next showPermissionDialog rebuilds the dialog
            // from scratch.
            privacyDialog = null;
        }
    }

    public void dismissDialog3() {
        try {
            // The cache is cleared only when the dialog was showing; a cached dialog that is
            // hidden stays for reuse.
            if (privacyDialog != null && privacyDialog.isShowing()) {
                privacyDialog.dismiss();
                privacyDialog = null;
            }
        } catch (Exception e) {
            Log.e("PermissionAndPrivacy", "dismissDialog()", e);
            privacyDialog = null;
        }
    }

    public static boolean isUserAgreed(Context context) {
        int currentApkVersion = DualaidApkInfoUser.getCurrentApkVersion(context);
        int firstApkVersion = DualaidApkInfoUser.getFirstApkVersion(context);
        // An install counts as an upgrade when a first version is recorded (greater than 0) and
        // differs from the current one. For example, first 100 and current 105 give true, while a
        // first version of 0, or equal versions, give false.
        boolean isUpgradeInstall = (firstApkVersion > 0) && (currentApkVersion != firstApkVersion);
        if (isUpgradeInstall) {
            // Upgrade installs are stored as agreed. The same value is used as the default, so a
            // fresh install reads false until true is stored.
            PrefsHelper.putBoolean(context, "user_phone_info", "user_agree_privacy", true);
        }
        boolean isUserAgree = PrefsHelper.getBoolean(context, "user_phone_info", "user_agree_privacy", isUpgradeInstall);
        DebugLog.log("PermissionAndPrivacy", "isUserAgree = " + isUserAgree + ", "
                + ListUtil.getProcessName() + ", " + currentApkVersion + ", " + firstApkVersion);
        return isUserAgree;
    }

    /**
     * 打点
     * @param keyName type = 8 的 key
     * @param key1 统计的条目
     * @param key2 具体统计的状态
     */
    public static void reportStatistics(Context context, String keyName, int key1, int key2) {
        // Nothing is sent before the user has agreed.
        if(!isUserAgreed(context)){
            return;
        }

        Intent intent = new Intent();
        intent.setAction(context.getPackageName() + ".action.write.info");
        // The intent names an explicit component in this app's package. Type 8 plus the two keys
        // identify the counter.
        intent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.app.SmtServService"));
        intent.putExtra("type", 8);
        intent.putExtra("description", keyName);
        intent.putExtra("prikey1", key1);
        intent.putExtra("prikey2", key2);
        intent.setPackage(context.getPackageName());
        try {
            // startService can throw, and any failure here is only logged.
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PermissionAndPrivacy", "dealStaticsInSmt: " + e.getMessage());
        }
    }

    /**
     * Receives the user's button choice from either dialog.
     */
    public interface PermissionPrivacyCallback {
        void onDisagree();
        void onAgree();
    }

    /**
     * hasUserAgreed and isAgreed are plain aliases of isUserAgreed.
     */
    public static boolean hasUserAgreed(Context context) {
        return isUserAgreed(context);
    }

    public static boolean isAgreed(Context context) {
        return isUserAgreed(context);
    }

    /**
     * Alias of showQuitDialog; dismissDialog below is likewise an alias of dismissDialog3.
     */
    public void showConfirmDialog(Context context, PermissionPrivacyCallback callback) {
        showQuitDialog(context, callback);
    }

    public void dismissDialog() {
        dismissDialog3();
    }
}
