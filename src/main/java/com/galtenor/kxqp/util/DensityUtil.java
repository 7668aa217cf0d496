/*
 * Static display helpers. They convert dp and sp to pixels with the display metrics' scale
 * factors, read and cache the screen size and status bar height, and draw a text watermark onto a
 * resource bitmap. String, color, id and layout lookups by name are forwarded to ResourceUtil.
 * Values read once are kept in static fields for the life of the process, so later contexts don't
 * change them.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class DensityUtil {
	/**
	 * Filled on the first getScreenPoint call and returned as the same Point object on every later
	 * call.
	 */
	private static Point screenSize;
	private static int statusBarHeight;

	private static String screenSizeText;

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 2.75 gives
	 * 27.5 + 0.5 = 28.
	 */
	public static int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static String getScreenSize(Context context) {
		// Cached as "width,height", for example "1080,1920", after the first call.
		if (screenSizeText != null)
			return screenSizeText;
		Point size = getScreenPoint(context);
		screenSizeText = size.x + "," + size.y;
		return screenSizeText;
	}

	public static synchronized Point getScreenPoint(Context context) {
		if (screenSize != null)
			return screenSize;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		screenSize = new Point();
		wm.getDefaultDisplay().getSize(screenSize);
		return screenSize;
	}

	public static int getStatusBarHeight(Context context) {
		// Only a positive height is cached, so a result of 0 is worked out again on the next call.
		if (statusBarHeight > 0)
			return statusBarHeight;
		statusBarHeight = 0;
		Rect frame = new Rect();
		((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		statusBarHeight = frame.top;
		if (statusBarHeight != 0)
			return statusBarHeight;
		// Fall back to the framework's status bar dimension resource
		try {
			// Reads the internal dimension id by reflection and resolves it to pixels; any failure
			// leaves the height at 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}

	public static Bitmap addWatermark(Context context, int icon, String text) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
		// Returns null when the resource doesn't decode or the text is empty; createTextIcon falls
		// back to the plain bitmap in that case.
		if (bitmap == null || TextUtils.isEmpty(text))
			return null;

		Bitmap result = null;
		Bitmap.Config config = bitmap.getConfig();
		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}
		// A mutable copy is needed because a Canvas can only draw into a mutable bitmap; a missing
		// config falls back to ARGB_8888.
		result = bitmap.copy(config, true);
		Canvas canvas = new Canvas(result);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(255, 255, 255)); // 水印的颜色
		paint.setTextSize(dp2px(context, 12)); // 水印的字体大小
		paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);

		// Text starts near the top-left corner: for a 100x100 icon, x = 12 - 10 = 2 and the
		// baseline is at y = 12 + 10 = 22.
		canvas.drawText(text, result.getWidth() * 3 / 25 - 10, result.getHeight() * 3 / 25 + 10, paint);

		return result;
	}

	/**
	 * dip2px, dipToPx, dpToPx, dp and toPx all return dp2px.
	 */
	public static int dip2px(Context context, float dpValue) {
		return dp2px(context, dpValue);
	}

	public static int dipToPx(Context context, float dpValue) {
		return dp2px(context, dpValue);
	}

	public static int dpToPx(Context context, float dpValue) {
		return dp2px(context, dpValue);
	}

	public static int dp(Context context, float dpValue) {
		return dp2px(context, dpValue);
	}

	public static int toPx(Context context, float dpValue) {
		return dp2px(context, dpValue);
	}

	/**
	 * Uses scaledDensity so that the user's font scale is included; rounding works as in dp2px.
	 */
	public static int sp2px(Context context, float spValue) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * scale + 0.5f);
	}

	public static int sp(Context context, float spValue) {
		return sp2px(context, spValue);
	}

	public static int spToPx(Context context, float spValue) {
		return sp2px(context, spValue);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int screenWidth(Context context) {
		return getScreenWidth(context);
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** "width,height", as {@link #getScreenSize}. */
	public static String getScreenResolution(Context context) {
		return getScreenSize(context);
	}

	public static String getScreenSizeConfig(Context context) {
		return getScreenSize(context);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned as is. Other drawables are rendered into a new
		// ARGB_8888 bitmap at their intrinsic size, with 1 as the minimum, so a drawable reporting
		// -1 still gets a 1x1 bitmap.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/** The resource bitmap with the text drawn on it, or the plain bitmap when the text can't be drawn. */
	public static Bitmap createTextIcon(Context context, int icon, String text) {
		Bitmap bitmap = addWatermark(context, icon, text);
		return bitmap != null ? bitmap : BitmapFactory.decodeResource(context.getResources(), icon);
	}

	/**
	 * These lookups by name all forward to ResourceUtil unchanged.
	 */
	public static String getString(Context context, String name) {
		return ResourceUtil.getString(context, name);
	}

	public static String getResString(Context context, String name) {
		return ResourceUtil.getString(context, name);
	}

	public static String getStringByKey(Context context, String name) {
		return ResourceUtil.getString(context, name);
	}

	public static int getColor(Context context, String name) {
		return ResourceUtil.getColor(context, name);
	}

	public static int getId(Context context, String name) {
		return ResourceUtil.getId(context, name);
	}

	public static int getViewId(Context context, String name) {
		return ResourceUtil.getId(context, name);
	}

	public static int getResId(Context context, String name) {
		return ResourceUtil.getResId(context, name);
	}

	public static int getLayoutId(Context context, String name) {
		return ResourceUtil.getLayoutId(context, name);
	}

	public static View inflateLayout(Context context, String name) {
		return ResourceUtil.inflateLayout(context, name);
	}
}
