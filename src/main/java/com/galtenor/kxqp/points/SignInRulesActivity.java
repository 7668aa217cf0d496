/*
 * Shows rule text in one WebView and switches between two rule sets. onCreate loads set 1, the
 * coins rule tab reloads set 1 and the red packet tab loads set 2, each through
 * SignInUtils.loadCoinsRules into the same WebView.
 */
package com.galtenor.kxqp.points;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.util.ToastUtil;

/**
 * 签到规则界面
 */
public class SignInRulesActivity extends BaseActivity implements View.OnClickListener {
    Context context;
    private WebView rulesWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_sign_in_rules);
        initViews();
        // initViews must run first, because it assigns rulesWebView, which this call loads into.
        SignInUtils.loadCoinsRules(context, 1, rulesWebView);
    }

    private void initViews() {
        ImageView iv_back = (ImageView) findViewById(R.id.back);
        LinearLayout lin_coins_rules = (LinearLayout) findViewById(R.id.coins_rule);
        LinearLayout lin_red_packet_rules = (LinearLayout) findViewById(R.id.red_packet_rule);

        iv_back.setOnClickListener(this);
        lin_coins_rules.setOnClickListener(this);
        lin_red_packet_rules.setOnClickListener(this);

        rulesWebView = findViewById(R.id.rules_web_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This only shows a toast and does not stop the rules from loading.
        if (!PhoneInfoUser.isNetworkAvailable(this)) {
            ToastUtil.showToastNow(context,context.getString(R.string.umcsdk_network_error), false);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.coins_rule) {
            SignInUtils.loadCoinsRules(context, 1, rulesWebView);
        } else if (id == R.id.red_packet_rule) {
            // Replaces whatever is shown in the shared WebView with rule set 2.
            SignInUtils.loadCoinsRules(context, 2, rulesWebView);
        }
    }
}
