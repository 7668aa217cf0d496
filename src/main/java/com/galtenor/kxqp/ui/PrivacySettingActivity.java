package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.PermissionPrivacyDialog;

/**
 * Privacy settings opened from the user center: links to the user agreement and the privacy policy.
 */
public class PrivacySettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.addView(linkView(getString(R.string.ui_main_user_agreement),
                PermissionPrivacyDialog.getUserAgreementSpan(this), pad));
        root.addView(linkView(getString(R.string.ui_main_privacy_policy),
                PermissionPrivacyDialog.getPrivacySpan(this), pad));
        setContentView(root);
    }

    private TextView linkView(String text, Object span, int pad) {
        SpannableString label = new SpannableString(text);
        label.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView view = new TextView(this);
        view.setText(label);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setPadding(0, pad, 0, pad);
        return view;
    }
}
