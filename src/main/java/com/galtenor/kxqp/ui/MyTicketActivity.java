/*
 * Shows the user's coupon tickets in a list and acts on the one tapped. When the activity is
 * started from "PayMoreCountsActivity", tickets come from JSON passed in through setTicketJson
 * before launch; otherwise onResume makes an encrypted server request, and parseTicketResponse
 * turns the decoded reply into a TicketResponseBean. applyTicketData then stores the activity URL
 * and server time, and showTickets fills the adapter. The stored serverCurrentTime is the clock
 * for expiry checks when a ticket is used. Opening the activity page or using a ticket needs a
 * login; the dialog sends the user to LoginActivity, and waitingForLogin lets onResume refetch on
 * return.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.galtenor.kxqp.adapter.TicketAdapter;
import com.galtenor.kxqp.bean.ActivityTicketBean;
import com.galtenor.kxqp.bean.TicketResponseBean;
import com.galtenor.kxqp.freetrial.FreeTrialCallbacks;
import com.galtenor.kxqp.freetrial.FreeTrialManager;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.PayPathManager;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.UserUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description：My Ticket页面
 */

public class MyTicketActivity extends BaseActivity implements View.OnClickListener, TicketAdapter.TicketUseListener {

    private Context context;
    private View rootView;
    private ImageView backButton;
    private ProgressDialogHelper loader;
    /**
     * Activity page URL from the last applied response; it is passed to the web view and must be
     * non-empty for the join button to appear.
     */
    private String clickUrl;
    private View joinButton;
    private TicketAdapter ticketAdapter;
    private View emptyView;
    private ListView ticketListView;
    /**
     * Server clock from the last applied response; onUse treats a ticket whose end time is not
     * after it as expired.
     */
    private long serverCurrentTime;
    /**
     * The "from" extra. "PayMoreCountsActivity" switches the screen to preloaded data and
     * result-return mode; the field is cleared after a login round trip, so later resumes refetch
     * and used tickets navigate instead of returning.
     */
    private String fromActivity;
    /**
     * Static, so it is shared by every instance; it must be set before onCreate reads it, and
     * onDestroy clears it.
     */
    private static String pendingTicketJson;
    private Dialog loginDialog;
    /**
     * Set when the user leaves for LoginActivity from the dialog; onResume checks and clears it
     * only on the preloaded path.
     */
    private boolean waitingForLogin;
    Handler handler = new Handler();
    private long[] lastClickTimes = new long[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        if (AppStateHelper.isNewUi()) {
            setTitleBarEnabled(false);
            setApplyTitleBg(false);
        }

        fromActivity = getIntent().getStringExtra("from");
        Log.d("MyTicketActivity", "onCreate mActivityFrom = " + fromActivity);

        // Views are bound and the loader is obtained only when the layout exists; otherwise the
        // activity finishes.
        rootView = FlavorUtil.getLayoutView(context, "activity_my_ticket");
        if (null != rootView) {
            StatisticsManager2.getInstance().newEvent().setCategory(105).setEventId(2).viewed().send(context);

            setContentView(rootView);
            bindViews();
            loader = ProgressDialogHelper.getInstance();
        } else {
            finish();
        }
        PayPathManager.getInstance().doStatisticForMyTicket(context, 1);
        StatisticsManager2.getInstance().newEvent().setDescription("优惠券界面入口").setEventId(64000).setParam(29).entered().sendNow(context);

        // Preloaded path: the JSON array from setTicketJson is parsed here instead of fetched.
        // Missing fields fall back to canUse false, orderType -1, discount 10, NaN for the prices
        // and 0 for the other numbers. Unlike parseTicketResponse, canUse is read from the JSON
        // and no expiry check is applied.
        if (TextUtils.equals(fromActivity, "PayMoreCountsActivity")) {
            String ticketJsonArray = pendingTicketJson;
            Log.d("MyTicketActivity", "ticketJsonArray = " + ticketJsonArray);
            if (!TextUtils.isEmpty(ticketJsonArray)) {
                TicketResponseBean responseBean = new TicketResponseBean();
                try {
                    JSONArray jsonArray = new JSONArray(ticketJsonArray);
                    ArrayList<ActivityTicketBean> arrayList = new ArrayList<ActivityTicketBean>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A non-object entry makes object1 null; the exception that follows is
                        // caught below and no tickets are applied.
                        JSONObject object1 = jsonArray.optJSONObject(i);
                        ActivityTicketBean ticket = new ActivityTicketBean();
                        ticket.setCanUse(object1.optBoolean("canUse", false));
                        ticket.setTicketId(object1.optString("ticketId", ""));
                        ticket.setTicketType(object1.optInt("ticketType"));
                        ticket.setOrderType(object1.optInt("orderType", -1));
                        ticket.setTicketDiscount(object1.optInt("ticketDiscount",10));//默认不打折情况
                        ticket.setFixedPrice((float) object1.optDouble("fixedPrice"));
                        ticket.setFullPrice((float)object1.optDouble("fullPrice"));
                        ticket.setReducePrice((float)object1.optDouble("reducePrice"));
                        ticket.setExperienceDays(object1.optInt("experienceDays"));
                        ticket.setStartTime(object1.optLong("ticketStartTime"));
                        ticket.setEndTime(object1.optLong("ticketEndTime"));
                        ticket.setTicketText(object1.optString("ticketText"));
                        ticket.setRid(object1.optInt("rid"));

                        JSONArray object2 = object1.optJSONArray("orderIdList");
                        Log.d("MyTicketActivity", "orderIdList = " + object2);
                        if (null != object2) {
                            for (int j = 0; j < object2.length(); j++) {
                                String e = object2.optString(j);
                                Log.d("MyTicketActivity", "e = " + e);
                                ticket.getOrderIdList().add(e);
                            }
                        }

                        arrayList.add(ticket);
                    }
                    responseBean.setTickets(arrayList);
                    if (getIntent() != null) {
                        // The server time comes from the launching Intent and defaults to 0; with
                        // 0, onUse treats a ticket as expired only when its end time is 0 or less.
                        long serverCurrentTime = getIntent().getLongExtra("serverCurrentTime", 0);
                        responseBean.setServerCurrentTime(serverCurrentTime);
                    }
                    applyTicketData(responseBean);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        if (AppStateHelper.isNewUi()) {
            setLightStatusBar(false);
            setStatusBarDrawable(context, getResources().getDrawable(R.color.button_bg_nomal));
        }
        super.onResume();
        Log.d("MyTicketActivity", "onResume");
        // Read before the branches so that the post-login check sees the state after LoginActivity
        // returns.
        boolean userStatus = SpAesUtil.getInstance().isUserStatus(context);
        // Normal mode fetches on every resume, so coming back from other screens refreshes the
        // list; preloaded mode fetches only once after a login round trip, and only if the user is
        // now logged in.
        if (!TextUtils.equals(fromActivity, "PayMoreCountsActivity")) {
            loader.setContext(context);
            loader.showProgressDialog("loading3");
            requestTickets();
        } else {
            if (waitingForLogin) {
                waitingForLogin = false;
                fromActivity = null;
                if (userStatus) {
                    loader.setContext(context);
                    loader.showProgressDialog("loading3");
                    requestTickets();
                }
            }

        }
        // Closes any login dialog still open when the activity comes back, such as after
        // LoginActivity.
        if (null != loginDialog && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
    }

    // Show the ticket data
    private void showTickets(List<ActivityTicketBean> tickets) {
        // A null or empty list leaves the views unchanged; requestTickets shows the empty state,
        // not this method. The sort works in place, so the caller's list is reordered too.
        if (tickets != null && tickets.size() > 0) {
            // 对优惠券进行排序
            Collections.sort(tickets);
            if (ticketListView != null) {
                ticketListView.setVisibility(View.VISIBLE);
            }
            if (emptyView != null)
                emptyView.setVisibility(View.GONE);
            // A new adapter is built on each call and given serverCurrentTime; onUse later reads
            // tickets back by position from this sorted list.
            ticketAdapter = new TicketAdapter(context, tickets);
            ticketAdapter.setUseListener(this);
            ticketAdapter.setCurrentTime(serverCurrentTime);
            if (ticketListView != null)
                ticketListView.setAdapter(ticketAdapter);
        }
    }

    /**
     * 绑定控件信息
     */
    private void bindViews() {
        // onClick dispatches on each view's tag read as an integer, 1 for back and 2 for join; the
        // numbers passed here match those cases.
        FindViewUtil findViewUtil = FindViewUtil.getInstance(context);
        backButton = (ImageView) findViewUtil.findViewByIdWithTag(rootView, R.id.iv_back, 1);
        backButton.setOnClickListener(this);
        FrameLayout layout = (FrameLayout) findViewById(R.id.ticket_layout);
        if (AppStateHelper.isNewUi() || AppStateHelper.isLiteUi()) {
            layout.setBackgroundResource(R.color.color_f2f2f2);
            View topView = findViewById(R.id.top);
            topView.setBackgroundResource(R.color.button_bg_nomal);
        }
        emptyView = findViewById(R.id.ll_no_info);
        ticketListView = (ListView) findViewById(R.id.lv_ticket);
        joinButton = findViewUtil.findViewByIdWithTag(rootView, R.id.tv_join_for_ticket, 2);
        joinButton.setOnClickListener(this);
    }

    /**
     * button click
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // The tag must parse as an integer; any value other than 1 or 2 does nothing.
        switch (Integer.parseInt(v.getTag().toString())) {
            case 1:
                // Exit this page
                finish();
                break;
            case 2:
                // AliWebViewActivity
                openTicketWebView();
            default:
                break;
        }
    }

    /**
     * Logged-out users get the login dialog; logged-in users open the activity page with clickUrl,
     * and this screen finishes.
     */
    private void openTicketWebView() {
        boolean isLogin = SpAesUtil.getInstance().isUserStatus(context);
        if (!isLogin) {
            showLoginDialog(context.getString(R.string.login_for_ticket));
        } else {
            StatisticsManager2.getInstance().newEvent().setCategory(105).setEventId(2).clicked().send(context);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), "com.galtenor.kxqp.ui.AliWebViewActivity"));
            intent.putExtra("click_url", clickUrl);
            intent.putExtra("from", "MyTicket");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            finish();
        }
    }

    /**
     * Set once the user chooses to log in from the dialog; onUse uses it only to pick statistics
     * operation 8 over 9.
     */
    private boolean loginRequested = false;

    /**
     * The dialog is kept in loginDialog so that onResume can dismiss it. Touching outside is
     * disabled, and both cancel and back close the whole page, not just the dialog.
     */
    private void showLoginDialog(String tip) {
        String userLogin = context.getString(R.string.user_login);
        String cancel = context.getString(R.string.dialog_cancel);
        loginDialog = NoticeDialogUtil.createSimpleNoticeDialog(context, tip, false,
                cancel, userLogin, new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (null != dialog && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        exitPage();
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (null != dialog && dialog.isShowing()) {
                            dialog.dismiss();
                            // The login flag and the navigation run only if the dialog was still
                            // showing.
                            loginRequested = true;
                            // Jump to LoginActivity
                            Intent intent = new Intent(context, LoginActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                            waitingForLogin = true;
                        }
                    }
                });
        loginDialog.setCanceledOnTouchOutside(false);
        loginDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes both the dialog and the page; repeated events from holding the key
                // are ignored.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    loginDialog.dismiss();
                    exitPage();
                    return true;
                }
                return false;
            }
        });
        if (null != loginDialog && !loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    /**
     * Request the tickets from the server
     */
    private void requestTickets() {
        // Callers show the progress dialog first; each return path below, including both
        // callbacks, dismisses it.
        boolean networkAvailable = PhoneInfoUser.isNetworkAvailable(context);
        if (!networkAvailable) {
            loader.dismissProgressDialog();
            ToastUtil.showToast(context, context.getString(R.string.no_internet));
            return;
        }

        SharedPreferences sp = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        String supportParamsString = UserUtil.getInstance().getSupportParamsString(sp, context);
        DebugLog.info("MyTicketActivity", "requestParams = " + supportParamsString);
        // No request can be built without the user params, so the fetch stops here. The spinner
        // started by the caller is closed on this path.
        if (TextUtils.isEmpty(supportParamsString)) {
            loader.dismissProgressDialog();
            // Server exception
            ToastUtil.showToast(context, context.getString(R.string.server_exception));
            return;
        }
        // 加密
        String content = AesUtils.encryptWithDefaultKey(supportParamsString);
        DebugLog.info("MyTicketActivity", "content = " + content + ", " + CommonData.MY_TICKET_URL);
        // The request body is the user params encrypted by AesUtils; the reply is decoded with
        // PayUtil.xorDecode before it is parsed as JSON.
        HttpRequestHelper.getInstance().fetchWithParams(
                CommonData.MY_TICKET_URL, content,
                new HttpRequestHelper.ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        loader.dismissProgressDialog();
                        Log.d("MyTicketActivity", "response = " + response);

                        // Begin to resolve the response bean
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                // If decoding yields an empty string, the screen stays as it is; a
                                // decoding exception is caught below and leaves the current list.
                                response = PayUtil.xorDecode(response, CommonData.AESKey, "utf-8");
                                DebugLog.info("MyTicketActivity", "content = " + response);
                                if (!TextUtils.isEmpty(response)) {
                                    TicketResponseBean responseBean = parseTicketResponse(response);
                                    DebugLog.info("MyTicketActivity", "responseBean = " + responseBean);
                                    // A null bean (parseTicketResponse failed) or an empty ticket
                                    // list clears any adapter and switches to the empty view;
                                    // otherwise this response replaces the list.
                                    if (responseBean != null && responseBean.getTickets() != null && responseBean.getTickets().size() != 0) {
                                        Log.d("MyTicketActivity", "tickets size = " + responseBean.getTickets().size());
                                        applyTicketData(responseBean);
                                    } else {
                                        if (ticketAdapter != null) {
                                            ticketAdapter.setTickets(new ArrayList<ActivityTicketBean>());
                                            ticketAdapter.notifyDataSetChanged();
                                        }
                                        if (ticketListView != null) {
                                            ticketListView.setVisibility(View.GONE);
                                        }
                                        if (emptyView != null) {
                                            emptyView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("MyTicketActivity", "exception = " + e.getMessage());
                            }
                        }

                    }

                    @Override
                    public void onFailure(String error) {
                        // A failure only shows a toast and leaves the current list on screen.
                        Log.d("MyTicketActivity", "onfalied = " + error);
                        loader.dismissProgressDialog();
                        ToastUtil.showToast(context, context.getString(R.string.server_exception));
                    }
                }
        );
    }

    /**
     * clickUrl and serverCurrentTime are overwritten before showTickets, so the adapter and later
     * onUse checks use this response's clock. The join button is only ever shown here, never
     * hidden: with due time 5000, server time 4000 and a non-empty URL it appears; a later
     * response whose due time has passed leaves it as it was.
     */
    private void applyTicketData(TicketResponseBean responseBean) {
        if (responseBean != null) {
            clickUrl = responseBean.getActivityUrl();
            serverCurrentTime = responseBean.getServerCurrentTime();
            if ((responseBean.getActivityDueTime() - serverCurrentTime) > 0 && !TextUtils.isEmpty(clickUrl)) {
                if (joinButton != null)
                    joinButton.setVisibility(View.VISIBLE);
            }
            showTickets(responseBean.getTickets());
        }
    }

    /**
     * Each numeric field is read as a string and passed through checkEmptySafe, so missing, empty
     * or "null" values become 0; non-numeric text throws, and the whole parse returns null. A
     * reply with no "tickets" array, or an empty one, still gives a bean with an empty list.
     */
    public static TicketResponseBean parseTicketResponse(String response) {

        try {
            JSONObject object = new JSONObject(response);

            // 解析数据
            String activityDueTime = object.optString("activityDueTime", "0");
            // The optString default applies only when the key is absent; an explicit JSON null
            // comes back as "null", which checkEmptySafe maps to "0".
            activityDueTime = checkEmptySafe(activityDueTime);
            long l = Long.parseLong(activityDueTime);

            String clickUrl = object.optString("activityUrl");
            String serverCurrentTime = object.optString("serverCurrentTime", "0");
            serverCurrentTime = checkEmptySafe(serverCurrentTime);
            long sTime = Long.parseLong(serverCurrentTime);

            // responseBean
            TicketResponseBean responseBean = new TicketResponseBean();
            responseBean.setActivityDueTime(l);
            responseBean.setActivityUrl(clickUrl);
            responseBean.setServerCurrentTime(sTime);

            JSONArray jsonArray = object.optJSONArray("tickets");
            if (jsonArray != null && jsonArray.length() > 0) {
                List<ActivityTicketBean> data = new ArrayList<>();
                ActivityTicketBean ticket = null;

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);

                    ticket = new ActivityTicketBean();
                    String strValue = jsonObject.optString("ticketType", "0");
                    strValue = checkEmptySafe(strValue);
                    ticket.setTicketType(Integer.parseInt(strValue));
                    strValue = jsonObject.optString("ticketId", "0");
                    strValue = checkEmptySafe(strValue);
                    ticket.setTicketId(strValue);
                    // Here a missing discount becomes 0, unlike the default of 10 on the preloaded
                    // path in onCreate.
                    strValue = jsonObject.optString("ticketDiscount", "0");
                    strValue = checkEmptySafe(strValue);
                    ticket.setTicketDiscount(Integer.parseInt(strValue));
                    strValue = jsonObject.optString("orderType", "0");
                    strValue = checkEmptySafe(strValue);
                    ticket.setOrderType(Integer.parseInt(strValue));
                    strValue = jsonObject.optString("fixedPrice", "0");
                    strValue = checkEmptySafe(strValue);
                    ticket.setFixedPrice(Float.parseFloat(strValue));
                    strValue = jsonObject.optString("fullPrice", "0");
                    strValue = checkEmptySafe(strValue);
                    ticket.setFullPrice(Float.parseFloat(strValue));
                    strValue = jsonObject.optString("reducePrice", "0");
                    strValue = checkEmptySafe(strValue);
                    ticket.setReducePrice(Float.parseFloat(strValue));
                    strValue = jsonObject.optString("experienceDays", "0");
                    strValue = checkEmptySafe(strValue);
                    ticket.setExperienceDays(Integer.parseInt(strValue));
                    strValue = jsonObject.optString("ticketStartTime", "0");
                    strValue = checkEmptySafe(strValue);
                    ticket.setStartTime(Long.parseLong(strValue));
                    strValue = jsonObject.optString("ticketEndTime", "0");
                    strValue = checkEmptySafe(strValue);
                    ticket.setEndTime(Long.parseLong(strValue));
                    strValue = jsonObject.optString("ticketText", "");
                    ticket.setTicketText(strValue);
                    // rid is read with optInt instead of the string route, so it does not go
                    // through checkEmptySafe.
                    int rid = jsonObject.optInt("rid", 0);
                    ticket.setRid(rid);

                    // 对优惠券是否有效的判断
                    // 如果endTime为0,则不存在这个优惠券类型；如果有数据，并且endTime<currentTime，这个优惠券已经过期也将失效
                    long serverTime = sTime;
                    // canUse is only ever set to false here; otherwise it keeps whatever value
                    // ActivityTicketBean starts with. For example, server time 2000 and end time
                    // 1500 give a diff of 500 ≥ 0, so the ticket is marked unusable; end time 2000
                    // counts as expired too.
                    long endTime = ticket.getEndTime();
                    long diffTime = serverTime - endTime;
                    Log.d("MyTicketActivity", "serverTime = " + serverTime + "\nendTime = " + endTime + ", diffTime = " + diffTime);
                    if (diffTime >= 0) {
                        ticket.setCanUse(false);
                    }

                    // 解析 orderIdList
                    JSONArray array = jsonObject.optJSONArray("orderIdList");
                    // orderIdList entries are appended to the bean's own list; if the key is
                    // missing, that list stays as created.
                    if (null != array) {
                        for (int j = 0; j < array.length(); j++) {
                            String value = array.optString(j);
                            ticket.getOrderIdList().add(value);
                        }
                    }

                    Log.d("MyTicketActivity", "canUse = " + ticket.isCanUse());
                    data.add(ticket);
                }

                Log.d("MyTicketActivity", "list size = " + data.size());
                responseBean.setTickets(data);
            } else {
                responseBean.setTickets(new ArrayList<ActivityTicketBean>());
            }
            return responseBean;

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MyTicketActivity", "getResponseBean = " + e.getMessage());
        }
        return null;
    }

    /**
     * Maps null, "" and the literal "null" to "0" so that the parse calls which follow get a
     * number string; any other text is returned unchanged.
     */
    private static String checkEmptySafe(String strValue) {
        Log.d("MyTicketActivity", "checkEmptySafe: strValue=" + strValue);
        return TextUtils.isEmpty(strValue) || TextUtils.equals("null", strValue) ? "0" : strValue;
    }


    @Override
    public void onBackPressed() {
        exitPage();
    }

    /**
     * Called on back press, from the dialog's cancel and back key, and after returning a result;
     * the slide-out animation replaces the default exit animation.
     */
    private void exitPage() {
        // Exit this page
        finish();
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    /**
     * The list is reloaded whether the trial succeeds or fails, and requestTickets closes the
     * spinner opened here.
     */
    private void claimFreeExperience(ActivityTicketBean ticket) {
        Log.d("MyTicketActivity", "freeExpericence: " + ticket.toString());

        // Check if it has network
        boolean isNetworkAvailable = PhoneInfoUser.isNetworkAvailable(this);
        if (!isNetworkAvailable) {
            loader.dismissProgressDialog();
            ToastUtil.showToast(this, this.getString(R.string.no_internet));
            return;
        }
        loader.setContext(context);
        loader.showProgressDialog("loading3");

        FreeTrialManager.getInstance().tryCouponFreeTrial(context, ticket,
                new FreeTrialCallbacks.VipTrialAdapter() {

                    @Override
                    public void onError() {
                        requestTickets();
                    }

                    @Override
                    public void onSuccess() {
                        requestTickets();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Because the static JSON is cleared here, a later instance started on the preloaded path
        // gets nothing to show unless setTicketJson is called again.
        pendingTicketJson = null;
        if (null != loader) {
            loader.dismissProgressDialog();
        }
    }

    @Override
    public void onUse(int position) {
        boolean isLogin = SpAesUtil.getInstance().isUserStatus(context);
        if (ticketAdapter != null) {
            ActivityTicketBean bean = ticketAdapter.getTickets().get(position);
            boolean expired = bean.getEndTime() - serverCurrentTime <= 0;
            // An expired ticket ends the tap here, before the login check, so a logged-out user
            // who taps it sees no dialog.
            if (expired) {
                return;
            }

            if (ActivityTicketBean.isValidTicketId(bean.getTicketId())) {
                // Statistics operation code: 7 when logged out, 8 when logged in after using this
                // screen's login dialog, 9 when already logged in.
                int operation = -1;
                if (isLogin) {
                    if (loginRequested) {
                        operation = 8;
                    } else {
                        operation = 9;
                    }
                } else {
                    operation = 7;
                }

                if (operation > 0) {
                    StatisticsManager2.getInstance().newEvent()
                            .setDescription("一元抢购点击优惠券或试用券").setEventId(57000).setParam(operation).setExtraParam(bean.getTicketType())
                            .entered().setExtraText("" + bean.getStartTime()).sendNow(context);
                }

            }

        }

        // Logged-out users get the login dialog instead of any action.
        if (!isLogin) {
            showLoginDialog(context.getString(R.string.login_for_see_ticket));
            return;
        }
        if (ticketAdapter != null) {
            ActivityTicketBean bean = ticketAdapter.getTickets().get(position);

            // 判断时间是否过期
            boolean expired = bean.getEndTime() - serverCurrentTime <= 0;
            if (expired) return;

            int rid = bean.getRid();
            String userId = SpAesUtil.getInstance().getUserId(context);
            Log.d("MyTicketActivity", "onItemClick: " + rid + ", " + userId);
            // The ticket's rid must equal the logged-in user's id as a string, so rid 42 matches
            // only userId "42"; otherwise a toast is shown and nothing happens.
            if (!userId.equals("" + rid)) {
                ToastUtil.showToast(context, context.getString(R.string.bind_ticket_only_once_for_one_persion));
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("ticketBean", bean);
            // 待request的来源地址
            Log.d("MyTicketActivity", "mActivityFrom = " + fromActivity);

            // In preloaded mode the ticket goes back to the caller as the "ticketBean" extra with
            // RESULT_OK. Otherwise, ticket type 4 goes to claimFreeExperience and any other type
            // opens a payment screen.
            if (TextUtils.equals(fromActivity, "PayMoreCountsActivity")) {
                setResult(Activity.RESULT_OK, intent);
                exitPage();
            } else {
                int ticketType = bean.getTicketType();
                if (ticketType != 4) {
                    // 会员券，跳转到支付页面
                    // statistic
                    PayPathManager.getInstance().doStatisticForMyTicket(context, 2);
                    PayPathManager.getInstance().setPayPath(context, 29);
                    StatisticsManager2.getInstance().newEvent().setDescription("优惠券界面入口").setEventId(64000)
                            .setParam(29).proceeded().sendNow(context);
                    // The payment target is tab 2 of MainActivity when payment lives in the main
                    // tab or the lite UI is on; otherwise it is NewPayVipActivity, named by string
                    // or by class depending on the AB test group, with the same class name either
                    // way.
                    if (!GlobalConfigManager.isPayInMainTab(context) && !AppStateHelper.isLiteUi()) {
                        if (GlobalConfigManager.isSpecialAbTestGroup(context)) {
                            intent.setComponent(new ComponentName(context, "com.galtenor.kxqp.pay.ali.NewPayVipActivity"));
                        } else {
                            intent.setComponent(new ComponentName(context, NewPayVipActivity.class));
                        }
                    } else {
                        intent.setComponent(new ComponentName(context, MainActivity.class));
                        intent.putExtra("tab_type", 2);
                    }
                    intent.putExtra("from", "MyTicketActivity");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                    finish();
                } else {
                    // 试用券，执行领取试用操作
                    claimFreeExperience(bean);
                }
            }

        }
    }

    /**
     * Must be called before this activity is started with from "PayMoreCountsActivity"; onCreate
     * reads the value once and onDestroy clears it.
     */
    public static void setTicketJson(String ticketJsonArray) {
        pendingTicketJson = ticketJsonArray;
    }
}
