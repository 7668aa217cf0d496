/*
 * A GridView that measures to the full height of all its rows instead of a scrolling window, so it
 * can sit inside another scrolling container.
 */
package com.galtenor.kxqp.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.GridView;

public class CustomGridViewExt extends GridView {

        public CustomGridViewExt(Context context) {
            super(context);
        }

        public CustomGridViewExt(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomGridViewExt(Context context,
                                 AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public CustomGridViewExt(Context context,
                                 AttributeSet attrs, int defStyle, int defStyleRes) {
            super(context, attrs, defStyle, defStyleRes);
        }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any incoming height spec is replaced by AT_MOST 536870911, which is Integer.MAX_VALUE
        // shifted right by 2 and fits the MeasureSpec size bits; GridView then measures rows up to
        // that bound.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
