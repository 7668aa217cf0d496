package com.galtenor.kxqp.loader;

import android.app.Application;

import dalvik.system.PathClassLoader;

/**
 * On Android N and later the platform jar is added to a class loader of the app's own, placed
 * between the app and its original loader, so that the app's classes see the jar's classes.
 */
public class NougatClassLoader extends PathClassLoader {
    private final ClassLoader original;

    private NougatClassLoader(String dexPath, String libraryPath, ClassLoader original) {
        super(dexPath, libraryPath, original.getParent());
        this.original = original;
    }

    public static ClassLoader create(PathClassLoader original, Application application) {
        return new NougatClassLoader(application.getPackageCodePath(),
                application.getApplicationInfo().nativeLibraryDir, original);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            return original.loadClass(name);
        }
    }
}
