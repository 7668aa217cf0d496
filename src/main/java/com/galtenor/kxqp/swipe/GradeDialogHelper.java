package com.galtenor.kxqp.swipe;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

public class GradeDialogHelper {

    /**
     * Each show call replaces the field with a new Dialog; the dismiss paths set it back to null.
     */
    static Dialog gradeOneDialog;
    static Dialog gradeThreeDialog;

    public static void showGradeOneDialog(final Context context, boolean force) {
        gradeOneDialog = new Dialog(context, R.style.custom_dialog_theme);

        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.ly_grade1, null);
        View ibBack = view.findViewById(R.id.ib_back);
        int back_res = R.drawable.button_back;
        if (back_res > 0) {
            Drawable backResId = context.getResources().getDrawable(back_res);
            ((ImageView) ibBack).setImageDrawable(backResId);
            // The tag carries the dialog for the shared listeners. backListener ignores which
            // dialog it holds and always closes both.
            ibBack.setTag(gradeOneDialog);
            ibBack.setOnClickListener(backListener);
        }

        // 如果需要为list view等view设置衬垫为添加系列弹窗头部颜色
        if (FlavorUtil.getFlavor() != "") {
            // Tints the back button's container with the flavor title color so the header matches
            // the status bar set further down.
            ViewParent vp = ibBack.getParent();
            if (vp != null && vp instanceof View) {
                int color = FlavorUtil.getColor(context, "add_title_bg");
                VmCapFlagBase.setBackgroundColor(((View) vp), color, "viewParent");
            }
        }

        TextView txContent = (TextView) view.findViewById(R.id.tx_content);
        if (txContent != null) {
            String appName = context.getString(R.string.app_name);
            String content = context.getString(R.string.grade_content1);
            // The template's format specifier receives the app name.
            content = String.format(content, appName);
            txContent.setText(content);
        }

        int bt_sureid = R.id.bt_sure;
        if (bt_sureid != 0) {
            View btnSure = view.findViewById(bt_sureid);
            // Sure launches rating through closeDialogListener, which may leave this dialog open.
            btnSure.setOnClickListener(closeDialogListener);
            btnSure.setTag(gradeOneDialog);
            Drawable drawable = FlavorUtil.getDrawable(context, "user_button_bg_selector");
            VmCapFlagBase.setBackgroundDrawable(btnSure, drawable, "bt_sure");
        }
        // Looked up by name at runtime, whereas dialog three uses R.id.bt_cance.
        int bt_canceid = DeviceViewHelper.getIdByName(context, "bt_cance");
        if (bt_canceid != 0) {
            View btnCancel = view.findViewById(bt_canceid);
            // Cancel opens the third dialog on top; this one stays showing underneath until that
            // one is dismissed.
            btnCancel.setOnClickListener(cancelListener);
            btnCancel.setTag(gradeOneDialog);
        }

        int iv_startsid = R.id.iv_starts;
        if (iv_startsid != 0) {
            GifView gifView = ((GifView) view.findViewById(iv_startsid));
            gifView.setVisibility(View.VISIBLE);
            // getIdentifier returns 0 when no raw resource named stars exists in the package.
            gifView.setMovieResource(context.getResources().getIdentifier("stars", "raw", context.getPackageName()));
        }
        gradeOneDialog.setContentView(view);
        Window window = gradeOneDialog.getWindow();
        int statusBarColor = FlavorUtil.getColor(context, "add_title_bg");
        //主题切换（全局背景适配）
        if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(statusBarColor);
        }
        if (force) {
            // TYPE_SYSTEM_ALERT lets the window show over other apps, which requires the overlay
            // permission.
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        WindowManager.LayoutParams wl = window.getAttributes();
        WindowManager mWindowManager = (WindowManager) view.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        int windowWidth = mWindowManager.getDefaultDisplay().getWidth();
        int windowHeight = mWindowManager.getDefaultDisplay().getHeight();
        // MATCH_PARENT in both dimensions makes the dialog cover the whole screen.
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        gradeOneDialog.show();
        // Set after show(); only nulls the field and does not touch the third dialog.
        gradeOneDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                gradeOneDialog = null;
            }
        });
    }

    /**
     * Rating is always launched. The tagged dialog is dismissed only when the display level is
     * non-zero and perState is -1, which is the same test showGradeThreeDialog uses to choose the
     * system-alert window type.
     */
    private static View.OnClickListener closeDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context mContext = v.getContext();
            rateCurrentApp(mContext);
            if (v.getTag() instanceof Dialog) {
                int displayStyle = GlobalConfigManager.getDisplayLevel(mContext);
                int perState = GlobalConfigManager.getPerState(mContext);
                if (displayStyle != 0 && perState == -1) {
                    ((Dialog) v.getTag()).dismiss();
                }
            }
        }
    };

    /**
     * Sends an implicit "show_feedback" action limited to this package. NEW_TASK is set because
     * the view's context may not be an activity.
     */
    private static View.OnClickListener feedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            Intent intent = new Intent("show_feedback");
            if (android.os.Build.VERSION.SDK_INT >= 4) {
                intent.setPackage(context.getPackageName());
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

    };
    /**
     * Closes the third dialog and, through dismissGradeThreeDialog, the first one too.
     */
    private static View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Dialog) {
                dismissGradeThreeDialog();
            }
        }
    };
    private static View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v1) {
            showGradeThreeDialog(v1.getContext());
        }
    };

    /**
     * 评分当前app
     */
    public static void rateCurrentApp(Context context) {
        rateApp(context, context.getPackageName());
    }

    /**
     * 1 forces the Play Store package with no fallback, so a failure propagates to the caller. 2
     * lets any market answer and falls back to the browser. Any other value does nothing.
     */
    public static void rateAppByType(Context context, String packageName, int sourceType) {
        if (sourceType == 1) { //google play
            openMarketDetail(context, "com.android.vending", packageName);
        } else if (sourceType == 2) {  // 如果没有安装应用市场会抛异常
            try {
                openMarketDetail(context, null, packageName);
            } catch (Exception e) {
                openBrowserUrl(context, packageName);
                e.printStackTrace();
            }
        }
    }

    /**
     * 评分指定app
     */
    public static void rateApp(Context context, String packageName) {
        // startActivity throws when no installed app handles the market scheme, which triggers the
        // browser fallback.
        try {
            openMarketDetail(context, null, packageName);
        } catch (Exception e) {
            openBrowserUrl(context, packageName);
            e.printStackTrace();
        }
    }

    /**
     * 打开应用市场（传递“” 或者 null 指定自动打开）
     */
    private static void openMarketDetail(Context mContext, String marketPackage, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(marketPackage)) {
            goToMarket.setPackage(marketPackage);
        }
        mContext.startActivity(goToMarket);
    }

    private static void openBrowserUrl(Context context, String packageName) {
        // packageName is not used; the URL always comes from the first array entry, and an empty
        // array opens nothing.
        String[] url = context.getResources().getStringArray(R.array.arr_encourageurl);
        if (url.length > 0) {
            Uri uri = Uri.parse(url[0]);
            //打开浏览器的意图
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Each call builds a new dialog and replaces gradeThreeDialog, so repeated cancels stack
     * dialogs while only the latest stays referenced.
     */
    public static void showGradeThreeDialog(final Context context) {
        gradeThreeDialog = new Dialog(context, R.style.custom_dialog_theme);

        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.ly_grade3, null);
        View ibBack = view.findViewById(R.id.ib_back);
        int back_res = R.drawable.button_back;
        if (back_res > 0) {
            Drawable backResId = context.getResources().getDrawable(back_res);
            ((ImageView) ibBack).setImageDrawable(backResId);
            ibBack.setTag(gradeThreeDialog);
            ibBack.setOnClickListener(backListener);
        }

        // 如果需要为list view等view设置衬垫为添加系列弹窗头部颜色
        if (FlavorUtil.getFlavor() != "") {
            ViewParent vp = ibBack.getParent();
            if (vp != null && vp instanceof View) {
                int color = FlavorUtil.getColor(context, "add_title_bg");
                VmCapFlagBase.setBackgroundColor(((View) vp), color, "viewParent");
            }
        }

        int sure = R.id.bt_sure;
        if (sure != 0) {
            View btnSure = view.findViewById(sure);
            // Sure opens feedback but does not dismiss this dialog.
            btnSure.setOnClickListener(feedbackListener);
            btnSure.setTag(gradeThreeDialog);
            Drawable drawable = FlavorUtil.getDrawable(context, "user_button_bg_selector");
            VmCapFlagBase.setBackgroundDrawable(btnSure, drawable, "bt_sure");
        }

        int cance = R.id.bt_cance;
        if (cance != 0) {
            View btnCancel = view.findViewById(cance);
            // Cancel shares the back behaviour and closes both dialogs.
            btnCancel.setOnClickListener(backListener);
            btnCancel.setTag(gradeThreeDialog);
        }

        gradeThreeDialog.setContentView(view);
        Window window = gradeThreeDialog.getWindow();
        int statusBarColor = FlavorUtil.getColor(context, "add_title_bg");
        //主题切换（全局背景适配）
        if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(statusBarColor);
        }
        int level = GlobalConfigManager.getDisplayLevel(view.getContext());
        int perState = GlobalConfigManager.getPerState(view.getContext());
        // Escalates the window type under the same condition that lets closeDialogListener dismiss
        // the first dialog.
        if (level != 0 && perState == -1) {
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        gradeThreeDialog.show();
        gradeThreeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // When dismissGradeThreeDialog caused this dismiss, it calls dismissGradeOneDialog
                // again afterwards; the second call finds null and does nothing.
                dismissGradeOneDialog();
            }
        });
    }

    /**
     * Safe to call repeatedly: the null and isShowing checks skip dialogs that are absent or
     * already closed.
     */
    public static void dismissGradeOneDialog() {
        if (gradeOneDialog != null && gradeOneDialog.isShowing()) {
            gradeOneDialog.dismiss();
        }
        gradeOneDialog = null;
    }

    /**
     * Nulls its field even if the dialog was not showing, then closes the first dialog as well.
     */
    public static void dismissGradeThreeDialog() {
        if (gradeThreeDialog != null && gradeThreeDialog.isShowing()) {
            gradeThreeDialog.dismiss();
        }
        gradeThreeDialog = null;
        // 关闭三级弹窗时一并关闭一级弹窗
        dismissGradeOneDialog();
    }

}
