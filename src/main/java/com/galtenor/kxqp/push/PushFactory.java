/*
 * Creates and caches one PushControl by reflection: the class name comes from PushUtils for the
 * device manufacturer, and that class's static getInstance is invoked. Once control is set, every
 * later call returns it, so the first successful lookup fixes the instance for the process.
 * initPushControl and the agent-connect helper both act on that cached instance.
 */
package com.galtenor.kxqp.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PushFactory {
    private static PushControl control;

    public static PushControl getPushControl(Context context) {
        if (control == null) {
            PushUtils pushUtils = PushUtils.getInstance();
            String className = pushUtils.getPushControlClassName();
            control = createPushControl(context, className);
        }

        return control;
    }

    public static PushControl createPushControl(Context context, String className) {
        Log.d("PushFactory", "getPushControl");
        if (control == null) {
            Log.d("PushFactory", "className = " + className);
            // An empty name, returned for manufacturers with no mapping, leaves control null and
            // the caller receives null.
            if (TextUtils.isEmpty(className)) {
                return control;
            }

            try {
                // Passing false defers static initialization until getInstance runs; in
                // loadPushSdk the dynamic jar is loaded before this lookup happens.
                @SuppressLint("PrivateApi") Class<?> instanceClass = Class.forName(className, false, context.getClassLoader());
                Method getInstance = instanceClass.getDeclaredMethod("getInstance");
                // The null receiver works because getInstance is static; a result that is not a
                // PushControl throws ClassCastException out of this method.
                control = (PushControl) getInstance.invoke(null);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return control;
    }

    public static void initPushControl(Context context) {
        Log.d("PushFactory", "init");
        if (control == null) {
            control = getPushControl(context);
        }

        // control can still be null when no class was found; the resulting NullPointerException is
        // caught here along with init's own failures.
        try {
            control.init(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void connectHuaweiAgent(Activity activity) {
        if (control == null) {
            Log.d("PushFactory", "Can not get PushControl");
            return;
        }

        try {
            // getDeclaredMethod looks only at the concrete class, so controls without a
            // connectToHMSAgent(Activity) method just log NoSuchMethodException.
            Method method = control.getClass().getDeclaredMethod("connectToHMSAgent", Activity.class);
            method.invoke(control, activity);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
