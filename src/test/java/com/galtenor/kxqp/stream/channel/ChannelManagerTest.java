/*
 * Tests how the channel manager splits the server's channel config into the user's channels and
 * the other channels, and how it merges a later config into a layout the user has changed. Each
 * sync writes the config JSON into preferences, runs syncChannels and waits on a latch for its
 * callback before the two lists are read back. The second test also saves its own layout and sets
 * the changed flag before the next sync, so that sync has to keep the layout.
 */
package com.galtenor.kxqp.stream.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtenor.kxqp.common.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChannelManagerTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The manager is a process-wide singleton holding a dao of an earlier test's context.
        Field instance = ChannelManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static field so that this test does not reuse that instance.
        instance.set(null, null);
    }

    /** Server channel config as the feed settings store it: {"channel":[{id,name,link,plat,super,mark}]} */
    private static String channels(int count, int pinnedId, int pinnedSuper) throws Exception {
        JSONArray array = new JSONArray();
        for (int id = 1; id <= count; id++) {
            JSONObject channel = new JSONObject();
            channel.put("id", String.valueOf(id));
            channel.put("name", "c" + id);
            channel.put("link", "");
            channel.put("plat", 1);
            // Only the channel whose id equals pinnedId gets pinnedSuper as its super value.
            // Passing 0 as pinnedId pins nothing, because ids start at 1.
            channel.put("super", id == pinnedId ? String.valueOf(pinnedSuper) : "0");
            channel.put("mark", "m");
            array.put(channel);
        }
        return new JSONObject().put("channel", array).toString();
    }

    private ChannelManager sync(String json) throws Exception {
        // The config is written under the preferences file and key that syncChannels reads, so
        // each sync sees the JSON passed in.
        PrefsHelper.putString(context, "jrttStream", "jrttNewsAndChannels", json);
        // The latch lets the test thread wait for the callback, which may arrive on another
        // thread. The 10 s timeout fails the assert instead of hanging the test.
        final CountDownLatch done = new CountDownLatch(1);
        ChannelManager manager = ChannelManager.getInstance().initDao(context);
        manager.syncChannels(context, new ChannelManager.ChannelCallback() {
            @Override
            public void onComplete() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return manager;
    }

    private static List<Integer> ids(List<ChannelItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (ChannelItem item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Test
    public void firstEightChannelsAreSelectedAndPinnedChannelTakesItsPlace() throws Exception {
        // Ten channels with channel 10 pinned at super 2. Ids 1 to 7 plus 10 make up the first
        // eight, 10 is placed at index 1, and 8 and 9 go to the other list.
        ChannelManager manager = sync(channels(10, 10, 2));

        assertEquals(java.util.Arrays.asList(1, 10, 2, 3, 4, 5, 6, 7), ids(manager.getUserChannels()));
        assertEquals(java.util.Arrays.asList(8, 9), ids(manager.getOtherChannels()));
        // The pinned channel's order id is 2, its super value, even though its index in the list
        // is 1.
        assertEquals(2, manager.getUserChannels().get(1).getOrderId());
    }

    @Test
    public void userLayoutIsKeptAndNewServerChannelJoinsIt() throws Exception {
        ChannelManager manager = sync(channels(3, 0, 0));
        // The user moves channel 3 to the front and drops channel 2 to the other list.
        List<ChannelItem> user = manager.getUserChannels();
        List<ChannelItem> reordered = new ArrayList<>();
        reordered.add(user.get(2));
        reordered.add(user.get(0));
        List<ChannelItem> other = new ArrayList<>();
        other.add(user.get(1));
        // The stored lists are cleared before saving, so the saved lists are the whole layout and
        // not an addition to the synced one.
        manager.clearChannels();
        manager.saveUserChannels(reordered);
        manager.saveOtherChannels(other);
        // The changed flag makes the next sync keep the stored layout instead of rebuilding it
        // from the server order.
        PrefsHelper.putBoolean(context, "jrttStream", "user_channels_changed", true);

        // The new config adds channel 4. It joins the end of the user list, while channel 2 stays
        // in the other list where the user put it.
        sync(channels(4, 0, 0));

        assertEquals(java.util.Arrays.asList(3, 1, 4), ids(manager.getUserChannels()));
        assertEquals(java.util.Arrays.asList(2), ids(manager.getOtherChannels()));
    }
}
