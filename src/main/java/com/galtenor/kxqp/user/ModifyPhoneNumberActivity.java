/*
 * Lets a user change the phone number on their account in two stages on one screen. First the user
 * requests a code sent to their email. The decrypted server reply's code and send time are stored
 * in shared preferences keyed by that email, and a 60-second resend countdown runs through the
 * Handler. The confirm button compares the typed code with the stored one and rejects codes older
 * than 30 minutes. On a match the layout switches to phone-number entry and the button's tag
 * changes from 4 to 5. Stage two checks the number, asks for confirmation in a dialog and posts
 * it; on success the new number is saved locally, a login-switch broadcast is sent and the screen
 * closes.
 */
package com.galtenor.kxqp.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.UserUtil;
import com.galtenor.kxqp.util.DensityUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click listener serves every button: each view carries an Integer tag (1 back, 2 clear, 3 get
 * code, 4 verify, 5 submit) and onClick switches on it, so the confirm button changes meaning just
 * by being retagged.
 */
public class ModifyPhoneNumberActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 关闭
     */
    private ImageView backButton;

    /**
     * Heading text, replaced with the "input_new_phone" string once the code is verified.
     */
    private TextView noteText;

    /**
     * 邮箱（部分隐藏）
     */
    private TextView emailText;

    /**
     * 输入验证码容器
     */
    private LinearLayout identifyCodeLayout;

    /**
     * 输入验证码
     */
    private EditText identifyCodeInput;

    /**
     * 发送验证码
     */
    private TextView getCodeText;

    /**
     * 倒计时
     */
    private TextView countDownText;

    /**
     * 验证码错误
     */
    private TextView codeWrongText;

    /**
     * 输入手机号容器
     */
    private RelativeLayout phoneNumberLayout;

    /**
     * 输入手机号
     */
    private EditText phoneNumberInput;

    /**
     * 清除输入
     */
    private ImageView clearButton;

    /**
     * 保存修改或完成验证
     */
    private TextView sureText;

    /**
     * 修改手机号提示
     */
    private TextView noticeText;

    /**
     * 邮箱
     */
    private String email;

    /**
     * app接口获取到的验证码
     */
    private String identifyCode;

    /**
     * 用户注册的手机号
     */
    private String phoneNumber;

    /**
     * Seconds left before another code may be requested; reset to 60 on each successful send and
     * decremented once per handler tick.
     */
    private int countDown = 60;

    /**
     * Holds the last received code under "MSG_CODE_" plus the email and its send time in
     * milliseconds under "MSG_TIME_" plus the email; written by requestIdentifyCode and read by
     * the verify branch of onClick.
     */
    private SharedPreferences preferences;

    private Context context;

    /**
     * Message 1 is one countdown tick and message 2 shows the server-error toast; callbacks send
     * these messages instead of repeating the toast code.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Each tick shows the current value, then decrements, so starting from 60 the
                    // text reads 60s, 59s ... 1s, and the tick about 60 seconds later finds 0 and
                    // brings back the get-code button.
                    if (countDown > 0) {
                        countDownText.setText(countDown + "s后重发");
                        countDown--;
                        // Removing any pending tick before scheduling the next keeps a single
                        // one-second chain running.
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 1000);
                    } else {
                        getCodeText.setVisibility(View.VISIBLE);
                        countDownText.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    // 服务器异常
                    ToastUtil.showToast(context, DensityUtil.getString(context, "server_exception"));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(DensityUtil.getLayoutId(this, "activity_change_num"));
        phoneNumber = getIntent().getStringExtra("phone");
        email = getIntent().getStringExtra("email");
        // On API 11 and later MODE_MULTI_PROCESS is passed; older versions get MODE_PRIVATE.
        preferences = context.getSharedPreferences("MSG_INDENTIFY_CODE", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // Without either a phone number or an email there is nothing to verify against, so the
        // screen closes before any view is bound.
        if (TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(email)) {
            finish();
            return;
        }
        initViews();
    }

    /**
     * Binds views by resource name and tags each clickable view; only the code-entry stage is made
     * visible here, while the phone-number layout and notice are shown later by the verify branch.
     */
    private void initViews() {
        backButton = (ImageView) findView(context, "iv_back");
        noteText = (TextView) findView(context, "tv_note");
        emailText = (TextView) findView(context, "tv_email");
        identifyCodeLayout = (LinearLayout) findView(context, "ll_input_identify_code");
        identifyCodeInput = (EditText) findView(context, "et_input_identify_code");
        getCodeText = (TextView) findView(context, "tv_get_identify_code");
        countDownText = (TextView) findView(context, "tv_time_down");
        codeWrongText = (TextView) findView(context, "tv_code_wrong");
        phoneNumberLayout = (RelativeLayout) findView(context, "rl_input_phone_num");
        phoneNumberInput = (EditText) findView(context, "et_input_phone_num");
        clearButton = (ImageView) findView(context, "iv_clear");
        sureText = (TextView) findView(context, "tv_sure");
        noticeText = (TextView) findView(context, "tv_notice");
        backButton.setOnClickListener(this);
        backButton.setTag(1);
        emailText.setText(maskEmail(email));
        identifyCodeLayout.setVisibility(View.VISIBLE);
        getCodeText.setOnClickListener(this);
        getCodeText.setTag(3);
        identifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The wrong-code hint is hidden only when the field becomes empty, so it stays visible
            // while the user edits a wrong code.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    codeWrongText.setVisibility(View.INVISIBLE);
                }
            }
        });
        clearButton.setOnClickListener(this);
        clearButton.setTag(2);
        sureText.setOnClickListener(this);
        sureText.setTag(4);
    }

    @Override
    protected void onDestroy() {
        // Clearing all messages stops the countdown chain, which otherwise reschedules itself
        // every second after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Resolves a view id from its resource name through DensityUtil and looks it up in this
     * activity's layout.
     */
    private View findView(Context context, String key) {
        return findViewById(DensityUtil.getViewId(context, key));
    }

    @Override
    public void onClick(View v) {
        // Every registered view gets an Integer tag in initViews or the verify branch; a view
        // without one would fail here when the tag is unboxed.
        int tag = (Integer) v.getTag();
        switch (tag) {
            case 1:
                finish();
                break;
            case 2:
                phoneNumberInput.setText("");
                break;
            case 3:
                // 重新获取验证码接口
                requestIdentifyCode(email);
                break;
            case 4:
                String identifyCodeString = identifyCodeInput.getText().toString();
                if (TextUtils.isEmpty(identifyCodeString)) {
                    ToastUtil.showToast(context, DensityUtil.getString(context, "identify_cant_null"));
                    return;
                }
                // Defaults are "" for the code and 0 for the time when nothing has been stored for
                // this email.
                String code = preferences.getString("MSG_CODE_" + email, "");
                long time = preferences.getLong("MSG_TIME_" + email, 0);
                long current = System.currentTimeMillis();
                long gap = current - time;
                // Age is truncated to whole minutes: a gap of 1,830,000 ms gives 30 and passes,
                // 1,860,000 ms gives 31 and is rejected.
                int minute = (int) (gap / 1000 / 60);
                // A time of 0 means nothing was stored, so the age check is skipped; Math.abs also
                // rejects a stored time more than 30 minutes ahead of the clock.
                if (Math.abs(minute) > 30 && time != 0) {
                    String msg = DeviceViewHelper.getString(context, "user_get_code_has_died");
                    ToastUtil.showToast(context, msg);
                    codeWrongText.setVisibility(View.VISIBLE);
                    return;
                }
                if (TextUtils.equals(identifyCodeString, code)) {
                    // 验证成功,重置界面提示用户输入新的手机号
                    noteText.setText(DensityUtil.getString(context, "input_new_phone"));
                    emailText.setVisibility(View.GONE);
                    identifyCodeLayout.setVisibility(View.GONE);
                    phoneNumberLayout.setVisibility(View.VISIBLE);
                    sureText.setText(DensityUtil.getString(context, "sure"));
                    // Retagging to 5 sends the next click on this button to the submit branch
                    // instead of verifying again.
                    sureText.setTag(5);
                    noticeText.setVisibility(View.VISIBLE);
                } else {
                    // 验证码错误
                    codeWrongText.setVisibility(View.VISIBLE);
                }
                break;
            case 5:
                String phoneNumberString = phoneNumberInput.getText().toString();
                // Only a number accepted by LoginFragment.isPhoneNumber reaches the confirmation
                // dialog.
                if (LoginFragment.isPhoneNumber(phoneNumberString)) {
                    showConfirmDialog(context, phoneNumberString);
                } else {
                    // 请输入正确的手机账号
                    ToastUtil.showToast(context, DensityUtil.getString(context, "user_input_legal_account_phone_number"));
                }
                break;
        }
    }

    /**
     * 服务器获取验证码
     * @param email 发送验证码的邮箱地址
     */
    private void requestIdentifyCode(String email) {
        // This try covers only building and sending the request; an exception there is printed and
        // the user sees nothing.
        try {
            // Starts from the common request JSON built for the registered phone number, then adds
            // the email the code should go to.
            String json = UserUtil.getInstance().buildRequestJson(context, phoneNumber);
            JSONObject jsonObject = new JSONObject(json);
            jsonObject.put("email", email);
            String message = jsonObject.toString();
            HttpRequestHelper.getInstance().fetchWithParams(CommonData.EMAIL_IDENTIFY_URL, message, new HttpRequestHelper.ResultCallback() {
                @Override
                public void onSuccess(String result) {
                    Log.d("ModifyPhoneNumber", "onSuccess: " + result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            // This reply is AES-decrypted before parsing, and its "success" field
                            // decides the outcome: 1 sent, 2 send limit reached, anything else the
                            // server-error message.
                            String decryptoResult = AesUtils.decryptWithKey(result, CommonData.AESKey);
                            JSONObject jsonObject = new JSONObject(decryptoResult);
                            int success = jsonObject.optInt("success");
                            if (success == 1) {
                                // A fresh send restarts the countdown at 60 and swaps the get-code
                                // button for the countdown text; the pending tick is removed
                                // before the first one is sent immediately, so repeated successes
                                // never run two chains.
                                countDown = 60;
                                getCodeText.setVisibility(View.GONE);
                                countDownText.setVisibility(View.VISIBLE);
                                handler.removeMessages(1);
                                handler.sendEmptyMessage(1);
                                identifyCode = jsonObject.optString("code");
                                if (!TextUtils.isEmpty(identifyCode)) {
                                    // 发送成功后将验证码保存在本地，用于验证时对比
                                    preferences.edit().putString("MSG_CODE_" + email, identifyCode).apply();
                                    preferences.edit().putLong("MSG_TIME_" + email, System.currentTimeMillis()).apply();
                                } else {
                                    Log.d("ModifyPhoneNumber", "code is empty");
                                }
                            } else if (success == 2){
                                String msg = DensityUtil.getString(context, "user_get_code_reach_limit");
                                ToastUtil.showToast(context, msg);
                            }else {
                                handler.removeMessages(2);
                                handler.sendEmptyMessage(2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.removeMessages(2);
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        String msg = DensityUtil.getString(context, "user_get_indentify_code_failed");
                        ToastUtil.showToast(context, msg);
                        Log.d("ModifyPhoneNumber", "response is null");
                    }
                }

                @Override
                public void onFailure(String e) {
                    Log.d("ModifyPhoneNumber", "onFailed: " + e);
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(2);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * phone is the registered number and bind the new one. The request adds bz "phone", data set
     * to the new number and originPhone set to the old one. Unlike the code request, the reply is
     * parsed without decryption and its outcome is read from "code", not "success".
     */
    private void submitNewPhone(String phone, String bind) {
        try {
            String json = UserUtil.getInstance().buildRequestJson(context, this.phoneNumber);
            JSONObject jsonObject = new JSONObject(json);
            jsonObject.put("bz", "phone");
            jsonObject.put("data", bind);
            jsonObject.put("originPhone", phone);
            String message = jsonObject.toString();
            ProgressDialogHelper progressDialogHelper = ProgressDialogHelper.getInstance();
            progressDialogHelper.setContext(context);
            // The progress dialog is shown before the request starts and dismissed first thing in
            // onSuccess.
            progressDialogHelper.showProgressDialog(DensityUtil.getString(context, "submitting"));
            HttpRequestHelper.getInstance().fetchWithParams(CommonData.BIND_EMAIL_PHONE_URL, message, new HttpRequestHelper.ResultCallback() {
                @Override
                public void onSuccess(String result) {
                    Log.d("ModifyPhoneNumber", "onSuccess: " + result);
                    progressDialogHelper.dismissProgressDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        if (code == 1) {
                            // On success the new number is saved through SpAesUtil under both
                            // USER_NAME and the phone-number key in the USERINFO file.
                            SharedPreferences spf = context.getSharedPreferences("USERINFO", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                            SpAesUtil.getInstance().putString2(spf, "USER_NAME", bind);
                            SpAesUtil.getInstance().putString2(spf, CommonData.USER_PHONENUMBER, bind);
                            // The broadcast action is the package name plus
                            // "_action_login_switch", with type 0 as its extra, for any receiver
                            // registered for that action.
                            String action = context.getPackageName() + "_action_login_switch";
                            Intent intent = new Intent(action);
                            intent.putExtra("type", 0);
                            context.sendBroadcast(intent);
                            finish();
                            ToastUtil.showToast(context, DensityUtil.getString(context, "modify_success"));
                        } else if (code == 2) {
                            // Code 2 shows the server's own msg text instead of a local string.
                            String msg = jsonObject.optString("msg");
                            ToastUtil.showToast(context, msg);
                        } else {
                            // 服务器异常
                            handler.removeMessages(2);
                            handler.sendEmptyMessage(2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.removeMessages(2);
                        handler.sendEmptyMessage(2);
                    }
                }

                @Override
                public void onFailure(String e) {
                    Log.d("ModifyPhoneNumber", "onFailed: " + e);
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(2);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the first two characters and everything from the character before the '@', hiding the
     * rest of the local part: with local part "abcdef" the '@' is at index 6, giving "ab" + "***"
     * + "f@" and the domain. A null value, or one whose '@' is missing or at index 2 or less, is
     * returned unchanged.
     */
    private String maskEmail(String email) {
        int index = email == null ? -1 : email.indexOf("@");
        if (index > 2) {
            String mask = "***";
            email = email.substring(0,2) + mask + email.substring(index - 1);
        }
        return email;
    }

    /**
     * The phoneNumber parameter is the newly typed number and shadows the field; it is formatted
     * into the dialog_modify_num template. Only the right button submits; the left button and
     * touching outside just close the dialog.
     */
    private void showConfirmDialog(Context context, String phoneNumber) {
        String contentFormat = DensityUtil.getString(context, "dialog_modify_num");
        String content = String.format(contentFormat, phoneNumber);
        Dialog dialog = NoticeDialogUtil.createDialog(context, content, false,
                DensityUtil.getString(context, "exit_dialog_no"),
                DensityUtil.getString(context,"exit_dialog_yes"),
                new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        dialog.dismiss();
                        // The qualified field is the registered number from the intent, while the
                        // bare phoneNumber is the new number passed to this method.
                        submitNewPhone(ModifyPhoneNumberActivity.this.phoneNumber, phoneNumber);
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
