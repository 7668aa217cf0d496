/*
 * Shows one news-and-ad channel inside a pager, either as a native list when no link is given or
 * as a web page when a link is set. Loading is lazy: onActivityCreated marks the view ready, while
 * visibility hints and onResume go through checkVisibleAndLoad, and lazyLoad runs initData at most
 * once, when the view is ready, the page is visible and the shared sReadyToLoad flag is set. On
 * the list path, loadStreamAd installs a scroll listener and a NewsCallBackChild that fill
 * streamInfos and the adapter, switch the footer between loading, retry and end states, and report
 * exposure. Time spent visible is measured from startTime and sent by reportStayTime through
 * StatisticsManager2 under statPlat and channelId.
 */
package com.galtenor.kxqp.stream;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.sdk.PageMonitor;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.stream.adapter.StreamAdapter;
import com.galtenor.kxqp.stream.bean.StreamInfoBean;
import com.galtenor.kxqp.stream.impl.NewsCallBackChild;
import com.galtenor.kxqp.stream.impl.StreamAd;
import com.galtenor.kxqp.stream.util.StreamManagerNew;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.AppStateHelper;
import com.galtenor.kxqp.ui.CpuAdDetailActivity;
import com.galtenor.kxqp.ui.MainScrollView;
import com.galtenor.kxqp.ui.ad.HtcBanner;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.widget.AnimationEndListener;
import com.galtenor.kxqp.widget.StreamAdListView;
import com.galtenor.kxqp.widget.StreamWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class JrttChannelFragment extends Fragment {
    /**
     * Static, so one value is shared by every instance. This class only ever sets it to true, in
     * onCreate. It gates the first data load in lazyLoad, and when isAutoStay is on it also gates
     * stay timing and exposure counting.
     */
    public static boolean sReadyToLoad;

    private Context context;
    private StreamAdListView listView;
    private StreamWebView webView;
    private FrameLayout webViewContainer;
    private RelativeLayout loadingLayout;
    private LinearLayout noNetLayout;
    public HtcBanner loadingHelper = new HtcBanner();
    private View rootView;  //缓存Fragment view

    private boolean isUserVisible = false; //Fragment对用户是否可见
    private boolean isPrepared; //标志位，View 已经初始化完成
    private boolean isFirstLoad = true; //是否第一次加载
    /**
     * Set in onCreate. It keeps setUserVisibleHint from running checkVisibleAndLoad before the
     * arguments (plat, channelId, position) have been read.
     */
    private boolean isCreated;

    /**
     * Makes the PageMonitor completion record fire once per view lifetime. onProgressChanged sets
     * it and onDestroyView clears it.
     */
    private boolean isPageLoaded = false;
    /**
     * Counts navigations that began from a tap in the web view. It is reset to 0 as soon as the
     * tapped URL is handed off.
     */
    private int redirectCount = 0;

    /**
     * A value of 0 means no stay interval is running. checkVisibleAndLoad and setStartTime set it,
     * and reportStayTime clears it after a report.
     */
    private long startTime = 0L;
    /**
     * Must be true alongside a positive startTime before reportStayTime sends anything. It is
     * cleared when the page becomes hidden.
     */
    private boolean wasVisible;

    private int position;
    private int channelId;
    private String link;
    private int resource;
    private int plat;
    private boolean isLockScreen;
    private int statPlat;   //页卡统计所用的平台(锁屏时在原平台上加100)

    private StreamAdapter adapter;
    /**
     * Backing list for the adapter. onGetNews replaces it with a fresh list and onLoadMore appends
     * to it. Its size drives the thresholds used by tryLoadMore and the footer: fewer than 6 rows,
     * more than 6 rows, more than 500 rows.
     */
    private ArrayList<StreamInfoBean> streamInfos = new ArrayList<>();
    private StreamAd streamAd;

    private View loadMoreView;
    private TextView loadMoreText;
    private ImageView loadMoreIcon;

    /**
     * Time of the last accepted tryLoadMore call. Any call within 1000 ms of it is ignored.
     */
    private long lastLoadTime;
    /**
     * Once any load-more has been attempted, a later no-ad error keeps the current list instead of
     * installing the placeholder row.
     */
    private boolean hasUsedLoadMore;
    int loadMoreCount = 0;    //列表不足6条时加载更多的次数计数，超过3次后显示加载失败

    private MainScrollView mainScrollView;

    /**
     * Together with totalItems this holds -1 until the first scroll callback, and loadStreamAd
     * resets both. When the two are equal, the end of the list, footer included, is on screen.
     */
    int lastVisibleIndex = -1;
    int totalItems = -1;
    /**
     * True while a load-more request is in flight. Every success, failure and error path clears
     * it, and the footer click handlers refuse to fire while it is set.
     */
    boolean isLoading = false;

    private ImageView lightImage;
    private ObjectAnimator lightAnimator;
    private AnimationEndListener refreshDialog;
    private BroadcastReceiver visibleReceiver;
    private boolean receiverRegistered;

    /**
     * Adapter positions already counted as exposed, so each row is reported once per list.
     * onGetNews clears it whenever a fresh list replaces the old one.
     */
    private final ArrayList<Integer> exposedPositions = new ArrayList<>();
    private int bigImgRate = 0;     //使用大图的概率（十分之）

    /**
     * Set in initData to "API" for the native list or "H5" for the web page.
     */
    private String loadType;  //加载类型
    private boolean isLogEnabled = true;
    private final int fragmentType = 1;


    /**
     * The only assignments here are false. With it false, both stayStart expressions reduce to
     * isUserVisible alone, and the receiver unregistration in onDestroy is skipped.
     */
    private boolean isAutoStay = false;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     * Arguments come only from the Bundle set in newInstance.
     */
    public JrttChannelFragment() {

    }

    /**
     * Shorthand for a channel that is not on the lock screen.
     */
    public static JrttChannelFragment newInstance(int pos, String link, int channelId, int resource, int plat) {
        return newInstance(pos, link, channelId, resource, plat, false);
    }

    public static JrttChannelFragment newInstance(int pos, String link, int channelId, int resource, int plat,
                                                  boolean isLockScreen) {
        // Arguments go into a Bundle so they survive recreation by the framework. onCreate reads
        // them back under the same keys: "position", "link", "id", "resource", "plat" and
        // "is_lock_screen".
        JrttChannelFragment newsFragment = new JrttChannelFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", pos);
        bundle.putString("link", link);
        bundle.putInt("id", channelId);
        bundle.putInt("resource", resource);
        bundle.putInt("plat", plat);
        bundle.putBoolean("is_lock_screen", isLockScreen);

        Log.d("JrttChannelFragment", "plat = " + plat + ", id = " + channelId + ",isLockScreen=" + isLockScreen);
        newsFragment.setArguments(bundle);
        return newsFragment;
    }

    public boolean isVisibleToUser() {
        return isUserVisible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("JrttChannelFragment", "onCreate = " + savedInstanceState);
        isCreated = true;
        // Any one of the three app-state checks is enough to allow loading. Once true, the flag
        // stays true for every instance.
        if (GlobalConfigManager.isEnabled() ||
                AppStateHelper.isReady() ||
                AppStateHelper.isActivated()) {
            sReadyToLoad = true;
        }
        // The fragment must be built through newInstance. Without arguments, getArguments()
        // returns null and these reads throw.
        position = getArguments().getInt("position");
        link = getArguments().getString("link");
        channelId = getArguments().getInt("id");
        resource = getArguments().getInt("resource");
        plat = getArguments().getInt("plat");
        isLockScreen = getArguments().getBoolean("is_lock_screen");
        // Example: with plat 2 on the lock screen, statPlat becomes 102, while the plain plat of 2
        // is still used for requests and for the big-picture check.
        statPlat = plat;
        if (isLockScreen) {
            statPlat += 100;    //锁屏页卡统计所用的平台加100
        }
        Log.d("JrttChannelFragment", "onCreate: mIsLockScreen=" + isLockScreen);

        context = getActivity();
        // Reads cached channel config as JSON. optInt returns 0 for a missing key, so with no
        // "streamAdBigImg" the big-picture logic is skipped. "backTime" is copied into its own
        // pref key. A parse failure is printed and ignored, leaving bigImgRate at 0.
        String newsAndChannels = PrefsHelper.getString(context, "jrttStream",
                "jrttNewsAndChannels", "");
        if (!TextUtils.isEmpty(newsAndChannels)) {
            try {
                JSONObject object = new JSONObject(newsAndChannels);
                bigImgRate = object.optInt("streamAdBigImg");
                int interceptBackTime = object.optInt("backTime");
                PrefsHelper.putInt(context, "jrttStream", "stream_ad_intercept_back_key", interceptBackTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Used as the lower screen edge when measuring how much of a row is visible.
        screenHeight = DensityUtil.getScreenHeight(context);

        isAutoStay = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("JrttChannelFragment", "onGreateView = " + savedInstanceState);
        //缓存Fragment view
        if (rootView == null) {
            rootView = LayoutInflater.from(context).inflate(R.layout.fragment_stream_channel, null);
        }
        // Each view is looked up only once, while its field is still null.
        if (loadingLayout == null) {
            loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_loading);
        }
        if (lightImage == null) {
            lightImage = (ImageView) rootView.findViewById(R.id.iv_stream_light);
        }
        if (noNetLayout == null) {
            noNetLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_net);
        }
        return rootView;
    }

    /**
     * Any running shimmer is cancelled and its listeners removed before a new one starts, so only
     * one animator moves lightImage. It slides from one fifth to four fifths of the screen width;
     * for a width of 1080 that is 216 to 864, taking 600 ms per pass and repeating 1000 times.
     */
    private void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
            if (lightImage != null) {
                if (lightAnimator != null) {
                    lightAnimator.removeAllListeners();
                    lightAnimator.cancel();
                }
                lightAnimator = ObjectAnimator.ofFloat(lightImage, "translationX",
                        DensityUtil.getScreenWidth(context) / 5, DensityUtil.getScreenWidth(context) / 5 * 4);
                lightAnimator.setDuration(600);
                lightAnimator.setRepeatCount(1000);
                lightAnimator.start();
            }
        }
    }

    /**
     * Listeners are removed before cancelling, so no end callback runs. Hiding is skipped when the
     * loading layout was never found.
     */
    private void hideLoading() {
        if (lightAnimator != null) {
            lightAnimator.removeAllListeners();
            if (lightAnimator.isRunning()) {
                lightAnimator.cancel();
            }
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Guards first: no StreamAd yet, a request already in flight, or less than 1000 ms since the
     * last accepted call (the absolute value also covers a clock moving backwards). It returns
     * true only on the short-list path. Callers in this class ignore the result.
     */
    private boolean tryLoadMore() {
        Log.d("JrttChannelFragment", "handleLoadMoreStreamInfo isLoading = " + isLoading);
        if (streamAd == null ||
                isLoading ||
                Math.abs(System.currentTimeMillis() - lastLoadTime) <= 1000) {
            return false;
        }

        lastLoadTime = System.currentTimeMillis();
        hasUsedLoadMore = true;
        // With fewer than 6 rows, loadMoreCount values 0, 1, 2 and 3 each allow a request. So four
        // attempts in a row are made, and the fifth shows the failure footer instead.
        if (streamInfos.size() < 6) {
            if (loadMoreCount <= 3) {
                isLoading = true;
                loadMoreCount++;
                streamAd.loadMoreInfo();
                showLoadMoreView();
            } else {
                showLoadMoreError();
            }
            return true;
        } else {
            // The short-list counter restarts once the list reaches 6 rows. Above 500 rows the
            // footer shows the end message and no request is made.
            loadMoreCount = 0;
            if (streamInfos.size() > 500) {
                showNoMoreLoad();
            } else {
                showLoadMoreView();
                isLoading = true;
                streamAd.loadMoreInfo();
            }
        }
        return false;
    }

    /**
     * Clears isLoading and turns the footer into a tap target. The earlier log block only reports
     * the footer count and does not change any state.
     */
    private void showClickToLoadMore() {
        isLoading = false;
        Log.d("JrttChannelFragment", "showCanClickToLoadMore " + listView + ", mLoadMoreView = " + loadMoreView);
        if (listView != null) {
            int footerViewsCount = listView.getFooterViewsCount();
            Log.d("JrttChannelFragment", "footerViewsCount = " + footerViewsCount + ", visible = " + (listView.getVisibility() == View.VISIBLE));
        }
        //尾部loadmoreview变成“点击加载更多”并绑定点击事件

        if (loadMoreView != null) {
            loadMoreView.setVisibility(View.VISIBLE);
            loadMoreIcon.clearAnimation();
            loadMoreIcon.setVisibility(View.GONE);
            loadMoreText.setText(R.string.stream_click_to_load_more);
            loadMoreText.setBackgroundColor(0);
            // Each call replaces the listener. A tap does nothing while a request is in flight.
            // With no StreamAd it goes straight to the failure footer.
            loadMoreView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isLoading) return;
                    showLoadMoreView();
                    isLoading = true;
                    if (streamAd != null) {
                        streamAd.loadMoreInfo();
                    } else {
                        showLoadMoreError();
                    }
                }
            });
        }
    }

    /**
     * -1 is any value other than 0, so the generic load-failed text is shown.
     */
    private void showLoadMoreError() {
        showLoadMoreFailed(-1);
    }

    /**
     * Type 0 means the channel returned no ads: the text gets the highlight background and the
     * no-ad message. Any other type shows the load-failed text. The background is reset to 0
     * first, so a failed state never keeps an earlier highlight.
     */
    private void showLoadMoreFailed(int type) {
        Log.d("JrttChannelFragment", "showLoadMoreFailed " + type);
        isLoading = false;
        //尾部loadmoreview显示加载失败，并绑定点击重试事件
        if (loadMoreView != null) {
            loadMoreView.setVisibility(View.VISIBLE);
            loadMoreIcon.clearAnimation();
            loadMoreIcon.setVisibility(View.GONE);
            loadMoreText.setBackgroundColor(0);

            if (type == 0) {
                loadMoreText.setBackgroundColor(context.getResources().
                        getColor(R.color.stream_ad_title));
                loadMoreText.setText(R.string.stream_no_ad);
            } else {
                loadMoreText.setText(R.string.stream_load_failed);
            }

            // A tap retries the same way as the click-to-load footer: spinner, isLoading set, then
            // loadMoreInfo.
            loadMoreView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("JrttChannelFragment", "isLoading = " + isLoading + ", mStreamAd = " + streamAd);
                    if (isLoading) return;

                    showLoadMoreView();
                    isLoading = true;
                    if (streamAd != null) {
                        streamAd.loadMoreInfo();
                    } else {
                        showLoadMoreError();
                    }
                }
            });
        }
    }

    //已加载足够多的条目时，尾部变成“没有更多了”
    private void showNoMoreLoad() {
        // Shows only the end text. The footer's click listener is not touched here.
        Log.d("JrttChannelFragment", "showCanNotLoadMore");
        if (loadMoreView != null) {
            loadMoreView.setVisibility(View.VISIBLE);
            loadMoreIcon.clearAnimation();
            loadMoreIcon.setVisibility(View.GONE);
            loadMoreText.setBackgroundColor(0);

            loadMoreText.setText(R.string.stream_no_other_info);
        }
    }

    /**
     * The rotation is cleared before hiding, so the spinner does not keep animating off screen.
     */
    private void hideLoadMoreView() {
        Log.d("JrttChannelFragment", "hideLoadMoreView");
        if (loadMoreView != null) {
            loadMoreIcon.clearAnimation();
            loadMoreIcon.setVisibility(View.GONE);
            loadMoreView.setVisibility(View.GONE);
        }
    }
    //展示loadmoreview ，即动画展示
    private void showLoadMoreView() {
        Log.d("JrttChannelFragment", "ShowLoadMoreView");
        // loadMoreView stays null until ensureListHeader runs, which happens only on the list
        // path. In web mode every footer method therefore does nothing.
        if (loadMoreView == null) return;
        if (streamInfos != null) {
            Log.d("JrttChannelFragment", "size = " + streamInfos.size());
        }
        loadMoreView.setVisibility(View.VISIBLE);
        loadMoreIcon.setImageResource(R.drawable.icon_wait);
        loadMoreIcon.setVisibility(View.VISIBLE);
        loadMoreText.setBackgroundColor(0);
        loadMoreText.setText(R.string.stream_loading);
        // The rotating icon replaces whatever image or animation an earlier footer state left on
        // it.
        Animation rotateAnimation = AnimationUtils.loadAnimation(context,
                R.anim.progress_animator);
        loadMoreIcon.clearAnimation();
        loadMoreIcon.startAnimation(rotateAnimation);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("JrttChannelFragment", "onActivityCreated " + savedInstanceState + ", " + position);
        // Only after this point may lazyLoad proceed. Position 0 is marked visible here without
        // waiting for a visibility hint, so the first channel can load as soon as its view exists.
        isPrepared = true;
        if (position == 0) {
            isUserVisible = true;
        }
        lazyLoad();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets an existing adapter refresh its rows on every resume.
        if (adapter != null) {
            adapter.refreshPrivacy();
        }
        // The network check runs on a pool thread, and the result is posted back to the main
        // thread before any view is touched. Offline, only the no-network layout is shown and no
        // load or stay timing starts.
        ThreadPoolManager.executeQueue(new Runnable() {
            @Override
            public void run() {
                final boolean ready = PhoneInfoUser.isNetworkAvailable(context);
                Log.d("JrttChannelFragment", "onResume " + ready);
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!ready) {
                            noNetLayout.setVisibility(View.VISIBLE);
                            return;
                        } else {
                            noNetLayout.setVisibility(View.GONE);
                        }
                        // Only a page the pager reports as visible goes on to load and start its
                        // stay timer.
                        boolean userVisibleHint = getUserVisibleHint();
                        DebugLog.log("JrttChannelFragment", "onResume userVisibleHint=" + userVisibleHint + ", " + this);
                        if (userVisibleHint) {
                            Log.d("JrttChannelFragment","onResume , plat = " + plat + ", channel = " + channelId);
                            checkVisibleAndLoad();
                        }
                    }
                });
            }
        });
    }

    /**
     * Syncs isUserVisible from the pager hint, triggers lazyLoad, then starts or stops stay
     * timing. Trace of the first visible call with sReadyToLoad true: lazyLoad runs initData and
     * clears isFirstLoad, so stayStart sets startTime and wasVisible. If sReadyToLoad is false,
     * isFirstLoad stays true and wasVisible is never set, so no stay time is reported.
     */
    public void checkVisibleAndLoad() {
        isUserVisible = getUserVisibleHint();
        Log.d("JrttChannelFragment", "checkVisibleAndLoad = " + isUserVisible + ", plat = " + plat + ", channel = " + channelId);
        if (isUserVisible) {
            lazyLoad();
        }
        boolean stayStart = (isAutoStay && isUserVisible && sReadyToLoad) || (!isAutoStay && isUserVisible);
        Log.d("JrttChannelFragment", "checkVisibleAndLoad: stayStart = " + stayStart + " startTime = " + startTime);
        if (stayStart) {
            // startTime is only set when it is 0, so repeated visible calls keep the original
            // start rather than restarting the interval.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
            if (!isFirstLoad) {
                wasVisible = true;
            }
        } else {
            // On becoming hidden, the running interval is reported before wasVisible is cleared.
            // Clearing it first would make reportStayTime skip the report.
            if (!isFirstLoad) {
                reportStayTime();
                wasVisible = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("JrttChannelFragment", "onPause , plat = " + plat + ", channel = " + channelId);
        // Reports the interval up to now. startTime goes back to 0, so the next visible pass
        // through checkVisibleAndLoad starts a new interval.
        reportStayTime();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager can call this before onCreate. The isCreated check defers that work until the
        // arguments are available.
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("JrttChannelFragment", "setUserVisibleHint: cannel = " + isVisibleToUser);
        if (isCreated) {
            checkVisibleAndLoad();
        }
    }

    /**
     * Needs both a running startTime and wasVisible. Example: a start at 10000 ms and a report at
     * 13500 ms sends "3500" under key 124 with statPlat and channelId. startTime is then cleared,
     * so the same interval is never sent twice. A zero or negative span is not sent and leaves
     * startTime as is.
     */
    private void reportStayTime() {
        if (startTime > 0 && wasVisible) {
            long stayTime = System.currentTimeMillis() - startTime;
            Log.d("JrttChannelFragment","stayTime = " + stayTime + ", plat = " + plat
                    + ", channel = " + channelId + ", isFist = " + isFirstLoad
                    + ", isPreVisible = " + wasVisible);
            if (stayTime > 0) {
                StatisticsManager2.getInstance().newBuilder().setKey1(124).
                        setKey2(statPlat).setKey3(channelId).setValue("" + stayTime).report(context);
                startTime = 0;
            }
        }
    }

    /**
     * 延迟加载Fragment内容,即当Fragment对用户可见时,才加载数据
     */
    private void lazyLoad() {
        Log.d("JrttChannelFragment", "lazyLoad: isPrepared=" + isPrepared + "," + isUserVisible + ", " + isFirstLoad + ", " + sReadyToLoad);
        if (!isPrepared || !isUserVisible) {
            return;
        }
        //若fragment不可见,则不预先加载数据
        if (sReadyToLoad && isUserVisible && isFirstLoad) {
            initData();
            isFirstLoad = false;
        }
    }

    /**
     * The network check runs on the calling thread. Offline, only the no-network layout is shown
     * and neither list nor web view is created.
     */
    private void initData() {
        boolean isNetworkOk = PhoneInfoUser.isNetworkAvailable(context);
        Log.d("JrttChannelFragment", "initData " + isNetworkOk + ", " + link);
        if (!isNetworkOk) {
            noNetLayout.setVisibility(View.VISIBLE);
            return;
        } else {
            noNetLayout.setVisibility(View.GONE);
        }
        // An empty or null link selects the native list. Any other link is opened in a web view.
        if (TextUtils.isEmpty(link)) {
            loadType = "API";
            loadStreamAd();
        } else {
            loadType = "H5";
            if (webViewContainer == null) {
                webViewContainer = (FrameLayout) rootView.findViewById(R.id.webViewContainer);
            }
            try {
                webViewContainer.setVisibility(View.VISIBLE);
                // A new StreamWebView is created on each initData run. Inside JrttContentActivity
                // its enabled field is set to false.
                webView = new StreamWebView(context);
                if (getActivity() instanceof JrttContentActivity) {
                    webView.enabled = false;
                }
                // Writes the shared static AppConfig.webScrollState: 1 at the bottom, 0 at the
                // top, -1 while scrolling, with the previous value moved to lastWebScrollState.
                // Because the fields are static, the most recently scrolled web view in any
                // instance decides the value.
                webView.setOnScrollChangeListener(new StreamWebView.ScrollListener() {
                    @Override
                    public void onScrollBottom(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        Log.d("JrttChannelFragment","onPageEnd");
                        AppConfig.lastWebScrollState = AppConfig.webScrollState;
                        AppConfig.webScrollState = 1;
                    }

                    @Override
                    public void onScrollTop(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        Log.d("JrttChannelFragment","onPageTop");
                        AppConfig.lastWebScrollState = AppConfig.webScrollState;
                        AppConfig.webScrollState = 0;
                    }

                    @Override
                    public void onScrolling(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        Log.d("JrttChannelFragment","onScrollChanged");
                        AppConfig.lastWebScrollState = AppConfig.webScrollState;
                        AppConfig.webScrollState = -1;
                    }
                });
                // If construction throws, webView may stay null. initWebView then throws as well,
                // and the next try catches it, so no start record is written.
                webViewContainer.addView(webView);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("JrttChannelFragment","exception = " + e.getMessage());
            }
            //加载页面
            try {
                initWebView(link);
                // The start record (1) pairs with the completion record (2) written once in
                // onProgressChanged at 100 percent.
                PageMonitor.record(context, 1, channelId); //1: 开始加载
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Callback results are posted
     * here so they touch views on that thread, and onDestroy removes every pending runnable.
     */
    Handler handler = new Handler();

    /**
     * Resets the list state, installs the scroll listener, shows the shimmer, builds a fresh
     * callback and asks StreamManagerNew for the channel. It runs for the first API load and again
     * on each visible refresh.
     */
    private void loadStreamAd() {
        Log.d("JrttChannelFragment", "loadStreamAd: ");
        ensureListHeader();

        //重置listview数据状态
        lastVisibleIndex = -1;
        totalItems = -1;
        if (streamInfos != null) {
            streamInfos.clear();
        }
        // Dropping the adapter means a load-more result that arrives before onGetNews builds a new
        // adapter instead of updating a stale one.
        if (adapter != null) {
            adapter = null;
        }

        if (listView != null) {
            // Passes along the offset stored by setTitleBarY, which may have been set before the
            // list existed.
            listView.setTitleBarY(titleBarY);
            // Built only when null. refresh() clears it, so a refresh installs a new listener.
            if (scrollListener == null) {
                scrollListener = new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int itemVisibleCount, int totalItemCount) {
                        // While the first row is shown, the title bar listener hears whether that
                        // row sits flush with the list top.
                        if (firstVisibleItem == 0 && titleBarListener != null) {
                            View childAt = listView.getChildAt(0);
                            if (childAt != null) {
                                int top = childAt.getTop();
                                titleBarListener.onTopReached(top == 0);
                            }
                        }

                        //开启自动统计且用户不可见或不满足读取标识，则不做任何处理
                        if (isAutoStay && (!isUserVisible || !sReadyToLoad)) {
                            return;
                        }
                        // Example: first visible row 10 with 5 rows visible gives 15. When that
                        // equals a totalItemCount of 15, the last row is on screen.
                        lastVisibleIndex = firstVisibleItem + itemVisibleCount;
                        totalItems = totalItemCount;
                        for (int i = 0; i < itemVisibleCount; i++) {
                            int postion = firstVisibleItem + i;

                            if (listView != null) {
                                // screenY is the list's top on screen, and each child's top and
                                // bottom are moved into screen coordinates. Example: screenY 200,
                                // screenHeight 1920, child top 1700, bottom 2000, height 300 gives
                                // top2 1900 and bottom2 2200. That is the bottom case, so 20 px
                                // are visible, short of the 150 px (half) needed, or 100 px (one
                                // third) when plat is 1.
                                int[] location = new int[2];
                                listView.getLocationOnScreen(location);
                                screenY = location[1];

                                View view = listView.getChildAt(i);
                                int height = view.getHeight();
                                int top = view.getTop();
                                int bottom = view.getBottom();
                                int top2 = screenY + top;
                                int bottom2 = screenY + bottom;
                                int visibleHeight = 0;
                                if (bottom2 > screenHeight && top2 < screenHeight) {
                                    //view at screen bottom
                                    visibleHeight = screenHeight - top2;
                                } else if (top2 < screenY && bottom2 > screenY) {
                                    //view at screen top
                                    visibleHeight = bottom2 - screenY;
                                } else if (bottom2 <= screenHeight && top2 >= screenY) {
                                    visibleHeight = height;
                                }
                                boolean effective = visibleHeight >= height / 2;
                                if (streamAd != null && streamAd.plat == 1) {
                                    effective = visibleHeight >= height / 3;
                                }
                                // A row counts only once per list, and only when enough of it is
                                // visible. The placeholder row tagged "tempView" and the footer
                                // are never counted.
                                if (visibleHeight > 0 && effective && streamAd != null &&
                                        !exposedPositions.contains(postion) &&
                                        !"tempView".equals(view.getTag(R.id.tempFlag)) &&
                                        !view.equals(loadMoreView)) {
                                    exposedPositions.add(postion);
                                    //防止多统计
                                    if (streamAd != null && streamAd.plat == 1) {
                                        // When plat is 1, the StreamAd is also told directly which
                                        // view and position were seen.
                                        streamAd.expouseView(view, postion);
                                    }
                                    // For plat 2 this callback re-measures the view after one
                                    // second, and for plats 1 and 3 it measures at once, before
                                    // reporting.
                                    if (newsCallback != null) {
                                        newsCallback.onExposure(streamAd.isAd(postion), view, postion);
                                    }
                                }
                            }
                        }
                        // Does nothing once listView is set, so calling it on every scroll
                        // callback is cheap.
                        ensureListHeader();

                        //滑动到底部自动拉取数据
                        if (lastVisibleIndex == totalItemCount) {
                            View view = listView.getChildAt(listView.getChildCount() - 1);
                            if (view != null && view.getBottom() == listView.getHeight()) {
                                tryLoadMore();
                            }
                        }
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        //滑动停止时自由点击拉取数据
                        if (lastVisibleIndex == totalItems && scrollState == SCROLL_STATE_IDLE) {
                            tryLoadMore();
                        }
                    }
                };
            }
            listView.setOnScrollListener(scrollListener);
        }

        //加载广告新闻资讯信息

        StreamManagerNew newsManager = new StreamManagerNew();
        showLoading();
        // The callback is rebuilt on every load and kept in a field, so the scroll listener always
        // reports exposure through the current one.
        newsCallback = new NewsCallBackChild() {
            //加载更多
            @Override
            public void onLoadMore(List<?> data) {
                // isLoading is cleared even for an empty batch, and an empty batch leaves the list
                // and footer unchanged.
                isLoading = false;
                if (data == null || data.size() == 0) {
                    return;
                }

                Log.d("JrttChannelFragment", "on Load More list size = " + data.size());
                if (streamInfos != null) {
                    // Big-picture flags are set on the new beans before they join the list, so
                    // earlier rows keep their flags.
                    setBigPicFlags((List<StreamInfoBean>) data);
                    streamInfos.addAll((List<StreamInfoBean>) data);
                    // With more than 6 rows the footer is hidden and scrolling drives further
                    // loads. Otherwise a tap is needed, because a short list may not scroll far
                    // enough to trigger it.
                    if (streamInfos.size() > 6) {
                        hideLoadMoreView();
                    } else {
                        showClickToLoadMore();
                    }
                    Log.d("JrttChannelFragment", "mStreamInfoBeenList size = " + streamInfos.size());
                    if (adapter != null) {
                        adapter.setList(streamInfos);
                    } else {
                        adapter = new StreamAdapter(context, streamInfos, streamAd);
                        listView.setAdapter(adapter);
                    }
                }

                // Only the new batch is counted, not the whole list.
                reportContentStats((List<StreamInfoBean>) data);
            }

            //加载更多失败
            @Override
            public void onLoadMoreFailed() {
                if (isLogEnabled) {
                    Log.d("JrttChannelFragment", "StreamAdStatisticonLoadMoreFailed");
                }
                // isLoading is cleared at once so a new request can be made. The failure footer
                // appears 1.5 s later through the handler, and onDestroy drops it if the fragment
                // goes away first.
                isLoading = false;
                StatisticsManager2.getInstance().newBuilder().setKey1(123)
                        .setKey2(statPlat).setKey3(channelId).markLoadFailed()
                        .report(context);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoadMoreError();
                    }
                }, 1500);
            }

            //异常回调
            @Override
            public void onError(final StreamAd streamAd, final String exception) {
                // Posted to the handler so the view work runs on its looper. The StreamAd is
                // stored even on error, so the footer retry has something to call.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JrttChannelFragment.this.streamAd = streamAd;
                        isLoading = false;
                        dismissRefreshDialog();
                        // "1" means no ads: a failure is counted, and the shimmer is hidden so the
                        // footer can show the no-ad message. "2" is counted as a load error, and
                        // any other code is only logged.
                        if (TextUtils.equals(exception, "1")) {
                            Log.d("JrttChannelFragment","no ad");
                            if (isLogEnabled) {
                                Log.d("JrttChannelFragment", " StreamAdStatistic onError hasUseLoadMore = " + hasUsedLoadMore + ", mStreamAD = " + streamAd);
                            }
                            StatisticsManager2.getInstance().newBuilder().setKey1(123)
                                    .setKey2(statPlat).setKey3(channelId)
                                    .markLoadFailed().report(context);
                            hideLoading();
                            // Before any load-more attempt, a single placeholder row gives the
                            // list its height so the footer has somewhere to show.
                            if (!hasUsedLoadMore) {
                                //listview预留空间
                                StreamInfoBean tempBean = new StreamInfoBean();
                                tempBean.setTemp(true);
                                List<StreamInfoBean> tempList = new ArrayList<>();
                                tempList.add(tempBean);
                                StreamAdapter adapter = new StreamAdapter(context, tempList, streamAd);
                                if (JrttChannelFragment.this.listView != null) {
                                    JrttChannelFragment.this.listView.setVisibility(View.VISIBLE);
                                    JrttChannelFragment.this.listView.setAdapter(adapter);
                                }
                            }
                            //无广告时在尾部显示提示
                            showLoadMoreFailed(0);
                        } else if (TextUtils.equals(exception, "2")) {
                            StatisticsManager2.getInstance().newBuilder().setKey1(123)
                                    .setKey2(statPlat).setKey3(channelId).markLoadError()
                                    .report(context);
                            Log.d("JrttChannelFragment","error exception");
                        } else {
                            Log.d("JrttChannelFragment","other exception " + exception);
                        }
                    }
                });
            }

            //错误统计
            @Override
            public void onErrorCode(String errorMsg) {
                if (isLogEnabled) {
                    Log.d("JrttChannelFragment", "StreamAdStatistic onErrorCode = " + errorMsg);
                }
                StatisticsManager2.getInstance().newBuilder().setKey1(128)
                        .setKey2(statPlat).setKey3(channelId)
                        .setValue(errorMsg)
                        .report(context);
            }

            //统计
            @Override
            public void onStreamRequest(int plat, int channelId) {
                if (isLogEnabled) {
                    Log.d("JrttChannelFragment","StreamAdStatistic stream request " + plat + " : " + channelId);
                }
                //锁屏时，平台统一加100
                plat = isLockScreen ? (plat + 100) : plat;
                StatisticsManager2.getInstance().newBuilder().setKey1(123)
                        .setKey2(plat).setKey3(channelId).markRequest()
                        .report(context);
            }

            //曝光统计，自定义View
            @Override
            public void onExposure(boolean isAD) {
                reportExposure(isAD);
            }

            @Override
            public void onExposure(final boolean isAD, final View view, final int position) {
                //plat 为2时延时1S再判断是否曝光
                if (streamAd != null && streamAd.plat == 2) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkExposure(view, position, isAD);
                        }
                    }, 1000);
                } else if (streamAd != null && (streamAd.plat == 1 || streamAd.plat == 3)) {
                    checkExposure(view, position, isAD);
                }
            }

            //广告点击
            @Override
            public void onClick(boolean isAd) {
                if (isLogEnabled) {
                    Log.d("JrttChannelFragment", "StreamAdStatistic onClick = " + isAd + " ,mIsLockScreen=" + isLockScreen);
                }
                // On the lock screen a click is also sent at once under its own fixed keys, in
                // addition to the per-channel click below.
                if (isLockScreen) {
                    //锁屏广告点击上报
                    StatisticsManager2.getInstance().newBuilder()
                            .setDescription("\u70ed\u70b9\u65b0\u95fb\u7684\u5c55\u793a")
                            .setKey2(91000)
                            .setKey3(5)
                            .markRequest().reportNow(context);
                }
                if (isAd) {
                    StatisticsManager2.getInstance().newBuilder().setKey1(123)
                            .setKey2(statPlat).setKey3(channelId).markAdClick()
                            .report(context);
                } else {
                    StatisticsManager2.getInstance().newBuilder().setKey1(123)
                            .setKey2(statPlat).setKey3(channelId).markContentClick()
                            .report(context);
                }
            }

            //请求到广告和资讯信息时回调
            @Override
            public void onGetNews(List<?> data, StreamAd streamAd) {
                // The size is logged only when data is not null.
                Log.d("JrttChannelFragment", "onGetNews list = " + (data == null ? null : data.size()) + ", mLv_info = " + listView
                        + ", streamAd = " + streamAd);
                // The refresh dialog is dismissed even for an empty result. An empty batch or a
                // missing StreamAd leaves the shimmer showing.
                dismissRefreshDialog();

                if (data == null || data.size() == 0 || streamAd == null) {
                    return;
                }
                hideLoading();
                ensureListHeader();
                if (listView != null) {
                    listView.setVisibility(View.VISIBLE);
                }
                Log.d("JrttChannelFragment", "list size = " + data.size());
                // A fresh list replaces the old one, and exposure tracking restarts so the new
                // rows can be counted.
                streamInfos = new ArrayList<>();
                setBigPicFlags((List<StreamInfoBean>) data);
                streamInfos.addAll((List<StreamInfoBean>) data);
                //创建并赋值适配器
                adapter = new StreamAdapter(context, streamInfos, streamAd);
                ensureListHeader();
                listView.setVisibility(View.VISIBLE);
                //重置曝光集
                exposedPositions.clear();
                listView.setAdapter(adapter);
                // A short first page shows the tap-to-load footer, because it may not fill the
                // screen enough to scroll.
                if (streamInfos.size() < 6) {
                    showClickToLoadMore();
                }
                // Stored last. tryLoadMore and the footer retries only request more once this is
                // non-null.
                JrttChannelFragment.this.streamAd = streamAd;
                reportContentStats((List<StreamInfoBean>) data);
            }

            //加载失败
            @Override
            public void onError(String msg) {
                dismissRefreshDialog();
            }

            // These overrides do nothing in this fragment.
            @Override
            public void onGet(StreamAd streamAd, int plat) {
            }

            @Override
            public void onGetSuccess(StreamAd streamAd, int plat) {
            }

            @Override
            public void onUseCache(StreamAd ad, int plat) {

            }

            @Override
            public void onFailAndUseCache(StreamAd ad) {
            }

            @Override
            public void onClick(StreamAd streamAd, int plat) {
            }
        };
        // The lock-screen request passes channelId and request_type 1 in a map. The normal request
        // passes channelId directly.
        if (isLockScreen) {
            HashMap<String, Integer> map = new HashMap<>();
            map.put("channelId", channelId);
            map.put("request_type", 1);
            newsManager.getStreamList(context, plat, map, newsCallback);
        } else {
            newsManager.getStreamList(context, plat, channelId, newsCallback);
        }
    }

    /**
     * Uses the same geometry as the scroll listener, but always against a one-third threshold, and
     * it measures the view at call time. Example: a 300 px row needs at least 100 px on screen. A
     * null view is ignored.
     */
    private void checkExposure(View view, int position, boolean isAD) {
        if (view == null) {
            return;
        }
        int[] location = new int[2];
        listView.getLocationOnScreen(location);
        screenY = location[1];

        int height = view.getHeight();
        int top = view.getTop();
        int bottom = view.getBottom();
        int top2 = screenY + top;
        int bottom2 = screenY + bottom;
        int visibleHeight = 0;
        if (bottom2 > screenHeight && top2 < screenHeight) {
            //view at screen bottom
            visibleHeight = screenHeight - top2;
        } else if (top2 < screenY && bottom2 > screenY) {
            //view at screen top
            visibleHeight = bottom2 - screenY;
        } else if (bottom2 <= screenHeight && top2 >= screenY) {
            visibleHeight = height;
        }

        boolean effective = visibleHeight >= height / 3;
        if (streamAd != null && streamAd.plat == 1) {
            effective = visibleHeight >= height / 3;
        }
        Log.d("JrttChannelFragment","custom view postion " + position + ", effective = " + effective
                + ", visiableHeight = " + visibleHeight + ", height = " + height);
        if (effective && visibleHeight > 0) {
            reportExposure(isAD);
        }
    }

    /**
     * Ads and articles go out as separate exposure events under statPlat and channelId.
     */
    private void reportExposure(boolean isAD) {
        if (isLogEnabled) {
            Log.d("JrttChannelFragment", "StreamAdStatistic onExposure = " + isAD + ", plat = " + plat);
        }
        if (isAD) {
            StatisticsManager2.getInstance().newBuilder().setKey1(123)
                    .setKey2(statPlat).setKey3(channelId).markAdExposure()
                    .report(context);
        } else {
            StatisticsManager2.getInstance().newBuilder().setKey1(123)
                    .setKey2(statPlat).setKey3(channelId).markContentExposure()
                    .report(context);
        }
    }

    //获取大小图类型
    private void setBigPicFlags(List<StreamInfoBean> infos) {
        if (plat != 2) {
            return;
        }
        //图片切换的概率为0时不执行
        if (bigImgRate == 0) {
            return;
        }
        for (int i = 0; i < infos.size(); i++) {
            StreamInfoBean info = infos.get(i);
            if (!info.isAd() || TextUtils.isEmpty(info.getImgUrl())) {
                continue;
            }
            Random random = new Random();
            int num = random.nextInt(10);   //获取10以内的随机数字
            Log.d("JrttChannelFragment","num = " + num + ", value = " + bigImgRate
                    + ", index = " + i + ", img size = " + info.getImages().size());
            if (num < bigImgRate && i > 0) {
                info.setBigPic(true);
            } else if (info.getImages().size() > 0) {
                info.setBigPic(false);
                info.setImgUrl("");
            }
        }
    }

    /**
     * Sends a load-success event, then counts. Example: 8 ads and 12 articles send "ad_8" and
     * "ar_12", and a zero count is not sent.
     */
    private void reportContentStats(List<StreamInfoBean> data) {
        StatisticsManager2.getInstance().newBuilder().setKey1(123)
                .setKey2(statPlat).setKey3(channelId).markLoadSuccess()
                .report(context);
        int adCount = 0;
        int arCount = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).isAd()) {
                adCount++;
            } else {
                arCount++;
            }
        }
        if (isLogEnabled) {
            Log.d("JrttChannelFragment","StreamAdStatistic" + "ad = " + adCount + ", \u8d44\u8baf\u6570" + "content = " + arCount);
        }
        if (adCount > 0) {
            String key = "ad_" + adCount;
            StatisticsManager2.getInstance().newBuilder().setKey1(123)
                    .setKey2(statPlat).setKey3(channelId).setValue(key)
                    .report(context);
        }
        if (arCount > 0) {
            String key = "ar_" + arCount;
            StatisticsManager2.getInstance().newBuilder().setKey1(123)
                    .setKey2(statPlat).setKey3(channelId).setValue(key)
                    .report(context);
        }
    }

    /**
     * The dialog is notified once and then dropped, so a later call does nothing.
     */
    private void dismissRefreshDialog() {
        if (refreshDialog != null) {
            refreshDialog.onAnimationEnd();
            refreshDialog = null;
        }
    }

    /*申明列表监听事件*/
    NewsCallBackChild newsCallback;
    AbsListView.OnScrollListener scrollListener;
    private int titleBarY = 0;
    private int screenHeight;
    /**
     * Written by both the scroll listener and checkExposure before each measurement, so it always
     * holds the list's latest on-screen top.
     */
    private int screenY;
    OnTopListener titleBarListener;

    /**
     * Stored so that loadStreamAd can apply it to a list found later. It is also applied at once
     * when the list already exists.
     */
    public void setTitleBarY(int titleBarY) {
        this.titleBarY = titleBarY;
        if (this.listView != null) {
            this.listView.setTitleBarY(titleBarY);
        }
    }

    /**
     * The lookup and footer setup run only while listView is null, so the footer is added once.
     * addFooterView's false flag makes it non-selectable, and it starts hidden. rootView must
     * already exist, which means onCreateView has run.
     */
    private void ensureListHeader() {
        if (listView == null) {
            listView = rootView.findViewById(R.id.lv_info);
            if (getActivity() instanceof JrttContentActivity) {
                listView.enabled = false;
            }
            if (loadMoreView == null) {
                loadMoreView = LayoutInflater.from(context).
                        inflate(R.layout.stream_lastitem_ly, null);
            }
            loadMoreText = (TextView) loadMoreView.findViewById(R.id.tv_lastitem);
            loadMoreText.setBackgroundColor(0);
            loadMoreIcon = (ImageView) loadMoreView.findViewById(R.id.iv_image);
            listView.addFooterView(loadMoreView, null, false);
            loadMoreView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("JrttChannelFragment", "onDestroyView");
        // The cached rootView is detached, so the next onCreateView can hand it to a new
        // container. Adding a view that still has a parent throws IllegalStateException.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        // Lets a rebuilt view record page completion again.
        isPageLoaded = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("JrttChannelFragment", "onDestroy: ");
        // Drops the pending delayed failure footer and the one-second exposure checks, so neither
        // touches views after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (isAutoStay) {
            if (receiverRegistered && visibleReceiver != null) {
                context.unregisterReceiver(visibleReceiver);
                receiverRegistered = false;
            }
        }
        // Cleared here, so late callbacks that check isLockScreen no longer take the lock-screen
        // reporting path.
        isLockScreen = false;
    }

    /**
     * 释放WEBVIEW
     */
    public void releaseWebView() {
        // Detaches the web view, pauses it, blanks it and destroys it, then nulls the field, so
        // getWebView returns null and refresh or scrollToTop skip it.
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webViewContainer.removeAllViews();

            webView.onPause();
            webView.removeAllViews();
            webView.loadUrl("about:blank");
            webView.freeMemory();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Starts true, and while it is true, untapped navigations stay inside the web view. The first
     * navigation that falls through to the end of shouldOverrideUrlLoading clears it.
     */
    private boolean openInApp = true;

    /**
     * 初始化WEBVIEW设置
     */
    private void initWebView(String url) {
        Log.v("JrttChannelFragment", "initWebView");
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        // Offline, the cache is preferred. Online, the default policy applies.
        if (!PhoneInfoUser.isNetworkAvailable(context)) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        webSettings.setJavaScriptEnabled(true);
        //设置高优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        //开启DOM storage 功能，缓存功能
        webSettings.setDomStorageEnabled(true);
        // The app cache lives under the app's private files directory.
        webSettings.setAppCachePath(context.getFilesDir().getAbsolutePath() + "/webcache");
        webSettings.setAppCacheEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (webView != null && view != null && url != null) {
                    // An empty hit-test extra means the navigation did not come from tapping a
                    // link or image. Once openInApp is false, non-http schemes go to an outside
                    // app with ACTION_VIEW, http links open CpuAdDetailActivity, and loading is
                    // overridden.
                    WebView.HitTestResult result = webView.getHitTestResult();
                    if (result == null || TextUtils.isEmpty(result.getExtra())) {
                        //不是通过点击的跳转：http链接在详情页打开，否则打开其他app
                        if (!openInApp) {
                            if (!url.startsWith("http")) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Intent i = new Intent(context, CpuAdDetailActivity.class);
                                i.putExtra("detail_url", url);
                                context.startActivity(i);
                            }
                            return true;
                        }
                    } else {
                        // For a tap, redirectCount goes from 0 to 1, meets the check and is reset.
                        // The URL is then handed off: tel, sms and mailto go to ACTION_VIEW,
                        // anything else goes to the detail activity.
                        redirectCount++;
                        if (redirectCount >= 1) {
                            redirectCount = 0;
                            if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                context.startActivity(intent);
                            } else {
                                Intent i = new Intent(context, CpuAdDetailActivity.class);
                                i.putExtra("detail_url", url);
                                context.startActivity(i);
                            }
                        } else {
                            view.loadUrl(url);
                        }
                        return true;
                    }
                }
                // Reached for untapped navigations while openInApp is still true. Clearing it
                // sends later untapped ones out of the web view. A pending clickCandidate on the
                // StreamWebView still opens the detail activity once.
                openInApp = false;
                if (webView.clickCandidate) {
                    Intent i = new Intent(context, CpuAdDetailActivity.class);
                    i.putExtra("detail_url", url);
                    context.startActivity(i);
                    webView.clickCandidate = false;
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);

            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress of 10 or less shows the shimmer. Anything above hides it and dismisses
                // a pending refresh dialog. At 100 the completion record is written once per view
                // lifetime.
                if (newProgress <= 10) {
                    showLoading();
                } else {
                    hideLoading();
                    dismissRefreshDialog();
                }
                if (newProgress == 100) {
                    if (!isPageLoaded) {
                        PageMonitor.record(context, 2, channelId); //2: 加载完成
                        Log.v("JrttChannelFragment", "isAlreadyLoadSuccess");
                        isPageLoaded = true;
                    }
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        webView.loadUrl(url);
        // Walks eight levels up from the container, checking each parent for null first. If the
        // eighth ancestor is a MainScrollView, it is kept.
        if (webViewContainer != null && webViewContainer.getParent() != null &&
                webViewContainer.getParent().getParent() != null &&
                webViewContainer.getParent().getParent().getParent() != null &&
                webViewContainer.getParent().getParent().getParent().getParent() != null &&
                webViewContainer.getParent().getParent().getParent().getParent().getParent() != null &&
                webViewContainer.getParent().getParent().getParent().getParent().getParent().getParent() != null &&
                webViewContainer.getParent().getParent().getParent().getParent().getParent().getParent().getParent() != null) {
            ViewParent realParent = webViewContainer.getParent().getParent().getParent().getParent().getParent().getParent()
                    .getParent().getParent();
            Log.d("JrttChannelFragment", "realParent = " + realParent);
            if (realParent != null && (realParent instanceof MainScrollView)) {
                this.mainScrollView = (MainScrollView) realParent;
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Unlike checkVisibleAndLoad, this always restarts the interval from now and sets wasVisible,
     * even if an interval was already running.
     */
    public void setStartTime() {
        boolean stayStart = (isAutoStay && isUserVisible && sReadyToLoad) ||
                (!isAutoStay && isUserVisible);
        Log.d("JrttChannelFragment", "setStartTime: stayStart = " + stayStart);
        if (stayStart) {
            startTime = System.currentTimeMillis();
            wasVisible = true;
        }
    }

    /**
     * Acts only on the page the pager reports as visible. The list scrolls smoothly, while the web
     * view jumps to the top.
     */
    public void scrollToTop() {
        Log.d("JrttChannelFragment", "smoothToFirstPosition: ");
        if (!getUserVisibleHint()) {
            return;
        }
        if (listView != null && listView.getChildCount() > 0) {
            listView.smoothScrollToPosition(0);
        }

        if (webView != null) {
            webView.setScrollY(0);
        }
    }

    //刷新操作
    public void refresh(AnimationEndListener dialog) {
        Log.d("JrttChannelFragment", "refresh " + dialog + ", " + isUserVisible + ", " + listView);
        refreshDialog = dialog;
        if (scrollListener != null) {
            scrollListener = null;
        }
        if (adapter != null) {
            adapter.setList(new ArrayList<>());
        }
        if (isUserVisible) {
            if (listView != null) {
                loadStreamAd();
            }
            if (webView != null) {
                webView.reload();
            }
        }
    }

    /**
     * Reacts only to the action built as the package name plus ".action_tab_change", and reads
     * "curr_position" with a default of -1. A null intent is ignored.
     */
    public class VisibleBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String pkg = context.getPackageName();
            String action = intent.getAction();
            if ((pkg + ".action_tab_change").equals(action)) {
                intent.getIntExtra("curr_position", -1);
            }
        }
    }

}
