/*
 * Lets links in a TextView take taps while other touches go on to the parent, such as a list item.
 * FixedMovementMethod sets the view's linkHit when a touch lands on a clickable span, and the
 * view's onTouchEvent reports a touch as handled only then.
 */
package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView whose clickable spans work inside a list item without taking the touches that fall
 * beside the links: those go on to the item.
 */
public class TextViewFixTouchConsume extends TextView {

    private boolean linkHit;

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cleared first so a flag left from an earlier event cannot mark this one; super runs the
        // movement method, which may set it.
        linkHit = false;
        boolean handled = super.onTouchEvent(event);
        // With FixedMovementMethod a miss returns false, so the parent gets the touch; with any
        // other movement method the normal result is kept.
        return linkHit || (!(getMovementMethod() instanceof FixedMovementMethod) && handled);
    }

    /**
     * A link movement method that handles a touch only when it falls on a clickable span.
     */
    public static class FixedMovementMethod extends LinkMovementMethod {

        private static FixedMovementMethod instance;

        public static FixedMovementMethod getInstance() {
            if (instance == null) {
                instance = new FixedMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            // Move and cancel events are not handled here, so a drag passes through.
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
                return false;
            }
            // Moves the touch into layout coordinates: x 50 with a total left padding of 10 and no
            // scroll gives 40.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout == null) {
                return false;
            }
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            // A zero-width range returns the spans that cover the character at the touched offset.
            ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
            if (links.length == 0) {
                Selection.removeSelection(buffer);
                return false;
            }
            // Down highlights the link's text as a selection; up runs its click.
            if (action == MotionEvent.ACTION_UP) {
                links[0].onClick(widget);
            } else {
                Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
            }
            if (widget instanceof TextViewFixTouchConsume) {
                ((TextViewFixTouchConsume) widget).linkHit = true;
            }
            return true;
        }
    }
}
