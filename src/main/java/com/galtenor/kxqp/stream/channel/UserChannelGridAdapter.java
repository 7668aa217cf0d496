/*
 * Backs the editable grid of the user's channels with a caller-owned list that moveChannel,
 * addChannel and removeChannel change in place before notifying the grid. In edit mode every cell
 * except the first shows a delete icon. In the older style the first cell's name is disabled. A
 * drop or hidden position makes the matching cell render invisible for one pass of getView.
 */
package com.galtenor.kxqp.stream.channel;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.AppStateHelper;

import java.util.List;

public class UserChannelGridAdapter extends BaseAdapter {
    
    private Context context;
    
    private View itemView; 
    
    private TextView nameView;
    private ImageView deleteIcon;

    /**
     * Both markers use -1 for none; getView resets them to -1 once it has hidden a cell.
     */
    private int dropPosition = -1;
    private int channelCount = 0;

    private int hiddenPosition = -1;

    private boolean editMode = false;
    private List<ChannelItem> channels;

    public UserChannelGridAdapter(Context context, List<ChannelItem> channels) {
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
        return (channels == null || channels.size() <= 0)? null:channels.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        itemView = LayoutInflater.from(context).inflate(R.layout.item_jrtt_user_grid, null);
        nameView = (TextView) itemView.findViewById(R.id.tv);
        deleteIcon = (ImageView) itemView.findViewById(R.id.iv_delete);
        ChannelItem channelItem = getChannel(position);
        nameView.setText(channelItem.getName());
        // Position 0 never shows the delete icon, even in edit mode.
        if(editMode && position != 0){
            deleteIcon.setVisibility(View.VISIBLE);
        }else{
            deleteIcon.setVisibility(View.INVISIBLE);
        }
        if(position ==0 && !AppStateHelper.isNewStyle()){
            nameView.setEnabled(false);
        }
        // The reset happens once: when any cell matches, both markers clear, so later getView
        // calls show that position normally again.
        if (dropPosition == position || hiddenPosition == position) {
            itemView.setVisibility(View.INVISIBLE);
            dropPosition = -1;
            hiddenPosition = -1;
        }

        return itemView;
    }
    
    public void addChannel(ChannelItem item){
        channels.add(item);
        this.notifyDataSetChanged();
        channelCount++;
    }

    public List<ChannelItem> getChannels() {
        return channels;
    }

    /**
     * Reorders by inserting the dragged item at its target before removing the original. Moving 1
     * to 3 in [A,B,C,D]: adding at 4 gives [A,B,C,D,B], and removing index 1 gives [A,C,D,B].
     * Moving 3 to 1: adding at 1 gives [A,D,B,C,D], and removing index 4 gives [A,D,B,C].
     */
    public void moveChannel(int dragPosition, int dropPosition) {
        Log.v("sz", "exchange  dragPosition>>>" + dragPosition + ",dropPosition>>>" + dropPosition);
        // A drag position of -1 means nothing is being dragged, so the list is left as it is.
        if(dragPosition == -1){
            return ;
        }
        // Hides the cell at the new position until the next getView pass reaches it.
        this.dropPosition = dropPosition;
        ChannelItem dragItem = getChannel(dragPosition);
        if (dragPosition < dropPosition) {
            channels.add(dropPosition + 1, dragItem);
            channels.remove(dragPosition);
        } else {
            channels.add(dropPosition, dragItem);
            channels.remove(dragPosition + 1);
        }
        this.notifyDataSetChanged();
    }

    public void setHiddenPosition(int position){
        hiddenPosition = position;
        this.notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode){
        this.editMode = editMode;
        this.notifyDataSetChanged();
    }

    public boolean isEditMode(){
        return editMode;
    }


    public void removeChannel(int position) {
        channels.remove(position);
        this.notifyDataSetChanged();
        channelCount--;
    }
}
