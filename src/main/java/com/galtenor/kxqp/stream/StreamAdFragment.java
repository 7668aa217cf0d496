/*
 * Shows a tabbed feed of channel pages inside the main screen. A ViewPager and JrttTabView are
 * bound to a channel list that ChannelManager syncs. When the sync completes, refreshFragmentList
 * turns each ChannelItem into a StreamChannelBean holding a StreamChannelFragment or a
 * JrttChannelFragment, and the adapter and tabs are rebuilt on the UI thread. A callback on
 * MainFragment's scroll view resizes the title bar and swaps its icon pairs. Every click goes
 * through one onClick keyed by Integer view tags, which the scroll callback rewrites. The static
 * fields channels, channelListChanged and pendingPageIndex carry a channel list, a rebuild request
 * or a page jump that the next onResume applies.
 */
package com.galtenor.kxqp.stream;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.stream.bean.StreamChannelBean;
import com.galtenor.kxqp.stream.channel.ChannelItem;
import com.galtenor.kxqp.stream.channel.ChannelManager;
import com.galtenor.kxqp.stream.util.StreamFactory;
import com.galtenor.kxqp.stream.view.JrttTabView;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.ui.LazyLoadFragment;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.view.CustomNullViewPager;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.ScaleSwapUtil;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.galtenor.kxqp.widget.AnimationEndListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener: each clickable view carries an Integer tag from 1 to 10 that
 * onClick switches on, so a new button needs both a tag and a matching case.
 */
public class StreamAdFragment extends LazyLoadFragment implements View.OnClickListener {
    private CustomNullViewPager viewPager;
    private JrttTabView tabView;
    /**
     * Ordered pages backing the adapter. refreshFragmentList clears and refills this same list in
     * place, so an adapter built over it only needs notifyDataSetChanged after a rebuild.
     */
    private List<StreamChannelBean> channelBeans = new ArrayList<>();
    private StreamPagerAdapter pagerAdapter;
    private Context context;
    /**
     * Page index read in onResume, to tell whether a pending page jump is needed.
     */
    private int currentPosition = 0;
    /**
     * Main-thread handler used only to post the delayed stop of the refresh spinner; handleMessage
     * handles no messages.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

        }
    };
    private ImageView refreshIcon;
    private ImageView restTopIcon;
    private ImageView closeStreamIcon;
    /**
     * Channel list shared by all instances. The sync callback replaces it, and refreshFragmentList
     * reads it and requires it to be non-null.
     */
    public static List<ChannelItem> channels;
    private FrameLayout addLayout;
    private FrameLayout backLayout;
    private RelativeLayout searchTitleLayout;
    private LinearLayout inputLayout;
    private ImageView homeIcon;
    private View titleBar;
    private TextView titleText;
    private ImageView backIcon;
    /**
     * Which icon pair the title bar shows. "delete_refresh" means close and refresh with tags 4
     * and 5; "home_top" means scroll-to-top and reset with tags 2 and 3. The scroll callback
     * compares against it so each swap animates only once.
     */
    private String titleMode = "delete_refresh";
    private View titleBarBg;
    /**
     * Last screen Y of the title background; when a scroll event finds the same Y, the callback
     * returns without touching the layout.
     */
    private int lastTitleY;
    private Dialog closeDialog;
    private String userStatus;
    private LinearLayout indicatorLayout;
    private View shadowView;
    /**
     * Reentrancy guard for the scroll callback. Every exit after it is set clears it again, so
     * later scroll events are still handled.
     */
    private boolean isScrollHandling = false;
    /**
     * Times of the last two taps on the title, oldest first, used to detect a double tap.
     */
    long[] clickTimes = new long[2];
    /**
     * Screen Y that the title tracking measures against. It is also passed to every
     * JrttChannelFragment through setTitleBarY.
     */
    private int scrollOffset = 0;
    /**
     * The current refresh spinner. It is replaced on each start, and its isRunning state makes
     * repeated refresh taps do nothing while a refresh is spinning.
     */
    private ObjectAnimator rotateAnimator;
    /**
     * Created lazily on the first button refresh and then reused for every later one.
     */
    private AnimationEndListener refreshCallback;
    private ImageView refreshImage;
    private FrameLayout resetTopLayout;
    private View rootView;
    private View statusBarView;
    private Context appContext;
    private boolean hasLoadedView;
    private ImageView refreshRightTopIcon;
    private ImageView closeLeftIcon;
    private ImageView resetTopIcon;
    /**
     * Time of the last accepted click, used by the 500 ms debounce in onClick.
     */
    private long lastClickTime;
    /**
     * Set when onDataChanged arrives before the search box exists, so initView opens the keyboard
     * once the view is built.
     */
    private boolean needShowSoftInput;
    private EditText searchInput;

    /**
     * Stores a changed offset and forwards it to every page that is a JrttChannelFragment. An
     * unchanged value does no work, so the frequent calls during scrolling stay cheap.
     */
    public void setScrollOffset(int offset) {
        if (scrollOffset != offset) {
            scrollOffset = offset;
            if (channelBeans != null) {
                for (StreamChannelBean bean : channelBeans) {
                    JrttChannelFragment jrttChannelFragment = bean.getJrttChannelFragment();
                    if (jrttChannelFragment != null) {
                        jrttChannelFragment.setTitleBarY(offset);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both contexts are the hosting activity, and both are null if it is absent.
        // onSwipeStateChanged returns early when appContext is null.
        context = getActivity();
        appContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent. If inflating or initView throws, the exception is printed and
        // the base class's view is returned instead.
        try {
            rootView = inflater.inflate(R.layout.jrtt_content_layout_for_stream, null);
            initView();
            return rootView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        DebugLog.log("StreamAdFragment", "onResume: ");
        super.onResume();
        // Restyles the title view, looked up by name in the activity content, on every resume.
        VmCapFlagBase.applyStyle(VmCapFlagBase.findViewByName("jrttStreamTitle", getActivity().findViewById(android.R.id.content)),
                FlavorUtil.getFlavorValue(context, "stream_ad_title"), "top");
        // Rebuilds the pages only when channelListChanged is set and a non-empty channel list is
        // loaded. An existing adapter is reused because it wraps the same channelBeans list. The
        // tabs are then rebound and the flag is cleared, so the rebuild runs once per request.
        if (channelListChanged && viewPager != null && channels != null && channels.size() > 0) {
            Log.v("StreamAdFragment", "isUserChannelListChanged>>>>" + channelListChanged);
            refreshFragmentList();
            if (pagerAdapter == null) {
                pagerAdapter = new StreamPagerAdapter(getChildFragmentManager(), channelBeans);
                viewPager.setAdapter(pagerAdapter);
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
            tabView.bindViewPager(viewPager, channels, 1);
            tabView.setCallBack(new JrttTabView.TabClickListener() {
                @Override
                public void onTabClick() {
                    // A tab click scrolls the main scroll view to its bottom, so the feed comes
                    // into view.
                    scrollToBottom();
                }
            });
            channelListChanged = false;
        }
        // Applies a requested page jump once and resets the request to -1. For example,
        // pendingPageIndex 2 while on page 0 moves to page 2, and the next resume leaves the page
        // alone.
        if (viewPager != null) {
            currentPosition = viewPager.getCurrentItem();
            if (currentPosition != pendingPageIndex && pendingPageIndex != -1) {
                viewPager.setCurrentItem(pendingPageIndex);
            }
            pendingPageIndex = -1;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSwipeStateChanged() {
        DebugLog.log("StreamAdFragment", "changeStyle: " + statusBarView + ", " + appContext + ", " + rootView + ", " + titleBarBg);
        // Reapplies the flavor styles after a swipe state change. The status bar and background
        // views are looked up lazily, because this can run before the fields were filled; without
        // a context, nothing is done.
        if (appContext == null) {
            return;
        }
        if (statusBarView == null && rootView != null) {
            statusBarView = rootView.findViewById(R.id.custom_status_bar_stream);
        }
        if (titleBarBg == null && rootView != null) {
            titleBarBg = rootView.findViewById(R.id.ll_title_bar_bg);
        }
        VmCapFlagBase.applyStyle(titleBarBg, FlavorUtil.getFlavorDrawable(appContext, "bg_status"), "ll_title_bar_bg");
        if (statusBarView != null) {
            com.galtenor.kxqp.util.style.StatusBarStyleUtil.applyStatusBarStyle(statusBarView, FlavorUtil.getFlavorValue(appContext, "add_title_bg"), "status_bar");
        }
        VmCapFlagBase.applyStyle(searchTitleLayout, FlavorUtil.getFlavorValue(appContext, "add_title_bg"), "rl_search_title");
        VmCapFlagBase.applyStyle(inputLayout, FlavorUtil.getFlavorDrawable(appContext, "edit_search_bg"), "ll_input");
    }

    @Override
    public void onDestroyView() {
        // Pushes the current offset to each JrttChannelFragment as the view goes away, and clears
        // hasLoadedView.
        super.onDestroyView();
        if (channelBeans != null) {
            for (StreamChannelBean bean : channelBeans) {
                JrttChannelFragment jrttChannelFragment = bean.getJrttChannelFragment();
                if (jrttChannelFragment != null) {
                    jrttChannelFragment.setTitleBarY(scrollOffset);
                }
            }
        }
        hasLoadedView = false;
    }

    /**
     * Focuses the search box and opens the soft keyboard. The work is posted so it runs on the UI
     * thread after the current pass. If the view is not built yet, needShowSoftInput defers the
     * request to initView, which calls back here.
     */
    public void onDataChanged() {
        if (searchInput != null) {
            searchInput.post(new Runnable() {
                @Override
                public void run() {
                    searchInput.requestFocus();
                    InputMethodManager imm =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchInput, 0);
                }
            });
            needShowSoftInput = false;
        } else {
            needShowSoftInput = true;
        }
    }

    /**
     * Looks up the views and wires clicks by tag. It hides the search title, the main title and
     * the refresh block, attaches the pager listener and the main scroll callback, and starts the
     * channel sync last. rootView must already be inflated. The titleBar, titleBarBg and icon
     * fields set here are the ones the scroll callback resizes and swaps.
     */
    private void initView() {
        searchTitleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_search_title);
        RelativeLayout mainStreamTitleLayout = (RelativeLayout) rootView.findViewById(R.id.main_stream_title);
        FrameLayout refreshStreamLayout = (FrameLayout) rootView.findViewById(R.id.refresh_stream_ad);
        ImageView refreshBgImage = (ImageView) rootView.findViewById(R.id.iv_main_refresh_bg_stream);
        refreshBgImage.setBackgroundResource(FlavorUtil.getFlavorResId(context, "main_refresh_bg"));
        refreshImage = (ImageView) rootView.findViewById(R.id.iv_main_refresh_stream);
        TextView searchText = (TextView) rootView.findViewById(R.id.tv_search);
        ImageView restTopSearch = (ImageView) rootView.findViewById(R.id.rest_top_search);
        ImageView clear = (ImageView) rootView.findViewById(R.id.iv_clear);
        clear.setOnClickListener(this);
        // Tag 8 clears the search text.
        clear.setTag(8);
        inputLayout = (LinearLayout) rootView.findViewById(R.id.ll_input);
        closeLeftIcon = (ImageView) rootView.findViewById(R.id.iv_close_stream_left);
        homeIcon = (ImageView) rootView.findViewById(R.id.iv_home_stream);
        View closeStreamLayout = rootView.findViewById(R.id.fl_close_stream);
        // Tag 9, and tag 10 below, pick their action from whichever icon updateIconVisibility left
        // visible.
        closeStreamLayout.setTag(9);
        closeStreamLayout.setOnClickListener(this);
        refreshRightTopIcon = (ImageView) rootView.findViewById(R.id.iv_refresh_right_top);
        resetTopIcon = (ImageView) rootView.findViewById(R.id.iv_reset_top);
        View refreshLayout = rootView.findViewById(R.id.fl_refresh);
        refreshLayout.setTag(10);
        refreshLayout.setOnClickListener(this);
        searchInput = (EditText) rootView.findViewById(R.id.et_input);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setLines(1);
        DebugLog.log("StreamAdFragment", "initView: mNeedShowSoftInput=" + needShowSoftInput);
        // Consumes a keyboard request that arrived before this view existed.
        if (needShowSoftInput) {
            onDataChanged();
        }
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                DebugLog.log("StreamAdFragment", "onEditorAction: actionId:" + actionId);
                if (event != null) {
                    DebugLog.log("StreamAdFragment", "onEditorAction: action:" + event.getAction());
                }
                // Accepts the search, send and done IME actions, and a hardware Enter key-down.
                // The Enter key-up does not match, so one press opens one page.
                if ((actionId == EditorInfo.IME_ACTION_SEND)
                        || (actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    try {
                        // The query is URL-encoded as UTF-8, appended to the fixed search URL and
                        // opened in AliWebViewActivity; click tag 6 does the same.
                        String url = CommonData.BAIDU_SEARCH_URL
                                + URLEncoder.encode(searchInput.getText().toString(), "utf-8");
                        Intent intent = new Intent(context, AliWebViewActivity.class);
                        intent.putExtra("isRedPocketPage", true);
                        intent.putExtra("click_url", url);
                        DebugLog.log("StreamAdFragment", "onClick: url:" + url);
                        startActivity(intent);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the IME free to run its default handling as well.
                return false;
            }
        });
        searchTitleLayout.setVisibility(View.GONE);
        mainStreamTitleLayout.setVisibility(View.GONE);
        refreshStreamLayout.setVisibility(View.GONE);
        tabView = (JrttTabView) rootView.findViewById(R.id.jrttTabView);
        addLayout = (FrameLayout) rootView.findViewById(R.id.rl_add);
        viewPager = (CustomNullViewPager) rootView.findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While swiping, hides the refresh button on pages backed by a
                // StreamChannelFragment and shows it on the others. The bounds check skips
                // positions past the end of the bean list.
                if (channelBeans != null && position < channelBeans.size()) {
                    Fragment fragment = channelBeans.get(position).getFragment();
                    if (fragment != null && fragment instanceof StreamChannelFragment) {
                        refreshLayout.setVisibility(View.INVISIBLE);
                    } else {
                        refreshLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        backLayout = (FrameLayout) rootView.findViewById(R.id.rl_back);
        resetTopLayout = (FrameLayout) rootView.findViewById(R.id.rl_reset_top);
        // Tags 5 and 4 match the initial "delete_refresh" mode; the scroll callback rewrites them
        // to 3 and 2 when the mode flips.
        resetTopLayout.setOnClickListener(this);
        resetTopLayout.setTag(5);
        if (backLayout != null) {
            backLayout.setOnClickListener(this);
            backLayout.setTag(4);
        }
        closeStreamIcon = (ImageView) rootView.findViewById(R.id.iv_close_stream);
        shadowView = rootView.findViewById(R.id.shadow_view);
        VmCapFlagBase.applyStyle(shadowView, FlavorUtil.getFlavorValue(appContext, "priv_main_color_bg"), "shadow_view");
        indicatorLayout = (LinearLayout) rootView.findViewById(R.id.ll_indicator);
        indicatorLayout.setVisibility(View.GONE);
        backIcon = (ImageView) rootView.findViewById(R.id.iv_back);
        restTopIcon = (ImageView) rootView.findViewById(R.id.rest_top);
        refreshIcon = (ImageView) rootView.findViewById(R.id.iv_refresh);
        titleText = (TextView) rootView.findViewById(R.id.tv_stream_title);
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //双击回到顶部
                System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
                clickTimes[clickTimes.length - 1] = System.currentTimeMillis();
                // The shift keeps only the last two tap times. Taps at 1000 ms and 1400 ms give a
                // gap of 400 < 600, so the second tap scrolls to the top.
                if (System.currentTimeMillis() - clickTimes[0] < 600) {
                    scrollToTop();
                }
            }
        });
        // Fills titleBarBg here because the scroll callback reads it; onSwipeStateChanged may also
        // fill it lazily.
        titleBarBg = rootView.findViewById(R.id.ll_title_bar_bg);
        VmCapFlagBase.applyStyle(titleBarBg, FlavorUtil.getFlavorDrawable(appContext, "bg_status"), "ll_title_bar_bg");
        titleBar = rootView.findViewById(R.id.ll_title_bar);

        // The title morphing needs a MainActivity host with a MainFragment, whose scroll view
        // drives the callback below.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            Fragment fragment = ((MainActivity) getActivity()).getMainFragment();
            DebugLog.log("StreamAdFragment", "mainFragment = " + fragment);
            if (fragment != null && fragment instanceof MainFragment) {
                final MainFragment mainFragment = (MainFragment) fragment;
                int title_height = 0;
                if (R.dimen.add_title_height > 0) {
                    title_height += (int) appContext.getResources().getDimension(R.dimen.add_title_height);
                }
                // The add_title_height dimension in pixels, fixed once here, is the scroll
                // distance over which the title morphs.
                int titleHeight = title_height;
                // Resizes the title bar and swaps its icons as the main scroll view moves
                mainFragment.setScrollListener(new MainFragment.ScrollCallback() {
                    @Override
                    public void onScrollChanged(ScrollView scrollView, int l, int t, int oldl, int oldt) {
                        // Ignores nested calls while a change is being applied, and ignores
                        // scrolling while this page is not visible to the user.
                        if (isScrollHandling) {
                            return;
                        }
                        isScrollHandling = true;
                        boolean visibleHint = getUserVisibleHint();
                        if (!visibleHint) {
                            isScrollHandling = false;
                            return;
                        }
                        int[] location = new int[2];
                        // The morph is driven by how far the background's current screen Y lies
                        // from scrollOffset.
                        titleBarBg.getLocationOnScreen(location);
                        if (lastTitleY == location[1]) {
                            isScrollHandling = false;
                            return;
                        }
                        lastTitleY = location[1];
                        // Past the full title distance the bar is collapsed: a 42 dp bar, a
                        // zero-height background and small app-colored text.
                        if (location[1] > scrollOffset + titleHeight) {
                            titleBar.setLayoutParams(new FrameLayout.LayoutParams(-1, DensityUtil.dpToPx(context, 42)));
                            titleBarBg.setLayoutParams(new FrameLayout.LayoutParams(-1, 0));
                            int resourceId = R.color.app_text_color;
                            titleText.setTextColor(context.getResources().getColor(resourceId));
                            titleText.setTextSize(14);
                        } else {
                            // alpha is the share of titleHeight already scrolled, clamped to 0..1.
                            // With titleHeight 100 px, scrollOffset 0 and Y 30, alpha is 0.7. That
                            // is above 0.5, so the title switches to large 20 sp text on a 56 dp
                            // background.
                            float alpha = (1.0f - (float) ((location[1] - scrollOffset) * 1.0 / titleHeight));
                            alpha = (alpha < 0) ? 0f : alpha;
                            alpha = (alpha > 1.0f) ? 1.0f : alpha;
                            int resourceId = R.color.app_text_color;
                            if (alpha <= 0.5) {
                                titleText.setTextColor(context.getResources().getColor(resourceId));
                                titleText.setTextSize(14);
                            }
                            if (alpha > 0.5) {
                                resourceId = R.color.stream_layout_bg;
                                titleText.setTextSize(20);
                                titleText.setTextColor(context.getResources().getColor(resourceId));
                                titleBarBg.setLayoutParams(new FrameLayout.LayoutParams(-1, DensityUtil.dpToPx(context, 56)));
                            }
                            // More than 5 px below the offset, the bar grows from 42 dp by 14 dp
                            // for every 42 dp scrolled, capped at 56 dp. At density 3 with
                            // titleHeight 100 and Y 30, that is 126 + 70/126*42 = 149 px, and the
                            // background becomes 70 px, capped at titleHeight.
                            if (location[1] > (scrollOffset + 5)) {
                                int height = (int) (DensityUtil.dpToPx(appContext, 42) + (scrollOffset + titleHeight - location[1]) * 1.0 / DensityUtil.dpToPx(appContext, 42) * DensityUtil.dpToPx(appContext, 14));
                                if (height > DensityUtil.dpToPx(appContext, 56)) {
                                    height = DensityUtil.dpToPx(appContext, 56);
                                }
                                // Layout params are replaced only when the height really changed,
                                // so scroll events that change nothing do not trigger a relayout.
                                if (titleBar.getLayoutParams().height != height) {
                                    titleBar.setLayoutParams(new FrameLayout.LayoutParams(-1, height));
                                }
                                height = scrollOffset + titleHeight - location[1];
                                if (height != titleBarBg.getLayoutParams().height) {
                                    height = (height > titleHeight) ? titleHeight : height;
                                    titleBarBg.setLayoutParams(new FrameLayout.LayoutParams(-1, height));
                                }
                            } else {
                                // Within 5 px of the offset, both views snap to the full 56 dp.
                                titleBar.setLayoutParams(new FrameLayout.LayoutParams(-1, DensityUtil.dpToPx(context, 56)));
                                titleBarBg.setLayoutParams(new FrameLayout.LayoutParams(-1, DensityUtil.dpToPx(context, 56)));
                            }
                        }

                        // The icon mode flips at half the title distance: below it the close and
                        // refresh icons show, above it scroll-to-top and reset. A mode that
                        // already matches returns early, so each swap animates only once.
                        final int halfTitleHeight = titleHeight / 2;
                        if (location[1] > scrollOffset + halfTitleHeight) {
                            if (TextUtils.equals(titleMode, "delete_refresh")) {
                                isScrollHandling = false;
                                return;
                            }
                            titleMode = "delete_refresh";
                            ScaleSwapUtil.animateScaleSwap(backIcon, closeStreamIcon, backLayout);
                            ScaleSwapUtil.animateScaleSwap(restTopIcon, refreshIcon, resetTopLayout);
                            // Tags follow the visible icons, so onClick runs close (4) and refresh
                            // (5) in this mode, and scroll to top (2) and reset (3) in the other.
                            resetTopLayout.setTag(5);
                            backLayout.setTag(4);
                        } else {
                            if (TextUtils.equals(titleMode, "home_top")) {
                                isScrollHandling = false;
                                return;
                            }
                            titleMode = "home_top";
                            ScaleSwapUtil.animateScaleSwap(closeStreamIcon, backIcon, backLayout);
                            ScaleSwapUtil.animateScaleSwap(refreshIcon, restTopIcon, resetTopLayout);
                            resetTopLayout.setTag(3);
                            backLayout.setTag(2);
                        }
                        isScrollHandling = false;
                    }
                });
            }
        }
        // Starts the channel sync last, once viewPager and tabView exist, because the completion
        // callback binds both.
        registerChannelListener();
    }

    /**
     * Runs when ChannelManager finishes a sync and posts its work to the activity's UI thread. The
     * activity is checked again inside the Runnable because it may finish between posting and
     * running.
     */
    ChannelManager.ChannelCallback manageCompleteListener = new ChannelManager.ChannelCallback() {
        @Override
        public void onComplete() {
            DebugLog.log("StreamAdFragment", "onManageChannelCompleteListener: " + (getActivity() != null ? getActivity().isFinishing() : null));
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DebugLog.log("StreamAdFragment", "run: " + (getActivity() != null ? getActivity().isFinishing() : null));
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    if (channels != null && channels.size() > 0) {
                        channels.clear();
                    }
                    // The old list is emptied first, then replaced by the freshly loaded user
                    // channels.
                    channels = ChannelManager.getInstance().initDao(appContext).getUserChannels();
                    if (channels != null && channels.size() > 0 && viewPager != null) {
                        refreshFragmentList();
                        if (channelBeans != null && channelBeans.size() > 0) {
                            Log.v("StreamAdFragment", "mFragmentList.size()>>" + channelBeans.size() + ", " + isAdded());
                            // The adapter needs the child fragment manager, which requires this
                            // fragment to be attached, so binding is skipped while it is not
                            // added.
                            if (isAdded()) {
                                pagerAdapter = new StreamPagerAdapter(getChildFragmentManager(), channelBeans);
                                viewPager.setAdapter(pagerAdapter);
                                tabView.bindViewPager(viewPager, channels, 1);
                                tabView.setCallBack(new JrttTabView.TabClickListener() {
                                    @Override
                                    public void onTabClick() {
                                        scrollToBottom();
                                    }
                                });

                                // Only the first page gets setStartTime here, as it is the page
                                // shown right after binding.
                                Fragment firstFragment = pagerAdapter.getItem(0);
                                if (firstFragment instanceof JrttChannelFragment) {
                                    ((JrttChannelFragment) firstFragment).setStartTime();
                                }

                                // The add button, tag 1, becomes clickable only after the channels
                                // are bound, because its action reads the pager's current item.
                                if (addLayout != null) {
                                    addLayout.setOnClickListener(StreamAdFragment.this);
                                    addLayout.setTag(1);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Asks ChannelManager to sync the channels and report to manageCompleteListener when done.
     */
    private void registerChannelListener() {
        ChannelManager.getInstance().initDao(appContext).syncChannels(appContext, manageCompleteListener);
    }

    /**
     * Rebuilds channelBeans from the static channels list, which must be non-null. Platform 4
     * items become StreamChannelFragment pages, but only when StreamFactory returns an ad for
     * platform 4; otherwise they are skipped. All other items become JrttChannelFragment pages
     * seeded with the current scrollOffset. Afterwards MainFragment is told whether any
     * StreamChannelFragment page exists.
     */
    private void refreshFragmentList() {
        if (channelBeans != null) {
            channelBeans.clear();
            for (int i = 0; i < channels.size(); i++) {
                ChannelItem item = channels.get(i);
                StreamChannelBean bean = new StreamChannelBean();
                if (item.getPlat() == 4) {
                    if (StreamFactory.getStreamAd(context, 4) == null) {
                        continue;
                    }
                    StreamChannelFragment fragment = StreamChannelFragment.newInstance(item.getId(), item.getPlat());
                    bean.setFragment(fragment);
                    bean.setTitle(item.getName());
                } else {
                    // The index passed is the position in channels, not in channelBeans. The two
                    // differ once a platform 4 item is skipped: skipping item 0 makes item 1 the
                    // first page, with index 1.
                    JrttChannelFragment fragment = JrttChannelFragment.newInstance(i, item.getLink(), item.getId(), 1, item.getPlat());
                    bean.setFragment(fragment);
                    bean.setTitle(item.getName());
                    fragment.setTitleBarY(scrollOffset);
                }
                channelBeans.add(bean);
            }
        }
        // A result of -1 means there is no StreamChannelFragment page, which leads to
        // checkKsIconStatus(false).
        int dispatchFlag = dispatchVisible();

        if (getActivity() != null && getActivity() instanceof MainActivity) {
            Fragment fragment = ((MainActivity) getActivity()).getMainFragment();
            DebugLog.log("StreamAdFragment", "mainFragment = " + fragment + ",ksFragmentPosition=" + dispatchFlag);
            if (fragment != null && fragment instanceof MainFragment) {
                final MainFragment mainFragment = (MainFragment) fragment;
                if (dispatchFlag == -1) {
                    mainFragment.checkKsIconStatus(false);
                } else {
                    mainFragment.checkKsIconStatus(true);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Drops clicks within 500 ms of the last accepted one. Because of the absolute value, a
        // click is also dropped if the clock moved back by less than 500 ms.
        if (Math.abs(System.currentTimeMillis() - lastClickTime) < 500) { // 防重
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // Every clickable view must carry a tag whose text parses as an integer; that number
        // selects the action below.
        int tag = Integer.parseInt(v.getTag().toString());
        switch (tag) {
            // Tag 1 opens channel management, passing the current page and resource 1.
            case 1:
                int currentItem = viewPager.getCurrentItem();
                Intent intent = new Intent(appContext, JrttChannelActivity.class);
                intent.putExtra("currentItem", currentItem);
                intent.putExtra("resource", 1);
                startActivity(intent);
                break;
            case 2:
                scrollToTop();
                break;
            case 3:
                resetTopNews();
                break;
            case 4:
                closeStream();
                break;
            // Tag 5 spins the refresh icon and refreshes the visible page. If a spin is already
            // running, a refresh is in progress and the tap is ignored.
            case 5:
                DebugLog.log("StreamAdFragment", "refresh");
                if (rotateAnimator != null && rotateAnimator.isRunning()) {
                    return;
                }
                startRotateAnimation(refreshIcon);
                refreshChannels(null);
                break;
            case 6:
                try {
                    String url = CommonData.BAIDU_SEARCH_URL
                            + URLEncoder.encode(searchInput.getText().toString(), "utf-8");
                    Intent searchIntent = new Intent(context, AliWebViewActivity.class);
                    searchIntent.putExtra("isRedPocketPage", true);
                    searchIntent.putExtra("click_url", url);
                    startActivity(searchIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                if (rotateAnimator != null && rotateAnimator.isRunning()) {
                    return;
                }
                startRotateAnimation(refreshImage);
                refreshChannels(null);
            case 8:
                if (searchInput != null) {
                    searchInput.setText("");
                }
                break;
            // Tags 9 and 10 act on whichever icon is visible: close or scroll to top, refresh or
            // reset.
            case 9:
                if (closeLeftIcon.getVisibility() == View.VISIBLE) {
                    closeStream();
                } else if (homeIcon.getVisibility() == View.VISIBLE) {
                    scrollToTop();
                }
                break;
            case 10:
                if (refreshRightTopIcon.getVisibility() == View.VISIBLE) {
                    if (rotateAnimator != null && rotateAnimator.isRunning()) {
                        return;
                    }
                    startRotateAnimation(refreshRightTopIcon);
                    refreshChannels(null);
                } else if (resetTopIcon.getVisibility() == View.VISIBLE) {
                    resetTopNews();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scrolls back to the top each JrttChannelFragment page whose user-visible hint is set.
     */
    private void resetTopNews() {
        DebugLog.log("StreamAdFragment", "resetTopNews: " + channelBeans);
        if (channelBeans != null) {
            for (StreamChannelBean bean : channelBeans) {
                JrttChannelFragment jrttChannelFragment = bean.getJrttChannelFragment();
                if (jrttChannelFragment != null) {
                    if (jrttChannelFragment.getUserVisibleHint()) {
                        jrttChannelFragment.scrollToTop();
                    }
                }
            }
        }
    }

    /**
     * Paid or VIP users get a confirm dialog that turns the feed off. Everyone else is offered a
     * reward dialog or sent to the pay screen.
     */
    private void closeStream() {
        // A user counts as paid when any one of the three checks passes.
        boolean isPay = PayUtil.isPaid(context) || VipManager.isVipWithRefresh(appContext) || VipManager.isVipWithSubscription(appContext);
        if (isPay) {
            String noticeContent = DeviceViewHelper.getStringByName(context, "stream_close_for_vip");
            // An already showing dialog is kept, so no second one is created.
            if (closeDialog != null && closeDialog.isShowing()) {
                return;
            }
            closeDialog = NoticeDialogUtil.createNoticeDialog(context, false,
                    noticeContent, false,
                    DeviceViewHelper.getStringByName(context, "disable"),
                    DeviceViewHelper.getStringByName(context, "wont"), new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            //关广告
                            userStatus = SpAesUtil.getInstance().getUserId(context);
                            // The off switch is stored per user under "stream_ad_status" plus the
                            // user id; MainFragment then closes this fragment.
                            PrefsHelper.putBoolean(context, "jrttStream", "stream_ad_status" + userStatus, false);
                            FragmentActivity activity = getActivity();
                            DebugLog.log("StreamAdFragment", "activity = " + activity);
                            if (activity != null && activity instanceof MainActivity) {
                                Fragment fragment = ((MainActivity) activity).getMainFragment();
                                DebugLog.log("StreamAdFragment", "mainFragment = " + fragment);
                                if (fragment != null && fragment instanceof MainFragment) {
                                    ((MainFragment) fragment).closeStreamAdFragment();
                                }
                            }
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }, false, null);
            if (closeDialog != null && !closeDialog.isShowing()) {
                // The dialog is shown only while the context is an activity that is not finishing,
                // since a dialog needs a live window.
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    closeDialog.show();
                }
            }
        } else {
            // Records the tap as a statistics event before offering the alternatives.
            StatisticsManager2.getInstance().newEvent().setLabel("点击信息流【X】icon去广告")
                    .setDuration(18000).setType(2).build().send(context);
            // With the free trial enabled, a reward dialog is shown; on success, MainFragment
            // refreshes the feed.
            if (GlobalConfigManager.isFreeTrialEnabled(context)) {
                RewardAdManager2.getInstance(context).showCloseRewardDialog(getActivity(), 5,
                        new RewardAdManager2.PayCallback() {
                            @Override
                            public void onFreeResult(boolean success) {
                                if (success) {
                                    FragmentActivity activity = getActivity();
                                    if (activity != null && activity instanceof MainActivity) {
                                        Fragment fragment = ((MainActivity) activity).getMainFragment();
                                        DebugLog.log("StreamAdFragment", "mainFragment = " + fragment);
                                        if (fragment != null && fragment instanceof MainFragment) {
                                            ((MainFragment) fragment).refreshStreamAd();
                                        }
                                    }
                                }
                            }
                        });
            } else {
                // Otherwise the pay screen, NewPayVipActivity, opens only when the pay feature is
                // enabled.
                if (AppUtils.isPayFeatureEnabled(appContext)) {
                    Intent intent1 = new Intent();
                    if (GlobalConfigManager.isSpecialAbTestGroup(appContext)) {
                        intent1.setClass(appContext, NewPayVipActivity.class);
                    } else {
                        intent1.setClass(appContext, NewPayVipActivity.class);
                    }
                    startActivity(intent1);
                }
            }
        }
    }

    /**
     * Resets the main title bar, scrolls the main scroll view to its top and switches MainFragment
     * to page 0. scrollToBottom mirrors this with the bottom and page 1.
     */
    private void scrollToTop() {
        FragmentActivity activity = getActivity();
        DebugLog.log("StreamAdFragment", "activity = " + activity);
        if (activity != null && activity instanceof MainActivity) {
            Fragment fragment = ((MainActivity) activity).getMainFragment();
            DebugLog.log("StreamAdFragment", "mainFragment = " + fragment);
            if (fragment != null && fragment instanceof MainFragment) {
                final MainFragment mainFragment = (MainFragment) fragment;
                mainFragment.resetTitleBar(1);
                if (mainFragment.getMainScrollView() != null) {
                    mainFragment.getMainScrollView().fullScroll(ScrollView.FOCUS_UP);
                    mainFragment.switchPageDefault(0);
                }
            }
        }
    }


    private void scrollToBottom() {
        FragmentActivity activity = getActivity();
        DebugLog.log("StreamAdFragment", "activity = " + activity);
        if (activity != null && activity instanceof MainActivity) {
            Fragment fragment = ((MainActivity) activity).getMainFragment();
            DebugLog.log("StreamAdFragment", "mainFragment = " + fragment);
            if (fragment != null && fragment instanceof MainFragment) {
                final MainFragment mainFragment = (MainFragment) fragment;
                if (mainFragment.getMainScrollView() != null) {
                    mainFragment.getMainScrollView().fullScroll(ScrollView.FOCUS_DOWN);
                    mainFragment.switchPageDefault(1);
                }
            }
        }
    }

    /**
     * Refreshes the visible JrttChannelFragment pages. With a caller listener, only the first
     * visible page is refreshed and the method returns at once. Without one, every visible page is
     * refreshed with the shared refreshCallback, which ends the spinner 500 ms after the page's
     * animation ends. If no page was refreshed, the spinner is ended right away so it cannot keep
     * turning.
     */
    public void refreshChannels(AnimationEndListener listener) {
        boolean refreshed = false;
        if (channelBeans != null) {
            for (StreamChannelBean bean : channelBeans) {
                JrttChannelFragment jrttChannelFragment = bean.getJrttChannelFragment();
                if (jrttChannelFragment != null) {
                    if (jrttChannelFragment.isVisibleToUser()) {
                        if (listener != null) {
                            jrttChannelFragment.refresh(listener);
                            return;
                        } else {
                            if (refreshCallback == null) {
                                refreshCallback = new AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd() {
                                        if (rotateAnimator != null && rotateAnimator.isRunning()) {
                                            mainHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    rotateAnimator.end();
                                                }
                                            }, 500);
                                        }
                                    }
                                };
                            }
                            jrttChannelFragment.refresh(refreshCallback);
                            refreshed = true;
                        }
                    }
                }
            }
        }
        if (listener == null && !refreshed && rotateAnimator != null) {
            rotateAnimator.end();
        }
    }

    /**
     * One turn per second, repeated 1000 times, so the icon keeps spinning until refreshChannels
     * or its callback calls end().
     */
    private void startRotateAnimation(View target) {
        rotateAnimator = ObjectAnimator.ofFloat(target, "rotation", 0, 360);
        rotateAnimator.setDuration(1000);
        rotateAnimator.setRepeatCount(1000);
        rotateAnimator.start();
    }

    /**
     * Hides all four alternate icons, then shows home and reset-top when isHome is true, and left
     * close and top-right refresh otherwise. Tags 9 and 10 act on whichever pair is visible.
     */
    public void updateIconVisibility(boolean isHome) {
        setHomeVisibility(View.GONE);
        setResetTopVisibility(View.GONE);
        setCloseLeftVisibility(View.GONE);
        setRefreshRightTopVisibility(View.GONE);
        if (isHome) {
            setHomeVisibility(View.VISIBLE);
            setResetTopVisibility(View.VISIBLE);
        } else {
            setCloseLeftVisibility(View.VISIBLE);
            setRefreshRightTopVisibility(View.VISIBLE);
        }
    }

    private void setRefreshRightTopVisibility(int visible) {
        if (refreshRightTopIcon != null) {
            refreshRightTopIcon.setVisibility(visible);
        }
    }

    private void setCloseLeftVisibility(int visible) {
        if (closeLeftIcon != null) {
            closeLeftIcon.setVisibility(visible);
        }
    }

    private void setResetTopVisibility(int visible) {
        if (resetTopIcon != null) {
            resetTopIcon.setVisibility(visible);
        }
    }

    private void setHomeVisibility(int visible) {
        if (homeIcon != null) {
            homeIcon.setVisibility(visible);
        }
    }

    /**
     * Jumps at once when the view exists and does nothing otherwise; pendingPageIndex is the way
     * to request a jump that waits for onResume.
     */
    public void setCurrentPage(int currentPage) {
        if (viewPager != null) {
            viewPager.setCurrentItem(currentPage);
        }
    }

    /**
     * Returns the position of the first StreamChannelFragment page, or -1 when there is none or
     * channelBeans is null.
     */
    public int dispatchVisible() {
        int result = -1;
        if (channelBeans != null) {
            for (int i = 0; i < channelBeans.size(); i++) {
                if (channelBeans.get(i).getFragment() instanceof StreamChannelFragment) {
                    DebugLog.log("StreamAdFragment", "getKSFragmentPosition: i=" + i);
                    return i;
                }
            }
        }
        return result;
    }

    /**
     * When true, the next onResume rebuilds the pages from channels and then clears this flag.
     */
    public static boolean channelListChanged;
    /**
     * Page to jump to on the next onResume; -1 means none, and onResume resets it to -1 after use.
     */
    public static int pendingPageIndex = -1;
}
