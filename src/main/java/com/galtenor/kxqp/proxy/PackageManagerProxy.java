package com.galtenor.kxqp.proxy;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.PlatSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's view of the packages inside its virtual space, one space per uid. Lookups go to the
 * phone's package manager (a clone runs the installed app), with the names the user gave an app in
 * a space, the removed spaces and the GMS state kept in the "pm_proxy" preferences.
 */
public class PackageManagerProxy {
    private static final String TAG = "PackageManagerProxy";
    private static final String PREFS = "pm_proxy";
    private static PackageManagerProxy instance;

    private Context context;
    private int mode = 1;

    public static synchronized PackageManagerProxy getInstance() {
        if (instance == null) {
            instance = new PackageManagerProxy();
        }
        return instance;
    }

    private void bind(Context c) {
        if (c != null) {
            context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
    }

    private PackageManager pm() {
        return context == null ? null : context.getPackageManager();
    }

    // ---- set-up, called from each process

    public void onAttachBaseContext(Application app, Context base) {
        bind(app);
    }

    public void onApplicationCreate(Application app) {
        bind(app);
    }

    public void attach(Application app) {
        bind(app);
    }

    public void attach(Application app, Application host) {
        bind(app);
    }

    public void init(Application app) {
        bind(app);
    }

    public void init(Application app, Application host) {
        bind(app);
    }

    public void initialize(Application app, Application host) {
        bind(app);
    }

    public void install(Application app) {
        bind(app);
    }

    public void create(Application app) {
        bind(app);
    }

    /** Sets the mode and the GMS state together: init(mode, gmsState); 0 done, -1 before set-up. */
    public int init(int mode, int gmsState) {
        if (context == null) {
            return -1;
        }
        this.mode = mode;
        prefs().edit().putInt("gms_state", gmsState).apply();
        return 0;
    }

    public void prepare() {
        if (context == null) {
            throw new IllegalStateException("PackageManagerProxy used before init");
        }
    }

    /** 0 turns speed mode on (GMS off), 1 turns it off (GMS on). */
    public boolean switchMode(int type) {
        if (context == null || (type != 0 && type != 1)) {
            return false;
        }
        mode = type;
        return setGmsState(type);
    }

    public Integer getGmsState() {
        if (context == null) {
            return null;
        }
        return prefs().getInt("gms_state", 1);
    }

    public boolean setGmsState(int state) {
        if (context == null) {
            return false;
        }
        return prefs().edit().putInt("gms_state", state).commit();
    }

    // ---- spaces

    /** The uids of the spaces: 0 and each one up to the highest, less the removed ones. */
    public List<Integer> getUserIds() {
        List<Integer> ids = new ArrayList<>();
        if (context == null) {
            return ids;
        }
        int max = PlatSdk.loadMaxUid(context);
        for (int uid = 0; uid <= max; uid++) {
            if (!prefs().getBoolean("removed_" + uid, false)) {
                ids.add(uid);
            }
        }
        return ids;
    }

    public List<Integer> getUidList() {
        return getUserIds();
    }

    public boolean removeUser(int uid) {
        if (context == null || uid <= 0) {
            return false;
        }
        return prefs().edit().putBoolean("removed_" + uid, true).commit();
    }

    // ---- packages

    public PackageInfo getPackageInfo(int uid, String pkg, int flags) {
        if (uid > 0 && context != null && prefs().getBoolean("removed_" + uid, false)) {
            return null;
        }
        return getPackageInfo(pkg, flags);
    }

    public PackageInfo getPackageInfo(String pkg, int flags) {
        PackageManager pm = pm();
        if (pm == null || TextUtils.isEmpty(pkg)) {
            return null;
        }
        try {
            return pm.getPackageInfo(pkg, Math.max(flags, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public ApplicationInfo getApplicationInfo(int uid, String pkg, int flags) {
        PackageInfo info = getPackageInfo(uid, pkg, flags);
        return info == null ? null : info.applicationInfo;
    }

    public List<ResolveInfo> queryIntentActivities(Context context, int uid, Intent intent) {
        bind(context);
        PackageManager pm = pm();
        if (pm == null) {
            return Collections.emptyList();
        }
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        return list == null ? new ArrayList<ResolveInfo>() : list;
    }

    public List<ResolveInfo> queryActivities(Context context, int uid, Intent intent) {
        return queryIntentActivities(context, uid, intent);
    }

    public void setAppName(int uid, String pkg, String name) {
        if (context == null) {
            return;
        }
        prefs().edit().putString("name_" + uid + "_" + pkg, name).apply();
        notifyAppChanged(uid, pkg);
    }

    public String getAppName(int uid, String pkg) {
        return context == null ? null : prefs().getString("name_" + uid + "_" + pkg, null);
    }

    /** Tells the app's screens that an app of a space changed. */
    public void notifyAppChanged(int uid, String pkg) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context.getPackageName() + ".action.app_changed");
        intent.setPackage(context.getPackageName());
        intent.putExtra("uid", uid);
        intent.putExtra("pkg", pkg);
        context.sendBroadcast(intent);
    }

    public CharSequence getLabel(int uid, ResolveInfo info) {
        if (info == null || pm() == null) {
            return null;
        }
        String pkg = info.activityInfo != null ? info.activityInfo.packageName : null;
        String name = pkg == null ? null : getAppName(uid, pkg);
        return name != null ? name : info.loadLabel(pm());
    }

    public CharSequence loadLabel(int uid, ResolveInfo info) {
        return getLabel(uid, info);
    }

    public Drawable getIcon(int uid, ResolveInfo info) {
        return info == null || pm() == null ? null : info.loadIcon(pm());
    }

    public Drawable loadIcon(int uid, ResolveInfo info) {
        return getIcon(uid, info);
    }

    /** Starts the activity the intent names for the space uid; 0 on success, -1 otherwise. */
    public int startActivity(int uid, Intent intent) {
        if (context == null) {
            return -1;
        }
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "startActivity: " + e);
            return -1;
        }
    }

    // ---- engine capability flags of an app in a space

    public long getAppFlag(int uid, String pkg) {
        return context == null ? 0 : prefs().getLong("flag_" + uid + "_" + pkg, 0);
    }

    /** Sets (or with remove clears) the flag bits of pkg in space uid; true when stored. */
    public boolean updateAppFlag(int uid, String pkg, long flag, boolean remove) {
        if (context == null || pkg == null) {
            return false;
        }
        long old = getAppFlag(uid, pkg);
        long now = remove ? old & ~flag : old | flag;
        return prefs().edit().putLong("flag_" + uid + "_" + pkg, now).commit();
    }

    /** A running clone takes new flags only on its next start: it is stopped now. */
    public void applyFlagChange(int uid, String pkg) {
        if (context != null) {
            PlatSdk.getInstance().stopApp(context, pkg, uid);
        }
    }

    /** The running clones of space uid: "pkg" and "pss" (memory in kB, as the engine reported). */
    public android.util.SparseArray<java.util.HashMap<String, Object>> getRunningAppMemoryInfos(int uid) {
        android.util.SparseArray<java.util.HashMap<String, Object>> infos = new android.util.SparseArray<>();
        java.util.Map<String, Long> memory = PlatSdk.getInstance().getMemoryMap();
        int i = 0;
        String suffix = "_" + uid;
        for (String key : PlatSdk.getInstance().getRunningMap().keySet()) {
            if (key.endsWith(suffix)) {
                java.util.HashMap<String, Object> info = new java.util.HashMap<>();
                info.put("pkg", key.substring(0, key.length() - suffix.length()));
                Long pss = memory.get(key);
                info.put("pss", pss == null ? 0L : pss);
                infos.put(i++, info);
            }
        }
        return infos;
    }
}
