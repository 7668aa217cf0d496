/*
 * Stores free-trial flags for the VIP, multi and no-ad offers plus a permission flag as ints in
 * the "alipay" preferences group via PrefsHelper, each defaulting to 0. A trial status counts as
 * active only when it equals 1, and the permission counts as allowed unless it is 2.
 * isNoAdFreeTrialUsable also turns a one-time flag into the no-ad status on its first call.
 * isVipOrFreeTrialActive combines the paid VIP check with the multi and no-ad trials.
 */
package com.galtenor.kxqp.freetrial;

import android.content.Context;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.ali.PayUtil;

/**
 * Title: FreeTrialStatus
 * <p>
 * Description: 读写本地保存的免费试用状态的类
 * </p>
 */
public class FreeTrialStatus {
    /**
     * Holds only the application context, so the singleton does not keep an Activity alive.
     */
    private static FreeTrialStatus instance;
    private final Context appContext;

    private FreeTrialStatus(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static FreeTrialStatus getInstance(Context context) {
        if (instance == null) {
            synchronized (FreeTrialStatus.class) {
                if (instance == null) {
                    instance = new FreeTrialStatus(context);
                }
            }
        }
        return instance;
    }

    public boolean isVipFreeTrialActive() {
        return isVipStatusActive(getVipFreeTrialStatus());
    }

    public void setVipFreeTrialStatus(int status) {
        PrefsHelper.putInt(appContext, "alipay", "vip_free_trial_status", status);
    }

    public int getVipFreeTrialStatus() {
        return PrefsHelper.getInt(appContext, "alipay", "vip_free_trial_status", 0);
    }

    public boolean isMultiFreeTrialActive() {
        return isMultiStatusActive(getMultiFreeTrialStatus());
    }

    public void setMultiFreeTrialStatus(int status) {
        PrefsHelper.putInt(appContext, "alipay", "multi_no_ad_free_trial_status", status);
    }

    public int getMultiFreeTrialStatus() {
        return PrefsHelper.getInt(appContext, "alipay", "multi_no_ad_free_trial_status", 0);
    }

    public boolean isNoAdFreeTrialUsable() {
        // With no status stored (0), no_ad_free_trial_flag is read once, deleted and converted: 1
        // or 3 stores status 1 and returns true, anything else, including absent, stores 2 and
        // returns false. Later calls read the stored status, so the answer is fixed after the
        // first call.
        int stateFirst = getNoAdFreeTrialStatus();
        if (stateFirst != 0) {
            return isNoAdStatusActive(stateFirst);
        }
        int status = PrefsHelper.getInt(appContext, "alipay", "no_ad_free_trial_flag", 0);
        PrefsHelper.remove(appContext, "alipay", "no_ad_free_trial_flag");
        if (status == 1 || status == 3) {
            setNoAdFreeTrialStatus(1);
            return true;
        } else {
            setNoAdFreeTrialStatus(2);
            return false;
        }
    }

    public void setNoAdFreeTrialStatus(int status) {
        PrefsHelper.putInt(appContext, "alipay", "no_ad_free_trial_status", status);
    }

    public int getNoAdFreeTrialStatus() {
        return PrefsHelper.getInt(appContext, "alipay", "no_ad_free_trial_status", 0);
    }

    public boolean canStartFreeTrial() {
        return isCanFreeStatusAllowed(getCanFreeTrialStatus());
    }

    public boolean isFreeTrialPossible() {
        // Unlike canStartFreeTrial, which allows anything but 2, this accepts only 0 (unset) and
        // 1; e.g. status 3 passes canStartFreeTrial but fails here.
        return getCanFreeTrialStatus() == 0 || getCanFreeTrialStatus() == 1;
    }

    public void setCanFreeTrialStatus(int status) {
        PrefsHelper.putInt(appContext, "alipay", "can_free_trial_status", status);
    }

    public int getCanFreeTrialStatus() {
        return PrefsHelper.getInt(appContext, "alipay", "can_free_trial_status", 0);
    }

    public boolean isVipOrFreeTrialActive() {
        // Short-circuits, so isNoAdFreeTrialUsable, which may write preferences on its first call,
        // runs only when the VIP and multi checks are false.
        return PayUtil.isVipUser(appContext, true) || isMultiFreeTrialActive() || isNoAdFreeTrialUsable();
    }

    public boolean isVipStatusActive(int status) {
        return status == 1;
    }

    public boolean isMultiStatusActive(int status) {
        return status == 1;
    }

    public boolean isNoAdStatusActive(int status) {
        return status == 1;
    }

    public boolean isCanFreeStatusAllowed(int status) {
        return status != 2;
    }
}
