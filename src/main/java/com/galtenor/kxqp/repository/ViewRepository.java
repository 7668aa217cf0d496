/*
 * Builds views and drawables ahead of time, usually on worker threads, and hands them to the UI
 * after a bounded wait. Each producer registers a CountDownLatch before doing the work and counts
 * it down when done. Each getter waits on that latch, 500 ms for views and 200 ms for drawables,
 * then returns whatever is stored, which may be null. The main-fragment view from inflate() is
 * handed out once per inflation, while named views stay cached until destroyed. Drawables are held
 * by SoftReference, so the garbage collector may clear them.
 */
package com.galtenor.kxqp.repository;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 视图缓存中心
 */
public class ViewRepository {

    private static final String TAG = "ViewRepository";

    public static final String VIEW_STREAM = "main_fragment_custom_container";
    public static final String VIEW_CENTER = "ly_old_center";
    public static final String VIEW_REFRESH = "main_fragment_refresh";
    public static final String VIEW_MENU = "lyl_menu_top";
    public static final String VIEW_SPLASH = "main_fragment_rsplash";
    public static final String VIEW_BANNER = "main_fragment_banner";
    public static final String VIEW_MAIN = "ly_mainfragment";
    public static final String VIEW_OFF_STANDARD = "lyl_off_standard_position";
    public static final String VIEW_OFFSTANDARD_FRAME = "main_fragment_offstandard";
    public static final String VIEW_TIPS = "main_fragment_tips";
    public static final String VIEW_GRID_RECOMMEND = "icon_category_type_recomm";
    public static final String VIEW_GRID_DATA_MOVE = "icon_category_type_data_move";

    private static ViewRepository sInstance;

    /**
     * The context from the first getInstance call is kept as it is and used for every later
     * inflation and decode.
     */
    private Context mContext;
    /**
     * Each cold-launch flag starts true and is cleared by its own check method.
     */
    private boolean isColdLaunch = true;
    private boolean isColdLaunch2 = true;
    private volatile View mView;
    /**
     * One latch per name, shared by named views and drawables, so a layout and a drawable with the
     * same name replace each other's latch.
     */
    private Map<String, CountDownLatch> mLatchMap;
    private volatile CountDownLatch mCountDownLatch;
    private Map<String, View> mViewNameMap;
    private Map<String, SoftReference<Drawable>> mDrawableMap;

    /**
     * How many times the current main view has been handed out; getView hands it out only while
     * this is 0.
     */
    private volatile int mHolders = 0;

    private ViewRepository(Context context) {
        mContext = context;
        mLatchMap = Collections.synchronizedMap(new HashMap<String, CountDownLatch>());
        mViewNameMap = Collections.synchronizedMap(new HashMap<String, View>());
        mDrawableMap = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
    }

    public static synchronized ViewRepository getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ViewRepository(context);
        }
        return sInstance;
    }

    /**
     * Resets the hand-off state before inflating, so getView waits on the new latch. The latch is
     * counted down even when inflation throws; mView then stays null and waiters get null without
     * sitting out the timeout.
     */
    public void inflate() {
        mView = null;
        mHolders = 0;
        mCountDownLatch = new CountDownLatch(1);
        try {
            // A null parent gives a detached view that can be attached later.
            mView = LayoutInflater.from(mContext).inflate(R.layout.ly_mainfragment, null);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        mCountDownLatch.countDown();
    }

    public void inflate(String layoutName) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // Registered before creation, so a getView(layoutName) that arrives during inflation waits
        // instead of returning null.
        mLatchMap.put(layoutName, countDownLatch);
        try {
            View view = DeviceViewHelper.createView(mContext, layoutName);
            mViewNameMap.put(layoutName, view);
            countDownLatch.countDown();
        } catch (Exception ignored) {
            // On failure the latch is removed without being counted down, so getView(layoutName)
            // returns null at once instead of waiting.
            mLatchMap.remove(layoutName);
        }
    }

    public void decodeBitmap(String name) {
        // Sets the calling thread to default priority before decoding.
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        CountDownLatch countDownLatch = new CountDownLatch(1);
        mLatchMap.put(name, countDownLatch);
        Drawable drawable = DeviceViewHelper.loadDrawable(mContext, name);
        mDrawableMap.put(name, new SoftReference<>(drawable));
        countDownLatch.countDown();
    }

    public View getView() {
        if (mCountDownLatch != null && mHolders == 0) {
            Log.d(TAG, "ViewRepository/getView:waiting...");
            try {
                // The timeout result is ignored: after 500 ms the method goes on and may return
                // null.
                mCountDownLatch.await(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "ViewRepository/getView:" + e.toString());
            }
            // A hand-off clears mView and raises mHolders. After one inflation, the first call
            // gets the view and a second call gets null until inflate or destroyView resets the
            // count.
            mHolders++;
            View retView = mView;
            mView = null;
            return retView;
        }
        return null;
    }

    public View getView(String layoutName) {
        CountDownLatch countDownLatch = mLatchMap.get(layoutName);
        if (countDownLatch != null) {
            Log.d(TAG, "ViewRepository/getView(layoutName):waiting..." + layoutName);
            try {
                countDownLatch.await(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "ViewRepository/getView:" + e.toString());
            }
            // The view stays in the map, so repeated calls return the same instance until
            // destroyView is called.
            return mViewNameMap.get(layoutName);
        } else {
            return null;
        }
    }

    public Drawable getDrawable(String name) {
        CountDownLatch countDownLatch = mLatchMap.get(name);
        if (countDownLatch != null) {
            Log.d(TAG, "ViewRepository/getDrawable:waiting..." + name);
            try {
                countDownLatch.await(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "ViewRepository/getDrawable:" + e.toString());
            }
            SoftReference<Drawable> drawableSoftReference = mDrawableMap.get(name);
            // The soft reference may already be cleared, which gives null even though decoding
            // finished.
            return drawableSoftReference != null ? drawableSoftReference.get() : null;
        }
        return null;
    }

    /**
     * The first call returns true, and every later call returns false.
     */
    public boolean checkColdLaunch() {
        boolean retValue = isColdLaunch;
        isColdLaunch = false;
        return retValue;
    }

    public boolean checkColdLaunch2() {
        boolean retValue = isColdLaunch2;
        isColdLaunch2 = false;
        return retValue;
    }

    /**
     * Until the worker's inflate installs its own latch, getView waits on pendingLatch, which is
     * released after inflation finishes. Named views are cleared but their latches are kept, so
     * getView(name) for an earlier name finds a counted-down latch and returns null without
     * waiting.
     */
    public void destroyView() {
        mView = null;
        final CountDownLatch pendingLatch = new CountDownLatch(1);
        mCountDownLatch = pendingLatch;
        mHolders = 0;
        mViewNameMap.clear();
        ThreadPoolManager.executeComputation(new Runnable() {
            @Override
            public void run() {
                inflate();
                pendingLatch.countDown();
            }
        });
    }

    public void destroyView(String name) {
        // The latch is removed too, so a later getView(name) returns null without waiting.
        mLatchMap.remove(name);
        mViewNameMap.remove(name);
    }

    public void removeDrawable(String name) {
        // The latch stays, so getDrawable passes its counted-down latch at once and returns null.
        mDrawableMap.remove(name);
    }

}
