package com.galtenor.kxqp.ui;

import android.content.Context;
import android.widget.Toast;

import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.res.R;

/**
 * Tells the user how adding an app to the grid ended: 1 is success, -1 failure, 0 still running.
 */
public class InstallProgressHelper {

    private final Context context;
    private final AppShortcutGridAdapter adapter;
    private int result;

    public InstallProgressHelper(Context context, AppShortcutGridAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    public void reset() {
        result = 0;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void showResult() {
        if (result < 0 && context != null) {
            Toast.makeText(context, R.string.ui_main_install_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
