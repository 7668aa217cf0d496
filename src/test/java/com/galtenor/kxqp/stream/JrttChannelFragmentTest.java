package com.galtenor.kxqp.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.stream.adapter.StreamAdapter;
import com.galtenor.kxqp.stream.bean.StreamInfoBean;
import com.galtenor.kxqp.stream.impl.StreamAd;
import com.galtenor.kxqp.swipe.GlobalConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JrttChannelFragmentTest {

    @Test
    public void channelWithoutContentKeepsItsSpaceAndSaysSo() throws Exception {
        GlobalConfigManager.init(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The first channel of the feed, platform 1, shown as a list (no link).
        JrttChannelFragment fragment = JrttChannelFragment.newInstance(0, "", 7, 1, 1);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ListView list = null;
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            list = fragment.getView().findViewById(R.id.lv_info);
        }

        assertTrue(list.getAdapter() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        // One blank row holds the list's place, and the footer tells that there is no content.
        assertEquals(1, ((StreamAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCount());
        TextView footer = fragment.getView().findViewById(R.id.tv_lastitem);
        assertEquals(activity.getString(R.string.stream_no_ad), footer.getText().toString());
    }

    @Test
    public void bigPictureItemWithoutImagesShowsItsTitle() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StreamInfoBean bean = new StreamInfoBean();
        bean.setTitle("News");
        bean.setBigPic(true);
        StreamAdapter adapter = new StreamAdapter(activity, List.of(bean), new StreamAd(activity, 1));
        View row = adapter.getView(0, null, new ListView(activity));
        assertEquals("News", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
    }
}
