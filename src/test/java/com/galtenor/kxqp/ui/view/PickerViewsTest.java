/*
 * Drives the two picker widgets with synthetic input in a Robolectric environment and records what
 * their listeners report. The letter bar is given a fixed 20 by 270 layout, so the touch y values
 * map to known slots. The wheel is checked through a tap on one of its rows.
 */
package com.galtenor.kxqp.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PickerViewsTest {

    @Test
    public void letterBarReportsTheLetterUnderTheFingerOnce() {
        // A fixed layout is needed because the bar works out the letter from its measured height;
        // without it every y value would fall outside the slots.
        IndexView bar = new IndexView(RuntimeEnvironment.getApplication());
        bar.layout(0, 0, 20, 270);
        final List<String> letters = new ArrayList<>();
        bar.setmListener(new IndexView.OnLetterChangeListener() {
            @Override
            public void onLetterChanged(char s, int position) {
                letters.add(s + "" + position);
            }

            @Override
            public void onLetterReleased() {
                letters.add("up");
            }
        });
        // All events share one timestamp because only the action and the y value matter to the
        // bar.
        long t = SystemClock.uptimeMillis();
        // Each of the 27 letters has 10 px: y 25 is "B", y 26 too, y 500 clamps to "Z".
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 25, 0));
        // y 26 falls in the same slot as y 25, so no second "B" is reported; the listener fires
        // only when the slot changes.
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 26, 0));
        // 500 / 10 gives 50, past the last slot, so the index is clamped to 26.
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 500, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 500, 0));
        // After the UP, a new DOWN at y 1 lands in slot 0, which the assertion shows is '#'; the A
        // to Z letters therefore take slots 1 to 26.
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 1, 0));
        // The expected list holds one entry per change: B at 2, Z at 26, the release, then '#' at
        // 0.
        assertEquals(Arrays.asList("B2", "Z26", "up", "#0"), letters);
    }

    @Test
    public void wheelSelectsTheTappedItem() {
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
        wheel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        List<WheelView.WheelItem> items = new ArrayList<>();
        for (String name : new String[]{"north", "south", "east"}) {
            WheelView.WheelItem item = new WheelView.WheelItem();
            item.type = "province";
            item.name = name;
            items.add(item);
        }
        final List<String> selected = new ArrayList<>();
        wheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, WheelView.WheelItem wheelItem, boolean isClick) {
                selected.add(selectedIndex + wheelItem.name + isClick);
            }
        });
        wheel.setItems(items);
        // setItems selects the first item, and no callback fires for it, because the final list
        // holds only the click.
        assertSame(items.get(0), wheel.getSeletedItem());

        // Row 0 is the empty padding row, so the item at index 2 is row 3.
        View row = ((ViewGroup) wheel.getChildAt(0)).getChildAt(3);
        // The click selects the row and calls onSelected with index 2, the item and isClick true,
        // which the listener joins into "2easttrue".
        row.performClick();
        assertSame(items.get(2), wheel.getSeletedItem());
        assertEquals(Arrays.asList("2easttrue"), selected);
    }
}
