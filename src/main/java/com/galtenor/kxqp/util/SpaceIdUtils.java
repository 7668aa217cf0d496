package com.galtenor.kxqp.util;

import android.content.Context;

import com.galtenor.app.AppItem;
import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.InitialData;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the spaces (uids) that copies of an app are added to.
 */
public class SpaceIdUtils {

    /**
     * The first count uids, from 1 up, whose space does not hold the app yet; past the last space
     * in use, new uids follow it.
     */
    public static ArrayList<Integer> getSpaceIds(Context context, AppItem item, int count) {
        ArrayList<Integer> uids = new ArrayList<>();
        int max = PlatSdk.loadMaxUid(context);
        for (int uid = 1; uids.size() < count; uid++) {
            if (uid > max || !holdsPackage(context, uid, item.packageName)) {
                uids.add(uid);
            }
        }
        return uids;
    }

    private static boolean holdsPackage(Context context, int uid, String packageName) {
        List<GaltenorAppInfo> apps = InitialData.getInstance(context).getAppList(-1, uid);
        if (apps != null) {
            for (GaltenorAppInfo info : apps) {
                if (packageName != null && packageName.equals(info.getAppPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
