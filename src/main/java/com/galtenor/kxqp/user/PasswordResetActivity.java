/*
 * Runs a two-step password change screen. Step one checks the typed old password against the one
 * saved in the USERINFO preferences and, on a match, swaps step1Layout for step2Layout. Step two
 * validates a new password and its repeat, then posts an AES-encrypted JSON request to
 * CommonData.GETBACKPWD_URL; the request carries the phone number, the new password and device
 * details. initViews wires text watchers that enable the send and confirm buttons and show clear
 * icons, and onClick routes the tagged views by their numeric tag. handleResetResponse reads the
 * server's status and flag, and on success writes the new password back to the preferences and
 * closes the screen.
 */
package com.galtenor.kxqp.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Activity that holds both steps in one layout and handles clicks on its own tagged views through
 * onClick; the forgot-password link replaces it with GetBackPwdActivity.
 */
public class PasswordResetActivity extends BaseActivity implements OnClickListener {
    Context context;
    private View rootView;
    private TextView forgetPwdButton;
    private EditText oldPwdInput;

    EditText newPwdInput;
    EditText confirmPwdInput;
    TextView sendButton;
    TextView confirmButton;

    /**
     * Preferences named USERINFO, opened in onCreate and read or written only through SpAesUtil,
     * both for the phone number and for the stored password under USER_P002.
     */
    private SharedPreferences userPrefs;
    /**
     * Read once in onCreate and used both as an extra for the forgot-password screen and as
     * phoneNum in the reset request; case 2 of onClick allows for it being null.
     */
    private String phoneNumber;
    /**
     * step1Layout holds the old-password check and step2Layout the new-password form;
     * checkOldPassword hides the first and shows the second on a match.
     */
    private RelativeLayout step1Layout;
    private RelativeLayout step2Layout;
    private ImageView backButton;
    private ImageView switchOldPwdButton;
    private ImageView switchNewPwdButton;
    /**
     * Both flags start false and flip on each eye tap; true means the field was last switched to
     * plain text with HideReturnsTransformationMethod, and false means masked or not yet toggled.
     */
    private boolean newPwdHidden = false;
    private boolean oldPwdHidden = false;
    ImageView clearOldPwdButton;
    ImageView clearNewPwdButton;
    ImageView clearConfirmPwdButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes ahead of
        // inflating and setting the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        context = PasswordResetActivity.this;
        // The layout is inflated by resource name; if that returns null, initViews never runs and
        // every view field stays null.
        rootView = DeviceViewHelper.inflateView(context, "activity_reset_pwd");
        if (rootView != null) {
            setContentView(rootView);
            initViews();
        }
        // MODE_MULTI_PROCESS exists only from API 11, so older devices fall back to private mode;
        // from 11 on, writes to USERINFO made by other processes can be picked up.
        userPrefs = getSharedPreferences("USERINFO",
                android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);
        phoneNumber = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_PHONENUMBER);
    }

    private void initViews() {
        FindViewUtil finder = FindViewUtil.getInstance(context);

        step1Layout = (RelativeLayout) findViewById(R.id.step1_layout);
        step2Layout = (RelativeLayout) findViewById(R.id.step2_layout);

        // back
        backButton = (ImageView) finder.findViewByIdWithTag(rootView, R.id.iv_back, 0);
        // Views found with findViewByIdWithTag get the numbers 0 to 5, which match the cases
        // onClick switches on; the three clear icons use their own listeners instead.
        backButton.setOnClickListener(this);
        // title
        TextView title = (TextView) findViewById(R.id.title);

        // 旧密码
        oldPwdInput = (EditText) findViewById(R.id.edit_old_pwd);
        // On every edit of the old password, an empty field disables send and a non-empty one
        // enables it and shows the clear icon. sendButton is assigned further down, and no text
        // change happens before that.
        oldPwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }
                // The colour follows the enabled state just set: app_title_white when enabled,
                // image_item_text_color when disabled.
                sendButton.setTextColor(DeviceViewHelper.getColor(context,
                        sendButton.isEnabled() ? "app_title_white" : "image_item_text_color"));
                clearOldPwdButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
        });
        sendButton = (TextView) finder.findViewByIdWithTag(rootView, R.id.send, 1);
        VmCapFlagBase.setViewBackground(sendButton, FlavorUtil.getDrawable(context, "user_button_bg_selector"), "send");
        sendButton.setOnClickListener(this);
        // Send starts disabled until the watcher above sees text, so the colour line after it
        // picks the disabled colour.
        sendButton.setEnabled(false);
        sendButton.setTextColor(DeviceViewHelper.getColor(context,
                sendButton.isEnabled() ? "app_title_white" : "image_item_text_color"));

        // 忘记密码按钮
        forgetPwdButton = (TextView) finder.findViewByIdWithTag(rootView, R.id.forget_pwd, 2);
        forgetPwdButton.setOnClickListener(this);

        // 新密码
        newPwdInput = (EditText) findViewById(R.id.new_pwd_input);
        // Keeps the confirm button in step with both new-password fields. Emptying the new
        // password also empties the repeat, which fires the repeat's watcher as well. Matching
        // compares trimmed text, so a new "abc123" and a repeat "abc123 " enable the button;
        // resetPassword trims the same way.
        newPwdInput.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    if (confirmPwdInput != null) {
                        confirmPwdInput.setText("");
                    }
                }
                if (TextUtils.isEmpty(s) || !confirmPwdInput.getText().toString().trim()
                        .equals(newPwdInput.getText().toString().trim())) {
                    confirmButton.setEnabled(false);
                } else {
                    confirmButton.setEnabled(true);
                }
                confirmButton.setTextColor(DeviceViewHelper.getColor(context,
                        confirmButton.isEnabled() ? "app_title_white" : "image_item_text_color"));
                clearNewPwdButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
        });

        // 确认密码
        confirmPwdInput = (EditText) findViewById(R.id.new_pwd_confirm);
        // The same rule seen from the repeat field: confirm is enabled only when the repeat is
        // non-empty and equals the trimmed new password. Typing "abc12" against "abc123" keeps it
        // disabled until the last character arrives.
        confirmPwdInput.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s) || !confirmPwdInput.getText().toString().trim()
                        .equals(newPwdInput.getText().toString().trim())) {
                    confirmButton.setEnabled(false);
                } else {
                    confirmButton.setEnabled(true);
                }
                confirmButton.setTextColor(DeviceViewHelper.getColor(context,
                        confirmButton.isEnabled() ? "app_title_white" : "image_item_text_color"));
                clearConfirmPwdButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
        });

        // 是否显示新密码
        switchNewPwdButton = (ImageView) finder.findViewByIdWithTag(rootView, R.id.iv_switch, 3);
        switchNewPwdButton.setOnClickListener(this);

        // 确认修改按钮
        confirmButton = (TextView) finder.findViewByIdWithTag(rootView, R.id.btn_confirm_new_pwd,
                4);
        VmCapFlagBase.setViewBackground(confirmButton, FlavorUtil.getDrawable(context, "user_button_bg_selector"),
                "btn_confirm_new_pwd");
        // Confirm starts disabled; only the two watchers above can enable it.
        confirmButton.setEnabled(false);
        confirmButton.setTextColor(DeviceViewHelper.getColor(context,
                confirmButton.isEnabled() ? "app_title_white" : "image_item_text_color"));
        confirmButton.setOnClickListener(this);

        // 是否显示旧密码
        switchOldPwdButton = (ImageView) finder.findViewByIdWithTag(rootView, R.id.iv_switch_old_pwd, 5);
        switchOldPwdButton.setOnClickListener(this);

        // 清空旧密码
        clearOldPwdButton = (ImageView) findViewById(R.id.iv_clear_old_pwd);
        // Setting empty text goes through the field's own watcher, which then hides this icon and
        // disables send.
        clearOldPwdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                oldPwdInput.setText("");
            }
        });
        // The watchers react only to later edits, so each icon's starting visibility is set from
        // whatever text its field already holds.
        if (oldPwdInput.getText().toString().length() != 0) {
            clearOldPwdButton.setVisibility(View.VISIBLE);
        } else {
            clearOldPwdButton.setVisibility(View.GONE);
        }

        // 清空新密码
        clearNewPwdButton = (ImageView) findViewById(R.id.iv_clear_new_pwd);
        // Emptying the new password goes through its watcher, which also clears the repeat field
        // and so disables confirm.
        clearNewPwdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                newPwdInput.setText("");
            }
        });
        if (newPwdInput.getText().toString().length() != 0) {
            clearNewPwdButton.setVisibility(View.VISIBLE);
        } else {
            clearNewPwdButton.setVisibility(View.GONE);
        }

        // 清空确认密码
        clearConfirmPwdButton = (ImageView) findViewById(R.id.iv_clear_new_pwd_confirm);
        // Clearing the repeat disables confirm through the repeat field's watcher.
        clearConfirmPwdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPwdInput.setText("");
            }
        });
        if (confirmPwdInput.getText().toString().length() != 0) {
            clearConfirmPwdButton.setVisibility(View.VISIBLE);
        } else {
            clearConfirmPwdButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every view routed here must carry a tag whose text parses as an integer; Integer.valueOf
        // throws NumberFormatException otherwise, and a view with no tag fails on
        // getTag().toString().
        int btnTag = Integer.valueOf(v.getTag().toString());
        switch (btnTag) {
            case 0:
                // 点击返回
                closeActivity();
                break;
            case 1:
                // 点击发送
                checkOldPassword();
                // The keyboard is hidden whatever the outcome, including when checkOldPassword
                // returned early with an error toast.
                hideKeyboard(oldPwdInput);
                break;
            case 2:
                // 跳转到忘记密码页面
                int enterAnim = R.anim.slide_left_in;
                int exitAnim = R.anim.slide_left_out;
                Intent intent = new Intent(context, GetBackPwdActivity.class);
                // Only a known number is passed on, together with editable=false; without one,
                // GetBackPwdActivity starts with no extras.
                if (phoneNumber != null) {
                    intent.putExtra("phone_number", phoneNumber);
                    intent.putExtra("editable", false);
                }
                startActivity(intent);
                // This screen is finished rather than left underneath, so going back from the
                // forgot-password screen does not return here.
                finish();
                // 做跳转动画
                overridePendingTransition(enterAnim, exitAnim);
                break;
            case 3:
                if (newPwdInput != null) {
                    // Traced from the start: newPwdHidden is false, so the first tap shows plain
                    // text and sets the flag to true, and the second tap masks the field again and
                    // sets it back to false.
                    if (!newPwdHidden) {
                        // 设置为可见。
                        newPwdInput.setTransformationMethod(HideReturnsTransformationMethod
                                .getInstance());
                    } else {
                        // 设置为隐藏
                        newPwdInput.setTransformationMethod(PasswordTransformationMethod
                                .getInstance());
                    }

                    newPwdHidden = !newPwdHidden;
                    newPwdInput.postInvalidate();

                    // 切换后将EditText光标置于末尾
                    Editable spanText = newPwdInput.getText();
                    if (spanText instanceof Spannable) {
                        Spannable spanRText = (Spannable) spanText;
                        Selection.setSelection(spanRText, spanText.length());
                    }
                }
                int openEyeResId = R.drawable.eye_open;
                int closeEyeResId = R.drawable.eye_close;
                // After the flip, false (masked) shows eye_close and true (plain text) shows
                // eye_open.
                if (!newPwdHidden) {
                    switchNewPwdButton.setImageDrawable(context.getResources().getDrawable(
                            closeEyeResId));
                } else {
                    switchNewPwdButton.setImageDrawable(context.getResources().getDrawable(
                            openEyeResId));
                }
                break;
            // Reached through the confirm button, which the watchers enable only when both fields
            // match and the new one is non-empty; resetPassword still runs every check again.
            case 4:
                // 确认修改密码
                resetPassword();
                break;
            case 5:
                // The same toggle as case 3, applied to the old password and tracked in
                // oldPwdHidden.
                if (oldPwdInput != null) {
                    if (!oldPwdHidden) {
                        // 设置为可见
                        oldPwdInput.setTransformationMethod(HideReturnsTransformationMethod
                                .getInstance());
                    } else {
                        // 设置为隐藏
                        oldPwdInput.setTransformationMethod(PasswordTransformationMethod
                                .getInstance());
                    }

                    oldPwdHidden = !oldPwdHidden;
                    oldPwdInput.postInvalidate();

                    // 切换后将EditText光标置于末尾
                    Editable pwd = oldPwdInput.getText();
                    if (pwd instanceof Spannable) {
                        // Editable already extends Spannable, so the assignment needs no cast.
                        Spannable finalTextPwd = pwd;
                        Selection.setSelection(finalTextPwd, pwd.length());
                    }
                }

                // The same icon rule as case 3: true after the flip means plain text and shows
                // eye_open.
                int resId = oldPwdHidden ? R.drawable.eye_open : R.drawable.eye_close;
                switchOldPwdButton.setImageDrawable(context.getResources().getDrawable(resId));

                break;
            default:
                break;
        }
    }

    /**
     * Checks, in order, the network, emptiness, a length of 6 to 20, the letters-and-digits
     * pattern, and then equality with the value saved under USER_P002. Each failure shows a toast
     * and stops, and this step sends nothing to the server.
     */
    private void checkOldPassword() {
        AppUtils appHelper = AppUtils.getInstance();
        boolean netOk = PhoneInfoUser.isNetworkAvailable(context);
        if (!netOk) {
            ToastUtil.showToast(context, DeviceViewHelper.getString(context, "network_unavailable"));
            return;
        }

        // 获取旧密码
        String currentPwd = SpAesUtil.getInstance().getString2(userPrefs, "USER_P002");
        // 输入旧密码
        String oldPwd = oldPwdInput.getText().toString().trim();
        // The input is trimmed, so " abc123 " counts as "abc123". Traced: "" toasts
        // please_enter_pwd; "abc12" is 5 long and toasts user_pwd_be_error; "abc_1234" passes the
        // length test but fails isValidPassword below.
        if (!TextUtils.isEmpty(oldPwd)) {
            if (oldPwd.length() < 6 || oldPwd.length() > 20) {
                ToastUtil.showToast(context, DeviceViewHelper.getString(context, "user_pwd_be_error"));
                return;
            }
        } else {
            ToastUtil.showToast(context, DeviceViewHelper.getString(context, "please_enter_pwd"));
            return;
        }

        if (!isValidPassword(oldPwd)) {
            ToastUtil.showToast(context, DeviceViewHelper.getString(context, "user_pwd_be_error"));
            return;
        }


        // A match only switches the visible layout; the old password is not kept, and
        // resetPassword sends just the phone number and the new password.
        if(currentPwd.equals(oldPwd)) {
            ToastUtil.showToast(context, DeviceViewHelper.getString(context, "pwd_reset_confirm_success"));
            step1Layout.setVisibility(View.GONE);
            step2Layout.setVisibility(View.VISIBLE);
        } else {
            ToastUtil.showToast(context, DeviceViewHelper.getString(context, "user_pwd_be_error"));
        }

    }

    @Override
    public void onBackPressed() {
        // By default super.onBackPressed() finishes the activity; closeActivity then hides the
        // keyboard and calls finish as well.
        super.onBackPressed();
        closeActivity();
    }

    private void closeActivity() {
        // oldPwdInput serves only as a source of a window token, and any view attached to this
        // window gives the same token.
        hideKeyboard(oldPwdInput);
        finish();
    }

    /**
     * Validates step two and sends the change. The order is: new password empty, repeat empty,
     * lengths of 6 to 20, the isValidUsername check on both, equality, then network. The progress
     * dialog opens and the request goes out only after all of these pass.
     */
    private void resetPassword() {
        String newPwd = newPwdInput.getText().toString().trim();
        // 密码不能为空
        if (TextUtils.isEmpty(newPwd)) {
            ToastUtil.showToast(context, DeviceViewHelper.getString(context, "please_set_password"));
            return;
        }

        String rePwd = confirmPwdInput.getText().toString().trim();
        // 重复密码不能为空
        if (TextUtils.isEmpty(rePwd)) {
            ToastUtil.showToast(context, DeviceViewHelper.getString(context, "please_repeat_password"));
            return;
        }

        // 密码和重复密码的长度判断
        if (TextUtils.isEmpty(newPwd) || newPwd.length() < 6 || newPwd.length() > 20) {
            // Reached when the new password is outside 6 to 20 characters. Both values are
            // non-empty by now, so only the bounds decide: "12345" lands here, while "123456"
            // moves on to the repeat's bounds.
            ToastUtil.showToast(context, DeviceViewHelper.getString(context, "account_password_length"));
        } else if (TextUtils.isEmpty(rePwd) || rePwd.length() < 6 || rePwd.length() > 20) {
            ToastUtil.showToast(context, DeviceViewHelper.getString(context, "account_password_length"));
        } else {
            UserAccountUtil userUtil = UserAccountUtil.getInstance();
            // Both entries must pass this check; failing it shows the password_group toast from
            // the else branch below.
            if (userUtil.isValidUsername(newPwd) && userUtil.isValidUsername(rePwd)) {
                // Equality is tested after the format checks, so "abc123" and "abc124" pass both
                // format tests and then get the two_unlike toast.
                if (!TextUtils.equals(newPwd, rePwd)) {
                    ToastUtil.showToast(context, DeviceViewHelper.getString(context, "two_unlike"));
                    return;
                }
                AppUtils appHelper = AppUtils.getInstance();
                boolean netOk = PhoneInfoUser.isNetworkAvailable(context);
                if (!netOk) {
                    ToastUtil.showToast(context, DeviceViewHelper.getString(context, "network_unavailable"));
                    return;
                }
                // The helper is a shared instance; its context is set just before the dialog is
                // shown, and both callback branches dismiss the dialog.
                final ProgressDialogHelper progressDialogHelper = ProgressDialogHelper.getInstance();
                progressDialogHelper.setContext(context);
                // 设置对话框显示的文字
                progressDialogHelper.showProgressDialog("user_pwd_resetting");
                // The body sent is the JSON from buildResetRequest, encrypted with AesUtils'
                // default key.
                final String encryptPwd = AesUtils.encryptWithDefaultKey(buildResetRequest(
                        phoneNumber, newPwd));

                HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance();
                // The request names the account only by phoneNum and carries no old password, so
                // the check made in step one stays on the device.
                httpRequestHelper.fetchWithParams(CommonData.GETBACKPWD_URL, encryptPwd,
                        new HttpRequestHelper.ResultCallback() {
                            @Override
                            public void onSuccess(String response) {
                                Log.d("PassWordReset", "response = " + response);
                                progressDialogHelper.dismissProgressDialog();
                                // A non-empty body goes to handleResetResponse together with the
                                // trimmed newPwd, which is saved locally on success; an empty body
                                // counts as a server error.
                                if (!TextUtils.isEmpty(response)) {
                                    handleResetResponse(response, newPwd);
                                } else {
                                    Log.d("PassWordReset", "response is empty");
                                    ToastUtil.showToast(context,
                                            DeviceViewHelper.getString(context, "server_exception"));
                                }
                            }

                            @Override
                            public void onFailure(String msg) {
                                // Failures and empty responses both end in the server_exception
                                // toast, with the dialog dismissed first.
                                progressDialogHelper.dismissProgressDialog();
                                Log.d("PassWordReset", "onFailed = " + msg);
                                ToastUtil.showToast(context,
                                        DeviceViewHelper.getString(context, "server_exception"));
                            }
                        });
            } else {
                // toast弹出已支持密码格式内容
                ToastUtil.showToast(context, DeviceViewHelper.getString(context, "password_group"));
                return;
            }
        }
    }

    /**
     * A TextWatcher that does nothing, so the watchers on the new and repeat fields override only
     * afterTextChanged.
     */
    class EmptyTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Parses the JSON reply. Only status "1" with flag "1" changes state: the new password is
     * stored under USER_P002, so a later checkOldPassword compares against it, and the screen
     * closes. optString gives "" for a missing key, so a reply without status or flag ends in
     * server_exception, as does unparseable text through the catch.
     */
    private void handleResetResponse(String response, String newPassword) {
        try {
            JSONObject results = new JSONObject(response);
            String status = results.optString("status");
            String errorFlag = results.optString("flag");

            Log.d("PassWordReset", "status = " + status + ", flag = " + errorFlag);
            // For example, {"status":"1","flag":"3"} shows user_pwd_reset_sample, while
            // {"status":"0"} shows server_exception whatever the flag is.
            if (TextUtils.equals(status, "1")) {
                if (TextUtils.equals(errorFlag, "1")) {
                    // [1.修改成功，修改密码]
                    ToastUtil.showToast(context, DeviceViewHelper.getString(context, "user_pwd_success_reset"));
                    // 更新SharedPreferences之前的密码
                    SpAesUtil.getInstance().putString2(userPrefs,
                            "USER_P002", newPassword);
                    // The screen closes only on flag 1; for every other outcome the form stays
                    // open with its text.
                    closeActivity();
                } else if (TextUtils.equals(errorFlag, "2")) {
                    // [2.未绑定，未绑定手机号]
                    ToastUtil
                            .showToast(context, DeviceViewHelper.getString(context, "user_phone_num_un_bound"));
                } else if (TextUtils.equals(errorFlag, "3")) {
                    ToastUtil.showToast(context, DeviceViewHelper.getString(context, "user_pwd_reset_sample"));
                } else {
                    // [其他]
                    ToastUtil.showToast(context, DeviceViewHelper.getString(context, "server_exception"));
                }
            } else {
                ToastUtil.showToast(context, DeviceViewHelper.getString(context, "server_exception"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("PassWordReset", "exception = " + e.getMessage());
            // 返回异常，返回
            ToastUtil.showToast(context, DeviceViewHelper.getString(context, "server_exception"));
        }
    }

    /**
     * Builds the plain JSON request from phoneNum and pwd plus device and build details. Android's
     * JSONObject.put removes the key when the value is null, so a null phone number or IMEI simply
     * leaves that field out. Any exception makes the method return null instead of a partial
     * string.
     */
    private String buildResetRequest(String phoneNum, String newPwd) {
        try {
            JSONObject json = new JSONObject();
            json.put("phoneNum", phoneNum);
            json.put("pwd", newPwd);
            AppUtils appHelper = AppUtils.getInstance();
            String aid = PhoneInfoUser.getAndroidId(context);
            String imei = PhoneInfoUser.getImei(context);
            String imsi = PhoneInfoUser.getImsi(context);
            String pkgName = context.getPackageName();
            String model = PhoneInfoUser.getModel();
            String screen = PhoneInfoUser.getScreen(context);
            // Version numbers and channel ids are ints, so they go into the JSON as numbers, not
            // strings.
            int compVer = DualaidApkInfoUser.getCompVersion(context);
            int mainVer = DualaidApkInfoUser.getMainVersion(context);
            int otaVer = appHelper.getOtaVersion();
            int chid = appHelper.getChannelId();
            int subChid = appHelper.getSubChannelId();
            json.put("aid", aid);
            json.put("imei", imei);
            json.put("imsi", imsi);
            json.put("pkgName", pkgName);
            json.put("model", model);
            json.put("screen", screen);
            json.put("compVer", compVer);
            json.put("mainVer", mainVer);
            json.put("otaVer", otaVer);
            json.put("chid", chid);
            json.put("subchid", subChid);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("PassWordReset", "excepiton = " + e.getMessage());
            return null;
        }
    }

    /**
     * Does nothing without a view or an input method service; flag 0 hides the keyboard without
     * extra conditions.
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
     * Accepts 6 to 20 ASCII letters or digits and nothing else: "Pass1234" matches, "pass 1234"
     * fails on the space and "é12345" fails on the accented letter. The pattern is compiled again
     * on every call.
     */
    private boolean isValidPassword(String password) {
        String SEX_REGULAR = "^[0-9A-Za-z]{6,20}$";
        return Pattern.compile(SEX_REGULAR).matcher(password).matches();
    }
}
