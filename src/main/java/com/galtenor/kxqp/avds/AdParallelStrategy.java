/*
 * Runs an ad auction for one ad position. The configured units are split into groups, and each
 * group gets its own HandlerThread that tries its units one at a time. A separate manager thread
 * keeps a single ranked list of every unit and decides the winner. Group handlers report each
 * fill, no fill or timeout to the manager, which prunes the ranking and, once the head unit has
 * loaded or nothing is left, records the winner, posts the completion Runnable to the main thread
 * and quits the losing group threads. init must run before loadMultiAd, and destroy sets a flag
 * that every handler checks before tearing down ads and threads.
 */
package com.galtenor.kxqp.avds;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.splash.bean.AdStatus;
import com.galtenor.kxqp.splash.bean.ParallelAdBean;
import com.galtenor.kxqp.splash.bean.ParallelArrayBean;
import com.galtenor.kxqp.splash.bean.ParallelStrategyBean;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 广告并行策略
 * 1、加载广告
 * 2、竞价计算
 * 3、最优广告查询
 *
 * @param <T> 不同的广告类型
 */
public abstract class AdParallelStrategy<T> {
    public static final String TAG = "ParallelStrategy";
    private static final int MSG_LOAD_AD = 1000;// 拉取广告
    private static final int MSG_OUTTIME = 1001;// 广告拉取超时
    /**
     * The value 1002 is also compared against the callback type codes in onAdHandle, where a
     * matching type is handled as no fill.
     */
    private static final int MSG_LOAD_SUCCESS = 1002;// 广告拉取成功
    private static final int MSG_LOAD_FAILED = 1003;// 广告拉取失败

    /**
     * Sent only to managerHandler, so all ranking and winner decisions run on the manager thread.
     */
    private static final int MSG_MANAGER_CHECKRESULT = 10000;// 最优广告整理
    private static final int MSG_MANAGER_FINISH_ALL = 10001;// 最优广告结束，全部
    /**
     * Stays null until the manager thread handles MSG_MANAGER_FINISH_ALL with a unit that has an
     * instance in mParallelAdBeanMap; callbacks compare instances against it to tell whether they
     * belong to the winner.
     */
    protected T bestParallelAd;
    /**
     * Set only by destroy(); group handlers, callbacks and checkIsTheBestAd read it through
     * checkDestroyStatus and stop work once it is set.
     */
    private boolean hasDestroy;
    /**
     * Guarantees MSG_MANAGER_FINISH_ALL is posted at most once; after it is set, checkIsTheBestAd
     * still prunes but decides nothing.
     */
    private boolean hasSentFinish;
    /**
     * One entry per config group. Each group's bean list is consumed from the front by its handler
     * as units are tried, so an empty list means the group has run out of units.
     */
    private List<ParallelArrayBean> mParallelArrayBeans = new ArrayList<>();
    /**
     * Holds every unit across all groups in ranking order, and its head is the candidate winner.
     * After parseAdConfig it is changed only by checkIsTheBestAd on the manager thread.
     */
    private List<ParallelAdBean> allAdBeanList = new ArrayList<>();// 所有广告
    protected ParallelAdBean mBestParallelBean;// 最优广告对应实例
    public static final String KEY_AD_STATUS = "adStatus";
    public static final String KEY_LOAD_AD_START_TIME = "startTime";
    private int adPosition;
    private String positionName;
    private Handler managerHandler;
    /**
     * Holds every group handler started by loadMultiAd, so destroyAllAdHandler can quit their
     * loopers.
     */
    private List<Handler> allHandlerList = new ArrayList<>();
    /**
     * Maps each unit that was attempted to the ad instance created for it, which may be null.
     * Group threads write it concurrently, hence the synchronized wrapper. It is used to look up
     * the winner's instance and to destroy the other instances.
     */
    public Map<ParallelAdBean, T> mParallelAdBeanMap = Collections.synchronizedMap(new HashMap<ParallelAdBean, T>());
    private CallBackForAdAction mCallBackForAdAction;
    /**
     * Runs on the main thread exactly when the auction ends, either with an empty config in init
     * or on MSG_MANAGER_FINISH_ALL.
     */
    private Runnable mRunnable;

    public T getBestSplash() {
        return bestParallelAd;
    }

    private void log(String message) {
        DebugLog.logInfo(TAG + getAdType(), message);
    }

    /**
     * Returns early on null or empty input without clearing allAdBeanList. Any exception is
     * swallowed and an empty list returned. For example, [[A,B],[C]] gives A and B arrayIndex 0
     * and C arrayIndex 1, all WAITING, and makes allAdBeanList hold A, B and C in sorted order.
     */
    public List<ParallelArrayBean> parseAdConfig(List<List<ParallelAdBean>> parallelAdBeans) {
        if (parallelAdBeans == null || parallelAdBeans.size() == 0) {
            return new ArrayList<>();
        }
        try {
            List<ParallelArrayBean> result = new ArrayList<>();
            allAdBeanList.clear();
            // 开始解析
            for (int arrayIndex = 0; arrayIndex < parallelAdBeans.size(); arrayIndex++) {
                ParallelArrayBean itemParallelArrayBean = new ParallelArrayBean();
                for (ParallelAdBean item : parallelAdBeans.get(arrayIndex)) {// 按数组中的顺序进行标记
                    item.setArrayIndex(arrayIndex);
                    item.setStatus(AdStatus.WAITING);
                    // A config price of -1 marks a bidding unit whose price is learned from the ad
                    // response.
                    item.setCompeteAd(item.getPrice() == -1);
                    allAdBeanList.add(item);
                }
                List<ParallelAdBean> itemParallelAdList = parallelAdBeans.get(arrayIndex);
                // Sorts the caller's inner list in place and reuses it as the group's bean list,
                // so loading later removes items from the caller's own lists.
                Collections.sort(itemParallelAdList);
                itemParallelArrayBean.setBeanList(itemParallelAdList);
                itemParallelArrayBean.setArrayIndex(arrayIndex);
                log("parseAdConfig: " + itemParallelArrayBean);
                result.add(itemParallelArrayBean);
            }
            // The combined list is sorted with the beans' natural order, which fixes the initial
            // ranking the manager prunes.
            Collections.sort(allAdBeanList);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * @param runnable 广告请求结束后，且拉取和竞价广告结束后，执行该操作
     */
    public boolean init(Context context, int position, Runnable runnable) {
        // Keeps the runnable and position and parses the config for that position. It starts the
        // manager thread only when at least one unit exists, and the boolean it returns tells the
        // caller whether loading can proceed.
        log("init: ");
        mRunnable = runnable;
        adPosition = position;
        log("init: " + position);
        ParallelStrategyBean.ParallelBean parallelBean = getParallelBean(context);
        List<List<ParallelAdBean>> parallelAdBeans = null;
        if (parallelBean != null) {
            // Only positions 1, 2 and 3 select a config list. Any other value, or a null
            // ParallelBean, leaves parallelAdBeans null, so parsing yields nothing and the empty
            // branch below runs.
            switch (adPosition) {
                case 1:
                    parallelAdBeans = parallelBean.getMain();
                    positionName = "Main";
                    break;
                case 2:
                    parallelAdBeans = parallelBean.getApp();
                    positionName = "App";
                    break;
                case 3:
                    parallelAdBeans = parallelBean.getShortX();
                    positionName = "ShortCut";
                    break;
            }
        }
        mParallelArrayBeans = parseAdConfig(parallelAdBeans);
        // With no units the completion runnable is still posted, so the caller carries on without
        // a winner. No manager thread is created, and mParallelArrayBeans is empty, so loadMultiAd
        // does nothing.
        if (allAdBeanList.isEmpty()) {
            log("init: list is empty");
            if (mRunnable != null) {
                ThreadPoolManager.postToMain(mRunnable);
            }
            return false;
        }
        log("start init: factory");
        // The factory for every unit's platform is initialised here. The handler calls the same
        // method again at load time to obtain the factory.
        for (ParallelAdBean itemBean : allAdBeanList) {
            InitFactory.initAdFactory(context, itemBean.getAdPlat());
        }
        log("end init: factory");

        // The name carries positionName and the ad type so that managers of different positions
        // and ad types get distinct threads.
        HandlerThread handlerThread = new HandlerThread("managerThread_" + positionName + "_" + getAdType());
        handlerThread.start();
        // All ranking work runs on this single looper, so allAdBeanList and hasSentFinish are
        // changed from one thread only.
        managerHandler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String threadName = this.getLooper().getThread().getName();
                switch (msg.what) {
                    case MSG_MANAGER_CHECKRESULT:// 最优广告请求筛选
                        checkIsTheBestAd((ParallelAdBean) msg.obj);
                        break;
                    case MSG_MANAGER_FINISH_ALL:
                        ParallelAdBean result = null;
                        if (msg.obj != null) {
                            result = (ParallelAdBean) msg.obj;
                            // The winner is recorded only if the unit has an instance in the map.
                            // Otherwise bestParallelAd stays null, but the runnable still runs.
                            if (mParallelAdBeanMap.containsKey(result)) {
                                bestParallelAd = mParallelAdBeanMap.get(result);
                                mBestParallelBean = result;
                            }
                            log(threadName + " managerHandler  结果 有最优广告单元 " + result + ", bestSplash = " + bestParallelAd);
                        } else {
                            DebugLog.logDebug(TAG, "结果 无最优广告");
                        }
                        if (mRunnable != null) {
                            ThreadPoolManager.postToMain(mRunnable);
                        }
                        // 销毁其它加载线程，保留本身的线程
                        destroyAllAdHandler(result != null ? result.getArrayIndex() : -1);
                        break;
                }
            }
        };

        return true;
    }

    /**
     * 是否广告拉取成功
     */
    public boolean isParallelAdSuccess() {
        // True only after the manager has stored a winning ad instance.
        return bestParallelAd != null;
    }

    /**
     * 并行广告销毁，except 除外
     *
     * @param except 除外的广告
     */
    private void destroyAllParallelAd(ParallelAdBean except) {
        // With mBestParallelBean null every key is skipped, and when the winner's platform code is
        // 50 nothing is destroyed either. Otherwise every instance except the one for except is
        // destroyed. destroy() passes null, so the winner's own instance is included. The map is
        // cleared in every case.
        log("destroyAllParallelAd: " + except + ", " + mBestParallelBean
                + ", mParallelAdBeanMap.size = " + (mParallelAdBeanMap != null ? mParallelAdBeanMap.size() : 0));
        try {
            for (ParallelAdBean item : mParallelAdBeanMap.keySet()) {
                if (except == item || mBestParallelBean == null) {// 除外的活动保留
                    continue;
                } else if (mBestParallelBean.getAdPlat() != 50) {// 最优广告为小米时不销毁
                    destroyAd(mParallelAdBeanMap.get(item));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mParallelAdBeanMap.clear();
    }

    /**
     * 销毁所有的handler，currentArrayIndex除外
     *
     * @param currentArrayIndex 保留请求类的数组编号
     */
    private void destroyAllAdHandler(int currentArrayIndex) {
        log("destroyAllAdHandler: " + currentArrayIndex);
        try {
            Map<ParallelAdBean, T> tempMap = new HashMap<>();
            for (ParallelAdBean itemBean : mParallelAdBeanMap.keySet()) {
                tempMap.put(itemBean, mParallelAdBeanMap.get(itemBean));
            }
            // A handler whose looper thread name equals the kept group's name is skipped. Every
            // other handler has its queue cleared and its looper quit.
            for (Handler item : allHandlerList) {
                if (item != null) {
                    boolean condition = true;
                    if (currentArrayIndex != -1) {// 保留当前
                        String allAdHandlerThreadName = item.getLooper().getThread().getName();
                        String adHandlerThreadName = getAdHandlerThreadName(currentArrayIndex);
                        log("destroyAllAdHandler: " + allAdHandlerThreadName + ", " + adHandlerThreadName);
                        condition = !TextUtils.equals(allAdHandlerThreadName, adHandlerThreadName);
                    }
                    log("destroyAllAdHandler: condition = " + condition);
                    if (condition) {
                        item.removeCallbacksAndMessages(null);// 清除队列中的消息
                        // On API 18 and above quitSafely still delivers messages that are already
                        // due, while quit drops the whole queue.
                        if (Build.VERSION.SDK_INT >= 18) {
                            item.getLooper().quitSafely();
                        } else {
                            item.getLooper().quit();
                        }
                    }
                }
            }
            // When a group is kept the list is left intact, so a later destroy() with -1 can still
            // quit that group's thread.
            if (currentArrayIndex == -1) {
                allHandlerList.clear();
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始进行拉取广告的请求
     */
    public void loadMultiAd(Context context, ViewGroup container) {
        // Starts one thread per group. On that thread MSG_LOAD_AD pops the next unit, creates its
        // instance, arms a timeout and calls applyAvd. The callback turns the outcome into
        // MSG_LOAD_SUCCESS or MSG_LOAD_FAILED, and every outcome is also reported to the manager.
        // Failures and timeouts advance to the group's next unit, while a fill stops the group.
        // Requires a successful init, because positionName and managerHandler come from it.
        log("loadMultiSplash: " + context + container);
        for (ParallelArrayBean itemParallelArrayBean : mParallelArrayBeans) {
            String threadName = getAdHandlerThreadName(itemParallelArrayBean.getArrayIndex());
            HandlerThread adHandlerThread = new HandlerThread(threadName);
            adHandlerThread.start();

            /* 当前展示广告*/
            final ParallelAdBean[] parallelAdBean = {null};
            Handler adHandler = new Handler(adHandlerThread.getLooper()) {
                // Holds the instance of the latest attempt and is overwritten each time the group
                // tries its next unit.
                private T splashAvd;

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    String allAdHandlerThreadName = this.getLooper().getThread().getName();
                    log(allAdHandlerThreadName + " handleMessage: " + msg.what + "," +
                            " " + parallelAdBean[0] + ", hasDestroy = " + hasDestroy);
                    if (checkDestroyStatus()) {
                        return;
                    }
                    switch (msg.what) {
                        case MSG_LOAD_AD:
                            log(allAdHandlerThreadName + " handleMessage: bean list size = "
                                    + itemParallelArrayBean.getBeanList().size() + ", " + hasDestroy);
                            if (checkDestroyStatus()) {
                                return;
                            }
                            // Once a group has run out of units it simply stops. Each of its
                            // failures was already reported, so the manager has removed those
                            // units and decides the outcome from the rest.
                            if (itemParallelArrayBean.getBeanList().size() == 0) {// 某一组中的请求全部失败
                                return;
                            }
                            // The head is removed from the list, so each MSG_LOAD_AD tries the
                            // next unit in the group's sorted order.
                            parallelAdBean[0] = itemParallelArrayBean.getBeanList().get(0);
                            itemParallelArrayBean.getBeanList().remove(0);
                            log(allAdHandlerThreadName + " 开始拉取 = " + parallelAdBean[0]);
                            int adPlat = parallelAdBean[0].getAdPlat();
                            AvdsFactory adFactory = InitFactory.initAdFactory(context, adPlat);
                            log("handleMessage: adFactory = " + adFactory);
                            // A missing factory is treated like no fill: the unit is marked NO_AD
                            // and the failure path moves on to the next unit.
                            if (adFactory == null) {
                                parallelAdBean[0].setStatus(AdStatus.NO_AD);
                                this.sendEmptyMessage(MSG_LOAD_FAILED);
                                break;
                            }
                            adFactory.setAd_source(parallelAdBean[0].getAdPlat());
                            splashAvd = adFactory.getAD(getAdType());
                            // The instance is stored before the null check, so a null instance is
                            // also recorded under its unit.
                            mParallelAdBeanMap.put(parallelAdBean[0], splashAvd);
                            log(allAdHandlerThreadName + " handleMessage: splashAvd = " + splashAvd + ", " + parallelAdBean[0]);
                            if (splashAvd == null) {
                                // A factory that returns no ad instance is handled as no fill.
                                parallelAdBean[0].setStatus(AdStatus.NO_AD);
                                this.sendEmptyMessage(MSG_LOAD_FAILED);
                                break;
                            } else {
                                // The timeout fires after the unit's out_time milliseconds unless
                                // MSG_LOAD_SUCCESS or MSG_LOAD_FAILED removes it first.
                                Message obtainMessage = this.obtainMessage(MSG_OUTTIME);
                                obtainMessage.obj = parallelAdBean[0];
                                this.sendMessageDelayed(obtainMessage, parallelAdBean[0].getOut_time());

                                // 设置当前正在展示的广告元数据
                                Map<String, Object> setting = new HashMap<>();
                                String adId = parallelAdBean[0].getAdId();
                                log("adPlat = " + adPlat + ", adId = " + adId);
                                setting.put("adId", adId);
                                setting.put("adPlat", adPlat);
                                setting.put("oaid", DualaidApkInfoUser.getOAID(context));

                                parallelAdBean[0].setStatus(AdStatus.STARTED);
                                // 回调中使用本次拉取的广告实例
                                final T currentSplashAvd = splashAvd;
                                applyAvd(context, new AvdParallelCallBack() {
                                    @Override
                                    public void onAdDismissed() {
                                        super.onAdDismissed();
                                        log("onAdDismissed: bestSplash = " + bestParallelAd + ", " + currentSplashAvd);
                                        // Dismissal is forwarded only for the winning instance,
                                        // and only after a winner exists.
                                        if (mCallBackForAdAction != null && bestParallelAd != null && bestParallelAd == currentSplashAvd) {
                                            mCallBackForAdAction.onAdDismiss();
                                        }
                                    }

                                    // getValueFromInfoMap maps the instance back to its unit. When
                                    // no unit comes back the event is dropped entirely, including
                                    // its statistic.
                                    @Override
                                    public void onAdHandle(int type, Map<String, Object> info) {
                                        super.onAdHandle(type, info);
                                        Object tempValue = getValueFromInfoMap(currentSplashAvd);
                                        ParallelAdBean bean = null;
                                        if (tempValue != null && tempValue instanceof ParallelAdBean) {
                                            bean = (ParallelAdBean) tempValue;
                                        }
                                        String allAdHandlerThreadName = getLooper().getThread().getName();
                                        log(allAdHandlerThreadName + " onAdHandle: belongAdBean = " + bean + ", action = " + type
                                                + ", " + bestParallelAd + ", " + currentSplashAvd + ", hasDestroy = " + hasDestroy);
                                        if (bean != null) {
                                            AdStatus status = bean.getStatus();
                                            // The statistic is recorded before the destroy check,
                                            // so events that arrive after destroy() are still
                                            // counted.
                                            handleParallelAdStatistic(context.getApplicationContext(), type, info,adPosition,bean.getIs_now());
                                            if (checkDestroyStatus()) {
                                                return;
                                            }

                                            log("onAdHandle: splash status = " + status + ", " + bean);
                                            // A unit that already timed out sends nothing to the
                                            // group or the manager, because the group has moved
                                            // on. Type 1001 only marks the unit LOAD_SUCCESS, and
                                            // type 1002 marks it NO_AD.
                                            if (status == AdStatus.OUTTIME) {// 当前广告已经超时，不回调处理
                                                switch (type) {
                                                    case 1001:
                                                        if (parallelAdBean[0] != null) {
                                                            bean.setStatus(AdStatus.LOAD_SUCCESS);
                                                        }
                                                        break;
                                                    case MSG_LOAD_SUCCESS:
                                                        if (parallelAdBean[0] != null) {
                                                            bean.setStatus(AdStatus.NO_AD);
                                                        }
                                                        break;
                                                }
                                            } else {
                                                switch (type) {
                                                    // Type 1001 is handled as a fill, and type 1002 (the
                                                    // MSG_LOAD_SUCCESS value) as no fill.
                                                    case 1001:
                                                        if (bean != null) {
                                                            // A bidding unit takes its price from the response.
                                                            // For example, config price -1 with info price 350
                                                            // sets the unit's price to 350, and the manager then
                                                            // re-inserts it by that price. The cast requires an
                                                            // Integer value.
                                                            if (bean.getPrice() == -1 && info != null) {// 竞价类广告，且没有已知价格
                                                                Object priceObject = info.get("price");
                                                                log("onAdHandle: priceObject = " + priceObject);
                                                                if (priceObject != null) {
                                                                    int price = (int) priceObject;
                                                                    log("onAdHandle: 竞价类 ad 返回，重置价格：" + price);
                                                                    if (bean != null) {
                                                                        bean.setPrice(price);
                                                                    }
                                                                }
                                                            }
                                                            // A fill from platform code 50 also triggers
                                                            // onRemember on the external callback, even when
                                                            // this instance is not the winner.
                                                            if (bean.getAdPlat() == 50) {// 小米
                                                                log("remember xiaomi ad time");
                                                                if (mCallBackForAdAction != null) {
                                                                    mCallBackForAdAction.onRemember();
                                                                }
                                                            }
                                                            if (parallelAdBean[0] != null) {
                                                                parallelAdBean[0].setStatus(AdStatus.LOAD_SUCCESS);
                                                            }
                                                            sendEmptyMessage(MSG_LOAD_SUCCESS);
                                                        }
                                                        break;
                                                    case MSG_LOAD_SUCCESS:
                                                        if (parallelAdBean[0] != null) {
                                                            parallelAdBean[0].setStatus(AdStatus.NO_AD);
                                                        }
                                                        sendEmptyMessage(MSG_LOAD_FAILED);
                                                        break;
                                                }
                                                // Events are forwarded outward only for the winning
                                                // instance. Before the manager picks a winner,
                                                // bestParallelAd is null and nothing is forwarded.
                                                if (mCallBackForAdAction != null && bestParallelAd != null && bestParallelAd == currentSplashAvd) {
                                                    mCallBackForAdAction.onHandle(type, info);
                                                }
                                            }
                                        }
                                    }
                                }, container, setting, splashAvd, parallelAdBean[0]);
                            }
                            break;
                        case MSG_LOAD_SUCCESS:
                            log(allAdHandlerThreadName + " 有填充 " + parallelAdBean[0]);
                            if (checkDestroyStatus()) {
                                return;
                            }
                            // Cancels the pending timeout so the filled unit is not later marked
                            // OUTTIME.
                            this.removeMessages(MSG_OUTTIME);
                            // After a fill the group sends no further MSG_LOAD_AD and stays idle
                            // until it is kept or quit. The manager decides whether this unit
                            // wins.
                            if (parallelAdBean[0] != null) {
                                Handler manager = managerHandler;
                                if (manager != null) {
                                    Message obtainMessage = manager.obtainMessage(MSG_MANAGER_CHECKRESULT);
                                    obtainMessage.obj = parallelAdBean[0];
                                    manager.sendMessage(obtainMessage);
                                }
                            }
                            break;
                        case MSG_LOAD_FAILED:
                            log(allAdHandlerThreadName + " 无填充 " + parallelAdBean[0]);
                            if (checkDestroyStatus()) {
                                return;
                            }
                            this.removeMessages(MSG_OUTTIME);
                            // The failed instance is destroyed, then the next unit is requested
                            // and the failure reported, so the manager removes the unit from the
                            // ranking.
                            destroyAd(splashAvd);
                            if (parallelAdBean[0] != null) {
                                this.sendEmptyMessage(MSG_LOAD_AD);
                                Handler manager = managerHandler;
                                if (manager != null) {
                                    Message obtainMessage = manager.obtainMessage(MSG_MANAGER_CHECKRESULT);
                                    obtainMessage.obj = parallelAdBean[0];
                                    manager.sendMessage(obtainMessage);
                                }
                            }
                            break;
                        case MSG_OUTTIME:// 拉取超时
                            log(allAdHandlerThreadName + " 拉取超时 = " + parallelAdBean[0] + ", " + splashAvd);
                            if (checkDestroyStatus()) {
                                return;
                            }
                            // Drops any success or failure already queued, so one attempt ends
                            // through exactly one of the three branches.
                            this.removeMessages(MSG_LOAD_SUCCESS);// 跟填充、无填充是三个分支，必须分开处理重置
                            this.removeMessages(MSG_LOAD_FAILED);
                            if (splashAvd != null) {
                                // Only a platform code 50 instance is destroyed on timeout. Other
                                // instances stay alive in mParallelAdBeanMap, which is why their
                                // late callbacks take the OUTTIME branch in onAdHandle.
                                if (parallelAdBean[0].getAdPlat() == 50) {// 小米广告超时即销毁
                                    destroyAd(splashAvd);
                                }
                            }
                            if (parallelAdBean[0] != null) {
                                parallelAdBean[0].setStatus(AdStatus.OUTTIME);
                                this.sendEmptyMessage(MSG_LOAD_AD);
                                Handler manager = managerHandler;
                                if (manager != null) {
                                    Message obtainMessage = manager.obtainMessage(MSG_MANAGER_CHECKRESULT);
                                    obtainMessage.obj = parallelAdBean[0];
                                    manager.sendMessage(obtainMessage);
                                }
                                Map<String, Object> info = new HashMap<>();
                                info.put("adId", parallelAdBean[0].getAdId());
                                info.put("adPlat", parallelAdBean[0].getAdPlat());
                                // Timeouts are reported to the statistics hook with type 1003,
                                // together with the unit's adId and adPlat.
                                handleParallelAdStatistic(context.getApplicationContext(), 1003,info,adPosition,parallelAdBean[0].getIs_now());
                            }
                            break;
                    }

                }
            };
            // If a winner was already chosen while the groups were being set up, no further groups
            // are started; the thread created on this pass is quit without any work.
            if (isParallelAdSuccess()) {
                adHandlerThread.quit();
                break;
            }
            // Starts the group's first attempt. The handler is listed so destroyAllAdHandler can
            // quit it later.
            adHandler.sendEmptyMessage(MSG_LOAD_AD);
            allHandlerList.add(adHandler);
        }
    }

    /**
     * For example, positionName "Main", index 0 and ad type 2 give
     * "adHandlerThread_Main_0_Group_2". loadMultiAd and destroyAllAdHandler must build identical
     * names for the winning group to be spared.
     */
    private String getAdHandlerThreadName(int arrayIndex) {
        return "adHandlerThread_" + positionName + "_" + arrayIndex + "_Group_" + getAdType();
    }

    /**
     * 判断是否已经调用 destroy()
     *
     * @return true： 销毁
     * false：不需要销毁
     */
    private boolean checkDestroyStatus() {
        // Returns hasDestroy, so every handler path stops once destroy() has begun.
        if (hasDestroy) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 查看是否是最优广告，竞价广告先排列排名
     */
    private void checkIsTheBestAd(ParallelAdBean splashAd) {
        // Runs on the manager thread once for each report from a group. After a fill, other units
        // in the same group are dropped, since that group stops loading. Units in other groups
        // with a known price no higher than the filled one that have not loaded are dropped too:
        // with a fill at price 300, a waiting unit priced 200 goes, while one priced 500 or a
        // bidding unit at -1 stays. A unit that got no fill or timed out is removed.
        log(Thread.currentThread().getName() + " start 执行最优广告查询 checkIsTheBestAd: " + allAdBeanList.size() + ", " + splashAd);
        if (splashAd.getStatus() == AdStatus.LOAD_SUCCESS) {// 加载成功后
            Iterator<ParallelAdBean> iterator = allAdBeanList.iterator();
            while (iterator.hasNext()) {
                ParallelAdBean itemAdBean = iterator.next();
                if (itemAdBean.getArrayIndex() == splashAd.getArrayIndex()) {// 相同数组中的只保留最优
                    if (itemAdBean != splashAd) {// 去除这个数组中其它的，相同数据组合只容许有一个
                        iterator.remove();
                    }
                } else {// 剔除不合适的竞价类广告
                    if (itemAdBean.getPrice() != -1 && itemAdBean.getPrice() <= splashAd.getPrice()) {// 没有加载成功的，排位小于自身的需要去除
                        if (itemAdBean.getStatus() != AdStatus.LOAD_SUCCESS) {
                            iterator.remove();
                        }
                    }
                }
            }
        } else if (splashAd.getStatus() == AdStatus.NO_AD || splashAd.getStatus() == AdStatus.OUTTIME) {
            allAdBeanList.remove(splashAd);
        }
        // Once a winner exists or the finish message has been sent, only the pruning above still
        // happens.
        if (isParallelAdSuccess() || hasSentFinish) {
            return;
        }

        // A loaded bidding unit now has a real price, so it is removed and re-inserted by that
        // price to take its proper rank.
        if (allAdBeanList.contains(splashAd) && splashAd.isCompeteAd() && splashAd.getStatus() == AdStatus.LOAD_SUCCESS) {// 加载成功的此竞价广告排名前移
            // 先排除，再插入
            allAdBeanList.remove(splashAd);
            try {
                insertIntoSortList(splashAd, allAdBeanList);
            } catch (Exception e) {
                Log.e(TAG, "checkIsTheBestAd: has exception " + e.getMessage());
                e.printStackTrace();
            }
        }
        if (checkDestroyStatus()) {
            return;
        }

        // Only the head is checked. A loaded unit further down waits until every unit ahead of it
        // fails, times out or is pruned. An empty list ends the auction with no winner.
        if (allAdBeanList.size() > 0) {// 按序插入，直接比较第一个广告是否为成功加载
            if (allAdBeanList.get(0).getStatus() == AdStatus.LOAD_SUCCESS) {
                Message obtainMessage = managerHandler.obtainMessage(MSG_MANAGER_FINISH_ALL);
                obtainMessage.obj = allAdBeanList.get(0);
                log("checkIsTheBestAd: 发消息通知 有 最优广告");
                hasSentFinish = true;
                managerHandler.sendMessage(obtainMessage);
            }
        } else {
            Message obtainMessage = managerHandler.obtainMessage(MSG_MANAGER_FINISH_ALL);
            obtainMessage.obj = null;
            log("checkIsTheBestAd: 发消息通知 无 最优广告");
            hasSentFinish = true;
            managerHandler.sendMessage(obtainMessage);
        }
        log(Thread.currentThread().getName() + " end 执行最优广告查询 checkIsTheBestAd: " + allAdBeanList.size() + ", " + splashAd);
    }

    /**
     * 将单元实例按认可价格插入到列表中
     *
     * @param itemAdBean    待插入数据
     * @param allAdBeanList 基础数列
     */
    private void insertIntoSortList(ParallelAdBean itemAdBean, List<ParallelAdBean> allAdBeanList) throws Exception {
        // Inserts the unit before the first entry whose known price is no higher than its own.
        // Entries priced -1 are skipped, and the unit is appended when none qualifies. For
        // example, prices [500, -1, 300, 100] with a new unit at 300 give index 2, so ties go
        // ahead of existing units.
        if (itemAdBean.getPrice() == -1) {
            throw new Exception("It is a bad bean with price is -1");
        }
        int index = -1;
        for (int i = 0; i < allAdBeanList.size(); i++) {
            ParallelAdBean item = allAdBeanList.get(i);
            if (item.getPrice() != -1 &&
                    item.getPrice() <= itemAdBean.getPrice()) {
                index = i;
                break;
            }
        }
        log("insertIntoSortList: index = " + index);
        if (index != -1) {
            allAdBeanList.add(index, itemAdBean);
        } else {
            allAdBeanList.add(itemAdBean);
        }
    }

    /**
     * 竞价广告应用
     */
    protected abstract void applyAvd(Context context, AvdParallelCallBack splashAvdCallBack, ViewGroup container, Map<String, Object> info, T splashAvd, ParallelAdBean parallelAdBean);

    /**
     * 载入广告
     */
    public abstract boolean showAd(ViewGroup container);

    /**
     * 摧毁广告，每个广告联盟自行实现
     */
    protected abstract void destroyAd(T splashAvd);

    /**
     * hasDestroy is set first so running handlers stop taking actions. Then ad instances are
     * destroyed, all group threads are quit with -1, and the manager thread is quit last.
     */
    public void destroy() {
        log("destroy: ");
        hasDestroy = true;
        destroyAllParallelAd(null);
        destroyAllAdHandler(-1);
        destroyManagerHandler();
    }

    /**
     * Pending manager work is discarded before the looper quits, so no ranking runs after
     * teardown.
     */
    private void destroyManagerHandler() {
        log("destroyManagerHandler: " + managerHandler);
        if (managerHandler != null) {
            managerHandler.removeCallbacksAndMessages(null);
            if (Build.VERSION.SDK_INT >= 18) {
                managerHandler.getLooper().quitSafely();
            } else {
                managerHandler.getLooper().quit();
            }
            // Cleared after quitting; a group thread reads it once and posts nothing once it is
            // null.
            managerHandler = null;
        }
    }

    /**
     * Only one callback is held; a later call replaces the earlier one.
     */
    public void setCallBackForAdAction(CallBackForAdAction code) {
        mCallBackForAdAction = code;
    }

    /**
     * onAdDismiss and onHandle fire only for the winning instance, while onRemember fires on any
     * non-timed-out fill from platform code 50.
     */
    public interface CallBackForAdAction {
        /**
         * 最优广告结束，则回调处理
         */
        void onAdDismiss();

        /**
         * 最优广告执行onHandle操作
         */
        void onHandle(int type, Map<String, Object> extraInfo);

        /**
         * 小米广告加载成功时回调记录
         */
        void onRemember();
    }

    /**
     * Must return the ParallelAdBean the instance was created for. Any other value makes
     * onAdHandle ignore that instance's events.
     */
    protected abstract Object getValueFromInfoMap(T ad);

    /**
     * 广告类型
     */
    protected abstract int getAdType();

    /**
     * Supplies the config. A null result, like a position other than 1 to 3, means no units, so
     * init returns false.
     */
    protected abstract ParallelStrategyBean.ParallelBean getParallelBean(Context context);

    /**
     * 广告统计方法
     */
    public abstract void handleParallelAdStatistic(Context context, int type, Map<String, Object> info, int adPosition , boolean isNow);
}
