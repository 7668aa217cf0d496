/*
 * A background thread walks fixed roots depth-first. A folder whose name maps to a group marks
 * every file beneath it, at any depth, as junk of that group. A volatile flag lets cancelScan stop
 * the walk between files. Findings build up in one JunkSummarizer per scan, which is handed to
 * CleanManager only when the scan was not cancelled.
 */
package com.galtenor.kxqp.cleanmaster;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.galtenor.kxqp.cleanmaster.manager.CleanManager;
import com.galtenor.kxqp.res.R;

import java.io.File;
import java.util.Locale;

/**
 * Scans WeChat's folders on the shared storage (tencent/MicroMsg and Android/data/com.tencent.mm)
 * for junk: files inside folders named for logs, temporary files or caches. The result goes to
 * CleanManager.setCache. The listener hears of each file on the scan thread, and of the end
 * (onSizeChanged, onScanFinished or onCancelled) on the main thread.
 */
public class CleanScanController {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so the scan thread sees a cancel set from another thread without locking.
     */
    private volatile boolean cancelled;
    private final File[] roots;

    public CleanScanController(Context context) {
        // The application context is kept when there is one, so a long scan does not hold on to an
        // Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File storage = Environment.getExternalStorageDirectory();
        roots = new File[]{new File(storage, "tencent/MicroMsg"), new File(storage, "Android/data/com.tencent.mm")};
    }

    /**
     * @return the group of a folder name, or null when its files are not junk
     */
    String groupOf(String dirName) {
        // Matching ignores case, so a folder named Cache or XLOG counts; Locale.US keeps
        // lowercasing the same whatever the device language.
        String name = dirName.toLowerCase(Locale.US);
        if (name.equals("xlog") || name.equals("locallog") || name.equals("crash") || name.equals("logs")) {
            return context.getString(R.string.wechat_clean_group_logs);
        }
        if (name.equals("tmp") || name.equals("temp")) {
            return context.getString(R.string.wechat_clean_group_temp);
        }
        if (name.equals("cache") || name.equals("diskcache") || name.equals("checkresupdate")) {
            return context.getString(R.string.wechat_clean_group_cache);
        }
        return null;
    }

    public void startScan(final ScanListener listener) {
        // Reset first so the controller can scan again after a cancel; a cancelScan made before
        // this line is lost.
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String category = context.getString(R.string.wechat_clean_type_cache);
                final JunkSummarizer summarizer = new JunkSummarizer();
                for (File root : roots) {
                    scan(root, null, category, summarizer, listener);
                }
                // A cancelled scan reports only onCancelled and leaves whatever CleanManager
                // already holds untouched.
                if (cancelled) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCancelled();
                        }
                    });
                    return;
                }
                CleanManager.getInstance().setCache(summarizer);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Both calls run in one posted task, so onSizeChanged is delivered before
                        // onScanFinished.
                        listener.onSizeChanged(category, summarizer.getTotalSize(category), 0, true);
                        listener.onScanFinished();
                    }
                });
            }
        }, "CleanScan").start();
    }

    private void scan(File dir, String group, final String category, JunkSummarizer summarizer, final ScanListener listener) {
        File[] files = dir.listFiles();
        // A null listing (a missing, unreadable or non-folder path) ends this branch quietly, so
        // an absent root adds nothing.
        if (files == null || cancelled) {
            return;
        }
        for (final File file : files) {
            if (cancelled) {
                return;
            }
            if (file.isDirectory()) {
                // A group, once set, passes down to all subfolders, so tmp/a/b/file counts as temp
                // even though a and b are not group names. The outermost matching folder wins:
                // cache/tmp files count as cache.
                String childGroup = group != null ? group : groupOf(file.getName());
                scan(file, childGroup, category, summarizer, listener);
            } else if (group != null) {
                BaseAppUselessModel model = new BaseAppUselessModel(category, group, file.getAbsolutePath(), file.length());
                summarizer.add(model);
                // For each file the listener gets the path, then the item, then a progress tick.
                listener.onPathFound(model.path);
                listener.onItemFound(category, model);
                listener.onProgress();
            }
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void cancelScan() {
        cancelled = true;
    }
}
