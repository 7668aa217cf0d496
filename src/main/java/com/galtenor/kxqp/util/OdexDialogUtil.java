/*
 * Builds a non-cancelable, full-width dialog with a progress text and five dots, and animates the
 * dots by enlarging one at a time in turn. createOdexDialog inflates the layout, stores the dot
 * sizes, drawables and dot views in instance fields, and returns an OdexDialog bound to this
 * instance. OdexDialog.show starts a main-thread Handler loop. Every 200 ms the loop shrinks all
 * dots and enlarges the one at index arg1, then posts the next index modulo 5. dismiss removes the
 * pending message, which ends the loop. Because the views live in the util instance, each instance
 * animates the dialog it created last.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
/**
 * 创建dailog对象
 */
public class OdexDialogUtil {
    /**
     * Pixel sizes of 6 dp and 9 dp, computed in createOdexDialog. They are 0 until then.
     */
    private int dotSmallSize;
    private int dotBigSize;
    //小点的圆点样式
    private int smallDotDrawable;
    //大点的圆点样式
    private int bigDotDrawable;
    /**
     * Set by createOdexDialog. show starts the animation only when all five were found.
     */
    private ImageView ivDot1, ivDot2, ivDot3, ivDot4, ivDot5;
    private TextView tvContent;
    public OdexDialogUtil(){
    }
    /**
     * 创建dialog对象
     *
     */
    public OdexDialog createOdexDialog(Context context, int dialogTheme) {
        // Returns null for a null context, a null inflated layout, or a finishing Activity. The
        // context is cast to Activity, so it must be one.
        if (context == null) {
            return null;
        }
        //初始化大小、背景资源
        dotSmallSize = DensityUtil.toPx(context, 6.0F);
        dotBigSize = DensityUtil.toPx(context, 9.0F);
        smallDotDrawable = R.drawable.round_small_dot_for_odex;
        bigDotDrawable = R.drawable.round_big_dot_for_odex;
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_for_odex_ly, null);
        if (dialogLayout == null) {
            return null;
        }
        OdexDialog dialog = new OdexDialog(context, dialogTheme);
        // This check comes after the dialog is constructed. A finishing host gets null, and the
        // new dialog is never shown.
        final boolean isFinishing = ((Activity) context).isFinishing();
        if (isFinishing) {
            Log.d("OdexDialogUtil", "activity is finish");
            return null;
        }
        dialog.setContentView(dialogLayout);
        // Not cancelable, so the back key does not close it and only dismiss does.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.color.dialog_bg_color);
        WindowManager.LayoutParams params = window.getAttributes();
        // Spans the full width with content height, centered.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height=WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity= Gravity.CENTER;
        window.setAttributes(params);
        // The text view is looked up only for a positive id. The string is applied only when it is
        // non-empty; otherwise the layout's own text stays.
        if (R.id.tv_content > 0) {
            tvContent = (TextView) dialogLayout.findViewById(R.id.tv_content);
            String content = context.getString(R.string.app_list_fixing);
            if (!TextUtils.isEmpty(content)) {
                tvContent.setText(content);
            }
        }
        {
            int dot1Id = R.id.iv_dot_01;
            int dot2Id = R.id.iv_dot_02;
            int dot3Id = R.id.iv_dot_03;
            int dot4Id = R.id.iv_dot_04;
            int dot5Id = R.id.iv_dot_05;
            // The fields are cleared before the lookups, so a zero id leaves null rather than a
            // view from an earlier dialog.
            ivDot1 = null;
            ivDot2 = null;
            ivDot3 = null;
            ivDot4 = null;
            ivDot5 = null;
            if (dot1Id != 0) {
                ivDot1 = (ImageView) dialogLayout.findViewById(dot1Id);
            }
            if (dot2Id != 0) {
                ivDot2 = (ImageView) dialogLayout.findViewById(dot2Id);
            }
            if (dot3Id != 0) {
                ivDot3 = (ImageView) dialogLayout.findViewById(dot3Id);
            }
            if (dot4Id != 0) {
                ivDot4 = (ImageView) dialogLayout.findViewById(dot4Id);
            }
            if (dot5Id != 0) {
                ivDot5 = (ImageView) dialogLayout.findViewById(dot5Id);
            }
        }
        return dialog;
    }

    /**
     * 点的动画逻辑
     */
    private Handler animHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so view changes happen on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    Log.d("OdexDialogUtil","msg.arg1 = "+msg.arg1);
                    // arg1 is the index, 0 to 4, of the dot to enlarge.
                    int i = msg.arg1;
                    LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) ivDot1.getLayoutParams();
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) ivDot2.getLayoutParams();
                    LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) ivDot3.getLayoutParams();
                    LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) ivDot4.getLayoutParams();
                    LinearLayout.LayoutParams params5 = (LinearLayout.LayoutParams) ivDot5.getLayoutParams();
                    // All five dots are first reset to the small size and drawable, so at most one
                    // is big at a time.
                    params1.width = dotSmallSize;
                    params1.height = dotSmallSize;
                    params2.width = dotSmallSize;
                    params2.height = dotSmallSize;
                    params3.width = dotSmallSize;
                    params3.height = dotSmallSize;
                    params4.width = dotSmallSize;
                    params4.height = dotSmallSize;
                    params5.width = dotSmallSize;
                    params5.height = dotSmallSize;
                    ivDot1.setLayoutParams(params1);
                    ivDot2.setLayoutParams(params2);
                    ivDot3.setLayoutParams(params3);
                    ivDot4.setLayoutParams(params4);
                    ivDot5.setLayoutParams(params5);
                    ivDot1.setBackgroundResource(smallDotDrawable);
                    ivDot2.setBackgroundResource(smallDotDrawable);
                    ivDot3.setBackgroundResource(smallDotDrawable);
                    ivDot4.setBackgroundResource(smallDotDrawable);
                    ivDot5.setBackgroundResource(smallDotDrawable);
                    Log.d("OdexDialogUtil","i = "+i);
                    if (i == 0) {
                        params1.width = dotBigSize;
                        params1.height = dotBigSize;
                        ivDot1.setLayoutParams(params1);
                        ivDot1.setBackgroundResource(bigDotDrawable);
                    } else if (i == 1) {
                        params2.width = dotBigSize;
                        params2.height = dotBigSize;
                        ivDot2.setLayoutParams(params2);
                        ivDot2.setBackgroundResource(bigDotDrawable);
                    } else if (i == 2) {
                        params3.width = dotBigSize;
                        params3.height = dotBigSize;
                        ivDot3.setLayoutParams(params3);
                        ivDot3.setBackgroundResource(bigDotDrawable);
                    } else if (i == 3) {
                        params4.width = dotBigSize;
                        params4.height = dotBigSize;
                        ivDot4.setLayoutParams(params4);
                        ivDot4.setBackgroundResource(bigDotDrawable);
                    } else if (i == 4) {
                        params5.width = dotBigSize;
                        params5.height = dotBigSize;
                        ivDot5.setLayoutParams(params5);
                        ivDot5.setBackgroundResource(bigDotDrawable);
                    }
                    // Removing first keeps at most one pending message, even if show posted one as
                    // well.
                    animHandler.removeMessages(1000);
                    Message message = animHandler.obtainMessage(1000);
                    // The index wraps from 4 to 0, giving the cycle 0, 1, 2, 3, 4, 0 at 200 ms
                    // steps, or one second per round.
                    message.arg1 = msg.arg1 + 1;
                    if (message.arg1 == 5) {
                        message.arg1 = 0;
                    }
                    animHandler.sendMessageDelayed(message, 200);
                    break;
            }
        }
    };

    /**
     * 带圆点动画的对话框
     */
    public class OdexDialog extends Dialog {
        /**
         * The theme is passed straight to Dialog.
         */
        public OdexDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public void show() {
            // The first frame is posted 200 ms after showing, with arg1 1, so the second dot is
            // enlarged first. Until then the dots keep their layout state.
            super.show();
            if (ivDot1 != null && ivDot2 != null && ivDot3 != null && ivDot4 != null && ivDot5 != null) {
                Message message = animHandler.obtainMessage(1000);
                message.arg1 = 1;
                animHandler.removeMessages(1000);
                animHandler.sendMessageDelayed(message, 200);
            }
        }

        @Override
        public void dismiss() {
            // The loop re-posts only from handleMessage, so removing the pending message here
            // stops the animation.
            super.dismiss();
            // 对话框销毁时移除所有message与动画
            animHandler.removeMessages(1000);
        }
    }
}
