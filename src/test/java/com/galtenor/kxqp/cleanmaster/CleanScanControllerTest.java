package com.galtenor.kxqp.cleanmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.galtenor.kxqp.cleanmaster.manager.CleanManager;
import com.galtenor.kxqp.res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CleanScanControllerTest {

    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    @Test
    public void scanFindsOnlyFilesInJunkFoldersGroupedByKind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File wechat = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg");
        File log = write(new File(wechat, "xlog/a.xlog"), 1000);
        File cache = write(new File(wechat, "0123abcd/cache/deep/b.tmp"), 500);
        write(new File(wechat, "0123abcd/image2/photo.jpg"), 3000);

        final boolean[] finished = {false};
        new CleanScanController(app).startScan(new ScanListener() {
            @Override
            public void onSizeChanged(String category, long totalSize, int resultType, boolean isCanClean) {
            }

            @Override
            public void onScanFinished() {
                finished[0] = true;
            }

            @Override
            public void onPathFound(String path) {
            }

            @Override
            public void onItemFound(String category, BaseAppUselessModel model) {
            }

            @Override
            public void onProgress() {
            }

            @Override
            public void onCancelled() {
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!finished[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(finished[0]);

        JunkSummarizer result = CleanManager.getInstance().getCache();
        assertEquals(1, result.groupedCaches.size());
        List<Map<String, JunkSummarizer.CacheEntry>> groups =
                result.groupedCaches.get(0).get(app.getString(R.string.wechat_clean_type_cache));
        assertEquals(2, groups.size());
        JunkSummarizer.CacheEntry logs = groups.get(0).get(app.getString(R.string.wechat_clean_group_logs));
        JunkSummarizer.CacheEntry caches = groups.get(1).get(app.getString(R.string.wechat_clean_group_cache));
        assertEquals(1000, logs.size);
        assertEquals(log.getAbsolutePath(), logs.paths.get(0));
        assertEquals(500, caches.size);
        assertEquals(cache.getAbsolutePath(), caches.paths.get(0));
    }
}
