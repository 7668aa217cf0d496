/*
 * Backs a message list of InfoItemBean rows with per-row check boxes, read markers and type icons,
 * and runs bulk actions on the same list and on PushDbHelper. Layout, view and drawable ids are
 * looked up by name at runtime rather than through R constants. getView binds a row and registers
 * this adapter as the check listener, so toggling a box writes the item's checkStatus. uncheckAll,
 * deleteChecked and the mark-read methods then act on those flags, update each stored record by
 * the item's sort order, change the in-memory beans and refresh through notifyDataSetChanged.
 */
package com.galtenor.kxqp.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.spush.PushDbHelper;
import com.android.spush.PushItem;
import com.galtenor.kxqp.bean.InfoItemBean;
import com.galtenor.kxqp.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能: 消息列表
 */
public class InfoAdapter extends BaseAdapter implements CheckBox.OnCheckedChangeListener{



    private final Context context;
    List<InfoItemBean> infos;

    @Override
    public Object getItem(int position) {
        return getInfo(position);
    }

    public List<InfoItemBean> getInfos(){
        return infos;
    }

    public InfoAdapter(Context context, List<InfoItemBean> infos) {
        this.context = context;
        this.infos = infos;
    }

    @Override
    public int getCount() {
        int result = 0;
        if(infos != null){
            result = infos.size();
        }
        return result;
    }

    /**
     * Returns null when no list is set; a position outside the list throws from List.get.
     */
    public InfoItemBean getInfo(int position) {
        InfoItemBean result = null;
        if(infos != null){
            result = infos.get(position);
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
        InfoHolder holder;
        if (convertView == null) {
            Log.d("InfoAdapter", "null position = " + position);
            // The row layout is resolved by name in the app's own package, so renaming item_infos
            // breaks the lookup with no compile error.
            int layoutId=context.getResources().getIdentifier("item_infos","layout",context.getPackageName());
            view = LayoutInflater.from(context).inflate(layoutId, null);
            holder = new InfoHolder();
            holder.rootLayout = (RelativeLayout) view.findViewById(DensityUtil.getResId(context,"rl_item"));
            holder.checkBox = (CheckBox) view.findViewById(DensityUtil.getResId(context,"cb_box"));
            holder.iconImage = (ImageView) view.findViewById(DensityUtil.getResId(context,"iv_icon"));
            holder.redPoint = (ImageView) view.findViewById(DensityUtil.getResId(context,"iv_red_point"));
            holder.titleText = (TextView) view.findViewById(DensityUtil.getResId(context,"tv_title"));
            holder.dateText = (TextView) view.findViewById(DensityUtil.getResId(context,"tv_date"));
            holder.contentText = (TextView) view.findViewById(DensityUtil.getResId(context,"tv_content"));
            holder.layer = (FrameLayout) view.findViewById(DensityUtil.getResId(context,"fl_layer"));
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (InfoHolder) view.getTag();
        }

        if (infos != null) {
            InfoItemBean item = infos.get(position);
            // The order is listener, then tag, then setChecked. setChecked can fire
            // onCheckedChanged at once, and the tag must already hold this row's position;
            // otherwise a reused box would write the state into the item it showed before. Called
            // in this order, the callback only stores the value the item already has.
            holder.checkBox.setOnCheckedChangeListener(this);
            holder.checkBox.setTag(position);
            holder.checkBox.setChecked(item.isCheckStatus());

            // Read items show the overlay layer and hide the red dot; unread items do the reverse.
            holder.layer.setVisibility(item.isReadStatus() ? View.VISIBLE : View.GONE);
            holder.redPoint.setVisibility(item.isReadStatus() ? View.GONE : View.VISIBLE);

            //按消息类型区分图标
            String type = item.getType();
            // TextUtils.equals is null-safe, so a null or unknown type falls through to the
            // default name "icon"; the target, batch, skip-target and third-party types all share
            // icon_message.
            String icon_name;
            if(TextUtils.equals(type, PushItem.VIP_TYPE)){
                icon_name = "icon_vip_new";
            }else if(TextUtils.equals(type, PushItem.UPDATE_TYPE)){
                icon_name = "icon_update";
            }else if(TextUtils.equals(type, PushItem.NEWS_TYPE)){
                icon_name = "icon_info_news";
            }else if(TextUtils.equals(type, PushItem.ACTIVITY_TYPE)){
                icon_name = "icon_activity";
            }else if(TextUtils.equals(type, PushItem.TARGET_TYPE)){
                icon_name = "icon_message";
            }else if(TextUtils.equals(type, PushItem.BATCH_TYPE)){
                icon_name = "icon_message";
            }else if(TextUtils.equals(type, PushItem.SKIP_TARGET_TYPE)){
                icon_name = "icon_message";
            }else if(TextUtils.equals(type, PushItem.THIRD_APP_TYPE)){
                icon_name = "icon_message";
            } else {
                icon_name = "icon";
            }
            int resId = context.getResources().getIdentifier(icon_name, "drawable", context.getPackageName());
            // getIdentifier yields 0 for a missing drawable; the image is then left as it was,
            // which on a reused row is the previous item's icon.
            if(resId != 0){
                holder.iconImage.setImageResource(resId);
            }
            holder.titleText.setText(item.getTitle());
            holder.dateText.setText(item.getTime());
            holder.contentText.setText(item.getContent());

            // Unread titles scroll as a marquee, and a TextView only runs its marquee while
            // selected. The read branch undoes every one of these settings because rows are
            // reused.
            if(!item.isReadStatus()){
                holder.titleText.setMarqueeRepeatLimit(Integer.MAX_VALUE);
                holder.titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                holder.titleText.setHorizontallyScrolling(true);
                holder.titleText.setSelected(true);
            }else{
                holder.titleText.setMarqueeRepeatLimit(0);
                holder.titleText.setEllipsize(null);
                holder.titleText.setHorizontallyScrolling(false);
                holder.titleText.setSelected(false);
            }
        }

        return view;
    }



    /**
     * <p>参数:. buttonView：控件本身
     * 　　　　isChecked：控件状态
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // getView set the tag to the row position, so its string form parses back to the index:
        // tag 3 gives "3", which gives infos.get(3).
        int position = Integer.parseInt(buttonView.getTag().toString());
        Log.d("InfoAdapter", "onCheckedChanged position = " + position + ", isChecked = " + isChecked);
        infos.get(position).setCheckStatus(isChecked);

    }


    /**
     * Clears every item's check flag; each pass of the loop also asks the list to refresh.
     */
    public void uncheckAll(){
        for (int i = 0; i < infos.size(); i++) {
            infos.get(i).setCheckStatus(false);
            notifyDataSetChanged();
        }
    }

    public void deleteChecked(){
        List<InfoItemBean> result = new ArrayList<InfoItemBean>();
        PushDbHelper dbHelper = PushDbHelper.getInstance(context);
        // After remove(i) the next item shifts into index i, so i-- makes the loop test that index
        // again. With A and B both checked, A is removed at 0 and B moves to 0; i goes to -1, then
        // back to 0, so B is handled too.
        for (int i = 0; i < infos.size(); i++) {
            if(infos.get(i).isCheckStatus()){
                // The stored record is flagged through the item's sort order before the bean
                // leaves the list.
                dbHelper.markDeleted(infos.get(i).getSortOrder());
                infos.remove(i);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    public void markCheckedRead(){
        PushDbHelper dbHelper = PushDbHelper.getInstance(context);
        for (int i = 0; i < infos.size(); i++) {
            if(infos.get(i).isCheckStatus()){
                // Writes read = 1 for the record keyed by sort order, then mirrors it on the bean
                // and unchecks it so it leaves the selection.
                dbHelper.updateShowOrReadById(infos.get(i).getSortOrder(), "read", 1);
                infos.get(i).setReadStatus(true);
                infos.get(i).setCheckStatus(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Marks one bean read in the store and in memory as markCheckedRead does, but leaves its check
     * flag alone.
     */
    public void markRead(InfoItemBean item){
        PushDbHelper dbHelper = PushDbHelper.getInstance(context);
        dbHelper.updateShowOrReadById(item.getSortOrder(), "read", 1);
        item.setReadStatus(true);
        notifyDataSetChanged();
    }

    public void markAllRead(){
        PushDbHelper dbHelper = PushDbHelper.getInstance(context);
        // Every item is written as read and unchecked, whether or not it was selected.
        for (int i = 0; i < infos.size(); i++) {
            dbHelper.updateShowOrReadById(infos.get(i).getSortOrder(), "read", 1);
            infos.get(i).setReadStatus(true);
            infos.get(i).setCheckStatus(false);
        }
        notifyDataSetChanged();
    }

    class InfoHolder {
        RelativeLayout rootLayout;
        CheckBox checkBox;
        ImageView iconImage;
        ImageView redPoint;
        TextView titleText;
        TextView dateText;
        TextView contentText;

        FrameLayout layer;
    }

}
