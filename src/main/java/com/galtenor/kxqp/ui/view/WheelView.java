/*
 * A ScrollView holding a column of fixed-height text rows, with OFFSET empty rows above and below
 * the items so that any item can stand in the middle. Scrolling to index × itemHeight centres that
 * item. After a fling or a finger lift, a polling task waits for the scroll to stop, rounds to the
 * nearest item and scrolls there. Taps and snaps both go through select, which recolours the rows
 * and tells the listener; setItems and setSeletion change the selection without telling it.
 */
package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker wheel: a column of items of which three are seen, the middle one selected. A fling or
 * a drag snaps to the nearest item, and a tap on an item selects it; either tells the listener.
 */
public class WheelView extends ScrollView {

    /**
     * One entry of a wheel: its kind (province, city, job), its id and the name shown.
     */
    public static class WheelItem {
        public String type;
        public String id;
        public String name;

        @Override
        public String toString() {
            return name;
        }
    }

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, WheelItem wheelItem, boolean isClick);
    }

    /**
     * Empty rows on each side; the view is 2 × OFFSET + 1 rows tall.
     */
    private static final int OFFSET = 1;

    private final LinearLayout container;
    private final List<WheelItem> items = new ArrayList<>();
    private OnWheelViewListener listener;
    private int itemHeight;
    private int selectedIndex = 0;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
        // 40 dp in pixels, for example 120 at a density of 3.
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    /**
     * The list is copied, so later changes to the caller's list do not show; the selection goes
     * back to the first item without telling the listener.
     */
    public void setItems(List<WheelItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        selectedIndex = 0;
        refresh();
        scrollTo(0, 0);
    }

    /**
     * Builds the rows again from the items, with an empty row above and below so that the first
     * and last item can stand in the middle.
     */
    public void refresh() {
        container.removeAllViews();
        for (int i = 0; i < OFFSET; i++) {
            container.addView(createRow(null, -1));
        }
        for (int i = 0; i < items.size(); i++) {
            container.addView(createRow(items.get(i), i));
        }
        for (int i = 0; i < OFFSET; i++) {
            container.addView(createRow(null, -1));
        }
        getLayoutParams();
        // Applied only when layout params exist; with rows of 120 px the view becomes 360 px tall.
        if (getLayoutParams() != null) {
            getLayoutParams().height = itemHeight * (OFFSET * 2 + 1);
        }
        highlight();
    }

    public WheelItem getSeletedItem() {
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            return items.get(selectedIndex);
        }
        return null;
    }

    public int getSeletedIndex() {
        return selectedIndex;
    }

    /**
     * Out-of-range indexes are ignored. The scroll is posted so it runs after pending layout,
     * because a ScrollView limits its scroll to the measured height of its content.
     */
    public void setSeletion(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        selectedIndex = index;
        highlight();
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(0, selectedIndex * itemHeight);
            }
        });
    }

    private TextView createRow(final WheelItem item, final int index) {
        TextView row = new TextView(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        row.setGravity(Gravity.CENTER);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        if (item != null) {
            row.setText(item.name);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the row above or below the middle selects it and scrolls it into
                    // the middle; the empty rows have no listener.
                    select(index, true);
                    smoothScrollTo(0, index * itemHeight);
                }
            });
        }
        return row;
    }

    private void highlight() {
        // Row i shows item i − OFFSET, so the empty rows map to −1 and items.size() and are never
        // highlighted.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(i - OFFSET == selectedIndex ? Color.BLACK : Color.LTGRAY);
            }
        }
    }

    private void select(int index, boolean isClick) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        selectedIndex = index;
        highlight();
        if (listener != null) {
            listener.onSelected(index, items.get(index), isClick);
        }
    }

    @Override
    public void fling(int velocityY) {
        // A third of the speed shortens the travel before the snap.
        super.fling(velocityY / 3);
        postSnap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            postSnap();
        }
        return handled;
    }

    private void postSnap() {
        // Acts only when scrollY is the same on two polls 50 ms apart, meaning the scroll has
        // stopped; lastY starts at −1, so the first poll always waits again.
        postDelayed(new Runnable() {
            private int lastY = -1;

            @Override
            public void run() {
                int y = getScrollY();
                if (y != lastY) {
                    lastY = y;
                    postDelayed(this, 50);
                    return;
                }
                // Example: with itemHeight 120 and scrollY 250, 250/120 ≈ 2.08 rounds to 2, so the
                // wheel settles at 240 with item 2 in the middle. The clamp keeps the index within
                // the items, and with no items it gives 0.
                int index = Math.round((float) y / itemHeight);
                index = Math.max(0, Math.min(items.size() - 1, index));
                smoothScrollTo(0, index * itemHeight);
                // A fling and a finger lift can each post a poller; the second finds the index
                // already selected and tells no one.
                if (index != selectedIndex) {
                    select(index, false);
                }
            }
        }, 50);
    }
}
