/*
 * A bound service hands each client one binder, whose runCall takes a request Bundle and returns a
 * status Bundle. Each call first starts SmtServService and loads the virtual machine if it is not
 * loaded yet. It then gathers login and VIP flags, limits, the main package info and two per-uid
 * app lists, runs the action named by "method", and finishes the reply. The static lastPullTime is
 * shared by every call in the process and limits the VIP/login pull request to one per ten
 * minutes. Uninstalls are posted to the handler rather than run inside the call.
 */
package com.galtenor.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.util.AppUninstaller;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.VersionInfo.ChannelInfo;
import com.galtenor.kxqp.util.VersionInfo.DeviceInfo;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiSyncService extends Service{
    public static boolean enabled;
    /**
     * Set in onCreate. Android runs onCreate before onBind, so runCall always sees it set.
     */
    private Context context;

    /**
     * One binder object per service instance. onBind returns this same object for every bind.
     */
    private MultiSyncHelper helper = new MultiSyncHelper();
    /**
     * Static, so the ten-minute throttle is shared across service instances. Starting at 0 makes
     * the first call in a process always send the pull request.
     */
    private static long lastPullTime = 0;

    /**
     * Created during field initialisation on the thread that builds the service (the main thread),
     * so posted work runs there and not on the binder thread.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MultiSyncService","onBind: mMultiSyncHelper=" + helper);
        return helper;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binder stub. runCall does all of its work synchronously on the calling binder thread, except
     * the uninstall, which is posted.
     */
    public class MultiSyncHelper extends IMultiSyncComp.Stub {
        @Override
        public Bundle runCall(Bundle bundle) throws RemoteException {
            /*bundle key 说明
            * method:表示执行的操作，决定bundle中的pkg、ffh_pkg、uid是否有值
            * pkg:外包的包名
            * ffh_pkg:母包的包名
            * uid:外包的uid
            * */
            if (bundle == null) {
                // A null request gets a null reply, not an empty Bundle.
                return null;
            }
            Bundle ret = new Bundle();
            String method = bundle.getString("method");

            long start = System.currentTimeMillis();
            boolean ptLoaded = AppUtils.isPtLoaded();
            Log.d("MultiSyncService","runCall: ptLoaded = " + ptLoaded);
            // SmtServService is started on every call, tagged from=multi, whatever the method is.
            Intent intent = new Intent(context,SmtServService.class);
            intent.putExtra("from","multi");
            context.startService(intent);
            // Loading is synchronous, so the first call after the machine is unloaded blocks until
            // initVirtualMachine returns.
            if (!ptLoaded) {
                Log.d("MultiSyncService","runCall: init startTime ");
                AppUtils.getInstance().initVirtualMachine(context);
                Log.d("MultiSyncService","runCall: init endTime ");
            }
            String pkg = bundle.getString("pkg");
            String ffhPkg = bundle.getString("ffh_pkg");
            // getInt gives 0 when "uid" is absent. The loop below scans uids 1..maxUid, so uid 0
            // leaves uidOwns empty.
            int uid = bundle.getInt("uid");
            Log.d("MultiSyncService","runCall: ffhPkg=" + ffhPkg);

            boolean loginStatus = SpAesUtil.getInstance().isUserStatus(context);
            boolean isVip = VipManager.checkVip(context,false);

            boolean multiPayIsVip = false;
            boolean freeVip = PayUtil.isFreePayAllowed(context);
            // Falls back to 10 when the preference was never stored.
            int maxCount = PrefsHelper.getInt(context, "ext_app_info", "cnt", 10);
            String extPkg = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
            ArrayList<String> extraMultiList = AppUtils.getOtherMultiApps(context, false);
            Log.d("MultiSyncService","runCall: otherMultiApps=" + extraMultiList + ", extPkg=" + extPkg);



            // The substituted ffhPkg is also used later by the forbidden-uid check and as the
            // uninstall package.
            if(TextUtils.isEmpty(ffhPkg)) {
                ffhPkg = extPkg;
            }
            // Multi-pay VIP can only be true for packages in the other-multi-apps list; for any
            // other package it stays false.
            if(extraMultiList.contains(ffhPkg)) {
                multiPayIsVip = !MultiPayUtil.isMultiOverdue(context, ffhPkg);
            }
            Log.d("MultiSyncService","runCall: isMultiPayVip=" + multiPayIsVip);
            // The device check clears all three VIP flags, but login status is reported unchanged.
            if(!DeviceInfo.isVipAllowed(context)) {
                isVip = false;
                multiPayIsVip = false;
                freeVip = false;
            }

            ret.putBoolean("login_status",loginStatus);
            ret.putBoolean("is_vip",isVip);
            ret.putBoolean("is_multi_pay_vip",multiPayIsVip);
            ret.putBoolean("free_vip",freeVip);

            ret.putInt("max_count",maxCount);
            JSONObject extJson = new JSONObject(); //扩展信息
            JSONObject loginObj;
            // loginInfo is added only when all four conditions hold together: the pre-use feature
            // is enabled, the user is logged out, VIP access is present, and a pre-use payment
            // succeeded.
            if (AppUtils.isPayPreUseEnabled(context) && !loginStatus && VipManager.hasVipAccess(context,true) &&
                    PrefsHelper.getBoolean(context, "pay_pre_use_file", "user_pay_success",false)) {
                loginObj = new JSONObject();
                try {
                    loginObj.put("needLogin", true);
                    loginObj.put("payPreToLogin", true);
                    loginObj.put("form", "main");
                    loginObj.put("loginclass", LoginActivity.class.getName());
                    extJson.put("loginInfo", loginObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("MultiSyncService","runCall: extJson = " + extJson.toString());
            // An empty JSONObject prints as "{}", so this key is always written, as "{}" when no
            // loginInfo was added.
            if(!TextUtils.isEmpty(extJson.toString())) {
                ret.putString("ext_info_about_main", extJson.toString());
            }

            JSONObject mainObj = buildMainInfo(context);
            ret.putString("main_info",mainObj.toString());
            if(!TextUtils.isEmpty(extPkg)) {
                ret.putString("multi_pkg_name", extPkg);
            }
            if(!extraMultiList.isEmpty()) {
                ret.putStringArrayList("other_multi_pkgs_name", extraMultiList);
            }
            int maxUid = PlatSdk.loadMaxUid(context);
            StringBuilder sb = new StringBuilder();
            GaltenorAppInfo appInfo;
            Log.d("MultiSyncService", "call: maxUid = " + maxUid);

            // Both lists are filled before the requested action runs, so multi_apps and the remove
            // lookup reflect the state from before this call.
            CopyOnWriteArrayList<GaltenorAppInfo> finalAppList = new CopyOnWriteArrayList<>();
            CopyOnWriteArrayList<GaltenorAppInfo> uidOwns = new CopyOnWriteArrayList<>();
            if (maxUid >= 1) {
                for (int i = 1; i <= maxUid; i++) {
                    // Each uid from 1 to maxUid inclusive is read.
                    ArrayList<GaltenorAppInfo> uidList = InitialData.getInstance(context).getAppList(-1, i);
                    // uidOwns keeps only the caller's uid entries; remove_app searches just these.
                    if (i == uid) {
                        uidOwns.addAll(uidList);
                    }
                    finalAppList.addAll(uidList);

                    // Only the first app of a uid decides whether that uid is flagged.
                    if (uidList != null && uidList.size() > 0) {
                        appInfo = uidList.get(0);
                        boolean currentUidSafe = appInfo.getSafe();
                        Log.d("MultiSyncService","runCall: appInfo=" + appInfo);
                        // Forbidden only when both package names are present and differ. A null on
                        // either side leaves the uid allowed.
                        boolean currentUidForForbidden =
                                appInfo.getBelongFfhPkg() != null && ffhPkg != null && !TextUtils.equals(appInfo.getBelongFfhPkg(), ffhPkg);

                        if (!currentUidSafe || currentUidForForbidden) {
                            sb.append(i);
                            // No separator is added after maxUid itself, but earlier flagged uids
                            // leave one. For example, maxUid=3 with uids 1 and 2 flagged gives
                            // "1;2;", which is trimmed below to "1;2".
                            if (i < maxUid) {
                                sb.append(";");
                            }
                        }
                    }
                }
            }
            String appResult = null;
            if (!TextUtils.isEmpty(sb.toString())) {
                String before = sb.toString();
                Log.d("MultiSyncService", "call: before = " + before);
                if (before.endsWith(";")) {
                    before = before.substring(0, before.length() - 1);
                }

                appResult = before;
                Log.d("MultiSyncService", "call: before = " + before);
            }
            Log.d("MultiSyncService", "call: result = " + appResult);

            // Null when no uid is flagged.
            ret.putString("uid_can_not_add_multi", appResult);

            // has_used_multi is present only when the stored value is exactly 2. Otherwise the key
            // is absent.
            if(PrefsHelper.getInt(context, "ext_app_info",
                "multi_engin_start", 0) == 2) {
                ret.putString("has_used_multi", "2");
            }

            long currentTime = System.currentTimeMillis();
            // abs() also fires the pull if the clock moved backwards by more than ten minutes.
            // Example: lastPullTime=0 gives a large difference, so the first call pulls and stores
            // the current time.
            if (Math.abs(currentTime - lastPullTime) > 10 * 60 * 1000){
                lastPullTime = currentTime;
                Intent intentPull = new Intent(context, SmtServService.class);
                intentPull.setAction(context.getPackageName() + ".action.pull.info.about.vip.freepay.login");
                context.startService(intentPull);
            }


            Log.d("MultiSyncService", "run: method = " + method);
            // The action runs after the status fields are filled, so the reply describes the state
            // before the action.
            if (TextUtils.equals(method, "add_app")) {
                AppUtils au = AppUtils.getInstance();
                au.addAppToConfig(pkg, ffhPkg, uid, context,true);
            }else if (TextUtils.equals(method, "remove_app")) {
                GaltenorAppInfo currentAppInfo = null;
                // If pkg is empty, uid is not positive, or no uidOwns entry matches, targetInfo
                // stays null and is still passed to the uninstaller.
                if (!TextUtils.isEmpty(pkg) && uid > 0) {
                    for (int i = 0; i < uidOwns.size(); i ++) {
                        GaltenorAppInfo excelAppInfo = uidOwns.get(i);
                        if (excelAppInfo.getAppPackageName().equals(pkg)) {
                            currentAppInfo = excelAppInfo;
                            break;
                        }
                    }
                }

                Log.d("MultiSyncService", "call: appInfo = " + currentAppInfo);
                // Final copies are needed so the anonymous Runnable can capture them.
                final GaltenorAppInfo targetInfo = currentAppInfo;
                final String pkgName = ffhPkg;
                // Posting lets runCall return before the uninstall runs; exceptions inside it are
                // only printed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppUninstaller uninstaller = new AppUninstaller();
                            uninstaller.setContext(context);
                            uninstaller.uninstallApp(targetInfo, true, pkgName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }else if (TextUtils.equals(method, "finish_main")) {
                // The stored package is read once and then removed, so a second finish_main call
                // returns the default "finish_main".
                String startPkg = PrefsHelper.getString(context, "about_fake_device",
                        "multi_first_pkg","finish_main");
                PrefsHelper.remove(context, "about_fake_device",
                        "multi_first_pkg");
                ret.putString("message", startPkg);
                Log.d("MultiSyncService", "run: finish main, startPkg=" + startPkg);
                context.sendBroadcast(new Intent(context.getPackageName() + ".action.finsih.main"));
            }else if (TextUtils.equals(method, "sp_sync")) {
                // Key combines package and uid, e.g. pkg "a.b" with uid 3 gives
                // "a.b_3_enabled_fake".
                PrefsHelper.putBoolean(context, "about_fake_device", pkg + "_" + uid + "_enabled_fake", true);
            }

            maxUid = PlatSdk.loadMaxUid(context);
            sb = new StringBuilder();
            // Unlike the forbidden list, unsafe entries are skipped here. Each safe entry becomes
            // "pkg_uid", e.g. two safe apps give "a_1;b_2" after the trailing ";" is cut.
            for(int i=0; i < finalAppList.size(); i++) {
                GaltenorAppInfo galtenorAppInfo = finalAppList.get(i);
                if(!galtenorAppInfo.getSafe()){
                    continue;
                }
                sb.append(galtenorAppInfo.getAppPackageName());
                sb.append("_");
                sb.append(galtenorAppInfo.getUid());
                sb.append(";");
            }
            if (sb.toString().endsWith(";")){
                appResult = sb.toString().substring(0, sb.toString().length() - 1);
            }else {
                appResult = sb.toString();
            }
            // An empty list is sent as null rather than "".
            if (TextUtils.isEmpty(appResult)){
                appResult = null;
            }
            Log.d("MultiSyncService", "call: appResult = " + appResult);
            ret.putString("multi_apps",appResult);
            // Empty string when no fake-device package is stored.
            ret.putString("pkg_enable_fake_device", PrefsHelper.getString(context, "identify_app_info", "fake_device_app_pkg", ""));
            ret.putString("main_rid",SpAesUtil.getInstance().getUserId(context));
            long time1 = System.currentTimeMillis() - start;
            Log.d("MultiSyncService","run: use time = "+time1 + ", " + ret);
            return ret;
        }
    }

    /**
     * Fills the fields in order. Any exception stops the remaining puts and returns the partly
     * filled object. mainPkgUid is left out when empty.
     */
    private static JSONObject buildMainInfo(Context context) {
        JSONObject mainInfo = new JSONObject();
        try {
            mainInfo.put("mainChId", ChannelInfo.getMainChId(context));
            mainInfo.put("subChId", ChannelInfo.getSubChId(context));
            mainInfo.put("abTest", GlobalConfigManager.getAbTest(context));
            mainInfo.put("androidId", DeviceInfo.getAndroidId(context));
            mainInfo.put("mainPkgName", context.getPackageName());
            mainInfo.put("mainPkg_version", ChannelInfo.getApkVersion(context));
            mainInfo.put("mainPkgOriginVersion", AppUtils.getMainPkgOriginVersion(context));
            String uid = VersionManager.getInstance().getMainPkgUid();
            if(!TextUtils.isEmpty(uid)) {
                mainInfo.put("mainPkgUid", uid);
            }
            Log.d("MultiSyncService","runCall: jsonObject = "+mainInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mainInfo;
    }
}
