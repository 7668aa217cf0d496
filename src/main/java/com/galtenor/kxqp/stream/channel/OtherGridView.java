/*
 * GridView that lays out every row at full height instead of scrolling, so all its cells show
 * inside a scrolling parent; it also exposes cell spacing values that other code can read.
 */
package com.galtenor.kxqp.stream.channel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 未选频道的网格，全部展开不滚动
 */
public class OtherGridView extends GridView {

    /**
     * Spacing in pixels between cells, used when a channel moves between the two grids.
     */
    public static int horizontalSpacing = 16;
    public static int verticalSpacing = 16;

    public OtherGridView(Context context) {
        super(context);
    }

    public OtherGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtherGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec of Integer.MAX_VALUE >> 2 lets the grid grow as tall as its rows need,
        // and the shift keeps the size inside the bits MeasureSpec keeps for size, since its top
        // two bits hold the mode.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
