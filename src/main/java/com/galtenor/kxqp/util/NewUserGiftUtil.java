/*
 * Shows a one-off gift dialog for new users, built from a JSON config cached in the
 * "user_phone_info" preferences. showNewUserGiftDialog runs only after a stored icon flag is set.
 * It uses the cached config if there is one; otherwise it pulls the config on an I/O thread and
 * returns to the main thread through mainHandler. handleShowDialog then builds the dialog, fills
 * its ticket list through TicketAdapter, and keeps the Dialog in a static field so that the close
 * button and the ticket rows can dismiss it. In both the dialog and each row, the config's times
 * value picks the layout: below 3 shows a countdown with fixed promotional text, and 3 or more
 * shows the real ticket data.
 */
package com.galtenor.kxqp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.ServerConfigSync;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.model.NewUserGiftConfigBean;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.MyTicketActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 新用户弹窗
 */
public class NewUserGiftUtil {
    /**
     * The dialog currently built by handleShowDialog. It is cleared by its own dismiss listener,
     * by the close button and by the failure branches, and the ticket rows read it to dismiss the
     * dialog before leaving.
     */
    private static Dialog dialog;
    /**
     * Bound to the main looper so that work finished on the I/O thread can touch views and show
     * the dialog on the UI thread.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper()) ;
    /**
     * Supplies the ticket rows. It inflates a fresh row for every position, ignoring convertView,
     * and reads the gift config lazily so that each row can choose between the placeholder layout
     * and the real ticket layout.
     */
    static class TicketAdapter extends BaseAdapter {
        private final Context context;
        /**
         * The adapter's own list. setTickets copies elements into it, so the count follows only
         * the last setTickets call.
         */
        private List<NewUserGiftConfigBean.DataBean.TicketBean> tickets = new ArrayList<>();

        public TicketAdapter(Context context) {
            this.context = context;
        }

        /**
         * A null list just empties the adapter, so getCount returns 0 and no rows are drawn.
         */
        public void setTickets(List<NewUserGiftConfigBean.DataBean.TicketBean> tickets) {
            this.tickets.clear();
            if (tickets != null) {
                this.tickets.addAll(tickets);
            }
        }

        @Override
        public int getCount() {
            return tickets.size();
        }

        @Override
        public Object getItem(int position) {
            return tickets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Loaded from preferences on the first getView and then reused for the adapter's lifetime.
         * A config saved later is not picked up by rows drawn afterwards.
         */
        private NewUserGiftConfigBean config;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A null parent is passed, so the row's root layout params from the XML are not
            // applied against the ListView.
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_user_new_gift_ticket, null);
            final View ticketRoot = itemView.findViewById(R.id.rl_ticket_item);
            View preActivityLayout = itemView.findViewById(R.id.rl_pre_activity);
            View realTicketLayout = itemView.findViewById(R.id.rl_real_ticket);
            if (config == null) {
                config = getNewUserGiftConfig(context);
            }
            // Without a config the row is returned exactly as inflated, with neither sub-layout
            // adjusted.
            if(config != null){
                // The background is loaded asynchronously and applied when ready. setBackground
                // needs API 16, so older devices keep the layout's own background.
                Glide.with(context).asBitmap().load("https://oss.cdn.example/app_img/5/1587350886461319.png").into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            ticketRoot.setBackground(new BitmapDrawable(context.getResources(), resource));
                        }
                    }
                });
                // Same threshold as handleShowDialog. For example, times 1 shows the placeholder,
                // and times 3 shows the stored ticket at this position.
                int times = config.getData().getTimes();
                if(times < 3){
                    preActivityLayout.setVisibility(View.VISIBLE);
                    realTicketLayout.setVisibility(View.GONE);
                    TextView tv_left = (TextView) itemView.findViewById(R.id.tv_left);
                    TextView tv_right = (TextView) itemView.findViewById(R.id.tv_right);
                    // Only positions 0 to 2 get text. A 4th or later ticket row keeps the layout's
                    // default strings, although the row count still comes from the ticket list.
                    switch (position){
                        case 0:
                            tv_left.setText(context.getResources().getString(R.string.new_user_gift_ticket_vip));
                            tv_right.setText(context.getResources().getString(R.string.new_user_gift_ticket_vip_right));
                            break;
                        case 1:
                            tv_left.setText(context.getResources().getString(R.string.new_user_gift_ticket_month));
                            tv_right.setText(context.getResources().getString(R.string.new_user_gift_ticket_month_right));
                            break;
                        case 2:
                            tv_left.setText(context.getResources().getString(R.string.new_user_gift_ticket_all));
                            tv_right.setText(context.getResources().getString(R.string.new_user_gift_ticket_all_right));
                            break;
                        default:
                            break;
                    }
                }else{
                    // Real-ticket mode reads tickets.get(position), which is in range because
                    // getCount is the same list's size.
                    preActivityLayout.setVisibility(View.GONE);
                    realTicketLayout.setVisibility(View.VISIBLE);
                    TextView tv_num = (TextView) itemView.findViewById(R.id.tv_num);
                    TextView tv_unit = (TextView) itemView.findViewById(R.id.tv_unit);
                    TextView tv_left_title = (TextView) itemView.findViewById(R.id.tv_left_title);
                    TextView tv_right_title = (TextView) itemView.findViewById(R.id.tv_right_title);
                    TextView tv_use_time = (TextView) itemView.findViewById(R.id.tv_use_time);
                    View tv_use_ticket = itemView.findViewById(R.id.tv_use_ticket);
                    NewUserGiftConfigBean.DataBean.TicketBean entityTicket =  tickets.get(position);
                    tv_use_ticket.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Dismisses the gift dialog first so that it does not stay on top when
                            // the ticket screen opens.
                            if(dialog != null && dialog.isShowing()){
                                Log.d("NewUserGiftUtil", "onClick: dialogDismiss");
                                dialog.dismiss();
                            }
                            // The following cast needs the context to be an Activity.
                            // handleShowDialog always builds the adapter with one.
                            Intent intent = new Intent(context, MyTicketActivity.class);
                            context.startActivity(intent);
                            ((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        }
                    });
                    tv_num.setText(entityTicket.getValue());
                    tv_unit.setText(entityTicket.getUnit());
                    tv_left_title.setText(entityTicket.getCouponMsg());
                    tv_right_title.setText(entityTicket.getCouponTitle());
                    tv_use_time.setText(entityTicket.getTicketEndTimeMsg());
                }
            }
            return itemView;
        }
    }

    /**
     * Returns early unless "new_user_gift_has_show_icon" is true. It defaults to false, so nothing
     * is shown until that flag has been written.
     */
    public static void showNewUserGiftDialog(final Activity activity){
        final Boolean has_show_icon = PrefsHelper.getValue(activity, "user_phone_info", "new_user_gift_has_show_icon", false);
        Log.d("NewUserGiftUtil", "showDialogForNewUserGift: " + has_show_icon);
        if(!has_show_icon){
            return;
        }
        // 配置为空时先拉取新用户礼包配置，再显示弹窗
        NewUserGiftConfigBean newUserGiftConfigBean = getNewUserGiftConfig(activity);
        // A cached config shows the dialog at once, on the caller's thread, so this method is
        // expected to be called on the main thread.
        if(newUserGiftConfigBean != null){
            handleShowDialog(activity, newUserGiftConfigBean);
        }else{
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread. The config is then reread from preferences instead
                    // of being passed back, so a pull that stores nothing leads to a null bean and
                    // the server-exception toast.
                    ServerConfigSync.pullNewUserGift(activity);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A dialog cannot be shown on a finishing or destroyed activity.
                            // isDestroyed exists only from API 17, hence the version check.
                            if (activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
                                return;
                            }
                            handleShowDialog(activity,getNewUserGiftConfig(activity));
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the dialog and stores it in the static field until it is dismissed, replacing any
     * earlier reference. A null bean shows a toast, and a code other than 1 toasts bean's msg.
     * Neither case shows or keeps a dialog.
     */
    private static void handleShowDialog(final Activity activity, final NewUserGiftConfigBean bean){
        Log.d("NewUserGiftUtil","handleShowDialog: "+activity+", "+bean);
        // Assigned before the bean is checked. Both failure branches reset it to null, so a dialog
        // that was never shown is not kept.
        dialog = new Dialog(activity, R.style.pop_custom_dialog_theme);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clears the field only if it still points at this dialog, so dismissing an older
                // dialog cannot wipe the reference to a newer one.
                if (dialog == dialogInterface) {
                    dialog = null;
                }
            }
        });
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_for_new_user_gift,null);
        dialog.setContentView(view);
        //领取礼包页
        final View llUserNewGift = view.findViewById(R.id.ll_user_gift);
        //规则页
        final View rlRuleRoot = view.findViewById(R.id.rl_root_rule);

        final ImageView iv_multi = (ImageView) view.findViewById(R.id.iv_multi);
        final ImageView iv_no_ad = (ImageView) view.findViewById(R.id.iv_no_ad);
        final ImageView iv_privacy_space = (ImageView) view.findViewById(R.id.iv_privacy_space);
        final ImageView iv_ffh = (ImageView) view.findViewById(R.id.iv_ffh);

        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close_new_user_gift_dialog);

        TextView tv_rule_text = (TextView) view.findViewById(R.id.tv_activity_rule);
        ImageView iv_rule_back = (ImageView) view.findViewById(R.id.iv_activity_rule_back);
        //活动规则详情，来自礼包配置
        TextView rule_detials = (TextView) view.findViewById(R.id.tv_rule_detials);
        //大图背景
        final RelativeLayout bigDialogLayout = (RelativeLayout) view.findViewById(R.id.rl_root_big_dialog_view);
        final RelativeLayout giftTimeLeftLayout = (RelativeLayout) view.findViewById(R.id.rl_root_gift_time_left);
        // Posting defers the read until after layout. Read immediately, getHeight would still be
        // 0, and the countdown area would collapse.
        bigDialogLayout.post(new Runnable() {
            @Override
            public void run() {
                //让剩余次数区域的高度与大图背景一致
                ViewGroup.LayoutParams params = giftTimeLeftLayout.getLayoutParams();
                params.height = bigDialogLayout.getHeight();
                giftTimeLeftLayout.setLayoutParams(params);
            }
        });
        ImageView iv_gift_time = (ImageView) view.findViewById(R.id.iv_gift_time);
        TextView tv_gift_time_left = (TextView) view.findViewById(R.id.tv_gift_time_left);
        ListView lv_ticket = (ListView) view.findViewById(R.id.lv_ticket);
        TicketAdapter gifAdapter = new TicketAdapter(activity);
        if(bean != null) {
            // A code of 1 is treated as success. Any other code shows the bean's message instead
            // of the dialog.
            if (bean.getCode() == 1) {
                final List<NewUserGiftConfigBean.DataBean.TicketBean> ticket = bean.getData().getTicket();
                final int times = bean.getData().getTimes();
                Log.d("NewUserGiftUtil", "showDialogForNewUserGift: ticket = " + (ticket != null ? ticket.size() : null) + ", " + times);
                gifAdapter.setTickets(ticket);
                lv_ticket.setAdapter(gifAdapter);
                // Below 3 claims, the remaining count left = 3 - times is shown in red. For
                // example, times 1 gives left 2: the string resource is formatted with "2", that
                // text is wrapped in a font tag, and Html.fromHtml turns it into a colored span.
                // At 3 or more the countdown is hidden and "new_user_gift_has_show_ticket" is
                // stored as true.
                if(times < 3){
                    giftTimeLeftLayout.setVisibility(View.VISIBLE);
                    //剩余次数区域背景
                    {
                        Glide.with(activity).asBitmap().load("https://oss.cdn.example/app_img/26/1589290835922066.png").into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    giftTimeLeftLayout.setBackground(new BitmapDrawable(activity.getResources(), resource));
                                }
                            }
                        });
                    }
                    //限时礼包
                    {
                        Glide.with(activity).asBitmap().load("https://oss.cdn.example/app_img/3/1587350759250934.png").into(iv_gift_time);
                    }
                    //数字美化
                    {
                        String giftTimeStr = activity.getResources().getString(R.string.new_user_gift_time_left);
                        int left = 3 - times;
                        giftTimeStr = String.format(giftTimeStr, String.valueOf(left));
                        Spanned spanned = Html.fromHtml(giftTimeStr.replace(String.valueOf(left), "<font color='#ff4c4c'>" + String.valueOf(left) + "</font>"));
                        Log.d("NewUserGiftUtil", "showDialogForNewUserGift: " + giftTimeStr);
                        tv_gift_time_left.setText(spanned);
                    }
                }else{
                    //超过领取次数限制，不显示剩余次数区域
                    giftTimeLeftLayout.setVisibility(View.GONE);
                    //记录已展示礼券
                    PrefsHelper.putValue(activity, "user_phone_info", "new_user_gift_has_show_ticket", true);
                }
                //点击返回  回到以前
                iv_rule_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        llUserNewGift.setVisibility(View.VISIBLE);
                        rlRuleRoot.setVisibility(View.GONE);
                    }
                });
                //活动规则
                tv_rule_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        llUserNewGift.setVisibility(View.GONE);
                        rlRuleRoot.setVisibility(View.VISIBLE);
                        // The rule text is reread from preferences on each click rather than taken
                        // from bean, so it reflects whatever config is stored now.
                        String ruleText = "";
                        NewUserGiftConfigBean giftConfigBean = getNewUserGiftConfig(activity);
                        if(giftConfigBean != null){
                            NewUserGiftConfigBean.DataBean dataBean = giftConfigBean.getData();
                            if(dataBean != null){
                                ruleText = dataBean.getRuleText();
                            }
                        }
                        // When the rule text is empty, the views switched just above are switched
                        // back, so the user never sees a blank rules page.
                        if(!TextUtils.isEmpty(ruleText)){
                            rule_detials.setText(ruleText);
                        }else{
                            //有可能服务端给的规则为空，则不做切换操作
                            llUserNewGift.setVisibility(View.VISIBLE);
                            rlRuleRoot.setVisibility(View.GONE);
                        }
                    }
                });
                iv_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Also clears the field directly. The dismiss listener would clear it too,
                        // but by then the field is already null.
                        if(dialog != null && dialog.isShowing()){
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                });
                //设置背景
                {
                    Glide.with(activity).asBitmap().load("https://oss.cdn.example/app_img/4/1587350817182821.png").into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Log.d("NewUserGiftUtil", "onResourceReady: " + resource);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                bigDialogLayout.setBackground(new BitmapDrawable(activity.getResources(), resource));
                            }
                        }
                    });
                }
                //设置规则页面
                {
                    Glide.with(activity).asBitmap().load("https://oss.cdn.example/app_img/25/1589168539509329.png").into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                rlRuleRoot.setBackground(new BitmapDrawable(activity.getResources(), resource));
                            }
                        }
                    });
                }
                //装载图片
                {
                    // Each icon shows the default_icon placeholder until its image loads.
                    Glide.with(activity).asBitmap().load("https://oss.cdn.example/app_img/16/1587453622153679.png").placeholder(R.drawable.default_icon).into(iv_multi);
                    Glide.with(activity).asBitmap().load("https://oss.cdn.example/app_img/17/1587453651638513.png").placeholder(R.drawable.default_icon).into(iv_no_ad);
                    Glide.with(activity).asBitmap().load("https://oss.cdn.example/app_img/18/1587453683284991.png").placeholder(R.drawable.default_icon).into(iv_privacy_space);
                    // Which ffh image URL is used depends on GlobalConfigManager.useNewFfhIcon.
                    Glide.with(activity).asBitmap().load(GlobalConfigManager.useNewFfhIcon(activity) ? "https://oss.cdn.example/app_img/72/1624883642819685.png" : "https://oss.cdn.example/app_img/19/1587453711673103.png").placeholder(R.drawable.default_icon).into(iv_ffh);
                }
                //设置宽高
                Window window = dialog.getWindow();
                // Makes the window full width, as tall as its content, and centred, with the
                // dialog background color behind it.
                if(window != null){
                    window.setBackgroundDrawableResource(R.color.dialog_bg_color);
                    WindowManager.LayoutParams attributes =  window.getAttributes();
                    attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    attributes.gravity = Gravity.CENTER;
                    window.setAttributes(attributes);
                }
                // Turning off outside-touch cancel leaves the close button and the back key as the
                // ways to dismiss the dialog.
                if(dialog != null && !dialog.isShowing()){
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            } else {
                // The empty-string prefix makes a null msg show as the text "null" rather than
                // failing.
                dialog = null;
                ToastUtil.showToast(activity, "" + bean.getMsg());
            }
        }else{
            dialog = null;
            ToastUtil.showToast(activity,activity.getResources().getString(R.string.server_exception));
        }
    }

    /**
     * Returns null when no config string is stored. Any exception during parsing or logging,
     * including calling toString on a null Gson result, is logged and also yields null, so callers
     * only need a null check.
     */
    @Nullable
    public static NewUserGiftConfigBean getNewUserGiftConfig(Context context){
        String json = PrefsHelper.getValue(context, "user_phone_info", "new_user_gift_config", "");
        if(!TextUtils.isEmpty(json)){
            try {
                Gson gson = new Gson();
                NewUserGiftConfigBean newUserGiftConfigBean = gson.fromJson(json, NewUserGiftConfigBean.class);
                Log.d("NewUserGiftUtil","getNewUserGiftConfigBean: "+newUserGiftConfigBean.toString());
                return newUserGiftConfigBean;
            }catch (Exception e){
                Log.e("NewUserGiftUtil","getNewUserGiftConfigBean: has exception = "+e.getMessage());
                e.printStackTrace();
                return null;
            }
        }else{
            return null;
        }
    }
}
