/*
 * Backs the user-center screen. It inflates a layout by name and finds each row by resource id or
 * by name. Every click goes through onClick, keyed by the integer tag on the tapped view. onResume
 * redraws the screen on each return from stored preferences: login state, nickname or masked
 * phone, VIP badge, expiry text, update dot and which rows show. It also starts a ticket request
 * whose reply sets the ticket hint. Worker threads run the update check, the one-key repair and
 * the pay-type probe. Update results come back through messageHandler on the main looper, and
 * repair ends through runOnUi. Crop results come back in onActivityResult, which reads the
 * cropOutputUri that startImageCrop set.
 */
package com.galtenor.kxqp.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.spush.PushItem;
import com.android.spush.PushItemLoader;
import com.android.spush.bean.BaseBean;
import com.galtenor.app.GameUtil;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.bean.ActivityTicketBean;
import com.galtenor.kxqp.bean.TicketResponseBean;
import com.galtenor.kxqp.cleanmaster.manager.CleanManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.BasePay;
import com.galtenor.kxqp.pay.PayType;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.share.ShareForPay;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.EventLogger;
import com.galtenor.kxqp.sdk.PageMonitor;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.minify.util.MinifyUtil;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.user.UserInfoEditActivity;
import com.galtenor.kxqp.user.VersionUpdateErrorActivity;
import com.galtenor.kxqp.util.ApkDownloadCompleteReceiver;
import com.galtenor.kxqp.util.ApkXmlReadUtil;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.AppUpdateInfo;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DefaultUtils;
import com.galtenor.kxqp.util.DisplayUtil;
import com.galtenor.kxqp.util.EmptyChecker;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.PayPathManager;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SharedPrefsHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.SpAesUtilExt;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.UpdateChecker;
import com.galtenor.kxqp.util.UserUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Serves as the single OnClickListener for every clickable row it finds. Rows are told apart only
 * by the integer tag on the view, so a new row needs both a matching tag and a case in onClick.
 * Most methods use the context field saved in onAttach, and several go through getActivity, so
 * they expect the fragment to be attached.
 */
public class UserCenterFragment extends LazyLoadFragment implements View.OnClickListener {
    /**
     * Host context saved in onAttach. initViews, onResume, the worker threads and the network
     * callbacks all read it.
     */
    private Context context;
    private View rootView;
    private ImageView avatarIcon;
    private TextView userNameText;
    private ImageView vipIcon;
    private ImageView updateDot;
    private TextView ticketDetailText;
    private ImageView backIcon;
    private RelativeLayout openVipLayout;
    private RelativeLayout sharePrizeLayout;
    private RelativeLayout taskManagerLayout;
    private RelativeLayout oneKeyRepairLayout;
    private FrameLayout notificationCenterLayout;
    private RelativeLayout helpFeedbackLayout;
    private RelativeLayout dataMoveLayout;
    private RelativeLayout aboutMultiLayout;
    private RelativeLayout myVipLayout;
    private LinearLayout signContainer;
    private RelativeLayout signLayout;
    private RelativeLayout mallLayout;
    private RelativeLayout hwGiftLayout;
    private RelativeLayout wechatCleanLayout;
    private ImageView accountSettingIcon;
    private TextView editLabel;
    private ImageView editIconBg;
    private RelativeLayout myTicketLayout;
    private RelativeLayout updateLayout;
    private RelativeLayout notifyManageLayout;
    private RelativeLayout moreSettingsLayout;
    private RelativeLayout multiEngineLayout;
    private ImageView sexIcon;
    private RelativeLayout lockManagerLayout;
    private TextView expirationText;
    private ImageView notificationDot;
    private TextView styleNameText;
    private RelativeLayout switchStyleLayout;
    private RelativeLayout shareFriendLayout;
    /**
     * Written from the update-check worker thread with the parsed server reply. Nothing in this
     * class reads it or serverVersionName back, so both only hold the last values received.
     */
    private String serverDownloadUrl;
    private String serverVersionName;
    /**
     * Page opened in the web activity after a successful update check. It is a fixed suffix
     * appended to the CDN host, so the string always has content.
     */
    private static final String versionPageUrl = CommonData.cdnServerHostUrlSsl + "daversionv2/index.html";
    /**
     * Dialog helper for the update check. onDataChanged shows "now_check", each handler message
     * dismisses it, and onDestroy dismisses it and clears its context.
     */
    private ProgressDialogHelper updateManager;
    /**
     * The "USERINFO" preferences opened in onCreate. onResume and refreshExpiration read the
     * login, sex, nickname, phone and expiry keys from it.
     */
    private SharedPreferences userInfoPrefs;
    /**
     * Dialog helper for the repair. It is created only when the user confirms the one-key repair,
     * and it is released either by the repair thread through runOnUi or by onDestroy.
     */
    private ProgressDialogHelper repairManager;
    /**
     * Runs on the main looper, so views and startActivity are safe to touch here while the fragment
     * is added. Every message first dismisses the check dialog. what 0 is the failure path from
     * onDataChanged, and what 1 carries the parsed update info.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            updateManager.dismissProgressDialog();
            // A result that arrives after the user left the screen opens no page: the detached
            // fragment can start none.
            if (!isAdded()) {
                return;
            }
            // Any what value other than 0 or 1 only dismisses the dialog.
            switch (msg.what) {
                case 0:
                    Intent intent = new Intent(context, VersionUpdateErrorActivity.class);
                    startActivity(intent);
                    overrideTransition(slideInAnim, slideOutAnim);
                    break;
                case 1:
                    // The identifier lookup searches the app's own package. getResources requires
                    // the fragment to be attached, which the isAdded check above ensures.
                    String isnew = (String) getResources().getText(context.getResources().getIdentifier("now_is_new_version", "string", context.getPackageName()));
                    boolean isNewVersion = false;
                    Bundle bundle = msg.getData();
                    String serVersionCode = (String) bundle.get("serverVersionCode");
                    // The comparison runs only when the reply carried a version code, and that
                    // code must be a decimal integer for parseInt. With no code, isNewVersion
                    // stays false and the page still opens.
                    if (!EmptyChecker.isEmpty(serVersionCode)) {
                        // 实际本地验证
                        int versionCode = UpdateChecker.getInstance(context).getLocalVersionCode();
                        Boolean result = UpdateChecker.getInstance(context).isNewer(versionCode, Integer.parseInt(serVersionCode));
                        // Stored so that onResume can decide the update dot on later visits
                        // without a new check.
                        SharedPrefsHelper.getInstance(context).putBoolean("isNewVersion", result);
                        isNewVersion = result;
                        if (isNewVersion) {
                            Intent newVersionIntent = new Intent();
                            // Sent only when the server version is newer. The "from" extra names
                            // this screen as the sender.
                            newVersionIntent.setAction("HaveNewVersion");
                            newVersionIntent.putExtra("msg", "msg");
                            newVersionIntent.putExtra("from", "usercenter");
                            context.sendBroadcast(newVersionIntent);
                        }
                    }

                    // The size is read only for the log line; it is 0 when the reply had no usable
                    // size.
                    float size = bundle.getFloat("size", 0.00f);
                    Log.d("UserCenterActivity", "isNewVersion = " + isNewVersion + "size = " + size);

                    intent = new Intent(context, AliWebViewActivity.class);
                    if (!TextUtils.isEmpty(versionPageUrl)) {
                        intent.putExtra("click_url", versionPageUrl);
                        // check_version tells the opened page whether the server version is newer
                        // than the installed one.
                        intent.putExtra("check_version", isNewVersion);
                        intent.putExtra("from", "new_version");
                        startActivity(intent);
                        overrideTransition(slideInAnim, slideOutAnim);
                    } else {
                        Log.d("UserCenterActivity", "empty url");
                    }
                    break;
            }
        }
    };
    /**
     * Times in milliseconds of the two most recent clicks, with index 1 the newest. onClick shifts
     * them on every click, including clicks it then drops.
     */
    private long[] clickTimes = new long[2];
    /**
     * Package name cached by getAppPackage on first use.
     */
    String packageNameCache;
    /**
     * Animation ids resolved by name at the start of each onClick. The helper methods called from
     * onClick reuse them in overrideTransition. They are 0 before the first click or when the name
     * is not found.
     */
    private int slideInAnim;
    private int slideOutAnim;
    /**
     * Status-bar spacer view; applyFullScreen gives it the real status-bar height.
     */
    private View customStatusBar;

    /**
     * Limits applyFullScreen to one run per view. onDestroyView clears it, so a recreated view is
     * sized again.
     */
    private boolean statusBarInitialized;

    /**
     * Goes through getActivity, so it must only run while the fragment is attached. Each caller
     * runs it right after starting an activity.
     */
    private void overrideTransition(int enterAnim, int exitAnim) {
        getActivity().overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Inflates the layout by name through FlavorUtil. initViews runs only when a view came back; a
     * null view is still returned to the framework.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = FlavorUtil.inflateView(context, "fragment_user_center");
        if (rootView != null) {
            initViews();
        }
        return rootView;
    }

    /**
     * Sizes the spacer to the status bar and lets the window draw under a translucent status bar.
     * On API 16 to 18 only LAYOUT_STABLE is set. From API 19, LAYOUT_FULLSCREEN is added so the
     * content starts at the top edge and the spacer covers the bar area. Below API 16 only the
     * spacer is sized.
     */
    private void applyFullScreen() {
        if (statusBarInitialized) {
            return;
        }
        statusBarInitialized = true;
        // The spacer is looked up by name in rootView, so this method needs the inflated view.
        // That is why initViews calls it first.
        customStatusBar = VmCapFlagBase.findViewByName("custom_status_bar", rootView);
        if (customStatusBar != null) {
            int statusBarHeight = DefaultUtils.getStatusBarHeight(context);
            Log.d("UserCenterActivity", "statusHeight = " + statusBarHeight);
            // -1 is MATCH_PARENT: the spacer spans the full width, and its height is the value
            // DefaultUtils reports.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, statusBarHeight);
            customStatusBar.setLayoutParams(layoutParams);
            customStatusBar.setVisibility(View.VISIBLE);
        }

        int sdk = Build.VERSION.SDK_INT;
        int flag = -1;
        Log.d("UserCenterActivity", "clearFullScreen");
        if (sdk >= 16) {
            Window window = getActivity().getWindow();
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            if (sdk <= 18) {
                flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            } else {
                flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            // The translucent flag is added on every supported level, together with the visibility
            // flags chosen above.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            decorView.setSystemUiVisibility(flag);
            // Turns off system-window fitting on the decor view, so the spacer alone takes the
            // status-bar room.
            decorView.setFitsSystemWindows(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Opens the user-info preferences, records pay path 5, counts unread pushes for the
     * notification dot and probes pay type 5 on a worker thread. The push callback may run before
     * initViews has found notificationDot, which is why it checks for null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 11, MODE_MULTI_PROCESS makes the preferences check the file again for changes
        // made by other processes. Below 11, plain private mode is used.
        int mode = Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        userInfoPrefs = openPreferences("USERINFO", mode);

        PayPathManager.getInstance().setPayPath(context, 5);

        PushItemLoader.getInstance().loadPushItems(context, new PushItemLoader.LoadCallback () {
            @Override
            public void onLoaded(List<BaseBean> data) {
                if (data != null) {
                    // Counts items still unread (getRead() is 0) whose type is not THIRD_APP_TYPE.
                    // For example, three unread pushes of which one is third-app give 2 and show
                    // the dot; a count of zero hides it. A null list leaves the dot as it was.
                    int count = 0;
                    for (int index = 0; index < data.size(); index ++) {
                        if (data.get(index).getRead() == 0 && !TextUtils.equals(data.get(index).getType(), PushItem.THIRD_APP_TYPE)) {
                            count ++;
                        }
                    }
                    if (notificationDot != null && count > 0) {
                        notificationDot.setVisibility(View.VISIBLE);
                    } else if (notificationDot != null) {
                        notificationDot.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Gets the dialog helper and binds it to this context; onDestroy unbinds it.
        updateManager = ProgressDialogHelper.getInstance();
        updateManager.setContext(context);

        // 启动一个线程去请求微信支付是否存在
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("UserCenterActivity", "wechatPayStatus start");
                // dispatchVisible asks PayType for pay type 5 off the main thread. The answer is
                // only logged here and changes no view.
                final boolean status = UserCenterFragment.this.dispatchVisible();
                Log.d("UserCenterActivity", "wechatPayStatus = " + status);
            }
        }).start();
    }

    /**
     * Opens preferences through the activity, so it needs the fragment attached. Its callers run
     * from onCreate and onResume.
     */
    private SharedPreferences openPreferences(String key, int mode) {
        return getActivity().getSharedPreferences(key, mode);
    }

    /**
     * Fetches the user's ticket summary and updates the ticket hint. With no network it returns
     * silently and leaves the hint as it was. With empty support parameters it shows the
     * "server_exception" toast. The parameters are encrypted with the default AES key before
     * sending. The reply is decoded with PayUtil.xorDecode using CommonData.AESKey before it is
     * parsed.
     */
    private void requestMyTickets() {
        if (!PhoneInfoUser.isNetworkAvailable(context)) {
            return;
        }

        int mode = android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        // Opens the same "USERINFO" name with the same mode as onCreate. It uses a local variable,
        // so the field stays untouched.
        SharedPreferences userInfoPrefs = openPreferences("USERINFO", mode);
        String requestParams = UserUtil.getInstance().getSupportParamsString(userInfoPrefs, context);
        Log.d("UserCenterActivity", "requestParams = " + requestParams);
        if (TextUtils.isEmpty(requestParams)) {
            String toast = DefaultUtils.getString(context, "server_exception");
            ToastUtil.showToast(context, toast);
            return;
        }

        // The encrypted string is posted as the request body to MY_TICKET_URL; the plain
        // parameters are never sent.
        String content = AesUtils.encryptWithDefaultKey(requestParams);
        Log.d("UserCenterActivity","content = " + content);
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.MY_TICKET_URL, content, new HttpRequestHelper.ResultCallback(){
            @Override
            public void onSuccess(String data) {
                Log.d("UserCenterActivity", "response = " + data);
                // An empty reply changes nothing. Any decode or parse error is caught and logged,
                // so the hint keeps its old text.
                if (!TextUtils.isEmpty(data)) {
                    try {
                        String decryptResponse = PayUtil.xorDecode(data, CommonData.AESKey, "utf-8");
                        // Parsing is shared with MyTicketActivity, so both screens read the reply
                        // in the same way.
                        TicketResponseBean ticketResponseBean = MyTicketActivity.parseTicketResponse(decryptResponse);
                        applyTicketInfo(ticketResponseBean);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("UserCenterActivity", "exception = " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // A failed request only logs. The "server_exception" text is read but written to
                // the log, not shown.
                Log.d("UserCenterActivity", "onfalied = " + errorMessage);
                String toast = DefaultUtils.getString(context, "server_exception");
                Log.d("UserCenterActivity", toast);
            }
        });
    }

    /**
     * Picks one of three hint texts. Any ticket reporting isAboutToExpire wins and shows
     * "ticket_will_lose". Otherwise an empty URL or no time left clears the text, and otherwise
     * "join_for_ticket" shows. Example: current 1000 and expire 4000 with a URL and no expiring
     * ticket give leftTime 3000, so the join hint shows. Expire 1000 gives 0 and clears it.
     */
    private void applyTicketInfo(TicketResponseBean ticketResponseBean) {
        String ticketUrl = ticketResponseBean.getUrl();
        long currentTime = ticketResponseBean.getCurrentTime();
        long expireTime = ticketResponseBean.getExpireTime();
        long leftTime = expireTime - currentTime;
        List<ActivityTicketBean> ticketsList = ticketResponseBean.getTicketList();
        boolean haveAvailable = false;
        if (ticketsList != null) {
            Log.d("UserCenterActivity", "ticketsList size = " + ticketsList.size());
            for (int index = 0; index < ticketsList.size(); index ++) {
                ActivityTicketBean activityTicketBean = ticketsList.get(index);
                // Null entries are skipped, and the loop stops at the first expiring ticket.
                if (activityTicketBean != null && activityTicketBean.isAboutToExpire()) {
                    haveAvailable = true;
                    break;
                }
            }
        }

        Log.d("UserCenterActivity", "url = " + ticketUrl);
        if (haveAvailable) {
            // ticketDetailText is optional in the layout, so each branch checks it before writing.
            if (ticketDetailText != null) {
                String ticketLoseTips = DefaultUtils.getString(context, "ticket_will_lose");
                ticketDetailText.setText(ticketLoseTips);
            }
        } else if (TextUtils.isEmpty(ticketUrl) || leftTime <= 0) {
            if (ticketDetailText != null) {
                ticketDetailText.setText("");
            }
        } else {
            if (ticketDetailText != null) {
                String ticketJoinTips = DefaultUtils.getString(context, "join_for_ticket");
                ticketDetailText.setText(ticketJoinTips);
            }
        }
    }

    /**
     * Redraws the whole screen on every resume, so changes made on other screens (login, profile,
     * purchase, style) show on return. It reskins the headers and icons, starts the ticket
     * request, then sets each row from stored state. Most views found by initViews are used here
     * without null checks and must exist in the layout.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Each call looks up a view by name and applies the flavor's background or icon. The last
        // argument passes the view's name again.
        VmCapFlagBase.applyBackground(VmCapFlagBase.findViewByName("top", rootView),
                FlavorUtil.getBackground(context, "add_title_bg"), "top");
        VmCapFlagBase.applyBackground(VmCapFlagBase.findViewByName("main_top", rootView),
                FlavorUtil.getBackground(context, "add_title_bg"), "main_top");
        VmCapFlagBase.applyBackground(VmCapFlagBase.findViewByName("custom_status_bar", rootView),
                FlavorUtil.getBackground(context, "add_title_bg"), "custom_status_bar");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_open_vip", rootView),
                FlavorUtil.getIcon(context, "open_vip"), "ic_open_vip");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_my_vip", rootView),
                FlavorUtil.getIcon(context, "open_vip"), "ic_my_vip");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_multi", rootView),
                FlavorUtil.getIcon(context, "icon_multi_user_center"), "ic_multi");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_my_ticket", rootView),
                FlavorUtil.getIcon(context, "icon_ticket"), "ic_my_ticket");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_share_prize", rootView),
                FlavorUtil.getIcon(context, "share_prize"), "ic_share_prize");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_share_friend", rootView),
                FlavorUtil.getIcon(context, "share_prize"), "ic_share_friend");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_lock_manager", rootView),
                FlavorUtil.getIcon(context, "icon_center_lock"), "ic_lock_manager");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_task_manager", rootView),
                FlavorUtil.getIcon(context, "cache_manager"), "ic_task_manager");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_one_key_repair", rootView),
                FlavorUtil.getIcon(context, "icon_no_key_repair"), "ic_one_key_repair");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_more_settings", rootView),
                FlavorUtil.getIcon(context, "more_setting"), "ic_more_settings");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_switch_style", rootView),
                FlavorUtil.getIcon(context, "ic_style"), "ic_switch_style");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_update", rootView),
                FlavorUtil.getIcon(context, "usercenter_update"), "ic_update");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_help_feedback", rootView),
                FlavorUtil.getIcon(context, "ic_help_feedback"), "ic_help_feedback");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_about_multi", rootView),
                FlavorUtil.getIcon(context, "about_multi"), "ic_about_multi");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_sign", rootView),
                FlavorUtil.getIcon(context, "sign"), "ic_sign");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_mall", rootView),
                FlavorUtil.getIcon(context, "mall"), "ic_mall");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_hw_gift", rootView),
                FlavorUtil.getIcon(context, "lb"), "ic_hw_gift");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("ic_data_move", rootView),
                FlavorUtil.getIcon(context, "ic_data"), "ic_data_move");
        VmCapFlagBase.applyIcon((ImageView) VmCapFlagBase.findViewByName("iv_wechat_clean", rootView),
                FlavorUtil.getIcon(context, "icon_wechat_clean"), "iv_wechat_clean");

        // Login state is read from the encrypted USERINFO preferences. It picks the branch below
        // and the tag, 9 or 10, that onClick uses for the avatar and the info row.
        boolean isLogin = SpAesUtil.getInstance().getBoolean2(userInfoPrefs, CommonData.USER_STATUS);

        int mode = android.os.Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        // share_sign is stored per user under "share_sign" plus the user id in the "alipay" file,
        // and it is -1 when absent.
        SharedPreferences prefs2 = context.getSharedPreferences("alipay", mode);
        String userId = SpAesUtil.getInstance().getUserId(context);
        int shareSign = prefs2.getInt("share_sign" + userId, -1);
        // The ticket request starts before the views are set. Its reply updates the hint later and
        // does not block this method.
        requestMyTickets();
        updateLoginState(isLogin);
        if (isLogin) {
            // Tag 9 makes clicks on the avatar and info row open profile editing. The logged-out
            // branch sets 10, which opens login.
            avatarIcon.setTag(9);
            if (userInfoLayout != null) {
                userInfoLayout.setTag(9);
            }

            // The avatar file is named "usericon" plus the user id in the user-icon folder. It is
            // decoded at up to 400 by 400 and rounded. A missing or unreadable file falls back to
            // the icon_login drawable.
            Bitmap bitmap = CustomImageUtil.decodeSampledBitmap(CustomImageUtil.getUserIconPath(context) + File.separator + "usericon" + userId, 400, 400);
            if (bitmap != null) {
                Log.d("UserCenterActivity", "头像已存在，直接设置");
                avatarIcon.setImageBitmap(CustomImageUtil.createRoundedBitmap(bitmap, 400, 400, 0, 0));
            } else {
                avatarIcon.setImageResource(DefaultUtils.getDrawableId(UserCenterFragment.this.context, "icon_login"));
            }

            // 显示男女图标
            if (sexIcon != null) {
                // A stored 1 shows man_superscript, 2 shows woman_superscript, and any other value
                // hides the icon.
                int sex = SpAesUtil.getInstance().getInt2(userInfoPrefs, CommonData.USER_SEX);
                if (sex == 1) {
                    sexIcon.setVisibility(View.VISIBLE);
                    sexIcon.setImageResource(DefaultUtils.getDrawableId(UserCenterFragment.this.context, "man_superscript"));
                } else if (sex == 2) {
                    sexIcon.setVisibility(View.VISIBLE);
                    sexIcon.setImageResource(DefaultUtils.getDrawableId(UserCenterFragment.this.context, "woman_superscript"));
                } else {
                    sexIcon.setVisibility(View.GONE);
                }
            }

            // The nickname wins when present. Otherwise the masked phone shows, and otherwise the
            // "has_login" text.
            if (!TextUtils.isEmpty(SpAesUtil.getInstance().getString2(userInfoPrefs, CommonData.USER_NICKNAME))) {
                userNameText.setText(SpAesUtil.getInstance().getString2(userInfoPrefs, CommonData.USER_NICKNAME));
            } else {
                // 产看一下是否用手机号
                String phoneNumber = SpAesUtil.getInstance().getString2(userInfoPrefs, CommonData.USER_PHONENUMBER);
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // 显示手机号
                    String start = phoneNumber.substring(0, 3);
                    String end = phoneNumber.substring(7);
                    String center = "****";
                    String hidePwdNumber = start + center + end;
                    userNameText.setText(hidePwdNumber);
                } else {
                    String loginTips = DefaultUtils.getString(context, "has_login");
                    userNameText.setText(loginTips);
                }
            }

            // For a logged-in user, any positive getUserV001 value hides the open-VIP row; zero or
            // less shows it.
            if (SpAesUtil.getInstance().getUserV001(context) > 0) {
                openVipLayout.setVisibility(View.GONE);
            } else {
                openVipLayout.setVisibility(View.VISIBLE);
            }

            // Exactly one of the two share rows is visible: value 12 shows share-friend, and any
            // other value shows share-prize.
            if (shareSign == 12) {
                sharePrizeLayout.setVisibility(View.GONE);
                shareFriendLayout.setVisibility(View.VISIBLE);
            } else {
                sharePrizeLayout.setVisibility(View.VISIBLE);
                shareFriendLayout.setVisibility(View.GONE);
            }

            // My-VIP needs both a positive getUserV001 value and pay support.
            if (SpAesUtil.getInstance().getUserV001(context) > 0 && PayUtil.isSupported(context)) {
                myVipLayout.setVisibility(View.VISIBLE);
            } else {
                myVipLayout.setVisibility(View.GONE);
            }

            // 手机号
            String phoneNumber = SpAesUtil.getInstance().getString2(userInfoPrefs, CommonData.USER_PHONENUMBER);
            // The account-setting marker shows only when no phone number is stored.
            if (accountSettingIcon != null) {
                if (TextUtils.isEmpty(phoneNumber)) {
                    accountSettingIcon.setVisibility(View.VISIBLE);
                } else {
                    accountSettingIcon.setVisibility(View.GONE);
                }
            }

            refreshExpiration();

            // Logged in, the gift row always hides. The logged-out branch decides it from the
            // universal_file switch and URL.
            if (hwGiftLayout != null) {
                hwGiftLayout.setVisibility(View.GONE);
            }
        } else {
            avatarIcon.setImageResource(DefaultUtils.getDrawableId(UserCenterFragment.this.context, "icon_login"));
            // Logged out, the avatar uses icon_login and the name line uses the "user_unlogin"
            // text.
            userNameText.setText(DefaultUtils.getString(context, "user_unlogin"));
            avatarIcon.setTag(10);
            if (userInfoLayout != null) {
                userInfoLayout.setTag(10);
            }

            // 未登录隐藏男女图标
            if (sexIcon != null) {
                sexIcon.setVisibility(View.GONE);
            }

            // In login-free mode, a logged-out user's VIP rows follow getUserV001 as if logged in.
            // Otherwise open-VIP depends only on pay support, and my-VIP stays hidden.
            if (GameUtil.isLoginFreeMode(context)) {
                if (SpAesUtil.getInstance().getUserV001(context) > 0) {
                    openVipLayout.setVisibility(View.GONE);
                } else {
                    openVipLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (PayUtil.isSupported(context)) {
                    openVipLayout.setVisibility(View.VISIBLE);
                } else {
                    openVipLayout.setVisibility(View.GONE);
                }
            }

            // Logged out, share-prize needs both a share_sign other than 12 and pay support.
            // Otherwise share-friend shows, so one of the two is again always visible.
            if (shareSign != 12 && PayUtil.isSupported(context)) {
                sharePrizeLayout.setVisibility(View.VISIBLE);
                shareFriendLayout.setVisibility(View.GONE);
            } else {
                sharePrizeLayout.setVisibility(View.GONE);
                shareFriendLayout.setVisibility(View.VISIBLE);
            }

            if (GameUtil.isLoginFreeMode(context)) {
                if (SpAesUtil.getInstance().getUserV001(context) > 0) {
                    myVipLayout.setVisibility(View.VISIBLE);
                } else {
                    myVipLayout.setVisibility(View.GONE);
                }
            } else {
                myVipLayout.setVisibility(View.GONE);
            }

            if (accountSettingIcon != null) {
                accountSettingIcon.setVisibility(View.GONE);
            }

            // The expiry line is refreshed while logged out only in login-free mode. Otherwise it
            // keeps whatever the view last showed.
            if (GameUtil.isLoginFreeMode(context)) {
                refreshExpiration();
            }

            if (hwGiftLayout != null) {
                // The gift row needs hw_gift_switch equal to 1 and a non-empty hw_gift_url in
                // universal_file. Case 25 in onClick opens that same URL.
                if (PrefsHelper.getInt(context, "universal_file", "hw_gift_switch", 0) == 1
                        && !TextUtils.isEmpty(PrefsHelper.getString(context, "universal_file", "hw_gift_url", ""))) {
                    hwGiftLayout.setVisibility(View.VISIBLE);
                } else {
                    hwGiftLayout.setVisibility(View.GONE);
                }
            }
        }

        // Badge priority: isVipWithRefresh gives vip_icon, then isVipWithSubscription gives
        // vip_no_ad_icon, then isVipBySubscription gives vip_only_multi_icon. When none holds, the
        // badge hides.
        if (VipManager.isVipWithRefresh(context) || VipManager.isVipWithSubscription(context)
                || VipManager.isVipBySubscription(context)) {
            if (VipManager.isVipWithRefresh(context)) {
                vipIcon.setImageResource(DefaultUtils.getDrawableId(context, "vip_icon"));
            } else if (VipManager.isVipWithSubscription(context)) {
                vipIcon.setImageResource(DefaultUtils.getDrawableId(context, "vip_no_ad_icon"));
            } else if (VipManager.isVipBySubscription(context)) {
                vipIcon.setImageResource(DefaultUtils.getDrawableId(context, "vip_only_multi_icon"));
            }

            vipIcon.setVisibility(View.VISIBLE);
        } else {
            vipIcon.setVisibility(View.GONE);
        }

        // 显示应用锁
        if (PayUtil.isPaid(context) || VipManager.isVipWithRefresh(context)
                || VipManager.isVipBySubscription(context) || PayUtil.hasActivityFreeTime(context)) {
            lockManagerLayout.setVisibility(View.VISIBLE);
        } else {
            lockManagerLayout.setVisibility(View.VISIBLE);
        }

        // isNewVersion is stored by messageHandler after a check. When a new version was set to be
        // ignored (update_ignore), the dot's visibility is left unchanged; with no new version the
        // dot hides.
        boolean isNewVersion = SharedPrefsHelper.getInstance(context).getBoolean("isNewVersion", false);
        // 记录一下当前是否有新版本
        if (updateDot != null) {
            if (isNewVersion) {
                Boolean isIgnore = SharedPrefsHelper.getInstance(context).getBoolean("update_ignore", false);
                Log.d("UserCenterActivity", "ignore = " + isIgnore);
                if (!isIgnore) {
                    updateDot.setVisibility(View.VISIBLE);
                }
            } else {
                updateDot.setVisibility(View.GONE);
            }
        }

        // The style label is refreshed only when style switching is enabled, with getStyleName for
        // the stored theme.
        if (GlobalConfigManager.isStyleSwitchEnabled(context)) {
            int theme = GlobalConfigManager.getThemeStyle(context);
            String styleKey = DisplayUtil.getStyleName(theme);
            styleNameText.setText(DefaultUtils.getString(context, styleKey));
        }

        // The id is looked up first, so the badge code runs only in layouts that define
        // shape_new_drawable.
        if (DefaultUtils.getViewId(context, "shape_new_drawable") > 0) {
            // 未点过风格切换时显示，否则隐藏但保留位置
            VmCapFlagBase.setViewVisibility(VmCapFlagBase.findViewByName("shape_new_drawable", rootView),
                    !DisplayUtil.hasClickedStyle(context) ? View.VISIBLE : View.INVISIBLE);
        }

    }

    /**
     * Shows the expiry line. A getUserV001 value of 4 shows "has_due_time" whatever days are
     * stored. Otherwise both per-user keys, DUE_321_TIME and HASEXPIRATION, must be non-zero, and
     * the day count is prefixed to "least_day": dueTime 7 gives "7" followed by that text. Any
     * other case hides and clears the line.
     */
    private void refreshExpiration() {
        int hasExpiration = 0;
        // Both keys are prefixed with the current user id, so each account keeps its own values.
        // Missing keys read as 0.
        int dueTime = userInfoPrefs.getInt(SpAesUtil.getInstance().getUserId(context) + "DUE_321_TIME", 0);
        hasExpiration = userInfoPrefs.getInt(SpAesUtil.getInstance().getUserId(context) + "HASEXPIRATION", 0);
        Log.d("UserCenterActivity", "dueTime = " + dueTime + ", hasExpiration = " + hasExpiration);

        if (SpAesUtil.getInstance().getUserV001(context) == 4) {
            expirationText.setVisibility(View.VISIBLE);
            String hasDueTimeTips = DefaultUtils.getString(context, "has_due_time");
            expirationText.setText(hasDueTimeTips);
        } else if (dueTime != 0 && hasExpiration != 0) {
            expirationText.setVisibility(View.VISIBLE);
            String dayTips = DefaultUtils.getString(context, "least_day");
            expirationText.setText(dueTime + dayTips);
        } else {
            expirationText.setVisibility(View.GONE);
            expirationText.setText("");
        }
    }

    /**
     * Shows the edit label and edit icon only when logged in and hides both otherwise. The
     * logged-out text and drawable are still set, even though they stay hidden.
     */
    private void updateLoginState(boolean isLogin) {
        if (editLabel != null) {
            String tips = DefaultUtils.getString(context, isLogin?"user_edit":"user_unlogin");
            editLabel.setText(tips);
            editLabel.setVisibility(isLogin?View.VISIBLE:View.GONE);
        }

        if (editIconBg != null) {
            String drawableName = isLogin?"icon_login_edit":"icon_unlogin_edit";
            // The drawable is looked up by name in the app package, and getIdentifier gives 0 when
            // the name is missing.
            editIconBg.setImageResource(context.getResources().getIdentifier(drawableName, "drawable", getAppPackage()));
            editIconBg.setVisibility(isLogin?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Caches the package name lazily. The first call needs an attached activity.
     */
    private String getAppPackage() {
        if (packageNameCache == null) {
            packageNameCache = getActivity().getPackageName();
        }

        return packageNameCache;
    }

    /**
     * User-info row. Its click tag, 9 or 10, is set in onResume together with the avatar's, so
     * both open the same page. initViews sets its listener but not its tag.
     */
    private View userInfoLayout;
    /**
     * Finds each row and sets this fragment as its click listener. The third argument to
     * findViewWithTag equals the onClick case for that row. Rows checked for null here may be
     * absent from some layouts; the others are used at once and must exist. It also sets the rows
     * that depend only on remote switches: sign, mall, gift and multi-engine.
     */
    private void initViews() {
        // Runs first because it needs rootView and changes the window before the rows are set up.
        applyFullScreen();
        FindViewUtil finder = FindViewUtil.getInstance(context);

        backIcon = (ImageView) finder.findViewWithTag(rootView, R.id.iv_back, 0);
        if (backIcon != null) {
            backIcon.setOnClickListener(this);
        }

        avatarIcon = (ImageView) finder.findView(R.id.iv_icon, rootView);
        if (avatarIcon != null) {
            avatarIcon.setOnClickListener(this);
        }

        // Found by name rather than by id, and it may be missing, so each use checks for null.
        userInfoLayout = finder.findViewByName("ll_userinfo", rootView);
        if (userInfoLayout != null) {
            userInfoLayout.setOnClickListener(this);
        }

        userNameText = (TextView) finder.findView(R.id.tv_user_name, rootView);

        // Tag 2 routes this row to the open-VIP case in onClick.
        openVipLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_open_vip, 2);
        openVipLayout.setOnClickListener(this);

        sharePrizeLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_share_prize, 3);
        sharePrizeLayout.setOnClickListener(this);

        taskManagerLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_task_manager, 5);
        taskManagerLayout.setOnClickListener(this);

        aboutMultiLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_about_multi, 8);
        aboutMultiLayout.setOnClickListener(this);

        shareFriendLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_share_friend, 11);
        shareFriendLayout.setOnClickListener(this);

        sexIcon = (ImageView) finder.findView(R.id.iv_sex, rootView);

        myVipLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_my_vip, 12);
        myVipLayout.setOnClickListener(this);

        expirationText = (TextView) finder.findView(R.id.tv_expiration_time, rootView);

        oneKeyRepairLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_one_key_repair, 13);
        oneKeyRepairLayout.setOnClickListener(this);

        updateDot = (ImageView) finder.findView(R.id.notification_img, rootView);

        notificationCenterLayout = (FrameLayout) finder.findViewWithTag(rootView, R.id.rl_notification_center, 14);
        notificationCenterLayout.setOnClickListener(this);

        // 通知小红点
        notificationDot = (ImageView) finder.findView(R.id.iv_has_notification, rootView);

        lockManagerLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_lock_manager, 16);
        lockManagerLayout.setOnClickListener(this);

        finder.findView(R.id.view_split, rootView);
        accountSettingIcon = (ImageView) finder.findView(R.id.iv_accout_setting, rootView);

        // vip图标
        vipIcon = (ImageView) finder.findView(R.id.iv_vip_icon, rootView);

        // 编辑
        editLabel = (TextView) finder.findView(R.id.tv_icon_edit, rootView);
        editIconBg = (ImageView) finder.findView(R.id.iv_icon_edit_bg, rootView);

        myTicketLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_my_ticket, 19);
        myTicketLayout.setOnClickListener(this);

        helpFeedbackLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_help_feedback, 21);
        if (helpFeedbackLayout != null) {
            helpFeedbackLayout.setOnClickListener(this);
        }

        switchStyleLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_switch_style, 20);
        // The style label is passed -1, and no onClick case handles that value.
        styleNameText = (TextView) finder.findViewWithTag(rootView, R.id.style_name, -1);
        if (switchStyleLayout != null) {
            switchStyleLayout.setOnClickListener(this);
            if (GlobalConfigManager.isStyleSwitchEnabled(context)) {
                switchStyleLayout.setVisibility(View.VISIBLE);
                int theme = GlobalConfigManager.getThemeStyle(context);
                String styleKey = "style_blue";
                // Theme 7 maps to style_white and any other theme to style_blue. onResume later
                // replaces this with the name from DisplayUtil.getStyleName.
                if (theme == 7) {
                    styleKey = "style_white";
                }
                styleNameText.setText(DefaultUtils.getString(context, styleKey));
            }
        }

        ticketDetailText = (TextView) finder.findView(R.id.tv_content_detail, rootView);

        updateLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_update, 15);
        updateLayout.setOnClickListener(this);

        moreSettingsLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_more_settings, 17);
        moreSettingsLayout.setOnClickListener(this);

        dataMoveLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_data_move, 27);
        if (dataMoveLayout != null) {
            dataMoveLayout.setOnClickListener(this);
        }

        notifyManageLayout = (RelativeLayout) finder.findViewByNameWithTag(rootView, "rl_notify_manage", 22);
        if (notifyManageLayout != null) {
            notifyManageLayout.setOnClickListener(this);
        }

        signContainer = (LinearLayout) finder.findView(R.id.ll_sign, rootView);

        // Sign and mall are enabled when the "lazy_sign" file keys "2" and "3" hold "1". The
        // container hides only when both are off. Each row that shows is reported under key 160
        // every time the view is built.
        boolean signIsShow = PrefsHelper.getString(context, "lazy_sign", "2", "0").equals("1");
        boolean malIsShow = PrefsHelper.getString(context, "lazy_sign", "3", "0").equals("1");

        if (!signIsShow && !malIsShow) {
            signContainer.setVisibility(View.GONE);
        } else {
            signContainer.setVisibility(View.VISIBLE);
        }

        signLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_sign, 23);
        signLayout.setOnClickListener(this);
        // Tag 23 is set explicitly here, and 24 below for mall; these are the cases onClick uses
        // for the two rows.
        signLayout.setTag(23);

        if (PrefsHelper.getString(context, "lazy_sign", "2", "0").equals("1")) {
            signLayout.setVisibility(View.VISIBLE);

            StatisticsManager2.getInstance().newBuilder().setFirstKey(160)
                    .setSecondKey(2).withFirstOption().report(context);
        } else {
            signLayout.setVisibility(View.GONE);
        }

        mallLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_mall, 24);
        mallLayout.setOnClickListener(this);
        mallLayout.setTag(24);

        if (PrefsHelper.getString(context, "lazy_sign", "3", "0").equals("1")) {
            mallLayout.setVisibility(View.VISIBLE);

            StatisticsManager2.getInstance().newBuilder().setFirstKey(160)
                    .setSecondKey(3).withFirstOption().report(context);
        } else {
            mallLayout.setVisibility(View.GONE);
        }

        hwGiftLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_hw_gift, 25);
        hwGiftLayout.setOnClickListener(this);

        // When the view is built, the gift row also needs a logged-in user. onResume recomputes it
        // on each resume.
        if (SpAesUtil.getInstance().isUserStatus(context)
                && PrefsHelper.getInt(context, "universal_file", "hw_gift_switch", 0) == 1
                && !TextUtils.isEmpty(PrefsHelper.getString(context, "universal_file", "hw_gift_url", ""))) {
            hwGiftLayout.setVisibility(View.VISIBLE);
        } else {
            hwGiftLayout.setVisibility(View.GONE);
        }

        multiEngineLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_multi_engin, 26);
        multiEngineLayout.setOnClickListener(this);
        if (multiEngineLayout != null) {
            // The engine row shows only when the base flag is 1, the extended flag is not 1, and
            // the com.tencent.mm package is installed.
            int result = SpAesUtil.getInstance().getMultiIconOpen(context);
            int resultExt = SpAesUtilExt.getExtInstance().getMultiIconOpen(context);
            Log.d("UserCenterActivity", "initView: multiIconOpen = " + result + ", " + resultExt);
            if (result == 1 && resultExt != 1 && GameUtil.isAppInstalled(context, "com.tencent.mm")) {
                multiEngineLayout.setVisibility(View.VISIBLE);
            } else {
                multiEngineLayout.setVisibility(View.GONE);
            }
        }

        wechatCleanLayout = (RelativeLayout) finder.findViewWithTag(rootView, R.id.rl_wechat_clean, 28);
        // The clean-settings exposure is sent through reportNow every time the view is built.
        StatisticsManager2.getInstance().newBuilder().setDescription("微信专清设置展示")
                .setSecondKey(74000).setThirdKey(3).withFirstOption().reportNow(context);

        wechatCleanLayout.setOnClickListener(this);
    }

    /**
     * Dispatches on the view's tag. A view with no tag is ignored. The tag's text must parse as an
     * integer, so only the numeric tags set for these rows reach the switch. A click within 300 ms
     * of the previous one is dropped.
     */
    @Override
    public void onClick(View v) {
        Object resId = v.getTag();
        if (resId == null) {
            return;
        }

        int id = Integer.valueOf(resId.toString());

        // Shifts the newest time into slot 0 and stores the current one. Clicks at 10000 and 10200
        // ms give 200, which is under 300, so the second is dropped. A dropped click still becomes
        // the reference for the next click.
        clickTimes[0] = clickTimes[1];
        clickTimes[1] = System.currentTimeMillis();
        if (clickTimes[1] - clickTimes[0] < 300l) {
            return;
        }

        // Resolved on each click through getAppPackage. overrideTransition and the helper methods
        // reached from the switch then use these values.
        slideInAnim = getResources().getIdentifier("slide_left_in", "anim", getAppPackage());
        slideOutAnim = getResources().getIdentifier("slide_left_out", "anim", getAppPackage());
        switch (id) {
            case 0:
                // Tag 0 is the back icon, which only forwards to backCallback.
                notifyBack();
                break;
            case 2: // 开通Vip

                goToOpenVipPage(DefaultUtils.getString(context, "open_vip"));

                // Pay state is reset after the VIP page has been started and before the click is
                // reported.
                PayUtil.resetPayState();

                StatisticsManager2.getInstance().newBuilder().setFirstKey(105)
                        .setSecondKey(1).withFirstOption().report(context);
                // The extra 150 report is sent only in virtual mode, for a user with no payment,
                // no VIP of either kind and no activity free time.
                if (GameUtil.isVirtualMode(context) && !PayUtil.isPaid(context)
                        && !VipManager.isVipWithRefresh(context)
                        && !VipManager.isVipBySubscription(context)
                        && !PayUtil.hasActivityFreeTime(context)) {
                    StatisticsManager2.getInstance().newBuilder().setFirstKeyWithFlag(150, true)
                            .setSecondKey(1).withFirstOption().reportNow(context);
                }
                break;
            case 3: // 分享赢礼金
                StatisticsManager2.getInstance().newBuilder().setFirstKey(105)
                        .setSecondKey(1).withSecondOption().report(context);
                // Entrance 7 marks the share page; goToOpenVipPage records 6.
                PageMonitor.setEntrance(context, 7);
                startActivity(new Intent(context, ShareForPay.class));
                overrideTransition(slideInAnim, slideOutAnim);
                break;
            case 5: // 任务管理
                StatisticsManager2.getInstance().newBuilder().setFirstKey(105)
                        .setSecondKey(1).withFourthOption().report(context);
                startActivity(new Intent(context, TaskManagerActivity.class));
                overrideTransition(slideInAnim, slideOutAnim);
                break;
            case 8: // 关于多开宝
                StatisticsManager2.getInstance().newBuilder().setFirstKey(105)
                        .setSecondKey(1).withSeventhOption().report(context);
                // The "show_about" action is sent with setPackage set to this app, so only this
                // app's components receive it.
                Intent aboutIntent = new Intent("show_about");
                if (Build.VERSION.SDK_INT >= 4) {
                    aboutIntent.setPackage(context.getPackageName());
                }

                // 大数据埋点
                EventLogger.logEvent(context, "460", null, "set_a000", "1", "4", null);
                aboutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(aboutIntent);
                overrideTransition(slideInAnim, slideOutAnim);
                break;

            case 9: // 进入头像修改

                StatisticsManager2.getInstance().newBuilder().setFirstKey(105)
                        .setSecondKey(1).withEighthOption().report(context);
                openUserInfoEdit();
                break;
            case 10: // 进入登录页面
                goToLogin(slideInAnim, slideOutAnim);

                StatisticsManager2.getInstance().newBuilder().setFirstKey(105)
                        .setSecondKey(1).withNinthOption().report(context);
                break;
            case 11: // 分享
                StatisticsManager2.getInstance().newBuilder().setFirstKey(105)
                        .setSecondKey(2).withFirstOption().report(context);
                // The share screen is started by explicit component name in this app's package,
                // with NEW_TASK and read-URI-grant flags, and with no slide transition.
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setComponent(new ComponentName(getAppPackage(), "com.galtenor.app.SharePreferredActivity"));
                startActivity(intent);
                break;
            case 12: // 我的会员
                StatisticsManager2.getInstance().newBuilder().setFirstKey(105)
                        .setSecondKey(2).withSecondOption().report(context);

                PayUtil.resetPayState();

                Intent myVipIntent = new Intent();
                if (GlobalConfigManager.isNewPayVipEnabled(context)) {
                    myVipIntent.setClass(context, NewPayVipActivity.class);
                } else {
                    myVipIntent.setClass(context, NewPayVipActivity.class);
                }

                String vipTitle = DefaultUtils.getString(context, "my_vip");
                myVipIntent.putExtra("title", vipTitle);
                startActivity(myVipIntent);
                overrideTransition(slideInAnim, slideOutAnim);
                break;
            case 13: // 一键修复
                StatisticsManager2.getInstance().newBuilder().setFirstKey(105)
                        .setSecondKey(2).withThirdOption().report(context);
                Log.d("UserCenterActivity", "一键修复");
                // The left button (reset_sure) starts the repair: it shows "repairing", starts
                // repairAllApps on its worker thread and closes the dialog. The right button only
                // closes the dialog. The dialog is shown before the click is reported.
                final Dialog confirmDialog = NoticeDialogUtil.createNoticeDialog(context,
                        true, DefaultUtils.getString(context, "onekeyrepair_prop"), false, DefaultUtils.getString(context, "reset_sure"), DefaultUtils.getString(context, "wont"), new NoticeDialogUtil.DialogClickListener() {
                            @Override
                            public void onClickLeft(Dialog dialog) {
                                repairManager = ProgressDialogHelper.getInstance();
                                repairManager.setContext(context);
                                repairManager.showProgressDialog("repairing");

                                UserCenterFragment.this.repairAllApps();
                                dialog.dismiss();
                            }

                            @Override
                            public void onClickRight(Dialog dialog) {
                                dialog.dismiss();
                            }
                        }, false, null);

                confirmDialog.show();

                StatisticsManager2.getInstance().newBuilder().setDescription("点击【一键全部修复】")
                        .setSecondKey(14000).withFirstOption().reportNow(context);
                break;
            case 14: // 通知中心
                StatisticsManager2.getInstance().newBuilder().setFirstKey(105)
                        .setSecondKey(2).withFourthOption().report(context);
                openInformationCenter();
                break;
            case 15: // 检测更新
                // Starts the update check; the result arrives in messageHandler.
                onDataChanged();
                break;
            case 16: // 应用锁

                StatisticsManager2.getInstance().newBuilder().setFirstKey(105)
                        .setSecondKey(2).withSixthOption().report(context);
                // The 119 report is sent only when the first apk version is at least 423, split by
                // whether the user is a VIP.
                if (DualaidApkInfoUser.getFirstApkVersion(context) >= 423) {
                    if (SpAesUtil.getInstance().isVipUser(context)) {
                        StatisticsManager2.getInstance().newBuilder().setFirstKey(119)
                                .setSecondKey(2).withSecondOption().report(context);
                    } else {
                        StatisticsManager2.getInstance().newBuilder().setFirstKey(119)
                                .setSecondKey(1).withFirstOption().report(context);
                    }
                }

                // The same four conditions decide access. When one holds, "show_lock_app" starts
                // inside this package with LockActivity as its target. Otherwise the user goes to
                // the VIP page with no title.
                if (PayUtil.isPaid(context) || VipManager.isVipWithRefresh(context)
                        || VipManager.isVipBySubscription(context) || PayUtil.hasActivityFreeTime(context)) {
                    intent = new Intent("show_lock_app");
                    intent.setPackage(context.getPackageName());
                    Bundle bundle = new Bundle();
                    bundle.putString("targetActivity", "com.galtenor.kxqp.ui.LockActivity");
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overrideTransition(slideInAnim, slideOutAnim);
                } else {
                    if (GameUtil.isVirtualMode(context)) {
                        StatisticsManager2.getInstance().newBuilder().setFirstKeyWithFlag(150, true)
                                .setSecondKey(2).withFirstOption().reportNow(context);
                    }
                    // An empty string means goToOpenVipPage adds no title extra.
                    goToOpenVipPage("");
                }

                break;
            case 17: // 更多设置
                intent = new Intent(context, MoreSettingActivity.class);
                intent.setPackage(context.getPackageName());
                startActivity(intent);
                overrideTransition(slideInAnim, slideOutAnim);
                break;
            case 19: // 我的优惠券
                // Pay path 12 marks purchases started from the ticket list; onCreate set 5 for
                // this screen.
                PayPathManager.getInstance().setPayPath(context, 12);
                startActivity(new Intent(context, MyTicketActivity.class));
                overrideTransition(slideInAnim, slideOutAnim);
                break;
            case 20: // 风格切换
                // Marks the style entry as clicked before opening it, so onResume shows its "new"
                // badge as invisible on return.
                DisplayUtil.setClickedStyle(context, true);
                startActivity(new Intent(context, StyleSettingActivity.class));
                overrideTransition(slideInAnim, slideOutAnim);
                break;
            case 21:
                intent = new Intent();
                intent.setClass(context, HelpCenterActivity.class);
                intent.setPackage(getAppPackage());
                startActivity(intent);
                overrideTransition(slideInAnim, slideOutAnim);

                StatisticsManager2.getInstance().newBuilder().setDescription("点击【帮助与反馈】")
                        .setSecondKey(15000).withFirstOption().reportNow(context);
                break;
            case 22: // 通知管理
                startActivity(new Intent(context, NoticeficationCenterActivity.class));
                overrideTransition(slideInAnim, slideOutAnim);
                break;
            case 23:
                Intent webIntent = new Intent(context, AliWebViewActivity.class);
                webIntent.putExtra("click_url", CommonData.LAZY_SIGN_H5_URL);
                webIntent.putExtra("from", "sign");
                // The sign, mall and gift pages start through the context rather than the
                // fragment, and without the slide transition.
                context.startActivity(webIntent);

                StatisticsManager2.getInstance().newBuilder().setFirstKey(160)
                        .setSecondKey(2).withSecondOption().report(context);
                break;
            case 24:
                webIntent = new Intent(context, AliWebViewActivity.class);
                webIntent.putExtra("click_url", CommonData.LAZY_SIGN_MALL_URL);
                webIntent.putExtra("from", "mall");
                context.startActivity(webIntent);

                StatisticsManager2.getInstance().newBuilder().setFirstKey(160)
                        .setSecondKey(3).withSecondOption().report(context);
                break;
            case 25:
                webIntent = new Intent(context, AliWebViewActivity.class);
                // The URL is read again here. If it was cleared after onResume, an empty URL is
                // passed.
                webIntent.putExtra("click_url", PrefsHelper.getString(context, "universal_file", "hw_gift_url", ""));
                context.startActivity(webIntent);
                break;
            case 26: // 切换多开引擎
                switchMultiEngine();
                break;
            case 27: // 数据迁移
                StatisticsManager2.getInstance().newBuilder().setFirstKey(166)
                        .setSecondKey(1).withThirdOption().report(context);

                intent = new Intent(context, DataMoveActivity.class);
                startActivity(intent);
                overrideTransition(slideInAnim, slideOutAnim);
                break;

            case 28: // 微信专清设置
                // Flag 2 is set on CleanManager before SelectActivity starts. The component is
                // named by string, so a launch failure is caught and printed.
                CleanManager.getInstance().setFlag(2);

                ComponentName cn = new ComponentName(context.getPackageName(), "com.galtenor.kxqp.cleanmaster.ui.SelectActivity");
                Intent wechatCleanEntryIntent = new Intent();
                wechatCleanEntryIntent.setComponent(cn);

                StatisticsManager2.getInstance().newBuilder().setDescription("微信专清设置点击")
                        .setSecondKey(74000).setThirdKey(4).withFirstOption().reportNow(context);
                try {
                    startActivity(wechatCleanEntryIntent);
                    overrideTransition(slideInAnim, slideOutAnim);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Does nothing when no backCallback has been set.
     */
    private void notifyBack() {
        if (backCallback != null) {
            backCallback.onAction();
        }
    }

    /**
     * Builds and shows the engine dialog for com.tencent.mm. flag comes from "ext_app_info"; a
     * flag of 1 is kept only when "enabled" is 1, and a non-numeric flag leaves 0. With flag 1 the
     * left button text is null, otherwise it is pause_use. The right button either enables the
     * engine or opens the pay page.
     */
    private void switchMultiEngine() {
        String size = PrefsHelper.getString(context, "ext_app_info", "size", "0");
        int flag = 0;
        String flagStr = PrefsHelper.getString(context, "ext_app_info", "flag", "0");
        try {
            flag = Integer.parseInt(flagStr);
            boolean enable = PrefsHelper.getInt(context, "ext_app_info", "enabled", -1) == 1;
            if (flag == 1 && !enable) {
                flag = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 微信
        String appPackageName = "com.tencent.mm";
        // Uid and package are set on the app info. setupMultiDialogContent uses only the package
        // name, to decide the manual-download hint.
        int appUid = MinifyUtil.getUid(context, appPackageName);
        GaltenorAppInfo ea = new GaltenorAppInfo(context);
        ea.setUid(appUid);
        ea.setAppPackageName(appPackageName);

        Log.d("UserCenterActivity", "showDialogUpdateMulti: size = " + size + ", tag = " + flag + ", type = " + 1
                + ", ea = " + ea);
        ViewGroup updateView = (ViewGroup) LayoutInflater.from(context).
                inflate(R.layout.dialog_multi, null);
        // A null inflation result ends the method before any dialog is built or recorded.
        if (updateView == null) {
            return;
        }

        // size is parsed as a float, and an empty string counts as 0. Type 1 and isIdentifyPkg
        // false are fixed for this call, so the fake-device branch never runs from here.
        setupMultiDialogContent(!TextUtils.isEmpty(size) ? Float.parseFloat(size) : 0, updateView, flag, 1, false, ea);

        if (GameUtil.isVirtualMode(context)) {
            // The idle handler returns false, so it runs once, when the main queue is next idle,
            // after the dialog setup below.
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    StatisticsManager2.getInstance().newBuilder().setFirstKeyWithFlag(134, true)
                            .setSecondKey(1).withFirstOption().reportNow(context);
                    return false;
                }
            });
        }

        String enableStr = DeviceViewHelper.getString(context, "enable_now");
        String disableStr = DeviceViewHelper.getString(context, "pause_use");
        Dialog dialog = NoticeDialogUtil.createViewNoticeDialog(context, updateView, flag == 1, flag == 1 ? null : disableStr, enableStr, new NoticeDialogUtil.DialogClickListener() {
            @Override
            public void onClickLeft(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onClickRight(Dialog dialog) {
                // Only a VIP with refresh can use the engine: the dialog closes,
                // "<package>.multi.use" is broadcast, and notifyBack leaves the screen. Any other
                // user gets the pay page while the dialog stays open.
                if (VipManager.isVipWithRefresh(context)) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    Intent intent = new Intent();
                    intent.setAction(context.getPackageName() + ".multi.use");
                    sendMultiBroadcast(intent);

                    notifyBack();
                } else {
                    GameUtil.openPayMore(getActivity());
                }
            }
        });

        // Shown only when a dialog came back and is not already on screen.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }

        // Written each time the dialog is built, whichever button the user then picks.
        PrefsHelper.putBoolean(context, "has_pop_safe_dialog", "has_pop_safe", true);
    }

    /**
     * Sent through the activity, so it needs the fragment attached, as it is while its dialog is
     * open.
     */
    private void sendMultiBroadcast(Intent intent) {
        getActivity().sendBroadcast(intent);
    }

    /**
     * Fills the engine dialog's title, message, size line, manual-download tip, checkbox and
     * version rows. Views are found by ids looked up by name, and a lookup that gives 0 skips that
     * part. With isIdentifyPkg set and a fake-device package in virtual mode, it shows the
     * fake-device title and text, hides the checkbox and tips, and returns early.
     */
    private void setupMultiDialogContent(float size, ViewGroup view,
                                            int flag, int type, boolean isIdentifyPkg,
                                            GaltenorAppInfo appInfo) {
        Log.d("UserCenterActivity", "setContentViewMulti: tag = " + flag + ", type = " + type
                + ", isIdentifyPkg = " + isIdentifyPkg);
        PrefsHelper.getString(context, "ext_app_info", "vname", "");
        PrefsHelper.getString(context, "ext_app_info", "vcode", "");

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // 标题
        int looksResId = DeviceViewHelper.getId(context, "tv_updateTitle");
        if (looksResId != 0) {
            TextView titleView = (TextView) view.findViewById(looksResId);
            int contentStrId = context.getResources().getIdentifier("version_update_title_multi", "string", context.getPackageName());
            if (contentStrId != 0) {
                titleView.setText(contentStrId);
            }
        }

        // 内容
        looksResId = DeviceViewHelper.getId(context, "tv_updateContent");
        if (looksResId != 0) {
            TextView contentView = (TextView) view.findViewById(looksResId);
            String strName = "multi_new_version";

            String apkName = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
            GameUtil.getInstance();
            boolean isInstalled = GameUtil.isAppInstalled(context, apkName);

            // multi_new_version2 is used when the "ext_app_info" pkg is set and installed;
            // otherwise multi_new_version stays.
            if (!TextUtils.isEmpty(apkName) && isInstalled) {
                strName = "multi_new_version2";
            }

            if (isIdentifyPkg) {
                strName = "multi_safe_message";
                // In this early-return path the normal spannable message, size line and
                // manual-download tip are never set up.
                if (VersionManager.getInstance().isFakeDeviceApp(context, appInfo.getAppPackageName())
                        && GameUtil.isVirtualMode(context)) {
                    // 更改标题
                    looksResId = DeviceViewHelper.getId(context, "tv_updateTitle");
                    if (looksResId != 0) {
                        TextView safeTitleView = (TextView) view.findViewById(looksResId);
                        int contentStrId = context.getResources().getIdentifier("enable_fake_device_title", "string", context.getPackageName());
                        if (contentStrId != 0) {
                            safeTitleView.setText(contentStrId);
                        }
                    }

                    String safeMessage = DeviceViewHelper.getString(context, "enable_fake_device");
                    // The download size is added only when the package is not installed, type is 1
                    // and size is positive. Sizes under 102.4 show as 0.1. Larger values are
                    // divided by 1048576, so 5242880 gives 5.0 for the format string.
                    if (!isInstalled && type == 1 && size > 0) {
                        if (size < 102.4f) {
                            size = 0.1f;
                        } else {
                            size = size / 1048576;
                        }
                        int testStrId = context.getResources().getIdentifier("enable_fake_device_download", "string", context.getPackageName());
                        if (testStrId != 0) {
                            StringBuilder stringBuilder = new StringBuilder(safeMessage);
                            stringBuilder.append(String.format(context.getResources().getString(testStrId), size));
                            safeMessage = stringBuilder.toString();
                        }
                    }

                    contentView.setText(safeMessage);

                    // 隐藏选提醒
                    looksResId = DeviceViewHelper.getId(context, "ll_checkbox");
                    if (looksResId != 0) {
                        LinearLayout remindLayout = (LinearLayout) view.findViewById(looksResId);
                        if (remindLayout != null) {
                            remindLayout.setVisibility(View.GONE);
                        }
                    }

                    looksResId = DeviceViewHelper.getId(context, "tv_multi_tips");
                    if (looksResId != 0) {
                        TextView tipsView = (TextView) view.findViewById(looksResId);
                        if (tipsView != null) {
                            tipsView.setVisibility(View.GONE);
                        }
                    }

                    return;
                }
            }

            // The id check sets the text only when the named string resource exists.
            int contentStrId = context.getResources().getIdentifier(strName, "string", context.getPackageName());
            if (contentStrId != 0) {
                String content = DeviceViewHelper.getString(context, strName);
                String userUseContent = DeviceViewHelper.getString(context, "more_user_use_multi");
                SpannableString spannableString = new SpannableString(content + userUseContent);
                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#4e7eea"));
                // Colors the first five characters of more_user_use_multi, right after the
                // content, with #4e7eea. Content 20 characters long gives a span from 20 to 25.
                // more_user_use_multi must have at least five characters for setSpan to accept the
                // range.
                spannableString.setSpan(foregroundSpan, content.length(), content.length() + 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                contentView.setText(spannableString);
            }
        }

        // 文件大小
        TextView viewSizeTips = null;
        looksResId = DeviceViewHelper.getId(context, "tv_multi_apk");
        if (looksResId != 0) {
            viewSizeTips = (TextView) view.findViewById(looksResId);
            String apkName = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
            boolean isInstalled = !TextUtils.isEmpty(apkName) ? GameUtil.isAppInstalled(context, apkName) : false;
            // The size line hides when the package is installed, when type is not 1 or when size
            // is not positive. Otherwise the same scaling as above feeds new_version_size2.
            if (isInstalled || type != 1 || size <= 0) {
                viewSizeTips.setVisibility(View.GONE);
            } else {
                viewSizeTips.setVisibility(View.VISIBLE);
                StringBuilder tipsBuilder = new StringBuilder();
                if (size < 102.4f) {
                    size = 0.1f;
                } else {
                    size = size / 1048576;
                }
                int stringId = context.getResources().getIdentifier("new_version_size2", "string", context.getPackageName());
                if (stringId != 0) {
                    String sizeStr = String.format(context.getResources().getString(stringId), size);
                    tipsBuilder.append(sizeStr);
                    viewSizeTips.setText(tipsBuilder);
                }
            }
        }

        TextView viewMultiTips = null;
        looksResId = DeviceViewHelper.getId(context, "tv_multi_tips");
        if (looksResId != 0) {
            viewMultiTips = (TextView) view.findViewById(looksResId);
            if (viewMultiTips != null) {
                // When no size line shows (type 3, no size, or the size view is gone), the tips
                // line is centered in its parent and its text is centered.
                if (type == 3 || size <= 0 || (viewSizeTips != null && viewSizeTips.getVisibility() == View.GONE)) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewMultiTips.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, looksResId);
                    viewMultiTips.setGravity(Gravity.CENTER);
                    viewMultiTips.setLayoutParams(layoutParams);
                }

                viewMultiTips.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The link is read on each tap, so a "dlink" saved after the dialog opened
                        // is still used.
                        String link = PrefsHelper.getString(context, "ext_app_info", "dlink", "");
                        Intent manualIntent = new Intent(context, AliWebViewActivity.class);
                        manualIntent.setPackage(context.getPackageName());
                        manualIntent.putExtra("click_url", link);
                        context.startActivity(manualIntent);
                    }
                });

                // 手动下载（本地为微信则显示手动下载提示）

                if (appInfo != null && appInfo.getAppPackageName().equals("com.tencent.mm")) {
                    viewMultiTips.setVisibility(View.VISIBLE);
                } else {
                    viewMultiTips.setVisibility(View.GONE);
                }

                if (isIdentifyPkg) {
                    viewMultiTips.setVisibility(View.GONE);
                }
            }
        }

        // The reminder checkbox and version-code row are always hidden in this dialog.
        int checkBoxResId = DeviceViewHelper.getId(context, "ll_checkbox");
        if (checkBoxResId != 0) {
            LinearLayout checkBoxLayout = (LinearLayout) view.findViewById(checkBoxResId);
            if (checkBoxLayout != null) {
                checkBoxLayout.setVisibility(View.GONE);
            }
        }

        looksResId = DeviceViewHelper.getId(context, "tv_updateVersionCode");
        Log.d("UserCenterActivity", "setContentViewMulti: resId = " + looksResId);
        if (looksResId != 0) {
            TextView verCodeText = (TextView) view.findViewById(looksResId);
            verCodeText.setVisibility(View.GONE);
        }
    }

    /**
     * Opening the center clears the red dot at once; onCreate's push load decides it again next
     * time.
     */
    private void openInformationCenter() {
        Intent intent = new Intent(context, InformationCenterActivity.class);
        startActivity(intent);
        overrideTransition(slideInAnim, slideOutAnim);
        if (notificationDot != null) {
            notificationDot.setVisibility(View.GONE);
        }
    }

    /**
     * Records entrance 6 and starts the VIP page in this package. An empty title leaves the title
     * extra off.
     */
    private void goToOpenVipPage(String from) {
        PageMonitor.setEntrance(context, 6);

        Intent vipIntent = new Intent();
        vipIntent.setClass(context, NewPayVipActivity.class);
        if (Build.VERSION.SDK_INT >= 4) {
            vipIntent.setPackage(getAppPackage());
        }
        if (!TextUtils.isEmpty(from)) {
            vipIntent.putExtra("title", from);
        }
        startActivity(vipIntent);
        overrideTransition(slideInAnim, slideOutAnim);
    }

    private void openUserInfoEdit() {
        Intent intent = new Intent(context, UserInfoEditActivity.class);
        startActivity(intent);
        overrideTransition(slideInAnim, slideOutAnim);
    }

    /**
     * Restarts every cloned app on a worker thread. It gathers the lists for uids 1 through
     * loadMaxUid, then getAppList(-1, 0), and the custom list separately. Arm64 entries get
     * openPermissionRequest instead of a restart. Every other entry has its cache removed and is
     * started, and the results are OR-ed, so one successful start is enough for the success toast.
     * The repair dialog is dismissed on the UI thread at the end.
     */
    private void repairAllApps() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InitialData initialData = InitialData.getInstance(context);
                List<GaltenorAppInfo> gModelList = initialData.getAppList(-1, 0);
                List<GaltenorAppInfo> modelList = new ArrayList<GaltenorAppInfo>();
                List<GaltenorAppInfo> customModelList = InitialData.getInstance(context).getAppList(1);
                int count = PlatSdk.loadMaxUid(context);
                // A loadMaxUid of 3 queries uids 1, 2 and 3, and their lists come before the uid 0
                // list.
                for (int i = 1; i < count + 1; i++) {
                    List<GaltenorAppInfo> appinfoList = InitialData.getInstance(context).getAppList(-1, i);
                    modelList.addAll(appinfoList);
                }
                modelList.addAll(gModelList);

                int len = modelList.size();
                // A null custom list counts as empty, so the second loop is skipped.
                int customLen = customModelList == null ? 0 : customModelList.size();

                boolean result = false;
                boolean sleepFlag = false;

                VersionManager vm = VersionManager.getInstance();
                vm.init(context);
                for (int i = 0; i < len; i++) {
                    GaltenorAppInfo modelAppinfo = modelList.get(i);
                    if (modelAppinfo != null && modelAppinfo.isArm64()) {
                        CustomPopupWindow.openPermissionRequest(context, modelAppinfo);
                    } else {
                        if (modelAppinfo != null && modelAppinfo.getAppPackageName() != null) {
                            // 连续两个需要等待的应用之间间隔一段时间
                            if (vm.isCustomMulti(context, modelAppinfo.getAppPackageName(), modelAppinfo.getUid())) {
                                // Two custom-multi apps in a row get an 800 ms gap, and an
                                // ordinary app in between resets the flag. With A and B custom and
                                // C plain, only B waits.
                                if (sleepFlag) {
                                    try {
                                        Thread.sleep(800);
                                    } catch (Exception e) {
                                    }
                                }
                                sleepFlag = true;
                            } else {
                                sleepFlag = false;
                            }

                            PlatSdk.removeAppCache(context, modelAppinfo);
                            GameUtil.getInstance();
                            // The bitwise OR still calls startAppForUid and keeps any earlier true
                            // result.
                            result = PlatSdk.getInstance().startAppForUid(context, GameUtil.resolveInstalledApk(context, modelAppinfo.getAppPackageName()), false, modelAppinfo.getUid()) | result;
                        }
                    }
                }

                for (int i = 0; i < customLen; i++) {
                    GaltenorAppInfo modelAppinfo = customModelList.get(i);
                    if (modelAppinfo != null && modelAppinfo.isArm64()) {
                        CustomPopupWindow.openPermissionRequest(context, modelAppinfo);
                    } else {
                        if (modelAppinfo != null && modelAppinfo.getAppPackageName() != null) {
                            PlatSdk.removeAppCache(context, modelAppinfo);
                            GameUtil.getInstance();
                            // Custom entries start through startAppQuiet, without a uid and
                            // without the gap.
                            result = PlatSdk.getInstance().startAppQuiet(context, GameUtil.resolveInstalledApk(context, modelAppinfo.getAppPackageName()), true) | result;
                        }
                    }
                }

                Log.d("UserCenterActivity", "POP_TYPE_HANDLE ret = " + result);

                // No toast is shown when every start returned false, or when the success text is
                // empty.
                if (result) {
                    final String repairSuccessTips = DefaultUtils.getString(context, "repair_success");
                    if (!TextUtils.isEmpty(repairSuccessTips)) {
                        ToastUtil.showToast(context, repairSuccessTips);
                    }
                }

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (repairManager != null) {
                            repairManager.dismissProgressDialog();
                            repairManager.setContext(null);
                        }
                    }
                });

            }
        }).start();
    }

    private void runOnUi(Runnable runnable) {
        // Once the user has left, the fragment has no activity, and onDestroy has already
        // dismissed the dialog.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * The animation ids are the ones onClick resolved just before calling this.
     */
    private void goToLogin(int slideInAnim, int slideOutAnim) {
        Log.d("UserCenterActivity", "enterLogin()");
        Intent intent = new Intent(context, LoginActivity.class);
        startActivity(intent);
        overrideTransition(slideInAnim, slideOutAnim);
    }

    /**
     * Request 1 carries a picked image, handled by the path for the running Android version.
     * Request 2 is the crop result: it is read from cropOutputUri and shown as the avatar on this
     * screen only. A result other than RESULT_OK does nothing. For request 2, a null data intent
     * also returns, even if the crop file exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("UserCenterActivity", "requestCode" + requestCode + " resultCode:_" + resultCode);
        switch (requestCode) {
            case 1:
                Log.d("UserCenterActivity", "CHOOSE_PHOTO:_");
                if (resultCode == Activity.RESULT_OK) {
                    // 判断手机系统版本号
                    if (Build.VERSION.SDK_INT >= 19) {
                        // 4.4及以上系统使用这个方法处理图片
                        handleImageOnKitKat(data);
                    } else {
                        // 4.4以下系统使用这个方法处理图片
                        handleImageBeforeKitKat(data);
                    }
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) return;// 数据为空直接返回
                    try {
                        // The crop file is decoded at full size. If it cannot be opened, the error
                        // is printed and the avatar keeps its image.
                        Bitmap mBitmap = BitmapFactory.decodeStream(getContentResolverCompat()
                                .openInputStream(cropOutputUri));
                        avatarIcon.setImageBitmap(mBitmap);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Goes through getActivity, so callers need the fragment attached.
     */
    private ContentResolver getContentResolverCompat() {
        return getActivity().getContentResolver();
    }

    /**
     * Last picked image URI and its path as found by queryImagePath. The path is null when the
     * provider gives none.
     */
    private Uri selectedImageUri;
    private String selectedImagePath;

    /**
     * Resolves a picked URI. Media documents, download documents, plain content URIs and file URIs
     * each set selectedImagePath where they can, then start the crop. A document URI from any
     * other authority starts no crop and sets no path.
     */
    @TargetApi(19)
    private void handleImageOnKitKat(Intent data) {
        Log.d("UserCenterActivity", "handleImageOnKitKat:_");
        selectedImagePath = null;
        selectedImageUri = data.getData();

        if (DocumentsContract.isDocumentUri(context, selectedImageUri)) {
            // 如果是document类型的Uri，则通过document id 处理
            String docId = DocumentsContract.getDocumentId(selectedImageUri);
            if ("com.android.providers.media.documents".equals(selectedImageUri.getAuthority())) {
                // A docId of "image:42" splits to "42", so the selection reads "_id=42".
                String id = docId.split(":")[1];// 解析出数字格式的ID
                String selection = MediaStore.Images.Media._ID + "=" + id;
                selectedImagePath = queryImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                startImageCrop(selectedImageUri);
            } else if ("com.android.providers.downloads.documents".equals(selectedImageUri.getAuthority())) {
                // A numeric download id is appended to the public downloads URI. Newer ids such as
                // "msf:42" or "raw:/path" are not numbers: the picked document itself is cropped.
                if (!TextUtils.isDigitsOnly(docId)) {
                    startImageCrop(selectedImageUri);
                    return;
                }
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(docId));
                selectedImagePath = queryImagePath(contentUri, null);
                startImageCrop(contentUri);
            }
        } else if ("content".equalsIgnoreCase(selectedImageUri.getScheme())) {
            // 如果是content类型的Uri
            selectedImagePath = queryImagePath(selectedImageUri, null);
            startImageCrop(selectedImageUri);
        } else if ("file".equalsIgnoreCase(selectedImageUri.getScheme())) {
            // 如果是file类型的Uri，直接获取图片路径即可
            selectedImagePath = selectedImageUri.getPath();
            startImageCrop(selectedImageUri);
        }
    }

    /**
     * Set by startImageCrop before each crop; onActivityResult reads it for request 2. It stays
     * null until the first crop.
     */
    Uri cropOutputUri;

    /**
     * Returns the _data column of the first row, or null when the query gives no cursor or no
     * rows. The cursor is closed in both cases.
     */
    private String queryImagePath(Uri uri, String selection) {
        // 通过Uri和selection来获取真实的图片路径
        Cursor cursor = getContentResolverCompat().query(uri, null, selection, null, null);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString((cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Queries the picked URI directly for its path, then crops it.
     */
    private void handleImageBeforeKitKat(Intent data) {
        Log.d("UserCenterActivity", "handleImageBeforeKitKat:_");
        selectedImageUri = data.getData();
        selectedImagePath = queryImagePath(selectedImageUri, null);
        startImageCrop(selectedImageUri);
    }

    /**
     * Asks for a square 300 by 300 JPEG with return-data off, so the picture comes back only
     * through the output file. Each crop gets a file name from the current time, so a new crop
     * never reuses an old result.
     */
    private void startImageCrop(Uri sourceUri) {
        // The crop writes to a new file in the app's cache folder, so the picked picture stays as
        // it is, and request 2 reads the result from there.
        cropOutputUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                new File(CustomImageUtil.getCachePath(context), "crop_" + System.currentTimeMillis() + ".jpg"));
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(sourceUri, "image/*");
        cropIntent.putExtra("crop", true);
        cropIntent.putExtra("aspectX", 1);// 宽高比例
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 300);// 切图大小
        cropIntent.putExtra("outputY", 300);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("return-data", false);// 是否返回数据
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        // The clip data carries the grant that lets the crop app read the source and write the file.
        cropIntent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, cropOutputUri));
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(cropIntent, 2);
    }

    /**
     * Dismisses both dialogs and clears their contexts. A repair thread still running afterwards
     * finds no activity in runOnUi and skips its own dismissal.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (repairManager != null) {
            repairManager.dismissProgressDialog();
            repairManager.setContext(null);
        }

        if (updateManager != null) {
            updateManager.dismissProgressDialog();
            updateManager.setContext(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        statusBarInitialized = false;
    }

    /**
     * Shows the check dialog and fetches the update XML on a worker thread. A parsed reply stores
     * MD5, version name and code in preferences, then sends what 1 with the server code, name,
     * content and size. Any exception in the thread sends what 0. If the SSL socket factory cannot
     * be built, the error is only printed and no thread starts.
     */
    public void onDataChanged() {
        updateManager.showProgressDialog("now_check");
        try {
            final SSLSocketFactory sf = VersionManager.getInstance().createSslSocketFactory();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String checkUrl = UpdateChecker.getInstance(context).getCheckUrl();

                    HttpURLConnection connection = null;
                    HttpsURLConnection httpsConnection = null;
                    InputStream inputStram = null;
                    // HTTPS is chosen by the "https" prefix and uses the factory from
                    // VersionManager; any other URL uses plain HttpURLConnection. A null URL makes
                    // new URL throw, which leads to what 0.
                    boolean isHttps = checkUrl != null && checkUrl.startsWith("https");
                    try {
                        URL infoUrl = new URL(checkUrl);
                        if (isHttps) {
                            httpsConnection = (HttpsURLConnection) infoUrl.openConnection();
                        } else {
                            connection = (HttpURLConnection) infoUrl.openConnection();
                        }

                        if (isHttps) {
                            httpsConnection.setSSLSocketFactory(sf);
                            // Connect and read each time out after 5 seconds. A timeout throws and
                            // becomes what 0.
                            httpsConnection.setConnectTimeout(5000);
                            httpsConnection.setReadTimeout(5000);
                            httpsConnection.setRequestMethod("GET");
                            httpsConnection.connect();
                        } else {
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(5000);
                            connection.setRequestMethod("GET");
                            connection.connect();
                        }

                        if (isHttps) {
                            inputStram = httpsConnection.getInputStream();
                        } else {
                            inputStram = connection.getInputStream();
                        }

                        AppUpdateInfo appUpdateInfo = ApkXmlReadUtil.getInstance().parseXml(inputStram);
                        // When the parser returns null, the thread ends here without sending a
                        // message.
                        if (appUpdateInfo == null) {
                            return;
                        }

                        String serverVersionCode = appUpdateInfo.getVersionCode();
                        serverDownloadUrl = appUpdateInfo.getDownloadUrl();
                        serverVersionName = appUpdateInfo.getVersionName();
                        String md5 = appUpdateInfo.getMd5();
                        String content = appUpdateInfo.getContent();
                        // MD5, version name and code are saved before the message is sent, so they
                        // are stored even if the fragment is gone when the result arrives.
                        SharedPrefsHelper.getInstance(context).putString3("MD5", md5);
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("serverVersionCode", serverVersionCode);
                        if (!TextUtils.isEmpty(serverVersionName)) {
                            bundle.putString("verName", serverVersionName);
                        }
                        if (!TextUtils.isEmpty(content)) {
                            bundle.putString("content", content);
                        }

                        String size = appUpdateInfo.getSize();
                        if (size != null) {
                            if (size.length() > 0) {
                                try {
                                    // size must be a whole number: "2048" is stored as 2048.0f,
                                    // while "2.5" throws and the key is left out, so the handler
                                    // reads its default of 0.
                                    bundle.putFloat("size", Integer.parseInt(size));
                                } catch (Exception e) {
                                }
                            }
                        }
                        SharedPrefsHelper.getInstance(context).putString3("mVerName", serverVersionName);
                        SharedPrefsHelper.getInstance(context).putString3("mVerCose", serverVersionCode);
                        msg.setData(bundle);
                        msg.what = 1;
                        messageHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = 0;
                        messageHandler.sendMessage(msg);
                    } finally {
                        // Whichever connection was opened is released, whether the request worked
                        // or failed.
                        if (connection != null) connection.disconnect();
                        if (httpsConnection != null) httpsConnection.disconnect();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers through the activity, so it needs the fragment attached.
     */
    private void registerReceiver(ApkDownloadCompleteReceiver downloadReceiver, IntentFilter filter) {
        getActivity().registerReceiver(downloadReceiver, filter);
    }

    /**
     * True when PayType returns a pay object for type 5. onCreate calls it from a worker thread.
     */
    public boolean dispatchVisible() {
        BasePay pay = PayType.getPayByType(context, 5);
        Log.d("UserCenterActivity", "PAY_TAG pay = " + pay);
        return pay != null;
    }

    /**
     * Set from outside this class. notifyBack calls it for the back icon and after the engine is
     * enabled.
     */
    ActionListener backCallback;
    public interface ActionListener {
        void onAction();
    }

    /**
     * Default listener whose callback does nothing.
     */
    public ValueListener listener = new ValueListener() {
        @Override
        public void onValueChanged(boolean isFullScreen) {
        }
    };

    public interface ValueListener {
        void onValueChanged(boolean isFullScreen);
    }


}
