/*
 * Renders coupon rows from ActivityTicketBean data: amount and unit, type title, optional detail
 * and description, formatted end date, an expiry badge, and a use button whose label depends on
 * whether the logged-in user owns the ticket. Each row is classed as usable (not past its end time
 * and isCanUse) or not, and that choice picks the colour set and the button state.
 * AppStateHelper's style checks then override colours and backgrounds. Times are whole seconds:
 * endTime is compared with currentTime, which callers set through setCurrentTime or which is
 * filled from the device clock on the first bind, and a press on the use button reaches
 * TicketUseListener as the row position.
 */
package com.galtenor.kxqp.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.bean.ActivityTicketBean;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.AppStateHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 功能: Ticket 列表
 */
public class TicketAdapter extends BaseAdapter {



    private final Context context;
    List<ActivityTicketBean> tickets;
    private TicketUseListener useListener;
    /**
     * Reference time in seconds since the epoch; 0 means not yet set.
     */
    private long currentTime;

    @Override
    public Object getItem(int position) {
        return getTicket(position);
    }

    public List<ActivityTicketBean> getTickets(){
        return tickets;
    }

    /**
     * Replaces the list without notifying, so the caller must refresh the view.
     */
    public void setTickets(List<ActivityTicketBean> userTickets){
        this.tickets = userTickets;
    }

    public TicketAdapter(Context context, List<ActivityTicketBean> tickets) {
        this.context = context;
        this.tickets = tickets;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    @Override
    public int getCount() {
        int result = 0;
        if(tickets != null){
            result = tickets.size();
        }
        return result;
    }

    public ActivityTicketBean getTicket(int position) {
        ActivityTicketBean result = null;
        if(tickets != null){
            result = tickets.get(position);
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TicketHolder holder;
        if (convertView == null) {
            Log.d("ActivityTicketAdapter", "null position = " + position);
            view = LayoutInflater.from(context).inflate(R.layout.item_ticket, null);
            holder = new TicketHolder();
            holder.rootLayout = (RelativeLayout) view.findViewById(R.id.rl_root);
            holder.statusImage = (ImageView) view.findViewById(R.id.iv_ticket_status);
            holder.numberText = (TextView) view.findViewById(R.id.tv_number);
            holder.unitText = (TextView) view.findViewById(R.id.tv_unit);
            holder.titleText = (TextView) view.findViewById(R.id.tv_title);
            holder.detailText = (TextView) view.findViewById(R.id.tv_ticket_detial);
            holder.contentText = (TextView) view.findViewById(R.id.tv_content);
            holder.timeTitleText = (TextView) view.findViewById(R.id.tv_time_title);
            holder.dueTimeText = (TextView) view.findViewById(R.id.tv_due_time);
            holder.useButton = (TextView) view.findViewById(R.id.tv_go_to_use);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (TicketHolder) view.getTag();
        }

        if (tickets != null) {
            ActivityTicketBean item = tickets.get(position);
            // Filled once from the clock in seconds and then kept, so later rows and rebinds use
            // the same instant until setCurrentTime changes it.
            if (currentTime == 0) {
                currentTime = System.currentTimeMillis() / 1000;
            }
            boolean overdue = false;
            // An end time equal to the reference time already counts as overdue: endTime 1000 with
            // currentTime 1000 gives 0, which is <= 0.
            if (item.getEndTime() - currentTime <= 0) {
                overdue = true;
            }

            // Hidden by default and shown again only by the branches below, since the view may be
            // reused.
            holder.statusImage.setVisibility(View.GONE);

            Log.d("ActivityTicketAdapter", "getView: overdue=" + overdue + ", " + item.isCanUse());
            int color = context.getResources().getColor(R.color.color_666666);
            int color2 = context.getResources().getColor(R.color.color_999999);

            if (!overdue && item.isCanUse()) {
                //未过期，未使用
                holder.useButton.setVisibility(View.VISIBLE);

                String userId = SpAesUtil.getInstance().getUserId(context);
                int ticketUserId = item.getRid();
                Log.d("ActivityTicketAdapter", "getView: " + userId + ", " + ticketUserId);
                // The button reads go_to_use only when the user status check passes and the stored
                // user id equals the ticket's rid as text, e.g. rid 1024 matches "1024". Otherwise
                // it shows not_bind_ticket.
                if (SpAesUtil.getInstance().isUserStatus(context) && userId.equals(ticketUserId + "")) {
                    holder.useButton.setText(R.string.go_to_use);
                } else {
                    holder.useButton.setText(R.string.not_bind_ticket);
                }

                long diffTime = item.getEndTime() - currentTime;
                // Remaining days are rounded up. 90000 s / 86400 = 1.04, which gives 2; exactly
                // 86400 s gives 1. Any leftover part of a day counts as a full day.
                int lastTime = (int) Math.ceil(diffTime * 1.0 / (24 * 60 * 60));
                Log.d("ActivityTicketAdapter", "lastTime = " + lastTime + ", difftime = " + diffTime);
                // A badge appears only with 1 to 3 days left and is picked by name: 2 days loads
                // the drawable ticket_duetime_02.
                if (lastTime <= 3 && lastTime > 0) {
                    holder.statusImage.setImageResource(DeviceViewHelper.getDrawableId(context,"ticket_duetime_0" + lastTime));
                    holder.statusImage.setVisibility(View.VISIBLE);
                }

                // Base colours for an active ticket, partly overridden by the style checks below.
                holder.numberText.setTextColor(context.getResources().getColor(R.color.ticket_number_life_color));
                holder.unitText.setTextColor(context.getResources().getColor(R.color.ticket_number_life_color));
                holder.titleText.setTextColor(context.getResources().getColor(R.color.ticket_title_life_color));
                holder.contentText.setTextColor(context.getResources().getColor(R.color.ticket_content_life_color));
                holder.timeTitleText.setTextColor(context.getResources().getColor(R.color.ticket_time_space_life_color));
                holder.dueTimeText.setTextColor(context.getResources().getColor(R.color.ticket_time_space_life_color));
                // Style one also swaps the row background and the button background; style two
                // only darkens the text colours.
                if (AppStateHelper.isStyleOne()) {
                    VmCapFlagBase.setBackgroundDrawable(holder.rootLayout, context.getResources().getDrawable(R.drawable.ticket_bg), "rl_root");
                    holder.titleText.setTextColor(context.getResources().getColor(R.color.color_222222));
                    holder.contentText.setTextColor(color);
                    holder.timeTitleText.setTextColor(color);
                    holder.dueTimeText.setTextColor(color);
                    holder.useButton.setBackgroundResource(R.drawable.ticket_to_use);
                } else if (AppStateHelper.isStyleTwo()) {
                    int textColor = context.getResources().getColor(R.color.color_222222);
                    holder.titleText.setTextColor(textColor);
                    holder.contentText.setTextColor(textColor);
                    holder.timeTitleText.setTextColor(textColor);
                    holder.dueTimeText.setTextColor(textColor);

                }
            } else {
                //过期，或者已使用
                holder.useButton.setVisibility(View.GONE);
                // Unusable tickets have no button at this point. Only an overdue one gets the
                // expired stamp, so a ticket still in date but not usable shows neither.
                if (overdue) {
                    //过期
                    holder.statusImage.setImageResource(R.drawable.ticket_duetime);
                    holder.statusImage.setVisibility(View.VISIBLE);
                }

                int tVColor = context.getResources().getColor(R.color.ticket_gone_color);
                holder.numberText.setTextColor(tVColor);
                holder.unitText.setTextColor(tVColor);
                holder.titleText.setTextColor(tVColor);
                holder.contentText.setTextColor(tVColor);
                holder.timeTitleText.setTextColor(tVColor);
                holder.dueTimeText.setTextColor(tVColor);
                if (AppStateHelper.isStyleOne()) {
                    VmCapFlagBase.setBackgroundDrawable(holder.rootLayout, context.getResources().getDrawable(R.drawable.ticket_overdue_bg), "rl_root");
                    holder.titleText.setTextColor(color);
                    holder.contentText.setTextColor(color2);
                    holder.timeTitleText.setTextColor(color2);
                    holder.dueTimeText.setTextColor(color2);
                    // In style one an overdue ticket shows the button again, relabelled
                    // has_due_time and given the overdue background.
                    if(overdue) {
                        holder.useButton.setVisibility(View.VISIBLE);
                        holder.useButton.setText(R.string.has_due_time);
                        holder.useButton.setBackgroundResource(R.drawable.overdue_ticket_btn);
                    }
                }
            }
            // This runs after both branches, so in style one the amount and unit are always white
            // and no status image shows, including the day badge and the expired stamp set above.
            if (AppStateHelper.isStyleOne()) {
                holder.numberText.setTextColor(context.getResources().getColor(R.color.color_ffffff));
                holder.unitText.setTextColor(context.getResources().getColor(R.color.color_ffffff));
                holder.statusImage.setVisibility(View.GONE);
            }

            int ticketType = item.getTicketType();
            String endTime = formatDate(item.getEndTime());

            // Empty or null text hides the description line; the text is still set, so a reused
            // row does not keep old content.
            if(TextUtils.isEmpty(item.getTicketText())){
                holder.contentText.setVisibility(View.GONE);
            }else{
                holder.contentText.setVisibility(View.VISIBLE);
            }
            holder.contentText.setText(item.getTicketText());
            holder.dueTimeText.setText(endTime);
            // Type codes 1 to 4 choose the figure and unit. Discount uses ticketDiscount with 折,
            // fixed and full-reduction use the int-cast price with 元, and experience uses the day
            // count with 天 and hides the detail line.
            switch (ticketType){
                case 1://折扣券
                    holder.numberText.setText("" + item.getTicketDiscount());
                    holder.unitText.setText("折");
                    holder.titleText.setText("折扣券");
                    holder.detailText.setText("");
                    holder.detailText.setVisibility(View.VISIBLE);
                    break;
                case 2://定额券
                    holder.numberText.setText(((int)item.getFixedPrice()) + "");
                    holder.unitText.setText("元");
                    holder.titleText.setText("定额券");
                    holder.detailText.setText("");
                    holder.detailText.setVisibility(View.VISIBLE);
                    break;
                case 3://满减券
                    holder.numberText.setText(((int)item.getReducePrice()) + "");
                    holder.unitText.setText("元");
                    holder.titleText.setText("满减券");
                    try {
                        Log.d("ActivityTicketAdapter","fullPrice = " + item.getFullPrice());
                        // Prices are cast to int, which truncates: full 100.0 and reduce 20.5
                        // print as (满100减20).
                        holder.detailText.setText("(满" + ((int)item.getFullPrice())
                                + "减" + ((int)item.getReducePrice()) + ")");
                        holder.detailText.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 4://体验券

                    holder.numberText.setText(item.getExperienceDays() + "");
                    holder.unitText.setText("天");
                    holder.titleText.setText("体验券");
                    holder.detailText.setText("");
                    holder.detailText.setVisibility(View.GONE);
                    break;
            }
        }

        // Set on every bind, so the handler reports this row's current position even when the view
        // is reused.
        holder.useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(useListener != null){
                    useListener.onUse(position);
                }
            }
        });
        return view;
    }

    public void setUseListener(TicketUseListener useListener) {
        this.useListener = useListener;
    }

    public interface TicketUseListener{
        void onUse(int position);
    }

    /**
     * time is in seconds and is scaled to milliseconds for SimpleDateFormat, giving year.month.day
     * in the default time zone; a formatting failure returns null.
     */
    public static String formatDate(long time) {
        String res;
        long longTime = time * 1000;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        try {
            res = dateFormat.format(longTime);
        }catch (Exception e){
            e.printStackTrace();
            res = null;
        }
        return res;
    }



    class TicketHolder {
        RelativeLayout rootLayout;
        ImageView statusImage;
        TextView numberText;
        TextView unitText;
        TextView titleText;
        TextView detailText;
        TextView contentText;
        TextView timeTitleText;
        TextView dueTimeText;
        TextView useButton;
    }

}
