package com.galtenor.app;

import android.content.Context;

import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;

/**
 * The app's run-time state shared between its screens (touch, drag, animation and stream flags),
 * and what its channel allows.
 */
public class AppConfig {
    /** Main channel ids of the store builds that carry the Huawei SDK and its privacy rules. */
    public static final int PRIMARY_CHANNEL = 10141;
    public static final int SECONDARY_CHANNEL = 10142;

    // touch, drag and edit state of the home grid
    public static int touchMode = -1;
    public static boolean gridTouching;
    public static boolean isDragTouching;
    public static boolean isDragging;
    public static boolean isDragMode;
    public static int dragUid = -1;
    public static int currentUid = -1;
    public static int currentMode;
    public static int lockState;
    public static int scrollLockState = -1;
    public static int editingPosition = -1;
    public static boolean isPopupShowing;
    public static boolean isSelectingToAdd;
    public static boolean flag;

    // animations
    public static boolean animationEnabled = true;
    public static boolean animationShowing;
    public static boolean iconAnimating;
    public static boolean flyAnimating;
    public static boolean handGuideShowing;
    public static boolean isAdAnimating;

    // news stream
    public static int streamStatus;
    public static boolean streamTouching;
    public static boolean streamIntercept;
    public static boolean streamRefresh;
    public static int webScrollState = -1;
    public static int lastWebScrollState = -1;

    // app life and launches
    public static boolean homeKeyPressed;
    public static boolean stayInBackground;
    public static boolean movedToBackground;
    public static boolean skipSplash;
    public static boolean ptLoadingShown;
    public static boolean payStateSynced;
    public static boolean noPrivilege;
    public static boolean launchAsArm64;
    public static boolean launchWithHelper;
    public static boolean ralArm64;
    public static boolean arm64Launching;
    public static boolean isInstallingArm64;

    public static boolean isPrimaryChannel(Context context) {
        return DualaidApkInfoUser.getMainChId(context) == PRIMARY_CHANNEL;
    }

    public static boolean isSecondaryChannel(Context context) {
        return DualaidApkInfoUser.getMainChId(context) == SECONDARY_CHANNEL;
    }

    /** A store channel whose privacy rules hold back SDKs until the user agrees. */
    public static boolean isRestrictedChannel(Context context) {
        return isPrimaryChannel(context) || isSecondaryChannel(context);
    }

    /** A build running on a Huawei device, where the same rules hold. */
    public static boolean isRestrictedFlavor(Context context) {
        return isHuawei(context);
    }

    public static boolean isHuawei(Context context) {
        return PhoneInfoUser.isHuaweiPhone();
    }

    public static boolean isHuaweiSdkEnabled(Context context) {
        return isRestrictedChannel(context) && isHuawei(context);
    }

    public static boolean shouldHideRecommend(Context context) {
        return isRestrictedChannel(context) && isHuawei(context);
    }

    public static boolean shouldExtendBlackList(Context context) {
        return isRestrictedChannel(context);
    }
}
