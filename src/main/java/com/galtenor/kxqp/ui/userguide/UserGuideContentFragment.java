/*
 * Shows one page of a paged user guide and reacts to taps on it. The three-argument constructor
 * stores the page index, the page count and a GuideItem in the arguments, and onAttach reads them
 * back. onCreateView inflates the layout and binds the views for the page's type. Each onResume
 * fills the views from the GuideItem, sets the arrows, starts the arrow bounce and refreshes the
 * action button text. Types 1 and 3 show a function with a use-now button, and type 2 shows a VIP
 * card with a daily price, a free-trial reward ad and a pay page. Arrow taps and the free-trial
 * result drive the host UserGuideContentActivity's ViewPager.
 */
package com.galtenor.kxqp.ui.userguide;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.cleanmaster.ui.SelectActivity;
import com.galtenor.kxqp.freetrial.FreeTrialCallbacks;
import com.galtenor.kxqp.freetrial.FreeTrialStatus;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.platforms.AddGameActivity;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.ui.LazyLoadFragment;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VipDailyPriceUtils;

/**
 * The inherited hostContext is the context for resources and launches. Several launch helpers cast
 * hostContext or getContext() to Activity, so the fragment must be attached to an Activity when
 * they run.
 */
public class UserGuideContentFragment extends LazyLoadFragment implements View.OnClickListener {

    /**
     * Overwritten in onAttach from the provider. Types 1, 2 and 3 select the start_quickly,
     * vip_rights and user_tips function name arrays in loadFunctionNames.
     */
    private int guideType = 1;
    /**
     * This page's position in the pager. onClick shifts it by one only while switching pages, then
     * restores it.
     */
    private int currentIndex = 0;

    private View rootView;

    //功能图片
    private ImageView functionPicture;
    private TextView functionName;
    private TextView functionDescription;
    private TextView functionUseInstruction;
    private Button functionUseImmediatelyButton;

    private TextView vipUseImmediatelyText;
    //箭头
    private ImageView slideToPreviousView;
    private ImageView slideToNextView;
    //快速入门
    private View quickStartLayout;
    private ImageView antiBlockingIntroView;

    // VIP类型才展示
    private View vipRightsDescView;//VIP权益布局
    private TextView vipPriceSuperscript;//会员折合单价
    private ImageView vipUserAvatar;//用户头像
    //用户信息容器
    private LinearLayout userInfoContainer;
    private TextView userName;//用户名字
    private TextView userCareer;//用户行业
    private TextView vipUserComments;//用户评论

    private LinearLayout vipUseImmediatelyContainer;

    /**
     * Holds the previous and latest click times. A click less than 300 ms after the one before it
     * is dropped, so clicks at 1000 ms and then 1200 ms give 200 and the second is ignored.
     */
    private long[] clickTimestamps = new long[2];

    /**
     * Null for any type other than 1, 2 or 3. Click handling acts only when its length equals
     * pageCount.
     */
    private String[] functionNames; //功能名字列表

    private GuideItem dataProvider;

    private int pageCount;

    /**
     * Holds the running bounce so onPause and the next start can cancel it.
     */
    private ObjectAnimator arrowAnimator;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; all state
     * then comes from the saved arguments.
     */
    public UserGuideContentFragment() {
    }

    /**
     * The index and page count set the arrow state and the pager target. The provider supplies all
     * content and its type. All three go in the arguments, so a fragment that the system restores
     * gets them back.
     */
    public UserGuideContentFragment(int index, GuideItem provider,int count) {
        Bundle args = new Bundle();
        args.putInt("index", index);
        // GuideItem must be Serializable to go into the Bundle; onAttach casts it back.
        args.putSerializable("provider", provider);
        args.putInt("count", count);
        setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Arguments are read on attach, before onCreateView, so guideType is set when the views
        // are bound. An instance made with the no-argument constructor and no arguments throws
        // here.
        this.currentIndex = getArguments().getInt("index");
        this.dataProvider = (GuideItem) getArguments().getSerializable("provider");
        this.pageCount = getArguments().getInt("count");
        // Dereferences the provider straight away. Later methods check dataProvider for null, but
        // this one does not.
        this.guideType = dataProvider.getType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_guide, container, false);
        // Views are bound before the names are loaded. Filling the content waits for onResume.
        onDataChanged();
        loadFunctionNames();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("UserGuideContent", "onActivityCreated: ");
        // fetchVipDailyPrice proceeds only if the superscript is visible now. fillVipInfo sets
        // that visibility later, in onResume, so this call sees the state from the layout.
        if (guideType == 2) {
            fetchVipDailyPrice(hostContext);
        }
    }

    /**
     * Binds the views shared by all types, then those of the page's type. Fields for the other
     * type stay null, so any code that touches them has to run under the same type check.
     */
    public void onDataChanged() {
        functionPicture = rootView.findViewById(R.id.function_picture);
        functionName = rootView.findViewById(R.id.function_name);

        slideToPreviousView = rootView.findViewById(R.id.slide_to_previous);
        slideToPreviousView.setOnClickListener(this);
        slideToNextView = rootView.findViewById(R.id.slide_to_next);
        slideToNextView.setOnClickListener(this);
        functionDescription = rootView.findViewById(R.id.function_description);

        vipRightsDescView = rootView.findViewById(R.id.user_guide_vip_rights_desc);
        quickStartLayout = rootView.findViewById(
                R.id.user_guide_quickly_start_and_user_tips);
        antiBlockingIntroView = rootView.findViewById(R.id.anti_blocking_introduction);
        antiBlockingIntroView.setOnClickListener(this);
        // Types 1 and 3 share the quick-start layout. The anti-blocking view is hidden for them,
        // while for type 2 fillVipInfo decides its visibility.
        if (guideType == 1 ||
                guideType == 3) {
            quickStartLayout.setVisibility(View.VISIBLE);
            antiBlockingIntroView.setVisibility(View.GONE);
            vipRightsDescView.setVisibility(View.GONE);
            functionUseInstruction = rootView.findViewById(R.id.function_use_instruction);
            functionUseImmediatelyButton = rootView.findViewById(R.id.function_use_immediately);
            functionUseImmediatelyButton.setOnClickListener(this);
        } else if (guideType == 2) {
            quickStartLayout.setVisibility(View.GONE);
            vipRightsDescView.setVisibility(View.VISIBLE);
            vipUseImmediatelyContainer = rootView.findViewById(
                    R.id.user_guide_vip_use_immediately_container);
            vipUseImmediatelyContainer.setOnClickListener(this);

            vipUseImmediatelyText = rootView.findViewById(
                    R.id.user_guide_vip_use_immediately);
            vipPriceSuperscript = rootView.findViewById(R.id.user_guide_vip_price_superscript);
            vipUserAvatar = rootView.findViewById(
                    R.id.user_guide_vip_user_avatar);
            userInfoContainer = rootView.findViewById(
                    R.id.user_info_container);
            userName = rootView.findViewById(R.id.user_name);
            userCareer = rootView.findViewById(R.id.user_career);
            vipUserComments = rootView.findViewById(
                    R.id.user_guide_vip_user_comments);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The arrows are set first because startArrowAnimation chooses its target from their
        // visibility. Content is filled before refreshTypeView, so refreshTypeView's button text
        // replaces the provider's.
        updateSlideArrows();
        dispatchVisible();
        startArrowAnimation();
        refreshTypeView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the endless bounce while the page is not in front; onResume starts a new one.
        if (arrowAnimator != null) {
            arrowAnimator.cancel();
        }
    }

    /**
     * Type 1 swaps the use-now text for its logged-in form. Type 2 picks the VIP button text from
     * trial and VIP status, then asks the host to refresh its items.
     */
    private void refreshTypeView() {
        Resources resources = hostContext.getResources();
        if (guideType == 1) {
            CharSequence charSequence = dataProvider.getInstruction().useImmediatelyText;
            String[] array = resources.getStringArray(
                    R.array.start_quickly_use_immediately_array);
            // The check below reads index 3, so an array with fewer than four entries stops here
            // and the text is left unchanged.
            if (array.length < 4) {
                return;
            }
            // True only when a user is logged in and the provider's button text equals the fourth
            // quick-start entry. getInstruction() must be non-null for type 1 here.
            boolean loginUseInstruction = SpAesUtil.getInstance().isUserStatus(hostContext) && charSequence.toString().equals(array[3]);
            if (loginUseInstruction) {//如果是登录了
                String[] loginInstruction = resources.getStringArray(R.array.start_quickly_use_immediately_login_array);
                setUseImmediatelyText(loginInstruction);
            }
        }

        if (guideType == 2) {
            boolean isCanFreeTrial = FreeTrialStatus.getInstance(hostContext).isFreeTrialPossible();
            getResources().getString(R.string.free_trial);
            // Priority: free trial possible gives free_trial. Otherwise a VIP gets vip_pay_again
            // and everyone else gets time_limit_to_pay. For example, no trial and an active VIP
            // gives vip_pay_again.
            String string = isCanFreeTrial ? getResources().getString(R.string.free_trial) : VipManager.isVipWithRefresh(hostContext) ? getResources().getString(R.string.vip_pay_again) : getResources().getString(R.string.time_limit_to_pay);
            vipUseImmediatelyText.setText(string);

            FragmentActivity host = getActivity();
            if (host instanceof UserGuideContentActivity) {
                ((UserGuideContentActivity) host).refreshItems();
            }
        }
    }

    /**
     * Takes effect only under UserGuideContentActivity. It refreshes the host's items, then sets
     * the button to the fourth entry if the array has at least four.
     */
    public void setUseImmediatelyText(String[] instruction) {
        FragmentActivity host = getActivity();
        if (host instanceof UserGuideContentActivity) {
            ((UserGuideContentActivity) host).refreshItems();
            if (instruction.length >= 4) {
                functionUseImmediatelyButton.setText(instruction[3]);
            }
        }
    }

    /**
     * view变为可见状态时需要调用该方法完成信息的设置
     */
    public void dispatchVisible() {
        // An index at or past pageCount, or a missing provider, leaves the views unfilled.
        if (currentIndex >= pageCount) {
            return;
        }
        GuideItem provider = this.dataProvider;
        if (provider == null) {
            return;
        }
        GuideItem.GuideHeader header = provider.getInfo();
        fillFunctionInfo(header);
        // Reads the type again from the provider instead of using the field set in onAttach.
        int guideType = provider.getType();
        Log.d("UserGuideContent", "filledDataToView: type = " + guideType);
        if (guideType == 1 || guideType == 3) {
            GuideItem.InstructionState instruction = provider.getInstruction();
            fillUseInstruction(instruction);
        } else if (guideType == 2) {
            GuideItem.VipCardState vipCard = provider.getState();
            fillVipInfo(vipCard);
        }
    }

    //功能信息
    public void fillFunctionInfo(GuideItem.GuideHeader header) {
        if (header == null) {
            return;
        }
        // Glide shows a placeholder until the image loads.
        loadImage(hostContext,header.imageUrl, functionPicture);
        functionDescription.setText(header.description);
        functionName.setText(header.functionName);
    }

    //使用说明
    public void fillUseInstruction(GuideItem.InstructionState instruction) {
        if (instruction != null) {
            functionUseInstruction.setText(instruction.title);
            // colorRes is a color resource id resolved through the fragment's resources.
            functionUseImmediatelyButton.setBackgroundColor(getResources().getColor(instruction.colorRes));
            functionUseImmediatelyButton.setText(instruction.useImmediatelyText);
        }
    }

    //VIP相关信息
    public void fillVipInfo(GuideItem.VipCardState vipInfo) {
        if (vipInfo == null) {
            return;
        }
        // A positive badge resource wins over the avatar URL. If neither is set, the avatar view
        // is left as it was.
        if (vipInfo.badgeRes > 0) {
            vipUserAvatar.setBackgroundResource(vipInfo.badgeRes);
        } else if (!TextUtils.isEmpty(vipInfo.avatarUrl)) {
            loadImage(hostContext,vipInfo.avatarUrl, vipUserAvatar);
        }
        // This visibility also decides whether fetchVipDailyPrice makes a request.
        if (vipInfo.payRequired) {
            vipPriceSuperscript.setVisibility(View.VISIBLE);
        } else {
            vipPriceSuperscript.setVisibility(View.GONE);
        }
        if (vipInfo.highlighted) {
            antiBlockingIntroView.setVisibility(View.VISIBLE);
        } else {
            antiBlockingIntroView.setVisibility(View.GONE);
        }
        // onResume runs refreshTypeView after this, and it replaces this button text with the
        // trial or pay text.
        vipUseImmediatelyText.setText(vipInfo.buttonText);
        userName.setText(vipInfo.userName);
        userCareer.setText(vipInfo.userCareer);
        vipUserComments.setText(vipInfo.userComment);

    }

    /**
     * Does nothing unless the superscript exists and is visible. The callback writes the returned
     * price, or the default superscript string when the price is null or empty.
     */
    public void fetchVipDailyPrice(final Context context) {
        if (vipPriceSuperscript != null && vipPriceSuperscript.getVisibility() == View.VISIBLE) {
            VipDailyPriceUtils.fetchVipDailyPrice(context, new VipDailyPriceUtils.VipDailyPriceCallback() {
                @Override
                public void onPriceReceived(String dailyPrice) {
                    Log.d("UserGuideContent", "onFetchVipDailyPrice: dailyPrice = " + dailyPrice);
                    if (TextUtils.isEmpty(dailyPrice)) {
                        // 取不到每日价格，更换成之前默认的多少钱每天 小字内容
                        vipPriceSuperscript.setText(context.getString(R.string.vip_rights_description_superscript));
                    } else {
                        // 更换为每日价格内容
                        vipPriceSuperscript.setText(dailyPrice);
                    }
                }
            });
        }
    }

    /**
     * 加载功能名称
     */
    public void loadFunctionNames() {
        // Each type reads its own name array. onClick matches the page's function name against it
        // to choose an action.
        if (guideType == 1) {
            functionNames = getResources().getStringArray(R.array.start_quickly_function_name_array);
        } else if (guideType == 2) {
            functionNames = getResources().getStringArray(R.array.vip_rights_function_name_array);
        } else if (guideType == 3) {
            functionNames = getResources().getStringArray(R.array.user_tips_function_name_array);
        }
    }

    /**
     * 根据当前位置更新左右箭头的可见状态
     */
    public void updateSlideArrows() {
        // The arrows follow the position. With pageCount 3, index 0 shows only next, 1 shows both
        // and 2 shows only previous. With pageCount 1 both are hidden. An index outside
        // 0..maxIndex leaves them unchanged.
        int maxIndex = pageCount - 1;
        if (currentIndex > 0) {
            if (currentIndex < maxIndex) {
                slideToPreviousView.setVisibility(View.VISIBLE);
                slideToNextView.setVisibility(View.VISIBLE);
            } else if (currentIndex == maxIndex) {
                slideToPreviousView.setVisibility(View.VISIBLE);
                slideToNextView.setVisibility(View.GONE);
            }
        } else if (currentIndex == 0) {
            if (currentIndex == maxIndex) {
                slideToPreviousView.setVisibility(View.GONE);
                slideToNextView.setVisibility(View.GONE);
            } else if (currentIndex < maxIndex) {
                slideToPreviousView.setVisibility(View.GONE);
                slideToNextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 开启箭头弹跳动画
     */
    private void startArrowAnimation() {
        // Bounces the next arrow, or the previous arrow when next is GONE, for example on the last
        // page. It moves 0 to 20 to 0 px over 1500 ms after a 700 ms delay.
        if (slideToNextView == null && slideToPreviousView == null) {
            return;
        }
        if (slideToNextView != null && slideToPreviousView != null) {
            // A single-page guide shows neither arrow, so nothing is animated.
            if (slideToNextView.getVisibility() != View.VISIBLE && slideToPreviousView.getVisibility() != View.VISIBLE) {
                return;
            }
        }
        ObjectAnimator objectAnimator;
        // The previous arrow is the default target, and it stays so if the next arrow is null.
        objectAnimator = ObjectAnimator.ofFloat(slideToPreviousView, "translationX", new float[]{0f, 20f, 0f, 0f});
        if (slideToNextView != null && slideToPreviousView != null
                && slideToNextView.getVisibility() == View.GONE) {
            objectAnimator = ObjectAnimator.ofFloat(slideToPreviousView, "translationX", new float[]{0f, 20f, 0f, 0f});
        } else if (slideToNextView != null) {
            objectAnimator = ObjectAnimator.ofFloat(slideToNextView, "translationX", new float[]{0f, 20f, 0f, 0f});
        }
        objectAnimator.setDuration(1500);
        objectAnimator.setInterpolator(new BounceInterpolator());
        // The bounce repeats forever and a new animator is started on every onResume. The earlier
        // one is cancelled here, and onPause cancels the running one.
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setStartDelay(700);
        if (arrowAnimator != null) {
            arrowAnimator.cancel();
        }
        arrowAnimator = objectAnimator;
        objectAnimator.start();
    }

    @Override
    public void onClick(View v) {
        // Shifts the latest time into the previous slot before recording this click, so the gap is
        // always measured against the click before.
        clickTimestamps[0] = clickTimestamps[1];
        clickTimestamps[1] = System.currentTimeMillis();
        if (clickTimestamps[1] - clickTimestamps[0] < 300) {
            return;
        }
        GuideItem dataProvider = this.dataProvider;
        if (dataProvider == null) {
            return;
        }
        int guideType = dataProvider.getType();
        int id = v.getId();
        // For example, from index 2 the pager is sent to item 1 and the index goes back to 2. The
        // arrows are then refreshed from the restored index.
        if (id == R.id.slide_to_previous) {
            Log.d("UserGuideContent", "onClick: slide_to_previous: currentIndex = " + currentIndex);
            currentIndex--;

            // The index is moved only for the page switch and restored afterwards, so this page
            // keeps its own index. The upper bound allows a target equal to pageCount, one past the
            // last page.
            if (currentIndex >= 0 && currentIndex <= pageCount) {
                switchPage(false);
            }
            currentIndex++;
            updateSlideArrows();

        } else if (id == R.id.slide_to_next) {
            Log.d("UserGuideContent", "onClick: slide_to_next: currentIndex = " + currentIndex);
            currentIndex++;

            if (currentIndex >= 0 && currentIndex <= pageCount) {
                switchPage(false);
            }
            currentIndex--;
            updateSlideArrows();

        } else if (id == R.id.function_use_immediately) {
            // Acts only when the name array lines up with the pager pages; otherwise the tap is
            // ignored.
            if (functionNames.length != pageCount) {
                return;
            }
            GuideItem.GuideHeader header = dataProvider.getInfo();
            // Picks the action by matching the page's function name. Positions 0 to 3 of the
            // type-1 array open add-game, the launcher page, the sign web page and login.
            String functionName = header.functionName;
            if (guideType == 1) {
                if (functionNames.length >= 1 && functionName.equals(functionNames[0])) {
                    openAddGameActivity();
                } else if (functionNames.length >= 2 && functionName.equals(functionNames[1])) {
                    openLazySignPage();
                } else if (functionNames.length >= 3 && functionName.equals(functionNames[2])) {// 每日签到
                    openSignWebPage(hostContext);
                } else if (functionNames.length >= 4 && functionName.equals(functionNames[3])) {// 关联账号
                    // A logged-in user gets no action from this button.
                    if (!SpAesUtil.getInstance().isUserStatus(hostContext)) {
                        startLoginActivity(hostContext);
                    }
                }
            } else if (guideType == 3) {
                if (functionNames.length >= 1 && functionName.equals(functionNames[0])) {
                    openSelectActivity();
                }
            }
        } else if (id == R.id.user_guide_vip_use_immediately_container) {
            if (functionNames.length != pageCount) {
                return;
            }
            // When a free trial is possible, the tap reports event code 8 and starts the reward-ad
            // trial. Otherwise it opens the pay page.
            boolean isCanFreeTrial = FreeTrialStatus.getInstance(hostContext).isFreeTrialPossible();
            Log.d("UserGuideContent", "onClick: isCanFreeTrial = " + isCanFreeTrial);
            if (isCanFreeTrial) {
                StatisticsManager2.getInstance().builder()
                        .setEventName("双开秘籍")
                        .setEventId(113000)
                        .setCode(8)
                        .build().report(hostContext);
                startFreeTrial();
            } else {
                openVipPayPage();
            }
        } else if (id == R.id.anti_blocking_introduction) {
            openStrategyPage();
        }
    }

    /**
     * Loads the URL as a bitmap with the default icon as placeholder.
     */
    private void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context)
                .asBitmap()
                .load(url)
                .placeholder(R.drawable.default_icon)
                .into(imageView);
    }

    private void startLoginActivity(Context context) {
        // The context must be an Activity for the slide transition cast below.
        context.startActivity(new Intent(context, LoginActivity.class));
        final int enterAnim = R.anim.slide_left_in;
        final int exitAnim = R.anim.slide_left_out;
        ((Activity) context).overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Shows a reward ad and reacts to its status. Status 3 shows a network error toast. Any other
     * status asks PayUtil whether free pay now applies: if yes, it reports code 9, shows the
     * reward toast and rebuilds the pages, and if no, it shows a second toast. The context is
     * captured when the ad is requested.
     */
    private void startFreeTrial() {
        final Context context = getContext();
        FreeTrialCallbacks.StatusCallback listener = new FreeTrialCallbacks.StatusCallback() {
            @Override
            public void onStatusChanged(int newStatus) {
                Log.d("UserGuideContent", "status = " + newStatus);
                if (newStatus == 3) {
                    ToastUtil.showToast(context, R.string.network_error);
                } else {
                    boolean freePay = PayUtil.checkFreePay(context, true);
                    Log.d("UserGuideContent", "freePay = " + freePay);
                    if (freePay) {
                        StatisticsManager2.getInstance().builder()
                                .setEventName("双开秘籍")
                                .setEventId(113000)
                                .setCode(9)
                                .build().report(hostContext);
                        ToastUtil.showToast(context, R.string.free_trial_reward_toast);
                        switchPage(true);
                    } else {
                        ToastUtil.showToast(context, R.string.free_trial_toast_2);
                    }

                }
            }
        };
        RewardAdManager2.getInstance().showAd(context, listener);
    }

    /**
     * Works only under UserGuideContentActivity. For a free trial, prepareData rebuilds the data
     * before the adapter is notified. The pager then scrolls smoothly to currentIndex, which for a
     * free trial is this page's own index, so it stays in place.
     */
    private void switchPage(boolean isFreeTrial) {
        FragmentActivity host = getActivity();
        if (host instanceof UserGuideContentActivity) {
            UserGuideContentActivity contentActivity = (UserGuideContentActivity) host;
            if (isFreeTrial) {
                contentActivity.prepareData();
            }
            final ViewPager viewPager = contentActivity.getViewPager();
            if (viewPager.getAdapter() != null) {
                viewPager.getAdapter().notifyDataSetChanged();
            }
            viewPager.setCurrentItem(currentIndex, true);
        }
    }

    private void openVipPayPage() {
        // The A/B group decides whether the pay activity is addressed by class name string or by
        // class literal.
        final boolean splitTestCondition3 = GlobalConfigManager.isSpecialAbTestGroup(hostContext);
        Intent intent = new Intent();
        if (splitTestCondition3) {
            intent.setComponent(new ComponentName(hostContext, "com.galtenor.kxqp.pay.ali.NewPayVipActivity"));
        } else {
            intent.setClass(hostContext, NewPayVipActivity.class);
        }
        // NEW_TASK is set on this launch. The exit animation below slides this screen out with no
        // enter animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        ((Activity) hostContext).overridePendingTransition(0, R.anim.slide_right_out);
    }

    private void openSignWebPage(final Context context) {
        Intent intent = new Intent(context, AliWebViewActivity.class);
        // The web page gets its URL and a "from" marker as extras. openStrategyPage passes only
        // the URL.
        intent.putExtra("click_url", CommonData.LAZY_SIGN_H5_URL);
        intent.putExtra("from", "sign");
        context.startActivity(intent);
        applyPageTransition();
    }

    private void openStrategyPage() {
        Intent intent = new Intent(hostContext, AliWebViewActivity.class);
        intent.putExtra("click_url", CommonData.STRATEGY_URL);
        hostContext.startActivity(intent);
        applyPageTransition();
    }

    private void openLazySignPage() {
        // Starts a screen through the launcher helper, then applies the shared slide transition.
        com.galtenor.kxqp.ui.launcher.ActivityLauncher.launch(hostContext);
        applyPageTransition();
    }

    private void openSelectActivity() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(hostContext, SelectActivity.class));
        // A failed launch is logged, and the transition is skipped because it follows
        // startActivity inside the try.
        try {
            startActivity(intent);
            applyPageTransition();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openAddGameActivity() {
        Intent intent = new Intent(hostContext, AddGameActivity.class);
        startActivity(intent);
        applyPageTransition();
    }

    /**
     * 跳转到下一页面的动画
     */
    private void applyPageTransition() {
        // getContext() is cast to Activity. It is called right after a launch, while the fragment
        // is still attached.
        final int enterAnim = R.anim.slide_left_in;
        final int exitAnim = R.anim.slide_left_out;
        ((Activity) getContext()).overridePendingTransition(enterAnim, exitAnim);
    }
}
