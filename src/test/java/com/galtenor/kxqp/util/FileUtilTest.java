/*
 * Checks FileUtil's copy and recursive delete on real files in a JUnit temporary folder, which is
 * removed after each test. The copy must create missing parent folders and keep every byte. A
 * missing source must return false and leave no target. The delete must remove a folder together
 * with its nested folders and files.
 */
package com.galtenor.kxqp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Plain JUnit with no Robolectric runner, since only java.io is used.
 */
public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copyMakesTheTargetFoldersAndKeepsTheBytes() throws Exception {
        File from = tmp.newFile("app.apk");
        byte[] bytes = new byte[20000];
        // Each byte is i × 31 cut to 8 bits, so the values vary and a dropped or shifted chunk
        // shows up in the comparison.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        try (FileOutputStream out = new FileOutputStream(from)) {
            out.write(bytes);
        }
        // Neither data nor data/move exists yet, so copyFile has to create them.
        File to = new File(tmp.getRoot(), "data/move/pkg.apk");
        assertTrue(FileUtil.copyFile(from.getAbsolutePath(), to.getAbsolutePath()));
        assertArrayEquals(bytes, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void missingSourceIsNotCopied() {
        File to = new File(tmp.getRoot(), "out.apk");
        assertFalse(FileUtil.copyFile(new File(tmp.getRoot(), "none.apk").getAbsolutePath(), to.getAbsolutePath()));
        // A failed copy must not leave an empty target file behind.
        assertFalse(to.exists());
    }

    @Test
    public void deleteRemovesAFolderWithAllItHolds() throws Exception {
        File dir = tmp.newFolder("backup");
        new File(dir, "a/b").mkdirs();
        new File(dir, "a/b/c.txt").createNewFile();
        new File(dir, "d.txt").createNewFile();
        // The folder holds a nested file two levels down and a direct file, so a delete that only
        // handled empty folders would fail.
        FileUtil.deleteRecursively(dir);
        assertFalse(dir.exists());
    }
}
