/*
 * Draws a dimmed overlay with a circular hole over a target rectangle, and an inflated guide card
 * below it with a white triangle pointing at the hole. setRectF stores the rectangle, lines the
 * triangle up under the circle's centre and redraws. onDraw and onTouchEvent both read that stored
 * rectangle. A finger going down inside the rectangle notifies the registered CircleClickListener.
 * Tapping the card's text starts the clean through the helper and hides the overlay.
 */
package com.galtenor.kxqp.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.cleanmaster.helper.CleanWechatHelper;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.DensityUtil;

public class GuideCircleView extends FrameLayout{
    private static final String TAG = "GuideCircleView";
    private View contentView;
    private RectF circleRect;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PorterDuffXfermode clearXfermode;
    private Context context;
    private View triangleView;
    private LinearLayout guideLayout;

    public GuideCircleView(@NonNull Context context) {
        this(context,null);
    }

    public GuideCircleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public GuideCircleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        // Semi-transparent black backdrop; onDraw erases the hole out of this same layer.
        setBackgroundColor(Color.parseColor("#99000000"));
        // A software layer lets the CLEAR transfer mode in onDraw erase this view's own pixels to
        // transparent, so the screen behind shows through the hole.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        this.context = context;

        // With this view passed as root, the inflated children attach directly to this
        // FrameLayout, and the returned view is this view itself.
        contentView = LayoutInflater.from(this.context).inflate(R.layout.guide_new_wechat_clean, this);
        guideLayout = contentView.findViewById(R.id.guide_new_wechat_clean);
        triangleView = contentView.findViewById(R.id.triangle_view);
        TriangleDrawable triangleDrawable = new TriangleDrawable(Color.parseColor("#ffffff"),
                Gravity.TOP);
        // setBackground exists from API 16; older releases take setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= 16) {
            triangleView.setBackground(triangleDrawable);
        } else {
            triangleView.setBackgroundDrawable(triangleDrawable);
        }
        TextView tryNewWechatClean = contentView.findViewById(R.id.try_new_wechat_clean);
        tryNewWechatClean.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the constructor's context, then hides the whole overlay so it stops
                // covering the screen.
                CleanWechatHelper.startClean(context);
                setVisibility(GONE);
            }
        });

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setRectF(RectF rectF) {
        this.circleRect = rectF;

        LinearLayout.LayoutParams triangleLl = (LinearLayout.LayoutParams)triangleView.getLayoutParams();
        // The circle's bottom y becomes the triangle's top margin, placing the triangle directly
        // below the hole.
        triangleLl.topMargin = (int)circleRect.bottom;
        // Distance from the circle's horizontal centre to the screen's right edge. For example,
        // with screen width 1080, left 900 and width 100, the centre is 950 and the distance is
        // 130. With 7dp = 21 px, the right margin is (int)(130 − 10.5) = 119.
        float rightMarginFloat = DensityUtil.getScreenWidth(context) - (circleRect.left + circleRect.width() / 2);
        int triangleViewWidth = triangleView.getWidth();
        int cleanItemMarginRight = DensityUtil.dip2px(context, 7f);
        Log.d(TAG, "setRectF:triangleViewWidth=" + triangleViewWidth/2 + ", ?=" + cleanItemMarginRight);
        triangleLl.rightMargin = (int) (rightMarginFloat - cleanItemMarginRight/2.0);
        // END gravity makes the right margin measure from the right edge, which matches how
        // rightMarginFloat was derived.
        triangleLl.gravity = Gravity.END;
        triangleView.setLayoutParams(triangleLl);

        LinearLayout.LayoutParams tryNewWechatCleanLl = (LinearLayout.LayoutParams)guideLayout.getLayoutParams();
        Log.d(TAG, "init: mRectF="+circleRect);
        if(circleRect!=null){
            Log.d(TAG, "init: mRectF.bottom="+circleRect.bottom);
            // The card is aligned to the right edge with a 6dp margin.
            tryNewWechatCleanLl.rightMargin = DensityUtil.dip2px(context, 6f);
            tryNewWechatCleanLl.gravity = Gravity.END;
        }
        guideLayout.setLayoutParams(tryNewWechatCleanLl);

        // Requests a redraw so onDraw clears the hole at the new rectangle.
        invalidate();
    }

    public interface CircleClickListener {
        void onCircleClick();
    }

    /**
     * Receives presses inside circleRect; when it is null, such presses only reach the base class.
     */
    CircleClickListener circleClickListener;

    public void setCircleClickListener(CircleClickListener circleClickListener) {
        this.circleClickListener = circleClickListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setXfermode(clearXfermode);
        paint.setAntiAlias(true);
        // A full 360° sweep with useCenter fills the oval inscribed in circleRect. With the CLEAR
        // paint, that oval is erased to transparent.
        canvas.drawArc(circleRect, 0, 360, true, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        Log.d(TAG, "onTouchEvent: actionMasked="+actionMasked);
        // Only the down action is tested, so one tap notifies at most once. The test uses the
        // rectangle with strict bounds, so points in its corners outside the circle count, and
        // points on its edges do not.
        if(actionMasked == MotionEvent.ACTION_DOWN){
            float x = event.getX();
            float y = event.getY();

            Log.d(TAG, "onTouchEvent: x="+x+", y="+y);

            //判断是否点击了圆圈
            boolean lparam = x > circleRect.left;
            boolean rparam = x < circleRect.right;
            boolean tparam = y > circleRect.top;
            boolean bparam = y < circleRect.bottom;
            boolean isClickCircle = lparam && rparam && tparam && bparam;

            if(isClickCircle && circleClickListener != null) {
                circleClickListener.onCircleClick();
            }
        }
        // The listener call does not consume the event; the base class result is returned either
        // way.
        return super.onTouchEvent(event);
    }
}
