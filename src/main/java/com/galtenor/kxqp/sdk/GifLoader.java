/*
 * Gets a gif onto disk once and reports its path. load works on the IO pool. It uses the cached
 * file when that file exists and is non-empty, and otherwise calls download. It then posts the
 * result to the handler, so the listener runs on the handler's thread. download writes to a
 * temporary file and renames it only after a full 200 response, so a broken transfer never leaves
 * a file that load would take as cached.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.galtenor.kxqp.util.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a gif into the app's cache (once per url) and hands its path back on the handler's thread. */
public class GifLoader {
    private static final String TAG = "GifLoader";

    public interface GifLoadListener {
        void onGifLoaded(String path);

        void onGifFailed();
    }

    public static void load(final Context context, final String url, final Handler handler, final GifLoadListener listener) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                // The name is the hex of url.hashCode(), so the same url always maps to the same
                // file under cache/gif.
                final File file = new File(new File(context.getCacheDir(), "gif"), Integer.toHexString(url.hashCode()) + ".gif");
                // Short-circuits: a non-empty cached file means no network call.
                final boolean ok = file.exists() && file.length() > 0 || download(url, file);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            listener.onGifLoaded(file.getAbsolutePath());
                        } else {
                            listener.onGifFailed();
                        }
                    }
                });
            }
        });
    }

    static boolean download(String url, File file) {
        // Bytes go to the .tmp file first; only a finished copy is renamed to the name that load
        // checks.
        File tmp = new File(file.getPath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            // Creates cache/gif on first use.
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            // Any status other than 200 fails without creating a file.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            // The result is false when the rename fails, even though the download finished.
            return tmp.renameTo(file);
        } catch (Exception e) {
            Log.e(TAG, "download: " + e);
            // Removes any partial copy so that a later load downloads again.
            tmp.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
