/*
 * Turns an operation into one statistics event: the numeric module code, the event name, an
 * optional package and a value string. The code is the event's first number, so it becomes the
 * event's category and the action stays 0.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;

/**
 * Operation events: a module code (such as "460"), an optional package, an event name and its
 * values, sent as one statistics event.
 */
public class EventLogger {
    public static void log(Context context, String module, String event, String value) {
        StatisticsManager2.getInstance().newEvent().setCode(parse(module)).setEventName(event)
                .setValue(value).send(context);
    }

    public static void logEvent(Context context, String module, String pkg, String event, String... values) {
        StatisticsManager2 e = StatisticsManager2.getInstance().newEvent().setCode(parse(module))
                .setEventName(event);
        // Recorded only when given, so the event has no pkgName key otherwise.
        if (pkg != null) {
            e.setPkgName(pkg);
        }
        StringBuilder joined = new StringBuilder();
        // Joins only the non-null values with commas. For example, "a", null, "b" gives "a,b", and
        // no values gives "".
        for (String v : values) {
            if (v != null) {
                if (joined.length() > 0) {
                    joined.append(',');
                }
                joined.append(v);
            }
        }
        e.setValue(joined.toString()).send(context);
    }

    /**
     * A missing or non-numeric module gives 0. Example: "460" gives 460.
     */
    private static int parse(String code) {
        try {
            return Integer.parseInt(code);
        } catch (Exception e) {
            return 0;
        }
    }
}
