/*
 * Applies free-trial results to local app state. Each public method hands the request to
 * FreeTrialManager2 together with an anonymous adapter. The adapter logs, performs side effects
 * such as toasts, preference writes and the account-switch flag, and then forwards to the caller's
 * callback. Results come only through those adapters, so the methods return nothing, and most of
 * them return early on a null context. tryFreePay builds on tryFreeTrial and reduces its outcome
 * to a status code, and checkFreeTimeout clears related local settings when a trial expires.
 */
package com.galtenor.kxqp.freetrial;

import android.content.Context;
import android.text.TextUtils;

import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.bean.ActivityTicketBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VipStatusRequester;

/**
 * Title: FreeTrialManager
 * <p>
 * Description: 根据本地状态配置操作免费试用状态的类
 * </p>
 */
public class FreeTrialManager {

    private static FreeTrialManager instance;

    private FreeTrialManager() {
    }

    /**
     * The instance holds no fields, so all state lives in preferences and in FreeTrialManager2.
     */
    public static FreeTrialManager getInstance() {
        if (instance == null) {
            synchronized (FreeTrialManager.class) {
                if (instance == null) {
                    instance = new FreeTrialManager();
                }
            }
        }
        return instance;
    }

    /**
     * On error only a network toast is shown and callback is never told. With a null callback,
     * even a granted trial leaves no local change.
     */
    public void rewardToNoAdFreeTrial(Context context, final RewardAdManager2.PayCallback callback) {
        if (context == null) {
            DebugLog.log("FreeTrialImpl", "rewardToNoAdFreeTrial: context is null");
            return;
        }
        DebugLog.log("FreeTrialImpl", "rewardToNoAdFreeTrial: ");
        FreeTrialManager2.getInstance(context).tryNoAdFreeTrial(new FreeTrialCallbacks.BaseTrialAdapter() {
            @Override
            public void onError() {
                DebugLog.log("FreeTrialImpl", "rewardToNoAdFreeTrial onError: ");
                ToastUtil.showToast(context, R.string.network_error);
            }

            @Override
            public void onSuccess() {
                DebugLog.log("FreeTrialImpl", "rewardToNoAdFreeTrial onSuccess: ");
            }

            @Override
            public void onSuccessWithState(boolean freeB, boolean freeA) {
                DebugLog.log("FreeTrialImpl", "rewardToNoAdFreeTrial onSuccessWithState: freeB = " + freeB + " freeA = " + freeA);
                if (callback == null) {
                    return;
                }
                // When freeA is true, the switch flag is set and onFailure runs before
                // onFreeResult(true). When freeA is false, only onFreeResult(false) is called.
                if (freeA) {
                    SpAesUtil.getInstance().setSwitchAccount(context, true);
                    ToastUtil.showToast(context, R.string.no_ad_free_trial_toast);
                    callback.onFailure();
                }
                callback.onFreeResult(freeA);
            }
        });
    }

    /**
     * Same flow as rewardToNoAdFreeTrial, except that a grant also calls GameUtil.onClickRight and
     * shows a different toast.
     */
    public void rewardToNoAdVipFreeTrial(Context context, final RewardAdManager2.PayCallback callback) {
        if (context == null) {
            DebugLog.log("FreeTrialImpl", "rewardToNoAdVIPFreeTrial: context is null");
            return;
        }
        DebugLog.log("FreeTrialImpl", "rewardToNoAdVIPFreeTrial: ");
        FreeTrialManager2.getInstance(context).tryNoAdVipFreeTrial(new FreeTrialCallbacks.BaseTrialAdapter() {
            @Override
            public void onError() {
                DebugLog.log("FreeTrialImpl", "rewardToNoAdVIPFreeTrial onError: ");
                ToastUtil.showToast(context, R.string.network_error);
            }

            @Override
            public void onSuccess() {
                DebugLog.log("FreeTrialImpl", "rewardToVIPFreeTrial onSuccess: ");
            }

            @Override
            public void onSuccessWithState(boolean freeB, boolean freeA) {
                DebugLog.log("FreeTrialImpl", "rewardToNoAdVIPFreeTrial onSuccessWithState: freeB = " + freeB + " freeA = " + freeA);
                if (callback == null) {
                    return;
                }
                if (freeA) {
                    SpAesUtil.getInstance().setSwitchAccount(context, true);
                    GameUtil.onClickRight(context);
                    ToastUtil.showToast(context, R.string.free_trial_dialog_sure);
                    callback.onFailure();
                }
                callback.onFreeResult(freeA);
            }
        });
    }

    /**
     * Only onError, onSuccess and onSuccessWithState reach listener; any other callback from
     * FreeTrialManager2 lands in BaseTrialAdapter's empty bodies.
     */
    public void tryFreeTrial(final Context context, final FreeTrialCallbacks.BaseTrialAdapter listener) {
        if (context == null) {
            DebugLog.log("FreeTrialImpl", "tryFreeTrial: context is null");
            return;
        }
        DebugLog.log("FreeTrialImpl", "tryFreeTrial");
        FreeTrialManager2.getInstance(context).tryVipFreeTrial(new FreeTrialCallbacks.BaseTrialAdapter() {
            @Override
            public void onError() {
                DebugLog.log("FreeTrialImpl", "tryFreePay onError: ");
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onSuccessWithState(boolean freeB, boolean freeA) {
                DebugLog.log("FreeTrialImpl", "tryFreePay onSuccessWithState: freeB = " + freeB + " freeA = " + freeA);
                // Grant side effects run before listener is told, so its callback already sees the
                // switched-account flag.
                if (freeA) {
                    GameUtil.onClickRight(context);
                    SpAesUtil.getInstance().setSwitchAccount(context, true);
                }
                // These three writes happen whatever freeA is. They mark the free-pay offer as
                // opened, clear the first-start flag and hide the free-trial entry through
                // ShareUtil.
                PrefsHelper.putBoolean(context, "open_freePay", "hasOpenFreePay", true);
                PrefsHelper.putBoolean(context, "firstStart", "isFirstStart", false);
                ShareUtil.getInstance().setFreeTrialHidden(context, true);
                if (listener != null) {
                    listener.onSuccessWithState(freeB, freeA);
                }
            }
        });
    }

    public void tryCouponFreeTrial(final Context context, final ActivityTicketBean ticketBean, final FreeTrialCallbacks.BaseTrialAdapter listener) {
        if (context == null) {
            DebugLog.log("FreeTrialImpl", "tryCouponFreeTrial: context is null");
            return;
        }
        // A null ticket is only logged, and the request still goes ahead with it.
        if (ticketBean == null) {
            DebugLog.log("FreeTrialImpl", "tryCouponFreeTrial: ticketBean is null");
        }
        FreeTrialManager2.getInstance(context).tryCouponFreeTrial(ticketBean, new FreeTrialCallbacks.BaseTrialAdapter() {
            @Override
            public void onError() {
                DebugLog.log("FreeTrialImpl", "tryCouponFreeTrial onError: ");
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onSuccess() {
                DebugLog.log("FreeTrialImpl", "tryCouponFreeTrial onSuccess: ");
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onSuccessWithState(boolean freeB, boolean freeA) {
                DebugLog.log("FreeTrialImpl", "tryCouponFreeTrial onSuccessWithState: freeB = " + freeB + " freeA = " + freeA);
                // Without a listener the result is dropped entirely, including the grant side
                // effects, the status request and the statistics event.
                if (listener == null) {
                    return;
                }
                // Here listener hears the result before the toast and account-switch changes,
                // which is the reverse of tryFreeTrial's order.
                listener.onSuccessWithState(freeB, freeA);
                if (freeA) {
                    ToastUtil.showToast(context, R.string.get_vip_success);
                    GameUtil.onClickRight(context);
                    SpAesUtil.getInstance().setSwitchAccount(context, true);
                }
                String ticketId = ticketBean.getTicketId();
                // An empty id skips both the follow-up VIP status request, which reports to the
                // same listener, and the statistics event. An id that is non-empty but fails
                // isValidTicketId still triggers the status request.
                if (!TextUtils.isEmpty(ticketId)) {
                    VipStatusRequester vipStatusRequester = new VipStatusRequester();
                    vipStatusRequester.requestVipStatus(context, listener);
                    if (ActivityTicketBean.isValidTicketId(ticketId)) {
                        //BI 点
                        StatisticsManager2.getInstance().builder()
                                .setDescription("一元抢购使用试用优惠券成功")
                                .setPriKey1(57000)
                                .setPriKey2(10)
                                .setIntKey0(4)
                                .build()
                                .setStringKey0("" + ticketBean.getStartTime())
                                .send(context);
                    }
                }
            }
        });
    }

    /**
     * Maps tryFreeTrial's outcome to codes: an error gives 3, freeA true gives 1, and anything
     * else gives 2. onSuccess alone reports nothing, and all of tryFreeTrial's preference writes
     * still happen.
     */
    public void tryFreePay(final Context context, final FreeTrialCallbacks.StatusCallback callback) {
        tryFreeTrial(context, new FreeTrialCallbacks.BaseTrialAdapter() {
            @Override
            public void onError() {
                DebugLog.log("FreeTrialImpl", "tryFreePay onError: ");
                if (callback != null) {
                    callback.onStatusChanged(3);
                }
            }

            @Override
            public void onSuccess() {
                DebugLog.log("FreeTrialImpl", "tryFreePay onSuccess: ");
            }

            @Override
            public void onSuccessWithState(boolean freeB, boolean freeA) {
                DebugLog.log("FreeTrialImpl", "tryFreePay onSuccessWithState: freeB = " + freeB + " freeA = " + freeA);
                if (freeA) {
                    if (callback != null) {
                        callback.onStatusChanged(1);
                    }
                } else {
                    if (callback != null) {
                        callback.onStatusChanged(2);
                    }
                }
            }
        });
    }

    public void checkFreeTimeout(final Context context) {
        checkFreeTimeout(context, null);
    }

    /**
     * Because the wrapper is a PartialTrialAdapter, onSuccessWithState keeps its empty body, so
     * that result from checkAllFreeTrial is never forwarded. A null listener only turns off
     * forwarding.
     */
    public void checkFreeTimeout(final Context context, final FreeTrialCallbacks.PartialTrialAdapter listener) {
        DebugLog.log("FreeTrialImpl", "checkFreeTimeout: ");
        if (context == null) {
            return;
        }
        FreeTrialManager2.getInstance(context).checkAllFreeTrial(new FreeTrialCallbacks.PartialTrialAdapter() {
            @Override
            public void onError() {
                DebugLog.log("FreeTrialImpl", "checkFreeTimeout onError: ");
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onSuccess() {
                DebugLog.log("FreeTrialImpl", "checkFreeTimeout onSuccess: ");
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            // VIP-trial expiry always clears the first-start flag and the locked-app package, and
            // then always forwards. isVip feeds only the log, and commit stores the cleared
            // package before listener runs.
            @Override
            public void onVipFreeTimeOut() {
                PrefsHelper.putBoolean(context, "firstStart", "isFirstStart", false);
                boolean isVip = PayUtil.isPaid(context) || VipManager.checkVip(context, true);
                DebugLog.log("FreeTrialImpl", "checkFreeTimeout onVIPFreeTimeOut: isVip = " + isVip);
                //重置为未锁定应用状态
                context.getSharedPreferences("lock_app", Context.MODE_PRIVATE)
                        .edit()
                        .putString("lock_app_package", "")
                        .commit();
                if (listener != null) {
                    listener.onVipFreeTimeOut();
                }
            }

            @Override
            public void onMultiFreeTimeOut() {
                boolean isVip = PayUtil.isPaid(context) || VipManager.checkVip(context, true);
                DebugLog.log("FreeTrialImpl", "checkFreeTimeout onMultiFreeTimeOut: isVip = " + isVip);
                // For a paying or VIP user, multi-trial expiry changes nothing: the shrink-folder
                // preference is left alone and listener is not called.
                if (!isVip) {
                    PrefsHelper.putBoolean(context, "sundry_config", "show_shrink_folder_icon", false);
                    if (listener != null) {
                        listener.onMultiFreeTimeOut();
                    }
                }
            }

            @Override
            public void onNoAdFreeTimeOut() {
                boolean isVip = PayUtil.isPaid(context) || VipManager.checkVip(context, true);
                DebugLog.log("FreeTrialImpl", "checkFreeTimeout onNoAdFreeTimeOut: isVip = " + isVip);
                // Likewise, a VIP user gets neither the timeout toast nor the listener callback.
                if (!isVip) {
                    ToastUtil.showToast(context, R.string.no_ad_free_trial_time_out_toast);
                    if (listener != null) {
                        listener.onNoAdFreeTimeOut();
                    }
                }
            }

            // Status results are forwarded unchanged, with no local side effects.
            @Override
            public void onSuccessWithVipFreeStatus(boolean freeB, boolean freeA) {
                DebugLog.log("FreeTrialImpl", "checkFreeTimeout onSuccessWithVIPFreeStatus: freeB = " + freeB + " freeA = " + freeA);
                if (listener != null) {
                    listener.onSuccessWithVipFreeStatus(freeB, freeA);
                }
            }

            @Override
            public void onSuccessWithMultiFreeStatus(boolean freeB, boolean freeA) {
                DebugLog.log("FreeTrialImpl", "checkFreeTimeout onSuccessWithMultiFreeStatus: freeB = " + freeB + " freeA = " + freeA);
                if (listener != null) {
                    listener.onSuccessWithMultiFreeStatus(freeB, freeA);
                }
            }

            @Override
            public void onSuccessWithNoAdFreeStatus(boolean freeB, boolean freeA) {
                DebugLog.log("FreeTrialImpl", "checkFreeTimeout onSuccessWithNoAdFreeStatus: freeB = " + freeB + " freeA = " + freeA);
                if (listener != null) {
                    listener.onSuccessWithNoAdFreeStatus(freeB, freeA);
                }
            }

            @Override
            public void onSuccessWithStatusChange() {
                DebugLog.log("FreeTrialImpl", "checkFreeTimeout onSuccessWithStatusChange: ");
                if (listener != null) {
                    listener.onSuccessWithStatusChange();
                }
            }
        });
    }

    public void checkFreeTrialStatus(final Context context) {
        checkFreeTrialStatus(context, (FreeTrialCallbacks.TrialListener) null);
    }

    /**
     * Queries FreeTrialManager2 only while can_free_trial_status is still 0, its unset default.
     * For any other stored value this does nothing and listener is never called.
     */
    public void checkFreeTrialStatus(final Context context, final FreeTrialCallbacks.TrialListener listener) {
        FreeTrialManager2 freeTrialImpl = FreeTrialManager2.getInstance(context);
        FreeTrialStatus freeStatus = FreeTrialStatus.getInstance(context);
        if (freeStatus.getCanFreeTrialStatus() == 0) {
            freeTrialImpl.checkFreeTrialStatus(listener);
        }
    }
}
