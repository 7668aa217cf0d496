/*
 * Lists the apps running under each uid with their memory use, draws a bar that splits total
 * memory into an OS share, a cleanable share and a remainder, and lets the user stop one app or
 * every app not on the white list. onResume calls loadTasks, or polls with message 3 until
 * GameUtil.isPtLoaded is true. loadTasks gathers per-uid rows on an IO thread, copies them into
 * backTaskList and posts message 2. The handler then refreshes the figures, binds TaskListAdapter
 * and animates the bar with messages 1 and 0. The cleaning flag blocks new stop actions until
 * message 2 clears it, and viewByTask maps each bound task to its row so cleanAllTasks can slide
 * rows out.
 */
package com.galtenor.kxqp.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.app.GameUtil;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.Connect64Helper;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.StoreUtil;
import com.galtenor.kxqp.util.TaskUtils;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TaskManagerActivity extends BaseActivity {
    /**
     * Scratch holder that initViews, getResourceId and getView overwrite on every resource lookup;
     * no later step reads an earlier value from it.
     */
    private int resourceId = 0;
    /**
     * Only index 0 receives an adapter and is used for clicks and animation; indexes 1 and 2 are
     * looked up in initViews but not otherwise used here.
     */
    private ListView[] listViews = new ListView[3];
    /**
     * Slots 1 and 2 are filled in initViews; slot 0 is never assigned and stays null.
     */
    private View[] separatorViews = new View[3];
    private PackageManager packageManager;
    private String packageName;
    private TaskManagerProgress progressView;
    private TaskManagerRelativeLayout osMemoryLayout;
    private TaskManagerRelativeLayout myMemoryLayout;
    private TaskManagerRelativeLayout lastMemoryLayout;
    private Button cleanButton;
    private Button whiteListButton;
    TaskViewHolder currentItemHolder;
    private ImageButton backButton;
    private RelativeLayout progressLayout;
    private RelativeLayout contentLayout;
    private Context context;
    /**
     * Memory figures are in MB: loadTasks divides the kB values by 1024 before storing them here.
     */
    private float totalMemory;
    private float cleanableMemory;
    private float freeMemory;
    /**
     * Percentages of totalMemory, set in refreshMemoryViews, that tell the handler ticks where to
     * stop the bar.
     */
    private float freePercent;
    private float cleanablePercent;
    /**
     * Shared by the IO thread in loadTasks, the computation thread in dismissItem and the UI
     * thread in the handler and cleanAllTasks. The list object itself is the lock, so it is
     * updated in place rather than reassigned.
     */
    private ArrayList<BackTaskInfo> backTaskList = new ArrayList<BackTaskInfo>();
    /**
     * Set by the clean button and by row buttons, and cleared by handler message 2 or by
     * cleanAllTasks when nothing needs stopping; while it is true, further stop requests only show
     * a toast.
     */
    private boolean cleaning = false;
    private int slideInAnim;
    private int slideOutAnim;
    private String dalvikMemoryText;
    private TaskListAdapter adapter;
    private PackageManagerProxy runningAppsProvider;
    private Connect64Helper cleanServiceClient;
    private TaskUtils taskCleaner;
    /**
     * Message codes: 0 and 1 animate the bar in two phases, 2 shows a finished load, 3 polls until
     * loading is possible, 4 shows a toast from arg1, and 5 binds the clean service.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // The current bar value is read once per message, and each tick advances it by exactly
            // one percent.
            int progress = progressView.getProgress();
            switch (msg.what) {
                // Second phase, which continues from where phase 1 stopped. With cleanablePercent
                // 20 and freePercent 30, phase 1 ends at 21 and this phase ticks every 10 ms until
                // the value first exceeds 50, which is 51.
                case 0:
                    progressView.setProgress(++progress);
                    if (progress <= freePercent + cleanablePercent) {
                        // Dropping any queued tick before scheduling the next one keeps a single
                        // chain of ticks running, even if a new load restarts the bar
                        // mid-animation.
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, 10);
                    }
                    break;
                // First phase: fills the cleanable share, then hands off to message 0 with no
                // delay.
                case 1:
                    progressView.setProgress(++progress);
                    if (progress <= cleanablePercent) {
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 10);
                    } else {
                        handler.sendEmptyMessageDelayed(0, 0);
                    }
                    break;
                // Posted by loadTasks after both success and failure, so the overlay always hides
                // and the cleaning flag resets once a load ends.
                case 2:
                    handler.removeMessages(2);
                    refreshMemoryViews();
                    // The lock keeps a concurrent loadTasks copy from changing the list while the
                    // adapter takes its own copy of the items.
                    synchronized (backTaskList) {
                        if (adapter != null) {
                            adapter.setItems(backTaskList);
                            adapter.notifyDataSetChanged();
                        } else {
                            // The adapter is created on the first finished load and attached only
                            // to listViews[0]; later loads reuse it.
                            adapter = new TaskListAdapter();
                            adapter.setItems(backTaskList);
                            listViews[0].setAdapter(adapter);
                        }
                    }

                    // Hides the loading overlay and re-enables the clean button that onResume
                    // disabled, and ends the cleaning state.
                    progressLayout.setVisibility(View.GONE);
                    cleanButton.setClickable(true);
                    contentLayout.setVisibility(View.VISIBLE);
                    cleaning = false;
                    break;
                // Re-checks every 500 ms until GameUtil.isPtLoaded is true; removing queued copies
                // first keeps a single poll chain.
                case 3:
                    handler.removeMessages(3);
                    if (GameUtil.isPtLoaded()) {
                        loadTasks();
                    } else {
                        handler.sendEmptyMessageDelayed(3, 500);
                    }
                    break;
                case 4:
                    // arg1 carries a string resource id; zero or negative values show nothing.
                    if (msg.arg1 > 0) {
                        ToastUtil.showToastRes(context, msg.arg1, ToastUtil.duration);
                    }
                    break;
                case 5:
                    // Binding is posted from onCreate rather than called there, so it runs on a
                    // later pass of the main loop after the activity has finished creating.
                    cleanServiceClient.bindService();
                    break;
            }
        }
    };
    /**
     * Assigned in onCreate to the same instance as numberFormat. "#0.##" with US symbols always
     * uses a dot separator and at most two decimals, so 3.14159 becomes "3.14" and 50.0 becomes
     * "50".
     */
    private DecimalFormat memoryFormat;
    private DecimalFormat numberFormat = new DecimalFormat("#0.##",
            new DecimalFormatSymbols(Locale.US));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        packageName = this.getPackageName();
        // The layout must be set before initViews, because every view lookup there depends on it.
        setContentView(FlavorUtil.getLayoutId(context, "activity_task_manager"));
        memoryFormat = numberFormat;
        packageManager = this.getPackageManager();
        cleanServiceClient = Connect64Helper.getInstance(context);
        Message msg = handler.obtainMessage(5);
        handler.sendMessage(msg);
        taskCleaner = TaskUtils.getInstance(context);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every pending message stops the bar ticks and the load polling from touching
        // views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        cleanServiceClient.unbind();
    }

    @Override
    protected void onResume() {
        super.onResume();
        progressLayout.setVisibility(View.VISIBLE);
        cleanButton.setClickable(false);
        if (GameUtil.isPtLoaded()) {
            loadTasks();
        } else {
            // The first wait is 1000 ms; after that, message 3 keeps checking every 500 ms.
            handler.removeMessages(3);
            handler.sendEmptyMessageDelayed(3, 1000);
        }
    }

    /**
     * Builds the task list for uids 0 to maxUid inclusive on an IO thread. For uid above 0 in
     * custom-multi mode, rows come first from memoryMap; then, for every uid, from the running-app
     * infos. Entries without app info, icon or name are skipped. The raw values of the kept rows
     * are summed in totalPrivate, and the result is copied into backTaskList under its lock before
     * message 2 is posted. The method can be called again before an earlier run finishes, from
     * dismissItem or cleanAllTasks.
     */
    private void loadTasks() {
        runningAppsProvider = PackageManagerProxy.getInstance();
        if (backTaskList == null) {
            backTaskList = new ArrayList<BackTaskInfo>();
        }
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sum of the raw memory values of every kept row; it is later divided by 1024,
                    // the same way each row's size is.
                    Long totalPrivate = 0l;
                    int maxUid = PlatSdk.loadMaxUid(context);
                    List<BackTaskInfo> newTaskList = new ArrayList<BackTaskInfo>();
                    Map<String, Long> memoryMap = PlatSdk.getInstance().getMemoryMap();
                    //合并64引擎的内存信息
                    cleanServiceClient.appendMemoryList(memoryMap);
                    SparseArray<HashMap<String, Long>> multiMap = new SparseArray<>();
                    Iterator<Map.Entry<String, Long>> iterator = memoryMap.entrySet().iterator();
                    //多开信息Map的解析
                    if(VersionManager.getInstance().isCustomMulti(context, null, -1)){
                        while (iterator.hasNext()) {
                            Map.Entry<String, Long> next = iterator.next();
                            String key = next.getKey();
                            Long value = next.getValue();
                            // Keys are split at the last underscore, so "a_b_2" gives package
                            // "a_b" and uid 2. A key with no underscore, or one that starts with
                            // it, is skipped. A non-numeric uid part makes parseInt throw, and the
                            // outer catch then ends the whole pass.
                            int index = key.lastIndexOf("_");
                            if (index > 0) {
                                String pkg = key.substring(0, index);
                                String uidString = key.substring(index + 1);
                                HashMap<String, Long> appInfo = multiMap.get(Integer.parseInt(uidString));
                                if (appInfo != null) {
                                    appInfo.put(pkg, value);
                                } else {
                                    appInfo = new HashMap<>();
                                    appInfo.put(pkg, value);
                                    multiMap.put(Integer.parseInt(uidString), appInfo);
                                }
                            }
                        }
                    }
                    // A single 100 ms wait gives a pending bind to the 64 engine a chance to
                    // connect; the service state is not checked again afterward.
                    if(!cleanServiceClient.hasService() && Arm64Utils.isArm64PluginInstalled(context)
                            && cleanServiceClient.isBindPending()) {
                        //等待64引擎连接
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The upper bound is inclusive. Uid 0 gets rows only from the running-app
                    // infos, because the memoryMap block below requires u > 0.
                    for (int u = 0; u <= maxUid; u++) {
                        List<BackTaskInfo> uidTaskList = new ArrayList<BackTaskInfo>();
                        SparseArray<HashMap<String, Object>> runningAppMemoryInfos = runningAppsProvider.getRunningAppMemoryInfos(u);
                        //合并64引擎的运行信息
                        cleanServiceClient.appendRunningAppMemoryInfos(runningAppMemoryInfos, u);
                        //多开信息排列
                        if (VersionManager.getInstance().isCustomMulti(context, null, -1)
                                && u > 0) {
                            HashMap<String, Long> multiValues = multiMap.get(u);
                            if(multiValues != null){
                                Iterator<Map.Entry<String, Long>> iterator1 = multiValues.entrySet().iterator();
                                while (iterator1.hasNext()) {
                                    Map.Entry<String, Long> next = iterator1.next();
                                    String key = next.getKey();
                                    Long value = next.getValue();
                                    InitialData initialData = InitialData.getInstance(context);
                                    GaltenorAppInfo ea = initialData.findAppInfo(-1, u, key);
                                    String appName = null;
                                    String belongFfhPkg = null;
                                    BitmapDrawable iconDrawable = null;
                                    if (ea != null) {
                                        appName = ea.getAppName();
                                        iconDrawable = new BitmapDrawable(context.getResources(),
                                                StoreUtil.getAppIcon(ea, context));
                                        belongFfhPkg = ea.getBelongFfhPkg();
                                    }
                                    // Entries with no app info leave the icon null, so they are
                                    // skipped and add nothing to totalPrivate.
                                    if (iconDrawable == null) {
                                        continue;
                                    }
                                    if(appName == null){
                                        continue;
                                    }else{
                                        totalPrivate = totalPrivate + value;
                                        BackTaskInfo backTaskInfo = new BackTaskInfo();
                                        backTaskInfo.setUid(u);
                                        backTaskInfo.setIcon(iconDrawable);
                                        backTaskInfo.setPackName(key);
                                        // The size is the raw value divided by 1024; for example,
                                        // 51200 becomes 50.0 and the row shows "50 M".
                                        backTaskInfo.setMemsize(Float.parseFloat(String.valueOf(value)) / 1024F);
                                        backTaskInfo.setName(appName);
                                        backTaskInfo.setBelongFfhPkg(belongFfhPkg);
                                        backTaskInfo.setFromArm64Engin(ea.isArm64());
                                        uidTaskList.add(backTaskInfo);
                                    }
                                }
                            }
                            mergeSameApps(uidTaskList);
                            newTaskList.addAll(uidTaskList);
                            uidTaskList.clear();
                        }
                        Log.d("TaskManagerActivity", "runningAppMemoryInfos2.size():" + runningAppMemoryInfos.size() + ", u = " + u + ", memMap = " + memoryMap.size());
                        //应用信息排列
                        for (int i = 0; i < runningAppMemoryInfos.size(); i++) {
                            // Each entry is a map whose "pkg" and "pss" values are read through
                            // toString. A missing key throws inside the outer try, which ends the
                            // pass and posts message 2.
                            HashMap<String, Object> runningAppMemoryInfo = runningAppMemoryInfos.get(runningAppMemoryInfos.keyAt(i));
                            String key = runningAppMemoryInfo.get("pkg").toString();
                            String value = runningAppMemoryInfo.get("pss").toString();
                            InitialData initialData = InitialData.getInstance(context);
                            GaltenorAppInfo ea = initialData.findAppInfo(-1, u, key);
                            // A second lookup with the extra true argument is tried only when the
                            // first lookup finds nothing.
                            if(ea == null) {
                                ea = initialData.findAppInfo(-1, u, key, true);
                            }
                            String appName = null;
                            String belongFfhPkg = null;
                            BitmapDrawable iconDrawable = null;
                            if (ea != null) {
                                appName = ea.getAppName();
                                iconDrawable = new BitmapDrawable(context.getResources(),
                                        StoreUtil.getAppIcon(ea, context));
                                belongFfhPkg = ea.getBelongFfhPkg();
                            }
                            if (iconDrawable == null) {
                                continue;
                            }
                            if(appName == null){
                                continue;
                            }else{
                                // The pss string is parsed as a long, so a value such as "12.5"
                                // would throw and end the pass.
                                totalPrivate = totalPrivate + Long.parseLong(value);
                                BackTaskInfo backTaskInfo = new BackTaskInfo();
                                backTaskInfo.setUid(u);
                                backTaskInfo.setIcon(iconDrawable);
                                backTaskInfo.setPackName(key);
                                backTaskInfo.setMemsize(Float.parseFloat(value) / 1024F);
                                backTaskInfo.setName(appName);
                                backTaskInfo.setBelongFfhPkg(belongFfhPkg);
                                backTaskInfo.setFromArm64Engin(ea.isArm64());
                                uidTaskList.add(backTaskInfo);
                            }
                        }
                        mergeSameApps(uidTaskList);
                        newTaskList.addAll(uidTaskList);
                        uidTaskList.clear();
                    }

                    // Copies newTaskList into the existing backTaskList object instead of replacing it.
                    // Index i is overwritten or appended, and once past the new size one element
                    // is dropped from the end per step, so the list ends up no longer than newTaskList.
                    synchronized (backTaskList) {
                        int newListSize = newTaskList.size();
                        int oldListSize = backTaskList.size();
                        int max = Math.max(newListSize, oldListSize);
                        for (int i = 0; i < max; i++) {
                            if (i < newListSize) {
                                BackTaskInfo taskInfoNew = newTaskList.get(i);
                                if (taskInfoNew == null) {
                                    continue;
                                }
                                if (i < oldListSize) {
                                    backTaskList.set(i, taskInfoNew);
                                } else {
                                    backTaskList.add(taskInfoNew);
                                }
                            } else {
                                // trim surplus old entries from the end
                                backTaskList.remove(backTaskList.size() - 1);
                            }
                        }
                    }
                    // The total from /proc/meminfo in kB, converted to MB. dalvikMemoryText is
                    // this process's dalvik private dirty memory, already formatted in MB.
                    totalMemory = getTotalMemory() / 1024F;
                    dalvikMemoryText = getDalvikMemory();
                    // When no app rows exist, the adapter's header shows this app itself, so its
                    // own dalvik memory is counted as cleanable to match what is shown.
                    if (backTaskList.size() == 0) {
                        cleanableMemory = totalPrivate / 1024F + Float.parseFloat(dalvikMemoryText);
                    } else {
                        cleanableMemory = totalPrivate / 1024F;
                    }
                    // The OS share is used memory minus the listed apps. For example, used
                    // 3,000,000 kB and listed 512,000 kB give 2,488,000 / 1024, about 2429.69 MB.
                    freeMemory = (getUsedMemory() - totalPrivate) / 1024F;
                    handler.sendEmptyMessage(2);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * Sums rows that share both package and uid into the first occurrence and then removes the
     * later ones, so A(10), B(5), A(7) becomes A(17), B(5). An exception midway is swallowed, and
     * only the duplicates collected so far are removed.
     */
    private void mergeSameApps(List<BackTaskInfo> taskList) {
        ArrayList<BackTaskInfo> removeList = new ArrayList<BackTaskInfo>();
        try {
            for (int i = 0; i < taskList.size(); i++) {
                String key1 = taskList.get(i).getPackName();
                int uid = taskList.get(i).getUid();
                for (int j = i + 1; j < taskList.size(); j++) {
                    String key2 = taskList.get(j).getPackName();
                    if (key1.equals(key2) && uid == taskList.get(j).getUid()) {
                        float mem = taskList.get(i).getMemsize() + taskList.get(j).getMemsize();
                        taskList.get(i).setMemsize(mem);
                        removeList.add(taskList.get(j));
                    }
                }
            }
        } catch (Exception e) {
        }
        taskList.removeAll(removeList);
    }

    /**
     * Runs on the UI thread from message 2. It writes the three legend texts, derives the two
     * percentages that bound the bar animation, and restarts the bar at 0 through message 1.
     */
    protected void refreshMemoryViews() {
        progressView.setProgress(0);
        osMemoryLayout.setMemoryText(memoryFormat.format(freeMemory) + "");
        myMemoryLayout.setMemoryText(memoryFormat.format(cleanableMemory) + "");
        // The third figure is the remainder: total 3800, OS 2430 and cleanable 500 leave 870 MB.
        lastMemoryLayout.setMemoryText(memoryFormat.format(totalMemory - freeMemory - cleanableMemory) + "");
        freePercent = freeMemory / totalMemory * 100;
        cleanablePercent = cleanableMemory / totalMemory * 100;
        progressView.setMyMemory(cleanablePercent);
        handler.sendEmptyMessage(1);
    }

    /**
     * progress is an index into backTaskList, which is the row position minus the header;
     * out-of-range values are ignored. The caller holds the list lock.
     */
    private void killTask(int progress) {
        Log.d("TaskManagerActivity", "killprogress: " + progress);
        if (progress <= backTaskList.size() - 1) {
            BackTaskInfo info = backTaskList.get(progress);
            String packName = info.getPackName();
            int uid = backTaskList.get(progress).getUid();
            stopTask(info);
            PlatSdk.getInstance().removeRunningEntry(packName, uid);
        }
    }

    /**
     * Routes the stop by the row's source. 64-engine apps go through the bound service and are
     * skipped when it is not connected; other apps are stopped through PlatSdk. Any exception is
     * logged instead of propagating.
     */
    private void stopTask(BackTaskInfo info) {
        Log.d("TaskManagerActivity", "stopApp: backTaskInfo = " + info);
        if(info == null){
            return;
        }
        try{
            boolean isArm64 = info.isFromArm64Engin();
            String packName = info.getPackName();
            int uid = info.getUid();

            if (isArm64) {
                if (cleanServiceClient.hasService()) {
                    try {
                        cleanServiceClient.getService().stopApp(packName, uid);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } else {
                PlatSdk.getInstance().stopApp(context, packName, uid);
            }
        }catch (Exception e){
            Log.e("TaskManagerActivity", "stopApp: has exception = " + e.getMessage());
        }
    }

    /**
     * Collapses the row over 300 ms, then queues a serial task that queues a computation task.
     * Under the list lock, that task stops the app and removes its entry and view mapping. It also
     * marks the row's holder as removed, so getView inflates a fresh row instead of reusing it,
     * and reloads. The reload's message 2 clears the cleaning flag set by the row button.
     */
    private void dismissItem(final View view, final int position) {
        collapseView(view, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ThreadPoolManager.executeSerial(new Runnable() {
                    @Override
                    public void run() {
                        ThreadPoolManager.executeComputation(new Runnable() {
                            @Override
                            public void run() {
                                if(backTaskList == null){
                                    return;
                                }

                                synchronized (backTaskList) {
                                    killTask(position);
                                    // The index is checked again because the list can shrink
                                    // between binding the row and running this task.
                                    if (position <= backTaskList.size() - 1) {
                                        BackTaskInfo backTaskInfo = backTaskList.get(position);
                                        viewByTask.remove(backTaskInfo);
                                        backTaskList.remove(position);
                                    }
                                }
                                TaskViewHolder holder = (TaskViewHolder) view.getTag();
                                holder.removed = true;
                                loadTasks();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread right after the clean button starts killBackgroundApps on its own
     * thread. It collects the adapter items that are not on the white list. Item i sits at adapter
     * position i + 1 because of the header, so with first 0 and last 5, items 0 to 4 count as
     * visible. Without a visible candidate, the apps are stopped and the list reloaded with no
     * animation.
     */
    private void cleanAllTasks() {
        listViews[0].setEnabled(false);
        final int first = listViews[0].getFirstVisiblePosition();
        final int last = listViews[0].getLastVisiblePosition();
        Log.d("TaskManagerActivity", "first" + first + "last" + last);
        final ArrayList<BackTaskInfo> cleanList = new ArrayList<>();
        if (adapter == null) {
            return;
        }
        boolean hasVisible = false;
        for (int i = 0; i < adapter.getItems().size(); i++) {
            final String packName = adapter.getItems().get(i).getPackName();
            final int uid = adapter.getItems().get(i).getUid();
            if (!taskCleaner.isInWhiteList(packName, uid)) {
                cleanList.add(adapter.getItems().get(i));
                if (i + 1 >= first && i + 1 <= last) {
                    hasVisible = true;
                }
            }
        }
        //不用清理
        Log.d("TaskManagerActivity", "deleteAll: cleanList size = " + cleanList.size());
        // With nothing to stop, the flag and the list are reset here, because no reload follows to
        // do it; the background kill and its toast still run.
        if (cleanList.size() == 0) {
            cleaning = false;
            listViews[0].setEnabled(true);
            return;
        }
        Log.d("TaskManagerActivity", "deleteAll: hasVisible = " + hasVisible);
        if (!hasVisible) {
            stopMultiApps(cleanList);
            loadTasks();
            return;
        }
        listViews[0].setEnabled(false);
        Log.d("TaskManagerActivity", "first" + first + "last" + last);
        ObjectAnimator[] animators = new ObjectAnimator[cleanList.size()];
        final List<ObjectAnimator> objectAnimators = new ArrayList<>();
        AnimatorSet animate = new AnimatorSet();
        int width = listViews[0].getWidth();
        // Only tasks whose rows were recorded in viewByTask get an animator. Those holders are
        // marked removed so the rows are inflated fresh later.
        for (int i = 0; i < cleanList.size(); i++) {
            BackTaskInfo info = cleanList.get(i);
            View v = viewByTask.get(info);
            Log.d("TaskManagerActivity", "deleteAll: view = " + v + ", " + info.toString());
            if (v != null) {
                TaskViewHolder holder = (TaskViewHolder) v.getTag();
                holder.removed = true;
                Log.d("TaskManagerActivity", info.getName());
                // Each row slides to the right by the full list width, from translationX 0 to
                // width.
                objectAnimators.add(ObjectAnimator.ofFloat(viewByTask.get(info),
                        "translationX", new float[] { 0f, width }));
            }
        }
        Log.d("TaskManagerActivity", "deleteAll: animators length = " + animators.length);
        // No mapped views for the apps to stop, so they are stopped and the list reloaded without
        // animation.
        if (objectAnimators.size() == 0) {
            stopMultiApps(cleanList);
            loadTasks();
            listViews[0].setEnabled(true);
            return;
        }
        try {
            animate.playSequentially(objectAnimators.toArray(animators));
            // AnimatorSet.setDuration applies to each child animation, so with 4 apps each row
            // slides for 400 ms and the rows play one after another.
            animate.setDuration(cleanList.size() * 100);
            animate.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    Log.d("TaskManagerActivity", "onAnimationStart: " + (adapter.getItems() == null ? null : adapter.getItems().size()));
                    // The apps are stopped as the first slide starts, not after the animation
                    // ends.
                    if (adapter.getItems() != null && adapter.getItems().size() != 0) {
                        stopMultiApps(cleanList);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // At the end, the shared list, the adapter copy and the view map are emptied
                    // before reloading. The cleaning flag is cleared later by the reload's message
                    // 2.
                    synchronized (backTaskList) {
                        backTaskList.clear();
                    }
                    adapter.getItems().clear();
                    viewByTask.clear();
                    loadTasks();
                    listViews[0].setEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animate.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Apps outside custom-multi mode are stopped one at a time. Custom-multi apps are grouped by
     * owning package, with "" for none, into strings such as "a_1;b_2;". The trailing ";" is cut
     * to give "a_1;b_2", and each group is sent in one stopAppList call. The running entry of
     * every app is removed either way.
     */
    private void stopMultiApps(ArrayList<BackTaskInfo> cleanList) {
        Log.d("TaskManagerActivity", "stopMultiAppList: cleanList=" + cleanList);
        com.galtenor.kxqp.util.ToastUtil.showToast(context, R.string.speeding_up);
        HashMap<String, StringBuilder> multiApps = new HashMap<>();
        for (BackTaskInfo info : cleanList) {
            if (!VersionManager.getInstance().isCustomMulti(context, info.getPackName(), info.getUid())) {
                stopTask(info);
            } else {
                String belongPkg = info.getBelongFfhPkg();
                if (!TextUtils.isEmpty(belongPkg)) {
                    if (!multiApps.containsKey(belongPkg)) {
                        multiApps.put(belongPkg, new StringBuilder().append(info.getPackName()).append("_").
                                append(info.getUid()).append(";"));
                    } else {
                        StringBuilder builder = multiApps.get(belongPkg);
                        multiApps.put(belongPkg, builder.append(info.getPackName()).append("_").
                                append(info.getUid()).append(";"));
                    }
                } else {
                    if (!multiApps.containsKey("")) {
                        multiApps.put("", new StringBuilder().append(info.getPackName()).append("_").
                                append(info.getUid()).append(";"));
                    } else {
                        StringBuilder builder = multiApps.get("");
                        multiApps.put("", builder.append(info.getPackName()).append("_").
                                append(info.getUid()).append(";"));
                    }
                }
            }

            PlatSdk.getInstance().removeRunningEntry(info.getPackName(), info.getUid());
        }
        Set<String> arms = multiApps.keySet();
        for (String arm : arms) {
            StringBuilder value = multiApps.get(arm);
            // Every group holds at least one "pkg_uid;" entry, so a semicolon is always found
            // here.
            int index = value.lastIndexOf(";");
            StringBuilder resultValue = value.deleteCharAt(index);
            Log.d("TaskManagerActivity", "deleteAll: resultValue=" + resultValue.toString());
            PlatSdk.getInstance().stopAppList(context, resultValue.toString(), 1, arm);
        }
    }



    /**
     * The measured height is captured once, and each frame sets the row's layout height to that
     * height scaled by the remaining time: 120 px at time 0.25 becomes 90. At time 1 the row is
     * hidden instead. willChangeBounds returning true makes the parent lay out again during the
     * animation.
     */
    private void collapseView(final View view, Animation.AnimationListener listener) {
        final int height = view.getMeasuredHeight();
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = height
                            - (int) (height * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        animation.setDuration(300);
        view.startAnimation(animation);

    }

    /**
     * Finds every view and wires the buttons, so it must run after setContentView. Name-based ids
     * come from getResourceId; the other ids are used directly. The first statistics event is
     * reported when the screen is built, and the click event is reported on each press.
     */
    private void initViews() {
        resourceId = R.id.task_content_list;
        listViews[0] = (ListView) findViewById(resourceId);
        resourceId = getResourceId("task_line2", "id");
        separatorViews[1] = findViewById(resourceId);

        resourceId = getResourceId("task_content_list2", "id");
        listViews[1] = (ListView) findViewById(resourceId);

        resourceId = getResourceId("task_line3", "id");
        separatorViews[2] = findViewById(resourceId);

        resourceId = getResourceId("task_content_list3", "id");
        listViews[2] = (ListView) findViewById(resourceId);
        resourceId = R.id.task_progressbar;
        progressView = (TaskManagerProgress) (findViewById(resourceId));
        resourceId = R.id.os_task_layout;
        osMemoryLayout = (TaskManagerRelativeLayout) (findViewById(resourceId));
        resourceId = R.id.my_task_layout;
        myMemoryLayout = (TaskManagerRelativeLayout) (findViewById(resourceId));
        resourceId = R.id.last_task_layout;
        lastMemoryLayout = (TaskManagerRelativeLayout) (findViewById(resourceId));

        resourceId = R.id.ib_back;
        backButton = (ImageButton) (findViewById(resourceId));
        resourceId = R.id.progerss_layout;
        progressLayout = (RelativeLayout) (findViewById(resourceId));
        resourceId = R.id.content_layout;
        contentLayout = (RelativeLayout) (findViewById(resourceId));
        osMemoryLayout.setDrawableName("task_dot_my");
        myMemoryLayout.setDrawableName("task_dot_os");
        lastMemoryLayout.setDrawableName("task_dot_last");
        osMemoryLayout.setNameText("task_os_memory");
        myMemoryLayout.setNameText("app_name");
        lastMemoryLayout.setNameText("task_last_memory");
        resourceId = R.drawable.button_back;
        backButton.setImageDrawable(getResources().getDrawable(resourceId));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskManagerActivity.this.finish();
            }
        });

        resourceId = R.id.task_clean;
        cleanButton = (Button) findViewById(resourceId);
        StatisticsManager2.getInstance()
               .newEvent().setId(130).setType(1).build()
               .report(context);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsManager2.getInstance()
                      .newEvent().setId(130).setType(1).buildClick()
                      .report(context);
                StatisticsManager2.getInstance().newEvent().setLabel("点击【一键加速】")
                .setType(12000).build().upload(context);

                // A load in progress or a running clean blocks another start and shows a toast
                // instead.
                if (cleaning || backTaskList == null) {
                    int loading3Id = R.string.loading3;
                    if(loading3Id > 0){
                        ToastUtil.showToastRes(context, loading3Id, ToastUtil.duration);
                    }
                    return;
                }
                cleaning = true;
                new Thread() {
                    @Override
                    public void run() {
                        // Example: a kill that takes 500 ms delays the toast by 1500 ms, and one
                        // that takes 2500 ms shows it at once.
                        long time1 = System.currentTimeMillis();
                        taskCleaner.killBackgroundApps();
                        long time2 = System.currentTimeMillis();
                        int message = R.string.clean_complete;
                        android.os.Message msg = handler.obtainMessage(4);
                        msg.arg1 = message;
                        // show the result no sooner than two seconds after the start
                        handler.sendMessageDelayed(msg, time2 - time1 > 2000 ? 0 : 2000 - (time2 - time1));
                    }

                }.start();
                //清理所有任务
                cleanAllTasks();
            }
        });

        resourceId = R.id.task_whiteList;
        // The white-list button is wired only when its id is positive.
        if (resourceId > 0) {
            whiteListButton = (Button) findViewById(resourceId);
            whiteListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, TaskManagerWhiteListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(slideInAnim, slideOutAnim);
                }
            });
        }

        // These ids are assigned after the click listener is created, which works because the
        // listener reads them only when it is clicked.
        slideInAnim = R.anim.slide_left_in;
        slideOutAnim = R.anim.slide_left_out;
    }

    /**
     * getIdentifier looks the name up in this app's package and returns 0 when nothing matches;
     * the id is also left in resourceId.
     */
    private int getResourceId(String name, String type) {
        resourceId = getResources().getIdentifier(name, type, packageName);
        return resourceId;
    }


    /**
     * Icon of this app's own package, used by the header row when no app rows exist; null if the
     * lookup fails.
     */
    public Drawable getAppIcon() {
        ApplicationInfo pkgInfo = null;
        try {
            pkgInfo = this.packageManager.getApplicationInfo(this.packageName, 0);
            return pkgInfo.loadIcon(this.packageManager);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    /**
     * Label of this app's own package for the same header row; null if the lookup fails.
     */
    public String getAppLabel() {
        ApplicationInfo pkgInfo = null;
        try {
            pkgInfo = this.packageManager.getApplicationInfo(this.packageName, 0);
            return pkgInfo.loadLabel(this.packageManager).toString();
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return null;
    }


    /**
     * dalvikPrivateDirty is in kB, so 12800 becomes "12.5" MB. US symbols keep a dot separator,
     * which lets loadTasks parse the string back with Float.parseFloat.
     */
    public String getDalvikMemory() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] procMemInfo = manager.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
        DecimalFormat localFormat = new DecimalFormat("#0.##", new DecimalFormatSymbols(Locale.US));
        String dalvikMemory = String.valueOf(localFormat.format(procMemInfo[0].dalvikPrivateDirty / 1024f));
        return dalvikMemory;
    }

    /**
     * Reads only the first line, cuts it at "MemTotal:" and strips every non-digit, so "MemTotal:
     * 3809532 kB" gives 3809532 kB. A missing file or a read error returns 0.
     */
    public long getTotalMemory() {

        BufferedReader bufferedreader = null;
        try {
            bufferedreader = new BufferedReader(new FileReader("proc/meminfo"), 2048);
            String line = bufferedreader.readLine();
            line = line.substring(line.indexOf("MemTotal:"));
            return Long.parseLong(line.replaceAll("\\D+", ""));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (bufferedreader != null) {
                try {
                    bufferedreader.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 获得手机已用内存(KB)
     */
    public long getUsedMemory() {
        // availMem is in bytes, so dividing by 1024 gives kB. A total of 3,809,532 kB with
        // 1,500,000,000 bytes available gives 1,464,843.75, and used memory is about 2,344,688 kB
        // after truncation.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return (long) (getTotalMemory() - mi.availMem / 1024f);
    }

    /**
     * Adapter position 0 is a header row, and positions 1 to n show items[position - 1]. items is
     * the adapter's own copy of backTaskList, refreshed by message 2.
     */
    class TaskListAdapter extends BaseAdapter {

        private ArrayList<BackTaskInfo> items = new ArrayList<BackTaskInfo>();

        public ArrayList<BackTaskInfo> getItems() {
            return items;
        }

        /**
         * Copies into the adapter's own list so later changes to the shared list do not reach the
         * rows until the next setItems; a null list leaves it empty.
         */
        public void setItems(ArrayList<BackTaskInfo> list) {
            items.clear();
            if (list != null) {
                items.addAll(list);
            }
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // The header row and any row whose holder is marked removed are always inflated fresh;
            // other recycled rows reuse their holder.
            if (view == null || position == 0 || ((TaskViewHolder) view.getTag()).removed) {
                resourceId = R.layout.task_list_item;
                view = LayoutInflater.from(TaskManagerActivity.this).inflate(resourceId, null);
                currentItemHolder = new TaskViewHolder();
                resourceId = R.id.game_item_ll;
                currentItemHolder.itemLayout = (RelativeLayout) view
                        .findViewById(resourceId);
                resourceId = R.id.task_game_iv;
                currentItemHolder.icon = (ImageView) view.findViewById(resourceId);
                currentItemHolder.separatorLine = VmCapFlagBase.findViewByName("top_separate_line", view);
                resourceId = R.id.task_game_btn;
                currentItemHolder.actionButton = (Button) view.findViewById(resourceId);
                VmCapFlagBase.applyBackground(currentItemHolder.actionButton, FlavorUtil.getDrawable(context, "bg_button_task"),
                        "task_game_btn");
                VmCapFlagBase.applyTextColor(currentItemHolder.actionButton, FlavorUtil.getColor(context, "home_full_bg_mjb"),
                        "task_game_btn");
                resourceId = R.id.task_game_tv;
                currentItemHolder.titleText = (TextView) (view.findViewById(resourceId));
                resourceId = R.id.task_memory_tv;
                currentItemHolder.memoryText = (TextView) (view.findViewById(resourceId));
                view.setTag(currentItemHolder);
            } else {
                currentItemHolder = (TaskViewHolder) view.getTag();
            }
            if (currentItemHolder.separatorLine != null) {
                // The top separator appears only from position 2 onward, so the first app row has
                // no line above it.
                currentItemHolder.separatorLine.setVisibility(position > 1 ? View.VISIBLE : View.GONE);
            }
            //header visible when items==0, gone when !=0
            if (position == 0) {
                if (this.items.size() == 0) {
                    currentItemHolder.itemLayout.setVisibility(View.VISIBLE);
                    currentItemHolder.icon.setImageDrawable(getAppIcon());
                    currentItemHolder.titleText.setText(getAppLabel());
                    currentItemHolder.memoryText.setText(dalvikMemoryText + " M");
                    currentItemHolder.actionButton.setVisibility(View.GONE);
                } else {
                    currentItemHolder.itemLayout.setVisibility(View.GONE);
                }
            } else {
                int pos = position - 1;
                // A position past the copied items returns the row without rebinding it.
                if(pos >= this.items.size()){
                    return view;
                }
                currentItemHolder.itemLayout.setVisibility(View.VISIBLE);
                 currentItemHolder.icon.setImageDrawable(this.items.get(pos).getIcon());
                currentItemHolder.actionButton.setVisibility(View.VISIBLE);
                currentItemHolder.memoryText.setText(memoryFormat.format(this.items.get(pos).getMemsize()) + " M");
                int uid = this.items.get(pos).getUid();
                currentItemHolder.titleText.setText(this.items.get(pos).getName()
                        + (uid > 0 ? (" " + (uid + 1)) : ""));
                final View currentView = view;
                currentItemHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row index is position - 1, which matches backTaskList only while
                        // both lists still hold the same result from message 2; dismissItem
                        // re-checks the bound before using it.
                        if (!cleaning) {
                            cleaning = true;
                            dismissItem(currentView, position - 1);
                        } else {
                            int loading3Id = R.string.loading3;
                            if(loading3Id > 0){
                                ToastUtil.showToastRes(context, R.string.loading3, ToastUtil.duration);
                            }
                        }
                    }
                });
            }
            // Records which view shows which task so cleanAllTasks can animate it. The lookup uses
            // position - 1, the same item the row is bound to.
            if (items != null && items.size() != 0) {
                if (position >= 1 && position <= items.size()) {
                    BackTaskInfo backTaskInfo = items.get(position - 1);
                    viewByTask.put(backTaskInfo, view);
                }
            }
            return view;
        }

        @Override
        public int getCount() {
            int size = 0;
            if (items != null) {
                size = items.size();
            }
            // The extra slot is the header, so an empty list still yields one row.
            return size + 1;
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are not exposed here; code in this activity reads getItems instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

    }

    /**
     * Holds a row's views. removed marks a row whose task was stopped, so getView inflates a new
     * row rather than recycling this one.
     */
    class TaskViewHolder {
        RelativeLayout itemLayout;
        ImageView icon;
        View separatorLine;
        TextView titleText;
        TextView memoryText;
        Button actionButton;
        boolean removed = false;
    }

    /**
     * Filled in getView, cleared when all tasks are cleaned, and pruned by dismissItem; it is read
     * and written from both the UI thread and the computation thread.
     */
    private HashMap<BackTaskInfo, View> viewByTask = new HashMap<>();

}
