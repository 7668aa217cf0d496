/*
 * Builds a full-width, vertically centred notice dialog from a layout, style, ids and colours
 * looked up by name at run time, fills in its title, message and two buttons, and passes button
 * taps and an optional checkbox toggle back to listeners the caller supplies. createNoticeDialog
 * returns null before any view work when the context is null, the message is empty, the layout
 * cannot be found or the activity is finishing. Otherwise it returns the dialog without showing
 * it, so the caller must call show(). The two nested interfaces are the callbacks it wires to the
 * left button, the right button and the checkbox.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

/**
 * 通用的dialog，弹窗utils类
 */
public class CustomNoticeDialogUtil {

    /**
     * Non-empty title, left and right replace the layout's own texts; null or empty ones leave the
     * layout text in place. hideLeft removes the left button from the layout, and
     * showNoToastThisTime decides whether the checkbox row appears.
     */
    public static Dialog createNoticeDialog(Context context, CharSequence title,
                                            boolean titleCenter,
                                            final boolean isContentAlignLeft,
                                            CharSequence content, boolean hideLeft, String left,
                                            String right, DialogClickListener listener,
                                            boolean showNoToastThisTime,CheckChangeListener checkListener) {
        if (context == null){
            Log.d("CustomNoticeDialogUtil", "getNoticeDialog context is null");
            return null;
        }
        // Because an empty message ends the method here, the later emptiness test inside the
        // fl_content block always passes.
        if(TextUtils.isEmpty(content)){
            Log.d("CustomNoticeDialogUtil", "content is empty");
            return null;
        }
        View noticeDialog = DeviceViewHelper.getLayoutByName(context, "dialog_custom_ly");
        if(noticeDialog == null) {
            return null;
        }
        // The Dialog is built before the finishing check, so when the activity is finishing the
        // new dialog is dropped unshown and null is returned.
        int type = DeviceViewHelper.getStyleByName(context, "pop_custom_dialog_theme");
        final Dialog dialog = new android.app.Dialog(context, type);
        // The context must be an Activity at this point; for one that is finishing, null is
        // returned and no content, window settings or listeners are set up.
        if(((Activity)context).isFinishing()){
            Log.d("CustomNoticeDialogUtil", "activity is finish");
            return null;
        }
        dialog.setContentView(noticeDialog);
        // The checkbox row is made visible and wired only on request; otherwise it is set to GONE
        // so it takes no space. Both paths need the ll_checkbox id to resolve to a view.
        if (showNoToastThisTime) {
            LinearLayout ll_back_home_toast = noticeDialog.findViewById(DeviceViewHelper.getIdByName(context, "ll_checkbox"));
            if (ll_back_home_toast != null) {
                ll_back_home_toast.setVisibility(View.VISIBLE);
                CheckBox cb_noToast = noticeDialog.findViewById(DeviceViewHelper.getIdByName(context, "cb_noToast"));
                // checkListener may be null, so it is checked on each toggle rather than once
                // here.
                cb_noToast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (checkListener != null) {
                            checkListener.onCheckChanged(isChecked);
                        }
                    }
                });
            }
        }else {
            LinearLayout ll_back_home_toast = noticeDialog.findViewById(DeviceViewHelper.getIdByName(context, "ll_checkbox"));
            if (ll_back_home_toast != null) {
                ll_back_home_toast.setVisibility(View.GONE);
            }
        }
        Window dialogWindow = dialog.getWindow();
        // The window background comes from the dialog_bg_color colour resource. The width is set
        // to MATCH_PARENT, the height to WRAP_CONTENT and the gravity to CENTER, so the dialog
        // spans the screen width and sits in the middle.
        int bgColorResId = context.getResources().getIdentifier("dialog_bg_color", "color", context.getPackageName());
        dialogWindow.setBackgroundDrawableResource(bgColorResId);
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(layoutParams);

        //标题
        int tvTitleId = DeviceViewHelper.getIdByName(context, "tv_title");
        // An id of 0 means the name matched no resource, and the whole title step is skipped.
        if (tvTitleId != 0) {
            TextView tvTitle = (TextView) noticeDialog.findViewById(tvTitleId);
            if (!TextUtils.isEmpty(title)) {
                tvTitle.setText(title);
            }
            // The title is centred horizontally only when titleCenter is true; this cast
            // requires tv_title to sit inside a RelativeLayout.
            if (titleCenter) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                tvTitle.setLayoutParams(params);
            }
        }

        //内容
        FrameLayout flContent = null;
        TextView tvContent = null;
        // The message is not taken from the layout. A TextView is created in code with the colour
        // dialog_content_color, 16 sp text and 15 px of extra space between lines, then wrapped in
        // a RelativeLayout centred in its parent.
        int noticeContentId = DeviceViewHelper.getIdByName(context, "fl_content");
        if (noticeContentId != 0) {
            flContent = (FrameLayout) noticeDialog.findViewById(noticeContentId);
            if (flContent != null && !TextUtils.isEmpty(content)) {
                tvContent = new TextView(context);
                tvContent.setText(content);
                int textColor = DeviceViewHelper.getColorByName(context, "dialog_content_color");
                tvContent.setTextColor(textColor);
                int textSize = 16;
                tvContent.setTextSize(textSize);
                float add = 15;
                float mult = 1;
                tvContent.setLineSpacing(add, mult);
                // This sets alignment inside the text view only; the wrapper stays centred either
                // way.
                if (isContentAlignLeft) {
                    tvContent.setGravity(Gravity.LEFT);
                } else {
                    tvContent.setGravity(Gravity.CENTER);
                }
                LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvContent.setLayoutParams(contentParams);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
                RelativeLayout layout = new RelativeLayout(context);
                layout.setLayoutParams(params);
                layout.addView(tvContent);
                // Existing children are cleared first, so fl_content holds only this message.
                if(flContent.getChildCount() > 0){
                    flContent.removeAllViews();
                }
                flContent.addView(layout);
            }
        }

        //取消按钮
        int tvLeftId = DeviceViewHelper.getIdByName(context, "tv_left");
        TextView tvLeft = null;
        if (tvLeftId != 0) {
            tvLeft = (TextView) noticeDialog.findViewById(tvLeftId);
            // GONE also frees the space, leaving the right button alone in the row.
            if (hideLeft) {
                tvLeft.setVisibility(View.GONE);
            } else {
                tvLeft.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(left)) {
                tvLeft.setText(left);
            }
        }
        if (tvLeft != null) {
            // The dialog itself is passed to the listener, and nothing here dismisses it, so
            // closing is up to the listener.
            tvLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLeftClick(dialog);
                }
            });
        }

        //确定按钮
        TextView tvRight = null;
        int tvRightId = DeviceViewHelper.getIdByName(context, "tv_right");
        if (tvRightId != 0) {
            tvRight = (TextView) noticeDialog.findViewById(tvRightId);
            // Only the right button gets this background, from the dialog_bt_right_selector
            // drawable resolved through FlavorUtil.
            final int qsRes = FlavorUtil.getDrawableId(context, "dialog_bt_right_selector");
            VmCapFlagBase.applyTagBackground(tvRight, qsRes, "tv_right");
            if (!TextUtils.isEmpty(right)) {
                tvRight.setText(right);
            }
        }
        if (tvRight != null) {
            // As with the left button, the click hands the dialog to the listener without
            // dismissing it.
            tvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRightClick(dialog);
                }
            });
        }
        return dialog;
    }

    /**
     * Callbacks for the two buttons, each given the dialog that was clicked.
     */
    public interface DialogClickListener {
        void onLeftClick(Dialog dialog);

        void onRightClick(Dialog dialog);
    }

    /**
     * Receives the checkbox state on every toggle; it is wired only when the checkbox row is
     * shown.
     */
    public interface CheckChangeListener {
        void onCheckChanged(boolean isChecked);
    }
}
