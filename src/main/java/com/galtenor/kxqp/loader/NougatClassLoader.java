package com.galtenor.kxqp.loader;

import android.app.Application;

import dalvik.system.PathClassLoader;

/**
 * On Android N and later the platform jar is not added to the app's own class loader but to this
 * one, a child of it: it starts empty, asks the app's loader first, and finds the jar's classes in
 * the dex files added to it (HackUtil.addJarToClassLoaderList).
 */
public class NougatClassLoader extends PathClassLoader {

    private NougatClassLoader(String libraryPath, ClassLoader original) {
        super("", libraryPath, original);
    }

    public static ClassLoader create(PathClassLoader original, Application application) {
        return new NougatClassLoader(application.getApplicationInfo().nativeLibraryDir, original);
    }
}
