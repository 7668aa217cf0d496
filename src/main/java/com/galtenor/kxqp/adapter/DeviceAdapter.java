/*
 * Feeds a ListView-style widget with one row per DeviceSearcher.DeviceInfo: each row shows the
 * device model and an icon that is visible only while the device reports itself online. getView
 * inflates R.layout.item_device only when no view is handed back for reuse, keeps the child views
 * in a DeviceHolder stored as the view's tag, then rebinds the text and icon for the given
 * position. The list reference is shared with whoever passes it in or calls setDevices, and a null
 * list gives zero rows.
 */
package com.galtenor.kxqp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.device.DeviceSearcher;

import java.util.List;

/**
 * 功能: 设备列表
 */
public class DeviceAdapter extends BaseAdapter {



    private final Context context;
    List<DeviceSearcher.DeviceInfo> devices;

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    public List<DeviceSearcher.DeviceInfo> getDevices(){
        return devices;
    }

    /**
     * Swaps the backing list without calling notifyDataSetChanged, so visible rows refresh only
     * when the caller triggers it.
     */
    public void setDevices(List<DeviceSearcher.DeviceInfo> devices){
        this.devices = devices;
    }

    public DeviceAdapter(Context context, List<DeviceSearcher.DeviceInfo> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        int result = 0;
        if(devices != null){
            result = devices.size();
        }
        return result;
    }

    /**
     * Returns null when no list is set; a position outside the list still throws from List.get.
     */
    public DeviceSearcher.DeviceInfo getDevice(int position) {
        DeviceSearcher.DeviceInfo result = null;
        if(devices != null){
            result = devices.get(position);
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
        DeviceHolder holder;
        // A reused row skips inflation and the findViewById calls; the holder stored by setTag is
        // read back instead.
        if (convertView == null) {
            Log.d("DevicesAdapter", "null position = " + position);
            view = LayoutInflater.from(context).inflate(R.layout.item_device, null);
            holder = new DeviceHolder();
            holder.rootLayout = (RelativeLayout) view.findViewById(R.id.rl_item);
            holder.nameText = (TextView) view.findViewById(R.id.tv_device_name);
            holder.checkedIcon = (ImageView) view.findViewById(R.id.iv_checked);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (DeviceHolder) view.getTag();
        }

        if (devices != null) {
            DeviceSearcher.DeviceInfo item = devices.get(position);
            holder.nameText.setText(item.getModel());
            // Both branches set visibility because a reused row may still carry the previous
            // device's icon state.
            if(item.isOnline()){
                holder.checkedIcon.setVisibility(View.VISIBLE);
            }else{
                holder.checkedIcon.setVisibility(View.GONE);
            }
        }

        return view;
    }




    class DeviceHolder {
        RelativeLayout rootLayout;
        TextView nameText;
        ImageView checkedIcon;
    }

}
