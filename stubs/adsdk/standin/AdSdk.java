/*
 * Stand-in for the ad networks' SDKs (banner, native, splash, interstitial, rewarded video and
 * news-feed ads), which the app otherwise loads at run time as dynamic jars. It serves no ad:
 * every request is answered on the main thread with a "no fill" error, so each ad path of the
 * app runs through its request, statistics and fallback code.
 */
package adsdk.standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AdSdk {

    /** Error code of a request that got no ad. */
    public static final int ERROR_NO_FILL = 40020;
    public static final String ERROR_NO_FILL_MESSAGE = "no ad";
    /** Version reported for every network. */
    public static final String VERSION = "0";

    public interface AdListener {
        /** The request has been sent. */
        void onRequest();

        /** The network had no ad for this request. */
        void onNoAd(int code, String message);
    }

    private AdSdk() {
    }

    /**
     * Requests one ad of the given type from a network; the answer comes later on the main thread.
     */
    public static void load(Context context, int platform, int adType, String adId, final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRequest();
                listener.onNoAd(ERROR_NO_FILL, ERROR_NO_FILL_MESSAGE);
            }
        });
    }
}
