package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * 进度对话框工具类
 * 管理应用的进度对话框显示和关闭
 */
public class ProgressDialogHelper {

    // 单例实例
    private static ProgressDialogHelper instance;

    // 当前显示的进度对话框
    private Dialog progressDialog = null;

    // 使用弱引用持有Context，避免内存泄漏
    private WeakReference<Context> contextRef;

    /**
     * 私有构造方法，防止外部直接实例化
     */
    private ProgressDialogHelper() {
    }

    /**
     * 获取单例实例
     * @return ProgressDialogHelper实例
     */
    public static ProgressDialogHelper getInstance() {
        if (instance == null) {
            synchronized (ProgressDialogHelper.class) {
                if (instance == null) {
                    instance = new ProgressDialogHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 设置上下文
     * @param context 上下文
     */
    public void setContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * 显示进度对话框
     * @param resString 字符串资源名称
     */
    public void showProgressDialog(String resString) {
        showProgressDialog(resString, true, null);
    }

    /**
     * 显示进度对话框
     * @param resString 字符串资源名称
     * @param isGuaPing 是否设置透明背景
     */
    public void showProgressDialog(String resString, boolean isGuaPing) {
        showProgressDialog(resString, isGuaPing, null);
    }

    /**
     * 显示进度对话框
     * @param resString 字符串资源名称
     * @param isGuaPing 是否设置透明背景
     * @param listener 返回键监听器
     */
    public void showProgressDialog(String resString, boolean isGuaPing, OnBackPressListener listener) {
        // setContext must have been called first; contextRef is null until then and this line
        // throws. The context must also be an Activity, since it is cast below to check
        // isFinishing.
        Context context = contextRef.get();
        if (context != null) {
            // Only one dialog is built per helper; while progressDialog is non-null, later calls
            // reuse it and resString and isGuaPing are ignored until dismissProgressDialog clears
            // it.
            if (progressDialog == null && !((Activity) context).isFinishing()) {
                LayoutInflater lay = LayoutInflater.from(context);
                // All resources are looked up by name in the host package, so the layout, ids,
                // drawables, animation and style must exist under these exact names in that
                // package.
                int dialogLayoutId = context.getResources().getIdentifier(
                        "custom_progress_dialog", "layout", context.getPackageName());
                View dialogView = lay.inflate(dialogLayoutId, null, false);
                int llLayoutId = context.getResources().getIdentifier(
                        "custom_progress_dialog_layout01", "id", context.getPackageName());
                int imgId = context.getResources().getIdentifier(
                        "custom_progress_dialog_img", "id", context.getPackageName());
                ImageView imgView = dialogView.findViewById(imgId);
                int backgroundId = context.getResources().getIdentifier(
                        "spinner", "drawable", context.getPackageName());
                Drawable drawable = context.getResources().getDrawable(backgroundId);
                imgView.setImageDrawable(drawable);
                Animation a = AnimationUtils.loadAnimation(context,
                        context.getResources().getIdentifier(
                                "progress_animator", "anim", context.getPackageName()));
                imgView.startAnimation(a);
                int noteId = context.getResources().getIdentifier(
                        "progress_note", "id", context.getPackageName());
                TextView noteView = dialogView.findViewById(noteId);
                int tmpStrId = context.getResources().getIdentifier(
                        resString, "string", context.getPackageName());
                // getIdentifier returns 0 when no string with this name exists; the note then
                // keeps whatever text the layout gives it.
                if (tmpStrId > 0) {
                    noteView.setText(tmpStrId);
                }
                int themeId = context.getResources().getIdentifier(
                        "custom_dialog_theme", "style", context.getPackageName());
                // A themeId of 0 from a missing style makes Dialog fall back to the context's
                // default dialog theme.
                progressDialog = new Dialog(context, themeId);
                if (isGuaPing) {
                    int transparentBgId = context.getResources().getIdentifier(
                            "dialog_transparent_bg", "drawable", context.getPackageName());
                    progressDialog.getWindow().setBackgroundDrawable(
                            context.getResources().getDrawable(transparentBgId));
                }
                progressDialog.setContentView(dialogView);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        // Back is always consumed, so it never cancels the dialog; the listener is
                        // the only way the caller learns of it.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (listener != null) {
                                listener.onBack();
                            }
                            // return true时，按下该键后不会重复响应
                            return true;
                        }
                        // return false时，按下该键后会重复响应
                        return false;
                    }
                });

                int llMoreInfoId = context.getResources().getIdentifier(
                        "ll_more_info", "id", context.getPackageName());
                LinearLayout llMoreInfo = dialogView.findViewById(llMoreInfoId);

                int ivMoreInfoId = context.getResources().getIdentifier(
                        "iv_more_info", "id", context.getPackageName());
                ImageView ivMoreInfo = dialogView.findViewById(ivMoreInfoId);
            }
            try {
                // Showing on a finishing Activity can throw a window token error, so the state is
                // checked again and any failure is logged rather than propagated.
                if (progressDialog != null && !progressDialog.isShowing() && !((Activity) context).isFinishing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ProgressDialogUtil", "showProgressDialogWithBackGround: has exception = " + e.getMessage());
            }
        }
    }

    /**
     * 关闭进度对话框
     */
    public void dismissProgressDialog() {
        try {
            // Clearing the field lets the next showProgressDialog build a new dialog, possibly for
            // a different context.
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查进度对话框是否正在显示
     * @return 是否正在显示
     */
    public boolean isProgressDialogShowing() {
        // False both before any dialog is built and after dismissal.
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * 返回键监听器接口
     */
    public interface OnBackPressListener {
        /**
         * 返回键被按下时回调
         */
        void onBack();
    }

    public void init(Context context) {
        setContext(context);
    }

    public void show(String resString) {
        showProgressDialog(resString);
    }

    public void dismiss() {
        dismissProgressDialog();
    }
}
