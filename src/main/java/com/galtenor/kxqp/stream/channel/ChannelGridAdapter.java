/*
 * Shows a list of ChannelItem entries as grid cells that contain only the channel name, with a
 * background chosen by AppStateHelper.isNewStyle(). The list is held by reference, so
 * removeChannel and addChannel change the caller's list and then refresh the grid through
 * notifyDataSetChanged.
 */
package com.galtenor.kxqp.stream.channel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.AppStateHelper;

import java.util.List;

public class ChannelGridAdapter extends BaseAdapter{
    
    private Context context;

    private View itemView; 

    private TextView nameView;

    public List<ChannelItem> channels;

    public ChannelGridAdapter(Context context, List<ChannelItem> channels) {
        super();
        this.context = context;
        this.channels = channels;
    }

    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    @Override
    public int getCount() {
        return channels == null ? 0 : channels.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ChannelItem getChannel(int position){
        // Returns null only when the list is null or empty; otherwise a position outside the list
        // throws from List.get.
        return (channels == null || channels.size() == 0)? null:channels.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call and convertView is not reused; itemView and
        // nameView only hold the most recent cell.
        itemView = LayoutInflater.from(context).inflate(R.layout.item_jrtt_other_grid, null);
        View rlRoot = itemView.findViewById(R.id.rl_root);
        if(rlRoot != null) {
            if (AppStateHelper.isNewStyle()) {
                rlRoot.setBackgroundResource(R.drawable.selector_user_grid_item);
            } else {
                rlRoot.setBackgroundResource(R.drawable.jrtt_shadow_bg);
            }
        }
        nameView = (TextView) itemView.findViewById(R.id.tv);
        ChannelItem channel = getChannel(position);
        // getCount returns zero for a null or empty list, so the grid does not ask for a position
        // where getChannel would yield null.
        nameView.setText(channel.getName());
        return itemView;
    }

    public List<ChannelItem> getChannels() {
        return channels;
    }

    public void removeChannel(int position){
        // Removes by index, so the position must lie within the current list.
        channels.remove(position);
        this.notifyDataSetChanged();
    }

    public void addChannel(ChannelItem channel){
        channels.add(channel);
        this.notifyDataSetChanged();
    }
}
