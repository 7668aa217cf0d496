package com.galtenor.kxqp.photo_selector.model;

import android.net.Uri;

/**
 * One picture of the gallery: its file, its content uri when it has one, and its size.
 */
public class ImageInfo {
    public String name;
    public String path;
    public Uri uri;
    public int width;
    public int height;

    @Override
    public String toString() {
        return "ImageInfo{" + name + ", " + path + ", " + uri + ", " + width + "x" + height + "}";
    }
}
