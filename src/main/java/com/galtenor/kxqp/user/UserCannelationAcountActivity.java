/*
 * Screen for deleting the signed-in account. It shows a warning naming the user, and its confirm
 * button is enabled only while the agreement box is checked and the typed password equals the one
 * stored in USERINFO. The checkbox listener and the password watcher both go through
 * updateConfirmButton, which rechecks both conditions. On confirm, submitCancellation adds the
 * password to the support parameters, encrypts them and sends them to the cancellation endpoint,
 * then handles the reply on the main thread via mainHandler. A reply with code 1 and data flag 1
 * sets RESULT_OK, deletes the cached avatar and finishes.
 */
package com.galtenor.kxqp.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.UserUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.galtenor.kxqp.util.DensityUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 用户注销账号页面
 */
public class UserCannelationAcountActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    /**
     * Bound to the main looper so network callbacks can post UI work (dialog, toasts, finish) back
     * to the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private EditText passwordInput;
    private CheckBox agreeCheckBox;
    private View confirmButton;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_user_canncel_account);
        // Source of the displayed name, the stored password that isPasswordCorrect checks, and the
        // support parameters sent to the server.
        prefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        initViews();
    }

    /**
     * @功能 初始化view
     */
    private void initViews() {
        ImageView mIvCancelUser = findViewById(R.id.iv_back);
        // Tags 0, 1 and 2 set in this method are the cases onClick dispatches on.
        mIvCancelUser.setTag(0);
        mIvCancelUser.setOnClickListener(this);
        TextView mTitleTV = findViewById(R.id.title);

        TextView mTvContent = findViewById(R.id.tv_content);
        TextView tvTitleCancellation = findViewById(R.id.tv_title_cancellation);
        String accountName = SpAesUtil.getInstance().getString2(prefs,"USER_NAME");
        String nickNameOrPhoneNum = "";
        // Display name priority: nickname first, then the masked phone number, then the account
        // name from USER_NAME.
        if(!TextUtils.isEmpty((SpAesUtil.getInstance().getString2(prefs, CommonData.USER_NICKNAME)))){
            nickNameOrPhoneNum = SpAesUtil.getInstance().getString2(prefs, CommonData.USER_NICKNAME);
        }else{
            String phoneNumber = SpAesUtil.getInstance().getString2(prefs, CommonData.USER_PHONENUMBER);
            if (!TextUtils.isEmpty(phoneNumber)){
                // Keeps the first three characters and everything from the eighth on, masking four
                // in between: "13812345678" becomes "138****5678". A number needs at least seven
                // characters for substring(7) to succeed.
                nickNameOrPhoneNum = phoneNumber.substring(0,3) + "****" + phoneNumber.substring(7);
            }
        }

        String userName = accountName;
        if(!TextUtils.isEmpty(nickNameOrPhoneNum)){
            userName = nickNameOrPhoneNum;
        }

        String content = String.valueOf(DensityUtil.getString(context,"user_cancellation_content"));
        SpannableString spannableString = new SpannableString(content);


        // Colors the fixed warning phrase red inside the content string. The phrase must occur
        // there, because indexOf returns -1 otherwise and setSpan rejects a negative start.
        int start = content.indexOf("清空且无法找回");
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")),start,start+ "清空且无法找回".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvContent.setText(spannableString);
        String title = DensityUtil.getString(context,"cancellation_account");
        // The user name chosen above fills the format placeholder of the cancellation_account
        // string.
        String titleText =  String.format(String.valueOf(title), userName);
        tvTitleCancellation.setText(titleText);

        LinearLayout checkBoxLayout = findViewById(R.id.ll_check_box_never_remind);
        checkBoxLayout.setTag(1);
        checkBoxLayout.setOnClickListener(this);
        agreeCheckBox = findViewById(R.id.check_box_ok);
        // Each change also rechecks the password, so unchecking always disables the button.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.setChecked(isChecked);
                updateConfirmButton(isChecked);
            }
        });

        confirmButton = findViewById(R.id.tv_canncelation_button);
        // The button starts disabled, and only updateConfirmButton enables it.
        confirmButton.setEnabled(false);
        VmCapFlagBase.setBackgroundDrawable(confirmButton,
                FlavorUtil.getDrawable(context, "user_button_bg_selector"),"tv_canncelation_button");
        confirmButton.setTag(2);
        confirmButton.setOnClickListener(this);

        passwordInput = (EditText) findViewById(R.id.et_input_password);
        passwordInput.addTextChangedListener(new TextWatcher() {
                 @Override
                 public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                 }

                 @Override
                 public void onTextChanged(CharSequence s, int start, int before, int count) {

                 }

                 @Override
                 public void afterTextChanged(Editable editable) {
                     // Runs on every edit. Once the text matches the stored password the keyboard
                     // is dropped, and the button state is recomputed either way, so deleting a
                     // character disables it again.
                     if(isPasswordCorrect()) {
                         hideKeyboard(passwordInput);
                     }
                     updateConfirmButton(agreeCheckBox.isChecked());
                 }
         });
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The Go key only re-evaluates the button; returning false leaves the IME's
                // default handling in place.
                if(actionId == EditorInfo.IME_ACTION_GO) {
                    updateConfirmButton(agreeCheckBox.isChecked());
                }
                return false;
            }
        });
    }

    /**
     * Enables the button only when checked is true and isPasswordCorrect passes; every other
     * combination disables it.
     */
    private void updateConfirmButton(boolean checked) {
        if(confirmButton != null) {
            if(checked && isPasswordCorrect()) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }
    }

    /**
     * Compares the trimmed input with the stored USER_P002 value read through SpAesUtil. Empty
     * input never counts as correct, even when nothing is stored.
     */
    private boolean isPasswordCorrect() {
        if(passwordInput != null) {
            String text = passwordInput.getText().toString().trim();
            String originalPwd = SpAesUtil.getInstance().getString2(prefs, "USER_P002");
            if(!TextUtils.isEmpty(text) && TextUtils.equals(text, originalPwd)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Log.d("UserCannelationAcount", "imm = "+ imm);
        if(imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View view) {
        // Tags are the Integers set in initViews, turned into text and parsed back.
        switch (Integer.parseInt(String.valueOf(view.getTag()))) {
            case 0:
                closeWithAnimation();
                break;
            case 1:
                if(agreeCheckBox != null) {
                    agreeCheckBox.setChecked(!agreeCheckBox.isChecked());
                }
                break;
            case 2:
                if(confirmButton != null) {
                    // A disabled button does nothing; this repeats the gate that
                    // updateConfirmButton applies.
                    if(!confirmButton.isEnabled()) return;
                    String input = passwordInput.getText().toString().trim();
                    submitCancellation(input);
                }
                break;
        }
    }

    /**
     * Builds the request from the support-parameter JSON plus a pwd field, encrypts it with the
     * default key and posts it to CANCELLATION_RUL while a progress dialog shows. If the support
     * string can't be parsed, jsonObject stays null and the method returns with no request and no
     * message.
     */
    private void submitCancellation(String password) {
        String supportParams = UserUtil.getInstance().getSupportParamsString(prefs, context);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(supportParams);
            jsonObject.put("pwd", password);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObject == null) {
            return;
        }
        String encrypt = AesUtils.encryptWithDefaultKey(jsonObject.toString());
        ProgressDialogHelper progressDialogHelper = ProgressDialogHelper.getInstance();
        progressDialogHelper.setContext(context);
        progressDialogHelper.showProgressDialog("checking");
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.CANCELLATION_RUL, encrypt, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(final String result) {
                // The callback thread is not assumed to be the UI thread, so all handling is
                // posted to mainHandler.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialogHelper.dismissProgressDialog();
                        // The reply is decrypted with CommonData.AESKey, while the request was
                        // encrypted with the default-key call.
                        String decrypt = AesUtils.decryptWithKey(result, CommonData.AESKey);
                        Log.d("UserCannelationAcount", "onSuccess: " + result + ", " + decrypt);
                        try {
                            JSONObject jsonObject = new JSONObject(decrypt);
                            int code = jsonObject.optInt("code");
                            // A code other than 1, missing data, flag 4 or a parse error shows
                            // server_exception; flag 1 means success; any other flag only
                            // dismisses the dialog and shows no message.
                            if (code == 1) {
                                JSONObject dataObject = jsonObject.optJSONObject("data");
                                if (dataObject == null) {
                                    ToastUtil.showToast(context, DensityUtil.getString(context, "server_exception"));
                                } else {
                                    int flag = dataObject.optInt("flag");
                                    if (flag == 1) {
                                        Log.d("UserCannelationAcount", "onSuccess: 注销成功");
                                        // RESULT_OK tells the calling screen the account is gone
                                        // before this one finishes.
                                        setResult(RESULT_OK);
                                        // 注销成功
                                        String userId = SpAesUtil.getInstance().getUserId(context);
                                        // The cached avatar path is <user icon
                                        // directory>/usericon<userId>. A failed deletion is logged
                                        // and does not stop the success path.
                                        File userIcon = new File(CustomImageUtil.getUserIconPath(context) + File.separator +
                                                "usericon"+userId);
                                        try {
                                            if(userIcon.exists()){
                                                Log.d("UserCannelationAcount", "删除头像");
                                                userIcon.delete();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        ToastUtil.showToast(context, DensityUtil.getString(context, "cancellation_success"));
                                        finish();
                                    } else if (flag == 4) {
                                        // 服务异常
                                        ToastUtil.showToast(context, DensityUtil.getString(context, "server_exception"));
                                    }
                                }
                            } else {
                                ToastUtil.showToast(context, DensityUtil.getString(context, "server_exception"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.showToast(context, DensityUtil.getString(context, "server_exception"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.showToast(context, DensityUtil.getString(context, "server_exception"));
                        }
                    }
                });

            }

            @Override
            public void onFailure(String result) {
                Log.d("UserCannelationAcount", "onFailed: " + result);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialogHelper.dismissProgressDialog();
                        ToastUtil.showToast(context, DensityUtil.getString(context, "server_exception"));
                    }
                });
            }
        });
    }

    private void closeWithAnimation() {
        finish();
        // No enter animation for the screen underneath; this one slides out to the right.
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    @Override
    public void onBackPressed() {
        // Does not call super; closeWithAnimation finishes the screen with the slide-out animation
        // instead.
        closeWithAnimation();
    }

}
