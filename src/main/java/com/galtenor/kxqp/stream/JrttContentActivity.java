/*
 * Hosts a swipeable set of channel pages inside a sliding pane that closes the activity when
 * swiped open. onCreate builds that pane, inflates the layout by name and asks ChannelManager to
 * sync channels. When the sync calls back, the user channel list is read on the UI thread and
 * turned into StreamChannelBean entries backing a StreamPagerAdapter, which is bound to the tab
 * view. The public static channelList, isUserChannelListChanged and pendingPageIndex can be set
 * from outside this class; onResume reads them to rebuild the pages or jump to a page. Tagged
 * buttons route through onClick to either scroll to the top or start a refresh, which spins an
 * icon until the visible page reports completion.
 */
package com.galtenor.kxqp.stream;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.galtenor.kxqp.stream.bean.StreamChannelBean;
import com.galtenor.kxqp.stream.channel.ChannelItem;
import com.galtenor.kxqp.stream.channel.ChannelManager;
import com.galtenor.kxqp.stream.view.JrttTabView;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.BaseFragmentActivity;
import com.galtenor.kxqp.ui.RedPocketManager;
import com.galtenor.kxqp.ui.ScreenChangeHelper;
import com.galtenor.kxqp.ui.view.CustomNullViewPager;
import com.galtenor.kxqp.ui.view.CustomSlidingPaneLayout;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.galtenor.kxqp.widget.AnimationEndListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the tagged buttons and as the panel-slide listener for the
 * pane built in setupSlidingPane.
 */
public class JrttContentActivity extends BaseFragmentActivity implements View.OnClickListener,
        SlidingPaneLayout.PanelSlideListener {

    private JrttTabView tabView;
    private RelativeLayout addButton;
    private CustomNullViewPager viewPager;
    private RelativeLayout backButton;
    private RelativeLayout resetTopButton;
    private View refreshButton;
    private ObjectAnimator refreshAnimator;
    private ImageView refreshBgView;
    private Context context;
    private String tag = "JrttContentActivity";
    /**
     * A value of -1 means no jump is pending. onResume moves the pager to any other value once and
     * then resets it to -1.
     */
    public static int pendingPageIndex = -1;
    private List<StreamChannelBean> channelBeans = new ArrayList<>();
    private ViewGroup rootView;
    private StreamPagerAdapter channelAdapter;
    private int currentPosition = 0;
    private RedPocketManager redPocketHelper;

    /**
     * Message handling does nothing; this handler only posts delayed runnables, such as the red
     * pocket display and the end of the refresh spin.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };
    /**
     * The sync callback replaces this with ChannelManager's user channels. buildChannelBeans
     * indexes it, so it must be non-null before that call.
     */
    public static List<ChannelItem> channelList;
    /**
     * When true, the next onResume rebuilds the pages from channelList and then clears the flag.
     */
    public static boolean isUserChannelListChanged = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(tag, "onTouchEvent");
        return super.onTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setupSlidingPane();
        super.onCreate(savedInstanceState);
        context = this;
        Log.v(tag, "onCreate");
        // Layouts and view ids are looked up by resource name through DeviceViewHelper, not
        // through generated constants.
        rootView = (ViewGroup) DeviceViewHelper.inflateLayout(context, "jrtt_content_layout");
        setContentView(rootView);
        tabView = (JrttTabView) findViewById(DeviceViewHelper.getViewId(context, "jrttTabView"));
        addButton = (RelativeLayout) findViewById(DeviceViewHelper.getViewId(context, "rl_add"));
        viewPager = (CustomNullViewPager) findViewById(DeviceViewHelper.getViewId(context, "view_pager"));
        backButton = (RelativeLayout) findViewById(DeviceViewHelper.getViewId(context, "rl_back"));
        resetTopButton = (RelativeLayout) findViewById(DeviceViewHelper.getViewId(context, "rl_reset_top"));
        resetTopButton.setOnClickListener(this);
        // Tags 2 and 3 are the op codes parsed in onClick: 2 scrolls the visible page to its top,
        // and 3 starts a refresh.
        resetTopButton.setTag(2);
        refreshBgView = (ImageView) findViewById(DeviceViewHelper.getViewId(context, "iv_main_refresh_bg"));
        VmCapFlagBase.applySkin(refreshBgView, FlavorUtil.getFlavorDrawable(context, "main_refresh_bg"), "main_refresh");
        refreshButton = findViewById(DeviceViewHelper.getViewId(context, "iv_main_refresh"));
        refreshButton.setOnClickListener(this);
        refreshButton.setTag(3);
        // The pages and the add and back listeners are set up only once the asynchronous channel
        // sync calls back.
        loadChannels();

        int resource = 2;
        redPocketHelper = new RedPocketManager();
        if (redPocketHelper != null) {
            // Reads the cached "redPocket2" entry. On API 11 and later, MODE_MULTI_PROCESS is used
            // so that values written by another process are picked up.
            String redPocketInFuture = context.getSharedPreferences("adSwitcher",
                    (Build.VERSION.SDK_INT < 11) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("redPocket2", "");
            Log.d(tag, "firstQueryRedPocket redPocket = " + redPocketInFuture);
            // With nothing cached, it queries first and shows the red pocket 1500 ms later, giving
            // the query that long to finish. With a cached value, it shows at once and then
            // queries again.
            if (TextUtils.isEmpty(redPocketInFuture)) {
                redPocketHelper.queryRedPocket(context, resource);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        redPocketHelper.showRedPocket(context, handler, resource);
                    }
                }, 1500);
            } else {
                redPocketHelper.showRedPocket(context, handler, resource);
                redPocketHelper.queryRedPocket(context, resource);
            }
        }
        ScreenChangeHelper.refreshConfiguration(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only layout types 1 and 2 change the width of rl_content: type 1 uses the full screen
        // width, and type 2 uses ScreenChangeHelper's fit width. Other types, a missing view or
        // missing layout params leave the width unchanged.
        final int type = ScreenChangeHelper.getScreenLayoutType(newConfig);
        View rlContent = VmCapFlagBase.findViewByName("rl_content",this);
        if(rlContent != null){
        if (type == 1) {
            final ViewGroup.LayoutParams layoutParams = rlContent.getLayoutParams();
            if(layoutParams != null){
                layoutParams.width = DeviceViewHelper.getScreenWidth(context);
                rlContent.setLayoutParams(layoutParams);
            }
        } else if (type == 2) {
            ViewGroup.LayoutParams layoutParams = rlContent.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = ScreenChangeHelper.getFitWidth(context);
                rlContent.setLayoutParams(layoutParams);
                Log.d(tag, "onConfigurationChanged: " + layoutParams.width);
            }
        }}
    }

    private void loadChannels() {
        // initDao prepares ChannelManager for this context before syncChannels runs; the result
        // arrives through channelLoadListener.
        ChannelManager.getInstance().initDao(context).syncChannels(context, channelLoadListener);
    }

    ChannelManager.ChannelCallback channelLoadListener = new ChannelManager.ChannelCallback() {

        @Override
        public void onComplete() {
            if (JrttContentActivity.this == null) return;
            // View work is moved onto the UI thread because the callback gives no guarantee about
            // which thread calls it.
            JrttContentActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (channelList != null && channelList.size() > 0) {
                        channelList.clear();
                    }
                    channelList = ChannelManager.getInstance().initDao(context).getUserChannels();
                    // A null or empty user channel list leaves the pager, the tabs and both button
                    // listeners unset.
                    if (channelList != null && channelList.size() > 0 && viewPager != null) {
                        buildChannelBeans();
                        if (channelBeans != null && channelBeans.size() > 0) {
                            Log.v(tag, "mFragmentList.size()>>" + channelBeans.size());
                            channelAdapter = new StreamPagerAdapter(getSupportFragmentManager(),
                                    channelBeans);
                            viewPager.setAdapter(channelAdapter);
                            tabView.bindViewPager(viewPager, channelList, 2);
                            // Only the first page gets its start time here, because position 0 is
                            // the page shown when the adapter is first attached.
                            Fragment fragment = channelAdapter.getItem(0);
                            if (fragment instanceof JrttChannelFragment) {
                                ((JrttChannelFragment) fragment).setStartTime();
                            }
                            addButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    // The current page index and resource 2 are passed as extras
                                    // to JrttChannelActivity.
                                    int currentItem = viewPager.getCurrentItem();
                                    Intent intent = new Intent(context, JrttChannelActivity.class);
                                    intent.putExtra("currentItem", currentItem);
                                    intent.putExtra("resource", 2);
                                    startActivity(intent);
                                }
                            });
                            backButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                        }
                    }
                }
            });
        }
    };

    /**
     * Rebuilds channelBeans in place, one bean per channel in channelList order, so a bean's index
     * equals both its pager position and its channel index. Channels with plat 4 get a
     * StreamChannelFragment built from id and plat. All others get a JrttChannelFragment built
     * from the index, link, id, the constant 1 and plat.
     */
    private void buildChannelBeans() {
        if (channelBeans != null) {
            channelBeans.clear();
            for (int i=0;i<channelList.size();i++){
                ChannelItem channelItem = channelList.get(i);
                StreamChannelBean bean = new StreamChannelBean();
                if(channelItem.getPlat() == 4){
                    bean.setFragment(StreamChannelFragment.newInstance(
                            channelItem.getId(), channelItem.getPlat()));
                    bean.setTitle(channelItem.getName());
                }else {
                    bean.setFragment(JrttChannelFragment.newInstance(i, channelItem.getLink(), channelItem.getId(),
                            1, channelItem.getPlat()));
                    bean.setTitle(channelItem.getName());
                }
                channelBeans.add(bean);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Wraps the whole activity content in a CustomSlidingPaneLayout. An empty full-size view
     * becomes the first pane, and the decor view's original first child is re-added at index 1 as
     * the sliding panel. Sliding that panel open reveals the empty view and triggers
     * onPanelOpened.
     */
    private void setupSlidingPane() {
        CustomSlidingPaneLayout slidingPaneLayout = new CustomSlidingPaneLayout(this);
        // Zero a private SlidingPaneLayout field via reflection
        try {
            Field previewMinWidth = SlidingPaneLayout.class.getDeclaredField("l");
            previewMinWidth.setAccessible(true);
            previewMinWidth.set(slidingPaneLayout, 0);
        } catch (Exception e) {
            // A failed reflective lookup is only logged; setup continues with the rest of the pane
            // configuration.
            e.printStackTrace();
        }
        //设置slidingPane设置监听事件（有偏移量）
        slidingPaneLayout.setPanelSlideListener(this);
        //设置slidingPane渐变颜色
        slidingPaneLayout.setSliderFadeColor(DeviceViewHelper.getColor(this, "transparent"));
        // 占位view
        View mLeftView = new View(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mLeftView.setLayoutParams(lp);
        slidingPaneLayout.addView(mLeftView);
        //重置背景 整体内容在下层布局
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
        decorChild.setBackgroundColor(0);
        decor.removeView(decorChild);
        decor.addView(slidingPaneLayout);
        // 设置滑动界面。
        slidingPaneLayout.addView(decorChild, 1);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

    }

    /**
     * Opening the panel fully counts as a swipe-back gesture and closes the screen.
     */
    @Override
    public void onPanelOpened(View panel) {
        finish();
    }

    @Override
    public void onPanelClosed(View panel) {

    }

    /**
     * Every touch restarts the red pocket float view's auto-hide timer and restores its opacity.
     * On any page other than 0, the pager's ancestors are asked not to intercept, so horizontal
     * swipes page the pager instead of sliding the pane. On page 0 the pane can take the swipe.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Log.d(tag, "dispatchTouchEvent");
        if (redPocketHelper.floatView != null) {
            redPocketHelper.floatView.cancelAutoHide();
            redPocketHelper.floatView.restoreAlpha();
            redPocketHelper.floatView.startAutoHide();
        }
        if (viewPager != null) {
            if (viewPager.getCurrentItem() != 0) viewPager.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        View vgTitleBar = VmCapFlagBase.findViewByName("ll_title_bar",rootView);
        VmCapFlagBase.applySkin(vgTitleBar,FlavorUtil.getFlavorBackground(this, "add_title_bg"),"top");
        // Pages are rebuilt only when the flag is set and a channel list exists. An existing
        // adapter is refreshed with notifyDataSetChanged; otherwise a new adapter is created and
        // attached.
        if (isUserChannelListChanged && viewPager != null && channelList != null
                && channelList.size() > 0) {
            Log.v(tag, "isUserChannelListChanged>>>>" + isUserChannelListChanged);
            buildChannelBeans();
            if(channelAdapter == null){
                channelAdapter = new StreamPagerAdapter(getSupportFragmentManager(),
                        channelBeans);
                viewPager.setAdapter(channelAdapter);
            }else {
                channelAdapter.notifyDataSetChanged();
            }

            tabView.bindViewPager(viewPager, channelList, 2);
            isUserChannelListChanged = false;
        }
        // Applies a requested page once, skipping setCurrentItem when the pager is already there.
        // For example, pendingPageIndex 3 with current item 1 moves the pager to page 3 and resets
        // the index to -1.
        if (viewPager != null) {
            currentPosition = viewPager.getCurrentItem();
            if (pendingPageIndex != -1) {
                if (currentPosition != pendingPageIndex) viewPager.setCurrentItem(pendingPageIndex);
                pendingPageIndex = -1;
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing and dropping the float view on stop makes the null check in dispatchTouchEvent
        // skip it until a new one is shown.
        if (redPocketHelper.floatView != null) {
            redPocketHelper.floatView.close(context);
            redPocketHelper.floatView = null;
        }

    }

    @Override
    public void onDestroy() {
        // Releases each JrttChannelFragment's web view before the activity is destroyed; beans
        // without one are skipped.
        if (channelBeans != null && channelBeans.size() > 0) {
            for (StreamChannelBean bean : channelBeans) {
                JrttChannelFragment fragment = bean.getJrttChannelFragment();
                if (fragment != null) {
                    fragment.releaseWebView();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Back first walks back through the current page's web view history. The activity finishes
        // only when the index is outside channelBeans, there is no JrttChannelFragment or web
        // view, or the history is empty.
        int currenItem = viewPager.getCurrentItem();
        Log.v(tag, "currenItem=" + currenItem);
        if (currenItem < 0) {
            finish();
        } else if (channelBeans != null && channelBeans.size() > 0 && currenItem < channelBeans.size()) {
            WebView webView = null;
            JrttChannelFragment fragment = channelBeans.get(currenItem).getJrttChannelFragment();
            if(fragment != null){
                webView = fragment.getWebView();
            }
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                Log.v(tag, "webView.goBack()" + "  url=" + webView.getUrl());
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int op = Integer.parseInt(v.getTag().toString());
        switch (op) {
			case 2:
				if (channelBeans != null) {
					for (StreamChannelBean bean : channelBeans) {
                        JrttChannelFragment fragment = bean.getJrttChannelFragment();
						// Only fragments whose getUserVisibleHint is true are scrolled, so
						// off-screen pages keep their position.
						if (fragment != null && fragment.getUserVisibleHint()) {
						    fragment.scrollToTop();
                        }
					}
				}
				break;
			case 3:
                // A tap while the spin is still running is ignored, so only one refresh runs at a
                // time.
                if (refreshAnimator != null && refreshAnimator.isRunning()) {
                    return;
                }
				startRefreshAnimation(v);
                // When the page reports its refresh finished, the spin is ended 500 ms later if it
                // is still running.
                AnimationEndListener allEndListener = new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        if(refreshAnimator != null && refreshAnimator.isRunning()){
                            JrttContentActivity.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshAnimator.end();
                                }
                            },500);
                        }
                    }
                };
                forwardRefreshCallback(allEndListener);
				break;

        }
    }

    private void startRefreshAnimation(View v) {
        // One turn takes 600 ms, and repeat count 1000 allows 1001 turns, about ten minutes,
        // unless the end listener stops it sooner.
        refreshAnimator = ObjectAnimator.ofFloat(v, "rotation", 0.0F, 360F);
        refreshAnimator.setDuration(600);
        refreshAnimator.setRepeatCount(1000);
        refreshAnimator.start();
    }

    /**
     * With a listener given, the first JrttChannelFragment whose isVisibleToUser is true gets it
     * and the method returns, leaving that fragment to call onAnimationEnd. If no such fragment
     * exists, onAnimationEnd is called here so the spin still stops. With a null listener, one is
     * built for the first visible fragment, and there is no fallback call at the end.
     */
    public void forwardRefreshCallback(AnimationEndListener allEndListener) {
        // Captured before the loop can assign a listener, so the fallback call applies only to a
        // listener the caller supplied.
        boolean endWhenNoneRefreshed = allEndListener != null;
        if (channelBeans != null) {
            for (StreamChannelBean bean : channelBeans) {
                JrttChannelFragment fragment = bean.getJrttChannelFragment();
                if(fragment != null && fragment.isVisibleToUser()){
                    if(allEndListener != null){
                        fragment.refresh(allEndListener);
                        return;
                    }else {
                        allEndListener = new AnimationEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                if(refreshAnimator != null && refreshAnimator.isRunning()){
                                    JrttContentActivity.this.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshAnimator.end();
                                        }
                                    },500);
                                }
                            }
                        };
                    }
                    fragment.refresh(allEndListener);
                }
            }
        }
        if (endWhenNoneRefreshed) {
            allEndListener.onAnimationEnd();
        }
    }
}
