/*
 * Lets the user bind or change an email. The screen is built in code with the stored email filled
 * in, and submit checks the text and posts it to the bind endpoint. Only a server reply with code
 * 1 saves the email into the USERINFO preferences and closes the screen.
 */
package com.galtenor.kxqp.user;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮箱绑定或修改：提交邮箱，成功后保存到用户信息
 */
public class BoundEmailActivity extends BaseActivity {

    private static final String TAG = "BoundEmailActivity";

    private Context context;
    private EditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setText(R.string.bound_email_title);
        root.addView(titleView);
        emailInput = new EditText(this);
        emailInput.setId(R.id.bound_email_input);
        emailInput.setHint(R.string.user_input_email);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Read through SpAesUtil.getString2 from the same preferences and key that onBindResult
        // writes, so the field shows the last confirmed email.
        emailInput.setText(SpAesUtil.getInstance().getString2(
                getSharedPreferences("USERINFO", Context.MODE_PRIVATE), CommonData.USER_EMAIL));
        root.addView(emailInput);
        TextView submitButton = new TextView(this);
        submitButton.setId(R.id.bound_submit);
        submitButton.setText(R.string.sure_commit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        root.addView(submitButton);
        setContentView(root);
    }

    private void submit() {
        // Surrounding spaces are dropped before both the check and the send; empty text, or
        // anything Patterns.EMAIL_ADDRESS rejects, stops with a toast and no request.
        final String email = emailInput.getText().toString().trim();
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastUtil.showToast(context, getString(R.string.user_input_legal_email));
            return;
        }
        JSONObject params = new JSONObject();
        try {
            // The body carries the user id under rid, the fixed value email under bz and the
            // address under data.
            params.put("rid", SpAesUtil.getInstance().getUserId(context));
            params.put("bz", "email");
            params.put("data", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.BIND_EMAIL_PHONE_URL, params.toString(),
                new HttpRequestHelper.ResultCallback() {
                    @Override
                    public void onSuccess(final String result) {
                        // onBindResult writes preferences, shows toasts and calls finish, so it is
                        // moved to the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onBindResult(email, result);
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

    private void onBindResult(String email, String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // optInt gives 0 when code is missing, so such a reply counts as a failure; the stored
            // email changes only on code 1.
            if (jsonObject.optInt("code") == 1) {
                SpAesUtil.getInstance().putString2(getSharedPreferences("USERINFO", Context.MODE_PRIVATE),
                        CommonData.USER_EMAIL, email);
                ToastUtil.showToast(context, getString(R.string.modify_success));
                finish();
            } else {
                String msg = jsonObject.optString("msg");
                // The server's msg is shown when there is one, else the generic server error text.
                ToastUtil.showToast(context, TextUtils.isEmpty(msg) ? getString(R.string.server_exception) : msg);
            }
        } catch (Exception e) {
            // A reply that is not valid JSON ends here with the generic toast, and the stored
            // email is left unchanged.
            Log.d(TAG, "onBindResult: " + e.getMessage());
            ToastUtil.showToast(context, getString(R.string.server_exception));
        }
    }
}
