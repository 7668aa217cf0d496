/*
 * Runs a two-step "forgot password" / "reset password" screen: the user first proves ownership of
 * a phone number with an SMS code, then enters and confirms a new password. The code request goes
 * through UserAccountUtil; the decoded reply's code and send time are cached in msgPrefs under
 * keys built from the phone number, and verifyIdentifyCode later compares the typed code against
 * that cache locally. A successful check stores phoneNum and savedPhoneNumber and swaps
 * firstStepLayout for secondStepLayout, and only then can submitResetPassword post the encrypted
 * request that uses phoneNum. On success the phone number and new password are written to
 * userPrefs, result 1 is set and the activity closes. A Handler drives a 60-second resend
 * countdown, and onDestroy clears its pending messages.
 */
package com.galtenor.kxqp.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.AppStateHelper;
import com.galtenor.kxqp.ui.BaseFragmentActivity;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码与重置密码页面
 */
public class GetBackPwdActivity extends BaseFragmentActivity implements View.OnClickListener {

    private ImageView backButton;
    private EditText phoneNumberInput;
    private EditText identifyCodeInput;
    private TextView getIdentifyCodeButton;
    private TextView countdownText;
    private TextView nextStepButton;
    private LinearLayout firstStepLayout;
    private LinearLayout secondStepLayout;
    private EditText newPwdInput;
    private EditText sureNewPwdInput;
    private TextView finishButton;
    private ImageView togglePwdButton;
    private ImageView clearNumberButton;
    private ImageView clearCodeButton;
    private ImageView clearNewPwdButton;
    private ImageView clearSureNewPwdButton;

    /**
     * Set to this activity in onCreate before initViews runs, so every listener and callback uses
     * the activity as its Context.
     */
    private Context context;
    /**
     * Holds the phone number validated in verifyIdentifyCode; submitResetPassword sends it, so the
     * second step relies on the first having passed.
     */
    private String phoneNum;
    /**
     * Seconds left before the code can be requested again; set to 60 when a code is sent and
     * counted down by countdownHandler.
     */
    private int countdownSeconds;
    private View rootView;
    /**
     * Tracks whether newPwdInput is showing plain text; flipped on each tap of the toggle and used
     * to choose the eye icon.
     */
    private boolean pwdVisible = false;  // 密码可见状态标识
    /**
     * Caches the last received SMS code and its send time per phone number, under keys "MSG_CODE_"
     * and "MSG_TIME_" followed by the trimmed number.
     */
    private SharedPreferences msgPrefs;
    /**
     * Holds the account phone number and password, read and written through SpAesUtil rather than
     * directly.
     */
    private SharedPreferences userPrefs;
    /**
     * The untrimmed phone text captured at the moment the code was verified; this, not phoneNum,
     * is what gets saved after a successful reset.
     */
    private String savedPhoneNumber;  // 保存重置成功后的手机号

    /**
     * Comes from the "isResetPassword" intent extra; when true the title changes, the stored phone
     * number is prefilled and locked, and a different success message is shown.
     */
    private boolean isResetPassword = false;  // 是否是重置密码，默认不是重置密码
    /**
     * Phone number passed in the "phone_number" extra; when present it is prefilled and the phone
     * text watcher is not installed.
     */
    private String intentPhoneNumber;

    /**
     * Runs on the thread that creates the activity, normally the main thread, so it can touch the
     * views directly. Each message 100 lowers the counter by one and reposts itself one second
     * later. Worked example: starting from 60, the text shows 59, 58 and so on down to 0, and the
     * tick after 0 hides the countdown and shows the button again, about 61 seconds after the code
     * was sent.
     */
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The view null checks keep a tick that arrives before initViews, or when layout
            // inflation failed, from crashing.
            if (msg.what == 100 && getIdentifyCodeButton != null && countdownText != null) {
                if (countdownSeconds > 0) {
                    countdownSeconds--;
                    String hint = DeviceViewHelper.getString(context, "user_get_indentify_code_again");
                    countdownText.setText(countdownSeconds + hint);
                    // Dropping any queued tick before posting the next keeps exactly one countdown
                    // chain alive, so the countdown cannot run twice as fast.
                    countdownHandler.removeMessages(100);
                    countdownHandler.sendEmptyMessageDelayed(100, 1000);
                } else {
                    getIdentifyCodeButton.setVisibility(View.VISIBLE);
                    countdownText.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // MODE_MULTI_PROCESS only exists from API 11, so older devices fall back to MODE_PRIVATE;
        // the same choice is made for msgPrefs.
        userPrefs = getSharedPreferences("USERINFO", Build.VERSION.SDK_INT < 11 ? MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        msgPrefs = context.getSharedPreferences("MSG_INDENTIFY_CODE", Build.VERSION.SDK_INT < 11 ? MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // The layout is inflated by name; if this returns null, no content view is set and
        // initViews is skipped, leaving every view field null.
        rootView = FlavorUtil.inflateLayout(context,"activity_get_back_pwd");
        isResetPassword = getIntent().getBooleanExtra("isResetPassword", false);
        intentPhoneNumber = getIntent().getStringExtra("phone_number");

        if (rootView != null) {
            setContentView(rootView);
            initViews();
        }
    }

    /**
     * Binds all views, installs the watchers that enable "next" and "finish", and applies the
     * intent options. Order matters: some watchers are installed before the buttons they touch are
     * looked up, which works only because those fields receive no text until later.
     */
    private void initViews() {
        FindViewUtil findViewUtil = FindViewUtil.getInstance(context);
        backButton = (ImageView) findViewUtil.findViewAndSetTag(rootView, R.id.iv_back, 0);
        backButton.setOnClickListener(this);

        // Looked up before the dark style check because both that check and the reset branch below
        // change it.
        TextView title = (TextView) findViewById(R.id.title);

        if (AppStateHelper.useDarkTitleStyle()) {
            backButton.setImageResource(R.drawable.button_back_normal_black);
            title.setTextColor(getResources().getColor(R.color.color_333333));
        }

        // 第一步控件
        firstStepLayout = (LinearLayout) findViewById(R.id.first_step);

        phoneNumberInput = (EditText) findViewById(R.id.et_input_phone_number);
        // 手机号文本变化监听
        if (TextUtils.isEmpty(intentPhoneNumber)) {
            // "Next" is enabled only when the trimmed phone text is exactly 11 characters and the
            // trimmed code is exactly 6. For example, an 11-digit number with "12345" gives 11 and
            // 5, so the button stays disabled until a sixth digit is typed.
            phoneNumberInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Emptying the phone field also empties the code, which fires the code watcher
                    // and disables "next" again.
                    if (TextUtils.isEmpty(s) && identifyCodeInput != null) {
                        identifyCodeInput.setText("");
                    }
                    boolean isAbleCommit = false;
                    int length = phoneNumberInput.getText().toString().trim().length();
                    if (length == 11 && identifyCodeInput.getText().toString().trim().length() == 6) {
                        isAbleCommit = true;
                    }

                    if (isAbleCommit) {
                        nextStepButton.setEnabled(true);
                    } else {
                        nextStepButton.setEnabled(false);
                    }
                    nextStepButton.setTextColor(DeviceViewHelper.getColor(context,
                        nextStepButton.isEnabled() ? "app_title_white" : "image_item_text_color"));

                    // 如果输入框为空则不显示清除图标，非空则显示
                    if (clearNumberButton != null) {
                        // The null check matters because the reset branch below calls setText on
                        // this field, firing this watcher before clearNumberButton has been looked
                        // up.
                        clearNumberButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                    }
                }
            });
        } else {
            // No watcher exists in this branch, so the clear button's starting visibility is set
            // further down, after its lookup.
            phoneNumberInput.setText(intentPhoneNumber);
        }

        // 验证码
        identifyCodeInput = (EditText) findViewById(R.id.et_input_identify_code);
        // Pressing the keyboard's Go action on the code field runs the same check as tapping
        // "next".
        identifyCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    verifyIdentifyCode();
                    return true;
                }
                return false;
            }
        });
        // Same 11/6 length rule as the phone watcher, kept here so that typing in either field
        // updates the button.
        identifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean isAbleCommit = false;
                int length = phoneNumberInput.getText().toString().trim().length();
                if (length == 11 && identifyCodeInput.getText().toString().trim().length() == 6) {
                    isAbleCommit = true;
                }

                if (isAbleCommit) {
                    nextStepButton.setEnabled(true);
                } else {
                    nextStepButton.setEnabled(false);
                }
                nextStepButton.setTextColor(DeviceViewHelper.getColor(context,
                    nextStepButton.isEnabled() ? "app_title_white" : "image_item_text_color"));

                clearCodeButton.setVisibility(identifyCodeInput.getText().toString().length() == 0 ? View.GONE : View.VISIBLE);
            }
        });

        // The numeric tags 0 to 4 given to clickable views here are what onClick switches on.
        getIdentifyCodeButton = (TextView) findViewUtil.findViewAndSetTag(rootView, R.id.tv_get_indentify_code, 1);
        getIdentifyCodeButton.setOnClickListener(this);
        countdownText = (TextView) findViewById(R.id.tv_time_down);

        nextStepButton = (TextView) findViewUtil.findViewAndSetTag(rootView, R.id.tv_next_step, 2);
        VmCapFlagBase.setBackground(nextStepButton, FlavorUtil.getDrawable(context,"user_button_bg_selector"),
            "tv_next_step");
        // Starts disabled; only the text watchers enable it, once both length rules hold.
        nextStepButton.setEnabled(false);
        nextStepButton.setTextColor(DeviceViewHelper.getColor(context,
            nextStepButton.isEnabled() ? "app_title_white" : "image_item_text_color"));
        nextStepButton.setOnClickListener(this);

        // 第二步控件
        secondStepLayout = (LinearLayout) findViewById(R.id.second_step);
        // 设置新密碼
        newPwdInput = (EditText) findViewById(R.id.et_set_new_pwd);
        // 确认新密码
        sureNewPwdInput = (EditText) findViewById(R.id.et_sure_new_pwd);
        // 新密码的监听器
        newPwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field itself rather than s; both refer to the same text.
                Editable newPassword = newPwdInput.getText();
                // Clearing the new password also clears the confirmation, which fires the
                // confirmation watcher and disables "finish".
                if (TextUtils.isEmpty(newPassword) && sureNewPwdInput != null) {
                    sureNewPwdInput.setText("");
                }
                boolean isAbleCommit = false;
                // "Finish" needs a non-empty new password whose trimmed text equals the trimmed
                // confirmation; length and character rules are checked only on submit.
                if (!TextUtils.isEmpty(newPassword) && newPwdInput.getText().toString().trim()
                        .equals(sureNewPwdInput.getText().toString().trim())) {
                    isAbleCommit = true;
                }

                if (isAbleCommit) {
                    finishButton.setEnabled(true);
                } else {
                    finishButton.setEnabled(false);
                }
                finishButton.setTextColor(DeviceViewHelper.getColor(context,
                    finishButton.isEnabled() ? "app_title_white" : "image_item_text_color"));

                // 如果新密码输入框为空则不显示清除图标，非空则显示
                clearNewPwdButton.setVisibility(TextUtils.isEmpty(newPassword) ? View.GONE : View.VISIBLE);
            }
        });
        // 确认密码的监听器
        sureNewPwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isAbleCommit = false;
                // Mirrors the new password watcher, so the button follows whichever field was
                // edited last.
                if (!TextUtils.isEmpty(s) && newPwdInput.getText().toString().trim()
                        .equals(sureNewPwdInput.getText().toString().trim())) {
                    isAbleCommit = true;
                }

                if (isAbleCommit) {
                    finishButton.setEnabled(true);
                } else {
                    finishButton.setEnabled(false);
                }
                finishButton.setTextColor(DeviceViewHelper.getColor(context, finishButton.isEnabled()
                    ? "app_title_white" : "image_item_text_color"));

                // 如果确认密码的输入框为空则不显示清除图标，非空则显示
                clearSureNewPwdButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
        });
        // 完成
        finishButton = (TextView) findViewUtil.findViewAndSetTag(rootView,
                R.id.tv_finish, 3);
        VmCapFlagBase.setBackground(finishButton,
            FlavorUtil.getDrawable(context,"user_button_bg_selector"), "mTv_finish");
        // Starts disabled until both password fields hold the same non-empty text.
        finishButton.setEnabled(false);
        finishButton.setTextColor(DeviceViewHelper.getColor(context,
            finishButton.isEnabled() ? "app_title_white" : "image_item_text_color"));
        finishButton.setOnClickListener(this);

        // Reset mode replaces any intent phone number with the one stored in userPrefs and locks
        // the field, so only a code for the account's own number can be requested.
        if (isResetPassword) {  // 重置密码页，设置标题、手机号输入框、验证码输入框
            title.setText(R.string.user_info_reset_password);
            String phonenumber = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_PHONENUMBER);
            phoneNumberInput.setText(phonenumber);
            phoneNumberInput.setEnabled(false);
            identifyCodeInput.setFocusable(true);
            identifyCodeInput.requestFocus();
            // Puts focus and the cursor in the code field, since the phone number is already
            // filled in.
            identifyCodeInput.setSelection(0);
        }
        // 清除手机号按钮
        clearNumberButton = (ImageView) findViewById(R.id.iv_clear_number);
        clearNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumberInput.setText("");
            }
        });
        // The clear buttons' starting visibility is set here because text placed before these
        // lookups could not update them through the watchers.
        clearNumberButton.setVisibility(phoneNumberInput.getText().toString().length() == 0 ?
                View.GONE : View.VISIBLE);
        // 清除验证码按钮
        clearCodeButton = (ImageView) findViewById(R.id.iv_clear_code);
        clearCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                identifyCodeInput.setText("");
            }
        });
        clearCodeButton.setVisibility(identifyCodeInput.getText().toString().length() == 0 ?
                View.GONE : View.VISIBLE);
        // 清除新密码按钮
        clearNewPwdButton = (ImageView) findViewById(R.id.iv_clear_set_new_pwd);
        clearNewPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPwdInput.setText("");
            }
        });
        clearNewPwdButton.setVisibility(newPwdInput.getText().toString().length() ==0 ?
                View.GONE : View.VISIBLE);
        // 清除重复密码按钮
        clearSureNewPwdButton = (ImageView) findViewById(R.id.iv_clear_sure_new_pwd);
        clearSureNewPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sureNewPwdInput.setText("");
            }
        });
        clearSureNewPwdButton.setVisibility(sureNewPwdInput.getText().toString().length() == 0 ?
                View.GONE : View.VISIBLE);
        // 切换可见密码按钮
        togglePwdButton = (ImageView) findViewUtil.findViewAndSetTag(rootView, R.id.iv_switch,
                4);
        togglePwdButton.setOnClickListener(this);

        // Defaults to true; passing false locks the phone field and hides its clear button and
        // underline. This runs last so it overrides the visibility set above.
        boolean editable = getIntent().getBooleanExtra("editable", true);
        if (!editable) {
            phoneNumberInput.setEnabled(false);
            phoneNumberInput.setFocusable(false);
            clearNumberButton.setVisibility(View.GONE);
            findViewById(R.id.phone_number_underline).setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the tag set by findViewAndSetTag, so a view without a numeric tag must not use
     * this listener or parseInt will throw.
     */
    @Override
    public void onClick(View view) {
        int tag = Integer.parseInt(view.getTag().toString());
        switch (tag) {
            case 0:// 返回
                hideSoftInput(backButton);
                finishWithAnimation();
                break;
            case 1:// 获取验证码
                // Focus moves to the code field right away; the request finishes later in its
                // callback.
                requestIdentifyCode();
                if (identifyCodeInput != null) {
                    identifyCodeInput.setFocusable(true);
                    identifyCodeInput.requestFocus();
                }
                break;
            case 2:// 下一步
                verifyIdentifyCode();
                break;
            case 3:// 完成
                submitResetPassword();
                hideSoftInput(finishButton);
                break;
            case 4: // 切换可见密码
                if (newPwdInput != null) {
                    // Only the new password field is toggled; the confirmation field keeps its
                    // masking.
                    if (!pwdVisible) {
                        newPwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        newPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    pwdVisible = !pwdVisible;
                    newPwdInput.postInvalidate();// 强制刷新UI
                    // 切换后将EditText光标置于末尾
                    CharSequence charSequence = newPwdInput.getText();
                    // Moving the selection to the end keeps the cursor after the last character
                    // once the display mode has changed.
                    if (charSequence instanceof Spannable) {
                        Spannable spanText = (Spannable) charSequence;
                        Selection.setSelection(spanText, charSequence.length());
                    }
                }
                // 开关切换
                Drawable drawableOL = context.getResources().getDrawable(DeviceViewHelper
                        .getDrawableId(context, pwdVisible ? "eye_open" : "eye_close"));
                // The icon follows the already flipped flag: eye_open while the password is shown,
                // eye_close while it is masked.
                togglePwdButton.setImageDrawable(drawableOL);
                break;
            default:
                break;
        }
    }

    /**
     * 密码修改结果提交
     */
    private void submitResetPassword() {
        // Both passwords are trimmed, so leading and trailing spaces are neither sent nor counted.
        String password = newPwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            String hint = DeviceViewHelper.getString(context, "please_set_password");
            ToastUtil.showToast(context, hint);
            return;
        }
        String repeatPassword = sureNewPwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(repeatPassword)) {
            String hint = DeviceViewHelper.getString(context, "please_repeat_password");
            ToastUtil.showToast(context, hint);
            return;
        }

        // Each password must be 6 to 20 characters after trimming; for example, "abc12" (5) and a
        // 21-character entry are both rejected here before any character rules.
        if (TextUtils.isEmpty(password) || password.length() < 6
                || password.length() > 20 || TextUtils.isEmpty(repeatPassword)
                || repeatPassword.length() < 6 || repeatPassword.length() > 20) {
            String hint = DeviceViewHelper.getString(context, "account_password_length");
            ToastUtil.showToast(context, hint);
            return;
        }

        UserAccountUtil am = UserAccountUtil.getInstance();
        // 密码组合校验
        if (!am.isValidUsername(password) || !am.isValidUsername(repeatPassword)) {
            String hint = DeviceViewHelper.getString(context, "password_group");
            ToastUtil.showToast(context, hint);
            return;
        }
        // 两次密码输入不一致
        if (!TextUtils.equals(password, repeatPassword)) {
            String hint = DeviceViewHelper.getString(context, "two_unlike");
            ToastUtil.showToast(context, hint);
            return;
        }

        AppUtils.getInstance();
        // The network is checked last, so input errors are reported even while offline.
        if (!PhoneInfoUser.isNetworkAvailable(context)) {
            String hint = DeviceViewHelper.getString(context, "network_unavailable");
            ToastUtil.showToast(context, hint);
            return;
        }

        final ProgressDialogHelper progressHelper = ProgressDialogHelper.getInstance();
        progressHelper.setContext(context);
        // The dialog stays up until one of the two callbacks dismisses it.
        progressHelper.showProgressDialog("user_pwd_resetting");
        // phoneNum comes from the last successful verifyIdentifyCode, not from the current text of
        // the phone field.
        String json = buildResetRequestJson(phoneNum, password);
        // The request JSON is encrypted with AesUtils' default key, and the result is sent as the
        // request parameters.
        String key = AesUtils.encryptWithDefaultKey(json);
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.GETBACKPWD_URL, key,
                new HttpRequestHelper.ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        Log.d("GetBackPwdActivity", "response = " + response);
                        progressHelper.dismissProgressDialog();
                        if (!TextUtils.isEmpty(response)) {
                            // Passes the trimmed password so that, on success, the stored password
                            // matches what the server received.
                            handleResetResponse(response, password);
                        } else {
                            Log.d("GetBackPwdActivity", "response is empty");
                            String hint = DeviceViewHelper.getString(context, "server_exception");
                            ToastUtil.showToast(context, hint);
                        }
                    }

                    @Override
                    public void onFailure(String failedMsg) {
                        progressHelper.dismissProgressDialog();
                        Log.d("GetBackPwdActivity", "onFailed = " + failedMsg);
                        String hint = DeviceViewHelper.getString(context, "server_exception");
                        ToastUtil.showToast(context, hint);
                    }
                });
    }

    /**
     * 处理密码重置的回应实体
     */
    private void handleResetResponse(String response, String password) {
        // Any exception, including unparseable JSON, ends in the generic server_exception toast
        // and leaves the screen open for another try.
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status");
            String flag = jsonObject.optString("flag");
            Log.d("GetBackPwdActivity", "status = " + status + ", flag = " + flag);
            // Both values are read with optString, so a missing field becomes an empty string and
            // falls through to the failure branches.
            if (TextUtils.equals(status, "1")) {// 成功
                if (TextUtils.equals(flag, "1")) {
                    String hint;
                    if (isResetPassword) {
                        hint = DeviceViewHelper.getString(context, "user_pwd_success_reset");
                    } else {
                        hint = DeviceViewHelper.getString(context, "user_pwd_reset_success");
                    }

                    ToastUtil.showToast(context, hint);

                    // Stores savedPhoneNumber and the new password through SpAesUtil so that later
                    // reads of userPrefs see the updated account.
                    SpAesUtil.getInstance().putString2(userPrefs, CommonData.USER_PHONENUMBER, savedPhoneNumber);
                    SpAesUtil.getInstance().putString2(userPrefs, "USER_P002", password);

                    // Result code 1 tells the calling screen that the password was changed.
                    setResult(1);
                    finishWithAnimation();
                } else if (TextUtils.equals(flag, "2")) {
                    String hint = DeviceViewHelper.getString(context, "user_phone_num_un_bound");
                    ToastUtil.showToast(context, hint);
                } else if (TextUtils.equals(flag, "3")) {  // 密码跟原始密码一样
                    String hint = DeviceViewHelper.getString(context, "user_pwd_reset_sample");
                    ToastUtil.showToast(context, hint);
                } else {
                    // Any flag other than 1, 2 or 3 is shown as a generic server error.
                    String hint = DeviceViewHelper.getString(context, "server_exception");
                    ToastUtil.showToast(context, hint);
                }
            } else {// 失败
                String hint = DeviceViewHelper.getString(context, "server_exception");
                ToastUtil.showToast(context, hint);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GetBackPwdActivity", "exception = " + e.getMessage());
            String hint = DeviceViewHelper.getString(context, "server_exception");
            ToastUtil.showToast(context, hint);
        }
    }

    /**
     * 构建密码重置的请求参数
     */
    private String buildResetRequestJson(String phone, String password) {
        // Stays null if building the object throws, and that null is then what gets encrypted and
        // sent.
        String json = null;
        try {
            JSONObject jsonObject = new JSONObject();
            // phone and password come first; the rest of the object describes the device, the app
            // package and its version and channel numbers.
            jsonObject.put("phoneNum", phone);
            jsonObject.put("pwd", password);
            AppUtils au = AppUtils.getInstance();
            String aid = PhoneInfoUser.getAid(context);
            String imei = PhoneInfoUser.getImei(context);
            String imsi = PhoneInfoUser.getImsi(context);
            String pkg = context.getPackageName();
            String model = PhoneInfoUser.getModel();
            String screen = PhoneInfoUser.getScreen(context);
            int compVer = DualaidApkInfoUser.getCompVersion(context);
            int mainVer = DualaidApkInfoUser.getMainVersion(context);
            int otaVer = au.getOtaVersion();
            int chid = au.getChannelId();
            int subchid = au.getSubChannelId();
            jsonObject.put("aid", aid);
            jsonObject.put("imei", imei);
            jsonObject.put("imsi", imsi);
            jsonObject.put("pkgName", pkg);
            jsonObject.put("model", model);
            jsonObject.put("screen", screen);
            jsonObject.put("compVer", compVer);
            jsonObject.put("mainVer", mainVer);
            jsonObject.put("otaVer", otaVer);
            jsonObject.put("chid", chid);
            jsonObject.put("subchid", subchid);

            json = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GetBackPwdActivity", "excepiton = " + e.getMessage());

        }

        return json;
    }

    /**
     * 验证手机获取到的验证码是否符合
     */
    private void verifyIdentifyCode() {
        // getInputPhoneNumber shows its own toast and returns null when the number is empty, badly
        // formed, or the network is down, so this method simply stops.
        phoneNum = getInputPhoneNumber(UserAccountUtil.getInstance());
        if (TextUtils.isEmpty(phoneNum)) {
            return;
        }

        if (TextUtils.isEmpty(identifyCodeInput.getText().toString().trim())) {
            String hint = DeviceViewHelper.getString(context, "user_input_indentify_code");
            ToastUtil.showToast(context, hint);
            return;
        }

        String identifyCode = identifyCodeInput.getText().toString().trim();
        // Reads the cached code and time under the current trimmed phone text, so changing the
        // number after requesting a code finds nothing and the check fails.
        String localCode = msgPrefs.getString("MSG_CODE_" + phoneNumberInput.getText().toString().trim(), "");
        long savedTime = msgPrefs.getLong("MSG_TIME_" + phoneNumberInput.getText().toString().trim(), 0);
        // The age in whole minutes, truncated; for example, 30 min 50 s gives 30 and still passes,
        // while 31 min gives 31 and is rejected.
        int diffTime = (int) ((System.currentTimeMillis() - savedTime) / (1000 * 60));

        Log.d("GetBackPwdActivity", "diffTime = " + diffTime);
        // A savedTime of 0 means nothing was cached; the expiry check is skipped, and the empty
        // default code then fails the comparison below, since the input is known to be non-empty.
        if (diffTime > 30 && savedTime != 0) {
            String hint = DeviceViewHelper.getString(context, "user_get_code_has_died");
            ToastUtil.showToast(context, hint);
            return;
        }

        if (!TextUtils.equals(identifyCode, localCode)) {
            String hint = DeviceViewHelper.getString(context, "user_get_code_error");
            ToastUtil.showToast(context, hint);
            return;
        }

        if (firstStepLayout != null && secondStepLayout != null) {
            // Captured only on success; the second step then replaces the first in the same
            // activity.
            savedPhoneNumber = phoneNumberInput.getText().toString();
            firstStepLayout.setVisibility(View.GONE);
            secondStepLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 结束页面并播放退出动画
     */
    private void finishWithAnimation() {
        // Shared by the back button, the system back key and a successful reset so that all three
        // play the same exit animation.
        finish();
        // No enter animation; the exit animation is looked up by name, and getIdentifier returns 0
        // when it is absent, which means no animation.
        overridePendingTransition(0, getResources().getIdentifier("slide_right_out", "anim", getPackageName()));
    }

    @Override
    public void onBackPressed() {
        // Overridden so the system back key also plays the slide-out animation.
        finishWithAnimation();
    }

    /**
     * 隐藏键盘
     */
    private void hideSoftInput(View view) {
        if (view == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the given view's window token, so the view must be attached for the keyboard to
            // close.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 请求手机验证码
     */
    private void requestIdentifyCode() {
        // The request goes out only after the number passes the same checks as the "next" step.
        UserAccountUtil am = UserAccountUtil.getInstance();
        String phone = getInputPhoneNumber(am);
        if (TextUtils.isEmpty(phone)) {
            return;
        }

        // Passes the validated number and the constant 2 to requestIdentify; the reply is handled
        // in handleIdentifyCodeResponse.
        am.requestIdentify(phone, 2, new UserAccountUtil.AccountCallback() {
            @Override
            public void onSuccess(String data) {
                Log.d("GetBackPwdActivity", "response = " + data);
                if (!TextUtils.isEmpty(data)) {
                    handleIdentifyCodeResponse(data);
                } else {
                    String hint = DeviceViewHelper.getString(context, "user_get_indentify_code_failed");
                    ToastUtil.showToast(context, hint);
                    Log.d("GetBackPwdActivity", "response is null");
                }
            }

            @Override
            public void onFailed(String msgFailed) {
                String hint = DeviceViewHelper.getString(context, "user_get_indentify_code_failed");
                Log.d("GetBackPwdActivity", "msgFailed = " + msgFailed);
                ToastUtil.showToast(context, hint);
            }
        }, context);
    }

    /**
     * 获取输入框的手机号
     */
    private String getInputPhoneNumber(UserAccountUtil am) {
        // Returns null after showing one toast for the first failed check, in this order: empty,
        // not a phone number, no network.
        if (phoneNumberInput != null) {
            String phone = phoneNumberInput.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                String hint = DeviceViewHelper.getString(context, "user_input_phone_number");
                ToastUtil.showToast(context, hint);
                return null;
            }

            // The format rule is whatever UserAccountUtil.isPhoneNumber accepts; the 11-character
            // rule only controls the "next" button.
            if (!am.isPhoneNumber(phone)) {
                String hint = DeviceViewHelper.getString(context, "user_input_legal_phone_number");
                ToastUtil.showToast(context, hint);
                return null;
            }

            AppUtils.getInstance();
            if (!PhoneInfoUser.isNetworkAvailable(context)) {
                String hint = DeviceViewHelper.getString(context, "network_unavailable");
                ToastUtil.showToast(context, hint);
                return null;
            }

            return phone;
        } else {
            Log.d("GetBackPwdActivity", "获取不到控件");
            return null;
        }
    }

    /**
     * 处理获取验证码的结果
     */
    private void handleIdentifyCodeResponse(String response) {
        String decryptData = null;
        try {
            // The reply is decoded with PayUtil.xorDecode using CommonData.AESKey; if decoding
            // throws, decryptData stays null and the generic failure toast is shown below.
            decryptData = PayUtil.xorDecode(response, CommonData.AESKey, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GetBackPwdActivity", "exception = " + e.getMessage());
        }

        if (!TextUtils.isEmpty(decryptData)) {
            try {
                JSONObject jsonObject = new JSONObject(decryptData);
                // A missing status defaults to "0" and is treated as a failure.
                String status = jsonObject.optString("status", "0");
                if (TextUtils.equals(status, "1")) {
                    // A missing flag defaults to "0", so a status-1 reply without a flag is
                    // handled as "code sent".
                    String flag = jsonObject.optString("flag", "0");
                    if (TextUtils.equals(flag, "0")) {
                        String hint = DeviceViewHelper.getString(context, "user_get_code_has_send");
                        ToastUtil.showToast(context, hint);
                        // Hides the request button and starts a 60-second countdown; the same
                        // remove-then-post pattern as the handler keeps a single chain running.
                        if (getIdentifyCodeButton != null && countdownText != null) {
                            getIdentifyCodeButton.setVisibility(View.GONE);
                            countdownText.setVisibility(View.VISIBLE);
                            countdownSeconds = 60;
                            String description = DeviceViewHelper.getString(context, "user_get_indentify_code_again");
                            countdownText.setText(countdownSeconds + description);
                            countdownHandler.removeMessages(100);
                            countdownHandler.sendEmptyMessageDelayed(100, 1000);
                        }
                        String code = jsonObject.optString("code");
                        if (!TextUtils.isEmpty(code)) {
                            // Stores the code and send time under the current trimmed phone text;
                            // verifyIdentifyCode later reads these same keys. The two separate
                            // apply calls each commit one value.
                            msgPrefs.edit().putString("MSG_CODE_" + phoneNumberInput.getText().toString().trim(), code).apply();
                            msgPrefs.edit().putLong("MSG_TIME_" + phoneNumberInput.getText().toString().trim(), System.currentTimeMillis()).apply();
                        } else {
                            Log.d("GetBackPwdActivity", "code is empty");
                        }
                    } else if (TextUtils.equals(flag, "1")) {
                        String hint = DeviceViewHelper.getString(context, "user_get_code_reach_limit");
                        ToastUtil.showToast(context, hint);
                    } else if (TextUtils.equals(flag, "2")) {
                        String hint = DeviceViewHelper.getString(context, "user_phone_num_un_bound");
                        ToastUtil.showToast(context, hint);
                    } else {
                        // Any other flag only logs, with no message to the user.
                        Log.d("GetBackPwdActivity", "暂无处理");
                    }
                } else {
                    String hint = DeviceViewHelper.getString(context, "user_get_indentify_code_failed");
                    ToastUtil.showToast(context, hint);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("GetBackPwdActivity", "exception = " + e.getMessage());
                String hint = DeviceViewHelper.getString(context, "user_get_indentify_code_failed");
                ToastUtil.showToast(context, hint);
            }
        } else {
            Log.d("GetBackPwdActivity", "data is empty");
            String hint = DeviceViewHelper.getString(context, "user_get_indentify_code_failed");
            ToastUtil.showToast(context, hint);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending countdown tick so the handler does not run against a destroyed
        // activity.
        countdownHandler.removeCallbacksAndMessages(null);
    }
}
