/*
 * Checks ApkChannelReader on small zip files built here. The channel it reads is the zip archive
 * comment, returned as it is. A file with no comment, or a path that does not exist, gives null.
 */
package com.galtenor.kxqp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApkChannelReaderTest {

    /**
     * Writes a temporary zip with one one-byte entry and, when comment is not null, that text as
     * the archive comment.
     */
    private static File apk(String comment) throws Exception {
        File file = File.createTempFile("channel", ".apk");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        out.putNextEntry(new ZipEntry("classes.dex"));
        out.write(1);
        out.closeEntry();
        if (comment != null) {
            out.setComment(comment);
        }
        out.close();
        return file;
    }

    @Test
    public void channelIsTheApkCommentOrNull() throws Exception {
        // The comment string is passed back as it was written, with no decoding.
        assertEquals("eyJwa2ciOiJjb20uZXhhbXBsZSJ9",
                ApkChannelReader.readChannel(RuntimeEnvironment.getApplication(), apk("eyJwa2ciOiJjb20uZXhhbXBsZSJ9")));
        assertNull(ApkChannelReader.readChannel(RuntimeEnvironment.getApplication(), apk(null)));
        // A missing file gives null rather than an exception.
        assertNull(ApkChannelReader.readChannel(RuntimeEnvironment.getApplication(), new File("/no/such.apk")));
    }
}
