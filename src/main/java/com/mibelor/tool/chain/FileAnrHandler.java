/*
 * Writes the captured ANR trace text as UTF-8 into a new file under an "anr" folder of the JVM
 * temp directory, named by the current millisecond time, and returns true so no later handler
 * needs to run. On an IOException it logs the message and returns false, so a later handler can
 * still take the trace.
 */
package com.mibelor.tool.chain;

import android.util.Log;

import com.mibelor.tool.AnrCallback;
import com.mibelor.tool.AnrError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the ANR stacks in a file "anr/anr_TIME.txt" under the temporary directory (the app's
 * cache directory on Android).
 */
public class FileAnrHandler extends AnrHandlerChain {

    public FileAnrHandler(AnrCallback listener) {
        super(listener);
    }

    @Override
    public boolean handle(AnrError error, String anrTrace) {
        File dir = new File(System.getProperty("java.io.tmpdir"), "anr");
        // Two ANRs in the same millisecond get the same name, and the second write replaces the
        // first because FileOutputStream truncates an existing file.
        File file = new File(dir, "anr_" + System.currentTimeMillis() + ".txt");
        FileOutputStream out = null;
        try {
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // stream throws and control reaches the catch.
            dir.mkdirs();
            out = new FileOutputStream(file);
            out.write(anrTrace.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            Log.e("ANRWatchDog", "FileAnrHandler: " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
