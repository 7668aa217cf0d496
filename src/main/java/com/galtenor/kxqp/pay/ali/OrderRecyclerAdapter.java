/*
 * Binds each order bean into a price card inside a RecyclerView list, with all work done in
 * bindItem. For each position it fills the title, name and subtitle, then picks one of two price
 * layouts depending on GlobalConfigManager.isNewPriceStyle. For order type "107" the shown price
 * can be replaced by the bean's remark when the USERINFO pref has_cycle_payment is non-zero. Last,
 * it sets the card's background, enabled state and click forwarding, and sizes the card from the
 * screen width or a fixed 100dp. The listener and cyclePaymentEnabled are read only during
 * binding, so set them before the list binds.
 */
package com.galtenor.kxqp.pay.ali;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.bean.OrderItemNewBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.galtenor.kxqp.widget.adapter.BaseRecyclerAdapter;
import com.galtenor.kxqp.widget.adapter.CommonViewHolder;

import java.util.List;

/**
 * 订单项适配器
 */
public class OrderRecyclerAdapter extends BaseRecyclerAdapter<OrderItemNewBean> {

    /**
     * Called when a bound card is tapped, with the holder's itemView and the adapter position
     * captured when that card was bound.
     */
    interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    /**
     * Null until setOnItemClickListener is called; taps are ignored while it is null.
     */
    private OrderRecyclerAdapter.OnItemClickListener itemClickListener;
    /**
     * Read on every bind to choose the card width; cards already on screen keep their old width
     * until they are bound again.
     */
    private boolean cyclePaymentEnabled = false; // 默认不启用周期付款

    public OrderRecyclerAdapter(Context context, int layoutId, List<OrderItemNewBean> itemList) {
        super(context, layoutId, itemList);
    }

    // 设置点击回调
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    // 设置周期付款状态
    public void setCyclePaymentEnabled(boolean enabled) {
        this.cyclePaymentEnabled = enabled;
    }

    /**
     * Left empty on purpose; bindItem reads the bean from items by position and does all of the
     * view setup itself.
     */
    @Override
    public void convert(CommonViewHolder holder, OrderItemNewBean itemBean) {

    }

    @Override
    public void bindItem(@NonNull final CommonViewHolder holder, int position) {
        LinearLayout mOrderRoot = (LinearLayout) holder.findView(R.id.order_root_layout);
        TextView mTitle = (TextView) holder.findView(R.id.order_item_title);
        TextView mOrderValue = (TextView) holder.findView(R.id.tv_new_order_price);
        TextView mSymbol = (TextView) holder.findView(R.id.tv_symbol);
        TextView mTVOldOrderValue = (TextView) holder.findView(R.id.tv_new_order_old_price);
        TextView mOrderTitle = (TextView) holder.findView(R.id.new_order_title);
        TextView mOrderTitleExtra = (TextView) holder.findView(R.id.new_order_title_extra);
        TextView mTVPricePerDay = (TextView) holder.findView(R.id.price_per_day);

        // Reset first because holders are recycled; each price branch below then sets the final
        // visibility of this tag.
        mTVPricePerDay.setVisibility(View.INVISIBLE);

        Context applyConfigurationContext = ((RecyclerView.ViewHolder) holder).itemView.getContext();
        DebugLog.log("OrderRecyclerAdapter", "onBindViewHolder: position=" + position + ", mOrderRoot=" + mOrderRoot.getHeight() + ", " + applyConfigurationContext);
        DebugLog.log("OrderRecyclerAdapter", "onBindViewHolder: mOrderRoot=" + mOrderRoot.getHeight() + ", " + cyclePaymentEnabled);
        OrderItemNewBean orderItemNewBean = items.get(position);
        String topTitle = orderItemNewBean.getOrderTitle();
        if (!TextUtils.isEmpty(topTitle)) {
            mTitle.setText(topTitle);
            mTitle.setVisibility(View.VISIBLE);
        } else {
            // The top title collapses with GONE, while name and subtitle below use INVISIBLE and
            // keep their layout space.
            mTitle.setVisibility(View.GONE);
        }

        String title = orderItemNewBean.getOrderName();
        if (!TextUtils.isEmpty(title)) {
            mOrderTitle.setVisibility(View.VISIBLE);
            mOrderTitle.setText(title);
        } else {
            mOrderTitle.setVisibility(View.INVISIBLE);
        }

        String titleExtra = orderItemNewBean.getOrderSubTitle();
        if (!TextUtils.isEmpty(titleExtra)) {
            mOrderTitleExtra.setVisibility(View.VISIBLE);
            mOrderTitleExtra.setText(titleExtra);
        } else {
            mOrderTitleExtra.setVisibility(View.INVISIBLE);
            // The text is cleared as well as hidden, so a recycled holder keeps no subtitle from
            // an earlier item.
            mOrderTitleExtra.setText(null);
        }

        String orderValue = orderItemNewBean.getOrderCurrentPrice();
        // 对续费包月单独处理
        String orderType = orderItemNewBean.getOrderType();
        // Example: with has_cycle_payment = 1 and a remark of "15", orderValue becomes "15"; with
        // an empty remark or a pref of 0, the current price stays.
        if (TextUtils.equals(orderType, "107")) {
            int hasCyclePay = PrefsHelper.get(context, "USERINFO", "has_cycle_payment", 0);
            Log.d("OrderRecyclerAdapter", "getOrderItemNewBeans: hasCyclePay=" + hasCyclePay);
            // 此分支包月开通状态
            String orderRemark = orderItemNewBean.getOrderRemark();
            if (hasCyclePay != 0 && !TextUtils.isEmpty(orderRemark)) {
                orderValue = orderRemark;
            }
        }
        // In the new style the old-price view is reused as a "pay sum + price" line, so any
        // strike-through left by a recycled holder is cleared first.
        if (GlobalConfigManager.isNewPriceStyle(applyConfigurationContext)) {
            mTVOldOrderValue.setVisibility(View.VISIBLE);
            mTVOldOrderValue.setPaintFlags(mTVOldOrderValue.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            mTVOldOrderValue.setTextColor(applyConfigurationContext.getResources().getColor(R.color.color_999999));
            mTVOldOrderValue.setText(applyConfigurationContext.getString(R.string.pay_sum).concat(orderValue));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTVOldOrderValue.getLayoutParams();
            params.bottomMargin = DensityUtil.dp(applyConfigurationContext, 15);
            params.topMargin = DensityUtil.dp(applyConfigurationContext, 15);
            mOrderValue.setTextSize(14F);
            mSymbol.setTextSize(14F);
            String sourceString;
            // Type "107" shows the price with "/月" appended, and a non-empty old price replaces
            // the pay-sum line with a struck-through old price.
            if (TextUtils.equals(orderType, "107")) {
                sourceString = orderValue.concat("/月");

                String oldOrderValue = orderItemNewBean.getOrderOldPrice();
                if (!TextUtils.isEmpty(oldOrderValue)) {
                    mTVOldOrderValue.setPaintFlags(mTVOldOrderValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    mTVOldOrderValue.setText(applyConfigurationContext.getString(R.string.old_price).concat(oldOrderValue));
                }
            } else {
                // Other types show the description, with null or empty turned into "" so that
                // SpannableString always gets a string.
                sourceString = TextUtils.isEmpty(orderItemNewBean.getOrderDsc()) ? "" : orderItemNewBean.getOrderDsc();
            }
            SpannableString spannableString = new SpannableString(sourceString);
            // Example: "19.9/月" has '/' at index 4, so "19.9" becomes bold at 22sp and "/月" stays
            // at the 14sp set above; with no '/', the whole text stays plain 14sp.
            int index = sourceString.indexOf("/");
            Log.d("OrderRecyclerAdapter", "onBindViewHolder: index=" + index);
            if (index != -1) {
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.sp(context, 22)), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mOrderValue.setText(spannableString);

            mTVPricePerDay.setVisibility(View.GONE);
        } else {
            // 显示标签
            Log.d("OrderRecyclerAdapter", "onBindViewHolder: " + orderItemNewBean.getOrderDsc());
            // In the old style the description becomes a tag in price_per_day, with optional text
            // and background colours from the bean.
            if (!TextUtils.isEmpty(orderItemNewBean.getOrderDsc())) {
                mTVPricePerDay.setVisibility(View.VISIBLE);
                mTVPricePerDay.setText(orderItemNewBean.getOrderDsc());
                // 设置标签颜色和背景色
                if (!TextUtils.isEmpty(orderItemNewBean.getTColor())) {
                    // TColor and BColor hold hex digits without '#', e.g. "FF5500" becomes
                    // "#FF5500"; parseColor accepts only the RRGGBB or AARRGGBB form.
                    mTVPricePerDay.setTextColor(Color.parseColor("#" + orderItemNewBean.getTColor()));
                }

                if (!TextUtils.isEmpty(orderItemNewBean.getBColor())) {
                    Drawable background = mTVPricePerDay.getBackground();
                    Log.d("OrderRecyclerAdapter", "initOrderInfoData: background = " + background);
                    if (background instanceof GradientDrawable) {
                        // mutate() gives this view its own drawable state, so recolouring does not
                        // change other views that load the same shape; non-gradient backgrounds
                        // are left as they are.
                        GradientDrawable shapeDrawable = (GradientDrawable) background.mutate();
                        shapeDrawable.setColor(Color.parseColor("#" + orderItemNewBean.getBColor()));
                        VmCapFlagBase.applyBackground(mTVPricePerDay, shapeDrawable, "price_per_day");
                    }
                }
            } else {
                mTVPricePerDay.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(orderValue)) {
                mOrderValue.setVisibility(View.VISIBLE);
                mOrderValue.setText(orderValue);
            } else {
                mOrderValue.setVisibility(View.GONE);
            }

            String oldOrderValue = orderItemNewBean.getOrderOldPrice();
            if (!TextUtils.isEmpty(oldOrderValue)) {
                mTVOldOrderValue.setVisibility(View.VISIBLE);
                // The old style shows the old price as "￥" plus the value, struck through by the
                // paint flag.
                mTVOldOrderValue.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                mTVOldOrderValue.setText("￥" + oldOrderValue);
            } else {
                mTVOldOrderValue.setVisibility(View.GONE);
            }
        }
        // The background resource is applied again on every bind, and the enabled flag carries the
        // bean's checked state.
        mOrderRoot.setBackgroundResource(R.drawable.new_order_item_root);
        mOrderRoot.setEnabled(orderItemNewBean.isChecked());
        // 设置item点击事件
        ((RecyclerView.ViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(((RecyclerView.ViewHolder) holder).itemView, position);
                }
            }
        });

        int screenWidth = DensityUtil.screenWidth(applyConfigurationContext);
        ViewGroup.LayoutParams lp = mOrderRoot.getLayoutParams();
        // Example: a 1080px screen at density 3 gives 32dp = 96px of padding and a width of 984;
        // that is halved to 492 for two cards unless cycleStatus is 1 and the user is not VIP, in
        // which case one full-width card is shown.
        if (cyclePaymentEnabled) {
            // 获取用户周期付费状态
            int cycleStatus = PrefsHelper.get(context, "USERINFO", "cycle_payment_status", 0);
            int padding = DensityUtil.dp(applyConfigurationContext, 16 * 2);
            int width = screenWidth - padding;
            if ((cycleStatus != 1) || VipManager.isUserVip(context)) {
                // 显示两个：(屏幕宽度 - 两侧间距) / 2
                width /= 2;
            }
            lp.width = width;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            // Without cycle payment every card gets a fixed 100dp width, and its height follows
            // its content.
            lp.width = DensityUtil.dp(applyConfigurationContext, 100);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    @Override
    public int getItemCount() {
        // Counts the same items list that bindItem indexes by position.
        return items.size();
    }
}
