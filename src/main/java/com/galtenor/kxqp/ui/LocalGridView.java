/*
 * Draws divider lines over a grid whose height is expanded to fit every row, so the grid can sit
 * inside a scrolling parent. The constructor picks the line colour by resource name and converts
 * the 2 dp width to pixels once. After the children are drawn, dispatchDraw adds a right edge and
 * a bottom edge to each cell, leaving out the edges that would fall on the grid's outer border,
 * and then fills the empty slots of a partial last row with vertical lines.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FlavorUtil;

public class LocalGridView extends GridView {

	int lineColor = 0;

	private Paint paint = null;
	private float lineWidth = 2;// 线条的宽度


	public LocalGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		lineColor = FlavorUtil.getColor(context,"priv_main_color_bg");
		lineWidth = DensityUtil.dp2px(context,lineWidth);
	}

	public LocalGridView(Context context) {
		this(context, null);
	}

	public LocalGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec with a huge size lets the GridView measure the full height of all rows
		// instead of a scrollable window.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int c_Count = this.getChildCount();
		if (c_Count <= 0) {
			return;
		}		
		View firstChild = this.getChildAt(0);
		if(firstChild==null || firstChild.getWidth() == 0){
			return;
		}
		// 列数
		int number = this.getWidth() / firstChild.getWidth();
		if (number == 0) {
			return;
		}
		paint.setColor(lineColor);
		paint.setStrokeWidth(lineWidth);
		for (int i = 0; i < c_Count; i++) {
			View cellView = this.getChildAt(i);
			if(cellView==null){
				continue;
			}
			if ((i + 1) % number == 0) {
				// 如果是最后一列
				canvas.drawLine(cellView.getLeft(), cellView.getBottom(),
						cellView.getRight(), cellView.getBottom(), paint);
			} else if ((i + 1) > (c_Count - (c_Count % number))) {
				// 如果是最后一行
				canvas.drawLine(cellView.getRight(), cellView.getTop(),
						cellView.getRight(), cellView.getBottom(), paint);
			} else {
				canvas.drawLine(cellView.getRight(), cellView.getTop(),
						cellView.getRight(), cellView.getBottom(), paint);
				canvas.drawLine(cellView.getLeft(), cellView.getBottom(),
						cellView.getRight(), cellView.getBottom(), paint);
			}
		}
		if (c_Count % number != 0) {
			// Each empty slot gets a vertical line, one cell width further right each time; with 7
			// cells in 3 columns, two lines are drawn, at the last cell's right edge and one width
			// beyond it.
			for (int j = 0; j < (number - (c_Count % number)); j++) {
				View lastView = this.getChildAt(c_Count - 1);
				if(lastView==null){
					continue;
				}

				canvas.drawLine(
						lastView.getRight() + lastView.getWidth() * j,
						lastView.getTop(), lastView.getRight()
								+ lastView.getWidth() * j,
						lastView.getBottom(), paint);
			}
		}
	}
}
