/*
 * Tests how the folder manager keeps one folder per uid in a file: writing, adding, renaming,
 * removing and renumbering folders, and syncing the stored list against apps grouped by uid.
 * loadSortedFolders returns the folders ordered by uid, while readFolders returns them in stored
 * order. Edits are checked by reading the file back after each step.
 */
package com.galtenor.kxqp.ui.minify.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.minify.model.FolderInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FolderInfoManagerTest {

    private Context context;
    private FolderInfoManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = FolderInfoManager.getInstance();
    }

    private static List<GaltenorAppInfo> apps(int count) {
        List<GaltenorAppInfo> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(new GaltenorAppInfo(RuntimeEnvironment.getApplication()));
        }
        return list;
    }

    @Test
    public void foldersAreSavedSortedByUidAndEdited() throws Exception {
        assertFalse(manager.hasFolderFile(context));
        manager.writeFolders(context, Arrays.asList(
                new FolderInfo(2, "c", 0), new FolderInfo(0, "a", 1)));
        assertTrue(manager.hasFolderFile(context));

        // A new folder is named after uid + 1 and placed last.
        manager.addFolder(context, 1);
        List<FolderInfo> folders = manager.loadSortedFolders(context);
        assertEquals(3, folders.size());
        assertEquals(0, folders.get(0).getUid());
        assertEquals(1, folders.get(1).getUid());
        assertEquals(FolderNames.getFolderName(context, 2), folders.get(1).getName());
        assertEquals(2, folders.get(1).getPosition());
        assertEquals(2, folders.get(2).getUid());

        // Adding a uid that has a folder changes nothing.
        manager.addFolder(context, 1);
        assertEquals(3, manager.readFolders(context).size());

        FolderInfo renamed = new FolderInfo(2, "games", 7);
        // The folder with uid 2 takes the new name and position.
        manager.updateFolder(context, renamed);
        // removeFolder takes a uid. Passing 0 removes folder a, which leaves uids 1 and 2, with
        // uid 2 second in sorted order.
        manager.removeFolder(context, 0);
        folders = manager.loadSortedFolders(context);
        assertEquals(2, folders.size());
        assertEquals("games", folders.get(1).getName());
        assertEquals(7, folders.get(1).getPosition());

        // Positions are renumbered in stored order.
        manager.renumberFolders(context);
        folders = manager.readFolders(context);
        assertEquals(0, folders.get(0).getPosition());
        assertEquals(1, folders.get(1).getPosition());
    }

    @Test
    public void syncKeepsOneFolderPerUidWithApps() {
        // The file starts with one folder, for uid 5, which has no apps in the grouping below.
        manager.writeFolders(context, Collections.singletonList(new FolderInfo(5, "old", 0)));
        SparseArray<List<GaltenorAppInfo>> grouped = new SparseArray<>();
        grouped.put(0, apps(2));
        grouped.put(3, apps(1));
        // uid 5 maps to an empty list, unlike uids 0 and 3, which have apps.
        grouped.put(5, apps(0));

        // The stored folders are passed as a fresh ArrayList, not the list readFolders returned.
        List<FolderInfo> folders = manager.syncFolders(context,
                new ArrayList<>(manager.readFolders(context)), grouped);

        // The empty uid 5 loses its folder; the counts still differ (2 folders, 3 groups), so the
        // list is rebuilt from the groups with each uid as its position.
        assertEquals(3, folders.size());
        assertEquals(0, folders.get(0).getUid());
        assertEquals(3, folders.get(1).getUid());
        assertEquals(3, folders.get(1).getPosition());
        // The folder for uid 3 is named with the FolderNames name for 4, uid plus one, as in
        // addFolder.
        assertEquals(FolderNames.getFolderName(context, 4), folders.get(1).getName());
        // The rebuilt list is also written back to the file.
        assertEquals(3, manager.readFolders(context).size());
    }
}
