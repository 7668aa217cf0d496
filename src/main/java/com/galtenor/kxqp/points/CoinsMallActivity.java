/*
 * Shows the user's coin balance, one VIP offer and a grid of coupon offers, and lets the user
 * spend coins on either kind. onCreate binds the views first, then starts two independent
 * requests: one for the balance and one for the exchange list, and each fills its views when it
 * returns. The balance text is kept in coins and compared against an offer's price in
 * showExchangeHint before any spend is offered. Both exchange paths run the same chain: statistics
 * report, hint check, confirmation dialog, consumeCoins, then a balance reload. Dialogs are kept
 * in fields so onDestroy can dismiss them.
 */
package com.galtenor.kxqp.points;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.model.ResponseData;
import com.galtenor.kxqp.net.http.UrlBuilder;
import com.galtenor.kxqp.points.bean.CoinsMallBean;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.ui.CustomGridViewExt;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 金币商城界面
 */
public class CoinsMallActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the activity itself and is set first in onCreate; the network callbacks, dialogs and
     * the adapter all use it, so it must be assigned before any of them run.
     */
    private Context context;
    private TextView pointsView;
    private TextView vipNameView;
    private TextView vipPriceView;
    private TextView exchangeVipButton;
    private CustomGridViewExt discountGrid;
    /**
     * Each field keeps only the most recently shown dialog of its kind, and a new show replaces
     * it; onDestroy dismisses whatever each one still refers to.
     */
    private Dialog rulesDialog, hintDialog, failedDialog;

    /**
     * Last balance text received from the server; it stays null until the first balance response
     * with a data object arrives, and showExchangeHint parses it as an integer.
     */
    private String coins;
    /**
     * First entry of the server's VIP list; it stays null until the exchange list loads, and VIP
     * button taps are ignored while it is null.
     */
    private CoinsMallBean.ExchangeBean vipExchangeBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setTitleBarEnabled(false);
        setApplyTitleBg(false);
        setContentView(R.layout.activity_gold_mall);

        // Reported once per creation of the activity, not per resume.
        StatisticsManager2.getInstance().newBuilder().setDescription("金币商城界面的展示")
                .setCategory(119000).setAction(16).build().report(context);

        // initViews must run before the two loads because their callbacks write into the view
        // fields; the loads are not ordered against each other, since either response may arrive
        // first.
        initViews();
        loadCoinsBalance();
        loadExchangeList();
    }

    private void loadCoinsBalance() {
        // Expects a JSON body whose data object holds a coins entry; without a data object the
        // stored balance and the shown text stay unchanged, and parse errors are only printed.
        SignInUtils.getCoinsBalance(context, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("CoinsMallActivity", "getCoinsBalance: response=" + response);
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject dataObject = object.optJSONObject("data");
                    if (dataObject != null) {
                        coins = dataObject.optString("coins");
                        // The null check guards against a response that arrives before the views
                        // are bound.
                        if (pointsView != null) pointsView.setText(coins);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d("CoinsMallActivity", "onFailed: info=" + info);
            }
        });
    }

    private void loadExchangeList() {
        // The common parameters become the query string of the exchange-config URL; the request is
        // a plain fetch with no extra headers set here.
        Map data = SignInUtils.buildCommonParams(context);
        String requestUrl = UrlBuilder.buildUrl(CommonData.COINS_EXCHANGE_CONFIG_URL, data);
        Log.d("CoinsMallActivity", "onCreate: requestUrl=" + requestUrl);
        HttpRequestHelper.getInstance().fetch(requestUrl, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("CoinsMallActivity", "onSuccess: response=" + response);
                try {
                    Gson gson = new Gson();
                    // The anonymous TypeToken keeps the generic argument, so data is read as a
                    // CoinsMallBean rather than left as a generic map.
                    ResponseData<CoinsMallBean> responseData = gson.fromJson(response, new TypeToken<ResponseData<CoinsMallBean>>() {
                    }.getType());
                    // Only code 1 updates the screen; any other code leaves the views as the
                    // layout defined them.
                    if (responseData.code == 1) {
                        CoinsMallBean coinsMallBean = responseData.data;
                        List<CoinsMallBean.ExchangeBean> vipList = coinsMallBean.getVip();
                        // Only the first VIP entry is used; an empty list hides the button and
                        // leaves vipExchangeBean null.
                        if (!vipList.isEmpty()) {
                            vipExchangeBean = vipList.get(0);
                            String vipName = vipExchangeBean.getName();
                            SpannableString spannableString = new SpannableString(vipName);
                            // The size is 18 in dip units because of the true flag, applied to the
                            // first three characters; for a name "ABCDEF", "ABC" is drawn at 18dp
                            // and "DEF" at the view's own size.
                            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(18, true);
                            spannableString.setSpan(sizeSpan, 0, 3, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

                            if (vipNameView != null) vipNameView.setText(spannableString);
                            if (vipPriceView != null) {
                                // The offer's coins value fills the format placeholder of the
                                // price string.
                                String priceValue = String.format(getString(R.string.exchange_vip_count), vipExchangeBean.getCoins());
                                vipPriceView.setText(priceValue);
                            }
                            exchangeVipButton.setVisibility(View.VISIBLE);
                        } else {
                            exchangeVipButton.setVisibility(View.GONE);
                        }

                        // Each successful load installs a fresh adapter over the ticket list.
                        List<CoinsMallBean.ExchangeBean> ticketList = coinsMallBean.getTicket();
                        if (discountGrid != null) {
                            discountGrid.setAdapter(new ExchangeAdapter(ticketList));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d("CoinsMallActivity", "onFailed: info=" + info);
            }
        });
    }

    private void initViews() {
        // These four views send their clicks to this activity's onClick, which dispatches on the
        // view id.
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.text_coins_detail).setOnClickListener(this);
        exchangeVipButton = findViewById(R.id.exchange_vip_btn);
        exchangeVipButton.setOnClickListener(this);
        findViewById(R.id.coins_exchange_rules).setOnClickListener(this);
        vipNameView = findViewById(R.id.exchange_vip_name);
        vipPriceView = findViewById(R.id.exchange_vip_price);
        discountGrid = findViewById(R.id.exchange_discount_grid);
        pointsView = findViewById(R.id.points_amount);

        // Loaded as a bitmap, with the default icon shown until loading finishes or if it fails.
        Glide.with(context).asBitmap().load("https://images.example/app_img/51/1601373651578650.png")
                .placeholder(R.drawable.default_icon)
                .into((ImageView) findViewById(R.id.icon_exchange_vip));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status bar background is reapplied on every resume. The network check only shows a
        // toast and does not stop anything.
        Drawable drawable = getResources().getDrawable(R.drawable.bg_sign_in_status_bar);
        setStatusBarDrawable(context, drawable);
        if (!PhoneInfoUser.isNetworkAvailable(this)) {
            ToastUtil.showToastNow(context, context.getString(R.string.umcsdk_network_error), false);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.text_coins_detail) {
            startActivity(new Intent(context, CoinsDetailActivity.class));
        } else if (id == R.id.exchange_vip_btn) {
            // Before the exchange list has loaded there is no offer to buy, so the tap does
            // nothing and is not reported.
            if (vipExchangeBean == null) return;
            StatisticsManager2.getInstance().newBuilder().setDescription("会员'立即兑换'点击数")
                    .setCategory(119000).setAction(17).build().report(context);

            // When a login or balance hint is shown, the exchange stops here and no confirmation
            // dialog opens.
            if (showExchangeHint(vipExchangeBean)) return;

            String contentHint = String.format(getString(R.string.exchange_content_hint), vipExchangeBean.getCoins(), vipExchangeBean.getName());
            String tipValue = getString(R.string.exchange_vip_tip);
            // The left button only closes the dialog; the right button closes it and sends the
            // spend request.
            SignInUtils.showExchangeDialog(context, contentHint, tipValue, new NoticeDialogUtil.DialogClickListener() {
                @Override
                public void onClickLeft(Dialog dialog) {
                    if (dialog != null) dialog.dismiss();
                }

                @Override
                public void onClickRight(Dialog dialog) {
                    if (dialog != null) dialog.dismiss();
                    // The VIP path passes 5 as the second argument and the coupon path passes 6,
                    // together with the offer's id.
                    SignInUtils.consumeCoins(context,
                            5, vipExchangeBean.getId(), new HttpRequestHelper.ResultCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    Log.d("CoinsMallActivity", "onSuccess: ");
                                    // Reloading the balance updates both pointsView and coins, so
                                    // the next hint check compares against the new total.
                                    loadCoinsBalance();
                                    //会员成功兑换量
                                    StatisticsManager2.getInstance().newBuilder().setDescription("会员成功兑换量")
                                            .setCategory(119000).setAction(18).build().report(context);
                                    ToastUtil.showToastNow(context, context.getString(R.string.exchange_success), false);
                                }

                                @Override
                                public void onFailure(String info) {
                                    Log.d("CoinsMallActivity", "onFailed: info=" + info);
                                    // The failure text is split on underscores and only its first
                                    // part is compared; for "2_xyz" the part is "2" and the
                                    // failure dialog opens, while any other prefix is only logged.
                                    if (TextUtils.equals(info.split("_")[0], "2")) {
                                        showExchangeFailedDialog();
                                    }
                                }
                            });
                }
            });
        } else if (id == R.id.coins_exchange_rules) {
            // The rules dialog is only requested when the network is up; offline, a toast is shown
            // and the dialog field keeps its old value.
            if (!PhoneInfoUser.isNetworkAvailable(this)) {
                ToastUtil.showToastNow(context, context.getString(R.string.umcsdk_network_error), false);
                return;
            }
            // The returned dialog is kept so onDestroy can dismiss it.
            rulesDialog = SignInUtils.showCoinMallRuleDialog(context,3);
        }
    }

    /**
     * 显示兑换提示框
     * @param exchangeBean 兑换对象
     * @return true 为显示兑换提示框并阻拦兑换请求的发送，false 为不显示
     */
    private boolean showExchangeHint(CoinsMallBean.ExchangeBean exchangeBean) {
        try {
            // A logged-out user gets the login hint even when the balance would be enough, because
            // the login check comes first.
            boolean isLogin = SpAesUtil.getInstance().isUserStatus(context);
            // Cleared first so a dialog left from an earlier call cannot make this call return
            // true.
            hintDialog = null;
            if (!isLogin) {
                hintDialog = new NoticeDialogUtil.NoticeDialogBuilder()
                        .setTitle(getString(R.string.exchange_hint))
                        .setMessage(getString(R.string.exchange_not_login_tip))
                        .setLeftText(getString(R.string.back_to_browse))
                        .setRightText(getString(R.string.login_now))
                        .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                            @Override
                            public void onClickLeft(Dialog dialog) {
                                if (dialog != null) dialog.dismiss();
                            }

                            @Override
                            public void onClickRight(Dialog dialog) {
                                if (dialog != null) dialog.dismiss();
                                startActivity(new Intent(context, LoginActivity.class));
                            }
                        }).show(context);

            } else if (Integer.parseInt(coins) < Integer.parseInt(exchangeBean.getCoins())) {
                // Reached for a logged-in user whose balance is below the price, both parsed as
                // integers; with coins "30" and price "50" the hint opens, while an equal balance
                // such as "50" against "50" goes on to the exchange.
                hintDialog = new NoticeDialogUtil.NoticeDialogBuilder()
                        .setTitle(getString(R.string.exchange_hint))
                        .setMessage(getString(R.string.exchange_failed_tip))
                        .setLeftText(getString(R.string.back_to_browse))
                        .setRightText(getString(R.string.go_to_do_task))
                        .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                            @Override
                            public void onClickLeft(Dialog dialog) {
                                if (dialog != null) dialog.dismiss();
                            }

                            @Override
                            public void onClickRight(Dialog dialog) {
                                if (dialog != null) dialog.dismiss();
                                startActivity(new Intent(context, SignInActivity.class));
                            }
                        }).show(context);
            }

            // The builder's show(context) may already display the dialog. If it is already
            // showing, it is not shown again, and this still returns true so the caller stops.
            if (hintDialog != null) {
                // The hint dialog is shown only if it is not already on screen, so it is never
                // shown twice.
                if (!hintDialog.isShowing()) hintDialog.show();
                return true;
            }
        } catch (Exception e) {
            // Any exception in the checks above is printed and the method falls through to false,
            // so the caller goes on to the confirmation dialog.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 显示兑换失败提示
     */
    private void showExchangeFailedDialog() {
        // Opened when the server rejects a spend with the "2" prefix; the right button leads to
        // the sign-in tasks screen, as the low-balance hint does.
        failedDialog = new NoticeDialogUtil.NoticeDialogBuilder()
                .setTitle(getString(R.string.exchange_hint))
                .setMessage(getString(R.string.exchange_failed_tip2))
                .setLeftText(getString(R.string.back_to_browse))
                .setRightText(getString(R.string.go_to_do_task))
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null) dialog.dismiss();
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null) dialog.dismiss();
                        startActivity(new Intent(context, SignInActivity.class));
                    }
                }).show(context);

        // As in showExchangeHint, show is called only when the builder has not already put the
        // dialog on screen.
        if (failedDialog != null && !failedDialog.isShowing()) {
            failedDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here stops the dialogs from staying attached to a destroyed activity's
        // window.
        if (rulesDialog != null) rulesDialog.dismiss();
        if (hintDialog != null) hintDialog.dismiss();
        if (failedDialog != null) failedDialog.dismiss();
    }

    /**
     * Backs the coupon grid and keeps the list reference it is given, so getCount, getItem and
     * getView all read that same list.
     */
    class ExchangeAdapter extends BaseAdapter {
        /**
         * This initial empty list is always replaced by the constructor's argument.
         */
        List<CoinsMallBean.ExchangeBean> exchanges = new ArrayList<>();

        public ExchangeAdapter(List<CoinsMallBean.ExchangeBean> exchanges) {
            this.exchanges = exchanges;
        }

        @Override
        public int getCount() {
            return exchanges.size();
        }

        @Override
        public Object getItem(int position) {
            return exchanges.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across a list reload.
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled view is reused only when its tag is a ViewHolder; otherwise a new row is
            // inflated and tagged.
            if (view == null || view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
                holder = new ViewHolder();
                // Inflated with a null parent, so the root layout parameters from the item layout
                // are not applied by the inflater.
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_exchange_discount_ticket, null);
                holder.nameView = view.findViewById(R.id.exchange_discount_name);
                holder.exchangeButton = view.findViewById(R.id.exchange_discount_btn);
                holder.priceView = view.findViewById(R.id.exchange_discount_price);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Final so the click listener below captures this row's offer.
            final CoinsMallBean.ExchangeBean exchange = exchanges.get(i);
            String name = exchange.getName();
            SpannableString spannableName = new SpannableString(name);
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(18, true);
            // Only the first two characters get the 18dp size, unlike the three used for the VIP
            // name.
            spannableName.setSpan(sizeSpan, 0, 2, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.nameView.setText(spannableName);

            String price = String.format(getString(R.string.exchange_vip_count), exchange.getCoins());
            holder.priceView.setText(price);
            // A new listener is set on every bind, so a recycled row always acts on the offer it
            // currently shows.
            holder.exchangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatisticsManager2.getInstance().newBuilder().setDescription("优惠券兑换点击数")
                            .setCategory(119000).setAction(19).build().report(context);

                    if (showExchangeHint(exchange)) return;

                    Log.d("CoinsMallActivity", "onClick: exchangeBean=" + exchange);
                    String contentHint = String.format(getString(R.string.exchange_content_hint), exchange.getCoins(), exchange.getName());
                    // The coupon tip fills its placeholders with the offer's times, name and eday
                    // in that order.
                    String tipValue = String.format(getString(R.string.exchange_coupon_tip), exchange.getTimes(), exchange.getName(), exchange.getEday());
                    SignInUtils.showExchangeDialog(context, contentHint, tipValue, new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            if (dialog != null) dialog.dismiss();
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null) dialog.dismiss();
                            // Same spend chain as the VIP button, but with 6 as the second
                            // argument and the coupon's id.
                            SignInUtils.consumeCoins(context, 6, exchange.getId(), new HttpRequestHelper.ResultCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    Log.d("CoinsMallActivity", "onSuccess: response=" + response);
                                    ToastUtil.showToastNow(context, context.getString(R.string.exchange_success), false);
                                    // The balance reload keeps the shown coins and the stored
                                    // value in step after a successful coupon exchange.
                                    loadCoinsBalance();
                                    //优惠券成功兑换量
                                    StatisticsManager2.getInstance().newBuilder().setDescription("优惠券兑换成功数")
                                            .setCategory(119000).setAction(20).build().report(context);
                                }

                                @Override
                                public void onFailure(String info) {
                                    Log.d("CoinsMallActivity", "onFailed: EXCHANGE_COUPON_TASK=" + info);
                                    // Uses the same "2" prefix rule as the VIP path to decide
                                    // whether the failure dialog opens.
                                    if (TextUtils.equals(info.split("_")[0], "2")) {
                                        showExchangeFailedDialog();
                                    }
                                }
                            });
                        }
                    });
                }
            });
            return view;
        }
    }

    /**
     * Caches a row's three views in its tag so getView can skip the findViewById lookups when it
     * reuses a row.
     */
    class ViewHolder {
        TextView nameView;
        TextView exchangeButton;
        TextView priceView;
    }
}
