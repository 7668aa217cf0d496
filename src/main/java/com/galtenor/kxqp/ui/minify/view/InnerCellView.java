/*
 * Keeps its own copy of the group's app list, which the private adapter draws as one text-and-icon
 * cell per app in four columns. Taps, closing and the end of a drag go to the two listeners, which
 * may be null; each call checks first. setGroupId should come before onDragFinished, or the drag
 * listener is told -1.
 */
package com.galtenor.kxqp.ui.minify.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.minify.listener.DragListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The opened folder of the minify grid: a grid of the apps of one group. A tap on an app asks the
 * cell listener to launch it; closing and the end of a drag are reported to it as drag events
 * (1 removes this view, 3 refreshes the outer grid).
 */
public class InnerCellView extends GridView {

    /**
     * Set by the owner of the folder. It gets app launches and the EVENT_REMOVE or EVENT_REFRESH
     * codes.
     */
    public interface CellListener {
        void launchApp(GaltenorAppInfo info, View v);

        void onDragEvent(int dragEventAction);
    }

    public static final int EVENT_REMOVE = 1;
    public static final int EVENT_REFRESH = 3;

    /**
     * Owned by this view and read by the adapter. Only setAppList tells the adapter that the list
     * changed.
     */
    private final List<GaltenorAppInfo> appList = new ArrayList<>();
    private final CellAdapter cellAdapter = new CellAdapter();
    private CellListener cellListener;
    private DragListener dragListener;
    /**
     * Stays -1 until setGroupId is called. onDragFinished passes it on unchanged.
     */
    private int groupId = -1;

    public InnerCellView(Context context) {
        this(context, null);
    }

    public InnerCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(4);
        setAdapter(cellAdapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a position outside the list, such as a tap that arrives after setAppList
                // has shrunk the list.
                if (cellListener != null && position >= 0 && position < appList.size()) {
                    cellListener.launchApp(appList.get(position), view);
                }
            }
        });
    }

    public void setCellListener(CellListener cellListener) {
        this.cellListener = cellListener;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Returns the live internal list, not a copy. Edits to it are not redrawn until the adapter is
     * notified.
     */
    public List<GaltenorAppInfo> getAppList() {
        return appList;
    }

    public void setAppList(List<GaltenorAppInfo> list) {
        // Copies the entries, so later changes to the caller's list do not reach this grid. A null
        // list empties the folder.
        appList.clear();
        if (list != null) {
            appList.addAll(list);
        }
        cellAdapter.notifyDataSetChanged();
    }

    /**
     * Fades the folder out, then asks the listener to remove it.
     */
    public void closeWithAnimation() {
        // The view stays at alpha 0 after the fade. Removing it is left to the listener.
        animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (cellListener != null) {
                    cellListener.onDragEvent(EVENT_REMOVE);
                }
            }
        }).start();
    }

    /**
     * A drag that started in this folder ended: the group is read again and the outer grid
     * refreshed.
     */
    public void onDragFinished() {
        if (dragListener != null) {
            // The group is read again before the refresh event, so the outer grid redraws from the
            // updated data.
            dragListener.onGroupSelected(groupId);
        }
        if (cellListener != null) {
            cellListener.onDragEvent(EVENT_REFRESH);
        }
    }

    private class CellAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return appList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is a TextView; otherwise a new cell is built.
            TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
            GaltenorAppInfo info = appList.get(position);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setText(info.getAppName());
            Bitmap icon = info.getAppIcon();
            // The icon is drawn above the name. An app with no bitmap gets no drawable.
            cell.setCompoundDrawablesWithIntrinsicBounds(null,
                    icon == null ? null : new android.graphics.drawable.BitmapDrawable(getResources(), icon), null, null);
            return cell;
        }
    }
}
