/*
 * Checks that PushItemHandler forwards a tapped item along a chain of handlers until it reaches
 * the one whose type matches, and that an item of an unknown type runs no handler.
 */
package com.galtenor.kxqp.push.handler;

import static org.junit.Assert.assertEquals;

import com.galtenor.kxqp.bean.InfoItemBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushItemHandlerTest {

    @Test
    public void tappedMessageGoesToTheHandlerOfItsTypeOnly() {
        final List<String> handled = new ArrayList<>();
        PushItemHandler vip = new PushItemHandler("vip") {
            @Override
            public void handle(InfoItemBean item) {
                handled.add("vip");
            }
        };
        PushItemHandler news = new PushItemHandler("news") {
            @Override
            public void handle(InfoItemBean item) {
                handled.add("news");
            }
        };
        PushItemHandler update = new PushItemHandler("update") {
            @Override
            public void handle(InfoItemBean item) {
                handled.add("update");
            }
        };
        // setNext returns its argument, so the chain is built as vip, then news, then update.
        vip.setNext(news).setNext(update);

        InfoItemBean item = new InfoItemBean();
        item.setType("update");
        // Starts at the head; only the update handler should run.
        vip.onMessageClick(item);
        item.setType("unknown");
        // This type matches no handler and passes off the end of the chain without error.
        vip.onMessageClick(item);

        // A single entry shows that neither vip nor news handled the update item and that nothing
        // handled the unknown type.
        assertEquals(1, handled.size());
        assertEquals("update", handled.get(0));
    }
}
