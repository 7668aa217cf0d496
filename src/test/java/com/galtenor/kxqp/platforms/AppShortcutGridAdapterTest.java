package com.galtenor.kxqp.platforms;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppShortcutGridAdapterTest {

    private static GaltenorAppInfo app(Context context, String pkg) {
        return new GaltenorAppInfo(context, pkg, pkg, null, "", "", "0", "5", pkg, 0L);
    }

    @Test
    public void appsOfFoldedSpacesShareOneFolderCellWithoutVip() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("sundry_config", Context.MODE_PRIVATE).edit()
                .putString("shrink_folder_uid_list", "2,3").commit();
        AppShortcutGridAdapter adapter = new AppShortcutGridAdapter(context);
        AppShortcutGridAdapter.recommNum.clear(); // no recommended apps on this grid
        List<GaltenorAppInfo> apps = new ArrayList<>();
        for (int uid = 1; uid <= 4; uid++) {
            GaltenorAppInfo info = app(context, "com.example.chat");
            info.setUid(uid);
            apps.add(info);
        }
        adapter.addList(apps);

        assertEquals(2, adapter.getAppInfoList().size());
        assertEquals(1, adapter.getAppInfoList().get(0).getUid());
        assertEquals(4, adapter.getAppInfoList().get(1).getUid());
        // The two shown apps, and the folder holding the other two.
        assertEquals(3, adapter.getCount());
    }
}
