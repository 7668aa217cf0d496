/*
 * Checks ExpandTextView's collapse behaviour with a layout width of 1000 and a limit of two lines.
 * Text longer than two lines starts collapsed unless it is marked as expanded, and a click
 * switches the max lines between 2 and Integer.MAX_VALUE and passes each new state to the
 * callback. Text within the limit ignores clicks, reports nothing and keeps END ellipsizing.
 */
package com.galtenor.kxqp.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExpandTextViewTest {

    /**
     * The width is set directly because the view is never measured or laid out here.
     */
    private ExpandTextView newView(List<Boolean> states) {
        ExpandTextView view = new ExpandTextView(RuntimeEnvironment.getApplication());
        // states::add records each value passed to the callback, in order, so two clicks give
        // "[true, false]".
        view.setExpandStateChange(states::add);
        view.setLayoutWidth(1000);
        view.setMaxLines(2);
        return view;
    }

    @Test
    public void longMessageCollapsesAndClickTogglesIt() {
        List<Boolean> states = new ArrayList<>();
        ExpandTextView view = newView(states);
        // Four lines are more than the two-line limit, and false means the text starts collapsed.
        view.setSpanText("1\n2\n3\n4", false);
        assertEquals(2, view.getMaxLines());

        view.performClick();
        assertTrue(view.isExpanded());
        assertEquals(Integer.MAX_VALUE, view.getMaxLines());
        view.performClick();
        assertFalse(view.isExpanded());
        assertEquals(2, view.getMaxLines());
        assertEquals("[true, false]", states.toString());
    }

    @Test
    public void restoredStateIsKeptAndShortMessageDoesNotToggle() {
        List<Boolean> states = new ArrayList<>();
        ExpandTextView view = newView(states);
        // Passing true keeps an expanded state that has been restored, so three lines show in full
        // with no line limit.
        view.setSpanText("1\n2\n3", true);
        assertEquals(Integer.MAX_VALUE, view.getMaxLines());

        // One short line fits within two lines, so the following click changes nothing and the
        // callback is not called.
        view.setSpanText("short", false);
        view.performClick();
        assertFalse(view.isExpanded());
        assertTrue(states.isEmpty());
        assertEquals(android.text.TextUtils.TruncateAt.END, view.getEllipsize());
    }
}
