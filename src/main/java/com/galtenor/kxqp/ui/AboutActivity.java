/*
 * Shows the app's About screen and wires each entry on it: version label, contact, update check,
 * official site or QR code, agreement, privacy, help and rating. Hidden gestures share one
 * three-slot click window: three taps within a second on a view open a debug dialog (ad config,
 * device identifiers, AB test group) or toggle logcat capture, and a long press on the rating
 * entry dumps app data. An update check runs a background thread that fetches and parses version
 * XML, stores the results in SharedPrefsHelper and posts a message to uiHandler. On the main
 * thread, uiHandler then shows the update dialog and the new-version badge, and the dialog's
 * confirm button registers a download receiver and starts the download. On exit, markAboutSeen
 * uses hasSeenAbout to decide whether the badge is suppressed on the next visit.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.galtenor.app.GameUtil;
import com.galtenor.app.SharePreferredActivity;
import com.galtenor.app.VersionManager;
import com.galtenor.app.Versioning;
import com.galtenor.kxqp.avds.AvdIdManager;
import com.galtenor.kxqp.avds.InitFactory;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.GradeDialogHelper;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.dump.DumpController;
import com.galtenor.kxqp.util.ApkDownloadCompleteReceiver;
import com.galtenor.kxqp.util.ApkUpdateUtils;
import com.galtenor.kxqp.util.ApkXmlReadUtil;
import com.galtenor.kxqp.util.AppUpdateInfo;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.EmptyChecker;
import com.galtenor.kxqp.util.LogcatHelper;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.SharedPrefsHelper;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.UpdateChecker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Acts as the click listener for the four tagged entries (feedback, rating, agreement, privacy).
 * onClick picks the action from the tag each view was given in onCreate.
 */
public class AboutActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Set to this activity in onCreate. showAbTestDialog and showUpdateDialog cast it back to
     * Activity to check isFinishing before showing a window.
     */
    private Context context;
    private TextView newVersionCodeView;
    private ImageView notificationImage;
    /**
     * Set true only by showNewVersionBadge, and reset to false in onCreate when the badge views
     * exist. markAboutSeen reads it on exit to choose between clearing and setting the seen flags.
     */
    private boolean hasSeenAbout;
    /**
     * Loaded from string resources at the end of onCreate, so uiHandler can show it later without
     * a resource lookup when the check fails (message what 0).
     */
    private String networkErrorText;
    /**
     * Shown by uiHandler when the server reports no newer version or an empty version code.
     */
    private String newVersionText;
    /**
     * Scratch holder reused for one id after another in onCreate and showNewVersionBadge. Each
     * block overwrites it before reading, so no value carries over between blocks.
     */
    private int resourceId;
    int swipeModeOne = -1;
    int swipeModeTwo = -1;
    /**
     * Sliding window of the last three click times, shared by the version, logo, app-name and top
     * listeners. Each click shifts the window left and stores the current time in the last slot.
     * The action fires when the oldest stored time is under 1000 ms old. Example: clicks at 0, 400
     * and 800 ms leave [0, 400, 800], and 800 − 0 < 1000, so it fires. Because the array is
     * shared, taps on different views count together.
     */
    long[] clickTimestamps = new long[3];//点击时间
    private String tag = "AboutActivity";
    private String[] menuItems = {"upgrade", "faq"};
    private String[] updateMenuItems = {"upgrade"};
    /**
     * Built in onCreate with this activity passed as both arguments. dumpAppData uses it on a long
     * press of the rating entry.
     */
    private DumpController presenter;

    private TextView helpFeedbackView;
    private TextView gradeView;

    /**
     * Bound to the inflated root right after setContentView. The default binder inherits the empty
     * bind, so it changes nothing unless a subclass overrides bind.
     */
    private AboutBinder binder;//资源绑定

    private ImageView logoView;
    private TextView appNameView;

    /**
     * These tag values are set with setTag on the feedback, rating, agreement and privacy views
     * and are matched in onClick. They must stay distinct for the dispatch to work.
     */
    private static final int ITEM_ACTION_FEEDBACK = 1;
    private static final int ITEM_RATE_ME = 2;
    private static final int ITEM_AGREEMENT = 3;
    private static final int ITEM_PRIVACY_POLICY = 4;

    /**
     * Opens the share URL from SharePreferredActivity in whatever app handles ACTION_VIEW. If
     * startActivity throws, for example when no app can handle the intent, a no_browser toast is
     * shown instead. The official-site listener calls this when the QR drawable id is 0.
     */
    public static void openWebsite(Context context) {
        Uri uri = Uri.parse(SharePreferredActivity.getShareUrl(context));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            if (R.string.no_browser != 0) {
                Toast.makeText(context, context.getResources().getString(R.string.no_browser), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come after super.onCreate and before setContentView. Requesting a window feature
        // after content has been added makes the framework throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;

        // Created before the layout is inflated, because the long-press handler on the rating
        // entry uses it from the first frame.
        presenter = new DumpController(this, this);
        binder = new DefaultAboutBinder();
        swipeModeOne = GlobalConfigManager.getSwipeModeOne(context);
        swipeModeTwo = GlobalConfigManager.getSwipeModeTwo(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent. The root's own layout params are therefore not applied until
        // setContentView attaches it.
        View root = inflater.inflate(R.layout.lyl_about_new, null);


        // All view wiring below depends on the inflated root. If inflation returned null, only the
        // strings, the launch intent check and the later listeners run.
        if (root != null) {
            setContentView(root);
            // Called after setContentView so that a binder subclass could look up views already
            // attached to the window.
            binder.bind(root);

            // The back arrow finishes the screen through exitActivity, which also records the seen
            // state, then hides any open keyboard using the arrow's window token.
            resourceId = R.id.iv_back;
            if (resourceId > 0) {
                ImageButton btnBack = (ImageButton) findViewById(resourceId);
                resourceId = R.drawable.button_back;
                if (resourceId > 0) {
                    btnBack.setImageDrawable(getResources().getDrawable(resourceId));
                }
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        exitActivity();

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (Build.VERSION.SDK_INT >= 3) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                });
            }
            // Shows "V " plus versionName from the package info. Three quick taps on the label
            // open the ad configuration dialog. If getPackageInfo throws, the label keeps its
            // layout text and gets no listener.
            resourceId = R.id.tv_version;
            if (resourceId > 0) {
                final TextView versionView = (TextView) findViewById(resourceId);
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packInfo = null;
                try {
                    packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                    if (packInfo != null) {
                        versionView.setText("V " + packInfo.versionName);

                        versionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 拷贝数组，丢掉第一个点击时间
                                System.arraycopy(clickTimestamps, 1, clickTimestamps, 0, clickTimestamps.length - 1);

                                // The newest click goes into the last slot. After the shift, slot
                                // 0 holds the time of the click two taps earlier.
                                clickTimestamps[clickTimestamps.length - 1] = System.currentTimeMillis();

                                // 判断点击时间 
                                if (System.currentTimeMillis() - clickTimestamps[0] < 1000) {
                                    showAdDebugDialog();
                                }

                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
            // Opens ContactActivity in this package with FLAG_ACTIVITY_NEW_TASK and the slide-left
            // transition.
            resourceId = R.id.tv_contact;
            if (resourceId > 0) {
                TextView contact = (TextView) findViewById(resourceId);
                contact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(context, ContactActivity.class);
                        intent.setPackage(context.getPackageName());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        int slideLeftIn = R.anim.slide_left_in;
                        int slideLeftOut = R.anim.slide_left_out;
                        AboutActivity.this.overridePendingTransition(
                                slideLeftIn, slideLeftOut);
                    }
                });
            }
            resourceId = R.id.tv_update;
            resourceId = R.id.rl_update;
            if (resourceId > 0) {
                // The whole update row starts checkUpdate, which shows a progress dialog and
                // queries the server on a background thread.
                RelativeLayout rl_update = (RelativeLayout) findViewById(resourceId);
                if (rl_update != null) {
                    rl_update.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkUpdate();
                        }
                    });
                }
            }
            // When the QR drawable id is nonzero, shows a QrCodeDialog fragment under the tag
            // "download_qrcode". An existing fragment found by that tag is reused and shown only
            // if not already added, because showing an added fragment again throws. When the id is
            // 0, the share URL is opened in a browser instead.
            resourceId = R.id.tv_offical;
            if (resourceId > 0) {
                TextView officalTxt = (TextView) findViewById(resourceId);
                officalTxt.setOnClickListener(new View.OnClickListener() {
                    // Set true for the duration of one handler call and reset at its end. It
                    // guards only within a single onClick invocation.
                    boolean click = false;

                    @Override
                    public void onClick(View v) {
                        if (!click) {
                            click = true;
                            if (R.drawable.download_qrcode != 0) {
                                FragmentManager fragmentManager = AboutActivity.this.getSupportFragmentManager();

                                String tag = "download_qrcode";
                                QrCodeDialog currentFragment = (QrCodeDialog) fragmentManager.findFragmentByTag(tag);
                                if (currentFragment == null) {
                                    currentFragment = new QrCodeDialog();
                                }
                                try {
                                    if (!currentFragment.isAdded()) {
                                        currentFragment.show(fragmentManager, tag);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("AboutActivity", "e:" + e.getLocalizedMessage());
                                }
                            } else {
                                AboutActivity.openWebsite(v.getContext());
                            }
                            click = false;
                        }
                    }
                });
            }
            // Tagged ITEM_AGREEMENT so the activity-level onClick opens the service agreement
            // page.
            resourceId = R.id.tv_protocol;
            if (resourceId > 0) {
                TextView tvProtocol = (TextView) findViewById(resourceId);
                if (tvProtocol != null) {
                    tvProtocol.setTag(ITEM_AGREEMENT);
                    tvProtocol.setOnClickListener(this);
                }
            }
            // Tagged ITEM_PRIVACY_POLICY, which onClick maps to the privacy page.
            TextView tvPrivacy = (TextView) findViewById(R.id.tv_privacy);
            tvPrivacy.setTag(ITEM_PRIVACY_POLICY);
            tvPrivacy.setOnClickListener(this);

            DualaidApkInfoUser.getApkSubCh(context);

            // Looked up by name at runtime rather than through a compiled id. getIdentifier
            // returns 0 when no id of that name exists in this package.
            int publishSubId = getResources().getIdentifier("new_versioncode", "id", getPackageName());
            newVersionCodeView = (TextView) findViewById(publishSubId);

            notificationImage = (ImageView) findViewById(R.id.notification_img);

            // In onCreate the badge shows only when a past check stored isNewVersion true and
            // isSeeAbout is still false. Example: isNewVersion=true, isSeeAbout=false,
            // mVerName="2.1" shows "(V 2.1)" with the red point. Any other combination leaves both
            // views in their layout state.
            if (newVersionCodeView != null && notificationImage != null) {
                boolean flag = SharedPrefsHelper.getInstance(context).getBoolean("isNewVersion", false);
                Boolean isSeeAbout = SharedPrefsHelper.getInstance(context).getBoolean("isSeeAbout", false);
                // Reset here so that leaving without a new check marks the screen as seen in
                // markAboutSeen.
                hasSeenAbout = false;
                if (flag && (!isSeeAbout)) {
                    String version = SharedPrefsHelper.getInstance(context).getString("mVerName", null);
                    newVersionCodeView.setText("(V " + version + ")");
                    newVersionCodeView.setVisibility(View.VISIBLE);

                    int background = R.drawable.notifice_point;
                    Versioning.setBackgroundDrawable(background,
                            notificationImage, context);
                    notificationImage.setVisibility(View.VISIBLE);
                }
            }

            // A logo id of 0 leaves logoView null. This disables the logo triple tap.
            if (R.id.iv_logo != 0) {
                logoView = (ImageView) findViewById(R.id.iv_logo);
            }
            // Three quick taps on the logo open the device and identifier dialog from
            // showDebugInfo.
            if (logoView != null) {
                logoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        systemArraycopy(clickTimestamps);
                        clickTimestamps[clickTimestamps.length - 1] = System.currentTimeMillis();
                        if (System.currentTimeMillis() - clickTimestamps[0] < 1000) {
                            showDebugInfo();
                        }
                    }
                });
            }
            if (R.id.tv_app_name != 0) {
                appNameView = (TextView) findViewById(R.id.tv_app_name);
                if (appNameView != null) {
                    // Three quick taps on the app name open the AB test group editor.
                    appNameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            systemArraycopy(clickTimestamps);
                            clickTimestamps[clickTimestamps.length - 1] = System.currentTimeMillis();
                            if (System.currentTimeMillis() - clickTimestamps[0] < 1000) {
                                showAbTestDialog();
                            }
                        }
                    });
                }
            }
            // The contact row is forced visible whatever the layout default is.
            findViewById(R.id.ll_contact_us).setVisibility(View.VISIBLE);
        }

        // Both texts are read here because uiHandler shows them later, after checkUpdate's
        // background thread reports back.
        int now_is_new_version = R.string.now_is_new_version;
        CharSequence text = getResources().getText(now_is_new_version);
        newVersionText = (String) text;

        int network_error_retry = R.string.network_error_retry;
        text = getResources().getText(network_error_retry);
        networkErrorText = (String) text;

        // A launch intent with the extra from="update" starts a check at once. TextUtils.equals
        // handles a missing extra, where from is null, without throwing.
        Intent intent = getIntent();
        if (intent != null) {
            String from = intent.getStringExtra("from");
            if (TextUtils.equals(from, "update")) {
                checkUpdate();
            }
        }

        // 帮助与反馈
        resourceId = R.id.textView_help_feedback;
        // Tagged ITEM_ACTION_FEEDBACK, which onClick maps to a statistics event and the help
        // center screen.
        if (resourceId > 0) {
            helpFeedbackView = (TextView) findViewById(resourceId);
            helpFeedbackView.setTag(ITEM_ACTION_FEEDBACK);
            helpFeedbackView.setOnClickListener(this);
        }

        // 评价我们
        resourceId = R.id.textView_grade;
        if (resourceId > 0) {
            // A tap rates the app through the tag ITEM_RATE_ME. A long press dumps app data, and
            // returning true consumes the long press so no click follows it.
            gradeView = (TextView) findViewById(resourceId);
            gradeView.setTag(ITEM_RATE_ME);
            gradeView.setOnClickListener(this);
            gradeView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    dumpAppData();
                    return true;
                }
            });
        }

        TextView copyrightTv = (TextView) findViewById(R.id.tv_company);
        int subCh = DualaidApkInfoUser.getApkSubCh(context);
        int mainCh = DualaidApkInfoUser.getApkMainCh(context);
        if (mainCh == 18022 && subCh == 52) {
            copyrightTv.setVisibility(View.GONE);
        }

        View topView = findViewById(R.id.top);
        if (topView != null) {
            // Three quick taps toggle logcat capture. DebugLog.enabled is set to match the new
            // state, and a log directory is created before logging starts.
            topView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    systemArraycopy(clickTimestamps);
                    clickTimestamps[clickTimestamps.length - 1] = System.currentTimeMillis();
                    if (System.currentTimeMillis() - clickTimestamps[0] < 1000) {
                        // The window is replaced with zeros after a toggle. The next toggle then
                        // needs three fresh taps, because now − 0 is far above 1000 ms.
                        clickTimestamps = new long[3];
                        Context applicationContext = context.getApplicationContext();
                        LogcatHelper logcatHelper = LogcatHelper.getInstance(applicationContext);
                        //现在的日志服务是否开启了
                        if (LogcatHelper.logEnabled) {
                            ToastUtil.showToast(context, "已关闭日志");
                            if (logcatHelper != null) {
                                DebugLog.enabled = false;
                                logcatHelper.stopLogging();
                            }
                        } else {//开启一个log服务
                            ToastUtil.showToast(context, "已开启日志");
                            if (logcatHelper != null) {
                                DebugLog.enabled = true;
                                logcatHelper.createLogDir(context.getApplicationContext());
                                logcatHelper.startLogging();
                            }
                        }
                    }
                }
            });
        }
    }

    private void showAdDebugDialog() {
        // From API 11 the prefs are opened with MODE_MULTI_PROCESS, so values written by another
        // process of the app are reread rather than served from a stale cache.
        SharedPreferences preferences = context.getSharedPreferences("adSwitcher", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        StringBuilder sb = new StringBuilder();
        appendAdConfig(preferences, sb);
        sb.append("redPocket:\n");
        // The stored redPocket2 value is parsed into a map. The link line is added when any of
        // picture, gif or link is nonempty. Parse errors are only logged, and the dialog still
        // shows the other sections.
        final String redPocketStr = preferences.getString("redPocket2", "");
        if (!TextUtils.isEmpty(redPocketStr)) {
            try {
                ResourceUtil util = new ResourceUtil();
                Map<String, String> strings = util.parseMap(redPocketStr);
                if (strings != null) {
                    String pic = strings.get("picture");
                    String gif = strings.get("gif");
                    String link = strings.get("link");
                    if (!TextUtils.isEmpty(pic) || !TextUtils.isEmpty(gif) || !TextUtils.isEmpty(link)) {
                        sb.append("*link: " + link + "\n");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sb.append("stream:\n");
        // Two stream ids are fetched from AvdIdManager with fixed arguments and printed under
        // their labels.
        int streamGdtId = AvdIdManager.getStreamId(context, 17);
        int streamBdId = AvdIdManager.getStreamId(context, 1);
        sb.append("*GdtId: " + streamGdtId + "\n");
        sb.append("*bdId: " + streamBdId + "\n");
        Log.d("AboutActivity", "onClick: sb = " + sb.toString());

        String hint = sb.toString();
        Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder()
            .setMessage(hint)
            .setTitle("广告配置信息")
            .setCanceledOnTouchOutside(true)
            .setCancelable(true)
            .setRightButtonText("DEBUG")
            .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                @Override
                public void onClickRight(Dialog dialog) {
                    if (dialog != null) {
                        dialog.dismiss();
                        // Flips the ad_debug flag in the user_phone_info prefs. The toast
                        // describes the new state: a stored true becomes false, and the toast
                        // reports the switch turned off.
                        Boolean aBoolean = PrefsHelper.getBoolean(context, "user_phone_info", "ad_debug", false);
                        PrefsHelper.putBoolean(context, "user_phone_info", "ad_debug", !aBoolean);
                        ToastUtil.showToast(context, aBoolean ? "广告调试开关关闭" : "广告调试开关打开");
                    }
                }

                @Override
                public void onClickLeft(Dialog dialog) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            })
            .create(context);

        // Shown only when creation succeeded and the dialog is not already up.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    private void appendAdConfig(SharedPreferences preferences, StringBuilder sb) {
        //banner
        int bTotal = preferences.getInt("b_total", 0);
        sb.append("banner:\n");
        for (int i = 1; i <= bTotal; i++) {
            String bKey = InitFactory.getPref("bl", i);
            sb.append("*br" + i + " : " + preferences.getInt(bKey + "con", -1)
                + " , " + preferences.getInt(bKey + "con2", -1)
                + " , " + preferences.getInt(bKey + "con3", -1) + " , sub = " + preferences.getInt(bKey + "subcon", -1) + "\n");
        }
        // The splash section always prints exactly three slots, using fixed keys of the form
        // sl_Ncon, sl_Ncon2, sl_Ncon3 and sl_Nsubcon for N from 1 to 3.
        sb.append("splash:\n");
        sb.append("*sp1 : " + preferences.getInt("sl_1con", -1)
            + " , " + preferences.getInt("sl_1con2", -1)
            + " , " + preferences.getInt("sl_1con3", -1) + " , sub = " + preferences.getInt("sl_1subcon", -1) + "\n");
        sb.append("*sp2 : " + preferences.getInt("sl_2con", -1)
            + " , " + preferences.getInt("sl_2con2", -1)
            + " , " + preferences.getInt("sl_2con3", -1) + " , sub = " + preferences.getInt("sl_2subcon", -1) + "\n");
        sb.append("*sp3 : " + preferences.getInt("sl_3con", -1)
            + " , " + preferences.getInt("sl_3con2", -1)
            + " , " + preferences.getInt("sl_3con3", -1) + " , sub = " + preferences.getInt("sl_3subcon", -1) + "\n");
    }

    private void dumpAppData() {
        // The toast text is looked up by resource name through DeviceViewHelper. The dump itself
        // is started by presenter.showDumpToast.
        String hint = DeviceViewHelper.getStringByName(this, "app_data_dumping");
        Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
        presenter.showDumpToast();
    }

    /**
     * 强制显示键盘
     */
    private void showKeyboard(View et) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The field gets focus first because the input method only shows the keyboard for the
            // view that currently holds focus.
            et.requestFocus();
            imm.showSoftInput(et, 0);
        }
    }

    /**
     * 强制隐藏键盘
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Log.d("AboutActivity", "imm = " + imm);
        if (imm != null) {
            // Uses the window token of the view passed in, so the view must still be attached to a
            // window when this is called.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showAbTestDialog() {
        // Reuses the nickname-edit layout as an AB group editor by replacing its hint and title.
        // Touching outside does not cancel it, so only the cancel and OK paths close it.
        final Dialog dialog = new Dialog(context, R.style.pop_custom_dialog_theme);
        int customDialogNickname = R.layout.dialog_edit_nickname;
        dialog.setCanceledOnTouchOutside(false);
        if (customDialogNickname != 0) {
            // The content is set through the dialog's window and only when the layout id is
            // nonzero. The findViewById calls below depend on it.
            dialog.getWindow().setContentView(customDialogNickname);
        }
        final EditText et_nickname = (EditText) dialog.findViewById(R.id.et_nickname);
        et_nickname.setHint("例如：A");
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        tv_title.setText("AB测试分组");
        // Delayed 200 ms so the dialog window exists before the keyboard is requested. The request
        // is made on the dialog's edit field, and is skipped when that view is null.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (et_nickname != null) {
                    showKeyboard(et_nickname);
                }
            }
        }, 200);

        final ImageView ivClear = (ImageView) dialog.findViewById(R.id.iv_clear);
        String text = et_nickname.getText().toString();
        // The clear icon starts hidden for empty text. The watcher below keeps it in step with
        // every edit.
        ivClear.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_nickname.setText("");
            }
        });
        et_nickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The OK label takes the cancel color while the field is empty and the OK color
                // otherwise. An empty field still submits, and submitting it clears the stored
                // group.
                TextView tv_ok = (TextView) dialog.findViewById(R.id.tv_ok);
                tv_ok.setTextColor(TextUtils.isEmpty(editable) ? DeviceViewHelper.getColorByName(context, "button_cancel") : DeviceViewHelper.getColorByName(context, "button_ok"));
                ivClear.setVisibility(TextUtils.isEmpty(editable) ? View.GONE : View.VISIBLE);
            }
        });
        // editText回车事件响应
        et_nickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's Go action submits exactly like the OK button. Other actions
                // return false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    handleAbTestInput(et_nickname, dialog);
                    return true;
                }
                return false;
            }
        });
        TextView tv_cancle = (TextView) dialog.findViewById(R.id.tv_cancle);
        tv_cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {//取消按钮，dismiss
                // Clears the field and hides the keyboard using the cancel button's token before
                // dismissing, so the keyboard does not stay up after the dialog closes.
                et_nickname.setText("");
                et_nickname.setSelection(0);
                hideKeyboard(view);
                dialog.dismiss();
            }
        });
        TextView tv_ok = (TextView) dialog.findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleAbTestInput(et_nickname, dialog);
            }
        });

        // Not shown if the activity is finishing, since a dialog window cannot be attached to an
        // activity that is going away.
        if (!dialog.isShowing() && !((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    private void handleAbTestInput(final EditText et_nickname, final Dialog dialog) {
        // Works only with mounted external storage. Otherwise the input is ignored and the dialog
        // stays open.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (et_nickname != null) {
                // The file path is built from the storage root, a dot-prefixed package folder and
                // .test.cfg. Example: root /sdcard and package com.a.b give
                // /sdcard/.com.a.b/.test.cfg.
                String dir = Environment.getExternalStorageDirectory().toString()
                    + "/." + context.getPackageName() + "/";
                final File configFile = new File(dir + ".test.cfg");
                // Trimmed before the check, so input of only spaces takes the clearing path.
                final String abValue = et_nickname.getText().toString().trim();
                Log.d("AboutActivity", "handleChangeAbResult: " + abValue);
                // File work runs on the IO pool. Each toast and dismissal is posted back through
                // uiHandler so it runs on the main thread.
                ThreadPoolManager.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        // Empty input deletes the file. If the file is absent the same toast
                        // shows. If it exists but delete fails, nothing is posted and the dialog
                        // stays open.
                        if (TextUtils.isEmpty(abValue)) {
                            if (configFile != null
                                && configFile.exists()) {
                                if (configFile != null && configFile.exists() && configFile.delete()) {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            ToastUtil.showToast(context, "已清空AB测试分组数据");
                                            // 关闭对话框 
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                                }
                            } else {
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        ToastUtil.showToast(context, "已清空AB测试分组数据");
                                        // 关闭对话框 
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }


                        } else if (configFile != null) {
                            // Any old file is removed and the parent folder created before
                            // writing, so the new value fully replaces the previous one.
                            if (configFile.exists()) {
                                configFile.delete();
                            }
                            if (!configFile.getParentFile().exists()) {
                                configFile.getParentFile().mkdirs();
                            }
                            FileOutputStream fileOutputStream = null;
                            try {
                                configFile.createNewFile();
                                fileOutputStream = new FileOutputStream(configFile);
                                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                                    fileOutputStream, "UTF-8");
                                BufferedWriter bufferedWriter = new BufferedWriter(
                                    outputStreamWriter);
                                Log.d("AboutActivity", "onClick: changeInfo = " + abValue);
                                // Writes the trimmed value as UTF-8 with nothing else around it.
                                bufferedWriter.write(abValue);
                                bufferedWriter.flush();

                                // Closing the buffered writer flushes and closes the stream under
                                // it. The finally block closes the stream again if an exception
                                // skipped this line.
                                bufferedWriter.close();
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        ToastUtil.showToast(context, "已更新AB测试分组数据，请清除数据后查看");
                                        // 关闭对话框 
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            } catch (IOException e) {
                                // On failure only a stack trace is printed. No toast is posted and
                                // the dialog stays open for another try.
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (fileOutputStream != null) {
                                    try {
                                        fileOutputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }


                        }
                    }
                });

            }
        }
    }

    private void showDebugInfo() {
        StringBuilder sb = new StringBuilder();
        // Lines are joined with newlines. Several separators are added only when the following
        // value is nonempty, so missing identifiers leave no blank lines.
        sb.append("VerCode: \t" + DualaidApkInfoUser.getApkVersion(context) + ", first = " + DualaidApkInfoUser.getFirstApkVersion(context) + "\n");
        sb.append("current: \t858|270200\n");
        sb.append("ChId: \t" + DualaidApkInfoUser.getMainChId(context) + "-" + DualaidApkInfoUser.getSubChId(context));
        String androidId = PhoneInfoUser.getAndroidId(context);
        String imei = PhoneInfoUser.getImei(context);
        List<String> imeis = PhoneInfoUser.getImeiList(context);
        if (!TextUtils.isEmpty(sb.toString()) && !TextUtils.isEmpty(androidId)) {
            sb.append("\n");
        }
        // init runs before getUidAsync. The Uid line is written only when the returned value is
        // nonempty.
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.init(context);
        String uidAsync = versionManager.getUidAsync();
        if (!TextUtils.isEmpty(uidAsync)) {
            sb.append("Uid: \t " + uidAsync + "\n");
        }
        int groupId = GlobalConfigManager.getGroupId(context);
        // Prints the group id followed by the name GlobalConfigManager gives for that id.
        sb.append("Group: \t" + groupId + " (" + GlobalConfigManager.getGroupName(groupId) + ")\n");
        if (!TextUtils.isEmpty(androidId)) {
            sb.append("AndroidId: \t" + androidId);
        }
        if (!TextUtils.isEmpty(sb.toString()) && !TextUtils.isEmpty(imei)) {
            sb.append("\n");
        }
        if (!TextUtils.isEmpty(imei)) {
            sb.append("IMEI: \t" + imei);
        }
        if (!TextUtils.isEmpty(sb.toString()) && imeis.size() > 0) {
            sb.append("\n");
        }
        // Each extra IMEI gets its own indexed line. A newline goes between entries but not after
        // the last one.
        for (int i = 0; i < imeis.size(); i++) {
            sb.append("IMIES[" + i + "]: \t" + imeis.get(i));
            if (i < imeis.size() - 1) {
                sb.append("\n");
            }
        }
        String oaid = DualaidApkInfoUser.getOAID(context);
        if (!TextUtils.isEmpty(oaid)) {
            sb.append("\n");
            sb.append("OAID: \t" + oaid);
        }
        //cpu
        String cpuName = PhoneInfoUser.getCpuName();
        sb.append("\n");
        sb.append("Cpu: \t" + cpuName);
        //是否是测试环境
        String testEvn = "false";
        sb.append("\n");
        sb.append("TEST: \t" + testEvn);

        String msg = sb.toString();
        Dialog dialog = NoticeDialogUtil.createNoticeDialog(
            context, true, msg, true, "",
            "确定", new NoticeDialogUtil.DialogClickListener() {
                @Override
                public void onClickRight(Dialog dialog) {
                    // The right button copies the whole text to the clipboard and then closes the
                    // dialog.
                    copyToClipboard(context, sb.toString());
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onClickLeft(Dialog dialog) {

                }
            },
            false, null);
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    public static void copyToClipboard(Context context, String string) {
        try {
            // The copy uses the text API of android.content.ClipboardManager. The success toast
            // sits after setText, so it shows only when the copy did not throw.
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
            clipboardManager.setText(string);
            ToastUtil.showToast(context, "已复制到剪贴板");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示新版本号及提示红点
     *
     * @param version 可见性
     */
    private void showNewVersionBadge(int version) {
        // Marks that a check found a newer version in this visit, which makes markAboutSeen clear
        // the seen flags on exit. The argument is passed straight to setVisibility; uiHandler
        // passes View.VISIBLE.
        hasSeenAbout = true;
        if (newVersionCodeView != null) {
            String versionCodeString = SharedPrefsHelper.getInstance(context).getString("mVerName", null);
            newVersionCodeView.setText("(V " + versionCodeString + ")");
            newVersionCodeView.setVisibility(version);
        }
        if (notificationImage != null) {
            resourceId = R.drawable.notifice_point;
            Versioning.setBackgroundDrawable(resourceId, notificationImage, context);
            notificationImage.setVisibility(version);
        }
    }

    //升级确认提示框
    private Dialog updateDialog = null;

    /**
     * The argument is the package size in bytes from the last check, or 0 when the server sent
     * none. The Wi-Fi state is read once per build, so a cached dialog keeps the text chosen when
     * it was created.
     */
    private void showUpdateDialog(float version) {
        //检查网络，提示用户注意流量;
        ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (updateDialog == null) {
            final ViewGroup root = (ViewGroup) DeviceViewHelper.inflateByName(context, "dialog_update_version");

            View layRoot = root.findViewById(R.id.ll_UpdateVersion);
            if (R.drawable.dr_border_dialog != 0) {
                Versioning.setBackgroundDrawable(R.drawable.dr_border_dialog,
                        layRoot, context.getResources());
            }
            // 更新内容
            TextView tvContent = null;
            if (R.id.tv_about_updateContent != 0) {
                tvContent = (TextView) root.findViewById(R.id.tv_about_updateContent);

                // A connected Wi-Fi network selects the plain update text. Any other state selects
                // the variant that warns about mobile data.
                if (info != null && info.isConnected()) {
                    if (R.string.new_version_update != 0) {
                        tvContent.setText(R.string.new_version_update);
                    }
                } else {
                    if (R.string.new_no_wifi_version_update0 != 0) {
                        tvContent.setText(R.string.new_no_wifi_version_update0);
                    }
                }
            }

            // 版本号
            if (R.id.tv_about_updateVersionCode != 0) {
                TextView tvVersion = (TextView) root.findViewById(R.id.tv_about_updateVersionCode);

                StringBuilder builder = new StringBuilder();
                // serverVersionName is written by checkUpdate's thread before it posts the message
                // that leads here.
                builder.append("V").append(serverVersionName);
                // Sizes under 0.1 MiB are shown as 0.1. Larger values are converted from bytes to
                // MiB, e.g. 5242880 becomes 5.0. A size of 0, which means missing, adds no size
                // text.
                if (version > 0) {
                    // The threshold is 0.1 × 1048576 = 104857.6 bytes. Example: 50000 bytes shows
                    // 0.1, and 3145728 bytes shows 3.0.
                    if (version < 0.1f * 1024 * 1024) {
                        version = (float) 0.1;
                    } else {
                        version = (version / (1024 * 1024));
                    }
                    int new_version_size = R.string.new_version_size;
                    if (new_version_size != 0) {
                        // The resource string is used as the format pattern and receives the float
                        // size as its argument.
                        builder.append("(").append(
                                String.format(
                                        context.getResources().getString(new_version_size), version)).append(")");
                    } else {
                        builder.append("(").append(
                                String.format("%.1f", version)).append(")");
                    }
                }
                tvVersion.setText(builder.toString());
            }
            // 不更新按钮
            if (R.id.btn_about_noUpdate != 0) {
                root.findViewById(R.id.btn_about_noUpdate).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining dismisses the dialog and drops the cache. Nothing is
                        // downloaded.
                        if (updateDialog != null && updateDialog.isShowing()) {
                            updateDialog.dismiss();
                            updateDialog = null;
                        }
                    }
                });
            }

            // 更新按钮
            if (R.id.btn_about_yesUpdate != 0) {
                root.findViewById(R.id.btn_about_yesUpdate).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (updateDialog != null && updateDialog.isShowing()) {
                            updateDialog.dismiss();
                            updateDialog = null;
                            // Accepting starts the download through registerDownloadReceiver,
                            // right after the dialog is closed.
                            registerDownloadReceiver();
                        }
                    }
                });
            }

            // The root is made transparent, and the window is later sized to the full default
            // display, so the dialog's own bordered layout sets the visible frame.
            root.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            int pay_custom_dialog_theme = R.style.pay_custom_dialog_theme;
            updateDialog = new Dialog(context, pay_custom_dialog_theme);
            updateDialog.setContentView(root);

            Window window = updateDialog.getWindow();
            window.setGravity(Gravity.CENTER);

            WindowManager.LayoutParams lp = window.getAttributes();
            WindowManager wm = (WindowManager) root.getContext().getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            lp.width = width;
            lp.height = height;
            window.setAttributes(lp);
        }

        // Shown only while the activity is alive and the dialog is not already up, since a second
        // show on a visible dialog is skipped.
        if (updateDialog != null && !updateDialog.isShowing()
                && context instanceof Activity && !((Activity) context).isFinishing()) {
            updateDialog.show();
        }
    }

    /**
     * Holds the receiver registered by the latest registerDownloadReceiver call. It is
     * unregistered and cleared in onDestroy.
     */
    private ApkDownloadCompleteReceiver downloadReceiver;

    /**
     * Listens for download complete and notification click events. Each call unregisters any
     * earlier receiver before registering a new one, which is kept for onDestroy.
     */
    protected void registerDownloadReceiver() {
        //注册广播监听系统的下载完成事件；
        IntentFilter intentFilter = new IntentFilter();
        // One receiver handles both the system download-complete broadcast and taps on the
        // download notification.
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Unregisters the earlier receiver first so repeated confirmations never leave two
        // receivers registered at once.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        downloadReceiver = new ApkDownloadCompleteReceiver();
        registerReceiver(downloadReceiver, intentFilter);

        // apkDownloadUrl comes from the last successful check. Without it the receiver is
        // registered but no download starts.
        if (!EmptyChecker.isEmpty(apkDownloadUrl) && apkDownloadUrl != null) {
            ApkUpdateUtils.download(this, apkDownloadUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Turned on here and off in onStop, so the flag is set only while this screen is in the
        // foreground.
        GameUtil.setSwipeOn(true);

        try {
            // Hides the badge when the stored server version code is at most the installed one.
            // Example: stored "120" with installed 120 hides it. The default "0" hides it when no
            // check ever ran. Any exception, such as a non-numeric stored code, is ignored and
            // leaves the views as they were.
            String mVerCose = SharedPrefsHelper.getInstance(context).getString("mVerCose", "0");
            if (Integer.parseInt(mVerCose) <= getVersionCode()) {
                newVersionCodeView.setVisibility(View.GONE);
                notificationImage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GameUtil.setSwipeOn(false);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the download receiver registered by registerDownloadReceiver and clears the
        // field, so the activity does not keep a registration after it is destroyed.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Returns the installed versionCode, or 0 if the package lookup throws.
     */
    private int getVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Set by the checkUpdate thread for each request and disconnected in that thread's finally
     * block.
     */
    private HttpURLConnection connection;
    /**
     * Built by showProgressDialog. The back key inside it sets this to null, and checkUpdate's
     * error path then sends no message.
     */
    private Dialog progressDialog;
    /**
     * Written on the check thread and read on the main thread when the user confirms the update.
     */
    private String apkDownloadUrl;
    /**
     * Created during construction on the main thread with the no-argument constructor, so it binds
     * to the main looper and handleMessage runs there. what 0 reports a network error, and what 1
     * carries the check result.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(context, networkErrorText, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    Bundle data = msg.getData();
                    // The server code is compared with the local code through UpdateChecker. The
                    // result is stored as isNewVersion, which onCreate reads on later visits.
                    String serverVersionCode = (String) data.get("serverVersionCode");
                    if (!EmptyChecker.isEmpty(serverVersionCode)) {
                        int localVersionCode = UpdateChecker.getInstance(context).getLocalVersionCode();
                        Boolean isNewer = UpdateChecker.getInstance(context).isNewer(localVersionCode, Integer.parseInt(serverVersionCode));
                        SharedPrefsHelper.getInstance(context).putBoolean("isNewVersion", isNewer);
                        if (isNewer) {
                            // The size falls back to 0 when the bundle has none, and
                            // showUpdateDialog then adds no size text.
                            float version = data.getFloat("size", 0);
                            showUpdateDialog(version);
                            showNewVersionBadge(View.VISIBLE);
                            Intent intent = new Intent();
                            // Announces the new version with the action "HaveNewVersion" and the
                            // extras msg and from="about" for any registered receivers.
                            intent.setAction("HaveNewVersion");
                            intent.putExtra("msg", "msg");
                            intent.putExtra("from", "about");
                            context.sendBroadcast(intent);
                        } else {
                            Toast.makeText(context, newVersionText, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, newVersionText, Toast.LENGTH_SHORT).show();
                    }
            }
        }

    };

    private String serverVersionName;

    public void checkUpdate() {
        // Must be called on the main thread, because it shows the progress dialog before the
        // network thread starts.
        showProgressDialog();
        new Thread(new Runnable() {
            public void run() {
                String url = UpdateChecker.getInstance(context).getCheckUrl();
                try {
                    URL url1 = new URL(url);
                    connection = (HttpURLConnection) url1.openConnection();
                    // Both connecting and reading time out after 5000 ms. A timeout throws, lands
                    // in the catch block and takes the error path below.
                    connection.setConnectTimeout(5 * 1000);
                    connection.setReadTimeout(5 * 1000);
                    connection.setRequestMethod("GET");
                    connection.connect();
                    InputStream inputs2 = connection.getInputStream();
                    AppUpdateInfo xmlInfo = ApkXmlReadUtil.getInstance().parseXml(inputs2);
                    if (xmlInfo != null) {

                        String serverVersionCode = xmlInfo.getVersionCode();
                        // The URL, version name and MD5 are stored before the message is sent, so
                        // the handler and the download path can rely on them.
                        apkDownloadUrl = xmlInfo.getUrl();

                        serverVersionName = xmlInfo.getVersionName();

                        String remark = xmlInfo.getMd5();

                        SharedPrefsHelper.getInstance(context).putString3("MD5", remark);
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("serverVersionCode", serverVersionCode);
                        String size = xmlInfo.getSize();
                        // The size is parsed as an int and stored as a float. An unparsable or
                        // empty size leaves no entry, so the handler reads 0.
                        if (size != null && size.length() > 0) {
                            try {
                                data.putFloat("size", Integer.parseInt(size));
                            } catch (Exception e) {
                            }
                        }
                        // The version name and code are saved so the badge and onResume's hide
                        // test use the latest server values.
                        SharedPrefsHelper.getInstance(context).putString3("mVerName", serverVersionName);
                        SharedPrefsHelper.getInstance(context).putString3("mVerCose", serverVersionCode);
                        msg.setData(data);
                        msg.what = 1;
                        uiHandler.sendMessage(msg);
                        // Success returns here, skipping the error path below. If the XML parsed
                        // to null, the error path runs.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    connection.disconnect();
                }
                // The error toast is sent only while the progress dialog is still showing. If the
                // user closed it with back, the failure stays silent.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        Message msg = new Message();
                        msg.what = 0;
                        uiHandler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    public void showProgressDialog() {
        // Any earlier dialog reference is dropped, so each call builds and shows a new dialog.
        if (progressDialog != null) {
            progressDialog = null;
        }
        if (progressDialog == null) {
            int custom_progress_dialog = R.layout.custom_progress_dialog;
            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(custom_progress_dialog, null, false);
            ImageView loadImg = (ImageView) v.findViewById(R.id.custom_progress_dialog_img);
            int progress_bar_spinner = R.drawable.spinner;
            loadImg.setImageDrawable(getResources().getDrawable(progress_bar_spinner));

            Animation progressAnimator = AnimationUtils.loadAnimation(this, R.anim.progress_animator);
            // The spinner image starts its rotation animation before the dialog is shown.
            loadImg.startAnimation(progressAnimator);

            TextView progressNote = (TextView) v.findViewById(R.id.progress_note);
            progressNote.setText(R.string.now_check);
            int custom_dialog_theme = R.style.custom_dialog_theme;
            progressDialog = new Dialog(this, custom_dialog_theme);

            int bgId = R.drawable.dialog_transparent_bg;
            progressDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(bgId));
            progressDialog.setContentView(v);
            // Touches outside are ignored. The back key is the only way to close it before the
            // check finishes.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                        // Returning true for back consumes the key, so the activity does not also
                        // run onBackPressed while the dialog is up.
                        return true;
                    }
                    return false;
                }

            });
        }
        // Not shown when the activity is finishing, because a dialog cannot be attached to a
        // window that is going away.
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity. exitActivity then records the seen state, and its second
        // finish call adds nothing.
        super.onBackPressed();
        exitActivity();
    }

    private void exitActivity() {
        finish();
        // Runs after finish. The preference writes do not depend on the activity still being
        // visible.
        markAboutSeen();
    }

    private void markAboutSeen() {
        // If a check in this visit showed the badge, both flags are removed so the badge can show
        // again next time. Otherwise isSeeAbout becomes true and seeVn stores the current
        // mVerName. Example: leaving without checking sets isSeeAbout=true, so onCreate hides the
        // badge until a check clears the flag.
        if (hasSeenAbout) {
            SharedPrefsHelper.getInstance(context).remove("isSeeAbout");
            SharedPrefsHelper.getInstance(context).remove("seeVn");
        } else {
            SharedPrefsHelper.getInstance(context).putBoolean("isSeeAbout", true);
            Log.d("AboutActivity", "isSeeAbout = " + SharedPrefsHelper.getInstance(context).getBoolean("isSeeAbout", false));
            String mVerName = SharedPrefsHelper.getInstance(context).getString("mVerName", "");
            SharedPrefsHelper.getInstance(context).putString3("seeVn", mVerName);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // The tag is parsed back to an int through its string form. Only the four tagged views
        // register this listener.
        switch (Integer.valueOf(v.getTag().toString())) {
            case ITEM_ACTION_FEEDBACK:
                // The feedback entry reports a click event, then opens HelpCenterActivity in this
                // package with the slide-left transition.
                StatisticsManager2.getInstance().newEvent().setPage(105).setAction(1).
                    asClick().report(context);
                intent = new Intent();
                intent.setClass(context, HelpCenterActivity.class);
                intent.setPackage(context.getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                int slideLeftIn = R.anim.slide_left_in;
                int slideLeftOut = R.anim.slide_left_out;
                AboutActivity.this.overridePendingTransition(slideLeftIn, slideLeftOut);
                break;
            case ITEM_RATE_ME:
                // The rating entry reports an impression event, then hands over to
                // GradeDialogHelper.rateCurrentApp.
                StatisticsManager2.getInstance().newEvent().setPage(105).setAction(1).
                    asImpression().report(context);
                GradeDialogHelper.rateCurrentApp(context);
                break;
            case ITEM_AGREEMENT:
                intent = new Intent(context, AliWebViewActivity.class);

                String url;
                switch (0) {
                    case 1000: {
                        url = CommonData.APP_SERVICE_PROTOCOL_16_URL;
                    }
                    break;
                    case 1001: {
                        url = CommonData.APP_SERVICE_PROTOCOL_17_URL;
                    }
                    break;
                    case 1002: {
                        url = CommonData.APP_SERVICE_PROTOCOL_18_URL;
                    }
                    break;
                    case 1003: {
                        url = CommonData.APP_SERVICE_PROTOCOL_20_URL;
                    }
                    break;
                    default: {
                        url = CommonData.APP_SERVICE_PROTOCOL_URL;
                    }
                }
                // The page opens in AliWebViewActivity only when the chosen URL is nonempty. It
                // receives the URL as click_url and from="protocol".
                if (!TextUtils.isEmpty(url)) {
                    intent.putExtra("click_url", url);
                    intent.putExtra("from", "protocol");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                }
                break;
            case ITEM_PRIVACY_POLICY:
                intent = new Intent(context, AliWebViewActivity.class);

                switch (0) {
                    case 1000: {
                        url = CommonData.PRIVACY_16_URL;
                    }
                    break;
                    case 1001: {
                        url = CommonData.PRIVACY_17_URL;
                    }
                    break;
                    case 1002: {
                        url = CommonData.PRIVACY_18_URL;
                    }
                    break;
                    case 1003: {
                        url = CommonData.PRIVACY_20_URL;
                    }
                    break;
                    default: {
                        url = CommonData.PRIVACY_URL;
                    }
                }

                // The same hand-off as the agreement entry, but with from="privacy" so the web
                // view can tell the two pages apart.
                if (!TextUtils.isEmpty(url)) {
                    intent.putExtra("click_url", url);
                    intent.putExtra("from", "privacy");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                }
                break;
            default:
                break;
        }
    }

    private void systemArraycopy(long[] times) {
        // Shifts every element one slot left. The caller then overwrites the last slot. Example:
        // [a, b, c] becomes [b, c, c], and the caller stores the new time in place of the last c.
        System.arraycopy(times, 1, times, 0, times.length - 1);
    }


    /**
     * {@link AboutBinder}的默认实现
     */
    public class DefaultAboutBinder extends AboutBinder {

        /**
         * Adds no members, so bind keeps the empty base behavior.
         */
        public DefaultAboutBinder() {
            super();
        }
    }


    /**
     * Hook for attaching views after the layout is set. onCreate calls bind once with the inflated
     * root, and the base implementation does nothing.
     */
    public abstract class AboutBinder {

        //资源绑定
        public void bind(View view) {
        }
    }
}
