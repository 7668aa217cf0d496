/*
 * Sends at most one startup statistics event per calendar day. The day is kept as a "yyyyMMdd"
 * string in the "startup_report" preferences.
 */
package com.galtenor.app;

import android.content.Context;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.sdk.StatisticsManager2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reports once a day that the app ran: its version, the spaces in use and the apps in them. */
public class StartupReporter {
    public void report(Context context) {
        // The date is taken in the device's default time zone. Locale.US keeps the digits ASCII,
        // so the comparison with the stored string stays stable.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (today.equals(PrefsHelper.getString(context, "startup_report", "day", ""))) {
            return;
        }
        // The day is stored before the event is built and sent, so if anything below fails, the
        // event is not tried again that day.
        PrefsHelper.putString(context, "startup_report", "day", today);
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(context);
        // Event 10000 carries the apk version as value, the count of apps across all spaces and
        // both engines, and the highest space uid as param.
        StatisticsManager2.getInstance().newEvent().setEventId(10000)
                .setValue(DualaidApkInfoUser.getApkVersion(context))
                .setCount(vm.getAppList(true).size())
                .setParam(PlatSdk.loadMaxUid(context))
                .send(context);
    }
}
