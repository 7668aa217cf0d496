/*
 * Bottom dialog that lists the payment methods for one order and reports the user's choice through
 * PaySelectListener. onCreateDialog builds the window, binds its views and shows the price with
 * either a discount line or a notice. It then appends extra rows from the "paySwitch" array of the
 * stored order info, each gated by its status and a WeChat or JD availability check. Each row
 * carries an integer tag that onClick turns into a payment type code for the listener before
 * recording a dismiss reason, and onDismiss passes that reason on and sends statistics. The
 * setters have to be called before the dialog is shown.
 */
package com.galtenor.kxqp.pay;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galtenor.kxqp.common.progress.ProgressManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.util.PayPathManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package: com.galtenor.kxqp.pay
 * Description: Payment selection dialog with Alipay/WeChat/JD Pay/Baitiao options.
 * <p>
 * Flow: show dialog → user selects method → fire PaySelectListener → dispatch pay.
 * <p>
 * Payment method types (passed via {@link PaySelectListener#onPayOptionClicked}):
 * <ul>
 *   <li>1000 = Alipay</li>
 *   <li>1001 = WeChat Pay (id 2)</li>
 *   <li>1002 = option with tag 4</li>
 *   <li>1003 = JD Pay</li>
 *   <li>1004 = JD Baitiao</li>
 *   <li>1005 = WeChat Pay (id 5)</li>
 * </ul>
 */
public class PaySelectDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * 京东白条的金额门槛，-1 表示未设置。
     */
    public static double floorPrice = -1;
    /**
     * Built in onCreateDialog; initViews finds every view through it.
     */
    private Dialog dialog;
    /**
     * Display values with the same keys PayInterfaceUtil uses: needPayMoney, favourableMoney,
     * random_coupon and discount.
     */
    private Map<String, String> payParams;
    private String noticeContent;
    private PaySelectListener listener;
    private TextView noticeView;
    /**
     * Code reported on dismiss: 0 when no tracked action set it (for example a touch outside), 1
     * close button, 2 back key, 3 Alipay, 4 WeChat, 5 the tag-4 option, 6 JD, 7 Baitiao.
     */
    private int dismissReason = 0;
    private TextView preferentialPriceView;
    private TextView priceView;
    private View closeView;
    private View alipayView;
    /**
     * Container that receives the rows built by loadPayOptions.
     */
    private LinearLayout payListContainer;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window setup: cancellable by touching outside, transparent background, anchored at the
        // bottom at full width, with a height that wraps its content.
        dialog = new Dialog(getActivity(), R.style.remove_ad_dialog_theme);
        dialog.setContentView(R.layout.dialog_fragment_for_pay_select);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
        // initViews must run first, because bindPayInfo and loadPayOptions write into the views it
        // finds.
        initViews();
        bindPayInfo();
        loadPayOptions();
        // Sent on each dialog creation, using the application context.
        PayPathManager.reportPassBackParams(getActivity().getApplicationContext());
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindListeners needs getDialog(); when that is null it skips, and the back key then keeps
        // the platform's default handling.
        bindListeners();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void bindListeners() {
        Log.d("PaySelectDialogFragment", "initListener " + getDialog());
        if (null == getDialog()) {
            return;
        }
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Log.d("PaySelectDialogFragment", "onKey " + keyCode);
                // The back key closes the dialog with reason 2 and returns true, so the default
                // cancel handling does not also run.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    dismissReason = 2;
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The discount line shows only when favourableMoney is non-empty: with random_coupon "1" and a
     * discount it uses the random-discount text, otherwise the plain favourable text. A map from
     * PayInterfaceUtil.buildPayParams holds only needPayMoney, so the discount line is hidden and
     * the price reads "￥" plus that amount, e.g. "￥9.90".
     */
    private void bindPayInfo() {
        if (payParams != null) {
            String needPayMoney = payParams.get("needPayMoney");
            String favourableMoney = payParams.get("favourableMoney");
            if (null != preferentialPriceView) {
                if (!TextUtils.isEmpty(favourableMoney)) {
                    boolean isRandomCoupon = TextUtils.equals(payParams.get("random_coupon"), "1");
                    String discount = payParams.get("discount");
                    if (isRandomCoupon && !TextUtils.isEmpty(discount)) {
                        preferentialPriceView.setText(String.format(getActivity().getResources().getString(R.string.pay_random_discount), discount, favourableMoney));
                    } else {
                        preferentialPriceView.setText(String.format(getActivity().getResources().getString(R.string.pay_favorable_money), favourableMoney));
                    }
                    preferentialPriceView.setVisibility(View.VISIBLE);
                } else {
                    preferentialPriceView.setVisibility(View.GONE);
                }
            }
            if (null != priceView) {
                priceView.setText("￥" + needPayMoney);
            }
            Log.d("PaySelectDialogFragment", "tips = " + payParams.get("tips"));
        }
        // The notice shows only when the discount line is hidden and a non-empty notice was set,
        // so the two never appear together.
        if (preferentialPriceView.getVisibility() == View.GONE && !TextUtils.isEmpty(noticeContent) && noticeView != null) {
            noticeView.setText(noticeContent);
            noticeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears references; after this, the listener checks in onClick and onDismiss see null.
        payParams = null;
        listener = null;
    }

    private void initViews() {
        // Tags are the keys onClick switches on: 1 for close, 2 for the built-in Alipay row.
        closeView = dialog.findViewById(R.id.iv_close);
        closeView.setTag(1);
        closeView.setOnClickListener(this);
        preferentialPriceView = dialog.findViewById(R.id.tv_order_preferential_price);
        priceView = dialog.findViewById(R.id.tv_order_price);
        alipayView = dialog.findViewById(R.id.ll_pay_alipay);
        alipayView.setTag(2);
        alipayView.setOnClickListener(this);
        noticeView = dialog.findViewById(R.id.tv_notice_text);
        payListContainer = dialog.findViewById(R.id.pay_select_dialog);
    }

    /**
     * 按配置中的 "paySwitch" 数组添加可选的支付方式。
     */
    private void loadPayOptions() {
        // An empty info string or "[]" leaves only the built-in Alipay row and the close button.
        String orderInfo = PayUtil.getOrderInfo(getActivity());
        Log.d("PaySelectDialogFragment", "initJdData: orderInfo=" + orderInfo);
        if (TextUtils.isEmpty(orderInfo) || orderInfo.equalsIgnoreCase("[]")) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(orderInfo);
            JSONArray paySwitch = jsonObject.optJSONArray("paySwitch");
            if (null != paySwitch) {
                for (int i = 0; i < paySwitch.length(); i++) {
                    final JSONObject temp = paySwitch.getJSONObject(i);
                    int status = temp.optInt("status");
                    int id = temp.optInt("id");
                    // Entries with id 1 never get a row here.
                    if (id == 1) {
                        continue;
                    }
                    // Status 0 hides an entry. Ids 2 and 5 also need the WeChat check, and every
                    // other id needs the JD check, before a row is built.
                    if (status != 0) {
                        //(id == 2 || id == 5)使用微信支付的条件
                        if (id == 2 || id == 5) {
                            if (!PayHandleUtil.checkWeChatPayStatus(getActivity())) {
                                continue;
                            }
                        } else if (!PayHandleUtil.checkJdPayStatus(getActivity())) {
                            Log.d("PaySelectDialogFragment", "initJdData: checkJdPayStatus is null");
                            continue;
                        }
                        // Inflated without a parent, so the item root's own layout parameters are
                        // not applied, and addView gives it the container's defaults.
                        View layout = LayoutInflater.from(getActivity())
                                .inflate(R.layout.item_pay_type_select, null);
                        RelativeLayout payLayout = layout.findViewById(R.id.rl_pay_jd);
                        ImageView payImg = layout.findViewById(R.id.pay_item_img);
                        TextView payTitle = layout.findViewById(R.id.pay_item_title);
                        TextView payTips = layout.findViewById(R.id.pay_item_tips);
                        payLayout.setOnClickListener(this);
                        Log.d("PaySelectDialogFragment", "initJdData: id = " + id);
                        // id 2 gets tag 3 (1001), id 3 gets tag 6 (1003), id 4 gets tag 7 (1004)
                        // and id 5 gets tag 8 (1005). Any other id gets no tag, so its row is
                        // shown but onClick ignores it.
                        if (id == 2) {
                            payLayout.setTag(3);
                            payImg.setImageResource(R.drawable.item_wechat_pay);
                        } else if (id == 3) {
                            payLayout.setTag(6);
                            payImg.setImageResource(R.drawable.item_jd_pay);
                        } else if (id == 4) {
                            payLayout.setTag(7);
                            payImg.setImageResource(R.drawable.item_jd_baitiao);
                            // The field is static, so it outlives this dialog and is read by
                            // PayInterfaceUtil when Baitiao is chosen. It changes only when an
                            // id-4 row is built, and optDouble yields NaN if "money" is missing.
                            floorPrice = temp.optDouble("money");
                        } else if (id == 5) {
                            payLayout.setTag(8);
                            payImg.setImageResource(R.drawable.item_wechat_pay);
                        }
                        // A missing "tip" gives an empty string, which hides the tips view.
                        payTitle.setText(temp.optString("name"));
                        String tip = temp.optString("tip");
                        if (TextUtils.isEmpty(tip)) {
                            payTips.setVisibility(View.GONE);
                        } else {
                            payTips.setText(tip);
                            payTips.setVisibility(View.VISIBLE);
                        }
                        payListContainer.addView(layout);
                    }
                }
            }
        } catch (JSONException e) {
            // An entry that is not a JSON object ends the loop, and rows added before it stay in
            // the list.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Tags are stored as Integers, and String.valueOf plus parseInt turns each back into an
        // int. An untagged view returns early.
        Object object = v.getTag();
        if (object == null) {
            return;
        }
        int tag = Integer.parseInt(String.valueOf(object));
        Log.d("PaySelectDialogFragment", "onClick: tag = " + tag + ", " + listener);
        switch (tag) {
            case 1:
                // Close button: reason 1 plus a statistics event, with no listener call.
                dismissReason = 1;
                StatisticsManager2.getInstance().builder().setCategory(132)
                        .setKey(3).build().send(getActivity());
                dismiss();
                break;
            case 2:
                // Every option case calls the listener before setting the reason and dismissing,
                // so the payment dispatch runs while the dialog is still showing. With no listener
                // the click does nothing and the dialog stays open.
                if (listener != null) {
                    //选择支付方式的统计.
                    StatisticsManager2.getInstance().builder().setCategory(132)
                            .setKey(6).build().send(getActivity());

                    ProgressManager.setInProgress(getActivity().getApplicationContext(), true);
                    listener.onPayOptionClicked(1000);
                    dismissReason = 3;
                    dismiss();
                }
                break;
            case 6:
                if (listener != null) {
                    ProgressManager.setInProgress(getActivity().getApplicationContext(), true);
                    listener.onPayOptionClicked(1003);
                    dismissReason = 6;
                    dismiss();
                }
                break;
            case 7:
                if (listener != null) {
                    ProgressManager.setInProgress(getActivity().getApplicationContext(), true);
                    listener.onPayOptionClicked(1004);
                    dismissReason = 7;
                    dismiss();
                }
                break;
            case 8:
            case 3:
                if (listener != null) {
                    //选择支付方式的统计.
                    StatisticsManager2.getInstance().builder().setCategory(132)
                            .setKey(10).build().send(getActivity());

                    ProgressManager.setInProgress(getActivity().getApplicationContext(), true);
                    // Tag 3 (id 2) sends 1001 and tag 8 (id 5) sends 1005; both set reason 4.
                    int payOption = (tag == 3) ? 1001 : 1005;
                    listener.onPayOptionClicked(payOption);
                    // Written after the listener returns, so this value replaces whatever
                    // dispatchPay stored in the flag.
                    PayInterfaceUtil.payInProgress = true;
                    dismissReason = 4;
                    dismiss();
                }
                break;
            case 4:
                if (listener != null) {
                    ProgressManager.setInProgress(getActivity().getApplicationContext(), true);
                    // Tag 4 sends type 1002 with dismiss reason 5.
                    listener.onPayOptionClicked(1002);
                    dismissReason = 5;
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener sees the reason first; then reasons 0 and 2 each send their own statistics
        // event, and the other reasons send none here.
        super.onDismiss(dialog);
        Log.d("PaySelectDialogFragment", "onDismiss = " + dismissReason);
        if (listener != null) {
            listener.onDialogDismissed(dismissReason);
        }
        switch (dismissReason) {
            case 0:
                StatisticsManager2.getInstance().builder().setCategory(132)
                        .setKey(4).build().send(getActivity());
                break;
            case 2:
                StatisticsManager2.getInstance().builder().setCategory(132)
                        .setKey(5).build().send(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * payParams and noticeContent are read once in onCreateDialog, so these setters must be called
     * before show.
     */
    public void setPayParams(Map<String, String> payParams) {
        this.payParams = payParams;
    }

    public void setListener(PaySelectListener listener) {
        this.listener = listener;
    }

    public void setNoticeContent(String noticeContent) {
        this.noticeContent = noticeContent;
    }

    /**
     * Types are the codes in the class comment, and reasons are the dismissReason codes.
     */
    public interface PaySelectListener {
        /**
         * 选择了支付方式
         *
         * @param type 支付类型，见类注释
         */
        void onPayOptionClicked(int type);

        /**
         * dialog dismiss
         */
        void onDialogDismissed(int reason);
    }
}
