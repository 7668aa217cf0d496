package com.galtenor.kxqp.start;

import static org.junit.Assert.assertTrue;

import com.galtenor.kxqp.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The statistics server's answer says which events it collects; one of them (entering the main
 * screen) is stored, and the next start of the statistics uploads it.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsUploadTest {

    @Test
    public void anEventTheServerCollectsIsStoredAndUploaded() throws Exception {
        Host.launch(null);
        Host.launch(null);
        boolean uploaded = false;
        for (StandInServer.Request r : StandInServer.received) {
            if (!r.path.equals("newuserdata.php")) continue;
            JSONArray events = new JSONObject(r.body).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                uploaded |= events.getJSONObject(i).getInt("category") == 127 && events.getJSONObject(i).getInt("action") == 1;
            }
        }
        assertTrue(StandInServer.received.toString(), uploaded);
    }
}
