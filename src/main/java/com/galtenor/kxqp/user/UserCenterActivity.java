/*
 * Runs the user-center screen: it inflates a flavor-specific layout, looks up each entry row
 * together with an integer code, and on every resume re-reads login, VIP, sharing, ticket and
 * version state to decide which rows show and what the header displays. All row clicks go to
 * onClick, which switches on the view's tag; those tag numbers match the codes used in initViews
 * and the 9/10 tags that onResume writes on the avatar. The update check runs on an I/O thread and
 * reports back through a main-looper handler, which closes the loading dialog and then opens
 * either an error page or a web page. Picture results come back through onActivityResult: results
 * for request 1 are resolved to a URI and handed to a crop activity started with request 2, whose
 * output file is then decoded into the avatar.
 */
package com.galtenor.kxqp.user;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.bean.ActivityTicketBean;
import com.galtenor.kxqp.bean.TicketResponseBean;
import com.galtenor.kxqp.cleanmaster.manager.CleanManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.intercept.AdInterceptor;
import com.galtenor.kxqp.model.HighPraiseBean;
import com.galtenor.kxqp.model.ResponseData;
import com.galtenor.kxqp.pay.PayHandleUtil;
import com.galtenor.kxqp.pay.PayInterfaceUtil;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NoAdVipUpgradeUtil;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.share.ShareForPay;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.points.SignInActivity;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.EventLogger;
import com.galtenor.kxqp.sdk.PageMonitor;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.ui.BaseFragmentActivity;
import com.galtenor.kxqp.ui.DataMoveActivity;
import com.galtenor.kxqp.ui.HelpCenterActivity;
import com.galtenor.kxqp.ui.HighPraiseActivity;
import com.galtenor.kxqp.ui.InformationCenterActivity;
import com.galtenor.kxqp.ui.MoreSettingActivity;
import com.galtenor.kxqp.ui.MyTicketActivity;
import com.galtenor.kxqp.ui.NoticeficationCenterActivity;
import com.galtenor.kxqp.ui.PayWebViewActivity;
import com.galtenor.kxqp.ui.PrivacySettingActivity;
import com.galtenor.kxqp.ui.StyleSettingActivity;
import com.galtenor.kxqp.ui.TaskManagerActivity;
import com.galtenor.kxqp.ui.minify.util.MinifyUtil;
import com.galtenor.kxqp.ui.userguide.UserGuideEntryActivity;
import com.galtenor.kxqp.util.ActivityStack;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.ApkXmlReadUtil;
import com.galtenor.kxqp.util.AppUpdateInfo;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DefaultUtils;
import com.galtenor.kxqp.util.DisplayUtil;
import com.galtenor.kxqp.util.EmptyChecker;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.PageTimeTracker;
import com.galtenor.kxqp.util.PayPathManager;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SharedPrefsHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.SpAesUtilExt;
import com.galtenor.kxqp.util.TaskUtils;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.UpdateChecker;
import com.galtenor.kxqp.util.UserUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listener for every clickable row. The view fields are filled by initViews and are null if
 * the flavor layout fails to inflate. The fields that hold state (click times, animations, crop
 * URI, update details) are described where they are declared.
 */
public class UserCenterActivity extends BaseFragmentActivity implements View.OnClickListener {
    private static final String TAG = "UserCenterActivity";
    private ImageView backIcon;
    private ImageView userIcon;
    private View userInfoLayout;
    private TextView userNameText;
    private ImageView notificationImg;
    private ImageView vipIcon;

    private RelativeLayout openVipLayout;
    private RelativeLayout myVipLayout;
    private RelativeLayout myTicketLayout;
    private RelativeLayout notifyManageLayout;

    private RelativeLayout moreSettingsLayout;
    private RelativeLayout taskManagerLayout;
    private RelativeLayout dataMoveLayout;
    private RelativeLayout sharePrizeLayout;
    private RelativeLayout shareFriendLayout;
    private RelativeLayout updateLayout;
    private RelativeLayout aboutMultiLayout;
    private RelativeLayout lockManagerLayout;
    private RelativeLayout oneKeyRepairLayout;

    private RelativeLayout hwGiftLayout;
    private FrameLayout notificationCenterLayout;
    private RelativeLayout switchStyleLayout;
    private RelativeLayout helpFeedbackLayout;
    private RelativeLayout multiEngineLayout;
    private RelativeLayout wechatCleanLayout;

    private ImageView notificationDot;

    private ImageView accountSettingView;
    private ImageView sexIcon;
    private TextView expirationText;
    private TextView styleNameText;
    private TextView ticketContentText;
    /**
     * Last picked image URI and its resolved file path, set by handleKitKatImage or
     * handleLegacyImage before cropping; imagePath is reset to null at the start of the API 19+
     * path, so a failed lookup does not keep an older path.
     */
    private Uri imageUri;
    private String imagePath;
    /**
     * Content URI of the cache file the crop activity writes into; it is replaced on each
     * cropImage call and read back by request 2 in onActivityResult.
     */
    Uri cropImageUri;

    private ImageView iconEditBg;
    private TextView iconEditText;

    /**
     * Filled from the parsed update XML on the checkVersion worker thread, not on the main thread.
     */
    private String versionName;
    private String downloadUrl;
    /**
     * loadingHelper backs the update-check dialog and repairHelper backs the repair dialog;
     * onDestroy dismisses both and detaches their context.
     */
    private ProgressDialogHelper loadingHelper;
    private ProgressDialogHelper repairHelper;

    private Context context;
    private View rootView;
    private SharedPreferences sp;

    private LinearLayout signContainer;
    private RelativeLayout signInLayout;
    private RelativeLayout mallLayout;
    private View updateMultiView;
    private View wxDataMoveView;
    private RelativeLayout userGuideLayout;
    private RelativeLayout highPraiseLayout;
    private TextView highPraiseText;

    /**
     * Timestamps of the two most recent tagged clicks, oldest first; onClick shifts them on every
     * tagged click to debounce taps.
     */
    private long[] mClickTimes = new long[2];

    /**
     * Transition animations for screens opened from onClick and from the handler; they stay 0
     * until the first tagged click sets them to the slide animations.
     */
    private int enterAnim;
    private int exitAnim;

    /**
     * Receives update-check results from checkVersion's worker thread. It overrides
     * dispatchMessage rather than handleMessage, so every message sent to it lands here, and the
     * loading dialog is closed before either outcome is handled.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            loadingHelper.dismissProgressDialog();
            switch (msg.what) {
                // Message 0 means the check failed or the XML could not be parsed; the user is
                // sent to the update error screen instead.
                case 0:
                    Intent intent = new Intent(context, VersionUpdateErrorActivity.class);
                    startActivity(intent);
                    overridePendingTransition(enterAnim, exitAnim);
                    break;
                case 1:
                    String versionInfo = (String) getResources().getText(R.string.now_is_new_version);
                    boolean isNewVersion = false;
                    Bundle bundle = msg.getData();
                    // The server code is absent when the XML gave none; the stored isNewVersion
                    // flag is then left unchanged and the web page is told there is no newer
                    // version.
                    String netVersionCode = (String) bundle.get("serverVersionCode");
                    if (!EmptyChecker.isEmpty(netVersionCode)) {
                        int localVersionCode = UpdateChecker.getInstance(context).getLocalVersionCode();
                        // isNewer compares the local version code with the parsed server code. The
                        // result is saved as isNewVersion, which onResume reads to show the red
                        // update marker.
                        Boolean isNewer = UpdateChecker.getInstance(context).isNewer(localVersionCode, Integer.parseInt(netVersionCode));
                        SharedPrefsHelper.getInstance(context).putBoolean("isNewVersion", isNewer.booleanValue());
                        isNewVersion = isNewer;
                        if (isNewer) {
                            // Only a newer version triggers this broadcast; the "from" extra marks
                            // the user center as the sender.
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("HaveNewVersion");
                            intentBroadcast.putExtra("msg", "msg");
                            intentBroadcast.putExtra("from", "usercenter");
                            context.sendBroadcast(intentBroadcast);
                        }
                    }
                    // The size is only logged; it defaults to 0 when checkVersion could not parse
                    // it as an integer.
                    float size = bundle.getFloat("size", 0);
                    Log.d(TAG, "isNewVersion = " + isNewVersion + "size = " + size);
                    Intent intentWeb = new Intent(context, AliWebViewActivity.class);
                    // The version page opens only when a check URL is configured; check_version
                    // tells it whether a newer build exists. With an empty URL the result is only
                    // logged.
                    if (!TextUtils.isEmpty(CommonData.CHECK_VERSION_URL)) {
                        intentWeb.putExtra("click_url", CommonData.CHECK_VERSION_URL);
                        intentWeb.putExtra("check_version", isNewVersion);
                        intentWeb.putExtra("from", "new_version");
                        startActivity(intentWeb);
                        overridePendingTransition(enterAnim, exitAnim);
                    } else {
                        Log.d(TAG, "empty url");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers with the shared activity stack (onDestroy removes it), opens the USERINFO
        // preferences in mode 0 (private) for later reads, and looks up views only if the flavor
        // layout inflated.
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        context = this;
        sp = getSharedPreferences("USERINFO", 0);
        rootView = FlavorUtil.inflateLayout(context, "activity_user_center");
        if (rootView != null) {
            setContentView(rootView);
            initViews();
        }
        // Everything below runs once per creation; per-visit refreshes happen in onResume.
        PayPathManager.getInstance().doStatisticForPayResult(context);
        // Counts unread push items, leaving out third-party-app items, and shows the notification
        // dot when the count is above 0. Example: four items with read flags 0, 0, 1, 0, where one
        // unread item has THIRD_APP_TYPE, give a count of 2 and the dot is shown. A null list
        // leaves the dot unchanged.
        PushItemLoader.getInstance().loadPushItems(context, new PushItemLoader.LoadCallback() {
            @Override
            public void onLoaded(List<BaseBean> list) {
                if (list != null) {
                    int unreadSize = 0;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getRead() == 0) {
                            if (!TextUtils.equals(list.get(i).getType(), PushItem.THIRD_APP_TYPE)) {
                                unreadSize++;
                            }
                        }
                    }
                    if (notificationDot != null) {
                        if (unreadSize > 0) {
                            notificationDot.setVisibility(View.VISIBLE);
                        } else {
                            notificationDot.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        // checkVersion shows this dialog and the handler dismisses it, so the helper needs this
        // activity as its context first; onDestroy sets it back to null.
        loadingHelper = ProgressDialogHelper.getInstance();
        loadingHelper.setContext(context);

        // Both pay-status checks run on the I/O pool and their results are only written to the
        // log.
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "wechatPayStatus start");
                Log.d(TAG, "wechatPayStatus = " + PayHandleUtil.checkWeChatPayStatus(context)
                        + ", jdPayStatus=" + PayHandleUtil.checkJdPayStatus(context));
            }
        });
    }

    /**
     * Fetches the user's activity tickets on each resume and updates the ticket subtitle. Without
     * a network it returns at once and leaves the text as it was. Failures are only logged.
     */
    private void requestTicketInfo() {
        if (!PhoneInfoUser.isNetworkAvailable(context)) {
            return;
        }
        // Mode 4 is MODE_MULTI_PROCESS, so values written by other processes are reloaded; API
        // levels below 11 fall back to the private mode 0.
        int mode = Build.VERSION.SDK_INT < 11 ? 0 : 4;
        SharedPreferences sp = getSharedPreferences("USERINFO", mode);
        final String data = UserUtil.getInstance().getSupportParamsString(sp, context);
        Log.d(TAG, "requestParams = " + data);
        // Empty support parameters mean no request can be built; the user sees a server-error
        // toast and nothing is sent.
        if (TextUtils.isEmpty(data)) {
            ToastUtil.showToast(context, context.getString(R.string.server_exception));
            return;
        }
        // The parameters are encrypted with the default key before posting. The reply goes the
        // other way: it is decoded with PayUtil.xorDecode and CommonData.AESKey, then parsed by
        // MyTicketActivity's parser.
        String content = AesUtils.encryptWithDefaultKey(data);
        Log.d(TAG, "content = " + content);
        HttpRequestHelper httpRequestHelper = HttpRequestHelper.getInstance();
        httpRequestHelper.fetchWithParams(CommonData.MY_TICKET_URL, content, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "response = " + response);
                // An empty reply is ignored. Any decode or parse exception is caught and logged,
                // so the ticket text keeps its previous value.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        String responseNew = PayUtil.xorDecode(response, CommonData.AESKey, "utf-8");
                        TicketResponseBean responseBean = MyTicketActivity.parseTicketResponse(responseNew);
                        refreshTicketInfo(responseBean);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "exception = " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d(TAG, "onfalied = " + info);
                Log.d(TAG, context.getString(R.string.server_exception));
            }
        });
    }

    /**
     * Chooses the ticket subtitle in priority order: an expiring ticket first, then an open
     * activity (non-empty URL and end time after server time), otherwise blank. Example: no
     * expiring tickets, URL set, serverTime 1000 and endTime 1500 give timeDiff 500, so
     * join_for_ticket is shown. A null ticket list counts as having no expiring tickets.
     */
    private void refreshTicketInfo(TicketResponseBean responseBean) {
        String url = responseBean.getUrl();
        long serverTime = responseBean.getServerTime();
        long endTime = responseBean.getEndTime();
        long timeDiff = endTime - serverTime;
        List<ActivityTicketBean> ticketsList = responseBean.getTicketList();
        // true when any ticket is about to expire
        boolean isTicketLoss = false;
        if (ticketsList != null) {
            Log.d(TAG, "ticketsList size = " + ticketsList.size());
            // Null entries are skipped, and the loop stops at the first ticket that will expire
            // because one is enough to pick the warning text.
            for (int i = 0; i < ticketsList.size(); i++) {
                ActivityTicketBean ticketBean = ticketsList.get(i);
                if (ticketBean != null) {
                    if (ticketBean.isWillExpire()) {
                        isTicketLoss = true;
                        break;
                    }
                }
            }
        }
        Log.d(TAG, "url = " + url);
        if (isTicketLoss) {
            if (ticketContentText != null) {
                ticketContentText.setText(R.string.ticket_will_lose);
            }
        } else {
            if (!TextUtils.isEmpty(url) && timeDiff > 0) {
                if (ticketContentText != null) {
                    ticketContentText.setText(R.string.join_for_ticket);
                }
            } else {
                ticketContentText.setText("");
            }
        }
    }

    /**
     * Rebuilds everything that can change while the user is on another screen: row icons, login
     * header, VIP and share rows, version marker, style name, the multi-update row and the
     * high-praise row.
     */
    @Override
    protected void onResume() {
        // In points mode the title bar and its background are turned off before super.onResume(),
        // so both flags are already set when the base class's onResume runs.
        if (GlobalConfigManager.isPointsMode(context)) {
            setTitleBarEnabled(false);
            setApplyTitleBg(false);
        }
        Log.d(TAG, "onResume: ");
        super.onResume();
        // Page 3 is timed from here until onPause reports it with the same id.
        PageTimeTracker.recordStartTime(3);
        if (GlobalConfigManager.isPointsMode(context)) {
            // Points mode paints both top views and the status bar with the sign-in background;
            // other modes use the flavor's title background.
            VmCapFlagBase.findView("main_top", this).setBackgroundResource(R.drawable.bg_sign_in_status_bar);
            VmCapFlagBase.findView("top", this).setBackgroundResource(R.drawable.bg_sign_in_status_bar);
            setStatusBarDrawable(context, getResources().getDrawable(R.drawable.bg_sign_in_status_bar));
        } else {
            VmCapFlagBase.applyBackground(VmCapFlagBase.findView("main_top", this), FlavorUtil.getBackground(context, "add_title_bg"), "main_top");
        }
        // Each row icon is replaced by the flavor's named icon. Some rows share a source: both VIP
        // rows use open_vip, both share rows use share_prize, both update rows use
        // usercenter_update, and both data-move rows use ic_data.
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_open_vip", this), FlavorUtil.getIcon(context, "open_vip"), "ic_open_vip");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_my_vip", this), FlavorUtil.getIcon(context, "open_vip"), "ic_my_vip");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_multi", this), FlavorUtil.getIcon(context, "icon_multi_user_center"), "ic_multi");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_my_ticket", this), FlavorUtil.getIcon(context, "icon_ticket"), "ic_my_ticket");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_share_prize", this), FlavorUtil.getIcon(context, "share_prize"), "ic_share_prize");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_share_friend", this), FlavorUtil.getIcon(context, "share_prize"), "ic_share_friend");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_lock_manager", this), FlavorUtil.getIcon(context, "icon_center_lock"), "ic_lock_manager");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_task_manager", this), FlavorUtil.getIcon(context, "cache_manager"), "ic_task_manager");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_one_key_repair", this), FlavorUtil.getIcon(context, "icon_no_key_repair"), "ic_one_key_repair");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_more_settings", this), FlavorUtil.getIcon(context, "more_setting"), "ic_more_settings");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_switch_style", this), FlavorUtil.getIcon(context, "ic_style"), "ic_switch_style");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_update", this), FlavorUtil.getIcon(context, "usercenter_update"), "ic_update");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_update_multi", this), FlavorUtil.getIcon(context, "usercenter_update"), "ic_update_multi");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_help_feedback", this), FlavorUtil.getIcon(context, "ic_help_feedback"), "ic_help_feedback");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_about_multi", this), FlavorUtil.getIcon(context, "about_multi"), "ic_about_multi");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_sign", this), FlavorUtil.getIcon(context, "sign"), "ic_sign");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_mall", this), FlavorUtil.getIcon(context, "mall"), "ic_mall");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_hw_gift", this), FlavorUtil.getIcon(context, "lb"), "ic_hw_gift");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_data_move", this), FlavorUtil.getIcon(context, "ic_data"), "ic_data_move");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_wx_data_move", this), FlavorUtil.getIcon(context, "ic_data"), "ic_wx_data_move");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_high_praise", this), FlavorUtil.getIcon(context, "icon_high_praise"), "ic_high_praise");
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("icon_privacy_setting", this), FlavorUtil.getIcon(context, "icon_privacy_setting"), "icon_privacy_setting");
        // The guide icon is set only when initViews also made the guide row visible.
        if (GlobalConfigManager.isUserGuideEnabled(this)) {
            VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("ic_user_guide_picture", this), FlavorUtil.getIcon(context, "user_guide_icon"), "ic_user_guide_picture");
        }
        VmCapFlagBase.applyImage((ImageView) VmCapFlagBase.findView("iv_wechat_clean", this), FlavorUtil.getIcon(context, "icon_wechat_clean"), "iv_wechat_clean");
        boolean isLogin = SpAesUtil.getInstance().getBoolean2(sp, CommonData.USER_STATUS);
        // The share sign is stored per user in the "alipay" preferences under "share_sign" plus
        // the user id; -1 means nothing is stored. The value 12 swaps the share-prize row for the
        // share-friend row below.
        SharedPreferences share = context.getSharedPreferences("alipay", Build.VERSION.SDK_INT < 11 ? 0 : 4);
        String userid = SpAesUtil.getInstance().getUserId(context);
        int shareSign = share.getInt("share_sign" + userid, -1);

        // The ticket request is made on every resume, whether or not the user is logged in.
        requestTicketInfo();

        updateLoginViews(isLogin);
        // switchFlag stays true unless the stored ext_app_info "enabled" value is anything other
        // than 1; the multi-update row check below reads it.
        boolean switchFlag = true;
        if (isLogin) {
            // Tag 9 makes onClick open the profile editor; the logged-out branch writes 10, which
            // opens login. Because onResume rewrites the tag each time, the same avatar switches
            // behavior after logging in or out.
            userIcon.setTag(9);
            if (userInfoLayout != null) {
                userInfoLayout.setTag(9);
            }

            // The avatar file is named "usericon" plus the user id in the icon folder. It is
            // decoded down to about 400x400 and rounded; if there is no file, the default
            // logged-in icon is shown.
            String usersPath = CustomImageUtil.getUserIconPath(context) + File.separator + "usericon" + userid;
            Bitmap head = CustomImageUtil.decodeSampledBitmap(usersPath, 400, 400);
            if (head != null) {
                Log.d(TAG, "\u5934\u50cf\u5df2\u5b58\u5728\uff0c\u76f4\u63a5\u8bbe\u7f6e");
                userIcon.setImageBitmap(CustomImageUtil.createRoundedBitmap(head, 400, 400, 0, 0));
            } else {
                userIcon.setImageResource(R.drawable.icon_login);
            }
            if (sexIcon != null) {
                // Stored sex 1 shows the male badge and 2 the female badge; any other value,
                // including an unset 0, hides it.
                int sex = SpAesUtil.getInstance().getInt2(sp, CommonData.USER_SEX);
                if (sex == 1) {
                    sexIcon.setVisibility(View.VISIBLE);
                    sexIcon.setImageResource(R.drawable.man_superscript);
                } else if (sex == 2) {
                    sexIcon.setVisibility(View.VISIBLE);
                    sexIcon.setImageResource(R.drawable.woman_superscript);
                } else {
                    sexIcon.setVisibility(View.GONE);
                }
            }
            // Display name priority: nickname, then masked phone number, then the generic
            // logged-in text. Masking keeps the first three characters and everything from index
            // 7, so "12345678901" becomes "123****8901".
            if (!TextUtils.isEmpty(SpAesUtil.getInstance().getString2(sp, CommonData.USER_NICKNAME))) {
                userNameText.setText(SpAesUtil.getInstance().getString2(sp, CommonData.USER_NICKNAME));
            } else {
                String number = SpAesUtil.getInstance().getString2(sp, CommonData.USER_PHONENUMBER);
                if (!TextUtils.isEmpty(number)) {
                    number = number.substring(0, 3) + "****" + number.substring(7);
                    userNameText.setText(number);
                } else {
                    userNameText.setText(R.string.has_login);
                }
            }
            // The open-VIP row is shown only to users with a V001 value of 0 or less who are not
            // VIP; any positive value or VIP status hides it.
            int plus = SpAesUtil.getInstance().getUserV001(context);
            if (plus <= 0 && !VipManager.isUserVip(context)) {
                openVipLayout.setVisibility(View.VISIBLE);
            } else {
                openVipLayout.setVisibility(View.GONE);
            }
            if (shareSign == 12) {
                sharePrizeLayout.setVisibility(View.GONE);
                shareFriendLayout.setVisibility(View.VISIBLE);
            } else {
                sharePrizeLayout.setVisibility(View.VISIBLE);
                shareFriendLayout.setVisibility(View.GONE);
            }

            // The my-VIP row is the reverse of the open-VIP row, but it also needs
            // PayUtil.isSupported, so both rows can be hidden at once.
            if (((SpAesUtil.getInstance().getUserV001(context) > 0) || VipManager.isUserVip(context)) && PayUtil.isSupported(context)) {
                myVipLayout.setVisibility(View.VISIBLE);
            } else {
                myVipLayout.setVisibility(View.GONE);
            }
            // The account-setting marker appears only when no phone number is stored for the
            // logged-in user.
            String phoneNum = SpAesUtil.getInstance().getString2(sp, CommonData.USER_PHONENUMBER);
            if (accountSettingView != null) {
                if (TextUtils.isEmpty(phoneNum)) {
                    accountSettingView.setVisibility(View.VISIBLE);
                } else {
                    accountSettingView.setVisibility(View.GONE);
                }
            }
            updateExpirationText();
            // When logged in, the gift row is hidden whatever initViews decided; only the
            // logged-out branch can show it again.
            if (hwGiftLayout != null) {
                hwGiftLayout.setVisibility(View.GONE);
            }
        } else {
            // Logged-out header: default icon and text, tag 10 so a tap opens login, and no sex
            // badge.
            userIcon.setImageResource(R.drawable.icon_unlogin);
            userNameText.setText(R.string.user_unlogin);
            userIcon.setTag(10);
            if (userInfoLayout != null) {
                userInfoLayout.setTag(10);
            }
            sexIcon.setVisibility(View.GONE);
            // With pay-without-login, VIP rows follow the stored V001 value just as for logged-in
            // users; otherwise the open-VIP row depends only on pay support and the my-VIP row
            // stays hidden.
            if (GameUtil.isPayWithoutLogin(context)) {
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

            // Logged out, the share-friend row also replaces the share-prize row whenever paying
            // is not supported.
            if (shareSign == 12 || !PayUtil.isSupported(context)) {
                sharePrizeLayout.setVisibility(View.GONE);
                shareFriendLayout.setVisibility(View.VISIBLE);
            } else {
                sharePrizeLayout.setVisibility(View.VISIBLE);
                shareFriendLayout.setVisibility(View.GONE);
            }
            if (GameUtil.isPayWithoutLogin(context)) {
                if (SpAesUtil.getInstance().getUserV001(context) > 0) {
                    myVipLayout.setVisibility(View.VISIBLE);
                } else {
                    myVipLayout.setVisibility(View.GONE);
                }
            } else {
                myVipLayout.setVisibility(View.GONE);
            }
            if (accountSettingView != null) {
                accountSettingView.setVisibility(View.GONE);
            }
            // The expiry text is refreshed while logged out only in pay-without-login mode;
            // otherwise it keeps whatever it showed before.
            if (GameUtil.isPayWithoutLogin(context)) {
                updateExpirationText();
            }
            if (hwGiftLayout != null) {
                // The gift row needs both the server switch set to 1 and a non-empty gift URL in
                // universal_file; case 25 in onClick opens that same URL.
                if (PrefsHelper.getInt(context, "universal_file", "hw_gift_switch", 0) == 1
                        && !TextUtils.isEmpty(PrefsHelper.getString(context, "universal_file", "hw_gift_url", ""))) {
                    hwGiftLayout.setVisibility(View.VISIBLE);
                } else {
                    hwGiftLayout.setVisibility(View.GONE);
                }
            }
        }

        // The badge follows a priority order: full VIP, then subscription, then membership.
        // Example: a user with both subscription and membership gets the no-ad badge. With none of
        // the three the badge is hidden.
        if ((VipManager.isFullVip(context)) || VipManager.isSubscriptionVip(context, false)
                || VipManager.isMembershipVip(context, false)) {
            if (VipManager.isFullVip(context)) {
                vipIcon.setImageResource(R.drawable.vip_icon);
            } else if (VipManager.isSubscriptionVip(context, false)) {
                vipIcon.setImageResource(R.drawable.vip_no_ad_icon);
            } else if (VipManager.isMembershipVip(context, false)) {
                vipIcon.setImageResource(R.drawable.vip_only_multi_icon);
            }
            vipIcon.setVisibility(View.VISIBLE);
        } else {
            vipIcon.setVisibility(View.GONE);
        }

        if ((PayUtil.isPaid(context) || VipManager.isFullVip(context)
                || VipManager.isMembershipVip(context, false) || PayUtil.isPaid(context))) {
            lockManagerLayout.setVisibility(View.VISIBLE);
        } else {
            lockManagerLayout.setVisibility(View.VISIBLE);
        }
        // The update marker shows only when a newer version is stored and the user has not chosen
        // to ignore updates. If a newer version exists but is ignored, the marker's visibility is
        // left as it was.
        boolean isNewVersion = SharedPrefsHelper.getInstance(context).getBoolean("isNewVersion", false);
        if (notificationImg != null) {
            if (isNewVersion) {
                Boolean ignore = SharedPrefsHelper.getInstance(context).getBoolean("update_ignore", false);
                Log.d(TAG, "ignore = " + ignore);
                if (!ignore) {
                    notificationImg.setVisibility(View.VISIBLE);
                }
            } else {
                notificationImg.setVisibility(View.GONE);
            }
        }

        // Refreshes the style label after a possible change in StyleSettingActivity, mapping the
        // style id to a name through DisplayUtil.
        if (GlobalConfigManager.isStyleSwitchEnabled(context)) {
            String defaultStyle = DisplayUtil.getStyleName(GlobalConfigManager.getStyle(context));
            styleNameText.setText(DefaultUtils.getStringByName(context, defaultStyle));
        }

        // The multi-update row appears only when the server switch or the manual identify flag is
        // on, the stored package is installed and the user is full VIP. Its click listener is
        // attached only in that case; tag 29 from initViews sends the click to the multi update
        // check.
        if (updateMultiView != null) {
            String pkg = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
            boolean isInstalled = GameUtil.isAppInstalled(context, pkg);
            if (PrefsHelper.getInt(context, "ext_app_info", "enabled", -1) != 1) {
                switchFlag = false;
            }
            boolean munualDown = VersionManager.getInstance().hasIdentifyAppEnabled();
            Log.d(TAG, "checkIsNewVersionForMulti: " + pkg + ", " + isInstalled + ", " + switchFlag);
            if ((switchFlag || munualDown) && isInstalled && VipManager.isFullVip(context)) {
                updateMultiView.setVisibility(View.VISIBLE);
                updateMultiView.setOnClickListener(this);
            } else {
                updateMultiView.setVisibility(View.GONE);
            }
        }

        // Queries the high-praise entry with type 0 on every resume. The row stays visible only
        // when the privacy setting is on (default true) and the reward is not marked received
        // (showSwitch "1" with isGet 4). Example: showSwitch "1" and isGet 2 keep the row visible.
        // The label uses the English name when the default locale's language is English.
        VersionManager.getInstance().queryHighPraise(context, 0, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "onSuccess: response=" + response);
                try {
                    Gson gson = new Gson();
                    // An empty or malformed reply makes the parse or the data.code read throw, and
                    // the catch below leaves the row as it was.
                    ResponseData<HighPraiseBean> data = gson.fromJson(response, new TypeToken<ResponseData<HighPraiseBean>>() {
                    }.getType());
                    if (data.code == 1) {
                        HighPraiseBean bean = data.data;
                        if (bean != null) {
                            boolean privacy = PrefsHelper.getBoolean(context, "app_info", "privacy_setting_status", true);
                            boolean showSwitch = TextUtils.equals(bean.getShowSwitch(), "1");
                            boolean isGet = showSwitch && bean.getIsGet() == 4;
                            // the entry is hidden once the reward has been received
                            boolean intercept = showSwitch && isGet;
                            highPraiseLayout.setVisibility(intercept || !privacy ? View.GONE : View.VISIBLE);
                            boolean isEn = TextUtils.equals(Locale.getDefault().getLanguage(), Locale.ENGLISH.getLanguage());
                            highPraiseText.setText(isEn ? bean.getEnterNameEn() : bean.getEnterName());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d(TAG, "onFailed: info=" + info);
            }
        });
    }

    /**
     * Reports the time spent on page 3 since onResume started the timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        PageTimeTracker.reportPageTime(this, 3);
    }

    /**
     * Chooses the VIP expiry line under the name. It reads per-user keys (user id plus
     * DUE_321_TIME and HASEXPIRATION, both defaulting to 0) from USERINFO. A non-full-VIP user
     * with V001 equal to 4 gets the has-due text first. Otherwise a 0 in either value hides the
     * line, and when both are set it shows the day count followed by the least_day text, so
     * dueTime 15 gives "15" plus that text.
     */
    private void updateExpirationText() {
        int dueTime = sp.getInt(SpAesUtil.getInstance().getUserId(context) + "DUE_321_TIME", 0);
        int hasExpiration = sp.getInt(SpAesUtil.getInstance().getUserId(context) + "HASEXPIRATION", 0);
        Log.d(TAG, "dueTime = " + dueTime + ", hasExpiration = " + hasExpiration);
        if (((!VipManager.isFullVip(context)) && (SpAesUtil.getInstance().getUserV001(context) == 4))) {
            expirationText.setVisibility(View.VISIBLE);
            expirationText.setText(R.string.has_due_time);
        } else if ((dueTime == 0) || (hasExpiration == 0)) {
            expirationText.setVisibility(View.GONE);
            expirationText.setText("");
        } else {
            expirationText.setVisibility(View.VISIBLE);
            String leastDay = context.getString(R.string.least_day);
            expirationText.setText(dueTime + leastDay);
        }
    }

    /**
     * The edit label and its background appear only when logged in. When logged out the label
     * still gets the unlogin text but is hidden.
     */
    private void updateLoginViews(boolean isLogin) {
        if (iconEditText != null) {
            iconEditText.setText(isLogin ? R.string.user_edit : R.string.user_unlogin);
            iconEditText.setVisibility(isLogin ? View.VISIBLE : View.GONE);
        }
        if (iconEditBg != null) {
            iconEditBg.setImageResource(isLogin ? R.drawable.icon_login_edit : R.drawable.icon_unlogin_edit);
            iconEditBg.setVisibility(isLogin ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks up every row and attaches this activity as the click listener. The number given with
     * each findViewByIdWithTag lookup matches the onClick case for that row. It also sets the
     * starting visibility from stored switches; onResume later overrides the login-dependent rows.
     */
    private void initViews() {
        FindViewUtil mFindViewUtil = FindViewUtil.getInstance(context);
        backIcon = (ImageView) mFindViewUtil.findViewByIdWithTag(rootView, R.id.iv_back, 0);
        if (backIcon != null) {
            backIcon.setOnClickListener(this);
        }
        // The avatar gets its tag (9 or 10) in onResume, not here, so its click behavior depends
        // on the current login state.
        userIcon = (ImageView) findViewById(R.id.iv_icon);
        if (userIcon != null) {
            userIcon.setOnClickListener(this);
        }
        // Layouts without an ll_userinfo view return null, so that view's listener and later tags
        // are null-checked.
        userInfoLayout = mFindViewUtil.findViewByName("ll_userinfo", rootView);
        if (userInfoLayout != null) {
            userInfoLayout.setOnClickListener(this);
        }
        userNameText = (TextView) findViewById(R.id.tv_user_name);
        openVipLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_open_vip, 2);
        openVipLayout.setOnClickListener(this);
        sharePrizeLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_share_prize, 3);
        sharePrizeLayout.setOnClickListener(this);
        taskManagerLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_task_manager, 5);
        taskManagerLayout.setOnClickListener(this);
        aboutMultiLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_about_multi, 8);
        aboutMultiLayout.setOnClickListener(this);
        shareFriendLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_share_friend, 11);
        shareFriendLayout.setOnClickListener(this);
        sexIcon = (ImageView) findViewById(R.id.iv_sex);
        myVipLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_my_vip, 12);
        myVipLayout.setOnClickListener(this);
        expirationText = (TextView) findViewById(R.id.tv_expiration_time);
        oneKeyRepairLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_one_key_repair, 13);
        oneKeyRepairLayout.setOnClickListener(this);
        notificationImg = (ImageView) findViewById(R.id.notification_img);
        notificationCenterLayout = (FrameLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_notification_center, 14);
        notificationCenterLayout.setOnClickListener(this);
        notificationDot = (ImageView) findViewById(R.id.iv_has_notification);
        lockManagerLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_lock_manager, 16);
        lockManagerLayout.setOnClickListener(this);
        findViewById(R.id.view_split);
        accountSettingView = (ImageView) findViewById(R.id.iv_accout_setting);
        vipIcon = (ImageView) findViewById(R.id.iv_vip_icon);
        iconEditText = (TextView) findViewById(R.id.tv_icon_edit);
        iconEditBg = (ImageView) findViewById(R.id.iv_icon_edit_bg);
        myTicketLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_my_ticket, 19);
        myTicketLayout.setOnClickListener(this);
        helpFeedbackLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_help_feedback, 21);
        if (helpFeedbackLayout != null) {
            helpFeedbackLayout.setOnClickListener(this);
        }
        switchStyleLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_switch_style, 20);
        // The style label uses -1 because it is not a click target; only its text is used.
        styleNameText = (TextView) mFindViewUtil.findViewByIdWithTag(rootView, R.id.style_name, -1);
        if (switchStyleLayout != null) {
            switchStyleLayout.setOnClickListener(this);
            if (GlobalConfigManager.isStyleSwitchEnabled(context)) {
                switchStyleLayout.setVisibility(View.VISIBLE);
                // Style id 7 gets the white label and any other id the blue one; onResume later
                // replaces this with DisplayUtil's name for the style.
                String defaultStyle = GlobalConfigManager.getStyle(context) == 7 ? "style_white" : "style_blue";
                styleNameText.setText(DefaultUtils.getStringByName(context, defaultStyle));
            }
        }

        ticketContentText = (TextView) findViewById(R.id.tv_content_detail);

        final TextView title = (TextView) rootView.findViewById(getResources().
                getIdentifier("title", "id", getPackageName()));

        updateLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_update, 15);
        updateLayout.setOnClickListener(this);
        moreSettingsLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_more_settings, 17);
        moreSettingsLayout.setOnClickListener(this);
        dataMoveLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_data_move, 27);
        if (dataMoveLayout != null) {
            dataMoveLayout.setOnClickListener(this);
        }
        // For sub-channel 8, the task-manager and data-move rows are shown only when the server
        // config JSON has showDataAndMemory equal to 1. A missing key reads as 0, and empty or
        // unparsable JSON leaves memoryVisible false, so both rows are hidden.
        if (DualaidApkInfoUser.getSubChId(context) == 8) {
            boolean memoryVisible = false;
            String pkgValue = PrefsHelper.getString(context, "global_config_from_server", "config_value", "");
            if (!TextUtils.isEmpty(pkgValue)) {
                try {
                    JSONObject base = new JSONObject(pkgValue);
                    int vivo = base.optInt("showDataAndMemory");
                    memoryVisible = vivo == 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (taskManagerLayout != null) {
                taskManagerLayout.setVisibility(memoryVisible ? View.VISIBLE : View.GONE);
            }
            if (dataMoveLayout != null) {
                dataMoveLayout.setVisibility(memoryVisible ? View.VISIBLE : View.GONE);
            }
        }
        notifyManageLayout = (RelativeLayout) mFindViewUtil.findViewByNameWithTag(rootView, "rl_notify_manage", 22);
        if (notifyManageLayout != null) {
            notifyManageLayout.setOnClickListener(this);
        }
        signContainer = (LinearLayout) findViewById(R.id.ll_sign);
        // The lazy_sign preferences hold "1" under key "2" to enable sign-in and under key "3" to
        // enable the mall; the shared container is shown if either is on.
        boolean openSign1 = PrefsHelper.getString(context, "lazy_sign", "2", "0").equals("1");
        boolean openSign2 = PrefsHelper.getString(context, "lazy_sign", "3", "0").equals("1");
        if (openSign1 || openSign2) {
            signContainer.setVisibility(View.VISIBLE);
        } else {
            signContainer.setVisibility(View.GONE);
        }
        // For sub-channel 8, a true result from the interceptor hides the whole sign/mall
        // container; the mall row is hidden the same way below.
        Boolean apiIntercept = new AdInterceptor(context).intercept(null);
        if (DualaidApkInfoUser.getSubChId(context) == 8 && apiIntercept) {
            signContainer.setVisibility(View.GONE);
        }
        // The explicit tag 23 makes sure onClick routes this row to the sign-in case.
        signInLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_sign, 23);
        signInLayout.setOnClickListener(this);
        signInLayout.setTag(23);
        // The sign-in row shows only when key "2" is enabled, and each creation with the row
        // visible reports two impressions.
        if (PrefsHelper.getString(context, "lazy_sign", "2", "0").equals("1")) {
            signInLayout.setVisibility(View.VISIBLE);
            StatisticsManager2.getInstance().newBuilder()
                    .setCategory(160).setSubCategory(2).positionOne().report(context);
            StatisticsManager2.getInstance().newBuilder().setDescription("\u4e2a\u4eba\u4e2d\u5fc3\u7b7e\u5230\u5c55\u793a")
                    .setSubCategory(119000).setAction(3).positionOne().report(context);
        } else {
            signInLayout.setVisibility(View.GONE);
        }
        TextView itemTitle = (TextView) findViewById(R.id.item_sign_in_title);
        if (GlobalConfigManager.isPointsMode(context)) {
            itemTitle.setText(R.string.sign_to_get_coins);
        }
        mallLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_mall, 24);
        mallLayout.setOnClickListener(this);
        mallLayout.setTag(24);
        // The mall row depends on key "3", just as the sign-in row depends on key "2", and reports
        // its own impression when shown.
        if (PrefsHelper.getString(context, "lazy_sign", "3", "0").equals("1")) {
            mallLayout.setVisibility(View.VISIBLE);
            StatisticsManager2.getInstance().newBuilder()
                    .setCategory(160).setSubCategory(3).positionOne().report(context);
        } else {
            mallLayout.setVisibility(View.GONE);
        }
        if (DualaidApkInfoUser.getSubChId(context) == 8 && apiIntercept) {
            mallLayout.setVisibility(View.GONE);
        }

        hwGiftLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_hw_gift, 25);
        hwGiftLayout.setOnClickListener(this);
        // Starting gift-row state: logged in, switch 1 and a non-empty URL. onResume hides the row
        // for logged-in users and recomputes it for logged-out ones.
        if (SpAesUtil.getInstance().isUserStatus(context)
                && PrefsHelper.getInt(context, "universal_file", "hw_gift_switch", 0) == 1
                && !TextUtils.isEmpty(PrefsHelper.getString(context, "universal_file", "hw_gift_url", ""))) {
            hwGiftLayout.setVisibility(View.VISIBLE);
        } else {
            hwGiftLayout.setVisibility(View.GONE);
        }

        multiEngineLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_multi_engin, 26);
        multiEngineLayout.setOnClickListener(this);
        if (multiEngineLayout != null) {
            // The multi-engine row shows only when the main flag equals 1, the ext flag is not 1,
            // and the hard-coded package below is installed; any other combination hides it.
            int icon = SpAesUtil.getInstance().getMultiIconOpen(context);
            int iconExt = SpAesUtilExt.getExtInstance().getMultiIconOpen(context);
            Log.d(TAG, "initView: multiIconOpen = " + icon + ", " + iconExt);
            String mWxApk = "com.tencent.mm";
            boolean visible = true;
            if (icon != 1 || iconExt == 1 || !GameUtil.isAppInstalled(context, mWxApk)) {
                visible = false;
            }
            if (visible) {
                multiEngineLayout.setVisibility(View.VISIBLE);
            } else {
                multiEngineLayout.setVisibility(View.GONE);
            }
        }

        wechatCleanLayout = (RelativeLayout) mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_wechat_clean, 28);
        // The entrance is set to 2 before reporting, so both this impression and the click report
        // in case 28 carry that entrance value.
        CleanManager.getInstance().setEntrance(2);
        StatisticsManager2.getInstance().newBuilder()
                .setDescription("\u5fae\u4fe1\u4e13\u6e05\u8bbe\u7f6e\u5c55\u793a")
                .setSubCategory(74000)
                .setAction(3)
                .setExtra(CleanManager.getInstance().getEntranceValue())
                .positionOne().reportNow(context);

        wechatCleanLayout.setOnClickListener(this);

        // Visibility and click listener for the multi-update row are decided in onResume; only the
        // lookup happens here.
        updateMultiView = mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_update_multi, 29);
        wxDataMoveView = mFindViewUtil.findViewByIdWithTag(rootView, R.id.rl_wx_data_move, 30);
        TextView wxDataMoveText = (TextView) findViewById(R.id.tv_wx_data_move);
        // When the stored flag is true, the WeChat-data-move row takes its label from iconName in
        // the stored JSON and becomes visible only if that name is non-empty. Otherwise its layout
        // visibility is left unchanged. When the flag is false the row is hidden.
        Boolean hideWxDataMoveIcon = PrefsHelper.getBoolean(context, "inner_app", "wx_data_move_icon_setting_delete", false);
        Log.d(TAG, "initView: hasDelete = " + hideWxDataMoveIcon);
        if (hideWxDataMoveIcon) {
            wxDataMoveView.setOnClickListener(this);

            String iconSetting = PrefsHelper.getString(context, "inner_app", "wx_data_move_icon_setting", "");
            Log.d(TAG, "initView: iconSetting = " + iconSetting);
            if (!TextUtils.isEmpty(iconSetting)) {
                try {
                    JSONObject wxDataMoveBean = new JSONObject(iconSetting);
                    String iconName = wxDataMoveBean.optString("iconName");
                    if (!TextUtils.isEmpty(iconName)) {
                        wxDataMoveText.setText(iconName);
                        wxDataMoveView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            wxDataMoveView.setVisibility(View.GONE);
        }

        // The guide row is looked up by plain id and handled by id in onClick, so it needs no tag.
        userGuideLayout = (RelativeLayout) rootView.findViewById(R.id.rl_user_guide_entry_container);
        if (GlobalConfigManager.isUserGuideEnabled(this)) {
            userGuideLayout.setVisibility(View.VISIBLE);
            userGuideLayout.setOnClickListener(this);
        } else {
            userGuideLayout.setVisibility(View.GONE);
        }

        // Tag 31 routes clicks to HighPraiseActivity; the row's visibility and label come from the
        // query in onResume.
        highPraiseLayout = (RelativeLayout) rootView.findViewById(R.id.rl_high_praise);
        highPraiseText = (TextView) rootView.findViewById(R.id.tv_high_praise);
        highPraiseLayout.setOnClickListener(this);
        highPraiseLayout.setTag(31);

        findViewById(R.id.main_top);
        findViewById(R.id.ll_vip);
        // The privacy row is also matched by id at the start of onClick rather than by tag.
        View privacySetting = findViewById(R.id.rl_privacy_setting);
        privacySetting.setOnClickListener(this);
    }

    /**
     * Id-matched views are handled first. The guide entry returns at once, but the privacy branch
     * does not, so that view then goes on to the tag check and stops there if it has no tag. Every
     * other row is chosen by its integer tag after the debounce.
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.rl_user_guide_entry_container) {
            Intent intent = new Intent(this, UserGuideEntryActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            return;
        }

        if (vId == R.id.rl_privacy_setting) {
            Intent intent = new Intent(context, PrivacySettingActivity.class);
            startActivity(intent);
            overridePendingTransition(enterAnim, exitAnim);
        }

        Object tag = v.getTag();
        if (tag == null) {
            return;
        }
        // The tag is read through toString, so both Integer tags and numeric string tags reach the
        // switch.
        int vTag = Integer.valueOf(tag.toString());
        // ignore clicks that come within 300 ms of the previous one
        mClickTimes[0] = mClickTimes[1];
        mClickTimes[1] = System.currentTimeMillis();
        // Example: tagged clicks at 1000 ms and 1200 ms differ by 200, so the second is dropped.
        // It still shifts the array, so a third click at 1450 is compared with 1200 and dropped
        // too. The very first click is compared with 0 and always passes. The window is shared by
        // all rows.
        if (mClickTimes[1] - mClickTimes[0] < 300) {
            return;
        }
        // Both animations are set before dispatch, so every screen opened below, and the update
        // handler, slide the same way.
        enterAnim = R.anim.slide_left_in;
        exitAnim = R.anim.slide_left_out;
        switch (vTag) {
            case 0:
                finish();
                break;
            case 9:
                StatisticsManager2.getInstance().newBuilder()
                        .setCategory(105).setSubCategory(1).positionEight().report(context);
                openUserInfoEdit();
                break;
            case 10:
                openLogin();
                StatisticsManager2.getInstance().newBuilder()
                        .setCategory(105).setSubCategory(1).positionNine().report(context);
                break;
            // Pay state is reset before the VIP screen opens. The switch only changes how the
            // target is named: by class-name string when the new VIP page is on, and by class
            // reference otherwise.
            case 12:
                PayPathManager.getInstance().doStatisticForUseCenterClick(context, 2);
                StatisticsManager2.getInstance().newBuilder()
                        .setCategory(105).setSubCategory(2).positionTwo().report(context);
                Intent intent = new Intent();
                if (GlobalConfigManager.isNewPayVipEnabled(context)) {
                    intent.setComponent(new ComponentName(context, "com.galtenor.kxqp.pay.ali.NewPayVipActivity"));
                } else {
                    intent.setClass(context, NewPayVipActivity.class);
                }
                intent.putExtra("title", context.getString(R.string.my_vip));
                PayUtil.resetPayState();
                startActivity(intent);
                overridePendingTransition(enterAnim, exitAnim);
                break;
            // The non-empty title makes openVipPage record path 1. The extra 150 report goes out
            // only when statistics are allowed and the user is neither paid nor any kind of VIP.
            case 2:
                openVipPage(context.getString(R.string.open_vip));
                PayUtil.resetPayState();
                StatisticsManager2.getInstance().newBuilder()
                        .setCategory(105).setSubCategory(1).positionOne().report(context);
                if (GameUtil.shouldReportStatistics(context) && !PayUtil.isPaid(context) && !VipManager.isFullVip(context)
                        && !VipManager.isMembershipVip(context, false) && !PayUtil.isPaid(context)) {
                    StatisticsManager2.getInstance().newBuilder()
                            .setCategoryWithFlag(150, true).setSubCategory(1).positionOne().reportNow(context);
                }
                break;
            case 3:
                StatisticsManager2.getInstance().newBuilder()
                        .setCategory(105).setSubCategory(1).positionTwo().report(context);

                PageMonitor.record(context, 7);
                StatisticsManager2.getInstance().newBuilder()
                        .setDescription("\u4e2a\u4eba\u4e2d\u5fc3-\u9080\u8bf7\u4e0e\u5151\u5956\u70b9\u51fb")
                        .setSubCategory(113000).setAction(11).positionOne()
                        .report(this);
                startActivity(new Intent(context, ShareForPay.class));
                overridePendingTransition(enterAnim, exitAnim);
                break;
            case 5:
                StatisticsManager2.getInstance().newBuilder()
                        .setCategory(105).setSubCategory(1).positionFour().report(context);

                startActivity(new Intent(context, TaskManagerActivity.class));
                overridePendingTransition(enterAnim, exitAnim);
                break;
            case 8:
                StatisticsManager2.getInstance().newBuilder()
                        .setCategory(105).setSubCategory(1).positionSeven().report(context);

                // The about screen is reached through the implicit "show_about" action, limited to
                // this package, and started in a new task.
                Intent intentAbout = new Intent("show_about");
                if (Build.VERSION.SDK_INT >= 4) {
                    intentAbout.setPackage(context.getPackageName());
                }
                EventLogger.logEvent(context, "460", null, "set_a000", "1", "4", null);
                intentAbout.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentAbout);
                overridePendingTransition(enterAnim, exitAnim);
                break;
            case 11:
                StatisticsManager2.getInstance().newBuilder()
                        .setCategory(105).setSubCategory(2).positionOne().report(context);
                // The share screen is started by component name inside this package, with a new
                // task and read-URI grant flags.
                Intent intentShare = new Intent();
                intentShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentShare.setComponent(new ComponentName(getPackageName(), "com.galtenor.app.SharePreferredActivity"));
                startActivity(intentShare);
                break;
            case 13:
                StatisticsManager2.getInstance().newBuilder()
                        .setCategory(105).setSubCategory(2).positionThree().report(context);
                Log.d(TAG, "\u4e00\u952e\u4fee\u590d");
                String title = context.getString(R.string.onekeyrepair_prop);
                String ok = context.getString(R.string.reset_sure);
                String cancel = context.getString(R.string.wont);
                // Confirming via the left callback shows a repairing dialog, starts repairAllApps,
                // and closes the prompt right away. The repair callback may arrive off the main
                // thread, so it posts the dismissal to the UI thread and detaches the helper's
                // context. The click report below is sent as soon as the prompt is shown,
                // whichever button is pressed later.
                Dialog dialog = NoticeDialogUtil.createNoticeDialog(context,
                        true, title, false, ok, cancel,
                        new NoticeDialogUtil.DialogClickListener() {
                            @Override
                            public void onClickLeft(Dialog dialog) {
                                repairHelper = ProgressDialogHelper.getInstance();
                                repairHelper.setContext(context);
                                repairHelper.showProgressDialog("repairing");

                                TaskUtils.getInstance(context).repairAllApps(context, new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (repairHelper != null) {
                                                    repairHelper.dismissProgressDialog();
                                                    repairHelper.setContext(null);
                                                }
                                            }
                                        });
                                        return false;
                                    }
                                });
                                dialog.dismiss();
                            }

                            @Override
                            public void onClickRight(Dialog dialog) {
                                dialog.dismiss();
                            }
                        }, false, null);

                if (dialog != null) {
                    dialog.show();
                }
                StatisticsManager2.getInstance().newBuilder()
                        .setDescription("\u70b9\u51fb\u3010\u4e00\u952e\u5168\u90e8\u4fee\u590d\u3011")
                        .setSubCategory(14000)
                        .positionOne().reportNow(context);
                break;
            case 14:
                StatisticsManager2.getInstance().newBuilder()
                        .setCategory(105).setSubCategory(2).positionFour().report(context);
                // Opening the information center also hides the unread dot.
                openInformationCenter();
                break;
            case 15:
                checkVersion();
                break;
            case 16:
                StatisticsManager2.getInstance().newBuilder()
                        .setCategory(105).setSubCategory(2).positionSix().report(context);
                // The lock-row click reports a category that depends on VIP status only when the
                // first APK version is 423 or higher.
                if (DualaidApkInfoUser.getFirstApkVersion(context) >= 423) {
                    if (SpAesUtil.getInstance().isVipUser(context)) {
                        StatisticsManager2.getInstance().newBuilder()
                                .setCategory(119).setSubCategory(2).positionTwo().report(context);
                    } else {
                        StatisticsManager2.getInstance().newBuilder()
                                .setCategory(119).setSubCategory(1).positionOne().report(context);
                    }
                }

                // Paid or VIP users go straight to the lock screen. Others may get an extra 150
                // report. A logged-in subscription VIP is offered an upgrade dialog whose
                // callbacks open the lock screen or the VIP page. Everyone else goes to the VIP
                // page with an empty title, which openVipPage records as path 3.
                if ((PayUtil.isPaid(context) || VipManager.isFullVip(context)
                        || VipManager.isMembershipVip(context, false) || PayUtil.isPaid(context))) {
                    openLockActivity();
                } else {
                    if (GameUtil.shouldReportStatistics(context)) {
                        StatisticsManager2.getInstance().newBuilder()
                                .setCategoryWithFlag(150, true).setSubCategory(2).positionOne().reportNow(context);
                    }

                    boolean hasAli = SpAesUtil.getInstance().isUserStatus(context);
                    Log.d(TAG, "onSingleClick: vip=" + VipManager.queryVipValue(context, true));
                    if (hasAli && VipManager.isSubscriptionVip(context, false)) {
                        NoAdVipUpgradeUtil.getInstance().showNoAdUpgradeDialog(context, 4, new NoAdVipUpgradeUtil.NoAdVipCallback() {
                            @Override
                            public void onVipUpgraded() {
                                openLockActivity();
                            }

                            @Override
                            public void onUpgradeFailed() {
                                openVipPage("");
                            }
                        });
                    } else {
                        openVipPage("");
                    }
                }
                break;
            case 17:
                Intent intentSetting = new Intent(context, MoreSettingActivity.class);
                intentSetting.setPackage(context.getPackageName());
                startActivity(intentSetting);
                overridePendingTransition(enterAnim, exitAnim);
                break;
            case 19:
                PayPathManager.getInstance().doStatisticForUseCenterClick(context, 4);
                startActivity(new Intent(context, MyTicketActivity.class));
                overridePendingTransition(enterAnim, exitAnim);
                break;
            case 20:
                // The style-entered flag is stored before the style screen opens.
                DisplayUtil.setStyleEntered(context, true);
                startActivity(new Intent(context, StyleSettingActivity.class));
                overridePendingTransition(enterAnim, exitAnim);
                break;
            case 21:
                Intent intentHelp = new Intent();
                intentHelp.setClass(context, HelpCenterActivity.class);
                intentHelp.setPackage(getPackageName());
                startActivity(intentHelp);
                overridePendingTransition(enterAnim, exitAnim);
                StatisticsManager2.getInstance().newBuilder()
                        .setDescription("\u70b9\u51fb\u3010\u5e2e\u52a9\u4e0e\u53cd\u9988\u3011")
                        .setSubCategory(15000)
                        .positionOne().reportNow(context);
                break;
            case 22:
                Intent intentNotice = new Intent(context, NoticeficationCenterActivity.class);
                startActivity(intentNotice);
                overridePendingTransition(enterAnim, exitAnim);
                break;
            // In points mode the sign row opens the native sign-in screen and reports a click;
            // otherwise it opens the lazy-sign H5 page in the pay web view. Either way the 160/2
            // click is reported, and no transition is overridden.
            case 23:
                Intent intentSign = new Intent();
                if (GlobalConfigManager.isPointsMode(context)) {
                    intentSign.setClass(context, SignInActivity.class);
                    StatisticsManager2.getInstance().newBuilder()
                            .setDescription("\u4e2a\u4eba\u4e2d\u5fc3\u7b7e\u5230\u70b9\u51fb")
                            .setSubCategory(119000).setAction(4).positionOne().report(context);
                } else {
                    intentSign.setClass(context, PayWebViewActivity.class);
                    intentSign.putExtra("click_url", CommonData.LAZY_SIGN_H5_URL);
                    intentSign.putExtra("from", "sign");
                }
                context.startActivity(intentSign);
                StatisticsManager2.getInstance().newBuilder()
                        .setCategory(160).setSubCategory(2).positionTwo().report(context);
                break;
            case 24:
                Intent intentMall = new Intent(context, AliWebViewActivity.class);
                intentMall.putExtra("click_url", CommonData.LAZY_SIGN_MALL_URL);
                intentMall.putExtra("from", "mall");
                context.startActivity(intentMall);
                StatisticsManager2.getInstance().newBuilder()
                        .setCategory(160).setSubCategory(3).positionTwo().report(context);
                break;
            // The gift URL is read again at click time, so a value updated after the row was shown
            // is still used.
            case 25:
                Intent hwIntent = new Intent(context, AliWebViewActivity.class);
                String hwGiftUrl = PrefsHelper.getString(context, "universal_file", "hw_gift_url", "");
                hwIntent.putExtra("click_url", hwGiftUrl);
                context.startActivity(hwIntent);
                break;
            case 26:
                showMultiDialog();
                break;
            case 27:
                StatisticsManager2.getInstance().newBuilder()
                        .setCategory(166).setSubCategory(1).positionThree().report(context);

                startActivity(new Intent(context, DataMoveActivity.class));
                overridePendingTransition(enterAnim, exitAnim);
                break;
            // The clean-up screen is named by class string in this package. Any exception from
            // starting it is caught, so a missing activity only logs instead of crashing the
            // click.
            case 28:
                Intent intentWechat = new Intent();
                intentWechat.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.kxqp.cleanmaster.ui.SelectActivity"));
                StatisticsManager2.getInstance().newBuilder()
                        .setDescription("\u5fae\u4fe1\u4e13\u6e05\u8bbe\u7f6e\u70b9\u51fb")
                        .setSubCategory(74000)
                        .setAction(4)
                        .setExtra(CleanManager.getInstance().getEntranceValue())
                        .positionOne()
                        .reportNow(context);
                try {
                    startActivity(intentWechat);
                    overridePendingTransition(enterAnim, exitAnim);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Without a network the user gets a toast and no check starts. Otherwise the multi-app
            // update check runs on the I/O pool with this activity and mode 2.
            case 29:
                if (!PhoneInfoUser.isNetworkAvailable(context)) {
                    ToastUtil.showToast(context, context.getString(R.string.network_unavailable));
                    return;
                } else {
                    ThreadPoolManager.executeIo(new Runnable() {
                        @Override
                        public void run() {
                            UpdateChecker.getInstance(context).checkNewVersionForMulti(UserCenterActivity.this, 2);
                        }
                    });
                }
                break;
            // The target URL is the "url" key of the same stored JSON that supplied the row label
            // in initViews. An empty key or unparsable JSON means nothing opens.
            case 30:
                if (!PhoneInfoUser.isNetworkAvailable(context)) {
                    ToastUtil.showToast(context, context.getString(R.string.network_unavailable));
                    return;
                } else {
                    String iconSetting = PrefsHelper.getString(context, "inner_app", "wx_data_move_icon_setting", "");
                    if (!TextUtils.isEmpty(iconSetting)) {
                        try {
                            JSONObject wxDataMoveBean = new JSONObject(iconSetting);
                            String wxDataMoveUrl = wxDataMoveBean.optString("url");
                            if (!TextUtils.isEmpty(wxDataMoveUrl)) {
                                Intent wxDataMoveIntent = new Intent(context, AliWebViewActivity.class);
                                wxDataMoveIntent.putExtra("click_url", wxDataMoveUrl);
                                context.startActivity(wxDataMoveIntent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 31:
                startActivity(new Intent(context, HighPraiseActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Opens the lock screen through the implicit "show_lock_app" action in this package, naming
     * LockActivity in the targetActivity extra for the receiver.
     */
    private void openLockActivity() {
        Intent intent = new Intent("show_lock_app");
        intent.setPackage(context.getPackageName());

        Bundle bundle = new Bundle();
        bundle.putString("targetActivity", "com.galtenor.kxqp.ui.LockActivity");
        intent.putExtras(bundle);

        startActivity(intent);
        overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Builds and shows the dialog offering the multi-app engine for the hard-coded package, using
     * size and flag values stored under ext_app_info. It then records in preferences that the safe
     * dialog has been shown.
     */
    private void showMultiDialog() {
        String size = PrefsHelper.getString(context, "ext_app_info", "size", "0");
        String flagStr = PrefsHelper.getString(context, "ext_app_info", "flag", "0");
        int flag = 0;
        try {
            // Flag 1 is kept only while the stored "enabled" value is 1. A flag string that fails
            // to parse throws before the assignment, so flag stays 0.
            flag = Integer.parseInt(flagStr);
            if (flag == 1) {
                int switchFlag = PrefsHelper.getInt(context, "ext_app_info", "enabled", -1);
                if (switchFlag != 1) {
                    flag = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String pkg = "com.tencent.mm";
        // The app info gets the next free uid for the package from MinifyUtil, and
        // fillMultiUpdateView uses it to fill the dialog body.
        int uid = MinifyUtil.getNextUid(context, pkg);
        GaltenorAppInfo ea = new GaltenorAppInfo(context);
        ea.setUid(uid);
        ea.setAppPackageName(pkg);
        Log.d(TAG, "showDialogUpdateMulti: size = " + size + ", tag = " + flag + ", type = 1, ea = " + ea);

        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup group = (ViewGroup) inflater.inflate(R.layout.dialog_multi, null);
        // An empty size string becomes 0. Example: the stored default "0" gives 0.0, and "35.5"
        // gives 35.5.
        float sizeNum = 0;
        if (!TextUtils.isEmpty(size)) {
            sizeNum = Float.parseFloat(size);
        }
        NoticeDialogUtil.fillMultiUpdateView(context, sizeNum, group, 1, false, ea);
        if (GameUtil.shouldReportStatistics(context)) {
            // The impression is reported once the main queue is idle. Returning false removes the
            // idle handler, so it runs only once.
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    StatisticsManager2.getInstance().newBuilder()
                            .setCategoryWithFlag(134, true).setSubCategory(1).positionOne().reportNow(context);
                    return false;
                }
            });
        }
        String use = context.getString(R.string.enable_now);
        String pause = context.getString(R.string.pause_use);
        // With flag 1 the dialog gets true for its flag argument and no pause label, so only the
        // enable button is offered; otherwise both pause and enable labels are passed.
        final Dialog dialog = NoticeDialogUtil.createViewNoticeDialog(context, group, (flag == 1), (flag == 1 ? null : pause), use,
                new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        // Only full VIPs can enable the engine: the dialog closes, the
                        // package-scoped ".multi.use" broadcast is sent and this screen finishes.
                        // Other users are shown the VIP guide and the dialog stays open.
                        boolean isVip = VipManager.isFullVip(context);
                        if (isVip) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Intent intent = new Intent();
                            intent.setAction(context.getPackageName() + ".multi.use");
                            sendBroadcast(intent);
                            finish();
                        } else {
                            GameUtil.showVipGuide(UserCenterActivity.this);
                        }
                    }
                });
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        boolean hasPop = true;
        PrefsHelper.putBoolean(context, "has_pop_safe_dialog", "has_pop_safe", hasPop);
    }

    /**
     * The dot is hidden right away because the unread count is loaded only in onCreate and would
     * otherwise stay stale.
     */
    private void openInformationCenter() {
        Intent intent = new Intent(context, InformationCenterActivity.class);
        startActivity(intent);
        overridePendingTransition(enterAnim, exitAnim);
        if (notificationDot != null) {
            notificationDot.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the VIP purchase page and records page 6. A non-empty title is passed through and
     * recorded as path 1. An empty title records path 3, so case 2 counts as 1 and the lock-row
     * fallback counts as 3.
     */
    private void openVipPage(String title) {
        PageMonitor.record(context, 6);
        Intent intent = new Intent();
        if (GlobalConfigManager.isNewPayVipEnabled(context)) {
            intent.setComponent(new ComponentName(context, "com.galtenor.kxqp.pay.ali.NewPayVipActivity"));
        } else {
            intent.setClass(context, NewPayVipActivity.class);
        }
        if (Build.VERSION.SDK_INT >= 4) {
            intent.setPackage(getPackageName());
        }
        if (!TextUtils.isEmpty(title)) {
            PayPathManager.getInstance().doStatisticForUseCenterClick(context, 1);
            intent.putExtra("title", title);
        } else {
            PayPathManager.getInstance().doStatisticForUseCenterClick(context, 3);
        }

        startActivity(intent);
        overridePendingTransition(enterAnim, exitAnim);
    }

    private void openUserInfoEdit() {
        startActivity(new Intent(context, UserInfoEditActivity.class));
        overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Login uses the slide animations directly instead of the fields, so it animates even before
     * any tagged click has set them.
     */
    private void openLogin() {
        Log.d(TAG, "enterLogin()");
        startActivity(new Intent(context, LoginActivity.class));
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /**
     * Shows the checking dialog on the caller's thread, then fetches and parses the update XML on
     * the I/O pool. It always ends by sending message 0 (failure) or 1 (with a bundle) to the
     * handler, which dismisses the dialog.
     */
    public void checkVersion() {

        loadingHelper.showProgressDialog("now_check");
        try {
            // The SSL socket factory is created before the worker starts, and an exception while
            // creating it is caught by the outer catch.
            final SSLSocketFactory factory = VersionManager.getInstance().createSslSocketFactory();
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    HttpsURLConnection connS = null;
                    try {
                        String checkUrl = UpdateChecker.getInstance(context).getCheckUrl();
                        // The scheme check is a case-sensitive "https" prefix test. A null URL
                        // takes the plain branch, where new URL throws and the catch sends message
                        // 0.
                        final boolean isHttps = checkUrl != null && checkUrl.startsWith("https");
                        final URL url = new URL(checkUrl);
                        if (isHttps) {
                            connS = (HttpsURLConnection) url.openConnection();
                        } else {
                            conn = (HttpURLConnection) url.openConnection();
                        }

                        if (isHttps) {
                            connS.setSSLSocketFactory(factory);
                            // Both connection kinds use 5-second connect and read timeouts with a
                            // plain GET; a timeout throws into the catch and becomes message 0.
                            connS.setConnectTimeout(5000);
                            connS.setReadTimeout(5000);
                            connS.setRequestMethod("GET");
                            connS.connect();
                        } else {
                            conn.setConnectTimeout(5000);
                            conn.setReadTimeout(5000);
                            conn.setRequestMethod("GET");
                            conn.connect();
                        }

                        final InputStream inputStream = isHttps ? connS.getInputStream() : conn.getInputStream();
                        final AppUpdateInfo appInfo = ApkXmlReadUtil.getInstance().parseXml(inputStream);
                        // A null parse result sends message 0, so the handler dismisses the
                        // dialog and opens the error page.
                        if (appInfo == null) {
                            handler.sendEmptyMessage(0);
                            return;
                        }
                        // The server version code, name and MD5 are saved with putString3 so other
                        // screens can read them. The download URL and name are also kept in
                        // fields, written from this worker thread.
                        String serverVersionCode = appInfo.getVersionCode();
                        downloadUrl = appInfo.getUrl();
                        versionName = appInfo.getVersionName();
                        String mMd5 = appInfo.getMd5();
                        String content = appInfo.getContent();
                        SharedPrefsHelper.getInstance(context).putString3("MD5", mMd5);
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("serverVersionCode", serverVersionCode);
                        // Empty name and content are left out of the bundle, and readers see them
                        // as missing.
                        if (!TextUtils.isEmpty(versionName)) {
                            bundle.putString("verName", versionName);
                        }
                        if (!TextUtils.isEmpty(content)) {
                            bundle.putString("content", content);
                        }
                        String sizeStr = appInfo.getSize();
                        // The size is parsed as a whole number and stored as a float. Example:
                        // "2048" becomes 2048.0, while "12.5" fails to parse and is left out, so
                        // the handler reads 0.
                        if (sizeStr != null && sizeStr.length() > 0) {
                            try {
                                bundle.putFloat("size", Integer.parseInt(sizeStr));
                            } catch (Exception e) {
                                // an unparsable size is left out of the bundle
                            }
                        }
                        SharedPrefsHelper.getInstance(context).putString3("mVerName", versionName);
                        SharedPrefsHelper.getInstance(context).putString3("mVerCose", serverVersionCode);
                        message.setData(bundle);
                        message.what = 1;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    } finally {
                        // Only one of the two connections is ever opened; the finally block
                        // disconnects whichever one is non-null.
                        if (conn != null) {
                            conn.disconnect();
                        }
                        if (connS != null) {
                            connS.disconnect();
                        }
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request 1 carries a picked picture, which goes through the API 19+ or legacy resolver and on
     * to cropping. Request 2 is the crop result decoded into the avatar. Every result, including
     * cancelled ones, is then passed on to PayInterfaceUtil.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode" + requestCode + " resultCode:_" + resultCode);
        switch (requestCode) {
            case 1:
                Log.d(TAG, "CHOOSE_PHOTO:_");
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        handleKitKatImage(data);
                    } else {
                        handleLegacyImage(data);
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // The crop result is read from cropImageUri, so a null result intent is
                    // accepted. Without a crop URI there is nothing to read.
                    if (cropImageUri == null) {
                        break;
                    }
                    Bitmap cropBmp;
                    try {
                        // The stream is closed in a finally block even if decoding fails; open and
                        // close errors are caught and logged, and the avatar stays unchanged.
                        InputStream cropStream = getContentResolver().openInputStream(cropImageUri);
                        try {
                            cropBmp = BitmapFactory.decodeStream(cropStream);
                        } finally {
                            if (cropStream != null) {
                                cropStream.close();
                            }
                        }
                        userIcon.setImageBitmap(cropBmp);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }

        PayInterfaceUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns a picked URI from API 19 and later into a file path where possible and starts the
     * crop. Media documents with an id such as "image:42" are looked up as "_id=42" in external
     * images. Numeric download ids are appended to the public downloads URI. Plain content URIs
     * are queried directly, and file URIs use their path. Any other scheme starts no crop.
     */
    @TargetApi(19)
    private void handleKitKatImage(Intent data) {
        Log.d(TAG, "handleImageOnKitKat:_");
        imagePath = null;
        Uri uri = data.getData();
        imageUri = uri;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = queryImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                cropImage(uri);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Newer download ids such as "msf:42" or "raw:/path" are not numbers: the picked
                // document itself is cropped, and imagePath stays null.
                if (!TextUtils.isDigitsOnly(docId)) {
                    cropImage(uri);
                    return;
                }
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                imagePath = queryImagePath(contentUri, null);
                cropImage(contentUri);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            imagePath = queryImagePath(uri, null);
            cropImage(uri);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            imagePath = uri.getPath();
            cropImage(uri);
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor or no rows.
     * The cursor is always closed before returning.
     */
    private String queryImagePath(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Before API 19 the picked URI is a plain content URI, so it is queried directly with no
     * selection.
     */
    private void handleLegacyImage(Intent data) {
        Log.d(TAG, "handleImageBeforeKitKat:_");
        Uri uri = data.getData();
        imageUri = uri;
        imagePath = queryImagePath(uri, null);
        cropImage(uri);
    }

    /**
     * Starts the system crop action on the given source with request code 2. The output file name
     * contains the current time in milliseconds, so each crop gets a new file. The authority
     * package plus ".fileprovider" must match a FileProvider declared for the cache folder, or
     * getUriForFile throws.
     */
    private void cropImage(Uri uri) {
        // The crop is written to a new file in the app's cache folder, so the chosen picture stays
        // as it is; request 2 in onActivityResult reads the crop result back from that file.
        cropImageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                new File(CustomImageUtil.getCachePath(context), "crop_" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true);
        // square crop frame
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // size of the cropped image
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        // scale lets the crop app stretch smaller sources up to the 300x300 output.
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        // write the result to the cache file instead of returning it in the intent; the clip data
        // carries the grant that lets the crop app read the source and write the file
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, cropImageUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The output format is passed by its enum name, "JPEG", matching the .jpg file name.
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 2);

    }

    /**
     * Undoes onCreate's registration and dismisses both progress dialogs. Setting their context to
     * null stops the helpers from keeping this activity alive after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
        if (repairHelper != null) {
            repairHelper.dismissProgressDialog();
            repairHelper.setContext(null);
        }
        if (loadingHelper != null) {
            loadingHelper.dismissProgressDialog();
            loadingHelper.setContext(null);
        }
    }

}
