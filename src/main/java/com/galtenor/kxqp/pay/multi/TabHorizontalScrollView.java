/*
 * Builds a horizontal strip of equal-width text tabs inside the LinearLayout held as this view's
 * single child, sized so at most four fit across the screen. initDatas must run first: it sets the
 * item width and fills the layout that the color, click and scroll methods all use. A tap turns
 * that tab white and reports its zero-based index to the listener. The caller then drives
 * highlighting and scrolling through updateCurrentIndex or setCurrentIndex. currentIndex serves as
 * the scroll reference and starts at the last tab.
 */
package com.galtenor.kxqp.pay.multi;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.swipe.util.DeviceViewHelper;

import java.util.HashMap;
import java.util.Map;

public class TabHorizontalScrollView extends HorizontalScrollView implements View.OnClickListener {
    /**
     * 存放的是 key=TextView , value是对应的position(在adapter中的位置),每一个TextView对应一个position
     */
    private Map<TextView, Integer> textViewPositions = new HashMap<>();
    /**
     *  容纳所有控件的布局
     */
    private LinearLayout contentLayout;

    /**
     * 屏幕的width
     */
    private int screenWidth;
    /**
     * 点击之后当前布局的位置
     */
    private int currentIndex;
    /**
     * 一个Item控件的宽度
     */
    private int itemWidth;
    private OnItemClickListener itemClickListener;
    private int tabCount;
    private Context context;

    /**
     * 设置条目点击的回调
     *
     * @param l OnItemClickListener
     */
    public void setOnItemClickListener(OnItemClickListener l) {
        itemClickListener = l;
    }

    /**
     * 点击条目事件
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {
        // With no listener set, taps do nothing, not even the color change.
        if (null != itemClickListener) {
            ((TextView) v).setTextColor(Color.WHITE);
            //获取点击position
            int position = textViewPositions.get(v);
            Log.d("TabHorizontalScrollView", "onClick: position =" + position + ", mCurentIndex=" + currentIndex);
            itemClickListener.onClick(v, position);
        }
    }

    /**
     * 重载构造器
     *
     * @param context Context
     */
    public TabHorizontalScrollView(Context context) {
        this(context, null);
    }

    /**
     * 重载构造器
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public TabHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 重载构造器
     *
     * @param context      Context
     * @param attrs        AttributeSet
     * @param defStyleAttr int
     */
    public TabHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // If no WindowManager is returned, the metrics stay empty and screenWidth stays 0.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(outMetrics);
        }
        screenWidth = outMetrics.widthPixels;
        Log.d("TabHorizontalScrollView", "TabHorizontalScrollView: mScreenWitdh=" + screenWidth);
        this.context = context;
    }

    /**
     * 还原当前所有的控件颜色
     */
    public void resetTextColors() {
        // Needs contentLayout from initFirstScreenChildren, and treats every child as a TextView.
        int childCount = contentLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ((TextView) contentLayout.getChildAt(i)).setTextColor(DeviceViewHelper.getTitleColor(context, "title_unselected"));
        }
        Log.d("TabHorizontalScrollView", "notifyCurrentImgChanged: mCurrentIndex=" + currentIndex);
    }

    /**
     * 初始化所有的数据
     *
     * @param tabCount    tab跳转条的条目个数，屏幕最多显示4个条目
     * @param margin margin
     */
    public void initDatas(int tabCount, int margin) {
        // Zero tabs returns before the division, leaving any earlier tabs and the item width as
        // they were.
        if (tabCount == 0) {
            return;
        }
        this.tabCount = tabCount;
        //确定View的大小
        if (tabCount < 4) {
            itemWidth = (screenWidth - margin) / tabCount;
        } else {
            itemWidth = (screenWidth - margin) / 4;
        }
        Log.d("TabHorizontalScrollView", "initDatas: mTextViewWidth=" + itemWidth);
        initFirstScreenChildren(tabCount);
    }

    /**
     * 初始化第一屏幕的元素
     *
     * @param tabCount int
     */
    public void initFirstScreenChildren(int tabCount) {
        //获取当前的LinearLayout，也是父容器
        contentLayout = (LinearLayout) this.getChildAt(0);
        //首先清除所有的控件
        contentLayout.removeAllViews();
        textViewPositions.clear();
        TextView textView;
        for (int i = 0; i < tabCount; i++) {
            Log.d("TabHorizontalScrollView", "initFirstScreenChildren: i=" + i);
            textView = new TextView(context);
            // The label ends in i + 2, so the first tab shows 2.
            textView.setText("防封号" + (i + 2));
            textView.setTextSize(18);
            textView.setGravity(Gravity.CENTER);
            // The first tab starts highlighted; all others get the unselected color.
            if (i == 0) {
                textView.setTextColor(Color.WHITE);
            } else {
                textView.setTextColor(DeviceViewHelper.getTitleColor(context, "title_unselected"));
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            //设置每一个控件的宽度
            textView.setLayoutParams(params);
            textView.setOnClickListener(this);
            contentLayout.addView(textView);
            textViewPositions.put(textView, i);
        }
        // Starts at the last index, whichever tab is highlighted.
        currentIndex = tabCount - 1;
        Log.d("TabHorizontalScrollView", "initFirstScreenChildren: width=" + contentLayout.getWidth());
    }

    /**
     * 条目被点击时回调的接口
     *
     */
    public interface OnItemClickListener {
        /**
         * 条目被点击时回调的接口
         *
         * @param v        View
         * @param position int
         */
        void onClick(View v, int position);
    }

    /**
     * 更新当前所点击元素的下标位置
     *
     * @param currentIndex int
     * @param position     int
     */
    public void updateCurrentIndex(int currentIndex, int position) {
        this.currentIndex = currentIndex;
        Log.d("TabHorizontalScrollView", "setCurrentIndex: mCurrentIndex=" + this.currentIndex + ", " + currentIndex
                + ", isLeft =" + position + ",mTextViewWidth=" + itemWidth);
        // An index above 3 with position 0 scrolls so the tab becomes the fourth visible, e.g.
        // index 5 at 260 px moves 520 px. The scroll is posted, so it runs after pending layout
        // and reads currentIndex only when it runs.
        if (this.currentIndex > 3) {
            //滚动到能显示当前下标的位置
            if (position == 0) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        scrollBy(itemWidth * (TabHorizontalScrollView.this.currentIndex - 3), 0);
                    }
                });
            }
        }
        //向右滚动一个条目
        if (position > 0) {
            if (this.currentIndex >= 3) {
                scrollBy(itemWidth, 0);
            }
        }
        //向左滚动一个条目
        if (position < 0) {
            if (this.currentIndex >= 3) {
                scrollBy(-itemWidth, 0);
            }
        }
        // Highlights after any scrolling, using the same index just stored.
        setCurrentIndex(currentIndex);
    }

    /**
     * 要高亮显示当前的下标,同时重置其他的Text颜色
     *
     * @param currentIndex int
     */
    public void setCurrentIndex(int currentIndex) {
        // Resets every tab first, so only the chosen one stays white.
        resetTextColors();
        //拿到对应的TextView,设置白色
        TextView currentTextView = (TextView) contentLayout.getChildAt(currentIndex);
        currentTextView.setTextColor(Color.WHITE);
        invalidate();
    }
}
