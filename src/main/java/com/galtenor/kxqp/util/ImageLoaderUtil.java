package com.galtenor.kxqp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.a.a.b.b;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.c.a;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoaderUtil {

    private final static String TAG = "ImageLoaderUtil";

    private static ImageLoader imageLoader;
    public static final QueueProcessingType DEFALUT_QUEUEPROCESSINGTYPE = QueueProcessingType.FIFO;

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

    public static void initImageLoader(Context context, QueueProcessingType type) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).memoryCacheExtraOptions(480, 800)
                .a(3)
                .b(4)
                .tasksProcessingOrder(type)
                .a()
                .a(new com.nostra13.universalimageloader.a.b.a.b(2 * 1024 * 1024))
                .c(10 * 1024 * 1024)
                .d(13)
                .e(10 * 1024 * 1024)
                .f(100)
                .a(new b())
                .a(new a(context))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple()).b().build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    public static void displayImage(Context context, String url,
                                    ImageView imageview, ImageLoadingListener listener, int defaultNo,
                                    int emptyid, int errorid) {
        DisplayImageOptions options = getDisplayImageOptions(context, defaultNo, emptyid, errorid, false);
        try {
            imageLoader.displayImage(url, imageview, options, listener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void displayImageBg(Context context, String url,
                                      com.nostra13.universalimageloader.core.d.b fdBitmap, ImageLoadingListener listener, int defaultNo,
                                      int emptyid, int errorid, boolean bCorner) {

        loadImage(context, defaultNo, emptyid, errorid, bCorner, url,
                fdBitmap, listener);
    }

    private static void loadImage(Context context, int defaultNo, int emptyid,
                                  int errorid, boolean bCorner, String url,
                                  com.nostra13.universalimageloader.core.d.b fdBitmap, ImageLoadingListener listener) {
        DisplayImageOptions options = getDisplayImageOptions(context, defaultNo, emptyid,
                errorid, bCorner);
        imageLoader.displayImage(url, fdBitmap, options, listener);
    }

    private static Object mGetUserSync = new Object();
    public static Bitmap getBitmap(String url) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().d(true).b(true).build();
        return  ImageLoader.getInstance().loadImageSync(url,options);
    }

    /**
     * 配置不同的显示
     */
    private static DisplayImageOptions getDisplayImageOptions(Context context,
                                              int defaultNo, int emptyid, int errorid, boolean bCorner) {
        synchronized (mGetUserSync) {
            if (!once) {
                initImageLoader(context);
                once = true;
            }
        }

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .a(defaultNo)
                .b(emptyid)
                .c(errorid)
                .a(false)
                .d(50)
                .b(true)
                .c(true)
                .d(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .handler(new Handler(Looper.getMainLooper()));
        if (bCorner) {
            builder.a(new com.nostra13.universalimageloader.core.b.c(20));// 设置圆角的图片
        }
        return builder.build();
    }

}
