package com.galtenor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.receiver.GlobalReceiverHelper;
import com.galtenor.kxqp.res.R;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The game-side name of the app's helpers: everything of AppUtils, and the screens, versions and
 * Google apps that the game screens add.
 */
public class GameUtil extends AppUtils {
    private static GameUtil gameInstance;
    private Context shortCutActivity;

    public static synchronized GameUtil getInstance() {
        if (gameInstance == null) {
            gameInstance = new GameUtil();
        }
        return gameInstance;
    }

    public void setShortCutActivity(Context context) {
        shortCutActivity = context;
    }

    public void registerExtReceiver(Context context) {
        GlobalReceiverHelper.registerReceiver(context.getApplicationContext());
    }

    public int getChannel() {
        return getMainChannelId();
    }

    public int getEnginePid() {
        return getCorePid();
    }

    public boolean hasExternalStorage(Context context) {
        return isExternalStorageEnabled(context);
    }

    public boolean isExternalReady(Context context) {
        return isExternalStorageEnabled(context) && Environment.getExternalStorageDirectory().canWrite();
    }

    public static int getOldVersion(Context context) {
        return getMainPkgOriginVersion(context);
    }

    /** The version of a plug-in (dynamic jar) as GameUtilBuild saved it, 0 when none. */
    public static int getPluginVersion(Context context, String name) {
        return PrefsHelper.getInt(context, "platform", "plugin_version_" + name, 0);
    }

    public static int getRalJarVersion(Context context, String name) {
        return getPluginVersion(context, name);
    }

    public static void saveVersionToFileByKey(Context context, String version, String key) {
        GameUtilBuild.saveVersionToFileByKey(context, version, key);
        try {
            PrefsHelper.putInt(context, "platform", "plugin_version_" + key, Integer.parseInt(version));
        } catch (NumberFormatException ignored) {
        }
    }

    public static void saveLocalAppToSP(Context context, String pkg) {
        String apps = PrefsHelper.getString(context, "user_phone_info", "local_apps", "");
        if (!("," + apps + ",").contains("," + pkg + ",")) {
            PrefsHelper.putString(context, "user_phone_info", "local_apps", TextUtils.isEmpty(apps) ? pkg : apps + "," + pkg);
        }
    }

    /** Some app of the space is a game (an app list entry of type 2). */
    public static boolean hasInstalledGame(Context context) {
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(context);
        for (AppItem item : vm.getAppList(true)) {
            if (item.type == 2) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInstallGame(Context context) {
        return PrefsHelper.getBoolean(context, "user_phone_info", "install_game", false) || hasInstalledGame(context);
    }

    /** Adds WeChat at the head of the list when it is installed on the phone and missing there. */
    public static void checkAndAddWx(Context context, List<AppItem> items) {
        if (items == null || !isAppInstalled(context, "com.tencent.mm")) {
            return;
        }
        for (AppItem item : items) {
            if ("com.tencent.mm".equals(item.getPkgName())) {
                return;
            }
        }
        AppItem wx = new AppItem("" + "com.tencent.mm".hashCode(), packageInfo(context, "com.tencent.mm").versionName,
                "0", getAppLabel(context, "com.tencent.mm"), "com.tencent.mm", 1, 1, 0, 1);
        items.add(0, wx);
    }

    /** Adds the Google apps installed on the phone to space uid. */
    public void addGoogleGames(Context context, int uid) {
        for (String pkg : new String[]{"com.google.android.gms", "com.google.android.gsf", "com.android.vending"}) {
            if (isAppInstalled(context, pkg)) {
                PlatSdk.installApp(context, pkg, uid);
            }
        }
    }

    public void addGoogleGames(Context context) {
        addGoogleGames(context, 0);
    }

    /** Installs the phone's pkg into the 32-bit engine's first space. */
    public static void installApk32(Context context, String pkg) {
        String apk = resolveInstalledApk(context, pkg);
        if (apk != null) {
            PlatSdk.getInstance().installApp(context, apk, false, 0, true, true, false);
        }
    }

    private static void open(Context context, String className, Map<String, Object> extras) {
        Intent intent = new Intent();
        intent.setClassName(context, className);
        if (extras != null) {
            for (Map.Entry<String, Object> e : extras.entrySet()) {
                Object v = e.getValue();
                if (v instanceof Boolean) {
                    intent.putExtra(e.getKey(), (Boolean) v);
                } else if (v instanceof Integer) {
                    intent.putExtra(e.getKey(), (Integer) v);
                } else if (v instanceof Serializable) {
                    intent.putExtra(e.getKey(), (Serializable) v);
                }
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openLogin(Context context, Map<String, Object> extras) {
        open(context, "com.galtenor.kxqp.user.LoginActivity", extras);
    }

    public static void startMainActivity(Context context, Map<String, Object> extras) {
        open(context, "com.galtenor.kxqp.ui.MainActivity", extras);
    }

    /** A free trial was granted: the clones hear of the VIP state as on logout (UserInfoEditActivity). */
    public static void onClickRight(Context context) {
        Intent intent = new Intent(context.getPackageName() + ".update_vip_status");
        intent.putExtra("vip_status", true);
        context.sendBroadcast(intent);
    }

    public static void onClickRight(Activity activity) {
        onClickRight((Context) activity);
    }

    public static void showVipGuide(Context context) {
        open(context, "com.galtenor.kxqp.pay.ali.NewPayVipActivity", null);
    }

    public static void showMultiAppsHint(Context context) {
        Toast.makeText(context, R.string.more_user_use_multi, Toast.LENGTH_SHORT).show();
    }

    /** Opens QQ on the group whose key is given. */
    public static void openQqQrCode(Context context, String key) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "mqqopensdkapi://bizAgent/qm/qr?url=" + Uri.encode("http://qm.qq.com/cgi-bin/qm/qr?from=app&p=android&k=" + key)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (hasActivityForIntent(context, intent)) {
            context.startActivity(intent);
        }
    }
}
