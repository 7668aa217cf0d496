package com.galtenor.kxqp.utils;

import android.content.Context;

/**
 * Start-up work of the main process: attach keeps the context as soon as the application gets
 * it, init then loads the vendor push plugins (off the main thread).
 */
public class ProcessInitializer {
    private static ProcessInitializer instance;
    private Context baseContext;

    private ProcessInitializer() {
    }

    public static synchronized ProcessInitializer getInstance() {
        if (instance == null) {
            instance = new ProcessInitializer();
        }
        return instance;
    }

    public void attach(Context base) {
        baseContext = base;
    }

    public void init(Context context) {
        SdkLoader.getInstance().loadSdkSync(context != null ? context : baseContext);
    }
}
