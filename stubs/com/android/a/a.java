/*
 * Stand-in for the Huawei app store's channel library (obfuscated as com.android.a.a), which reads
 * the track id the store wrote for this install. Not rebuilt: with no store on the device there is
 * no track id, and it answers null.
 */
package com.android.a;

import android.content.Context;

public class a {
    public static String a(Context context, String packageName) {
        return null;
    }
}
