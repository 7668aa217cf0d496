package com.galtenor.kxqp.util;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Loads classes by name through the app's class loader and calls methods on them by name. A target
 * that is a Class has its static method called; any other target has its own method called. Every
 * failure gives null.
 */
public class Reflecting {

    private static final String TAG = "Reflecting";

    /** The loader classes are looked up in; set by the app before the first use. */
    public static ClassLoader mClassLoader;

    public static Class<?> getClass(String className) {
        try {
            ClassLoader loader = mClassLoader != null ? mClassLoader : Reflecting.class.getClassLoader();
            return Class.forName(className, true, loader);
        } catch (Throwable e) {
            Log.w(TAG, "getClass: " + className + " not found");
            return null;
        }
    }

    public static Object invokeMethod(Class<?> parameterType, Object arg, String methodName, Object target) {
        return invokeMethod(new Class<?>[]{parameterType}, new Object[]{arg}, methodName, target);
    }

    public static Object invokeMethod(Class<?>[] parameterTypes, Object[] args, String methodName, Object target) {
        if (target == null || methodName == null) {
            return null;
        }
        boolean isStatic = target instanceof Class;
        Class<?> cls = isStatic ? (Class<?>) target : target.getClass();
        try {
            Method method = findMethod(cls, methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(isStatic ? null : target, args);
        } catch (Throwable e) {
            Log.w(TAG, "invokeMethod: " + cls.getName() + "." + methodName + " failed: " + e);
            return null;
        }
    }

    private static Method findMethod(Class<?> cls, String name, Class<?>[] types) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return cls.getMethod(name, types);
    }
}
