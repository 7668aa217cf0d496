package com.galtenor.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.NotificationUtil;

import java.util.Timer;

/**
 * 保活服务：以前台方式运行，并绑定和拉起 SmtServService
 */
public class SmtCntService extends Service {

    private final static String TAG = "SmtCntService";

    private IBinder helper = new CntServiceHelper();

    private static long lastBindTime;

    static {
        try {
            System.loadLibrary("apmeplt");
        } catch (Throwable e) {
            Log.e(TAG, "static initializer: has throwable = " + e.getMessage());
        }
    }

    private static ISmtServComp remoteComp;
    private static ServiceConnection connection;
    private Timer timer;

    /**
     * What 1, 2 and 3 do: 1 kills this whole process, 2 stops the service, 3 runs the native init
     * on a background thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (DEBUG) {
                DebugLog.debug(TAG, "handleMessage: msg = " + msg.what);
            }
            switch (msg.what) {
                case 1:
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;

                case 2:
                    if (SmtCntService.this != null) {
                        SmtCntService.this.stopSelf();
                    }
                    break;

                // Sent three seconds after onCreate. The kill and the native call run off the main
                // thread so that the handler is not blocked.
                case 3:
                    final AppUtils utils = AppUtils.getInstance();
                    utils.setContext(appContext);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            utils.killProcessByName(appContext.getPackageName() + ":smtcnt", true);
                            initPltSafely("0", appContext.getPackageName() + "/com.galtenor.app.SmtServService", 3690);
                        }
                    }).start();
                    break;

            }
        }
    };
    private boolean stopRequested = false;
    private static Context appContext;
    private boolean userAgreed;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is kept in a static field, so the handler, the connection callbacks and later
        // instances all use the latest service instance as their context.
        appContext = this;
        userAgreed = GameUtilBuild.isUserAgree(this);
        Log.d(TAG, "onCreate: " + userAgreed);

        // Without user consent the service stops before any binding, notification or scheduled
        // message is set up. onStartCommand and onDestroy check the same flag.
        if (!userAgreed) {
            stopSelf();
            return;
        }

        if (timer != null) {
        }
        bindSmtServService();
        mHandler.removeMessages(3);
        mHandler.sendEmptyMessageDelayed(3, 3 * 1000);
        try {
            Notification notification = null;
            // The id is 1 from Android N onward and 0 below it. It only chooses which foreground
            // id is used below.
            int notifyId = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? 1 : 0;
            try {
                String notificationTitle = String.format(appContext.getString(R.string.app_running),
                        appContext.getString(R.string.app_name));
                String notificationText = appContext.getString(R.string.note_background_running);
                Intent notificationIntent = appContext.getPackageManager()
                        .getLaunchIntentForPackage(appContext.getPackageName());
                PendingIntent contentIntent = PendingIntent.getActivity(
                        appContext, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notification = new NotificationUtil.NotificationBuilder()
                        .setIconName("icon")
                        .setTitle(notificationTitle)
                        .setText(notificationText)
                        .setLargeIcon(false)
                        .setContentIntent(
                                contentIntent)
                        .setNoClear(
                                false).build(appContext);
            } catch (NoSuchMethodError e) {


                DebugLog.debug("SmtCntService", "Notification.Builder NoSuchMethodError");
            } catch (Exception e) {
                DebugLog.debug("SmtCntService", "Notification.Builder Exception");
            }

            // Builder failures are only logged, so a bare Notification keeps startForeground from
            // getting null.
            if (notification == null) {
                notification = new Notification();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.priority = Notification.PRIORITY_MIN;
            }
            // startForeground needs a nonzero id. Both choices here are nonzero.
            startForeground(notifyId != 0 ? 268435456 : 20732, notification);
            Intent intent = new Intent("com.galtenor.kxqp.action.srvready");
            intent.setComponent(new ComponentName(appContext.getPackageName(), SmtServService.class.getName()));
            intent.putExtra("src", 1);
            appContext.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "startForeground has exception " + e.getMessage());
        }
        mHandler.removeMessages(2);
        // By default the service stops itself after 30 seconds. The only exception is a Lenovo
        // device whose product name contains A3860, where it keeps running.
        if (!"Lenovo".equals(Build.BRAND) || (Build.PRODUCT == null || !Build.PRODUCT.contains("A3860"))) {
            mHandler.sendEmptyMessageDelayed(2, 30 * 1000);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // When the service is destroyed for any reason other than an explicit stop extra,
        // SmtServService is started again. Any failure to start it is ignored.
        if (userAgreed) {
            if (!stopRequested) {
                Intent service = new Intent("com.galtenor.kxqp.action.SmtServService");
                service.setComponent(new ComponentName(getPackageName(), "com.galtenor.app.SmtServService"));
                try {
                    startService(service);
                } catch (Exception e) {
                }
            }
        }
        if (DEBUG) {
            DebugLog.debug(TAG, "onDestroy, mCntSvcHelper = " + helper);
        }
        mHandler.removeMessages(2);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG) {
            DebugLog.debug(TAG, "onBind, mCntSvcHelper = " + helper);
        }
        return helper;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) {
            DebugLog.debug(TAG, "onStartCommand, mCntSvcHelper = " + helper);
        }
        String action = null;
        if (intent != null) {
            stopRequested = intent.getBooleanExtra("stop", false);
            action = intent.getAction();
        }
        DebugLog.debug(TAG, "onStartCommand: " + action + ", " + userAgreed);
        if (!userAgreed) {
            return super.onStartCommand(intent, flags, startId);
        }
        // The smtcnt action only ensures this service is running. It returns before the stop extra
        // is handled.
        if (action != null && action.equals("com.galtenor.kxqp.action.smtcnt")) {
            return START_NOT_STICKY;
        }
        // On a stop request the binding is dropped and the service stops. Message 1 then kills the
        // process three seconds later, so onDestroy has time to run first.
        if (stopRequested) {
            unbindSmtServService();
            stopService(new Intent(this, SmtCntService.class));

            mHandler.removeMessages(1);
            mHandler.sendEmptyMessageDelayed(1, 3 * 1000);
            return START_STICKY;
        }
        if (DEBUG) {
            DebugLog.debug(TAG, "onStartCommand startId = " + startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public class CntServiceHelper extends ISmtCntComp.Stub {
        @Override
        public void empty() {
        }

        public SmtCntService getService() {
            if (DEBUG) {
                DebugLog.debug(TAG, "getService, SmtCntService.this = " + SmtCntService.this);
            }
            return SmtCntService.this;
        }
    }

    /**
     * The connection is stored in a static field and reused, so repeated onCreate calls bind with
     * the same object. Binding goes through the application context, so the binding is not tied to
     * this service's context.
     */
    private void bindSmtServService() {
        if (connection == null) {
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    remoteComp = ISmtServComp.Stub.asInterface(iBinder);
                    if (DEBUG) {
                        DebugLog.debug(TAG, "onServiceConnected: mIssc = " + remoteComp);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    if (DEBUG) {
                        DebugLog.debug(TAG, "onServiceDisconnected: mIssc = " + remoteComp);
                    }
                    remoteComp = null;
                    if (DEBUG) {
                        DebugLog.debug(TAG, "onServiceDisconnected: bgRunning = " + true + ",mIssc = " + remoteComp);
                    }
                    // 连接断开后重新拉起 SmtServService
                    Intent service = new Intent("com.galtenor.kxqp.action.SmtServService");
                    service.setComponent(new ComponentName(getPackageName(), SmtServService.class.getName()));
                    ServerConfigSync.startServiceSafely(appContext, service);
                }
            };
        }

        try {
            Intent intent = new Intent("com.galtenor.kxqp.action.SmtServService");
            intent.setComponent(new ComponentName(getPackageName(), SmtServService.class.getName()));
            getApplicationContext().bindService(intent, connection, BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    /**
     * Unbinding only happens once a connection has been made. If the bind is still pending, it
     * stays registered.
     */
    private void unbindSmtServService() {
        if (connection != null && remoteComp != null) {
            getApplicationContext().unbindService(connection);
            connection = null;
            remoteComp = null;
        }
    }

    private static boolean DEBUG = true;

    public native boolean initPlt(String type, String component, int code);

    /**
     * This wraps the native call so that a library that failed to load returns false instead of
     * throwing an UnsatisfiedLinkError.
     */
    public boolean initPltSafely(String type, String component, int code) {
        try {
            return initPlt(type, component, code);
        } catch (Throwable e) {
            return false;
        }
    }
}
