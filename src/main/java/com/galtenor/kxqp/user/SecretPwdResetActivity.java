/*
 * Lets the signed-in user change a four-digit lock PIN in two steps on one screen: step one checks
 * the current PIN, and step two takes a new PIN twice and saves it. onCreate inflates the layout
 * and wires the views through initViews, then opens the lock_app and USERINFO preferences. The PIN
 * lives in lock_app under a key built from the user name, and getLockPassword moves any legacy
 * unkeyed PIN to that key when it reads it. Clicks arrive in onClick, which dispatches on each
 * view's integer tag to close, verify the old PIN, open the forgot-PIN screen, toggle visibility
 * or save the new PIN.
 */
package com.galtenor.kxqp.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.ui.ForgetSecretPwdActivity;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.util.regex.Pattern;

/**
 * Hosts both steps by switching step1Layout and step2Layout, not by opening a new screen, so every
 * field stays alive across the switch.
 */
public class SecretPwdResetActivity extends BaseActivity implements View.OnClickListener {

    private Context context;

    private View rootView;

    private ImageView backButton;

    private TextView titleView;

    /**
     * Step one (old PIN) container; verifyOldPassword hides it after a match.
     */
    private RelativeLayout step1Layout;

    /**
     * Step two (new PIN) container; it is shown only once the old PIN has matched.
     */
    private RelativeLayout step2Layout;


    // 第1步控件
    EditText oldPwdInput;
    private TextView sendButton;
    private TextView forgetPwdButton;

    private EditText newPwdInput;
    EditText confirmPwdInput;
    private ImageView eyeSwitch;
    private TextView confirmButton;


    /**
     * True while the new-PIN field shows plain text. It starts false, is flipped by the eye toggle
     * in onClick case 3, and decides which eye icon is shown.
     */
    private boolean passwordVisible = false;



    /**
     * Holds the PIN. getLockPassword reads it and resetPassword writes it, and both need onCreate
     * to have opened it first.
     */
    private SharedPreferences lockPrefs;

    /**
     * Suffix of the per-user PIN key. It falls back to "no_username" when USERINFO has no
     * USER_NAME, so every such user shares the key lockPass_no_username.
     */
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, and setContentView
        // runs further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        context = this;

        rootView = FlavorUtil.inflateLayout(context, "activity_secret_reset_pwd");
        // Views are wired only when inflation produced a view; otherwise initViews is skipped and
        // none of the fields it sets exist for later handlers.
        if(rootView != null) {
            setContentView(rootView);
            initViews();
        }

        // Below API 11 the file opens as private; from API 11 on, the multi-process flag is added
        // so values written by other processes are reloaded.
        lockPrefs = getSharedPreferences("lock_app",Build.VERSION.SDK_INT<11 ? MODE_PRIVATE:(4|Context.MODE_MULTI_PROCESS));
        userName = getSharedPreferences("USERINFO",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : (4 | Context.MODE_MULTI_PROCESS)).getString("USER_NAME", "no_username");
    }

    private void initViews() {
        FindViewUtil findViewUtil = FindViewUtil.getInstance(context);
        titleView = (TextView) findViewById(R.id.title);
        step1Layout = (RelativeLayout) findViewById(R.id.step1_layout);
        step2Layout = (RelativeLayout) findViewById(R.id.step2_layout);

        // Each clickable view is looked up with a number from 0 to 4, matching the onClick case
        // that handles it; 0 closes the screen.
        backButton = (ImageView) findViewUtil.findViewByIdWithTag(rootView, R.id.iv_back, 0);
        backButton.setOnClickListener(this);

        oldPwdInput = (EditText) findViewById(R.id.edit_old_pwd);

        if (step1Layout.getVisibility() == View.VISIBLE) { // 仅第一步输入时弹出键盘
            // Asks for the keyboard on the old-PIN field 1000 ms later, once the screen has been
            // laid out.
            oldPwdInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager)oldPwdInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(oldPwdInput, 0);
                }
            }, 1000L);
        }

        sendButton = (TextView) findViewUtil.findViewByIdWithTag(rootView, R.id.send, 1);
        VmCapFlagBase.setBackgroundDrawable(sendButton, FlavorUtil.getDrawable(context, "dialog_bt_right_selector"), "send");
        sendButton.setOnClickListener(this);

        forgetPwdButton = (TextView) findViewUtil.findViewByIdWithTag(rootView, R.id.forget_pwd, 2);
        forgetPwdButton.setOnClickListener(this);


        newPwdInput = (EditText) findViewById(R.id.new_pwd_input);
        // Clearing the new PIN also clears the confirmation, so an old confirmation can't be left
        // behind for a retyped PIN. The null check covers edits made before confirmPwdInput is
        // found just below.
        newPwdInput.addTextChangedListener(new NoOpTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if(TextUtils.isEmpty(editable) && confirmPwdInput != null) {
                    confirmPwdInput.setText("");
                }
            }
        });
        confirmPwdInput = (EditText) findViewById(R.id.new_pwd_confirm);

        eyeSwitch = (ImageView) findViewUtil.findViewByIdWithTag(rootView, R.id.iv_switch, 3);
        eyeSwitch.setOnClickListener(this);
        confirmButton = (TextView) findViewUtil.findViewByIdWithTag(rootView, R.id.btn_confirm_new_pwd, 4);
        confirmButton.setOnClickListener(this);
        VmCapFlagBase.setBackgroundDrawable(confirmButton, FlavorUtil.getDrawable(context, "dialog_bt_right_selector"), "mConfirmReset");

        // 修改根布局背景
        View title_bg = VmCapFlagBase.findViewByName("root", rootView);
        VmCapFlagBase.setBackgroundColor(title_bg,FlavorUtil.getColor(context, "last_step_bg"),"root");

        // 华为设备上三个输入框使用数字键盘并隐藏密码
        if("huawei".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            oldPwdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            oldPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

            newPwdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            newPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

            confirmPwdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            confirmPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    public void onClick(View v) {
        // Every registered view must carry a tag whose text parses as an int; a null tag throws
        // NullPointerException and a non-numeric one throws NumberFormatException.
        int tag = Integer.valueOf(v.getTag().toString());
        switch (tag) {
            case 0: {
                closeActivity();
                break;
            }
            case 1: {
                // The keyboard is hidden only on a match; after a failed check it stays up for
                // another try.
                if(verifyOldPassword()) {
                    hideKeyboard(oldPwdInput);
                }
                break;
            }
            case 2: { // forget password
                int resetAnimId = R.anim.slide_left_in;
                int resetCloseAnimId = R.anim.slide_left_out;
                // The forgot-PIN screen gets the stored phone number, read through SpAesUtil, and
                // an editable flag of false. This screen finishes before the slide-left transition
                // is set.
                Intent resetIntent = new Intent(context, ForgetSecretPwdActivity.class);
                SharedPreferences preferences = getSharedPreferences("USERINFO",
                        Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : (4 | Context.MODE_MULTI_PROCESS));
                String phoneNumber = SpAesUtil.getInstance().getString2(preferences, CommonData.USER_PHONENUMBER);
                resetIntent.putExtra("phone_number", phoneNumber);
                resetIntent.putExtra("editable", false);
                startActivity(resetIntent);
                finish();
                overridePendingTransition(resetAnimId, resetCloseAnimId);

                break;
            }
            case 3: { //input type switch
                // Only the new-PIN field toggles; the confirmation keeps its own transformation.
                // Example: on the first tap passwordVisible is false, so the field switches to
                // HideReturnsTransformationMethod (plain text), the flag becomes true and the
                // open-eye icon is shown.
                if (newPwdInput != null) {
                    if (!passwordVisible) {
                        newPwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        newPwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    passwordVisible = !passwordVisible;
                    newPwdInput.postInvalidate();
                    // Change cursor index to end
                    Editable editable = newPwdInput.getText();
                    if (editable instanceof Spannable) {
                        Selection.setSelection(editable, editable.length());
                    }
                }

                int eyeOpenId = R.drawable.eye_open;
                int eyeCloseId = R.drawable.eye_close;
                // The icon follows the flag as it stands after the flip above: a closed eye while
                // the PIN is hidden, an open eye while it is shown.
                if (!passwordVisible) {
                    eyeSwitch.setImageDrawable(context.getResources().getDrawable(eyeCloseId));
                } else {
                    eyeSwitch.setImageDrawable(context.getResources().getDrawable(eyeOpenId));
                }
                break;
            }
            case 4: {
                resetPassword();
                break;
            }
        }
    }

    /**
     * Checks the old PIN in order: empty, not exactly four digits, not equal to the stored PIN.
     * Each failure shows a toast and returns false. On a match it swaps the step layouts, retitles
     * the screen and returns true. Reading the stored PIN through getLockPassword may also migrate
     * the legacy key.
     */
    private boolean verifyOldPassword() {
        String preLockPassword = getLockPassword();
        String userInputPwd = oldPwdInput.getText().toString().trim();
        Log.d("PassWordReset", "confirmPrePwd");
        if (TextUtils.isEmpty(userInputPwd)) {
            ToastUtil.showToastNow(context, R.string.please_enter_pwd,true);
            return false;
        } else if(!isFourDigitPin(userInputPwd)) {
            ToastUtil.showToastNow(context, R.string.user_pwd_be_error,true);
            return false;
        } else if(!userInputPwd.equals(preLockPassword)) {
            ToastUtil.showToastNow(context, R.string.user_pwd_be_error,true);
            return false;
        } else {
            ToastUtil.showToastNow(context, R.string.pwd_reset_confirm_success,true);
            step1Layout.setVisibility(View.GONE);
            step2Layout.setVisibility(View.VISIBLE);
            showKeyboard(newPwdInput);
            titleView.setText(getResources().getString(R.string.enter_new_secret_pwd));
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity; closeActivity also hides the keyboard opened for
        // the old-PIN field.
        super.onBackPressed();
        closeActivity();
    }

    private void closeActivity() {
        // All fields share one window token, so hiding through the old-PIN field works whichever
        // step is showing.
        hideKeyboard(oldPwdInput);
        finish();
    }

    /**
     * Validates the new PIN and saves it, with checks in a fixed order: both fields filled, both
     * exactly four characters, both all digits, both equal, and different from the current PIN.
     * Example: "123" fails the length check with same_pwd; "12a4" passes length but fails
     * isFourDigitPin with password_group; "1234" against "1243" reaches the equality check and
     * gets two_unlike.
     */
    private void resetPassword() {
        String password = newPwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showToastNow(context, R.string.please_set_password,true);
            return;
        }

        String confirmPassword = confirmPwdInput.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPassword)) {
            ToastUtil.showToastNow(context, R.string.please_repeat_password,true);
            return;
        }

        if(password.length() != 4 || confirmPassword.length() != 4) {
            ToastUtil.showToastNow(context,R.string.same_pwd,true);
            return;
        }

        UserAccountUtil.getInstance();
        if(!isFourDigitPin(password) || !isFourDigitPin(confirmPassword)) {
            ToastUtil.showToastNow(context, R.string.password_group,true);
            return;
        }
        if (TextUtils.equals(password, confirmPassword)) {
            String preLockPassword = getLockPassword();
            // 与原密码相同
            if(!TextUtils.isEmpty(preLockPassword) && preLockPassword.equals(password)) {
                ToastUtil.showToastNow(context, R.string.user_pwd_reset_sample,true);
                return;
            }
            ProgressDialogHelper dialogHelper = ProgressDialogHelper.getInstance();
            dialogHelper.setContext(context);
            dialogHelper.showProgressDialog("user_pwd_resetting");

            // commit writes synchronously, so the progress dialog shown just before is dismissed
            // as soon as it returns. The key matches the one getLockPassword reads.
            lockPrefs.edit().putString("lockPass_" + userName, password).commit();

            dialogHelper.dismissProgressDialog();
            ToastUtil.showToastNow(context, R.string.user_pwd_success_reset,true);
            hideKeyboard(newPwdInput);

            closeActivity();

        } else {
            ToastUtil.showToastNow(context, R.string.two_unlike,true);
            return;
        }
    }

    /**
     * Returns the PIN stored under lockPass_<userName>, or else the one under the legacy
     * lock_password key. When the fallback finds a value, it is copied to the per-user key and the
     * legacy key is blanked, so later calls hit the per-user key directly. Returns an empty string
     * when neither key holds a value.
     */
    private String getLockPassword() {
        String preLockPassword = lockPrefs.getString("lockPass_" + userName, "");
        if(TextUtils.isEmpty(preLockPassword)) {
            preLockPassword = lockPrefs.getString("lock_password", "");
            if(!TextUtils.isEmpty(preLockPassword)) {
                SharedPreferences.Editor editor = lockPrefs.edit();
                editor.putString("lockPass_" + userName, preLockPassword);
                editor.putString("lock_password", "");
                editor.commit();
            }
        }
        return preLockPassword;
    }

    private void hideKeyboard(View view) {
        if(view == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True only for exactly four digits 0-9: "0123" matches, while "123", "12345" and "12 4" do
     * not. Callers trim input first, so surrounding spaces are already gone.
     */
    private boolean isFourDigitPin(String password) {
        Pattern pattern = Pattern.compile("^[0-9]{4}$");
        return pattern.matcher(password).matches();
    }

    /**
     * An empty TextWatcher, so a listener can override only the callback it needs, as the new-PIN
     * listener does with afterTextChanged.
     */
    class NoOpTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
