/*
 * Stand-in for the ad networks' SDKs (banner, native, splash, interstitial, rewarded video and
 * news-feed ads), which the app otherwise loads at run time as dynamic jars. It serves no ad:
 * every request is answered on the main thread with a "no fill" error, so each ad path of the
 * app runs through its request, statistics and fallback code. Only a test's own call to offer()
 * makes a network fill requests, at a given price, with a plain placeholder ad.
 */
package adsdk.standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class AdSdk {

    /** Error code of a request that got no ad. */
    public static final int ERROR_NO_FILL = 40020;
    public static final String ERROR_NO_FILL_MESSAGE = "no ad";
    /** Version reported for every network: one that has the close callback and position ids. */
    public static final String VERSION = "21";

    private static final Map<Integer, Integer> OFFERS = new HashMap<>();

    public interface AdListener {
        /** The request has been sent. */
        void onRequest();

        /** The network had no ad for this request. */
        void onNoAd(int code, String message);

        /** The network filled the request with a placeholder ad at this price; formats without a placeholder get no ad. */
        default void onAd(int price) {
            onNoAd(ERROR_NO_FILL, ERROR_NO_FILL_MESSAGE);
        }
    }

    private AdSdk() {
    }

    /**
     * Makes the network of this platform fill every request at this price (a test's own call).
     */
    public static synchronized void offer(int platform, int price) {
        OFFERS.put(platform, price);
    }

    public static synchronized void clearOffers() {
        OFFERS.clear();
    }

    private static synchronized Integer offerOf(int platform) {
        return OFFERS.get(platform);
    }

    /**
     * Requests one ad of the given type from a network; the answer comes later on the main thread.
     */
    public static void load(Context context, int platform, int adType, String adId, final AdListener listener) {
        if (listener == null) {
            return;
        }
        final Integer price = offerOf(platform);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRequest();
                if (price != null) {
                    listener.onAd(price);
                } else {
                    listener.onNoAd(ERROR_NO_FILL, ERROR_NO_FILL_MESSAGE);
                }
            }
        });
    }
}
