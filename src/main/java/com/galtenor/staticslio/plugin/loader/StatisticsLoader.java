package com.galtenor.staticslio.plugin.loader;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reaches a statistics manager class by its name through the app's class loader, so that callers
 * work whether or not the statistics code is present: get/load give null while the class cannot
 * be loaded; start/isLoaded tell whether its instance is up; setProperty puts a common field.
 */
public class StatisticsLoader {
    private static final Map<String, StatisticsLoader> LOADERS = new HashMap<>();

    private final Context context;
    private final Class<?> managerClass;

    private StatisticsLoader(Context context, Class<?> managerClass) {
        this.context = context;
        this.managerClass = managerClass;
    }

    public static synchronized StatisticsLoader get(Context context, String className) {
        StatisticsLoader loader = LOADERS.get(className);
        if (loader == null) {
            try {
                Class<?> cls = Class.forName(className, true, context.getClassLoader());
                loader = new StatisticsLoader(context.getApplicationContext() != null
                        ? context.getApplicationContext() : context, cls);
                LOADERS.put(className, loader);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return loader;
    }

    public static StatisticsLoader load(Context context, String className) {
        return get(context, className);
    }

    private Object instance() {
        try {
            Method getInstance = managerClass.getMethod("getInstance", Context.class);
            return getInstance.invoke(null, context);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts the manager: it sends what it has stored, on the caller's thread.
     *
     * @return true when the manager's instance exists (it is created if needed)
     */
    public boolean start() {
        Object manager = instance();
        try {
            managerClass.getMethod("start").invoke(manager);
        } catch (Exception e) {
            // a manager without start(), or none: nothing to send
        }
        return manager != null;
    }

    public boolean isLoaded() {
        return instance() != null;
    }

    public boolean setProperty(String key, Object value) {
        Object manager = instance();
        if (manager == null) {
            return false;
        }
        try {
            managerClass.getMethod("putExtra_common_info", String.class, Object.class).invoke(manager, key, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
