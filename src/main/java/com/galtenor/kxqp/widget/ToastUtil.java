/*
 * Shows a short toast with custom text from any thread, reusing one static Toast. The first call
 * creates it on the main thread, either directly or through mainHandler. Every call then inflates
 * a fresh layout, puts the text in its tv_content view, sets that view on the toast and shows it.
 * Calls made for a finishing Activity are dropped.
 */
package com.galtenor.kxqp.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.swipe.util.DeviceViewHelper;

/**
 * 吐司Toast工具类
 */

public class ToastUtil {
    /**
     * Bound to the main looper, so posted runnables run on the thread where views may be created
     * and shown.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());


    private static Toast toast;

    /**
     * 显示toast，可在非主线程中调用
     * @param context
     * @param content
     */
    public static void show(final Context context, final String content){
        if(context instanceof Activity){
            if(((Activity) context).isFinishing()){
                return;
            }
        }
        if (toast == null) {
            if(Looper.getMainLooper() == Looper.myLooper()){
                createToast(context, content);
            }
            else{
                // Posted before the show runnable below on the same handler, so the toast exists
                // by the time that runnable runs.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        createToast(context, content);
                    }
                });
            }
        }

        if(Looper.myLooper() == Looper.getMainLooper()){
            bindToastView(context, content);
            toast.show();
        }
        else{
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bindToastView(context, content);
                    toast.show();
                }
            });
        }
    }

    private static void createToast(Context context, String content){
        // Built from the application context, so the static field does not hold on to an Activity.
        toast = new Toast(context.getApplicationContext());
        toast.setMargin(0F, 0F);
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        View view = DeviceViewHelper.getLayoutView(context, "layout_for_toast");
        bindToastView(context, content);
        toast.setView(view);
    }

    /**
     * 绑定toast用到的文案
     * @param context
     * @param content
     */
    private static void bindToastView(Context context, String content){
        // Each call inflates a new view and replaces the one set before, so no view from an
        // earlier call is reused.
        View view = DeviceViewHelper.getLayoutView(context.getApplicationContext(), "layout_for_toast");
        toast.setView(view);
        TextView tvContent = view.findViewById(DeviceViewHelper.getViewId(context, "tv_content"));
        tvContent.setText(content);
    }
}
