package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.platforms.FindActivity;
import com.galtenor.kxqp.ui.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The add screen's search shows the server's popular words and adds the app that it finds, unless the server lists it as one that crashes. */
@RunWith(RobolectricTestRunner.class)
public class SearchAddTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void searchAddsTheFoundApp() {
        Host.install("com.example.mail");
        Host.install("com.example.crashy");
        Host.launch("com.example.notes");
        Host.openAddScreen();
        Host.tap(Host.top().getWindow().getDecorView(), "iv_search");
        Host.follow();
        assertEquals(FindActivity.class, Host.top().getClass());
        // the server's popular words show under their title, and the "tell us" button has its word
        assertTrue(Host.screen(Host.top().getWindow().getDecorView()).containsAll(Arrays.asList("Popular searches", "  WeChat", "  QQ", "Not found? Tell us")));
        // an app on the server's crash list is not added: the reason shows instead
        ((EditText) Host.top().findViewById(app.getResources().getIdentifier("et_input", "id", app.getPackageName()))).setText("crashy");
        Host.idle();
        assertTrue(Host.tapText(Host.top().findViewById(app.getResources().getIdentifier("gv_result", "id", app.getPackageName())), "crashy"));
        Host.follow();
        assertTrue(Host.screen(Host.top().getWindow().getDecorView()).contains("Result into crash"));
        assertFalse(PlatSdk.isInstalled(app, "com.example.crashy", 0));
        ((EditText) Host.top().findViewById(app.getResources().getIdentifier("et_input", "id", app.getPackageName()))).setText("mail");
        Host.idle();
        assertTrue(Host.tapText(Host.top().findViewById(app.getResources().getIdentifier("gv_result", "id", app.getPackageName())), "mail"));
        Host.follow();
        assertEquals(MainActivity.class, Host.top().getClass());
        assertTrue(Host.screen(Host.top().getWindow().getDecorView()).contains("  mail"));
        assertTrue(PlatSdk.isInstalled(app, "com.example.mail", 0));
    }

    @Test
    public void aTappedPopularWordLeavesTheCursorAfterIt() {
        Host.launch(null);
        Host.openAddScreen();
        Host.tap(Host.top().getWindow().getDecorView(), "iv_search");
        Host.follow();
        assertTrue(Host.tapText(Host.top().getWindow().getDecorView(), "WeChat"));
        EditText input = Host.top().findViewById(app.getResources().getIdentifier("et_input", "id", app.getPackageName()));
        assertEquals("WeChat", input.getText().toString());
        assertEquals(6, input.getSelectionStart());
    }
}
