/*
 * Writes a diagnostic dump on a background thread and then shows the resulting file path as a
 * toast. The repository call runs on an IO thread, and the toast is posted back through a Handler
 * on the main looper.
 */
package com.galtenor.kxqp.ui.dump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galtenor.kxqp.ui.AboutActivity;
import com.galtenor.kxqp.util.ThreadPoolManager;

public class DumpController {

    private AboutActivity aboutActivity;
    private Context context;
    private DumpRepository repository;
    private Handler handler;

    public DumpController(AboutActivity activity, Context context) {
        this.aboutActivity = activity;
        this.context = context;

        this.repository = DumpRepository.getInstance(context);
        // The Handler is bound to the main looper, so the toast appears on the UI thread whichever
        // thread built the controller.
        handler = new Handler(Looper.getMainLooper());
    }

    public void showDumpToast() {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                // This is blocking file work, and the path comes back even if writing failed.
                final String dumpPath = repository.dumpToFile();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, dumpPath, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
