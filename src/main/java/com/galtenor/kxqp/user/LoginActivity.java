/*
 * Hosts the account-input, login and register fragments in one frame and switches among them with
 * showFragment by index (0, 1, 2), setting the title and back-button clickability each time.
 * Public getters and setters expose a pending account, pending text, agreement flag and clickable
 * flag to other code. A broadcast whose action is the package name plus "_action_login_switch" can
 * change the page; its receiver is registered in onCreate and unregistered in onDestroy. On
 * leaving through returnToCaller with a logged-in status, the launching intent's "action" extra
 * chooses a pay screen, the ticket screen or nothing. When the screen was opened with
 * payPreToLogin, it shows a notice dialog and may make Back inert.
 */
package com.galtenor.kxqp.user;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.BaseFragmentActivity;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MyTicketActivity;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DisplayUtil;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;

public class LoginActivity extends BaseFragmentActivity {
    /**
     * Index of the page shown last: 0 account input, 1 login, 2 register. Back from 1 or 2 returns
     * to 0.
     */
    public int currentPage = 0;
    private Context context;
    private View rootView;
    private ImageView backButton;
    private TextView titleView;
    private FrameLayout contentFrame;
    private AccountInputFragment accountFragment;
    private LoginFragment loginFragment;
    private RegisterFragment registerFragment;
    /**
     * Reset to "" each time the switch broadcast arrives, before the page changes.
     */
    private String pendingAccount = "";
    private boolean agreementChecked = false;
    private String pendingText;
    /**
     * Shared ProgressDialogHelper instance, bound to this activity in initViews or lazily in
     * clearUserInfo.
     */
    private ProgressDialogHelper dataManager = null;
    private SharedPreferences userInfoPrefs;
    public boolean clickableFlag = false;

    /**
     * Message 2 shows a server-error toast and wipes the stored profile; message 3 dismisses the
     * progress dialog and leaves through returnToCaller; other codes are ignored.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    String msgError = DeviceViewHelper.getString(context, "server_exception");
                    ToastUtil.showToast(context, msgError);
                    clearUserInfo();
                    break;
                case 3:
                    if (dataManager != null) {
                        dataManager.dismissProgressDialog();
                    }
                    returnToCaller();
                    break;
                default:
                    break;
            }
        }
    };

    public void setPendingAccount(String account) {
        this.pendingAccount = account;
    }

    public String getPendingAccount() {
        return this.pendingAccount;
    }

    public void setAgreementChecked(boolean check) {
        this.agreementChecked = check;
    }

    public boolean isAgreementChecked() {
        return this.agreementChecked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        DisplayUtil.init(GlobalConfigManager.getDisplaySetting(context));
        rootView = FlavorUtil.getLayout(context, "activity_login_register");
        if (rootView != null) {
            setContentView(rootView);
            initViews();
        }
        // Starts on the account-input page, which also sets Back's clickability through
        // computeBackClickable.
        showFragment(0);
        IntentFilter filter = new IntentFilter();
        // The action is built from the package name; onReceive rebuilds it the same way to match
        // incoming intents.
        filter.addAction(context.getPackageName()+"_action_login_switch");
        context.registerReceiver(loginSwitchReceiver,filter);
        Intent intent = getIntent();
        if(intent != null) {
            boolean isPayPre = intent.getBooleanExtra("payPreToLogin",false);
            // Arriving with payPreToLogin set shows the notice dialog right away.
            if(isPayPre) {
                showPayPreDialog();
            }
        }
    }

    private void showPayPreDialog() {
        Intent intent = getIntent();
        String tip = "";
        // A "form" extra of "main" selects the pay_pre_dialog_content1 text; any other or missing
        // value selects pay_pre_dialog_content.
        if(intent!=null && "main".equals(intent.getStringExtra("form"))) {
            //主页过来的
            tip = DeviceViewHelper.getString(context, "pay_pre_dialog_content1");
        } else {
            tip = DeviceViewHelper.getString(context, "pay_pre_dialog_content");
        }
        String sure = DeviceViewHelper.getString(context, "exit_dialog_yes");
        Dialog  dialog = NoticeDialogUtil.createNoticeDialog(context, true, tip,
                true,"", sure,new NoticeDialogUtil.DialogClickListener(){
                    // The left button dismisses the dialog and closes the login screen; the right
                    // button only dismisses it, keeping the user here.
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        finish();
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }, false, null);
        if (dialog != null && !dialog.isShowing()) {
            // Touches outside do not close the dialog, so one of its buttons must be chosen.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private void initViews() {
        getSharedPreferences("hello", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                : Context.MODE_MULTI_PROCESS);
        getSharedPreferences("main_process", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                : Context.MODE_MULTI_PROCESS);
        dataManager = ProgressDialogHelper.getInstance();
        dataManager.setContext(context);
        backButton = (ImageView) FindViewUtil.getInstance(context)
                .findViewByIdWithTag(rootView, R.id.iv_back, 0);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a sub-page the back icon returns to the account page; on the account page it
                // leaves through returnToCaller.
                if (currentPage != 0) {
                    showFragment(0);
                } else {
                    returnToCaller();
                }
            }
        });
        titleView = (TextView) findViewById(R.id.title);
        contentFrame = (FrameLayout) findViewById(R.id.fl_content);
    }

    public void showFragment(int index) {
        Log.d("LoginActivity", "showFragment:" + index);
        currentPage = index;
        Fragment fragment;
        // Clickability is reset to true for every page; only page 0 may turn it off again, via
        // computeBackClickable.
        if (backButton != null) {
            backButton.setClickable(true);
        }
        switch (index) {
            case 1:
                titleView.setText(DeviceViewHelper.getString(context, "user_login"));
                fragment = getLoginFragment();
                break;
            case 2:
                titleView.setText(DeviceViewHelper.getString(context, "user_register"));
                fragment = getRegisterFragment();
                // The statistics event is sent on every visit to the register page, not only the
                // first.
                StatisticsManager2.getInstance().createBuilder()
                        .setDescription("启动注册模块")
                        .setKey(8000)
                        .build()
                        .send(context);
                break;
            case 0:
            default:
                titleView.setText(DeviceViewHelper.getString(context, "account_input"));
                fragment = getAccountFragment();
                if(backButton != null) {
                    boolean clickable = computeBackClickable();
                    backButton.setClickable(clickable);
                }
                break;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each fragment is added to contentFrame once; later switches hide all three and show the
        // chosen one, so the instances and their views are reused. commitAllowingStateLoss lets a
        // switch, such as one from the broadcast receiver, proceed after state is saved, at the
        // cost of losing it if the activity is restored.
        if (!fragment.isAdded()) {
            ft.add(contentFrame.getId(), fragment);
        }
        ft.hide(getAccountFragment())
                .hide(getLoginFragment())
                .hide(getRegisterFragment())
                .show(fragment)
                .commitAllowingStateLoss();

    }

    @Override
    public void onBackPressed() {
        if (currentPage != 0) {
            showFragment(0);
        } else {
            // On the account page, a non-clickable back icon also blocks the system Back key.
            if (backButton != null && (!backButton.isClickable())) {
                return;
            }
            returnToCaller();
        }
    }

    public void returnToCaller() {
        finish();
        // Follow-up screens open only when SpAesUtil.isUserStatus returns true. For action
        // "to_pay", MainActivity opens on tab_type 2 if the pay tab is enabled, otherwise
        // NewPayVipActivity opens, and ticketId is forwarded. "to_ticket" opens MyTicketActivity;
        // any other action only closes this screen.
        if (SpAesUtil.getInstance().isUserStatus(context)) {
            Intent intent = new Intent();
            String action = getIntent().getStringExtra("action");
            if ("to_pay".equals(action)) {
                if (GlobalConfigManager.isPayTabEnabled(context)) {
                    intent.setComponent(new ComponentName(context, MainActivity.class));
                    intent.putExtra("tab_type", 2);
                } else if (GlobalConfigManager.isNewPayVipEnabled(context)) {
                    intent.setComponent(new ComponentName(context, NewPayVipActivity.class));
                } else {
                    intent.setComponent(new ComponentName(context, NewPayVipActivity.class));
                }
                String ticketId = getIntent().getStringExtra("ticketId");
                intent.putExtra("ticketId", ticketId);
                startActivity(intent);
            } else if ("to_ticket".equals(action)) {
                intent.setComponent(new ComponentName(context, MyTicketActivity.class));
                startActivity(intent);
            }
        }
    }

    @Override
    public void finish() {
        // Every finish path hides the keyboard first, using whichever view currently has focus.
        hideSoftInput();
        super.finish();
    }

    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        Log.d("LoginActivity", "hideSoftWindow: view=" + view);
        if (view != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private BroadcastReceiver loginSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing type extra defaults to 0, the account page; the pending account is cleared
            // before switching.
            if(TextUtils.equals(context.getPackageName()+"_action_login_switch",action)) {
                int type = intent.getIntExtra("type",0);
                setPendingAccount("");
                showFragment(type);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        if(loginSwitchReceiver!=null) {
            context.unregisterReceiver(loginSwitchReceiver);
        }
    }

    /**
     * The fragments are created lazily and then reused, so showFragment always hides and shows the
     * same three instances.
     */
    private AccountInputFragment getAccountFragment() {
        if (accountFragment == null) {
            accountFragment = new AccountInputFragment();
        }
        return accountFragment;
    }

    private LoginFragment getLoginFragment() {
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
        }
        return loginFragment;
    }

    private RegisterFragment getRegisterFragment() {
        if (registerFragment == null) {
            registerFragment = new RegisterFragment();
        }
        return registerFragment;
    }

    /**
     * Creates the progress helper if initViews never ran, dismisses its dialog, then overwrites
     * profile fields in USERINFO with "" or 0 through SpAesUtil instead of removing the keys.
     */
    private void clearUserInfo() {
        if (dataManager == null) {
            dataManager = ProgressDialogHelper.getInstance();
            dataManager.setContext(context);
        }
        dataManager.dismissProgressDialog();
        userInfoPrefs = context.getSharedPreferences("USERINFO", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                : Context.MODE_MULTI_PROCESS);
        SpAesUtil spAesUtil = SpAesUtil.getInstance();
        spAesUtil.putString2(userInfoPrefs, CommonData.USER_NICKNAME,"");
        spAesUtil.putInt2(userInfoPrefs, CommonData.USER_SEX,0);
        spAesUtil.putString2(userInfoPrefs, CommonData.USER_BIRTHDAY,"");
        spAesUtil.putString2(userInfoPrefs, CommonData.USER_PHONENUMBER,"");
        spAesUtil.putInt2(userInfoPrefs, "USER_V001", 0);
        spAesUtil.putInt2(userInfoPrefs, "USER_ID",0);
    }

    public void setTitle(String s) {
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    public boolean isClickableFlag() {
        return clickableFlag;
    }

    public void setClickableFlag(boolean clickableFlag) {
        this.clickableFlag = clickableFlag;
    }

    public String getPendingText() {
        return pendingText;
    }

    public void setPendingText(String text) {
        this.pendingText = text;
    }

    /**
     * Returns false only when the intent has payPreToLogin, the user_pay_success flag in
     * pay_pre_use_file is true and USER_STATUS is false. For example, paid true and logged in
     * false gives false, while paid true and logged in true gives true. Without the extra, the
     * result is true.
     */
    public boolean computeBackClickable() {
        Intent intent = getIntent();
        boolean result = true;
        if(intent!=null) {
            boolean isPayPre = intent.getBooleanExtra("payPreToLogin",false);
            if(isPayPre) {
                userInfoPrefs = context.getSharedPreferences("USERINFO", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
                        : Context.MODE_MULTI_PROCESS);
                boolean isLogin = SpAesUtil.getInstance().getBoolean2(userInfoPrefs, CommonData.USER_STATUS);
                boolean paySuccess = PrefsHelper.getBoolean(context, "pay_pre_use_file",
                        "user_pay_success", false);
                if(paySuccess && !isLogin) {
                    result = false;
                }
            }
        }
        Log.d("LoginActivity","getBackClickable: clickable = "+result);
        return result;
    }
}
