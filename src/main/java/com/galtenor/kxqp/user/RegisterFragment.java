/*
 * Runs the registration screen for a phone account. The account comes from LoginActivity, and the
 * user enters a password and a verification code; the fragment requests the code, checks the
 * inputs and posts the registration. The layout is built in onCreate and only returned by
 * onCreateView, so onAttach must run first to supply the context. A code request stores the code
 * and its send time per phone in codePrefs, and submitRegistration reads those same keys before
 * registerOnServer builds, encrypts and sends the request. A Handler drives a 60-second resend
 * countdown, and a successful registration saves the credentials and switches LoginActivity to
 * fragment 1.
 */
package com.galtenor.kxqp.user;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.bean.BeanGroup;
import com.galtenor.kxqp.bean.DeviceInfo;
import com.galtenor.kxqp.bean.ServerInfoBean;
import com.galtenor.kxqp.bean.StatBean;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.TouTiaoApiUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach and used for every resource, preference and system-service lookup; the host
     * is cast to LoginActivity in several places, so this fragment only works inside that
     * activity.
     */
    private Context context;
    private View rootView;
    private TextView accountText;
    /**
     * Watched together with codeInput: the register button is enabled only while both fields are
     * non-empty.
     */
    private EditText passwordInput;
    private ImageView clearButton;
    private EditText codeInput;
    private TextView registerButton;
    private TextView getCodeButton;
    private ImageView eyeButton;
    /**
     * False means the password is masked; onClick case 2 flips it and chooses the transformation
     * method and eye icon from it.
     */
    private boolean passwordVisible = false;

    private SharedPreferences userPrefs;
    /**
     * Holds the last code received for each phone under MSG_CODE_<phone> and its receive time
     * under MSG_TIME_<phone>; written in handleIdentifyCodeResponse and read in
     * submitRegistration.
     */
    private SharedPreferences codePrefs;
    /**
     * Built lazily by showProgressDialog and set back to null by dismissProgressDialog, so each
     * registration attempt inflates a fresh dialog.
     */
    private Dialog progressDialog;

    private String account;
    private TextView countdownText;
    /**
     * Seconds left before the get-code button reappears; set to 60 on a successful request and
     * counted down by countdownHandler.
     */
    private int countdownSeconds;

    public RegisterFragment() {
        progressDialog = null;
    }

    @Override
    public void onAttach(Activity activity) {
        // onAttach runs before onCreate, so context and codePrefs are ready when onCreate inflates
        // the layout and wires the views.
        super.onAttach(activity);
        context = activity;
        // On SDK 11 and later MODE_MULTI_PROCESS is used so other processes reading the same file
        // see the stored codes; older releases fall back to MODE_PRIVATE.
        codePrefs = context.getSharedPreferences("MSG_INDENTIFY_CODE",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        account = ((LoginActivity) activity).getPendingAccount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("RegisterFragment", "onCreate: ");
        // The view tree is built here, not in onCreateView, so initViews can wire the listeners
        // once; onCreateView only hands back this same rootView.
        rootView = DeviceViewHelper.getLayoutByName(this.context, "activity_register");
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("RegisterFragment", "onCreateView: ");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("RegisterFragment", "onResume()");
        // The pending account is read again on every resume, because LoginActivity may switch to
        // this fragment with a different phone than the one seen in onAttach.
        account = ((LoginActivity) context).getPendingAccount();
        accountText.setText(account);
        // Focus moves to the password field and the soft keyboard is opened there, since the
        // account is filled in and not editable here.
        passwordInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(passwordInput, 0);
    }

    private void initViews() {
        // The numbers passed to findViewByIdWithTag match the onClick cases: 0 clear, 1 register,
        // 2 eye, 3 get code.
        FindViewUtil fv = FindViewUtil.getInstance(context);

        accountText = (TextView) fv.findViewById(R.id.tv_account, rootView);

        passwordInput = (EditText) fv.findViewById(R.id.et_set_password, rootView);
        // This watcher reads codeInput, registerButton and clearButton, which are assigned further
        // down; it only runs on later edits, after initViews has finished.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields must be non-empty to enable registering; for example, password
                // "abc123" with an empty code keeps the button disabled.
                if (s.length() != 0 && codeInput.getText().length() != 0) {
                    registerButton.setEnabled(true);
                } else {
                    registerButton.setEnabled(false);
                }
                // The clear icon is shown only while the password has text, so an empty field
                // never offers a clear action.
                int visibility = (passwordInput.getText().toString().length() == 0) ? View.GONE : View.VISIBLE;
                clearButton.setVisibility(visibility);
            }
        });

        clearButton = (ImageView) fv.findViewByIdWithTag(rootView, R.id.iv_clear, 0);
        clearButton.setOnClickListener(this);
        // Sets the starting state to match any text already present, because the watcher fires
        // only on later changes.
        clearButton.setVisibility(
                (passwordInput.getText().toString().length() != 0) ? View.VISIBLE : View.GONE);

        eyeButton = (ImageView) fv.findViewByIdWithTag(rootView, R.id.iv_switch, 2);
        eyeButton.setOnClickListener(this);

        codeInput = (EditText) fv.findViewById(R.id.et_input_identify_code, rootView);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing the keyboard's Go key in the code field submits the form just like
                // tapping the register button.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    hideKeyboard(v);
                    submitRegistration();
                    return true;
                }
                return false;
            }
        });
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the password watcher so the button state is correct whichever field is
                // edited last.
                if (s.length() != 0 && passwordInput.getText().length() != 0) {
                    registerButton.setEnabled(true);
                } else {
                    registerButton.setEnabled(false);
                }
            }
        });


        registerButton = (TextView) fv.findViewByIdWithTag(rootView, R.id.tv_register, 1);
        VmCapFlagBase.applyBackground(registerButton, FlavorUtil.getDrawableByKey(context, "user_button_bg_selector"), "tv_register");
        registerButton.setOnClickListener(this);
        // Starts disabled because both inputs begin empty; only the two watchers enable it.
        registerButton.setEnabled(false);

        getCodeButton = (TextView) fv.findViewByIdWithTag(rootView, R.id.tv_get_indentify_code, 3);
        getCodeButton.setOnClickListener(this);
        countdownText = (TextView) fv.findViewById(R.id.tv_time_down, rootView);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view's tag instead of its id; each view routed here must carry a
        // numeric tag, since Integer.valueOf throws NumberFormatException on anything else.
        int tag = Integer.valueOf(v.getTag().toString());
        switch (tag) {
            case 0:
                passwordInput.setText("");
                break;
            case 1:
                hideKeyboard(registerButton);
                submitRegistration();
                break;
            case 2:
                if (passwordInput != null) {
                    if (!passwordVisible) {
                        // HideReturnsTransformationMethod shows the text in plain form, and
                        // PasswordTransformationMethod masks it again.
                        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    passwordVisible = !passwordVisible;
                    passwordInput.postInvalidate();
                    Editable editable = passwordInput.getText();
                    if (editable instanceof Spannable) {
                        // Swapping the transformation method can move the cursor, so it is placed
                        // back at the end of the text in both the spannable and the EditText.
                        Selection.setSelection(editable, editable.length());
                    }
                    passwordInput.setSelection(editable.length());
                }
                int openEyeId = R.drawable.eye_open;
                int closeEyeId = R.drawable.eye_close;
                // The icon follows the new state: a closed eye while the password is masked and an
                // open eye while it is shown.
                if (!passwordVisible) {
                    eyeButton.setImageDrawable(context.getResources().getDrawable(closeEyeId));
                } else {
                    eyeButton.setImageDrawable(context.getResources().getDrawable(openEyeId));
                }
                break;
            case 3:
                // 获取验证码
                requestIdentifyCode();
                break;
            case 4:
                // Tag 4 opens the service agreement page in AliWebViewActivity and slides it in
                // from the left.
                Intent intent = new Intent(context, AliWebViewActivity.class);
                intent.putExtra("click_url", CommonData.APP_SERVICE_PROTOCOL_URL);
                intent.putExtra("from", "protocol");
                startActivity(intent);
                int inAnim = R.anim.slide_left_in;
                int outAnim = R.anim.slide_left_out;
                ((Activity) context).overridePendingTransition(inAnim, outAnim);
                break;
        }
    }

    // 获取验证码
    private void requestIdentifyCode() {
        // The phone is taken from the account label, which onResume filled from LoginActivity.
        String phone = accountText.getText().toString().trim();
        // 判断手机号是否为空和是否合法
        if (TextUtils.isEmpty(phone)) {
            String msg = DeviceViewHelper.getStringByKey(context, "user_input_phone_number");
            ToastUtil.showToast(context, msg);
            return;
        }
        // isPhoneNumber requires exactly 11 digits: "12345678901" passes, while "123-4567-8901" or
        // a 10-digit string shows the invalid-number toast.
        if (!isPhoneNumber(phone)) {
            String msg = DeviceViewHelper.getStringByKey(context, "user_input_legal_phone_number");
            ToastUtil.showToast(context, msg);
            return;
        }

        AppUtils util = AppUtils.getInstance();
        // The network check comes after the format checks, so bad input is reported even while
        // offline.
        if (!PhoneInfoUser.isNetworkAvailable(context)) {
            String msg = DeviceViewHelper.getStringByKey(context, "network_unavailable");
            ToastUtil.showToast(context, msg);
            return;
        }

        UserAccountUtil.getInstance().requestIdentify(phone, 1, new UserAccountUtil.AccountCallback() {
            @Override
            public void onSuccess(String type) {
                // 获取服务器返回数据
                Log.d("RegisterFragment", "response = " + type);
                // An empty response counts as a failure; a non-empty one is parsed by
                // handleIdentifyCodeResponse.
                if (!TextUtils.isEmpty(type)) {
                    handleIdentifyCodeResponse(type);
                } else {
                    String msg = DeviceViewHelper.getStringByKey(context, "user_get_indentify_code_failed");
                    ToastUtil.showToast(context, msg);
                    Log.d("RegisterFragment", "response is null");
                }
            }

            @Override
            public void onFailed(String accountSub) {
                String msg = DeviceViewHelper.getStringByKey(context, "user_get_indentify_code_failed");
                Log.d("RegisterFragment", "msgFailed = " + accountSub);
                ToastUtil.showToast(context, msg);
            }
        }, context);
    }

    // 处理验证码
    private void handleIdentifyCodeResponse(String data) {
        String dataDef = null;
        try {
            // The raw response goes through PayUtil.xorDecode with CommonData.AESKey; if that
            // throws, dataDef stays null and the empty-data branch below shows the failure toast.
            dataDef = PayUtil.xorDecode(data, CommonData.AESKey, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("RegisterFragment", "exception = " + e.getMessage());
        }
        if (!TextUtils.isEmpty(dataDef)) {
            try {
                JSONObject jsonObject = new JSONObject(dataDef);
                // A missing status defaults to "0", so only an explicit "1" counts as a successful
                // request.
                String status = jsonObject.optString("status", "0");
                Log.d("RegisterFragment", "status = " + status);
                if (TextUtils.equals(status, "1")) {
                    // 如果请求成功
                    String flag = jsonObject.optString("flag", "0");
                    Log.d("RegisterFragment", "flag = " + flag);
                    if (TextUtils.equals(flag, "0")) {
                        // 成功
                        // 开始进行倒计时
                        String msgSent = DeviceViewHelper.getStringByKey(context, "user_get_code_has_send");
                        ToastUtil.showToast(context, msgSent);
                        // The get-code button is swapped for the countdown text so no new code can
                        // be requested until the countdown ends.
                        if (getCodeButton != null && countdownText != null) {
                            getCodeButton.setVisibility(View.GONE);
                            countdownText.setVisibility(View.VISIBLE);
                            countdownSeconds = 60;
                            String text = DeviceViewHelper.getStringByKey(context, "user_get_indentify_code_again");
                            countdownText.setText(countdownSeconds + text);
                            // Any pending tick is removed before posting the first one, so
                            // repeated successful requests never run two countdown chains at once.
                            countdownHandler.removeMessages(100);
                            countdownHandler.sendEmptyMessageDelayed(100, 1000);
                        }
                        String code = jsonObject.optString("code");
                        if (!TextUtils.isEmpty(code)) {
                            // The code and its time are stored under the trimmed phone text;
                            // submitRegistration builds the same keys, so a code only validates
                            // for the phone it was requested for.
                            codePrefs.edit().putString("MSG_CODE_" + accountText.getText().toString().trim(), code).apply();
                            // Each value is written with its own edit and apply, so both writes
                            // are queued separately instead of in one commit.
                            codePrefs.edit().putLong("MSG_TIME_" + accountText.getText().toString().trim(), System.currentTimeMillis()).apply();
                        } else {
                            Log.d("RegisterFragment", "code is empty");
                        }
                    } else if (TextUtils.equals(flag, "1")) {
                        // 获取验证码已达到上限
                        String msgFlag = DeviceViewHelper.getStringByKey(context, "user_get_code_reach_limit");
                        ToastUtil.showToast(context, msgFlag);
                    } else if (TextUtils.equals(flag, "2")) {
                        // 已注册
                        String msgFlag = DeviceViewHelper.getStringByKey(context, "has_register");
                        ToastUtil.showToast(context, msgFlag);
                    } else {
                        Log.d("RegisterFragment", "暂无处理");
                    }
                } else {
                    // 如果失败
                    String msgFailed = DeviceViewHelper.getStringByKey(context, "user_get_indentify_code_failed");
                    ToastUtil.showToast(context, msgFailed);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("RegisterFragment", "exception = " + e.getMessage());
                String msgFailed = DeviceViewHelper.getStringByKey(context, "user_get_indentify_code_failed");
                ToastUtil.showToast(context, msgFailed);
            }
        } else {
            Log.d("RegisterFragment", "data is empty");
            String msgFailed = DeviceViewHelper.getStringByKey(context, "user_get_indentify_code_failed");
            ToastUtil.showToast(context, msgFailed);
        }
    }

    // 提交注册
    private void submitRegistration() {
        // 如果无网络
        AppUtils util = AppUtils.getInstance();
        // Checks run in a fixed order (network, account, password empty, password length, phone
        // format, password characters, code empty, code expiry, code match) and the first failure
        // shows its toast and stops.
        if (!PhoneInfoUser.isNetworkAvailable(context)) {
            String msg = DeviceViewHelper.getStringByKey(context, "network_unavailable");
            ToastUtil.showToast(context, msg);
            return;
        }
        // 获取账号
        String account = accountText.getText().toString().trim();
        // 判断账号是否为空
        if (TextUtils.isEmpty(account)) {
            String msg = DeviceViewHelper.getStringByKey(context, "user_input_phone_number");
            ToastUtil.showToast(context, msg);
            return;
        }
        // 输入密码
        String pwd = passwordInput.getText().toString().trim();
        // 判断密码是否为空
        if (TextUtils.isEmpty(pwd)) {
            String msg = DeviceViewHelper.getStringByKey(context, "please_set_password");
            ToastUtil.showToast(context, msg);
            return;
        }
        // 判断密码长度
        if (TextUtils.isEmpty(pwd) || pwd.length() < 6 || pwd.length() > 20) {
            String msg = DeviceViewHelper.getStringByKey(context, "account_password_length");
            ToastUtil.showToast(context, msg);
            return;
        }
        // 判断手机号是否合法
        if (!isPhoneNumber(account)) {
            String msg = DeviceViewHelper.getStringByKey(context, "user_input_legal_phone_number");
            ToastUtil.showToast(context, msg);
            return;
        }
        // 判断密码是否为6-20位数字，字母与数字的组合
        if (!isValidPassword(pwd)) {
            String msg = DeviceViewHelper.getStringByKey(context, "password_group");
            ToastUtil.showToast(context, msg);
            return;
        }
        // 判断验证码是否为空
        if (TextUtils.isEmpty(codeInput.getText().toString().trim())) {
            String msg = DeviceViewHelper.getStringByKey(context, "user_input_indentify_code");
            ToastUtil.showToast(context, msg);
            return;
        }
        // 判断验证码是否有效
        String identifyCode = codeInput.getText().toString().trim();
        // With no stored code for this phone, localCode is "" and lastSendTimeMills is 0; any
        // non-empty entered code then fails the match check below.
        String localCode = codePrefs.getString("MSG_CODE_" + accountText.getText().toString().trim(), "");
        long lastSendTimeMills = codePrefs.getLong("MSG_TIME_" + accountText.getText().toString().trim(), 0);
        // Elapsed time in whole minutes, truncated: 30 minutes 59 seconds gives 30 and is
        // accepted, while 31 minutes gives 31 and is rejected as expired.
        int diffTimeMills = (int) ((System.currentTimeMillis() - lastSendTimeMills) / 60000);
        Log.d("RegisterFragment", "diffTime = " + diffTimeMills);
        // lastSendTimeMills of 0 means no code was stored, so expiry is skipped and the mismatch
        // check reports the error instead.
        if (diffTimeMills > 30 && lastSendTimeMills != 0) {
            String msg = DeviceViewHelper.getStringByKey(context, "user_get_code_has_died");
            ToastUtil.showToast(context, msg);
            return;
        }
        if (!TextUtils.equals(identifyCode, localCode)) {
            String msg = DeviceViewHelper.getStringByKey(context, "user_get_code_error");
            ToastUtil.showToast(context, msg);
            return;
        }
        // 判断是否需要imei
        if (PayUtil.isSupported(context)) {
            boolean isHaveImei = ShareUtil.getInstance().checkImei(context);
            if (!isHaveImei) {
                Log.d("RegisterFragment", "没有获取到imei");
                return;
            } else {
                registerOnServer(account, pwd); // 注册
            }
        } else {
            registerOnServer(account, pwd);
        }
    }

    // 注册到后台
    private void registerOnServer(String account, String pwd) {
        // 向后台注册
        Log.d("RegisterFragment", "toserver start");
        // The 1 becomes the rsn field of the request; an empty string back means building the JSON
        // failed.
        String reqParams = buildRequestParams(account, pwd, 1);
        if (TextUtils.isEmpty(reqParams)) {
            Log.d("RegisterFragment", "requestParams is empty");
            // 参数为空，提示服务器异常
            String msg = DeviceViewHelper.getStringByKey(context, "server_exception");
            ToastUtil.showToast(context, msg);
            return;
        }
        // 显示注册对话框
        showProgressDialog("user_registering");
        // 加密参数
        String encryptedParams = AesUtils.encryptWithDefaultKey(reqParams);
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.registerUrl, encryptedParams, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                // The dialog is dismissed first in both callbacks so it never outlives the
                // request, whatever happens in parsing.
                dismissProgressDialog();// 取消对话框
                Log.d("RegisterFragment", "onsuccess = " + result);
                if (TextUtils.isEmpty(result)) {
                    Log.d("RegisterFragment", "服务器返回为空");
                    // 返回为空，提示服务器异常
                    String msg = DeviceViewHelper.getStringByKey(context, "server_exception");
                    ToastUtil.showToast(context, msg);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optInt returns 0 when flag is missing, which falls into the generic
                    // server_exception branch.
                    int flag = jsonObject.optInt("flag");
                    Log.d("RegisterFragment", "flag = " + flag);
                    // flag 1 is success, flag 2 means the phone is already registered, and any
                    // other value is shown as a server exception.
                    if (flag == 1) {
                        // 注册成功
                        // 头条注册数据统计
                        TouTiaoApiUtil.pushRegist(getContext(), TouTiaoApiUtil.getParams(context), new TouTiaoApiUtil.ResultCallback() {
                            @Override
                            public void onResult(String result) {
                                Log.d("RegisterFragment", "pushRegist onSuccess: " + result);
                            }
                        });
                        // 记录支付方式
                        PayUtil.checkFreePay(context, true);
                        int rid = jsonObject.optInt("rid"); // 用户Id
                        String regSuc = DeviceViewHelper.getStringByKey(context, "user_register_success");
                        ToastUtil.showToast(context, regSuc);
                        // 将注册信息保存到本地
                        userPrefs = context.getSharedPreferences("USERINFO",
                                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                        SpAesUtil util = SpAesUtil.getInstance();
                        util.putBoolean2(userPrefs, CommonData.USER_STATUS, false);
                        util.putString2(userPrefs, "USER_P002", pwd);
                        util.putString2(userPrefs, "USER_NAME", account);
                        util.putString2(userPrefs, CommonData.USER_PHONENUMBER, account);
                        //埋点上报
                        StatisticsManager2.getInstance().newBuilder()
                                .setEventName("完成注册").setEventId(9000).build().send(context);
                        //继续请求跳转
                        ((LoginActivity) context).setAgreementChecked(true);
                        ((LoginActivity) context).showFragment(1);
                    } else if (flag == 2) {
                        // 注册失败，已注册
                        String msg = DeviceViewHelper.getStringByKey(context, "has_register");
                        ToastUtil.showToast(context, msg);
                        // Both inputs are cleared on an already-registered result; their watchers
                        // then disable the register button again.
                        passwordInput.setText("");
                        codeInput.setText("");
                    } else {
                        // 提示服务器异常
                        String msg = DeviceViewHelper.getStringByKey(context, "server_exception");
                        ToastUtil.showToast(context, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("RegisterFragment", "json exception");
                    // 解析失败，提示服务器异常
                    String msg = DeviceViewHelper.getStringByKey(context, "server_exception");
                    ToastUtil.showToast(context, msg);
                }
            }

            @Override
            public void onFailure(String type) {
                dismissProgressDialog();// 取消对话框
                Log.d("RegisterFragment", "failed = " + type);
                // 请求失败，提示服务器异常
                String msg = DeviceViewHelper.getStringByKey(context, "server_exception");
                ToastUtil.showToast(context, msg);
            }
        });
    }

    // 构造注册接口参数字符串
    private String buildRequestParams(String account, String pwd, int registerStatus) {
        // The beans are only an intermediate holder: each value is copied straight into a flat
        // JSON object below.
        BeanGroup beanGroup = new BeanGroup(); // 组合
        beanGroup.statBean = new StatBean();
        beanGroup.deviceInfo = new DeviceInfo();
        beanGroup.serverInfo = new ServerInfoBean();
        AppUtils util = AppUtils.getInstance();
        beanGroup.serverInfo.userName = account; // 用户名
        beanGroup.serverInfo.password = pwd; // 密码
        // phoneNumber is sent empty; the phone only goes out as userName.
        beanGroup.serverInfo.phoneNumber = ""; // 手机号
        beanGroup.statBean.chid = util.getMainChannelId(); // 大渠道号
        beanGroup.statBean.subChid = util.getSubChannelId(); // 小渠道号
        beanGroup.statBean.pkgName = context.getPackageName();//包名
        beanGroup.deviceInfo.androidId = PhoneInfoUser.getAndroidId(context); // AndroidId
        beanGroup.deviceInfo.androidVersion = PhoneInfoUser.getAndroidVersion(); // Android版本
        beanGroup.deviceInfo.sdkVersion = PhoneInfoUser.getSdkVersion(); // SDK版本
        beanGroup.deviceInfo.imei = PhoneInfoUser.getImei(context); //imei
        beanGroup.deviceInfo.imsi = PhoneInfoUser.getImsi(context);
        beanGroup.deviceInfo.model = PhoneInfoUser.getModel(); // 型号
        beanGroup.deviceInfo.screen = PhoneInfoUser.getScreenSize(context); // 屏幕尺寸
        beanGroup.deviceInfo.netType = PhoneInfoUser.getNetType(context); // 联网方式
        beanGroup.deviceInfo.memInfo = util.getMemInfo(); // 内存信息
        // This reads the "userInfo" file, which differs in case from the "USERINFO" file written
        // after a successful registration.
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String uid = sharedPreferences.getString("uid", null); // 用户id
        // 构造请求字符串
        JSONObject json = new JSONObject();
        try {
            json.put("userName", beanGroup.serverInfo.userName);
            json.put("pwd", beanGroup.serverInfo.password);
            json.put("phoneNumber", beanGroup.serverInfo.phoneNumber);
            json.put("chid", beanGroup.statBean.chid);
            json.put("subchid", beanGroup.statBean.subChid);
            json.put("pkgName", beanGroup.statBean.pkgName);
            json.put("aid", beanGroup.deviceInfo.androidId);
            json.put("andVer", beanGroup.deviceInfo.androidVersion);
            json.put("sdkVer", beanGroup.deviceInfo.sdkVersion);
            json.put("imei", beanGroup.deviceInfo.imei);
            json.put("imsi", beanGroup.deviceInfo.imsi);
            json.put("model", beanGroup.deviceInfo.model);
            json.put("screen", beanGroup.deviceInfo.screen);
            json.put("netType", beanGroup.deviceInfo.netType);
            json.put("memInfo", beanGroup.deviceInfo.memInfo);

            // addUqidCqid returns the object to keep using, so the result is assigned back to json
            // before more fields are added.
            json = util.addUqidCqid(context, json);
            json.put("rsn", registerStatus);
            //是否使用ssl
            json.put("issl", "0");
            json.put("vercode", DualaidApkInfoUser.getApkVersion(context));
            json.put("vername", DualaidApkInfoUser.getApkVersionName(context));
            // uid is added only when one is stored, so a first-time device sends no uid key at
            // all.
            if (!TextUtils.isEmpty(uid)) {
                json.put("uid", uid);
            }
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("RegisterFragment", "获取参数异常");
            // An empty string tells registerOnServer that building failed, and it shows
            // server_exception without sending anything.
            return "";
        }
    }

    // 判断密码是否为6-20位数字，字母与数字的组合
    private boolean isValidPassword(String password) {
        // Allows only 6 to 20 ASCII letters or digits: "abc123" matches, while "abc 123" or a
        // password with accented letters does not.
        String regEx = "^[0-9A-Za-z]{6,20}$";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(password);
        return m.matches();
    }

    private boolean isPhoneNumber(String number) {
        return matchesPhonePattern(number);
    }

    private boolean matchesPhonePattern(String number) {
        // With matches() the whole input must match, so the trailing $ adds nothing; the rule
        // accepts exactly eleven digits.
        String rule = "\\d{11}$";
        Pattern p = Pattern.compile(rule);

        Matcher m = p.matcher(number);
        return m.matches();
    }

    // 隐藏键盘
    private void hideKeyboard(View v) {
        // A null view is ignored so callers can pass any view without checking it first.
        if (v == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the view's window token, so the keyboard is hidden for whichever window holds
            // that view.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * The argument is the name of a string resource, looked up with getIdentifier in this app's
     * package and shown as the dialog note, for example "user_registering".
     */
    public void showProgressDialog(String accountSub) {
        // The dialog is built only when none is cached; a shown dialog is reused, and
        // dismissProgressDialog clears the cache so the next call builds it again.
        if (progressDialog == null) {
            View loadingLayout = LayoutInflater.from(context).inflate(R.layout.custom_progress_dialog, null, false);
            ImageView imageview = (ImageView) loadingLayout
                    .findViewById(R.id.custom_progress_dialog_img);
            int spinnerId = R.drawable.spinner;
            imageview.setImageDrawable(getResources().getDrawable(spinnerId));
            int loadingAnim = R.anim.progress_animator;
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, loadingAnim);
            // The spinner image rotates through the progress_animator animation for as long as the
            // dialog is up.
            imageview.startAnimation(hyperspaceJumpAnimation);
            TextView progressTextView = (TextView) loadingLayout
                    .findViewById(R.id.progress_note);

            progressTextView.setText(getResources().getIdentifier(
                    accountSub, "string", context.getPackageName()));
            int dialogThemeId = R.style.custom_dialog_theme;
            progressDialog = new Dialog(context,
                    dialogThemeId);
            int dialogBackgroundId = R.drawable.dialog_transparent_bg;
            progressDialog.getWindow().setBackgroundDrawable(
                    getResources().getDrawable(dialogBackgroundId));
            progressDialog.setContentView(loadingLayout);
            progressDialog.setCanceledOnTouchOutside(false);
            // Back-key events are consumed, so the user cannot close the dialog while registration
            // is in progress.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (KeyEvent.KEYCODE_BACK == keyCode) {
                        return true;
                    }
                    return false;
                }
            });
            LinearLayout llMoreInfo = (LinearLayout) loadingLayout.findViewById(R.id.ll_more_info);
            ImageView ivMoreInfo = (ImageView)loadingLayout.findViewById(R.id.iv_more_info);
        }
        // Checking isShowing keeps a second call from showing the same dialog again.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }


    /**
     * 取消进度条对话框
     */

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            // cancel closes the dialog, and nulling the field lets the next showProgressDialog
            // build a new one.
            progressDialog.cancel();
            progressDialog = null;
        }
    }


    /**
     * A Handler made with no Looper argument binds to the thread that creates the fragment, so
     * these ticks run there and may touch the views.
     */
    Handler countdownHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 100 is handled, and only when both countdown views exist; other
            // messages are ignored.
            if (msg.what == 100 && getCodeButton != null && countdownText != null) {
                // Starting from 60, each tick shows one less second (59, 58, ... 0); the tick
                // after 0 brings the get-code button back, about 61 seconds after the request.
                if (countdownSeconds > 0) {
                    countdownSeconds--;
                    String text = DeviceViewHelper.getStringByKey(context, "user_get_indentify_code_again");
                    countdownText.setText(countdownSeconds + text);
                    // Removing pending ticks before posting keeps a single chain of one-second
                    // messages.
                    countdownHandler.removeMessages(100);
                    countdownHandler.sendEmptyMessageDelayed(100, 1000);
                } else {
                    getCodeButton.setVisibility(View.VISIBLE);
                    countdownText.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping all pending messages stops the countdown from touching the views after the
        // fragment is destroyed.
        countdownHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only when added does a hide or show call onPause or onResume directly, so showing the
        // fragment again reloads the account and focuses the password like a normal resume.
        if (isAdded()){
            if (hidden) {
                onPause();

            } else {
                onResume();
            }
        }
    }
}
