/*
 * Loads an extra jar at runtime in one of two ways. addJarToClassLoaderList uses reflection to
 * replace a BaseDexClassLoader's pathList.dexElements array with one that also holds the jar's
 * elements, so the existing loader finds the jar's classes. addJarToClassLoader only returns a new
 * DexClassLoader with the given parent. Neither method throws: each returns null for a null path,
 * for a missing file when checkExists is set, or when loading fails.
 */
package com.galtenor.kxqp.pay.util;

import android.util.Log;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

/**
 * 动态为宿主 ClassLoader 添加 Jar 包（插件平台、支付插件）
 */
public class HackUtil {

    private static final String TAG = "HackUtil";

    /**
     * 把 jar 的 dex 合并进 classLoader 的 dexElements 列表
     *
     * @param isFirst     为 true 时 jar 的类排在宿主之前
     * @param checkExists 为 true 时 jar 不存在直接返回 null
     * @return 合并成功返回 classLoader，失败返回 null
     */
    public static ClassLoader addJarToClassLoaderList(String jarPath, String optimizedDirectory, String libraryPath,
                                                      ClassLoader classLoader, boolean isFirst, boolean checkExists) {
        // Only a BaseDexClassLoader has the pathList field read below, so any other loader is
        // refused up front.
        if (jarPath == null || !(classLoader instanceof BaseDexClassLoader)
                || (checkExists && !new File(jarPath).exists())) {
            return null;
        }
        try {
            // This loader is created so the platform parses the jar into its own dexElements,
            // which are then taken from it.
            DexClassLoader jarLoader = new DexClassLoader(jarPath, optimizedDirectory, libraryPath, classLoader);
            Object hostPathList = getField(BaseDexClassLoader.class, classLoader, "pathList");
            Object jarPathList = getField(BaseDexClassLoader.class, jarLoader, "pathList");
            Object hostElements = getField(hostPathList.getClass(), hostPathList, "dexElements");
            Object jarElements = getField(jarPathList.getClass(), jarPathList, "dexElements");
            // With isFirst the jar's elements come first, so for a class present in both the jar's
            // copy is found; otherwise the host's copy wins.
            Object merged = isFirst ? concat(jarElements, hostElements) : concat(hostElements, jarElements);
            setField(hostPathList.getClass(), hostPathList, "dexElements", merged);
            return classLoader;
        } catch (Throwable e) {
            Log.e(TAG, "addJarToClassLoaderList: " + e);
            return null;
        }
    }

    /**
     * 以 classLoader 为父加载器加载 jar
     *
     * @return jar 的 ClassLoader，失败返回 null
     */
    public static ClassLoader addJarToClassLoader(String jarPath, String optimizedDirectory, String libraryPath,
                                                  ClassLoader classLoader, boolean isFirst, boolean checkExists) {
        if (jarPath == null || (checkExists && !new File(jarPath).exists())) {
            return null;
        }
        try {
            return new DexClassLoader(jarPath, optimizedDirectory, libraryPath, classLoader);
        } catch (Throwable e) {
            Log.e(TAG, "addJarToClassLoader: " + e);
            return null;
        }
    }

    private static Object getField(Class<?> clazz, Object obj, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
    }

    private static void setField(Class<?> clazz, Object obj, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(obj, value);
    }

    private static Object concat(Object first, Object second) {
        int firstLength = Array.getLength(first);
        int secondLength = Array.getLength(second);
        // The element type comes from the first array. For example, 3 host elements plus 1 jar
        // element give a new array of length 4 of that type.
        Object result = Array.newInstance(first.getClass().getComponentType(), firstLength + secondLength);
        for (int i = 0; i < firstLength; i++) {
            Array.set(result, i, Array.get(first, i));
        }
        for (int i = 0; i < secondLength; i++) {
            Array.set(result, firstLength + i, Array.get(second, i));
        }
        return result;
    }
}
