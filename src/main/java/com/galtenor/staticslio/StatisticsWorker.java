package com.galtenor.staticslio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * The statistics thread: tasks posted to it run one after another, off the caller's thread.
 * controlMap holds the "category,action" keys that the server wants collected; it is read from
 * the "staticslio_control" preferences, where the control configuration is kept.
 */
public class StatisticsWorker {
    private static StatisticsWorker instance;
    private final Handler handler;
    public volatile Map<String, String> controlMap;

    public abstract class Task implements Runnable {
        protected abstract void execute();

        @Override
        public final void run() {
            try {
                execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private StatisticsWorker(Context context) {
        HandlerThread thread = new HandlerThread("staticslio");
        thread.start();
        handler = new Handler(thread.getLooper());
        final SharedPreferences prefs = context.getSharedPreferences("staticslio_control", Context.MODE_PRIVATE);
        post(new Task() {
            @Override
            protected void execute() {
                Map<String, String> map = new HashMap<>();
                for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                    map.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                controlMap = map;
            }
        });
    }

    public static synchronized StatisticsWorker getInstance(Context context) {
        if (instance == null) {
            instance = new StatisticsWorker(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void post(Task task) {
        handler.post(task);
    }
}
