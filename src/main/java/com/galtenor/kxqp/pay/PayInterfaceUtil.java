/*
 * Turns an order into a payment-method dialog and sends the user's choice to the matching payment
 * channel. showPayDialog stores the order and handler, then builds a PaySelectDialogFragment whose
 * listener packs the order into a PayBean and calls dispatchPay. dispatchPay starts an Alipay,
 * WeChat or JD payment. Channel callbacks become small maps with a "type" key and go to the single
 * registered PayStateListener, along with start events and the dialog's dismiss code. The JD path
 * keeps the returned BasePay so that onActivityResult, which the host activity has to forward, can
 * deliver one result to it.
 */
package com.galtenor.kxqp.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.bean.OrderItemNewBean;
import com.galtenor.kxqp.common.progress.ProgressManager;
import com.galtenor.kxqp.pay.ali.PayBean;
import com.galtenor.kxqp.pay.jd.PayCallbacks;
import com.galtenor.kxqp.pay.jd.PayLauncher;
import com.galtenor.kxqp.pay.jd.PayResponse;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.util.DefaultUtils;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package: com.galtenor.kxqp.pay
 * Description: Utility class for pay dialog navigation and payment dispatching.
 * <p>
 * Manages: dialog display, payment dispatching (1000/1001/1003/1004/1005 types),
 * activity result delegation, pay state listener notification.
 */
public class PayInterfaceUtil {

    /**
     * Order and handler from the most recent showPayDialog call, overwritten on each call because
     * one instance serves the whole process.
     */
    private Handler handler;
    private OrderItemNewBean order;
    /**
     * Single receiver of start, dismiss and result events; setStateListener replaces it, and every
     * notification is skipped while it is null.
     */
    private PayStateListener stateListener;
    /**
     * Shared with PaySelectDialogFragment: the WeChat branch of dispatchPay sets it to whether a
     * WeChat channel was obtained, or to false when WeChat is missing, and the dialog writes true
     * after a WeChat option is clicked.
     */
    public static boolean payInProgress;
    /**
     * BasePay returned by the latest JD start; onActivityResult forwards one result to it and then
     * clears it.
     */
    private BasePay pendingPay;

    /**
     * Returns the process-wide instance, created on first use when Holder is initialized.
     */
    public static PayInterfaceUtil getInstance() {
        return PayInterfaceUtil.Holder.INSTANCE;
    }

    private PayInterfaceUtil() {
    }

    /**
     * Builds the minimal parameter map for the dialog: only "needPayMoney", the order's current
     * price reformatted to two decimals with an English locale, e.g. "9.9" becomes "9.90" and "5"
     * becomes "5.00". Returns null for a null order, and a price that is not a number makes
     * Float.parseFloat throw.
     */
    public Map<String, String> buildPayParams(OrderItemNewBean orderItemNewBean) {
        if (orderItemNewBean == null) {
            return null;
        }
        Map<String, String> payParams = new HashMap<>();
        String orderCurrentPrice = orderItemNewBean.getOrderCurrentPrice();
        Log.d("PayInterfaceUtil", "orderCurrentPrice = " + orderCurrentPrice);
        if (orderItemNewBean != null) {
            Log.d("PayInterfaceUtil", "orderCurrentPrice = " + orderCurrentPrice);
            String needPayMoney = String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(orderCurrentPrice));
            payParams.put("needPayMoney", needPayMoney);
        }
        return payParams;
    }

    public void showPayDialog(FragmentActivity context, OrderItemNewBean orderItemNewBean, Handler handler) {
        showPayDialog(context, orderItemNewBean, handler, true);
    }

    /**
     * Forwards with an empty notice text.
     */
    public void showPayDialog(FragmentActivity context, OrderItemNewBean orderItemNewBean, Handler handler, boolean closeToPlugin) {
        showPayDialog(context, orderItemNewBean, handler, true, "");
    }

    /**
     * The map comes from buildPayParams, so favourableMoney, originMoney and pay_flag are absent
     * and the flag falls back to the order id.
     */
    public void showPayDialog(FragmentActivity context, OrderItemNewBean orderItemNewBean, Handler handler, boolean closeToPlugin, String noticeText) {
        showPayDialog(
                context, orderItemNewBean, handler, noticeText,
                buildPayParams(orderItemNewBean)
        );
    }

    /**
     * payParams must not be null, since its values are read first. The payment flag is pay_flag
     * when non-empty, else the order id; if both are missing the method returns without showing
     * anything. The listener captures the flag, the amounts and the handler argument, so a later
     * click dispatches with those values.
     */
    public void showPayDialog(final FragmentActivity context, final OrderItemNewBean orderItemNewBean, Handler handler, String noticeText, Map<String, String> payParams) {
        this.order = orderItemNewBean;
        this.handler = handler;
        final String needPayMoney = payParams.get("needPayMoney");
        String favourableMoney = payParams.get("favourableMoney");
        String originMoney = payParams.get("originMoney");
        String pay_flag = payParams.get("pay_flag");
        Log.d("PayInterfaceUtil", "needPayMoney = " + needPayMoney + ", "
                + "favourableMoney = " + favourableMoney + ", originMoney = " + originMoney + ","
                + "payFlag=" + pay_flag);
        if (TextUtils.isEmpty(pay_flag)) {
            pay_flag = orderItemNewBean.getOrderId();
        }
        final String flag = pay_flag;
        if (flag == null) {
            return;
        }
        // A new dialog is built per call, and its setters run before show because onCreateDialog
        // reads the parameters and notice text.
        PaySelectDialogFragment dialogFragment = new PaySelectDialogFragment();
        dialogFragment.setPayParams(payParams);
        dialogFragment.setNoticeContent(noticeText);
        dialogFragment.setListener(new PaySelectDialogFragment.PaySelectListener() {
            @Override
            public void onPayOptionClicked(int type) {
                // originMoney is null when the map came from buildPayParams.
                PayBean payBean = new PayBean(flag, needPayMoney, originMoney, orderItemNewBean.getOrderContent());
                dispatchPay(context, type, payBean, handler);
            }

            @Override
            public void onDialogDismissed(int reason) {
                // What reaches onPayResult is the dialog's dismiss code (see
                // PaySelectDialogFragment.dismissReason), not a payment outcome.
                if (stateListener != null) {
                    stateListener.onPayResult(reason);
                }
            }
        });
        dialogFragment.show(context.getSupportFragmentManager(), "pay_select");
    }

    /**
     * 根据支付类型分发支付操作。
     * <ul>
     *   <li>type 1000 (支付宝)</li>
     *   <li>type 1001/1005 (微信)，未安装微信时提示并返回</li>
     *   <li>type 1003 (京东)</li>
     *   <li>type 1004 (京东白条) — 金额超过 floorPrice 时先请求信息再支付</li>
     * </ul>
     */
    public void dispatchPay(final FragmentActivity context, final int type, final PayBean payBean, final Handler handler) {
        // Set before the switch, for every type passed in.
        ProgressManager.setInProgress(context, true);
        Log.d("PayInterfaceUtil", "type = " + type);
        final String flag = payBean.getFlag();
        final String needPayMoney = payBean.getNeedPayMoney();
        switch (type) {
            case 1000:
                // Type 1000 asks PayType for channel 1; a null result only logs and ends the call.
                BasePay aliPay = PayType.getPayByType(context, 1);
                if (aliPay != null) {
                    if (stateListener != null) {
                        stateListener.onPayStarted();
                    }
                    // Request map for the channel: the flag doubles as the order id, payId is a
                    // fixed value, and money is the formatted amount.
                    final Map<String, Object> params = new HashMap<>();
                    params.put("flag", flag);
                    params.put("payId", "12345");
                    params.put("money", needPayMoney);
                    params.put("originPayMoney", payBean.getOriginMoney());
                    String orderContent = payBean.getOrderContent();
                    Log.d("PayInterfaceUtil", "title orderContent = " + orderContent);
                    params.put("title", orderContent);
                    params.put("order_type", payBean.getOrderType());
                    // Device parameters for the current user, plus orderId set to the flag, are
                    // sent as a JSON string under "ali_params". A JSONException on put only logs,
                    // and the string then lacks orderId.
                    JSONObject jsonObject = VersionManager.getInstance().buildDeviceParams(
                            context, SpAesUtil.getInstance().getUserId(context));
                    try {
                        jsonObject.put("orderId", flag);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    params.put("ali_params", jsonObject.toString());
                    // pay returns a status at once, while the callback reports the final outcome
                    // later. Only callbacks with type 1 are forwarded, with the payment id under
                    // "result" and the extra object under "object".
                    final int payResult = aliPay.pay(context, params, new PayCallBackImpl() {
                        @Override
                        public void onPayFinish(int type, String payId, Object subObj, String result) {
                            Log.d("PayInterfaceUtil", "type = " + type + ", result = " + payId);
                            if (type == 1) {
                                Map<String, Object> result1 = new HashMap<>();
                                result1.put("type", 1);
                                result1.put("result", payId);
                                result1.put("object", subObj);
                                notifyPayResult(result1);
                            }
                        }

                        @Override
                        public void onPayFinish(int type, int result, String orderNum) {
                        }
                    });
                    // The immediate status is checked later on the handler's thread; with a null
                    // handler it is never checked.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                handlePayResult(context, type, payResult);
                            }
                        });
                    }
                } else {
                    Log.d("PayInterfaceUtil", "aliPay is null");
                }
                break;
            case 1001:
            case 1005:
                // Without WeChat the user gets a toast, no payment starts and no listener event is
                // sent.
                if (!isWeChatInstalled(context)) {
                    ToastUtil.showToast(context, R.string.not_install_wechat);
                    payInProgress = false;
                    return;
                }
                // 1001 maps to channel 2 and 1005 to channel 5. Both report results as type 2, so
                // the data map does not tell them apart.
                BasePay wechatPay = PayType.getPayByType(
                        context,
                        type == 1001 ? 2 : 5);
                payInProgress = wechatPay != null;
                if (wechatPay != null) {
                    Log.d("PayInterfaceUtil", "basePay flag = " + flag);
                    if (stateListener != null) {
                        stateListener.onPayStarted();
                    }
                    Map<String, Object> params = new HashMap<>();
                    params.put("flag", flag);
                    params.put("payId", "12345");
                    // Unlike the Alipay path, every callback is forwarded, carrying the integer
                    // result and no object.
                    final int payResult = wechatPay.pay(context, params, new PayCallBack() {
                        @Override
                        public void onPayFinish(int type, int result, String payId) {
                            Log.d("PayInterfaceUtil", "type = " + type + ", result = " + result + ", payId = " + payId);
                            Map<String, Object> result1 = new HashMap<>();
                            result1.put("type", 2);
                            result1.put("result", result);
                            notifyPayResult(result1);
                        }
                    });
                    // handlePayResult receives 1001 or 1005, which it groups together for its
                    // statistics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                handlePayResult(context, type, payResult);
                            }
                        });
                    }
                }
                break;
            case 1003:
                // Type 1003 goes straight to JD channel 3 with sub-channel 0.
                startJdPay(context, payBean, 3, 0);
                break;
            case 1004:
                double floorPrice = PaySelectDialogFragment.floorPrice;
                Log.d("PayInterfaceUtil", "onSelect: floorPrice=" + floorPrice);
                // Baitiao checks a threshold set by the dialog. With floorPrice 100, an amount of
                // "150.00" first fetches pay info and then starts with the response's sub-channel,
                // while "80.00" starts at once with sub-channel 0. When floorPrice is -1, or NaN
                // because "money" was missing, every amount takes the direct path.
                if (needPayMoney != null && Double.parseDouble(needPayMoney) > floorPrice && floorPrice != -1) {
                    // The request is asynchronous, and a null response starts no payment.
                    PayLauncher.requestPayInfo(context, needPayMoney, new PayCallbacks.ResultCallback() {
                        @Override
                        public void onResult(PayResponse response) {
                            if (response != null) {
                                startJdPay(context, payBean, 4, response.getSubChannel());
                            }
                        }
                    });
                } else {
                    startJdPay(context, payBean, 4, 0);
                }
                break;
            // Type 1002, which the dialog can emit, matches no case and starts nothing.
            default:
                break;
        }
    }

    /**
     * Shared by types 1003 and 1004: jdPay picks JD channel 3 or 4, and subChannel comes from the
     * Baitiao pre-check or is 0. onPayStarted fires even when the flag is null and no payment
     * starts.
     */
    private void startJdPay(FragmentActivity context, PayBean payBean, int jdPay, int subChannel) {
        final String flag = payBean.getFlag();
        final String needPayMoney = payBean.getNeedPayMoney();
        if (stateListener != null) {
            stateListener.onPayStarted();
        }
        Log.d("PayInterfaceUtil", "onSelect: PAY_TYPE_JDPAY=" + pendingPay);
        if (flag != null) {
            // The returned BasePay is kept for onActivityResult. Only callbacks of type 3 are
            // forwarded, with the payment id under "result".
            pendingPay = PayLauncher.startPay(context, flag, needPayMoney,
                    jdPay, subChannel, new PayCallBackImpl() {
                        @Override
                        public void onPayFinish(int type, String payId, Object subObj, String result) {
                            Log.d("PayInterfaceUtil", "onPayFinish: result=" + payId);
                            if (type == 3) {
                                Map<String, Object> result1 = new HashMap<>();
                                result1.put("type", 3);
                                result1.put("result", payId);
                                notifyPayResult(result1);
                            }
                        }

                        @Override
                        public void onPayFinish(int type, int result, String payId) {
                        }
                    });
        }
        Log.d("PayInterfaceUtil", "toJdPay: flag=" + flag);
    }

    /**
     * 支付结果回调对外通知
     */
    private void notifyPayResult(Map<String, Object> result1) {
        // Maps reach the listener with "type" 1 for Alipay, 2 for WeChat and 3 for JD.
        if (stateListener != null) {
            stateListener.onPayData(result1);
        }
    }

    /**
     * WeChat counts as installed when the package manager has a launch intent for its package; any
     * exception counts as not installed.
     */
    public static boolean isWeChatInstalled(Context context) {
        try {
            return context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm") != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The host activity must call this. The pending JD payment gets at most one result and is then
     * cleared, so later results are dropped while no JD payment is pending.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingPay != null) {
            pendingPay.onActivityResult(requestCode, resultCode, data);
            pendingPay = null;
        }
    }

    /**
     * Only a status of -1 is handled. It sends a statistics event keyed by payment family (9 for
     * Alipay, 13 for WeChat, none for other types) and shows the "pay_over_exception1" text if
     * that string is non-empty.
     */
    private void handlePayResult(Context context, int type, int payResult) {
        Log.d("PayInterfaceUtil", "payResult = " + payResult);
        if (payResult == -1) {
            if (type == 1000) {
                StatisticsManager2.getInstance().builder().setCategory(132)
                        .setKey(9).build().send(context);
            } else if (type == 1001 || type == 1005) {
                StatisticsManager2.getInstance().builder().setCategory(132)
                        .setKey(13).build().send(context);
            }
            String payMessage = DefaultUtils.getString(context, "pay_over_exception1");
            if (!TextUtils.isEmpty(payMessage)) {
                ToastUtil.showToastText(context, payMessage);
            }
        }
    }

    /**
     * Replaces any earlier listener; because the instance is shared, the last caller receives all
     * events until the listener is replaced or set to null.
     */
    public void setStateListener(PayStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * onPayStarted fires before a channel starts, onPayResult carries the dialog's dismiss code,
     * and onPayData carries the channel result maps.
     */
    public interface PayStateListener {
        void onPayStarted();

        void onPayResult(int resultCode);

        void onPayData(Map<String, Object> data);
    }

    /**
     * Holder-class idiom: the JVM initializes Holder once, on first access, so the instance is
     * created lazily without locking.
     */
    private static class Holder {
        private static final PayInterfaceUtil INSTANCE = new PayInterfaceUtil();
    }
}
