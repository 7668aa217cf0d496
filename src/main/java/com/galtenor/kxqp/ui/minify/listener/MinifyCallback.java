package com.galtenor.kxqp.ui.minify.listener;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;

/**
 * Told by the minify grid when an app was put into a folder's preview, and when it was added to a
 * folder for good.
 */
public interface MinifyCallback {
    void onPreviewAdded(GaltenorAppInfo appInfo);

    void onAppAdded(GaltenorAppInfo appInfo);
}
