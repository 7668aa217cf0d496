package com.galtenor.kxqp.image;

import com.galtenor.kxqp.util.CommonData;

/**
 * Where the share pictures are fetched from: the picture sent with a share and the one that
 * recommends the app, both on the share server.
 */
public class ImageHelper {

    /**
     * Told whether the share picture is ready on disk.
     */
    public interface ImageCallback {
        void onResult(boolean status);
    }

    public static String getImageUrl() {
        return CommonData.ServerHost2UrlSsl + "invit/share1.jpg";
    }

    public static String getRecommendUrl() {
        return CommonData.ServerHost2UrlSsl + "invit/recommend.jpg";
    }
}
