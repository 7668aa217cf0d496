package com.galtenor.kxqp.swipe.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.util.DensityUtil;

import java.io.File;
import java.lang.reflect.Method;

public class DeviceViewHelper extends DensityUtil {

    /**
     * Returns true only on devices whose manufacturer string equals "vivo" and whose FtFeature
     * hook reports the feature; every reflection failure is caught and logged, so the result falls
     * back to false.
     */
    public static boolean hasNotchInScreenAtVivo(Context context) {
        boolean hasNotch = false;
        try {
            if (TextUtils.equals(PhoneInfoUser.getManufacturer(), "vivo")) {
                ClassLoader cl = context.getClassLoader();
                // Loaded by name through the context's class loader because the class exists only
                // in that vendor's framework, not in the public SDK.
                Class FtFeature = cl.loadClass("android.util.FtFeature");
                Method get = FtFeature.getMethod("isFeatureSupport", int.class);
                // feature flag 0x20 asks whether the screen has a notch
                hasNotch = (boolean) get.invoke(FtFeature, 0x00000020);
            }
        } catch (ClassNotFoundException e) {
            Log.e("hasNotchInScreenAtVoio", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("hasNotchInScreenAtVoio", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("hasNotchInScreenAtVoio", "hasNotchInScreen Exception");
        } catch (Throwable throwable) {
        }
        return hasNotch;
    }

    /**
     * 获取String字符串
     *
     * @param context 上下文
     * @param resid   字符串的id
     * @return String字符串
     */
    public static String getStringOfId(Context context, int resid) {
        // A null context or a zero resource id yields an empty string instead of throwing.
        if (context == null || resid == 0) {
            Log.e("ConvertData", "getStringOfId: context is null or resId is 0");
            return "";
        }
        return String.valueOf(context.getResources().getText(resid));
    }

    /**
     * Always returns null, so callers must cope with a null typeface.
     */
    public static Typeface getTypeface(Context context) {
        return null;
    }

    /** The id of the resource NAME of TYPE in the app's own package, 0 when there is none. */
    private static int lookup(Context context, String name, String type) {
        if (context == null || TextUtils.isEmpty(name)) return 0;
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return lookup(context, name, "drawable");
    }

    public static int getDrawableIdByName(Context context, String name) {
        return getDrawableId(context, name);
    }

    public static int getDrawableResource(Context context, String name) {
        return getDrawableId(context, name);
    }

    public static int getDrawableByName(Context context, String name) {
        return getDrawableId(context, name);
    }

    public static int getImageResource(Context context, String name) {
        return getDrawableId(context, name);
    }

    public static Drawable getDrawable(Context context, String name) {
        int id = getDrawableId(context, name);
        return id == 0 ? null : context.getResources().getDrawable(id);
    }

    public static Drawable loadDrawable(Context context, String name) {
        return getDrawable(context, name);
    }

    public static int getIdByName(Context context, String name) {
        return lookup(context, name, "id");
    }

    public static int getIdResource(Context context, String name) {
        return lookup(context, name, "id");
    }

    public static int getResourceId(Context context, String name) {
        return lookup(context, name, "id");
    }

    public static int getColorId(Context context, String name) {
        return lookup(context, name, "color");
    }

    /** The colour value itself (not its id); 0 (transparent) when there is no such colour. */
    public static int getColorByName(Context context, String name) {
        int id = getColorId(context, name);
        return id == 0 ? 0 : context.getResources().getColor(id);
    }

    public static int getTitleColor(Context context, String name) {
        return getColorByName(context, name);
    }

    public static int getStyleId(Context context, String name) {
        return lookup(context, name, "style");
    }

    public static int getStyleByName(Context context, String name) {
        return getStyleId(context, name);
    }

    /** An integer resource, or else a dimension in pixels; 0 when neither exists. */
    public static int getConfigInt(Context context, String name) {
        int id = lookup(context, name, "integer");
        if (id != 0) return context.getResources().getInteger(id);
        id = lookup(context, name, "dimen");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    public static String getStringByName(Context context, String name) {
        int id = lookup(context, name, "string");
        return id == 0 ? "" : context.getString(id);
    }

    public static Animation getAnimationByName(Context context, String name) {
        int id = lookup(context, name, "anim");
        return id == 0 ? null : AnimationUtils.loadAnimation(context, id);
    }

    /** Inflates the layout NAME with no parent; null when there is no such layout. */
    public static View getLayoutView(Context context, String name) {
        int id = lookup(context, name, "layout");
        return id == 0 ? null : LayoutInflater.from(context).inflate(id, null);
    }

    public static View getLayout(Context context, String name) {
        return getLayoutView(context, name);
    }

    public static View getLayoutByName(Context context, String name) {
        return getLayoutView(context, name);
    }

    public static View createView(Context context, String name) {
        return getLayoutView(context, name);
    }

    public static View inflateByName(Context context, String name) {
        return getLayoutView(context, name);
    }

    public static View inflatePage(Context context, String name) {
        return getLayoutView(context, name);
    }

    public static View inflateView(Context context, String name) {
        return getLayoutView(context, name);
    }

    /** The icon of an installed package, or the system's default icon when it isn't installed. */
    public static Drawable getAppIcon(String packageName, Context context) {
        Drawable icon = getPackageIcon(packageName, context);
        return icon != null ? icon : context.getPackageManager().getDefaultActivityIcon();
    }

    /** The icon of an installed package, or null when it isn't installed. */
    public static Drawable getPackageIcon(String packageName, Context context) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            Log.e("DeviceViewHelper", "getPackageIcon: " + packageName + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes a stored icon file, or the app's drawable of that name (a preset icon) when the path
     * has no separator; null when the path is empty or the file or drawable is missing or bad.
     */
    public static Bitmap loadIconBitmap(Context context, String path) {
        if (!TextUtils.isEmpty(path) && !path.contains(File.separator)) {
            int id = context.getResources().getIdentifier(path, "drawable", context.getPackageName());
            return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
        }
        if (TextUtils.isEmpty(path) || !new File(path).exists()) return null;
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap getBitmapByName(Context context, String path) {
        return loadIconBitmap(context, path);
    }

    private static int getSystemDimen(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimen(context, "navigation_bar_height");
    }

    /** The room a screen drawn under a translucent status bar leaves at its top. */
    public static int getTopPadding(Context context) {
        return Build.VERSION.SDK_INT >= 19 ? getSystemDimen(context, "status_bar_height") : 0;
    }

    /** A display cutout on API 28 and up, else the vendor check. */
    public static boolean hasNotchInScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= 28) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null && insets.getDisplayCutout() != null) return true;
        }
        return hasNotchInScreenAtVivo(activity);
    }
}
