package com.galtenor.kxqp.common;

import com.galtenor.kxqp.util.CommonData;

/** The picture shared with a pay-by-sharing request, and the answer of its download. */
public class ShareImageConfig {

    public interface Callback {
        void onResult(boolean success);
    }

    /** The share picture on the app's picture server. */
    public static String getImageUrl() {
        return CommonData.cdnServerHostUrl + "app_img/share/share1.jpg";
    }
}
