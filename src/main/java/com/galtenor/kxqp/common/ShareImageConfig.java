package com.galtenor.kxqp.common;

/** The picture shared with a pay-by-sharing request, and the answer of its download. */
public class ShareImageConfig {
    private static final String DEFAULT_IMAGE_URL = "https://images.example/app_img/share/share1.jpg";
    private static volatile String imageUrl = DEFAULT_IMAGE_URL;

    public interface Callback {
        void onResult(boolean success);
    }

    public static String getImageUrl() {
        return imageUrl;
    }

    /** The server's config may name another picture. */
    public static void setImageUrl(String url) {
        imageUrl = url == null || url.length() == 0 ? DEFAULT_IMAGE_URL : url;
    }
}
