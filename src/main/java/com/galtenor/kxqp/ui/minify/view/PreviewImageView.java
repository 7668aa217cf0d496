/*
 * Composites up to nine app icons into one square preview image. setStatus, setStatusAndRun or
 * setmDatas store the list, read uid and safe from the first entry, size the view from the first
 * icon, pick a background and request a redraw. dispatchDraw then lays each icon out in an
 * offscreen viewSize square, either as one large icon or as a grid of `columns` columns, and draws
 * it with an optional rounded underlay, corner overlay bitmap and number label. The square is
 * blurred when showStatus is 2 and drawn over the ImageView content. The overlay bitmaps are
 * static, so all instances share one cache for safe mode and one for normal mode.
 */
package com.galtenor.kxqp.ui.minify.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.galtenor.kxqp.guideline.model.ManufacturerInfo;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.StoreUtil;
import com.galtenor.kxqp.ui.minify.util.StackBlur;

import java.util.ArrayList;
import java.util.List;

public class PreviewImageView extends ImageView {

    private final static String TAG = "PreviewImageView";
    /**
     * Shared by every instance; it is loaded lazily by getFrontBitmap and cleared by
     * resetFrontBitmap.
     */
    private static Bitmap frontBitmap;
    /**
     * Cache used in place of frontBitmap while safe is true, kept separately so switching modes
     * needs no reload.
     */
    private static Bitmap safeFrontBitmap;
    private Context context;
    List<GaltenorAppInfo> appInfos = new ArrayList<>();
    private int columns = 3;
    private int itemSize;
    /**
     * Reused for every icon: each layout call overwrites its fields and returns the same object.
     */
    private DrawItem currentItem = new DrawItem(0f, 0f, 0f, 0f, 0);
    /**
     * Set in onMeasure; while it is still 0, dispatchDraw draws nothing.
     */
    private int viewSize = 0;
    private static Bitmap blankBitmap;
    private Rect boundsRect = new Rect();//现在控件实际大小，这里dra item用。
    private Rect frameRect = new Rect();//画frame的wh
    private Paint textPaint;
    /**
     * 显示状态（普通，高斯，纵向排列）
     */
    private int showStatus;
    /**
     * 0 selects the dimmer label colours in drawItem; any other value selects the stronger ones.
     */
    private int runStatus;
    /**
     * Replaced by 2dp in init; when safe is true it enlarges frameRect and shifts the label.
     */
    private int gapPx = 2;
    /**
     * Taken from the first entry only, yet it decides for every icon whether the underlay, overlay
     * and label are drawn.
     */
    private int uid;
    private boolean safe;

    public PreviewImageView(Context context) {
        super(context);
        init(context);
    }

    public PreviewImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        gapPx = DensityUtil.dp2px(context, 2.0F);
        // safe is still false here, so only the normal overlay cache is filled at construction.
        getFrontBitmap();

    }

    /**
     * 设置多开动画列数
     */
    public void setColumnInPreview(int column) {
        this.columns = column;
    }

    public void setStatus(List<GaltenorAppInfo> mDatas, int showStatus) {//设置数据显示状态
        this.showStatus = showStatus;
        setmDatas(mDatas);
        // Reset after setmDatas, whose invalidate draws later, so that redraw already uses run
        // status 0.
        runStatus = 0;
    }

    public void setStatusAndRun(List<GaltenorAppInfo> mDatas, int showStatus, int runStatus) {
        this.showStatus = showStatus;
        setmDatas(mDatas);
        // setmDatas has already invalidated for a non-null list; this extra invalidate covers a
        // null list whose run status changed.
        if (this.runStatus != runStatus) {
            this.runStatus = runStatus;
            invalidate();
        }
    }

    public void setmDatas(List<GaltenorAppInfo> mDatas) {
        // A null list keeps the previous data, background and drawing untouched.
        if (mDatas == null) {
            return;
        }
        // The caller's list is kept by reference, so later changes to it show on the next draw.
        this.appInfos = mDatas;
        Log.d(TAG, "setmDatas: size = " + mDatas.size());
        if (appInfos.size() != 0) {
            //设置边框
            GaltenorAppInfo info = appInfos.get(0);
            Log.d(TAG, "setmDatas: info = " + info);
            if (info != null) {
                uid = info.getUid();
                safe = info.getSafe();
                Log.d(TAG, "setmDatas: " + safe);
                // safe may have just changed, so this makes sure the cache for the current mode is
                // loaded.
                getFrontBitmap();

                Bitmap bitmap = StoreUtil.getAppIcon(info, context);
                // The first icon's intrinsic width becomes the size onMeasure gives to
                // wrap_content sides.
                itemSize = new OuterGridAdapter(bitmap).getIntrinsicWidth();

            }
        }
        // Runs even for an empty list, in which case the default branch picks the grid background.
        updateBackground();
        invalidate();
    }

    /**
     * Clears only the normal cache, then reloads it through a temporary instance whose safe flag
     * is false.
     */
    public static void resetFrontBitmap(Context context) {
        frontBitmap = null;
        new PreviewImageView(context).getFrontBitmap();
    }

    public Bitmap getFrontBitmap() {
        // Loads only when the cache for the current mode is empty; a drawable id that is not found
        // leaves it null, and drawItem then skips the overlay and label.
        if ((!safe && frontBitmap == null) || (safe && safeFrontBitmap == null)) {
            int blankId;
            String key = "icon_front_blank";
            // In safe mode the theme suffix picks a blue or purple variant; any other suffix keeps
            // the default key.
            if (safe) {
                if (TextUtils.equals(FlavorUtil.getThemeSuffix(), "_blue")) {
                    key = "guard_safe_blue";
                } else if (TextUtils.equals(FlavorUtil.getThemeSuffix(), "_purple")) {
                    key = "guard_safe_purple";
                }
            }
            blankId = FlavorUtil.getDrawableId(context, key);
            if (blankId > 0) {
                Bitmap resultBitmap = BitmapFactory.decodeResource(context.getResources(), blankId);
                if (safe) {
                    safeFrontBitmap = resultBitmap;
                } else {
                    frontBitmap = resultBitmap;
                }
            }
        }
        return safe ? safeFrontBitmap : frontBitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Only AT_MOST (wrap_content) sides take itemSize; EXACTLY and UNSPECIFIED specs keep the
        // size super.onMeasure set.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(itemSize, itemSize);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(itemSize, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, itemSize);
        }
        // Drawing uses the measured width for both sides, so the content is always a viewSize
        // square and the height spec is ignored.
        viewSize = getMeasuredWidth();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Log.d("lyl", "showStatus  :   " + showStatus + "  runStatus:" + runStatus);
        if (appInfos != null && appInfos.size() > 0 && viewSize > 0) {
            // At most nine icons are drawn, whatever the list size.
            final int size = Math.min(appInfos.size(), 9);
            // A fresh offscreen square is built on every draw, so the blur can run on the finished
            // composite.
            Bitmap canvasBitmap = Bitmap.createBitmap(viewSize,
                    viewSize, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(canvasBitmap);
            for (int i = 0; i < size; i++) {
                Bitmap bitmap = StoreUtil.getAppIcon(appInfos.get(i), context);
                OuterGridAdapter contentAdapter = new OuterGridAdapter(bitmap);
                String manufacturer = ManufacturerInfo.getManufacturer(context);
                if (manufacturer != null && manufacturer.startsWith("smartisan")) {
                    // On devices whose manufacturer string starts with "smartisan", each icon is
                    // inset by a further 4dp inside the adapter.
                    contentAdapter.shrink = DensityUtil.dp2px(context, 4.0F);
                }
                // In safe mode the frame grows by gapPx past the square, so the overlay reaches
                // beyond the icon's bounds.
                frameRect.set(new Rect(0, 0, viewSize + (safe ? gapPx : 0),
                        viewSize + (safe ? gapPx : 0)));
                // Fallback for when setmDatas did not set a size, for example when the first entry
                // was null.
                if (itemSize == 0) {
                    itemSize = contentAdapter.getIntrinsicWidth();
                }
                // With exactly one entry and showStatus other than 1 or 3, the single large layout
                // is used; otherwise each icon goes into the grid by its index.
                currentItem.drawable = contentAdapter;
                //坐标 scale, 透明度
                if (size <= 1 && showStatus != 3 && showStatus != 1) {
                    //大图
                    currentItem = layoutSingleItem(currentItem);
                } else {
                    //排列
                    currentItem = layoutGridItem(i, currentItem);
                }
                drawItem(c, currentItem, i);
            }
            // 状态 2 时显示模糊效果
            if (showStatus == 2) {
                canvasBitmap = blurBitmap(canvasBitmap);
            }
            // Drawn after super.dispatchDraw, so the composite covers the ImageView's own content.
            canvas.drawBitmap(canvasBitmap, 0, 0, getPaint());
        }
    }


    /**
     * Blurs at half resolution to cut the cost: draw at scale 0.5, pass the result to
     * StackBlur.blur with 5 and true, then redraw at scale 2. With viewSize 300 the blur works on
     * a 150×150 bitmap.
     */
    private Bitmap blurBitmap(Bitmap image) {
        long time = System.currentTimeMillis();
        Bitmap smallBitmap = Bitmap.createBitmap(
                (int) (viewSize / 2f), (int) (viewSize / 2f), Bitmap.Config.ARGB_8888);
        Canvas smallBitmapCanvas = new Canvas(smallBitmap);
        smallBitmapCanvas.translate(0, 0);
        smallBitmapCanvas.scale(0.5f, 0.5f);
        smallBitmapCanvas.drawBitmap(image, 0, 0, getPaint());
        Bitmap blurBitmap = StackBlur.blur(smallBitmap, 5, true);
        Bitmap resultBitmap = Bitmap.createBitmap(
                viewSize, viewSize, Bitmap.Config.ARGB_8888);
        Canvas resultBitmapCanvas = new Canvas(resultBitmap);
        resultBitmapCanvas.translate(0, 0);
        resultBitmapCanvas.scale(2f, 2f);
        resultBitmapCanvas.drawBitmap(blurBitmap, 0, 0, getPaint());
        Log.d("lyl", "draw::::::" + (System.currentTimeMillis() - time) + "ms");
        return resultBitmap;
    }

    /**
     * Describes one icon: the canvas translation, a scale, a shrink fraction, so the final scale
     * is scale*(1-shrink), the drawable and the alpha used for its overlay or tint.
     */
    class DrawItem {
        float x;
        float y;
        float scale;
        float shrink;
        Drawable drawable;
        int alpha;

        DrawItem(float x, float y, float s, float s2, int alpha) {
            this.x = x;
            this.y = y;
            this.scale = s;
            this.shrink = s2;
            this.alpha = alpha;
        }
    }

    //排列状态
    private DrawItem layoutGridItem(int index, DrawItem ret) {
        // Each cell is viewSize/columns wide, and the icon is drawn at delta = s*(1-s2)*viewSize,
        // leaving half the spare space as padding. With columns 3 and viewSize 300: delta 75,
        // spare (100-75)/2 = 12.5, so x offsets are 25, 112.5 and 200, and the last icon ends at
        // 275, matching the 25 left margin.
        float s = 1f / columns;
        float s2 = 1f / (columns + 1);
        float delta = (1 - s2) * s * viewSize;
        int x = index % columns;
        int y = index / columns;
        // viewSize / columns is integer division, so a width not divisible by columns slightly
        // shifts the padding.
        float x_offset = x * delta + (viewSize / columns - delta) / 2 * (x + 2);
        float y_offset = y * delta + (viewSize / columns - delta) / 2 * (y + 2);

        if (ret == null) {
            ret = new DrawItem(x_offset, y_offset, s, s2, 0);
        } else {
            ret.x = x_offset;
            ret.y = y_offset;
            ret.scale = s;
            ret.alpha = 0;
            ret.shrink = s2;
        }
        return ret;
    }

    //单图状态
    private DrawItem layoutSingleItem(DrawItem ret) {
        // The icon fills 1-s of the square and is offset by s/2, so it is centred. With columns 3
        // and viewSize 300: s = 1/9, offset ≈ 16.7, icon ≈ 266.7 wide.
        float s = 1f / (columns * columns);
        float x_offset = viewSize * s / 2;
        float y_offset = viewSize * s / 2;
        if (ret == null) {
            ret = new DrawItem(x_offset, y_offset, 1f, s, 0);
        } else {
            ret.x = x_offset;
            ret.y = y_offset;
            ret.scale = 1f;
            ret.alpha = 0;
            ret.shrink = s;
        }
        return ret;
    }

    //内部绘制方法
    private void drawItem(Canvas canvas, DrawItem item, int loc) {
        //保存镜像
        canvas.save();
        //绘制偏移
        canvas.translate(item.x, item.y);
        //绘制缩放
        canvas.scale(item.scale * (1 - item.shrink),
                item.scale * (1 - item.shrink));
        Drawable drawable = item.drawable;
        if (drawable != null) {
            // The bounds are the full square before scaling, so the canvas transform above decides
            // the icon's final size and position.
            drawable.setBounds(0, 0, viewSize, viewSize);
            boundsRect.set(drawable.getBounds());
            if (drawable instanceof OuterGridAdapter) {
                // For uids outside this list, a 7dp rounded rectangle is drawn under the icon:
                // white when the flavour uses white icon backgrounds, otherwise fully transparent.
                if (uid != -Integer.MAX_VALUE
                        && uid != -1
                        && uid != -Integer.MAX_VALUE + 2
                        && uid != -Integer.MAX_VALUE + 3
                        && uid != -Integer.MAX_VALUE + 4
                        && uid != -Integer.MAX_VALUE + 6) {//这些图标去掉半径
                    Paint foregroundGroundPaint = new Paint();
                    if (FlavorUtil.isWhiteIconBackground()) {
                        foregroundGroundPaint.setColor(0xFFFFFFFF);
                    } else {
                        foregroundGroundPaint.setColor(0x00000000);

                    }
                    int r = DensityUtil.dp2px(context, 7.0F);
                    //绘制圆角矩形
                    RectF rectF = new RectF(boundsRect);
                    canvas.drawRoundRect(rectF, r, r, foregroundGroundPaint);
                }
                OuterGridAdapter _drawable = (OuterGridAdapter) drawable;
                int original = _drawable.getOverlayAlpha();
                // The item's alpha is applied only for this draw and the previous overlay alpha is
                // restored afterwards.
                _drawable.setOverlayAlpha(item.alpha);
                drawable.draw(canvas);
                _drawable.setOverlayAlpha(original);
            } else {
                // Other drawables get a white SRC_ATOP tint whose strength is item.alpha, which is
                // cleared again after drawing.
                drawable.setColorFilter(Color.argb(item.alpha, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
                drawable.draw(canvas);
                drawable.clearColorFilter();
            }
            if (uid != -Integer.MAX_VALUE && uid != -1
                    && uid != -Integer.MAX_VALUE + 2
                    && uid != -Integer.MAX_VALUE + 3
                    && uid != -Integer.MAX_VALUE + 4
                    && uid != -Integer.MAX_VALUE + 6) {
                if (getFrontBitmap() != null) {
                    //画小角标
                    Log.d(TAG, "drawPreviewItem: " + safe + ", "
                            + safeFrontBitmap + ", " + frontBitmap + ", " + frameRect);
                    // The overlay uses the same scaled canvas as the icon, so frameRect maps onto
                    // that icon's cell.
                    canvas.drawBitmap((safe ? safeFrontBitmap : frontBitmap), null, frameRect, getPaint());

                    if (appInfos != null && appInfos.size() > 0) {
                        String strColor = (runStatus == 0 ?
                                (safe ? "#aed4ff" : "#999999") : (safe ? "#ffffff" : "#7345dd"));
                        try {
                            // The label is the entry's own uid plus one, so uid 0 shows "1".
                            // Failures while reading the entry or parsing the colour are caught,
                            // leaving only the label undrawn.
                            drawText(canvas, (appInfos.get(loc).getUid() + 1) + "",
                                    Color.parseColor(strColor));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
        // Matches the save above, so each icon's translation and scale do not carry over to the
        // next.
        canvas.restore();
    }

    private void drawText(Canvas canvas, String num, int color) {
        // The paint, 12dp bold, is created once and reused; only its colour changes per call.
        if (textPaint == null) {
            textPaint = new Paint();
// 字体大小
            textPaint.setTextSize(DensityUtil.dp2px(context, 12.0F));
            Typeface typeFace = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

            textPaint.setTypeface(typeFace);
        }
        textPaint.setColor(color);
        int textHeight = getTextHeight(num, textPaint);
        int textWidth = getTextWidth(num, textPaint);
        // Centres the text about 10dp in from the square's bottom-right corner; x subtracts half
        // the width, and y adds half the height because drawText takes a baseline. In safe mode,
        // with gapPx 6, the label moves 4px right and 5px up.
        int x = viewSize + (safe ? gapPx - 2 : 0) -
                DensityUtil.dp2px(context, 10.0F) - textWidth / 2;
        int y = viewSize + (safe ? 1 - gapPx : 0) -
                DensityUtil.dp2px(context, 10.0F) + textHeight / 2;
        canvas.drawText(num, x, y, textPaint);
    }

    private int getTextHeight(String str, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        return rect.height();
    }

    /**
     * 获取字符串像素宽度
     */
    public int getTextWidth(String text, Paint paint) {
        float iRet = 0;
        // Null or empty text gives 0; otherwise each character's width is rounded up before
        // summing, so widths 7.2 and 7.9 give 16.
        if (text != null && !"".equals(text)) {
            int len = text.length();
            float[] widths = new float[len];
            paint.getTextWidths(text, widths);
            for (int j = 0; j < len; j++) {
                iRet += (float) Math.ceil(widths[j]);
            }
        }
        return (int) iRet;
    }


    // 背景类型：1 间隔背景，2 网格背景，3 无背景
    private void updateBackground() {
        int size = appInfos.size();
        // showStatus 1 gives the grid background, 3 gives the gap background, and 2 or any other
        // value gives none for exactly one entry and the grid for more.
        switch (showStatus) {
            case 1:
                setBackground(2);
                break;
            case 2:
                if (size == 1) {
                    setBackground(3);
                } else {
                    setBackground(2);
                }
                break;
            case 3:
                setBackground(1);
                break;
            default:
                if (size == 1) {
                    setBackground(3);
                } else {
                    setBackground(2);
                }
                break;
        }
    }

    public void setBackground(int type) {
        String name = null;
        Drawable background = null;
        // A themed name is used only when the theme suffix is set and the base drawable exists;
        // for the grid it also requires GlobalConfigManager.isEnabled().
        if (type == 1) {
            name = "inner_grid_gap_bg";
            if (FlavorUtil.getThemeSuffix() != ""
                    && FlavorUtil.getDrawableId(context, name) != 0) {
                name = "inner_grid_gap_bg"
                        + FlavorUtil.getThemeSuffix();
            }
        } else if (type == 2) {
            name = "inner_grid_bg";
            if (FlavorUtil.getThemeSuffix() != ""
                    && FlavorUtil.getDrawableId(context, name) != 0 && GlobalConfigManager.isEnabled()) {
                name = "inner_grid_bg"
                        + FlavorUtil.getThemeSuffix();
            }
        }
        // Type 3, an unknown type or a name with no drawable leaves background null, which clears
        // the view's background.
        if (name != null) {
            int id = context.getResources().getIdentifier(name, "drawable",
                    context.getPackageName());
            if (id > 0) {
                background = context.getResources().getDrawable(id);
            }
        }
        setCompatBackground(background);
    }

    public void setCompatBackground(Drawable background) {
        // The Drawable argument calls View.setBackground, not the int overload above; it is only
        // available from API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            setBackground(background);
        } else {
            setBackgroundDrawable(background);
        }
    }

    public Paint getPaint() {
        // A new paint on each call, with bitmap filtering and anti-aliasing so scaled bitmaps draw
        // smoothly.
        Paint ret = new Paint();
        ret.setFlags(Paint.FILTER_BITMAP_FLAG);
        ret.setAntiAlias(true);
        return ret;
    }
}
