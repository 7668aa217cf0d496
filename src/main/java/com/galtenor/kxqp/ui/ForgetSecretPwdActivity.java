/*
 * Drives a verification-code screen that, once the code matches, blanks the stored lock password
 * for the current user and opens LockAppActivity. Tapping get-code validates the phone field and
 * the network, asks UserAccountUtil for a code, and decodes the reply. On success it saves the
 * returned code and the send time in shared preferences keyed by the phone number, and a countdown
 * hides the get-code button. Tapping next, or pressing Go on the code field, checks the entered
 * code against that saved entry and rejects it once it is over 30 minutes old. timerHandler and
 * the preference files are the state these steps share.
 */
package com.galtenor.kxqp.ui;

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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.user.UserAccountUtil;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 忘记密码
 */
public class ForgetSecretPwdActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Layout inflated through FlavorUtil; when it is null the widget fields below stay null, which
     * the null checks in the timer handler and checkPhoneInput guard against.
     */
    private View rootView;
    private Context context;
    //获取验证码的控件
    private TextView getCodeButton;
    private EditText phoneInput;
    private TextView countdownText;
    private ImageView backButton;
    private EditText codeInput;
    private TextView nextStepButton;
    /**
     * Multi-process "MSG_INDENTIFY_CODE" preferences holding the "MSG_CODE_<phone>" and
     * "MSG_TIME_<phone>" entries, written by handleCodeResponse and read by verifyIdentifyCode.
     */
    private SharedPreferences codePrefs;

    /**
     * Set in verifyIdentifyCode to the number that passed checkPhoneInput, or to null when the
     * check failed.
     */
    private String phoneNumber;
    private int unusedCounter = 0;
    //来自的地址
    private int sourceFrom = 0;
    // 倒计时
    private int countdown;
    /**
     * Multi-process "lock_app" preferences, where a successful verification blanks the
     * "lockPass_<userName>" entry.
     */
    private SharedPreferences lockPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before any content view is set, which is the order
        // Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        context = this;
        rootView = FlavorUtil.getLayoutView(context, "activity_get_back_secret_pwd");
        // initViews only runs when the layout inflated; otherwise the screen has no content and
        // every widget field stays null.
        if (rootView != null) {
            setContentView(rootView);
            initViews();
        }
        // From API 11 on, MODE_MULTI_PROCESS is used so that values written by another process are
        // re-read; below that MODE_PRIVATE is used. These preferences are created after initViews,
        // but they are only read from click and network callbacks, which run later.
        codePrefs = getSharedPreferences("MSG_INDENTIFY_CODE",Build.VERSION.SDK_INT<11 ? Context.MODE_PRIVATE :Context.MODE_MULTI_PROCESS);
        // The "from" extra defaults to 0 and is handed on to LockAppActivity after a successful
        // check; onNewIntent can replace it.
        sourceFrom = getIntent().getIntExtra("from", 0);
        //解锁
        lockPrefs=getSharedPreferences("lock_app", Build.VERSION.SDK_INT<11 ? Context.MODE_PRIVATE :Context.MODE_MULTI_PROCESS);

    }

    private void initViews() {
        FindViewUtil instance = FindViewUtil.getInstance(context);
        backButton = (ImageView) instance.findViewByIdWithTag(rootView, R.id.iv_back, 0);
        backButton.setOnClickListener(this);
        //标题
        TextView tvTitle = (TextView) findViewById(R.id.title);

        //电话号码输入
        phoneInput = (EditText) findViewById(R.id.et_input_phone_number);
        // Defers showKeyboard on the phone field by 1000 ms through the view's message queue.
        phoneInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(phoneInput);
            }
        }, 1000);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the phone field also clears any typed code. The null check matters
                // because this watcher is attached before codeInput is assigned below.
                if (TextUtils.isEmpty(s) && codeInput != null) {
                    codeInput.setText("");
                }
            }
        });

        //验证码
        codeInput = (EditText) findViewById(R.id.et_input_identify_code);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go key action submits. Returning true consumes it, and any other action
                // returns false so the default handling continues.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    verifyIdentifyCode();
                    return true;
                }
                return false;
            }
        });

        //获取验证码
        getCodeButton = (TextView) instance.findViewByIdWithTag(rootView, R.id.tv_get_indentify_code, 1);
        getCodeButton.setOnClickListener(this);
        //倒计时
        countdownText = (TextView) findViewById(R.id.tv_time_down);
        //下一步
        nextStepButton = (TextView) instance.findViewByIdWithTag(rootView, R.id.tv_next_step, 2);
        VmCapFlagBase.setViewBackground(nextStepButton, FlavorUtil.getBgDrawable(context, "user_button_bg_selector"), "mTv_next_step");
        nextStepButton.setOnClickListener(this);
        // The "phone_number" extra prefills the field. When "editable" is also false, the number
        // is fixed: the field is disabled and unfocusable, and its underline is hidden. Without a
        // phone extra, "editable" is ignored.
        String phone = getIntent().getStringExtra("phone_number");
        if (!TextUtils.isEmpty(phone)) {
            phoneInput.setText(phone);
            if (!getIntent().getBooleanExtra("editable", true)) {
                phoneInput.setEnabled(false);
                phoneInput.setFocusable(false);
                findViewById(R.id.phone_number_underline).setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view's tag parsed as an int, so a null or non-numeric tag would throw
        // here. Cases 0, 1 and 2 match the numbers given to findViewByIdWithTag for the back,
        // get-code and next-step views.
        int tag = Integer.parseInt(v.getTag().toString());
        switch (tag) {
            case 0:
                hideKeyboard(backButton);
                //返回
                closeScreen();


                break;
            case 1:
                //获取验证码
                requestIdentifyCode();
                break;
            case 2:
                verifyIdentifyCode();
                break;
        }
    }

    //***********获取验证码************
    private void requestIdentifyCode() {
        UserAccountUtil instance = UserAccountUtil.getInstance();
        // checkPhoneInput already shows a toast (or logs) on every failure, so returning silently
        // is enough.
        String number = checkPhoneInput(instance);
        if (TextUtils.isEmpty(number)) {
            return;
        }
        //请求验证码
        instance.requestIdentify(number, 2, new UserAccountUtil.AccountCallback() {
            @Override
            public void onSuccess(String data) {
                Log.d("GetBackPwdActivity", "response = " + data);
                if (!TextUtils.isEmpty(data)) {
                    handleCodeResponse(data);
                } else {
                    String nameTip = "user_get_indentify_code_failed";
                    String tip = DeviceViewHelper.getStringByName(context, nameTip);
                    ToastUtil.showToast(context, tip);
                    Log.d("GetBackPwdActivity", "response is null");
                }
            }

            @Override
            public void onFailed(String error) {
                String nameTip = "user_get_indentify_code_failed";
                String tip = DeviceViewHelper.getStringByName(context, nameTip);
                Log.d("GetBackPwdActivity", "msgFailed = " + error);
                ToastUtil.showToast(context, tip);
            }
        }, context);

    }

    /**
     * Countdown tick: message 100, sent every 1000 ms, decrements countdown and redraws the label.
     * Starting from 60, the first tick shows 59 and the sixtieth shows 0. The next tick, about 61
     * seconds after the send, shows the get-code button again and hides the label. Calling
     * removeMessages before each send keeps only one tick pending.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The null checks make ticks do nothing if the layout never inflated.
            if (msg.what == 100 && getCodeButton != null && countdownText != null) {
                if (countdown > 0) {
                    countdown--;
                    String nameTip = "user_get_indentify_code_again";
                    String tip = DeviceViewHelper.getStringByName(context, nameTip);
                    countdownText.setText(countdown + tip);
                    timerHandler.removeMessages(100);
                    timerHandler.sendEmptyMessageDelayed(100, 1000);
                } else {
                    getCodeButton.setVisibility(View.VISIBLE);
                    countdownText.setVisibility(View.GONE);

                }

            }
        }
    };

    private void handleCodeResponse(String data) {
        String decodeMsg = null;
        try {
            // The body is decoded with PayUtil.xorDecode and CommonData.AESKey into UTF-8 text.
            // Any exception leaves decodeMsg null, which falls through to the generic failure
            // toast below.
            decodeMsg = PayUtil.xorDecode(data, CommonData.AESKey, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GetBackPwdActivity", "exception = " + e.getMessage());
        }
        if (!TextUtils.isEmpty(decodeMsg)) {
            try {
                JSONObject msgJson = new JSONObject(decodeMsg);
                // A missing status defaults to "0" and counts as failure. Only status "1" reads
                // the flag: "0" means sent, "1" the send limit, "2" an unbound phone, and any
                // other value is only logged. A missing flag also defaults to "0" and so counts as
                // sent.
                String status = msgJson.optString("status", "0");
                if (TextUtils.equals(status, "1")) {
                    String flag = msgJson.optString("flag", "0");
                    if (TextUtils.equals(flag, "0")) {
                        //获取验证码成功
                        String nameTip = "user_get_code_has_send";
                        String tip = DeviceViewHelper.getStringByName(context, nameTip);
                        ToastUtil.showToast(context, tip);
                        if (getCodeButton != null && countdownText != null) {
                            getCodeButton.setVisibility(View.GONE);
                            countdownText.setVisibility(View.VISIBLE);
                            // Resetting to 60 and clearing any pending tick means a second success
                            // restarts the countdown instead of running two timers.
                            countdown = 60;
                            nameTip = "user_get_indentify_code_again";
                            tip = DeviceViewHelper.getStringByName(context, nameTip);
                            countdownText.setText(countdown + tip);
                            timerHandler.removeMessages(100);
                            timerHandler.sendEmptyMessageDelayed(100, 1000);
                        }
                        // The code is stored under the phone field's current trimmed text, which
                        // is the same key verifyIdentifyCode builds. A later send for the same
                        // number therefore overwrites both the earlier code and its time.
                        String code = msgJson.optString("code");
                        if(!TextUtils.isEmpty(code)) {
                            //保存验证码
                            codePrefs.edit()
                                    .putString("MSG_CODE_" + phoneInput.getText().toString().trim(), code)
                                    .apply();
                            codePrefs.edit()
                                    .putLong("MSG_TIME_" + phoneInput.getText().toString().trim(), System.currentTimeMillis())
                                    .apply();

                        } else {
                            Log.d("GetBackPwdActivity", "code is empty");
                        }
                    } else if (TextUtils.equals(flag, "1")) {
                        //超发
                        String nameTip = "user_get_code_reach_limit";
                        String tip = DeviceViewHelper.getStringByName(context, nameTip);
                        ToastUtil.showToast(context, tip);
                    } else if (TextUtils.equals(flag, "2")) {
                        //手机未绑定
                        String nameTip = "user_phone_num_un_bound";
                        String tip = DeviceViewHelper.getStringByName(context, nameTip);
                        ToastUtil.showToast(context, tip);
                    } else {
                        Log.d("GetBackPwdActivity", "暂无处理");
                    }

                } else {
                    String nameTip = "user_get_indentify_code_failed";
                    String tip = DeviceViewHelper.getStringByName(context, nameTip);
                    ToastUtil.showToast(context, tip);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("GetBackPwdActivity", "exception = " + e.getMessage());
                String failTip = DeviceViewHelper.getStringByName(context, "user_get_indentify_code_failed");
                ToastUtil.showToast(context, failTip);
            }
        } else {
            Log.d("GetBackPwdActivity", "data is empty");
            String failTip = DeviceViewHelper.getStringByName(context, "user_get_indentify_code_failed");
            ToastUtil.showToast(context, failTip);
        }


    }

    private void verifyIdentifyCode() {
        UserAccountUtil instance = UserAccountUtil.getInstance();
        // The same phone checks as sending apply here, including network availability, before any
        // codes are compared.
        phoneNumber = checkPhoneInput(instance);
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        if (TextUtils.isEmpty(codeInput.getText().toString().trim())) {
            String nameTip = "user_input_indentify_code";
            String tip = DeviceViewHelper.getStringByName(context, nameTip);
            ToastUtil.showToast(context, tip);
            return;
        }
        String input = codeInput.getText().toString().trim();
        // With no saved entry, lockCode is "" and lockTime is 0. The age check is then skipped,
        // and since the input is non-empty it cannot equal "", so the code-error toast appears.
        String lockCode = codePrefs.getString("MSG_CODE_" + phoneInput.getText().toString().trim(), "");
        long lockTime = codePrefs.getLong("MSG_TIME_" + phoneInput.getText().toString().trim(), 0);
        // Age in whole minutes, truncated. A code saved 30 min 59 s ago gives 30 and is still
        // accepted; one saved 31 min ago gives 31 and is rejected as expired.
        int diffTime = (int) ((System.currentTimeMillis() - lockTime) / 1000 / 60);
        Log.d("GetBackPwdActivity", "diffTime = " + diffTime);
        //验证码已经失效
        if (diffTime > 30 && lockTime != 0) {
            String nameTip = "user_get_code_has_died";
            String tip = DeviceViewHelper.getStringByName(context, nameTip);
            ToastUtil.showToast(context, tip);

        } else {
            // Exact, case-sensitive match between the trimmed input and the saved code.
            if (TextUtils.equals(input, lockCode)) {
                //验证码正确
                hideKeyboard(codeInput);
                //直接进入开锁码界面 取消密码
				SharedPreferences prefs = getSharedPreferences("USERINFO", Build.VERSION.SDK_INT<11 ? Context.MODE_PRIVATE :Context.MODE_MULTI_PROCESS);
				// The user name falls back to "no_username" when USERINFO has none, so the blanked
				// key is then "lockPass_no_username".
				String userName = prefs.getString("USER_NAME", "no_username");
				lockPrefs.edit().putString("lockPass_"+userName,"").apply();
				Intent lock=new Intent(this,LockAppActivity.class);
				// Every extra of the launching intent is copied, then "from" is overwritten with
				// sourceFrom, which onNewIntent may have updated.
				Bundle bundle = getIntent().getExtras();
				if(bundle!=null){
					lock.putExtras(bundle);
				}
				lock.putExtra("from",sourceFrom);
				startActivity(lock);
                // The screen finishes after starting the lock screen, so going back from there
                // does not return here.
                closeScreen();
            } else {
                String nameTip = "user_get_code_error";
                String tip = DeviceViewHelper.getStringByName(context, nameTip);
                ToastUtil.showToast(context, tip);
            }
        }


    }


    /**
     * 检查手机号是否正确
     */
    private String checkPhoneInput(UserAccountUtil instance) {
        // Returns the trimmed number only when it is non-empty, passes isPhoneNumber and the
        // network is available. Every other path returns null: each shows a toast, except a
        // missing phoneInput, which only logs.
        if (phoneInput != null) {
            String number = phoneInput.getText().toString().trim();
            if (TextUtils.isEmpty(number)) {
                //手机号为空
                String nameTip = "user_input_phone_number";
                String tip = DeviceViewHelper.getStringByName(context, nameTip);
                ToastUtil.showToast(context, tip);
            } else {
                if (instance.isPhoneNumber(number)) {
                    AppUtils.getInstance();
                    boolean isOline = PhoneInfoUser.isNetworkAvailable(context);
                    if (!isOline) {
                        String nameTip = "network_unavailable";
                        String tip = DeviceViewHelper.getStringByName(context, nameTip);
                        ToastUtil.showToast(context, tip);
                        return null;
                    } else {
                        return number;
                    }
                } else {
                    String nameTip = "user_input_legal_phone_number";
                    String tip = DeviceViewHelper.getStringByName(context, nameTip);
                    ToastUtil.showToast(context, tip);
                    return null;
                }
            }
        } else {
            Log.d("GetBackPwdActivity", "获取不到控件");
            return null;
        }
        // Reached only from the empty-number branch, after its toast.
        return null;
    }

    /**
     * One exit shared by the back button, the hardware back key and a successful verification.
     */
    private void closeScreen() {
        finish();
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard(View editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending countdown tick, so the handler stops touching the views once the
        // activity is destroyed.
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Only sourceFrom is refreshed from the new intent; the phone prefill done in
            // initViews is not repeated.
            sourceFrom = intent.getIntExtra("from", 0);
        }
    }

}
