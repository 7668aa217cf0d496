/*
 * A two-part horizontal progress indicator: a ViewGroup holding a ProgressBar at child index 0 and
 * a percent TextView at index 1. onMeasure gives the text a fixed 26dp width and the bar whatever
 * width is left, at most 6dp tall. onLayout centres both vertically, with the bar at the left and
 * the text right after it. updateProgress pushes total and progress into both, and every method
 * finds the children by index, so that order must hold.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtenor.kxqp.util.DefaultUtils;

public class DownProgress extends ViewGroup {


    /**
     * Captured in onSizeChanged and used by onLayout to centre the children vertically.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * dp-to-pixel factor; at density 3.0 the text is 78px wide and the bar at most 18px tall.
     */
    private float density;

    public DownProgress(Context context) {
        super(context);
        initChildViews(context);
    }

    public DownProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildViews(context);
    }

    public DownProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildViews(context);
    }

    private void initChildViews(Context context) {
        density = getContext().getResources().getDisplayMetrics().density;

        LayoutInflater inflater = LayoutInflater.from(context);

        // Added first, so this is child 0; the text inflated next is child 1.
        ProgressBar progressBar = (ProgressBar) inflater.inflate(DefaultUtils.getLayoutId(context, "down_progress_main"), null, false);
        addView(progressBar);

        TextView textView = (TextView) inflater.inflate(DefaultUtils.getLayoutId(context, "down_progress_text"), null, false);
        addView(textView);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are used whatever the mode, so this view takes all the space offered.
        // Example: width 300px at density 2 gives the text exactly 52px and the bar exactly 248px.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int textWidthSpec = MeasureSpec.makeMeasureSpec((int)(26 * density), MeasureSpec.EXACTLY);
        int textHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        ProgressBar child0 = (ProgressBar) getChildAt(0);
        TextView child1 = (TextView) getChildAt(1);
        child1.measure(textWidthSpec, textHeightSpec);

        int barWidthSpec = MeasureSpec.makeMeasureSpec(width - child1.getMeasuredWidth(), MeasureSpec.EXACTLY);
        int barHeightSpec = MeasureSpec.makeMeasureSpec((int)(6 * density), MeasureSpec.AT_MOST);
        child0.measure(barWidthSpec, barHeightSpec);

        // Sets this view's own measured size; the children are already measured above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ProgressBar child0 = (ProgressBar) getChildAt(0);
        TextView child1 = (TextView) getChildAt(1);

        int barHeight = child0.getMeasuredHeight();
        int barWidth = child0.getMeasuredWidth();
        int textHeight = child1.getMeasuredHeight();
        int textWidth = child1.getMeasuredWidth();

        // Example: viewHeight 40 and bar height 12 give padding 14, so the bar spans 14 to 26.
        int barPadding = (int)(( viewHeight - barHeight ) / 2f);
        child0.layout(0, barPadding, barWidth + 0, barPadding + barHeight);

        int textPadding = (int)(( viewHeight - textHeight ) / 2f);
        // Starts where the bar ends, so the percent sits directly to the bar's right.
        child1.layout(barWidth, textPadding, barWidth + textWidth, textPadding + textHeight);
    }

    public void updateProgress(int total,int progress) {
    	// Progress above total is clamped, e.g. 120 of 100 becomes 100 and shows "100%"; each call
    	// also makes the view visible.
    	if(progress>=total) {
    		progress = total;
    	}
    	setVisibility(View.VISIBLE);

    	ProgressBar child0 = (ProgressBar) getChildAt(0);
    	child0.setMax(total);
    	child0.setProgress(progress);

    	TextView child1 = (TextView) getChildAt(1);
    	child1.setText(formatPercent((long)progress, (long)total));

    	Log.d("DownProgress", "setProgress progress: " + progress);
    }

    public static String formatPercent(long downloaded, long total) {
        // Multiplying as long avoids int overflow on large byte counts; the result is truncated,
        // e.g. 999 of 1000 gives "99%".
        int v = (int) (downloaded * 100 / total);
        return v + "%";
    }

    public int getCurrentPrgress() {
        ProgressBar child0 = (ProgressBar) getChildAt(0);
        return child0.getProgress();
    }

    public int getMaxProgress() {
        ProgressBar child0 = (ProgressBar) getChildAt(0);
        return child0.getMax();
    }

    public void hidePercentText() {
    	TextView child1 = (TextView) getChildAt(1);
    	// onMeasure still subtracts the text's measured 26dp, so the bar keeps the same width
    	// after the text is hidden.
    	child1.setVisibility(View.GONE);
    }
    
    public void setBgBlueDrawable(Context context){
    	int bgPlaceId = 0 ;

        ProgressBar child0 = (ProgressBar) getChildAt(0);//将此进度条设为蓝色
        // Looked up by name at runtime; if there is no such drawable, the id is 0 and getDrawable
        // throws Resources.NotFoundException.
        bgPlaceId = context.getResources().getIdentifier("download_progress_blue_bg", "drawable", context.getPackageName()) ;
        child0.setProgressDrawable(context.getResources().getDrawable(bgPlaceId));
    }
}
