/*
 * Dims the screen with a translucent black layer and cuts a see-through shape out of it for each
 * GuideBean. For each bean it then draws an arrow image and up to two text images, placed relative
 * to the cut-out. setGuideBeanList supplies the beans, and onDraw walks them in list order; for
 * each bean the text images reuse the arrow's computed position. onTouchEvent walks the same list
 * and reports a press inside any bean's rectangle to that bean's listener. The holes work because
 * init puts the view on a software layer and every shape is drawn with a CLEAR transfer mode.
 */
package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galtenor.kxqp.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class GuideView extends FrameLayout{
    private static final String TAG = "GuideView";
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PorterDuffXfermode clearXfermode;
    private final Context context;
    private List<GuideBean> guideBeans = new ArrayList<>();
    private int defaultArrowType = 3;
    private int defaultOffset = 11;

    public GuideView(@NonNull Context context) {
        this(context,null);
    }

    public GuideView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public GuideView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init(){
        // The alpha byte 0x99 over black gives a dim layer about 60% opaque. The background also
        // makes this ViewGroup run onDraw, where parts of the layer are erased.
        setBackgroundColor(Color.parseColor("#99000000"));
        // A software layer renders the view into its own bitmap, so CLEAR erases the dim
        // background already drawn there and the content beneath shows through.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    }

    /**
     * Stores the list as given without copying it. Later changes to the same list appear on the
     * next redraw.
     */
    public void setGuideBeanList(List<GuideBean> guideBeans) {
        this.guideBeans = guideBeans;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(guideBeans.size() > 0) {
            for (int i = 0; i < guideBeans.size(); i++) {
                final GuideBean guideBean = guideBeans.get(i);
                final RectF circleRect = guideBean.circleRect;
                final Bitmap arrowBitmap = guideBean.arrowBitmap;
                // Only the exact value of REVERSED (10) flips the arrow and text placement; any
                // other number counts as not reversed.
                final boolean rotation = guideBean.reversed == 10;
                final int arrowPosition = guideBean.arrowDirection;

                //draw shape
                paint.setXfermode(clearXfermode);
                paint.setAntiAlias(true);
                // A shapeType other than the three TYPE_ constants erases nothing. A TYPE_BITMAP
                // bean with no shapeBitmap also leaves the overlay intact.
                switch (guideBean.shapeType) {
                    case TYPE_CIRCLE:
                        canvas.drawArc(circleRect, 0, 360, true, paint);
                        break;
                    case TYPE_RECT:
                        canvas.drawRoundRect(circleRect, DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10), paint);
                        break;
                    case TYPE_BITMAP:
                        if (guideBean.shapeBitmap != null) {
                            canvas.drawBitmap(guideBean.shapeBitmap, null, circleRect, paint);
                        }
                        break;
                }

                // An arrowOffset of 0 falls back to 10dp, so an exact zero gap cannot be
                // requested.
                int offset= guideBean.arrowOffset==0?DensityUtil.dip2px(context, 10):guideBean.arrowOffset;

                //arrow_bitmap
                float bitmapPaintLeft = 0;
                float bitmapPaintTop = 0 ;
                int bitmapHeight = 0;

                if (arrowBitmap != null) {
                    final int arrowBitmapWidth = arrowBitmap.getWidth();
                    bitmapHeight = arrowBitmap.getHeight();
                    // TODO: 箭头位置需要根据图片进行调整
                    switch (arrowPosition) {
                        case ARROW_POSITION_LEFT:
                            bitmapPaintLeft = circleRect.left - arrowBitmapWidth - offset;
                            bitmapPaintTop = circleRect.top + circleRect.height() / 2;
                            break;
                        case ARROW_POSITION_BOTTOM:
                            bitmapPaintLeft = circleRect.left + circleRect.width()/2 - (arrowBitmapWidth>>1);
                            bitmapPaintTop = circleRect.bottom + offset;
                            break;
                        case ARROW_POSITION_RIGHT:
                            bitmapPaintLeft = circleRect.right + offset;
                            bitmapPaintTop = circleRect.top + circleRect.height() / 2;
                            // When reversed, the arrow is raised by its own height, so its bottom
                            // edge sits at the anchor instead of its top edge. In the example, top
                            // becomes 290.
                            if(rotation) {
                                bitmapPaintTop -= bitmapHeight;
                            }
                            break;
                        case ARROW_POSITION_TOP_RIGHT:
                            bitmapPaintLeft = circleRect.right  + offset;
                            bitmapPaintTop = circleRect.top;
                            if(rotation) {
                                bitmapPaintTop -= bitmapHeight;
                            }
                            break;
                    }
                    canvas.drawBitmap(arrowBitmap, bitmapPaintLeft, bitmapPaintTop, bitmapPaint);
                }

                //canvas_top_bitmap
                Bitmap topBitmap = guideBean.topBitmap;
                // The top image starts at the arrow's left edge. Without an arrow, left, top and
                // arrow height are all 0.
                if(topBitmap != null) {
                    final int topBitmapWeight = topBitmap.getWidth();
                    final int topBitmapHeight = topBitmap.getHeight();
                    final int screenWidth = DensityUtil.getScreenWidth(context);

                    //防止文字图片绘制在屏幕之外：优先保证文字图片宽度是完整的
                    if(bitmapPaintLeft + topBitmapWeight > screenWidth) {
                        bitmapPaintLeft = screenWidth - topBitmapWeight - DensityUtil.dip2px(context, 5);
                    }
                    //文字图片与原图位置关系：箭头向下（文字图片位于原图上方），箭头向上（文字图片位于原图下方）
                    float bitmapTextPaintTop = bitmapPaintTop + bitmapHeight + DensityUtil.dip2px(context, 16);
                    if(rotation) {
                        bitmapTextPaintTop = bitmapPaintTop - topBitmapHeight - offset;
                    }
                    canvas.drawBitmap(topBitmap, bitmapPaintLeft , bitmapTextPaintTop,bitmapPaint);
                }

                //canvas_bottom_bitmap
                Bitmap bottomBitmap = guideBean.bottomBitmap;
                if(bottomBitmap != null) {
                    final int bottomBitmapWeight = bottomBitmap.getWidth();
                    final int bottomBitmapHeight = bottomBitmap.getHeight();
                    final int screenWidth = DensityUtil.getScreenWidth(context);

                    //防止文字图片绘制在屏幕之外：优先保证文字图片宽度是完整的
                    if(bitmapPaintLeft + bottomBitmapWeight > screenWidth) {
                        bitmapPaintLeft = screenWidth - bottomBitmapWeight - DensityUtil.dip2px(context, 5);
                    }
                    //文字图片与原图位置关系：箭头向下（文字图片位于原图上方），箭头向上（文字图片位于原图下方）
                    float bitmapTextPaintTop = bitmapPaintTop + bitmapHeight;
                    // When reversed, the image sits directly above the arrow and is also shifted
                    // left by half its width.
                    if(rotation) {
                        bitmapTextPaintTop = bitmapPaintTop - bottomBitmapHeight ;
                        bitmapPaintLeft -= (bottomBitmapWeight>>1);
                    }
                    canvas.drawBitmap(bottomBitmap, bitmapPaintLeft , bitmapTextPaintTop,bitmapPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        Log.d(TAG, "onTouchEvent: actionMasked="+actionMasked);
        // Only the initial press is tested; moves and releases never reach the listeners.
        if(actionMasked == MotionEvent.ACTION_DOWN){
            float x = event.getX();
            float y = event.getY();
            Log.d(TAG, "onTouchEvent: x="+x+", y="+y);

            if(guideBeans != null) {
                for(int i = 0; i < guideBeans.size(); i++){
                    final GuideBean guideBean = guideBeans.get(i);
                    final RectF circleRect = guideBean.circleRect;
                    Log.d(TAG, "onTouchEvent: rectF="+circleRect);

                    //判断是否点击：x 在 （图标左<-->图标右）之间； y 在（图标上<-->图标下）之间；
                    final boolean isClickCircle = x > circleRect.left && x < circleRect.right
                            && y > circleRect.top && y < circleRect.bottom;
                    if(isClickCircle) {
                        OnBeanClickListener clickListener = guideBean.clickListener;
                        if(clickListener != null) {
                            clickListener.onClick();
                        }
                    }
                }
            }
        }
        // Listeners are called without consuming the event. The return value is whatever View's
        // default handling gives.
        return super.onTouchEvent(event);
    }

    /**
     * 箭头方向
     */
    public static final int ARROW_POSITION_LEFT = 0;
    public static final int ARROW_POSITION_RIGHT = 2;
    public static final int ARROW_POSITION_BOTTOM = 3;
    public static final int ARROW_POSITION_TOP_RIGHT = 4;

    /**
     * 图形形状类型
     */
    public static final int TYPE_CIRCLE = 0x14;
    public static final int TYPE_RECT = 0x15;
    public static final int TYPE_BITMAP = 0x16;

    /**
     * 箭头相反：图原在下，箭头上天；图在天，箭头在下；
     */
    public static final int REVERSED = 10;

    /**
     * Plain holder that onDraw and onTouchEvent read field by field. circleRect is required for
     * every bean, because it is the bounds for every shape type, the arrow anchor and the hit
     * area.
     */
    public static class GuideBean {
        public RectF circleRect;
        public Bitmap arrowBitmap;
        public int arrowDirection;
        public int reversed;
        public int arrowOffset;
        public Bitmap topBitmap;
        public Bitmap bottomBitmap;
        public Bitmap shapeBitmap;
        public int shapeType;
        public OnBeanClickListener clickListener;

        @Override
        public String toString() {
            return "GuideBeanBuilder: mCircleRectF=" + circleRect + ", mArrowPositionType=" + arrowDirection;
        }
    }

    /**
     * Called from onTouchEvent on a press inside the owning bean's circleRect.
     */
    public interface OnBeanClickListener {
        void onClick();
    }

}
