/*
 * Draws a price string in two sizes. The part before the dot (currency sign and whole number) uses
 * a 22dp paint, and the dot plus decimals uses an 18dp paint. Both take their colour from the
 * pay_but_bg colour resource. init splits the string and measures it with the large paint, storing
 * splitIndex, bigBounds, smallBounds and lineHeight. onMeasure uses these for wrap_content sizes,
 * and onDraw uses them to place both runs on one baseline. setMenoy changes the string and repeats
 * that sequence.
 */
package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.galtenor.kxqp.util.DensityUtil;

public class MoneyView extends View {

    private Context context;

    private int lineHeight;

    /**
     * 过程变量
     */
    private Rect bigBounds;
    private Rect smallBounds;

    /**
     * 整数部分（含"￥"）的长度加一
     */
    private int splitIndex;
    private Paint textPaint;
    private int suffixLength;
    private Paint smallTextPaint;
    private String money = "￥68.00";

    public MoneyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public MoneyView(Context context) {
        this(context, null);
    }

    public MoneyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Re-runs init so the split points, bounds and paints follow the new string, then measures and
     * draws the view again.
     */
    public void setMenoy(String menoy){
        this.money=menoy;
        init();
        requestLayout();
        invalidate();
    }

    private void init() {
        Resources resources = getResources();
        // The colour is looked up by name at runtime. If the package has no such colour,
        // getIdentifier returns 0 and the getColor calls below throw.
        int color = getResources().getIdentifier("pay_but_bg", "color", context.getPackageName());
        //大字号画笔
        {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(resources.getColor(color));
            textPaint.setStrokeWidth(3f);
            textPaint.setTextSize(DensityUtil.dip2px(context, 22f));
            textPaint.setTextAlign(Paint.Align.LEFT);
        }

        //拆分整数与小数部分并计算文字边界
        {
            // A string of dots alone or with more than one '.' returns early, keeping the last
            // price's split and bounds.
            String[] split = money.split("\\.");
            if (split.length < 1 || split.length > 2) {
                return;
            }
            // For "￥68.00", split[0] "￥68" gives splitIndex 4 and suffixLength 2; splitIndex - 1
            // is the position of the dot. A whole number "￥68" has no decimal part: splitIndex - 1
            // is its end.
            splitIndex = split[0].length() + 1;
            suffixLength = split.length == 2 ? split[1].length() : 0;

            if (splitIndex <= 0 || suffixLength < 0) {
                return;
            }
            bigBounds = new Rect();
            smallBounds = new Rect();
            //全字符串(￥68.00)
            textPaint.getTextBounds(money, 0, money.length(), bigBounds);

            Log.d("lyl", "menoy.length():" + money.length());
            Log.d("lyl", "bounds:" + bigBounds.width());

            Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
            // Top to bottom of the font metrics covers the full glyph extent, so wrap_content
            // height fits any character at 22dp.
            lineHeight = fontMetricsInt.bottom - fontMetricsInt.top;
            //整数部分及小数点(￥68.)
            textPaint.getTextBounds(money, 0, Math.min(splitIndex, money.length()), smallBounds);
        }

        //小字号画笔
        {
            smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            //最小字号
            smallTextPaint.setColor(resources.getColor(color));
            smallTextPaint.setStrokeWidth(3f);
            smallTextPaint.setTextSize(DensityUtil.dip2px(context, 18));
            smallTextPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // In wrap_content (AT_MOST) cases, the sizes come from the text measured in init. When
        // neither dimension is AT_MOST, the sizes set by super.onMeasure stand.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(bigBounds.width(),lineHeight);
        }else if(widthMode == MeasureSpec.AT_MOST){
            // A zero size from the parent falls back to the measured text size, so the view never
            // collapses to nothing.
            if(heightSize == 0){
                heightSize = lineHeight;
            }
            setMeasuredDimension(bigBounds.width(),heightSize);
        }else if(heightMode == MeasureSpec.AT_MOST){
            if(widthSize == 0){
                widthSize = bigBounds.width();
            }
            setMeasuredDimension(widthSize,lineHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //画整数部分(￥68)
        canvas.drawText(money, 0, splitIndex - 1, 0, getMeasuredHeight() - bigBounds.height() / 2, textPaint);
        //画小数部分(.00)
        Log.d("lyl", "big:" + splitIndex);
        // Characters from splitIndex - 1 onward are ".00". They start at the width of "￥68."
        // measured with the large paint, then are drawn with the small paint.
        canvas.drawText(money, splitIndex - 1, money.length(), smallBounds.width(), getMeasuredHeight() - bigBounds.height() / 2, smallTextPaint);
    }
}
