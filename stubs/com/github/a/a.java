/*
 * Stand-in for the engine's process hook library (obfuscated as com.github.a.a), which
 * KXQPApplication starts in the main and :dynamic_jar processes before the platform loads.
 * Not rebuilt: it keeps the application context it was started with.
 */
package com.github.a;

import android.content.Context;

public class a {
    private static a instance;
    private Context context;

    public static synchronized a a() {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    public void a(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
