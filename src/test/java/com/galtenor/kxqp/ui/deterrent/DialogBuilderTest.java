/*
 * Tests two dialogs from the dialog builder. The first is a deterrent that clears its show flag
 * when shown and calls onOkClick only for the leave button. The second is a repeat-add dialog that
 * answers its callback with true or false. The tap and find helpers press a button in the latest
 * dialog by searching its view tree for a TextView that shows the given string.
 */
package com.galtenor.kxqp.ui.deterrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.RewardAdManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogBuilderTest {

    /** Taps the button of the latest dialog that shows the given text. */
    private static void tap(int textRes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text is read through the dialog's own context, so it matches the resources the
        // dialog uses.
        String text = dialog.getContext().getString(textRes);
        View button = find(dialog.getWindow().getDecorView(), text);
        // If no view shows the text, button is null and the click throws, which fails the test.
        button.performClick();
    }

    private static View find(View view, String text) {
        // The search is depth-first. A matching TextView is returned before its children are
        // searched, and a Button also matches, because it extends TextView.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // null means that neither this view nor any of its children shows the text.
        return null;
    }

    @Test
    public void ticketDeterrentIsShownOnceAndLeavesThroughTheAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        DialogBuilder builder = DialogBuilder.getInstance(activity);
        builder.show(activity, new DialogBuilder.Action1() {
            @Override
            public void onOkClick(DialogBuilder.Action1 action) {
                events.add("leave");
            }
        });
        // Showing the dialog sets the need-show flag to false. The flag is read with a true
        // default, so a missing flag would fail this assert.
        assertFalse(PrefsHelper.getBoolean(activity, "alipay", "ticket_deterrent_dialog_need_show", true));

        tap(R.string.deterrent_cancel);
        // Cancel closes the dialog without calling onOkClick.
        assertEquals(new ArrayList<String>(), events);

        // A direct call to show still opens a dialog after the flag was cleared, so the leave
        // button can be tapped.
        builder.show(activity, new DialogBuilder.Action1() {
            @Override
            public void onOkClick(DialogBuilder.Action1 action) {
                events.add("leave");
            }
        });
        tap(R.string.deterrent_leave);
        assertEquals(Arrays.asList("leave"), events);
        builder.clear();
    }

    @Test
    public void repeatAddDialogAnswersTheChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Boolean> results = new ArrayList<>();
        RewardAdManager2.PayCallback callback = new RewardAdManager2.PayCallback() {
            @Override
            public void onResult(boolean b) {
                results.add(b);
            }
        };
        DialogBuilder builder = DialogBuilder.getInstance(activity);
        builder.showDialog(activity, callback);
        tap(R.string.deterrent_ok);
        // After the OK tap the dialog can be shown again, and the new one becomes the latest
        // dialog.
        builder.showDialog(activity, callback);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(R.string.deterrent_cancel);
        // Results arrive in tap order: OK gives true and Cancel gives false.
        assertEquals(Arrays.asList(true, false), results);
    }
}
