/*
 * Collects Android bitmap helpers and a singleton bridge to an image-picker screen. Static methods
 * scale, crop to a circle, decode with subsampling, read EXIF rotation, rotate, compress and save
 * bitmaps, and choose cache or storage folders; initImageLoader configures Universal Image Loader
 * and fills the shared defaultDisplayOptions. The instance methods run in order: openImageShow
 * stores a ResultCallback and starts ImageShowActivity, then loadSelectedImage or
 * dispatchSelectedPath reads the first entry of ImageSelectorManager's selection and reports to
 * that stored callback. The callback lives on the singleton, so each openImageShow call replaces
 * the previous one.
 */
package com.galtenor.kxqp.photo_selector.bitmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.photo_selector.activity.ImageShowActivity;
import com.galtenor.kxqp.photo_selector.data.ImageSelectorManager;
import com.galtenor.kxqp.photo_selector.model.ImageInfo;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.yingyongbao.ui.util.FeedbackIdChecker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Static helpers need no instance; the single instance only carries the callback and listener that
 * link the picker screen to the later load step.
 */
public class CustomImageUtil {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static CustomImageUtil instance = null;

    /**
     * Set by openImageShow and read by loadSelectedImage and dispatchSelectedPath; it stays set
     * until the next openImageShow call, and every report is skipped while it is null.
     */
    private ResultCallback callback;

    /**
     * Told the chosen path after a bitmap is delivered successfully; nothing happens when it is
     * null.
     */
    private PathListener pathListener;

    /**
     * Stays null until initImageLoader has run, so readers must call that first.
     */
    public static DisplayImageOptions defaultDisplayOptions;


    private CustomImageUtil() {

    }

    /**
     * 单例实现
     */
    public static CustomImageUtil getInstance() {
        // The first check skips locking once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (CustomImageUtil.class) {
                if (instance == null) {
                    instance = new CustomImageUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 创建圆形的Bitmap对象.(先按bitmapSize缩放，再从中心截取正方形区域。)
     *
     * @param bitmap       原始的Bitmap对象。
     * @param bitmapSize   输入输出bitmap的默认宽高。
     * @param targetHeight 截取区域的最大高度，小于等于0时取缩放后图片的高度。
     * @param strokeWidth  环形边界的宽度，px为单位。
     * @param strokeColor  环形边界的颜色。宽度为0时，无需设置。
     * @return 目标圆形的Bitmap对象。
     */
    public static Bitmap createRoundedBitmap(Bitmap bitmap, int bitmapSize, int targetHeight, int strokeWidth, int strokeColor) {
        // A recycled bitmap can no longer be drawn, so it is treated like a missing one and null
        // is returned.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        float dstBitmapWidth = bitmapSize;//dstBitmap的size设为原size
        // The scaled copy's width is bitmapSize and its height keeps the aspect ratio; with
        // bitmapSize of 0 or less the original comes back unscaled and the crop width below falls
        // back to its raw width.
        bitmap = scaleBitmap(bitmap, bitmapSize);//将原图的大小缩放到指定大小
        int bitmapRawWidth = bitmap.getWidth();//第1步中处理过的图的宽
        int bitmapRawHeight = bitmap.getHeight();//第1步中处理过的图的高
        int truncateWidth = dstBitmapWidth <= 0 ? bitmapRawWidth : (int) dstBitmapWidth;
        int truncateHeight = targetHeight <= 0 ? bitmapRawHeight : targetHeight;
        //裁剪，防止原始的Bitmap的宽度或高度超过指定大小
        int targetTruncateWidth = truncateWidth > bitmapRawWidth ? bitmapRawWidth
                : truncateWidth;
        int targetTruncateHeight = truncateHeight > bitmapRawHeight ? bitmapRawHeight
                : truncateHeight;
        // The crop is made square by taking the smaller of width and height. Example: a 400x300
        // source with bitmapSize 200 and targetHeight 0 scales to 200x150, the crop sides are 200
        // and 150, and the square side becomes 150.
        targetTruncateWidth = targetTruncateWidth > targetTruncateHeight ? targetTruncateHeight
                : targetTruncateWidth;
        // 半径取边长的一半，得到圆形
        float roundPx = targetTruncateWidth / 2;

        // These bounds centre the square in the scaled image; for the 200x150 example they give
        // left 25, top 0, right 175, bottom 150.
        float left = (bitmapRawWidth - targetTruncateWidth) / 2;//距离原始图左部的距离
        float top = (bitmapRawHeight - targetTruncateWidth) / 2;//距离原始图顶部的距离
        float right = (bitmapRawWidth + targetTruncateWidth) / 2;
        float bottom = (bitmapRawHeight + targetTruncateWidth) / 2;
        float clipWidth = targetTruncateWidth;
        float dstWidth = targetTruncateWidth;
        float dstHeight = dstWidth;

        Bitmap output = Bitmap.createBitmap((int) dstWidth, (int) dstHeight,
                Bitmap.Config.ARGB_8888);//创建空的Bitmap对象
        Canvas canvas = new Canvas(output);//画布对象
        Paint paint = new Paint();//新建画笔
        Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);//IN源截取区域(原图)
        Rect dst = new Rect(
                0,
                0,
                (int) (dstWidth), (int) (dstWidth));//OUT目标显示区域(目标图)

        RectF rect = new RectF(dst);//目标区域(目标图)

        paint.setAntiAlias(true);// 设置画笔无锯齿

        // Clears the canvas to fully transparent so the corners outside the circle stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0); // 填充整个Canvas

        paint.setColor(0xff424242); // 设置颜色
        // A rounded rectangle whose corner radius is half its side is a circle; only its colour's
        // opacity matters, because it serves as the mask for the next draw.
        canvas.drawRoundRect(rect, roundPx, roundPx, paint);// 画圆形遮罩

        // 设置两张图片相交时的模式
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps bitmap pixels only where the mask is already opaque, so the square crop
        // comes out clipped to the circle.
        canvas.drawBitmap(bitmap, src, dst, paint); // 以Mode.SRC_IN模式合并bitmap和已经存在的canvas

        // 绘制装饰边框(环形边框)
        if (strokeWidth > 0) {
            Paint drawPaint = new Paint();
            drawPaint.setStyle(Paint.Style.STROKE);
            drawPaint.setAntiAlias(true);
            drawPaint.setColor(strokeColor);
            drawPaint.setStrokeWidth(strokeWidth);
            final float radiusX = dstWidth / 2.0F;
            final float radiusY = radiusX;
            // A stroke is centred on its path, so taking half the stroke width off the radius
            // keeps the ring inside the bitmap: a 150 side with a 4px stroke gives radius 73
            // around centre 75, and the ring's outer edge lands on 75.
            final float buttonRadius = (clipWidth - strokeWidth) / 2;
            canvas.drawCircle(radiusX, radiusY, buttonRadius, drawPaint);
        }
        return output;
    }

    /**
     * 按宽度缩放图片
     *
     * @param bitmap
     * @param maxLength 缩放后的宽度
     * @return
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int maxLength) {
        // A size of zero or less means no scaling and returns the same object.
        if (maxLength <= 0) {
            return bitmap;
        }
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        float scaleWidth, scaleHeight, scale;
        // Both branches compute the factor as maxLength over the width, so the result is always
        // maxLength wide and the height follows the ratio: 400x300 with maxLength 200 gives 0.5
        // and a 200x150 bitmap.
        if (width >= height) {
            scale = maxLength / (float) width;
            scaleWidth = scale;
            scaleHeight = scale;
        } else {
            scale = maxLength / (float) width;
            scaleWidth = scale;
            scaleHeight = scale;
        }
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
                true);
        return bitmap;
    }


    /**
     * 取缓存目录路径
     **/
    public static String getCachePath(Context context) {
        String rootPath = "";
        // 判断是否存在sd卡
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
        // External cache is tried first when storage is mounted, internal cache is the fallback,
        // and an empty string is returned if neither directory is available.
        if (sdCardExist) {
            File cache = context.getExternalCacheDir();
            if (cache != null) {
                rootPath = cache.getPath();
            } else {
                cache = context.getCacheDir();
                if (cache != null) {
                    rootPath = cache.getPath();
                }
            }
        } else {// 不存在SD卡
            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                rootPath = cacheDir.getPath();
            }
        }
        Log.d("CustomImageUtil", "rootPath = " + rootPath);
        return rootPath;
    }


    /**
     * Returns a directory path ending in a separator, without creating it: a hidden folder under
     * the external storage root when storage is mounted, otherwise a folder of that name in the
     * app's data directory.
     */
    public static String getStoragePath(Context mContext, String dirName) {
        String SDCardRoot = "/.android/.system";
        String SDCardPath = SDCardRoot + File.separator + dirName + File.separator;
        String packageName = mContext.getPackageName();
        String path;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().toString()
                    + SDCardPath;
        } else {
            path = mContext.getApplicationInfo().dataDir
                    + File.separator
                    + dirName
                    + File.separator;
        }
        return path;
    }

    /**
     * 取得userIcon存放路径
     *
     * @param mContext
     * @return
     */
    public static String getUserIconPath(Context mContext) {
        // Resolves to the ".usericon" folder through getStoragePath, so it follows the same
        // mounted-or-internal choice.
        return getStoragePath(mContext, ".usericon");
    }

    /**
     * 取sd卡路径
     **/
    public static File getDualaidDir(String dirName) {
        String rootPath = null;
        String podCast = File.separator + "dualaid"
                + File.separator + dirName + File.separator;
        // 判断是否存在sd卡
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
        // Prefers the external storage root, falls back to the system data directory, and in every
        // case appends a fixed subfolder named after dirName; the returned File is not created on
        // disk.
        if (sdCardExist) {
            File sd = Environment.getExternalStorageDirectory();
            if (sd != null) {
                rootPath = sd.getPath();
            } else {
                sd = Environment.getDataDirectory();
                if (sd != null) {
                    rootPath = sd.getPath();
                }
            }
        } else {// 不存在SD卡
            File cache = Environment.getDataDirectory();
            if (cache != null) {
                rootPath = cache.getPath();
            }
        }

        rootPath = rootPath + podCast;
        File file = new File(rootPath);

        return file;
    }

    public static void initImageLoader(Context context) {

        // The disk cache lives under the "cache" subfolder from getDualaidDir.
        File cacheDir = CustomImageUtil.getDualaidDir("cache");
        int memoryCacheSize = 52428800;
        // Memory entries are limited to 1080x1920, tasks run first in first out, only one size of
        // each image is kept in memory, and the disk cache caps total bytes and file count while
        // naming files by hash code.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .memoryCacheExtraOptions(1080, 1920)
                .diskCacheExtraOptions(1080, 1920, null)
                .threadPriority(4)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(memoryCacheSize))
                .memoryCacheSize(memoryCacheSize)
                .memoryCacheSizePercentage(13)
                .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDir))//缓存路径
                .diskCacheSize(200 * 1024 * 1024)
                .diskCacheFileCount(500)
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
                .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context.getApplicationContext()))
                .imageDecoder(new com.nostra13.universalimageloader.core.decode.BaseImageDecoder(false))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .writeDebugLogs()
                .build();
        // Must run before any ImageLoader display call; the loader is a process-wide singleton.
        ImageLoader.getInstance().init(config);

        // The id returned for the name "ic_dele" becomes the image shown both when loading fails
        // and when the URI is empty.
        int resId = DeviceViewHelper.getDrawableId(context, "ic_dele");
        Log.d("CustomImageUtil", "resId = " + resId);

        DisplayImageOptions.Builder displayBuilder = new DisplayImageOptions.Builder();
        // The shared options cache in memory and on disk, decode to RGB_565, honour EXIF
        // orientation, clear the view before loading and wait 50 ms before each load.
        defaultDisplayOptions = displayBuilder
                .showImageOnFail(resId)
                .showImageForEmptyUri(resId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)//图片解码格式
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT) //图片缩放方式
                .resetViewBeforeLoading(true)
                .delayBeforeLoading(50)
                .build();
    }

    /**
     * 获取合适的缩放比例的bitmap
     *
     * @param imagePath 图片路径
     * @param reqWidth  需要的宽
     * @param reqHeight 需要的高
     * @return
     */
    public static Bitmap decodeSampledBitmap(String imagePath, int reqWidth, int reqHeight) {
        // An empty or null path returns null without touching the file system.
        if (!TextUtils.isEmpty(imagePath)) {
            final BitmapFactory.Options options = new BitmapFactory.Options();

            // 先通过这个来获取图片的原始宽度和高度
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated, which gives the sizes calculateInSampleSize needs.
            BitmapFactory.decodeFile(imagePath, options);
            // 得到缩放比例
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            Log.d("CustomImageUtil", "inSampleSize = " + options.inSampleSize);
            // 实际的decode获取缩放后的图片数据
            options.inJustDecodeBounds = false;
            // Can still return null if the file is missing or not a decodable image.
            return BitmapFactory.decodeFile(imagePath, options);
        }
        return null;
    }

    // 计算缩放比例
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw width and height of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Keeps doubling the factor while half the image, divided by it, still covers both
        // requested sides, so the decoded image is never smaller than requested. Example:
        // 4000x3000 with 800x800 requested halves to 2000x1500; factor 2 passes (2000 and 1500 are
        // at least 800), factor 4 fails (750 is below 800), giving 2 and a 2000x1500 decode.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // 调整比例大小
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * switch to another activity to show the images on the phone.
     *
     * @param context
     * @param callback
     */
    public void openImageShow(Context context, ResultCallback callback) {
        // Defaults to cropping and to a non-original image.
        openImageShow(context, callback, true);
    }


    public void openImageShow(Context context, ResultCallback callback, boolean needCrop) {
        openImageShow(context, callback, needCrop, false);
    }

    public void openImageShow(Context context, ResultCallback callback, boolean needCrop, boolean origin) {
        // Stored before the context check, so even a refused launch replaces the earlier callback.
        this.callback = callback;
        if (context != null && context instanceof Activity) {
            Intent it = new Intent(context, ImageShowActivity.class);
            it.putExtra("needCrop", needCrop);
            it.putExtra("origin", origin);
            // getIdentifier returns 0 when no such anim resource exists, and a 0 transition id
            // means no animation.
            int animId_enter = context.getResources().getIdentifier("slide_left_in", "anim", context.getPackageName());
            int animId_exit = context.getResources().getIdentifier("slide_left_out", "anim", context.getPackageName());
            context.startActivity(it);
            ((Activity) context).overridePendingTransition(animId_enter, animId_exit);
        } else {
            Log.d("CustomImageUtil", "context is null or context is not a activity");
        }
    }

    /**
     * decode the selected image and pass the final bitmap object to CallBack
     */
    public void loadSelectedImage() {
        // Without cropping the image is decoded against a 400x400 target.
        loadSelectedImage(false);
    }

    public void loadSelectedImage(boolean needCrop) {
        // Only the first selected image is used; an empty or null selection returns quietly with
        // no callback at all.
        ArrayList<ImageInfo> list = ImageSelectorManager.getInstance().getSelectedImages();
        if (list != null && list.size() > 0) {
            Log.d("CustomImageUtil", "image info :  name = " + list.get(0).name + " path = " + list.get(0).path);

            String imagePath = list.get(0).path;
            if (imagePath != null) {
                Bitmap bitmap = null;
                try {
                    if (needCrop) {
                        // Cropping asks for a larger 800x800 target, likely to leave detail for
                        // the crop; otherwise 400x400 is enough.
                        bitmap = decodeSampledBitmap(imagePath, 800, 800);
                    } else {
                        bitmap = decodeSampledBitmap(imagePath, 400, 400);
                    }
                    if (bitmap != null) {
                        // Rotation is read from the file's EXIF data and applied so the delivered
                        // bitmap appears upright.
                        final int orientation = readExifRotation(imagePath);
                        bitmap = rotateBitmap(orientation, bitmap);
                        if (callback != null) {
                            // The bitmap goes to the callback before the path listener is told,
                            // and both happen only on a successful decode.
                            callback.onBitmapReady(bitmap);
                        }
                        if (pathListener != null) {
                            pathListener.onPathSelected(imagePath);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailed("bitmap is null");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("CustomImageUtil", "exception = " + e.getMessage());
                    if (callback != null) {
                        callback.onFailed("has exception");
                    }
                }
            } else {
                if (callback != null) {
                    callback.onFailed("imagePath is null");
                }
            }
        }
    }

    public void dispatchSelectedPath() {
        ArrayList<ImageInfo> list = ImageSelectorManager.getInstance().getSelectedImages();
        if (list != null && list.size() > 0) {
            Log.d("CustomImageUtil", "image info :  name = " + list.get(0).name + " path = " + list.get(0).path);

            String imagePath = list.get(0).path;

            if (imagePath != null) {
                // Only a SimpleCallback receives the path; a plain ResultCallback gets nothing on
                // success but still gets onFailed when the path is null.
                if (callback != null && callback instanceof SimpleCallback) {
                    ((SimpleCallback) callback).handleImagePath(imagePath);
                }
            } else {
                if (callback != null) {
                    callback.onFailed("imagePath is null");
                }
            }
        }
    }

    public void saveScaledBitmap(Bitmap bm, int newWidth, int newHeight, String dir, String fileName) {
        if (bm == null) {
            return;
        }
        // Scales to exactly the given width and height, ignoring the aspect ratio, then saves the
        // result as a JPEG.
        bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
        saveBitmap(bm, dir, fileName);
    }

    /**
     * 将bm以JPEG格式保存到dir目录下名为fileName的文件。
     *
     * @param bm
     * @param dir
     * @param fileName
     */
    public void saveBitmap(Bitmap bm, String dir, String fileName) {
        Log.e("CustomImageUtil", "保存图片");
        File f = new File(dir, fileName);
        // An existing file is deleted first; otherwise the parent folders are created so the
        // stream can open.
        if (f.exists()) {
            f.delete();
        } else {
            f.getParentFile().mkdirs();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            try {
                // Quality is fixed at 90; the finally block closes the stream even if compress or
                // flush throws.
                bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } finally {
                out.close();
            }
            Log.i("CustomImageUtil", "已经保存");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读出图片的旋转角度
     *
     * @param path 图片绝对路径
     * @return degree旋转的角度
     */
    public static int readExifRotation(String path) {
        int rotation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to angles; flipped, transposed and unknown
            // orientations, and any read error, give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * 旋转图片
     *
     * @param angle  被旋转角度
     * @param bitmap 图片对象
     * @return 旋转后的图片
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Builds a new bitmap through the rotation matrix; for 90 and 270 the width and height
        // swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Reports the picker outcome: either a decoded bitmap or a short failure message.
     */
    public interface ResultCallback {
        abstract void onBitmapReady(Bitmap bitmap);

        abstract void onFailed(String msg);
    }


    /**
     * Every method is empty, so a subclass overrides only what it needs, and handleImagePath is
     * what dispatchSelectedPath calls with the chosen path.
     */
    public static class SimpleCallback implements ResultCallback {

        public void handleImagePath(String bitmapPath){}

        @Override
        public void onBitmapReady(Bitmap bitmap) {

        }

        @Override
        public void onFailed(String msg) {

        }
    }

    /**
     * 压缩图片
     *
     * @param context
     * @param filePath
     * @param targetSize 压缩后的目标字节数
     */
    public static File compressImage(Context context, String filePath, final long targetSize) {
        Log.d("CustomImageUtil", "compressImage: ");
        // A null context, an empty path or a missing file returns null.
        if (context != null && !FeedbackIdChecker.isEmpty(filePath)) {
            final File file = new File(filePath);
            if (file.exists()) {
                // Decoding against 540x960 subsamples big photos before any quality loss is tried.
                Bitmap bitmap = decodeSampledBitmap(filePath, 540, 960);
                if (bitmap == null) {
                    return null;
                }
                ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
                int options = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, bOutputStream);
                // Quality steps down by 10 from 100 to 10, then halves to 5, 2 and 1, re-encoding
                // each time; after the quality-1 pass the loop stops even if the data is still
                // over targetSize.
                while (bOutputStream.size() > targetSize) {
                    bOutputStream.reset();
                    if (options > 10) {
                        options -= 10;
                    } else if (options > 1) {
                        options /= 2;
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, bOutputStream);
                    if (options == 1) {
                        break;
                    }
                }
                Log.d("CustomImageUtil", "compressImage: options = " + options);
                // The output goes to an "images" folder in the external cache and keeps the
                // source's file name, so a later call for a file of the same name overwrites it.
                final File outFile = new File(context.getExternalCacheDir() + "/images/" + file.getName());
                if (!outFile.getParentFile().exists()) {
                    outFile.getParentFile().mkdirs();
                }
                try {
                    final FileOutputStream outputStream = new FileOutputStream(outFile);
                    try {
                        outputStream.write(bOutputStream.toByteArray());
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A write failure returns null rather than a partly written file.
                    return null;
                }
                return outFile;
            }
        }
        return null;
    }
    /**
     * Receives the chosen image path from loadSelectedImage after the bitmap has gone to the
     * callback.
     */
    public interface PathListener {
        /**
         * obtain the selected image's path
         *
         * @param bitmapPath
         */
        abstract void onPathSelected(String bitmapPath);

    }
}
