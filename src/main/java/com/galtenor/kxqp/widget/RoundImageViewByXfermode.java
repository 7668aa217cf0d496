/*
 * Shows its drawable cropped to a circle inside a square view. onMeasure shrinks the view to its
 * smaller side. onDraw paints the drawable into an offscreen ARGB bitmap, then blends a black
 * circle mask from getBitmap over it with DST_IN, so only pixels under the circle stay. The
 * composed bitmap is held weakly and the mask strongly, and both are reused until the view size
 * changes or the composed bitmap is collected. invalidate() drops them so the next draw rebuilds
 * from the current drawable.
 */
package com.galtenor.kxqp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * 使用Xfermode的圆形图片ImageView
 */
public class RoundImageViewByXfermode extends ImageView {
    /**
     * DST_IN keeps the destination (the drawn image) only where the source (the mask) is opaque,
     * which gives the round cut.
     */
    private Xfermode xfermode = new PorterDuffXfermode(
            PorterDuff.Mode.DST_IN);
    /**
     * Circle mask from getBitmap, held strongly. It is rebuilt when recycled or when its size
     * differs from the view, and it is recycled by invalidate().
     */
    private Bitmap cachedBitmap;
    /**
     * Held weakly so the composed bitmap can be reclaimed. onDraw rebuilds it whenever get()
     * returns null, the bitmap was recycled or its size no longer matches the view.
     */
    private WeakReference<Bitmap> cachedBitmapRef;
    /**
     * 画笔
     */
    private Paint paint;

    public RoundImageViewByXfermode(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
    }

    public RoundImageViewByXfermode(Context context) {
        this(context, null);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 取宽高中较小的值，使视图为正方形
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a measured 200 x 150 becomes 150 x 150.
        int min = Math.min(this.getMeasuredWidth(), this.getMeasuredHeight());
        Log.d("RoundImageView","widthMeasure:_"+widthMeasureSpec+" heightMeasure:_"+heightMeasureSpec+" getMeasuredWidth:_"+
                getMeasuredWidth()+" getMeasureHeight:_"+getMeasuredHeight()+" width:_"+min);
        this.setMeasuredDimension(min, min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap output = cachedBitmapRef == null ? null : cachedBitmapRef.get();
        if(output==null || output.isRecycled() || output.getWidth()!=getWidth() || output.getHeight()!=getHeight()){
            Drawable drawable = getDrawable();
            Log.d("RoundImageView","drawable:_"+drawable);

            // With no drawable set, the named drawable resource is used instead;
            // loadDrawableBitmap returns null when no resource has that name.
            if(drawable==null){
                //使用一张图片顶替
                drawable = new BitmapDrawable(loadDrawableBitmap(getContext(),"icon_unlogin"));
            }

            final int origw = drawable.getIntrinsicWidth();
            final int origh = drawable.getIntrinsicHeight();
            if (drawable != null) {
                output = Bitmap.createBitmap(getWidth(), getHeight(),
                        Bitmap.Config.ARGB_8888);
                final Canvas localcanvas = new Canvas(output);
                // Scales so the drawable's shorter side spans the view width, anchored at the
                // top-left, and the longer side overflows and is clipped. Example: view 150 and
                // drawable 300 x 200 give scale 0.75 and bounds 0,0,225,150.
                float mScale = (1.0f * getWidth() / Math.min(origw,origh));
                int dx = 0;
                int dy = 0;
                drawable.setBounds(dx, dy, (int) (origw*mScale), (int) (origh*mScale));
                drawable.draw(localcanvas);
                if(cachedBitmap==null || cachedBitmap.isRecycled() || cachedBitmap.getWidth()!=getWidth() || cachedBitmap.getHeight()!=getHeight()){
                    cachedBitmap = getBitmap();
                }

                paint.reset();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(false);
                paint.setXfermode(xfermode);
                localcanvas.drawBitmap(cachedBitmap, 0, 0, paint);
                // Cleared so that a later getBitmap call and the final draw paint normally instead
                // of masking.
                paint.setXfermode(null);
                canvas.drawBitmap(output, 0, 0, null);
                cachedBitmapRef = new WeakReference<Bitmap>(output);
            }
        }
        if(output!=null){
            paint.setXfermode(null);
            // Reached with either the cached composed bitmap or the one just built.
            canvas.drawBitmap(output,0,0,paint);
        }else{
            final Drawable background = getBackground();
            if(background!=null){
                background.draw(canvas);
            }
            super.onDraw(canvas);
        }
    }

    /**
     * @param context
     * @param fileName drawable下至要显示的图片名称
     * @return
     */
    public Bitmap loadDrawableBitmap(Context context, String fileName) {
        // getIdentifier returns 0 for an unknown name, hence the null return. A found resource
        // must be a bitmap drawable for the cast to hold.
        int resId = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
        Log.d("RoundImageView", "resId:_" + resId);
        if (resId == 0) {
            return null;
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(resId);
        return bitmapDrawable.getBitmap();
    }


    public Bitmap getBitmap(){
        // Centre and radius both come from the width, so the circle fits only because onMeasure
        // makes the view square.
        Bitmap scaledBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas localcanvas = new Canvas(scaledBitmap);
        paint.setColor(Color.BLACK);
        localcanvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() / 2, paint);
        return scaledBitmap;
    }

    //清除缓存的位图，下次绘制时重新生成
    @Override
    public void invalidate(){
        // The composed bitmap is only dereferenced here, while the mask is recycled.
        cachedBitmapRef = null;
        if(cachedBitmap!=null){
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        super.invalidate();
    }
}
