/*
 * Builds the "more settings" screen: it inflates the layout, wires each settings row in initViews
 * and reads saved flags to set the toggles. Toggle changes are written straight back to
 * preferences. onClick sends row taps to toggles or to sub-screens, with a shared debounce.
 * onResume refreshes the speed-mode label from a multi-process preference. onStop broadcasts when
 * the private toggle's stored value differs from the value read at creation. The stream-ad switch
 * reads and writes a per-user key and can only be turned off by paying users; others get a reward
 * or pay prompt instead.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.view.MyToggleButton;
import com.galtenor.kxqp.util.CustomAppIconUtil;
import com.bumptech.glide.Glide;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.widget.CustomToggleButton;

public class MoreSettingActivity extends BaseFragmentActivity implements View.OnClickListener {
    private Context appContext;
    private RelativeLayout privateRow;
    private RelativeLayout assistiveTouchRow;
    private RelativeLayout speedModeRow;
    private RelativeLayout noticeCenterRow;
    private ImageView backButton;
    private TextView speedModeText;
    private MyToggleButton privateToggle;
    private MyToggleButton assistiveTouchToggle;
    private MyToggleButton permissionToggle;
    /**
     * Times of the last two clicks in milliseconds, shared by every row so that a quick tap on one
     * row also blocks a tap on another.
     */
    private long[] mHits = new long[2];

    /**
     * Private-mode value read when the views are built (1 on, 0 off, -1 nothing stored, going by
     * the checks below); onStop compares it with the stored value to decide whether to broadcast.
     */
    private int privateState;
    private int slideInAnim;
    private int slideOutAnim;
    /**
     * Starts true, so the first refresh changes the label only when speed mode is off; with speed
     * mode on, the layout's own text stays.
     */
    private boolean speedModeEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_more_setting, null);
        setContentView(rootView);
        // initViews must run first: it sets appContext and speedModeText, which
        // refreshSpeedModeText in onResume reads.
        initViews();
        initData();
    }

    private void initData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a change made in SpeedModeActivity shows up when
        // the user comes back.
        refreshSpeedModeText();
    }

    private void refreshSpeedModeText() {
        boolean on = isSpeedModeOn(appContext);
        // The XOR is true only when the cached flag and the stored flag differ. Example: cached
        // true and stored false gives true, so the label becomes the "disable" string and the
        // cache becomes false. The cache is updated only after a string is found, so a missing
        // resource leads to a retry on the next resume.
        if (speedModeEnabled ^ on) {
            String target = DeviceViewHelper.getStringByName(appContext, on ? "first_enable" : "disable");
            if (target != null) {
                speedModeText.setText(target);
                speedModeEnabled = on;
            }
        }
    }

    private RelativeLayout dataMoveRow;//数据搬家
    private CustomToggleButton streamAdSwitch;//转发广告开关
    private CustomToggleButton streamAdImgSwitch;//转发图文广告开关
    private RelativeLayout backupAppRow;//应用备份还原
    /**
     * Finds every row and sets the start state of each toggle before any click can arrive; the
     * toggles are made non-clickable so that taps go through the row's onClick, which both flips
     * them and saves the value.
     */
    private void initViews() {
        appContext = this;
        LinearLayout topBar = findViewById(R.id.first_manager_layout);

        privateRow = findViewById(R.id.set_private);
        privateRow.setOnClickListener(this);
        privateToggle = findViewById(R.id.private_toggle);
        privateToggle.setClickable(false);
        privateState = SpAesUtil.getInstance().getPrivateToggle(appContext);
        // With nothing stored, paying users start with private mode on; everyone else starts with
        // it off.
        if (privateState == -1 && VipManager.isVipWithRefresh(appContext)) {
            privateState = 1; //vip用户则默认开启
        }
        if (privateState == 1) {
            privateToggle.toggle();
        }
        assistiveTouchRow = findViewById(R.id.assistive_touch);
        assistiveTouchRow.setOnClickListener(this);
        assistiveTouchToggle = findViewById(R.id.assistive_touch_toggle);
        assistiveTouchToggle.setSpKey("assistive_touch");
        assistiveTouchToggle.setClickable(false);
        // The float-window flag defaults to true, so on a fresh install the toggle is switched on
        // unless it already reports itself as on.
        if (isFloatWindowSwitchOn(appContext) && !assistiveTouchToggle.getOpenOn()) {
            assistiveTouchToggle.toggle();
        }

        speedModeRow = findViewById(R.id.rl_speed_mode);
        speedModeRow.setOnClickListener(this);
        noticeCenterRow = findViewById(R.id.rl_notice_center);
        noticeCenterRow.setOnClickListener(this);

        // The same slide pair is used for every sub-screen opened from onClick.
        slideInAnim = R.anim.slide_left_in;
        slideOutAnim = R.anim.slide_left_out;

        backButton = findViewById(R.id.more_setting_iv_back);
        backButton.setOnClickListener(this);
        speedModeText = findViewById(R.id.speed_mode_show);
        dataMoveRow = findViewById(R.id.rl_data_move);
        // The data-move row is hidden here even though a click branch exists for it.
        dataMoveRow.setVisibility(View.GONE);
        dataMoveRow.setOnClickListener(this);

        backupAppRow = findViewById(R.id.backup_app_item_setting);
        backupAppRow.setOnClickListener(this);

        View rl_stream_ad = findViewById(R.id.rl_stream_ad);
        View rl_stream_ad_img = findViewById(R.id.rl_stream_ad_img);
        View splitView = findViewById(R.id.view_split);
        // The two stream-ad rows and their divider are shown or hidden together, based on this
        // single check.
        boolean isOpen = ShareUtil.getInstance().shouldShowInstallDialog(appContext);
        if (isOpen) {
            rl_stream_ad.setVisibility(View.VISIBLE);
            rl_stream_ad_img.setVisibility(View.VISIBLE);
            splitView.setVisibility(View.VISIBLE);
        } else {
            rl_stream_ad.setVisibility(View.GONE);
            rl_stream_ad_img.setVisibility(View.GONE);
            splitView.setVisibility(View.GONE);
        }
        streamAdSwitch = findViewById(R.id.stream_ad_switch);
        //转发广告开关：仅会员可关闭，会员默认关闭；非会员始终开启
        boolean isVip = PayUtil.isPaid(appContext) || VipManager.isVipWithRefresh(appContext) || VipManager.isVipWithSubscription(appContext);
        // Paying users read a per-user key whose default is !isVip, which is false here, so they
        // start with ads off until they save a value. Non-paying users always see the switch on.
        boolean b;
        if (isVip) {
            String userId = SpAesUtil.getInstance().getUserId(appContext);
            String key = "stream_ad_status" + userId;
            b = PrefsHelper.getBoolean(appContext, "jrttStream", key, !isVip);
        } else {
            b = true;
        }
        // Reports a statistics event each time the screen opens with stream ads on.
        if (b) {
            StatisticsManager2.getInstance().builder().setSubId(64000).setExtraId(17).markStreamAdOn().report(this);
        }
        // Sets the switch's state without going through the click listener, so nothing is saved or
        // broadcast during setup.
        streamAdSwitch.setToggleIndrect(b);
        streamAdSwitch.setOnSwitchButtonClickListener(new CustomToggleButton.OnSwitchClickListener() {
            @Override
            public void onSwitchClick(CustomToggleButton switchButton, boolean isChecked) {
                // Payment status is checked again at click time, so a purchase made after this
                // screen opened takes effect without a reload.
                boolean isVip = PayUtil.isPaid(appContext) || VipManager.isVipWithRefresh(appContext) || VipManager.isVipWithSubscription(appContext);
                if (isVip) {
                    // Saves under the same per-user key that is read at setup, then broadcasts the
                    // new state under the package-scoped ".streamAd" action.
                    PrefsHelper.putBoolean(appContext, "jrttStream", "stream_ad_status" + SpAesUtil.getInstance().getUserId(appContext), isChecked);

                    Intent intent = new Intent();
                    intent.setAction(appContext.getPackageName() + ".streamAd");
                    intent.putExtra("streamAdStatus", isChecked);
                    appContext.sendBroadcast(intent);
                } else {
                    // Puts the switch back to on for non-paying users, then shows a reward-ad
                    // dialog or a pay screen.
                    switchButton.setToggleIndrect(true);
                    String tips = DeviceViewHelper.getStringByName(appContext, "stream_close_for_number");
                    showPayPrompt(tips);
                }
            }
        });
        // A tap anywhere on the row flips the switch; this row is handled here, not in onClick, so
        // the debounce does not apply to it.
        rl_stream_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                streamAdSwitch.toggle();
            }
        });

        streamAdImgSwitch = findViewById(R.id.stream_ad_switch_img);
        //转发图文广告开关：默认开启
        Boolean aBoolean = PrefsHelper.getBoolean(appContext, "jrttStream", "stream_ad_status_img" + SpAesUtil.getInstance().getUserId(appContext), true);
        // The image-ad switch defaults to on and is saved for every user, with no payment check.
        streamAdImgSwitch.setToggleIndrect(aBoolean);
        streamAdImgSwitch.setOnSwitchButtonClickListener(new CustomToggleButton.OnSwitchClickListener() {
            @Override
            public void onSwitchClick(CustomToggleButton switchButton, boolean isChecked) {
                PrefsHelper.putBoolean(appContext, "jrttStream", "stream_ad_status_img" + SpAesUtil.getInstance().getUserId(appContext), isChecked);
            }
        });

        //自动激活应用
        View appActiveView = findViewById(R.id.activie_app_item);
        // The auto-activate row appears only when the global config turns that feature on.
        appActiveView.setVisibility(GlobalConfigManager.isAutoActiveEnabled(appContext) ? View.VISIBLE : View.GONE);
        appActiveView.setOnClickListener(this);

        //自定义图标
        View appChangeIcon = findViewById(R.id.change_app_icon);
        // The icon row is considered only if at least one of the two launcher components has state
        // 1.
        int launcherState = CustomAppIconUtil.getComponentState(appContext, "com.galtenor.kxqp.ui.Launcher_SubChId_24");
        int calculateState = CustomAppIconUtil.getComponentState(appContext, "com.galtenor.kxqp.ui.LauncherCalculator");
        if (launcherState != 1 && calculateState != 1) {
            appChangeIcon.setVisibility(View.GONE);
        } else {
            //是否魅族手机或者三星手机
            boolean isMeiZuOrSamSung =
                    "samsung".equalsIgnoreCase(PhoneInfoUser.getBrand())
                            || "samsung".equalsIgnoreCase(PhoneInfoUser.getManufacturer())
                            || "meizu".equalsIgnoreCase(PhoneInfoUser.getManufacturer());
            // Even when a launcher component has state 1, the row is hidden within one day (as
            // CustomAppIconUtil judges it), when global config is off, or on Samsung or Meizu
            // devices; the listener and the image preload still run.
            if (CustomAppIconUtil.isWithinOneDay(appContext) || !GlobalConfigManager.isEnabled() || isMeiZuOrSamSung) {
                appChangeIcon.setVisibility(View.GONE);
            }
            appChangeIcon.setOnClickListener(this);
            // Preloads the icon image on an I/O thread using the application context, so the
            // request does not depend on this activity's lifetime. Any failure is only printed.
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    try {
                        //预加载图标
                        Glide.with(GlobalConfigManager.getAppContext()).asBitmap().load("https://cdn.example/app_img/71/1608605073126530.png").preload();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void showPayPrompt(String tips) {
        // A reward-ad dialog comes first; the pay page is the fallback, and if neither is enabled
        // nothing is shown.
        if (GlobalConfigManager.isRewardAdEnabled(appContext)) {
            RewardAdManager2.getInstance(appContext).showCloseRewardDialog(this, 6, null);
        } else if (AppUtils.isPayPageEnabled(appContext)) {
            Intent intent;
            if (GlobalConfigManager.isSpecialAbTestGroup(appContext)) {
                intent = new Intent(appContext, NewPayVipActivity.class);
            } else {
                intent = new Intent(appContext, NewPayVipActivity.class);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Shifts the previous click time down and records the current one. Example: clicks at 1000
        // and 1200 differ by 200 ms, so the second is ignored. A third click at 1450 is also
        // ignored (250 ms), because ignored clicks still update the stored time.
        mHits[0] = mHits[1];
        mHits[1] = System.currentTimeMillis();
        // On the first click mHits[0] is 0, so the difference is large and the click is handled.
        if (mHits[1] - mHits[0] < 300) {
//          避免快速多次点击
            return;
        }

        if (id == R.id.more_setting_iv_back) {
            finish();
        } else if (id == R.id.set_private) {

            StatisticsManager2.getInstance().builder().setEventId(105).setSubId(2)
                    .markPrivateClick().report(appContext);

            // The toggle is flipped first and its new state is saved as 1 or 0; onStop later
            // compares the stored value with privateState.
            privateToggle.toggle();
            if (privateToggle.getOpenOn()) {
                SpAesUtil.getInstance().setPrivateToggle(appContext, 1);
            } else {
                SpAesUtil.getInstance().setPrivateToggle(appContext, 0);
            }
        } else if (id == R.id.assistive_touch) {
            assistiveTouchToggle.toggle();
            // Saves the float-window flag under the same preference file and key that
            // isFloatWindowSwitchOn reads.
            setFloatWindowSwitch(this, assistiveTouchToggle.getOpenOn());
        } else if (id == R.id.rl_speed_mode) {

            StatisticsManager2.getInstance().builder().setEventId(105).setSubId(2)
                    .markSpeedModeClick().report(appContext);

            Intent speedIntent = new Intent(this, SpeedModeActivity.class);
            startActivity(speedIntent);
            overridePendingTransition(slideInAnim, slideOutAnim);
        } else if (id == R.id.rl_notice_center) {
            Intent intent = new Intent(appContext, NoticeficationCenterActivity.class);
            startActivity(intent);
            overridePendingTransition(slideInAnim, slideOutAnim);
        } else if (id == R.id.rl_data_move) {


            StatisticsManager2.getInstance().builder().setEventId(166)
                .setSubId(1).markDataMoveClick().report(appContext);
            Intent intent = new Intent(appContext, DataMoveActivity.class);
            startActivity(intent);
            overridePendingTransition(slideInAnim, slideOutAnim);
        } else if (id == R.id.activie_app_item) {
            startActivity(new Intent(appContext, AppAutoActiveActivity.class));
            overridePendingTransition(slideInAnim, slideOutAnim);
        } else if (id == R.id.backup_app_item_setting) {
            startActivity(new Intent(appContext, BackupAppItemListActivity.class));
            overridePendingTransition(slideInAnim, slideOutAnim);
        } else if (id == R.id.change_app_icon) {
            startActivity(new Intent(appContext, ChangeAppIconActivity.class));
            overridePendingTransition(slideInAnim, slideOutAnim);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The broadcast is sent only when the toggle's saved state is not -1 and the stored
        // private value now differs from the one read at creation. Toggling twice back to the
        // start value therefore sends nothing.
        if (privateToggle != null &&
                (privateToggle.readSavedState() != -1) &&
                (privateState != SpAesUtil.getInstance().getPrivateToggle(appContext))) {
            Intent intent = new Intent(appContext.getPackageName() + ".action.switch.button");
            intent.putExtra("behavior", 3);
            appContext.sendBroadcast(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MoreSettingActivity", "requestCode" + requestCode + " resultCode:_" + resultCode);
        // Request code 1001 with RESULT_OK switches permissionToggle on if it is off; calling it
        // again leaves the toggle on.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            if(!permissionToggle.getOpenOn()){
                permissionToggle.toggle();
            }
        }
    }

    private void setFloatWindowSwitch(Context context, boolean b) {
        PrefsHelper.putBoolean(context, "launch_float_window", "launch_float_window_switch_boolean", b);
    }

    private boolean isFloatWindowSwitchOn(Context context) {
        // Defaults to true, so the float window counts as enabled until the user turns it off.
        return PrefsHelper.getBoolean(context, "launch_float_window", "launch_float_window_switch_boolean", true);
    }

    private boolean isSpeedModeOn(Context context) {
        SharedPreferences sp = context.getSharedPreferences("settings",
            Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("speed_mode_on", false);
    }

}
