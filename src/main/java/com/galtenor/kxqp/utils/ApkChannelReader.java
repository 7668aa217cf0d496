package com.galtenor.kxqp.utils;

import android.content.Context;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * Reads the channel data that a packager writes into the apk's zip comment.
 */
public class ApkChannelReader {

    /**
     * @return the comment of the apk file, or null when it has none or cannot be read
     */
    public static String readChannel(Context context, File apkFile) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apkFile);
            String comment = zipFile.getComment();
            return comment == null || comment.trim().isEmpty() ? null : comment.trim();
        } catch (Exception e) {
            return null;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
