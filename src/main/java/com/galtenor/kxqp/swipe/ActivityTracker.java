/*
 * Tracks the app's activities through lifecycle callbacks that are registered on the Application
 * only after privacy consent, and only in the main process or one named secondary process. Created
 * activities go into a shared static list and are removed when destroyed. Destruction also runs
 * and drops any queued ContextHolder bound to that activity. One activity class at a time can
 * receive forwarded lifecycle events through setCallback, and that registration clears itself on
 * the first destroy. When the global switch is on, resume and pause send start and stop intents to
 * an in-package service and report how many whole seconds the activity stayed resumed.
 */
package com.galtenor.kxqp.swipe;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.galtenor.kxqp.util.PermissionPrivacyDialog;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityTracker {

    /**
     * Live activities in creation order, with no duplicates. It becomes null once the last one is
     * destroyed, so every reader checks for null.
     */
    private static List<Activity> activityStack = new LinkedList<>();
    /**
     * Class name compared against getComponentName().getClassName(). Only one name and callback
     * pair is held, and setCallback overwrites the previous one.
     */
    private static String listenerActivityName;
    private static ActivityCallback listener;
    /**
     * Holders waiting for their context activity to be destroyed; notifyListeners runs each one at
     * most once and then removes it.
     */
    private static List<ContextHolder> pendingListeners = new LinkedList<>();

    /**
     * Invoked only for activities whose class name equals the one passed to setCallback.
     */
    public interface ActivityCallback {
        void onCreated(Activity activity);
        void onStarted(Activity activity);
        void onDestroyed(Activity activity);
        void onResumed(Activity activity);
        void onPaused(Activity activity);
        void onStopped(Activity activity);
    }

    /**
     * 注册Activity生命周期回调
     * @param application 注册生命周期回调的application
     * @param process 当前进程名
     */
    public static void registerLifecycle(final Application application, String process) {
        // Without consent nothing is registered, so the stack stays empty and callbacks never fire
        // unless this method is called again later.
        if (!PermissionPrivacyDialog.isAgreed(application)) {
            return;
        }
        // Any other process name registers no callbacks, so stack and timing stay inactive there.
        if (isSamePackage(application, process) || isSeparateProcess(application, process)) {
            // Written by the idle handler on the main thread and read by the pool task. Keys are
            // local class names, so two instances of one activity class share a single entry.
            final Map<String, Long> resumeTimes = new ConcurrentHashMap<String, Long>();
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull final Activity activity, Bundle bundle) {
                    // The push happens before the callback, so a listener already sees this
                    // activity in getActivityStack().
                    pushActivity(activity);
                    String currentActivity = activity.getComponentName().getClassName();
                    if (TextUtils.equals(listenerActivityName, currentActivity) && listener != null) {
                        listener.onCreated(activity);
                    }
                }

                @Override
                public void onActivityStarted(@NonNull final Activity activity) {
                    String currentActivity = activity.getComponentName().getClassName();
                    if (TextUtils.equals(listenerActivityName, currentActivity) && listener != null) {
                        listener.onStarted(activity);
                    }
                }

                @Override
                public void onActivityResumed(@NonNull final Activity activity) {
                    // The switch is read on every event, so turning it on or off takes effect
                    // without registering again.
                    if (GlobalConfigManager.isEnabled()) {
                        //记录activity开始时间
                        recordActivityStarted(application, activity, resumeTimes);
                    }
                    String currentActivity = activity.getComponentName().getClassName();
                    if (TextUtils.equals(listenerActivityName, currentActivity) && listener != null) {
                        listener.onResumed(activity);
                    }
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                    if (GlobalConfigManager.isEnabled()) {
                        //统计界面时常
                        recordActivityPaused(application, activity, resumeTimes);
                    }
                    String currentActivity = activity.getComponentName().getClassName();
                    if (TextUtils.equals(listenerActivityName, currentActivity) && listener != null) {
                        listener.onPaused(activity);
                    }
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                    String currentActivity = activity.getComponentName().getClassName();
                    if (TextUtils.equals(listenerActivityName, currentActivity) && listener != null) {
                        listener.onStopped(activity);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                    // Removal and the holder notifications run before the named callback, so that
                    // callback sees the activity already gone from the stack.
                    popActivity(activity);
                    notifyListeners(activity);
                    String currentActivity = activity.getComponentName().getClassName();
                    if (TextUtils.equals(listenerActivityName, currentActivity) && listener != null) {
                        listener.onDestroyed(activity);
                        // After this the callback fires for the first destroyed instance only;
                        // later instances of the class need another setCallback.
                        listenerActivityName = null;
                        listener = null;
                    }
                }
            });
        }
    }

    /**
     * Runs on the pool thread: first sends the stop intent, then reports elapsed time. For
     * example, resumed at 10000 ms and paused at 12600 ms gives 2.6, rounded to 3 seconds. A 400
     * ms visit rounds to 0, so the entry is removed and nothing is sent.
     */
    private static void recordActivityPaused(final Context context, final Activity activity, final Map<String, Long> resumeTimes) {
        if (activity != null) {
            try {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        Intent usedTimeIntent = new Intent();
                        usedTimeIntent.setAction(context.getPackageName() + ".action.remove.stop.activity");
                        usedTimeIntent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.app.SmtServService"));
                        usedTimeIntent.putExtra("activity", activity.getClass().toString());
                        Log.d("LifeCycleUtil", "onActivityStopped: " + activity + "\t");
                        try {
                            context.startService(usedTimeIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //记录界面使用时长
                        Long resumeTime = resumeTimes.get(activity.getLocalClassName());
                        // There is no entry if the pause arrives before the resume idle handler
                        // has run, and then nothing is reported.
                        if (resumeTime == null) {
                            resumeTime = 0L;
                        }
                        Log.d("LifeCycleUtil", "onActivityPaused: resumeTime = " + resumeTime);
                        if (resumeTime > 0L) {
                            // abs keeps the result non-negative if the wall clock moved backwards
                            // between resume and pause.
                            long activityTime = Math.round(Math.abs(System.currentTimeMillis() - resumeTime) * 1.0 / 1000 );
                            resumeTimes.remove(activity.getLocalClassName());
                            if (activityTime > 0L) {
                                Intent intent = new Intent();
                                intent.setAction(context.getPackageName() + ".action.app_use_time");
                                intent.putExtra("activityTime", activityTime);
                                intent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.app.SmtServService"));
                                try {
                                    context.startService(intent);
                                } catch (Exception e) {
                                    Log.e("LifeCycleUtil", "onActivityPaused: exception = " + e.getMessage());
                                }
                            }
                        }
                    }
                };
                ThreadPoolManager.execute(task);
            } catch (Exception e) {
                // Catches only a failure to hand the task to the pool; the pause then goes
                // unrecorded.
                Log.e("LifeCycleUtil", "onActivityPaused: " + e.getMessage());
            }
        }

    }

    /**
     * 记录界面启动
     */
    private static void recordActivityStarted(final Context context, final Activity activity, final Map<String, Long> resumeTimes) {
        if (activity != null) {
            // 在消息队列空闲时通知服务
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    Intent usedTimeIntent = new Intent();
                    usedTimeIntent.setAction(context.getPackageName() + ".action.add.start.activity");
                    usedTimeIntent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.app.SmtServService"));
                    usedTimeIntent.putExtra("activity", activity.getClass().toString());
                    Log.d("LifeCycleUtil", "onActivityStarted: " + activity + "\t");
                    try {
                        context.startService(usedTimeIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    resumeTimes.put(activity.getLocalClassName(), System.currentTimeMillis());
                    // Returning false unregisters the handler after this single run.
                    return false;
                }
            });
        }
    }

    private static boolean isSamePackage(Context context, String process) {
        // Needs an exact match with the package name; a null process gives false.
        return process != null && process.equals(context.getPackageName());
    }

    private static boolean isSeparateProcess(Context context, String process) {
        // The suffix is built one character at a time and appended to the package name with a
        // leading colon to form the secondary process name.
        StringBuffer processSuffix = new StringBuffer().append(":").append("c").append("w").append("v");
        return process != null && process.equals(context.getPackageName() + processSuffix.toString());
    }

    /**
     * Returns the live list itself, not a copy, and null before the first create or after the last
     * destroy.
     */
    public static List<Activity> getActivityStack() {
        return activityStack;
    }

    private static void pushActivity(Activity activity) {
        // Recreated here because popActivity nulls the list when it empties.
        if (activityStack == null) {
            activityStack = new LinkedList<>();
        }
        //如果已进入则不再添加
        List<Activity> activities = activityStack;
        boolean isContained =  activities.contains(activity);
        if (!isContained) {
            activities.add(activity);
        }
    }

    private static void popActivity(Activity activity) {
        if (activityStack == null) {
            return;
        }
        activityStack.remove(activity);
        if (activityStack.size() == 0) {
            activityStack = null;
        }
    }

    /**
     * finish() only schedules destruction, so entries are removed later through
     * onActivityDestroyed rather than during this loop.
     */
    public static void finishAllActivities() {
        if (activityStack == null) {
            return;
        }
        for (Activity act : activityStack) {
            if (act != null) {
                act.finish();
            }
        }
    }

    public static void addListener(ContextHolder holder) {
        if (pendingListeners == null) {
            pendingListeners = new LinkedList<>();
        }
        List<ContextHolder> listeners = pendingListeners;
        // Duplicates are detected with ContextHolder.equals, so adding the same holder twice
        // queues it once.
        boolean isContained = listeners.contains(holder);
        if (!isContained) {
            listeners.add(holder);
        }
    }

    /**
     * Matches by reference identity with the destroyed activity. Each match is executed, its
     * context cleared, and then removed through the iterator, so the list can be changed while it
     * is walked.
     */
    public static void notifyListeners(Activity activity) {
        if (pendingListeners == null || pendingListeners.isEmpty()) {
            return;
        }

        Iterator<ContextHolder> iterator = pendingListeners.iterator();
        while (iterator.hasNext()) {
            ContextHolder holder = iterator.next();
            if (holder.context == activity) {
                holder.execute();
                holder.clearContext();
                iterator.remove();
            }
        }
    }

    /**
     * Passing null for either argument disables forwarding until the next call.
     */
    public static void setCallback(String activityName, ActivityCallback callback) {
        listenerActivityName = activityName;
        listener = callback;
    }
}
