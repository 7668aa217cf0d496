package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galtenor.kxqp.swipe.util.DeviceViewHelper;

/**
 * Draws an on/off switch from three drawables: the off track is always drawn, the on track only
 * when open, and the slider on top at sliderOffset. Taps toggle the state, and drags snap to the
 * nearer end on release.
 */
public class MyToggleButton extends View implements View.OnClickListener,
		View.OnTouchListener {

	private Paint paint;
	private Bitmap offBitmap;
	private Bitmap onBitmap;
	private Bitmap sliderBitmap;
	private boolean openOn;
	private float sliderOffset;
	private int sliderWidth;
	private int viewWidth;
	private int viewHeight;
	private int lastX;
	private int downX;
	private boolean dragging;
	/**
	 * When true, every slider update writes openOn to prefs under spKey. setSpKey turns it on.
	 */
	public boolean persistEnabled = false;
	private boolean laidOut = false;

	private String spKey = "is_on";
	private SharedPreferences prefs;
	private Context context;

	public MyToggleButton(Context context) {
		this(context, null);
	}

	public MyToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOnTouchListener(this);
		// On API 11 and later, MODE_MULTI_PROCESS lets other processes read the saved switch state
		// again.
		prefs = context.getSharedPreferences(
				"private_toggle",
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS
						: Context.MODE_PRIVATE);
		initResources();

	}

	private void initResources() {
		int switch_off = DeviceViewHelper.getDrawableId(context, "switch_off");
		offBitmap = BitmapFactory.decodeResource(context.getResources(),
				switch_off);
		int switch_on = DeviceViewHelper.getDrawableId(context, "switch_on");
		onBitmap = BitmapFactory.decodeResource(context.getResources(),
				switch_on);
		int switch_slider = DeviceViewHelper.getDrawableId(context, "switch_slider");
		sliderBitmap = BitmapFactory.decodeResource(context.getResources(),
				switch_slider);

		paint = new Paint();
		paint.setAntiAlias(true);
		setOnClickListener(this);
	}

	public boolean getOpenOn() {

		return openOn;
	}

	public int readSavedState() {
		// Returns 1 for on, 0 for off, and -1 when nothing has been saved under spKey.
		return prefs.getInt(spKey, -1);
	}

	public void setOpenOn(boolean isOpen) {
		openOn = isOpen;
	}

	/**
	 * return had value change
	 */
	public boolean saveState(boolean isOn) {
		// Writes only when the stored int differs, so repeated refreshes cost no disk commit. A
		// missing key (-1) always differs, so the first save always writes.
		if (prefs.getInt(spKey, -1) != (isOn == true ? 1 : 0)) {
			prefs.edit().putInt(spKey, (isOn == true ? 1 : 0)).commit();
			return true;
		}
		return false;
	}

	public void toggle() {
		openOn = !openOn;
		refreshPosition();
	}

	public void onClick(View v) {
		// A drag that moved more than 5px has already set the state in onTouch, so the click that
		// follows ACTION_UP is ignored.
		if (!dragging) {
			openOn = !openOn;
			refreshPosition();
		}
	}

	private void refreshPosition() {
		// The view is focusable only while open.
		setFocusable(openOn);
		if (openOn) {
			// Before the first layout, viewWidth and sliderWidth are both 0, so the offset is 0.
			// onLayout calls this again once the sizes are known.
			sliderOffset = viewWidth - sliderWidth;
		} else {
			sliderOffset = 0;
		}
		updateSliderPosition();
	}

	private void updateSliderPosition() {
		int max = viewWidth - sliderWidth;
		// Clamps the offset to [0, viewWidth - sliderWidth]. For example, a 90px view has a 60px
		// slider, so the offset stays between 0 and 30.
		sliderOffset = sliderOffset > 0 ? sliderOffset : 0;
		sliderOffset = sliderOffset < max ? sliderOffset : max;
		invalidate();
		if (persistEnabled) {
			saveState(openOn);
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Integer division comes first: a height of 100 gives 100/5*3 = 60, and wrap_content then
		// yields 126x60.
		int initHeight = height / 5 * 3;
		int initWidth = width / 8;
		if (widthMode == MeasureSpec.AT_MOST
				&& heightMode == MeasureSpec.AT_MOST) {
			setMeasuredDimension((int) (2.1 * initHeight), initHeight);
		} else if (widthMode == MeasureSpec.AT_MOST) {
			setMeasuredDimension(initWidth, height);
		} else if (heightMode == MeasureSpec.AT_MOST) {
			setMeasuredDimension((int) (2.1 * initHeight), initHeight);
		} else if (width * 1.0 / height > 2.06) {
			setMeasuredDimension((int) (2.06 * height), height);
		} else {
			setMeasuredDimension(width, height);
		}
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		viewHeight = getMeasuredHeight();
		viewWidth = getMeasuredWidth();
		// The slider covers two thirds of the width, which leaves one third of travel.
		sliderWidth = viewWidth / 3 * 2;
		// The result replaces the field, so each layout rescales the already scaled bitmap rather
		// than the decoded original.
		offBitmap = Bitmap.createScaledBitmap(offBitmap, viewWidth, viewHeight,
				true);
		onBitmap = Bitmap.createScaledBitmap(onBitmap, viewWidth, viewHeight,
				true);
		sliderBitmap = Bitmap.createScaledBitmap(sliderBitmap, sliderWidth,
				viewHeight, true);

		// The initial position is set only on the first layout. Later layouts keep the slider
		// where it is.
		if (!laidOut) {
			laidOut = true;
			refreshPosition();
		}
	}

	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(offBitmap, 0, 0, paint);
		if (openOn) {
			canvas.drawBitmap(onBitmap, 0, 0, paint);
		}
		canvas.drawBitmap(sliderBitmap, sliderOffset, 0, paint);
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = (int) event.getX();
			dragging = false;
			return super.onTouchEvent(event);
		case MotionEvent.ACTION_MOVE: {
			// Movement past 5px from the down point marks a drag, which blocks the click on
			// release.
			if (Math.abs(event.getX() - downX) > 5) {
				dragging = true;
			}
			int dx = (int) (event.getX() - lastX);
			lastX = (int) event.getX();
			sliderOffset += dx;
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (!dragging) {
				return super.onTouchEvent(event);
			}

			int max = viewWidth - sliderWidth;
			// Past half the travel snaps the switch on. For example, with max 30, an offset of 16
			// turns it on and 15 turns it off.
			if (sliderOffset > (max / 2)) {
				openOn = true;
			} else {
				openOn = false;
			}
			refreshPosition();
			dragging = false;
			break;
		}
		case MotionEvent.ACTION_CANCEL:
			refreshPosition();
			dragging = false;
			break;
		default:
			break;
		}

		// Clamps and redraws after every handled event. Taps return early through super so that
		// onClick fires.
		updateSliderPosition();
		return true;
	}

	public void setSpKey(String key) {
		persistEnabled = true;
		spKey = key;
		// Anything other than a saved 1, including -1 for missing, starts the switch off.
		openOn = readSavedState() == 1 ? true : false;
		refreshPosition();
	}
}
