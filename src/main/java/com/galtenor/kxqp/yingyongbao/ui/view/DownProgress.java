/*
 * A horizontal download progress widget: a ViewGroup with a ProgressBar at child index 0 and a
 * TextView at index 1, placed side by side. onMeasure gives the text a fixed width and gives the
 * bar the rest of the width. onSizeChanged stores the view's size, and onLayout uses the stored
 * height to centre both children vertically. setProgress puts the same current and maximum values
 * into both children, and the other methods restyle the bar or the text. Every accessor reads the
 * children by index, so both children must exist, in that order, before any accessor is called.
 */
package com.galtenor.kxqp.yingyongbao.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.DefaultUtils;
import com.galtenor.kxqp.yingyongbao.ui.util.FeedbackIdChecker;

public class DownProgress extends ViewGroup
{
    /**
     * Measured size stored by onSizeChanged. onLayout reads height from here, not from its own l,
     * t, r, b arguments.
     */
    private int width;
    private int height;
    /**
     * Screen density, set only in initViews. Until then it is 0, so the dp-based sizes in
     * onMeasure come out as 0px.
     */
    private float density;
    
    /**
     * Only the two-argument constructor inflates the children. A view built with this constructor
     * or the three-argument one needs initViews() before any other call.
     */
    public DownProgress(Context context)
    {
        super(context);
    }
    
    public DownProgress(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }
    
    public DownProgress(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /**
     * Inflates the two children when the view was built without them.
     */
    public void initViews() {
        if (getChildCount() == 0) {
            initViews(getContext());
        }
    }

    /**
     * Adds the bar first and the text second. Every other method depends on that index order.
     */
    private void initViews(Context context) {
    	density = getContext().getResources().getDisplayMetrics().density;
    	LayoutInflater inflater = LayoutInflater.from(context);
    	addView((ProgressBar)inflater.inflate(DefaultUtils.getLayoutId(context, "down_progress_main"), null, false));
    	
    	TextView tv = (TextView)inflater.inflate(DefaultUtils.getLayoutId(context, "down_progress_text"), null, false);
    	// The single-argument setTextSize takes scaled pixels, so this is 16sp.
    	tv.setTextSize(16);
    	addView(tv);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	height = getMeasuredHeight();
    	width = getMeasuredWidth();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int width = MeasureSpec.getSize(widthMeasureSpec);
    	int height = MeasureSpec.getSize(heightMeasureSpec);
    	
    	ProgressBar bar = (ProgressBar)getChildAt(0);
    	TextView tv = (TextView)getChildAt(1);
    	
    	// The text slot is 26dp wide while the text is hidden and 52dp while it is visible; at
    	// density 2 that is 52px or 104px.
    	int tvWidthMeasure = MeasureSpec.makeMeasureSpec((int)(26 * density), MeasureSpec.EXACTLY);
    	int heightMeasure = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
    	
    	if(tv != null && tv.getVisibility() == View.VISIBLE) {
    		tvWidthMeasure = MeasureSpec.makeMeasureSpec((int)(52 * density), MeasureSpec.EXACTLY);
    	}
    	
    	tv.measure(tvWidthMeasure, heightMeasure);
    	
    	// The bar takes the width left over by the text and the 5px gap before it
    	int barWidth = width - tv.getMeasuredWidth() - 5;
    	// Example: a 400px wide view at density 2 with visible text gives the bar 400 - 104 - 5 =
    	// 291px.
    	barWidth = MeasureSpec.makeMeasureSpec(barWidth, MeasureSpec.EXACTLY);
    	
    	// The bar is at most 6dp tall, which is 12px at density 2.
    	int barHeight = MeasureSpec.makeMeasureSpec((int)(6 * density), MeasureSpec.AT_MOST);
    	
    	bar.measure(barWidth, barHeight);
    	
    	// super.onMeasure sets only this view's own size from the incoming specs. The children
    	// keep the sizes measured above.
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	ProgressBar bar = (ProgressBar)getChildAt(0);
    	TextView tv = (TextView)getChildAt(1);
    	
    	int top = 0;
    	int left = 0;
    	int right = 0;
    	
    	int barMeasureHeight = bar.getMeasuredHeight();
    	int barMeasureWidth = bar.getMeasuredWidth();
    	
    	int tvMeasureHieght = tv.getMeasuredHeight();
    	int tvMeasureWidth = tv.getMeasuredWidth();
    	
    	// Centres the bar in the stored height. With height 60 and a 12px bar, top = (60 - 12) / 2
    	// = 24.
    	top = (int)((height - barMeasureHeight) / 2.0f);
    	left = 0;
    	right = left + barMeasureWidth;
    	
    	bar.layout(left, top, right, top + barMeasureHeight);
    	
    	top = (int)((height - tvMeasureHieght) / 2.0f);
    	// A fixed 5px gap in raw pixels, not scaled by density; onMeasure leaves room for it.
    	left = right + 5;
    	right = left + tvMeasureWidth;
    	
    	tv.layout(left, top, right, top + tvMeasureHieght);
    }
    
    /**
     * Clamps cur to maxSize, makes the whole view visible, and gives the bar and the text the same
     * values. Example: maxSize 100 and cur 120 leave the bar at 100 of 100. Values below zero pass
     * through unchanged.
     */
    public void setProgress(int maxSize, int cur)
    {
    	if (cur >= maxSize)
    	{
    		cur = maxSize;
    	}
        setVisibility(View.VISIBLE);
        ProgressBar mainBar = (ProgressBar)getChildAt(0);
        mainBar.setMax(maxSize);
        mainBar.setProgress(cur);
        TextView tvProgress = (TextView)getChildAt(1);
        CharSequence progress = FeedbackIdChecker.buildProgressText(cur, maxSize);
        tvProgress.setText(progress);
        Log.d("DownProgress", "setProgress progress: " + cur);
    }

    public int getCurrentPrgress(){
    	ProgressBar progress = (ProgressBar)getChildAt(0);
    	return progress.getProgress();
    }

    public int getMaxProgress(){
    	ProgressBar progress = (ProgressBar)getChildAt(0);
    	return progress.getMax();
    }
    
    public void hideText(){
    	TextView progress = (TextView)getChildAt(1);
    	progress.setVisibility(View.GONE);
    }

    public void setBgBlueDrawable(Context context){
    	ProgressBar mainBar = (ProgressBar)getChildAt(0);
    	Resources res = context.getResources();
    	// Uses the resources of the context passed in, not the view's own context.
    	mainBar.setProgressDrawable(res.getDrawable(R.drawable.download_progress_blue_bg));
    }

    public void setBgGreenDrawable(Context context){
    	ProgressBar mainBar = (ProgressBar)getChildAt(0);
    	Resources res = context.getResources();
    	mainBar.setProgressDrawable(res.getDrawable(R.drawable.download_progress_green_bg));

        // Of the colour methods, only this one touches the text, setting it to opaque white. The
        // blue variant leaves the text colour as it is.
        if (getChildCount() > 1) {
            TextView progressTextView  = (TextView)getChildAt(1);
            if (null != progressTextView) progressTextView.setTextColor(0xffffffff);
        }
    }
    
    /**
     * Swaps only the bar's progress drawable; the text is left as it is.
     */
    public void setProgressBaeDrawable(Drawable d){
    	ProgressBar mainBar = (ProgressBar)getChildAt(0);
    	mainBar.setProgressDrawable(d);
    }
}
