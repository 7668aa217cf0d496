package com.galtenor.kxqp.yingyongbao.ui.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galtenor.kxqp.start.Host;
import com.galtenor.kxqp.swipe.GlobalConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/** The app-store relay is the app's servers' stand-in, with the ranking list of its data file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RankingGroupFragmentTest {

    @Before
    public void setUp() {
        Host.server();
        GlobalConfigManager.init(RuntimeEnvironment.getApplication());
    }

    private static ListView firstList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = firstList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void rankingPageListsTheAppsOfTheServer() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RankingGroupFragment fragment = new RankingGroupFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ListView list = null;
        for (int i = 0; i < 250 && (list == null || list.getAdapter() == null || list.getAdapter().getCount() < 3); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            list = firstList(fragment.getView());
        }

        assertTrue(list != null && list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Chat", ((TextView) row.findViewById(com.galtenor.kxqp.res.R.id.tv_name)).getText().toString());
    }
}
