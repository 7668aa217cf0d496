/*
 * Decides whether a clicked URL is a download or a web page and opens AliWebViewActivity for it.
 * isDownLoad connects on a new thread, guesses the content type from the first bytes of the
 * response and posts a DOWNLOAD or TOWEBVIEW message carrying the URL to mHandler. The handler
 * starts the activity with a "type" of "apk" for downloads and without one for pages. Local H5
 * URLs skip the check and open directly with the "apk" type. Every launch uses the context kept in
 * the static mContext.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.ui.ad.HtcBanner;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownLoadApk {

    private static DownLoadApk mDownLoadApk = null;
    private final static int DOWNLOAD = 101;
    private final static int TOWEBVIEW = 102;
    private static final String DOWNLOAD_APK = "apk";
    /**
     * API level 24, Android 7.0.
     */
    private static final int SDK_VERSION_N = 24;
    private static final String TAG = "DownLoadApk";
    public Map<String, HtcBanner> htcBannerMap = new HashMap<String, HtcBanner>();
    public HtcBanner htcBanner = new HtcBanner();

    private static Context mContext;


    /**
     * A new instance is made only while mContext is null, so the first caller's context is kept
     * and later context arguments are ignored.
     */
    public static DownLoadApk getInstance(Context context) {
        Log.d(TAG, "getInstance:_");
        if (mContext == null) {
            synchronized (DownLoadApk.class) {
                if (mContext == null) {
                    mDownLoadApk = new DownLoadApk(context);
                }
            }
        }
        return mDownLoadApk;
    }


    private DownLoadApk(Context context) {
        mContext = context;


    }


    public void isDownLoad(final String url) {
        isDownLoad(url, false);
    }

    /**
     * 判断网址是否是apk
     *
     * @param isLocalH5 是否为本地H5
     */
    public void isDownLoad(final String url, boolean isLocalH5) {

        // Both cases return quietly with no callback or launch.
        if (mContext == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (isLocalH5) {
            Log.d(TAG, "click_url:_" + url);
            Intent intent = new Intent();
            intent.setClassName(mContext, "com.galtenor.kxqp.ui.AliWebViewActivity");
            intent.putExtra("click_url", url);
            intent.putExtra("type", "apk");
            mContext.startActivity(intent);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection uc = null;
                try {

                    // Runs off the calling thread because opening the connection and reading its
                    // stream block.
                    URL ur = new URL(url);
                    uc = (HttpURLConnection) ur.openConnection();
                    uc.connect();
                    // The type is guessed from the leading bytes of the body and is null when they
                    // are not recognised; BufferedInputStream supplies the mark and reset the
                    // guess needs.
                    String type = uc.guessContentTypeFromStream(new BufferedInputStream(uc.getInputStream()));
                    Log.d(TAG, "contentType:_" + type);
                    Message message = mHandler.obtainMessage();
                    // On API 24 and later a null type also counts as a download; before that only
                    // "application/zip" does, so a body with no recognised type goes to DOWNLOAD
                    // on 24 and later but to TOWEBVIEW below it.
                    if (Build.VERSION.SDK_INT >= SDK_VERSION_N) {
                        if (TextUtils.equals("application/zip", type) || TextUtils.isEmpty(type)) {
                            message.what = DOWNLOAD;
                        } else {
                            message.what = TOWEBVIEW;
                        }
                    } else {
                        if (TextUtils.equals("application/zip", type)) {
                            message.what = DOWNLOAD;
                        } else {
                            message.what = TOWEBVIEW;
                        }
                    }
                    message.obj = url;
                    // A pending message with the same code is dropped so only the newest URL of
                    // that kind is opened; a pending message with the other code stays queued.
                    mHandler.removeMessages(message.what);
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "exception:_");
                    Message message = mHandler.obtainMessage();
                    message.what = TOWEBVIEW;
                    message.obj = url;
                    mHandler.removeMessages(message.what);
                    mHandler.sendMessage(message);
                } finally {
                    // Disconnects whether the type was read or an exception occurred.
                    if (uc != null) {
                        uc.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this instance, so
     * handleMessage runs on that thread, not on the download thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case DOWNLOAD:

                    // Same activity as the web path, told through the "type" extra to treat the
                    // URL as an APK.
                    final String uri = (String) msg.obj;
                    Intent intent1 = new Intent();
                    intent1.setClassName(mContext, "com.galtenor.kxqp.ui.AliWebViewActivity");
                    intent1.putExtra("click_url", uri);
                    intent1.putExtra("type", DOWNLOAD_APK);
                    mContext.startActivity(intent1);


                    break;

                case TOWEBVIEW:

                    toWebView((String) msg.obj);
                    break;

            }
        }
    };


    /**
     * No "type" extra is set, so the activity gets only the URL.
     */
    private void toWebView(String uri) {
        Log.d(TAG, "click_url:_" + uri);
        Intent intent = new Intent();
        intent.setClassName(mContext, "com.galtenor.kxqp.ui.AliWebViewActivity");
        intent.putExtra("click_url", uri);
        mContext.startActivity(intent);
    }


}
