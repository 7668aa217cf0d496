/*
 * Collects a login account name, restores a previously saved name or phone number into the field,
 * and asks the server how that account should proceed. The host must be LoginActivity: the
 * fragment casts its attached context to it to store the pending account and to switch to step 1
 * or 2 depending on the server's flag. Typing toggles the next button and the clear icon. Pressing
 * next requires the consent checkbox and is debounced; checkAccount then validates locally,
 * encrypts the parameters and posts them. Failures go through one Handler message, what 10, that
 * closes the loading dialog and shows a server error toast.
 */
package com.galtenor.kxqp.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galtenor.app.LoginSession;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.ui.view.TriangleDrawable;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.UserUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.style.StatusBarStyleUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The server's flag decides which next screen opens; the local checks only filter out malformed
 * input before the request.
 */
public class AccountInputFragment extends Fragment {

    private EditText accountInput;
    private ImageView clearButton;
    private Button nextButton;
    /**
     * Time in milliseconds of the last accepted next-button press, compared with the current time
     * to drop presses within 500 ms.
     */
    private long  lastClickTime;
    private Context context;
    private SharedPreferences preferences;
    /**
     * Created lazily on the first request and reused afterwards; the success callback and the
     * what-10 handler both dismiss it.
     */
    private ProgressDialogHelper loadingDialog = null;

    private FrameLayout noteLayout;
    private CheckBox protocolCheckBox;
    /**
     * Guide popup currently on screen, paired with guideDismiss, the runnable posted to close it
     * after 5 seconds; both are replaced together each time the guide is shown.
     */
    private PopupWindow guidePopup;
    private Runnable guideDismiss;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("AccountInputFragment" , "onAttach()");
        // The activity is kept as the context for the fragment's lifetime; later code casts it to
        // LoginActivity, so the fragment only works inside that activity.
        context = activity;
        // Same preferences file that onResume reads the saved user name and phone from and that
        // the success callback writes the cycle-payment values into.
        preferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("AccountInputFragment" , "onCreateView()");

        // The layout is looked up by name through DeviceViewHelper rather than by a generated id.
        View rootView = DeviceViewHelper.inflateView(context, "fragment_account_input");

        accountInput = (EditText) rootView.findViewById(R.id.et_input_account);
        accountInput.requestFocus();
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty means zero characters, so a string of spaces still enables the button; the
                // trim in the click handler then leaves an empty account that isValidAccount
                // rejects.
                boolean isEmpty = TextUtils.isEmpty(s);
                if (isEmpty) {
                    nextButton.setEnabled(false);
                    nextButton.setTextColor(DeviceViewHelper.getColor(context, "image_item_text_color"));
                } else {
                    nextButton.setEnabled(true);
                    nextButton.setTextColor(DeviceViewHelper.getColor(context, "app_title_white"));
                }
                // clearButton is assigned below, but the watcher only runs on later text changes,
                // after onCreateView has set it.
                clearButton.setVisibility(accountInput.getText().toString().length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        clearButton = (ImageView) rootView.findViewById(R.id.iv_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountInput.setText("");
            }
        });
        // Sets the initial visibility, since the watcher only reacts to changes and not to text
        // already present when the view is built.
        clearButton.setVisibility(accountInput.getText().toString().length() == 0 ? View.GONE : View.VISIBLE);

        nextButton = (Button) rootView.findViewById(R.id.btn_next_step);
        int colorId = FlavorUtil.getDrawableId(context, "user_button_bg_selector");
        VmCapFlagBase.applyResource(nextButton, colorId, "btn_next_step");

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Consent is checked before the debounce, so a press without consent shows the
                // guide every time and does not update lastClickTime.
                if (!protocolCheckBox.isChecked()) {
                    showPrivacyGuide();
                    return;
                }
                //Avoid duplicate clicks.
                if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500) {
                    return;
                }
                // Only presses that pass the window update the stored time: with presses at 0, 300
                // and 600 ms, 300 is dropped (300 < 500) and 600 is accepted, being 600 ms after
                // the first.
                lastClickTime = System.currentTimeMillis();
                // Trimmed so leading or trailing spaces do not fail the 6 to 20 character check.
                String account = accountInput.getText().toString().trim();

                checkAccount(context, account);
            }
        });

        noteLayout = (FrameLayout) rootView.findViewById(R.id.login_note);
        // The host activity's launch intent decides whether the note banner shows; the extra
        // defaults to false.
        if (getActivity().getIntent().getBooleanExtra("show_note", false)) {
            noteLayout.setVisibility(View.VISIBLE);
        } else {
            noteLayout.setVisibility(View.GONE);
        }

        TextView tvProtocol = rootView.findViewById(R.id.tv_protocol);
        protocolCheckBox = rootView.findViewById(R.id.check_box_protocol);
        // protocol_note must contain at least one 《…》 pair; the first pair links to the privacy
        // page and the last to the service agreement.
        String protocolNote = DensityUtil.getString(context, "protocol_note");
        SpannableString ss = new SpannableString(protocolNote);

        ClickableSpan clickPolicySpan = new ClickableSpan() {
            @Override
            public void onClick( View widget) {
                Intent intent = new Intent(context, AliWebViewActivity.class);
                intent.putExtra("click_url" , CommonData.PRIVACY_URL);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // Clearing the highlight colour keeps the tapped link from staying tinted after
                // the web page opens.
                if(widget instanceof TextView) {
                    ((TextView)widget).setHighlightColor(context.getResources().getColor(android.R.color.transparent));
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Both links share one colour and drop the underline, so they read as inline text.
                ds.setColor(context.getResources().getColor(R.color.color_4b74c8));
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan clickProtocolSpan = new ClickableSpan() {
            @Override
            public void onClick( View widget) {
                Intent intent = new Intent(context, AliWebViewActivity.class);
                intent.putExtra("click_url" , CommonData.APP_SERVICE_PROTOCOL_URL);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                if(widget instanceof TextView) {
                    ((TextView)widget).setHighlightColor(context.getResources().getColor(android.R.color.transparent));
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(context.getResources().getColor(R.color.color_4b74c8));
                ds.setUnderlineText(false);
            }
        };
        // The end index adds one so the closing 》 is included; with only one pair in the string,
        // indexOf and lastIndexOf give the same range and both spans cover the same text.
        ss.setSpan(clickPolicySpan, protocolNote.indexOf("《"), protocolNote.indexOf("》") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(clickProtocolSpan, protocolNote.lastIndexOf("《"), protocolNote.lastIndexOf("》") + 1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod routes taps to the ClickableSpan handlers; without it the spans would
        // only change colour.
        tvProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        tvProtocol.setText(ss);

        return rootView;
    }

    /**
     * Shows a dark bubble with a downward arrow above the consent checkbox and closes it after
     * 5000 ms; the next button calls it when consent is missing.
     */
    public void showPrivacyGuide() {
        PopupWindow guidePop = new PopupWindow(context);
        View view = LayoutInflater.from(context).inflate(R.layout.text_guide_optimized_layout, null);
        TextView textView = view.findViewById(R.id.guide_text);

        View greyTriangle = view.findViewById(R.id.guide_triangle_view);
        int checkBoxMargin = DensityUtil.dip2px(context, 5.0f);
        int color = context.getResources().getColor(R.color.color_3f3f3f);
        textView.setText(R.string.toast_for_agree_privacy);
        // The arrow is a 12 by 6 dp view placed under the text and shifted 5 dp right so it points
        // at the checkbox.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DensityUtil.dip2px(context, 12f), DensityUtil.dip2px(context, 6f));
        layoutParams.addRule(RelativeLayout.BELOW, R.id.guide_text);
        layoutParams.leftMargin = checkBoxMargin;
        greyTriangle.setLayoutParams(layoutParams);
        StatusBarStyleUtil.setBackground(greyTriangle, new TriangleDrawable(color, Gravity.BOTTOM), "guide_triangle_view");

        guidePop.setContentView(view);
        // A transparent background lets the bubble's own drawable shape show through.
        guidePop.setBackgroundDrawable(new ColorDrawable(0));
        guidePop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        guidePop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        guidePop.setOutsideTouchable(true);
        // Measuring with unspecified specs gives the bubble's height before it is shown, which the
        // offset below needs.
        view.measure(0, 0);
        // showAsDropDown places the popup under the anchor, so the negative offset lifts it by its
        // own height plus 20 dp to sit above the checkbox; a 40 px bubble on a 3x screen moves up
        // 40 + 60 = 100 px.
        guidePop.showAsDropDown(protocolCheckBox, 0, -(view.getMeasuredHeight() + DensityUtil.dip2px(context, 20f)));
        // The new bubble is shown first, then the previous one and its pending timer are removed,
        // so rapid presses leave one bubble and one timer.
        if (guidePopup != null) {
            handler.removeCallbacks(guideDismiss);
            guidePopup.dismiss();
        }
        guidePopup = guidePop;
        guideDismiss = new Runnable() {
            @Override
            public void run() {
                // Closes the popup captured here rather than the field, so the runnable always
                // targets the bubble it was created for.
                guidePop.dismiss();
            }
        };
        handler.postDelayed(guideDismiss, 5000);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("AccountInputFragment", "onActivityCreated()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("AccountInputFragment" , "onResume()");
        // An account already handed to LoginActivity takes precedence over saved values, so
        // returning to this screen keeps what was entered or set by the server step.
        String pendingAccount = ((LoginActivity)context).getPendingAccount();
        if (!TextUtils.isEmpty(pendingAccount)) {
            return;
        }
        // The saved user name is applied first, then the saved phone number; when both exist the
        // phone is written second and ends up in the field and as the pending account.
        String username = SpAesUtil.getInstance().getString2(preferences , "USER_NAME");
        if(!TextUtils.isEmpty(username) && null != accountInput){
             accountInput.setText(username);
             accountInput.setSelection(username.length());
            ((LoginActivity)context).setPendingAccount(username);
        }
        String phoneStr  = SpAesUtil.getInstance().getString2(preferences , CommonData.USER_PHONENUMBER);
        if(!TextUtils.isEmpty(phoneStr) && null != accountInput){
            accountInput.setText(phoneStr);
            ((LoginActivity)context).setPendingAccount(phoneStr);
            accountInput.setSelection(phoneStr.length());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the fragment pauses or, through onHiddenChanged, is hidden.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != accountInput) {
            imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending timed dismissal so it cannot run after the fragment is gone, then
        // closes any visible guide.
        handler.removeCallbacks(guideDismiss);
        if (guidePopup != null) {
            guidePopup.dismiss();
        }
    }

    /**
     * Accepts 6 to 20 ASCII letters or digits only: "user01" passes, while "user_01" and "abc"
     * fail; an 11-digit phone number also passes.
     */
    private boolean isValidAccount(String str) {
        String REGEX_ACCOUND= "^[0-9A-Za-z]{6,20}$";
        Pattern c = Pattern.compile(REGEX_ACCOUND);
        Matcher m = c.matcher(str);
        return m.matches();

    }

    private boolean isPhoneNumber(String number) {
        return matchesPhoneFormat(number);
    }
    /**
     * With matches() the whole string must be exactly 11 digits: "13800001111" passes, and 10 or
     * 12 digits fail; \d matches only ASCII digits by default.
     */
    private boolean matchesPhoneFormat(String str) {
        String REGEX_PHONENUMBER = "\\d{11}$";
        Pattern c = Pattern.compile(REGEX_PHONENUMBER);
        Matcher m = c.matcher(str);
        return m.matches();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fragments switched with show and hide get no pause or resume callbacks, so these are
        // forwarded by hand, and only while the fragment is added.
        if(isAdded()){
            if(hidden){
                onPause();
            }else {
                onResume();
            }
        }
    }

    /**
     * Built without a looper argument, so it binds to the looper of the thread that creates the
     * fragment; message 10 is the shared error path for a flag-0 reply, a parsing exception and a
     * failed request, and the guide's timed dismissal runs here too.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
                if(msg.what == 10){
                if(loadingDialog != null){
                    loadingDialog.dismissProgressDialog();
                }
                String nteWorkErrorMsg = DeviceViewHelper.getString(context, "server_exception");
                ToastUtil.showToast(context , nteWorkErrorMsg);
            }
        }
    };

    private void checkAccount(final Context context , final String account) {
        // LoginSession.begin runs before any check, so it is called even when the network or
        // format check stops the request.
        LoginSession.begin();
        boolean net = PhoneInfoUser.isNetworkAvailable(context);
        if (!net) {
            String nteWorkErrorMsg = DeviceViewHelper.getString(context, "network_unavailable");
            ToastUtil.showToast(context , nteWorkErrorMsg);
            return;
        }

        if(!isValidAccount(account)){
            String accountWrongMsg = DeviceViewHelper.getString(context, "user_account_error");
            ToastUtil.showToast(context , accountWrongMsg);
            return;
        }

       // An empty parameter string ends the request silently, with no toast and no dialog.
       String  params = UserUtil.getInstance().buildRequestParams(context, account ,1);
        if (TextUtils.isEmpty(params)) {
            return;
        }
        Log.d("AccountInputFragment", "checkAccount: requestParams:" + params);
        // The logged value above is the plain text; only the encrypted form is sent.
        String encryParams = AesUtils.encryptWithDefaultKey(params);
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogHelper.getInstance();
            loadingDialog.setContext(context);
        }
        // The dialog opens only after every local check passes, so the early returns never leave
        // it on screen.
        loadingDialog.showProgressDialog("checking");

        HttpRequestHelper.getInstance().fetchWithParams(CommonData.switchDeviceUrl, encryParams, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String info) {
                DebugLog.log("AccountInputFragment", "onSuccess: response:" + info);
                try {
                    if (loadingDialog != null) {
                        loadingDialog.dismissProgressDialog();
                    }

                    // The opt getters return 0 or an empty string for missing keys, so a reply
                    // without a flag goes down the case 0 path; only invalid JSON throws here.
                    JSONObject json = new JSONObject(info);
                    int flag = json.optInt("flag");
                    int vip = json.optInt("vip");
                    int isCycle = json.optInt("is_cycle");
                    int cycled  = json.optInt("cycled");
                    // The value under the email key is passed to LoginActivity as the pending
                    // text.
                    String phoneNumber = json.optString("email");
                    int svip = json.optInt("svip");
                    ((LoginActivity)context).setPendingText(phoneNumber);

                     //偏好设置保存是否连续包月用户
                    PrefsHelper.putInt(context , "USERINFO","has_cycle_payment" , cycled);
                    //偏好设置保存用户是否开启连续包月
                     PrefsHelper.putInt(context ,"USERINFO", "cycle_payment_status" , isCycle);
                     DebugLog.log( "AccountInputFragment", "flag: " + flag + "  vip:" + vip + ", svip:" + svip );
                    // Flags outside 0 to 3 do nothing further: the dialog is already closed and
                    // the cycle values saved.
                    switch (flag) {
                        case 0:
                            Log.d("AccountInputFragment", "缺少必要的参数没有上传");
                            // Removing first collapses error messages still queued, so one failure
                            // yields one toast.
                            handler.removeMessages(10);
                            handler.sendEmptyMessage(10);
                            break;
                        // Flag 1 always opens step 1 with the clickable flag off.
                        case 1:
                            ((LoginActivity)context).setClickableFlag(false);
                            ((LoginActivity)context).setPendingAccount(account);
                            ((LoginActivity)context).showFragment(1);
                            break;
                        case 2:
                            // Flag 2 opens step 1 as well, turning the clickable flag on only when
                            // the account is exactly 11 digits.
                            if(isPhoneNumber(account)){
                                ((LoginActivity)context).setClickableFlag(true);
                            }else {
                                ((LoginActivity)context).setClickableFlag(false);
                            }
                            ((LoginActivity)context).setPendingAccount(account);
                            ((LoginActivity)context).showFragment(1);
                            break;
                        case 3:
                            // Flag 3 requires an 11-digit account; otherwise a toast is shown and
                            // no fragment switch happens, since the return only leaves onSuccess.
                            if(!isPhoneNumber(account)){
                                String accountWrongMsg = DeviceViewHelper.getString(context, "user_input_legal_account_phone_number");
                                ToastUtil.showToast(context , accountWrongMsg);
                                return;
                            }
                            ((LoginActivity)context).setPendingAccount(account);
                            ((LoginActivity)context).showFragment(2);
                            break;
                    }
                } catch (Exception e) {
                    // Any exception while parsing or calling the activity falls back to the error
                    // message, which dismisses the dialog again if it is still open.
                    e.printStackTrace();
                    handler.removeMessages(10);
                    handler.sendEmptyMessage(10);
                }
            }

            @Override
            public void onFailure(String info) {
                // A failed request ends the same way as a flag-0 reply: dialog closed and server
                // error toast shown.
                Log.d("AccountInputFragment", "onFailed  info = " + info);
                handler.removeMessages(10);
                handler.sendEmptyMessage(10);
            }
        });
    }
}
