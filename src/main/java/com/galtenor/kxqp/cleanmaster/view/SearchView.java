/*
 * Draws a circular scanning indicator: a white inner disc, two filled waves over its lower half, a
 * thick ring, a thin white track circle, a colored arc growing from twelve o'clock and a dot at
 * the arc's tip. start or startSweep attach a repeating SweepAnimation whose applyTransformation
 * rewrites sweepAngle and calls invalidate, so each frame reruns onDraw with the new angle. onDraw
 * sets centerX and centerY before the point helpers read them. stop cancels the animation and
 * leaves sweepAngle at its last value.
 */
package com.galtenor.kxqp.cleanmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FlavorUtil;

import java.util.ArrayList;

public class SearchView extends View {
    /**
     * 外圆半径
     */
    private int outerRadius;

    /**
     * 动画外弧半径
     */
    private int arcRadius;

    /**
     * 内圆半径
     */
    private int innerRadius;

    /**
     * 环的颜色
     */
    private int ringColor;

    /**
     * 小圆点的颜色
     */
    private int pointColor;

    /**
     * 波浪的颜色
     */
    private int waveColor;

    /**
     * 动画时间
     */
    private final int duration = 1500;

    /**
     * Multiplier used in applyTransformation; with the 1500 ms duration and 60 degrees per second
     * it makes each cycle cover 1.5 × 60 × 4 = 360 degrees.
     */
    private final int waveCount = 4;

    /**
     * 扫描速度，角度/秒
     */
    private final int sweepSpeed = 60;

    /**
     * 扫描角度
     */
    private int sweepAngle;

    /**
     * 圆心位置
     */
    private int centerX;
    private int centerY;
    /**
     * Last started animation, kept so stop can cancel it; null before any start.
     */
    private SweepAnimation animation;

    private Context context;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        //尺寸, 单位：px
        outerRadius = DensityUtil.dpToPx(context, 105.0F);
        // 86dp lies between the 75dp disc and the 105dp outer edge, so the track circle and the
        // progress arc are drawn on top of the ring.
        arcRadius = DensityUtil.dpToPx(context, 86.0F);
        innerRadius = DensityUtil.dpToPx(context, 75.0F);
        //颜色
        ringColor = FlavorUtil.getColor(context, "wechat_clean_ring");
        pointColor = FlavorUtil.getColor(context, "wechat_clean_point");
        waveColor = FlavorUtil.getColor(context, "wechat_clean_nami");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;

        //画实心白圆
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        canvas.drawCircle(centerX, centerY, innerRadius, paint);

        //画波浪
        ArrayList<Point> pointList = new ArrayList<>();
        ArrayList<Point> circlePointList = getCirclePoints();
        ArrayList<Point> firstWavePointList = getSineWavePoints(sweepAngle);
        ArrayList<Point> secondWavePointList = getCosineWavePoints(sweepAngle);
        paint.setColor(waveColor);

        // Each wave shape is the lower semicircle traced left to right followed by a wave traced
        // right to left; toPath closes it, so the fill covers the area between the wave and the
        // bottom of the disc.
        pointList.addAll(circlePointList);
        pointList.addAll(firstWavePointList);
        Path path = toPath(pointList);
        canvas.drawPath(path, paint);

        pointList.clear();
        pointList.addAll(circlePointList);
        pointList.addAll(secondWavePointList);
        Path secondPath = toPath(pointList);
        canvas.drawPath(secondPath, paint);

        //画外圆环
        paint.setStyle(Paint.Style.STROKE);
        // A stroke straddles its radius, so a width of outer minus inner drawn at their midpoint
        // fills the annulus from innerRadius to outerRadius, e.g. 30dp wide at 90dp.
        paint.setStrokeWidth(outerRadius - innerRadius);
        paint.setColor(ringColor);
        canvas.drawCircle(centerX, centerY, innerRadius + (outerRadius - innerRadius) / 2, paint);

        //画动画
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(DensityUtil.dpToPx(context, 1.0F));
        RectF oval = new RectF(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(pointColor);
        // Canvas angles start at three o'clock and grow clockwise, so −90 starts the arc at twelve
        // o'clock; a negative sweepAngle in reverse mode draws it counterclockwise.
        canvas.drawArc(oval, -90, sweepAngle, false, paint);

        //画圆点
        paint.setStyle(Paint.Style.FILL);
        // Same −90 offset as the arc so the dot marks the arc's end: sweepAngle 0 gives −π/2, cos
        // 0 and sin −1, i.e. the point (centerX, centerY − arcRadius) at the top.
        double radian = Math.PI * (sweepAngle - 90) / 180;
        double sin = Math.sin(radian);
        double cos = Math.cos(radian);
        float x = (float) (centerX + arcRadius * cos);
        float y = (float) (centerY + arcRadius * sin);
        canvas.drawCircle(x, y, DensityUtil.dpToPx(context, 7.0F) / 2, paint);
    }

    public void start() {
        startSweep(false);
    }

    public void startSweep(boolean reverse) {
        animation = new SweepAnimation(reverse);
        animation.setDuration(duration);
        animation.setRepeatCount(Animation.INFINITE);
        startAnimation(animation);
    }

    public void stop() {
        if (animation != null) {
            animation.cancel();
        }
    }

    /**
     * Lower half of the inner circle from x = −innerRadius to +innerRadius, 2·innerRadius + 1
     * points; the positive square root points down on screen and y is truncated to int.
     */
    private ArrayList<Point> getCirclePoints() {
        ArrayList<Point> pointList = new ArrayList<>();
        double r2 = Math.pow(innerRadius, 2);
        for (int x = -innerRadius; x <= innerRadius; x++) {
            double y = Math.sqrt(r2 - Math.pow(x, 2));
            pointList.add(new Point(centerX + x, centerY + (int) y));
        }
        return pointList;
    }

    /**
     * 求波浪轨迹上的点-正弦
     *
     * @param phaseAngle 波浪初相
     */
    private ArrayList<Point> getSineWavePoints(long phaseAngle) {
        ArrayList<Point> pointList = new ArrayList<>();
        for (int x = innerRadius; x >= -innerRadius; x--) {
            // The shift swings between −π/3 and +π/3 as cos(sweepAngle) cycles, sliding the wave
            // sideways and back once per 360°; because x / innerRadius spans −1 to 1, one full
            // period fits across the disc, with a fixed 30 px amplitude.
            double dist = Math.PI * Math.cos(Math.PI * phaseAngle / 180) / 3;
            double angle = Math.PI * x / innerRadius + dist;
            double y = Math.sin(angle) * 30;
            pointList.add(new Point(centerX + x, centerY + (int) y));
        }
        return pointList;
    }

    /**
     * 求波浪轨迹上的点-余弦
     *
     * @param phaseAngle 波浪初相
     */
    private ArrayList<Point> getCosineWavePoints(long phaseAngle) {
        ArrayList<Point> pointList = new ArrayList<>();
        for (int x = innerRadius; x >= -innerRadius; x--) {
            // Same shape as the sine wave but the shift stays within ±π/5, so the two waves slide
            // by different amounts.
            double dist = Math.PI * Math.cos(Math.PI * phaseAngle / 180) / 5;
            double angle = Math.PI * x / innerRadius + dist;
            double y = Math.cos(angle) * 30;
            pointList.add(new Point(centerX + x, centerY + (int) y));
        }
        return pointList;
    }

    private Path toPath(ArrayList<Point> list) {
        Path path = new Path();
        int index = 0;
        for (Point point : list) {
            if (index == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
            index++;
        }
        path.close();
        return path;
    }

    class SweepAnimation extends Animation {

        boolean reverse;

        public SweepAnimation(boolean reverse) {
            this.reverse = reverse;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setInterpolator(new LinearInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            int sign = reverse ? -1 : 1;
            // 1500 × 60 / 1000 × 4 = 360, so with the linear interpolator set in initialize
            // sweepAngle runs 0 to 360 each cycle, e.g. 180 at half time, or 0 to −360 when
            // reverse.
            sweepAngle = sign * (int) (interpolatedTime * getDuration() * sweepSpeed / 1000f * waveCount);
            invalidate();
        }
    }
}
