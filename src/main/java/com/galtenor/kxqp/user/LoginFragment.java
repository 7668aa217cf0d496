/*
 * Drives a login screen hosted by LoginActivity that signs in either with account and password or
 * with a phone number and an SMS code. The code path checks the entered code against the one saved
 * in the MSG_INDENTIFY_CODE preferences when it was requested. Both paths end in requestLogin,
 * which encrypts a JSON body, posts it and hands the decrypted reply to handleLoginResult or to a
 * switch-device dialog. A success writes the profile into the USERINFO preferences and routes on
 * the host intent's "from" extra before returning to the caller. A main-thread Handler serialises
 * the follow-up work: message 1 finishes the login, message 10 reports a server error and resets
 * stored profile fields, and message 100 ticks the resend countdown once a second.
 */
package com.galtenor.kxqp.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galtenor.app.AppUtils;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.common.progress.ProgressManager;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.UserUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a LoginActivity, because context is cast to it in onResume, the text
 * watchers, attemptLogin, setLoginMode and other methods, and any other host throws
 * ClassCastException.
 */
public class LoginFragment extends Fragment implements
        View.OnClickListener {
    /**
     * Set to the attaching activity in onAttach; every method here reads resources, preferences
     * and system services through it.
     */
    private Context context;
    private View rootView;
    private TextView tv_account;
    private EditText et_input_password;
    private ImageView iv_clear;
    private ImageView iv_switch;
    private TextView tv_login;
    private TextView tv_forget_pwd;
    private RelativeLayout rl_input_mm;
    private RelativeLayout rl_input_indentify_code;
    private EditText et_input_indentify_code;
    private TextView tv_get_indentify_code;
    private TextView tv_time_down;
    private TextView tv_swtich;
    private TextView tv_not_receive;
    /**
     * spf holds the USERINFO profile and is reopened in several places before writing, while
     * spf_code keeps each phone's last SMS code and its send time under keys suffixed with the
     * account.
     */
    private SharedPreferences spf;
    private SharedPreferences spf_code;
    /**
     * The account shown in tv_account, taken from LoginActivity.getPendingAccount in onResume or
     * requestIdentifyCode; code login verifies and logs in under this value, not the text in the
     * view.
     */
    private String account;
    /**
     * 0 means password mode and any other value code mode; change it only through setLoginMode so
     * the visible rows always match it.
     */
    private int loginMode = 0;
    private ProgressDialogHelper progressDialog = null;
    private Dialog deviceDialog;
    /**
     * Seconds left before the get-code button returns; set to 60 by a successful code request and
     * counted down by message 100.
     */
    private int num;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment; background work such as the multi-app query posts message 1 here so
     * that finishLogin runs on that thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                // Sent only by the multi-app query thread in handleLoginResult, once its query has
                // returned.
                case 1:
                    finishLogin();
                    break;
                // The shared failure path: clearUserInfo also dismisses the progress dialog, so
                // each error branch that sends 10 does not need to dismiss it itself.
                case 10:
                    String serverException = DeviceViewHelper.getString(context, "server_exception");
                    ToastUtil.showToast(context, serverException);
                    clearUserInfo();
                    break;
                // Each tick lowers num by one and reschedules itself; starting from 60 the label
                // runs 59 down to 0, and the tick after the one that reaches 0 hides the countdown
                // and shows the get-code button, about 61 seconds later.
                case 100://one second

                    if (tv_get_indentify_code != null && tv_time_down != null) {
                        if (num > 0) {
                            num = num - 1;
                            String loginAgain = DeviceViewHelper.getString(context, "user_get_indentify_code_again");
                            tv_time_down.setText(num + loginAgain);

                            // Removing any pending tick first keeps exactly one countdown chain
                            // alive, even if a second code request restarts it.
                            handler.removeMessages(100);
                            handler.sendEmptyMessageDelayed(100, 1000);
                        } else {
                            tv_get_indentify_code.setVisibility(View.VISIBLE);
                            tv_time_down.setVisibility(View.GONE);
                        }
                    }

                    break;

            }
        }
    };
    /**
     * Tracks whether the password is shown in plain text; flipped only by the eye icon (tag 1).
     */
    private boolean isShowPassword = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // MODE_MULTI_PROCESS is used from API 11 on, so other processes of the app reread these
        // files rather than relying on a cached copy.
        spf = context.getSharedPreferences("USERINFO", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        spf_code = context.getSharedPreferences("MSG_INDENTIFY_CODE", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("LoginFragment", "onCreate: ");
        // The layout is inflated here, once per fragment instance, and initViews must run after it
        // because it looks every view up inside rootView.
        rootView = DeviceViewHelper.inflateLayout(context, "activity_login");
        initViews();
        progressDialog = ProgressDialogHelper.getInstance();
        progressDialog.setContext(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("LoginFragment", "onCreateView: ");
        // Returns the view built in onCreate instead of inflating again, so field references made
        // in initViews stay valid for the life of the fragment.
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onHiddenChanged also calls this method directly, so showing a hidden fragment reruns the
        // auto-login or refresh logic below.
        LoginActivity activity = (LoginActivity) context;
        if (activity.isAgreementChecked()) {
            // autoLogin clears the agreement flag first, so this branch fires once and later
            // resumes take the else branch.
            autoLogin();
        } else {
            // The account is reloaded from the activity on every resume, so the field and the
            // label always follow the activity's current value.
            account = activity.getPendingAccount();
            if (tv_account != null) {
                tv_account.setText(account);
            }
            setLoginMode(loginMode);

            // With the clickable flag set, login needs both password and code (see the text
            // watchers), so both rows are shown and the mode switch is hidden.
            boolean flag = activity.isClickableFlag();
            if (flag) {
                tv_swtich.setVisibility(View.GONE);
                rl_input_mm.setVisibility(View.VISIBLE);
                rl_input_indentify_code.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(activity.getPendingText())) {
                    tv_not_receive.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_not_receive.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    tv_not_receive.requestLayout();
                }
            }
            // Only an 11-digit account can receive an SMS code; anything else is forced into
            // password mode with the forgot-password link, code row and switch hidden.
            if (isPhoneNumber(account)) {
                if (loginMode == 0) {
                    tv_forget_pwd.setVisibility(View.VISIBLE);
                }
            } else {
                setLoginMode(0);
                tv_forget_pwd.setVisibility(View.INVISIBLE);
                rl_input_indentify_code.setVisibility(View.GONE);
                tv_swtich.setVisibility(View.GONE);
            }
            // Focus and the soft keyboard go to the password field on each resume; onPause hides
            // the keyboard again.
            et_input_password.requestFocus();
            InputMethodManager systemService = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            systemService.showSoftInput(et_input_password, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("LoginFragment", "onPause()");
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the password field's window token, so the field must already be
        // attached.
        inputManager.hideSoftInputFromWindow(et_input_password.getWindowToken(), 0);
    }

    /**
     * 利用正则表达式判断字符串是否为11位数字
     */
    public static boolean isPhoneNumber(String str) {
        // matches() needs the whole string to be 11 digits: "13800000000" passes, while ten digits
        // or a leading "+86" fail.
        String regex = "\\d{11}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    private void initViews() {
        FindViewUtil finder = FindViewUtil.getInstance(context);
        tv_account = (TextView) finder.findViewById(R.id.tv_account, rootView);
        et_input_password = (EditText) finder.findViewById(R.id.et_input_password, rootView);
        // 华为手机高版本下密码输入框的明文，使用等同于密码输入法
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            if (Build.VERSION.SDK_INT >= 27) {
                et_input_password.setInputType(InputType.TYPE_CLASS_TEXT);
                et_input_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
        // Action id 2 is EditorInfo.IME_ACTION_GO; pressing it hides the keyboard if it is active
        // and runs the same login as the button, and returning true consumes the event.
        et_input_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 2) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }

                    attemptLogin();
                    return true;
                }

                return false;
            }
        });
        // Called after each password edit to decide whether the login button is enabled and
        // whether the clear icon is visible.
        et_input_password.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                boolean isClickable = false;
                LoginActivity loginActivity = (LoginActivity) context;
                // With the clickable flag, both fields must be non-empty; without it, only the
                // edited field counts, so a typed password alone enables the button even when the
                // code field is empty.
                boolean clickableFlag = loginActivity.isClickableFlag();
                if (clickableFlag) {
                    if (s.length() == 0 || et_input_indentify_code.getText().length() == 0) {
                        isClickable = false;
                    } else {
                        isClickable = true;
                    }
                } else {
                    if (s.length() == 0) {
                        isClickable = false;
                    } else {
                        isClickable = true;
                    }

                }
                tv_login.setEnabled(isClickable);
                // The text colour follows the enabled state so a disabled button also looks
                // disabled.
                tv_login.setTextColor(DeviceViewHelper.getColor(context, tv_login.isEnabled() ? "app_title_white" : "image_item_text_color"));
                String passwordText = et_input_password.getText().toString();
                iv_clear.setVisibility(passwordText.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        // Views are found with integer tags 0 to 6, and onClick switches on these tags, so each
        // tag has to match its case there.
        iv_clear = (ImageView) finder.findViewByIdWithTag(rootView, R.id.iv_clear, 0);
        iv_clear.setOnClickListener(this);
        String passwordText = et_input_password.getText().toString();
        // The clear icon starts hidden when the field is empty, and the watcher updates it after
        // that.
        iv_clear.setVisibility((passwordText.length() == 0) ? View.GONE : View.VISIBLE);
        iv_switch = (ImageView) finder.findViewByIdWithTag(rootView, R.id.iv_switch, 1);
        iv_switch.setOnClickListener(this);
        tv_login = (TextView) finder.findViewByIdWithTag(rootView, R.id.tv_login, 2);
        Drawable drawable = FlavorUtil.getDrawable(context, "user_button_bg_selector");
        VmCapFlagBase.setBackground(tv_login, drawable, "tv_login");
        tv_login.setOnClickListener(this);
        // The button starts disabled until a watcher sees valid input.
        tv_login.setEnabled(false);
        tv_login.setTextColor(DeviceViewHelper.getColor(context, tv_login.isEnabled() ? "app_title_white" : "image_item_text_color"));

        tv_forget_pwd = (TextView) finder.findViewByIdWithTag(rootView, R.id.tv_forget_pwd, 3);
        tv_forget_pwd.setOnClickListener(this);
        rl_input_mm = (RelativeLayout) finder.findViewById(R.id.rl_input_mm, rootView);
        rl_input_indentify_code = (RelativeLayout) finder.findViewById(R.id.rl_input_indentify_code, rootView);
        et_input_indentify_code = (EditText) finder.findViewById(R.id.et_input_identify_code, rootView);
        // Mirrors the password watcher for the code field; this one does not touch the clear icon.
        et_input_indentify_code.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                boolean isClickable = false;
                LoginActivity loginActivity = (LoginActivity) context;
                boolean clickableFlag = loginActivity.isClickableFlag();
                if (clickableFlag) {
                    if (s.length() == 0 || et_input_password.getText().length() == 0) {
                        isClickable = false;
                    } else {
                        isClickable = true;
                    }
                } else {
                    if (s.length() == 0) {
                        isClickable = false;
                    } else {
                        isClickable = true;
                    }

                }
                tv_login.setEnabled(isClickable);
                tv_login.setTextColor(DeviceViewHelper.getColor(context, tv_login.isEnabled() ? "app_title_white" : "image_item_text_color"));

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        tv_get_indentify_code = (TextView) finder.findViewByIdWithTag(rootView, R.id.tv_get_indentify_code, 4);
        tv_get_indentify_code.setOnClickListener(this);
        tv_time_down = (TextView) finder.findViewById(R.id.tv_time_down, rootView);
        tv_swtich = (TextView) finder.findViewByIdWithTag(rootView, R.id.tv_swtich, 5);
        tv_swtich.setOnClickListener(this);

        tv_not_receive = (TextView) finder.findViewByIdWithTag(rootView, R.id.tv_not_receive, 6);
        tv_not_receive.setOnClickListener(this);
        // Runs last because setLoginMode changes visibility on views that are only assigned above.
        setLoginMode(loginMode);
    }

    /**
     * Checks the network, then verifies the SMS code when the clickable flag is set or code mode
     * is on, and then either logs in by code or falls through to account and password checks; each
     * failure shows a toast and returns without a request.
     */
    private void attemptLogin() {
        AppUtils.getInstance();
        if (!PhoneInfoUser.isNetworkAvailable(context)) {
            String networkUnavailable = DeviceViewHelper.getString(context, "network_unavailable");
            ToastUtil.showToast(context, networkUnavailable);
            return;
        }

        LoginActivity loginActivity = (LoginActivity) context;
        boolean flag = loginActivity.isClickableFlag();
        // With the clickable flag in password mode, a correct code is only a first gate, and the
        // method goes on to the password checks and logs in with platform 1.
        if (flag || loginMode == 1) {
            if (spf_code == null) {
                spf_code = context.getSharedPreferences("MSG_INDENTIFY_CODE", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            }
            String indentify_code = et_input_indentify_code.getText().toString().trim();

            if (TextUtils.isEmpty(indentify_code)) {
                String inputIdentifyCode = DeviceViewHelper.getString(context, "user_input_indentify_code");
                ToastUtil.showToast(context, inputIdentifyCode);
                return;
            }
            // The code and its send time are looked up under the account field, so the request and
            // the check must use the same account string; with no saved code the value is "",
            // which never equals the non-empty input.
            String messageCode = spf_code.getString("MSG_CODE_" + account, "");

            long messageTime = spf_code.getLong("MSG_TIME_" + account, 0);
            long currentTime = System.currentTimeMillis();
            long timeValue = currentTime - messageTime;
            // Whole minutes, truncated: a code sent 31 min 59 s ago gives 1919 / 60 = 31 and is
            // expired, while 30 min 59 s gives 30 and is still accepted.
            int time = (int) (timeValue / 1000 / 60);//分钟,半小时后验证码过期
            Log.d("LoginFragment", "diffTime = " + time);
            // A missing time (0) is not treated as expired, but a successful login stores 1 (epoch
            // plus 1 ms), which makes any later reuse of that code compute a huge age and fail
            // here.
            if (time > 30 && messageTime != 0) {
                //验证码过期
                String codeLimit = DeviceViewHelper.getString(context, "user_get_code_has_died");
                ToastUtil.showToast(context, codeLimit);
                return;
            }
            boolean isEqual = TextUtils.equals(indentify_code, messageCode);
            if (!isEqual) {
                String errorCode = DeviceViewHelper.getString(context, "user_get_code_error");
                ToastUtil.showToast(context, errorCode);
                return;
            }
            // Code login sends the literal "******" as the password with platform 3;
            // handleLoginResult checks for that string so it never saves it as the user's
            // password.
            if (loginMode == 1) {
                requestLogin(account, "******", 3);
                return;
            }
        }

        String pwd = et_input_password.getText().toString().trim();
        // This local shadows the account field and reads the label text instead.
        String account = tv_account.getText().toString().trim();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
            String inputAccount = DeviceViewHelper.getString(context, "user_input_account_pwd");
            ToastUtil.showToast(context, inputAccount);
            return;
        }

        // The length check is repeated inside the regex, but this one runs first; both give the
        // same message.
        if (account.length() < 6 || account.length() > 20) {
            String errorAccount = DeviceViewHelper.getString(context, "user_account_pwd_error");
            ToastUtil.showToast(context, errorAccount);
            return;
        }

        //用正则判断账号是否合法,此处规定长度为6-20之间的字母或者数字
        if (!isValidAccount(account)) {
            String errorAccount = DeviceViewHelper.getString(context, "user_account_pwd_error");
            ToastUtil.showToast(context, errorAccount);
            return;
        }
        if (pwd.length() < 6 || pwd.length() > 20) {
            String pwdError = DeviceViewHelper.getString(context, "user_pwd_be_error");
            ToastUtil.showToast(context, pwdError);
            return;
        }
        if (!isValidPassword(pwd)) {
            String pwdError = DeviceViewHelper.getString(context, "user_pwd_be_error");
            ToastUtil.showToast(context, pwdError);
            return;
        }

        // Platform 1 is used for a normal password login; the switch-device dialog resends with 2
        // and code login with 3.
        requestLogin(account, pwd, 1);
    }

    /**
     * Shows the progress dialog, asks UserUtil to build the request body for the given platform,
     * and passes it on; an empty body becomes message 10, which dismisses the dialog and shows the
     * server error.
     */
    private void requestLogin(final String user, final String password, int loginPlatform) {

        Log.d("LoginFragment", "tosever start");
        if (progressDialog == null) {
            progressDialog = ProgressDialogHelper.getInstance();
        }
        progressDialog.setContext(context);
        // The dialog stays up until sendLoginRequest's success callback, message 10 or finishLogin
        // dismisses it.
        progressDialog.showProgressDialog("user_logining");
        UserUtil instance = UserUtil.getInstance();
        String requestParams = instance.buildLoginJson(context, user, password, loginPlatform);
        boolean isEmpty = TextUtils.isEmpty(requestParams);
        if (isEmpty) {
            Log.d("LoginFragment", "requestParams is empty");
            // Removing a pending 10 before sending keeps repeated failures from queueing several
            // toasts.
            handler.removeMessages(10);
            handler.sendEmptyMessage(10);
            return;
        } else {
            sendLoginRequest(requestParams, user, password);
        }


    }

    private void sendLoginRequest(String requestParams, final String user, final String password) {
        // The body is encrypted with AesUtils' default key before sending, while the reply is
        // decrypted with CommonData.AESKey.
        String content = AesUtils.encryptWithDefaultKey(requestParams);
        Log.d("LoginFragment", "content : " + content);
        HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance();
        httpRequestHelper.fetchWithParams(CommonData.loginUrl, content, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                if (progressDialog == null) {
                    progressDialog = ProgressDialogHelper.getInstance();
                    progressDialog.setContext(context);
                }
                // The dialog is dismissed as soon as any reply arrives; later branches may show a
                // toast, a dialog or a new request.
                progressDialog.dismissProgressDialog();
                Log.d("LoginFragment", "response = " + response);
                String unencoded = null;
                try {
                    unencoded = AesUtils.decryptWithKey(response, CommonData.AESKey);
                    boolean empty = TextUtils.isEmpty(unencoded);
                    // An empty plaintext or any decryption exception takes the same message 10
                    // path as a network failure.
                    if (empty) {
                        Log.d("LoginFragment", "content is empty");
                        handler.removeMessages(10);
                        handler.sendEmptyMessage(10);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("LoginFragment", "AES exception = " + e.getMessage());
                    handler.removeMessages(10);
                    handler.sendEmptyMessage(10);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(unencoded);
                    // optInt returns 0 when "od" is absent, so only an explicit 1 opens the
                    // switch-device dialog and every other reply goes to handleLoginResult.
                    int flag = jsonObject.optInt("od");
                    if (flag == 1) {
                        showSwitchDeviceDialog();
                    } else {
                        handleLoginResult(jsonObject, user, password);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("LoginFragment", "json exception");
                    handler.removeMessages(10);
                    handler.sendEmptyMessage(10);
                }
            }

            @Override
            public void onFailure(String msg) {
                Log.d("LoginFragment", "onFailed info = " + msg);
                handler.removeMessages(10);
                handler.sendEmptyMessage(10);
            }
        });
    }

    /**
     * Acts on the reply's "flag": 1 stores the session and routes onward, 2 and 3 show account
     * errors and reset the profile, and any other value (including a missing flag, read as 0)
     * takes the server-error path.
     */
    private void handleLoginResult(JSONObject jsonObject, String user, String password) {
        boolean flag = false;
        int result = jsonObject.optInt("flag");
        Log.d("LoginFragment", "flag = " + result);
        if (result == 1) {
            PrefsHelper.putBoolean(context, "permission_file", "privacy_dialog_choose_agree", true);
            SpAesUtil aesUtil = SpAesUtil.getInstance();
            spf = context.getSharedPreferences("USERINFO", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            aesUtil.saveBoolean(spf, CommonData.USER_STATUS, true);
            // Setting the send time to 1 makes the code just used read as expired in attemptLogin.
            spf_code.edit().putLong("MSG_TIME_" + user, 1).commit();
            PayUtil.checkFreePay(context, true);
            String loginSuccess = DeviceViewHelper.getString(context, "login_success");
            ToastUtil.showToast(context, loginSuccess);
            // Writes the success marks before the user name, so they are already stored when the
            // routing below runs.
            aesUtil.putBoolean2(spf, "SWITCH_ACCOUNT", true);
            String defaultName = "no_username";
            String lockPassword = "";
            SharedPreferences lock =
                    context.getSharedPreferences("lock_app", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            // A lock password saved under the default name "no_username" is carried over to the
            // account logging in. For example, "lockPass_no_username" holding 1234 is copied to
            // "lockPass_" plus the newly stored user name, unless that key already has a value.
            String checkUserName = spf.getString("USER_NAME", "no_username");
            if (defaultName.equals(checkUserName)) {
                lockPassword = lock.getString("lockPass_" + checkUserName, "");
            }
            aesUtil.putString2(spf, "USER_NAME", user);
            // Only reached when the old name was the default and it had a lock password, and an
            // existing lock password for the new name is never overwritten.
            if (!TextUtils.isEmpty(lockPassword)) {
                String userName = spf.getString("USER_NAME", "no_username");
                String getLock = lock.getString("lockPass_" + userName, "");
                if (TextUtils.isEmpty(getLock)) {
                    lock.edit().putString("lockPass_" + userName, lockPassword).commit();
                }
            }
            // Code login passes "******", so the stored password from an earlier password login is
            // kept.
            if (!"******".equals(password)) aesUtil.putString2(spf, "USER_P002", password);
            ProgressManager.update(context, false);
            saveUserInfo(jsonObject);
            String noticeOfflineUser = "OFFLINE_NOTICE";
            spf.edit().putBoolean(noticeOfflineUser, false).apply();
            // Without an attached activity the method stops here, before the routing and before
            // finishLogin.
            if (getActivity() == null) return;
            // The host intent's "from" extra picks where to go next: "hello" opens MainActivity
            // and broadcasts a finish action, "mission" opens the sign page, "ticket_login" sets
            // RESULT_OK, and any other value just finishes.
            String from = getActivity().getIntent().getStringExtra("from");
            if ("hello".equals(from)) {
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                String finish_hello_activity = "action.finish.hello";
                // The broadcast action is the package name with "action.finish.hello" appended, so
                // a receiver must register exactly that string.
                String broadcastAction = context.getPackageName() + finish_hello_activity;
                Intent finishIntent = new Intent(broadcastAction);
                context.sendBroadcast(finishIntent);
            } else if ("mission".equals(from)) {
                Intent intent = new Intent(context, com.galtenor.kxqp.ui.AliWebViewActivity.class);
                intent.putExtra("click_url", CommonData.LAZY_SIGN_H5_URL);
                intent.putExtra("from", "sign");
                context.startActivity(intent);
            } else if ("ticket_login".equals(from)) {
                getActivity().setResult(Activity.RESULT_OK);
            }
            // With no saved multi-app package, the query runs on a new thread with 6000 and 6000
            // as arguments, and finishLogin waits for message 1 from that thread; otherwise
            // finishLogin runs right away.
            String multiAppInfo = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
            VersionManager instance = VersionManager.getInstance();
            instance.init(context);
            if (TextUtils.isEmpty(multiAppInfo)) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        instance.queryMultiApp(6000, 6000);
                        handler.removeMessages(1);
                        handler.sendEmptyMessage(1);
                    }
                };
                thread.start();
                // Marks that the background thread will finish the login, so the direct call below
                // is skipped and finishLogin runs once.
                flag = true;
            }

            // These two run on both paths and may finish before the background query does.
            instance.queryPayMultiOrder(true);
            PrefsHelper.putBoolean(context, "ext_app_info", "login_multi", true);//多开数据

            if (!flag) {
                finishLogin();
            }
        } else if (result == 2) {
            String account = DeviceViewHelper.getString(context, "account_no_register");
            ToastUtil.showToast(context, account);
            clearUserInfo();
        } else if (result == 3) {
            String errorAccount = DeviceViewHelper.getString(context, "check_account_pwd");
            ToastUtil.showToast(context, errorAccount);
            clearUserInfo();
        } else {
            handler.removeMessages(10);
            handler.sendEmptyMessage(10);
        }
    }

    /**
     * Copies profile fields from the login reply into USERINFO through SpAesUtil; optInt and
     * optString give 0 and "" for missing keys, so absent fields overwrite earlier values with
     * those defaults.
     */
    private void saveUserInfo(JSONObject jsonObject) {
        //v001 普通会员
        //v002 超级会员
        int isVip = jsonObject.optInt("vip");
        int isSVip = jsonObject.optInt("svip");
        String nickName = jsonObject.optString("nickname");
        int sex = jsonObject.optInt("sex", 0);
        String birthday = jsonObject.optString("birthday");
        String phone = jsonObject.optString("phoneNum");
        Log.d("LoginFragment", "phoneNumber = " + phone);
        int rid = jsonObject.optInt("rid");
        String email = jsonObject.optString("email");
        String province = jsonObject.optString("province");
        String city = jsonObject.optString("city");
        String job = jsonObject.optString("job");

        SpAesUtil aesUtil = SpAesUtil.getInstance();
        aesUtil.putInt2(spf, "USER_V001", isVip);
        aesUtil.putInt2(spf, "USER_V002", isSVip);
        aesUtil.putString2(spf, CommonData.USER_NICKNAME, nickName);
        aesUtil.putInt2(spf, CommonData.USER_SEX, sex);
        aesUtil.putString2(spf, CommonData.USER_BIRTHDAY, birthday);
        aesUtil.putString2(spf, CommonData.USER_PHONENUMBER, phone);

        aesUtil.putString2(spf, CommonData.USER_PROVINCE, province);
        aesUtil.putString2(spf, CommonData.USER_CITY, city);
        aesUtil.putString2(spf, CommonData.USER_JOB, job);
        aesUtil.putInt2(spf, "USER_ID", rid);
        aesUtil.putString2(spf, CommonData.USER_EMAIL, email);
        // Any vip value above 0 except 4 resets the pre-use payment flag and removes its time: vip
        // 1 resets it, while 0 or 4 leave it untouched.
        if (isVip > 0 && isVip != 4) {
            String file = "pay_pre_use_file";
            PrefsHelper.putBoolean(context, file, "user_pay_success", false);
            PrefsHelper.remove(context, file, "user_pay_success_time");
        }
        // A static field on PayUtil, so the id stays visible to other code for the rest of the
        // process.
        PayUtil.activityRid = rid + "";
    }

    /**
     * Dismisses the progress dialog and resets the nickname, sex, birthday, phone number,
     * USER_V001 and USER_ID; other keys written by saveUserInfo and handleLoginResult keep their
     * values.
     */
    private void clearUserInfo() {
        if (progressDialog == null) {
            progressDialog = ProgressDialogHelper.getInstance();
            progressDialog.setContext(context);
        }
        progressDialog.dismissProgressDialog();
        String userInfo = "USERINFO";
        spf = context.getSharedPreferences(userInfo, Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        SpAesUtil aesUtil = SpAesUtil.getInstance();
        aesUtil.putString2(spf, CommonData.USER_NICKNAME, "");
        aesUtil.putInt2(spf, CommonData.USER_SEX, 0);
        aesUtil.putString2(spf, CommonData.USER_BIRTHDAY, "");
        aesUtil.putString2(spf, CommonData.USER_PHONENUMBER, "");
        aesUtil.putInt2(spf, "USER_V001", 0);
        aesUtil.putInt2(spf, "USER_ID", 0);
    }

    /**
     * Letters and digits only, 6 to 20 characters: "abc123" passes, while "abc12" or "abc_123"
     * fail.
     */
    private boolean isValidAccount(String account) {
        String regex = "^[0-9A-Za-z]{6,20}$";
        return match(regex, account);
    }

    private boolean isValidPassword(String password) {
        String regex = "^[0-9A-Za-z]{6,20}$";
        return match(regex, password);
    }

    /**
     * Compiles the pattern on each call, and matches() needs the whole string to match.
     */
    private boolean match(String regex, String str) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }


    /**
     * Last step of a successful login: hides the keyboard, dismisses the progress dialog and lets
     * LoginActivity.returnToCaller close the screen.
     */
    private void finishLogin() {
        hideKeyboard(et_input_password);
        if (progressDialog == null) {
            progressDialog = ProgressDialogHelper.getInstance();
            progressDialog.setContext(context);
        }
        progressDialog.dismissProgressDialog();

        LoginActivity activity = (LoginActivity) context;
        activity.returnToCaller();
    }

    /**
     * A null view or a missing InputMethodManager just returns.
     */
    private void hideKeyboard(View v) {
        if (v == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


    /*
    shows switch device dialog
     */
    private void showSwitchDeviceDialog() {
        // Dismissing any dialog still showing keeps just one switch-device dialog on screen.
        if (deviceDialog != null && deviceDialog.isShowing()) {
            deviceDialog.dismiss();
        }
        String message = DeviceViewHelper.getString(context, "notice_to_switch_device");
        String positive = DeviceViewHelper.getString(context, "user_login");
        String negative = DeviceViewHelper.getString(context, "dialog_cancel");
        // The left button (labelled as login) resends with platform 2, and the right button only
        // closes the dialog; the dialog cannot be cancelled with back, so the user has to pick
        // one.
        deviceDialog = NoticeDialogUtil.createSimpleNoticeDialog(context, message, false, positive, negative,
                new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        Log.d("LoginFragment", "click left");
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // Reads the current label and password field again instead of reusing the
                        // arguments of the first request, so in code mode this sends the password
                        // field's text.
                        String account = tv_account.getText().toString().trim();
                        String pwd = et_input_password.getText().toString().trim();
                        requestLogin(account, pwd, 2); //2 switch device to login
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        Log.d("LoginFragment", "click right");
                    }
                });
        if (deviceDialog != null) {
            deviceDialog.setCancelable(false);

        }

        if (deviceDialog != null && !deviceDialog.isShowing()) {
            deviceDialog.show();
        }

    }

    @Override
    public void onDestroy() {
        // Dropping all queued messages stops the countdown and any pending finish or error message
        // from touching views of a destroyed fragment.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null) {
            progressDialog.dismissProgressDialog();
            // Clearing the helper's context after dismissal stops it holding the activity after
            // the fragment is gone.
            progressDialog.setContext(null);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The tag is unboxed from Integer, so every view given this listener must carry an Integer
        // tag; the value picks the action below.
        int tag = (Integer) v.getTag();
        int slide_left_in = R.anim.slide_left_in;
        int slide_ledt_out = R.anim.slide_left_out;

        switch (tag) {
            case 0://清除密码
                // Clearing the text fires the password watcher, which disables the button and
                // hides the clear icon.
                et_input_password.setText("");
                break;
            case 1:// 点击显示密文或者隐藏
                // HideReturnsTransformationMethod shows the text as typed, and
                // PasswordTransformationMethod masks it again.
                if (et_input_password != null) {
                    if (!isShowPassword) {
                        et_input_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        et_input_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    isShowPassword = !isShowPassword;
                    et_input_password.postInvalidate();
                    Editable etable = et_input_password.getText();
                    if (etable instanceof Spannable) {
                        // Puts the cursor back at the end of the text after the transformation is
                        // changed.
                        Selection.setSelection(etable, etable.length());
                    }
                    et_input_password.setSelection(et_input_password.getText().length());
                }
                int eyeOpenResId = R.drawable.eye_open;
                int eyeCloseResId = R.drawable.eye_close;
                // The open-eye icon means the text is visible now.
                if (isShowPassword) {
                    iv_switch.setImageDrawable(context.getResources().getDrawable(eyeOpenResId));
                } else {
                    iv_switch.setImageDrawable(context.getResources().getDrawable(eyeCloseResId));

                }
                break;
            case 2://登录
                attemptLogin();

                break;
            case 3:// 忘记密码
                Intent intentForgetPwd = new Intent(context, GetBackPwdActivity.class);
                intentForgetPwd.putExtra("phone_number", tv_account.getText());

                // Request code 1 is matched in onActivityResult, where a result code of 1 drops
                // the clickable flag and reapplies the current mode.
                startActivityForResult(intentForgetPwd, 1);
                ((Activity) context).overridePendingTransition(slide_left_in, slide_ledt_out);
                break;
            case 4: // get identify code
                requestIdentifyCode();
                break;
            case 5://密码登录，验证码登录
                toggleLoginMode();
                break;
            case 6:
                // Passes the current account and the activity's pending text (as "email") to
                // ModifyPhoneNumberActivity.
                Intent intent = new Intent(context, ModifyPhoneNumberActivity.class);
                intent.putExtra("phone", account);
                LoginActivity loginActivity = (LoginActivity) context;
                String email = loginActivity.getPendingText();
                intent.putExtra("email", email);
                startActivity(intent);
                ((Activity) context).overridePendingTransition(slide_left_in, slide_ledt_out);
                break;
            case 7:
                // Opens the service protocol page in AliWebViewActivity with "from" set to
                // "protocol".
                Intent prts = new Intent(context, com.galtenor.kxqp.ui.AliWebViewActivity.class);
                prts.putExtra("click_url", CommonData.APP_SERVICE_PROTOCOL_URL);
                prts.putExtra("from", "protocol");
                startActivity(prts);
                ((Activity) context).overridePendingTransition(slide_left_in, slide_ledt_out);
                break;
        }

    }

    /**
     * already checked, then login automatically
     */
    public void autoLogin() {
        // Logs in with the stored phone number and password, skipping attemptLogin's network and
        // format checks.
        LoginActivity activity = (LoginActivity) context;
        // Cleared first so that the next onResume does not log in again.
        activity.setAgreementChecked(false); //not automatically execute again
        SpAesUtil instance = SpAesUtil.getInstance();
        String account = instance.getString2(spf, CommonData.USER_PHONENUMBER);
        String pwd = SpAesUtil.getInstance().getString2(spf, "USER_P002");
        // Nothing happens if either value is null, and the screen then stays on the empty form.
        if (account != null && pwd != null) {
            tv_account.setText(account);
            et_input_password.setText(pwd);
            // Platform 1, as for a normal password login.
            LoginFragment.this.requestLogin(account, pwd, 1);
        }
    }

    /**
     * Pauses or resumes the view when the fragment is hidden or shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding and showing this fragment do not change its lifecycle state, so onPause and
        // onResume are called directly to hide or show the keyboard and refresh the form.
        super.onHiddenChanged(hidden);
        // Skipped while the fragment is not added to its activity.
        if (isAdded()) {
            if (hidden) {
                onPause();
            } else {
                onResume();
            }
        }
    }

    /**
     * Requests an SMS code for the account, filling the account field from the activity first if
     * it is empty; accounts that are not 11 digits send nothing and give no message.
     */
    private void requestIdentifyCode() {
        UserAccountUtil userAccountUtil = UserAccountUtil.getInstance();
        if (TextUtils.isEmpty(account)) {
            LoginActivity loginActivity = (LoginActivity) context;
            account = loginActivity.getPendingAccount();
        }
        if (!TextUtils.isEmpty(account) && isPhoneNumber(account)) {
            // The reply is handled in handleIdentifyCodeResponse, and an empty reply or a failure
            // shows the same get-code-failed toast.
            userAccountUtil.requestIdentify(account, 2, new UserAccountUtil.AccountCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d("LoginFragment", "response = " + response);
                    if (!TextUtils.isEmpty(response)) {
                        handleIdentifyCodeResponse(response);

                    } else {
                        String getCodeFailed = DeviceViewHelper.getString(context, "user_get_indentify_code_failed");
                        ToastUtil.showToast(context, getCodeFailed);
                        Log.d("LoginFragment", "response is null");

                    }
                }

                @Override
                public void onFailed(String msg) {
                    String getCodeFailed = DeviceViewHelper.getString(context, "user_get_indentify_code_failed");
                    Log.d("LoginFragment", "msgFailed = " + msg);
                    ToastUtil.showToast(context, getCodeFailed);
                }
            }, context);
        }

    }

    /**
     * Decodes the reply with PayUtil.xorDecode, then acts on "status" and "flag": status "1" with
     * flag "0" starts the countdown and saves the code, flag "1" reports the send limit, and any
     * other case shows a failure toast or only logs.
     */
    private void handleIdentifyCodeResponse(String response) {
        if (TextUtils.isEmpty(account)) {
            LoginActivity loginActivity = (LoginActivity) context;
            account = loginActivity.getPendingAccount();
        }
        String data;
        try {
            // A decoding exception leaves data null, which ends in the failure toast below.
            data = PayUtil.xorDecode(response, CommonData.AESKey, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("LoginFragment", "exception = " + e.getMessage());
            data = null;
        }
        if (!TextUtils.isEmpty(data)) {

            try {
                JSONObject dataJson = new JSONObject(data);
                // Missing keys default to "0", so a reply without "status" counts as failed, while
                // one without "flag" takes the code-sent branch.
                String status = dataJson.optString("status", "0");
                String flag = dataJson.optString("flag", "0");
                Log.d("LoginFragment", "status:" + status + "  flag:" + flag);
                boolean equal = TextUtils.equals(status, "1");
                boolean savedFlag = TextUtils.equals(flag, "0");
                boolean noLimit = TextUtils.equals(flag, "1");
                if (equal) {
                    if (savedFlag) {
                        String identifyCodeSent = DeviceViewHelper.getString(context, "user_get_code_has_send");
                        ToastUtil.showToast(context, identifyCodeSent);
                        if (tv_get_indentify_code != null && tv_time_down != null) {
                            tv_get_indentify_code.setVisibility(View.GONE);
                            tv_time_down.setVisibility(View.VISIBLE);
                            // A 60-second countdown; the first tick fires one second later through
                            // message 100.
                            num = 60;
                            String loginAgain = DeviceViewHelper.getString(context, "user_get_indentify_code_again");
                            tv_time_down.setText(num + loginAgain);
                            // Cancels any running countdown before starting this one.
                            handler.removeMessages(100);
                            handler.sendEmptyMessageDelayed(100, 1000);
                        }
                        String code = dataJson.optString("code");
                        if (!TextUtils.isEmpty(code)) {
                            Log.d("LoginFragment", "code received");
                            // The code and its time are saved under the same account key that
                            // attemptLogin reads; if no code is returned, nothing is saved and a
                            // later check gets "".
                            spf_code.edit().putString("MSG_CODE_" + account, code).apply();
                            spf_code.edit().putLong("MSG_TIME_" + account, System.currentTimeMillis()).apply();
                        } else {
                            Log.d("LoginFragment", "code is empty");
                        }
                    } else if (noLimit) {
                        String low = DeviceViewHelper.getString(context, "user_get_code_reach_limit");
                        ToastUtil.showToast(context, low);
                    } else {
                        Log.d("LoginFragment", "暂无处理");
                    }
                } else {
                    String getCodeFailed = DeviceViewHelper.getString(context, "user_get_indentify_code_failed");
                    ToastUtil.showToast(context, getCodeFailed);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("LoginFragment", "exception = " + e.getMessage());
                ToastUtil.showToast(context, DeviceViewHelper.getString(context, "user_get_indentify_code_failed"));
            }
        } else {
            Log.d("LoginFragment", "data is empty");
            ToastUtil.showToast(context, DeviceViewHelper.getString(context, "user_get_indentify_code_failed"));
        }
    }


    /**
     * 切换验证码登录，密码登录
     */
    private void toggleLoginMode() {
        // Flips between the two modes; any value other than 0 counts as code mode, so it goes back
        // to 0.
        if (loginMode == 0) {
            setLoginMode(1);// 验证码登录
        } else {
            setLoginMode(0);// 密码登录
        }
    }

    /**
     * Stores the mode and updates both rows, the forgot-password link, the switch label and the
     * activity title to match; in code mode the "not received" link appears only when the activity
     * has pending text.
     */
    private void setLoginMode(int mode) {
        this.loginMode = mode;
        // Password mode hides the code row, so its contents are only checked later if the
        // clickable flag is set.
        if (mode == 0) {
            tv_forget_pwd.setVisibility(View.VISIBLE);
            rl_input_mm.setVisibility(View.VISIBLE);
            rl_input_indentify_code.setVisibility(View.GONE);
            tv_swtich.setVisibility(View.VISIBLE);
            tv_swtich.setText(DeviceViewHelper.getString(context, "user_indentify_code_login"));
            tv_not_receive.setVisibility(View.GONE);
            LoginActivity loginActivity = (LoginActivity) context;
            loginActivity.setTitle(DeviceViewHelper.getString(context, "user_password_login"));
        } else {
            rl_input_mm.setVisibility(View.GONE);
            tv_forget_pwd.setVisibility(View.GONE);
            rl_input_indentify_code.setVisibility(View.VISIBLE);
            tv_swtich.setVisibility(View.VISIBLE);
            String loginMode = DeviceViewHelper.getString(context, "user_password_login");
            tv_swtich.setText(loginMode);
            LoginActivity loginActivity = (LoginActivity) context;
            String text = loginActivity.getPendingText();
            // Pins the "not received" link to the left here, while onResume pins it to the right
            // when the clickable flag is set.
            if (!TextUtils.isEmpty(text)) {
                tv_not_receive.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_not_receive.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                tv_not_receive.requestLayout();
            } else {
                tv_not_receive.setVisibility(View.GONE);
            }
            loginActivity = (LoginActivity) context;
            loginActivity.setTitle(DeviceViewHelper.getString(context, "user_indentify_code_login"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request code 1 (forgot password) and result code 1 are needed; any other result
        // leaves the form unchanged.
        if (requestCode == 1 && resultCode == 1) {
            LoginActivity loginActivity = (LoginActivity) context;
            // Clearing the flag lets the user go back to single-field login, so the mode switch is
            // shown again and the current mode reapplied.
            loginActivity.setClickableFlag(false);
            tv_swtich.setVisibility(View.VISIBLE);

            setLoginMode(loginMode);
        }

    }


}
