/*
 * A RelativeLayout that, after every measure pass, searches its child views depth-first for a
 * MyHorizontalScrollView and keeps a reference to it in a public field. Whether it intercepts
 * touches depends only on a public flag that outside code sets, so with the flag false every touch
 * passes through to the children.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class MyViewGroup extends RelativeLayout {

    /**
     * Set by findScrollView after measuring. It stays null until a measure pass finds such a
     * descendant.
     */
    public MyHorizontalScrollView scrollView;

    /**
     * Returned unchanged from onInterceptTouchEvent. Setting it true makes this layout take touch
     * events away from its children.
     */
    public boolean interceptTouch = false;
    public String tag = "MyViewGroup";

    public MyViewGroup(Context context) {
        super(context);
    }

    public MyViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        //查找scrollview 组件布局
        findScrollView(this);
        
        
    }
    
    private void findScrollView(ViewGroup root) {
        int cnt = root.getChildCount();
        for (int i = 0;i < cnt;i++) {
            
            if (root.getChildAt(i) instanceof MyHorizontalScrollView) {
                scrollView = (MyHorizontalScrollView) root.getChildAt(i);
                break;
            } else {
                if (root.getChildAt(i) instanceof ViewGroup) {
                    findScrollView((ViewGroup) root.getChildAt(i));
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ev.getAction();
        return interceptTouch;
    }
    
}
