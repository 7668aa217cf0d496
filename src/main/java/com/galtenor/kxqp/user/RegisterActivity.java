/*
 * Handles phone-number registration: the user enters a phone number, requests an SMS verification
 * code, sets a password and submits. requestIdentifyCode sends the number through UserAccountUtil.
 * handleIdentifyCodeResponse then decodes the reply, saves the returned code and its arrival time
 * in the MSG_INDENTIFY_CODE preferences keyed by phone number, and starts a 60-second countdown
 * driven by messageHandler. submitRegistration validates the inputs locally and checks the typed
 * code against the saved one and its age. registerOnServer then encrypts the JSON from
 * buildRequestParams and posts it. On success the account values go into the USERINFO preferences,
 * and the screen either opens LoginActivity or returns RESULT_OK, depending on the isFirst extra.
 */
package com.galtenor.kxqp.user;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.bean.BeanGroup;
import com.galtenor.kxqp.bean.DeviceInfo;
import com.galtenor.kxqp.bean.ServerInfoBean;
import com.galtenor.kxqp.bean.StatBean;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.TouTiaoApiUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页  输入手机号和密码
 */

public class RegisterActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "RegisterActivity";
    private ImageView backButton;  //注册返回按钮
    private TextView getCodeButton;  //获取验证码
    private TextView registerButton;  //注册
    private TextView countdownText; //倒计时
    private EditText phoneInput;  //手机输入框
    private EditText passwordInput;  //密码输入框
    private EditText identifyCodeInput;  //验证码输入框
    private ImageView eyeButton;  //睁眼和闭眼按钮
    /**
     * Read from the launching intent in onCreate; after a successful registration, true opens
     * LoginActivity and false returns RESULT_OK to the caller.
     */
    private boolean isFirst = false;
    /**
     * Assigned only once registration succeeds, then used to persist the account fields.
     */
    private SharedPreferences userInfoPrefs;
    /**
     * Holds the last received verification code and its arrival time for each phone number, under
     * the keys MSG_CODE_<phone> and MSG_TIME_<phone>; submitRegistration reads both back.
     */
    private SharedPreferences codePrefs;
    /**
     * Seconds left before another code may be requested; showCodeSent sets it to 60 and each tick
     * of message 100 lowers it by one.
     */
    private int countdownSeconds; //倒计时
    /**
     * false while the password is masked; each tap on the eye icon flips it, and the icon is
     * chosen from the new value.
     */
    private boolean flag = false; //密码明文和密码密钥的转换标识
    private View rootView;
    /**
     * Created while the activity is being instantiated on the main thread, so it runs on the main
     * looper and may update the views directly.
     */
    Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message 100 is one countdown tick. Trace from showCodeSent: the text shows 60 at
            // t=0, 59 at t=1 s and so on down to 0 at t=60 s; the tick at t=61 s finds 0 and swaps
            // the get-code button back in.
            if(msg.what == 100){
                // The views stay null if the layout failed to inflate, so there is nothing to
                // update.
                if(getCodeButton == null || countdownText == null){
                    return;
                }
                if(countdownSeconds > 0){
                    countdownSeconds--;
                    String afterTag = DeviceViewHelper.getStringByName(RegisterActivity.this.context, "user_get_indentify_code_again");
                    countdownText.setText(countdownSeconds + afterTag);
                    // Removing pending ticks first keeps a single chain alive, so the count never
                    // drops by more than one per second.
                    messageHandler.removeMessages(100);
                    messageHandler.sendEmptyMessageDelayed(100, 1000);
                }else{
                    getCodeButton.setVisibility(View.VISIBLE);
                    countdownText.setVisibility(View.GONE);
                }
            }
        }
    };
    private Context context;
    /**
     * Built lazily by showProgressDialog and set back to null by dismissProgressDialog, so each
     * show after a dismiss builds a fresh dialog.
     */
    private Dialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // MODE_MULTI_PROCESS is used from API 11 on, so values written by another process are
        // reread; the stored code outlives this screen and is read back in submitRegistration.
        codePrefs = context.getSharedPreferences("MSG_INDENTIFY_CODE", Build.VERSION.SDK_INT < 11?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS);
        isFirst = getIntent().getBooleanExtra("isFirst", false);

        // The layout is looked up by name; if it cannot be inflated the activity stays blank and
        // initViews is skipped, leaving every view field null.
        rootView = DeviceViewHelper.inflateLayout(context, "activity_register");
        if(rootView != null) {
            setContentView(rootView);
        }else{
            return;
        }

        initViews();
    }

    private void initViews() {

        //注册返回按钮
        FindViewUtil findViewUtil = FindViewUtil.getInstance(context);
        // The numbers passed as the third argument here and below (0 back, 1 register, 2 eye, 3
        // get code) are the values onClick switches on from each view's tag.
        backButton = (ImageView) findViewUtil.findViewByIdWithTag(rootView, R.id.iv_back, 0);
        backButton.setOnClickListener(this);

        //手机输入框
        phoneInput = (EditText) findViewById(R.id.et_input_phone_number);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the phone number also clears the password and the code, so a different
                // number never starts with another number's entries.
                if (TextUtils.isEmpty(editable)){
                    if(passwordInput != null){
                        passwordInput.setText("");
                    }
                    if(identifyCodeInput != null){
                        identifyCodeInput.setText("");
                    }
                }
            }
        });

        //密码输入框
        passwordInput = (EditText) findViewById(R.id.et_set_password);

        //睁眼和闭眼按钮
        eyeButton = (ImageView) findViewUtil.findViewByIdWithTag(rootView, R.id.iv_switch, 2);
        eyeButton.setOnClickListener(this);

        //验证码输入框
        identifyCodeInput = (EditText) findViewById(R.id.et_input_identify_code);
        identifyCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Go action on the last field hides the keyboard and submits the
                // form, the same way the register button does.
                if(actionId == EditorInfo.IME_ACTION_GO){
                    hideKeyboard(v);
                    submitRegistration();
                    return true;
                }
                return false;
            }
        });

        //确认注册按钮
        registerButton = (TextView) findViewUtil.findViewByIdWithTag(rootView, R.id.tv_register, 1);
        registerButton.setOnClickListener(this);

        //获取验证码
        getCodeButton = (TextView) findViewUtil.findViewByIdWithTag(rootView, R.id.tv_get_indentify_code, 3);
        getCodeButton.setOnClickListener(this);

        //倒计时
        countdownText = (TextView) findViewById(R.id.tv_time_down);
    }

    @Override
    public void onClick(View view) {
        // Dispatch relies on each clicked view's tag holding an integer string; that value picks
        // the action.
        switch (Integer.valueOf(view.getTag().toString())){
            case 0://注册返回按钮
                closeActivity();
                break;
            case 1://确认注册
                hideKeyboard(registerButton);
                submitRegistration();
                break;
            case 2://睁眼和闭眼按钮
                if(passwordInput != null){
                    // The first tap (flag false) switches to plain text and, after the flip, shows
                    // the open-eye icon; the next tap masks the password again and shows the
                    // closed eye.
                    if(!flag){
                        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }else{
                        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    flag = !flag;
                    passwordInput.postInvalidate();
                    // Changing the transformation method can move the caret, so it is placed back
                    // at the end of the text.
                    Editable text = passwordInput.getText();
                    if(text instanceof Spannable){
                        Selection.setSelection((Spannable)text, text.length());
                    }
                }

                int openId = R.drawable.eye_open;
                int closeId = R.drawable.eye_close;

                if(!flag){
                    eyeButton.setImageDrawable(context.getResources().getDrawable(closeId));
                }else{
                    eyeButton.setImageDrawable(context.getResources().getDrawable(openId));
                }
                break;
            case 3://获取验证码
                requestIdentifyCode();
                break;
            // Opens LoginActivity and closes this screen with the same slide transition used after
            // a first-time registration.
            case 4:
                int enterId = R.anim.slide_left_in;
                int exitId = R.anim.slide_left_out;
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
                RegisterActivity.this.closeActivity();
                overridePendingTransition(enterId, exitId);
                break;
        }
    }

    /**
     * 获取验证码
     */
    private void requestIdentifyCode() {
        // The checks run in order: empty number, phone pattern, then network. Each failure shows
        // its own toast and sends no request.
        if(phoneInput != null){
            String phoneNumber = phoneInput.getText().toString().trim();
            if(TextUtils.isEmpty(phoneNumber)){
                String toastMsg = DeviceViewHelper.getStringByName(context, "user_input_phone_number");
                ToastUtil.showToast(context, toastMsg);
                return;
            }
            boolean isPhoneNumber = isPhoneNumber(phoneNumber);
            if(!isPhoneNumber){
                String toastMsg = DeviceViewHelper.getStringByName(context, "user_input_legal_phone_number");
                ToastUtil.showToast(context, toastMsg);
                return;
            }
            AppUtils.getInstance();
            boolean networkAvailable = PhoneInfoUser.isNetworkAvailable(context);
            if(!networkAvailable){
                String toastMsg = DeviceViewHelper.getStringByName(context, "network_unavailable");
                ToastUtil.showToast(context, toastMsg);
                return;
            }
            UserAccountUtil.getInstance().requestIdentify(phoneNumber, 1, new UserAccountUtil.AccountCallback() {

                @Override
                public void onSuccess(String response) {
                    Log.d(TAG, "response = " + response);
                    // An empty success body is treated like a failure and shows the code-failed
                    // toast.
                    if(!TextUtils.isEmpty(response)){
                        handleIdentifyCodeResponse(response);
                    }else{
                        String toastMsg = DeviceViewHelper.getStringByName(context, "user_get_indentify_code_failed");
                        ToastUtil.showToast(context, toastMsg);
                        Log.d(TAG, "response is null");
                    }
                }

                @Override
                public void onFailed(String msg) {
                    String toastMsg = DeviceViewHelper.getStringByName(context, "user_get_indentify_code_failed");
                    Log.d(TAG, "msgFailed = " + msg);
                    ToastUtil.showToast(context, toastMsg);
                }
            }, context);


        }else {
            Log.d(TAG, "获取不到控件" );
        }
    }

    //处理验证码返回结果
    private void handleIdentifyCodeResponse(String response) {
        String decodeString = null;
        try {
            // The reply is decoded with PayUtil.xorDecode using CommonData.AESKey. A decode
            // exception leaves decodeString null, which falls through to the empty-data branch and
            // its failure toast.
            decodeString = PayUtil.xorDecode(response, CommonData.AESKey, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "exception = " + e.getMessage());
        }
        if(!TextUtils.isEmpty(decodeString)){
            try {
                JSONObject jsonObject = new JSONObject(decodeString);
                // A missing status defaults to "0" and counts as failure. Only "1" goes on to read
                // flag, whose missing value also defaults to "0", so a success reply without a
                // flag is handled as code sent.
                String status = jsonObject.optString("status", "0");
                Log.d(TAG, "status = " + status);
                if(TextUtils.equals(status, "1")){//成功返回
                    String flag = jsonObject.optString("flag", "0");
                    Log.d(TAG, "flag = " + flag);
                    if(TextUtils.equals(flag, "0")){//成功返回验证码
                        // The countdown starts even if the reply carries no code. In that case
                        // nothing is stored, and a later submit compares against whatever was
                        // saved earlier for this number, or against an empty string.
                        showCodeSent();
                        String code = jsonObject.optString("code");
                        if(!TextUtils.isEmpty(code)){
                            //将验证码和当前时间保存下来,用来校验和判断验证码是否过期
                            codePrefs.edit().putString("MSG_CODE_" + phoneInput.getText().toString().trim(), code).apply();
                            codePrefs.edit().putLong("MSG_TIME_" + phoneInput.getText().toString().trim(), System.currentTimeMillis()).apply();
                        }else{
                            Log.d(TAG, "code is empty");
                        }
                    }else if(TextUtils.equals(flag, "1")){//获取次数达到上限
                        String toastMsg = DeviceViewHelper.getStringByName(context, "user_get_code_reach_limit");
                        ToastUtil.showToast(context, toastMsg);
                    }else if(TextUtils.equals(flag, "2")){//已经注册过了
                        String toastMsg = DeviceViewHelper.getStringByName(context, "has_register");
                        ToastUtil.showToast(context, toastMsg);
                    }else{//其它暂无处理
                        Log.d(TAG, "暂无处理");
                    }
                }else{//获取验证码失败
                    String toastMag = DeviceViewHelper.getStringByName(context, "user_get_indentify_code_failed");
                    ToastUtil.showToast(context, toastMag);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "exception = " + e.getMessage());
                String toastMag = DeviceViewHelper.getStringByName(context, "user_get_indentify_code_failed");
                ToastUtil.showToast(context, toastMag);
            }
        }else{
            Log.d(TAG, "data is empty");
            String toastMag = DeviceViewHelper.getStringByName(context, "user_get_indentify_code_failed");
            ToastUtil.showToast(context, toastMag);
        }
    }

    //验证码已发送，开始倒计时
    private void showCodeSent() {
        String hasSend = DeviceViewHelper.getStringByName(context, "user_get_code_has_send");
        // The toast is shown before the null check, so the user is told the code was sent even if
        // the countdown views are missing.
        ToastUtil.showToast(context, hasSend);

        if(getCodeButton == null || countdownText == null){
            return;
        }
        getCodeButton.setVisibility(View.GONE);
        countdownText.setVisibility(View.VISIBLE);

        // Starts at 60; messageHandler describes how the ticks count down and when the button
        // returns.
        countdownSeconds = 60;//开始倒计时
        String afterTag = DeviceViewHelper.getStringByName(context, "user_get_indentify_code_again");
        countdownText.setText(countdownSeconds + afterTag);
        messageHandler.removeMessages(100);
        messageHandler.sendEmptyMessageDelayed(100, 1000);
    }

    /**
     * 注册
     */
    private void submitRegistration() {
        // The order decides which toast the user sees: network, empty phone, empty password,
        // length 6–20, phone pattern, password characters, empty code, code age, then code match.
        // The server is contacted only when all of them pass.
        AppUtils appUtils = AppUtils.getInstance();
        boolean networkAvailable = PhoneInfoUser.isNetworkAvailable(context);
        if(!networkAvailable){
            String toastMsg = DeviceViewHelper.getStringByName(context, "network_unavailable");
            ToastUtil.showToast(context, toastMsg);
            return;
        }
        String phoneNumber = phoneInput.getText().toString().trim();
        if(TextUtils.isEmpty(phoneNumber)){
            String toastMsg = DeviceViewHelper.getStringByName(context, "user_input_phone_number");
            ToastUtil.showToast(context, toastMsg);
            return;
        }
        String password = passwordInput.getText().toString().trim();
        if(TextUtils.isEmpty(password)){
            String toastMsg = DeviceViewHelper.getStringByName(context, "please_set_password");
            ToastUtil.showToast(context, toastMsg);
            return;
        }
        // Length is checked before the character rule, so a 5-character password gets the length
        // message rather than the character-set one.
        if(!TextUtils.isEmpty(password) && (password.length() < 6 || password.length() > 20)){
            String toastMsg = DeviceViewHelper.getStringByName(context, "account_password_length");
            ToastUtil.showToast(context, toastMsg);
            return;
        }
        boolean phoneNumberCheck = isPhoneNumber(phoneNumber);
        if(!phoneNumberCheck){//非法手机号码
            String toastMsg = DeviceViewHelper.getStringByName(context, "user_input_legal_phone_number");
            ToastUtil.showToast(context, toastMsg);
            return;
        }
        boolean psdLegal = isValidPassword(password);
        if(!psdLegal){//非法密码，应为6到20位数字或英文字母
            String toastMsg = DeviceViewHelper.getStringByName(context, "password_group");
            ToastUtil.showToast(context, toastMsg);
            return;
        }
        if(TextUtils.isEmpty(identifyCodeInput.getText().toString().trim())){
            String toastMsg = DeviceViewHelper.getStringByName(context, "user_input_indentify_code");
            ToastUtil.showToast(context, toastMsg);
            return;
        }
        //验证码
        String inputIndentifyCode = identifyCodeInput.getText().toString().trim();
        // Both lookups key on the trimmed phone field, so they find the pair saved by
        // handleIdentifyCodeResponse only if the same number was in the field when the code
        // arrived.
        String curIdentifyCode = codePrefs.getString("MSG_CODE_" + phoneInput.getText().toString().trim(), "");
        long timeIdentifyCode = codePrefs.getLong("MSG_TIME_" + phoneInput.getText().toString().trim(), 0);
        long timeSpan = System.currentTimeMillis() - timeIdentifyCode;
        // Age is counted in whole minutes, truncated: 30 min 59 s gives 30 and passes, while 31
        // min gives 31 and is rejected. A stored time of 0 means no code was ever saved for this
        // number, so the age check is skipped.
        int diff = (int) (timeSpan / (1000 * 60));
        Log.d(TAG, "diffTime = " + diff);
        if(diff > 30 && timeIdentifyCode != 0){
            String toastMsg = DeviceViewHelper.getStringByName(context, "user_get_code_has_died");
            ToastUtil.showToast(context, toastMsg);
            return;
        }
        // With no stored code the default is an empty string; an empty input was already rejected
        // above, so this comparison then always fails.
        if(!TextUtils.equals(inputIndentifyCode, curIdentifyCode)){
            String toastMsg = DeviceViewHelper.getStringByName(context, "user_get_code_error");
            ToastUtil.showToast(context, toastMsg);
            return;
        }

        // When PayUtil.isSupported is true, registration also requires ShareUtil.checkImei to
        // pass; if it does not, the method returns with only a log line. Both paths end in the
        // same registerOnServer call.
        if(PayUtil.isSupported(context)){
            if(!ShareUtil.getInstance().checkImei(context)){
                Log.d(TAG, "没有获取到imei");
                return;
            }
            //注册服务器请求
            registerOnServer(phoneNumber, password);
        }else {
            //注册服务器请求
            registerOnServer(phoneNumber, password);
        }
    }

    private void registerOnServer(String phoneNumber, String password) {
        Log.d(TAG, "toserver start");
        //向服务器发送注册请求
        String requestParams = buildRequestParams(phoneNumber, password, 1);
        if(TextUtils.isEmpty(requestParams)){
            Log.d(TAG, "requestParams is empty");
            String toastMsg = DeviceViewHelper.getStringByName(context, "server_exception");
            ToastUtil.showToast(context, toastMsg);
            return;
        }
        // The dialog ignores the back key until onSuccess or onFailure dismisses it, and both
        // callbacks dismiss it before anything else.
        showProgressDialog("user_registering");
        // Only the request body is encrypted; the reply below is parsed directly as JSON.
        String encryptWithDefaultKey = AesUtils.encryptWithDefaultKey(requestParams);
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.registerUrl, encryptWithDefaultKey, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String data) {
                dismissProgressDialog();
                Log.d(TAG, "onsuccess = " + data);
                if(!TextUtils.isEmpty(data)){
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // optInt returns 0 when flag is missing, which lands in the
                        // server-exception branch along with any value other than 1 or 2.
                        int flag = jsonObject.optInt("flag");
                        Log.d(TAG, "flag = " + flag);
                        if(flag == 1){//注册成功
                            // The push callback only logs its result, so its outcome does not
                            // change the rest of the success path.
                            TouTiaoApiUtil.pushRegist(context, TouTiaoApiUtil.getParams(context), new TouTiaoApiUtil.ResultCallback() {
                                @Override
                                public void onResult(String result) {

                                    Log.d(TAG, "pushRegist onSuccess: " + result);
                                }
                            });
                            PayUtil.checkFreePay(context, true);

                            int rid = jsonObject.optInt("rid");
                            String toastMsg = DeviceViewHelper.getStringByName(context, "user_register_success");
                            ToastUtil.showToast(context, toastMsg);
                            // The account is saved through SpAesUtil with USER_STATUS false. The
                            // phone number is written both as USER_NAME and under the phone-number
                            // key, and the password under USER_P002.
                            userInfoPrefs = getSharedPreferences("USERINFO", Build.VERSION.SDK_INT < 11?Context.MODE_PRIVATE:Context.MODE_MULTI_PROCESS);

                            SpAesUtil spAesUtil = SpAesUtil.getInstance();
                            spAesUtil.putBoolean2(userInfoPrefs, CommonData.USER_STATUS, false);
                            spAesUtil.putString2(userInfoPrefs, "USER_P002", password);
                            spAesUtil.putString2(userInfoPrefs, "USER_NAME", phoneNumber);
                            spAesUtil.putString2(userInfoPrefs, CommonData.USER_PHONENUMBER, phoneNumber);

                            int enterId = R.anim.slide_left_in;
                            int exitId = R.anim.slide_left_out;
                            // true goes on to LoginActivity with type 1; false hands RESULT_OK
                            // back to the activity that started this screen.
                            if(isFirst){
                                //跳转到登录页
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("type", 1);
                                startActivity(intent);
                                RegisterActivity.this.closeActivity();
                                overridePendingTransition(enterId, exitId);

                            }else{
                                //返回上一页
                                RegisterActivity.this.setResult(RESULT_OK);
                                closeActivity();
                            }

                        }else if(flag == 2) {//用户已经注册
                            String toastMsg = DeviceViewHelper.getStringByName(context, "has_register");
                            ToastUtil.showToast(context, toastMsg);
                            // Clearing the phone field also fires its watcher, which clears the
                            // other two fields; the next two calls repeat that.
                            phoneInput.setText("");
                            passwordInput.setText("");
                            identifyCodeInput.setText("");
                        }else{//服务器异常
                            String toastMsg = DeviceViewHelper.getStringByName(context, "server_exception");
                            ToastUtil.showToast(context, toastMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "json exception");
                        String toastMsg = DeviceViewHelper.getStringByName(context, "server_exception");
                        ToastUtil.showToast(context, toastMsg);
                    }

                }else{
                    Log.d(TAG, "服务器返回为空");
                    String toastMsg = DeviceViewHelper.getStringByName(context, "server_exception");
                    ToastUtil.showToast(context, toastMsg);
                }
            }

            @Override
            public void onFailure(String error) {
                dismissProgressDialog();
                Log.d(TAG, "failed = " + error);
                String toastMsg = DeviceViewHelper.getStringByName(context, "server_exception");
                ToastUtil.showToast(context, toastMsg);
            }
        });

    }

    /**
     * Gathers the account values, channel ids, package name and device details into BeanGroup
     * objects, then copies them into one flat JSON object. Returns that object's string form, or
     * an empty string if any put throws.
     */
    private String buildRequestParams(String phoneNumber, String password, int flag) {
        BeanGroup beanGroup = new BeanGroup();
        beanGroup.appInfo = new StatBean();
        beanGroup.armInfo = new DeviceInfo();
        beanGroup.serverInfo = new ServerInfoBean();

        AppUtils appUtils = AppUtils.getInstance();
        // The bean fields only carry values here: host holds the phone number and path the
        // password, which are sent as userName and pwd. token stays empty and is sent as
        // phoneNumber.
        beanGroup.serverInfo.host = phoneNumber;
        beanGroup.serverInfo.path = password;
        beanGroup.serverInfo.token = "";

        beanGroup.appInfo.count = appUtils.getMainChannelId();
        beanGroup.appInfo.size = appUtils.getSubChannelId();
        beanGroup.appInfo.label = getPackageName();

        beanGroup.armInfo.androidId = PhoneInfoUser.getAndroidId(context);
        beanGroup.armInfo.androidVersion = PhoneInfoUser.getAndroidVersion();
        beanGroup.armInfo.sdkVersion = PhoneInfoUser.getSdkVersion();
        beanGroup.armInfo.imei = PhoneInfoUser.getImei(context);
        beanGroup.armInfo.imsi = PhoneInfoUser.getImsi(context);
        beanGroup.armInfo.model = PhoneInfoUser.getModel();
        beanGroup.armInfo.screen = PhoneInfoUser.getScreen(context);
        beanGroup.armInfo.netType = PhoneInfoUser.getNetType(context);
        beanGroup.armInfo.memInfo = appUtils.getMemInfo();

        JSONObject object = new JSONObject();
        try {
            object.put("userName", beanGroup.serverInfo.host);
            object.put("pwd", beanGroup.serverInfo.path);
            object.put("phoneNumber", beanGroup.serverInfo.token);

            //append appInfo
            object.put("chid", beanGroup.appInfo.count);
            object.put("subchid", beanGroup.appInfo.size);
            object.put("pkgName", beanGroup.appInfo.label);

            //append armInfo
            object.put("aid", beanGroup.armInfo.androidId);
            object.put("andVer", beanGroup.armInfo.androidVersion);
            object.put("sdkVer", beanGroup.armInfo.sdkVersion);
            object.put("imei", beanGroup.armInfo.imei);
            object.put("imsi", beanGroup.armInfo.imsi);
            object.put("model", beanGroup.armInfo.model);
            object.put("screen", beanGroup.armInfo.screen);
            object.put("netType", beanGroup.armInfo.netType);
            object.put("memInfo", beanGroup.armInfo.memInfo);

            // addUqidCqid returns the object to use from here on, so the result is reassigned
            // before rsn and issl are added.
            object = appUtils.addUqidCqid(context, object);

            object.put("rsn", flag);

            //是否启用ssl
            object.put("issl", "0");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "获取参数异常");
            return "";
        }
        return object.toString();
    }

    /**
     * 判断密码的合法性
     */
    private boolean isValidPassword(String password) {
        // Accepts only ASCII letters and digits, 6 to 20 of them: abc123 matches, while abc12! and
        // 12345 do not.
        Pattern p = Pattern.compile("^[0-9A-Za-z]{6,20}$");//以数字、大小写字母构成的6~20位密码
        Matcher m = p.matcher(password);
        return m.matches();
    }


    private boolean isPhoneNumber(String phoneNumber) {
        // Delegates to matchesPhonePattern; both requestIdentifyCode and submitRegistration call
        // this method.
        return matchesPhonePattern(phoneNumber);
    }

    //判断是否是合法的手机号码
    private boolean matchesPhonePattern(String phone) {
        // Requires exactly 11 characters: a three-character prefix (13x, 15 followed by anything
        // but 4, 18x, 170 to 178, or 147) and then eight digits. 13812345678 passes, while
        // 15412345678 and 1381234567 fail.
        String regex = "^((13[0-9])|(15[^4])|(18[0-9])|(17[0-8])|(147))\\d{8}$";
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(phone).matches();
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity; closeActivity then hides the keyboard and applies
        // the slide-out exit animation.
        super.onBackPressed();
        closeActivity();
    }

    private void closeActivity() {
        hideKeyboard(phoneInput);
        finish();
        // An enter animation of 0 gives the screen underneath no animation of its own while this
        // one slides out to the right.
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    private void hideKeyboard(View view){
        // Does nothing for a null view; otherwise it hides the soft keyboard attached to that
        // view's window.
        if(view == null){
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showProgressDialog(String text) {
        // The dialog is built on first use and reused while it exists. text must name a string
        // resource; getIdentifier turns it into an id before it is shown as the note.
        if(progressDialog == null){
            View view = LayoutInflater.from(this).inflate(R.layout.custom_progress_dialog, null, false);
            int progressId = R.id.custom_progress_dialog_layout01;
            ImageView progressImg = (ImageView) view.findViewById(R.id.custom_progress_dialog_img);
            int localProgressId = R.drawable.spinner;
            progressImg.setImageDrawable(getResources().getDrawable(localProgressId));
            Animation progressAnim = AnimationUtils.loadAnimation(this, R.anim.progress_animator);
            progressImg.startAnimation(progressAnim);
            int progressTextId = getResources().getIdentifier(text, "string", getPackageName());
            TextView progressNote = (TextView) view.findViewById(R.id.progress_note);
            progressNote.setText(progressTextId);
            int styleId = R.style.custom_dialog_theme;
            progressDialog = new Dialog(this, styleId);
            int localProgressBgId = R.drawable.dialog_transparent_bg;
            progressDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(localProgressBgId));
            progressDialog.setContentView(view);
            progressDialog.setCanceledOnTouchOutside(false);
            //点击返回键不会取消Dialog
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
            LinearLayout moreInfoLayout = (LinearLayout) view.findViewById(R.id.ll_more_info);
            ImageView moreInfoImg = (ImageView) view.findViewById(R.id.iv_more_info);
        }
        // Skips calling show when the dialog is already on screen.
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if(progressDialog != null){
            // Nulling the field after cancel makes the next showProgressDialog build a new dialog,
            // so the message text comes from that call.
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown ticks so the handler stops touching the views of a destroyed
        // activity.
        messageHandler.removeCallbacksAndMessages(null);
    }

}
