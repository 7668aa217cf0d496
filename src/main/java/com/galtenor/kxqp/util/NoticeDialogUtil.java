/*
 * Builds and configures notice dialogs from a shared custom layout: a title, a message or
 * caller-supplied view, an optional checkbox, and left and right buttons whose taps go to a
 * DialogClickListener. The deprecated creators look layout pieces up by resource name through
 * DeviceViewHelper, while createFullNoticeDialog, reached through createStyledNoticeDialog and
 * NoticeDialogBuilder, uses compiled R ids. The creators return the dialog unshown, or null; only
 * the show* helpers display it, and only while the Activity is not finishing. Window width goes
 * through adjustDialogWidth, and the fill* methods populate prebuilt update layouts and write
 * checkbox choices through PrefsHelper.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.ScreenChangeHelper;

/**
 * 一个通用的dialog显示工具类
 */

public class NoticeDialogUtil {

    /**
     * Receives the dialog itself so the handler can dismiss or reuse it; a button tap only calls
     * the listener and never dismisses the dialog by itself.
     */
    public interface DialogClickListener {
        void onClickLeft(Dialog dialog);
        void onClickRight(Dialog dialog);
    }

    /**
     * Called with the new state each time the checkbox toggles, in the creators that wire one up.
     */
    public interface CheckedCallback {
        void onChecked(boolean isChecked);
    }

    /**
     * Invoked from the dialog's OnCancelListener, which Android fires on back press, outside touch
     * or cancel(), but not on dismiss().
     */
    public interface CancelCallback {
        void onCancel();
    }

    /**
     * 创建通用的dialog
     * @param context 上下文
     * @param contentLeftGravity 内容是否左对齐
     * @param content 内容
     * @param hideLeftButton 是否隐藏左边按钮
     * @param leftButtonText 左边按钮文字
     * @param rightButtonText 右边按钮文字
     * @param clickListener 按钮点击结果
     * @param showCheckbox 是否显示checkBox
     * @param checkedCallback checkbox选择的结果
     * @return dialog
     */
    @Deprecated
    public static Dialog createNoticeDialog(Context context, boolean contentLeftGravity,
        CharSequence content, boolean hideLeftButton, String leftButtonText, String rightButtonText,
        DialogClickListener clickListener, boolean showCheckbox, CheckedCallback checkedCallback) {
        // Passes a null title, so the layout's own title text is left in place.
        return createNoticeDialogWithTitle(context, contentLeftGravity, content, hideLeftButton,
            leftButtonText, rightButtonText, clickListener, showCheckbox, checkedCallback, null);
    }

    /**
     * Resolves layout, style, ids and colours by name at runtime through DeviceViewHelper; an id
     * of 0 means the name was not found, and that part is skipped. Returns null when context is
     * null, content is empty, the layout cannot be loaded or the Activity is finishing, so callers
     * must check the result. The context must be an Activity, because it is cast to one without a
     * type check.
     */
    @Deprecated
    public static Dialog createNoticeDialogWithTitle(Context context, boolean contentLeftGravity,
        CharSequence content, boolean hideLeftButton, String leftButtonText, String rightButtonText,
        DialogClickListener clickListener, boolean showCheckbox, CheckedCallback checkedCallback, String title) {
        if (context == null) {
            Log.d("CustomNoticeDialogUtil", "getNoticeDialog context is null");
            return null;
        }
        if (TextUtils.isEmpty(content)) {
            Log.d("CustomNoticeDialogUtil", "content is empty");
            return null;
        }
        // The loaded view becomes the dialog's content, and every later findViewById searches
        // inside it.
        View dialogLayout = DeviceViewHelper.getLayout(context, "dialog_custom_ly");
        if (dialogLayout == null) {
            return null;
        }
        int styleId = DeviceViewHelper.getStyleId(context, "pop_custom_dialog_theme");
        final Dialog dialog = new Dialog(context, styleId);
        // Checked after the Dialog is constructed but before any content is set; a finishing
        // Activity yields null and the constructed Dialog is dropped unshown.
        boolean finishing = ((Activity) context).isFinishing();
        if (finishing) {
            Log.d("CustomNoticeDialogUtil", "activity is finish");
            return null;
        }
        dialog.setContentView(dialogLayout);
        // With showCheckbox the row is made visible and toggles are forwarded to checkedCallback;
        // otherwise the row is set to GONE, whatever visibility the layout declares.
        if (showCheckbox) {
            int idll_checkbox = DeviceViewHelper.getIdByName(context, "ll_checkbox");
            LinearLayout ll_checkbox = dialogLayout.findViewById(idll_checkbox);
            if (ll_checkbox != null) {
                ll_checkbox.setVisibility(View.VISIBLE);
                // cb_noToast is looked up without checking its id, so the layout must contain it
                // whenever ll_checkbox exists.
                CheckBox checkBox = dialogLayout
                    .findViewById(DeviceViewHelper.getIdByName(context, "cb_noToast"));
                checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (checkedCallback != null) {
                            checkedCallback.onChecked(isChecked);
                        }
                    }
                });
            }
        } else {
            // The same name lookup as the other branch; if the row cannot be found, nothing is
            // hidden.
            int ll_checkbox = DeviceViewHelper.getIdByName(context, "ll_checkbox");
            LinearLayout viewById_checkbox = dialogLayout.findViewById(ll_checkbox);
            if (viewById_checkbox != null) {
                viewById_checkbox.setVisibility(View.GONE);
            }
        }

        Window window = dialog.getWindow();
        // The background colour is found by name in the app's own package; getIdentifier returns 0
        // when that name is missing.
        int id = context.getResources().getIdentifier("dialog_bg_color", "color", context.getPackageName());
        window.setBackgroundDrawableResource(id);
        WindowManager.LayoutParams params = window.getAttributes();
        // Width starts at MATCH_PARENT and adjustDialogWidth may narrow it; it must be set first
        // so full width is the fallback. Height wraps the content and the window is centred.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        adjustDialogWidth(context, params);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        // The title is found by tag rather than id; an empty title, or a match that is not a
        // TextView, leaves the layout's text.
        View vTitle = VmCapFlagBase.findViewByTag("tv_title", dialogLayout);
        if (!TextUtils.isEmpty(title) && vTitle instanceof TextView) {
            VmCapFlagBase.setTextByTag((TextView) vTitle, title, "tv_title");
        }
        if (vTitle != null) {
            RelativeLayout.LayoutParams relativeLayoutParams =
                    (RelativeLayout.LayoutParams) vTitle.getLayoutParams();
            // -1 is RelativeLayout.TRUE, which centres the title horizontally; the title's parent
            // must be a RelativeLayout or the cast throws ClassCastException.
            relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            vTitle.setLayoutParams(relativeLayoutParams);
        }

        int idfl_content = DeviceViewHelper.getIdByName(context, "fl_content");
        if (idfl_content != 0) {
            FrameLayout fl_content = dialogLayout.findViewById(idfl_content);
            if(fl_content != null) {
                // Always true here, because empty content already returned null at the top of the
                // method.
                if (!TextUtils.isEmpty(content)) {
                    TextView contentTv = new TextView(context);
                    contentTv.setText(content);
                    //内容颜色
                    int dialog_content_color =
                            DeviceViewHelper.getColorId(context, "dialog_content_color");
                    // The resource id from getColorId is resolved to a colour value before it is
                    // passed to setTextColor.
                    if (dialog_content_color != 0) {
                        contentTv.setTextColor(context.getResources().getColor(dialog_content_color));
                    }
                    // setTextSize(float) takes scaled pixels, while the 15 passed to
                    // setLineSpacing is extra pixels added to each line at a multiplier of 1.0.
                    contentTv.setTextSize(16f);
                    contentTv.setLineSpacing(15f, 1.0f);
                    if (contentLeftGravity) {
                        contentTv.setGravity(Gravity.LEFT);
                    } else {
                        contentTv.setGravity(Gravity.CENTER);
                    }
                    contentTv.setLayoutParams(
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    // The message TextView is wrapped in a RelativeLayout centred in its parent,
                    // so a short message also sits in the middle of the content area.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    RelativeLayout relativeLayout = new RelativeLayout(context);
                    relativeLayout.setLayoutParams(layoutParams);
                    relativeLayout.addView(contentTv);
                    // Any placeholder children declared in the layout are removed first, so only
                    // the new message is shown.
                    if (fl_content.getChildCount() > 0) {
                        fl_content.removeAllViews();
                    }
                    fl_content.addView(relativeLayout);
                }
            }
        }

        // The reference stays null if tv_left cannot be resolved, and then no click listener is
        // set. When the id resolves, the view is used before any null check, so the layout must
        // contain it.
        TextView tv_left = null;
        int idleft = DeviceViewHelper.getIdByName(context, "tv_left");
        if (idleft != 0){
            tv_left = dialogLayout.findViewById(idleft);
            if (hideLeftButton) {
                tv_left.setVisibility(View.GONE);
            } else {
                tv_left.setVisibility(View.VISIBLE);
            }
            // Empty or null text keeps the label the layout already has.
            if (!TextUtils.isEmpty(leftButtonText)) {
                tv_left.setText(leftButtonText);
            }
        }
        if(tv_left != null){
             tv_left.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    // clickListener is called without a null check, so it must be non-null
                    // whenever the button can be tapped.
                    clickListener.onClickLeft(dialog);
                }
             });
            }

        TextView tv_rihgt = null;
        int idright = DeviceViewHelper.getIdByName(context, "tv_right");
        if (idright != 0) {
            tv_rihgt = dialogLayout.findViewById(idright);
            // In this path the right button always receives the dialog_bt_right_selector drawable;
            // there is no per-call override.
            Drawable rightBackground = FlavorUtil.getDrawableByName(context, "dialog_bt_right_selector");
            VmCapFlagBase.setDrawableByTag(tv_rihgt, rightBackground, "tv_right");
            if (!TextUtils.isEmpty(rightButtonText)) {
                tv_rihgt.setText(rightButtonText);
            }
        }
        if (tv_rihgt != null) {
            tv_rihgt.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    clickListener.onClickRight(dialog);
                }
            });
        }
        // Returned unshown; the caller decides when to call show().
        return dialog;
    }

    @Deprecated
    public static Dialog createSimpleNoticeDialog(Context context, CharSequence content,
        boolean hideLeftButton, String leftButtonText, String rightButtonText,
        DialogClickListener clickListener) {
        // Delegates with centred text, no checkbox and no title.
        return createNoticeDialog(context, false, content, hideLeftButton, leftButtonText,
            rightButtonText, clickListener, false, null);
    }

    @Deprecated
    public static Dialog createNoticeDialogWithCheckbox(Context context, CharSequence title,
        boolean cancelable, boolean contentLeftGravity,
        CharSequence content, boolean hideLeftButton, String leftButtonText, String rightButtonText,
        DialogClickListener clickListener, boolean showCheckbox,
        CheckedCallback checkedCallback) {
        // Passes -1 for both buttons' background and text colour, meaning keep the layout's
        // styling, and a null checkbox label, which keeps the layout's label.
        return createStyledNoticeDialog(context, title, cancelable, contentLeftGravity, content, hideLeftButton,
            leftButtonText, -1, -1, rightButtonText, -1, -1, clickListener, showCheckbox, checkedCallback, null);
    }

    /**
     * 创建通用的dialog
     * @param messageLeftAligned 内容是否左对齐
     * @param message 内容
     * @param hideLeft 是否隐藏左边按钮
     * @param leftText 左边按钮文字
     * @param rightText 右边按钮文字
     * @param clickListener 按钮点击结果
     * @param showCheckbox 是否显示checkBox
     * @param checkedCallback checkbox选择的结果
     * @return dialog
     */
    public static Dialog createStyledNoticeDialog(Context context, CharSequence title,
                                                boolean cancelable, boolean messageLeftAligned,
                                                CharSequence message, boolean hideLeft, String leftText,
                                                int leftBackground, int leftTextColor, String rightText,
                                                int rightBackground, int rightTextColor,
                                                DialogClickListener clickListener,
                                                boolean showCheckbox, CheckedCallback checkedCallback,
                                                String checkboxText) {
        // Adds a null CancelCallback, so cancel behaviour follows the cancelable flag alone.
        return createFullNoticeDialog(context, title, cancelable, messageLeftAligned, message, hideLeft, leftText,
                leftBackground, leftTextColor, rightText, rightBackground, rightTextColor, clickListener, showCheckbox,
                checkedCallback, checkboxText, null);
    }

    /**
     * Follows the same steps as the name-based creator, but with compiled R ids, an explicit
     * Activity check, a null check on the window and optional button styling. A value of -1 for a
     * background or text colour keeps the layout's look. Returns null for a null or non-Activity
     * context, an empty message, a failed inflate or a finishing Activity.
     */
    public static Dialog createFullNoticeDialog(Context context, CharSequence title,
                                                boolean cancelable, boolean messageLeftAligned,
                                                CharSequence message, boolean hideLeft, String leftText,
                                                int leftBackground, int leftTextColor, String rightText, int rightBackground,
                                                int rightTextColor,
                                                DialogClickListener clickListener,
                                                boolean showCheckbox, CheckedCallback checkedCallback,
                                                String checkboxText, CancelCallback cancelCallback) {
        if (context == null) {
            Log.d("CustomNoticeDialogUtil", "getNoticeDialog context is null");
            return null;
        }
        // This check guarantees that the Activity cast further down succeeds.
        if (!(context instanceof Activity)) {
            Log.e("CustomNoticeDialogUtil", "getNoticeDialog: context not instanceof " +
                    "Activity = " + context);
            return null;
        }
        if (TextUtils.isEmpty(message)) {
            Log.d("CustomNoticeDialogUtil", "content is empty");
            return null;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent, so layout_ params declared on the root are not applied; the
        // dialog window sets its own size further down.
        View root = inflater.inflate(R.layout.dialog_custom_ly, null);
        if (root == null) {
            return null;
        }
        int styleId = R.style.pop_custom_dialog_theme;
        // pop_custom_dialog_theme styles the window. The Activity is checked for finishing only
        // after construction.
        final Dialog dialog = new Dialog(context, styleId);
        boolean finishing = ((Activity) context).isFinishing();
        if (finishing) {
            Log.d("CustomNoticeDialogUtil", "activity is finish");
            return null;
        }
        dialog.setContentView(root);
        // Looked up once and reused by both branches.
        LinearLayout checkboxLayout = root.findViewById(R.id.ll_checkbox);
        if (showCheckbox) {
            if (checkboxLayout != null) {
                checkboxLayout.setVisibility(View.VISIBLE);
                CheckBox checkBox = root.findViewById(R.id.cb_noToast);
                // Empty or null checkboxText keeps the layout's label.
                if (!TextUtils.isEmpty(checkboxText)) {
                    checkBox.setText(checkboxText);
                }
                checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (checkedCallback != null) {
                            checkedCallback.onChecked(isChecked);
                        }
                    }
                });
            }
        } else {
            if (checkboxLayout != null) {
                checkboxLayout.setVisibility(View.GONE);
            }
        }

        // The cancelable flag is applied first. Cancel behaviour is forced on, with outside touch,
        // when a cancel callback is given.
        dialog.setCancelable(cancelable);
        if(cancelCallback != null){
        	dialog.setCancelable(true);
        	dialog.setCanceledOnTouchOutside(true);
        	dialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelCallback.onCancel();
				}
			});
        }
        
        Window window = dialog.getWindow();
        // getWindow can return null; then sizing and background are skipped and the dialog keeps
        // its theme defaults.
        if(window != null){
        	window.setBackgroundDrawableResource(R.color.dialog_bg_color);
	        WindowManager.LayoutParams params = window.getAttributes();
	        params.width = WindowManager.LayoutParams.MATCH_PARENT;
	        adjustDialogWidth(context, params);
	        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        params.gravity = Gravity.CENTER;
	        window.setAttributes(params);
        }

        // tv_title must exist in the layout, since it is used without a null check. A null or
        // empty title keeps the layout text, so NoticeDialogBuilder's default empty title shows
        // whatever the layout declares.
        TextView vTitle = root.findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(title)) {
            vTitle.setText(title);
        }
        // The title's parent must be a RelativeLayout for this cast; -1 is RelativeLayout.TRUE.
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)vTitle.getLayoutParams();
        relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        vTitle.setLayoutParams(relativeLayoutParams);

        FrameLayout fl_content = root.findViewById(R.id.fl_content);
        if(fl_content != null) {
            if (!TextUtils.isEmpty(message)) {
                TextView contentTv = new TextView(context);
                contentTv.setText(message);
                // The colour is fixed to color_333333 here; unlike the name-based creator, this
                // path has no optional content colour.
                contentTv.setTextColor(context.getResources().getColor(R.color.color_333333));
                contentTv.setTextSize(16f);
                contentTv.setLineSpacing(15f, 1.0f);
                if (messageLeftAligned) {
                    contentTv.setGravity(Gravity.LEFT);
                } else {
                    contentTv.setGravity(Gravity.CENTER);
                }
                contentTv.setLayoutParams(
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                RelativeLayout relativeLayout = new RelativeLayout(context);
                relativeLayout.setLayoutParams(layoutParams);
                relativeLayout.addView(contentTv);
                if (fl_content.getChildCount() > 0) {
                    fl_content.removeAllViews();
                }
                // The content area ends up holding exactly one child: the wrapper around the
                // message.
                fl_content.addView(relativeLayout);
            }
        }

        // Each -1 sentinel skips its override. Any other value must be a resource id, not a packed
        // colour, because it goes through setBackgroundResource or getColor.
        TextView leftTextView = root.findViewById(R.id.tv_left);
        if(leftBackground != -1) {
            leftTextView.setBackgroundResource(leftBackground);
        }
        if(leftTextColor != -1) {
            leftTextView.setTextColor(context.getResources().getColor(leftTextColor));
        }
        if (hideLeft) {
            leftTextView.setVisibility(View.GONE);
        } else {
            leftTextView.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(leftText)) {
            leftTextView.setText(leftText);
        }
        // Set on every call, even when hideLeft made the button GONE; a hidden view receives no
        // taps.
        leftTextView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                clickListener.onClickLeft(dialog);
            }
        });

        // A caller-supplied background replaces the default selector; only with -1 is
        // dialog_bt_right_selector applied by tag.
        TextView rightTextView = root.findViewById(R.id.tv_right);
        if(rightBackground != -1) {
            rightTextView.setBackgroundResource(rightBackground);
        } else {
            Drawable rightBackgroundDrawable = FlavorUtil.getDrawableByName(context, "dialog_bt_right_selector");
            VmCapFlagBase.setDrawableByTag(rightTextView, rightBackgroundDrawable, "tv_right");
        }
        // Like the left button, the value is a colour resource id that is resolved through
        // getColor.
        if(rightTextColor != -1) {
            rightTextView.setTextColor(context.getResources().getColor(rightTextColor));
        }
        if (!TextUtils.isEmpty(rightText)) {
            rightTextView.setText(rightText);
        }
        if (rightTextView != null) {
            rightTextView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    clickListener.onClickRight(dialog);
                }
            });
        }
        // Returned unshown.
        return dialog;
    }

    /**
     * Places a caller-built view in the content area instead of a text message, replacing any
     * children already in fl_content. Returns null for a null context, a null view, a missing
     * layout or a finishing Activity. The view must not already have a parent, because
     * FrameLayout.addView then throws IllegalStateException.
     */
    @Deprecated
    public static Dialog createViewNoticeDialog(Context context, View view,
        boolean hideLeftButton, String leftButtonText, String rightButtonText, DialogClickListener clickListener) {
        if (context == null) {
            Log.d("CustomNoticeDialogUtil", "getNoticeDialog context is null");
            return null;
        }
        if (view == null) {
            Log.d("CustomNoticeDialogUtil", "view is null");
            return null;
        }
        View dialogLayout = DeviceViewHelper.getLayout(context, "dialog_custom_view_ly");
        if (dialogLayout == null) {
            return null;
        }
        int styleId = DeviceViewHelper.getStyleId(context, "pop_custom_dialog_theme");
        final Dialog dialog = new Dialog(context, styleId);
        boolean finishing = ((Activity) context).isFinishing();
        if (finishing) {
            Log.d("CustomNoticeDialogUtil", "activity is finish");
            return null;
        }
        dialog.setContentView(dialogLayout);

        // Window sizing matches the text creators: full width narrowed by adjustDialogWidth,
        // wrapped height, centred.
        Window window = dialog.getWindow();
        int id = context.getResources().getIdentifier("dialog_bg_color", "color", context.getPackageName());
        window.setBackgroundDrawableResource(id);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        adjustDialogWidth(context, params);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        // Resolved by name; a 0 id leaves the caller's view unplaced, and the content area keeps
        // the layout's own children.
        int idfl_content = DeviceViewHelper.getIdByName(context, "fl_content");
        if (idfl_content != 0) {
            FrameLayout fl_content = dialogLayout.findViewById(idfl_content);
            if (fl_content != null) {
                if (fl_content.getChildCount() > 0) {
                    fl_content.removeAllViews();
                }
                fl_content.addView(view);
            }
        }

        // The same left-button handling as the name-based text creator: the view must exist once
        // its id resolves, and empty text keeps the layout label.
        TextView tv_left = null;
        int idleft = DeviceViewHelper.getIdByName(context, "tv_left");
        if (idleft != 0){
            tv_left = dialogLayout.findViewById(idleft);
            if (hideLeftButton) {
                tv_left.setVisibility(View.GONE);
            } else {
                tv_left.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(leftButtonText)) {
                tv_left.setText(leftButtonText);
            }
        }
        if(tv_left != null){
             tv_left.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    clickListener.onClickLeft(dialog);
                }
            });
        }

        // Unlike the text creators, the right button gets no selector drawable here.
        TextView tv_rihgt = null;
        int idright = DeviceViewHelper.getIdByName(context, "tv_right");
        if (idright != 0) {
            tv_rihgt = dialogLayout.findViewById(idright);
            if (!TextUtils.isEmpty(rightButtonText)) {
                tv_rihgt.setText(rightButtonText);
            }
        }
        if (tv_rihgt != null) {
            tv_rihgt.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    clickListener.onClickRight(dialog);
                }
            });
        }
        return dialog;
    }

    /**
     * Narrows param.width to ScreenChangeHelper.getFitWidth when width divided by height is below
     * 1.3; otherwise the caller's width, usually MATCH_PARENT, stays. Example: 1080 by 2340 gives
     * about 0.46, so the fit width is used; 2340 by 1080 gives about 2.17, so full width remains.
     */
    public static void adjustDialogWidth(Context context, WindowManager.LayoutParams param) {
        int screenHeight = DeviceViewHelper.getScreenHeight(context);
        int screeWidth = DeviceViewHelper.getScreenWidth(context);
        final double ratio = 1.3f;
        // Floating-point division: a zero height gives Infinity or NaN, neither of which is below
        // the ratio, so the width is left unchanged.
        double screenRatio = screeWidth * 1.0 / screenHeight;
        if (screenRatio < ratio) {
            int fitWidth = ScreenChangeHelper.getFitWidth(context);
            param.width = fitWidth;
        }
    }

    /**
     * Fills a fake-device notice layout with title and body strings. It appends a download-size
     * line when the stored extra app is not installed and its stored size is positive, and saves
     * the checkbox state per app.
     */
    @Deprecated
    public static void setupFakeDeviceView(Context context, ViewGroup dialogLayout, final GaltenorAppInfo info) {
        String contentString = DeviceViewHelper.getStringByName(context, "enable_fake_device_title");
        String updateContent = DeviceViewHelper.getStringByName(context, "enable_fake_device");
        String excp = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
        // A stored size that is not a number makes Float.valueOf throw NumberFormatException; a
        // missing size defaults to "0", which skips the size line.
        float appSize = Float.valueOf(PrefsHelper.getString(context, "ext_app_info", "size", "0"));
        boolean result = AppUtils.isAppInstalled(context, excp);
        if (!result && appSize > 0) {
            float mSize;
            // Sizes below 102.4 display as 0.1, and larger ones are divided by 1024 * 1024.
            // Example: 5242880 becomes 5.0.
            if (appSize < 102.4F) {
                mSize = 1 * 0.1F;
            } else {
                mSize = appSize / (1024 * 1024);
            }
            String string = DeviceViewHelper.getStringByName(context, "enable_fake_device_download");
            // The download string is a format pattern that receives the single float size.
            updateContent = updateContent + String.format(string, mSize);
        }

        fillUpdateContent(context, dialogLayout, contentString, updateContent, new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d("CustomNoticeDialogUtil", "isChecked =" + isChecked);
                // The key combines package and uid; for example, package a.b with uid 3 gives
                // a.b_3_hint, stored under about_fake_device.
                PrefsHelper.putBoolean(context, "about_fake_device", info.getAppPackageName() + "_" + info.getUid() + "_hint", isChecked);
            }
        });
    }

    /**
     * Sets the title and body text of an update-style layout, forces the checkbox row visible,
     * gives the checkbox the checkbox_add drawable and attaches the supplied listener. Each view
     * is resolved by name and skipped when its id is 0.
     */
    @Deprecated
    public static void fillUpdateContent(Context context, ViewGroup dialogLayout, String vContentString, String updateContent,
        OnCheckedChangeListener onCheckedChangeListener) {
        Log.d("CustomNoticeDialogUtil", "setContentViewMulti: ");
        //网络类型
        ConnectivityManager connectionStatus =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectionStatus != null) {
            connectionStatus.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        int idup_updateTitle = DeviceViewHelper.getIdByName(context, "tv_updateTitle");
        if (idup_updateTitle != 0) {
            // Once the id resolves, the view is used without a null check, so dialogLayout must
            // contain it.
            TextView tv_updateContent = dialogLayout.findViewById(idup_updateTitle);
            tv_updateContent.setText(vContentString);
        }

        int idtv_updateContent = DeviceViewHelper.getIdByName(context, "tv_updateContent");
        //内容
        if (idtv_updateContent != 0) {
            TextView tv_updateContent = dialogLayout.findViewById(idtv_updateContent);
            tv_updateContent.setText(updateContent);
        }

        int looll_checkbox = DeviceViewHelper.getIdByName(context, "ll_checkbox");
        //提示
        if (looll_checkbox != 0) {
            LinearLayout ll_checkbox = dialogLayout.findViewById(looll_checkbox);
            if (ll_checkbox != null) {
                ll_checkbox.setVisibility(View.VISIBLE);
                int ocb_noToast = DeviceViewHelper.getIdByName(context, "cb_noToast");
                if (ocb_noToast != 0) {
                    CheckBox cb_noToast = dialogLayout.findViewById(ocb_noToast);
                    int identifier = context.getResources()
                        .getIdentifier("checkbox_add", "drawable", context.getPackageName());
                    // If checkbox_add is missing, getIdentifier returns 0, and
                    // setButtonDrawable(0) clears the button drawable instead of throwing.
                    cb_noToast.setButtonDrawable(identifier);
                    cb_noToast.setOnCheckedChangeListener(onCheckedChangeListener);
                }
            }

        }
    }

    /**
     * Populates the multi-update layout: a fixed title, a body chosen by install state and
     * safeMulti, an optional size line, an optional tips link, and it hides the checkbox row and
     * the version code. An option of 1 is the only value that can show the size line.
     */
    public static void fillMultiUpdateView(Context context, float size,
        ViewGroup dialogLayout, int option, boolean safeMulti, GaltenorAppInfo info) {
        PrefsHelper.getString(context, "ext_app_info", "vname", "");
        PrefsHelper.getString(context, "ext_app_info", "vcode", "");
        //网络类型
        ConnectivityManager connectionStatus =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectionStatus.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        int idup_updateTitle = R.id.tv_updateTitle;
        // Title and content views come from compiled ids and are used without null checks, so the
        // layout must contain them.
        TextView tv_updateTitle = dialogLayout.findViewById(idup_updateTitle);
        tv_updateTitle.setText(R.string.version_update_title_multi);

        int idtv_updateContent = R.id.tv_updateContent;
        //内容
        TextView tv_updateContent = dialogLayout.findViewById(idtv_updateContent);
        // Priority: safeMulti overrides everything; otherwise multi_new_version2 is used when the
        // stored package is installed, and multi_new_version when it is not.
        int n = R.string.multi_new_version;
        String pkName = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
        if(!TextUtils.isEmpty(pkName) && AppUtils.isAppInstalled(context,pkName))
        	n = R.string.multi_new_version2;
        if (safeMulti) {
            n = R.string.multi_safe_message;
        }
        // The chosen body text and more_user_use_multi are joined before colouring, so the span
        // offsets start at the end of the body text.
        String updateText = context.getString(n);
        String moreUse = context.getString(R.string.more_user_use_multi);
        String fullUpdateText = updateText + moreUse;

        SpannableString spannableString = new SpannableString(fullUpdateText);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#4e7eea"));
        // Colours the first five characters of the appended text. Example: a 20-character
        // updateText gives a span from index 20 to 25. The appended string must be at least five
        // characters long, or setSpan throws IndexOutOfBoundsException.
        spannableString.setSpan(foregroundColorSpan, updateText.length(),
                updateText.length() + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_updateContent.setText(spannableString);

        //文件大小
        int idmulti_apk = R.id.tv_multi_apk;
        TextView multi_apk = dialogLayout.findViewById(idmulti_apk);
        // The size line is shown only when the stored package is not installed, option is 1 and
        // size is positive; otherwise it is GONE.
        if ((!TextUtils.isEmpty(pkName) && AppUtils.isAppInstalled(context, pkName)) ||
            option != 1 || size <= 0) {
            multi_apk.setVisibility(View.GONE);
        } else {
            multi_apk.setVisibility(View.VISIBLE);
            StringBuilder apkBuilder = new StringBuilder();
            float v;
            // The same conversion as setupFakeDeviceView: values below 102.4 display as 0.1, and
            // others are divided by 1024 * 1024.
            if (size < 102.4) {
                v = 1 * 0.1f;
            } else {
                v = (size / (1024.0f * 1024.0f));
            }
            String versionSize = context.getResources()
                .getString(R.string.new_version_size2);
            apkBuilder.append(String.format(versionSize, (v)));
            multi_apk.setText(apkBuilder);
        }

        //更多请添加
        int multi_tips = R.id.tv_multi_tips;
        // Optional in the layout; all tip handling is skipped when the view is absent.
        TextView multi_tips_tv = dialogLayout.findViewById(multi_tips);
        if (multi_tips_tv != null) {
            //非更新
            if (option == 3 || (size <= 0 ) || (multi_apk != null && multi_apk.getVisibility() == View.GONE)) {
                RelativeLayout.LayoutParams relativeLayoutParams =
                    (RelativeLayout.LayoutParams) multi_tips_tv.getLayoutParams();
                relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, multi_tips);
                multi_tips_tv.setGravity(Gravity.CENTER);
                multi_tips_tv.setLayoutParams(relativeLayoutParams);
            }

            // Tapping the tips text calls AppUtils.openWebDownloadLink with the context.
            multi_tips_tv.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    AppUtils.openWebDownloadLink(context);
                }
            });
            //处理微信伪机特殊字眼
            if (info != null && info.getAppPackageName().equals("com.tencent.mm")) {
                multi_tips_tv.setVisibility(View.VISIBLE);
            } else {
                multi_tips_tv.setVisibility(View.GONE);
            }
            if (safeMulti) {
                multi_tips_tv.setVisibility(View.GONE);
            }
        }

        // The checkbox row is always hidden in this layout, so no choice can be recorded.
        LinearLayout checkboxlL = dialogLayout.findViewById(R.id.ll_checkbox);
        //提示
        if (checkboxlL != null) {
            checkboxlL.setVisibility(View.GONE);
        }

        //版本号
        int iduvcode = R.id.tv_updateVersionCode;
        // tv_updateVersionCode must exist in the layout; it is always hidden.
        TextView updateVersonCode = dialogLayout.findViewById(iduvcode);
        updateVersonCode.setVisibility(View.GONE);
    }

    /**
     * Builds and shows the notice for exceeding the stored instance count. The message depends on
     * install versus pay, on payment support and on VIP status, and the filled layout is handed to
     * createViewNoticeDialog. Returns the dialog, or null if creation failed.
     */
    @Deprecated
    public static Dialog showExceedMultiCountDialog(final Context context, final String pkg,
        final boolean isInstall, DialogClickListener clickListener) {
        ViewGroup dialogLayout = (ViewGroup) DeviceViewHelper.getLayout(context, "dialog_must_update_ly");
        // The flag is written as soon as the method runs, even if the dialog is never shown.
        PrefsHelper.putBoolean(context, "ext_pay_app_info", "show_pay_multi", true);
        String dialogTitle = DeviceViewHelper.getStringByName(context, "hint");
        // Defaults to 10 when no count is stored.
        int multiCount = PrefsHelper.getInt(context, "ext_app_info", "cnt", 10);
        String appName = DeviceViewHelper.getStringByName(context, "add_wechat");
        if (VersionManager.getInstance().isFakeDeviceApp(context, pkg)) {
            appName = DeviceViewHelper.getStringByName(context, "add_paipai");
        }

        String pay = DeviceViewHelper.getStringByName(context, "pay");
        String buy = pay;
        // The verb given to the format is the install string in the install case and the pay
        // string otherwise.
        if (isInstall) {
            buy = DeviceViewHelper.getStringByName(context, "install");
        }

        String string = DeviceViewHelper.getStringByName(context, "multi_space_exceed_to_install");
        // The pattern takes the count, the app name twice and the verb, in that order.
        String dialogContent =
            String.format(string, multiCount, appName, appName, buy);
        // In the pay case the add_common text is appended after the formatted message.
        if (!isInstall) {
            appName = DeviceViewHelper.getStringByName(context, "add_common");
            dialogContent += appName;
        }

        // When payment is supported and the user is not a VIP, the trial text replaces the message
        // built above, including any suffix, and add_common is appended again.
        if (PayUtil.isSupported(context) && !VipManager.checkVip(context, false)) {
            //开通会员
            string = DeviceViewHelper.getStringByName(context, "multi_space_exceed_to_trial");
            dialogContent =
                    String.format(string, multiCount);
            appName = DeviceViewHelper.getStringByName(context, "add_common");
            dialogContent += appName;
        } else {
            if (!isInstall) {
                if(TextUtils.equals("com.tencent.mm", pkg)) {
                    // Reached only when payment is unsupported or the user is a VIP. Events are
                    // reported for two specific packages, and only in the pay case.
                    StatisticsManager2.getInstance().newEvent()
                            .setEventName("微信触发防封号引擎购买弹窗")
                            .setDelay(54000)
                            .setType(1)
                            .build().report(context);
                }
                if(TextUtils.equals("com.ifreetalk.ftalk", pkg)) {
                    StatisticsManager2.getInstance().newEvent()
                            .setEventName("派派触发防封号引擎购买弹窗")
                            .setDelay(54000)
                            .setType(4)
                            .build().report(context);
                }
            }
        }

        // The checkbox listener is attached here, before the layout is placed inside the dialog.
        fillUpdateContent(context, dialogLayout, dialogTitle, dialogContent,
            new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    Log.d("CustomNoticeDialogUtil", "isChecked =" + isChecked);
                    if (isChecked) {
                        // exceed_checked is only ever set to true here; unchecking does not clear
                        // it.
                        PrefsHelper.putBoolean(context, "ext_app_info", "exceed_checked", true);
                    }
                    //传入类型是否选中跳过
                    if (PayUtil.isSupported(context)) {
                        // PayUtil.isSupported is evaluated at each toggle, not when the dialog was
                        // built.
                        PrefsHelper.putBoolean(context, "ext_app_info", "trial_exceed_not_remind", isChecked);
                    }
                    // Keeps one not-remind flag per package, with separate keys for install and
                    // pay; for example pkg a.b gives a.b_exceed_install_not_remind or
                    // a.b_exceed_not_remind.
                    if (isInstall) {
                        PrefsHelper.putBoolean(context, "ext_app_info", pkg + "_exceed_install_not_remind", isChecked);
                    } else {
                        PrefsHelper.putBoolean(context, "ext_app_info", pkg + "_exceed_not_remind", isChecked);
                    }
                }
            });
        // The variable holds a string resource name: first the right button's label, then it is
        // reused for the left one, wont.
        String yes = isInstall?"install_now":"pay_now";
        String yes_check = DeviceViewHelper.getStringByName(context, yes);
        yes = "wont";
        String no_check = DeviceViewHelper.getStringByName(context, yes);
        Log.d("CustomNoticeDialogUtil", "yes_check =" + yes_check);
		// The left button shows the wont text and the right shows install_now or pay_now; the
		// filled layout becomes the dialog's content.
		Dialog dialog = createViewNoticeDialog(context, dialogLayout, false, no_check, yes_check,
				clickListener);
        Log.d("CustomNoticeDialogUtil", "showDialogExceedMultiCount: noticeDialog=" + dialog);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Shown only while the context is an unfinished Activity. Outside touches do not cancel
        // it, while back press still can under the Dialog default of cancelable.
        if(dialog != null && context instanceof Activity){
            boolean isF = ((Activity)context).isFinishing();
            if(!isF) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }

        return dialog;
    }
    
    /**
     * Shows a renewal notice for an expired item identified by the package's engine index.
     * NoticeDialogBuilder.show only creates the dialog; the explicit show() further down displays
     * it.
     */
    @Deprecated
    public static Dialog showOverdueDialog(final Context context, final String pkg, DialogClickListener clickListener) {
        Log.d("CustomNoticeDialogUtil", "showNoticeDialog = " + pkg);
        // The engine index plus one: a returned -1 becomes 0 and is shown as x, while a returned 2
        // shows 3.
        int index = AppUtils.getEngineIndexOfPkg(context, pkg) + 1;

        String string = DeviceViewHelper.getStringByName(context, "multi_space_overdue");
        String dialogContent = String.format(string, index == 0 ? "x" : index);
        int multiCount = PrefsHelper.getInt(context, "ext_app_info", "cnt", 10);
        // Non-VIP users with payment support get the trial text instead; in all other cases a
        // statistics event is reported.
        if (PayUtil.isSupported(context) && !VipManager.checkVip(context, false)) {
            //开通会员
            string = DeviceViewHelper.getStringByName(context, "multi_space_exceed_to_trial");
            dialogContent =
                    String.format(string, multiCount);
        } else {
            StatisticsManager2.getInstance().newEvent()
                    .setEventName("启动应用,会员过期提醒弹窗")
                    .setDelay(54000)
                    .setType(10)
                    .build().report(context);
        }

        String cancel = DeviceViewHelper.getStringByName(context, "wont");
        String check = DeviceViewHelper.getStringByName(context, "renew_now");
        // Builder defaults leave the dialog cancelable and without a checkbox; the message must be
        // non-empty, or the builder returns null.
        Dialog dialog = new NoticeDialogBuilder().setTitle(DeviceViewHelper.getStringByName(context, "hint"))
            .setMessage(dialogContent)
            .setHideLeft(false)
            .setLeftText(cancel)
            .setRightText(check)
            .setMessageLeftAligned(true)
            .setClickListener(clickListener)
            .show(context);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (dialog != null && context instanceof Activity) {
            boolean isF = ((Activity) context).isFinishing();
            if (!isF) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
        return dialog;
    }

    /**
     * Works like showOverdueDialog, but with the overdue_to_add message, an add_common suffix in
     * the trial case and a checkbox whose state is saved per pkgKey.
     */
    @Deprecated
    public static Dialog showOverdueAddDialog(final Context context, String pkgKey, final String pkg, DialogClickListener clickListener) {
        int index = AppUtils.getEngineIndexOfPkg(context, pkg) + 1;

        String string = DeviceViewHelper.getStringByName(context, "multi_space_overdue_to_add");
        String dialogContent = String.format(string, index == 0 ? "x" : index);
        int multiCount = PrefsHelper.getInt(context, "ext_app_info", "cnt", 10);

        if (PayUtil.isSupported(context) && !VipManager.checkVip(context, false)) {
            //开通会员
            string = DeviceViewHelper.getStringByName(context, "multi_space_exceed_to_trial");
            dialogContent =
                    String.format(string, multiCount);
            // Only the trial message gets this suffix; the overdue message is used as formatted.
            String appName = DeviceViewHelper.getStringByName(context, "add_common");
            dialogContent += appName;
        } else {
            StatisticsManager2.getInstance().newEvent()
                    .setEventName("添加应用,会员过期提醒弹窗")
                    .setDelay(54000)
                    .setType(10)
                    .build().report(context);
        }

        String cancel = DeviceViewHelper.getStringByName(context, "wont");
        String check = DeviceViewHelper.getStringByName(context, "renew_now");
        Dialog dialog = new NoticeDialogBuilder().setTitle(DeviceViewHelper.getStringByName(context, "hint"))
            .setMessage(dialogContent)
            .setHideLeft(false)
            .setLeftText(cancel)
            .setRightText(check)
            .setMessageLeftAligned(true)
            .setClickListener(clickListener)
            .setShowCheckbox(true)
            .setCheckedCallback(new CheckedCallback() {
                @Override
                public void onChecked(boolean isChecked) {
                    // Stored on every toggle. Example: pkgKey a.b gives
                    // a.b_multi_overdue_not_remind.
                    PrefsHelper.putBoolean(context, "ext_app_info", pkgKey + "_multi_overdue_not_remind", isChecked);
                }
            })
            .show(context);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (dialog != null && context instanceof Activity) {
            boolean isF = ((Activity) context).isFinishing();
            if (!isF) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }

        return dialog;
    }

    /**
     * Collects options for createFullNoticeDialog; show, create and build all just call it and
     * return the dialog without displaying it. The defaults are cancelable, a centred message,
     * both buttons visible and no checkbox. The message starts empty, so one must be set or the
     * result is null; many setters are aliases of one another.
     */
    public static class NoticeDialogBuilder {
        CharSequence title = "";
        boolean cancelable = true;
        boolean messageLeftAligned = false;
        CharSequence message = "";
        boolean hideLeft = false;
        String leftText = "";
        /**
         * No setter changes the left background or left text colour, so both stay -1 and the
         * layout's styling is kept.
         */
        int leftBackground = -1;
        int leftTextColor = -1;
        String rightText = "";
        /**
         * -1 keeps the default selector; any other value is passed to setBackgroundResource.
         */
        int rightBackground = -1;
        int rightTextColor = -1;
        DialogClickListener clickListener = null;
        boolean showCheckbox = false;
        CheckedCallback checkedCallback = null;
        CancelCallback cancelCallback = null;
        /**
         * Empty keeps the layout's checkbox label.
         */
        String checkboxText = "";

        public NoticeDialogBuilder setCheckboxText(String checkboxText) {
            this.checkboxText = checkboxText;
            return this;
        }

        public NoticeDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public NoticeDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public NoticeDialogBuilder setMessageLeftAligned(boolean messageLeftAligned) {
            this.messageLeftAligned = messageLeftAligned;
            return this;
        }

        public NoticeDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public NoticeDialogBuilder setHideLeft(boolean hideLeft) {
            this.hideLeft = hideLeft;
            return this;
        }

        public NoticeDialogBuilder setLeftText(String leftText) {
            this.leftText = leftText;
            return this;
        }

        public NoticeDialogBuilder setRightText(String rightText) {
            this.rightText = rightText;
            return this;
        }

        public NoticeDialogBuilder setRightBackground(int rightBackground) {
            this.rightBackground = rightBackground;
            return this;
        }

        public NoticeDialogBuilder setRightTextColor(int rightTextColor) {
            this.rightTextColor = rightTextColor;
            return this;
        }

        public NoticeDialogBuilder setClickListener(DialogClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public NoticeDialogBuilder setShowCheckbox(boolean showCheckbox) {
            this.showCheckbox = showCheckbox;
            return this;
        }

        public NoticeDialogBuilder setCheckedCallback(CheckedCallback checkedCallback) {
            this.checkedCallback = checkedCallback;
            return this;
        }

        public NoticeDialogBuilder setCancelCallback(CancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }

        /**
         * Despite the name, this only builds the dialog; the caller must call show() on the
         * returned dialog.
         */
        public Dialog show(Context context) {
            return NoticeDialogUtil.createFullNoticeDialog(context, title, cancelable, messageLeftAligned, message,
                    hideLeft, leftText, leftBackground, leftTextColor, rightText, rightBackground, rightTextColor, clickListener,
                    showCheckbox, checkedCallback, checkboxText, cancelCallback);
        }

        public Dialog create(Context context) {
            return show(context);
        }

        public Dialog build(Context context) {
            return show(context);
        }

        public NoticeDialogBuilder setContent(CharSequence message) {
            return setMessage(message);
        }

        /** With noTitle the dialog shows no title. */
        public NoticeDialogBuilder setNoTitle(boolean noTitle) {
            if (noTitle) {
                this.title = null;
            }
            return this;
        }

        public NoticeDialogBuilder setEnableBack(boolean enableBack) {
            // Back-press behaviour and cancelable share one flag.
            return setCancelable(enableBack);
        }

        public NoticeDialogBuilder setCanceledOnTouchOutside(boolean cancelable) {
            // Stores into the same cancelable flag; no separate outside-touch setting is kept.
            return setCancelable(cancelable);
        }

        public NoticeDialogBuilder setSingleButton(boolean singleButton) {
            // true hides the left button, leaving only the right one.
            return setHideLeft(singleButton);
        }

        /** Without buttons, neither the left nor the right button is shown. */
        public NoticeDialogBuilder setShowButtons(boolean showButtons) {
            if (!showButtons) {
                this.hideLeft = true;
                this.rightText = "";
            }
            return this;
        }

        public NoticeDialogBuilder setLeftButtonText(String leftText) {
            return setLeftText(leftText);
        }

        public NoticeDialogBuilder setRightButtonText(String rightText) {
            return setRightText(rightText);
        }

        /**
         * The single-button aliases all address the right button: its text, background and text
         * colour.
         */
        public NoticeDialogBuilder setButtonText(String rightText) {
            return setRightText(rightText);
        }

        public NoticeDialogBuilder setButtonBackground(int rightBackground) {
            return setRightBackground(rightBackground);
        }

        /**
         * Applies to the right button's text colour only; the value is a colour resource id.
         */
        public NoticeDialogBuilder setTextColor(int textColor) {
            return setRightTextColor(textColor);
        }

        public NoticeDialogBuilder setShowCheckBox(boolean showCheckbox) {
            return setShowCheckbox(showCheckbox);
        }

        public NoticeDialogBuilder setCheckText(String checkboxText) {
            return setCheckboxText(checkboxText);
        }

        public NoticeDialogBuilder setCheckBoxText(String checkboxText) {
            return setCheckboxText(checkboxText);
        }

        public NoticeDialogBuilder setOnCheckedListener(CheckedCallback checkedCallback) {
            return setCheckedCallback(checkedCallback);
        }
    }

    /**
     * Creates a full-screen dialog from a layout resource with the dialogWindowAnim animation. It
     * makes no null or finishing checks and returns the dialog unshown.
     */
    public static Dialog createLayoutDialog(Context context, int newLayout){
        int styleId = R.style.pop_custom_dialog_theme;
        final Dialog dialog = new Dialog(context, styleId);
        // setContentView(int) inflates the layout resource into the dialog's window.
        dialog.setContentView(newLayout);
        Window window = dialog.getWindow();
        if(window != null){
            window.setBackgroundDrawableResource(R.color.dialog_bg_color);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setWindowAnimations(R.style.dialogWindowAnim);
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }

        return dialog;
    }

    /**
     * Alias of adjustDialogWidth.
     */
    public static void adaptWidth(Context context, WindowManager.LayoutParams param) {
        adjustDialogWidth(context, param);
    }

    /**
     * Alias of adjustDialogWidth.
     */
    public static void adjustWidth(Context context, WindowManager.LayoutParams param) {
        adjustDialogWidth(context, param);
    }

    /**
     * Alias of createSimpleNoticeDialog, with centred text and no checkbox.
     */
    public static Dialog createDialog(Context context, CharSequence content, boolean hideLeftButton,
        String leftButtonText, String rightButtonText, DialogClickListener clickListener) {
        return createSimpleNoticeDialog(context, content, hideLeftButton, leftButtonText, rightButtonText, clickListener);
    }

    /**
     * Delegates to setupFakeDeviceView; the layout must contain the update views it looks up by
     * name.
     */
    public static void fillMustUpdateView(Context context, ViewGroup dialogLayout, GaltenorAppInfo info) {
        setupFakeDeviceView(context, dialogLayout, info);
    }

    /**
     * Alias of fillMultiUpdateView with the same arguments.
     */
    public static void fillMultiView(Context context, float size, ViewGroup dialogLayout, int option,
        boolean safeMulti, GaltenorAppInfo info) {
        fillMultiUpdateView(context, size, dialogLayout, option, safeMulti, info);
    }
}
