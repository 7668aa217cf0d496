/*
 * Scans the app's private data folders on a background thread for plugin packages that have no
 * generated app-list config yet, and registers each one with VersionManager. Entries under
 * gameplugins are split by name: numeric folders are versioned spaces for checkVersionSpace, and
 * other names are first-space packages for checkFirstSpace. Multi-user entries saved in
 * preferences are then handled by checkMultiUserPkgs. The pendingChange flag is cleared before
 * each scan and set by any step that queues a package; it is read at the end on the main thread to
 * decide whether the fragment refreshes.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.GameUtil;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.customer.ExpandTextView.ExpandStateListener;
import com.galtenor.kxqp.repository.AppRepository;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MainPresenter {
    private MainFragment view;
    private Context context;
    /**
     * Set during a scan whenever a package is queued. Once it is true, checkMultiUserPkgs queues
     * every later entry even if that entry's config exists.
     */
    private boolean pendingChange =false;
    private List<String> whitelist ;
    /**
     * Lets checkVersionSpace refresh the repository only until some refresh has run; both
     * checkSpaceAndFile and checkVersionSpace clear it, and nothing here sets it back.
     */
    private boolean firstRun = true;
    private Handler handler;
    public MainPresenter(MainFragment v, Context c){
        this.view = v;
        this.context = c;
        // Bound to the main looper so that the dialog and refresh calls posted from the IO thread
        // run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        whitelist = Arrays.asList(SpeedModeActivity.gamePackages);
    }
    /**
     * Runs the scan on the IO pool, so the caller returns at once and UI updates arrive later
     * through handler posts.
     */
    public void checkSpaceAndFileAsync(final boolean desttoryed){
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                checkSpaceAndFile(desttoryed);
            }
        });
    }
    public void checkSpaceAndFile(final boolean desttoryed) {
        Log.d("MainPresenter"
            , String.format("MainFragment/checkSpaceAndFile:thread(%s) mDestroyed(%s)"
            , Thread.currentThread().getName()
            , desttoryed));
        // The flag is the value captured at call time, so a scan started for a destroyed fragment
        // does nothing, not even hiding the loading dialog.
        if (desttoryed) {
            return;
        }
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.init(context);
        // Holds one generated config per space: app_list.config for the first space and
        // app_list<N>.config for space N.
        String assetsPath = context.getApplicationInfo().dataDir + "/.dygameres.apps/game_res/3rd/config/";
        String versionPath = context.getApplicationInfo().dataDir + "/gameplugins/";
        File versionFile = new File(versionPath);
        List<String> multiPayPkgs = Arrays.asList(SpeedModeActivity.gamePackages);
        File firstFile = new File(assetsPath + "app_list.config");
        // Read once per scan. A missing base config triggers a repository refresh here and lets
        // checkFirstSpace queue loose package folders.
        boolean firstSpaceExist = firstFile.exists();
        if (!firstSpaceExist) {
            AppRepository.getInstance(context).refresh();
            firstRun = false;
        }
        // Cleared before scanning so that a refresh request reflects only this pass.
        pendingChange =false;
        if (versionFile.exists()) {
            File[] versionSpaces = versionFile.listFiles();
            if (versionSpaces != null) {
                int versionLen = versionSpaces.length;
                for (int index = 0; index < versionLen; index++) {
                    File versionSpace = versionSpaces[index];//插件版本文件夹
                    if (desttoryed) {
                        return;
                    }
                    if (versionSpace == null) {
                        continue;
                    }
                    String fileName = versionSpace.getName();
                    try {
                        // A folder named "3" is the plugin space for version 3. A package-like
                        // name throws here and is handled as a first-space package instead.
                        int version = Integer.valueOf(fileName);
                        checkVersionSpace(versionManager, assetsPath, multiPayPkgs, versionSpace, version);
                    } catch (NumberFormatException e) {
                        checkFirstSpace(versionManager, multiPayPkgs, firstSpaceExist, fileName);
                    }
                }
            }
        }
        GameUtil.checkMultiPayAndUpdateApp(context);
        checkMultiUserPkgs(versionManager, assetsPath);
        // Posted after all show posts queued during the scan, so on the main thread the loading
        // dialog is hidden only after they run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (desttoryed) {
                    return;
                }
                if (view != null) {
                    view.hideLoadingDialog();
                }
                if (pendingChange && view != null) {
                    view.requestRefresh();
                }
            }
        });
    }
    /**
     * Entries are stored as a semicolon-separated list of package_uid strings, and the text after
     * the last underscore is the uid: "com.a_b_12" gives package "com.a_b" with uid 12. Entries
     * with no underscore, or with one only at the start, are skipped. A uid that is not a number
     * becomes 0 and is never queued. The highest uid seen is saved back when it exceeds the stored
     * maximum: with a stored 3, the entries "a_5;b_2" save 5.
     */
    private void checkMultiUserPkgs(VersionManager versionManager, String assetsPath) {
        String pkgs = PrefsHelper.getValue(context, "ext_app_info", "multi_user_pkgs", "");
        Log.d("MainPresenter", "checkSpaceAndFile: pkgs = " + pkgs);
        StringBuilder sb = new StringBuilder();
        String[] pkgsArray = null;
        if (!TextUtils.isEmpty(pkgs)) {
            pkgsArray = pkgs.split(";");
        }
        if (pkgsArray != null && pkgsArray.length > 0) {
            List<String> appList = Arrays.asList(pkgsArray);
            int maxUid = PlatSdk.loadMaxUid(context);
            int u = maxUid;
            for (int i = 0; i < appList.size(); i++) {
                String packageName = appList.get(i);
                if (!TextUtils.isEmpty(packageName)) {
                    int index = packageName.lastIndexOf("_");
                    if (index > 0) {
                        String uidStr = packageName.substring(index + 1);
                        packageName = packageName.substring(0, index);
                        int uid;
                        try {
                            uid = Integer.parseInt(uidStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                            uid = 0;
                        }
                        if (uid > u) {
                            u = uid;
                        }
                        // The file name uses the raw uid text, not the parsed number.
                        File file = new File(assetsPath + String.format("app_list%s.config", uidStr));
                        if ((pendingChange || !file.exists())) {
                            if (uid > 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (view != null) {
                                            view.showLoadingDialog();
                                        }
                                    }
                                });
                                versionManager.addLocalPkg(packageName, uid, false, false);
                                pendingChange = true;
                            }
                        }
                    }
                }
            }
            Log.d("MainPresenter", "checkSpaceAndFile: u = " + u + ":" + maxUid );
            if(u > maxUid) {
                PlatSdk.saveMaxUid(context,u);
            }
        }
    }
    /**
     * Queues a loose entry with uid 0 only when app_list.config was missing at scan start, the
     * name contains a dot like a package name, and the name is not whitelisted.
     */
    private void checkFirstSpace(VersionManager versionManager, List<String> multiPayPkgs, boolean firstSpaceExist, String fileName) {
        Log.d("MainPresenter", String.format("MainPresenter/checkFirstSpace:thread(%s) firstSpaceExist(%s) fileName(%s)"
            , Thread.currentThread().getName()
            , firstSpaceExist
            , fileName));
        Log.d("MainPresenter", String.format("MainPresenter/checkFirstSpace:thread(%s) firstSpaceExist(%s) fileName(%s)"
            , Thread.currentThread().getName()
            , firstSpaceExist
            , fileName));
        if(!firstSpaceExist && fileName.contains(".") && !isWhitelisted(fileName)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(view != null) {
                        view.showLoadingDialog();
                    }
                }
            });
            pendingChange =true;
            versionManager.addLocalPkg(fileName,0,false,false);
        }
    }


    /**
     * Acts only when app_list<version>.config is missing. It then refreshes if none has run yet,
     * shows the loading dialog and queues every non-whitelisted child under that version. For
     * example, folder "2" without app_list2.config queues each of its entries with uid 2.
     */
    private void checkVersionSpace(VersionManager versionManager, String assetsPath, List<String> multiPayPkgs, File versionSpace, int version) {
        File appListFile = new File(assetsPath + String.format("app_list%s.config", version));
        if (!appListFile.exists()) {
            if(firstRun) {
                AppRepository.getInstance(context).refresh();
            }
            firstRun = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        view.showLoadingDialog();
                    }
                }
            });
            pendingChange = true;
            File[] spaceAppApks = versionSpace.listFiles();
            if (spaceAppApks != null) {
                for (File spaceApp : spaceAppApks) {
                    if (spaceApp == null) {
                        continue;
                    }
                    String apkFileName = spaceApp.getName();
                    if (!isWhitelisted(apkFileName)) {
                        versionManager.addLocalPkg(apkFileName, version, false, false);
                    }
                }
            }
        }
    }
    /**
     * Matches exact names only: three fixed service packages plus the speed-mode game list.
     */
    public boolean isWhitelisted(String apkFileName) {
        return "com.huawei.hwid".equals(apkFileName)
                ||"com.meizu.gamecenter.service".equals(apkFileName)
                || "com.xiaomi.gamecenter.sdk.service".equals(apkFileName)
                || whitelist.contains(apkFileName);
    }
    /**
     * Runs the customer-service query on the IO pool. Then, on the main thread, it reads the
     * stored show-consult flag (false when unset) and passes it to the callback.
     */
    public void checkCustomerService(final ExpandStateListener callback) {

        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                VersionManager versionManager = VersionManager.getInstance();
                versionManager.init(context);
                versionManager.queryCustomerService();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Boolean checkStatus = PrefsHelper.getValue(context, "customer_service_info", "check_show_customer_consult", false);
                        callback.onExpandStateChanged(checkStatus);
                    }
                });
            }
        });
    }
}
