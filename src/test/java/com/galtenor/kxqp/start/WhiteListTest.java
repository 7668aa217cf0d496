package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.galtenor.app.PlatSdk;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The task manager's white list: the clones on it are kept running by the one-tap clean. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PhoneMemory.class)
public class WhiteListTest {

    @Test
    public void addsAndRemovesAndTheCleanKeepsItsClones() {
        Host.tap(TaskManagerTest.taskManager().getWindow().getDecorView(), "task_whiteList");
        Host.follow();
        View whiteList = Host.top().getWindow().getDecorView();
        Host.tapText(whiteList, "notes 2");
        Host.tapText(whiteList, "notes 3");
        Host.tapText(whiteList, "notes 3");
        List<String> shown = TaskManagerTest.screen(Host.top());
        assertEquals(shown.toString(), Arrays.asList("Already added", "notes 2", "Not added", "notes 3"),
                shown.subList(shown.indexOf("Already added"), shown.indexOf("notes 3") + 1));
        Host.back();

        Host.tap(Host.top().getWindow().getDecorView(), "task_clean");
        Host.idle();
        assertEquals("{com.example.notes_1=true}", PlatSdk.runningMap.toString());
    }
}
