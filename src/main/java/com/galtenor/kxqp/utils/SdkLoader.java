/*
 * Loads push plugins at startup: the plugin for the device's own manufacturer and, on any
 * manufacturer other than the first supported brand, that brand's plugin as well. For each brand,
 * loadPushSdk builds a jar path under the app's base directory and disables the brand's push
 * components. It then hands loading to PushLoader only when that jar exists. The loaded flag is
 * set only when the loaded brand equals the device manufacturer.
 */
package com.galtenor.kxqp.utils;

import android.content.Context;

import com.galtenor.app.ListUtil;
import com.galtenor.kxqp.push.PushLoader;
import com.galtenor.kxqp.util.DebugLog;

import java.io.File;

public class SdkLoader {
    private static SdkLoader instance;
    private boolean loaded = false;

    private SdkLoader() {}

    public static SdkLoader getInstance() {
        if (instance == null) instance = new SdkLoader();
        return instance;
    }

    public void release(Context context) {

    }

    public void loadSdkSync(Context context) {
        DebugLog.log("SdkLoader", ListUtil.getProcessName() +
                ", loadSdkSync: start :0");
        // Both branches load the manufacturer's own plugin; only the else branch adds the extra
        // brand.
        if ("xiaomi".equalsIgnoreCase(PushComponentManager.getInstance().getManufacturer())) {
            loadDefaultSdk(context);
        } else {
            loadDefaultSdk(context);
            //非小米机型同时加载小米推送
            loadPushSdk(context, "xiaomi");
        }
        DebugLog.log("SdkLoader", ListUtil.getProcessName() +
                ", loadSdkSync: end");
    }

    private void loadDefaultSdk(Context context) {
        //加载当前厂商的推送包
        loadPushSdk(context, PushComponentManager.getInstance().getManufacturer());
    }

    private void loadPushSdk(Context context, String manu) {
        DebugLog.log("SdkLoader", "loadPushSdk: start");
        try {
            PushComponentManager pcm = PushComponentManager.getInstance();
            String prefix = pcm.getPushPrefix(manu);
            // Example: brand "gt" gives "/.platformcache/tmp/pushgt/pushgt.jar". An unsupported
            // brand gives "/.platformcache/tmp//.jar".
            String subPath = "/.platformcache/tmp/" + prefix + "/" + prefix + ".jar";
            String jarPath = getBaseDir(context) + subPath;
            //加载插件前禁用推送四大件
            pcm.disablePushComponents(context, manu);
            if(new File(jarPath).exists()) {
                PushLoader.loadPushSdk(context, manu);
                // 加载的是当前厂商才设置loaded
                if(manu.equalsIgnoreCase(PushComponentManager.getInstance().getManufacturer())) {
                    loaded = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.log("SdkLoader", "loadPushSdk: end");
    }

    private String getBaseDir(Context context) {
        StringBuffer sb = new StringBuffer(context.getFilesDir().toString());
        // Drops the last path segment of the files dir, e.g. "/data/user/0/a.b/files" becomes
        // "/data/user/0/a.b".
        return sb.substring(0, sb.lastIndexOf("/")).toString();
    }
}
