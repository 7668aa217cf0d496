/*
 * Acts as the body of a shortcut dialog, where the user picks one icon (the original app icon, one
 * of eight built-in icons, or a custom image) and edits the shortcut name. The child views are
 * looked up once, on the first draw or the first showCheckItem call. Each clickable child gets an
 * integer tag from 1 to 13, and onClick switches on that tag. The current choice is held only as
 * which "checked" marker is VISIBLE, and getIconPath and getCheckItemImgName read that back. A
 * picked custom image waits in fields until getIconPath saves it, writes its path into the
 * GaltenorAppInfo given by setGaltenorInfo, and clears both fields.
 */
package com.galtenor.kxqp.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.ToastUtil;

/**
 * 快捷方式弹窗上的相对布局，所有子元素点击事件由这个类管理
 */

public class RelativeLayoutForDialog extends RelativeLayout implements View.OnClickListener {

    /**
     * Name field for the shortcut; when it is empty after a click, it gets the selected item's
     * label as its hint.
     */
    private EditText nameEdit;
    private ImageView clearIcon;
    private RelativeLayout originalAppLayout, calcLayout, recorderLayout, mailLayout, calendarLayout, voiceLayout
            , mailListLayout, mapLayout, cameraLayout, addImgLayout;
    /**
     * Selection markers. onClick, showCheckItem and resetImage all hide every marker before
     * showing at most one, so at most one is VISIBLE and it marks the current choice.
     */
    private TextView originalAppChecked, calcChecked, recorderChecked, mailChecked, calendarChecked, voiceChecked
            , mailListChecked, mapChecked, cameraChecked, addChecked;
    private ImageView addImg;
    private RelativeLayout allView;
    private View leftView;
    private String packageName;

    /**
     * Guards initViews: dispatchDraw calls it on every frame, but the lookups and listener wiring
     * must run only once.
     */
    private boolean initialized = false;
    /**
     * Dialog closed by dismissDialog; it is set to null after dismissal, so later calls do
     * nothing.
     */
    private Dialog dialog;
    private Context context;

    /**
     * Storage directory chosen when a custom image arrives; the saved icon path is this value
     * joined directly to iconFileName.
     */
    private String iconDir;
    /**
     * Built as package name + "_" + uid when the custom icon is saved, and reset to null whenever
     * a new image is picked.
     */
    private String iconFileName;
    /**
     * Custom image picked but not yet saved; set to null once getCheckItemImgPath has written it
     * out.
     */
    private Bitmap bitmap;

    /**
     * App the shortcut is for. Choosing the original app needs it for the label, and saving a
     * custom icon writes the path into it and then drops the reference.
     */
    private GaltenorAppInfo appInfo;

    public RelativeLayoutForDialog(Context context) {
        this(context, null);
    }

    public RelativeLayoutForDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelativeLayoutForDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        packageName = context.getPackageName();
        Log.d("RelativeLayoutForDialog", "RelativeLayoutForDialog: ");
    }

    /**
     * Only the dialog passed here is closed by the back view (tag 13) or by dismissDialog.
     */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Runs after the children have drawn, so every child found by findViewById already exists;
        // after the first pass the initialized flag makes this a no-op.
        initViews();
    }

    /**
     * 初始化控件和监听
     */
    private void initViews() {
        Log.d("RelativeLayoutForDialog", "initID: " + initialized);
        if (!initialized) {
            // Set before the lookups, so an early call from showCheckItem and a later draw do not
            // wire listeners twice.
            initialized = true;
            nameEdit = (EditText) findViewById(R.id.et_pop_name_edit);
            // Tags are Integers that onClick turns back into ints through toString; 3 to 12 match
            // the type values of showCheckItem.
            nameEdit.setTag(1);
            nameEdit.setOnClickListener(this);
            clearIcon = (ImageView) findViewById(R.id.iv_clear_content);
            clearIcon.setTag(2);
            clearIcon.setOnClickListener(this);
            originalAppLayout = (RelativeLayout) findViewById(R.id.rl_orignal_app);
            originalAppLayout.setTag(3);
            originalAppLayout.setOnClickListener(this);
            originalAppChecked = (TextView) findViewById(R.id.tv_orignal_app_checked);
            // Markers start hidden, so nothing is selected until a click or showCheckItem.
            originalAppChecked.setVisibility(GONE);
            calcLayout = (RelativeLayout) findViewById(R.id.rl_calc);
            calcLayout.setTag(4);
            calcLayout.setOnClickListener(this);
            calcChecked = (TextView) findViewById(R.id.tv_calc_checked);
            calcChecked.setVisibility(GONE);
            recorderLayout = (RelativeLayout) findViewById(R.id.rl_recoder);
            recorderLayout.setTag(5);
            recorderLayout.setOnClickListener(this);
            recorderChecked = (TextView) findViewById(R.id.tv_recoder_checked);
            recorderChecked.setVisibility(GONE);
            mailLayout = (RelativeLayout) findViewById(R.id.rl_email);
            mailLayout.setTag(6);
            mailLayout.setOnClickListener(this);
            mailChecked = (TextView) findViewById(R.id.tv_mail_checked);
            mailChecked.setVisibility(GONE);
            calendarLayout = (RelativeLayout) findViewById(R.id.rl_calendar);
            calendarLayout.setTag(7);
            calendarLayout.setOnClickListener(this);
            calendarChecked = (TextView) findViewById(R.id.tv_calendar_checked);
            calendarChecked.setVisibility(GONE);
            voiceLayout = (RelativeLayout) findViewById(R.id.rl_voice);
            voiceLayout.setTag(8);
            voiceLayout.setOnClickListener(this);
            voiceChecked = (TextView) findViewById(R.id.tv_voice_checked);
            voiceChecked.setVisibility(GONE);
            mailListLayout = (RelativeLayout) findViewById(R.id.rl_mail_list);
            mailListLayout.setTag(9);
            mailListLayout.setOnClickListener(this);
            mailListChecked = (TextView) findViewById(R.id.tv_mail_list_checked);
            mailListChecked.setVisibility(GONE);
            mapLayout = (RelativeLayout) findViewById(R.id.rl_map);
            mapLayout.setTag(10);
            mapLayout.setOnClickListener(this);
            mapChecked = (TextView) findViewById(R.id.tv_map_checked);
            mapChecked.setVisibility(GONE);
            cameraLayout = (RelativeLayout) findViewById(R.id.rl_camrea);
            cameraLayout.setTag(11);
            cameraLayout.setOnClickListener(this);
            cameraChecked = (TextView) findViewById(R.id.tv_camera_checked);
            cameraChecked.setVisibility(GONE);
            addImgLayout = (RelativeLayout) findViewById(R.id.rl_add_img);
            addImgLayout.setTag(12);
            addImgLayout.setOnClickListener(this);
            addImg = (ImageView) findViewById(R.id.iv_add_img);
            addChecked = (TextView) findViewById(R.id.tv_add_checked);
            addChecked.setVisibility(GONE);
            allView = (RelativeLayout) findViewById(R.id.all_view_relative);
            leftView = findViewById(R.id.tv_left);
            leftView.setTag(13);
            leftView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tag set in initViews. Tag 1 (the name field) does nothing here but
        // still reaches the hint refresh below. For example, tapping tag 4 hides every marker and
        // shows calcChecked.
        switch (Integer.valueOf(v.getTag().toString())) {
            case 1:
                break;
            case 2:
                if (nameEdit != null) {
                    nameEdit.setText("");
                }
                break;
            case 3:
                // Hiding every marker first keeps the selection to a single item.
                hideAllChecks();
                originalAppChecked.setVisibility(VISIBLE);
                break;
            case 4:
                hideAllChecks();
                calcChecked.setVisibility(VISIBLE);
                break;
            case 5:
                hideAllChecks();
                recorderChecked.setVisibility(VISIBLE);
                break;
            case 6:
                hideAllChecks();
                mailChecked.setVisibility(VISIBLE);
                break;
            case 7:
                hideAllChecks();
                calendarChecked.setVisibility(VISIBLE);
                break;
            case 8:
                hideAllChecks();
                voiceChecked.setVisibility(VISIBLE);
                break;
            case 9:
                hideAllChecks();
                mailListChecked.setVisibility(VISIBLE);
                break;
            case 10:
                hideAllChecks();
                mapChecked.setVisibility(VISIBLE);
                break;
            case 11:
                hideAllChecks();
                cameraChecked.setVisibility(VISIBLE);
                break;
            case 12:
                // Closes the soft keyboard before the image picker opens.
                hideKeyboard(v);
                // Casts context to Activity, so this layout must be inflated with an Activity
                // context.
                CustomImageUtil.getInstance().openImageShow((Activity) context, new CustomImageUtil.ResultCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        //success
                        Log.d("RelativeLayoutForDialog", "imageLoadComplete: " + bitmap);
                        if (addImg != null) {
                            // resetImage clears all markers, addChecked included, and restores the
                            // placeholder before the new bitmap is kept.
                            resetImage();
                            RelativeLayoutForDialog.this.bitmap = bitmap;

                            if (RelativeLayoutForDialog.this.addImg != null) {
                                // addImg is non-null at this point, so iconDir resolves to the
                                // ".icon_temp" storage path.
                                RelativeLayoutForDialog.this.iconDir = CustomImageUtil.getStoragePath(context, ".icon_temp");
                            } else {
                                RelativeLayoutForDialog.this.iconDir = CustomImageUtil.getStoragePath(context, ".icon");
                            }

                            addImg.setImageDrawable(new BitmapDrawable(bitmap));
                            // Cleared here and rebuilt from appInfo when getIconPath saves the
                            // image.
                            RelativeLayoutForDialog.this.iconFileName = null;
                            // Empties the name. getCheckItemImgName has no label for the custom
                            // image, so no hint comes from this choice.
                            nameEdit.setText("");
                            addChecked.setVisibility(VISIBLE);
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        // The message is looked up by resource name and shown as a toast; the
                        // previous selection and image stay as they were.
                        String msg = DeviceViewHelper.getStringByName(context, "custom_more_error");
                        ToastUtil.showToast(context, msg);
                    }
                });
                break;
            case 13:
                hideKeyboard(v);
                dismissDialog();
                break;
        }
        // After any click, an empty name field gets the selected item's label as its hint. For
        // example, tapping map (tag 10) sets the hint "地图". The cursor then moves to the end of
        // the text.
        if (TextUtils.isEmpty(nameEdit.getText())) {
            nameEdit.setText("");
            String checkItemImgName = getCheckItemImgName();
            if (!TextUtils.isEmpty(checkItemImgName)) {
                nameEdit.setHint(checkItemImgName);
            }
            nameEdit.setSelection(nameEdit.getText().length());
        }
    }

    /**
     * Returns null for the original app, an icon name such as "shortcut_icon_map" for built-in
     * icons, and a file path for a custom image. For a custom image it also saves the file and
     * clears bitmap and appInfo, so a second call returns null.
     */
    public String getIconPath() {
        return getCheckItemImgPath();
    }

    /**
     * Clears the whole selection, not only the image, and puts back the add placeholder.
     */
    public void resetImage() {
        hideAllChecks();
        if (addImg != null) {
            addImg.setImageDrawable(context.getResources().getDrawable(R.drawable.shortcut_icon_add));
        }
    }

    /**
     * Dismisses only while the dialog is showing, then drops the reference.
     */
    public void dismissDialog() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    public void setGaltenorInfo(GaltenorAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * Uses the window token of the given view, with flags 0.
     */
    private void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Checks the markers in a fixed order and returns the result for the first one that is
     * visible.
     */
    private String getCheckItemImgPath() {
        if (originalAppChecked.getVisibility() == VISIBLE) {
            return null;
        } else if (calcChecked.getVisibility() == VISIBLE) {
            return "shortcut_icon_calc";
        } else if (recorderChecked.getVisibility() == VISIBLE) {
            return "shortcut_icon_recorder";
        } else if (mailChecked.getVisibility() == VISIBLE) {
            return "shortcut_icon_mail";
        } else if (calendarChecked.getVisibility() == VISIBLE) {
            return "shortcut_icon_calendar";
        } else if (voiceChecked.getVisibility() == VISIBLE) {
            return "shortcut_icon_voice";
        } else if (mailListChecked.getVisibility() == VISIBLE) {
            return "shortcut_icon_mail_list";
        } else if (mapChecked.getVisibility() == VISIBLE) {
            return "shortcut_icon_map";
        } else if (cameraChecked.getVisibility() == VISIBLE) {
            return "shortcut_icon_camera";
        } else if (addChecked.getVisibility() == VISIBLE) {
            Log.d("RelativeLayoutForDialog", "getCheckItemImgPath: mBitmap = " + this.bitmap + ", " + this.appInfo);
            // There are three outcomes: a new bitmap plus appInfo saves the image and returns its
            // path; appInfo alone returns its stored icon path; otherwise null.
            if (this.bitmap != null && this.appInfo != null) {
                // For example, package "com.example.game" with uid 10 gives "com.example.game_10".
                this.iconFileName = this.appInfo.getAppPackageName() + "_" + this.appInfo.getUid();
                if (!TextUtils.isEmpty(this.iconDir) && !TextUtils.isEmpty(this.iconFileName)) {
                    // Scales the image to 100 by 100 before saving it. The save is skipped when
                    // iconDir is empty, but the path is still written to appInfo below.
                    CustomImageUtil.getInstance().saveScaledBitmap(this.bitmap, 100, 100, this.iconDir, this.iconFileName);
                }
                this.appInfo.setIconPath(this.iconDir + this.iconFileName);
                // Clearing both fields stops a later call from saving the same image again.
                this.appInfo = null;
                this.bitmap = null;
                Log.d("RelativeLayoutForDialog", "getCheckItemImgPath: " + this.iconDir + this.iconFileName);
                return this.iconDir + this.iconFileName;
            } else if (this.appInfo != null) {
                return this.appInfo.getIconPath();
            } else {
                return null;
            }
        } else
            return null;
    }

    /**
     * Returns the label used as the name hint. The original-app case reads appInfo, so
     * setGaltenorInfo must have run first. The custom image or no selection gives null.
     */
    public String getCheckItemImgName() {
        if (originalAppChecked.getVisibility() == VISIBLE) {
            return GameUtil.getAppLabel(context, appInfo.getAppPackageName());
        } else if (calcChecked.getVisibility() == VISIBLE) {
            return "计算器";
        } else if (recorderChecked.getVisibility() == VISIBLE) {
            return "录音机";
        } else if (mailChecked.getVisibility() == VISIBLE) {
            return "邮件";
        } else if (calendarChecked.getVisibility() == VISIBLE) {
            return "日历";
        } else if (voiceChecked.getVisibility() == VISIBLE) {
            return "语音";
        } else if (mailListChecked.getVisibility() == VISIBLE) {
            return "通讯录";
        } else if (mapChecked.getVisibility() == VISIBLE) {
            return "地图";
        } else if (cameraChecked.getVisibility() == VISIBLE) {
            return "相机";
        } else {
            return null;
        }
    }

    /**
     * Needs initViews to have run; before that, the marker fields are null.
     */
    private void hideAllChecks() {
        originalAppChecked.setVisibility(GONE);
        calcChecked.setVisibility(GONE);
        recorderChecked.setVisibility(GONE);
        mailChecked.setVisibility(GONE);
        calendarChecked.setVisibility(GONE);
        voiceChecked.setVisibility(GONE);
        mailListChecked.setVisibility(GONE);
        mapChecked.setVisibility(GONE);
        cameraChecked.setVisibility(GONE);
        addChecked.setVisibility(GONE);
    }

    /**
     * 展示指定的位置图片
     *
     * @param type 选中项编号，3~11对应各快捷图标，12为自定义图片
     * @param info 本地应用信息
     */
    public void showCheckItem(int type, GaltenorAppInfo info) {
        Log.d("RelativeLayoutForDialog", "showCheckItem: " + type);
        // Makes sure the views are set up, so this can be called before the layout has first
        // drawn.
        initViews();
        originalAppChecked.setVisibility(GONE);
        calcChecked.setVisibility(GONE);
        recorderChecked.setVisibility(GONE);
        mailChecked.setVisibility(GONE);
        calendarChecked.setVisibility(GONE);
        voiceChecked.setVisibility(GONE);
        mailListChecked.setVisibility(GONE);
        mapChecked.setVisibility(GONE);
        cameraChecked.setVisibility(GONE);
        addChecked.setVisibility(GONE);
        // Any type outside 3 to 12 leaves nothing selected. Unlike onClick, this neither updates
        // the name hint nor changes the image.
        switch (type) {
            case 3:
                originalAppChecked.setVisibility(VISIBLE);
                break;
            case 4:
                calcChecked.setVisibility(VISIBLE);
                break;
            case 5:
                recorderChecked.setVisibility(VISIBLE);
                break;
            case 6:
                mailChecked.setVisibility(VISIBLE);
                break;
            case 7:
                calendarChecked.setVisibility(VISIBLE);
                break;
            case 8:
                voiceChecked.setVisibility(VISIBLE);
                break;
            case 9:
                mailListChecked.setVisibility(VISIBLE);
                break;
            case 10:
                mapChecked.setVisibility(VISIBLE);
                break;
            case 11:
                cameraChecked.setVisibility(VISIBLE);
                break;
            case 12:
                addChecked.setVisibility(VISIBLE);
                break;
        }
    }
}
