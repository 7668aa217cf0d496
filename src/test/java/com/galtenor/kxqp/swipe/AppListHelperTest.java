/*
 * Checks that filterGameList keeps all four apps and orders them with the preset packages first,
 * in the preset order, followed by the rest sorted by name.
 */
package com.galtenor.kxqp.swipe;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppListHelperTest {

    private static CachedAppInfo app(String pkg, String name) {
        // Only the package and the label differ between the test apps. The other constructor
        // values are fixed.
        return new CachedAppInfo(pkg, name, 1, "1.0", "", 0);
    }

    @Test
    public void presetAppsComeFirstInPresetOrderAndTheRestByLetter() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<CachedAppInfo> list = new ArrayList<>();
        list.add(app("com.example.beta", "Beta"));
        list.add(app("com.tencent.mobileqq", "QQ"));
        list.add(app("com.example.alpha", "Alpha"));
        list.add(app("com.tencent.mm", "WeChat"));

        // The preset packages are added in the reverse of the expected order, and Beta before
        // Alpha, so the result shows that both orderings come from filterGameList and not from the
        // input order.
        ArrayList<CachedAppInfo> result = AppListHelper.filterGameList(context, list, false);

        assertEquals(4, result.size());
        assertEquals("com.tencent.mm", result.get(0).gameLib);
        assertEquals("com.tencent.mobileqq", result.get(1).gameLib);
        assertEquals("com.example.alpha", result.get(2).gameLib);
        assertEquals("com.example.beta", result.get(3).gameLib);
    }
}
