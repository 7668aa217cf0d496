/*
 * Shows one stream channel page whose content is a child fragment obtained from StreamFactory. The
 * stream ad is fetched on a background thread in onActivityCreated, and again if still missing
 * when the page first becomes visible. loadStreamFragment runs at most once: if called before
 * hostActivity is known, it defers through pendingActivate; otherwise it swaps the child into
 * R.id.container on the main thread and reports event 123. setUserVisibleHint drives visibility
 * and also mirrors the scroll-intercept and top state into AppConfig.streamIntercept and the main
 * fragment's clean mask. Time on screen runs from startTime and is reported as event 124 on pause
 * or when the page is hidden.
 */
package com.galtenor.kxqp.stream;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.stream.impl.StreamAd;
import com.galtenor.kxqp.stream.util.StreamFactory;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.MainScrollView;
import com.galtenor.kxqp.util.ThreadPoolManager;

public class StreamChannelFragment extends Fragment {
    private Activity activity;
    private View rootView;
    private MainFragment mainFragment;
    private FragmentActivity hostActivity;
    private int channelId;
    private int platform;
    /**
     * Last top-of-scroll state from MainScrollView. While it is true, visibility changes toggle
     * the main fragment's clean mask.
     */
    private boolean isTop;
    /**
     * Last intercept state from MainScrollView. While it is true, this page's visibility is copied
     * into AppConfig.streamIntercept.
     */
    private boolean intercept;
    Handler handler = new Handler();
    /**
     * This class's own copy of the visibility hint, returned by its getUserVisibleHint override.
     */
    private boolean visibleHint;
    /**
     * A value of 0 means no stay interval is being timed; otherwise it holds the millis when
     * timing began.
     */
    private long startTime;
    private StreamAd streamAd;
    /**
     * Cleared as soon as loading starts, so the child fragment is requested at most once per
     * instance.
     */
    private boolean needsInit = true;
    /**
     * Set when a load was requested before hostActivity existed; the background task in
     * onActivityCreated resumes that load.
     */
    private boolean pendingActivate = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("KsChannelFragment", "onCreate");
        activity = getActivity();
        channelId = getArguments().getInt("id");
        platform = getArguments().getInt("plat");
        hostActivity = getActivity();
        // The page listens to the main scroll view only when it is hosted in MainActivity with a
        // MainFragment. Elsewhere, isTop and intercept stay false.
        if (activity instanceof MainActivity) {
            Fragment mainFragment = ((MainActivity) activity).getMainFragment();
            if (mainFragment instanceof MainFragment) {
                this.mainFragment = (MainFragment) mainFragment;
                MainScrollView mainScrollView = this.mainFragment.getMainScrollView();
                if (mainScrollView != null) {
                    mainScrollView.addStateListener(new MainScrollView.ScrollStateListener() {
                        @Override
                        public void onStreamStateChanged(boolean isTop) {
                            Log.d("KsChannelFragment", "stateChange: isTop = " + isTop + " vis = " + getUserVisibleHint());
                            StreamChannelFragment.this.isTop = isTop;
                            // Only the visible page drives the shared clean mask and intercept
                            // flag; hidden pages just record the state.
                            if (getUserVisibleHint()) {
                                StreamChannelFragment.this.mainFragment.setCleanMaskVisible(!isTop);
                            }
                        }

                        @Override
                        public void onInterceptChanged(boolean intercept) {
                            StreamChannelFragment.this.intercept = intercept;
                            Log.d("KsChannelFragment", "stateChange: intercept = " + intercept + " vis = " + getUserVisibleHint());
                            if (getUserVisibleHint()) {
                                AppConfig.streamIntercept = intercept;
                            }
                        }
                    });
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("KsChannelFragment", "onGreateView");
        // The inflated view is kept and returned again when the view is recreated.
        if (rootView == null) {
            rootView = LayoutInflater.from(hostActivity).inflate(
                    R.layout.activity_ks_stream, null);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetches the ad off the main thread. If a load was deferred, it then resumes that load on
        // the main thread.
        ThreadPoolManager.executeAd(new Runnable() {
            @Override
            public void run() {
                streamAd = StreamFactory.getStreamAd(hostActivity, 4);
                Log.d("KsChannelFragment", "onActivityCreated streamAd = " + streamAd);
                if (pendingActivate) {
                    pendingActivate = false;
                    ThreadPoolManager.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            loadStreamFragment();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean visibility = getUserVisibleHint();
        Log.d("KsChannelFragment", "onResume: visibleHint = " + visibility + " mStartTime = " + startTime);
        // Timing starts on resume only when the page is visible and no interval is open, so an
        // interval already running is not restarted.
        if (visibility) {
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("KsChannelFragment", "onPause: ");
        // Pausing closes the current interval, so time spent in the background is not counted.
        reportStayTime();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("KsChannelFragment", "stateChange: isTop = " + isTop + " mIntercept = " + intercept + " vis = " + isVisibleToUser + " mStartTime = " + startTime);
        visibleHint = isVisibleToUser;
        // The page's visibility is copied to the shared flag only while the main scroll view
        // reports intercepting.
        if (intercept) {
            AppConfig.streamIntercept = isVisibleToUser;
        }
        if (isTop) {
            if (mainFragment != null) {
                mainFragment.setCleanMaskVisible(!isVisibleToUser);
            }
        }
        if (isVisibleToUser) {
            loadStreamFragment();
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
        } else {
            // Hiding the page closes the interval. For example, visible at 10000 ms and hidden at
            // 25000 ms reports 15000 and resets startTime to 0.
            if (startTime != 0) {
                reportStayTime();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("KsChannelFragment", "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("KsChannelFragment", "onDestroy: ");
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        // Resets the shared flag so that a destroyed page does not leave interception switched on.
        AppConfig.streamIntercept = false;
    }

    /**
     * Sends event 124 with plat, channel and the elapsed milliseconds as a string, then resets
     * startTime. An elapsed time of zero or less sends nothing and keeps startTime.
     */
    private void reportStayTime() {
        Log.d("KsChannelFragment", "streamAdPause: mStartTime = " + startTime);
        if (startTime > 0) {
            long stayTime = System.currentTimeMillis() - startTime;
            Log.d("KsChannelFragment", "stayTime = " + stayTime + ", plat = " + platform + ", channel = " + channelId);
            if (stayTime > 0) {
                StatisticsManager2.getInstance().newEvent().setEventId(124).setPlat(platform).setChannel(channelId).setValue("" + stayTime).send(hostActivity);
                startTime = 0;
            }
        }
    }


    /**
     * The id and plat arguments set here are read back in onCreate.
     */
    public static StreamChannelFragment newInstance(int channelId, int plat) {

        StreamChannelFragment fragment = new StreamChannelFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", channelId);
        bundle.putInt("plat", plat);
        Log.d("KsChannelFragment", "plat = " + plat +", id = " + channelId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean getUserVisibleHint() {
        return visibleHint;
    }

    public void loadStreamFragment() {
        Log.d("KsChannelFragment", "setKsFragment: ");
        if (needsInit) {
            if (hostActivity == null) {
                pendingActivate = true;
                return;
            }
            needsInit = false;
            ThreadPoolManager.executeAd(new Runnable() {
                @Override
                public void run() {
                    // Reuses the ad already fetched in onActivityCreated when it is present.
                    if (streamAd == null) {
                        streamAd = StreamFactory.getStreamAd(hostActivity, 4);
                    }
                    ThreadPoolManager.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            Fragment fragment = StreamFactory.getStreamFragment(streamAd);
                            Log.d("KsChannelFragment", "onActivityCreated: streamFragment = " + fragment);
                            // getHost is checked because the fragment may have been detached while
                            // the background work ran. commitAllowingStateLoss lets the replace go
                            // through even after state has been saved.
                            if (fragment != null && getHost() != null) {
                                getChildFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                                StatisticsManager2.getInstance().newEvent().setEventId(123).setPlat(platform).setChannel(channelId).build().report(hostActivity);
                            }
                        }
                    });
                }
            });
        }
    }

}
