package com.galtenor.kxqp.util;

/**
 * Names the flag file in the app's data folder that marks a preload of the engine in progress:
 * the main screen waits while it exists and deletes it when the preload is over.
 */
public class FlagFileProvider {

    private static final FlagFileProvider INSTANCE = new FlagFileProvider();

    private static final String FILE_NAME = "preload.flag";

    public static FlagFileProvider getInstance() {
        return INSTANCE;
    }

    /** The file's name, relative to ApplicationInfo.dataDir. */
    public String getFileName() {
        return FILE_NAME;
    }
}
