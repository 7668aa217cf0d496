/*
 * DialogFragment whose content is a full-screen FrameLayout with a translucent black background.
 * onStart then makes the dialog window transparent and full-size, so that dim layer covers the
 * whole screen. Subclasses add their own views to rootView.
 */
package com.galtenor.kxqp.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

/**
 * Full-screen dialog with a dimmed, empty root layout that subclasses fill in onViewCreated.
 */
public class BaseDialog extends DialogFragment {

    protected Context context;
    protected FrameLayout rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building rootView; onCreateView runs after onAttach, so it is set by then.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new FrameLayout(context);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // 0x99000000 is black at alpha 0x99, about 60% opaque.
        rootView.setBackgroundColor(0x99000000);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Done in onStart because the dialog and its window exist by then; the null checks cover a
        // fragment that is not shown as a dialog.
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
