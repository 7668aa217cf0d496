/*
 * Runs a page where watching ads earns VIP days. onCreate binds the views, fills them from the
 * award info AdAwardUtil already holds, asks the award server for fresh info and starts loading a
 * native ad. Each server reply is URL-decoded and stored under the "gdt_splash" prefs as
 * "server_info". This applies to the page request, to ad clicks and to the get-VIP button.
 * refreshViews then has AdAwardUtil reparse that info and redraws the counts, the button state and
 * the images. The requests differ only in the action code given to AdAwardUtil.buildParams ("3",
 * "1", "2") and share one loading dialog and one messageHandler.
 */
package com.galtenor.kxqp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.spush.PushItem;
import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.avds.AvdCallBack;
import com.galtenor.kxqp.avds.AvdsFactory;
import com.galtenor.kxqp.avds.Avds_TongjiData;
import com.galtenor.kxqp.avds.InitFactory;
import com.galtenor.kxqp.avds.NativeAvd;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.freetrial.FreeTrialCallbacks;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.util.AdAwardUtil;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.ImageLoaderUtil;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VipStatusRequester;
import com.galtenor.kxqp.widget.IconImageAware;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.TimeZone;

/**
 * The activity is its own click listener. The tag bindViews sets on each clickable view (101 back,
 * 102 rules, 103 get VIP) picks the action in onClick.
 */
public class AdAwardActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private TextView pendingVipText;
    private View getVipButton;
    private boolean serverInfoReceived;
    private ImageView vipImage;
    private NativeAvd nativeAd;
    /**
     * Time of the last click onClick accepted. Any tap within 500 ms of it is dropped.
     */
    private long lastClickTime;
    private View backButton;
    private View rulesLayout;
    /**
     * Mirrors the look that setGetVipEnabled gives the get-VIP button. onClick reads this flag,
     * not the view, to decide whether claiming is allowed.
     */
    private boolean vipEnabled;
    private RelativeLayout adBannerLayout;
    private TextView receivedVipText;
    private TextView bannerTitle;
    private ImageView logoImage;
    private View watchVideosView;
    /**
     * Failed ad loads since the last success. onError stops reloading once it reaches 10, and
     * onAdLoaded resets it to 0.
     */
    private int adLoadTryCount;
    private ImageView adBackgroundImage;
    private TextView rulesText;
    /**
     * Separate debounce stamp for ad clicks, so an ad click and a button tap never block each
     * other.
     */
    private long lastAdClickTime;
    /**
     * Created lazily by showLoading. Every request shows and dismisses this one helper.
     */
    private ProgressDialogHelper loadingDialog;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_admob_award);
        // Views must be bound before refreshViews, which updates them.
        bindViews();
        // Fills the page with the values AdAwardUtil has now, so something is shown before the
        // server replies.
        refreshViews();
        Log.d("AdAwardActivity", "pkgName = " + getPackageName());
        // Action "3". An empty reply or a failure here closes the whole page.
        requestAwardInfo();

        // A null factory or a null ad ends the page with an error toast. The returns keep the
        // later lines from using a null ad.
        AvdsFactory factory = InitFactory.initAdFactory(context, 17);
        if (factory == null) {
            showErrorAndExit();
            return;
        }
        nativeAd = (NativeAvd) factory.getAD(1);
        if (nativeAd == null) {
            showErrorAndExit();
            return;
        }
        nativeAd.setAdLoadCount(5);
        nativeAd.setAwardType(true);
        loadAd(nativeAd);
        Log.d("AdAwardActivity", "onCreate: TimeZone = " + getTimeZoneName());

        // A launch from a push carries "notification" and a positive "index". Only when the type
        // matches and the index is above 0 is the click counted.
        String notify = getIntent().getStringExtra("notification");
        int index = getIntent().getIntExtra("index", 0);
        if (TextUtils.equals(notify, PushItem.ACTIVITY_TYPE) && index > 0) {
            AppUtils.notificationPushClickStatistic(context, notify, index);
        }
    }

    /**
     * Loads one native ad into the banner and wires its callbacks. It calls itself again 1 s after
     * each accepted click and after errors, so the banner keeps refilling. Each call first reports
     * a request event.
     */
    private void loadAd(NativeAvd ad) {
        reportAdRequest();
        ad.applyNativeAd(context, new AvdCallBack() {
            @Override
            public void onAdLoaded(ViewGroup root, Avds_TongjiData _data) {
                Log.d("AdAwardActivity", "onAdLoaded: ");
                adLoadTryCount = 0;
                // Old ad views are removed so the banner only ever holds the newest ad.
                if (adBannerLayout != null) {
                    if (adBannerLayout.getChildCount() > 0) {
                        adBannerLayout.removeAllViews();
                    }
                    if (root != null) {
                        View imgBtn = root.findViewById(R.id.ad_but);
                        if (imgBtn != null) {
                            imgBtn.setVisibility(View.GONE);
                        }
                    }
                    adBannerLayout.addView(root);
                    // whenShow and the show event fire only after the ad view has been attached to
                    // the banner.
                    if (ad != null) {
                        ad.whenShow();
                        StatisticsManager2.getInstance().newBuilder().setEventId(140).setEventValue(1).asShow().report(context);
                    }
                }
                if (logoImage != null) {
                    logoImage.setVisibility(View.VISIBLE);
                }
                if (watchVideosView != null) {
                    ad.registerForViewInteraction(watchVideosView, null);
                }
                if (bannerTitle != null) {
                    bannerTitle.setVisibility(View.VISIBLE);
                    // Falls back to the "ic_ad_baidu" string when the ad has no title.
                    String adTitle = ad.getAd_title();
                    if (!TextUtils.isEmpty(adTitle)) {
                        bannerTitle.setText(adTitle);
                    } else {
                        bannerTitle.setText(DeviceViewHelper.getString(context, "ic_ad_baidu"));
                    }
                }
            }

            @Override
            public void onAdclick(Avds_TongjiData _data) {
                Log.d("AdAwardActivity", "onAdclick: ");
                // With no network only a toast appears: there is no reload, no click event and no
                // award request.
                if (!PhoneInfoUser.isNetworkAvailable(context)) {
                    String networkUnavailable = DeviceViewHelper.getString(context, "network_unavailable");
                    ToastUtil.showToast(context, networkUnavailable);
                    return;
                }
                long cur = System.currentTimeMillis();
                // Taps within 500 ms of the last accepted ad click are ignored. For example, a
                // click at 10000 ms followed by one at 10300 ms gives a difference of 300, so the
                // second is dropped.
                if (Math.abs(cur - lastAdClickTime) < 500) {
                    return;
                }
                lastAdClickTime = cur;
                StatisticsManager2.getInstance().newBuilder().setEventId(140).setEventValue(1).asClick().report(context);
                // Posted on messageHandler so onDestroy can cancel the pending reload.
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd(ad);
                    }
                }, 1000);
                // Once today's watched count reaches the maximum, a click still reloads the ad but
                // no longer asks for credit. For example, 5 watched with a max of 5 returns here.
                int showCount = AdAwardUtil.getWatchedCount(context);
                int maxCount = AdAwardUtil.getMaxWatchCount(context);
                if (showCount >= maxCount) {
                    return;
                }
                // Action "1" reports a watched ad. The params are encrypted with the default AES
                // key before sending.
                String params = AdAwardUtil.buildParams(context, "1");
                String encrpytParams = AesUtils.encryptWithDefaultKey(params);
                showLoading();
                HttpRequestHelper.getInstance().fetchWithParams(CommonData.AD_AWARD_URL, encrpytParams, new HttpRequestHelper.ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        dismissLoading();
                        Log.d("AdAwardActivity", "onSuccess: " + response);
                        if (TextUtils.isEmpty(response)) {
                            return;
                        }
                        String value = "";
                        try {
                            // A decode failure leaves value empty. An empty value is then dropped
                            // without touching the stored info.
                            value = URLDecoder.decode(response, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("AdAwardActivity", "onSuccess: decode = " + value);
                        if (TextUtils.isEmpty(value)) {
                            return;
                        }
                        // Stores the new info so the reparse inside refreshViews shows the updated
                        // counts.
                        PrefsHelper.putString(context, "gdt_splash", "server_info", value);
                        refreshViews();
                    }

                    @Override
                    public void onFailure(String error) {
                        Log.d("AdAwardActivity", "onFailed: " + error);
                        // Keeps a reply that arrives after the page is finishing from touching the
                        // dialog or showing a toast.
                        if (context != null && !isFinishing()) {
                            dismissLoading();
                            String errorInfo = DeviceViewHelper.getString(context, "network_error");
                            ToastUtil.showToast(context, errorInfo);
                        }
                    }
                });
            }

            @Override
            public void onError(String msg, int code) {
                Log.d("AdAwardActivity", "onError: " + msg);
                // "has repeat imgUrl" errors retry without counting. Only other errors use up the
                // 10 tries; after the tenth such error loading stops.
                if (!TextUtils.equals(msg, "has repeat imgUrl")
                ) {
                    adLoadTryCount++;
                }
                if (adLoadTryCount < 10) {
                    loadAd(ad);
                } else {
                    Log.d("AdAwardActivity", "onError: tryCount >= 10");
                }
            }
        });
    }

    /**
     * Asks the server for the page's current award info with action code "3". This is the only
     * request whose failure or empty reply closes the page.
     */
    private void requestAwardInfo() {
        String params = AdAwardUtil.buildParams(context, "3");
        Log.d("AdAwardActivity", "toServer: params = " + params);
        String encrpytParams = AesUtils.encryptWithDefaultKey(params);
        showLoading();
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.AD_AWARD_URL, encrpytParams, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                dismissLoading();
                Log.d("AdAwardActivity", "onSuccess: " + response);
                if (TextUtils.isEmpty(response)) {
                    showErrorAndExit();
                    return;
                }
                String value = "";
                try {
                    value = URLDecoder.decode(response, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("AdAwardActivity", "onSuccess: decode = " + value);
                // A reply that decodes to nothing leaves the page open with the values it already
                // shows.
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                serverInfoReceived = true;
                PrefsHelper.putString(context, "gdt_splash", "server_info", value);
                refreshViews();
            }

            @Override
            public void onFailure(String error) {
                Log.d("AdAwardActivity", "onFailed: " + error);
                dismissLoading();
                showErrorAndExit();
            }
        });
    }

    /**
     * Shows the "pay_over_exception4" toast, then leaves with the zoom-out exit used everywhere
     * else.
     */
    private void showErrorAndExit() {
        ToastUtil.showToast(context, DeviceViewHelper.getString(context, "pay_over_exception4"));
        finishWithAnimation();
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Reuses the single helper, but calls init with this context on every show before showing the
     * "loading" text.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogHelper.getInstance();
        }
        loadingDialog.init(context);
        loadingDialog.show(DeviceViewHelper.getString(context, "loading"));
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.d("AdAwardActivity", "onPointerCaptureChanged: hasCapture = " + hasCapture);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sends a broadcast named after the package each time the page stops, including when it is
     * only hidden, so receivers of ".action.refresh.ad_award" can refresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        sendBroadcast(new Intent(getPackageName() + ".action.refresh.ad_award"));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Rebuilds all page text and images from AdAwardUtil after it reparses the stored server info.
     * Each view is null-checked because bindViews may not have found it.
     */
    private void refreshViews() {
        AdAwardUtil.parseServerInfo(context);
        int canGetVipDays = AdAwardUtil.getCanGetVipDays(context);
        int showCount = AdAwardUtil.getWatchedCount(context);
        int maxCount = AdAwardUtil.getMaxWatchCount(context);
        int minCount = AdAwardUtil.getMinWatchCount(context);
        String style = "color_999999";
        int color_404040 = DeviceViewHelper.getColor(context, style);
        if (pendingVipText != null) {
            pendingVipText.setTextColor(color_404040);
            // A claimable balance takes priority. Otherwise the text counts down to the next goal.
            if (canGetVipDays > 0) {
                String info = DeviceViewHelper.getString(context, "can_get_vip");
                pendingVipText.setText(info);
            } else {
                // Below the minimum, the red number is the count still needed to reach it: min 3
                // with 1 watched gives 2. Between min and max it counts to the max: max 5 with 3
                // watched gives 2. At or past the max, the day's limit message is shown.
                if (showCount < minCount) {
                    String text = DeviceViewHelper.getString(context, "rules_get_vip");
                    String color = "#ed2c59";
                    String canGetCountHtml = "<font color='" + color + "'>" + (minCount - showCount) + "</font>";
                    // The count is wrapped in a font tag before formatting, and Html.fromHtml
                    // renders it as red text. The second format argument is always 1.
                    CharSequence vipCountInfo = Html.fromHtml(String.format(text, canGetCountHtml, 1));
                    pendingVipText.setText(vipCountInfo);
                } else if (showCount < maxCount) {
                    String text = DeviceViewHelper.getString(context, "rules_get_vip");
                    String color = "#ed2c59";
                    String canGetCountHtml = "<font color='" + color + "'>" + (maxCount - showCount) + "</font>";
                    CharSequence vipCountInfo = Html.fromHtml(String.format(text, canGetCountHtml, 1));
                    pendingVipText.setText(vipCountInfo);
                } else {
                    String info = DeviceViewHelper.getString(context, "today_get_vip_is_over");
                    pendingVipText.setText(info);
                }
            }
        }
        if (receivedVipText != null) {
            int receivedDays = AdAwardUtil.getReceivedVipDays(context);
            String text = DeviceViewHelper.getString(context, "recevied_vip_days");
            String vipDaysInfo = String.format(text, receivedDays);
            receivedVipText.setText(vipDaysInfo);
        }
        if (getVipButton != null) {
            // Any positive claimable balance enables the button, and that sets vipEnabled too.
            if (canGetVipDays > 0) {
                setGetVipEnabled(true);
            } else {
                setGetVipEnabled(false);
            }
        }
        if (vipImage != null) {
            String url = AdAwardUtil.getVipImageUrl(context);
            // Images load only when a URL is set. An empty URL leaves whatever the view already
            // shows.
            if (!TextUtils.isEmpty(url)) {
                ImageLoaderUtil.displayImage(context, url, vipImage, null, 0, 0, 0);
            }
        }
        if (adBackgroundImage != null) {
            String adBg = AdAwardUtil.getAdBgUrl(context);
            if (!TextUtils.isEmpty(adBg)) {
                // The background view is made visible only when there is a URL to load into it.
                adBackgroundImage.setVisibility(View.VISIBLE);
                ImageLoaderUtil.displayImageBg(context, adBg, new IconImageAware(adBackgroundImage), null, 0, 0, 0, false);
            }
        }
        if (rulesText != null) {
            String rules = AdAwardUtil.getRules(context);
            // The rules keep their old text when the server sends none.
            if (!TextUtils.isEmpty(rules)) {
                rulesText.setText(rules);
            }
        }
    }

    /**
     * Short display name of the device's default time zone without daylight time. In this file it
     * is used only for a log line.
     */
    public static String getTimeZoneName() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getDisplayName(false, TimeZone.SHORT);
    }

    /**
     * Finds each view and tags the clickable ones with the codes onClick switches on.
     */
    private void bindViews() {
        if (R.id.iv_get_vip != 0) {
            vipImage = findViewById(R.id.iv_get_vip);
        }
        if (R.id.iv_back != 0) {
            backButton = findViewById(R.id.iv_back);
            backButton.setTag(101);
            backButton.setOnClickListener(this);
        }
        if (R.id.ll_rules != 0) {
            rulesLayout = findViewById(R.id.ll_rules);
            rulesLayout.setTag(102);
            rulesLayout.setOnClickListener(this);
        }
        if (R.id.tv_pending_vip != 0) {
            pendingVipText = findViewById(R.id.tv_pending_vip);
        }
        if (R.id.tv_received_vip != 0) {
            receivedVipText = findViewById(R.id.tv_received_vip);
        }
        if (R.id.tv_get_vip != 0) {
            getVipButton = findViewById(R.id.tv_get_vip);
            getVipButton.setTag(103);
            getVipButton.setOnClickListener(this);
            // Starts disabled so nothing can be claimed before refreshViews sees a positive
            // balance.
            setGetVipEnabled(false);
        }
        if (R.id.rl_watch_videos != 0) {
            watchVideosView = findViewById(R.id.rl_watch_videos);
            watchVideosView.setTag(104);
        }
        if (R.id.iv_ad_banner != 0) {
            adBannerLayout = findViewById(R.id.iv_ad_banner);
        }
        if (R.id.iv_ad_banner != 0) {
            bannerTitle = findViewById(R.id.tv_banner_title);
        }
        if (R.id.iv_logo != 0) {
            logoImage = findViewById(R.id.iv_logo);
        }
        if (R.id.iv_ad_bg != 0) {
            adBackgroundImage = findViewById(R.id.iv_ad_bg);
        }
        if (R.id.tv_rules != 0) {
            rulesText = findViewById(R.id.tv_rules);
        }
    }

    /**
     * Keeps vipEnabled and the button background in step. It only changes the background, so taps
     * still reach onClick, which uses vipEnabled to choose a toast. getVipButton must already be
     * bound.
     */
    private void setGetVipEnabled(boolean enabled) {
        vipEnabled = enabled;
        if (enabled) {
            getVipButton.setBackgroundResource(R.drawable.user_button_bg_selector);
        } else {
            getVipButton.setBackgroundResource(R.drawable.user_button_bg_disable);
        }
    }

    private void reportAdRequest() {
        StatisticsManager2.getInstance().newBuilder().setEventId(140).setEventValue(1).asRequest().report(context);
    }

    /**
     * Releases the ad and clears messageHandler's queue, so a delayed reload or a dismiss post
     * never runs after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        messageHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Back uses the same exit as the back button, so the zoom-out animation plays.
     */
    @Override
    public void onBackPressed() {
        finishWithAnimation();
    }

    /**
     * overridePendingTransition comes right after finish so the transition applies to this exit.
     * The 0 leaves the page underneath unanimated.
     */
    private void finishWithAnimation() {
        finish();
        overridePendingTransition(0, R.anim.zoom_out);
    }

    /**
     * Parses the tag as an int, so every view using this listener needs a numeric tag. Taps within
     * 500 ms of the last accepted one are ignored.
     */
    @Override
    public void onClick(View v) {
        int tag = Integer.valueOf(v.getTag().toString());
        long cur = System.currentTimeMillis();
        if (Math.abs(cur - lastClickTime) <= 500) {
            return;
        }
        lastClickTime = cur;
        switch (tag) {
            case 101:
                finishWithAnimation();
                break;
            case 102:
                showCustomDialog();
                break;
            case 103:
                int canGetVipDays = AdAwardUtil.getCanGetVipDays(context);
                int showCount = AdAwardUtil.getWatchedCount(context);
                int maxCount = AdAwardUtil.getMaxWatchCount(context);
                Log.d("AdAwardActivity", "onClick: TAG_BUTTON_GET_VIP " + vipEnabled + ", " + canGetVipDays + ", " + showCount + ", " + maxCount);
                // When claiming isn't enabled, a used-up day gets a come-back-tomorrow toast:
                // canGetVipDays 0 with 5 watched and max 5 shows please_tomorrow. Any other state
                // gets can_not_get_vip.
                if (!vipEnabled) {
                    if (canGetVipDays == 0 && showCount == maxCount) {
                        ToastUtil.showToast(context, DeviceViewHelper.getString(context, "please_tomorrow"));
                    } else {
                        ToastUtil.showToast(context, DeviceViewHelper.getString(context, "can_not_get_vip"));
                    }
                    return;
                }
                // Claiming needs a login. Otherwise the login page opens with a slide-in and this
                // tap ends.
                boolean isLogin = SpAesUtil.getInstance().isLogin(context);
                if (!isLogin) {
                    Intent intent2 = new Intent(context, LoginActivity.class);
                    startActivity(intent2);
                    int animOpen = R.anim.slide_left_in;
                    int animClose = R.anim.slide_left_out;
                    if (animOpen != 0 && animClose != 0) {
                        overridePendingTransition(animOpen, animClose);
                    }
                    return;
                }
                // Action "2" claims the pending days. The received total is saved before the
                // request so the reply can show how many were added.
                String params = AdAwardUtil.buildParams(context, "2");
                String encrpytParams = AesUtils.encryptWithDefaultKey(params);
                final int oldVipCount = AdAwardUtil.getReceivedVipDays(context);
                showLoading();
                HttpRequestHelper.getInstance().fetchWithParams(CommonData.AD_AWARD_URL, encrpytParams, new HttpRequestHelper.ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        dismissLoading();
                        Log.d("AdAwardActivity", "onSuccess: " + response);
                        if (TextUtils.isEmpty(response)) {
                            return;
                        }
                        String value = "";
                        try {
                            value = URLDecoder.decode(response, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("AdAwardActivity", "onSuccess: decode = " + value);
                        if (TextUtils.isEmpty(value)) {
                            return;
                        }
                        PrefsHelper.putString(context, "gdt_splash", "server_info", value);

                        // Reparses at once because the gain is computed from the new received
                        // total.
                        AdAwardUtil.parseServerInfo(context);
                        int vipDays = AdAwardUtil.getReceivedVipDays(context);
                        Log.d("AdAwardActivity", "onSuccess: " + oldVipCount + ", " + vipDays);
                        // For example, 3 days before and 5 after gives a gain of 2, which the
                        // toast shows. A gain of zero or less skips both the VIP status request
                        // and the toast.
                        int diffDays = vipDays - oldVipCount;
                        Log.d("AdAwardActivity", "onSuccess: diffDays = " + diffDays);
                        if (diffDays > 0) {
                            // Both outcomes show the same gain toast and post the dialog dismiss
                            // to messageHandler's thread.
                            VipStatusRequester vipStatus = new VipStatusRequester();
                            vipStatus.requestVipStatus(context, new FreeTrialCallbacks.VipTrialAdapter() {
                                @Override
                                public void onSuccessWithState(final boolean isCancel, final boolean shouldPromoteVip) {
                                    ToastUtil.showToast(context, String.format(DeviceViewHelper.getString(context, "get_vip_count"), diffDays));
                                    messageHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissLoading();
                                        }
                                    });
                                }

                                @Override
                                public void onError() {
                                    ToastUtil.showToast(context, String.format(DeviceViewHelper.getString(context, "get_vip_count"), diffDays));
                                    messageHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissLoading();
                                        }
                                    });
                                }
                            });
                        }
                        // Runs at once, without waiting for the VIP status request.
                        refreshViews();
                    }

                    @Override
                    public void onFailure(String error) {
                        dismissLoading();
                        Log.d("AdAwardActivity", "onFailed: " + error);
                        ToastUtil.showToast(context, DeviceViewHelper.getString(context, "network_error_later"));
                    }
                });
                break;
        }
    }

    /**
     * Serves for post and postDelayed on the thread that created the activity. onDestroy empties
     * its queue.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int msgWhat = msg.what;
        }
    };

    /**
     * Shows the AdAwardUtil rules in a full-width, centred dialog built from the
     * "dialog_custom_admob_award_ly" layout. It returns null without showing anything if the
     * layout is missing or the page is finishing.
     */
    private Dialog showCustomDialog() {
        //dialog对话框布局
        final View view = DeviceViewHelper.getLayoutView(context, "dialog_custom_admob_award_ly");
        if (view == null) return null;
        Dialog dialog = new Dialog(context, R.style.pop_custom_dialog_theme);//dialog指定style
        //判断是否异常
        if (((Activity) context).isFinishing()) {
            Log.d("AdAwardActivity", "activity is finish");
            return null;
        }
        dialog.setContentView(view);
        final Dialog finalDialog = dialog;
        //设置window属性
        Window window = finalDialog.getWindow();
        window.setBackgroundDrawableResource(R.color.dialog_bg_color);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;//设置宽度为全屏
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;//设置高度为自适应
        params.gravity = Gravity.CENTER;//居中
        window.setAttributes(params);

        // The close view is optional in the layout. When it is present, it dismisses the dialog.
        View flClose = finalDialog.findViewById(R.id.fl_close);
        if (flClose != null) {
            flClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalDialog != null && finalDialog.isShowing()) {
                        finalDialog.dismiss();
                    }
                }
            });
        }

        TextView tvContent = finalDialog.findViewById(R.id.tv_content);
        String desc = AdAwardUtil.getRules(context);
        tvContent.setText(desc);
        if (!finalDialog.isShowing()) {
            finalDialog.show();
        }
        return dialog;
    }
}
