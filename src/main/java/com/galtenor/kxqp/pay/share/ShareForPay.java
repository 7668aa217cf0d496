/*
 * Runs the screen where a user sees their own invite code and share and coupon counts, enters
 * someone else's six-character code, claims coupons, and shares invite text or an image to
 * messaging apps, either on the host or inside a virtual-environment uid. onResume reads the login
 * state and asks the server for share data. Network replies are posted to messageHandler on the
 * main thread, which saves the data, rebuilds the share intents and fills the views.
 * buildShareIntents prepares a text intent, an image intent and a map of resolvable share
 * activities, and sets shareRule and targetUid, which dispatchShare reads later to choose how to
 * launch. A share click first checks storage permission, then makes sure a cached share image
 * exists, then dispatches.
 */
package com.galtenor.kxqp.pay.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.GameUtil;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.ServerConfigSync;
import com.galtenor.app.SharePreferredActivity;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.ShareImageConfig;
import com.galtenor.kxqp.pay.PayType;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.sdk.PageMonitor;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.share.ShareClientUtil;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.ToastUtil;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.EmulatorDetector;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.IntentUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.galtenor.kxqp.util.WXShare;
import com.galtenor.kxqp.util.ResourceUtil;
import com.galtenor.kxqp.yingyongbao.ui.util.FeedbackIdChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clickable views are registered through findViewByResName with an integer tag and this activity
 * as listener, and onClick switches on that tag. The same activity also watches the code field as
 * a TextWatcher, which is what enables the submit button.
 */
public class ShareForPay extends BaseActivity implements TextWatcher, View.OnClickListener {
    private static final String TAG = "ShareForPay";
    /**
     * Set to this activity in onCreate; handlePermissionResult and launchShareWithProgress cast it
     * to Activity for permission calls.
     */
    private Context context;
    private String packageName;
    /**
     * The ShareInfo most recently passed to updateCouponState. The coupon-claim success path
     * changes it in place through markCouponReceived.
     */
    private ShareInfo currentShareInfo;
    /**
     * Discount tier computed from the remaining count in updateCouponState (7, 8, 9 or 0).
     * receiveCoupon uses it when the server reply carries no discount.
     */
    private int discountLevel;
    /**
     * Message text built in buildShareIntents. The WXShare path in dispatchShare sends it directly
     * instead of using an intent.
     */
    private String shareText;
    private EditText codeEditText;
    private Button submitButton;
    private TextView invitationCodeView;
    private TextView shareNumView;
    private TextView couponNumView;
    private TextView receiveCouponButton;
    private TextView loginView;
    private TextView shareNoteView;
    private RelativeLayout progressLayout;
    private ProgressDialogHelper loadingHelper;
    private Resources resources;
    /**
     * Share activities found on the host, keyed by "." plus the last segment of the class name,
     * plus a "ShareForPay" entry that has an empty ActivityInfo. It stays null until
     * buildShareIntents gets a non-null query result.
     */
    private Map<String, ResolveInfo> resolveInfoMap;
    /**
     * A text/plain copy of the image intent carrying EXTRA_TEXT. Non-timeline targets are launched
     * from copies of it.
     */
    private Intent shareTextIntent;
    private Intent shareImageIntent;
    /**
     * Share type saved when a storage permission request is made, so onRequestPermissionsResult
     * can replay the same share once the permission is granted.
     */
    private int clickTag;
    /**
     * Time of the last click that onClick accepted, used for its 500 ms debounce.
     */
    private long lastClickTime;
    private SharedPreferences alipayPrefs;
    private SharedPreferences userInfoPrefs;
    /**
     * Re-read on every onResume. It gates fetching, the submit and claim actions, and whether
     * showFetchError shows a toast.
     */
    private boolean loggedIn;
    private int enterAnim;
    private int exitAnim;
    /**
     * Set by applyShareIcons: 1 when a com.tencent.mm uid with both share activities was found, 2
     * when only a QQ uid was found, 0 otherwise. dispatchShare uses it to decide what share types
     * 3 and 4 open.
     */
    private int shareRule = 0;
    /**
     * Becomes true the first time onShareInfoLoaded turns the progress overlay into the failure
     * view. Later calls fill the data views instead. onDestroy clears it.
     */
    private boolean failShown = false;
    /**
     * True once the first fetch after login has been made. The login link (tag 11) clears it so
     * the fetch on return counts as a first fetch again.
     */
    private boolean fetchStarted = false;
    /**
     * -1 when no uid qualified, so launches use the host map. Otherwise it is the single
     * qualifying uid, or Integer.MAX_VALUE when several qualified, which makes dispatchShare use
     * its multi-uid branch.
     */
    private int targetUid = -1;

    /**
     * These values are the tags that onClick and onRequestPermissionsResult switch on. Changing
     * one means changing the matching case label too.
     */
    private final int tagShareImage = 1;
    private final int tagSubmitCode = 9;
    private final int tagShareTimeline = 3;
    private final int tagRefresh = 8;
    private final int tagBack = 6;
    private final int tagRule = 7;
    private final int tagJump = 3;

    // debug output is disabled
    private void logDebug(Object message) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceStatus) {
        super.onCreate(savedInstanceStatus);
        // Resources and the package name are cached first because findViewByResName and
        // applyShareIcons look up every identifier through them.
        resources = getResources();
        packageName = getPackageName();
        context = this;

        setContentView(FlavorUtil.getLayoutId(context, "share_for_pay_layout"));
        // Both preference files are opened with the same SDK-dependent mode. alipayPrefs holds the
        // per-user share keys read by getShareStatus, initViews and onCodeResult, so it must be
        // open before initViews runs.
        alipayPrefs = context.getSharedPreferences("alipay", (Build.VERSION.SDK_INT < 11) ? 0 : 4);
        userInfoPrefs = getSharedPreferences("USERINFO", (Build.VERSION.SDK_INT < 11) ? 0 : 4);

        StatisticsManager2.getInstance().newBuilder()
                .setDescription("邀请与兑奖领取优惠券页面展示次数")
                .setKey(60000)
                .build()
                .send(context);

        // Order matters here: initViews fills the view fields that setupCodeLongClick attaches to,
        // and buildShareIntents calls applyShareIcons, which looks up the share buttons and gives
        // them their click tags.
        initViews();
        setupCodeLongClick();
        buildShareIntents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The login state is read again on every resume, so coming back from LoginActivity updates
        // the login link, the note and the fetch decision without rebuilding the activity.
        loggedIn = SpAesUtil.getInstance()
                .getBoolean2(userInfoPrefs, CommonData.USER_STATUS);
        // The fetch runs before the visibility changes. When the user is logged out it returns at
        // once and shows nothing.
        fetchShareInfoIfNeeded();

        if (loggedIn) {
            loginView.setVisibility(View.GONE);
            shareNoteView.setVisibility(View.GONE);
        } else {
            loginView.setVisibility(View.VISIBLE);
            shareNoteView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("ShareForPay", "onRequestPermissionsResult: " + requestCode);
        // Request code 1 is the one launchShareWithProgress uses. Every granted permission replays
        // the share type stored in clickTag, using the same mapping as onClick cases 1 to 5. A
        // denied permission is passed to handlePermissionResult, which shows a notice.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                boolean isGranted = handlePermissionResult(context, requestCode, permission, grantResults[i]);
                if (isGranted) {
                    Log.d("ShareForPay", "onRequestPermissionsResult: mClickTag=" + clickTag);
                    switch (clickTag) {
                        case 1:
                            launchShareWithProgress(".ShareImgUI", tagShareImage, true);
                            break;
                        case 2:
                            launchShareWithProgress(".ShareToTimeLineUI", 2, true);
                            break;
                        case 3:
                            launchShareWithProgress(".JumpActivity", tagJump, true);
                            break;
                        case 4:
                            launchShareWithProgress(".QZonePublishMoodActivity", 4, true);
                            break;
                        case 5:
                            launchShare("ShareForPay", 5);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the permission is granted. On denial it shows a one-button notice and
     * returns false. When a rationale may be shown, the button asks for the same permission again
     * with the same request code, so the answer comes back through onRequestPermissionsResult.
     * Otherwise the button opens this app's settings screen.
     */
    private boolean handlePermissionResult(Context context, int requestCode, final String permission, int grantResult) {
        //是否需要显示提示
        final boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
        Log.d("ShareForPay", "shouldShow="+shouldShow+": permissions=" + permission + ", grantResults=" + grantResult);

        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            NoticeDialogUtil.NoticeDialogBuilder builder = new NoticeDialogUtil.NoticeDialogBuilder();
            Dialog dialog = builder.setMessage(ResourceUtil.getString(context,
                    shouldShow ? "permission_sd_share_01" : "permission_sd_share_02"))
                    .setHideLeft(true)
                    .setMessageLeftAligned(true)
                    .setRightText(ResourceUtil.getString(context, shouldShow ? "permission_go_01" : "permission_go_02"))
                    .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            if (shouldShow) {
                                ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
                            } else {
                                Intent intent = IntentUtil.getAppSettingsIntent(context.getPackageName());
                                context.startActivity(intent);
                            }
                        }

                        @Override
                        public void onClickLeft(Dialog dialog) {

                        }
                    }).show(context);

            // If the builder's show call did not display the dialog, it is shown here and made
            // non-cancelable by outside touches. That setting is applied only on this path.
            if (dialog != null && !dialog.isShowing()) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }

        return false;
    }

    /**
     * On the first resume while logged in, this always fetches. On later resumes it fetches again
     * only when getShareStatus is nonzero, meaning this user's cached share data looks complete.
     * Logged-out users never trigger a request here.
     */
    private void fetchShareInfoIfNeeded() {
        if (!loggedIn) {
            return;
        }
        if (!fetchStarted) {
            fetchStarted = true;
            logDebug("login onCreate fetch....");
            fetchShareInfo();
        } else if (this.getShareStatus() != 0) {
            logDebug("login onResume fetch....");
            fetchStarted = true;
            fetchShareInfo();
        }
    }

    private int getShareStatus() {
        // Every key has the user id appended, so values saved for one account never match another
        // account. getShareUserId maps "null" to "", and that yields the bare key.
        String code = this.alipayPrefs.getString("share_code" + this.getShareUserId(), "");
        int num = this.alipayPrefs.getInt("share_num" + this.getShareUserId(), 0);
        int time = this.alipayPrefs.getInt("share_time" + this.getShareUserId(), 0);
        int sign = this.alipayPrefs.getInt("share_sign" + this.getShareUserId(), -1);
        // Returns 3 only when all four stored values pass. For example, a non-empty code, num 2, a
        // time above the fixed threshold and sign 0 give 3. A sign that was never stored keeps its
        // default of -1 and gives 0.
        if (!TextUtils.isEmpty(code) && num >= 2 && time > 1488250682 && sign >= 0) {
            return 3;
        } else {
            return 0;
        }
    }

    private void setupCodeLongClick() {
        if (invitationCodeView != null) {
            // A long press copies the shown invite code to the clipboard and toasts. SDK levels
            // above 11 use the content ClipboardManager with a plain-text ClipData. SDK 11 and
            // below use the legacy text clipboard. Returning true consumes the press so no click
            // follows it.
            invitationCodeView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (Build.VERSION.SDK_INT > 11) {
                        ClipboardManager cmb = (ClipboardManager) (getSystemService(Context.CLIPBOARD_SERVICE));
                        cmb.setPrimaryClip(ClipData.newPlainText("mTvCode", invitationCodeView.getText()));
                    } else {
                        android.text.ClipboardManager cmb = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(invitationCodeView.getText());
                    }
                    int resId = R.string.shared_toast_cope;
                    if (resId > 0) {
                        ToastUtil.showToastRes(context, resId, ToastUtil.duration);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        Log.d("ShareForPay", "onClick: ");
        int tag;
        try {
            // The tag is parsed through toString, so both Integer and String tags work. A view
            // without a tag makes getTag() null, and the resulting exception is caught and the
            // click ignored.
            tag = Integer.parseInt(v.getTag().toString());
        } catch (Exception e) {
            return;
        }

        // Any click within 500 ms of the last accepted click is dropped. Math.abs also drops
        // clicks when the clock has moved backwards by less than that. lastClickTime is updated
        // only after this check passes, further down.
        if (Math.abs(System.currentTimeMillis() - lastClickTime) <= 500) {
            return;
        }

        // Share buttons 1 to 5 send a statistics report before dispatching. Other tags send
        // nothing here.
        if (tag == 1 || tag == 2 || tag == 3 || tag == 4 || tag == 5) {
            StatisticsManager2.getInstance().newBuilder()
                    .setDescription("双开秘籍")
                    .setKey(113000).setType(4).build().report(this);
        }

        Log.d("ShareForPay", "onClick: tag = " + tag);
        lastClickTime = System.currentTimeMillis();
        switch (tag) {
            case 1:
                launchShareWithProgress(".ShareImgUI", tagShareImage, true);
                return;
            case 2:
                launchShareWithProgress(".ShareToTimeLineUI", 2, true);
                return;
            case 3:
                launchShareWithProgress(".JumpActivity", tagJump, true);
                return;
            case 4:
                launchShareWithProgress(".QZonePublishMoodActivity", 4, true);
                return;
            case 5:
                launchShare("ShareForPay", 5);
                return;
            // Tag 6 is the back arrow and tag 10 is the submit button after a code has been
            // accepted (set in updateCodeInput). Both hide the keyboard and leave through
            // returnToMain.
            case 6:
                hideKeyboard(v);
                returnToMain();
                return;
            case 7:
                // Tag 7 opens the share rules page in the in-app web view with "from" set to
                // "share".
                Intent intent = new Intent(context, AliWebViewActivity.class);
                intent.putExtra("click_url", CommonData.SHARE_RULE_URL);
                intent.putExtra("from", "share");
                startActivity(intent);
                overridePendingTransition(enterAnim, exitAnim);
                return;
            case 8:
                // Tag 8 is the retry button that onShareInfoLoaded places on the failure overlay.
                this.fetchShareInfo();
                return;
            case 9:
                // Submitting a code requires login. A logged-out user is sent to LoginActivity
                // with a tip toast.
                if (!loggedIn) {
                    this.redirectToLogin();
                    return;
                }

                if (codeEditText != null) {
                    String str = codeEditText.getText().toString();
                    // Input shorter than 6 characters toasts and clears the field. The button is
                    // normally enabled only at exactly 6 characters by afterTextChanged, so this
                    // mainly guards stale states.
                    if (str == null || str.length() < 6) {
                        int resId = R.string.shared_toast_edit_fail;
                        ToastUtil.showToastRes(context, resId, ToastUtil.duration);
                        codeEditText.setText("");
                        return;
                    }

                    // On an emulator the submission stops here without any message.
                    if (EmulatorDetector.isEmulator()) {
                        return;
                    }
                    this.submitInviteCode();
                }
                return;
            case 10:
                hideKeyboard(v);
                this.returnToMain();
                return;
            case 11:
                // Clearing fetchStarted makes the onResume after login treat its fetch as the
                // first one.
                fetchStarted = false;
                startActivity(new Intent(this, LoginActivity.class));
                overridePendingTransition(enterAnim, exitAnim);
                return;
            case 12:
                // Claiming a coupon requires login. The statistic is sent before the request,
                // whatever the result.
                if (!loggedIn) {
                    this.redirectToLogin();
                    return;
                }
                StatisticsManager2.getInstance().newBuilder()
                        .setDescription("邀请与兑奖领取优惠券按钮点击次数")
                        .setKey(58000)
                        .build()
                        .send(context);
                receiveCoupon();
                return;
        }
        return;
    }

    /**
     * Maps dispatchShare results to toasts: 0 means no share app was found and -1 means a share
     * screen failed to start. Any other value, including 1, shows nothing.
     */
    private void showShareError(int event) {
        if (event == 0) {
            int resId = R.string.shared_no_app;
            ToastUtil.showToastRes(context, resId, ToastUtil.duration);
        } else if (event == -1) {
            int resId = R.string.shared_no_load_app;
            ToastUtil.showToastRes(context, resId, ToastUtil.duration);
        }
    }

    private void buildShareIntents() {
        try {
            // Reset first so that a rebuild from messageHandler does not keep a uid choice from an
            // earlier build if this one throws before choosing.
            targetUid = -1;

            this.shareImageIntent = new Intent(Intent.ACTION_SEND);
            this.shareImageIntent.setType("image/*");
            Log.d("ShareForPay", "shareUrl = " + SharePreferredActivity.getShareUrl(context));

            String shareContent = "";
            // The invite code is blanked when FeedbackIdChecker rejects it, so the template does
            // not show an invalid value.
            String shareCode = ShareUtil.getInstance().getShareCode(context);
            logDebug("   shareCode  " + shareCode);
            if (FeedbackIdChecker.isInvalid(shareCode)) {
                shareCode = "";
            }
            // The resource template takes the app name, the invite code and the share URL.
            // Non-empty server content from ShareUtil replaces the result completely, so the code
            // and URL then appear only if the server text contains them.
            int resId = R.string.share_receive_coupon_text;
            if (resId > 0) {
                shareContent = resources
                        .getString(resId, DeviceViewHelper.getString(this, "app_name"), shareCode, SharePreferredActivity.getShareUrl(context));
            }

            String baseContent = ShareUtil.getInstance().getShareContent(context);
            DebugLog.debug("ShareForPay","initIntent: shareContent = " + baseContent);
            if (!TextUtils.isEmpty(baseContent)) {
                shareContent = baseContent;
            }

            shareText = shareContent;

            // The image intent carries its text under "Kdescription" rather than EXTRA_TEXT,
            // together with this app's package as "self_pkg". Both extras are copied into the text
            // intent below.
            this.shareImageIntent.removeExtra(Intent.EXTRA_TEXT);
            this.shareImageIntent.putExtra("Kdescription", shareContent);
            this.shareImageIntent.putExtra("self_pkg", context.getPackageName());

            VersionManager versionManager = VersionManager.getInstance();
            // Initialized here because isCustomMulti is called on it later in this method.
            versionManager.init(context);

            this.shareImageIntent.putExtra("Kdescription", shareContent);
            this.shareImageIntent.setFlags(268435457);

            final Intent origIntent = this.shareImageIntent;
            // origIntent is the image intent itself, not a copy. It was just created without a
            // "type" extra, so type is -1. type and sPkg feed only the debug log.
            final int type = origIntent.getIntExtra("type", -1);
            final String sPkg = GameUtil.getSharePkg(type);

            logDebug("origIntent: " + origIntent + ", getType = " + origIntent.getType() + ", type = " + type + ", sPkg = " + sPkg);


            ComponentName componentName = origIntent.getComponent();
            if (componentName != null) {
                origIntent.setComponent(null);
            }

            // The text intent starts as a copy of the image intent, so it keeps the extras set
            // above. It is then retyped text/plain, given EXTRA_TEXT, and stripped of EXTRA_STREAM
            // and any component. The Uri that downloadShareIcon adds later goes only to the image
            // intent.
            Intent tmpIntent = new Intent(origIntent);
            tmpIntent.setType("text/plain");
            tmpIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            tmpIntent.removeExtra(Intent.EXTRA_STREAM);
            tmpIntent.setComponent(null);
            shareTextIntent = tmpIntent;

            int sdkInt = Build.VERSION.SDK_INT;
            shareTextIntent.setFlags(453509121);

            // A bare action-plus-type intent with no extras, used only to ask the host
            // PackageManager which activities accept an image share.
            Intent tmpIntent2 = new Intent(origIntent.getAction());
            tmpIntent2.setType(origIntent.getType());

            // The virtual environment is set up before the PackageManagerProxy and InitialData
            // lookups below, which query it per uid.
            if (!GameUtil.isPtLoaded()) {
                GameUtil.getInstance().initVirtualMachine(context);
            }

            ArrayList<List<ResolveInfo>> infos = new ArrayList<>();
            List<ResolveInfo> info1 = getPackageManager().queryIntentActivities(tmpIntent2, PackageManager.MATCH_ALL);
            if (info1 != null) {
                Iterator<ResolveInfo> it = info1.iterator();

                List<ResolveInfo> list = new ArrayList();
                int infosSize = 0;

                while (it.hasNext()) {
                    ResolveInfo tmpinfo = it.next();
                    // Only a few host activities are kept. The com.tencent.mm ShareImgUI goes to
                    // the front. ShareToTimeLineUI goes to index 1 once a ShareImgUI has been
                    // counted, and to the front otherwise. Example: query order [timeline, image]
                    // gives [timeline], then [image, timeline]. Order [image, timeline] gives
                    // [image], then [image, timeline].
                    if (tmpinfo != null && "com.tencent.mm".equals(tmpinfo.activityInfo.packageName)
                            && tmpinfo.activityInfo.name != null
                            && (tmpinfo.activityInfo.name.endsWith(".ShareImgUI")
                            || tmpinfo.activityInfo.name.endsWith(".ShareToTimeLineUI"))) {
                        ComponentName componentName1 = new ComponentName(tmpinfo.activityInfo.packageName, tmpinfo.activityInfo.name);
                        if (tmpinfo.activityInfo.name.endsWith(".ShareImgUI")) {
                            list.add(0, tmpinfo);
                            ++infosSize;
                        } else {
                            if (infosSize > 0) {
                                list.add(1, tmpinfo);
                            } else {
                                list.add(0, tmpinfo);
                            }
                        }
                    } else if (tmpinfo != null && "com.tencent.mobileqq".equals(tmpinfo.activityInfo.packageName) && tmpinfo.activityInfo.name != null && tmpinfo.activityInfo.name.endsWith(".JumpActivity")) {
                        list.add(tmpinfo);
                    } else if (tmpinfo != null && "com.qzone".equals(tmpinfo.activityInfo.packageName) && tmpinfo.activityInfo.name != null && tmpinfo.activityInfo.name.endsWith(".QZonePublishMoodActivity")) {
                        list.add(tmpinfo);
                    }
                }

                if (list.size() > 0) {
                    infos.add(list);
                }

                logDebug("infos: " + infos);

                // Each kept activity is keyed by "." plus the last dot-separated segment of its
                // class name. For example "a.b.ShareImgUI" becomes ".ShareImgUI". Entries with the
                // same suffix overwrite, so the later one in the list wins.
                this.resolveInfoMap = new HashMap<>();

                int size1 = infos.size();

                logDebug("size: " + size1);
                for (int i = 0; i < size1; ++i) {
                    List<ResolveInfo> tmpList = infos.get(i);
                    if (tmpList != null) {
                        Iterator<ResolveInfo> it2 = tmpList.iterator();

                        while (it2.hasNext()) {

                            ResolveInfo tmpInfo2 = it2.next();
                            if (tmpInfo2.activityInfo.name != null) {
                                String[] tmpArray = tmpInfo2.activityInfo.name.split("\\.");
                                String name = tmpArray[tmpArray.length - 1];
                                logDebug("name:" + name);

                                resolveInfoMap.put("." + name, tmpInfo2);
                            }
                        }
                    }
                }

                // The placeholder under "ShareForPay" lets the "more" button pass dispatchShare's
                // null checks. Its ActivityInfo has no name, so that button falls through to the
                // system chooser. It also keeps the map non-empty whenever the host query returned
                // a list.
                ResolveInfo tmpinfo = new ResolveInfo();
                tmpinfo.activityInfo = new ActivityInfo();
                resolveInfoMap.put("ShareForPay", tmpinfo);
            }

            // collect the uids in which WeChat and QQ are looked up
            List<Integer> uidList;
            // VIP or paid users have the proxy's uid list searched. Every uid from 1 to maxUid
            // that isCustomMulti reports for com.tencent.mm is made sure to be in it: found
            // entries are removed and reinserted at the same index, and missing ones are appended.
            // Example: list [0, 2], maxUid 3, custom for 1 and 2 gives [0, 2, 1]. Other users have
            // only uid 0 searched.
            if ((PayUtil.isVipUser(context) || VipManager.isVipWithRefresh(context) || VipManager.isVipBySubscription(context))
                    | PayUtil.isPaid(context)) {
                int maxUid = PlatSdk.loadMaxUid(ShareForPay.this);
                uidList = PackageManagerProxy.getInstance().getUidList();
                for (int i = 1; i < maxUid + 1; i++) {
                    if (versionManager.isCustomMulti(ShareForPay.this, "com.tencent.mm", i)) {
                        final int count = uidList.size();
                        int k = 0;
                        for (; k < count; k++) {
                            if (uidList.get(k) == i) {
                                uidList.remove(k);
                                break;
                            }
                        }
                        uidList.add(k, i);
                    }
                }
            } else {
                uidList = new ArrayList<>();
                uidList.add(0);
            }

            Intent wxIntent = new Intent(origIntent.getAction());
            wxIntent.setType("*/*");
            wxIntent.setPackage("com.tencent.mm");

            Intent qqIntent = new Intent(origIntent.getAction());
            qqIntent.setType("*/*");
            qqIntent.setPackage("com.tencent.mobileqq");

            int qqNum = 0;
            int wxNum = 0;

            int qqUid = -1;
            int wxUid = -1;

            Iterator<Integer> wxIt = uidList.iterator();
            while (wxIt.hasNext()) {
                int uid = wxIt.next();

                // 0: not added, 1: app added under this uid, 2: share activity found
                int weChatState = 0;
                int qqState = 0;

                // check whether WeChat or QQ is added under this uid
                List<GaltenorAppInfo> appInfoList = InitialData.getInstance(this).getAppList(-1, uid);
                // The scan stops as soon as both packages have been seen for this uid. A null
                // package name is skipped.
                for (GaltenorAppInfo appInfo : appInfoList) {
                    String sPackage = appInfo.getAppPackageName();
                    logDebug("appPackageName:" + sPackage);
                    if (sPackage == null) {
                        continue;
                    }

                    if (sPackage.equalsIgnoreCase("com.tencent.mm")) {
                        weChatState = 1;
                    }

                    if (sPackage.equalsIgnoreCase("com.tencent.mobileqq")) {
                        qqState = 1;
                    }

                    if (qqState + weChatState == 2) {
                        break;
                    }
                }

                int timeLineState = 0;
                // In a custom multi uid the com.tencent.mm activities are queried on the host
                // PackageManager, and in other uids through the proxy for that uid. The uid counts
                // only when both ShareImgUI and ShareToTimeLineUI are found.
                if (weChatState == 1) {
                    List<ResolveInfo> weChatResList;
                    if (versionManager.isCustomMulti(this, "com.tencent.mm", uid)) {
                        PackageManager pm = getPackageManager();
                        weChatResList = pm.queryIntentActivities(wxIntent, PackageManager.MATCH_ALL);
                    } else {
                        weChatResList = PackageManagerProxy.getInstance().queryIntentActivities(ShareForPay.this, uid, wxIntent);
                    }

                    Iterator<ResolveInfo> rIt = weChatResList.iterator();
                    while (rIt.hasNext()) {
                        ResolveInfo launchInfo = rIt.next();

                        if (launchInfo.activityInfo.name != null && launchInfo.activityInfo.name.endsWith(".ShareImgUI")) {
                            weChatState = 2;
                        }

                        if (launchInfo.activityInfo.name != null && launchInfo.activityInfo.name.endsWith(".ShareToTimeLineUI")) {
                            timeLineState = 2;
                        }

                        if (weChatState + timeLineState == 4) {
                            break;
                        }
                    }
                }

                // A QQ uid counts only when a JumpActivity is found through the proxy query for
                // that uid.
                if (qqState == 1) {
                    List<ResolveInfo> qqResList = PackageManagerProxy.getInstance().queryIntentActivities(ShareForPay.this, uid, qqIntent);

                    Iterator<ResolveInfo> rqIt = qqResList.iterator();
                    while (rqIt.hasNext()) {
                        ResolveInfo launchInfo = rqIt.next();

                        if (launchInfo.activityInfo.name != null && launchInfo.activityInfo.name.endsWith(".JumpActivity")) {
                            qqState = 2;
                            break;
                        }
                    }
                }

                // qqUid and wxUid keep the last qualifying uid. They are used only when exactly
                // one uid qualified.
                if (qqState == 2) {
                    ++qqNum;
                    logDebug("qqNum:" + qqNum);
                    qqUid = uid;
                }

                if (weChatState == 2 && timeLineState == 2) {
                    ++wxNum;
                    logDebug("wxNum:" + wxNum);
                    wxUid = uid;
                }
            }

            // com.tencent.mm takes precedence over QQ. One qualifying uid becomes targetUid; more
            // than one becomes Integer.MAX_VALUE. Example: com.tencent.mm found in uids 0 and 2
            // gives wxNum 2, targetUid MAX_VALUE and rule 1. When nothing qualifies, the rule is 0
            // and targetUid stays -1.
            if (wxNum > 0) {
                if (wxNum == 1) {
                    targetUid = wxUid;
                } else {
                    targetUid = Integer.MAX_VALUE;
                }

                applyShareIcons(1);
            } else if (qqNum > 0) {
                if (qqNum == 1) {
                    targetUid = qqUid;
                } else {
                    targetUid = Integer.MAX_VALUE;
                }

                applyShareIcons(2);
            } else {
                applyShareIcons(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logDebug("initIntent e:" + e);
        }
    }

    /**
     * The share image is cached at a fixed path under the storage root and downloaded only when
     * missing. When the file exists, its Uri is attached and the callback runs at once with true.
     * On download, a successful load writes a PNG, attaches the Uri and calls the callback with
     * true, while a failed load calls it with false.
     */
    private void downloadShareIcon(final ShareImageConfig.Callback callback) {
        String path = ServerConfigSync.getStorageRootPath(context) + "game_res/3rd/icon/share1.jpg";
        final File file = new File(path);

        if (!file.exists()) {
            // Parent directories are created before the download so the write in onResourceReady
            // can open the file.
            file.getParentFile().mkdirs();
            String iconUrl = ShareImageConfig.getImageUrl();
            // submit() runs the load without a view target. Each listener method returns false,
            // which leaves Glide's own handling of the result unchanged. launchShareWithProgress
            // wraps the callback in runOnUiThread, so it does not depend on which thread calls it.
            Glide.with(context).asBitmap()
                    .load(iconUrl)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // 添加回调
                            Log.d(TAG, "onLoadFailed: " + e.getMessage());
                            // A failed download reports false. The caller still dispatches the
                            // share, just without an image Uri attached.
                            if (callback != null) {
                                callback.onResult(false);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            Log.d(TAG, "onResourceReady: " + resource);
                            FileOutputStream os = null;
                            boolean written = false;
                            try {
                                file.createNewFile();
                                os = new FileOutputStream(file);
                                // Success depends on compress returning true. A failure to flush
                                // or close also marks the write as failed.
                                written = resource.compress(Bitmap.CompressFormat.PNG, 100, os);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (os != null) {
                                try {
                                    os.flush();
                                } catch (Exception e) {
                                    written = false;
                                    e.printStackTrace();
                                }
                            }

                            if (os != null) {
                                try {
                                    os.close();
                                } catch (Exception e) {
                                    written = false;
                                    e.printStackTrace();
                                }
                            }

                            // An incomplete file is removed so it is downloaded again next time,
                            // and no Uri is attached.
                            if (!written) {
                                file.delete();
                                if (callback != null) {
                                    callback.onResult(false);
                                }
                                return false;
                            }
                            // The Uri comes from GameUtil.getUriForFile and is attached only to
                            // the image intent.
                            Uri uri = GameUtil.getUriForFile(context, file);
                            shareImageIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            if (callback != null) {
                                callback.onResult(true);
                            }
                            return false;
                        }
                    }).submit();
        } else {
            // A cached file is reused without checking its contents, and the callback runs
            // synchronously on the caller's thread.
            Uri uri = GameUtil.getUriForFile(context, file);
            shareImageIntent.putExtra(Intent.EXTRA_STREAM, uri);
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    /**
     * The same as launchShareWithProgress without error toasts. The "more" button uses it with the
     * map key "ShareForPay".
     */
    public void launchShare(final String showName, final int shareType) {
        launchShareWithProgress(showName, shareType, false);
    }

    public void launchShareWithProgress(final String showName, final int shareType, final boolean checkResult) {
        // The storage check applies only when both the device and the app's target SDK are 23 or
        // higher. Without the permission, it asks for it with request code 1, saves shareType in
        // clickTag and returns. onRequestPermissionsResult replays the share once the permission
        // is granted.
        if (Build.VERSION.SDK_INT >= 23 && context.getApplicationInfo().targetSdkVersion >= 23) {
            boolean sdPermission = GlobalConfigManager.hasSdPermission(context);
            Log.d("ShareForPay", "showDownloadProgressBar: sdPermission=" + sdPermission);
            if (!sdPermission) {
                String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions((Activity) context, permissions, 1);
                clickTag = shareType;
                if (checkResult) {
                    showShareError(1);
                }
                return;
            }
        }

        // The share is dispatched whether or not the image download succeeded. An error is shown
        // only when checkResult is set and dispatchShare returns a non-null code.
        downloadShareIcon(new ShareImageConfig.Callback() {
            @Override
            public void onResult(boolean suc) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Integer tmpError = dispatchShare(showName, shareType);
                        if (tmpError != null && checkResult) {
                            showShareError(tmpError);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns 1 when something was started or the user was sent to log in, 0 when no share
     * activity is available, -1 when one of this app's share activities failed to start, and null
     * when no branch matched the share type and rule or a resource was missing. The branch is
     * chosen by targetUid: below 0, Integer.MAX_VALUE, or a single uid.
     */
    private Integer dispatchShare(String showName, final int shareType) {
        StatisticsManager2.getInstance().newBuilder()
                .setDescription("点击邀请与兑奖中分享")
                .setKey(38000).setType(2).build().send(context);
        // A logged-out user is sent to LoginActivity. Returning 1 keeps launchShareWithProgress
        // from showing an error toast.
        if (!SpAesUtil.getInstance().isUserStatus(context)) {
            startActivity(new Intent(context, LoginActivity.class));
            int animZoomIn = R.anim.zoom_in;
            if (animZoomIn != 0) {
                overridePendingTransition(animZoomIn, 0);
            }
            return 1;
        }

        try {
            if (this.resolveInfoMap == null || this.resolveInfoMap.size() == 0) {
                return 0;
            }
            logDebug("mList: " + this.resolveInfoMap.size() + "    " + showName);
            logDebug("launchIntent oneUid: " + targetUid + "  rule " + shareRule);
            // With no qualifying uid, the host activity stored under showName is used. Buttons 3
            // and 4 pass ".JumpActivity" and ".QZonePublishMoodActivity" here.
            if (targetUid < 0) {
                ResolveInfo info = this.resolveInfoMap.get(showName);
                if (info == null) {
                    return 0;
                }
                ActivityInfo a = info.activityInfo;
                if (a == null) {
                    return 0;
                }
                if (shareTextIntent == null) {
                    //没有获取到分享图和文本的分享界面
                    return 0;
                }

                Intent tmpIntent = new Intent(shareTextIntent);
                String className = a.name;
                logDebug("name>>>" + className);
                String packageName = null;
                // The "ShareForPay" placeholder has no applicationInfo, so packageName stays null
                // and no component is set for it.
                if (a.applicationInfo != null) {
                    packageName = a.applicationInfo.packageName;
                }
                if (!showName.contains("ShareForPay")) {
                    ComponentName componentName = new ComponentName(packageName, className);
                    tmpIntent.setComponent(componentName);
                }
                logDebug("new intent: " + tmpIntent);

                // A page code is reported according to the target's class suffix. A null class
                // name, which only the placeholder has, reports the chooser code.
                if (className == null) {
                    PageMonitor.report(context, 27);
                } else if (className.endsWith(".ShareImgUI")) {
                    PageMonitor.report(context, 21);
                } else if (className.endsWith(".ShareToTimeLineUI")) {
                    PageMonitor.report(context, 22);
                } else if (className.endsWith(".JumpActivity")) {
                    PageMonitor.report(context, 25);
                }

                // When pay type 2 is configured and the target is com.tencent.mm, the text is
                // shared through WXShare: a timeline class uses FRIENDSCIRCLE and any other class
                // uses FRIENDS. If getShare returns null, it falls through to the intent launch
                // below.
                if (PayType.getPayByType(this.context, 2) != null) {
                    if (className != null && TextUtils.equals(packageName, "com.tencent.mm")) {
                        WXShare share = WXShare.getShare(context);
                        if (share != null) {
                            WXShare.ShareType friendType;
                            if (className.endsWith(".ShareToTimeLineUI")) {
                                friendType = WXShare.ShareType.FRIENDSCIRCLE;
                            } else {
                                friendType = WXShare.ShareType.FRIENDS;
                            }
                            share.shareText(context, shareText, friendType);
                            return 1;
                        }
                    }
                }
                // A timeline target gets the image intent and the other host targets get the text
                // copy. A null class name opens the system chooser over the text intent.
                if (className != null && className.endsWith(".ShareToTimeLineUI")) {
                    shareImageIntent.setComponent(new ComponentName(packageName, className));
                    logDebug("new mImageIntent: " + shareImageIntent);
                    context.startActivity(shareImageIntent);
                    com.galtenor.kxqp.util.ToastUtil.showToast(context, DeviceViewHelper.getString(context, "starting_please"));
                } else if (className != null) {
                    tmpIntent.setComponent(new ComponentName(packageName, className));
                    context.startActivity(tmpIntent);
                    com.galtenor.kxqp.util.ToastUtil.showToast(context, DeviceViewHelper.getString(context, "starting_please"));
                } else {
                    int resId = R.string.ic_share;
                    String showMessage = resources.getString(resId);
                    tmpIntent.setComponent(null);
                    context.startActivity(Intent.createChooser(tmpIntent, showMessage));
                }
                return 1;
            }

            // Several uids qualified. Image and timeline shares start the host activity from
            // resolveInfoMap. Under rule 1, types 3 and 4 start this app's ShareWXActivity with
            // "selectShow" and "friend" extras (0 for type 3, 1 for type 4). Under rule 2, type 3
            // starts the host JumpActivity and type 4 starts ShareQQActivity.
            if (targetUid == Integer.MAX_VALUE) {
                if (shareType == tagShareImage) {
                    PageMonitor.report(context.getApplicationContext(), 21);
                    if (launchResolvedActivity(".ShareImgUI")) {
                        return 1;
                    }
                } else if (shareType == 2) {
                    PageMonitor.report(context.getApplicationContext(), 22);
                    if (launchResolvedActivity(".ShareToTimeLineUI")) {
                        return 1;
                    }
                } else if (shareType == 3) {
                    if (shareRule == 1) {
                        PageMonitor.report(context.getApplicationContext(), 23);
                        Intent intent;
                        try {
                            intent = new Intent(shareTextIntent);
                            intent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.kxqp.ui.ShareWXActivity"));
                            intent.putExtra("selectShow", ".ShareImgUI");
                            intent.putExtra("friend", 0);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return -1;
                        }
                        return 1;
                    } else if (shareRule == 2) {
                        PageMonitor.report(context.getApplicationContext(), 25);
                        if (launchResolvedActivity(".JumpActivity")) {
                            return 1;
                        }
                    }
                } else if (shareType == 4) {
                    if (shareRule == 1) {
                        PageMonitor.report(context.getApplicationContext(), 24);
                        Intent intent;
                        try {
                            intent = new Intent(shareImageIntent);
                            intent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.kxqp.ui.ShareWXActivity"));
                            intent.putExtra("selectShow", ".ShareToTimeLineUI");
                            intent.putExtra("friend", 1);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return -1;
                        }
                        return 1;
                    } else if (shareRule == 2) {
                        PageMonitor.report(context.getApplicationContext(), 26);
                        Intent intent;
                        try {
                            intent = new Intent(shareTextIntent);
                            intent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.kxqp.ui.ShareQQActivity"));
                            intent.putExtra("selectShow", ".JumpActivity");
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return -1;
                        }
                        return 1;
                    }
                } else if (shareType == 5) {
                    // The "more" button opens the system chooser over a component-free copy of the
                    // text intent, whatever the rule.
                    PageMonitor.report(context, 27);
                    int resId = R.string.ic_share;
                    String showMessage = resources.getString(resId);
                    Intent tmpIntent = new Intent(shareTextIntent);
                    tmpIntent.setComponent(null);
                    context.startActivity(Intent.createChooser(tmpIntent, showMessage));
                    return 1;
                }
            } else {
                // Exactly one uid qualified. Types 1 and 2 still launch host activities. Types 3
                // and 4 look for the matching activity inside targetUid through
                // launchMatchingActivity, using a copy restricted to the right package.
                if (shareType == tagShareImage) {
                    PageMonitor.report(context.getApplicationContext(), 21);
                    if (launchResolvedActivity(".ShareImgUI")) {
                        return 1;
                    }
                } else if (shareType == 2) {
                    PageMonitor.report(context.getApplicationContext(), 22);
                    if (launchResolvedActivity(".ShareToTimeLineUI")) {
                        return 1;
                    }
                } else if (shareType == tagJump) {
                    if (shareRule == 1) {
                        PageMonitor.report(context.getApplicationContext(), 23);
                        Intent intent;
                        intent = new Intent(shareTextIntent);
                        intent.setPackage("com.tencent.mm");
                        if (launchMatchingActivity(targetUid, intent, ".ShareImgUI")) {
                            return 1;
                        }
                    } else if (shareRule == 2) {
                        PageMonitor.report(context.getApplicationContext(), 25);
                        if (launchResolvedActivity(".JumpActivity")) {
                            return 1;
                        }
                    }
                } else if (shareType == 4) {
                    if (shareRule == 1) {
                        PageMonitor.report(context.getApplicationContext(), 24);
                        Intent intent;
                        intent = new Intent(shareImageIntent);
                        intent.setPackage("com.tencent.mm");
                        if (launchMatchingActivity(targetUid, intent, ".ShareToTimeLineUI")) {
                            return 1;
                        }
                    } else if (shareRule == 2) {
                        PageMonitor.report(context.getApplicationContext(), 26);
                        Intent intent;
                        intent = new Intent(shareTextIntent);
                        intent.setPackage("com.tencent.mobileqq");
                        if (launchMatchingActivity(targetUid, intent, ".JumpActivity")) {
                            return 1;
                        }
                    }
                } else if (shareType == 5) {
                    PageMonitor.report(context, 27);
                    int resId = R.string.ic_share;
                    String showMessage = resources.getString(resId);
                    Intent tmpIntent = new Intent(shareTextIntent);
                    tmpIntent.setComponent(null);
                    context.startActivity(Intent.createChooser(tmpIntent, showMessage));
                    return 1;
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            logDebug("share e :" + e);
        }
        return null;
    }


    /**
     * Collects the activities that match the intent in uid `one` through the proxy. When that uid
     * has multi-user instances, it appends the host query result once per app in the uid's app
     * list, so duplicates are possible. The first activity whose class ends with `name` is started
     * inside the uid through PlatSdk, and the method returns true once the start has been
     * attempted.
     */
    private boolean launchMatchingActivity(final int one, final Intent intent, final String name) {
        List<ResolveInfo> launchInfos = PackageManagerProxy.getInstance()
                .queryIntentActivities(ShareForPay.this, one, intent);
        boolean hasCloneApp = VersionManager.getInstance().getMultiUserCount(ShareForPay.this, one) > 0;
        if (hasCloneApp) {
            List<GaltenorAppInfo> appInfoList = InitialData.getInstance(this).getAppList(-1, one);
            for (GaltenorAppInfo info : appInfoList) {
                if (info == null) {
                    continue;
                }
                List<ResolveInfo> tmpinfo = ShareForPay.this.getPackageManager()
                        .queryIntentActivities(
                                intent, PackageManager.MATCH_ALL);
                Log.d(TAG, "onCreate: tmpinfo = " + tmpinfo);
                if (tmpinfo != null) {
                    if (launchInfos == null) {
                        launchInfos = tmpinfo;
                    } else {
                        launchInfos.addAll(tmpinfo);
                    }
                }
            }
        }

        Log.d(TAG, "launchActivity: info = " + (launchInfos != null ? launchInfos.size() : null));
        Iterator<ResolveInfo> rIt = launchInfos.iterator();
        while (rIt.hasNext()) {
            ResolveInfo launchInfo = rIt.next();

            logDebug("name: " + launchInfo.activityInfo.name + "   " + name);
            if (launchInfo.activityInfo.name != null && launchInfo.activityInfo.name.endsWith(name)) {

                ActivityInfo a = launchInfo.activityInfo;
                if (a == null) {
                    return false;
                }
                String className = a.name;
                logDebug("launchActivity: " + className);

                String packageName = a.applicationInfo.packageName;
                ComponentName componentName = new ComponentName(packageName, className);

                Intent intent1;
                // The timeline target gets the image intent and the other targets get the text
                // intent, the same rule launchResolvedActivity follows.
                if (name.equals(".ShareToTimeLineUI")) {
                    intent1 = new Intent(shareImageIntent);
                } else {
                    intent1 = new Intent(shareTextIntent);
                }

                intent1.setComponent(componentName);

                intent1.addFlags(50331648);
                if (Build.VERSION.SDK_INT >= 14) {
                    // setAllowFds is called by reflection because it is not part of the public
                    // SDK. Any failure is printed and the launch goes ahead.
                    try {
                        Intent.class.getDeclaredMethod("setAllowFds", Boolean.TYPE).invoke(intent1, false);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                Log.d(TAG, "launchActivity: uid = " + one + ", intent1 = " + intent1);
                Log.d(TAG, "launchActivity: result = " + PlatSdk.getInstance().startActivity(context, one, intent1));
                com.galtenor.kxqp.util.ToastUtil.showToast(context, DeviceViewHelper.getString(context, "starting_please"));
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the host activity stored under `name` in resolveInfoMap. Returns false when the map
     * is empty or the key or its ActivityInfo is missing. It runs on the host, not inside a uid.
     */
    private boolean launchResolvedActivity(final String name) {
        if (this.resolveInfoMap == null || this.resolveInfoMap.size() == 0) {
            return false;
        }
        ResolveInfo info = this.resolveInfoMap.get(name);
        if (info == null) {
            return false;
        }
        ActivityInfo a = info.activityInfo;
        if (a == null) {
            return false;
        }
        String className = a.name;
        logDebug("launchActivity1: " + className);

        String packageName = a.applicationInfo.packageName;
        ComponentName componentName = new ComponentName(packageName, className);

        Intent intent;
        if (name.equals(".ShareToTimeLineUI")) {
            intent = new Intent(shareImageIntent);
        } else {
            intent = new Intent(shareTextIntent);
        }

        intent.setComponent(componentName);
        context.startActivity(intent);
        com.galtenor.kxqp.util.ToastUtil.showToast(context, DeviceViewHelper.getString(context, "starting_please"));
        return true;
    }

    /**
     * Expects progressLayout to have three children: a TextView, an ImageView and a Button. The
     * first call turns the overlay into a failure view with a retry button tagged 8 and sets
     * failShown. Later calls hide the overlay and fill the views from shareInfo, with the code
     * taken from ShareUtil.
     */
    private void onShareInfoLoaded(ShareInfo shareInfo) {
        try {
            if (failShown) {
                hideProgress();
                if (shareInfo != null) {
                    shareInfo.setCode(ShareUtil.getInstance().getShareCode(context));
                    prepareShareIcon(shareInfo);
                    if (!TextUtils.isEmpty(shareInfo.getInviteCode()) && shareInfo.getInviteCode().length() == 6) {
                        showFetchError();
                    }
                }
            } else if (progressLayout != null && progressLayout.getChildCount() == 3) {
                failShown = true;
                progressLayout.setVisibility(View.VISIBLE);
                progressLayout.setFocusable(true);
                int color = R.color.app_title_white;
                progressLayout.setBackgroundColor(resources.getColor(color));
                TextView tVFailed = (TextView) progressLayout.getChildAt(0);
                ImageView load = (ImageView) progressLayout.getChildAt(1);
                Drawable image = load.getDrawable();

                logDebug("drawable1:" + (image instanceof AnimationDrawable));

                if (image != null && image instanceof AnimationDrawable) {
                    ((AnimationDrawable) image).stop();
                }
                Button but = (Button) progressLayout.getChildAt(2);
                but.setVisibility(View.VISIBLE);
                but.setTag(tagRefresh);
                but.setOnClickListener(this);
                load.setImageResource(R.drawable.loading_fail);
                int resId = R.string.share_loading_fail;
                tVFailed.setText(context.getText(resId));
                color = R.color.share_friend_hint;
                tVFailed.setTextColor(resources.getColor(color));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logDebug(e);
        }
    }

    /**
     * Fills the view fields only for a 6-character invite code; any other code shows the fetch
     * error. The share count is replaced only when it is non-empty, so the previous text stays
     * otherwise. The coupon count is always rewritten.
     */
    private void prepareShareIcon(ShareInfo shareInfo) {
        String code = shareInfo.getInviteCode();
        if (code != null && code.length() == 6) {
            this.invitationCodeView.setText(code);
            if (!TextUtils.isEmpty(shareInfo.getShareNum())) {
                this.shareNumView.setText(shareInfo.getShareNum());
            }
            couponNumView.setText(shareInfo.getCouponNum() + "");
            updateCouponState(shareInfo);
        } else {
            showFetchError();
        }
    }

    private void updateCouponState(ShareInfo shareInfo) {
        int remaining = shareInfo.getRemaining();
        int level;
        // Tiers by remaining count: 6 or more gives 7, 3 to 5 gives 8, 1 or 2 gives 9, and
        // anything lower gives 0. Example: remaining 4 gives level 8.
        if (remaining >= 6) {
            level = 7;
        } else if (remaining >= 3) {
            level = 8;
        } else if (remaining >= 1) {
            level = 9;
        } else {
            level = 0;
        }

        currentShareInfo = shareInfo;
        discountLevel = level;

        String ctxt;
        // The claim button is disabled when the receive state is 0, the coupon count is 3 or the
        // level is 0. Otherwise it is enabled and its label is formatted with the level.
        if ((shareInfo.getReceiveState() == 0 || shareInfo.getCouponNum() == 3 || discountLevel == 0)) {
            ctxt = ResourceUtil.getString(context, "share_receive_coupon_btn_text");
            receiveCouponButton.setEnabled(false);
        } else {
            ctxt = String.format(ResourceUtil.getString(context, "share_receive_coupon_btn_text1"), level);
            receiveCouponButton.setEnabled(true);
        }

        receiveCouponButton.setText(ctxt);
    }

    /**
     * Subtracts the cost of the tier updateCouponState offered (6, 3 or 1), adds one coupon and
     * redraws. Example: remaining 7 becomes 1, so the level goes from 7 to 9. currentShareInfo
     * must already be set, and receiveCoupon passes that same object.
     */
    private void markCouponReceived(ShareInfo shareInfo) {
        int remaining = shareInfo.getRemaining();
        if (remaining >= 6) {
            remaining -= 6;
        } else if (remaining >= 3) {
            remaining -= 3;
        } else if (remaining >= 1) {
            remaining -= 1;
        }

        shareInfo.setRemaining(remaining);
        int couponNum = shareInfo.getCouponNum() + 1;

        shareInfo.setCouponNum(couponNum);
        couponNumView.setText(currentShareInfo.getCouponNum() + "");

        updateCouponState(shareInfo);
    }

    /**
     * Shows the loading overlay and requests share data. A success parses the reply and posts
     * message 1 so the views are updated on the main thread. A failure only hides the overlay.
     */
    private void fetchShareInfo() {
        showProgress();

        ShareClientUtil.fetchToServerForShareInfo(context, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("ShareForPay", "fetchToServerForShareInfo onSuccess result>>" + result);
                ShareForPay.this.hideProgress();
                ShareInfo info = ShareClientUtil.getShareInfo(result);
                Message message = messageHandler.obtainMessage(1);
                message.obj = info;
                messageHandler.sendMessage(message);
            }

            @Override
            public void onFailure(String information) {
                ShareForPay.this.hideProgress();
                Log.d("ShareForPay", "fetchToServerForShareInfo onFailed information " + information);
            }
        });
    }

    @Override
    public void onBackPressed() {
        this.returnToMain();
    }

    /**
     * A "targetActivity" extra containing "HelloActivity" is preferred, then an "activity" extra
     * containing "MainActivity". That activity is started in this package as a new task before
     * finishing. Without either extra, the screen just finishes.
     */
    public void returnToMain() {
        String jumpActivity = this.getIntent().getStringExtra("targetActivity");
        String targetActivity = this.getIntent().getStringExtra("activity");

        Intent intent = new Intent();
        if (jumpActivity != null && jumpActivity.contains("HelloActivity")) {
            intent.setComponent(new ComponentName(this.getPackageName(), jumpActivity));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (targetActivity != null && targetActivity.contains("MainActivity")) {
            intent.setComponent(new ComponentName(this.getPackageName(), targetActivity));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            this.finish();
            return;
        }

        int animZoomIn = R.anim.zoom_in;
        if (animZoomIn != 0) {
            overridePendingTransition(animZoomIn, 0);
        }

        intent.setPackage(this.packageName);
        this.startActivity(intent);
        this.finish();
    }

    private void showProgress() {
        try {
            // Requires three children. The retry button is hidden, the round loading animation is
            // restarted and the waiting text is shown. A drawable that is not an AnimationDrawable
            // throws here, and the catch below absorbs it.
            if (progressLayout != null && progressLayout.getChildCount() == 3) {
                progressLayout.setVisibility(View.VISIBLE);
                int color = R.color.bg_progress_alpha;
                progressLayout.setBackgroundColor(resources.getColor(color));
                TextView loading = (TextView) progressLayout.getChildAt(0);
                ImageView imageView = (ImageView) progressLayout.getChildAt(1);
                Button but = (Button) progressLayout.getChildAt(2);
                but.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.loading_round);
                AnimationDrawable loadAnim = (AnimationDrawable) (imageView.getDrawable());
                progressLayout.setFocusable(true);
                loadAnim.start();
                int resId = R.string.paying_waiting;
                loading.setText(context.getText(resId));
                resId = R.color.text_color_white;
                loading.setTextColor(resources.getColor(resId));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logDebug(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that the next instance starts with the failure view not yet shown.
        failShown = false;
    }

    /**
     * Hides the overlay and stops its animation when the image is an AnimationDrawable.
     */
    private void hideProgress() {
        try {
            if (progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
                ImageView imageView = (ImageView) progressLayout.getChildAt(1);

                if (imageView != null) {
                    Drawable image = imageView.getDrawable();
                    if (image != null && image instanceof AnimationDrawable) {
                        ((AnimationDrawable) image).stop();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            logDebug(e);
        }
    }

    private void initViews() {
        try {
            // A nonzero second argument gives a view its onClick tag and listener; 0 just finds
            // the view.
            ImageView mIvBack = (ImageView) this.findViewByResName("share_nav_back", tagBack);
            mIvBack.setImageResource(R.drawable.button_back_normal);
            this.findViewByResName("share_detail_rule", tagRule);
            this.invitationCodeView = (TextView) this.findViewByResName("invitation_code_tv", 0);
            shareNumView = (TextView) this.findViewByResName("share_share_num", 0);
            couponNumView = (TextView) this.findViewByResName("tv_receive_coupon_num", 0);
            loginView = (TextView) this.findViewByResName("tv_login", 11);
            VmCapFlagBase.applyBackground(loginView, FlavorUtil.getColor(context, "home_full_bg_mjb"), "tv_login");

            shareNoteView = (TextView) this.findViewByResName("tv_share_note", 0);
            this.findViewByResName("share_more_but", 5);
            TextView hintView = (TextView) this.findViewByResName("share_pay_introduce_tv", 0);

            // The rule text is coloured from its first '*' to the end, so the formatted string
            // must contain '*'.
            String ctxt = String.format(ResourceUtil.getString(context, "share_receive_coupon_rule"), ResourceUtil.getString(context, "title_name"));
            SpannableString text = new SpannableString(ctxt);
            text.setSpan(new ForegroundColorSpan(Color.parseColor("#f34646")), ctxt.indexOf("*"), ctxt.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            hintView.setText(text);

            this.progressLayout = (RelativeLayout) (this.findViewByResName("progress_layout", 0));
            this.codeEditText = (EditText) (this.findViewByResName("share_edit_code", 0));

            // Watching the field is what enables submit at exactly six characters, through
            // afterTextChanged.
            codeEditText.addTextChangedListener(this);


            this.submitButton = (Button) (this.findViewByResName("share_sure_but", tagSubmitCode));
            VmCapFlagBase.applyBackground(submitButton, FlavorUtil.getDrawable(context, "dr_feedback_br_dr"), "share_sure_but");

            submitButton.setEnabled(false);

            // Whether this user has already entered a code is stored per user. If so,
            // updateCodeInput locks the field and turns the button into a back button.
            boolean isInput = this.alipayPrefs.getBoolean("share_is_input_" + this.getShareUserId(), false);
            Log.d("ShareForPay", "share_is_input = " + isInput);
            this.updateCodeInput(isInput);

            // The dialog helper is a shared instance pointed at this activity. submitInviteCode
            // relies on it being set.
            this.loadingHelper = ProgressDialogHelper.getInstance();
            this.loadingHelper.setContext(context);

            receiveCouponButton = (TextView) this.findViewByResName("btn_receive_coupon", 12);
            VmCapFlagBase.applyBackground(receiveCouponButton, FlavorUtil.getDrawable(context, "dr_feedback_br_dr"), "btn_receive_coupon");

            // The claim button stays disabled until updateCodeInput's sibling updateCouponState
            // enables it from server data.
            receiveCouponButton.setEnabled(false);

            enterAnim = R.anim.slide_left_in;
            exitAnim = R.anim.slide_left_out;
        } catch (Exception e) {
            e.printStackTrace();
            logDebug(e);
        }
    }

    /**
     * Records the rule for dispatchShare and sizes the icons to one tenth of the screen width,
     * read from a "width,height" string. For example, a width of 1080 gives 108 px icons. Views 1
     * to 5 also receive their click tags here through findViewByResName.
     */
    private void applyShareIcons(final int rule) {
        try {
            shareRule = rule;
            int screenWidth = Integer.parseInt(DensityUtil.getScreenSize(context).split(",")[0]);
            int iconSize = screenWidth;
            TextView view;
            for (int i = 1; i <= 4; i++) {
                // Rule 1 puts share_wx_ drawables on all four views and share_wx_ labels on views
                // 3 and 4. Rule 2 uses share_wx_ drawables for views 1 and 2 and share_qq_
                // drawables plus the share_qq label for views 3 and 4. Rule 0 keeps the layout's
                // top drawable and only resizes it.
                if (rule == 1) {
                    view = (TextView) this.findViewByResName("view_" + i, i);
                    int id = resources.getIdentifier("share_wx_" + i, "drawable", packageName);
                    Drawable drawable = resources.getDrawable(id);
                    drawable.setBounds(0, 0, iconSize / 10, iconSize / 10);
                    view.setCompoundDrawables(null, drawable, null, null);
                    if (i > 2) {
                        id = resources.getIdentifier("share_wx_" + i, "string", packageName);
                        view.setText(id);
                    }
                } else if (rule == 2) {
                    view = (TextView) this.findViewByResName("view_" + i, i);
                    String type = "share_wx_";
                    if (i > 2) {
                        type = "share_qq_";
                    }
                    int id = resources.getIdentifier(type + i, "drawable", packageName);
                    Drawable drawable = resources.getDrawable(id);
                    drawable.setBounds(0, 0, iconSize / 10, iconSize / 10);
                    view.setCompoundDrawables(null, drawable, null, null);
                    if (i > 2) {
                        int resId = R.string.share_qq;
                        view.setText(resId);
                    }
                } else if (rule == 0) {
                    view = (TextView) this.findViewByResName("view_" + i, i);
                    Drawable drawable = view.getCompoundDrawables()[1];
                    if (drawable != null) {
                        drawable.setBounds(0, 0, iconSize / 10, iconSize / 10);
                    }
                    view.setCompoundDrawables(null, drawable, null, null);
                }
            }
            // The fifth, "more" button always gets the share_more icon, whatever the rule.
            view = (TextView) this.findViewByResName("view_5", 5);
            int resId = R.drawable.share_more;
            Drawable more = resources.getDrawable(resId);
            if (more != null) {
                more.setBounds(0, 0, iconSize / 10, iconSize / 10);
            }

            view.setCompoundDrawables(null, more, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            logDebug("inflate exception:" + e);
        }
    }


    /**
     * When true, the field is cleared and locked, and the button becomes the enabled tag-10 back
     * action. When false, the field is editable and the button is the tag-9 submit action. The
     * enabled state is left to afterTextChanged, which runs during setText("") and disables the
     * button.
     */
    private void updateCodeInput(boolean isInput) {
        if (codeEditText != null && submitButton != null) {
            if (isInput) {
                this.codeEditText.setText("");
                int resId = R.string.share_register_hint_succ;
                this.codeEditText.setHint(resId);
                this.codeEditText.setFocusable(false);
                this.codeEditText.setEnabled(false);
                resId = R.string.share_register_but_succ;
                submitButton.setText(resId);
                submitButton.setTag(10);
                submitButton.setEnabled(true);
            } else {
                this.codeEditText.setText("");
                int resId = R.string.share_fill_in_invitation_code_hint;
                this.codeEditText.setHint(resId);
                this.codeEditText.setEnabled(true);
                codeEditText.setFocusable(true);
                resId = R.string.share_register_but;
                submitButton.setText(resId);
                submitButton.setTag(tagSubmitCode);
            }
        }
    }

    /**
     * Returns null when the id name does not exist in this package. A nonzero tag also makes this
     * activity the view's click listener. Callers cast the result directly.
     */
    private View findViewByResName(String key, int tag) {
        int id = resources.getIdentifier(key, "id", packageName);
        if (id <= 0) {
            return null;
        }
        View view = findViewById(id);

        if (tag == 0) {
            return view;
        }

        view.setTag(tag);
        view.setOnClickListener(this);
        return view;
    }

    private void hideKeyboard(View view) {
        try {
            // Hides the soft keyboard for the window of the given view. Failures are printed.
            InputMethodManager imm = (InputMethodManager) this.getSystemService("input_method");
            if (android.os.Build.VERSION.SDK_INT >= 3) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Builds a ShareInfo with the entered code and action "2", serializes it, XOR-encodes it with
     * ShareUtil's key and posts it to SHARE_URL. A parsed reply goes to messageHandler as message
     * 4, and a failure goes as message 3 with no object.
     */
    private void submitInviteCode() {
        loadingHelper.showProgressDialog("new_share_loading");
        String info1 = this.codeEditText.getText().toString();
        ShareInfo tmpShareInfo = ShareUtil.getInstance().buildShareInfoWithCode(this.context, info1, "2");
        String tmpPostJson = tmpShareInfo.toPostJson("2");
        Log.d("ShareForPay", "uploadServer: postJson = " + tmpPostJson);
        String postJson = PayUtil.xorEncode(tmpPostJson, ShareUtil.getInstance().getDecodedValue());

        HttpRequestHelper.getInstance().fetchWithParams(CommonData.SHARE_URL, postJson, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("ShareForPay", "uploadServer onSuccess: result = " + result);

                try {
                    ShareInfo shareInfo1 = new ShareInfo();
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject object = new JSONObject(result);

                        if (object.length() > 0) {
                            // The "sharepay" member is itself a JSON string and is parsed a second
                            // time. A non-numeric "sign" or "update" makes Integer.parseInt throw,
                            // and the catch then sends message 3.
                            String sharePayStr = object.optString("sharepay");
                            if (!TextUtils.isEmpty(sharePayStr)) {
                                JSONObject sharePay = new JSONObject(sharePayStr);
                                String code = sharePay.optString("code");

                                String s = sharePay.optString("isin");
                                String msg = sharePay.optString("msg");
                                String sign = sharePay.optString("sign");
                                if (!TextUtils.isEmpty(sign)) {
                                    shareInfo1.setSign(Integer.parseInt(sign));
                                }
                                String num = sharePay.optString("snum");
                                if (!TextUtils.isEmpty(num)) {
                                    shareInfo1.setShareNum(num);
                                }
                                String update = sharePay.optString("update");
                                if (!TextUtils.isEmpty(update)) {
                                    shareInfo1.setUpdate(Integer.parseInt(update));
                                }
                                if (!TextUtils.isEmpty(code)) {
                                    shareInfo1.setCode(code);
                                }
                                if (!TextUtils.isEmpty(s)) {
                                    if (s.equals("1")) {
                                        shareInfo1.setIsIn(true);
                                    } else {
                                        shareInfo1.setIsIn(false);
                                    }
                                }
                                if (!TextUtils.isEmpty(msg)) {
                                    shareInfo1.setMsg(msg);
                                }

                                // remaining, couponNum and version default to 0 when absent, so a
                                // reply without them shows zero counts.
                                int remaining = sharePay.optInt("remaining", 0);
                                shareInfo1.setRemaining(remaining);
                                int couponNum = sharePay.optInt("couponNum", 0);
                                shareInfo1.setCouponNum(couponNum);
                                int version = sharePay.optInt("version", 0);
                                shareInfo1.setVersion(version);
                                logDebug("info = " + shareInfo1.toString());
                            }

                            String tmpString = object.optString("shareContent");
                            DebugLog.debug("ShareForPay", "onSuccess: shareContent = " + tmpString);
                            if (!TextUtils.isEmpty(tmpString)) {
                                shareInfo1.setShareContent(tmpString);
                            }
                        }
                    }
                    Message message = messageHandler.obtainMessage(4);
                    // The submitted code is stored on the result whatever the server returned,
                    // including an empty or unparsed reply.
                    shareInfo1.setInputCode(info1);
                    message.obj = shareInfo1;
                    messageHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    messageHandler.sendEmptyMessage(3);
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d("ShareForPay", "uploadServer onFailed: info = " + info);
                messageHandler.sendEmptyMessage(3);
            }
        });
    }

    /**
     * Bound to the main looper so the network callbacks can update views. Message 1 carries
     * fetched share info. Messages 3 and 4 close the code-submission dialog, and 4 also carries
     * the server's answer.
     */
    Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ShareInfo shareInfo = (ShareInfo) msg.obj;
            switch (msg.what) {
                case 1:
                    // The data is saved before reading the share code back, so a newly issued code
                    // makes the share intents rebuild with it.
                    ShareClientUtil.saveData(context, shareInfo);
                    String shareCode = ShareUtil.getInstance().getShareCode(ShareForPay.this.context);
                    if (!TextUtils.isEmpty(shareCode)) {
                        ShareForPay.this.buildShareIntents();
                    }

                    hideProgress();
                    prepareShareIcon(shareInfo);
                    break;
                case 2:
                    onShareInfoLoaded(shareInfo);
                    break;
                case 3:
                case 4:
                    ShareForPay.this.loadingHelper.dismissProgressDialog();
                    String errorCode;
                    int reason = 0;
                    // Message 3 has no object and only dismisses the dialog. For message 4, a
                    // server code of "null" or empty counts as 0; otherwise it is parsed as the
                    // result number. The views are then refilled and the data saved before the
                    // toast.
                    if (shareInfo != null) {
                        errorCode = shareInfo.getCode();
                        if (!TextUtils.isEmpty(errorCode) && !errorCode.equalsIgnoreCase("null")) {
                            reason = Integer.parseInt(errorCode);
                        }

                        prepareShareIcon(shareInfo);
                        ShareClientUtil.saveData(ShareForPay.this.context, shareInfo);
                        String otherCode = shareInfo.getOtherCode();
                        logDebug("message:" + reason + " otherCode:" + otherCode);
                        ShareForPay.this.onCodeResult(reason, otherCode);
                    }
                    break;
            }
        }
    };

    /**
     * Toasts the string resource "shared_toast_code_" plus the result number when it exists. For
     * example, 3 looks up "shared_toast_code_3". Results 1 and 3 with a non-empty other code store
     * this user's input flag and that code, then lock the input.
     */
    private void onCodeResult(int message, String otherCode) {
        if (message >= 0 || message <= 4) {
            String keyName = "shared_toast_code_" + message;
            int resId = resources.getIdentifier(keyName, "string", packageName);
            if (resId > 0) {
                ToastUtil.showToastRes(context, resId, ToastUtil.duration);
            }

            if (!TextUtils.isEmpty(otherCode) && (message == 1 || message == 3)) {
                alipayPrefs.edit().putBoolean("share_is_input_" + getShareUserId(), true).commit();
                alipayPrefs.edit().putString("share_other_code" + getShareUserId(), otherCode).commit();
                updateCodeInput(true);
            }

            return;
        }
    }

    /**
     * Opens LoginActivity with a tip toast. The refresh on return comes from onResume re-reading
     * the login state.
     */
    private void redirectToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        int resId = R.string.login_tip;
        if (resId > 0) {
            ToastUtil.showToastRes(this, resId, ToastUtil.duration);
        }

        this.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * A toast is shown only to a logged-in user. Otherwise the error is just logged.
     */
    private void showFetchError() {
        if (this.loggedIn) {
            int resId = R.string.share_fetch_fail;
            if (resId > 0) {
                ToastUtil.showToast(context, context.getText(resId).toString(), ToastUtil.duration);
            }
        } else {
            Log.e("ShareForPay", "获取数据出错");
        }
    }

    /**
     * The user id from SpAesUtil becomes the suffix of every per-user preference key.
     */
    private String getShareUserId() {
        String userId = SpAesUtil.getInstance().getUserId(context);
        return "null".equals(userId) ? "" : userId;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Submit is enabled at exactly 6 characters, so both 5 and 7 disable it. updateCodeInput's
        // setText also passes through here.
        this.submitButton.setEnabled((s.toString().length() == 6));
    }

    /**
     * Sends action "3" with the same encoding as submitInviteCode. A reply whose "code" is 1
     * counts as a successful claim, and any other reply, an invalid result or bad JSON shows the
     * network error toast.
     */
    private void receiveCoupon() {
        showProgress();
        ShareInfo tmpShareInfo = ShareUtil.getInstance().buildShareInfo(this.context, "3");
        String tmpPostJson = tmpShareInfo.toPostJson("3");
        Log.d("ShareForPay", "receiveCoupon: postJson = " + tmpPostJson);
        String postJson = PayUtil.xorEncode(tmpPostJson, ShareUtil.getInstance().getDecodedValue());

        new ShareInfo();
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.SHARE_URL, postJson, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("ShareForPay", "receiveCoupon onSuccess result>>" + result);
                ShareForPay.this.hideProgress();
                if (!FeedbackIdChecker.isInvalid(result)) {
                    JSONObject tempObj = null;
                    try {
                        tempObj = new JSONObject(result);
                        int code = tempObj.optInt("code", 0);
                        if (code == 1) {
                            StatisticsManager2.getInstance().newBuilder()
                                    .setDescription("邀请与兑奖领取优惠券成功次数")
                                    .setKey(59000).build().send(context);

                            // markCouponReceived runs first and recomputes discountLevel from the
                            // reduced remaining count, so the fallback below reads that new value.
                            markCouponReceived(currentShareInfo);
                            int discount = tempObj.optInt("discount", 0);
                            if (discount == 0) {
                                discount = discountLevel;
                            }
                            showCouponDialog(discount);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String errMsg = ResourceUtil.getString(context, "network_error");
                com.galtenor.kxqp.util.ToastUtil.showToast(context, errMsg);
            }

            @Override
            public void onFailure(String information) {
                Log.d("ShareForPay", "receiveCoupon onFailed info " + information);
                ShareForPay.this.hideProgress();

                String errMsg = ResourceUtil.getString(context, "network_error");
                com.galtenor.kxqp.util.ToastUtil.showToast(context, errMsg);
            }
        });
    }

    /**
     * Shows the claim result with the discount formatted into the message. The single button only
     * dismisses the dialog, and the dialog is shown again if the builder did not display it.
     */
    private void showCouponDialog(int discount) {
        try {
            NoticeDialogUtil.NoticeDialogBuilder builder = new NoticeDialogUtil.NoticeDialogBuilder();
            Dialog dialog = builder.setMessage(String.format(ResourceUtil.getString(context, "share_dialog_receive_coupon_content"), discount))
                    .setHideLeft(true)
                    .setRightText(ResourceUtil.getString(context, "i_got_it"))
                    .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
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
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
