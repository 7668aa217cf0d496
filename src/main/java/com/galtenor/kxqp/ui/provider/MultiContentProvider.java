/*
 * Answers cross-process call requests with a Bundle describing the host app's login and VIP state,
 * the cloned apps per uid and host app info, and adds, removes or marks an app when the method
 * asks for it. call lets only one request run at a time through the running flag. On the main
 * thread it runs runCall directly; on any other thread it posts runCall to the handler and waits
 * on the provider's monitor until runCall stores its Bundle in the shared result field. The static
 * pair saveMainInfo and writeTextFile writes the same host info JSON to external storage through a
 * temporary file and a rename.
 */
package com.galtenor.kxqp.ui.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.GameUtil;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.SmtServService;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.util.ActivityStack;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.AppUninstaller;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.VersionInfo.ChannelInfo;
import com.galtenor.kxqp.util.VersionInfo.DeviceInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiContentProvider extends ContentProvider {

    private static final String TAG = "MultiContentProvider_M";

    /**
     * Built by the no-argument constructor, so it uses the looper of the thread that created the
     * provider; call posts runCall here when it arrives on another thread.
     */
    Handler handler = new Handler();

    /**
     * Set under the monitor by call, so an overlapping second call gets null instead of queuing.
     */
    boolean running = false;

    /**
     * Static, so it is shared by all instances; it holds the time of the last VIP info pull, so
     * runCall asks the service at most once per ten minutes.
     */
    private static long lastPullTime;

    public static boolean sEnabled;

    /**
     * Handoff slot between runCall and a waiting call: null means the reply is not ready yet.
     */
    Bundle result;



    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        boolean isMain = Looper.myLooper() == Looper.getMainLooper();
        Log.d(TAG, "call: " + method + ", " + isMain + ", running = " + running);
        super.call(method, arg, extras);

        // The check and the set happen together under the lock, so two binder threads cannot both
        // see running as false.
        synchronized (this) {
            if (running) {
                return null;
            }

            running = true;
        }

        // Cleared before dispatch so that the wait loop below cannot return a Bundle left over
        // from an earlier call.
        result = null;
        if (isMain) {
            runCall(extras, method);
        } else {
            // runCall holds the same monitor that the caller releases inside wait, and notifyAll
            // wakes the caller only after result has been set.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (MultiContentProvider.this) {
                        runCall(extras, method);
                        MultiContentProvider.this.notifyAll();
                    }
                }
            });

            synchronized (this) {
                // Loops rather than waiting once because wait can return early or be interrupted;
                // it exits only once runCall has stored a non-null Bundle.
                while (result == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        Log.d(TAG, "call: return " + result);
        running = false;
        return result;
    }

    /**
     * Builds the reply Bundle that every method shares, then runs the method-specific action, and
     * stores the Bundle in result as its last step, so a waiting call wakes only with a complete
     * reply.
     */
    private void runCall(final Bundle param, final String method) {
        long startTime = System.currentTimeMillis();
        boolean ptLoaded = GameUtil.isPtLoaded();
        Log.d(TAG, "runCall: ptLoaded = " + ptLoaded);
        Intent intent1 = new Intent(getContext(), SmtServService.class);
        intent1.putExtra("from", "multi");
        // The service is started on every request, with from=multi marking where the request came
        // from.
        getContext().startService(intent1);

        if (!ptLoaded) {
            Log.d(TAG, "runCall: init startTime ");
            // Runs only when the virtual machine is not yet loaded, so later calls skip this
            // setup.
            GameUtil.getInstance().initVirtualMachine(getContext());
            Log.d(TAG, "runCall: init endTime ");
        }

        String pkg = null;
        String ffhPkg = null;
        int uid = -1;
        // A null param leaves pkg and ffhPkg null and uid at -1. Bundle.getInt returns 0 when the
        // uid key is missing, and remove_app rejects that through its uid > 0 check.
        if (param != null) {
            pkg = param.getString("pkg");
            ffhPkg = param.getString("ffh_pkg");
            uid = param.getInt("uid");
        }
        Log.d(TAG, "runCall: ffhPkg=" + ffhPkg);
        Bundle result = new Bundle();
        // Marks the reply as not ready while the work runs.
        this.result = null;

        // 判断是否登录VIP
        boolean loginStatus = SpAesUtil.getInstance().isUserStatus(getContext());
        boolean isVip = VipManager.checkVip(getContext(), false);
        boolean isFreeVip = PayUtil.isFreePayAllowed(getContext());
        // Defaults to 10 when the preference is unset.
        int count = PrefsHelper.getInt(getContext(), "ext_app_info", "cnt", 10);
        String pkgExt = PrefsHelper.getString(getContext(), "ext_app_info", "pkg", "");
        ArrayList<String> otherMultiPkgs = GameUtil.getMultiEnginePkgs(getContext(), false);

        Log.d(TAG, "runCall: otherMultiApps=" + otherMultiPkgs + ", extPkg=" + pkgExt);

        // When the caller sends no ffh package, the one saved in ext_app_info stands in for it,
        // for the VIP check here and for the add and remove actions below.
        if (TextUtils.isEmpty(ffhPkg)) {
            ffhPkg = pkgExt;
        }

        //otherMultiPkgs 主进程维护的单独克隆包列表 也需要判断多开引擎VIP是否到期或者没开通
        boolean isMultiPayVip = false;
        // Multi-engine VIP is checked only for packages in the host-maintained list; any other
        // package keeps false.
        if (otherMultiPkgs.contains(ffhPkg)) {
            isMultiPayVip = !MultiPayUtil.isMultiOverdue(getContext(), ffhPkg);
        }

        Log.d(TAG, "runCall: isMultiPayVip=" + isMultiPayVip);

        // When the device does not allow VIP, all three VIP flags are forced to false, whatever
        // was computed above.
        if (!DeviceInfo.isVipAllowed(getContext())) {
            isVip = false;
            isFreeVip = false;
            isMultiPayVip = false;
        }

        result.putBoolean("login_status", loginStatus);
        result.putBoolean("is_vip", isVip);
        result.putBoolean("is_multi_pay_vip", isMultiPayVip);
        result.putBoolean("free_vip", isFreeVip);
        result.putInt("max_count", count);
        //非兼容性引导外部跳转到主应用登录流程
        JSONObject extInfo = new JSONObject();

        // Login info is added only on a non-compatible device, for a logged-out user who has VIP
        // access and a recorded successful payment.
        if (GameUtil.isNonCompatDevice(getContext()) && !loginStatus) {
            boolean isVipPayAcess = VipManager.hasVipAccess(getContext(), true);
            //用户支付成功了，才能跳转登录
            if (isVipPayAcess && PrefsHelper.getBoolean(getContext(), "pay_pre_use_file", "user_pay_success", false)) {
                JSONObject loginInfo = new JSONObject();
                try {
                    loginInfo.put("needLogin", true);
                    loginInfo.put("payPreToLogin", true);
                    loginInfo.put("form", "main");
                    loginInfo.put("loginclass", LoginActivity.class.getName());
                    extInfo.put("loginInfo", loginInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "runCall: extJson = " + extInfo.toString());
        // An empty JSONObject still prints as {}, so this key is present even when no login info
        // was added.
        if (!TextUtils.isEmpty(extInfo.toString())) {
            result.putString("ext_info_about_main", extInfo.toString());
        }

        //主程序的包名渠道信息版本信息
        JSONObject mainInfoJsonObject = buildMainInfo(getContext());
        result.putString("main_info", mainInfoJsonObject.toString());

        // Keys are left out, rather than set to empty, when there is nothing to send.
        if (!TextUtils.isEmpty(pkgExt)) {
            result.putString("multi_pkg_name", pkgExt);
        }

        //主进程维护的单独游戏克隆包列表
        if (!otherMultiPkgs.isEmpty()) {
            result.putStringArrayList("other_multi_pkgs_name", otherMultiPkgs);
        }

        int maxUid = PlatSdk.loadMaxUid(getContext());
        StringBuilder builder = new StringBuilder();
        Log.d(TAG, "call: maxUid = " + maxUid);
        ArrayList<GaltenorAppInfo> list = new ArrayList<>();
        ArrayList<GaltenorAppInfo> listTarget = new ArrayList<>();
        // Uid 0 is not scanned here; only uids 1 to maxUid are read.
        if (maxUid >= 1) {
            for (int i = 1; i <= maxUid; i++) {
                ArrayList<GaltenorAppInfo> l = InitialData.getInstance(getContext()).getAppList(-1, i);
                // listTarget keeps only the caller's uid, so remove_app can search it later.
                if (i == uid) {
                    listTarget.addAll(l);
                }
                list.addAll(l);
                if (l != null && l.size() > 0) {
                    // Only the first app of each uid decides whether that uid is flagged: the uid
                    // is flagged when this app is not safe, or when it belongs to an ffh package
                    // different from the one in this request.
                    GaltenorAppInfo appInfo = l.get(0);
                    boolean isSafe = appInfo.getSafe();
                    Log.d(TAG, "runCall: appInfo=" + appInfo);

                    boolean ffhPknNeedChange = appInfo.getBelongFfhPkg() != null && ffhPkg != null &&
                            !TextUtils.equals(appInfo.getBelongFfhPkg(), ffhPkg);
                    if (!isSafe || ffhPknNeedChange) {
                        builder.append(i);
                        // A separator follows each flagged uid except maxUid. With maxUid 3 and
                        // uids 1 and 2 flagged the text is 1;2;, and the trim below turns it into
                        // 1;2.
                        if (i < maxUid) {
                            builder.append(";");
                        }
                    }
                }
            }
        }
        String canNotAddUidsResult = null;
        // canNotAddUidsResult stays null when no uid was flagged.
        if (!TextUtils.isEmpty(builder.toString())) {
            String result0 = builder.toString();
            Log.d(TAG, "call: before = " + result0);
            //去掉结尾的;号
            if (result0.endsWith(";")) {
                result0 = result0.substring(0, result0.length() - 1);
            }
            Log.d(TAG, "call: before = " + result0);
            canNotAddUidsResult = result0;
        }

        Log.d(TAG, "call: result = " + canNotAddUidsResult);
        result.putString("uid_can_not_add_multi", canNotAddUidsResult);

        // has_used_multi is sent only when the stored state is 2, and then as the string 2.
        int multiEnginStat = PrefsHelper.getInt(getContext(), "ext_app_info", "multi_engin_start", 0);
        if (multiEnginStat == 2) {
            result.putString("has_used_multi", multiEnginStat + "");
        }

        //付费相关信息
        long curTime = System.currentTimeMillis();
        // 10 * 60 * 1000 is 600000 ms. lastPullTime starts at 0, so the first call in a process
        // always pulls, and Math.abs also triggers a pull when the clock has moved back by more
        // than ten minutes.
        if (Math.abs(curTime - lastPullTime) > 10 * 60 * 1000) {
            lastPullTime = curTime;
            Intent intent = new Intent(getContext(), SmtServService.class);
            intent.setAction(getContext().getPackageName() + ".action.pull.info.about.vip.freepay.login");
            getContext().startService(intent);
        }

        Log.d(TAG, "run: method = " + method);
        if (TextUtils.equals(method, "add_app")) {
            if (param != null) {
                // Uses ffhPkg after the fallback above.
                GameUtil.getInstance().addAppToConfig(pkg, ffhPkg, uid, getContext(), true);
            }
        } else if (TextUtils.equals(method, "remove_app")) {
            GaltenorAppInfo target = null;
            // target stays null when pkg is empty, when uid is not positive or when the package is
            // not in listTarget; the uninstall is posted either way.
            if (param != null && !TextUtils.isEmpty(pkg) && uid > 0) {
                for (int i = 0; i < listTarget.size(); i++) {
                    GaltenorAppInfo appInfo = listTarget.get(i);
                    if (appInfo.getAppPackageName().equals(pkg)) {
                        target = appInfo;
                        break;
                    }
                }
            }
            Log.d(TAG, "call: appInfo = " + target);
            final GaltenorAppInfo appInfo = target;
            final String ffhPkgCopy = ffhPkg;
            // The uninstall runs later on the handler, so the reply built below, whose multi_apps
            // comes from the list read earlier, still includes the app being removed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppUninstaller helper = new AppUninstaller();
                        helper.setContext(getContext());
                        helper.uninstallApp(appInfo, true, ffhPkgCopy);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else if (TextUtils.equals(method, "finish_main")) {
            // The stored first package is returned once and then removed; when nothing is stored
            // the message is finish_main.
            String message = PrefsHelper.getString(getContext(), "about_fake_device", "multi_first_pkg", "finish_main");
            PrefsHelper.remove(getContext(), "about_fake_device", "multi_first_pkg");
            result.putString("message", message);
            Log.d(TAG, "run: finish main");
            // Closes every activity in the stack, then sends a broadcast whose action is prefixed
            // with the package name.
            ActivityStack.getInstance().finishAll();
            getContext().sendBroadcast(new Intent(getContext().getPackageName() + ".action.finsih.main"));
        } else if (TextUtils.equals(method, "sp_sync")) {
            // Stores a flag keyed by package and uid, as pkg_uid_enabled_fake.
            PrefsHelper.putBoolean(getContext(), "about_fake_device", pkg + "_" + uid + "_enabled_fake", true);
        }

        maxUid = PlatSdk.loadMaxUid(getContext());
        StringBuilder builderApps = new StringBuilder();

        // Uses the list gathered before the method ran, so an add or remove done above does not
        // appear here. Each safe app becomes package_uid; for example, app a in uid 1 and app b in
        // uid 2 give a_1;b_2 once the trailing separator is cut.
        for (int i = 0; i < list.size(); i++) {
            GaltenorAppInfo appInfo = list.get(i);
            if (!appInfo.getSafe()) {
                continue;
            } else {
                builderApps.append(appInfo.getAppPackageName() + "_" + appInfo.getUid() + ";");
            }
        }
        String resultApps = builderApps.toString().endsWith(";") ?
                builderApps.toString().substring(0, builderApps.toString().length() - 1) : builderApps.toString();
        // An empty list is sent as null rather than as an empty string.
        if (TextUtils.isEmpty(resultApps)) {
            resultApps = null;
        }
        Log.d(TAG, "call: appResult = " + resultApps);
        result.putString("multi_apps", resultApps);
        result.putString("pkg_enable_fake_device", PrefsHelper.getString(getContext(), "identify_app_info", "fake_device_app_pkg", ""));
        result.putString("main_rid", SpAesUtil.getInstance().getUserId(getContext()));

        // Must stay the last step: setting result is what releases a waiting call.
        this.result = result;
        Log.d(TAG, "run: use time = " + (System.currentTimeMillis() - startTime) + ", " + this.result);
    }

    /**
     * Collects the host app's channel ids, A/B test info, Android id, package name and versions
     * into JSON. If a step throws, no further keys are added, but the object is still returned
     * with what it already holds. mainPkgUid is added only when it is non-empty.
     */
    private static JSONObject buildMainInfo(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mainChId", ChannelInfo.getMainChId(context));
            jsonObject.put("subChId", ChannelInfo.getSubChId(context));
            jsonObject.put("abTest", GlobalConfigManager.getAbTestInfo(context));
            jsonObject.put("androidId", DeviceInfo.getAndroidId(context));
            jsonObject.put("mainPkgName", context.getPackageName());
            jsonObject.put("mainPkg_version", ChannelInfo.getApkVersion(context));
            jsonObject.put("mainPkgOriginVersion", GameUtil.getOldVersion(context));
            String uid = VersionManager.getInstance().getUidAsync();
            if (!TextUtils.isEmpty(uid)) {
                jsonObject.put("mainPkgUid", uid);
            }
            Log.d(TAG, "runCall: jsonObject = " + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate: " + (Looper.myLooper() == Looper.getMainLooper()));
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query: ");
        return null;
    }

    @Override
    public String getType(Uri uri) {
        Log.d(TAG, "getType: ");
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.d(TAG, "insert: ");
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "delete: ");
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "update: ");
        return 0;
    }

    /**
     * 从主应用,把渠道信息，版本信息 写到到sdcard里面
     */
    public static void saveMainInfo(Context context){
        try {
            // Without external storage nothing is written; only a debug log entry is made.
            if (GameUtil.getInstance().hasExternalStorage(context)) {

                final JSONObject jsonObject = buildMainInfo(context);

                final String path =
                        Environment.getExternalStorageDirectory().getPath() + "/." + context.getPackageName() + "/game_res/mainInfo.json.cfg";
                final File file = new File(path);

                // The file is rewritten when it is missing, when the JSON hash differs from the
                // one stored after the last write, or when its modified time no longer matches the
                // stored time, so edits made outside the app also cause a rewrite.
                final int hash = jsonObject.hashCode();
                if (!file.exists() || hash != PrefsHelper.getInt(context, "mainInfo", "lastHash", 0) ||
                        file.lastModified() != PrefsHelper.getLong(context, "mainInfo", "last_file_update_time", 0L)) {
                    // Writes on a new thread so the caller does not block on storage; the hash and
                    // the file time are stored only after a successful write.
                    new Thread() {
                        @Override
                        public void run() {
                            if (writeTextFile(path, jsonObject.toString())) {
                                PrefsHelper.putLong(context, "mainInfo", "last_file_update_time", file.lastModified());
                                PrefsHelper.putInt(context, "mainInfo", "lastHash", hash);
                            }
                        }
                    }.start();
                }

            } else {
                DebugLog.log(context.getPackageName(), "hasExternalStorage is false");
            }
        } catch (Exception e) {
            Log.e(TAG, "storage: " + e);
        }
    }

    /**
     * Writes data as UTF-8 to filePath plus .tem, then renames that file onto filePath. It returns
     * false if any step throws or if the rename fails.
     */
    public static boolean writeTextFile(String filePath, String data) {

        final String path = filePath + ".tem";
        //新建临时文件。
        File temFile = new File(path);
        try {
            // Parent folders are created only when the temp file is absent; a leftover temp file
            // is deleted first, so writing starts from an empty file.
            if (!temFile.exists()) {
                temFile.getParentFile().mkdirs();
            } else {
                temFile.delete();
            }
            temFile.createNewFile();

            //在临时文件中更新数据。
            OutputStreamWriter outWriter = new OutputStreamWriter(new FileOutputStream(temFile), "UTF-8");
            BufferedWriter bw = new BufferedWriter(outWriter);
            try {
                bw.write(data);
            } finally {
                // Closed in finally so the stream is released even if write throws, and before the
                // rename runs.
                bw.close();
            }


            //把更新后的临时文件覆盖原始文件
            if (!new File(path).renameTo(new File(filePath))) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
