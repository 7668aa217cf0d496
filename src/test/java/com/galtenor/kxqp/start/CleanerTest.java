package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.galtenor.kxqp.cleanmaster.ui.DeepCleanGuideActivity;
import com.galtenor.kxqp.cleanmaster.ui.SelectActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The WeChat cleaner: it scans the junk (photos are none), its button shows the ticked size, and the clean deletes the ticked group only. */
@RunWith(RobolectricTestRunner.class)
public class CleanerTest {

    @Test
    public void deletesTheTickedJunkAndKeepsTheRest() throws Exception {
        File wechat = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg");
        File log = write(new File(wechat, "xlog/a.xlog"), 1000);
        File cache = write(new File(wechat, "0123abcd/cache/deep/b.tmp"), 500);
        File photo = write(new File(wechat, "0123abcd/image2/photo.jpg"), 3000);
        Host.launch(null);
        Host.start(new Intent(RuntimeEnvironment.getApplication(), SelectActivity.class));
        Host.top().findViewById(android.R.id.button1).performClick();
        Host.follow();
        assertTrue(TaskManagerTest.screen(Host.top()).containsAll(Arrays.asList("Log files", "1000B", "Cache files", "500B")));
        assertFalse("a photo is no junk", TaskManagerTest.screen(Host.top()).contains("3000B"));

        Host.tapText(Host.top().getWindow().getDecorView(), "Log files");
        assertEquals("Clean (1000B)", ((TextView) Host.view("btn_sure")).getText().toString());
        Host.tap(Host.top().getWindow().getDecorView(), "btn_sure");
        Host.follow();
        assertEquals(DeepCleanGuideActivity.class, Host.top().getClass());
        assertFalse(log.exists());
        assertTrue(cache.exists() && photo.exists());
    }

    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
