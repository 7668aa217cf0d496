/*
 * Loads a repository class by name through the context's class loader, calls its static
 * getInstance(Context), and then calls initMemoryCache on the returned object. Any failure,
 * including a missing class or method, is only printed and logged.
 */
package com.galtenor.kxqp.utils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class MemoryCacheInitializer {

    public static void initMemoryCache(Context context) {
        try {
            Class cls = context.getClassLoader().loadClass("com.galtenor.kxqp.repository.MemoryCacheRepository");
            Method newInstance = cls.getMethod("getInstance",Context.class);
            Object o = newInstance.invoke(null,context);
            //触发
            Method init = cls.getMethod("initMemoryCache");
            init.invoke(o);
        } catch (Exception e){
            e.printStackTrace();
            Log.e("ProcessUtils","ProcessUtils/initMemoryCache:"+e.toString());
        }
    }
}
