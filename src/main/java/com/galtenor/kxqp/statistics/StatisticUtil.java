/*
 * Sends each usage event to StatisticsManager2 as a StatBean of category, action and value. Each
 * public method picks one category constant and one action constant and builds the value, mostly
 * with appValue for per-app events. report is the single path to the manager.
 */
package com.galtenor.kxqp.statistics;

import android.content.Context;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.staticslio.StatisticsManager2;
import com.galtenor.staticslio.bean.StatBean;

/**
 * The app's usage events, each reported as a statistics bean: a category for the screen or
 * feature, an action for what happened, and a value telling the item apart (package and user).
 */
public class StatisticUtil {
    static final int CATEGORY_RECOMMEND_DIALOG = 1;
    static final int CATEGORY_APP_LAUNCH = 2;
    static final int CATEGORY_NOTIFICATION = 3;
    static final int CATEGORY_MAIN = 4;
    static final int CATEGORY_TURBO = 5;

    /**
     * Action numbers are shared across categories: ACTION_SHOW is used with the recommend dialog,
     * notification, main and turbo categories.
     */
    static final int ACTION_SHOW = 1;
    static final int ACTION_CLICK = 2;
    static final int ACTION_SKIP = 3;
    static final int ACTION_BACK = 4;
    static final int ACTION_SUCCESS = 5;
    static final int ACTION_FAILED = 6;
    static final int ACTION_DISMISS = 7;
    static final int ACTION_IGNORE = 8;
    static final int ACTION_FROM_SHORTCUT = 9;

    static void report(Context context, int category, int action, String value) {
        StatisticsManager2 manager = StatisticsManager2.getInstance(context);
        // If getInstance returns null, the event is dropped with no error.
        if (manager != null) {
            manager.report(new StatBean(category, action, value));
        }
    }

    static String appValue(String pkg, int uid) {
        // Package "com.a" and uid 10 give "com.a_10"; through string concatenation, a null package
        // becomes "null_10".
        return pkg + "_" + uid;
    }

    public static void reportRecommendDialogSkip(Context context) {
        // The recommend dialog's skip and back events carry a null value.
        report(context, CATEGORY_RECOMMEND_DIALOG, ACTION_SKIP, null);
    }

    public static void reportRecommendDialogBack(Context context) {
        report(context, CATEGORY_RECOMMEND_DIALOG, ACTION_BACK, null);
    }

    public static void reportRecommendDialogShowOneKey(Context context) {
        report(context, CATEGORY_RECOMMEND_DIALOG, ACTION_SHOW, "one_key");
    }

    /**
     * @param result the launch details as JSON
     */
    public static void reportAppLaunchFromShortcut(String result, Context context, GaltenorAppInfo appInfo, boolean onlyIcon) {
        // When onlyIcon is true, the result gets the prefix "icon:", so result "x" is sent as
        // "icon:x".
        report(context, CATEGORY_APP_LAUNCH, ACTION_FROM_SHORTCUT, (onlyIcon ? "icon:" : "") + result);
    }

    public static void reportColdLaunchFailed(Boolean launched, Context context, String pkg, int uid) {
        // A null launched counts as not launched: ("com.a", 10) gives "com.a_10_first", and true
        // gives "com.a_10_launched".
        report(context, CATEGORY_APP_LAUNCH, ACTION_FAILED,
                appValue(pkg, uid) + (launched != null && launched ? "_launched" : "_first"));
    }

    public static void reportAppLaunchSuccess(String pkg, int uid, int inner, int arm64, boolean onlyIcon,
                                              int fromMid, Context context) {
        // Fields join with underscores in a fixed order: com.a, uid 10, inner 1, arm64 0, icon
        // only and fromMid 2 give "com.a_10_1_0_1_2".
        report(context, CATEGORY_APP_LAUNCH, ACTION_SUCCESS, appValue(pkg, uid) + "_" + inner + "_" + arm64
                + "_" + (onlyIcon ? 1 : 0) + "_" + fromMid);
    }

    public static void reportNotificationShow(Context context, int uid, String pkg) {
        report(context, CATEGORY_NOTIFICATION, ACTION_SHOW, appValue(pkg, uid));
    }

    public static void reportAddGameClick(Context context) {
        report(context, CATEGORY_MAIN, ACTION_CLICK, "add_game");
    }

    public static void reportExitDialogShown(Context context) {
        report(context, CATEGORY_MAIN, ACTION_SHOW, "exit_dialog");
    }

    public static void reportTurboDialogShow(Context context, String pkg, int userId) {
        // Turbo show, ignore and dismiss share the same per-app value, so only the action tells
        // them apart.
        report(context, CATEGORY_TURBO, ACTION_SHOW, appValue(pkg, userId));
    }

    public static void reportTurboIgnore(Context context, String pkg, int userId) {
        report(context, CATEGORY_TURBO, ACTION_IGNORE, appValue(pkg, userId));
    }

    public static void reportTurboDismiss(Context context, String pkg, int userId) {
        report(context, CATEGORY_TURBO, ACTION_DISMISS, appValue(pkg, userId));
    }
}
