package com.galtenor.kxqp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.TaskManagerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The task manager, from the start with two clones of an app added (spaces 1 and 2, shown as
 * "notes 2" and "notes 3"), both running as the engine reports them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PhoneMemory.class)
public class TaskManagerTest {

    /** The task manager, both clones running (51200 and 40960 KB). */
    static Activity taskManager() {
        Host.launch("com.example.notes:2");
        PlatSdk.getInstance().setRunningList("com.example.notes_1;com.example.notes_2", "51200;40960");
        Host.start(new Intent(RuntimeEnvironment.getApplication(), TaskManagerActivity.class));
        return Host.top();
    }

    /** The screen's texts, trimmed. */
    static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        Host.walk(activity.getWindow().getDecorView(), "", lines);
        List<String> trimmed = new ArrayList<>();
        for (String line : lines) trimmed.add(line.trim());
        return trimmed;
    }

    @Test
    public void listsTheRunningClonesAndStopsOne() {
        Activity tasks = taskManager();
        assertTrue(screen(tasks).toString(), screen(tasks).containsAll(Arrays.asList("notes 2", "50 M", "notes 3", "40 M")));

        ListView list = tasks.findViewById(R.id.task_content_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.isShown() && "notes 2".contentEquals(((TextView) row.findViewById(R.id.task_game_tv)).getText())) {
                Host.tap(row, "task_game_btn");
            }
        }
        Host.idle();
        assertEquals("{com.example.notes_2=true}", PlatSdk.runningMap.toString());
        assertFalse(screen(tasks).contains("notes 2"));
        assertTrue(screen(tasks).contains("notes 3"));
    }
}
