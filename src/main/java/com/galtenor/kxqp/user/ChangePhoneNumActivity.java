/*
 * Lets the user confirm the phone number stored in USERINFO before moving on to
 * BoundPhoneNumActivity. It shows that number masked, requests a code for it, and checks the typed
 * code on the device. requestCode asks UserAccountUtil for a code of type 2. handleCodeResponse
 * decodes the reply, stores the returned code and its send time in MSG_INDENTIFY_CODE under keys
 * suffixed with the phone number, and starts a 60-second countdown driven by countdownHandler.
 * verifyCode later reads that same pair and rejects a code older than 30 minutes or not equal to
 * the input. The submit button is enabled only while the trimmed input has six characters, and
 * onClick dispatches on each view's numeric tag.
 */
package com.galtenor.kxqp.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneNumActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private View rootView;
    private ImageView backButton;
    private TextView oldPhoneNumberView;
    private EditText identifyCodeInput;
    private TextView getCodeButton;
    private TextView countdownView;
    /**
     * Seconds left before the get-code button reappears; handleCodeResponse sets it to 60 and each
     * handler tick lowers it by one.
     */
    private int countdownSeconds;
    /**
     * Read from USERINFO in initViews and used as the suffix of the MSG_CODE_ and MSG_TIME_ keys,
     * so the writer in handleCodeResponse and the reader in verifyCode must see the same value.
     */
    private String phoneNumber;
    private TextView submitButton;
    /**
     * Background for the enabled submit state; disabledBackground below is assigned only when the
     * flavor name compares equal to the empty string, otherwise it stays null.
     */
    private Drawable enabledBackground;
    private Drawable disabledBackground;
    private ImageView clearButton;
    //存储的消息验证码所对应的用户资料
    private SharedPreferences codePrefs;
    SharedPreferences userInfoPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // From API 11 on, MODE_MULTI_PROCESS is chosen so the file is reread if another process of
        // the app changed it; older versions use MODE_PRIVATE.
        userInfoPrefs = getSharedPreferences("USERINFO", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                : Context.MODE_MULTI_PROCESS);
        codePrefs = context.getSharedPreferences("MSG_INDENTIFY_CODE", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                : Context.MODE_MULTI_PROCESS);
        // The layout is looked up by name at run time; if it is not found, no content view is set,
        // initViews is skipped and every view field stays null.
        rootView = DeviceViewHelper.getLayout(context, "activity_modify_phone_num");
        if (rootView != null) {
            setContentView(rootView);
            Log.d("ChangePhoneNumActivity", "!!!!!!!!!!");
            initViews();
        }
    }

    private void initViews() {
        FindViewUtil fvu = FindViewUtil.getInstance(context);
        // onClick parses the clicked view's tag as an integer; the back, get-code and submit views
        // are looked up with 0, 1 and 2, matching its cases.
        backButton = (ImageView) fvu.findViewByIdWithTag(rootView, R.id.iv_back, 0);
        backButton.setOnClickListener(this);
        TextView titleView = (TextView) findViewById(R.id.title);
        oldPhoneNumberView = (TextView) findViewById(R.id.old_phone_number);
        phoneNumber = SpAesUtil.getInstance().getString2(userInfoPrefs, CommonData.USER_PHONENUMBER);//获取存储的手机号码
        Log.d("ChangePhoneNumActivity", "num:" + phoneNumber);
        // Keeps the first three characters and everything from index 7, so 12345678901 becomes
        // 123****8901; the stored number must have at least seven characters.
        oldPhoneNumberView.setText(phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7));

        //输入验证码
        identifyCodeInput = (EditText) findViewById(R.id.et_input_identify_code);
        identifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Leading and trailing whitespace is not counted, so "123456 " counts as six, in
                // line with the trim in verifyCode. submitButton and clearButton are assigned
                // later in initViews; this works because the watcher only fires on text changes
                // after initViews returns.
                int len = TextUtils.getTrimmedLength(s);
                //验证码长度是6位
                if (len == 6 || oldPhoneNumberView == null) {
                    submitButton.setBackgroundDrawable(enabledBackground);
                    submitButton.setOnClickListener(ChangePhoneNumActivity.this);
                    submitButton.setEnabled(true);
                } else {
                    if (FlavorUtil.getFlavorName() == "") {
                        submitButton.setBackgroundDrawable(disabledBackground);
                    } else {
                        VmCapFlagBase.applyBackground(submitButton, FlavorUtil.getDrawable(context, "user_button_bg_selector"),
                                "identify_bound_new");
                    }
                    submitButton.setOnClickListener(null);
                    VmCapFlagBase.applyBackground(submitButton, FlavorUtil.getDrawable(context, "user_button_bg_selector"),
                            "identify_bound_new");
                    submitButton.setEnabled(false);
                }
                // The text color follows the enabled state just set: the white title color when
                // enabled, the item text color otherwise.
                submitButton.setTextColor(DeviceViewHelper.getColor(context, submitButton.isEnabled() ?
                        "app_title_white" : "image_item_text_color"));
                // The clear icon is visible only while the field holds some text, spaces included.
                clearButton.setVisibility(identifyCodeInput.getText().toString().length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        getCodeButton = (TextView) fvu.findViewByIdWithTag(rootView, R.id.tv_get_indentify_code, 1);
        getCodeButton.setOnClickListener(this);
        countdownView = (TextView) findViewById(R.id.tv_time_down);
        submitButton = (TextView) fvu.findViewByIdWithTag(rootView, R.id.identify_bound_new, 2);
        enabledBackground = getResources().getDrawable(R.drawable.user_button_bg);
        if (FlavorUtil.getFlavorName() == "") {
            disabledBackground = getResources().getDrawable(R.drawable.user_button_bg_normal);
            submitButton.setBackgroundDrawable(disabledBackground);
        } else {
            VmCapFlagBase.applyBackground(submitButton, FlavorUtil.getDrawable(context, "user_button_bg_selector"),
                    "identify_bound_new");
        }
        VmCapFlagBase.applyBackground(submitButton, FlavorUtil.getDrawable(context, "user_button_bg_selector"),
                "identify_bound_new");
        // Submit starts disabled until the watcher sees a six-character code.
        submitButton.setEnabled(false);
        submitButton.setTextColor(DeviceViewHelper.getColor(context, submitButton.isEnabled() ?
                "app_title_white" : "image_item_text_color"));

        clearButton = (ImageView) findViewById(R.id.iv_clear_code);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field fires the watcher, which disables submit and hides this icon
                // again.
                identifyCodeInput.setText("");
            }
        });
        clearButton.setVisibility(identifyCodeInput.getText().toString().length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Every view using this listener must carry a numeric tag, or parseInt throws.
        switch (Integer.parseInt(v.getTag().toString())) {
            case 0:
                // The keyboard is hidden before finishing so it does not stay over the previous
                // screen.
                hideKeyboard(backButton);
                finish();
                break;
            case 1:
                requestCode();//获取验证码
                break;
            case 2:
                // verifyCode may already have opened BoundPhoneNumActivity and finished this
                // screen before the keyboard is hidden.
                verifyCode();
                hideKeyboard(submitButton);
            default:
                break;
        }
    }

    /**
     * 验证消息验证码
     */
    private void verifyCode() {
        AppUtils.getInstance();
        // The network check comes first; without a connection, the input is not examined at all.
        if (!PhoneInfoUser.isNetworkAvailable(context)) {
            String msgError = DeviceViewHelper.getString(context, "network_unavailable");
            ToastUtil.showToast(context, msgError);
            return;
        }
        String codeInput = identifyCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(codeInput)) {
            String msgError = DeviceViewHelper.getString(context, "user_input_indentify_code");
            ToastUtil.showToast(context, msgError);
            return;
        }
        // The expected code and its send time are the values handleCodeResponse stored for this
        // number; if none were stored, code is "" and sendTime is 0.
        String code = codePrefs.getString("MSG_CODE_" + phoneNumber, "");
        long sendTime = codePrefs.getLong("MSG_TIME_" + phoneNumber, 0);
        // Whole minutes elapsed since the code was stored: 1,890,000 ms (31.5 minutes) / 60,000
        // gives 31, which fails the check below, while 30 minutes 59 seconds gives 30 and passes.
        int diffTime = (int) ((System.currentTimeMillis() - sendTime) / (1000 * 60));
        Log.d("ChangePhoneNumActivity", "diffTime = " + diffTime);
        // A sendTime of 0 means no code was stored, so expiry is skipped and the comparison below
        // decides; the empty stored code never equals the non-empty input.
        if (diffTime > 30 && sendTime != 0) {
            //验证码已置为无效
            String msgError = DeviceViewHelper.getString(context, "user_get_code_has_died");
            ToastUtil.showToast(context, msgError);
            return;
        }
        if (!TextUtils.equals(codeInput, code)) {
            String msgError = DeviceViewHelper.getString(context, "user_get_code_error");
            ToastUtil.showToast(context, msgError);
            return;
        }
        // On a match, BoundPhoneNumActivity opens with a left-slide transition and this screen
        // finishes, so Back does not return here; the stored code is left in place.
        Intent intent = new Intent(context, BoundPhoneNumActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in,
                R.anim.slide_left_out);
        finish();
    }

    /**
     * 隐藏键盘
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
     * Returns silently when no number is stored. Otherwise the reply arrives in the callback: a
     * non-empty response goes to handleCodeResponse, while an empty one or onFailed shows the
     * failure toast.
     */
    private void requestCode() {
        UserAccountUtil manager = UserAccountUtil.getInstance();
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        /***
         * type 2：用于修改绑定的手机号
         */
        manager.requestIdentify(phoneNumber, 2, new UserAccountUtil.AccountCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("ChangePhoneNumActivity", "response = " + response);
                if (!TextUtils.isEmpty(response)) {
                    handleCodeResponse(response);
                } else {
                    String msgError = DeviceViewHelper.getString(context, "user_get_indentify_code_failed");
                    ToastUtil.showToast(context, msgError);
                    Log.d("ChangePhoneNumActivity", "response is null");
                }
            }

            @Override
            public void onFailed(String msg) {
                String msgError = DeviceViewHelper.getString(context, "user_get_indentify_code_failed");
                Log.d("ChangePhoneNumActivity", "msgFailed = " + msg);
                ToastUtil.showToast(context, msgError);
            }
        }, context);
    }

    /**
     * The response is passed through PayUtil.xorDecode with CommonData.AESKey as UTF-8; if that
     * throws, data stays null and the failure toast is shown in the final else.
     */
    private void handleCodeResponse(String response) {
        String data = null;
        try {
            data = PayUtil.xorDecode(response, CommonData.AESKey, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ChangePhoneNumActivity", "exception = " + e.getMessage());
        }
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonResp = new JSONObject(data);
                // A missing status or flag defaults to "0", so a reply without status counts as a
                // failure.
                String status = jsonResp.optString("status", "0");
                String flag = jsonResp.optString("flag", "0");
                Log.d("ChangePhoneNumActivity", "status:" + status + "  flag:" + flag);
                // Only status "1" is success. Within it, flag "0" means the code was sent, flag
                // "1" shows the reach-limit message, and any other flag is only logged.
                if (!TextUtils.equals(status, "1")) {
                    String msgError = DeviceViewHelper.getString(context, "user_get_indentify_code_failed");
                    ToastUtil.showToast(context, msgError);
                } else {
                    if (TextUtils.equals(flag, "0")) {
                        String msgTip = DeviceViewHelper.getString(context, "user_get_code_has_send");
                        ToastUtil.showToast(context, msgTip);
                        // During the countdown the get-code button is hidden, so no new request
                        // can be made until it ends.
                        if (getCodeButton != null && countdownView != null) {
                            getCodeButton.setVisibility(View.GONE);
                            countdownView.setVisibility(View.VISIBLE);
                            countdownSeconds = 60;
                            msgTip = DeviceViewHelper.getString(context, "user_get_indentify_code_again");
                            countdownView.setText(countdownSeconds + msgTip);
                            // Removing any pending message 100 first keeps a single tick chain if
                            // another success arrives mid-countdown.
                            countdownHandler.removeMessages(100);
                            countdownHandler.sendEmptyMessageDelayed(100, 1000);
                        }
                        String code = jsonResp.optString("code");
                        if (!TextUtils.isEmpty(code)) {
                            Log.d("ChangePhoneNumActivity", "code:" + code);
                            // Code and timestamp go under keys suffixed with the phone number, the
                            // same keys verifyCode reads. A new code overwrites both and restarts
                            // the 30-minute window.
                            codePrefs.edit().putString("MSG_CODE_" + phoneNumber, code).apply();
                            codePrefs.edit().putLong("MSG_TIME_" + phoneNumber, System.currentTimeMillis()).apply();
                        } else {
                            Log.d("ChangePhoneNumActivity", "code is empty");
                        }
                    } else if (TextUtils.equals(flag, "1")) {
                        String msgError = DeviceViewHelper.getString(context, "user_get_code_reach_limit");
                        ToastUtil.showToast(context, msgError);
                    } else {
                        Log.d("ChangePhoneNumActivity", "暂无处理");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("ChangePhoneNumActivity", "exception = " + e.getMessage());
                String msgError = DeviceViewHelper.getString(context, "user_get_indentify_code_failed");
                ToastUtil.showToast(context, msgError);
            }
        } else {
            Log.d("ChangePhoneNumActivity", "data is empty");
            String msgError = DeviceViewHelper.getString(context, "user_get_indentify_code_failed");
            ToastUtil.showToast(context, msgError);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending ticks are dropped so the handler no longer updates views after the activity is
        // destroyed.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Created with the no-argument Handler constructor during activity construction, so ticks run
     * on the main thread. Each message 100 lowers the count and reposts itself one second later;
     * at 0 it swaps back to the get-code button. From 60, the label reaches 0 after 60 ticks, and
     * the 61st tick, about 61 seconds after the request succeeded, shows the button.
     */
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100 && getCodeButton != null && countdownView != null) {
                if (countdownSeconds > 0) {
                    countdownSeconds--;
                    String msgTip = DeviceViewHelper.getString(context, "user_get_indentify_code_again");
                    countdownView.setText(countdownSeconds + msgTip);
                    countdownHandler.removeMessages(100);
                    countdownHandler.sendEmptyMessageDelayed(100, 1000);
                } else {
                    getCodeButton.setVisibility(View.VISIBLE);
                    countdownView.setVisibility(View.GONE);
                }
            }
        }
    };
}
