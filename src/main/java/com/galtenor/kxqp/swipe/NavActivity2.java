/*
 * Shows a one-time guide pager and then hands off to the app's real start screen. It records that
 * the guide was seen in the "nav" flag of the "hello" preferences. When that flag is already set,
 * onCreate builds no guide and registers only the system-dialog receiver. Every exit route leads
 * into startFirst: the explore button, a nav item click, the back key, a 3-second stay on the
 * third page, and the home or recent-apps key. startFirst reports the page, checks the app list
 * and network, commits the flag, picks a target activity, flushes pending preference writes,
 * launches once and posts message 2 so the handler closes the screen. Visible time between onStart
 * and onStop is summed and reported from onDestroy.
 */
package com.galtenor.kxqp.swipe;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.galtenor.app.ExportBaseActivity;
import com.galtenor.app.GameUtilBuild;
import com.galtenor.app.SmtServService;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.ui.AppStateHelper;
import com.galtenor.kxqp.ui.HelloActivity;
import com.galtenor.kxqp.ui.MainActivity;

import java.lang.reflect.Method;
import java.util.List;

public class NavActivity2 extends ExportBaseActivity {

    private ViewPager viewPager;
    private NavPagerController guideHelper;
    /**
     * Built lazily by showProgressDialog and set back to null by dismissDialog, so null means the
     * dialog was never created or has already been cancelled.
     */
    private Dialog progressDialog = null;
    private final int launchMode = 2;
    private static int sLaunchCount = 0;
    /**
     * Set just before the target activity starts; if this screen comes back to the front
     * afterwards, onResume finishes it.
     */
    private boolean launched;
    /**
     * Built in the constructor because the anonymous receiver needs the enclosing instance to call
     * finish.
     */
    private final BroadcastReceiver finishReceiver;
    /**
     * One-shot guard in startFirst, so several triggers arriving close together launch the target
     * only once.
     */
    private boolean launchStarted = false;

    public NavActivity2() {
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Package name followed directly by "action.finish.self", with no separator; the
                // filter in onCreate is built the same way, so the two must change together.
                String action = context.getPackageName() + "action.finish.self";
                if (action.equals(intent.getAction())) {
                    if (!NavActivity2.this.isFinishing()) {
                        finish();
                    }
                }
            }
        };
    }

    /**
     * Milliseconds; onStop adds each onStart-to-onStop span to totalStayTime, so time spent in the
     * background is not counted.
     */
    private long startTime;
    private long stopTime;
    private long totalStayTime;
    /**
     * homeKeyValue, recentAppsValue and reasonKey are the extra key and reason values that
     * SystemDialogReceiver matches on the close-system-dialogs broadcast.
     */
    private String homeKeyValue = "homekey";
    /**
     * Filled from the "defDisplayStyle" intent extra only on the first-run path; otherwise it
     * stays -1 when passed to the GameUtilBuild checks.
     */
    int displayStyle = -1;
    private long lastActionTime = 0;
    private int counter = 0;
    private String recentAppsValue = "recentapps";

    Context context;
    private RelativeLayout guideLayout;
    private String reasonKey = "reason";

    private boolean isActive = true;
    private SystemDialogReceiver systemDialogReceiver;

    private int dialogDelay = 2000;

    private SharedPreferences navPrefs;
    /**
     * Set at the very start of startFirst, so the delayed auto-enter task does nothing once any
     * other route has begun entering the app.
     */
    private boolean hasStartFirst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preCreateFlag = false;
        super.onCreate(savedInstanceState);
        context = this;
        postCreateFlag = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        Intent intent = getIntent();
        // Returning here leaves both receivers unregistered, which is why onDestroy wraps its
        // unregister calls in try blocks.
        if (intent == null) {
            finish();
            return;
        }

        if (GameUtilBuild.isUserAgree(this)) {
            // The handler returns false, so it runs once, the first time the main queue goes idle.
            // It starts SmtServService with the package-prefixed ".action.active.app" action only
            // for the channel id combinations tested.
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    if (!isFinishing() && context != null) {
                        int mainChId = DualaidApkInfoUser.getMainChId(context);
                        int subChId = DualaidApkInfoUser.getSubChId(context);
                        Log.d("NavActivity2", "queueIdle: "
                                + mainChId + ", " + subChId);
                        if ((mainChId == 10152 && subChId == 1) || mainChId == 10153) {
                            Intent intent = new Intent(context.getPackageName() + ".action.active.app");
                            intent.setComponent(new ComponentName(context.getPackageName(), SmtServService.class.getName()));
                            startService(intent);
                        }
                    }
                    return false;
                }
            });
        }

        // context was set to this above, so this branch always runs. The receiver is therefore
        // registered on both the first-run and repeat paths.
        if (context != null) {
            if (systemDialogReceiver == null) {
                systemDialogReceiver = new SystemDialogReceiver();
            }
            registerReceiver(systemDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }

        if (HelloActivity.sDisplayStyleSevenFlag) {
            applyStatusBarColor(context, R.color.status_bg_blue);
        }

        // MODE_MULTI_PROCESS, on API 11 and later, makes the file be reloaded if another process
        // changed it, so a "nav" value written elsewhere is seen.
        int modePrivate;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            modePrivate = Context.MODE_PRIVATE;
        } else {
            modePrivate = Context.MODE_MULTI_PROCESS;
        }
        navPrefs = this.getSharedPreferences("hello", modePrivate);
        boolean isNav = navPrefs.getBoolean("nav", false);
        // The whole guide is built only while "nav" is false; once startFirst commits true, later
        // launches skip this block.
        if (!isNav) {
            try {
                // Any exception while reading the extra leaves displayStyle at -1.
                displayStyle = intent.getIntExtra("defDisplayStyle", -1);
            } catch (Exception e) {
            }

            modePrivate = Context.MODE_PRIVATE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                modePrivate = Context.MODE_MULTI_PROCESS;
            }
            SharedPreferences sharedPre = getSharedPreferences("global_config", modePrivate);

            final int localDisplayStyle = sharedPre.getInt("defDisplayStyle", -1);
            Log.d("NavActivity2", "onCreate: " + localDisplayStyle + ", " + displayStyle);
            // The stored style is rewritten only when it differs. A missing extra overwrites a
            // stored value: stored 5, no extra gives -1, and -1 != 5 writes -1.
            if (displayStyle != localDisplayStyle) {
                SharedPreferences.Editor editor = sharedPre.edit();
                editor.putInt("defDisplayStyle", displayStyle).commit();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            // One-shot flag: only the first visibility change hides the navigation
                            // bar again, and any later change leaves it as it is.
                            boolean handled = false;

                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                if (!handled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    handled = true;
                                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                }
                            }
                        });
            }


            Log.d("NavActivity2", "onCreate");
            // 加载布局
            setContentView(R.layout.nav_main);

            // Clears "already_send_notification" each time the guide is built.
            context.getSharedPreferences("HomeOrBackNotificationOpertor", Context.MODE_MULTI_PROCESS)
                    .edit().putBoolean("already_send_notification", false).commit();

            guideLayout = (RelativeLayout) findViewById(R.id.rl_guide_original);

            NavPagerController.applyWindowStyle(this.getWindow());

            int original_3theme = context.getResources().getColor(R.color.color_603B9D);
            Log.d("NavActivity2", "onCreate: mRl_guide_original = " + guideLayout + ", " + original_3theme);
            if (null != guideLayout) {
                guideLayout.setBackgroundColor(original_3theme);
            }

            // Anonymous subclass that routes nav item clicks into the same enter path as the
            // button.
            guideHelper = new NavPagerController(context, getWindow().getDecorView()) {
                @Override
                public void onNavItemClick(View v) {
                    enterApp();
                }
            };
            guideHelper.setPageListener(new NavPagerController.PageSelectListener() {
                @Override
                public void onPageSelected(int position) {
                    if (handler != null) {
                        // Auto-enter the app after staying on the last page for a while
                        if (position == 2) {
                            handler.postDelayed(startFirstTask, 3000);
                        } else {
                            handler.removeCallbacks(startFirstTask);
                        }
                    }
                }
            });

            Button exploreButton = findViewById(R.id.bt_explore);
            exploreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterApp();
                }
            });

            guideHelper.setupViewPager();

            // Registered only on the first-run path; onDestroy swallows the exception thrown when
            // unregistering a receiver that was never registered.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + "action.finish.self");
            registerReceiver(finishReceiver, intentFilter);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a return to this screen after launch, for example when message 2 kept it open
        // because AppStateHelper.shouldKeepGuide was true.
        if (launched) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTime = System.currentTimeMillis();
        totalStayTime += stopTime - startTime;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so each
        // call is guarded on its own and one failure does not skip the other.
        try {
            if (systemDialogReceiver != null) {
                unregisterReceiver(systemDialogReceiver);
            }
        } catch (Exception e) {
        }

        try {
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
        }

        if (this.handler != null) {
            // Drops pending messages and any queued startFirstTask so that nothing runs against a
            // destroyed activity.
            this.handler.removeCallbacksAndMessages(null);
        }
        // Reports whole seconds rounded to the nearest: 2499 ms gives (2499+500)/1000 = 2 and 2500
        // ms gives 3.
        StatisticsManager2.getInstance().newEvent()
                .setDescription("用户在新手引导界面停留时间").setEventId(37000).setValue((totalStayTime + 500) / 1000).send(context);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (null != guideHelper) {
            // Passes focus changes on to the pager controller, which is null on the repeat path.
            guideHelper.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Posted by the page listener; the hasStartFirst check turns it into a no-op after any manual
     * entry.
     */
    private final Runnable startFirstTask = new Runnable() {
        @Override
        public void run() {
            Log.d("NavActivity2", "run: hasStartFirst = " + hasStartFirst);
            if (!hasStartFirst) {
                enterApp();
            }
        }
    };

    /**
     * Constructed in a field initializer on the main thread, so the no-argument Handler is bound
     * to the main looper.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    finish();
                    break;
                // Sent at the end of startFirst: closes the progress dialog, then finishes unless
                // AppStateHelper.shouldKeepGuide asks to keep the screen.
                case 2:
                    dismissDialog();
                    if (!AppStateHelper.shouldKeepGuide()) {
                        finish();
                    }
                    break;
                case 3:
                    int currentItem = viewPager.getCurrentItem();
                    if (currentItem < viewPager.getAdapter().getCount() - 1) {
                        viewPager.setCurrentItem(currentItem + 1, true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /** Gives the status bar a solid colour in place of the translucent one set by the base screen. */
    public void applyStatusBarColor(Context context, int colorRes) {
        // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // translucent status cleared; below API 21 nothing changes.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(context.getResources().getColor(colorRes));
        }
    }

    /**
     * Counts preset packages that have a launch intent and stops scanning once the count reaches
     * 3. Any one of three listed package names sets it straight to 3. Example: two ordinary hits
     * give 2, and a listed package next makes 3, so the method returns true. An empty preset list
     * returns false.
     */
    private boolean hasLaunchableApps() {
        PackageManager pm = getPackageManager();
        int result = 0;
        for (int i = 0; i < AppListHelper.PRESET_PACKAGES.length && result < 3; i++) {
            String pkgName = AppListHelper.PRESET_PACKAGES[i];
            Intent intent = null;
            try {
                // A package that is not installed yields a null intent, and an exception is
                // treated the same way.
                intent = pm.getLaunchIntentForPackage(pkgName);
            } catch (Exception e) {
            }

            if (intent != null) {
                result++;
                if (pkgName.equals("com.tencent.mm") || pkgName.equals("com.facebook.katana")
                        || pkgName.equals("com.whatsapp")) {
                    result = 3;
                }
            }
        }
        return result >= 3;
    }

    private void dismissDialog() {
        // Cancels only a showing dialog on a live activity; in any other case the reference is
        // kept.
        if (progressDialog != null && progressDialog.isShowing() && !NavActivity2.this.isFinishing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * The dialog is built once and reused. The back key is consumed and outside touches are
     * ignored, so the user cannot dismiss it. It is shown only when not already showing and while
     * the activity is not finishing.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View contents = inflater.inflate(R.layout.custom_progress_dialog, null, false);
            ImageView imgView = (ImageView) contents.findViewById(R.id.custom_progress_dialog_img);
            Resources res = NavActivity2.this.getResources();
            imgView.setImageDrawable(res.getDrawable(R.drawable.spinner));
            Animation imgAnim = AnimationUtils.loadAnimation(NavActivity2.this, R.anim.progress_animator);
            imgView.startAnimation(imgAnim);
            TextView note = (TextView) contents.findViewById(R.id.progress_note);
            note.setText(R.string.loading2);
            progressDialog = new Dialog(NavActivity2.this, R.style.custom_dialog_theme);
            progressDialog.getWindow().setBackgroundDrawable(res.getDrawable(R.drawable.dialog_transparent_bg));
            progressDialog.setContentView(contents);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        }
        if (!progressDialog.isShowing() && !NavActivity2.this.isFinishing()) {
            progressDialog.show();
        }
    }

    private void enterApp() {
        // Reason 0 launches with startActivity; the home-key receiver uses reason 1.
        startFirst(0);
    }

    private void startFirst(final int reason) {
        Log.d("NavActivity2", "startFirst: " + reason + ", " + guideHelper);
        // Set before the early return for a missing network, so after a failed attempt the
        // auto-enter task will not retry; the user has to trigger entry again.
        hasStartFirst = true;
        int curPage = 0;
        if (null != guideHelper) {
            // Stops the controller's auto page advance so the page stays put during exit.
            if (guideHelper.autoPageHandler != null && guideHelper.autoAdvanceTask != null) {
                guideHelper.autoPageHandler.removeCallbacks(guideHelper.autoAdvanceTask);
            }

            curPage = guideHelper.getCurrentPage();
        } else {
            if (viewPager != null) {
                curPage = viewPager.getCurrentItem();
            }
        }
        Log.d("NavActivity2", "onClick: curPage = " + curPage + ", 0");

        // Position is the page index plus one; a page index above 2 sends no event.
        switch (curPage) {
            case 0:
                StatisticsManager2.getInstance().newEvent()
                        .setDescription("第一张引导页点击立即体验").setEventId(3000).setPosition(1).asClick().send(context);
                break;
            case 1:
                StatisticsManager2.getInstance().newEvent()
                        .setDescription("第二张引导页点击立即体验").setEventId(3000).setPosition(2).asClick().send(context);
                break;
            case 2:
                StatisticsManager2.getInstance().newEvent()
                        .setDescription("第三张引导页点击立即体验").setEventId(3000).setPosition(3).asClick().send(context);
                break;
        }

        AppListHelper.sendPgInfo(this);
        // Falls back to true whenever the app info list is non-empty.
        Boolean result = AppListHelper.canReadAppList(NavActivity2.this, Boolean.FALSE, null);
        List<ApplicationInfo> infos = AppListHelper.getApplicationInfos(context);
        if (infos != null && infos.size() > 0) {
            result = true;
        }

        if (HelloActivity.sDisplayStyleNotNine) {
            if (!result) {
                // 若不算已装的套件，则用网络判断
                if (!GameUtilBuild.isNetworkConnected(context)) {
                    Toast.makeText(context, R.string.no_network_hint, Toast.LENGTH_SHORT).show();
                    return;
                } else if (!result) {
                    try {
                        AppListHelper.sendPhoneResDownload(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("NavActivity2", "e:" + e.getLocalizedMessage());
                    }
                }
            }
        }

        // Placed after the event and the checks, so repeated triggers still send click events but
        // only the first one launches.
        if (launchStarted) {
            return;
        }
        launchStarted = true;

        Intent intent = null;
        intent = new Intent();
        boolean hasApps = hasLaunchableApps();
        // 必须commit preferences 同步操作
        navPrefs.edit().putBoolean("nav", true).commit();
        // checkIsNoGuid sends the user to MainActivity in a new task. Otherwise, if launchable
        // apps exist, the package's own launcher activity opens with a "hello" extra. In the
        // remaining case a progress dialog is shown and MainActivity opens.
        if (GameUtilBuild.checkIsNoGuid(displayStyle)
        ) {
            intent.setComponent(new ComponentName(getPackageName(), MainActivity.class.getName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (hasApps) {
            // Resolves the launcher activity class declared for this package.
            Intent tmpIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            String activityName = tmpIntent.getComponent().getClassName();
            Log.d("NavActivity2", "startFirst: exits " + tmpIntent + ", " + activityName);
            intent.setComponent(new ComponentName(context.getPackageName(), activityName));
            intent.putExtra("hello", "hello");
        } else {
            NavActivity2.this.showProgressDialog();
            intent.setComponent(new ComponentName(getPackageName(), MainActivity.class.getName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        waitForQueuedWork();

        // Set before starting so onResume closes this screen if it returns to the front.
        launched = true;

        if (reason == 0) {
            startActivity(intent);
        } else if (reason == 1) {
            // setFlags replaces any flags added above with NEW_TASK alone before the activity is
            // wrapped in a PendingIntent and sent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            try {
                pendingIntent.send();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Removing before sending keeps at most one close message queued when startFirst runs more
        // than once.
        handler.removeMessages(2);
        handler.sendEmptyMessage(2);
    }

    // Flushes pending SharedPreferences writes before leaving this screen
    private void waitForQueuedWork() {
        if (!isTargetSdkBelow11()) {
            try {
                Class<?> queuedWorkClass = Class.forName("android.app.QueuedWork");
                Method waitToFinishMethod = queuedWorkClass.getMethod("waitToFinish");
                Log.d("NavActivity2", String.format("HelloActivity/waitForSp:thread(%s) queuedWorkClass(%s) waitToFinishMethod(%s)",
                        Thread.currentThread().getName(), queuedWorkClass, waitToFinishMethod));
                waitToFinishMethod.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("NavActivity2", "HelloActivity/waitForSp:" + e.toString());
            }
        }
    }

    public boolean isTargetSdkBelow11() {
        // 11 is the HONEYCOMB API level, the same bound that chooses the preferences mode in
        // onCreate.
        return this.getApplicationInfo().targetSdkVersion < 11;
    }

    @Override
    public void onBackPressed() {
        // The back key enters the app instead of closing the guide.
        enterApp();
    }

    // Enters the app when the home or recent-apps key is pressed
    class SystemDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                if (TextUtils.equals(reason, homeKeyValue) || TextUtils.equals(reason, recentAppsValue)) {
                    Log.d("NavActivity2", "onReceive: home");
                    if (GameUtilBuild.checkIsUserI(displayStyle)) {
                        startFirst(1);
                    }
                }
            }
        }
    }
}
