package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;

import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.ui.InformationCenterActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The background service's pull starts the push client: the stand-in's pushes show as
 * notifications; the hourly alarm pulls again and gets only what is newer; the information centre
 * lists each message.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushesShowAsNotificationsAndInTheInformationCentre() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.launch(null);
        Host.services("com.galtenor.app.SmtServService", "com.android.ggapsvc.LBService");
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.get(Notification.EXTRA_TITLE)));
        }
        assertTrue(titles.toString(), titles.contains("Welcome") && titles.contains("VIP"));

        // an hour later the push alarm pulls again: the app sends what it has and gets the next news
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(".action.PULL_INFO_ALARM")) alarms.fireAlarm(alarm);
        }
        int before = StandInServer.received.size();
        Host.services("com.galtenor.app.SmtServService");
        StandInServer.Request pull = null;
        for (StandInServer.Request r : StandInServer.received.subList(before, StandInServer.received.size())) if (r.path.equals("pushmess.php")) pull = r;
        assertEquals(pull.answer, 1, new JSONObject(pull.answer).getJSONObject("news").getJSONArray("data").length());
        assertFalse(pull.answer, new JSONObject(pull.answer).has("vip"));

        // the user opens the information centre (from the user centre): each served message has its row
        Host.start(new Intent(app, InformationCenterActivity.class));
        List<String> screen = new ArrayList<>();
        Host.walk(Host.top().getWindow().getDecorView(), "", screen);
        screen.replaceAll(String::trim); // the list's rows
        assertTrue(screen.toString(), screen.containsAll(List.of("Welcome", "Tips", "VIP", "Watch ads, earn VIP")));
        ListView list = Host.top().findViewById(com.galtenor.kxqp.res.R.id.lv_info);
        assertEquals(4, list.getCount());
    }
}
