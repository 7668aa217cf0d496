/*
 * Asks a remote trial endpoint to start, query or expiry-check free trials of several kinds. It
 * stores the returned flags and end times locally and reports the outcome through a TrialListener.
 * Each public request builds an action/type map with ParamBuilder and moves onto the IO thread
 * pool. It then reaches requestFreeTrial, which adds device and app fields, turns them into a URL
 * with a query string, and routes the JSON reply by its echoed action to one of three handlers.
 * The handlers share trialStore and the PREFS_ALIPAY preference keys. The expiry check is
 * throttled through FREE_LAST_CHECK_TIME, which is written only after a matching check reply or
 * when no trial is active.
 */
package com.galtenor.kxqp.freetrial;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.bean.ActivityTicketBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.UpdateChecker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 免费试用的激活、状态查询与过期检查
 */
public class FreeTrialManager2 {
    /**
     * Built on the first getInstance call; the second null check inside the class lock stops a
     * thread that waited on the lock from constructing another manager.
     */
    private static FreeTrialManager2 instance;

    /**
     * Three days in seconds: 3 × 86400 = 259200.
     */
    public static final long trialPeriodSeconds = TimeUnit.DAYS.toSeconds(3);

    /**
     * When true, every successful HTTP reply is replaced by canned JSON for the requested action,
     * and checkFreeTimeout skips its 30-minute throttle.
     */
    public static boolean mockMode = false;

    /**
     * Held as the application context, so the singleton does not retain whatever Activity or
     * Service was passed in.
     */
    private final Context context;
    /**
     * Per-kind trial flags, read before and written after each reply so handlers can compare the
     * old state with the new one.
     */
    private FreeTrialStatus trialStore;

    private FreeTrialManager2(Context context){
        this.context = context.getApplicationContext();
        trialStore = FreeTrialStatus.getInstance(context);
    }

    /**
     * The context of the first call decides the instance; contexts passed in later calls are
     * ignored.
     */
    public static FreeTrialManager2 getInstance(Context context) {
        if (instance == null) {
            synchronized (FreeTrialManager2.class) {
                if (instance == null) {
                    instance = new FreeTrialManager2(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sends action 3 with no type, so requestFreeTrial defaults the type to "all"; the reply goes
     * to handleCheckStatus.
     */
    public void checkFreeTrialStatus(FreeTrialCallbacks.TrialListener listener) {
        Map<String, Object> params = new ParamBuilder().add(PARAM_ACTION, ACTION_STATUS).build();
        tryFreeTrialAsync(params, listener);
    }

    /**
     * For this type only, handleAddResult also sets the can-trial status to 3 or 2, and
     * requestFreeTrial reports a statistics event before sending.
     */
    public void tryVipFreeTrial(FreeTrialCallbacks.TrialListener listener) {
        DebugLog.debug(TAG, "tryVipFreeTrial: ");
        Map<String, Object> params = new ParamBuilder()
                .add(PARAM_ACTION, ACTION_ADD)
                .add(PARAM_TYPE, TYPE_VIP)
                .build();
        tryFreeTrialAsync(params, listener);
    }

    public void tryNoAdFreeTrial(FreeTrialCallbacks.TrialListener listener) {
        DebugLog.debug(TAG, "tryNoAdFreeTrial: ");
        Map<String, Object> params = new ParamBuilder()
                .add(PARAM_ACTION, ACTION_ADD)
                .add(PARAM_TYPE, TYPE_NO_AD)
                .build();
        tryFreeTrialAsync(params, listener);
    }

    /**
     * adVip stores the VIP flag and end time like "free" does, but leaves the can-trial status
     * untouched.
     */
    public void tryNoAdVipFreeTrial(FreeTrialCallbacks.TrialListener listener) {
        DebugLog.debug(TAG, "tryNoAdVIPFreeTrial: ");
        Map<String, Object> params = new ParamBuilder()
                .add(PARAM_ACTION, ACTION_ADD)
                .add(PARAM_TYPE, TYPE_VIP_AD)
                .build();
        tryFreeTrialAsync(params, listener);
    }


    /**
     * ticket must be non-null because getTicketId is called on it directly. A coupon reply changes
     * neither the VIP flag nor the end time, and the listener gets onSuccessWithState but not
     * onSuccess.
     */
    public void tryCouponFreeTrial(ActivityTicketBean ticket, FreeTrialCallbacks.TrialListener listener) {
        DebugLog.debug(TAG, "tryCouponFreeTrial: ");
        Map<String, Object> params = new ParamBuilder()
                .add(PARAM_ACTION, ACTION_ADD)
                .add(PARAM_TYPE, TYPE_COUPON)
                .add(PARAM_TICKET_ID, ticket.getTicketId())
                .build();
        tryFreeTrialAsync(params, listener);
    }

    /**
     * Moves the whole request onto the IO pool so the caller never waits for the network.
     */
    private void tryFreeTrialAsync(final Map<String, Object> params, final FreeTrialCallbacks.TrialListener listener) {
        DebugLog.debug(TAG, "tryFreeTrialAsyn: ");
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                requestFreeTrial(params, listener);
            }
        });
    }

    private void requestFreeTrial(Map<String, Object> params, FreeTrialCallbacks.TrialListener listener) {
        DebugLog.debug(TAG, "tryFreeTrial: ");
        // Common device and build fields go in first and the caller's map last. The LinkedHashMap
        // keeps that order in the URL, and a caller key equal to a common key overwrites it.
        Map<String, Object> finalParams = new ParamBuilder()
                .add("sdkver", DualaidApkInfoUser.getOTAVersion(context))
                .add("vc", DualaidApkInfoUser.getApkVersion(context))
                .add("vn", DualaidApkInfoUser.getApkVersionName(context))
                .add("compver", DualaidApkInfoUser.getCompVersion(context))
                .add("mainver", DualaidApkInfoUser.getCurrentMainVersion(context))
                .add("chid", DualaidApkInfoUser.getApkMainCh(context))
                .add("subchid", DualaidApkInfoUser.getApkSubCh(context))
                .add("uid", UpdateChecker.getInstance(context).getUid())
                .add("aid", PayUtil.getSdCardIdentify(context))
                .add("im", PhoneInfoUser.getImei(context))
                .add("rid", SpAesUtil.getInstance().getUserId(context))
                .add("issl", "0")
                .add("level", GlobalConfigManager.getLevel(context))
                .add("pkgName", context.getPackageName())
                .addAll(params)
                .build();

        // Missing keys fall back to check-expired and "all". Every caller here stores action as an
        // Integer, which the unchecked cast in orDefault relies on.
        final int action = orDefault(finalParams.get(PARAM_ACTION), ACTION_CHECK_EXPIRED);
        final String type = orDefault(finalParams.get(PARAM_TYPE), TYPE_ALL);
        // E.g. a caller map {action=3} yields base?&sdkver=…&pkgName=…&action=3, with null or
        // empty values left out.
        StringBuilder builder = buildTrialUrl(CommonData.FREE_TRIAL_URL, finalParams);

        String url = builder.toString();
        DebugLog.debug(TAG, "url：" + url);

        // Only a VIP add request is counted, once per request and before the network call,
        // whatever the outcome.
        if (action == ACTION_ADD && TextUtils.equals(type, TYPE_VIP)) {
            Log.d(TAG, "tryFreeTrial: ACTION_ADD TYPE_VIP");
            StatisticsManager2.getInstance().newBuilder().setDescription("3天VIP试用请求次数").setEventId(106000).setCategory(5).build().report(context);
        }

        HttpRequestHelper.getInstance().fetch(url, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {

                // Mock replies replace the real body. For an add, the "freeFlag" key is renamed to
                // the requested type so handleAddResult finds its entry. The single-quoted JSON is
                // accepted by org.json's lenient parser.
                if (FreeTrialManager2.mockMode) {
                    if (action == ACTION_ADD) {
                        String mock = "{    'code':1,    'msg':'success',    'data':{        'action':1,        'time':1586484171,        'trial':{            'freeFlag':{                'flag':1,                'endTime':1587903317            }        }    }}";
                        response = mock.replace("freeFlag", type);
                    } else if (action == ACTION_CHECK_EXPIRED) {
                        response = "{  'code': 1,  'msg': 'success',  'data': {    'action': 2,    'time': 1586484171,    'trial': {      'free': {        'flag': 2,        'endTime': 1587903317      },      'multi': {        'flag': 2,        'endTime': 1587903317      },      'ad': {        'flag': 2,        'endTime': 1587903317      },      'coupon': {         'flag': 2,        'endTime': 1587903317        },      'adVip': {         'flag': 2,        'endTime': 1587903317        }      }    }  }";
                    } else if (action == ACTION_STATUS) {
                        response = "{    'code':1,    'msg':'success',    'data':{        'action':3,        'time':1586484171,        'trial':{            'free':{                'flag':1,                'endTime':1587903317,            }        }    }}";
                    }
                }

                DebugLog.debug(TAG, "onSuccess: response = " + response);
                try {
                    JSONObject result = new JSONObject(response);
                    int code = result.optInt("code");
                    // Only code 1 counts as success. Any other code, a null data object (whose
                    // optInt call throws into the generic catch) or unparsable text ends in
                    // notifyError.
                    if (code == 1) {
                        JSONObject data = result.optJSONObject("data");
                        Log.d(TAG, "onSuccess: data = " + data + ", action=" + action);
                        // The reply must echo the action that was sent; a mismatch becomes an
                        // error instead of being routed to the wrong handler.
                        if (data.optInt("action") == action) {
                            if (action == ACTION_ADD) {
                                handleAddResult(data, type, listener);
                            } else if (action == ACTION_CHECK_EXPIRED) {
                                // This stamp is what the 30-minute throttle in checkFreeTimeout
                                // reads. Failed or mismatched replies leave the old stamp, so the
                                // next call retries.
                                PrefsHelper.putLong(context, PREFS_ALIPAY, FREE_LAST_CHECK_TIME, System.currentTimeMillis());
                                handleCheckExpired(data, listener);
                            } else if (action == ACTION_STATUS) {
                                handleCheckStatus(data, listener);
                            } else {
                                notifyError(listener, "unknown action");
                            }
                        } else {
                            notifyError(listener, "not request action");
                        }
                    } else {
                        notifyError(listener, "code = " + code + " msg = " + result.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyError(listener, "JSONException");
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(listener, "Exception");
                }
            }

            @Override
            public void onFailure(String info) {
                DebugLog.debug(TAG, "onFailed: info = " + info);
                notifyError(listener, "onFailed");
            }
        });
    }

    /**
     * The message only reaches the debug log; onError gets no detail, and a null listener is
     * allowed.
     */
    private void notifyError(FreeTrialCallbacks.TrialListener listener, String msg) {
        DebugLog.debug(TAG, "onError msg:" + msg);
        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * 免费试用激活结果的处理
     */
    private void handleAddResult(JSONObject data, final String type, FreeTrialCallbacks.TrialListener listener) throws JSONException {
        // A zero or missing flag is only logged, so the listener then gets neither success nor
        // error. lastResult and currentResult stay false for a type the switch does not name, such
        // as "all".
        DebugLog.debug(TAG, "handlerAddResult: ");
        JSONObject trial = data.optJSONObject("trial");
        if (trial != null) {
            JSONObject typeResult = trial.optJSONObject(type);
            if (typeResult != null) {
                int flag = typeResult.optInt("flag", 0);
                if (flag != 0) {
                    long endTime = typeResult.optLong("endTime", 0);
                    boolean lastResult = false;
                    boolean currentResult = false;

                    switch (type) {
                        case TYPE_VIP:
                        case TYPE_COUPON:
                        case TYPE_VIP_AD: {
                            PayUtil.resetLastCheckTime();
                            // lastResult is read before the store changes, so the listener can
                            // compare states before and after activation; for a coupon the VIP
                            // flag is not stored, yet currentResult still reports what the
                            // returned flag means as a VIP status.
                            lastResult = trialStore.isVipFreeTrialActive();
                            //设置VIP试用状态，优惠券不对vip状态和过期时间产生影响
                            if (type != TYPE_COUPON) {
                                trialStore.setVipFreeTrialStatus(flag);
                                PrefsHelper.putLong(context, PREFS_ALIPAY, KEY_TRAIL_ENDTIME, endTime);
                            }
                            currentResult = trialStore.isVipStatusActive(flag);
                            // 只有vip试用，才会更新这个状态变量
                            if (type == TYPE_VIP) {
                                // A flag that isVipStatusActive accepts stores 3; any other
                                // nonzero flag stores 2.
                                trialStore.setCanFreeTrialStatus(currentResult ? 3 : 2);
                            }
                        }
                        break;
                        case TYPE_MULTI:
                            lastResult = trialStore.isMultiFreeTrialActive();
                            //设置多管试用状态
                            trialStore.setMultiFreeTrialStatus(flag);
                            currentResult = trialStore.isMultiStatusActive(flag);
                            PrefsHelper.putLong(context, PREFS_ALIPAY, KEY_MULTI_TRAIL_ENDTIME, endTime);
                            break;
                        case TYPE_NO_AD: {
                            lastResult = trialStore.isNoAdFreeTrialUsable();
                            trialStore.setNoAdFreeTrialStatus(flag);
                            currentResult = trialStore.isNoAdStatusActive(flag);
                            PrefsHelper.putLong(context, PREFS_ALIPAY, NO_AD_TRAIL_ENDTIME, endTime);
                        }
                        break;
                    }

                    // Coupon callers receive onSuccessWithState only; every other type gets
                    // onSuccess first and then onSuccessWithState(before, after).
                    if (listener != null) {
                        if (type != TYPE_COUPON) {
                            listener.onSuccess();
                        }
                        listener.onSuccessWithState(lastResult, currentResult);
                    }
                } else {
                    DebugLog.debug(TAG, "handlerAddResult get default value, type = " + type);
                }
            } else {
                notifyError(listener, "handlerAddResult typeResult empty");
            }
        } else {
            notifyError(listener, "handlerAddResult trial empty");
        }
    }

    /**
     * 免费试用的过期检查
     */
    private void handleCheckExpired(JSONObject data, FreeTrialCallbacks.TrialListener listener) {
        DebugLog.debug(TAG, "handlerCheckExpired: ");
        JSONObject trial = data.optJSONObject("trial");
        if (trial != null) {
            // Each current value starts equal to its last one, so a kind missing from the reply
            // keeps its state and raises no timeout.
            boolean lastFreeTrailResult = trialStore.isVipFreeTrialActive();
            boolean currentFreeTrailResult = lastFreeTrailResult;
            boolean lastMultiTrailResult = trialStore.isMultiFreeTrialActive();
            boolean currentMultiTrailResult = lastMultiTrailResult;
            boolean lastNoAdTailResult = trialStore.isNoAdFreeTrialUsable();
            boolean currentNoAdTailResult = lastNoAdTailResult;

            List<String> types = new ArrayList<>();
            // vip状态只按第一个有结果的vip类型更新一次
            boolean needUpdateVipStatus = false;
            // Only kinds active locally are looked up in the reply, so this check never turns an
            // inactive trial on. The type sent in the request does not change this list.
            if (lastFreeTrailResult) {
                types.add(TYPE_VIP);
                types.add(TYPE_VIP_AD);
            }
            if (lastMultiTrailResult) {
                types.add(TYPE_MULTI);
            }
            if (lastNoAdTailResult) {
                types.add(TYPE_NO_AD);
            }


            // "free" is queued before "adVip". When both carry a nonzero flag, "free" sets the VIP
            // state and "adVip" is ignored; if "free" is missing or zero, "adVip" sets it.
            for (String type : types) {
                JSONObject typeResult = trial.optJSONObject(type);
                if (typeResult != null) {
                    int flag = typeResult.optInt("flag", 0);
                    if (flag != 0) {
                        switch (type) {
                            case TYPE_VIP:
                                // No break here: after a flag of 2 clears the can-trial status,
                                // control falls through into the adVip block so "free" also
                                // updates the shared VIP state.
                                if (flag == 2) {
                                    trialStore.setCanFreeTrialStatus(2);
                                }
                            case TYPE_VIP_AD: {
                                if (!needUpdateVipStatus) {
                                    trialStore.setVipFreeTrialStatus(flag);
                                    currentFreeTrailResult = trialStore.isVipStatusActive(flag);
                                    if (!currentFreeTrailResult) {
                                        // lastFreeTrailResult is always true at this point, since
                                        // VIP types are queued only when it was; the
                                        // needUpdateVipStatus guard limits this timeout to one
                                        // call per check.
                                        if (listener != null && lastFreeTrailResult) {
                                            listener.onVipFreeTimeOut();
                                        }
                                    }
                                    needUpdateVipStatus = true;
                                }
                            }
                            break;
                            case TYPE_MULTI: {
                                trialStore.setMultiFreeTrialStatus(flag);
                                currentMultiTrailResult = trialStore.isMultiStatusActive(flag);
                                // Timeouts fire only on an active-to-inactive change, so a reply
                                // that keeps the trial active stays silent.
                                if (lastMultiTrailResult && !currentMultiTrailResult) {
                                    if (listener != null) {
                                        listener.onMultiFreeTimeOut();
                                    }
                                }
                            }
                            break;
                            case TYPE_NO_AD: {
                                trialStore.setNoAdFreeTrialStatus(flag);
                                currentNoAdTailResult = trialStore.isNoAdStatusActive(flag);
                                if (lastNoAdTailResult && !currentNoAdTailResult) {
                                    if (listener != null) {
                                        listener.onNoAdFreeTimeOut();
                                    }
                                }
                            }
                            break;
                        }
                    } else {
                        DebugLog.debug(TAG, "handlerCheckExpired get default value, type = " + type);
                    }
                }
            }

            // Runs whenever a trial object was present, even if no kind was queued or matched.
            PayUtil.resetLastCheckTime();
            if (listener != null) {
                listener.onSuccess();
                listener.onSuccessWithVipFreeStatus(lastFreeTrailResult, currentFreeTrailResult);
                listener.onSuccessWithMultiFreeStatus(lastMultiTrailResult, currentMultiTrailResult);
                listener.onSuccessWithNoAdFreeStatus(lastNoAdTailResult, currentNoAdTailResult);
                // Multi and no-ad changes count only while VIP is inactive afterwards. Example:
                // VIP true→true with multi true→false makes no call; VIP false→false with no-ad
                // true→false makes one.
                boolean needNotifyStatusChanged = (lastFreeTrailResult != currentFreeTrailResult) ||
                        (!currentFreeTrailResult && (lastMultiTrailResult != currentMultiTrailResult || lastNoAdTailResult != currentNoAdTailResult));
                if (needNotifyStatusChanged) {
                    listener.onSuccessWithStatusChange();
                }
            }
        } else {
            notifyError(listener, "handlerCheckExpired trial empty");
        }
    }


    /**
     * 单纯的检查免费试用状态
     */
    private void handleCheckStatus(JSONObject data, FreeTrialCallbacks.TrialListener listener) {
        // Only the VIP entry is read. When it is missing, the method returns without calling the
        // listener at all.
        DebugLog.debug(TAG, "handlerCheckStatus: ");
        JSONObject trial = data.optJSONObject("trial");
        if (trial != null) {
            JSONObject freeResult = trial.optJSONObject(TYPE_VIP);
            if (freeResult != null) {
                int type = freeResult.optInt("flag", 0);
                long endTime = freeResult.optLong("endTime", 0);
                // A zero end time is not written, so the stored one is kept. The raw flag becomes
                // the can-trial status, which the other handlers set only to 3 or 2.
                if (endTime != 0) {
                    PrefsHelper.putLong(context, PREFS_ALIPAY, KEY_TRAIL_ENDTIME, endTime);
                }
                if (type != 0) {
                    trialStore.setCanFreeTrialStatus(type);
                } else {
                    DebugLog.debug(TAG, "handlerCheckStatus get default value, type = " + TYPE_VIP);
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        } else {
            notifyError(listener, "handlerCheckStatus trial empty");
        }
    }

    /**
     * Requests every kind, but handleCheckExpired still picks which kinds to read from the local
     * state.
     */
    public void checkAllFreeTrial(final FreeTrialCallbacks.TrialListener listener) {
        checkFreeTimeout(TYPE_ALL, listener);
    }

    /**
     * 检查免费试用是否过期，30分钟内只检查一次（mockMode除外）
     */
    public void checkFreeTimeout(final String type, final FreeTrialCallbacks.TrialListener listener) {
        // The throttle test runs on the IO pool too. Its early returns call no listener method, so
        // callers get no reply when throttled or when no trial is active.
        DebugLog.debug(TAG, "checkFreeTimeout: ");
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                long checkPeriod = TimeUnit.MINUTES.toMillis(30);
                long checkTime = System.currentTimeMillis();
                long lastCheckTime = PrefsHelper.getLong(context, PREFS_ALIPAY, FREE_LAST_CHECK_TIME, 0L);

                DebugLog.debug(TAG, "checkFreeTimeout: lastCheckTime = " + lastCheckTime);
                // 30 minutes = 1,800,000 ms; a gap of 900,000 ms is skipped while 2,000,000 ms
                // proceeds. Math.abs makes a stored time in the future count as recent too.
                if (!mockMode && Math.abs(checkTime - lastCheckTime) < checkPeriod) {
                    return;
                }
                boolean freeStatus = trialStore.isVipOrFreeTrialActive();
                DebugLog.debug(TAG, "checkFreeTimeout: freeStatus = " + freeStatus);
                if (!freeStatus) {
                    // With nothing to expire, the time is stamped so the next 30 minutes skip even
                    // this local check.
                    PrefsHelper.putLong(context, PREFS_ALIPAY, FREE_LAST_CHECK_TIME, checkTime);
                    return;
                }

                Map<String, Object> params = new ParamBuilder()
                        .add(PARAM_ACTION, ACTION_CHECK_EXPIRED)
                        .add(PARAM_TYPE, type)
                        .build();
                // Called directly because this runnable already runs on the IO pool.
                requestFreeTrial(params, listener);
            }
        });
    }


    private static final String TAG = "FreeTrialUtil";

    /**
     * Keys of the caller-supplied part of the query; requestFreeTrial reads action and type back
     * from the merged map.
     */
    private static final String PARAM_ACTION = "action";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_TICKET_ID = "ticketId";

    //action传值
    private static final int ACTION_ADD = 1;
    /**
     * The server echoes this code in data.action, and requestFreeTrial rejects replies whose echo
     * differs.
     */
    private static final int ACTION_CHECK_EXPIRED = 2;
    private static final int ACTION_STATUS = 3;

    //type传值
    private static final String TYPE_VIP = "free";
    /**
     * Each type string is both the request's type value and the key of that kind's entry inside
     * the reply's trial object.
     */
    private static final String TYPE_MULTI = "multi";
    private static final String TYPE_NO_AD = "ad";
    private static final String TYPE_COUPON = "coupon";
    private static final String TYPE_VIP_AD = "adVip";
    private static final String TYPE_ALL = "all";

    /**
     * Preference file and keys for the last expiry-check time in milliseconds and the per-kind end
     * times as the server returned them.
     */
    private static final String PREFS_ALIPAY = "alipay";
    private static final String FREE_LAST_CHECK_TIME = "free_last_check_time";
    private static final String KEY_TRAIL_ENDTIME = "trial_endTime";
    private static final String KEY_MULTI_TRAIL_ENDTIME = "multi_trial_endTime";
    private static final String NO_AD_TRAIL_ENDTIME = "no_ad_trial_endTime";


    /**
     * Inner builder over an insertion-ordered map, so the order of add calls becomes the order of
     * the query string.
     */
    class ParamBuilder {
        private Map<String, Object> sParams;

        public ParamBuilder() {
            sParams = new LinkedHashMap<>();
        }

        public ParamBuilder add(String key, Object value) {
            // Empty keys and values whose string form is empty are skipped. A null value becomes
            // "null" here and is kept, to be dropped later by buildTrialUrl.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(String.valueOf(value))) {
                sParams.put(key, value);
            }
            return this;
        }

        /**
         * Copies without filtering and overwrites any existing key; params must not be null.
         */
        public ParamBuilder addAll(Map<String, Object> params) {
            for (String key : params.keySet()) {
                sParams.put(key, params.get(key));
            }
            return this;
        }

        /**
         * Returns the builder's own map, not a copy.
         */
        public Map<String, Object> build() {
            return sParams;
        }
    }

    /**
     * Writes "?" and then "&key=value" for each entry with a non-empty key and value, so the query
     * begins with "?&". Values are written through String.valueOf, and a null map returns only the
     * base URL.
     */
    private StringBuilder buildTrialUrl(String baseUrl, Map<String, Object> param) {
        StringBuilder sb = new StringBuilder(baseUrl);
        if (param != null) {
            sb.append("?");
            for (String key : param.keySet()) {
                if (!TextUtils.isEmpty(key)) {
                    Object value = param.get(key);
                    if (value == null || String.valueOf(value).length() == 0) {
                        continue;
                    }
                    sb.append("&");
                    sb.append(key);
                    sb.append("=");
                    sb.append(value);
                }
            }
        }
        return sb;
    }

    /**
     * The cast is unchecked, so a value of another type is not converted, and a ClassCastException
     * appears where the result is assigned.
     */
    public <T> T orDefault(Object o, T defaultValue) {
        return o == null ? defaultValue : (T) o;
    }
}
