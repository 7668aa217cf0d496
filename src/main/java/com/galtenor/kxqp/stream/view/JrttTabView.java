/*
 * Horizontal scrolling strip of text tabs, one per channel, kept in step with a ViewPager.
 * bindViewPager rebuilds the tabs and registers a page listener, and each page change runs select,
 * which recolours the tabs and scrolls the chosen one towards the centre. Tapping another tab
 * moves the pager, while tapping the current tab calls the TabClickListener instead.
 */
package com.galtenor.kxqp.stream.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galtenor.kxqp.stream.channel.ChannelItem;

import java.util.List;

/**
 * 信息流频道的标签栏：每个频道一个标签，与 ViewPager 联动；点当前标签时回调 onTabClick
 */
public class JrttTabView extends HorizontalScrollView {

    private static final int COLOR_SELECTED = Color.parseColor("#0F9D58");
    private static final int COLOR_NORMAL = Color.parseColor("#333333");

    private final LinearLayout tabs;
    private ViewPager viewPager;
    private TabClickListener callBack;
    /**
     * A single listener instance is kept so it can be removed from the old pager when
     * bindViewPager runs again.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public JrttTabView(Context context) {
        this(context, null);
    }

    public JrttTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * @param mode 1 首页中的信息流，2 独立的信息流页（字号稍大）
     */
    public void bindViewPager(ViewPager pager, List<ChannelItem> channels, int mode) {
        // Detaching from the old pager first stops it from driving these tabs after a rebind.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        tabs.removeAllViews();
        // 12 dp of side padding in pixels; on a density-3 screen this is 36 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < channels.size(); i++) {
            // Copied into a final local because the click handler runs later and needs this tab's
            // own position.
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(channels.get(i).getName());
            tab.setTextSize(mode == 2 ? 16 : 15);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares with the pager's page at click time, so the choice follows any
                    // swipes made since binding.
                    if (viewPager.getCurrentItem() == index) {
                        if (callBack != null) {
                            callBack.onTabClick();
                        }
                    } else {
                        viewPager.setCurrentItem(index);
                    }
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        pager.addOnPageChangeListener(pageListener);
        // Matches the colours to the page the pager already shows, since no page-change event
        // fires for it.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ((TextView) tabs.getChildAt(i)).setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
        }
        // getChildAt gives null for a position with no tab, so such a position only recolours.
        View selected = tabs.getChildAt(position);
        if (selected != null) {
            // Centres the tab: its left edge minus half the view plus half the tab. A tab at 500
            // that is 100 wide, in a 400-wide view, gives 500 - 200 + 50 = 350; tabs near the
            // start clamp to 0.
            smoothScrollTo(Math.max(0, selected.getLeft() - getWidth() / 2 + selected.getWidth() / 2), 0);
        }
    }

    public void setCallBack(TabClickListener callBack) {
        this.callBack = callBack;
    }

    public interface TabClickListener {
        void onTabClick();
    }
}
