package com.galtenor.kxqp.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机号：输入新手机号，获取并校验短信验证码后提交绑定
 */
public class BoundPhoneNumActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "BoundPhoneNumActivity";

    private Context context;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView getCodeButton;
    private TextView submitButton;
    private SharedPreferences codePrefs;
    private SharedPreferences userInfoPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        codePrefs = getSharedPreferences("MSG_INDENTIFY_CODE", Context.MODE_PRIVATE);
        userInfoPrefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setText(R.string.bound_phone_title);
        root.addView(titleView);
        phoneInput = new EditText(this);
        phoneInput.setId(R.id.bound_phone_input);
        phoneInput.setHint(R.string.user_input_phone_number);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        root.addView(phoneInput);
        codeInput = new EditText(this);
        codeInput.setId(R.id.bound_code_input);
        codeInput.setHint(R.string.user_input_indentify_code);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        root.addView(codeInput);
        getCodeButton = new TextView(this);
        getCodeButton.setId(R.id.bound_get_code);
        getCodeButton.setText(R.string.user_get_identify_code);
        getCodeButton.setOnClickListener(this);
        root.addView(getCodeButton);
        submitButton = new TextView(this);
        submitButton.setId(R.id.bound_submit);
        submitButton.setText(R.string.sure_commit);
        submitButton.setOnClickListener(this);
        root.addView(submitButton);
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        if (v == getCodeButton) {
            requestCode();
        } else if (v == submitButton) {
            submit();
        }
    }

    private String getPhone() {
        String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showToast(context, getString(R.string.user_input_phone_number));
            return null;
        }
        if (!UserAccountUtil.getInstance().isPhoneNumber(phone)) {
            ToastUtil.showToast(context, getString(R.string.user_input_legal_phone_number));
            return null;
        }
        return phone;
    }

    /**
     * type 3：用于绑定手机号
     */
    private void requestCode() {
        final String phone = getPhone();
        if (phone == null) {
            return;
        }
        UserAccountUtil.getInstance().requestIdentify(phone, 3, new UserAccountUtil.AccountCallback() {
            @Override
            public void onSuccess(String result) {
                saveCode(phone, result);
            }

            @Override
            public void onFailed(String info) {
                Log.d(TAG, "requestCode onFailed: " + info);
                ToastUtil.showToast(context, getString(R.string.user_get_indentify_code_failed));
            }
        }, context);
    }

    private void saveCode(String phone, String response) {
        try {
            JSONObject jsonResp = new JSONObject(PayUtil.xorDecode(response, CommonData.AESKey, "utf-8"));
            String code = jsonResp.optString("code");
            if (TextUtils.equals(jsonResp.optString("status", "0"), "1")
                    && TextUtils.equals(jsonResp.optString("flag", "0"), "0") && !TextUtils.isEmpty(code)) {
                codePrefs.edit().putString("MSG_CODE_" + phone, code)
                        .putLong("MSG_TIME_" + phone, System.currentTimeMillis()).apply();
                ToastUtil.showToast(context, getString(R.string.user_get_code_has_send));
            } else if (TextUtils.equals(jsonResp.optString("flag", "0"), "1")) {
                ToastUtil.showToast(context, getString(R.string.user_get_code_reach_limit));
            } else {
                ToastUtil.showToast(context, getString(R.string.user_get_indentify_code_failed));
            }
        } catch (Exception e) {
            Log.d(TAG, "saveCode: " + e.getMessage());
            ToastUtil.showToast(context, getString(R.string.user_get_indentify_code_failed));
        }
    }

    /**
     * 验证码 30 分钟内有效，校验通过后提交绑定
     */
    private void submit() {
        final String phone = getPhone();
        if (phone == null) {
            return;
        }
        String input = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            ToastUtil.showToast(context, getString(R.string.user_input_indentify_code));
            return;
        }
        long sendTime = codePrefs.getLong("MSG_TIME_" + phone, 0);
        if (sendTime == 0 || System.currentTimeMillis() - sendTime > 30 * 60 * 1000L) {
            ToastUtil.showToast(context, getString(R.string.user_get_code_has_died));
            return;
        }
        if (!TextUtils.equals(input, codePrefs.getString("MSG_CODE_" + phone, ""))) {
            ToastUtil.showToast(context, getString(R.string.user_get_code_error));
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("rid", SpAesUtil.getInstance().getUserId(context));
            params.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.BOUND_PHONE_URL, params.toString(),
                new HttpRequestHelper.ResultCallback() {
                    @Override
                    public void onSuccess(final String result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onBindResult(phone, result);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        Log.d(TAG, "submit onFailure: " + errorMsg);
                        ToastUtil.showToast(context, getString(R.string.server_exception));
                    }
                });
    }

    private void onBindResult(String phone, String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.optInt("code") == 1) {
                SpAesUtil.getInstance().putString2(userInfoPrefs, CommonData.USER_PHONENUMBER, phone);
                codePrefs.edit().remove("MSG_CODE_" + phone).remove("MSG_TIME_" + phone).apply();
                ToastUtil.showToast(context, getString(R.string.modify_success));
                finish();
            } else {
                String msg = jsonObject.optString("msg");
                ToastUtil.showToast(context, TextUtils.isEmpty(msg) ? getString(R.string.server_exception) : msg);
            }
        } catch (Exception e) {
            Log.d(TAG, "onBindResult: " + e.getMessage());
            ToastUtil.showToast(context, getString(R.string.server_exception));
        }
    }
}
