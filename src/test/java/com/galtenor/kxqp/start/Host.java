package com.galtenor.kxqp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.kxqp.ui.HelloActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part, played by Robolectric: starts the app as the launcher does, taps where the user
 * would (the privacy dialog's "agree"), follows each activity that the app itself starts, and prints
 * what the screen on top shows. Start it with: mvn -B -q test -Dtest=Host [-Dkxqp.add=PACKAGE]
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    @Test
    public void start() {
        print(launch());
    }

    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, HelloActivity.class);
        Activity top = Robolectric.buildActivity(HelloActivity.class, intent).setup().get();
        idle();
        Dialog privacy = ShadowDialog.getLatestDialog();
        int agree = app.getResources().getIdentifier("btn_agree_continue", "id", app.getPackageName());
        if (privacy != null && privacy.isShowing() && privacy.findViewById(agree) != null) {
            privacy.findViewById(agree).performClick();
            idle();
        }
        for (int i = 0; i < 10 && (intent = shadowOf(app).getNextStartedActivity()) != null; i++) {
            try {
                Class<? extends Activity> next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                top = Robolectric.buildActivity(next, intent).setup().get();
                idle();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return top;
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        }
    }

    static void print(Activity top) {
        System.out.println("on top: " + top.getClass().getName());
        walk(top.getWindow().getDecorView(), "  ");
    }

    static void walk(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(indent + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), indent);
    }
}
