package com.galtenor.kxqp.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View.MeasureSpec;

import com.galtenor.kxqp.util.DensityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoneyViewTest {

    @Test
    public void aWholeNumberPriceIsMeasuredAndDrawnWhole() {
        Application app = RuntimeEnvironment.getApplication();
        MoneyView view = new MoneyView(app);
        view.setMenoy("￥5");
        int wrap = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        view.measure(wrap, wrap);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(DensityUtil.dip2px(app, 22f));
        Rect bounds = new Rect();
        paint.getTextBounds("￥5", 0, 2, bounds);
        assertEquals(bounds.width(), view.getMeasuredWidth());
    }
}
