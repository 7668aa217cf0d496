/*
 * Feeds a RecyclerView of popup entries, each built from a PopupItem holding an int text, an int
 * icon and an int tag. onBindViewHolder sets the text and image from the item, puts the item's tag
 * on the row view, then attaches click and long-click handlers that pass the row and its current
 * adapter position to the PopupListener. setListener must be called before rows are bound, since
 * bindListeners attaches nothing while the listener is null.
 */
package com.galtenor.kxqp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtenor.kxqp.res.R;
import java.util.ArrayList;
import java.util.List;

public class PopupAdapter extends RecyclerView.Adapter<PopupAdapter.PopupHolder> {
    private int layoutId;
    private LayoutInflater inflater;
    /**
     * The list passed to the constructor is kept as is rather than copied.
     */
    protected List<PopupItem> items;
    /**
     * Null until setListener is called.
     */
    private PopupListener listener;
    public PopupAdapter(Context context,
    int layoutId,
    ArrayList<PopupItem> items) {
        inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.items = items;
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    @Override
    @NonNull
    public PopupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but left unattached, because
        // RecyclerView attaches item views itself.
        final View view = inflater.inflate(
                R.layout.item_popup_view, parent, /* attachToRoot= */ false);
        return new PopupHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PopupHolder holder, int position) {
        holder.textView.setText(items.get(position).getText());
        holder.imageView.setImageResource(items.get(position).getIcon());
        // Lets a listener tell entries apart from the view handed to onItemClick.
        holder.itemView.setTag(items.get(position).getTag());
        bindListeners(holder);
    }

    protected void bindListeners(@NonNull PopupHolder holder) {
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind, so it
                    // follows the row after moves; it can be RecyclerView.NO_POSITION while a
                    // layout is pending.
                    int position = holder.getAdapterPosition();
                    listener.onItemClick(holder.itemView, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = holder.getAdapterPosition();
                    listener.onItemLongClick(holder.itemView, position);
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class PopupHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView;

        public PopupHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.item_text_view);
            imageView = itemView.findViewById(R.id.item_image_view);
        }
    }

    public interface PopupListener {
        void onItemClick(View v, int position);
        void onItemLongClick(View v, int position);
    }

    /**
     * text is passed to setText as a string resource id, icon to setImageResource as a drawable
     * resource id, and tag is stored on the row view.
     */
    public static class PopupItem {
        private int text;
        private int icon;
        private int tag;

        public PopupItem(int text, int icon, int tag) {
            this.text = text;
            this.icon = icon;
            this.tag = tag;
        }

        public int getText() {
            return text;
        }

        public int getIcon() {
            return icon;
        }

        public int getTag() {
            return tag;
        }
    }
}
