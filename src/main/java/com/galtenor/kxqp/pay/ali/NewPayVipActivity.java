/*
 * Runs the membership purchase screen: it loads the order list (from a two-minute cache or the
 * server), shows VIP and SVIP plans with coupons and payment types, starts a payment and turns
 * each payment channel's result into local VIP state and UI updates. Order data arrives on an IO
 * thread and reaches the main thread through handler posts, while waitForOrderItems blocks on
 * ticketLock until markOrderInfoLoaded releases it. Payment outcomes all come back as Message
 * codes to the main-thread handler, which calls onPaySuccess, resetAfterPay and the server
 * re-check. The isSvip tab flag, checkedTicketBean, the adapter's checked item and the
 * random-coupon prefs together decide the price that updatePaySureBtn shows and goPay charges.
 */
package com.galtenor.kxqp.pay.ali;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.spush.PushItem;
import com.galtenor.app.GameUtil;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.bean.ActivityTicketBean;
import com.galtenor.kxqp.bean.OrderItemNewBean;
import com.galtenor.kxqp.bean.TicketResponseBean;
import com.galtenor.kxqp.common.OppoManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.common.progress.ProgressManager;
import com.galtenor.kxqp.customer.CustomerConsultActivity;
import com.galtenor.kxqp.freetrial.FreeTrialStatus;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.PayHandleUtil;
import com.galtenor.kxqp.pay.PayInterfaceUtil;
import com.galtenor.kxqp.pay.PaySelectDialogFragment;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.pay.multi.PayMultiAppsActivity;
import com.galtenor.kxqp.pay.share.ShareForPay;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.PageMonitor;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.share.ShareClientUtil;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.ui.BaseFragmentActivity;
import com.galtenor.kxqp.ui.FeedbackActivity;
import com.galtenor.kxqp.ui.HelpCenterActivity;
import com.galtenor.kxqp.ui.HelpData;
import com.galtenor.kxqp.ui.MyTicketActivity;
import com.galtenor.kxqp.ui.PayWebViewActivity;
import com.galtenor.kxqp.ui.ToastUtil;
import com.galtenor.kxqp.ui.deterrent.DialogBuilder;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.user.UserInfoEditActivity;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.NetUtils;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.PageTimeTracker;
import com.galtenor.kxqp.util.PayPathManager;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.TimeUtil;
import com.galtenor.kxqp.util.TouTiaoApiUtil;
import com.galtenor.kxqp.util.UserUtil;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.VersionInfo;
import com.galtenor.kxqp.widget.adapter.BaseRecyclerAdapter;
import com.galtenor.kxqp.widget.adapter.CommonViewHolder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is also the click listener for most of its views; onClick dispatches on the view
 * id. Fields are touched mainly on the main thread, except orderInfoLoaded and payInProgress,
 * which are volatile because IO threads or callbacks read them.
 */
public class NewPayVipActivity extends BaseFragmentActivity implements View.OnClickListener {
    private static final String TAG = "NewPayVipActivity";
    /**
     * Static, so every instance of this screen shares one timestamp; loadOrderInfo treats a fetch
     * newer than two minutes as still fresh.
     */
    private static long lastOrderInfoTime;
    Context context;
    /**
     * userInfoPrefs is the "USERINFO" file with account and expiry data; alipayPrefs is the
     * "alipay" file that holds trade numbers and trial end times.
     */
    private SharedPreferences userInfoPrefs, alipayPrefs;
    private LinearLayout vipRightsContainer;
    private TextView userNameView, vipTimeView, freeTrialView, noAdPriceView,
            couponContentView, payActionTextView, payActionText1View, payActionText2View,
            jumpToBuyView, cyclePayRuleView, svipTabText, vipTabText, noAdTitleView, timeStartOrRemainingView,
            timeStampView, randomCouponView;
    private ImageView avatarView, sexView, vipSuperscriptView, vipSuperscript2View,
            vipSuperscript3View, oneYuanArrowView, contactServiceView, noAdIconView;
    private RelativeLayout noAdItemLayout, couponItemView, vipRightsHeader, preventAccountLayout;
    private LinearLayout oneYuanBuyLayout, svipTabLayout, vipTabLayout;
    RecyclerView orderRecyclerView;
    private RecyclerView payTypeRecycler;
    OrderRecyclerAdapter orderAdapter;
    private BaseRecyclerAdapter<PayTypeItem> payTypeAdapter;
    private Button payButton;
    private LinearLayout payBottomLayout;
    private View calculateDifferenceView;
    private boolean isLoggedIn = false;
    private boolean userInfoChanged = false;
    private ProgressDialogHelper loadingDialogHelper;
    private VersionManager versionManager;
    // 支付类型：1000 支付宝，1001/1005 微信，1003 京东，1004 京东白条
    private int checkedPayType;
    public boolean useRandomCoupon = false, ticketCouponApplied = false;
    /**
     * Map from an order bean to a view; no method shown here reads or writes it.
     */
    HashMap<OrderItemNewBean, View> itemViewMap = new HashMap<>();
    private String fromPage;
    /**
     * Ticket currently applied to the order; set from the ticket page result, from an intent
     * ticketId or by auto-picking the first usable ticket, and cleared whenever it stops fitting
     * the checked order.
     */
    ActivityTicketBean checkedTicketBean;
    /**
     * Copy of the ticket last priced by getPayMoneyInfo, kept so onPaySuccess can report which
     * ticket was used even after checkedTicketBean is cleared.
     */
    private ActivityTicketBean usedTicketBean;
    /**
     * Last ticket response from the server, with its list already reduced to tickets flagged
     * usable; later re-evaluated against whichever order is checked.
     */
    private TicketResponseBean responseBean;
    /**
     * Parcel copies of responseBean's tickets whose canUse flags get rewritten per order, so the
     * server response keeps its own flags.
     */
    private ArrayList<ActivityTicketBean> ticketBeans;
    private OrderItemNewBean noAdOrderItem;
    /**
     * Ticket id handed in by the launching intent; getTicketFromId clears it after the first
     * lookup, so it is applied only once.
     */
    private String ticketId;
    /**
     * Monitor shared by waitForOrderItems (waits) and markOrderInfoLoaded (notifies); both must
     * synchronize on this same object.
     */
    private final Object ticketLock = new Object();
    /**
     * Becomes true once the first order load ends, whether it succeeded or failed, so a waiting IO
     * thread never blocks forever.
     */
    private volatile boolean orderInfoLoaded = false;
    private CountDownTimer countDownTimer;
    /**
     * True until the one-yuan countdown's first visible tick reveals the entry and logs it once;
     * reset on a new intent and when the countdown finishes.
     */
    private boolean countdownFirstTick = true;
    //是否正在支付flag
    private volatile boolean payInProgress = false;
    /**
     * Set to "MyTicketActivity" when the ticket page returns, so the next onResume skips the full
     * order reload.
     */
    private String returnFrom;
    /**
     * Time of the last ticket request, used to drop repeat calls made within one second.
     */
    private long lastTicketFetchTime;
    /**
     * User id saved in onPause; onResume compares it with the current id to spot an account
     * switch.
     */
    private String lastUid;
    /**
     * Which tab is selected: true shows SVIP orders and styling, false shows normal VIP orders.
     */
    private boolean isSvip;
    private boolean freeTrialTipShown;
    private boolean fromVipRightsOnApp = false;
    private boolean fromTrialOverdue = false;
    private boolean showTrialDeterrent = false;
    /**
     * Retry budget for message 13, which waits for a user id before paying; startPayFlow resets
     * it.
     */
    private int retryCount = 10;
    /**
     * Step counter for the placeholder price animation in showUpgradeSVipAnimation; reset whenever
     * the button text is rebuilt.
     */
    private int upgradeAnimIndex = 0;
    Dialog dialog;
    /**
     * Orders shown on the VIP tab, built by buildOrderItems; the no-ad order (type 103) is kept
     * apart in noAdOrderItem.
     */
    private ArrayList<OrderItemNewBean> payOrderItems = new ArrayList<>();
    /**
     * Orders shown on the SVIP tab; built from the "svipList" part of the order data.
     */
    private ArrayList<OrderItemNewBean> svipOrderItems;
    /**
     * Payment methods from the server's paySwitch list; the same list object backs payTypeAdapter
     * except while a cycle order narrows the choice.
     */
    private final List<PayTypeItem> payTypeItems = new ArrayList<>();
    /**
     * Upgrade price per order id for the SVIP tab: a positive value is the price to pay, -1 means
     * the user cannot buy, and a missing or zero entry means the query has not answered yet.
     */
    private Map<String, Float> upgradePrices = new HashMap<>();
    /**
     * The three arrays below are read together by index in refreshRightsList, so they must keep
     * the same length and order; index 1 is the multi-engine entry that can be hidden.
     */
    private int[] rightsIcons = {R.drawable.icon_new_more_multi,
            R.drawable.icon_new_multi_engine, R.drawable.icon_new_no_ad,
            R.drawable.icon_new_vip_lock, R.drawable.icon_new_private,
            R.drawable.icon_new_red_packet, R.drawable.icon_new_vip_consultant,
            R.drawable.icon_new_forestall};
    private int[] darkRightsIcons = {R.drawable.icon_dark_more_multi,
            R.drawable.icon_dark_multi_engine, R.drawable.icon_dark_no_ad,
            R.drawable.icon_dark_vip_lock, R.drawable.icon_dark_private,
            R.drawable.icon_dark_red_packet, R.drawable.icon_dark_vip_consultant,
            R.drawable.icon_dark_forestall};
    private int[] rightsTitles = {R.string.pay_page_title1, R.string.multi_engin_name,
            R.string.pay_page_title2, R.string.pay_page_title5,
            R.string.pay_page_title6, R.string.pay_page_title7,
            R.string.pay_page_title8, R.string.pay_page_title9};

    /**
     * Bound to the main looper so every message, whether sent from an IO thread or a payment
     * callback, updates views on the UI thread. Codes: 1 and 10 and 15 carry results of different
     * payment types, 3 carries a polled result, 13 waits for a user id, 14 leaves for the main
     * screen, 16 ticks the upgrade-price animation.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Result of a payment of type 1, sent from onPayData with the raw result map in
                // msg.obj.
                case 1: {
                    //支付宝支付
                    ProgressManager.setLoading(context, false);
                    showLoading(false);
                    PayResult payResult = new PayResult((Map) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    String mResult = payResult.getSign();
                    String mContent = payResult.getTradeAppPayResponse();
                    String timestamp = payResult.getTimestamp();
                    String tradeNo = payResult.getTradeNo();
                    String outTradeNo = payResult.getOutTradeNo();
                    payResult.getResult();
                    DebugLog.log(TAG, "resultStatus = " + resultStatus);
                    // Order id for statistics, parsed from the checked item; it stays 0 when
                    // nothing is checked or the id is not a number.
                    int orderId = 0;
                    OrderItemNewBean checkedOrderItem = getCheckedOrderItem();
                    if (checkedOrderItem != null) {
                        String orderIdStr = checkedOrderItem.getOrderId();
                        if (orderIdStr != null) {
                            try {
                                orderId = Integer.parseInt(orderIdStr);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                orderId = 0;
                            }
                        }
                    }
                    DebugLog.log(TAG, "handleMessage: orderId=" + orderId);
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        PageMonitor.recordStep(context, 19);
                        PayPathManager.getInstance().doStatisticForPaySuccessUserStatus(context);
                        StatisticsManager2.getInstance().builder().setOperation(132).setPriKey2(7)
                                .setPriKey3(orderId).setIntKey1().build(context);
                        String orderType = checkedOrderItem.getOrderType();
                        if (TextUtils.equals(orderType, "106") || TextUtils.equals(orderType, "108")) {
                            StatisticsManager2.getInstance().builder().setDescription("完成支付").setPriKey1(123000)
                                    .setPriKey2(3).setIntKey0().build(context);
                        }
                        if (!TextUtils.isEmpty(mResult) && !TextUtils.isEmpty(mContent)) {
                            ToastUtil.showToastRes(context, R.string.pay_over_success, ToastUtil.duration);
                            onPaySuccess();
                            // Clears the per-user expiry flag stored under the key userId +
                            // "HASEXPIRATION".
                            userInfoPrefs.edit().putInt(SpAesUtil.getInstance().getUserId(context) + "HASEXPIRATION", 0).apply();
                            //保存单号信息
                            alipayPrefs.edit().putString("aliTrade", tradeNo).commit();
                            alipayPrefs.edit().putString("ourTrade", outTradeNo).commit();
                            alipayPrefs.edit().putString("timestamp", timestamp).commit();
                            PrefsHelper.put(context, "alipay", "first_pop_dialog", true);
                            if (GameUtil.isNonCompatDevice(context)) {
                                pullVipStatusFromServer();
                            }
                        }
                        resetAfterPay();
                    } else if (!TextUtils.equals(resultStatus, "8000") && !TextUtils.equals(resultStatus, "6004")) {
                        PageMonitor.recordStep(context, 20);
                        int res;
                        if (TextUtils.equals(resultStatus, "6001")) {
                            res = R.string.pay_cancel;
                            StatisticsManager2.getInstance().builder().setOperation(132).setPriKey2(8)
                                    .setPriKey3(orderId).setIntKey1().build(context);
                        } else {
                            res = R.string.pay_over_exception1;
                            StatisticsManager2.getInstance().builder().setOperation(132).setPriKey2(9)
                                    .setPriKey3(orderId).setIntKey1().build(context);
                        }
                        if (res > 0) {
                            ToastUtil.showToastRes(context, res, ToastUtil.duration);
                        }
                    } else {
                        showLoading(true);
                        pollPayResult();
                    }
                    //未在确认结果中
                    if (payInProgress && !TextUtils.equals(resultStatus, "8000")
                            && !TextUtils.equals(resultStatus, "6004")) {
                        payInProgress = false;
                    }
                    break;
                }
                // Final answer from pollPayResult in arg1: 3 means paid, 4 means failed, and any
                // other value, including the 0 left when the server reported no amount, shows the
                // third failure text.
                case 3: {
                    ProgressManager.setLoading(context, false);
                    int payState = msg.arg1;
                    if (payState == 3) {
                        PageMonitor.recordStep(context, 19);
                        PayPathManager.getInstance().doStatisticForPaySuccessUserStatus(context);
                        StatisticsManager2.getInstance().builder().setOperation(132).setPriKey2(7)
                                .setIntKey1().build(context);
                        resetAfterPay();
                        showLoading(false);
                        ToastUtil.showToastRes(context, R.string.pay_over_success, ToastUtil.duration);
                        if (GameUtil.isNonCompatDevice(context)) {
                            pullVipStatusFromServer();
                        }
                    } else if (payState == 4) {
                        ToastUtil.showToastRes(context, R.string.pay_over_exception1, ToastUtil.duration);
                        showLoading(false);
                    } else {
                        ToastUtil.showToastRes(context, R.string.pay_over_exception3, ToastUtil.duration);
                        showLoading(false);
                    }
                    if (payInProgress) {
                        payInProgress = false;
                    }
                    if (payState != 3) {
                        StatisticsManager2.getInstance().builder().setOperation(132).setPriKey2(9)
                                .setIntKey1().build(context);
                    }
                    break;
                }
                // Result of payment types 2 and 5: arg1 0 is success, 1 is cancel, 2 is failure;
                // other values show no toast.
                case 10: {
                    ProgressManager.setLoading(context, false);
                    // Clears the shared in-progress flag in PayInterfaceUtil that onResume checks
                    // after a login round trip.
                    PayInterfaceUtil.payInProgress = false;
                    int ret = msg.arg1;
                    showLoading(false);
                    String msgStr = "";
                    if (ret == 0) {
                        PrefsHelper.put(context, "alipay", "first_pop_dialog", true);
                        msgStr = context.getString(R.string.pay_over_success);
                        onPaySuccess();
                        PayPathManager.getInstance().doStatisticForPaySuccessUserStatus(context);
                        StatisticsManager2.getInstance().builder().setOperation(132).setPriKey2(11)
                                .setIntKey1().build(context);
                        userInfoPrefs.edit().putInt(SpAesUtil.getInstance().getUserId(context) + "HASEXPIRATION", 0).apply();
                        resetAfterPay();
                        if (GameUtil.isNonCompatDevice(context)) {
                            pullVipStatusFromServer();
                        }
                    } else if (ret == 1) {
                        msgStr = context.getString(R.string.pay_cancel);
                        StatisticsManager2.getInstance().builder().setOperation(132).setPriKey2(12)
                                .setIntKey1().build(context);
                    } else if (ret == 2) {
                        msgStr = context.getString(R.string.pay_over_exception1);
                        StatisticsManager2.getInstance().builder().setOperation(132).setPriKey2(13)
                                .setIntKey1().build(context);
                    }
                    if (!TextUtils.isEmpty(msgStr)) {
                        com.galtenor.kxqp.util.ToastUtil.showToast(context, msgStr);
                    }
                    if (payInProgress) {
                        payInProgress = false;
                    }
                    break;
                }
                // Posted by startPayFlow when no user id exists yet; it retries once a second
                // until the "userInfo" prefs hold a uid. Trace: startPayFlow leaves retryCount at
                // 9, so up to nine more checks run before the budget is spent.
                case 13: {
                    String rid = context.getSharedPreferences("userInfo", 0).getString("uid", null);
                    if (retryCount > 0) {
                        retryCount--;
                        String data = (String) msg.obj;
                        if (TextUtils.isEmpty(rid)) {
                            handler.removeMessages(13);
                            Message msgWait = handler.obtainMessage(13);
                            msgWait.obj = data;
                            handler.sendMessageDelayed(msgWait, 1000L);
                        } else if (PrefsHelper.get(context, "random_coupon", "random_coupon_switch", 0) == 1) {
                            queryRandomCoupon();
                        } else {
                            goPay(data);
                        }
                        break;
                    } else {
                        //次数不够
                        showLoading(false);
                        if (TextUtils.isEmpty(rid)) {
                            com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getString(R.string.server_exception));
                        }
                    }
                    // 继续执行 case 14 的逻辑
                }
                // Opens the main activity with "payPreToLogin" set and closes this screen; reached
                // by direct message or by falling out of case 13.
                case 14: {
                    Map<String, Object> map = new HashMap<>();
                    map.put("payPreToLogin", true);
                    GameUtil.startMainActivity(NewPayVipActivity.this, map);
                    finish();
                    break;
                }
                // Result of payment type 3 as JSON; its payStatus string chooses success, cancel
                // or failure, and unknown values or bad JSON show no toast.
                case 15: {
                    showLoading(false);
                    String data = (String) msg.obj;
                    int res = 0;
                    try {
                        String payStatus = new JSONObject(data).optString("payStatus");
                        switch (payStatus) {
                            case "JDP_PAY_SUCCESS":
                                PrefsHelper.put(context, "alipay", "first_pop_dialog", true);
                                res = R.string.pay_over_success;
                                onPaySuccess();
                                PayPathManager.getInstance().doStatisticForPaySuccessUserStatus(context);
                                userInfoPrefs.edit().putInt(SpAesUtil.getInstance().getUserId(context) + "HASEXPIRATION", 0).apply();
                                resetAfterPay();
                                // Unlike the other success paths, this one refreshes VIP status
                                // from the server without first checking the device type.
                                pullVipStatusFromServer();
                                break;
                            case "JDP_PAY_CANCEL":
                            case "JDP_PAY_NOTHING":
                                res = R.string.pay_cancel;
                                break;
                            case "JDP_PAY_FAIL":
                                res = R.string.pay_over_exception1;
                                break;
                            default:
                                res = 0;
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (res > 0) {
                        ToastUtil.showToastRes(context, res, ToastUtil.duration);
                    }
                    if (payInProgress) {
                        payInProgress = false;
                    }
                    break;
                }
                // Animation tick posted by showUpgradeSVipAnimation; removing pending copies first
                // keeps only one tick chain alive.
                case 16: {
                    handler.removeMessages(16);
                    checkUpgradePrice();
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dark style draws its own header, so the base class title bar and its background are
        // turned off.
        if (GlobalConfigManager.isDarkStyle(this)) {
            setTitleBarEnabled(false);
            setApplyTitleBg(false);
        }
        context = this;
        OppoManager.getInstance().init(context.getApplicationContext());
        userInfoPrefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        alipayPrefs = getSharedPreferences("alipay", Context.MODE_PRIVATE);
        loadingDialogHelper = ProgressDialogHelper.getInstance();
        loadingDialogHelper.setContext(context);
        fromPage = getIntent().getStringExtra("from");
        ticketId = getIntent().getStringExtra("ticketId");
        setContentView(R.layout.activity_new_pay_vip);
        versionManager = VersionManager.getInstance();
        versionManager.init(context);
        initViews();
        loadOrderInfo();
        handleIntent(getIntent());
        PayPathManager.reportPassBackParams(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugLog.log(TAG, "onNewIntent");
        // Lets the one-yuan entry be revealed and logged again for the new launch.
        countdownFirstTick = true;
        ticketId = intent.getStringExtra("ticketId");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // handleIntent reads "notification" and "index" from getIntent(), not from its
            // argument, so the new extras are merged into the stored intent first.
            getIntent().putExtras(extras);
        }
        handleIntent(intent);
    }

    /**
     * Reads the launch source, records the pay path for statistics and refreshes account-dependent
     * views. The source flags (fromVipRightsOnApp, fromTrialOverdue, showTrialDeterrent, isSvip)
     * are only ever set to true here, so a later intent from another source leaves them as they
     * were.
     */
    public void handleIntent(Intent intent) {
        fromPage = intent.getStringExtra("from");
        DebugLog.log(TAG, "from = " + fromPage);
        if (TextUtils.equals(fromPage, "multi")) {
            PayPathManager.getInstance().setPayPath(context, 15);
        } else if (TextUtils.equals(fromPage, "banner")) {
            PayPathManager.getInstance().setPayPath(context, 14);
        } else if (TextUtils.equals(fromPage, "VipRightsOnAppActivity")) {
            fromVipRightsOnApp = true;
        } else if (TextUtils.equals(fromPage, "trialOverdueDialog")) {
            fromTrialOverdue = true;
            showTrialDeterrent = true;
        } else if (TextUtils.equals(fromPage, "upgrade_svip")) {
            isSvip = true;
        }
        isLoggedIn = SpAesUtil.getInstance().isUserStatus(context);
        String from = getIntent().getStringExtra("notification");
        int fromPushId = getIntent().getIntExtra("index", 0);
        DebugLog.log(TAG, "notification = " + from + ", index = " + fromPushId);
        // Counts a push click only when the push type is VIP or activity and the push index is
        // positive.
        if ((TextUtils.equals(from, PushItem.VIP_TYPE) || TextUtils.equals(from, PushItem.ACTIVITY_TYPE)) && (fromPushId > 0)) {
            GameUtil.notificationPushClickStatistic(context, from, fromPushId);
            PayPathManager.getInstance().setPayPath(context, 1);
            StatisticsManager2.getInstance().builder().setPriKey1(64000).setPriKey2(1).setIntKey1().build(context);
        }

        // 更新SVip标题样式
        initVipTabs();

        PayPathManager.getInstance().doStatisticForClickSurePay(context, 1);
        boolean isVip = GameUtil.isNonCompatDevice(context) && VipManager.checkVip(context, true);
        DebugLog.log(TAG, "enterNeedRefresh: checkIsVip=" + isVip);
        // The user panel is refreshed when there is anything to show: a logged-in account, local
        // VIP on a non-compat device, or a usable no-ad trial.
        if (isLoggedIn || isVip || FreeTrialStatus.getInstance(context).isNoAdFreeTrialUsable()) {
            refreshUserStatus();
        }
        initRandomCouponView();
        queryOneGetVipConfig();
        ProgressManager.init(context);
        // 支付界面展示
        StatisticsManager2.getInstance().builder().setDescription("支付界面展示统计").setPriKey1(56000)
                .setIntKey0().buildImmediate(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.log(TAG, "onStart: ");
        StatisticsManager2.getInstance().builder().setDescription("新会员界面展示").setPriKey1(88000).setPriKey2(4)
                .setIntKey0().build(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Status bar and top bar colours are applied on every resume, not once in onCreate.
        if (GlobalConfigManager.isDarkStyle(context)) {
            setStatusBarColor(context, R.color.color_42485A);
            findViewById(R.id.top).setBackgroundResource(R.color.color_42485A);
        }
        DebugLog.log(TAG, "onResume: ");
        // Starts a page timer for page id 2; onPause reports the elapsed time for the same id.
        PageTimeTracker.recordStartTime(2);
        boolean isHiddenFreeTrial = ShareUtil.getInstance().isFreeTrialHidden(context);
        if (freeTrialView != null) {
            Boolean select_dialog_click_no = PrefsHelper.get(context, "free_tip", "free_select_dialog_click_no", true);
            // The free-trial button hides when trials are hidden, when the user is a VIP who is
            // not a global VIP, on a compat device, or when the free-tip mode is on and the user
            // has already answered its dialog.
            if (isHiddenFreeTrial || ((VipManager.isVipWithRefresh(context) && !VipManager.isGlobalVip(context)) || GameUtil.isCompatDevice(context))
                    || (GlobalConfigManager.isFreeTipEnabled(context) && !select_dialog_click_no)) {
                freeTrialView.setVisibility(View.GONE);
            } else {
                // In free-tip mode only an exposure statistic is logged; otherwise, when a reward
                // video is needed, a 48 by 48 pixel icon is drawn to the left of the text.
                if (GlobalConfigManager.isFreeTipEnabled(context)) {
                    StatisticsManager2.getInstance().builder().setOperation(169).setPriKey2(1).setIntKey0().build(context);
                } else if (RewardAdManager2.getInstance(context).needsFreeTrial()) {
                    Drawable dra = context.getResources().getDrawable(R.drawable.video_logo_coffee);
                    dra.setBounds(0, 0, 48, 48);
                    freeTrialView.setCompoundDrawables(dra, null, null, null);
                    freeTrialView.setCompoundDrawablePadding(DensityUtil.dpToPx(context, 2.0f));
                }
                // The exposure report is sent once per instance, not on every resume.
                if (!freeTrialTipShown) {
                    freeTrialTipShown = true;
                    RewardAdManager2.getInstance(context).reportIfNeeded(1, 1);
                }
                freeTrialView.setVisibility(View.VISIBLE);
            }
        }
        boolean freeTrialUsable = FreeTrialStatus.getInstance(context).isNoAdFreeTrialUsable();
        // Detects a login or logout that happened on another screen since the last refresh.
        boolean userStatusUpdated = isLoggedIn != SpAesUtil.getInstance().isUserStatus(context);
        if (userStatusUpdated || userInfoChanged || freeTrialUsable) {
            updateNoAdItemVisibility();
            refreshUserStatus();
            userInfoChanged = false;
        }
        preventAccountLayout.setVisibility((MultiPayUtil.checkMultiEngineShow(context) && !isSvip) ? View.VISIBLE : View.GONE);
        String currentRid = SpAesUtil.getInstance().getUserId(context);
        // A user id that is empty or "0" counts as logged out.
        boolean logout = TextUtils.isEmpty(currentRid) || TextUtils.equals(currentRid, "0");
        // A fresh intent ticketId, or a saved uid that differs from the current one, is treated as
        // a new session.
        boolean newUser = !TextUtils.isEmpty(ticketId) || (!TextUtils.isEmpty(lastUid)
                && !TextUtils.equals(lastUid, "0") && !TextUtils.equals(lastUid, currentRid));
        boolean logoutNew = logout || newUser;
        // The old ticket choice is discarded for a new session unless the user came from the
        // trial-overdue dialog.
        if (logoutNew && !fromTrialOverdue) {
            if (couponContentView != null) {
                couponContentView.setText(R.string.nothing);
            }
            fromPage = null;
            checkedTicketBean = null;
            updatePaySureBtn();
        }
        DebugLog.log(TAG, "onResume " + returnFrom + ", from = " + fromPage + ", checkedTicketBean = " + checkedTicketBean + ", rid == currentRid = " + TextUtils.equals(lastUid, currentRid));
        // Posted so it runs after onResume returns and after any queued results have been handled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean backFromTicket;
                // Coming back from the ticket page, or holding a ticket that came from elsewhere,
                // keeps the current order list; otherwise the orders and tickets are reloaded.
                if (TextUtils.equals("MyTicketActivity", returnFrom) || (checkedTicketBean != null && !TextUtils.equals(fromPage, "MyTicketActivity"))) {
                    //从代金券页面返回，需要更新pay数据
                    returnFrom = "";
                    showLoading(false);
                    backFromTicket = true;
                } else {
                    waitForOrderItems();
                    backFromTicket = false;
                }
                boolean payAction = PrefsHelper.get(context, "alipay", "pay_aciton_with_no_login", false);
                Log.d(TAG, "onResume: payAction=" + payAction);
                // A payment started before login leaves both flags set; after login the account is
                // checked through the diff-login URL and both spinners and flags are reset.
                if (payAction && PayInterfaceUtil.payInProgress) {
                    requestVipStatusFromServer(userInfoPrefs, false, true);
                    if (backFromTicket) {
                        getTicketToServer();
                    }
                    ProgressManager.setLoading(context, false);
                    PayInterfaceUtil.payInProgress = false;
                }
            }
        });
        checkContactCustomerServiceShow();
    }

    /**
     * Waits on an IO thread, because the wait blocks, until the order load has finished or the
     * adapter has items, then reloads tickets, order data and upgrade prices on the main thread.
     */
    private void waitForOrderItems() {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                if (orderAdapter != null) {
                    // The loop guards against spurious wakeups; if orderAdapter.getItems() were
                    // null the loop would exit at once.
                    synchronized (ticketLock) {
                        // 等待订单数据加载完成
                        while (!orderInfoLoaded && orderAdapter.getItems() != null && orderAdapter.getItems().isEmpty()) {
                            try {
                                ticketLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                getTicketToServer();
                                initVipData(isSvip);
                                initUpgradeSVipPrice();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Must be called on every end of loadOrderInfo, success or failure, or waitForOrderItems stays
     * blocked.
     */
    private void markOrderInfoLoaded() {
        synchronized (ticketLock) {
            orderInfoLoaded = true;
            ticketLock.notifyAll();
        }
    }

    /**
     * Upgrade prices matter only in the dark style and only for a payment not started before
     * login. A non-SVIP user with SVIP orders gets a query, with argument 2 when
     * PayUtil.isSupported and 1 otherwise; an SVIP user gets the table cleared.
     */
    private void initUpgradeSVipPrice() {
        boolean payAction = PrefsHelper.get(context, "alipay", "pay_aciton_with_no_login", false);
        Log.d(TAG, "initUpgradeSVipPrice: payAction=" + payAction);
        if (!payAction) {
            if (GlobalConfigManager.isDarkStyle(context)) {
                Log.d(TAG, "initUpgradeSVipPrice: " + VipManager.isUserSvip(context));
                if (!VipManager.isUserSvip(context) && svipOrderItems != null) {
                    if (PayUtil.isSupported(context)) {
                        queryUpgradeSVipPrice(2);
                    } else {
                        queryUpgradeSVipPrice(1);
                    }
                } else {
                    upgradePrices.clear();
                }
            }
        }
    }

    /**
     * 查询可升级为svip的折扣信息
     */
    private void queryUpgradeSVipPrice(int from) {
        // Clearing first makes checkUpgradePrice show the placeholder animation until the server
        // answers.
        upgradePrices.clear();
        upgradeAnimIndex = 0;
        Log.d(TAG, "queryUpgradeSVip: from=" + from);
        boolean subscriptVip = SpAesUtil.getInstance().isUserStatus(context);
        boolean isUserSvip = VipManager.isUserSvip(context);
        Log.d(TAG, "queryUpgradeSVip: isSVip=" + isSvip + "," + subscriptVip + ", " + isUserSvip);
        // On the SVIP tab for a logged-in non-SVIP user the animation starts at once, while the
        // query runs.
        if (isSvip && subscriptVip && !isUserSvip) {
            checkUpgradePrice();
        }
        PayActivitiesUtil.queryUpgradeSVip(context, from, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String data) {
                String s = "<response-key>";
                String key = PayUtil.xorDecode(data, s, "utf-8");
                Log.d(TAG, "onSuccess: queryUpgradeSVip=" + key);
                try {
                    JSONObject jsonObject = new JSONObject(key);
                    JSONObject dataJson = jsonObject.optJSONObject("data");
                    int code = jsonObject.optInt("code");
                    if (code == 1) {
                        if (dataJson != null) {
                            // Code 1 fills a price for each SVIP order the data object lists by
                            // order id; orders it does not list stay pending.
                            for (OrderItemNewBean orderBean : svipOrderItems) {
                                String orderId = orderBean.getOrderId();
                                JSONObject itemJson = dataJson.optJSONObject(orderId);
                                if (itemJson != null) {
                                    try {
                                        float price = (float) itemJson.optDouble("price");
                                        upgradePrices.put(orderId, price);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else if (code == 2) {
                        // 不能支付
                        for (OrderItemNewBean orderBean : svipOrderItems) {
                            upgradePrices.put(orderBean.getOrderId(), -1.0f);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d(TAG, "queryUpgradeSVip onFailed: " + info);
                // On failure only orders with no price yet, or a zero price, become -1, so prices
                // from an earlier answer survive.
                for (OrderItemNewBean orderBean : svipOrderItems) {
                    Float price = upgradePrices.get(orderBean.getOrderId());
                    if (price == null || price == 0f) {
                        upgradePrices.put(orderBean.getOrderId(), -1.0f);
                    }
                }
            }
        });
    }

    /**
     * Applies a ticket from a result intent: a ticket matching the intent's ticketId beats the
     * parcelable "ticketBean" extra. Returns early when no ticket is found or none of the listed
     * orders accept it. With initData true, the last server response is then re-evaluated.
     */
    private void handleTicketIntent(Intent data, boolean initData) {
        try {
            if (data != null) {
                // Cleared first so a result without a ticket removes the old choice.
                checkedTicketBean = null;
                Parcelable parcelableExtra = data.getParcelableExtra("ticketBean");
                if (parcelableExtra instanceof ActivityTicketBean) {
                    checkedTicketBean = (ActivityTicketBean) parcelableExtra;
                }
                DebugLog.log(TAG, "checkedTicketBean = " + checkedTicketBean);
                ActivityTicketBean tempTicket = getTicketFromId(ticketId);
                if (tempTicket != null) {
                    checkedTicketBean = tempTicket;
                }
                if (checkedTicketBean == null) {
                    return;
                }
                if (!isTicketUsable()) {
                    //当前订单无法使用该券
                    if (couponContentView != null) {
                        couponContentView.setText(R.string.nothing);
                    }
                    com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getString(R.string.can_not_use_free_multi));
                    return;
                }
                applyCheckedTicket();
            }
            if (initData && responseBean != null) {
                applyTicketResponse(responseBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.log(TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Request 1000 is the ticket page; returnFrom is set even on cancel so onResume keeps the
        // current order list.
        if (requestCode == 1000) {
            returnFrom = "MyTicketActivity";
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000) {
                handleTicketIntent(data, false);
            } else if (requestCode == 1001) {
                onPayButtonClick();
            }
        }
        // Forwarded to PayInterfaceUtil in every case, since payment flows it starts may also
        // return here.
        PayInterfaceUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.log(TAG, "onPause: ");
        // Saves the uid so onResume can tell whether the account changed while away.
        lastUid = SpAesUtil.getInstance().getUserId(context);
        PageTimeTracker.reportPageTime(this, 2);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.log(TAG, "onStop: ");
    }

    /**
     * Looks up and wires the views once; later methods rely on these fields being set and do not
     * null-check most of them.
     */
    private void initViews() {
        ImageView back = findViewById(R.id.iv_back);
        back.setOnClickListener(this);
        LinearLayout userInfoLayout = findViewById(R.id.user_info_layout);
        userInfoLayout.setOnClickListener(this);
        if (GlobalConfigManager.isDarkStyle(context)) {
            userInfoLayout.setBackgroundResource(R.color.color_42485A);
            View orderLayout = findViewById(R.id.order_layout);
            // The dark style removes the top gap above the order list and hides its title.
            LinearLayout.LayoutParams orderLayoutParams = (LinearLayout.LayoutParams) orderLayout.getLayoutParams();
            orderLayoutParams.topMargin = 0;
            findViewById(R.id.order_layout_title).setVisibility(View.GONE);
        }
        payButton = findViewById(R.id.pay_action_btn);
        payBottomLayout = findViewById(R.id.pay_action_btn_bottom);
        payActionTextView = findViewById(R.id.pay_action_text);
        payActionText1View = findViewById(R.id.pay_action_text_1);
        payActionText2View = findViewById(R.id.pay_action_text_2);
        payButton.setOnClickListener(this);
        payBottomLayout.setOnClickListener(this);
        // Exactly one of the two pay buttons is visible, chosen by the bottom-button style; both
        // share the onClick handler.
        if (GlobalConfigManager.isBottomButtonStyle(context)) {
            payBottomLayout.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.GONE);
        } else {
            payButton.setVisibility(View.VISIBLE);
            payBottomLayout.setVisibility(View.GONE);
        }
        if (GlobalConfigManager.isOptimizedStyle(context) || GlobalConfigManager.isDarkStyle(context)) {
            updatePayButtonBackground(R.drawable.bg_pay_order_btn_optimized);
        }
        avatarView = findViewById(R.id.user_avatar_icon);
        sexView = findViewById(R.id.pay_iv_sex);
        userNameView = findViewById(R.id.user_name);
        vipTimeView = findViewById(R.id.tv_vip_time);
        vipTimeView.setText(context.getString(R.string.validity_time).concat("-"));
        vipSuperscriptView = findViewById(R.id.icon_vip_superscript);
        vipSuperscript2View = findViewById(R.id.icon_vip_superscript_2);
        vipSuperscript3View = findViewById(R.id.icon_vip_superscript_3);
        // All three badges start greyed; refreshUserStatus and updateVipBadges later colour those
        // that apply.
        GameUtil.setGrayscale(vipSuperscriptView, true);
        GameUtil.setGrayscale(vipSuperscript2View, true);
        GameUtil.setGrayscale(vipSuperscript3View, true);
        freeTrialView = findViewById(R.id.tv_free_trial);
        freeTrialView.setOnClickListener(this);
        noAdItemLayout = findViewById(R.id.item_no_ad);
        noAdItemLayout.setOnClickListener(this);
        noAdPriceView = findViewById(R.id.new_no_ad_price);
        noAdTitleView = findViewById(R.id.new_no_ad_title);
        noAdIconView = findViewById(R.id.only_no_ad_iv);
        RelativeLayout inviteFriendsLayout = findViewById(R.id.item_invite_friends);
        inviteFriendsLayout.setOnClickListener(this);
        //防封号引擎
        preventAccountLayout = findViewById(R.id.to_prevent_account);
        preventAccountLayout.setOnClickListener(this);
        randomCouponView = findViewById(R.id.tv_random_coupon);
        randomCouponView.setOnClickListener(this);
        randomCouponView.setVisibility(View.GONE);
        couponItemView = findViewById(R.id.coupon_item);
        couponContentView = findViewById(R.id.coupon_content);
        couponContentView.setOnClickListener(this);

        oneYuanBuyLayout = findViewById(R.id.rl_one_yuan_buy);
        oneYuanBuyLayout.setVisibility(View.GONE);
        oneYuanArrowView = findViewById(R.id.one_yuan_arrow);
        oneYuanArrowView.setVisibility(View.GONE);
        timeStartOrRemainingView = findViewById(R.id.time_start_or_remaining);
        timeStampView = findViewById(R.id.time_stamp);
        jumpToBuyView = findViewById(R.id.tv_jump_to_buy);
        initAgreementText();

        TextView faqText = findViewById(R.id.faq);
        faqText.setOnClickListener(this);
        TextView feedbackText = findViewById(R.id.user_feedback);
        feedbackText.setOnClickListener(this);

        vipRightsContainer = findViewById(R.id.vip_rights);
        initTabViews();

        payTypeRecycler = findViewById(R.id.pay_type_recycler);
        orderRecyclerView = findViewById(R.id.order_recycle_view);
        // Orders scroll horizontally; the adapter starts on payOrderItems, which is empty until
        // the order data loads.
        orderRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        orderAdapter = new OrderRecyclerAdapter(context, R.layout.item_new_vip_order, payOrderItems);
        orderRecyclerView.setAdapter(orderAdapter);
        cyclePayRuleView = findViewById(R.id.cycle_pay_rule);
        contactServiceView = findViewById(R.id.contact_customer_service);
        contactServiceView.setOnClickListener(this);
    }

    /**
     * Makes the two agreement names inside the combined text clickable, each opening its own web
     * page. A name not found in the text stays plain, which guards against translations that word
     * it differently.
     */
    private void initAgreementText() {
        TextView agreementText = findViewById(R.id.user_protocol);
        final String totalText = getString(R.string.vip_and_auto_renewal_protocol);
        SpannableString spannableString = new SpannableString(totalText);
        String protocolStr = getString(R.string.user_protocol);
        int userProtocolStart = totalText.indexOf(protocolStr);
        String protocolAuto = getString(R.string.auto_renewal_protocol);
        int autoRenewalProtocolStart = totalText.indexOf(protocolAuto);
        if (userProtocolStart != -1) {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(context, AliWebViewActivity.class);
                    intent.putExtra("click_url", CommonData.URL_MEMBERSHIP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                    if (widget instanceof TextView) {
                        TextView textView = (TextView) widget;
                        // Hides the click highlight that LinkMovementMethod would leave on the
                        // text.
                        textView.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(context.getResources().getColor(R.color.color_666666));
                }
            }, userProtocolStart, userProtocolStart + protocolStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (autoRenewalProtocolStart != -1) {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(context, AliWebViewActivity.class);
                    intent.putExtra("click_url", CommonData.URL_AUTO_RENEWAL);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                    if (widget instanceof TextView) {
                        TextView textView = (TextView) widget;
                        textView.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(context.getResources().getColor(R.color.color_666666));
                }
            }, autoRenewalProtocolStart, autoRenewalProtocolStart + protocolAuto.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        agreementText.setText(spannableString);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Builds the rights list for the current tab; in the dark style it also restyles the header
     * and shows the VIP/SVIP tab bar.
     */
    private void initVipTabs() {
        refreshRightsList(isSvip);
        if (GlobalConfigManager.isDarkStyle(context)) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vipRightsHeader.getLayoutParams();
            layoutParams.topMargin = 0;

            userNameView.setTextColor(getResources().getColor(R.color.color_ffffff));
            vipTimeView.setTextColor(getResources().getColor(R.color.color_ffffff));
            findViewById(R.id.vip_rights_title).setVisibility(View.GONE);
            vipRightsHeader.setBackgroundResource(R.color.color_42485A);

            findViewById(R.id.vip_tab_layout).setVisibility(View.VISIBLE);

            updateTabStyle(isSvip);
        }
    }

    /**
     * Applies the button background, and with an SVIP user on the VIP tab disables the bottom
     * button, which turns grey in the dark style. Also sets 25 dp side margins on it.
     */
    private void updatePayButtonBackground(int res) {
        payBottomLayout.setBackgroundResource(res);
        if (VipManager.isUserSvip(context) && !isSvip) {
            if (GlobalConfigManager.isDarkStyle(context)) {
                Drawable drawable = getResources().getDrawable(R.drawable.bg_pay_order_btn_optimized);
                drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                payBottomLayout.setBackground(drawable);
            }
            payBottomLayout.setEnabled(false);
        } else {
            // getDrawable returns a fresh copy of the drawable here, so this call does not touch
            // the one set on the button.
            getResources().getDrawable(R.drawable.bg_pay_order_btn_optimized).clearColorFilter();
            payBottomLayout.setEnabled(true);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) payBottomLayout.getLayoutParams();
        layoutParams.leftMargin = DensityUtil.dpToPx(context, 25.0f);
        layoutParams.rightMargin = DensityUtil.dpToPx(context, 25.0f);
        payBottomLayout.setLayoutParams(layoutParams);
    }

    private void initTabViews() {
        vipRightsHeader = findViewById(R.id.vip_rights_layout);
        svipTabText = findViewById(R.id.tab_svip);
        svipTabLayout = findViewById(R.id.tab_svip_layout);
        vipTabText = findViewById(R.id.tab_vip);
        vipTabLayout = findViewById(R.id.tab_vip_layout);
        vipTabLayout.setOnClickListener(this);
        svipTabLayout.setOnClickListener(this);
        calculateDifferenceView = findViewById(R.id.calculate_the_difference);
        calculateDifferenceView.setOnClickListener(this);
        calculateDifferenceView.setVisibility(View.GONE);
    }

    /**
     * Styles the two tabs: the selected one is 14 dp wider than half the screen and the other 14
     * dp narrower. Example: a 1080 px wide screen at density 3 gives 540 + 42 = 582 px against 540
     * − 42 = 498 px.
     */
    private void updateTabStyle(boolean isSvip) {
        ViewGroup.LayoutParams vipLayoutParams = vipTabLayout.getLayoutParams();
        ViewGroup.LayoutParams svipLayoutParams = svipTabLayout.getLayoutParams();

        Drawable svipDrawable = context.getResources().getDrawable(R.drawable.vip_crown_dark);
        svipDrawable.setBounds(0, 0, 48, 48);
        Drawable vipDrawable = context.getResources().getDrawable(R.drawable.vip_crown_light);
        vipDrawable.setBounds(0, 0, 48, 48);
        vipTabLayout.setBackgroundResource(isSvip ? 0 : R.drawable.tab_light_left);
        svipTabLayout.setBackgroundResource(isSvip ? R.drawable.tab_light_right : 0);

        int payActionColor = getResources().getColor(R.color.color_ECCD90);
        int normalActionColor = getResources().getColor(R.color.pay_more_try_use_text_color);
        payActionTextView.setTextColor(isSvip ? payActionColor : normalActionColor);
        float selectTextSize = 16.0f;
        float unSelectTextSize = 14.0f;
        vipTabText.setTextSize(isSvip ? unSelectTextSize : selectTextSize);
        svipTabText.setTextSize(!isSvip ? unSelectTextSize : selectTextSize);
        if (isSvip) {
            payActionText1View.setTextColor(payActionColor);
            payActionText2View.setTextColor(payActionColor);

            vipLayoutParams.width = DensityUtil.getScreenWidth(context) / 2 - DensityUtil.dpToPx(context, 14.0f);
            svipLayoutParams.width = DensityUtil.getScreenWidth(context) / 2 + DensityUtil.dpToPx(context, 14.0f);
            svipTabText.setTextColor(getResources().getColor(R.color.color_5A491E));
            vipTabText.setTextColor(payActionColor);
            svipTabText.setCompoundDrawables(svipDrawable, null, null, null);
            vipTabText.setCompoundDrawables(vipDrawable, null, null, null);
            refreshRightsList(true);
        } else {
            vipLayoutParams.width = DensityUtil.getScreenWidth(context) / 2 + DensityUtil.dpToPx(context, 14.0f);
            svipLayoutParams.width = DensityUtil.getScreenWidth(context) / 2 - DensityUtil.dpToPx(context, 14.0f);
            vipTabText.setTextColor(getResources().getColor(R.color.color_5A491E));
            svipTabText.setTextColor(getResources().getColor(R.color.color_ECCD90));
            vipTabText.setCompoundDrawables(svipDrawable, null, null, null);
            svipTabText.setCompoundDrawables(vipDrawable, null, null, null);
            refreshRightsList(false);
        }
    }

    /**
     * Rebuilds the rights grid from the three parallel arrays: SVIP uses the dark icons and shows
     * an extra count under entry 1, while VIP drops entry 1 when the multi-engine entry is hidden.
     */
    private void refreshRightsList(boolean isSvip) {
        int[] rightsIcon;
        if (isSvip) {
            rightsIcon = darkRightsIcons;
        } else {
            rightsIcon = rightsIcons;
        }
        vipRightsContainer.removeAllViews();
        for (int i = 0; i < rightsIcon.length; i++) {
            if (!isSvip && (i == 1 && !MultiPayUtil.checkMultiEngineShow(context))) {
                continue;
            }
            View rightsItemView = LayoutInflater.from(context).inflate(R.layout.item_new_vip_rights, null);
            ImageView rightsImage = rightsItemView.findViewById(R.id.item_img);
            TextView rightsText = rightsItemView.findViewById(R.id.item_img_describe);
            TextView rightsTitle = rightsItemView.findViewById(R.id.item_describe);
            if (i == 1 && isSvip) {
                rightsText.setVisibility(View.VISIBLE);
                rightsText.setText(R.string.svip_ffh_count);
            } else {
                rightsText.setVisibility(View.GONE);
            }
            rightsImage.setBackgroundResource(rightsIcon[i]);
            rightsTitle.setText(rightsTitles[i]);
            vipRightsContainer.addView(rightsItemView);
        }
    }

    /**
     * Fills the order list for a tab. SVIP items are parsed once and cached. When
     * PayUtil.isSupported and the user is not SVIP, only the first type 108 order is shown and
     * checked; otherwise every type 106 order is shown. The VIP list is parsed only when
     * payOrderItems is null.
     */
    private void initVipData(boolean showSvip) {
        String orderInfo = PayUtil.getOrderInfo(context);
        Log.d(TAG, "onclick = " + orderInfo);
        // Per the adapter's setter name, cycle payment is enabled only on the SVIP tab.
        orderAdapter.setCyclePaymentEnabled(showSvip);
        if (showSvip) {
            if (svipOrderItems == null) {
                List<OrderItemNewBean> orderBeans = PayUtil.parseOrderList(orderInfo, "svipList");
                svipOrderItems = buildOrderItems(orderBeans);
            }
            ArrayList<OrderItemNewBean> items = new ArrayList<>();
            for (OrderItemNewBean orderItemNewBean : svipOrderItems) {
                if (PayUtil.isSupported(context) && !VipManager.isUserSvip(context)) {
                    boolean isSvipOrder = TextUtils.equals(orderItemNewBean.getOrderType(), "108");
                    if (isSvipOrder) {
                        orderItemNewBean.setChecked(true);
                        items.add(orderItemNewBean);
                        break;
                    }
                } else {
                    boolean isSvipOrder2 = TextUtils.equals(orderItemNewBean.getOrderType(), "106");
                    if (isSvipOrder2) {
                        items.add(orderItemNewBean);
                    }
                }
            }
            Log.d(TAG, "initVipData: mSVipOrderItemBeans=" + items.size());
            orderAdapter.setItems(items);
        } else {
            if (payOrderItems == null) {
                List<OrderItemNewBean> orderBeans = PayUtil.parseOrderList(orderInfo);
                payOrderItems = buildOrderItems(orderBeans);
            }
            orderAdapter.setItems(payOrderItems);
        }
        updatePaySureBtn();
        preventAccountLayout.setVisibility(MultiPayUtil.checkMultiEngineShow(context) && !showSvip ? View.VISIBLE : View.GONE);
        if (!showSvip) {
            updateNoAdItemVisibility();
        }
        // Re-applies tickets and pay types for the item that is checked after the switch.
        onOrderItemSelected(getCheckedOrderItem());
    }

    /**
     * Redraws the user panel from local state: name, avatar, sex badge, VIP expiry and badges. For
     * logged-in or VIP users it also starts a server status check through requestVipStatus, which
     * shows the spinner.
     */
    private void refreshUserStatus() {
        isLoggedIn = SpAesUtil.getInstance().isUserStatus(context);
        final boolean isUserM = GameUtil.isNonCompatDevice(context);
        final boolean isVip = VipManager.checkVip(context, true);
        DebugLog.log(TAG, "statusChanged: isUserM = " + isUserM + " , isVip = " + isVip);
        String vipEndTime = context.getString(R.string.validity_time);
        if (!isLoggedIn) {
            userNameView.setText(context.getString(R.string.no_login));
        }
        if (orderAdapter != null) {
            orderAdapter.notifyDataSetChanged();
        }
        // The logged-out panel is used unless the user is on a non-compat device and local state
        // says VIP.
        if (!isLoggedIn && (!isUserM || !isVip)) {
            if (PayUtil.isFreePayAllowed(context)) {
                showTrialEndTime(vipEndTime);
            } else if (FreeTrialStatus.getInstance(context).isNoAdFreeTrialUsable()) {
                //免广告免费试用
                showNoAdTrialTime();
            } else {
                // Plain logged-out state: the ticket response is dropped too, since tickets belong
                // to an account.
                responseBean = null;
                avatarView.setImageResource(R.drawable.icon_unlogin);
                GameUtil.setGrayscale(vipSuperscriptView, true);
                GameUtil.setGrayscale(vipSuperscript2View, true);
                GameUtil.setGrayscale(vipSuperscript3View, true);
                sexView.setVisibility(View.GONE);
                vipTimeView.setText(vipEndTime.concat("-"));
            }
        } else {
            // 用户头像
            Bitmap bitmap = CustomImageUtil.decodeSampledBitmap(CustomImageUtil.getUserIconPath(context) +
                    "usericon" + SpAesUtil.getInstance().getUserId(context), 400, 400);
            if (bitmap != null) {
                Bitmap avatarBitmap = CustomImageUtil.createRoundedBitmap(bitmap, 400, 400, 0, 0);
                avatarView.setImageBitmap(avatarBitmap);
            } else {
                avatarView.setImageResource(R.drawable.icon_login);
            }
            String nickname = SpAesUtil.getInstance().getString2(userInfoPrefs, CommonData.USER_NICKNAME);
            if (TextUtils.isEmpty(nickname)) {
                String phoneNumber = SpAesUtil.getInstance().getString2(userInfoPrefs, CommonData.USER_PHONENUMBER);
                if (isLoggedIn) {
                    if (TextUtils.isEmpty(phoneNumber)) {
                        userNameView.setText(R.string.has_login);
                    } else {
                        // Masks digits 4 to 7 of the number, e.g. "12345678901" becomes
                        // "123****8901"; it assumes at least 7 characters.
                        phoneNumber = phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7);
                        userNameView.setText(phoneNumber);
                    }
                }
            } else {
                userNameView.setText(nickname);
            }
            int sex = SpAesUtil.getInstance().getInt2(userInfoPrefs, CommonData.USER_SEX);
            sexView.setVisibility(View.VISIBLE);
            // Sex 1 and 2 get their badges; any other value hides the badge.
            if (sex == 1) {
                sexView.setImageResource(R.drawable.man_superscript);
            } else if (sex == 2) {
                sexView.setImageResource(R.drawable.woman_superscript);
            } else {
                sexView.setVisibility(View.GONE);
            }
            int vipValue = VipManager.queryVipValue(context, true);
            DebugLog.log(TAG, "statusChanged: vipValue = " + vipValue);
            requestVipStatus(userInfoPrefs, true);
            if (vipValue > 0) {
                vipTimeView.setVisibility(View.VISIBLE);
                if (freeTrialView != null && VipManager.isVipWithRefresh(context)) {
                    freeTrialView.setVisibility(View.GONE);
                }
            } else {
                if (PayUtil.isFreePayAllowed(context)) {
                    showTrialEndTime(vipEndTime);
                } else if (FreeTrialStatus.getInstance(context).isNoAdFreeTrialUsable()) {
                    //免费试用剩余时间
                    showNoAdTrialTime();
                } else {
                    GameUtil.setGrayscale(vipSuperscriptView, true);
                    GameUtil.setGrayscale(vipSuperscript2View, true);
                    GameUtil.setGrayscale(vipSuperscript3View, true);
                    vipTimeView.setText(vipEndTime.concat("-"));
                }
            }
        }
    }

    /**
     * Colours the three badges from VIP state after a server check: full VIP lights all three, one
     * subscription state lights the middle one, another lights the first with a multi-only icon.
     * Trial states fall back to the trial views.
     */
    private void updateVipBadges() {
        String vipEndTime = context.getString(R.string.validity_time);
        if (VipManager.isVipWithRefresh(context)) {
            GameUtil.setGrayscale(vipSuperscriptView, false);
            GameUtil.setGrayscale(vipSuperscript2View, false);
            GameUtil.setGrayscale(vipSuperscript3View, false);
        } else if (VipManager.isVipWithSubscription(context)) {
            GameUtil.setGrayscale(vipSuperscriptView, true);
            GameUtil.setGrayscale(vipSuperscript2View, false);
            GameUtil.setGrayscale(vipSuperscript3View, true);
        } else if (VipManager.isVipBySubscription(context)) {
            vipSuperscriptView.setImageResource(R.drawable.vip_only_multi_icon);
            GameUtil.setGrayscale(vipSuperscriptView, false);
            GameUtil.setGrayscale(vipSuperscript2View, true);
            GameUtil.setGrayscale(vipSuperscript3View, true);
        } else if (PayUtil.isFreePayAllowed(context)) {
            showTrialEndTime(vipEndTime);
        } else if (FreeTrialStatus.getInstance(context).isNoAdFreeTrialUsable()) {
            showNoAdTrialTime();
        } else {
            GameUtil.setGrayscale(vipSuperscriptView, true);
            GameUtil.setGrayscale(vipSuperscript2View, true);
            GameUtil.setGrayscale(vipSuperscript3View, true);
        }
    }

    /**
     * No-ad trial: only the middle badge is lit and the trial end time from "no_ad_trial_endTime"
     * is shown; 0 is passed on when nothing is stored.
     */
    private void showNoAdTrialTime() {
        GameUtil.setGrayscale(vipSuperscriptView, true);
        GameUtil.setGrayscale(vipSuperscript2View, false);
        GameUtil.setGrayscale(vipSuperscript3View, true);
        long endTime = alipayPrefs.getLong("no_ad_trial_endTime", 0L);
        String trialTime = context.getString(R.string.no_ad_validity_time);
        String endTimeStr = PayActivitiesUtil.formatDate(String.valueOf(endTime));
        vipTimeView.setText(trialTime.concat(endTimeStr));
    }

    /**
     * Free trial: all badges are lit and the "trial_endTime" value is appended to the given
     * prefix.
     */
    private void showTrialEndTime(String prefix) {
        GameUtil.setGrayscale(vipSuperscriptView, false);
        GameUtil.setGrayscale(vipSuperscript2View, false);
        GameUtil.setGrayscale(vipSuperscript3View, false);
        String trialTime = PayActivitiesUtil.formatDate(String.valueOf(alipayPrefs.getLong("trial_endTime", 0L)));
        vipTimeView.setText(prefix.concat(trialTime));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int slideLeftIn = R.anim.slide_left_in;
        int slideLeftOut = R.anim.slide_left_out;
        // Login state is read once per click and shared by the branches below.
        boolean userStatus = SpAesUtil.getInstance().isUserStatus(context);
        if (id == R.id.iv_back) {
            if (shouldFinish()) {
                finish();
            }
        } else if (id == R.id.pay_action_btn || id == R.id.pay_action_btn_bottom) {
            StatisticsManager2.getInstance().builder().setDescription("购买按钮点击").setPriKey1(88000).setPriKey2(5)
                    .setPriKey3(getSelectedOrderType()).setIntKey0().build(context);
            // SVIP purchases need an account, so a logged-out user goes to login first.
            if (isSvip && !userStatus) {
                Intent loginIntent = new Intent(context, LoginActivity.class);
                context.startActivity(loginIntent);
                overridePendingTransition(slideLeftIn, slideLeftOut);
                return;
            }
            onPayButtonClick();
        } else if (id == R.id.user_info_layout) {
            if (!PhoneInfoUser.isNetworkConnected(this)) {
                com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getString(R.string.umcsdk_network_error));
                return;
            }
            if (userStatus) {
                Intent intent = new Intent(context, UserInfoEditActivity.class);
                context.startActivity(intent);
                // Flags the panel for a refresh on the next onResume, after the user edits their
                // profile.
                userInfoChanged = true;
                overridePendingTransition(slideLeftIn, slideLeftOut);
            } else {
                goLogin();
            }
        } else if (id == R.id.tv_free_trial) {
            // 免费试用按钮
            StatisticsManager2.getInstance().builder().setDescription("免费试用点击").setPriKey1(88000).setPriKey2(1)
                    .setIntKey0().build(context);
            RewardAdManager2.getInstance(context).reportIfNeeded(1, 2);
            StatisticsManager2.getInstance().builder().setOperation(132).setPriKey2(14).setIntKey1().build(context);
            if (!PhoneInfoUser.isNetworkConnected(this)) {
                com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getString(R.string.umcsdk_network_error));
                return;
            }
            PageMonitor.recordStep(context, 13);
            SharedPreferences alipayPrefs = context.getSharedPreferences("alipay", Context.MODE_PRIVATE);
            // A positive "free_time" means a trial was already granted, so only a toast is shown
            // instead of offering a new one.
            int free_time = alipayPrefs.getInt("free_time", 0);
            if (PayUtil.getDeviceFlag(context) == 2) {
                alipayPrefs.edit().remove("free_time").remove("free_time_change");
            }
            if (free_time > 0) {
                if (PayUtil.isFreePayAllowed(context)) {
                    showFreeTrialToast(1);
                } else {
                    showFreeTrialToast(2);
                }
                if (freeTrialView != null) {
                    freeTrialView.setVisibility(View.GONE);
                }
                GameUtil.showMultiAppsHint(context);
            } else {
                RewardAdManager2.PayCallback callback = new RewardAdManager2.PayCallback() {
                    @Override
                    public void onResult(boolean rewardSucceed) {
                        // The callback hides the trial button for good once the reward flow ends,
                        // whatever its result.
                        ShareUtil.getInstance().setFreeTrialHidden(context, true);
                        freeTrialView.setVisibility(View.GONE);
                        if (rewardSucceed) {
                            StatisticsManager2.getInstance().builder().setDescription("试用领取成功").setPriKey1(88000)
                                    .setPriKey2(3).setIntKey0().build(context);
                            refreshUserStatus();
                            showFreeTrialDialog();
                        } else {
                            StatisticsManager2.getInstance().builder().setDescription("试用领取失败-会员界面")
                                    .setPriKey1(106000).setPriKey2(2).setPriKey3(2).setIntKey0().build(context);
                        }
                    }

                    @Override
                    public void onFailure() {
                        StatisticsManager2.getInstance().builder().setDescription("试用领取失败-会员界面")
                                .setPriKey1(106000).setPriKey2(2).setIntKey0().build(context);
                    }
                };
                // A reward video, if needed, goes through the trial dialog; otherwise the reward
                // is checked directly when free trials are enabled, and nothing happens when
                // neither holds.
                if (RewardAdManager2.getInstance(context).needsFreeTrial()) {
                    StatisticsManager2.getInstance().builder().setDescription("试用弹窗展示").setPriKey1(88000)
                            .setPriKey2(2).setIntKey0().build(context);
                    RewardAdManager2.getInstance(context).showFreeTrialDialog(this, 1, callback);
                } else if (GlobalConfigManager.isFreeTrialEnabled(context)) {
                    RewardAdManager2.getInstance(context).checkReward(this, 1, callback);
                }
            }
        } else if (id == R.id.item_invite_friends) {
            Intent inviteFriendsIntent = new Intent(context, ShareForPay.class);
            startActivity(inviteFriendsIntent);
        } else if (id == R.id.item_no_ad) {
            if (noAdOrderItem != null) {
                // Logs the no-ad order's parsed id as the purchase statistic.
                StatisticsManager2.getInstance().builder().setDescription("购买按钮点击").setPriKey1(88000).setPriKey2(5)
                        .setPriKey3(Integer.parseInt(noAdOrderItem.getOrderId())).setIntKey0().build(context);
            }
            if (!PhoneInfoUser.isNetworkConnected(this)) {
                com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getString(R.string.umcsdk_network_error));
                return;
            }
            showNoAdDialog();
        } else if (id == R.id.coupon_content) {
            if (!PhoneInfoUser.isNetworkConnected(this)) {
                com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getString(R.string.umcsdk_network_error));
                return;
            }
            // Request code 1000 refreshes each ticket's canUse flag for the checked order without
            // touching the coupon text, before the list goes to the ticket page.
            applyTicketResponseForRequest(responseBean, 1000);
            if (ticketBeans != null) {
                Intent intent = new Intent(context, MyTicketActivity.class);
                JSONArray jsonArray = PayActivitiesUtil.ticketsToJson(ticketBeans);
                DebugLog.log(TAG, "jsonArray = " + jsonArray.toString());
                intent.putExtra("from", "PayMoreCountsActivity");
                // The tickets pass to the next screen through a static setter as a JSON string
                // rather than as an intent extra.
                MyTicketActivity.setTicketJson(jsonArray.toString());
                startActivityForResult(intent, 1000);
                overridePendingTransition(slideLeftIn, slideLeftOut);
            }
        } else if (id == R.id.to_prevent_account) {
            DebugLog.log("TO_PREVENT_TAG.....isLogin=" + isLoggedIn + ", getVipValue=" + VipManager.getVipValue(context));
            openMultiApps();
        } else if (id == R.id.tv_random_coupon) {
            String title = PrefsHelper.get(context, "random_coupon", "random_coupon_rule_title", "");
            String rule = PrefsHelper.get(context, "random_coupon", "random_coupon_rule", "");
            // The rule text uses '#' as a line break; a trailing newline is added so the dialog
            // ends on a full line.
            rule = rule.replaceAll("#", "\n");
            if (!TextUtils.isEmpty(rule) && !rule.endsWith("\n")) {
                rule = rule + "\n";
            }
            if (!TextUtils.isEmpty(rule)) {
                PayActivitiesUtil.showRuleDialog(context, title, rule);
            }
            StatisticsManager2.getInstance().builder().setDescription("随机折扣的浮层点击数").setPriKey1(44000)
                    .setIntKey0().build(context);
        } else if (id == R.id.faq) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            startActivity(intent);
        } else if (id == R.id.user_feedback) {
            Intent intent = new Intent(context, FeedbackActivity.class);
            startActivity(intent);
        } else if (id == R.id.tab_vip_layout) {
            // Switching tabs sets isSvip first, since updateTabStyle and initVipData read it
            // through other methods.
            isSvip = false;
            updateTabStyle(false);
            initVipData(false);
        } else if (id == R.id.tab_svip_layout) {
            isSvip = true;
            updateTabStyle(true);
            initVipData(true);
            StatisticsManager2.getInstance().builder().setDescription("svip tab页展示").setPriKey1(123000).setPriKey2(1)
                    .setIntKey0().build(context);
        } else if (id == R.id.calculate_the_difference) {
            PayActivitiesUtil.showUpgradeSvipRule(context);
        } else if (id == R.id.contact_customer_service) {
            Intent intent = new Intent(context, CustomerConsultActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Opens the multi-app screen for a logged-in VIP, with a fixed package name extra; everyone
     * else gets the overdue dialog.
     */
    private void openMultiApps() {
        final String multiClick = "开通VIP会员，防封号引擎入口的点击数";
        StatisticsManager2.getInstance().builder().setDescription(multiClick).setPriKey1(54000).setPriKey2(9)
                .setIntKey0().build(context);
        if (VipManager.checkVip(context, false) && isLoggedIn) {
            Intent intent = new Intent(context, PayMultiAppsActivity.class);
            intent.putExtra("pkg", "com.tencent.mm");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        } else {
            MultiPayUtil.showMultiVipOverdueDialog(context);
        }
    }

    /**
     * Shows the SVIP upgrade price on the button. -1 shows the not-supported text; a price equal
     * to the normal price shows the plain price text; a different price shows prefix, price and
     * suffix with a scale animation; no price yet starts the placeholder animation.
     */
    private void checkUpgradePrice() {
        OrderItemNewBean orderItemNewBean = getCheckedOrderItem();
        if (orderItemNewBean == null) {
            return;
        }
        String orderId = orderItemNewBean.getOrderId();
        Float orderUpgradePrice = upgradePrices.get(orderId);
        Log.d(TAG, "checkShowOrderPriceAnimation: orderUpgradePrice=" + orderUpgradePrice + ", " + orderItemNewBean + ", " + upgradePrices);
        if (orderUpgradePrice == null) {
            // Missing entries are treated like 0, meaning still waiting for the server.
            orderUpgradePrice = 0.0f;
        }
        if (orderUpgradePrice == -1.0f) {
            //不能购买
            calculateDifferenceView.setVisibility(View.VISIBLE);
            payActionTextView.setText("您当前状态暂不支持购买");
            payActionText1View.setText(null);
            payActionText2View.setText(null);
            return;
        }

        if (GlobalConfigManager.isDarkStyle(context)) {
            String orderCurrentPrice = orderItemNewBean.getOrderCurrentPrice();
            float orderPrice = Float.parseFloat(orderCurrentPrice);
            DebugLog.log(TAG, "checkShowOrderPriceAnimation: " + orderPrice + ", " + upgradeAnimIndex);
            // The calculate-difference link appears whenever the upgrade price differs from the
            // normal price.
            if (orderPrice != orderUpgradePrice) {
                calculateDifferenceView.setVisibility(View.VISIBLE);
            }
            if (orderUpgradePrice != 0.0f) {
                // The plain text is used only before the placeholder animation has run, i.e. while
                // upgradeAnimIndex is 0.
                if (orderPrice == orderUpgradePrice && upgradeAnimIndex == 0) {
                    String payText = String.format(context.getString(R.string.new_pay_action_str), orderUpgradePrice);
                    payActionTextView.setText(payText);
                    payActionText1View.setText(null);
                    payActionText2View.setText(null);
                } else {
                    payActionTextView.setText(R.string.upgrade_svip_price_pre);
                    payActionText1View.setText(String.valueOf(orderUpgradePrice));
                    payActionText2View.setText(R.string.upgrade_svip_price_suf);
                    payActionText1View.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "run: checkShowOrderPriceAnimation");
                            payActionText1View.animate().scaleX(1.1f).scaleY(1.1f).
                                    setInterpolator(new AnticipateInterpolator()).setDuration(500L).start();
                        }
                    });
                }
            } else {
                calculateDifferenceView.setVisibility(View.VISIBLE);
                showUpgradeSVipAnimation(orderPrice);
            }
        }
    }

    /**
     * Shows a placeholder price while the upgrade query runs and re-checks every 500 ms through
     * message 16. Example for price 298: the hundreds digit is 2, so steps 0 to 7 show "9**" down
     * to "2**", then step 8 shows (2+1)*10 + 7 − 8 = 29 as "29*", step 9 shows "28*", and so on.
     * Prices under 100 just show "**".
     */
    private void showUpgradeSVipAnimation(float orderPrice) {
        Log.d(TAG, "showUpgradeSVipPriceAnimation: ");
        String concat = "**";
        int orderUpgradePrice = (int) (orderPrice / 100);
        if (orderUpgradePrice != 0) {
            if (upgradeAnimIndex <= 9 - orderUpgradePrice) {
                concat = String.valueOf(9 - upgradeAnimIndex).concat("**");
            } else {
                concat = String.valueOf((orderUpgradePrice + 1) * 10 + (9 - orderUpgradePrice) - upgradeAnimIndex).concat("*");
            }
            Log.d(TAG, "checkShowOrderPriceAnimation: concat=" + concat);
        }
        payActionTextView.setText(R.string.upgrade_svip_price_pre);
        payActionText1View.setText(concat);
        payActionText2View.setText(R.string.upgrade_svip_price_suf);
        upgradeAnimIndex++;
        handler.sendEmptyMessageDelayed(16, 500L);
    }

    /**
     * Checks network and the checked order, then guards: an active cycle subscription shows a
     * notice, a logged-out user with a ticket or a cycle order must log in, and sub-channel 52
     * must log in. A logged-in account with no local uid is re-fetched before paying; subscription
     * VIPs may first get the upgrade dialog.
     */
    final void onPayButtonClick() {
        if (!PhoneInfoUser.isNetworkConnected(this)) {
            com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getString(R.string.umcsdk_network_error));
            return;
        }
        final OrderItemNewBean checkedOrderItem = getCheckedOrderItem();
        if (checkedOrderItem == null) {
            return;
        }
        String orderType = checkedOrderItem.getOrderType();
        boolean isCyclePay = TextUtils.equals(orderType, "107");
        int mCycleType = PrefsHelper.get(context, "USERINFO", "cycle_payment_status", 0);
        DebugLog.log(TAG, "PayBtnClick: mCycleType=" + mCycleType + ", " + isSvip);
        // Cycle status 1 blocks every order; status 2 blocks only the cycle order type 107. The
        // SVIP tab is exempt.
        boolean isPaid = (mCycleType == 1 || (mCycleType == 2 && isCyclePay));
        if (isPaid && !isSvip) {
            Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder().
                    setMessage(context.getString(R.string.has_got_cycle_pay_vip)).setHideLeft(true).
                    setRightText(context.getString(R.string.i_got_it)).
                    setClickListener(new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onClickLeft(Dialog dialog) {
                        }
                    }).show(context);
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
            return;
        }

        boolean isTicketUsable = isTicketUsable();
        boolean isUserStatus = SpAesUtil.getInstance().isUserStatus(context);
        if (!isUserStatus && checkedTicketBean != null && isTicketUsable) {
            showLoginForTicketDialog();
            return;
        }
        // Sub-channel 52 always needs a login before paying.
        boolean isChannelHuawei = DualaidApkInfoUser.getSubChId(context) == 52;
        // 该渠道登录后才能支付
        if (!isUserStatus) {
            if (isChannelHuawei) {
                goLogin();
                return;
            } else if (isCyclePay) {
                goLoginForTicket();
                return;
            }
        }
        PayPathManager.getInstance().doStatisticForClickSurePay(context, 2);
        String rid = SpAesUtil.getInstance().getUserId(context);
        //本地uid为空的情况
        boolean statusAbnormal = isUserStatus && (TextUtils.isEmpty(rid) || TextUtils.equals(rid, "0"));
        if (statusAbnormal) {
            HttpRequestHelper.ResultCallback listener = new HttpRequestHelper.ResultCallback() {
                @Override
                public void onSuccess(String data) {
                    showLoading(false);
                    String result;
                    try {
                        result = AesUtils.decryptWithKey(data, CommonData.AESKey);
                        if (TextUtils.isEmpty(result)) {
                            DebugLog.log(TAG, "content is empty");
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DebugLog.log(TAG, "AES exception = " + e.getMessage());
                        return;
                    }
                    try {
                        JSONObject object = new JSONObject(result);
                        if (PayActivitiesUtil.saveUserInfo(object, userInfoPrefs)) {
                            startPayFlow();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DebugLog.log(TAG, "json exception");
                    }
                }

                @Override
                public void onFailure(String info) {
                    showLoading(false);
                    DebugLog.log(TAG, "onFailed info = " + info);
                }
            };
            PayActivitiesUtil.login(context, userInfoPrefs, listener);
        } else {
            // A subscription VIP buying a payable non-cycle order may be offered an upgrade with
            // its own payment; only if the upgrade fails does the normal flow continue.
            boolean hasUpgradeSvip = !isCyclePay && VipManager.isSubscriptionVip(context, false)
                    && checkedOrderItem != null && PayUtil.isPayableOrder(checkedOrderItem);
            if (hasUpgradeSvip) {
                NoAdVipUpgradeUtil.getInstance().checkNeedShowUpgradeDialog(context, 5,
                        new NoAdVipUpgradeUtil.NoAdVipCallback() {
                            @Override
                            protected void onVipUpgraded() {
                            }

                            @Override
                            protected void onUpgradeFailed() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startPayFlow();
                                    }
                                });
                            }
                        }, new PayInterfaceUtil.PayStateListener() {
                            @Override
                            public void onPayResult(int payType) {
                            }

                            @Override
                            public void onPayStarted() {
                                showLoading(true);
                            }

                            @Override
                            public void onPayData(Map<String, Object> objectMap) {
                                try {
                                    DebugLog.log(TAG, "payFinish: map=" + objectMap);
                                    if (objectMap == null) {
                                        return;
                                    }
                                    // Payment results arrive as a map with "type", "result" and
                                    // "object", routed to the same handler codes used by
                                    // startPay's listener.
                                    int type = (Integer) objectMap.get("type");
                                    Object resultObj = objectMap.get("result");
                                    Object obj = objectMap.get("object");
                                    DebugLog.log(TAG, "payFinish: type = " + type + ", result = " + resultObj);
                                    boolean success = false;
                                    if (type == 1) {
                                        Message message = handler.obtainMessage(1);
                                        message.obj = obj;
                                        handler.sendMessage(message);
                                        // Only type 1 status "9000", type 2 or 5 result 0, or a
                                        // "success" type 4 result counts toward the upgrade
                                        // success statistic.
                                        success = TextUtils.equals((String) resultObj, "9000");
                                    } else if (type == 2 || type == 5) {
                                        Message message = handler.obtainMessage(10);
                                        message.arg1 = (Integer) resultObj;
                                        handler.sendMessage(message);
                                        if ((Integer) resultObj == 0) {
                                            success = true;
                                        }
                                    } else if (type == 4) {
                                        String result = (String) objectMap.get("oppo_result");
                                        if (TextUtils.equals("success", result)) {
                                            onOppoPaySuccess();
                                            success = true;
                                        }
                                    } else if (type == 3) {
                                        Message message = handler.obtainMessage(15);
                                        message.obj = resultObj;
                                        handler.sendMessage(message);
                                    }
                                    if (success) {
                                        StatisticsManager2.getInstance().builder().setDescription("去广告会员补差价,实际支付成功次数")
                                                .setPriKey1(89000).setPriKey2(5).setPriKey3(3).setIntKey0().build(context);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            } else {
                startPayFlow();
            }
        }
    }

    private void goLogin() {
        Intent loginIntent = new Intent(context, LoginActivity.class);
        startActivity(loginIntent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /**
     * Started for a result, so onActivityResult retries the purchase with request 1001 after
     * login.
     */
    private void goLoginForTicket() {
        Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.putExtra("from", "ticket_login");
        startActivityForResult(loginIntent, 1001);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /**
     * Controls the no-ad purchase row on the VIP tab: it is hidden when the ad switch is off, when
     * the user is a VIP, or for a subscription VIP without a usable no-ad trial.
     */
    private void updateNoAdItemVisibility() {
        if (isSvip) {
            return;
        }
        if (!PayUtil.isAdSwitchOn() || VipManager.checkVip(context, false) ||
                (VipManager.isVipWithSubscription(context) &&
                        !FreeTrialStatus.getInstance(context).isNoAdFreeTrialUsable())) {
            if (noAdItemLayout != null) {
                noAdItemLayout.setVisibility(View.GONE);
            }
        } else {
            if (noAdItemLayout != null) {
                noAdItemLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showLoginForTicketDialog() {
        final Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder().setMessage(context.getString(R.string.login_for_use_ticket))
                .setLeftText(context.getString(R.string.dialog_cancel))
                .setRightText(context.getString(R.string.user_login))
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        goLoginForTicket();
                    }
                }).show(context);
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    private void showNoAdDialog() {
        if (noAdOrderItem == null) {
            com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getString(R.string.server_exception));
            return;
        }
        // The no-ad price is formatted as a float into the dialog text.
        String content = String.format(context.getString(R.string.no_ad_notice_dialog_content_new),
                Float.valueOf(noAdOrderItem.getOrderCurrentPrice()));
        String keyWord = "不支持应用多开和防封号";
        // The keyword's first three characters turn red and the whole keyword bold; the span
        // positions rely on the keyword being in the translated text.
        int i = content.indexOf(keyWord);

        SpannableString spannableString = new SpannableString(content);
        ForegroundColorSpan red = new ForegroundColorSpan(Color.parseColor("#ff6a69"));
        spannableString.setSpan(red, i, i + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan blod = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(blod, i, i + keyWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String cancel = context.getString(R.string.thinking_again);
        String okay = context.getString(R.string.no_ad_notice_dialog_btn);
        final Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder().setMessage(spannableString)
                .setTitle(context.getString(R.string.pay_for_hint)).setMessageLeftAligned(true)
                .setLeftText(cancel).setRightText(okay).setRightBackground(R.drawable.new_pay_order_btn)
                .setRightTextColor(R.color.color_333333)
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        StatisticsManager2.getInstance().builder().setOperation(170).setPriKey1(2).setIntKey0().build(context);
                        dialog.dismiss();
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        StatisticsManager2.getInstance().builder().setOperation(170).setPriKey1(3).setIntKey0().build(context);
                        dialog.dismiss();
                        boolean isChannelHuaWei = DualaidApkInfoUser.getSubChId(context) == 52;
                        boolean isLoginStatus = SpAesUtil.getInstance().isUserStatus(context);
                        // Sub-channel 52 users who are logged out must log in; everyone else goes
                        // to startPay in dialog mode, which buys the no-ad order.
                        if (isChannelHuaWei && !isLoginStatus) {
                            goLogin();
                        } else {
                            startPay(null, true);
                        }
                    }
                }).show(context);
        if (dialog != null) {
            dialog.show();
            StatisticsManager2.getInstance().builder().setOperation(170).setPriKey1(1).setIntKey0().build(context);
        }
    }

    /**
     * Returns the parsed order id of the no-ad item while payInProgress is set, otherwise of the
     * checked item. Returns -1 when there is none or the id is not a number.
     */
    private int getSelectedOrderType() {
        try {
            OrderItemNewBean orderItemNewBean;
            if (payInProgress) {
                orderItemNewBean = noAdOrderItem;
            } else {
                orderItemNewBean = getCheckedOrderItem();
            }
            if (orderItemNewBean != null) {
                int orderId = Integer.parseInt(orderItemNewBean.getOrderId());
                DebugLog.log(TAG, "getSelectOrderType: orderId=" + orderId);
                return orderId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private void showFreeTrialDialog() {
        String freeTrialDown = context.getString(R.string.free_trial_dialog_new);
        // A positive device flag chooses the other dialog message.
        if (PayUtil.getDeviceFlag(context) > 0) {
            freeTrialDown = context.getString(R.string.free_trial_dialog_huawei);
        }
        String knowIt = context.getString(R.string.i_got_it);
        final Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder()
                .setTitle(context.getString(R.string.down_multi_title)).setMessage(freeTrialDown).setHideLeft(true)
                .setRightText(knowIt).setRightBackground(R.drawable.bg_dialog_trial_btn).setRightTextColor(R.color.color_333333)
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        StatisticsManager2.getInstance().builder().setOperation(132).setPriKey2(15).setIntKey1().build(context);
                        if (GlobalConfigManager.isFreeTipEnabled(context)) {
                            StatisticsManager2.getInstance().builder().setOperation(169).setPriKey2(1).setIntKey2().build(context);
                        }
                    }
                }).show(context);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (dialog != null) {
            dialog.show();
            StatisticsManager2.getInstance().builder().setDescription("试用弹窗展示").setPriKey1(88000).setPriKey2(2)
                    .setIntKey0().build(context);
        }
    }

    /**
     * Waits 5 seconds on an IO thread, then asks the server for the payment result and posts
     * message 3. A positive amount with a type from 1 to 3 saves that VIP type and reports 3. A
     * type of 0 or 4 and up, or any exception, reports 4. A non-positive amount leaves arg1 at 0.
     */
    private void pollPayResult() {
        // The message is obtained on the calling thread and filled in by the worker, so each call
        // sends exactly one message.
        final Message msg = handler.obtainMessage();
        msg.what = 3;
        try {
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000L);
                        PayResult payResult = ShareUtil.getInstance().queryAlipayStatus(context);
                        int type = payResult.getResultType();
                        int amount = payResult.getResultCode();
                        DebugLog.log(TAG, "type:" + type);
                        if (amount > 0) {
                            if (type == 0 || type >= 4) {
                                msg.arg1 = 4;
                            } else {
                                VipManager.saveVipStatus(context, type);
                                msg.arg1 = 3;
                            }
                        }
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.arg1 = 4;
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            msg.arg1 = 4;
            handler.sendMessage(msg);
        }
    }

    /**
     * Resolves the toast text by the resource name "free_trial_toast_" + position, so renaming
     * those strings silently drops the toast. Positions outside 0 to 3 are ignored.
     */
    private void showFreeTrialToast(int position) {
        try {
            showLoading(false);
            if (position < 0 || position > 3) {
                return;
            }
            String name = "free_trial_toast_" + position;
            int resource = DensityUtil.getResId(context, name);
            if (resource > 0) {
                ToastUtil.showToastRes(context, resource, ToastUtil.duration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a user id before paying: without one it waits through message 13, otherwise it goes to
     * the random-coupon query or straight to goPay.
     */
    private void startPayFlow() {
        if (TextUtils.isEmpty(versionManager.getUidAsync())) {
            handler.removeMessages(13);
            Message msg = handler.obtainMessage(13);
            // Reset to 10 and decremented at once, so each new attempt gets nine handler retries.
            retryCount = 10;
            retryCount--;
            showLoading(true);
            handler.sendMessageDelayed(msg, 1000L);
        } else {
            if (PrefsHelper.get(context, "random_coupon", "random_coupon_switch", 0) == 1) {
                queryRandomCoupon();
            } else {
                goPay(null);
            }
        }
    }

    /**
     * Fetches the random-coupon config, then on the main thread shows the floating coupon text
     * only when the switch pref is 1; the default of -1 hides it.
     */
    public void initRandomCouponView() {
        PayActivitiesUtil.queryRandomCouponConfig(context, new PayActivitiesUtil.OnFinishedListener() {
            @Override
            public void onFinished() {
                DebugLog.log(TAG, "onHandle1: isMainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int switchState = PrefsHelper.get(context, "random_coupon", "random_coupon_switch", -1);
                        String text = PrefsHelper.get(context, "random_coupon", "random_coupon_float_words", "");
                        if (switchState == 1) {
                            randomCouponView.setVisibility(View.VISIBLE);
                            randomCouponView.setText(text);
                        } else {
                            randomCouponView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * 判断随机折扣码信息是否存在，存在则支付时使用
     **/
    private void queryRandomCoupon() {
        // The query result is stored in prefs by PayActivitiesUtil; goPay later reads those prefs
        // through getPayMoneyInfo, so the call must finish first.
        PayActivitiesUtil.queryRandomCoupon(context, new PayActivitiesUtil.OnFinishedListener() {
            @Override
            public void onFinished() {
                DebugLog.log(TAG, "queryRandomCoupon onHandle1: isMainThread=" +
                        (Looper.myLooper() == Looper.getMainLooper()));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        goPay(null);
                    }
                });
            }
        });
    }

    /**
     * Returns the first checked item in the adapter, or null when none is checked or the adapter
     * is not built.
     */
    private OrderItemNewBean getCheckedOrderItem() {
        if (orderAdapter != null) {
            List<OrderItemNewBean> orderItemNewBeans = orderAdapter.getItems();
            for (OrderItemNewBean orderItemNewBean : orderItemNewBeans) {
                if (orderItemNewBean.isChecked()) {
                    DebugLog.log(TAG, "getCheckedOrderItemNewBean: orderItemNewBean=" + orderItemNewBean);
                    return orderItemNewBean;
                }
            }
        }
        Log.d(TAG, "getCheckedOrderItemNewBean: return null");
        return null;
    }

    /**
     * Saves local VIP state for the bought order and updates the screen. Types 102, 106, 107 and
     * 108 map to status 3, 103 to 5, 104 to 6, and anything else to 0.
     */
    private void onPaySuccess() {
        OrderItemNewBean currentOrderItem;
        if (payInProgress) {
            currentOrderItem = noAdOrderItem;
        } else {
            currentOrderItem = getCheckedOrderItem();
        }
        if (currentOrderItem != null) {
            String orderType = currentOrderItem.getOrderType();
            DebugLog.log(TAG, "orderType = " + orderType);
            boolean isBySvip = TextUtils.equals(orderType, "106") || TextUtils.equals(orderType, "108");
            int vipStatus;
            if (TextUtils.equals(orderType, "102") || TextUtils.equals(orderType, "107") || isBySvip) {
                vipStatus = 3;
            } else if (TextUtils.equals(orderType, "103")) {
                vipStatus = 5;
            } else if (TextUtils.equals(orderType, "104")) {
                vipStatus = 6;
            } else {
                vipStatus = 0;
            }
            VipManager.saveVipStatus(context, vipStatus);
            // SVIP orders set the SVIP flag at once and query the multi order on an IO thread half
            // a second later.
            if (isBySvip) {
                SpAesUtil.getInstance().putInt2(userInfoPrefs, "USER_V002", 1);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ThreadPoolManager.executeIo(new Runnable() {
                            @Override
                            public void run() {
                                versionManager.queryPayMultiOrder(true);
                            }
                        });
                    }
                }, 500L);
            }
            if (TextUtils.equals(orderType, "107")) {
                PrefsHelper.put(context, "USERINFO", "cycle_payment_status", 1);
            }
            refreshUserStatus();
            updateNoAdItemVisibility();
            // Logged-out buyers get a pay-success flag and time, which make later status checks
            // use the diff-login URL.
            if (!SpAesUtil.getInstance().isUserStatus(context)) {
                PrefsHelper.put(context, "pay_pre_use_file", "user_pay_success", true);
                PrefsHelper.put(context, "pay_pre_use_file", "user_pay_success_time",
                        System.currentTimeMillis());
            } else if (TextUtils.equals(orderType, "106") && PayUtil.isSupported(context)) {
                MultiPayUtil.showCyclePayHintDialog(context);
            } else {
                ShareClientUtil.showDialogForShareClient(context, true);
            }
        }
        if (GlobalConfigManager.isDarkStyle(context)) {
            initUpgradeSVipPrice();
        }
        // A random coupon is spent after one purchase, so its id, discount and end time are
        // zeroed; the no-ad path never uses one.
        if (!payInProgress && useRandomCoupon) {
            //随机折扣码只用一次
            PrefsHelper.put(context, "random_coupon", "coupon_id", 0);
            PrefsHelper.putFloat(context, "random_coupon", "coupon_discount", 0f);
            PrefsHelper.put(context, "random_coupon", "coupon_end_time", 0L);
        }
        if (ticketCouponApplied && usedTicketBean != null) {
            StatisticsManager2.getInstance().builder().setDescription("一元抢购使用优惠券购买会员").setPriKey1(57000)
                    .setPriKey2(10).setPriKey3(usedTicketBean.getTicketType()).setIntKey0()
                    .setStringKey1("" + usedTicketBean.getStartTime()).buildImmediate(context);
        }
        showTrialDeterrent = false;
    }

    /**
     * Logs completion, drops the applied ticket, reloads tickets (spent ones disappear) and
     * reports the purchase through TouTiaoApiUtil.pushPay.
     */
    private void resetAfterPay() {
        StatisticsManager2.getInstance().builder().setDescription("完成支付").setPriKey1(88000).setPriKey2(7)
                .setPriKey3(getSelectedOrderType()).setIntKey0().build(context);
        checkedTicketBean = null;
        getTicketToServer();
        updatePaySureBtn();
        Log.d(TAG, "resetDataAboutPay: ");
        TouTiaoApiUtil.pushPay(context, TouTiaoApiUtil.getParams(context, "1"), new TouTiaoApiUtil.ResultCallback() {
            @Override
            public void onResult(String data) {
                DebugLog.log(TAG, "pushPayAction onSuccess: " + data);
            }
        });
    }

    /**
     * 判断是否需要再次向服务器请求用户信息
     */
    private void pullVipStatusFromServer() {
        DebugLog.log(TAG, "pullVipStatusFromServer: ");
        boolean isVip = SpAesUtil.getInstance().isUserStatus(context);
        boolean b = GameUtil.isNonCompatDevice(context);
        Boolean pay_success = PrefsHelper.get(context, "pay_pre_use_file", "user_pay_success", false);
        // The diff-login check runs only on a non-compat device, for a logged-out user who has
        // paid.
        boolean b2 = b && !isVip && pay_success;
        DebugLog.log(TAG, "pullVipStatusFromServer: " + pay_success + ", " + isVip + ", " + b + ", " + pay_success);
        if (b2) {
            requestVipStatusFromServer(userInfoPrefs, false, true);
        }
    }

    public void requestVipStatus(SharedPreferences preferences, boolean hasResult) {
        requestVipStatusFromServer(preferences, hasResult, false);
    }

    /**
     * Fetches VIP state and syncs it into prefs and the panel. The diff-login URL is used when
     * diffByLocal is set and the stored status is not logged in, or for a paying logged-out user
     * on a non-compat device; otherwise the device-switch URL. hasResult only controls the
     * spinner.
     */
    public void requestVipStatusFromServer(SharedPreferences preferences, final boolean hasResult, final boolean diffByLocal) {
        String params = UserUtil.getInstance().getSupportParamsString(preferences, context);
        if (TextUtils.isEmpty(params)) {
            com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getString(R.string.server_exception));
            return;
        }
        DebugLog.log(TAG, "  " + params);
        String encryptedParams = AesUtils.encryptWithDefaultKey(params);
        boolean diffUrl = true;
        if (hasResult) {
            showLoading(true);
        }
        String url = CommonData.switchDeviceUrl;
        boolean nonCompatDevice = GameUtil.isNonCompatDevice(context);
        final boolean isVip = SpAesUtil.getInstance().getBoolean2(preferences, CommonData.USER_STATUS);
        Boolean pay_success = PrefsHelper.get(context, "pay_pre_use_file", "user_pay_success", false);
        boolean b2 = nonCompatDevice && !isVip && pay_success;
        if ((diffByLocal && !isVip) || b2) {
            url = CommonData.diffloginUidUrl;
        } else {
            diffUrl = false;
        }
        DebugLog.log(TAG, "toServer url : " + url);
        final boolean useDiffUrl = diffUrl;
        HttpRequestHelper.getInstance().fetchWithParams(url, encryptedParams, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String data) {
                DebugLog.log(TAG, "success " + data);
                if (TextUtils.isEmpty(data)) {
                    DebugLog.log(TAG, "server return empty");
                    showLoading(false);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    int flag = jsonObject.optInt("flag");
                    int vip = jsonObject.optInt("vip");
                    int svip_flag = jsonObject.optInt("svip");
                    String svip_endtime = jsonObject.optString("svip_endtime");
                    DebugLog.log(TAG, "flag = " + flag + "v_p = " + vip);
                    String endTime = jsonObject.optString("endtime");
                    // A literal "null" end time is read as 0 so parseLong below does not fail.
                    if (TextUtils.equals(endTime, "null")) {
                        endTime = "0";
                    }
                    String current = jsonObject.optString("current");
                    int dbCycle = jsonObject.optInt("is_cycle");
                    int dbHasCycle = jsonObject.optInt("cycled");
                    int cycleStatus = PrefsHelper.get(context, "USERINFO", "cycle_payment_status", 0);
                    int hasCyclePay = PrefsHelper.get(context, "USERINFO", "has_cycle_payment", 0);
                    DebugLog.log(TAG, "onSuccess: cycleStatus=" + cycleStatus + ", " + hasCyclePay);
                    // The server's cycle state wins over the local copy; a change in "cycled" also
                    // redraws the order cards, since their text depends on it.
                    if (dbCycle != cycleStatus) {
                        //周期付费状态不一致
                        PrefsHelper.put(context, "USERINFO", "cycle_payment_status", dbCycle);
                    }
                    if (dbHasCycle != hasCyclePay) {
                        PrefsHelper.put(context, "USERINFO", "has_cycle_payment", dbHasCycle);
                        if (orderAdapter != null) {
                            orderAdapter.notifyDataSetChanged();
                        }
                    }
                    if (!TextUtils.isEmpty(endTime)) {
                        userInfoPrefs.edit().putLong("vip_close_time", Long.parseLong(endTime)).apply();
                    }
                    if (!TextUtils.isEmpty(current)) {
                        userInfoPrefs.edit().putLong("vip_current_time", Long.parseLong(current)).apply();
                    }
                    String vipEndTime = PayActivitiesUtil.formatDate(endTime);
                    String vipEndtitme = context.getString(R.string.validity_time);
                    DebugLog.log(TAG, "onSuccess: lastTime=" + vipEndTime);
                    String hasDueTime;
                    // Diff-login answers update only the expiry view and VIP status, then return;
                    // vip 4 shows the expired text and any value above 1 records a paid session.
                    if (useDiffUrl) {
                        if (vip == 4) {
                            showVipEndTime(vipEndtitme, vipEndTime);
                        } else if (vip > 1) {
                            PrefsHelper.put(context, "pay_pre_use_file", "user_pay_success_time", System.currentTimeMillis());
                            PrefsHelper.put(context, "pay_pre_use_file", "user_pay_success", true);
                            DebugLog.log(TAG, "endtime = " + endTime);
                            if (!TextUtils.isEmpty(endTime)) {
                                if (VipManager.isVipBySubscription(context)) {
                                    vipEndtitme = context.getString(R.string.try_use_endtime_title);
                                }
                                vipTimeView.setVisibility(View.VISIBLE);
                                vipTimeView.setText(vipEndtitme.concat(vipEndTime));
                            }
                            VipManager.saveVipStatus(context, vip);
                            SpAesUtil.getInstance().setSwitchAccount(context, true);
                            // Message 14 sends the user to the main screen to log in with the paid
                            // session.
                            if (diffByLocal) {
                                handler.removeMessages(14);
                                handler.sendEmptyMessage(14);
                            }
                            if (PayInterfaceUtil.payInProgress) {
                                PayPathManager.getInstance().doStatisticForPaySuccessUserStatus(context);
                            }
                        }
                        showLoading(false);
                        return;
                    }
                    // Flag 1 is the normal answer; any other flag only hides the spinner.
                    if (flag == 1) {
                        // On a non-compat device a zero or 4 VIP value does not overwrite the
                        // stored one; elsewhere it is always stored.
                        if (GameUtil.isNonCompatDevice(context)) {
                            if (vip > 0 && vip != 4) {
                                SpAesUtil.getInstance().putInt2(userInfoPrefs, "USER_V001", vip);
                            }
                        } else {
                            SpAesUtil.getInstance().putInt2(userInfoPrefs, "USER_V001", vip);
                        }
                        SpAesUtil.getInstance().putInt2(userInfoPrefs, "USER_V002", svip_flag);
                        DebugLog.log(TAG, "无其他设备登录该账号");
                        // SVIP wins: its end time is shown and used for the expiry check instead
                        // of the VIP one.
                        if (svip_flag == 1) {
                            String hasDueTimeSvip = context.getString(R.string.svip_endtime_prefix);
                            String svipEndTime = PayActivitiesUtil.formatDate(svip_endtime);
                            vipTimeView.setVisibility(View.VISIBLE);
                            vipTimeView.setText(hasDueTimeSvip.concat(svipEndTime));
                            SpAesUtil.getInstance().setSwitchAccount(context, true);
                            checkExpiration(svip_endtime, current);
                        } else if (vip == 4) {
                            showVipEndTime(vipEndtitme, vipEndTime);
                        } else if (vip > 1) {
                            DebugLog.log(TAG, "endtime = " + endTime);
                            if (!TextUtils.isEmpty(endTime)) {
                                if (VipManager.isVipBySubscription(context)) {
                                    vipEndtitme = context.getString(R.string.try_use_endtime_title);
                                }
                                if (svip_flag == 1) {
                                    vipEndtitme = context.getString(R.string.svip_endtime_prefix);
                                    vipEndTime = PayActivitiesUtil.formatDate(svip_endtime);
                                }
                                vipTimeView.setVisibility(View.VISIBLE);
                                vipTimeView.setText(vipEndtitme.concat(vipEndTime));
                            }
                            VipManager.saveVipStatus(context, vip);
                            SpAesUtil.getInstance().setSwitchAccount(context, true);
                            try {
                                checkExpiration(endTime, current);
                                if (PayInterfaceUtil.payInProgress) {
                                    PayPathManager.getInstance().doStatisticForPaySuccessUserStatus(context);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (svip_flag == 4) {
                            hasDueTime = context.getString(R.string.svip_endtime_prefix);
                            vipEndTime = PayActivitiesUtil.formatDate(svip_endtime);
                            showVipEndTime(hasDueTime, vipEndTime);
                        } else {
                            vipTimeView.setText(vipEndtitme.concat("-"));
                        }
                        updateVipBadges();
                        showLoading(false);
                    } else {
                        DebugLog.log(TAG, "先不管");
                        showLoading(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.log(TAG, "json exception");
                    showLoading(false);
                }
                // After a normal answer, diffByLocal with no local account also sends the user to
                // the main screen.
                if (diffByLocal && !isVip) {
                    handler.removeMessages(14);
                    handler.sendEmptyMessage(14);
                }
            }

            // 到期时间与当前时间相差超过3天时清除过期标记
            private void checkExpiration(String endtime, String current) {
                // Clears the expiry flag when the end time and the current time are more than 3
                // units of 86400 apart. Example: end 1000000 and current 700000 give 300000 /
                // 86400 ≈ 3.47, so the flag is cleared; a difference of 200000 (≈ 2.31) leaves it.
                long diffTime = Math.abs(Long.parseLong(endtime) - Long.parseLong(current));
                double result = diffTime * 1.0 / 86400.0;
                boolean diffResult = result > 3.0;
                DebugLog.log(TAG, "diffTime = " + diffTime + ", result = " + result + ", diffResult = " + diffResult);
                if (diffResult) {
                    userInfoPrefs.edit().putInt(SpAesUtil.getInstance().getUserId(context) + "HASEXPIRATION", 0).apply();
                }
            }

            @Override
            public void onFailure(String info) {
                DebugLog.log(TAG, "failed = " + info);
                showLoading(false);
            }
        });
    }

    /**
     * Trial states take priority; otherwise the end time is shown with the expired text, whose
     * last three characters are coloured red.
     */
    private void showVipEndTime(String hasDueTime, String vipEndTime) {
        if (PayUtil.isFreePayAllowed(context)) {
            showTrialEndTime(hasDueTime);
        } else if (FreeTrialStatus.getInstance(context).isNoAdFreeTrialUsable()) {
            //免费试用用户展示
            showNoAdTrialTime();
        } else {
            vipTimeView.setVisibility(View.VISIBLE);
            String vipEndTimeStr = hasDueTime.concat(vipEndTime).concat(" ").concat(context.getString(R.string.has_due_time));
            //已到期
            SpannableString spannableString = new SpannableString(vipEndTimeStr);
            int dueBeginIndex = vipEndTimeStr.length() - 3;
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), dueBeginIndex,
                    vipEndTimeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            vipTimeView.setText(spannableString);
        }
    }

    /**
     * Loads the order data. Cached data less than two minutes old is used at once while a
     * background refresh updates the cache; otherwise the server is queried with a spinner. Each
     * path calls markOrderInfoLoaded.
     */
    private void loadOrderInfo() {
        if (!PhoneInfoUser.isNetworkConnected(context)) {
            com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getString(R.string.umcsdk_network_error));
            markOrderInfoLoaded();
            return;
        }
        final String orderInfoS = PayUtil.getOrderInfo(context);
        Log.d(TAG, "orderInfo = " + orderInfoS);
        // 两分钟内已获取过数据则直接使用缓存
        long currentTimeMillis = System.currentTimeMillis();
        // Example: a fetch 90 s ago with a non-empty cache skips the spinner; one 150 s ago, or an
        // empty or "[]" cache, forces a fetch.
        boolean isOverTime = Math.abs(currentTimeMillis - lastOrderInfoTime) > 2 * 60 * 1000;
        if (isOverTime || TextUtils.isEmpty(orderInfoS)
                || "[]".equalsIgnoreCase(orderInfoS)) {
            showLoading(true);
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    final String result = versionManager.queryVipPrice(1);
                    DebugLog.log(TAG, "result = " + result);
                    // An empty result or this specific marker string counts as a server failure.
                    if (TextUtils.isEmpty(result) || "YWc=".equalsIgnoreCase(result)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(false);
                                markOrderInfoLoaded();
                                com.galtenor.kxqp.util.ToastUtil.showToast(context,
                                        context.getString(R.string.server_exception));
                            }
                        });
                        return;
                    }
                    // Timestamped before decoding, so the two-minute window starts from a
                    // successful fetch.
                    lastOrderInfoTime = System.currentTimeMillis();
                    final String decryptRes = PayUtil.xorDecode(result, CommonData.AESKey, "utf-8");
                    PayUtil.setOrderInfo(decryptRes);

                    DebugLog.log(TAG, "run: decrypt = " + decryptRes);
                    try {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(false);
                                initOrderInfo(decryptRes);
                                markOrderInfoLoaded();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(false);
                                com.galtenor.kxqp.util.ToastUtil.showToast(context,
                                        context.getString(R.string.server_exception));
                            }
                        });
                    }
                }
            });
        } else {
            // Uses the cache at once; the background query refreshes the stored data for the next
            // visit and its result is not used here.
            initOrderInfo(orderInfoS);
            markOrderInfoLoaded();
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    //下载保存
                    versionManager.queryVipPrice(1);
                }
            });
        }
    }

    /**
     * Parses the order data into the VIP and SVIP lists, fills the adapter and wires item clicks.
     * Pay types are built only when the A/B test allows it, and intent tickets are applied only
     * when no ticketId is pending.
     */
    private void initOrderInfo(String data) {
        if (GlobalConfigManager.isAbTestAllowed(context)) {
            initPayTypes(data);
        }
        List<OrderItemNewBean> orderItemNewBeans = PayUtil.parseOrderList(data);
        // A null parse means the data is unusable; the lists stay as they were.
        if (orderItemNewBeans == null) {
            showLoading(false);
            com.galtenor.kxqp.util.ToastUtil.showToast(context,
                    context.getString(R.string.server_exception));
            return;
        }
        payOrderItems = buildOrderItems(orderItemNewBeans);
        List<OrderItemNewBean> svipOrderBeans = PayUtil.parseOrderList(data, "svipList");
        svipOrderItems = buildOrderItems(svipOrderBeans);
        Log.d(TAG, "initOrderInfoData: mSVipOrderItemBeans=" + svipOrderItems);
        orderAdapter.setCyclePaymentEnabled(false);
        orderAdapter.setItems(payOrderItems);
        orderAdapter.setOnItemClickListener(new OrderRecyclerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View v, int pos) {
                List<OrderItemNewBean> orderItemNewBeans = orderAdapter.getItems();
                for (OrderItemNewBean orderItemNewBean : orderItemNewBeans) {
                    orderItemNewBean.setChecked(false);
                }
                Log.d(TAG, "onClick: position=" + pos);
                OrderItemNewBean currentItem = orderItemNewBeans.get(pos);
                currentItem.setChecked(true);
                orderAdapter.notifyDataSetChanged();
                onOrderItemSelected(currentItem);
                updatePaySureBtn();
            }
        });
        OrderItemNewBean checkedOrderItem = getCheckedOrderItem();
        onOrderItemSelected(checkedOrderItem);
        updatePaySureBtn();
        // With a ticketId pending, the ticket is applied later in getTicketToServer, once the
        // ticket list has loaded.
        if (TextUtils.isEmpty(ticketId)) {
            handleTicketIntent(getIntent(), true);
        }
    }

    /**
     * Adapts the screen to the chosen order. Cycle order 107 drops any ticket, shows its rules and
     * allows only pay type id 1, which sets the type to 1000. Other orders re-check the ticket and
     * restore the full pay-type list.
     */
    private void onOrderItemSelected(OrderItemNewBean currentOrderItem) {
        if (currentOrderItem == null) {
            return;
        }
        String currentOrderType = currentOrderItem.getOrderType();
        DebugLog.log(TAG, "orderItemSelected: orderType=" + currentOrderType);
        updateCouponVisibility(currentOrderType);
        boolean isByCyclePay = TextUtils.equals(currentOrderType, "107");
        if (isByCyclePay) {
            //自动扣费订单不使用代金券
            checkedTicketBean = null;
            cyclePayRuleView.setVisibility(View.VISIBLE);
            String tip = currentOrderItem.getOrderSource();
            if (PayUtil.isSupported(context)) {
                SpannableString spannableString = HelpData.getInstance().getCyclePayRulesSpan(context);
                // When the help data has no rules span, the order's source text is shown instead.
                if (TextUtils.isEmpty(spannableString)) {
                    cyclePayRuleView.setText(tip);
                } else {
                    cyclePayRuleView.setText(spannableString);
                    cyclePayRuleView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                cyclePayRuleView.setText(tip);
            }
            if (payTypeAdapter != null) {
                List<PayTypeItem> checkedPayTypeItems = new ArrayList<>();
                for (PayTypeItem payTypeItem : payTypeItems) {
                    payTypeItem.setChecked(false);
                    if (payTypeItem.getPayType() == 1) {
                        payTypeItem.setChecked(true);
                        checkedPayTypeItems.add(payTypeItem);
                    }
                }
                payTypeAdapter.setItems(checkedPayTypeItems);
                checkedPayType = 1000;
            }
        } else {
            selectTicketForOrder(currentOrderItem.getOrderId());
            cyclePayRuleView.setVisibility(View.GONE);
            if (payTypeAdapter != null) {
                payTypeAdapter.setItems(payTypeItems);
            }
        }
    }

    /**
     * The coupon row is hidden for order types 106, 107 and 108, so tickets apply only to the
     * other types.
     */
    private void updateCouponVisibility(String currentOrderType) {
        boolean isByCyclePay = TextUtils.equals(currentOrderType, "107");
        boolean isByUpgradeSVip = TextUtils.equals(currentOrderType, "106");
        boolean isBySVip = TextUtils.equals(currentOrderType, "108");
        boolean isByVIP = isByCyclePay || isByUpgradeSVip || isBySVip;
        couponItemView.setVisibility(isByVIP ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the pay-type grid from the "paySwitch" array. Entries with status 0 are skipped, and
     * ids 2 and 5 or 3 and 4 are skipped when PayHandleUtil's checks fail. Empty or "[]" data
     * gives only id 1. Only id 1 starts checked and sets the type to 1000.
     */
    private void initPayTypes(String data) {
        Log.d(TAG, "initAbTestPayTypeView: orderInfo=" + data);
        if (TextUtils.isEmpty(data) || data.equalsIgnoreCase("[]")) {
            payTypeItems.add(new PayTypeItem(context.getString(R.string.pay_type_alipay_1001),
                    R.drawable.item_alipay, true, null, 1));
            checkedPayType = 1000;
        } else {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(data);
                JSONArray paySwitch = jsonObject.optJSONArray("paySwitch");
                if (paySwitch != null) {
                    for (int i = 0; i < paySwitch.length(); i++) {
                        JSONObject jObject = paySwitch.getJSONObject(i);
                        int isShow = jObject.optInt("status");
                        int id = jObject.optInt("id");
                        if (isShow == 0) {
                            continue;
                        }
                        // 微信不可用
                        if ((id == 2 || id == 5) && !PayHandleUtil.checkWeChatPayStatus(context)) {
                            Log.d(TAG, "initAbTestPayTypeView: ");
                            continue;
                        }
                        if ((id == 3 || id == 4) && !PayHandleUtil.checkJdPayStatus(context)) {
                            Log.d(TAG, "initJdData: checkJdPayStatus is null");
                            continue;
                        }
                        String tip = jObject.optString("tip");
                        if (id == 1) {
                            payTypeItems.add(new PayTypeItem(context.getString(R.string.pay_type_alipay_1001),
                                    R.drawable.item_alipay, true, tip, id));
                            checkedPayType = 1000;
                        } else if (id == 2 || id == 5) {
                            payTypeItems.add(new PayTypeItem(context.getString(R.string.wx),
                                    R.drawable.item_wechat_pay, false, tip, id));
                        } else if (id == 3) {
                            payTypeItems.add(new PayTypeItem(context.getString(R.string.jd),
                                    R.drawable.item_jd_pay, false, tip, id));
                        } else if (id == 4) {
                            payTypeItems.add(new PayTypeItem(context.getString(
                                    R.string.pay_select_jd_baitiao),
                                    R.drawable.item_jd_baitiao, false, tip, id));
                            // Id 4 also stores its "money" value as the floor price in
                            // PaySelectDialogFragment.
                            PaySelectDialogFragment.floorPrice = jObject.optDouble("money");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        payTypeRecycler.setLayoutManager(new GridLayoutManager(context, 2));
        payTypeAdapter = new BaseRecyclerAdapter<PayTypeItem>(context, R.layout.layout_vip_order_pay_type, payTypeItems) {
            @Override
            public void convert(CommonViewHolder holder, final PayTypeItem item) {
                ImageView payType = (ImageView) holder.findView(R.id.pay_type_icon);
                TextView payTypeText = (TextView) holder.findView(R.id.pay_type_text);
                TextView payItemTip = (TextView) holder.findView(R.id.pay_item_tips);
                CheckBox checkBox = (CheckBox) holder.findView(R.id.check_pay_type_box);
                checkBox.setClickable(false);
                checkBox.setChecked(item.isChecked());
                payType.setImageResource(item.getIconRes());
                payTypeText.setText(item.getTitle());
                String tip = item.getTip();
                if (TextUtils.isEmpty(tip)) {
                    payItemTip.setVisibility(View.GONE);
                } else {
                    payItemTip.setText(tip);
                    payItemTip.setVisibility(View.VISIBLE);
                }
                ((RecyclerView.ViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        for (PayTypeItem payTypeItem : payTypeItems) {
                            payTypeItem.setChecked(false);
                        }
                        item.setChecked(true);
                        notifyDataSetChanged();
                        int id = item.getPayType();
                        if (id == 1) {
                            checkedPayType = 1000;
                        } else if (id == 2) {
                            checkedPayType = 1001;
                        } else if (id == 3) {
                            checkedPayType = 1003;
                        } else if (id == 4) {
                            checkedPayType = 1004;
                        } else if (id == 5) {
                            checkedPayType = 1005;
                        }
                        Log.d(TAG, "onClick: id = " + id + ", checkPayType = " + checkedPayType);
                    }
                });
            }
        };
        payTypeRecycler.setAdapter(payTypeAdapter);
    }

    /**
     * Copies the shown orders into new beans with tidied prices. Type 103 becomes noAdOrderItem
     * instead of a list entry. Type 107 is dropped when cycle status is 2. Only types 102, 106,
     * 107 and 108 are kept. Returns an empty list for null input.
     */
    private ArrayList<OrderItemNewBean> buildOrderItems(List<OrderItemNewBean> orderItemNewBeans) {
        ArrayList<OrderItemNewBean> newOrderItems = new ArrayList<>();
        if (orderItemNewBeans == null) {
            return newOrderItems;
        }
        int selectOrderItem = 0;
        for (int i = 0; i < orderItemNewBeans.size(); i++) {
            OrderItemNewBean orderItemNewBean = new OrderItemNewBean();
            OrderItemNewBean originalOrderNewBean = orderItemNewBeans.get(i);
            String orderType = originalOrderNewBean.getOrderType();
            String currentPrice = originalOrderNewBean.getOrderCurrentPrice();
            if (TextUtils.equals(orderType, "103")) {
                if (noAdPriceView != null) {
                    String noAdTip = String.format(context.getString(R.string.new_no_ad_order_describe), Float.valueOf(currentPrice));
                    noAdPriceView.setText(noAdTip);
                }
                updateNoAdItemVisibility();
                noAdOrderItem = originalOrderNewBean;
                DebugLog.log(TAG, "initOrderInfoData: mNoAdOrderBean=" + noAdOrderItem);
                // A no-ad order at raw index 0 moves the default selection to raw index 1.
                if (i == 0) {
                    selectOrderItem++;
                }
            } else {
                boolean isCyclePayOrderType = PrefsHelper.get(context, "USERINFO", "cycle_payment_status", 0) == 2 && TextUtils.equals(orderType, "107");
                if (isCyclePayOrderType) {
                    continue;
                }
                if (originalOrderNewBean == null) {
                    continue;
                }
                boolean isShownType = TextUtils.equals(orderType, "102") || TextUtils.equals(orderType, "107")
                        || TextUtils.equals(orderType, "106") || TextUtils.equals(orderType, "108");
                if (isShownType) {
                    // "#.##" drops trailing zeros, e.g. "30.00" becomes "30" and "19.90" becomes
                    // "19.9".
                    NumberFormat format = new DecimalFormat("#.##");
                    currentPrice = format.format(Float.parseFloat(currentPrice));
                    String oldPrice = format.format(Float.parseFloat(originalOrderNewBean.getOrderOldPrice()));
                    // Checked state uses the raw input index, so only the item that sat at index
                    // selectOrderItem in the input starts checked.
                    if (i == selectOrderItem) {
                        orderItemNewBean.setChecked(true);
                    } else {
                        orderItemNewBean.setChecked(false);
                    }
                    orderItemNewBean.setOrderUnit(originalOrderNewBean.getOrderUnit());
                    orderItemNewBean.setOrderType(orderType);
                    orderItemNewBean.setOrderTitle(originalOrderNewBean.getOrderTitle());
                    orderItemNewBean.setOrderTime(originalOrderNewBean.getOrderTime());
                    orderItemNewBean.setOrderCurrentPrice(currentPrice);
                    orderItemNewBean.setOrderOldPrice(oldPrice);
                    orderItemNewBean.setOrderContent(originalOrderNewBean.getOrderContent());
                    orderItemNewBean.setOrderId(originalOrderNewBean.getOrderId());
                    orderItemNewBean.setOrderName(originalOrderNewBean.getOrderName());
                    orderItemNewBean.setOrderSubTitle(originalOrderNewBean.getOrderSubTitle());
                    orderItemNewBean.setOrderDsc(originalOrderNewBean.getOrderDsc());
                    orderItemNewBean.setTColor(originalOrderNewBean.getTColor());
                    orderItemNewBean.setBColor(originalOrderNewBean.getBColor());
                    orderItemNewBean.setOrderSource(originalOrderNewBean.getOrderSource());
                    orderItemNewBean.setOrderRemark(originalOrderNewBean.getOrderRemark());
                    DebugLog.log(TAG, "getOrderItemNewBeans: " + orderItemNewBean);
                    newOrderItems.add(orderItemNewBean);
                }
            }
        }
        return newOrderItems;
    }

    /**
     * 更新支付按钮对应的文字,DarkMode需要考虑动画效果
     */
    private void updatePaySureBtn() {
        // Rebuilds the price text on the pay button. In the dark style the SVIP tab for a
        // logged-in non-SVIP user hands off to checkUpgradePrice; an SVIP user otherwise sees the
        // already-SVIP text. Everyone else sees the amount from getPayMoneyInfo, or the pay-now
        // text when no amount can be formatted.
        payActionText1View.setText(null);
        payActionText2View.setText(null);
        boolean isSVip2 = VipManager.isUserSvip(context);
        if (GlobalConfigManager.isDarkStyle(context)) {
            if (isSvip) {
                updatePayButtonBackground(R.drawable.bg_pay_order_btn_dark);
            } else {
                updatePayButtonBackground(R.drawable.bg_pay_order_btn_optimized);
            }
            calculateDifferenceView.setVisibility(View.GONE);
            // Stops any running placeholder animation before the new text is chosen.
            handler.removeMessages(16);
            upgradeAnimIndex = 0;
            boolean subscriptVip = SpAesUtil.getInstance().isUserStatus(context);
            Log.d(TAG, "updatePaySureBtn: isSVip=" + isSvip + "," + subscriptVip + ", " + isSVip2);
            if (!isSvip || !subscriptVip) {
                if (isSVip2) {
                    payActionTextView.setText(R.string.already_svip);
                    return;
                }
            } else {
                if (!isSVip2) {
                    checkUpgradePrice();
                    return;
                }
            }
        } else {
            if (isSVip2 && !isSvip) {
                payActionTextView.setText(R.string.already_svip);
                return;
            }
        }
        String currentPrice = null;
        OrderItemNewBean checkedOrderItem = getCheckedOrderItem();
        if (checkedOrderItem != null) {
            currentPrice = checkedOrderItem.getOrderCurrentPrice();
        }
        if (currentPrice == null) {
            return;
        }
        // The ticket or random-coupon price replaces the list price when one applies.
        Map<String, String> infoMap = getPayMoneyInfo();
        if (infoMap != null) {
            currentPrice = infoMap.get("needPayMoney");
            DebugLog.log(TAG, "parseResponseBean: orderCurrentPrice =" + currentPrice);
        }
        String payActionStr = null;
        try {
            String orderType = checkedOrderItem.getOrderType();
            boolean isCyclePayOrderType = TextUtils.equals(orderType, "107");
            if (isCyclePayOrderType) {
                int hasCyclePay = PrefsHelper.get(context, "USERINFO", "has_cycle_payment", 0);
                DebugLog.log(TAG, "getOrderItemNewBeans: hasCyclePay=" + hasCyclePay);
                String orderRemark = checkedOrderItem.getOrderRemark();
                // For the cycle order, a user who has paid by cycle before sees the order's remark
                // as the price instead of the amount.
                if (hasCyclePay != 0 && !TextUtils.isEmpty(orderRemark)) {
                    currentPrice = orderRemark;
                }
            }
            if (currentPrice != null) {
                payActionStr = String.format(context.getString(R.string.new_pay_action_str), Float.parseFloat(currentPrice));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(payActionStr)) {
            payActionStr = context.getString(R.string.pay_now);
        }
        if (GlobalConfigManager.isBottomButtonStyle(context)) {
            if (payActionTextView != null) {
                payActionTextView.setText(payActionStr);
            }
        } else {
            if (payButton != null) {
                payButton.setText(payActionStr);
            }
        }
    }

    /**
     * Re-checks the last ticket response against the checked order and updates the coupon text.
     */
    private void applyTicketResponse(TicketResponseBean ticketResponseBean) {
        applyTicketResponseForRequest(ticketResponseBean, -1);
    }

    /**
     * Marks each ticket usable or not for the checked order and picks the first usable one as
     * checkedTicketBean. A negative request code also updates the coupon text, while 1000 only
     * refreshes the flags for the ticket page. Type 4 tickets and tickets with no order ids are
     * never usable.
     */
    private void applyTicketResponseForRequest(TicketResponseBean ticketResponseBean, int clickRequestCode) {
        DebugLog.log(TAG, "parseResponseBean = " + ticketResponseBean);
        if (ticketResponseBean == null) {
            return;
        }
        List<ActivityTicketBean> tickets = ticketResponseBean.getTickets();
        // Each ticket is a Parcel copy, so the canUse changes below do not alter responseBean's
        // list.
        ticketBeans = new ArrayList<>();
        try {
            for (int i = 0; i < tickets.size(); i++) {
                ticketBeans.add((ActivityTicketBean) cloneParcelable(tickets.get(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        DebugLog.log(TAG, "add all = " + ticketBeans.size());
        OrderItemNewBean currentOrderItem = getCheckedOrderItem();
        boolean hasUsableTicket = false;
        if (currentOrderItem != null) {
            for (int i = 0; i < ticketBeans.size(); i++) {
                ActivityTicketBean ticketBean = ticketBeans.get(i);
                if (ticketBean.getTicketType() == 4) {
                    ticketBean.setCanUse(false);
                    continue;
                }
                List<String> orderIdList = ticketBean.getOrderIdList();
                if (orderIdList == null || ticketBean.getOrderIdList().size() == 0) {
                    ticketBean.setCanUse(false);
                    continue;
                }
                boolean flag = orderIdList.contains(currentOrderItem.getOrderId());
                if (!flag) {
                    ticketBean.setCanUse(false);
                } else {
                    //满减，对价格判断
                    if (ticketBean.getTicketType() == 3) {
                        String currentPrice = currentOrderItem.getOrderCurrentPrice();
                        if (!TextUtils.isEmpty(currentPrice)) {
                            // A full-reduce ticket needs the order price to reach its threshold;
                            // e.g. price 30 with a full price of 50 is not usable.
                            boolean leftFlag = Float.parseFloat(currentPrice)
                                    < ticketBean.getFullPrice();
                            if (leftFlag) {
                                ticketBean.setCanUse(false);
                                hasUsableTicket = false;
                                continue;
                            }
                        }
                    }
                    hasUsableTicket = true;
                }
            }
            for (int i = 0; i < ticketBeans.size(); i++) {
                ActivityTicketBean ticketBean = ticketBeans.get(i);
                if (ticketBean.isCanUse()) {
                    DebugLog.log(TAG, "..... " + ticketBean.toString());
                    checkedTicketBean = ticketBean;
                    hasUsableTicket = true;
                    break;
                }
            }
        }
        DebugLog.log(TAG, "clickRequestCode = " + clickRequestCode);
        if (clickRequestCode < 0) {
            DebugLog.log(TAG, "hasUsableTicket = " + hasUsableTicket);
            if (hasUsableTicket) {
                checkTicketUsable(false);
            } else {
                if (couponContentView != null) {
                    couponContentView.setText(R.string.nothing);
                }
            }
        }
    }

    /**
     * Writes the object into a Parcel and reads it back, giving a separate instance built through
     * its CREATOR. The Parcel is recycled even if reading throws.
     */
    public static <T> T cloneParcelable(Parcelable obj) {
        Parcel p = null;
        try {
            p = Parcel.obtain();
            p.writeParcelable(obj, 0);
            p.setDataPosition(0);
            return p.readParcelable(obj.getClass().getClassLoader());
        } finally {
            if (p != null) {
                p.recycle();
            }
        }
    }

    /**
     * Checks the order matching the first ticket order id that the current list contains. If none
     * match, the ticket is dropped with a toast. Then the coupon text is updated.
     */
    private void applyCheckedTicket() {
        boolean couponsValid = false;
        if (checkedTicketBean != null) {
            List<String> couponOrders = checkedTicketBean.getOrderIdList();
            if (couponOrders.size() > 0) {
                for (int i = 0; i < couponOrders.size(); i++) {
                    String s = couponOrders.get(i);
                    if (!TextUtils.isEmpty(s) &&
                            getOrderItemIds().contains(s)) {
                        List<OrderItemNewBean> orderItemNewBeans = orderAdapter.getItems();
                        for (OrderItemNewBean orderItemNewBean : orderItemNewBeans) {
                            orderItemNewBean.setChecked(false);
                            if (TextUtils.equals(s, orderItemNewBean.getOrderId())) {
                                orderItemNewBean.setChecked(true);
                            }
                        }
                        orderAdapter.notifyDataSetChanged();
                        couponsValid = true;
                        break;
                    }
                }
            }
        }
        if (!couponsValid) {
            checkedTicketBean = null;
            if (couponContentView != null) {
                couponContentView.setText(R.string.nothing);
            }
            String toast = context.getString(R.string.can_not_use_free_multi);
            com.galtenor.kxqp.util.ToastUtil.showToast(context, toast);
        }
        checkTicketUsable(true);
    }

    /**
     * Refreshes the button and writes the coupon text for the checked ticket's type. Returns false
     * when there is no order or ticket, for type 4, or when a full-reduce threshold is above the
     * order price, in which case the ticket is also cleared.
     */
    private boolean checkTicketUsable(boolean showToastForExceedPrice) {
        OrderItemNewBean currentOrderBean = getCheckedOrderItem();
        if (currentOrderBean == null || checkedTicketBean == null) {
            return false;
        }
        updatePaySureBtn();
        switch (checkedTicketBean.getTicketType()) {
            case 1:
                int ticketDiscount = checkedTicketBean.getTicketDiscount();
                String couponContent = "使用" + ticketDiscount + "折优惠券";
                DebugLog.log(TAG, "ticketDiscount = " + ticketDiscount);
                if (couponContentView != null) {
                    couponContentView.setVisibility(View.VISIBLE);
                    couponContentView.setText(couponContent);
                }
                break;
            case 2:
                float fixPrice = checkedTicketBean.getFixedPrice();
                String fixedContent = "使用￥" + fixPrice + "定额优惠券";
                DebugLog.log(TAG, "fixdPrice = " + fixPrice);
                if (couponContentView != null) {
                    couponContentView.setVisibility(View.VISIBLE);
                    couponContentView.setText(fixedContent);
                }
                break;
            case 3:
                float fullPrice = checkedTicketBean.getFullPrice();
                float reducePrice = checkedTicketBean.getReducePrice();
                String currentPriceStr = currentOrderBean.getOrderCurrentPrice();
                DebugLog.log(TAG, "fullPrice = " + fullPrice + ", reducePrice = " + reducePrice +
                        ", currentPrice = " + currentPriceStr);
                if (fullPrice > 0 && fullPrice > Float.parseFloat(currentPriceStr)) {
                    checkedTicketBean = null;
                    if (showToastForExceedPrice) {
                        com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getString(R.string.can_not_use_free_multi));
                    }
                    return false;
                }
                // The thresholds are shown as whole numbers, e.g. 50.0 and 5.5 print as 50 and 5.
                String fullReduce = "使用满" + (int) fullPrice + "减" + (int) reducePrice + "优惠券";
                if (couponContentView != null) {
                    couponContentView.setVisibility(View.VISIBLE);
                    couponContentView.setText(fullReduce);
                }
                break;
            case 4:
                return false;
            default:
                break;
        }
        return true;
    }

    private List<String> getOrderItemIds() {
        List<String> orderIds = new ArrayList<>();
        if (orderAdapter != null) {
            List<OrderItemNewBean> orderItemNewBeans = orderAdapter.getItems();
            for (OrderItemNewBean orderItemNewBean : orderItemNewBeans) {
                orderIds.add(orderItemNewBean.getOrderId());
            }
        }
        return orderIds;
    }

    /**
     * True when any order in the list, not only the checked one, is in the ticket's order ids and
     * is not the cycle type 107.
     */
    private boolean isTicketUsable() {
        if (checkedTicketBean == null) {
            return false;
        }
        boolean result = false;
        List<String> orderIds = checkedTicketBean.getOrderIdList();
        if (orderAdapter != null) {
            List<OrderItemNewBean> orderItemNewBeans = orderAdapter.getItems();
            for (OrderItemNewBean orderItemNewBean : orderItemNewBeans) {
                boolean flag = orderIds.contains(orderItemNewBean.getOrderId());
                boolean flag2 = TextUtils.equals(orderItemNewBean.getOrderType(), "107");
                if (flag && !flag2) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds a loaded ticket by id and clears the stored ticketId, so an intent ticket is applied
     * only once; returns null for an empty id or before tickets load.
     */
    private ActivityTicketBean getTicketFromId(String ticketId) {
        DebugLog.log(TAG, "getTicketFromId: ticketId = " + ticketId);
        if (TextUtils.isEmpty(ticketId)) {
            return null;
        }
        ActivityTicketBean ticketBean = null;
        if (ticketBeans != null) {
            for (ActivityTicketBean activityTicketBean : ticketBeans) {
                DebugLog.log(TAG, "getTicketFromId id = " + activityTicketBean.getTicketId());
                boolean flag = ticketId.equals(activityTicketBean.getTicketId());
                if (flag) {
                    ticketBean = activityTicketBean;
                    break;
                }
            }
        }
        this.ticketId = null;
        return ticketBean;
    }

    /**
     * Loads all of the account's tickets, keeps only those flagged usable and re-applies them to
     * the checked order. Calls less than a second apart are dropped, and nothing happens offline.
     */
    private void getTicketToServer() {
        DebugLog.log(TAG, "getTicketToServer: ");
        if (Math.abs(System.currentTimeMillis() - lastTicketFetchTime) < 1000L) {
            //1s内调用此方法多次多余
            return;
        }
        lastTicketFetchTime = System.currentTimeMillis();
        if (!PhoneInfoUser.isNetworkConnected(context)) {
            return;
        }
        //拉取用户所有代金券信息
        SharedPreferences sps = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        String params = UserUtil.getInstance().getSupportParamsString(sps, context);
        showLoading(true);
        String encryptedParams = AesUtils.encryptWithDefaultKey(params);
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.MY_TICKET_URL, encryptedParams,
                new HttpRequestHelper.ResultCallback() {
                    @Override
                    public void onSuccess(String data) {
                        showLoading(false);
                        if (!TextUtils.isEmpty(data)) {
                            try {
                                data = PayUtil.xorDecode(data, CommonData.AESKey, "utf-8");
                                DebugLog.log(TAG, "content = " + data);
                                responseBean = MyTicketActivity.parseTicketResponse(data);
                                DebugLog.log(TAG, "mResponseBean = " + responseBean);
                                if (responseBean != null) {
                                    List<ActivityTicketBean> ticketBeansTemp = new ArrayList<>();
                                    List<ActivityTicketBean> tickets = responseBean.getTickets();
                                    DebugLog.log(TAG, "tickets = " + tickets);
                                    if (tickets != null && tickets.size() != 0) {
                                        for (int i = 0; i < tickets.size(); i++) {
                                            if (tickets.get(i).isCanUse()) {
                                                ticketBeansTemp.add(tickets.get(i));
                                            }
                                        }
                                    }
                                    DebugLog.log(TAG, "ticketsTemp size = " + ticketBeansTemp.size());
                                    if (ticketBeansTemp.size() == 0) {
                                        responseBean.setTickets(new ArrayList<ActivityTicketBean>());
                                    } else {
                                        responseBean.setTickets(ticketBeansTemp);
                                    }
                                }
                                DebugLog.log(TAG, "onSuccess: from = " + fromPage + ", checkedTicketBean = " +
                                        checkedTicketBean);
                                // Returns early only when fromPage is "MyTicketActivity" and a
                                // ticket is already checked, so a choice made on the ticket page
                                // is not overwritten.
                                if (TextUtils.equals("MyTicketActivity", fromPage) &&
                                        (!TextUtils.equals("MyTicketActivity", fromPage) ||
                                                checkedTicketBean != null)) {
                                    return;
                                }
                                applyTicketResponse(responseBean);
                                // A pending intent ticketId replaces any auto-picked ticket once
                                // the list has arrived.
                                if (!TextUtils.isEmpty(ticketId)) {
                                    checkedTicketBean = null;
                                    DebugLog.log(TAG, "checkedTicketBean = " + checkedTicketBean);
                                    ActivityTicketBean tempTicket = getTicketFromId(ticketId);
                                    if (tempTicket != null) {
                                        checkedTicketBean = tempTicket;
                                    }
                                    applyCheckedTicket();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                DebugLog.log(TAG, "exception = " + e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(String info) {
                        showLoading(false);
                        DebugLog.log(TAG, "onfalied = " + info);
                    }
                });
    }

    /**
     * 根据ticketBean的信息设置选择的Bean， 以及设置界面状态
     */
    private void selectTicketForOrder(String orderId) {
        // Re-checks the applied ticket when the order changes; if it does not fit the new order,
        // the best ticket is picked again from the last response.
        if (checkedTicketBean == null) {
            if (couponContentView != null) {
                couponContentView.setText(R.string.nothing);
            }
            applyTicketResponse(responseBean);
            return;
        }
        List<String> orderIds = checkedTicketBean.getOrderIdList();
        boolean contains = orderIds.contains(orderId);
        DebugLog.log(TAG, "contains = " + contains);
        if (!contains) {
            checkedTicketBean = null;
            applyTicketResponse(responseBean);
        } else {
            boolean result = checkTicketUsable(false);
            if (!result) {
                checkedTicketBean = null;
                applyTicketResponse(responseBean);
            }
        }
    }

    /**
     * Works out the price to charge and resets the coupon flags as a side effect. A usable ticket
     * takes priority, then an unexpired random coupon for non-103 orders, then the list price.
     * Returns null only when no order is checked.
     */
    private Map<String, String> getPayMoneyInfo() {
        useRandomCoupon = false;
        ticketCouponApplied = false;
        OrderItemNewBean currentOrderItem = getCheckedOrderItem();
        if (currentOrderItem == null) {
            return null;
        }
        Map<String, String> infoMap = new HashMap<>();
        String orderCurrentPrice = currentOrderItem.getOrderCurrentPrice();
        DebugLog.log(TAG, "orderCurrentPrice = " + orderCurrentPrice);
        boolean ticketUsable = isTicketUsable();
        if (checkedTicketBean != null && ticketUsable) {
            float originAmount = Float.parseFloat(orderCurrentPrice);
            float favourableAmount = 0f;
            switch (checkedTicketBean.getTicketType()) {
                case 1:
                    int discount = checkedTicketBean.getTicketDiscount();
                    // For type 1 the computed amount is what gets charged, e.g. discount 8 on 30
                    // gives 24.0 as needPayMoney and 6.0 as favourableMoney.
                    favourableAmount = (float) (discount * 0.1 * originAmount);
                    break;
                case 2:
                    // For type 2 the ticket's fixed price becomes needPayMoney.
                    favourableAmount = checkedTicketBean.getFixedPrice();
                    break;
                case 3:
                    float fullPrice = checkedTicketBean.getFullPrice();
                    float reducePrice = checkedTicketBean.getReducePrice();
                    // For type 3 a price that reaches the threshold is reduced, e.g. 30 with full
                    // 25 and reduce 5 gives 25.0; a price below it is charged in full.
                    if (originAmount >= fullPrice) {
                        favourableAmount = originAmount - reducePrice;
                    } else {
                        favourableAmount = originAmount;
                    }
                    break;
                default:
                    break;
            }
            float afterDiscountAmount = originAmount - favourableAmount;
            String needPayMoney = "";
            String favourableMoney = "";

            // A zero amount leaves the string empty, which updatePaySureBtn then fails to parse,
            // so it shows the pay-now text.
            if (favourableAmount != 0) {
                needPayMoney = String.format(Locale.ENGLISH, "%.1f", favourableAmount);
            }
            if (afterDiscountAmount != 0) {
                favourableMoney = String.format(Locale.ENGLISH, "%.1f", afterDiscountAmount);
            }
            infoMap.put("needPayMoney", needPayMoney);
            infoMap.put("favourableMoney", favourableMoney);
            infoMap.put("originMoney", orderCurrentPrice);

            // Only tickets of type other than 4 with an id accepted by
            // ActivityTicketBean.isValidTicketId count as used for the post-purchase statistic.
            if (checkedTicketBean.getTicketType() != 4 && ActivityTicketBean.isValidTicketId(checkedTicketBean.getTicketId())) {
                //使用一元抢购代金券
                ticketCouponApplied = true;
                usedTicketBean = checkedTicketBean;
            }
            return infoMap;
        }
        int couponswitch = PrefsHelper.get(context, "random_coupon", "random_coupon_switch", 0);
        Log.d(TAG, "getPayMoneyInfo: couponswitch=" + couponswitch);
        if (!TextUtils.equals("103", currentOrderItem.getOrderType())) {
            if (couponswitch == 1) {
                int couponId = PrefsHelper.get(context, "random_coupon", "coupon_id", 0);
                float couponDiscount = PrefsHelper.getFloat(context, "random_coupon", "coupon_discount", -1f);
                Log.d(TAG, "getPayMoneyInfo: =" + couponId + ", " + couponDiscount);
                // An id of 0 or a discount of -1 means no coupon is stored.
                if (couponId != 0 && couponDiscount != -1) {
                    long serverTime = PrefsHelper.get(context, "random_coupon", "coupon_end_time", 0L);
                    long currentTime = System.currentTimeMillis() / 1000;
                    // The coupon end time is in seconds; it must be in the future and on the same
                    // day as now. Otherwise the coupon is dropped through scrapRandomCoupon.
                    if (serverTime > currentTime && PayUtil.isSameDay(serverTime * 1000,
                            System.currentTimeMillis())) {
                        float originAmount = Float.parseFloat(orderCurrentPrice);
                        // e.g. discount 9.5 on 30 gives 28.50 as needPayMoney and 1.50 as
                        // favourableMoney, each with two decimals.
                        float favourableAmount = (float) (couponDiscount * 0.1 * originAmount);
                        float afterDiscountAmount = originAmount - favourableAmount;
                        String needPayMoney = "";
                        String favourableMoney = "";
                        if (favourableAmount != 0) {
                            needPayMoney = String.format(Locale.ENGLISH, "%.2f", favourableAmount);
                        }
                        if (afterDiscountAmount != 0) {
                            favourableMoney = String.format(Locale.ENGLISH, "%.2f", afterDiscountAmount);
                        }
                        infoMap.put("needPayMoney", needPayMoney);
                        infoMap.put("favourableMoney", favourableMoney);
                        infoMap.put("originMoney", orderCurrentPrice);
                        infoMap.put("discount", "" + couponDiscount);
                        infoMap.put("random_coupon", "1");
                        return infoMap;
                    }
                    PayUtil.scrapRandomCoupon(context);
                }
            }
        }
        if (currentOrderItem != null) {
            try {
                DebugLog.log(TAG, "orderCurrentPrice = " + orderCurrentPrice);
                orderCurrentPrice = String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(orderCurrentPrice));
                infoMap.put("needPayMoney", orderCurrentPrice);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return infoMap;
    }

    /**
     * Builds the order flag sent with the payment: the order id followed by the ticket id when a
     * ticket is applied, or by the random coupon id when one is in use (e.g. "12" and coupon 7
     * give "127"). Returns null with a toast when no order id exists.
     */
    private String getPayFlag() {
        DebugLog.log(TAG, "getPayFlag");
        String pay_flag;
        OrderItemNewBean currentOrderItem = getCheckedOrderItem();
        String orderId = null;
        if (currentOrderItem != null) {
            orderId = currentOrderItem.getOrderId();
        }
        DebugLog.log(TAG, "orderId = " + orderId + ",useRandomCoupon=" + useRandomCoupon);
        if (TextUtils.isEmpty(orderId)) {
            com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getString(R.string.pay_over_exception2));
            return null;
        }
        if (checkedTicketBean != null) {
            String ticketId = checkedTicketBean.getTicketId();
            DebugLog.log(TAG, "length = " + ticketId.length());
            DebugLog.log(TAG, "ticketId = " + ticketId);
            pay_flag = orderId + ticketId;
        } else {
            pay_flag = orderId;
            if (useRandomCoupon) {
                int idInt = PrefsHelper.get(context, "random_coupon", "coupon_id", 0);
                if (idInt > 0) {
                    pay_flag = pay_flag + idInt;
                }
            }
        }
        DebugLog.log(TAG, "flag = " + pay_flag);
        return pay_flag;
    }

    /**
     * pay_flag is accepted for the handler path but not used; startPay builds the flag itself.
     */
    private void goPay(String pay_flag) {
        startPay(pay_flag, false);
    }

    /**
     * Starts a payment. Dialog mode buys noAdOrderItem and sets payInProgress. Otherwise the
     * checked order is priced, flagged and either dispatched straight to checkedPayType (A/B test)
     * or shown in the pay dialog. Each call replaces PayInterfaceUtil's state listener.
     */
    private void startPay(String pay_flag, boolean fromDialog) {
        PayInterfaceUtil payInterfaceUtil = PayInterfaceUtil.getInstance();
        if (fromDialog) {
            if (noAdOrderItem == null) {
                return;
            }
            PayPathManager.getInstance().doStatisticForClickSurePay(context, 2);
            payInProgress = true;
            payInterfaceUtil.showPayDialog(this, noAdOrderItem, handler);
            String orderId = noAdOrderItem.getOrderId();
            try {
                StatisticsManager2.getInstance().builder().setDescription("支付弹窗展示").setPriKey1(88000).setPriKey2(6)
                        .setPriKey3(Integer.valueOf(orderId)).setIntKey0().build(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            OrderItemNewBean checkedOrderItem = getCheckedOrderItem();
            Map<String, String> infoMap = getPayMoneyInfo();
            if (checkedOrderItem == null || infoMap == null) {
                return;
            }
            String random_coupon = infoMap.get("random_coupon");
            DebugLog.log(TAG, "goPay: random_coupon =" + random_coupon);
            // The random-coupon flag must be set before getPayFlag, which appends the coupon id
            // only when it is set.
            if (TextUtils.equals(random_coupon, "1")) {
                useRandomCoupon = true;
            }
            String flag = getPayFlag();
            if (flag == null) {
                flag = checkedOrderItem.getOrderId();
            }
            infoMap.put("pay_flag", flag);
            if (GlobalConfigManager.isAbTestAllowed(context)) {
                String needPayMoney = infoMap.get("needPayMoney");
                String currentMoney = infoMap.get("originMoney");
                Float orderUpgradePrice = upgradePrices.get(checkedOrderItem.getOrderId());
                Log.d(TAG, "goPay: upgradeOrderPrice=" + orderUpgradePrice);
                // On the dark SVIP tab a non-SVIP user pays the upgrade price: no answer yet shows
                // the calculating toast, -1 stops silently, and any other value replaces both
                // amounts.
                if (GlobalConfigManager.isDarkStyle(context) && isSvip) {
                    boolean isUserSvip = VipManager.isUserSvip(context);
                    if (!isUserSvip) {
                        if (orderUpgradePrice == null || orderUpgradePrice == 0f) {
                            com.galtenor.kxqp.util.ToastUtil.showToastRes(context, R.string.calculating);
                            return;
                        } else if (orderUpgradePrice == -1) {
                            //不能购买
                            return;
                        } else {
                            currentMoney = String.valueOf(orderUpgradePrice);
                            needPayMoney = currentMoney;
                        }
                    }
                    StatisticsManager2.getInstance().builder().setDescription("svip支付按钮点击").setPriKey1(123000)
                            .setPriKey2(2).setIntKey0().build(context);
                }
                PayBean payBean = new PayBean(flag, needPayMoney, currentMoney,
                        checkedOrderItem.getOrderContent());
                payBean.setOrderType(checkedOrderItem.getOrderType());
                Log.d(TAG, "goPay: mCheckedPayType = " + checkedPayType + ", " + payBean);
                payInterfaceUtil.dispatchPay(this, checkedPayType, payBean, handler);
            } else {
                payInterfaceUtil.showPayDialog(this, checkedOrderItem, handler, "", infoMap);
            }
        }
        payInterfaceUtil.setStateListener(new PayInterfaceUtil.PayStateListener() {
            @Override
            public void onPayResult(int from) {
                // Results 0 and 1 from the pay flow clear the in-progress and random-coupon flags.
                if (from == 0 || from == 1) {
                    payInProgress = false;
                    useRandomCoupon = false;
                }
            }

            @Override
            public void onPayData(Map<String, Object> objectMap) {
                DebugLog.log(TAG, "payFinish: " + objectMap);
                // The same type-to-message routing as in onPayButtonClick: 1 to message 1, 2 and 5
                // to message 10, 3 to message 15; type 4 is handled here directly.
                int type = (Integer) objectMap.get("type");
                Object result = objectMap.get("result");
                Object obj = objectMap.get("object");
                if (type == 1) {
                    Message message = handler.obtainMessage(1);
                    message.obj = obj;
                    handler.sendMessage(message);
                } else if (type == 2 || type == 5) {
                    Message message = handler.obtainMessage(10);
                    message.arg1 = (Integer) result;
                    handler.sendMessage(message);
                } else if (type == 4) {
                    String oppoResult = (String) objectMap.get("oppo_result");
                    if (TextUtils.equals("success", oppoResult)) {
                        DebugLog.log(TAG, "onSuccess: ");
                        onOppoPaySuccess();
                    }
                    if (payInProgress) {
                        payInProgress = false;
                    }
                } else if (type == 3) {
                    Message message = handler.obtainMessage(15);
                    message.obj = result;
                    handler.sendMessage(message);
                }
                DebugLog.log(TAG, "payFinish: type = " + type + ", result = " + result);
            }

            @Override
            public void onPayStarted() {
            }
        });
    }

    /**
     * Success path for type 4 payments; unlike the handler paths it calls resetAfterPay before
     * onPaySuccess.
     */
    private void onOppoPaySuccess() {
        StatisticsManager2.getInstance().builder().setDescription("Oppo支付成功").setPriKey1(71000).setPriKey2(2)
                .setIntKey1().buildImmediate(context);
        PayPathManager.getInstance().doStatisticOperationDefault(context);
        resetAfterPay();
        onPaySuccess();
        showLoading(false);
        com.galtenor.kxqp.util.ToastUtil.showToast(context, context.getString(R.string.pay_over_success));
        final boolean b = GameUtil.isNonCompatDevice(context);
        DebugLog.log(TAG, "onSuccess: b = " + b);
        if (b) {
            pullVipStatusFromServer();
        }
    }

    /**
     * Shows or hides the shared progress dialog from ProgressDialogHelper, set up in onCreate.
     */
    private void showLoading(boolean show) {
        if (show) {
            loadingDialogHelper.showProgressDialog("loading");
        } else {
            loadingDialogHelper.dismissProgressDialog();
        }
    }

    @Override
    public void finish() {
        // When opened from VipRightsOnAppActivity, the app's other tasks are brought forward
        // before this screen closes.
        if (fromVipRightsOnApp) {
            moveAppToFront();
        }
        super.finish();
    }

    /**
     * Skips the first task in the running list and moves each remaining task of this package to
     * the front, walking from the last entry back to the first, so the entry right after the
     * skipped one ends on top.
     */
    private void moveAppToFront() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> recentList = am.getRunningTasks(30);
            Log.d(TAG, "moveAppToFront: recentList=" + recentList.size() + ",mIsFromVipRightsOnApp=" + fromVipRightsOnApp);
            if (recentList.size() > 0) {
                recentList.remove(0);
                for (int i = recentList.size() - 1; i >= 0; i--) {
                    ActivityManager.RunningTaskInfo info = recentList.get(i);
                    ComponentName componentName = info.topActivity;
                    String topClassName = componentName.getClassName();
                    Log.d(TAG, "moveAppToFront: topClassName=" + topClassName);
                    String pkgName = componentName.getPackageName();
                    if (pkgName.equals(context.getPackageName())) {
                        Log.d(TAG, "moveAppToFront: info.topActivity=" + componentName);
                        am.moveTaskToFront(info.id, 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: ");
        if (shouldFinish()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when leaving is allowed. When the deterrent is enabled, the user came from the
     * trial-overdue dialog and its pref still allows it, the deterrent dialog is shown instead and
     * the screen finishes only after OK.
     */
    private boolean shouldFinish() {
        boolean ticketDeterrentDialogNeedShow = PrefsHelper.get(context,
                "alipay", "ticket_deterrent_dialog_need_show", true);
        if (GlobalConfigManager.isDeterrentEnabled(context) && showTrialDeterrent && ticketDeterrentDialogNeedShow) {
            final DialogBuilder deterrentBuilder = DialogBuilder.getInstance(context);
            showLoading(true);
            deterrentBuilder.show(this, new DialogBuilder.Action1() {
                @Override
                public void onOkClick(DialogBuilder.Action1 action) {
                    showLoading(false);
                    deterrentBuilder.clear();
                    NewPayVipActivity.this.finish();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Returns the index of the last checked item in the adapter, or -1 when none is checked.
     */
    final int getUpgradeOrderIndex() {
        int orderIndex = -1;
        if (orderAdapter != null) {
            List<OrderItemNewBean> items = orderAdapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                OrderItemNewBean orderItemNewBean = items.get(i);
                boolean selected = orderItemNewBean.isChecked()
;
                if (selected) {
                    orderIndex = i;
                }
            }
        }
        return orderIndex;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // Clears the order cache kept in PayUtil and the shared pay state, so the next visit
        // reloads them.
        PayUtil.setOrderInfo("");
        PayUtil.setCheckedType(0);
        PayPathManager.getInstance().setVipRightsPathType(0);
        // Pending uid retries and animation ticks are removed so they do not run after destroy.
        handler.removeMessages(13);
        handler.removeMessages(16);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Fetches the one-yuan offer config on an IO thread and, when the offer window has not ended,
     * starts a countdown that shows the entry with a countdown text until the window ends.
     */
    private void queryOneGetVipConfig() {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                try {
                    String aidParam = "&aid=" + PhoneInfoUser.getAndroidId(context);
                    String imeiParam = "&imei=" + PhoneInfoUser.getImei(context);
                    String imsiParam = "&imsi=" + PhoneInfoUser.getImsi(context);
                    String pkgNameParam = "&pkgName=" + context.getPackageName();
                    String modelParam = "&model=" + PhoneInfoUser.getModel();
                    String screenParam = "&screen=" + PhoneInfoUser.getScreenSize(context);
                    String verCodeParam = "&vercode=" + VersionInfo.getApkVersion(context);
                    String compVerParam = "&compVer=" + VersionInfo.getCompVersion(context);
                    String mainVerParam = "&mainVer=" + VersionInfo.getMainVersion(context);
                    String otaParam = "&otaVer=" + VersionInfo.getOTAVersion(context);
                    String chidParam = "&chid=" + VersionInfo.getApkMainCh(context);
                    String subChidParam = "&subchid=" + VersionInfo.getApkSubCh(context);
                    String info = "type=1" + aidParam + imeiParam + imsiParam + pkgNameParam +
                            modelParam + screenParam + verCodeParam + compVerParam + mainVerParam +
                            otaParam + chidParam + subChidParam;
                    String response = NetUtils.postWithDefaults(CommonData.ONE_YUAN_GET_VIP_URL, info);
                    DebugLog.log(TAG, "queryOneGetVipConfig response: " + response);
                    if (TextUtils.isEmpty(response)) {
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.optInt("code");
                    if (code != 1) {
                        return;
                    }
                    JSONObject data = jsonObject.optJSONObject("data");
                    String msg = data.optString("title");
                    long currentTime = data.optLong("time");
                    long startTime = data.optLong("start_time");
                    long endTime = data.optLong("end_time");
                    String clickUrl = data.optString("url");
                    int waitTimeMin = data.optInt("time_range");
                    final int activityId = data.optInt("acitivity_id");
                    long perviewEndTime = data.optLong("show_time_end");
                    // The preview end is never earlier than the offer end.
                    if (perviewEndTime <= endTime) {
                        perviewEndTime = endTime;
                    }
                    long waitTimeSecond = 0L;
                    // time_range is given in minutes and converted to seconds for the waiting
                    // window before the offer opens.
                    if (waitTimeMin > 0) {
                        waitTimeSecond = waitTimeMin * 60;
                    }
                    long enableTimeSecond = 0L;
                    if (endTime > startTime) {
                        enableTimeSecond = endTime - startTime;
                    }
                    long diffTimeSecond = perviewEndTime - endTime;
                    final String title = msg;
                    // Offer times are in seconds; the countdown runs until the preview end and is
                    // multiplied to milliseconds below.
                    final long totalMillisSeconds = perviewEndTime - currentTime;
                    final long enableTime = enableTimeSecond;
                    final long waitTime = waitTimeSecond;
                    final long showTimeBegin = diffTimeSecond;
                    final String url2 = clickUrl;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A new config replaces any running countdown instead of adding a
                            // second one.
                            if (totalMillisSeconds > 0) {
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                                countDownTimer = new CountDownTimer(totalMillisSeconds * 1000L, 1000L) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        // Windows by seconds left a: the last showTimeBegin
                                        // seconds hide the text, the enableTime before that count
                                        // down to the offer end, and the waitTime before that
                                        // count down to its start. Example: start 1000, end 4600,
                                        // preview end 5200, now 400, 10 minutes wait: at a = 4700
                                        // the start text shows 4700 − 600 − 3600 = 500 seconds.
                                        long a = millisUntilFinished / 1000L;
                                        if (a < showTimeBegin) {
                                            timeStartOrRemainingView.setVisibility(View.GONE);
                                            timeStampView.setText("");
                                        } else if (a < showTimeBegin + enableTime) {
                                            timeStartOrRemainingView.setText(R.string.time_remaining);
                                            timeStampView.setText(TimeUtil.formatDuration(a
                                                    - showTimeBegin));
                                        } else if (a < showTimeBegin + enableTime + waitTime) {
                                            timeStartOrRemainingView.setText(R.string.time_start);
                                            timeStampView.setText(TimeUtil.formatDuration(a
                                                    - showTimeBegin - enableTime));
                                        } else {
                                            // Ticks before the waiting window show nothing and
                                            // keep the entry hidden.
                                            return;
                                        }
                                        if (countdownFirstTick) {
                                            countdownFirstTick = false;
                                            oneYuanBuyLayout.setVisibility(View.VISIBLE);
                                            oneYuanArrowView.setVisibility(View.VISIBLE);
                                            StatisticsManager2.getInstance().builder().setDescription("一元抢购入口展示")
                                                    .setPriKey1(57000).setPriKey2(1).setPriKey3(activityId)
                                                    .setIntKey0().buildImmediate(context);
                                            oneYuanBuyLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    StatisticsManager2.getInstance().builder().setDescription("一元抢购入口点击")
                                                            .setPriKey1(57000).setPriKey2(2).setPriKey3(activityId)
                                                            .setIntKey0().buildImmediate(context);
                                                    Intent intent = new Intent(context,
                                                            PayWebViewActivity.class);
                                                    intent.putExtra("click_url", url2);
                                                    startActivity(intent);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        DebugLog.log(TAG, "onFinish: ");
                                        oneYuanBuyLayout.setVisibility(View.GONE);
                                        oneYuanArrowView.setVisibility(View.GONE);
                                        countdownFirstTick = true;
                                    }
                                };

                                jumpToBuyView.setText(title);
                                countDownTimer.start();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the customer-service entry for logged-in VIP or subscription VIP users. Logged-out
     * users need a cached flag or a server answer with status true, and a true answer is cached so
     * later visits skip the request.
     */
    private void checkContactCustomerServiceShow() {
        boolean subscriptVip = SpAesUtil.getInstance().isUserStatus(context);
        contactServiceView.setVisibility(View.GONE);
        if (subscriptVip) {
            boolean checkVip = VipManager.checkVip(context, false);
            boolean isSubscriptionVip = VipManager.isSubscriptionVip(context, false);
            if (checkVip || isSubscriptionVip) {
                contactServiceView.setVisibility(View.VISIBLE);
            }
        } else {
            //用户未登录时借助本地缓存判断
            boolean ever = PrefsHelper.get(context, "alipay", "union_pay_ever", false);
            if (ever) {
                contactServiceView.setVisibility(View.VISIBLE);
                return;
            }
            PayActivitiesUtil.checkUnionPayStatus(context, new HttpRequestHelper.ResultCallback() {
                @Override
                public void onSuccess(String response) {
                    String key = "<response-key>";
                    String decrypt = PayUtil.xorDecode(response, key, "utf-8");
                    DebugLog.log(TAG, "checkContactCustomerServiceShow: response=" + decrypt);
                    try {
                        JSONObject dataObject = new JSONObject(decrypt).optJSONObject("data");
                        if (dataObject != null && dataObject.optBoolean("status")) {
                            contactServiceView.setVisibility(View.VISIBLE);
                            PrefsHelper.put(context, "alipay", "union_pay_ever", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String info) {
                    Log.d(TAG, "checkContactCustomerServiceShow onFailed: info=" + info);
                }
            });
        }
    }

}
