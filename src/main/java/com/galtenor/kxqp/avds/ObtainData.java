/*
 * Looks up an id resource by name in the app's own package; getIdentifier returns 0 when no such
 * id exists.
 */
package com.galtenor.kxqp.avds;

import android.content.Context;

/**
 * 按名字取资源 id
 */
public class ObtainData {

    public static int idOfId(String name, Context context) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
