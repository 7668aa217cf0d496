/*
 * Shows a non-cancelable dialog whose progress bar advances on a timer spread over an expected
 * total duration. setAllTime must run before showDialog, because showDialog schedules the first
 * tick with delayTime and each tick adds stepValue. With the defaults, the bar ticks every second
 * but stays at 0. progressHandler on the main looper repeats message 100 until progress passes 100
 * or the dialog is gone, and dismissDialog fills the bar, cancels ticks and resets progress for
 * the next show.
 */
package com.galtenor.kxqp.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.view.AttachTrackingDialog;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.yingyongbao.ui.view.DownProgress;

public class RestoreShortcutDialog {
    private long allTime = 0;
    private long delayTime = 1000;
    private int stepValue = 0;
    private Dialog dialog;
    private int progress;
    private DownProgress progressView;

    public void setAllTime(long allTime) {
        this.allTime = allTime;
        // allTime / 1000 is integer division before widening, so 1500 ms gives 1 s and a step of
        // 100. Below 1000 ms, a is 0, 100 / 0f is Infinity and the cast gives Integer.MAX_VALUE,
        // so the first tick from 0 jumps straight to the clamp at 100.
        float a = allTime / 1000;
        Log.d("ReStoreShortCutDialog", "setAllTime: a = " + a + ", " + allTime);
        // Below 100 seconds the step is 100 / seconds, e.g. 10 s gives 10 per tick; at 100 seconds
        // or more the step is 1 and the tick delay becomes allTime / 100, e.g. 300 s gives 3000 ms.
        if (a < 100) {
            delayTime = 1000;
            // Truncation makes the bar finish late: 30 s gives 3 per tick, so it reaches 99 after
            // 33 ticks, and the 34th tick passes 100 and is clamped.
            stepValue = (int) (100 / a);
        } else {
            delayTime = allTime / 100;
            stepValue = 1;
        }
        Log.d("ReStoreShortCutDialog", "setAllTime: delayTime = " + delayTime + ", " + stepValue);
    }

    public Dialog showDialog(final Context context) {
        dialog = new AttachTrackingDialog(context, R.style.pop_custom_dialog_theme);
        View view = LayoutInflater.from(context).inflate(R.layout.ly_dialog_install_inner_app, null);
        dialog.setContentView(view);
        progressView = view.findViewById(R.id.downPrg);
        progressView.setBgBlueDrawable(context);
        TextView title = view.findViewById(R.id.tv_title);
        title.setText(R.string.recovery_short_title);
        TextView tvContent = view.findViewById(R.id.tv_content);
        tvContent.setGravity(Gravity.CENTER);
        tvContent.setText(R.string.recovery_short_content);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.color.dialog_bg_color);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        NoticeDialogUtil.adaptWidth(context,lp);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        dialog.setCancelable(false);
        if (dialog != null && !dialog.isShowing()) {
            dialog.setCancelable(false);
            // Drops any tick left over from a previous show, so only one chain of messages runs.
            progressHandler.removeMessages(100);
            progressHandler.sendEmptyMessageDelayed(100, delayTime);
            dialog.show();
        }
        return dialog;
    }

    Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("ReStoreShortCutDialog", "handleMessage: msg.what = " + msg.what);
            if (msg.what == 100) {
                // Progress grows even when the dialog is gone; that branch then resets it to 0 and
                // schedules nothing, which ends the loop.
                progress += stepValue;
                Log.d("ReStoreShortCutDialog", "handleMessage: sProcess = " + progress + ", " + dialog);
                if (dialog != null && dialog.isShowing() && progressView != null) {
                    // Exactly 100 still schedules one more tick, and the bar only stops after it
                    // overshoots: with a step of 10, it reaches 100 on tick 10 and stops on tick
                    // 11.
                    if (progress > 100) {
                        progress = 100;
                        progressHandler.removeMessages(100);
                    } else {
                        progressHandler.removeMessages(100);
                        progressHandler.sendEmptyMessageDelayed(100, delayTime);
                    }
                    progressView.setProgress(100, progress);
                } else {
                    progress = 0;
                }

            }
        }
    };

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            if (progressView != null) {
                progressView.setProgress(100, 100);
            }
            progressHandler.removeMessages(100);
            // Reset so that a later showDialog starts from an empty bar.
            progress = 0;
            dialog.dismiss();
        }
    }
}
