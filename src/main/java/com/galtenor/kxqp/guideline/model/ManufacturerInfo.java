/*
 * Reads the device manufacturer system property through reflection and caches a normalised copy
 * for the process. readManufacturer does the raw read on every call. getManufacturer lower-cases
 * the result, turns spaces into underscores and keeps it in a static field.
 */
package com.galtenor.kxqp.guideline.model;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Description 读取设备厂商信息
 */

public class ManufacturerInfo {

    /**
     * Calls the hidden static SystemProperties.get(String, String) with an empty default; invoke
     * ignores the receiver argument for a static method. An IllegalArgumentException is rethrown,
     * and any other failure yields an empty string.
     */
    public static String readManufacturer(Context context) {
        String manufacturer = "";
        String key = "ro.product.manufacturer";
        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //入参
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;
            Method get = SystemProperties.getMethod("get", paramTypes);
            //参数
            Object[] params = new Object[2];
            params[0] = new String(key);
            params[1] = new String("");
            manufacturer = (String) get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
            manufacturer = "";
        }


        Log.v("Phone_Manufacturer", "Manufacturer:" + manufacturer);
        return manufacturer;
    }

    /**
     * Null until the first getManufacturer call and never recomputed after that, so the Context of
     * the first caller decides the value.
     */
    private static String cachedManufacturer;

    public static String getManufacturer(Context context) {
        if (cachedManufacturer == null) {
            String manufacturer = readManufacturer(context);
            // Example: "Some Maker" becomes "some_maker", which matches the lower-case names that
            // getModelsByManufacturer compares against.
            manufacturer = manufacturer.toLowerCase().replace(" ", "_");
            cachedManufacturer = manufacturer;
        }
        return cachedManufacturer;
    }
}
