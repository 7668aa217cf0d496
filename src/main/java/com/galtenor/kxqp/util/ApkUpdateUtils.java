/*
 * Drives app updates in three ways. It starts or reshows an HtcBanner download dialog per URL. It
 * hands a downloaded APK to the system installer. It also builds the update prompt dialog from a
 * Bundle of update fields. The prompt's left and right buttons call the caller's listener with the
 * dialog. When the dialog is dismissed with its "never remind" box checked, the version name is
 * saved under "isCheckVn".
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.ad.HtcBanner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ApkUpdateUtils {

    /**
     * One banner per URL, kept for the process lifetime on the application's context, so repeated
     * requests for the same URL reuse its download dialog instead of starting another.
     */
    private static Map<String, HtcBanner> dialogTaskMap = new HashMap<>();

    public static void download(Context context, String url) {
        download(context, url, false);
    }

    /**
     * The MD5 is read from SharedPrefsHelper key "MD5", whose fallback is the literal "MD5", and
     * is passed only to newly created banners. selfUpdate is only logged. The last argument to
     * showDownDialog is the inverse of the global download-option flag.
     */
    public static void download(final Context context, final String url, boolean selfUpdate) {
        String md5 = SharedPrefsHelper.getInstance(context).getString("MD5", "MD5");
        Log.d("ApkUpdateUtils", "download " + context + ", " + url + ", " + selfUpdate + ", " + md5);
        try {
            // A URL seen before reuses its banner and only shows the dialog again, so one URL
            // never gets a second banner.
            if (dialogTaskMap.containsKey(url)) {
                HtcBanner htcBanner = dialogTaskMap.get(url);
                htcBanner.setShowToast(true);
                htcBanner.showDownDialog(false, true, !GlobalConfigManager.isDownloadOptionEnabled(context));
            } else {
                // Uses the application context because the banner is kept in the static map after
                // the calling screen may be gone.
                HtcBanner htcBanner = new HtcBanner(context.getApplicationContext());
                htcBanner.setUrl(url);
                htcBanner.setMd5(md5);
                htcBanner.setShowToast(true);
                // The map entry is added before the dialog is shown, so the catch below can drop
                // it if showing throws.
                dialogTaskMap.put(url, htcBanner);

                htcBanner.listener = new HtcBanner.Callback() {
                    @Override
                    public void onComplete() {
                        Log.d("ApkUpdateUtils", "finish: ");
                    }
                };
                htcBanner.showDownDialog(false, true, !GlobalConfigManager.isDownloadOptionEnabled(context));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Removing the entry after a failure lets the next call for the same URL build a fresh
            // banner.
            dialogTaskMap.remove(url);
        }
    }

    /**
     * Does nothing when context or file is null or the file does not exist, and only logs a
     * failure to start the installer.
     */
    public static void startInstall(Context context, File file) {
        Log.d("ApkUpdateUtils", "startInstall ");
        if (null == context || null == file || !file.exists()) {
            return;
        }
        Log.d("ApkUpdateUtils", "file = " + file.getAbsolutePath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces all flags, so NEW_TASK is added after it. NEW_TASK is needed when
            // context is not an Activity.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri fileUri = AppUtils.getUriForFile(context, file);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        try {
            // Failures such as no matching installer activity are caught and logged, so the caller
            // is not told.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ApkUpdateUtils", "exception = " + e.getMessage());
        }
    }

    /**
     * Returns null when context is null, the layout inflates to null, or the Activity is
     * finishing. context must be an Activity, because the cast below throws for any other Context.
     */
    public static Dialog buildUpdateDialog(final Context context, Bundle bundle, NoticeDialogUtil.DialogClickListener dialogClickListener) {
        if (context == null) {
            Log.d("ApkUpdateUtils", "getNoticeDialog context is null");
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_update_eg, null);//获取原来的根元素
        if (view == null) {
            return null;
        }

        final Dialog dialog = new Dialog(context, R.style.pop_custom_dialog_theme);
        if (((Activity) context).isFinishing()) {
            Log.d("ApkUpdateUtils", "activity is finish");
            return null;
        }
        // Reads four Bundle entries: size in bytes as a float, plus showDialog, content and
        // verName as strings.
        float size = bundle.getFloat("size", 0);
        String showDialog = (String) bundle.get("showDialog");
        final String content = (String) bundle.get("content");
        boolean showMore = false;
        // showDialog "3" sets showMore. showMore hides the left button, skips the never-remind
        // row, and picks the "1" variant of the no-Wi-Fi text.
        if (TextUtils.equals(showDialog, "3")) {
            showMore = true;
        }
        final String verName = (String) bundle.get("verName");
        // The title background image is loaded only when the global title-image flag is on;
        // otherwise the layout's own background stays.
        if (GlobalConfigManager.isTitleImageEnabled()) {
            ImageView ivTitleBg = view.findViewById(R.id.iv_title_bg);
            Glide.with(context).asDrawable().load("https://oss.images.example/app_img/21/1587458189361408.png")
                    .into(ivTitleBg);
        }
        int tvSubtitle = R.id.tv_subtitle;
        if (tvSubtitle != 0) {
            TextView tvSubtitleView = view.findViewById(tvSubtitle);
            StringBuilder subTitleSb = new StringBuilder();
            // The subtitle is "V" plus the version name, with the size appended only when it is
            // positive. For example, verName "2.1" with size 0 gives just "V2.1".
            subTitleSb.append("V").append(verName);
            if (size > 0) {
                float showSize = 0;
                // size is in bytes; anything under 0.1 MB shows as 0.1 MB, e.g. 5242880 shows
                // as "5.0".
                showSize = size < 0.1f * 1024 * 1024 ? 0.1f : size / (1024 * 1024);
                subTitleSb.append("(").append(String.format("%.1f", showSize)).append("MB)");
            }

            tvSubtitleView.setText(subTitleSb.toString());
        }
        int tvContent = R.id.tv_content;
        if (tvContent != 0) {
            TextView tvContentView = view.findViewById(tvContent);
            // A '#' in the content marks a line break, e.g. "Fixes#Speedups" shows on two lines.
            // Blank or missing content falls back to a Wi-Fi-dependent string.
            if (content != null && !"".equals(content.trim())) {
                tvContentView.setText(content.replaceAll("#", "\n"));
            } else {
                ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mWifi != null && mWifi.isConnected()) {
                    int contentId = R.string.new_version_update;
                    if (contentId != 0) {
                        tvContentView.setText(contentId);
                    }
                } else {
                    // 未连接 WiFi 时, 显示另外的文字
                    int noticeId = context.getResources().getIdentifier("new_no_wifi_version_update" + (showMore ? "1" : "0"), "string", context.getPackageName());
                    // The string is looked up by name at runtime. getIdentifier returns 0 when no
                    // such string exists, and in that case the text is left as inflated.
                    if (noticeId != 0) {
                        tvContentView.setText(noticeId);
                    }
                }
            }
        }
        // With showMore there is no left button, so only the right button acts.
        if (showMore) {
            int tvLeft = R.id.tv_left;
            if (tvLeft != 0) {
                View tvLeftView = view.findViewById(tvLeft);
                tvLeftView.setVisibility(View.GONE);
            }
        }
        //更新提示
        if (!showMore) {
            // The never-remind row is shown and wired only when both the row and its checkbox are
            // found. Tapping anywhere on the row toggles the box.
            int llCheckBoxNeverRemind = R.id.ll_check_box_never_remind;
            if (llCheckBoxNeverRemind != 0) {
                final View llCheckBoxNeverRemindView = view.findViewById(llCheckBoxNeverRemind);
                final int checkBoxNeverRemind = R.id.check_box_never_remind;
                if (checkBoxNeverRemind != 0) {
                     final CheckBox checkBoxNeverRemindView = view.findViewById(checkBoxNeverRemind);
                    if (llCheckBoxNeverRemindView != null && checkBoxNeverRemindView != null) {
                        llCheckBoxNeverRemindView.setVisibility(View.VISIBLE);
                        llCheckBoxNeverRemindView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkBoxNeverRemindView.setChecked(!checkBoxNeverRemindView.isChecked());
                            }
                        });
                        // The version is saved at dismissal, whatever dismissed the dialog, so
                        // checking the box has no effect until then.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (checkBoxNeverRemindView.isChecked()) {
                                    Log.d("ApkUpdateUtils", "verName = " + verName);
                                    SharedPrefsHelper.getInstance(context).putString("isCheckVn", verName);
                                }
                            }
                        });
                    }
                }
            }
            // The left button forwards to onClickLeft with the dialog. It does not dismiss the
            // dialog itself; that is left to the listener.
            int tvLeft = R.id.tv_left;
            if (tvLeft != 0) {
                View tvLeftView = view.findViewById(tvLeft);
                if (tvLeftView != null) {
                    tvLeftView.setVisibility(View.VISIBLE);
                    tvLeftView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogClickListener.onClickLeft(dialog);
                        }
                    });
                }
            }
        }
        int tvRight = R.id.tv_right;
        if (tvRight != 0) {
            View tvRightView = view.findViewById(tvRight);
            if (tvRightView != null) {
                // The right button forwards to onClickRight with the dialog and, like the left,
                // leaves dismissal to the listener.
                tvRightView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogClickListener.onClickRight(dialog);
                    }
                });
            }
        }
        dialog.setContentView(view);
        // Not cancelable, so the back key and outside taps do not close it; only the listener's
        // actions can.
        dialog.setCancelable(false);

        Window dialogWindow = dialog.getWindow();
        // The window gets the dialog background color and spans the full width with wrapped
        // height, centered.
        dialogWindow.setBackgroundDrawableResource(R.color.dialog_bg_color);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        return dialog;
    }
}
