package com.galtenor.kxqp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The connection to the 64-bit engine plug-in (this app's package name plus ".b64"), which runs
 * the 64-bit copies of apps in its own process. It binds to the plug-in's platform service and
 * merges the plug-in's running apps and memory use into the task manager's lists.
 */
public class Connect64Helper {

    private static final String TAG = "Connect64Helper";

    /** What the plug-in's platform service answers, across processes. */
    public interface PlatformService {
        void stopApp(String pkg, int uid) throws RemoteException;

        void saveMemoryWhite(String whiteList) throws RemoteException;

        /** Memory in KB of each running app, keyed as the engine keys its own memory map. */
        Map<String, Long> getMemoryMap() throws RemoteException;

        /** The running apps of the space uid, each as the engine describes a running app. */
        List<HashMap<String, Object>> getRunningAppMemoryInfos(int uid) throws RemoteException;

        boolean isAppRunning(String pkg, int uid) throws RemoteException;
    }

    /** The binder protocol of the plug-in's platform service. */
    static final String DESCRIPTOR = "com.galtenor.kxqp.util.Connect64Helper.PlatformService";
    static final int TRANSACTION_STOP_APP = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_SAVE_MEMORY_WHITE = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_GET_MEMORY_MAP = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_GET_RUNNING_INFOS = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_IS_APP_RUNNING = IBinder.FIRST_CALL_TRANSACTION + 4;

    /** Calls the plug-in's service through its binder. */
    static class Proxy implements PlatformService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        private Parcel call(int code, Parcel data) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                remote.transact(code, data, reply, 0);
                reply.readException();
                return reply;
            } catch (RemoteException | RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        }

        private Parcel request() {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            return data;
        }

        @Override
        public void stopApp(String pkg, int uid) throws RemoteException {
            Parcel data = request();
            data.writeString(pkg);
            data.writeInt(uid);
            call(TRANSACTION_STOP_APP, data).recycle();
        }

        @Override
        public void saveMemoryWhite(String whiteList) throws RemoteException {
            Parcel data = request();
            data.writeString(whiteList);
            call(TRANSACTION_SAVE_MEMORY_WHITE, data).recycle();
        }

        @Override
        @SuppressWarnings("unchecked")
        public Map<String, Long> getMemoryMap() throws RemoteException {
            Parcel reply = call(TRANSACTION_GET_MEMORY_MAP, request());
            try {
                HashMap<String, Long> map = reply.readHashMap(getClass().getClassLoader());
                return map != null ? map : new HashMap<String, Long>();
            } finally {
                reply.recycle();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<HashMap<String, Object>> getRunningAppMemoryInfos(int uid) throws RemoteException {
            Parcel data = request();
            data.writeInt(uid);
            Parcel reply = call(TRANSACTION_GET_RUNNING_INFOS, data);
            try {
                List<HashMap<String, Object>> list = new ArrayList<>();
                reply.readList(list, getClass().getClassLoader());
                return list;
            } finally {
                reply.recycle();
            }
        }

        @Override
        public boolean isAppRunning(String pkg, int uid) throws RemoteException {
            Parcel data = request();
            data.writeString(pkg);
            data.writeInt(uid);
            Parcel reply = call(TRANSACTION_IS_APP_RUNNING, data);
            try {
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
            }
        }
    }

    private static Connect64Helper instance;

    private final Context context;
    private PlatformService service;
    private boolean bound;
    private boolean bindPending;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (Connect64Helper.this) {
                service = new Proxy(binder);
                bindPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (Connect64Helper.this) {
                service = null;
            }
        }
    };

    private Connect64Helper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Connect64Helper getInstance(Context context) {
        if (instance == null) {
            instance = new Connect64Helper(context);
        }
        return instance;
    }

    /** The action the plug-in's platform service answers to. */
    static String serviceAction(Context context) {
        return context.getPackageName() + ".b64.action.PLATFORM_SERVICE";
    }

    /** Binds to the plug-in's service when the plug-in is installed; does nothing while bound. */
    public synchronized void bindService() {
        if (bound || !Arm64Utils.isArm64PluginInstalled(context)) {
            return;
        }
        Intent intent = new Intent(serviceAction(context));
        intent.setPackage(context.getPackageName() + ".b64");
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            bindPending = bound;
        } catch (Exception e) {
            Log.e(TAG, "bindService: " + e);
            bound = false;
            bindPending = false;
        }
    }

    public synchronized void unbind() {
        if (bound) {
            try {
                context.unbindService(connection);
            } catch (Exception e) {
                Log.e(TAG, "unbind: " + e);
            }
        }
        bound = false;
        bindPending = false;
        service = null;
    }

    public synchronized boolean hasService() {
        return service != null;
    }

    /** True after bindService until the service connects or the binding ends. */
    public synchronized boolean isBindPending() {
        return bindPending;
    }

    public synchronized PlatformService getService() {
        return service;
    }

    /** Whether the plug-in runs the app; false when the plug-in is not connected. */
    public boolean isRunning64(String pkg, int uid) {
        PlatformService s = getService();
        if (s == null) {
            return false;
        }
        try {
            return s.isAppRunning(pkg, uid);
        } catch (Exception e) {
            Log.e(TAG, "isRunning64: " + e);
            return false;
        }
    }

    /** Adds the plug-in's apps to the memory map; entries already in it are kept. */
    public void appendMemoryList(Map<String, Long> memoryMap) {
        PlatformService s = getService();
        if (s == null || memoryMap == null) {
            return;
        }
        try {
            for (Map.Entry<String, Long> entry : s.getMemoryMap().entrySet()) {
                if (!memoryMap.containsKey(entry.getKey())) {
                    memoryMap.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "appendMemoryList: " + e);
        }
    }

    /** Adds the plug-in's running apps of the space uid after the entries already in infos. */
    public void appendRunningAppMemoryInfos(SparseArray<HashMap<String, Object>> infos, int uid) {
        PlatformService s = getService();
        if (s == null || infos == null) {
            return;
        }
        try {
            int next = infos.size() == 0 ? 0 : infos.keyAt(infos.size() - 1) + 1;
            for (HashMap<String, Object> info : s.getRunningAppMemoryInfos(uid)) {
                infos.put(next++, info);
            }
        } catch (Exception e) {
            Log.e(TAG, "appendRunningAppMemoryInfos: " + e);
        }
    }
}
