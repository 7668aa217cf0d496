/*
 * Wraps the Universal Image Loader singleton. Each display call first builds display options, and
 * building them is what lazily initialises the loader on first use with this class's cache and
 * thread settings. The once flag, guarded by mGetUserSync, records that initialisation has
 * happened, and getImageLoader returns null until then. getBitmap calls the library singleton
 * directly and loads synchronously, so it relies on an earlier display call having initialised the
 * loader.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoaderUtil {

    private final static String TAG = "ImageLoaderUtil";

    private static ImageLoader imageLoader;
    public static final QueueProcessingType DEFALUT_QUEUEPROCESSINGTYPE = QueueProcessingType.FIFO;

    /**
     * Returns null until the first displayImage or displayImageBg call has built options and
     * initialised the loader.
     */
    public static ImageLoader getImageLoader() {
        if (once) {
            return imageLoader;
        } else {
            return null;
        }
    }

    private static long sFirstInitTime;

    private static boolean inited = false;
    static boolean once = false;
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    private static void initImageLoader(Context context) {
        initImageLoader(context, DEFALUT_QUEUEPROCESSINGTYPE);
    }

    /**
     * Configures three worker threads at priority 4, one cached size per image in memory, a disk
     * cache of 100 files and 10 MB named by the URL's hash code, and debug logging. The queue
     * order comes from the type argument.
     */
    public static void initImageLoader(Context context, QueueProcessingType type) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(4)
                .tasksProcessingOrder(type)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(10 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCacheSize(10 * 1024 * 1024)
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(context))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple()).writeDebugLogs().build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    public static void displayImage(Context context, String url,
                                    ImageView imageview, ImageLoadingListener listener, int defaultNo,
                                    int emptyid, int errorid) {
        // Options are built first because that call performs the one-time initialisation;
        // imageLoader would still be null without it.
        DisplayImageOptions options = getDisplayImageOptions(context, defaultNo, emptyid, errorid, false);
        try {
            // Any error thrown by the call, including a Throwable such as OutOfMemoryError, is
            // printed and swallowed here.
            imageLoader.displayImage(url, imageview, options, listener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void displayImageBg(Context context, String url,
                                      com.nostra13.universalimageloader.core.imageaware.ImageViewAware fdBitmap, ImageLoadingListener listener, int defaultNo,
                                      int emptyid, int errorid, boolean bCorner) {

        loadImage(context, defaultNo, emptyid, errorid, bCorner, url,
                fdBitmap, listener);
    }

    private static void loadImage(Context context, int defaultNo, int emptyid,
                                  int errorid, boolean bCorner, String url,
                                  com.nostra13.universalimageloader.core.imageaware.ImageViewAware fdBitmap, ImageLoadingListener listener) {
        DisplayImageOptions options = getDisplayImageOptions(context, defaultNo, emptyid,
                errorid, bCorner);
        // Unlike displayImage, nothing is caught here, so errors thrown by the loader reach the
        // caller.
        imageLoader.displayImage(url, fdBitmap, options, listener);
    }

    private static Object mGetUserSync = new Object();
    /**
     * Blocks the calling thread until the image has loaded or failed.
     */
    public static Bitmap getBitmap(String url) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().considerExifParams(true).cacheInMemory(true).build();
        return  ImageLoader.getInstance().loadImageSync(url,options);
    }

    /**
     * 配置不同的显示
     */
    private static DisplayImageOptions getDisplayImageOptions(Context context,
                                              int defaultNo, int emptyid, int errorid, boolean bCorner) {
        // The lock stops two threads from initialising at once. once is set only after init
        // returns, so a failed initialisation is retried on the next call.
        synchronized (mGetUserSync) {
            if (!once) {
                initImageLoader(context);
                once = true;
            }
        }

        // Each call shows defaultNo while loading, emptyid for an empty URL and errorid on
        // failure, and waits 50 ms before loading. It caches in memory and on disk, downsamples by
        // powers of two, and decodes as RGB_565, which uses 2 bytes per pixel instead of 4.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultNo)
                .showImageForEmptyUri(emptyid)
                .showImageOnFail(errorid)
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(50)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .handler(new Handler(Looper.getMainLooper()));
        if (bCorner) {
            // Rounds corners with a radius of 20 pixels.
            builder.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20));// 设置圆角的图片
        }
        return builder.build();
    }

}
