package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.points.SignInActivity;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.server.StandInServer;
import com.galtenor.kxqp.util.SpAesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import adsdk.standin.AdSdk;

/**
 * A signed-up user opens the daily sign-in page (as the user centre starts it): the page signs
 * in once, shows the day's reward and the new balance; opened again the same day it signs in no
 * more. A watched video's coins are claimed once; the profile's task, once its pickers are used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class DailySignInTest {

    private static List<JSONObject> signIns() throws Exception {
        return tasks(4);
    }

    private static List<JSONObject> tasks(int taskType) throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        for (StandInServer.Request r : StandInServer.received) {
            if (!r.path.equals("coins/addCoins.php")) continue;
            JSONObject task = new JSONObject(PayUtil.xorDecode(r.body, "YOUR_ENCRYPTION_KEY", "utf-8"));
            if (task.getInt("taskType") == taskType && task.getString("rid").equals(SpAesUtil.getInstance().getUserId(RuntimeEnvironment.getApplication()))) sent.add(task);
        }
        return sent;
    }

    @Test
    public void thePageSignsInOnceADay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = Host.launch(null);
        Host.tap(main.getWindow().getDecorView(), "iv_icon");
        Host.follow();
        Host.signUp("13800000005", "secret1");
        Host.follow();

        Host.start(new Intent(app, SignInActivity.class));
        Host.follow();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("10 >", ((TextView) Host.view("coins_count")).getText().toString());
        assertEquals(1, signIns().size());
        assertEquals(SpAesUtil.getInstance().getUserId(app), signIns().get(0).getString("rid"));

        Host.back();
        Host.start(new Intent(app, SignInActivity.class));
        Host.follow();
        assertEquals(1, signIns().size());
        assertEquals(app.getString(R.string.has_signed_date, 1), ((TextView) Host.view("text_sign_date")).getText().toString());
        assertEquals("10 >", ((TextView) Host.view("coins_count")).getText().toString());
    }

    @Test
    public void theWatchedVideoPaysItsCoinsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = Host.launch(null);
        Host.tap(main.getWindow().getDecorView(), "iv_icon");
        Host.follow();
        Host.signUp("13800000006", "secret1");
        Host.follow();
        Host.start(new Intent(app, SignInActivity.class));
        Host.follow();

        // the video plays to its end, then its coins are claimed; the claim is not offered again
        AdSdk.offer(31, 100);
        try {
            assertTrue(Host.tapText(Host.view("everyday_task_list"), app.getString(R.string.go_to_complete)));
            Host.idle();
            assertTrue(Host.tapText(Host.view("everyday_task_list"), app.getString(R.string.get_it_now)));
            Host.idle();
            assertFalse(Host.tapText(Host.view("everyday_task_list"), app.getString(R.string.get_it_now)));
        } finally {
            AdSdk.clearOffers();
        }
        assertEquals(1, tasks(2).size());
        assertEquals("4", tasks(2).get(0).getString("taskId"));
        assertEquals("20 >", ((TextView) Host.view("coins_count")).getText().toString());
    }

    @Test
    public void theProfileTaskIsDoneWithASexABirthdayACityAndAJobAndPaysItsCoins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = Host.launch(null);
        Host.tap(main.getWindow().getDecorView(), "iv_icon");
        Host.follow();
        Host.signUp("13800000007", "secret1");
        Host.follow();
        Host.start(new Intent(app, SignInActivity.class));
        Host.follow();
        assertTrue(Host.tapText(Host.view("new_user_task_list"), app.getString(R.string.go_to_complete))); // the profile's task
        Host.follow();
        // each row's picker opens, and what the user picks there is saved
        for (String row : new String[] {"rl_user_sex", "rl_user_birthday", "rl_user_city", "rl_user_job"}) {
            assertTrue(row, Host.tap(Host.top().getWindow().getDecorView(), row));
            Dialog picker = ShadowDialog.getLatestDialog();
            if (row.equals("rl_user_birthday")) ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            else assertTrue(row, Host.tap(picker.getWindow().getDecorView(), row.equals("rl_user_sex") ? "tv_woman" : "tv_right"));
        }
        Host.tap(Host.top().getWindow().getDecorView(), "iv_back");
        Host.follow();
        assertTrue(Host.tapText(((ViewGroup) Host.view("new_user_task_list")).getChildAt(2), app.getString(R.string.get_it_now)));
        assertEquals("3", tasks(1).get(0).getString("taskId"));
        assertEquals("40 >", ((TextView) Host.view("coins_count")).getText().toString()); // the sign-in's 10 and the task's 30
    }

    @Test
    public void aProvinceScrolledToGivesOneOfItsOwnCities() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = Host.launch(null);
        Host.tap(main.getWindow().getDecorView(), "iv_icon");
        Host.follow();
        Host.signUp("13800000008", "secret1");
        Host.follow();
        Host.start(new Intent(app, SignInActivity.class));
        Host.follow();
        assertTrue(Host.tapText(Host.view("new_user_task_list"), app.getString(R.string.go_to_complete)));
        Host.follow();
        assertTrue(Host.tap(Host.top().getWindow().getDecorView(), "rl_user_city"));
        Dialog picker = ShadowDialog.getLatestDialog();
        View wheel = picker.findViewById(R.id.wv_prince);
        String second = ((TextView) ((ViewGroup) ((ViewGroup) wheel).getChildAt(0)).getChildAt(2)).getText().toString();
        // the user drags the province wheel up by one row, holds still and lets go: no tap on an item
        int x = wheel.getWidth() / 2, row = wheel.getHeight() / 3;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 2 * row, 0));
        for (int i = 1; i <= 4; i++) wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, 2 * row - i * row / 4, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, row, 0));
        Host.idle();
        assertTrue(Host.tap(picker.getWindow().getDecorView(), "tv_right"));
        // area_job.json's first city of each province
        String city = Map.of("Beijing", "Dongcheng", "Guangdong", "Guangzhou", "Sichuan", "Chengdu").get(second);
        assertEquals(second + city, ((TextView) Host.view("tv_user_city")).getText().toString());
    }
}
