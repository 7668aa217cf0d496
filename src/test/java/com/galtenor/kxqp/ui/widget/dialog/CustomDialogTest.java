/*
 * Opens custom dialogs on a real Robolectric activity and records the KeyListener callbacks in
 * order as strings. One test opens the upgrade dialog through MultiPayUtil. The other builds a
 * dialog by hand with only a left button and checks that the back key and the left button are
 * reported. The dialog is reached through ShadowDialog or the builder's return value, and its
 * public leftButton and rightButton fields are then clicked.
 */
package com.galtenor.kxqp.ui.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.galtenor.kxqp.pay.multi.MultiPayUtil;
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
public class CustomDialogTest {

    /**
     * Builds a listener that turns each of the four callbacks into a fixed word appended to the
     * given list, so the call order can be compared as one list.
     */
    private static RewardAdManager2.KeyListener recorder(final List<String> events) {
        return new RewardAdManager2.KeyListener() {
            @Override
            public void onShow() {
                events.add("show");
            }

            @Override
            public void onOpen() {
                events.add("open");
            }

            @Override
            public void onClose() {
                events.add("close");
            }

            @Override
            public void onBack() {
                events.add("back");
            }
        };
    }

    @Test
    public void svipUpgradeDialogOpensTheUpgradeOnTheRightButton() {
        // setup() runs the activity through its lifecycle, so the dialog has a window to attach
        // to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        MultiPayUtil.showSvipUpgradeDialog(activity, recorder(events));

        // The dialog is not returned by the call, so it is read back as the most recent dialog
        // shown.
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(com.galtenor.kxqp.res.R.string.update_btn_update),
                dialog.rightButton.getText().toString());
        // The right button shuts the dialog and reports onOpen, after the onShow that showing it
        // already reported.
        dialog.rightButton.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("show", "open"), events);
    }

    @Test
    public void leftButtonClosesAndBackKeyIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        // show() returns the dialog it displays, and onShow is reported at that point.
        CustomDialog dialog = new CustomDialog.Builder(activity)
                .setMessage("m")
                .setShowRight(false)
                .setLeftItem(new DialogItem().setText("no"))
                .setListener(recorder(events))
                .show();
        // setShowRight(false) hides the right button entirely with GONE, not INVISIBLE.
        assertEquals(android.view.View.GONE, dialog.rightButton.getVisibility());
        // Sending the back key as a key event calls onBack.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.leftButton.performClick();
        // The left button is reported as onClose, after show and back.
        assertEquals(Arrays.asList("show", "back", "close"), events);
    }
}
