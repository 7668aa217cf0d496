package com.galtenor.kxqp.ui;

import android.content.Context;
import android.widget.Toast;

import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.res.R;

/**
 * The fly animation of an app being added to the grid, plus how the add ended: 1 is success, -1
 * failure, 0 still running. Showing the result ends the animation.
 */
public class InstallProgressHelper extends ShortcutFlyAnimator {

    private final Context context;
    private int result;

    public InstallProgressHelper(Context context, AppShortcutGridAdapter adapter) {
        super(context, adapter);
        this.context = context;
    }

    public void reset() {
        result = 0;
        resetState();
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void showResult() {
        if (result < 0 && context != null) {
            Toast.makeText(context, R.string.ui_main_install_failed, Toast.LENGTH_SHORT).show();
        }
        setBusy(false);
        scheduleReset();
    }
}
