/*
 * Checks the view helpers: finding and tagging views, skin colours and click tags. FindViewUtil
 * looks views up by id or by resource name inside a given root and sets the tag a click listener
 * later reads. VmCapFlagBase applies a colour to text or to the background depending on a kind
 * string. It also stores a click value under its own tag key for the listener to read back.
 */
package com.galtenor.kxqp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.galtenor.kxqp.res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewLookupTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wraps one child with the given id in a new FrameLayout, so lookups have a root to search.
     */
    private FrameLayout rootWith(View child, int id) {
        FrameLayout root = new FrameLayout(context);
        child.setId(id);
        root.addView(child);
        return root;
    }

    @Test
    public void screenViewsAreFoundAndTaggedForTheClickListener() {
        TextView back = new TextView(context);
        FrameLayout root = rootWith(back, R.id.iv_back);
        FindViewUtil finder = FindViewUtil.getInstance(context);
        // The view is returned and given tag 7; the tag is read back through toString, so its
        // stored type does not matter.
        View found = finder.findViewByIdWithTag(root, R.id.iv_back, 7);
        assertSame(back, found);
        assertEquals(7, Integer.parseInt(found.getTag().toString()));
        // The name "iv_back" is turned into R.id.iv_back and gives the same view.
        assertSame(back, finder.findViewByName("iv_back", root));
        // An id not under the root gives null instead of throwing.
        assertNull(finder.findViewByIdWithTag(root, R.id.btn_agree, 1));
    }

    @Test
    public void skinColourGoesToTextOrBackground() {
        TextView text = new TextView(context);
        View plain = new View(context);
        // The kind "tv" sets the text colour and "bg" sets a ColorDrawable background.
        VmCapFlagBase.applyColor(text, Color.RED, "tv");
        VmCapFlagBase.applyColor(plain, Color.BLUE, "bg");
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertEquals(Color.BLUE, ((ColorDrawable) plain.getBackground()).getColor());
        // setBackground replaces the earlier background with a new ColorDrawable colour.
        VmCapFlagBase.setBackground(plain, Color.GREEN, "bg");
        assertEquals(Color.GREEN, ((ColorDrawable) plain.getBackground()).getColor());
    }

    @Test
    public void clickTagIsReadBackByTheListener() {
        TextView button = new TextView(context);
        final String[] clicked = new String[1];
        // Sets the listener and stores "4" under the key from getTagKey, not as the plain tag.
        VmCapFlagBase.setClickTag(button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = v.getTag(VmCapFlagBase.getTagKey()).toString();
            }
        }, "4");
        button.performClick();
        assertEquals("4", clicked[0]);
    }
}
