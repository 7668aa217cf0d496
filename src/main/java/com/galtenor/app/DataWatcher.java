/*
 * Builds and sends statistics events for the add page, the search page, the 64-bit engine offer
 * and the main page's recommendation. Every public method starts from event(), which takes a new
 * event from the StatisticsManager2 singleton with a place id and an action number, chains the
 * method's own details onto it and sends it on the given context. Nothing is kept between calls,
 * so each report stands on its own.
 */
package com.galtenor.app;

import android.content.Context;

import com.galtenor.kxqp.sdk.StatisticsManager2;

/** Watches what the user does on the add and search pages and the 64-bit engine offer. */
public class DataWatcher {

    /** Each report is a statistics event: an event id for the place, with the app and its details. */
    public static class StatisticUtil {
        /**
         * One id per place; reports under the same id are told apart only by their action: 1 to 3
         * on add and search, 1 and 2 on the engine offer, 1 on the main recommendation.
         */
        static final int EVENT_ADD = 46000;
        static final int EVENT_SEARCH = 46100;
        static final int EVENT_ENGINE_64 = 46200;
        static final int EVENT_MAIN_RECOMMEND = 46300;

        /**
         * Shared start of every report, so the id and the action are set before any detail is
         * chained.
         */
        private static StatisticsManager2 event(int eventId, int action) {
            return StatisticsManager2.getInstance().newEvent().setEventId(eventId).setAction(action);
        }

        /**
         * The path number goes in as the event's value.
         */
        public static void reportAddPath(String pkg, Context context, int path) {
            event(EVENT_ADD, 1).setPkgName(pkg).setValue(path).send(context);
        }

        /**
         * Icon and app batch adds send the same fields and differ only by action 2 against 3; the
         * version name is the value, the multi-APK flag the extra parameter.
         */
        public static void reportBatchAddIcon(Context context, String pkg, int uid, String versionName, boolean multiApk) {
            event(EVENT_ADD, 2).setPkgName(pkg).setUid(uid).setValue(versionName).setExtraParam(multiApk).send(context);
        }

        public static void reportBatchAddApp(Context context, String pkg, int uid, String versionName, boolean multiApk) {
            event(EVENT_ADD, 3).setPkgName(pkg).setUid(uid).setValue(versionName).setExtraParam(multiApk).send(context);
        }

        /**
         * Search reports carry no package or value, only the place and the action.
         */
        public static void reportAddDoubleOpenSearchIcon(Context context) {
            event(EVENT_SEARCH, 1).send(context);
        }

        public static void reportAddAppInSearch(Context context) {
            event(EVENT_SEARCH, 2).send(context);
        }

        public static void reportHotAppClickInSearch(Context context) {
            event(EVENT_SEARCH, 3).send(context);
        }

        public static void report64BitEngineDialogShow(Context context, String pkg) {
            event(EVENT_ENGINE_64, 1).setPkgName(pkg).send(context);
        }

        public static void report64BitEngineDownloadClick(Context context, String pkg) {
            event(EVENT_ENGINE_64, 2).setPkgName(pkg).send(context);
        }

        /**
         * The clicked entry's position in the list is sent with its package.
         */
        public static void reportMainRecommendClick(Context context, String pkg, int position) {
            event(EVENT_MAIN_RECOMMEND, 1).setPkgName(pkg).setPosition(position).send(context);
        }
    }
}
