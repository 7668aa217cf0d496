/*
 * Builds the user center screen: a profile header, a VIP block with three badge icons and an
 * action button, a coupon line, an auto-advancing banner pager and a grid of tool shortcuts.
 * onCreate inflates and wires the views once. Each onResume rereads login and VIP state from the
 * USERINFO preferences, then starts network requests for VIP status, coupons and banners, and
 * their callbacks rewrite the same views. A main-looper Handler carries the banner auto-advance
 * (what 2) and the two outcomes of the background version check (what 0 and 1). Click handlers in
 * the activity, the banner adapter and the grid adapter each ignore a tap that lands within 300 ms
 * of the previous one.
 */
package com.galtenor.kxqp.user;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.spush.PushItem;
import com.android.spush.PushItemLoader;
import com.android.spush.bean.BaseBean;
import com.bumptech.glide.Glide;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.bean.ActivityTicketBean;
import com.galtenor.kxqp.bean.TicketResponseBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.freetrial.FreeTrialStatus;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.PayHandleUtil;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.PayActivitiesUtil;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.sdk.EventLogger;
import com.galtenor.kxqp.sdk.ImageLoader;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.ui.CustomGridViewExt;
import com.galtenor.kxqp.ui.DataMoveActivity;
import com.galtenor.kxqp.ui.HelpCenterActivity;
import com.galtenor.kxqp.ui.InformationCenterActivity;
import com.galtenor.kxqp.ui.MoreSettingActivity;
import com.galtenor.kxqp.ui.MyTicketActivity;
import com.galtenor.kxqp.ui.PayWebViewActivity;
import com.galtenor.kxqp.ui.SpeedModeActivity;
import com.galtenor.kxqp.ui.StyleSettingActivity;
import com.galtenor.kxqp.ui.TaskManagerActivity;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.AppUpdateInfo;
import com.galtenor.kxqp.util.ApkXmlReadUtil;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DefaultUtils;
import com.galtenor.kxqp.util.DisplayUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.PayPathManager;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.SharedPrefsHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.TaskUtils;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.UpdateChecker;
import com.galtenor.kxqp.util.UserUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener: initViews registers it on the back button, avatar,
 * profile row, VIP button and coupon button, and onClick dispatches on the clicked view's id, so
 * any new clickable view needs both a registration and a branch there.
 */
public class NewUserCenterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to this at the start of onCreate and used as the Context for every helper call,
     * inflation and Intent below; it is null until onCreate runs, so nothing may use it earlier.
     */
    Context context;
    /**
     * USERINFO preferences. Login flag, nickname, phone and sex are read through SpAesUtil, while
     * the per-user DUE_321_TIME and HASEXPIRATION integers are read and written directly by
     * refreshVipButton and syncVipStatusFromServer.
     */
    private SharedPreferences userInfoPrefs;

    private ImageView userAvatarView;
    private TextView userNameView;
    private TextView vipTimeView;
    private ImageView notificationDot;
    /**
     * Preferences holding the trial_endTime and no_ad_trial_endTime values that refreshVipButton
     * formats into the validity text.
     */
    private SharedPreferences alipayPrefs;
    private ImageView userSexView;
    private ImageView vipSuperscriptView;
    private ImageView vipSuperscriptView2;
    private ImageView vipSuperscriptView3;
    private TextView vipActionButton;
    private TextView couponDescribeView;
    private TextView couponActionButton;
    /**
     * Shared progress dialog helper: onCreate binds it to this activity, the repair action and
     * checkForUpdate show it, and onDestroy dismisses it and clears its context.
     */
    private ProgressDialogHelper loadingManager;
    private SlideshowAdapter bannerAdapter;
    private ViewPager slideshowPager;

    /**
     * Every case runs on the main looper, so the worker thread in checkForUpdate can post its
     * result here and the resulting startActivity calls happen on the UI thread.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Intent intent = new Intent();
            switch (msg.what) {
                // 检测版本失败
                case 0:
                    // Version check failed (what 0): checkForUpdate posts this for any exception
                    // while fetching or parsing the update data.
                    intent.setClass(context, VersionUpdateErrorActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                    break;
                // 检测版本成功
                case 1:
                    // With an empty serverVersionCode the flag stays false, nothing is stored or
                    // broadcast, and the web page below still opens with check_version false.
                    boolean isNewVersion = false;
                    String serverVersionCode = (String) msg.getData().get("serverVersionCode");
                    if (!TextUtils.isEmpty(serverVersionCode)) {
                        int localVersionCode = UpdateChecker.getInstance(context).getLocalVersionCode();
                        int svc = Integer.parseInt(serverVersionCode);
                        isNewVersion = UpdateChecker.getInstance(context).isNewer(localVersionCode, svc);
                        // The comparison result is stored under isNewVersion so other screens can
                        // read it without repeating the network check.
                        SharedPrefsHelper.getInstance(context).putBoolean("isNewVersion", isNewVersion);
                        if (isNewVersion) {
                            // The HaveNewVersion broadcast goes out only when the server code is
                            // newer than the installed one, tagged as coming from usercenter.
                            intent.setAction("HaveNewVersion");
                            intent.putExtra("msg", "msg");
                            intent.putExtra("from", "usercenter");
                            context.sendBroadcast(intent);
                        }
                    }
                    Log.d("NewUserCenterActivity", "isNewVersion = " + isNewVersion);
                    // The version page opens after every successful check, new version or not; the
                    // check_version extra tells it which of the two cases applies.
                    Intent webIntent = new Intent(context, AliWebViewActivity.class);
                    webIntent.putExtra("click_url", CommonData.CHECK_VERSION_URL);
                    webIntent.putExtra("check_version", isNewVersion);
                    webIntent.putExtra("from", "new_version");
                    startActivity(webIntent);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                    break;
                case 2:
                    // Banner auto-advance. With 3 pages, item 0 goes to 1, 1 goes to 2, and item 2
                    // (count - 1) wraps back to 0. The move fires onPageSelected, which posts the
                    // next advance, so the loop keeps itself running.
                    int count = bannerAdapter.getCount();
                    int currentItem = slideshowPager.getCurrentItem();
                    if (currentItem == count - 1) {
                        slideshowPager.setCurrentItem(0);
                    } else {
                        slideshowPager.setCurrentItem(currentItem + 1);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * First usable coupon found by showCouponInfo, or null when there is none; the coupon button
     * hands it to the pay page and then clears it.
     */
    private ActivityTicketBean selectedTicket;
    /**
     * Seconds between banner advances; loadSlideshow replaces it with the server's time field and
     * callers multiply it by 1000 when posting message 2.
     */
    private int slideshowIntervalSeconds = 2;
    /**
     * Click times as [previous, latest]. onClick and SlideshowAdapter.onSlideClick share this
     * array, so taps at 1000 ms and 1250 ms (250 < 300) drop the second one even when one is a
     * banner and the other a button. An ignored tap still becomes the latest time.
     */
    private long [] clickTimestamps = new long[2];


    /**
     * 刷新VIP按钮文字展示
     * @return 按钮是否处于免费试用状态
     */
    private boolean refreshVipButton() {
        // When the free trial has been hidden, the last no-VIP branch shows the open text instead
        // of the free trial offer.
        boolean isFreeTrialHidden = ShareUtil.getInstance().isFreeTrialHidden(context);
        boolean isNeedShowVipButton = false;
        int v_f = VipManager.queryVipValue(context, true);

        // Per-user key: the user id followed by DUE_321_TIME. syncVipStatusFromServer writes 0, a
        // remaining day count from 1 to 3, or 4; a missing value reads as 0.
        String userConfigKey = SpAesUtil.getInstance().getUserId(context) + "DUE_321_TIME";
        int dueTime = userInfoPrefs.getInt(userConfigKey, 0);
        String userHasExpirationKey = SpAesUtil.getInstance().getUserId(context) + "HASEXPIRATION";
        // hasExpiration is read here only for the log line; no branch below depends on it.
        int hasExpiration = userInfoPrefs.getInt(userHasExpirationKey, 0);
        Log.d("NewUserCenterActivity", "dueTime = " + dueTime + ", hasExpiration = " + hasExpiration);

        // The default red-text style is applied first on every call, so an overdue style from an
        // earlier call does not stick once the state changes.
        vipActionButton.setBackgroundResource(R.drawable.vip_action_btn_bg);
        vipActionButton.setTextColor(Color.parseColor("#ff4c4c"));
        // Any positive VIP value shows pay_again. The white overdue style is added when the value
        // is 4 or the stored due value is positive. For example, value 2 with dueTime 3 shows
        // overdue, and value 2 with dueTime 0 keeps the default style.
        if (v_f > 0) {
            // 尝试使用/过期判断
            if (v_f == 4 || dueTime > 0) {
                vipActionButton.setBackgroundResource(R.drawable.vip_btn_overdue);
                vipActionButton.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            }
            vipActionButton.setText(R.string.pay_again);
        } else {
            // Without VIP the checks run in a fixed order: an active free-pay trial, then a usable
            // no-ad trial, then the new-user offer. The first that matches sets both the button
            // and the validity text.
            if (PayUtil.isFreePayAllowed(context)) {
                String validity_time = context.getString(R.string.validity_time);
                // A missing end time reads as 0 and is still passed to formatDate as the string
                // "0".
                long endTimeLong = alipayPrefs.getLong("trial_endTime", 0);
                String validity_time_content = PayActivitiesUtil.formatDate(String.valueOf(endTimeLong));
                vipTimeView.setText(validity_time.concat(validity_time_content));
                vipActionButton.setText(R.string.open_up);
            } else if (FreeTrialStatus.getInstance(context).isNoAdFreeTrialUsable()) {
                // 到期时间
                long endTimeLong = alipayPrefs.getLong("no_ad_trial_endTime", 0);
                String validity_time = context.getString(R.string.no_ad_validity_time);
                String validity_time_content = PayActivitiesUtil.formatDate(String.valueOf(endTimeLong));
                vipTimeView.setText(validity_time.concat(validity_time_content));
                vipActionButton.setText(R.string.open_up);
            } else {
                // Only this branch sets the return value to true; onClick uses it to choose the
                // free trial flow instead of the pay page.
                if (!isFreeTrialHidden) {
                    // 显示免费试用文案
                    vipActionButton.setText(R.string.free_trial);
                    isNeedShowVipButton = true;
                    vipTimeView.setText(R.string.free_trial_for_new_user);
                } else {
                    vipActionButton.setText(R.string.open_up);
                    vipTimeView.setText(R.string.open_vip_for_new_user);
                }
            }
        }
        return isNeedShowVipButton;
    }

    /**
     * First and third badges gray, second in color: the badge pattern used while the no-ad trial
     * is usable.
     */
    private void applyPartialGrayscale() {
        setGrayscale(vipSuperscriptView, true);
        setGrayscale(vipSuperscriptView2, false);
        setGrayscale(vipSuperscriptView3, true);
    }

    /**
     * All three badges in color: the pattern used while the free-pay trial is active or after a
     * trial is claimed.
     */
    private void showAllVipIcons() {
        setGrayscale(vipSuperscriptView, false);
        setGrayscale(vipSuperscriptView2, false);
        setGrayscale(vipSuperscriptView3, false);
    }

    /**
     * A ColorMatrix with saturation 0 renders the icon in grayscale; clearColorFilter removes any
     * filter and restores the drawable's own colors, so the two calls undo each other.
     */
    private void setGrayscale(ImageView imageView, boolean isGray) {
        if (isGray) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            imageView.setColorFilter(filter);
        } else {
            imageView.clearColorFilter();
        }
    }

    /**
     * View holder stored in each grid cell's tag, so findViewById runs once per inflated cell
     * rather than on every bind.
     */
    static class ToolItemHolder {
        TextView describeView;
        ImageView iconView;
    }

    /**
     * One banner entry, filled from the banner JSON in loadSlideshow. jumpStyle 2 with a non-empty
     * jumpUi opens that class name; anything else opens jumpUrl in AliWebViewActivity.
     */
    class SlideshowItem {
        String imageUrl;
        int bannerId;
        String jumpUrl;
        int jumpStyle;
        String jumpUi;
    }

    /**
     * The pages list holds the actual ImageViews, one per position. instantiateItem adds the
     * page's view to the pager and destroyItem removes it, so each view has at most one parent at
     * a time.
     */
    class SlideshowAdapter extends PagerAdapter {

        List<View> pages = new ArrayList<>();

        public SlideshowAdapter() {
             // The adapter starts with one built-in page, so the pager is not empty before the
             // banner request returns. Its click goes through onSlideClick with banner id -1 and
             // jump style 2, so it opens the named class directly.
             ImageView imageView = new ImageView(context);
             Glide.with(context).asBitmap().load("https://images.example/app_img/20/1587457128404759.png").into(imageView);
             imageView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     SlideshowItem slideshowItem = new SlideshowItem();
                     slideshowItem.bannerId = -1;
                     slideshowItem.jumpStyle = 2;
                     slideshowItem.jumpUi = "com.galtenor.kxqp.pay.share.ShareForPay";
                     onSlideClick(slideshowItem);
                 }
             });
             pages.add(imageView);
        }
        public void setSlides(List<SlideshowItem> slideshowItems) {
            // An empty list returns before clearing, so a response with no banners leaves the
            // current pages, such as the built-in one, in place.
            if (slideshowItems.isEmpty()) {
                return;
            }
            pages.clear();

            for (SlideshowItem slideshowItem : slideshowItems) {
                ImageView imageView = new ImageView(context);
                // -1 for both sizes is MATCH_PARENT, so each banner fills the pager page.
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -1);
                imageView.setLayoutParams(layoutParams);
                ImageLoader.getInstance().loadImage(context, slideshowItem.imageUrl, imageView, true, false);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The lambda captures this loop's item, so each page opens its own
                        // banner's target.
                        onSlideClick(slideshowItem);
                    }
                });
                pages.add(imageView);
            }
            // Because getItemPosition returns POSITION_NONE, this makes the pager drop every old
            // page and instantiate the new views from scratch.
            notifyDataSetChanged();
        }

        private void onSlideClick(SlideshowItem slideShowBean) {
            // Shares the activity-wide clickTimestamps debounce described above.
            clickTimestamps[0] = clickTimestamps[1];
            clickTimestamps[1] = System.currentTimeMillis();
            if (clickTimestamps[1] - clickTimestamps[0] < 300) return;

            Log.d("NewUserCenterActivity", "onClick: slideShowBean=" + slideShowBean.bannerId);
            // The banner id is sent with the click statistic; the built-in page reports -1.
            StatisticsManager2.getInstance().newEvent().setDescription("轮播图的点击次数").setPriKey2(92000)
                    .setIntKey0(22).setIntKey1(slideShowBean.bannerId).build()
                    .send(context);
            // A jumpUi naming a class the system cannot start throws from startActivity; the catch
            // logs it, so a bad banner entry does not close the screen.
            try {
                Intent jumpIntent = new Intent();
                if (slideShowBean.jumpStyle == 2 && !TextUtils.isEmpty(slideShowBean.jumpUi)) {
                    jumpIntent.setClassName(context, slideShowBean.jumpUi);
                } else {
                    jumpIntent.setClass(context, AliWebViewActivity.class);
                    jumpIntent.putExtra("click_url", slideShowBean.jumpUrl);
                }
                startActivity(jumpIntent);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d("NewUserCenterActivity", "instantiateItem: position="+position);
            // Pages are looked up by position in the current list; after setSlides the pager
            // instantiates them again for the new list.
            View view = pages.get(position);
            container.addView(view);
            return view;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * POSITION_NONE marks every page as changed, so notifyDataSetChanged in setSlides always
         * rebuilds the whole pager.
         */
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Tool grid adapter. The click switch uses the full-list positions 0..7; itemCases maps each
     * shown position to its switch case.
     */
    class ToolSettingAdapter extends BaseAdapter {
        /**
         * Six-entry variant of the icon and title arrays that leaves out the data move and task
         * manager entries; used only by the sub-channel check in the constructor.
         */
        private final int[] minimalIconIds;
        private final int[] minimalTitleIds;
        int[] iconIds;
        int[] titleIds;
        /**
         * This adapter's own [previous, latest] click times, separate from the activity's array,
         * so grid taps are debounced among themselves with the same 300 ms rule.
         */
        private long [] clickTimes;
        /**
         * Maps each shown position to a case of the click switch; it stays as the identity for the
         * full eight-entry list.
         */
        int[] itemCases = {0, 1, 2, 3, 4, 5, 6, 7};

        public ToolSettingAdapter() {
            iconIds = new int[] {
                    R.drawable.icon_new_user_wechat_clean,
                    R.drawable.icon_new_user_repair ,
                    R.drawable.icon_new_user_data_move ,
                    R.drawable.icon_new_user_speed_mode ,
                    R.drawable.icon_new_user_task_manager ,
                    R.drawable.icon_new_user_faq ,
                    R.drawable.icon_new_user_update ,
                    R.drawable.icon_new_user_more
            };

            titleIds = new int[] {
                    R.string.wechat_clean_title,
                    R.string.pop_repair_app,
                    R.string.data_move_title_2,
                    R.string.speed_mode,
                    R.string.task_manager_name,
                    R.string.f_a_q,
                    R.string.new_version_publish,
                    R.string.more_management
            };

            // Shorter list without data move and task manager. itemCases maps its positions to
            // the full-list cases of the switch below.
            minimalIconIds = new int[]{
                    R.drawable.icon_new_user_wechat_clean,
                    R.drawable.icon_new_user_repair,
                    R.drawable.icon_new_user_speed_mode,
                    R.drawable.icon_new_user_faq,
                    R.drawable.icon_new_user_update,
                    R.drawable.icon_new_user_more};
            minimalTitleIds = new int[]{
                    R.string.wechat_clean_title,
                    R.string.pop_repair_app,
                    R.string.speed_mode,
                    R.string.f_a_q,
                    R.string.new_version_publish,
                    R.string.more_management
            };

            clickTimes = new long[2];

            // Only sub-channel 8 reads the server config. showDataAndMemory equal to 1 keeps the
            // full list. A missing key, another value, unparseable JSON or an empty string all
            // leave get false and switch to the six-entry list.
            if (DualaidApkInfoUser.getSubChId(context) == 8) {
                String config = PrefsHelper.getString(context, "global_config_from_server", "config_value", "");
                boolean get = false;
                if (!TextUtils.isEmpty(config)) {
                    try {
                        JSONObject jsonObject = new JSONObject(config);
                        int show = jsonObject.optInt("showDataAndMemory");
                        get = (show == 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!get) {
                    iconIds = minimalIconIds;
                    titleIds = minimalTitleIds;
                    // With the short list, position 2 shows speed mode, and itemCases[2] = 3 sends
                    // it to the speed mode case; the positions of data move (2) and task manager
                    // (4) never occur.
                    itemCases = new int[]{0, 1, 3, 5, 6, 7};
                }
            }
        }

        @Override
        public int getCount() {
            // Eight cells for the full list and six for the short one, whichever arrays the
            // constructor left in place.
            return iconIds.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ToolItemHolder toolItemHolder = null;
            // A null convertView means a new cell is inflated and its holder is stored in the tag;
            // otherwise the recycled cell's holder is reused.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.item_tool_setting_in_new_user, null);
                toolItemHolder = new ToolItemHolder();
                toolItemHolder.iconView = convertView.findViewById(R.id.item_img);
                toolItemHolder.describeView = convertView.findViewById(R.id.item_describe);
                convertView.setTag(toolItemHolder);
            } else {
                toolItemHolder = (ToolItemHolder) convertView.getTag();
            }
            // Icon and title come from the same arrays getCount used, so both always have an entry
            // for every position.
            toolItemHolder.iconView.setBackgroundResource(iconIds[position]);
            toolItemHolder.describeView.setText(titleIds[position]);
            // A fresh listener is set on every bind, capturing the final position, so a recycled
            // cell always acts for the position it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickTimes[0] = clickTimes[1];
                    clickTimes[1] = System.currentTimeMillis();
                    if (clickTimes[1] - clickTimes[0] < 300) return;

                    // The switch runs on itemCases[position], not position, so the full and short
                    // layouts share one set of case numbers.
                    switch (itemCases[position]) {
                        // 微信专清
                        case 0:
                            Intent intent = new Intent();
                            // The cleaning screen is addressed by class name inside this app's own
                            // package rather than by a class reference.
                            intent.setComponent(new ComponentName(context.getPackageName(),
                                    "com.galtenor.kxqp.cleanmaster.ui.SelectActivity"));
                            StatisticsManager2.getInstance().newEvent().setDescription("微信专清").setPriKey2(92000)
                                    .setIntKey0(5).build()
                                    .send(context);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                            break;
                        // 一键修复
                        case 1:
                            StatisticsManager2.getInstance().newEvent().setDescription("一键修复").setPriKey2(92000)
                                    .setIntKey0(6).build()
                                    .send(context);
                            String content = context.getString(R.string.onekeyrepair_prop);
                            // In this dialog the left button, labeled reset_sure, starts the
                            // repair and the right button, labeled wont, only closes it.
                            Dialog repairDialog = NoticeDialogUtil.createNoticeDialog(context, true, content, false, context.getString(R.string.reset_sure), context.getString(R.string.wont), new NoticeDialogUtil.DialogClickListener() {
                                @Override
                                public void onClickLeft(Dialog dialog) {
                                    // The progress dialog stays up until repairAllApps reports
                                    // back through the callback below.
                                    loadingManager.showProgressDialog("repairing");
                                    TaskUtils.getInstance(context).repairAllApps(context, new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            // The dismissal is posted with runOnUiThread, so it
                                            // reaches the UI thread whichever thread the repair
                                            // callback runs on.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (loadingManager != null) {
                                                        loadingManager.dismissProgressDialog();
                                                    }
                                                }
                                            });
                                            return false;
                                        }
                                    });
                                    // The confirmation dialog closes right after the repair
                                    // starts; only the progress dialog remains visible.
                                    dialog.dismiss();
                                }

                                @Override
                                public void onClickRight(Dialog dialog) {
                                    dialog.dismiss();
                                }
                            }, false, null);
                            if (repairDialog != null) {
                                repairDialog.show();
                            }
                            break;
                        // 数据迁移
                        case 2:
                            StatisticsManager2.getInstance().newEvent().setDescription("数据迁移").setPriKey2(92000)
                                    .setIntKey0(7).build()
                                    .send(context);
                            startActivity(new Intent(context, DataMoveActivity.class));
                            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                            break;
                        // 极速模式
                        case 3:
                            StatisticsManager2.getInstance().newEvent().setDescription("极速模式").setPriKey2(92000)
                                    .setIntKey0(8).build()
                                    .send(context);
                            startActivity(new Intent(context, SpeedModeActivity.class));
                            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                            break;
                        // 内存管理
                        case 4:
                            StatisticsManager2.getInstance().newEvent().setDescription("内存管理").setPriKey2(92000)
                                    .setIntKey0(9).build()
                                    .send(context);
                            startActivity(new Intent(context, TaskManagerActivity.class));
                            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                            break;
                        // 常见问题
                        case 5:
                            StatisticsManager2.getInstance().newEvent().setDescription("常见问题").setPriKey2(92000)
                                    .setIntKey0(10).build()
                                    .send(context);
                            Intent helpIntent = new Intent();
                            helpIntent.setClass(context, HelpCenterActivity.class);
                            // Restricting the help intent to this app's package keeps it from
                            // resolving to another app.
                            helpIntent.setPackage(getPackageName());
                            startActivity(helpIntent);
                            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                            break;
                        // 版本更新
                        case 6:
                            StatisticsManager2.getInstance().newEvent().setDescription("版本更新").setPriKey2(92000)
                                    .setIntKey0(11).build()
                                    .send(context);
                            // Starts the network version check; its result comes back through
                            // messageHandler as what 0 or 1.
                            checkForUpdate();
                            break;
                        // 更多管理
                        case 7:
                            StatisticsManager2.getInstance().newEvent().setDescription("更多管理").setPriKey2(92000)
                                    .setIntKey0(12).build()
                                    .send(context);
                            Intent moreIntent = new Intent(context, MoreSettingActivity.class);
                            moreIntent.setPackage(context.getPackageName());
                            startActivity(moreIntent);
                            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                            break;
                        default:
                            break;
                    }
                }
            });
            return convertView;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context must be assigned before the preference, helper and view setup below, since all
        // of them use it.
        context = this;
        userInfoPrefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        alipayPrefs = getSharedPreferences("alipay", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_new_user_center);
        loadingManager = ProgressDialogHelper.getInstance();
        // Binds the shared loading helper to this activity; onDestroy undoes the binding.
        loadingManager.setContext(context);
        // initViews builds both adapters, and their constructors read context and the server
        // config immediately.
        initViews();
        // The red dot shows when at least one loaded item has read == 0 and a type other than
        // THIRD_APP_TYPE. A null list leaves the dot as it is, and a count of 0 hides it.
        PushItemLoader.getInstance().loadPushItems(context, new PushItemLoader.LoadCallback() {
            @Override
            public void onLoaded(List<BaseBean> pushItems) {
                if (pushItems != null) {
                    int count = 0;
                    for (int i = 0; i < pushItems.size(); i++) {
                        if (pushItems.get(i).getRead() == 0 &&
                                !TextUtils.equals(pushItems.get(i).getType(), PushItem.THIRD_APP_TYPE)) {
                            count++;
                        }
                    }
                    if (notificationDot != null) {
                        if (count > 0) {
                            notificationDot.setVisibility(View.VISIBLE);
                        } else {
                            notificationDot.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        // The two payment status checks run on an IO thread; their results are only logged here.
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                Log.d("NewUserCenterActivity", "wechatPayStatus start");
                boolean statusWx = PayHandleUtil.checkWeChatPayStatus(context);
                boolean statusJd = PayHandleUtil.checkJdPayStatus(context);
                Log.d("NewUserCenterActivity", "wechatPayStatus = " + statusWx + ", jdPayStatus=" + statusJd);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending banner advance so the loop stops when the activity is destroyed.
        messageHandler.removeMessages(2);
        if (loadingManager != null) {
            loadingManager.dismissProgressDialog();
            // Clearing the helper's context stops the shared helper from holding on to a destroyed
            // activity.
            loadingManager.setContext(null);
        }
    }

    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this);

        notificationDot = findViewById(R.id.iv_has_notification);

        userAvatarView = findViewById(R.id.user_avatar_iv);
        userAvatarView.setOnClickListener(this);
        userSexView = findViewById(R.id.user_sex_iv);

        userNameView = findViewById(R.id.tv_user_name);
        vipSuperscriptView = findViewById(R.id.icon_vip_superscript);
        vipSuperscriptView2 = findViewById(R.id.icon_vip_superscript_2);
        vipSuperscriptView3 = findViewById(R.id.icon_vip_superscript_3);

        // Tapping the profile row behaves the same as tapping the avatar; both reach the same
        // onClick branch.
        findViewById(R.id.user_info_layout).setOnClickListener(this);
        vipActionButton = findViewById(R.id.vip_action_btn);
        vipActionButton.setOnClickListener(this);
        vipTimeView = findViewById(R.id.tv_vip_time);
        couponActionButton = findViewById(R.id.coupon_action_btn);
        // The coupon button stays hidden until showCouponInfo finds a usable ticket.
        couponActionButton.setVisibility(View.GONE);
        couponActionButton.setOnClickListener(this);
        couponDescribeView = findViewById(R.id.coupon_can_use_describe);
        slideshowPager = findViewById(R.id.slideshow_view);
        // The adapter starts with its built-in page; loadSlideshow replaces the pages in onResume.
        bannerAdapter = new SlideshowAdapter();
        slideshowPager.setAdapter(bannerAdapter);
        slideshowPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Every page change, from a swipe or from message 2, cancels the pending advance
                // and posts a new one, so a user swipe delays the next automatic move by a full
                // interval.
                messageHandler.removeMessages(2);
                messageHandler.sendEmptyMessageDelayed(2, slideshowIntervalSeconds * 1000);
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

        });
        CustomGridViewExt toolSettingGridView = findViewById(R.id.tool_setting_gv);
        // The grid adapter is built once per activity, so the sub-channel config is read only at
        // creation, not on every resume.
        toolSettingGridView.setAdapter(new ToolSettingAdapter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("NewUserCenterActivity", "onResume: ");
        // The page view statistic is sent on every resume, including returns from screens opened
        // here.
        StatisticsManager2.getInstance().newEvent().setDescription("个人中心页面展示").setPriKey2(92000)
                .setIntKey0(26).build()
                .send(context);
        // refreshUserInfo may start syncVipStatusFromServer, whose callback writes the per-user
        // due value and then calls refreshVipButton again. The direct call here renders from the
        // values already stored.
        refreshUserInfo();
        refreshVipButton();
        requestCouponList();
        loadSlideshow();
    }

    private void refreshUserInfo() {
        // The login flag decides between the full profile and VIP rendering and the logged-out
        // defaults below.
        boolean hasLogin = SpAesUtil.getInstance().getBoolean2(userInfoPrefs, CommonData.USER_STATUS);
        String validity_time = context.getString(R.string.validity_time);
        String dashString = "-";
        if (hasLogin) {
            String accountId = SpAesUtil.getInstance().getUserId(context);
            String fileName = "usericon" + accountId;
            // The avatar file is named usericon followed by the user id, inside the app's user
            // icon directory. It is decoded at 400x400 and rounded; if no bitmap comes back, the
            // default login icon is shown.
            String iconPath = CustomImageUtil.getUserIconPath(context) + File.separator + fileName;
            Bitmap bitmap = CustomImageUtil.decodeSampledBitmap(iconPath, 400, 400);
            if (bitmap != null) {
                Log.d("NewUserCenterActivity", "头像已存在，直接设置");
                bitmap = CustomImageUtil.createRoundedBitmap(bitmap, 400, 400, 0, 0);
                userAvatarView.setImageBitmap(bitmap);
            } else {
                userAvatarView.setImageResource(R.drawable.icon_login);
            }

            if (userSexView != null) {
                // Sex 1 shows the male badge and 2 the female badge; any other value hides the
                // badge.
                int sex = SpAesUtil.getInstance().getInt2(userInfoPrefs, CommonData.USER_SEX);
                if (sex == 1) {
                    userSexView.setVisibility(View.VISIBLE);
                    userSexView.setImageResource(R.drawable.man_superscript);
                } else if (sex == 2) {
                    userSexView.setVisibility(View.VISIBLE);
                    userSexView.setImageResource(R.drawable.woman_superscript);
                } else {
                    userSexView.setVisibility(View.GONE);
                }
            }

            // The name shown falls back in order: nickname, then masked phone number, then the
            // generic has_login text.
            String nickName = SpAesUtil.getInstance().getString2(userInfoPrefs, CommonData.USER_NICKNAME);
            if (!TextUtils.isEmpty(nickName)) {
                userNameView.setText(nickName);
            } else {
                String phoneNumberStr = SpAesUtil.getInstance().getString2(userInfoPrefs, CommonData.USER_PHONENUMBER);
                if (!TextUtils.isEmpty(phoneNumberStr)) {
                    // Keeps the first three characters and everything from index 7 on. An
                    // eleven-digit number such as 13812345678 becomes 138****5678.
                    phoneNumberStr = phoneNumberStr.substring(0, 3) + "****" + phoneNumberStr.substring(7);
                    userNameView.setText(phoneNumberStr);
                } else {
                    userNameView.setText(R.string.has_login);
                }
            }

            int vipValue = VipManager.queryVipValue(context,  true);
            DebugLog.log("NewUserCenterActivity", "statusChanged: vipValue = " + vipValue);
            // With a positive VIP value, a server sync starts before the badges are drawn; its
            // callback can later replace the badges and validity text set here.
            if (vipValue > 0) {
                syncVipStatusFromServer();
                // Badge patterns, from first match down: refreshed VIP shows all three in color,
                // VIP with subscription grays the first and third, and subscription-only VIP swaps
                // the first icon and grays the other two. After those come the two trial patterns,
                // and otherwise all three are gray.
                if (VipManager.isVipWithRefresh(context)) {
                    setGrayscale(vipSuperscriptView, false);
                    setGrayscale(vipSuperscriptView2, false);
                    setGrayscale(vipSuperscriptView3, false);
                } else if (VipManager.isVipWithSubscription(context)) {
                    setGrayscale(vipSuperscriptView, true);
                    setGrayscale(vipSuperscriptView2, false);
                    setGrayscale(vipSuperscriptView3, true);
                } else if (VipManager.isVipBySubscription(context)) {
                    vipSuperscriptView.setImageResource(R.drawable.vip_only_multi_icon);
                    setGrayscale(vipSuperscriptView, false);
                    setGrayscale(vipSuperscriptView2, true);
                    setGrayscale(vipSuperscriptView3, true);
                } else if (PayUtil.isFreePayAllowed(context)) {
                    showAllVipIcons();
                } else if (FreeTrialStatus.getInstance(context).isNoAdFreeTrialUsable()) {
                    applyPartialGrayscale();
                } else {
                    setGrayscale(vipSuperscriptView, true);
                    setGrayscale(vipSuperscriptView2, true);
                    setGrayscale(vipSuperscriptView3, true);
                }
            } else {
                if (PayUtil.isFreePayAllowed(context)) {
                    showAllVipIcons();
                } else if (FreeTrialStatus.getInstance(context).isNoAdFreeTrialUsable()) {
                    applyPartialGrayscale();
                } else {
                    setGrayscale(vipSuperscriptView, true);
                    setGrayscale(vipSuperscriptView2, true);
                    setGrayscale(vipSuperscriptView3, true);
                    // With no VIP and no trial, the validity line shows the label followed by "-".
                    vipTimeView.setText(validity_time.concat(dashString));
                }
            }
        } else {
            // Logged out: default icon and name, a dash for validity, and the same trial-based
            // badge choice as in the no-VIP case.
            userAvatarView.setImageResource(R.drawable.icon_unlogin);
            userNameView.setText(R.string.user_unlogin);
            userSexView.setVisibility(View.GONE);
            vipTimeView.setText(validity_time.concat(dashString));
            if (PayUtil.isFreePayAllowed(context)) {
                showAllVipIcons();
            } else if (FreeTrialStatus.getInstance(context).isNoAdFreeTrialUsable()) {
                applyPartialGrayscale();
            } else {
                setGrayscale(vipSuperscriptView, true);
                setGrayscale(vipSuperscriptView2, true);
                setGrayscale(vipSuperscriptView3, true);
            }
        }
    }

    /**
     * Sends the encrypted support parameters to switchDeviceUrl and, on a response with flag 1,
     * stores the VIP value, due markers and times, then redraws the VIP block.
     */
    private void syncVipStatusFromServer() {
        SharedPreferences preferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        String params = UserUtil.getInstance().getSupportParamsString(preferences, context);
        // Without support parameters no request is sent; the user sees the server_exception text
        // as a toast.
        if (TextUtils.isEmpty(params)) {
            String net_error = DefaultUtils.getStringByName(context, "server_exception");
            ToastUtil.showToast(context, net_error);
            return;
        }

        Log.d("NewUserCenterActivity", "  " + params);
        // The parameter string is encrypted with the default key before it is posted.
        String content = AesUtils.encryptWithDefaultKey(params);
        String switchDeviceUrl = CommonData.switchDeviceUrl;
        HttpRequestHelper.getInstance().fetchWithParams(switchDeviceUrl, content, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("NewUserCenterActivity", "success " + response);
                if (TextUtils.isEmpty(response)) {
                    Log.d("NewUserCenterActivity", "server return empty");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    int flag = json.optInt("flag");
                    int v_p = json.optInt("vip");
                    Log.d("NewUserCenterActivity", "flag = " + flag + "v_p = " + v_p);
                    // 过期时间
                    String endtime = json.optString("endtime");
                    String current = json.optString("current");
                    // endtime and current are stored before the flag check, so they update even
                    // when flag is not 1. A non-numeric value throws here and the outer catch
                    // skips everything that follows.
                    if (!TextUtils.isEmpty(endtime)) {
                        preferences.edit().putLong("vip_close_time", Long.parseLong(endtime)).commit();
                    }
                    if (!TextUtils.isEmpty(current)) {
                        preferences.edit().putLong("vip_current_time", Long.parseLong(current)).commit();
                    }
                    // The formatted end time is computed once here and shown in the validity text
                    // further down.
                    String endtimeText = PayActivitiesUtil.formatDate(endtime);

                    String validity_time = context.getString(R.string.validity_time);
                    String has_due_time = context.getString(R.string.has_due_time);
                    // diffResult keeps true unless the day calculation near the end runs.
                    boolean diffResult = true;
                    // Any flag other than 1 stops processing after the times have been stored.
                    boolean count = (flag == 1);
                    if (!count) {
                        return;
                    }
                    // On non-compat devices a vip of 0 or 4 is not written, so the earlier stored
                    // value stays. On other devices the server value is always written.
                    if (AppUtils.isNonCompatDevice(context)) {
                        if (v_p > 0 && v_p != 4) {
                            SpAesUtil.getInstance().putInt2(preferences, "USER_V001", v_p);
                        }
                    } else {
                        SpAesUtil.getInstance().putInt2(preferences, "USER_V001", v_p);
                    }

                    String userIdTemp = SpAesUtil.getInstance().getUserId(context);
                    String userConditionDueKey = userIdTemp + "DUE_321_TIME";
                    // Migration: a value under the shared DUE_321_TIME key (-1 means none) is
                    // copied to the per-user key, and the shared key is then removed.
                    int configValueTemp = preferences.getInt("DUE_321_TIME", -1);
                    if (configValueTemp != -1) {
                        preferences.edit().putInt(userConditionDueKey, configValueTemp).apply();
                        preferences.edit().remove("DUE_321_TIME").apply();
                    }

                    // vip 4 stores 4 as the due value, which later gives refreshVipButton its
                    // overdue style. An active trial redraws the badges; otherwise the
                    // has_due_time text is shown in red. The method then returns before
                    // saveVipStatus.
                    if (v_p == 4) {
                        preferences.edit().putInt(userConditionDueKey, 4).apply();
                        if (PayUtil.isFreePayAllowed(context)) {
                            setGrayscale(vipSuperscriptView, false);
                            setGrayscale(vipSuperscriptView2, false);
                            setGrayscale(vipSuperscriptView3, false);
                        } else if (FreeTrialStatus.getInstance(context).isNoAdFreeTrialUsable()) {
                            setGrayscale(vipSuperscriptView, true);
                            setGrayscale(vipSuperscriptView2, false);
                            setGrayscale(vipSuperscriptView3, true);
                        } else {
                            vipTimeView.setVisibility(View.VISIBLE);
                            SpannableString spannableString = new SpannableString(has_due_time);
                            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), 0,
                                    has_due_time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            vipTimeView.setText(spannableString);
                        }
                        return;
                    }

                    // Values 0 and 1 stop here; only 2 and above (4 having been handled) go on to
                    // the expiry bookkeeping.
                    if (v_p <= 1) {
                        return;
                    }

                    Log.d("NewUserCenterActivity", "vip = " + v_p);
                    // Between 1 and 3 remaining days, the count itself is stored; any other result
                    // stores 0. For example, 2 days stores 2 and so turns on the overdue button
                    // style, while 10 days stores 0.
                    int lastTime = AppUtils.calcDayDiff(current, endtime);
                    Log.d("NewUserCenterActivity", "lastTime = " + lastTime);
                    if (lastTime > 0 && lastTime <= 3) {
                        Log.d("NewUserCenterActivity", "----最后几天----");
                        preferences.edit().putInt(userConditionDueKey, lastTime).apply();
                    } else {
                        preferences.edit().putInt(userConditionDueKey, 0).apply();
                    }
                    // refreshVipButton runs after the due value is written, so it reads the new
                    // value.
                    refreshVipButton();
                    if (!TextUtils.isEmpty(endtime)) {
                        String finalValidity_time;
                        // Subscription VIPs get the try_use_endtime_title label in front of the
                        // end date; all others get the plain validity label.
                        if (VipManager.isVipBySubscription(context)) {
                            finalValidity_time = context.getString(R.string.try_use_endtime_title);
                        } else {
                            finalValidity_time = validity_time;
                        }
                        vipTimeView.setVisibility(View.VISIBLE);
                        vipTimeView.setText(finalValidity_time.concat(endtimeText));
                    }

                    VipManager.saveVipStatus(context, v_p);
                    // The VIP value is saved and the switch-account flag is set only on this path,
                    // that is vip 2 or above other than 4 with flag 1.
                    SpAesUtil.getInstance().setSwitchAccount(context, true);
                    try {
                        long withServerTime = Long.parseLong(endtime);
                        long currentTime = Long.parseLong(current);
                        long diffTime = Math.abs(withServerTime - currentTime);
                        // The absolute difference is divided by 86400. For example, 345600 gives
                        // 4.0, which is above 3, so the user's HASEXPIRATION resets to 0. 259200
                        // gives exactly 3.0, which is not above 3, so the stored value stays.
                        double diffTimeForDay = ((double) (diffTime)) * 1.0d / (60 * 60 * 24);
                        diffResult = (diffTimeForDay > 3);
                        Log.d("NewUserCenterActivity", "diffTime = " + diffTime + ", " +
                                "result = " + diffTimeForDay + ", diffResult = " + diffResult);
                        if (diffResult) {
                            preferences.edit().putInt(SpAesUtil.getInstance().getUserId(context)
                                    + "HASEXPIRATION", 0).commit();
                        }
                    } catch (Exception e) {
                        // A non-numeric endtime or current only skips the HASEXPIRATION reset;
                        // everything above has already been applied.
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("NewUserCenterActivity", "json exception");
                }
            }

            @Override
            public void onFailure(String error) {
                Log.d("NewUserCenterActivity", "failed = " + error);
            }
        });
    }

    private void requestCouponList() {
        // Devices without coupon support send no request, and the coupon views keep their layout
        // defaults.
        if (!PhoneInfoUser.isCouponSupported(context)) {
            return;
        }
        // Builds the same support parameters as the VIP sync; when they are empty a toast is shown
        // and no request is sent.
        SharedPreferences preferences = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        String params = UserUtil.getInstance().getSupportParamsString(preferences, context);
        Log.d("NewUserCenterActivity", "requestParams = " + params);
        if (TextUtils.isEmpty(params)) {
            String net_error = DefaultUtils.getStringByName(context, "server_exception");
            ToastUtil.showToast(context, net_error);
            return;
        }

        String content = AesUtils.encryptWithDefaultKey(params);
        Log.d("NewUserCenterActivity", "content = " + content);
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.MY_TICKET_URL,
                content, new HttpRequestHelper.ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        Log.d("NewUserCenterActivity", "response = " + response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                // The response is decoded with xorDecode using CommonData.AESKey
                                // and parsed with MyTicketActivity's own parser. Any exception is
                                // logged and leaves the coupon views as they were.
                                String str = PayUtil.xorDecode(response, CommonData.AESKey, "utf-8");
                                Log.d("NewUserCenterActivity", "content = " + str);
                                TicketResponseBean ticketResponseBean = MyTicketActivity.parseTicketResponse(str);
                                showCouponInfo(ticketResponseBean);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("NewUserCenterActivity", "exception = " + e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // On a network failure the line shows the label followed by "-" and the
                        // button is hidden.
                        couponDescribeView.setText(context.getString(R.string.coupon_can_use).concat("-"));
                        couponActionButton.setVisibility(View.GONE);
                        Log.d("NewUserCenterActivity", "onfalied = " + error);
                    }
                });
    }

    private void showCouponInfo(TicketResponseBean responseBean) {
        String coupon_can_use = context.getString(R.string.coupon_can_use);
        // Cleared before scanning, so a ticket from an earlier response is not kept when the new
        // one has none usable.
        selectedTicket = null;
        if (responseBean == null) {
            couponDescribeView.setText(coupon_can_use.concat("-"));
            couponActionButton.setVisibility(View.GONE);
            return;
        }
        String url = responseBean.getActivityUrl();
        List<ActivityTicketBean> ticketsList = responseBean.getTickets();
        if (ticketsList != null) {
            Log.d("NewUserCenterActivity", "ticketsList size = " + ticketsList.size());
            // The first usable ticket in list order wins; null entries are skipped.
            for (int i = 0; i < ticketsList.size(); i++) {
                ActivityTicketBean ticketBean = ticketsList.get(i);
                if (ticketBean != null && ticketBean.isCanUse()) {
                    selectedTicket = ticketBean;
                    break;
                }
            }
        }
        Log.d("NewUserCenterActivity", "url = " + url);
        if (selectedTicket != null) {
            couponActionButton.setText(R.string.go_to_use);
            couponActionButton.setVisibility(View.VISIBLE);
            // The show statistic is sent each time a usable coupon is displayed, which includes
            // every resume.
            StatisticsManager2.getInstance().newEvent().setDescription("优惠券模块,立即使用的展示次数").setPriKey2(92000)
                    .setIntKey0(20).build()
                    .send(context);
            // Type 1 appends the discount number, type 2 the fixed price, and type 3 the threshold
            // and reduction cut to whole numbers: 100.0 and 20.5 become 满100减20. Other types show
            // the button but leave the description text unchanged.
            switch (selectedTicket.getTicketType()) {
                case 1:
                    int ticketDiscount = selectedTicket.getTicketDiscount();
                    String ticket_discount = coupon_can_use + ticketDiscount + "折优惠券";
                    DebugLog.log("NewUserCenterActivity", "ticketDiscount = " + ticketDiscount);
                    if (couponDescribeView != null) {
                        couponDescribeView.setText(ticket_discount);
                    }
                    break;
                case 2:
                    float fixdPrice = selectedTicket.getFixedPrice();
                    String ticket_fix = coupon_can_use + "￥¥" + fixdPrice + "定额优惠券";
                    DebugLog.log("NewUserCenterActivity", "fixdPrice = " + fixdPrice);
                    if (couponDescribeView != null) {
                        couponDescribeView.setText(ticket_fix);
                    }
                    break;
                case 3:
                    float fullPrice = selectedTicket.getFullPrice();
                    float reducePrice = selectedTicket.getReducePrice();
                    DebugLog.log("NewUserCenterActivity", "fullPrice = " + fullPrice +
                            ", reducePrice = " + reducePrice);
                    int middleI = (int) fullPrice;
                    int reducePriceI = (int) reducePrice;
                    String s = coupon_can_use + "满" + middleI + "减" + reducePriceI + "优惠券";
                    if (couponDescribeView != null) {
                        couponDescribeView.setText(s);
                    }
                    break;
                default:
                    break;
            }
        } else {
            couponDescribeView.setText(coupon_can_use.concat("-"));
            couponActionButton.setVisibility(View.GONE);
        }
    }

    private void loadSlideshow() {
        // The request body is the VersionManager parameter object, sent as plain JSON text rather
        // than encrypted.
        VersionManager.getInstance().init(context);
        JSONObject param = VersionManager.getInstance().buildJsonParams(null);
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.SLIDESHOW_CONFIG_URL, param.toString(), new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String info) {
                Log.d("NewUserCenterActivity", "onSuccess: response=" + info);
                try {
                    // A non-JSON reply throws a JSONException, which is caught; a missing data
                    // object leaves the banners unchanged.
                    JSONObject responseObj = new JSONObject(info);
                    JSONObject dataObj = responseObj.optJSONObject("data");
                    if (dataObj != null) {
                        JSONArray bannerArray = dataObj.optJSONArray("banner");
                        List<SlideshowItem> items = new ArrayList<>();
                        if (bannerArray != null) {
                            for (int i = 0; i < bannerArray.length(); i++) {
                                JSONObject slide = bannerArray.getJSONObject(i);
                                SlideshowItem bean = new SlideshowItem();
                                if (slide != null) {
                                    bean.imageUrl = slide.optString("img");
                                    bean.jumpUrl = slide.optString("url");
                                    // A missing id becomes -1. A missing jump_style becomes 0,
                                    // which sends the click to the web view route.
                                    bean.bannerId = slide.optInt("id", -1);
                                    bean.jumpStyle = slide.optInt("jump_style");
                                    bean.jumpUi = slide.optString("jump_ui");
                                    items.add(bean);
                                }
                            }
                        }
                        // The interval also falls back to 2 seconds when time is absent; time 5
                        // gives a 5000 ms delay when posted.
                        slideshowIntervalSeconds = dataObj.optInt("time", 2);
                        bannerAdapter.setSlides(items);
                        // Auto-advance starts only with two or more banners, so a single banner
                        // stays still. Pending advances are removed first so repeated resumes do
                        // not stack several loops.
                        if (items.size() > 1) {
                            messageHandler.removeMessages(2);
                            messageHandler.sendEmptyMessageDelayed(2, slideshowIntervalSeconds * 1000);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                Log.d("NewUserCenterActivity", "onFailed: info=" + error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Same debounce as onSlideClick, using the shared clickTimestamps array.
        clickTimestamps[0] = clickTimestamps[1];
        clickTimestamps[1] = System.currentTimeMillis();
        if (clickTimestamps[1] - clickTimestamps[0] < 300) return;

        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.rl_notification_center) {
            StatisticsManager2.getInstance().newEvent().setDescription("消息中心入口点击").setPriKey2(92000)
                    .setIntKey0(25).build()
                    .send(context);
            Intent intent = new Intent(context, InformationCenterActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            // The dot is hidden as soon as the notification center opens; the next onCreate
            // recounts unread items.
            if (notificationDot != null) {
                notificationDot.setVisibility(View.GONE);
            }
        } else if (id == R.id.sign_in_for_red_packet) {
            // 统计签到领红包
            StatisticsManager2.getInstance().newEvent().setDescription("签到领红包").setPriKey2(92000)
                    .setIntKey0(23).build()
                    .send(context);
            Intent intent = new Intent(context, PayWebViewActivity.class);
            intent.putExtra("click_url", CommonData.LAZY_SIGN_H5_URL);
            intent.putExtra("from", "sign");
            context.startActivity(intent);
        } else if (id == R.id.user_avatar_iv || id == R.id.user_info_layout) {
            // Logged-in users go to profile editing, and others to login; each path sends its own
            // statistic.
            boolean hasLogin = SpAesUtil.getInstance().getBoolean2(userInfoPrefs, CommonData.USER_STATUS);
            Intent intent = new Intent();
            if (hasLogin) {
                // 个人中心-基本资料点击
                StatisticsManager2.getInstance().newEvent().setPriKey1(105).setPriKey2(1).buildUserAction().send(context);
                intent.setClass(context, UserInfoEditActivity.class);
            } else {
                // 统计登录入口
                StatisticsManager2.getInstance().newEvent().setDescription("登录入口点击").setPriKey2(92000)
                        .setIntKey0(24).build()
                        .send(context);
                intent.setClass(context, LoginActivity.class);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        } else if (id == R.id.vip_action_btn) {
            // refreshVipButton both redraws the button and reports whether it is in the free trial
            // state, which picks the flow below.
            boolean isNeedShowVipButton = refreshVipButton();
            if (isNeedShowVipButton) {
                StatisticsManager2.getInstance().newEvent().setDescription("VIP会员模块,按钮是免费试用状态").setPriKey2(92000)
                        .setIntKey0(15).build()
                        .send(context);
                if (RewardAdManager2.getInstance(context).needsFreeTrial()){
                    // Trial claim through the reward manager, dialog type 1. Its onFailure
                    // callback sends the trial-claimed statistic, marks the trial hidden and
                    // redraws, so the next render no longer offers the free trial.
                    RewardAdManager2.getInstance(context).showFreeTrialDialog(this, 1, new RewardAdManager2.PayCallback() {
                        @Override
                        public void onFailure() {
                            StatisticsManager2.getInstance().newEvent().setDescription("VIP会员模块,试用领取成功").setPriKey2(92000)
                                    .setIntKey0(17).build()
                                    .send(context);
                            ShareUtil.getInstance().setFreeTrialHidden(context, true);
                            showAllVipIcons();
                            refreshVipButton();
                        }
                    });
                    StatisticsManager2.getInstance().newEvent().setDescription("VIP会员模块,试用弹窗展示").setPriKey2(92000)
                            .setIntKey0(16).build()
                            .send(context);
                } else {
                    // When the reward manager does not require its own flow, the local trial
                    // dialog is shown instead.
                    showFreeTrialDialog();
                }
            } else {
                // The statistic distinguishes renew (positive VIP value) from first-time open;
                // both then open the pay page.
                if (VipManager.queryVipValue(context,true) > 0) {
                    StatisticsManager2.getInstance().newEvent().setDescription("VIP会员模块,按钮是续费状态").setPriKey2(92000)
                            .setIntKey0(19).build()
                            .send(context);
                } else {
                    StatisticsManager2.getInstance().newEvent().setDescription("VIP会员模块,按钮是开通状态").setPriKey2(92000)
                            .setIntKey0(18).build()
                            .send(context);
                }
                openVipPage();
            }
        } else if (id == R.id.vip_info_layout) {
            // The path statistic records 2 for users with a stored VIP value and 1 otherwise; the
            // pay state is reset before the pay page opens.
            if (SpAesUtil.getInstance().getUserV001(context) > 0) {
                PayPathManager.getInstance().doStatisticForUseCenterClick(context, 2);
            } else {
                PayPathManager.getInstance().doStatisticForUseCenterClick(context, 1);
            }
            PayUtil.resetPayState();
            openVipPage();
        } else if (id == R.id.coupon_info_layout) {
            Intent intent = new Intent();
            intent.setClass(context, MyTicketActivity.class);
            startActivity(intent);
        } else if (id == R.id.coupon_action_btn) {
            // Without a selected ticket, the coupon button opens the ticket list.
            if (selectedTicket == null) {
                startActivity(new Intent(context, MyTicketActivity.class));
            } else {
                StatisticsManager2.getInstance().newEvent().setDescription("优惠券模块,立即使用的点击次数").setPriKey2(92000)
                        .setIntKey0(21).build()
                        .send(context);
                Intent intent = new Intent();
                intent.putExtra("ticketBean", selectedTicket);
                int ticketType = selectedTicket.getTicketType();
                // Type 4 starts nothing and keeps selectedTicket. Other types open the pay page
                // with the ticket and from set to MyTicketActivity, then clear selectedTicket, so
                // a second tap opens the ticket list.
                switch (ticketType) {
                    case 4:
                        // 此类优惠券点击无效
                        break;
                    default:
                        PayPathManager.getInstance().doStatisticForMyTicket(context, 2);
                        if (GlobalConfigManager.isSpecialAbTestGroup(context)) {
                            intent.setClass(context, NewPayVipActivity.class);
                        } else {
                            intent.setClass(context, NewPayVipActivity.class);
                        }
                        intent.putExtra("from", "MyTicketActivity");
                        startActivity(intent);
                        selectedTicket = null;
                        break;
                }
            }
            // The slide transition is applied in every coupon branch, including type 4 where no
            // activity was started.
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        } else if (id == R.id.new_user_lock_app) {
            // 应用加锁
            StatisticsManager2.getInstance().newEvent().setDescription("应用加锁").setPriKey2(92000)
                    .setIntKey0(1).build()
                    .send(context);
            // The extra lock statistic is sent only when the first installed version is 423 or
            // higher, split by VIP status.
            if (DualaidApkInfoUser.getFirstApkVersion(context) >= 423) {
                if (SpAesUtil.getInstance().isVipUser(context)) {
                    StatisticsManager2.getInstance().newEvent().setPriKey1(119).setPriKey2(2).buildExtra().send(context);
                } else {
                    StatisticsManager2.getInstance().newEvent().setPriKey1(119).setPriKey2(1).build().send(context);
                }
            }
            // Any one of paid, refreshed VIP, subscription VIP or an active free-pay trial opens
            // the lock screen; otherwise the path statistic records 3 and the pay page opens.
            if (PayUtil.isPaid(context) || VipManager.isVipWithRefresh(context) || VipManager.isVipBySubscription(context) || PayUtil.isFreePayAllowed(context)) {
                // The show_lock_app action is restricted to this package, and the targetActivity
                // extra names the screen to show after it.
                Intent mIntent = new Intent("show_lock_app");
                mIntent.setPackage(context.getPackageName());
                Bundle mBundle = new Bundle();
                mBundle.putString("targetActivity", "com.galtenor.kxqp.ui.LockActivity");
                mIntent.putExtras(mBundle);
                startActivity(mIntent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            } else {
                PayPathManager.getInstance().doStatisticForUseCenterClick(context, 3);
                openVipPage();
            }
        } else if (id == R.id.new_user_private_space) {
            StatisticsManager2.getInstance().newEvent().setDescription("私密空间").setPriKey2(92000)
                    .setIntKey0(2).build()
                    .send(context);
            openPrivateSpace();
        } else if (id == R.id.new_user_red_packet_mall) {
            Intent intent = new Intent(context, AliWebViewActivity.class);
            intent.putExtra("click_url", CommonData.LAZY_SIGN_MALL_URL);
            intent.putExtra("from", "mall");
            startActivity(intent);
            StatisticsManager2.getInstance().newEvent().setDescription("红包商城").setPriKey2(92000)
                    .setIntKey0(3).build()
                    .send(context);
        } else if (id == R.id.new_user_update_skin) {
            StatisticsManager2.getInstance().newEvent().setDescription("主题换肤").setPriKey2(92000)
                    .setIntKey0(4).build()
                    .send(context);
            // Records that the style settings have been visited before opening them.
            DisplayUtil.setStyleSettingVisited(context, true);
            Intent intent = new Intent(context, StyleSettingActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        } else if (id == R.id.new_user_question_feedback) {
            StatisticsManager2.getInstance().newEvent().setDescription("问题反馈").setPriKey2(92000)
                    .setIntKey0(13).build()
                    .send(context);
            Intent feedIntent = new Intent("show_feedback");
            feedIntent.setPackage(getPackageName());
            // Both the feedback and about screens are opened by action within this package and
            // started with FLAG_ACTIVITY_NEW_TASK.
            feedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(feedIntent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        } else if (id == R.id.new_user_about_us) {
            StatisticsManager2.getInstance().newEvent().setDescription("关于我们").setPriKey2(92000)
                    .setIntKey0(14).build()
                    .send(context);
            EventLogger.logEvent(context, "460", null, "set_a000", "1", "4", null);
            Intent aboutIntent = new Intent("show_about");
            aboutIntent.setPackage(context.getPackageName());
            aboutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(aboutIntent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
    }

    private void openVipPage() {
        // Both config branches open the same pay activity; only the title extra changes.
        Intent intent = new Intent();
        if (GlobalConfigManager.isSpecialAbTestGroup(context)) {
            intent.setClass(context, NewPayVipActivity.class);
        } else {
            intent.setClass(context, NewPayVipActivity.class);
        }
        // The title is my_vip when a VIP value is stored and open_vip otherwise.
        if (SpAesUtil.getInstance().getUserV001(context) > 0) {
            intent.putExtra("title", context.getString(R.string.my_vip));
        } else {
            intent.putExtra("title", context.getString(R.string.open_vip));
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    private void showFreeTrialDialog() {
        String tip = context.getString(R.string.free_trial_dialog_new);
        // A positive device flag swaps in the alternative trial text.
        if (PayUtil.getDeviceFlag(context) > 0) {
            tip = context.getString(R.string.free_trial_dialog_huawei);
        }
        String confirm = context.getString(R.string.free_trial_dialog_sure_new);
        Dialog dialog = null;
        // The left button is hidden, so the right button is the only action; it closes the dialog,
        // sends a statistic and runs checkFreeTrialAccess.
        dialog = new NoticeDialogUtil.NoticeDialogBuilder()
                .setTitle(context.getString(R.string.down_multi_title))
                .setMessage(tip)
                .setHideLeft(true)
                .setRightText(confirm)
                .setRightBackground(R.drawable.new_pay_order_btn)
                .setRightTextColor(R.color.color_333333)
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onClickRight(final Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        StatisticsManager2.getInstance().newEvent().setPriKey1(132).setIntKey0(15).buildExtra().send(context);
                        // This callback does the same as the one in onClick: it sends the claim
                        // statistic, hides the trial and redraws the badges and button.
                        RewardAdManager2.getInstance(context).checkFreeTrialAccess(NewUserCenterActivity.this, new RewardAdManager2.PayCallback() {
                            @Override
                            public void onFailure() {
                                StatisticsManager2.getInstance().newEvent().setDescription("VIP会员模块,试用领取成功").setPriKey2(92000)
                                        .setIntKey0(17).build()
                                        .send(context);
                                ShareUtil.getInstance().setFreeTrialHidden(context, true);
                                showAllVipIcons();
                                refreshVipButton();
                            }
                        });
                    }
                })
                .show(context);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The trial-dialog show statistic is sent only when the builder returned a dialog.
        if (dialog != null) {
            dialog.show();
            StatisticsManager2.getInstance().newEvent().setDescription("VIP会员模块,试用弹窗展示").setPriKey2(92000)
                    .setIntKey0(16).build()
                    .send(context);
        }
    }

    public void openPrivateSpace() {
        // Any VIP opens the private space through the same show_lock_app action, with PrivActivity
        // as target and from set to 1; without VIP the pay page opens instead.
        if (VipManager.hasAnyVip(context)) {
            Intent mIntent = new Intent("show_lock_app");
            mIntent.setPackage(context.getPackageName());
            Bundle mBundle = new Bundle();
            mBundle.putString("targetActivity", "com.galtenor.kxqp.ui.PrivActivity");
            mIntent.putExtras(mBundle);
            mIntent.putExtra("from", 1);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
        } else {
            openVipPage();
        }
    }

    public void checkForUpdate() {
        // The now_check progress dialog stays up until the worker's finally block dismisses it.
        loadingManager.showProgressDialog("now_check");
        try {
            // The SSL factory is built on the calling thread before the task is queued; an
            // exception here is caught below and no task is submitted.
            SSLSocketFactory sslSocketFactory = VersionManager.getInstance().createSslSocketFactory();
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    HttpsURLConnection httpsURLConnection = null;
                    HttpURLConnection httpURLConnection = null;
                    InputStream is = null;
                    Message msg = new Message();
                    try {
                        String updateUrl = UpdateChecker.getInstance(context).getCheckUrl();
                        // A null URL gives isHttps false, and new URL(null) then throws, which
                        // leads to message 0.
                        boolean isHttps = updateUrl != null && updateUrl.startsWith("https");
                        URL url = new URL(updateUrl);
                        if (isHttps) {
                            httpsURLConnection = (HttpsURLConnection) url.openConnection();
                            httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
                            // Both connection types use 5 second connect and read timeouts and a
                            // plain GET.
                            httpsURLConnection.setConnectTimeout(5000);
                            httpsURLConnection.setReadTimeout(5000);
                            httpsURLConnection.setRequestMethod("GET");
                            httpsURLConnection.connect();
                        } else {
                            httpURLConnection = (HttpURLConnection) url.openConnection();
                            httpURLConnection.setConnectTimeout(5000);
                            httpURLConnection.setReadTimeout(5000);
                            httpURLConnection.setRequestMethod("GET");
                            httpURLConnection.connect();
                        }
                        is = isHttps ? httpsURLConnection.getInputStream() : httpURLConnection.getInputStream();
                        AppUpdateInfo appUpdateInfo = ApkXmlReadUtil.getInstance().parseXml(is);
                        // A null parse result sends no message at all; only the finally block
                        // runs.
                        if (appUpdateInfo != null) {
                            String serverCode = appUpdateInfo.getVersionCode();
                            String verName = appUpdateInfo.getVersionName();
                            String md5 = appUpdateInfo.getMd5();
                            String content = appUpdateInfo.getContent();
                            // MD5, version name and version code are saved through
                            // SharedPrefsHelper under MD5, mVerName and mVerCose.
                            SharedPrefsHelper.getInstance(context).putString3("MD5", md5);
                            Bundle bundle = new Bundle();
                            bundle.putString("serverVersionCode", serverCode);
                            if (!TextUtils.isEmpty(verName)) {
                                bundle.putString("verName", verName);
                            }
                            if (!TextUtils.isEmpty(content)) {
                                bundle.putString("content", content);
                            }
                            String size = appUpdateInfo.getSize();
                            if (size != null && size.length() > 0) {
                                // The size is parsed as an integer and stored as a float. A value
                                // such as 12.5 throws NumberFormatException, which the catch turns
                                // into message 0.
                                bundle.putFloat("size", Integer.parseInt(size));
                            }
                            SharedPrefsHelper.getInstance(context).putString3("mVerName", verName);
                            SharedPrefsHelper.getInstance(context).putString3("mVerCose", serverCode);
                            msg.setData(bundle);
                            msg.what = 1;
                            // Message 1 carries the bundle to the handler, which compares versions
                            // on the main thread.
                            messageHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.what = 0;
                        // Any failure while connecting, reading or parsing posts message 0, which
                        // opens the version error screen.
                        messageHandler.sendMessage(msg);
                    } finally {
                        // The finally block always dismisses the progress dialog and disconnects
                        // whichever connection was opened.
                        loadingManager.dismissProgressDialog();
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                        if (httpsURLConnection != null) {
                            httpsURLConnection.disconnect();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
