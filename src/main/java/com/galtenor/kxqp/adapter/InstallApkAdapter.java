/*
 * Backs a list of APK entries where each row shows an icon loaded from a file path, a name and a
 * checkbox whose state is written back into the matching ApkBean. getView reuses rows through a
 * holder kept in the row view's tag, and puts the row position in the checkbox tag so
 * onCheckedChanged can find which bean to update. The constructor keeps the caller's list itself,
 * and getApks returns that same list, so callers read the checked states from it after the user
 * toggles boxes.
 */
package com.galtenor.kxqp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.bean.ApkBean;

import java.io.File;
import java.util.List;

/**
 * 功能: 安装apk列表
 */
public class InstallApkAdapter extends BaseAdapter implements CheckBox.OnCheckedChangeListener{



    private final Context context;
    /**
     * May be null, in which case getCount reports zero rows and getApk returns null.
     */
    List<ApkBean> apks;

    @Override
    public Object getItem(int position) {
        return getApk(position);
    }

    public List<ApkBean> getApks(){
        return apks;
    }

    public InstallApkAdapter(Context context, List<ApkBean> apks) {
        this.context = context;
        this.apks = apks;
    }

    @Override
    public int getCount() {
        int result = 0;
        if(apks != null){
            result = apks.size();
        }
        return result;
    }

    public ApkBean getApk(int position) {
        ApkBean result = null;
        if(apks != null){
            result = apks.get(position);
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so for example row 2 has id 2 whatever item it holds.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ApkHolder holder;
        // A null convertView means there is no recycled row to reuse; the holder keeps the child
        // views so later binds skip the findViewById lookups.
        if (convertView == null) {
            Log.d("InstallApkAdapter", "null position = " + position);
            view = LayoutInflater.from(context).inflate(R.layout.ly_item_install_apk, null);
            holder = new ApkHolder();
            holder.apkCheckBox = (CheckBox) view.findViewById(R.id.cb_apk);
            holder.appIcon = (ImageView) view.findViewById(R.id.iv_app_icon);
            holder.appName = (TextView) view.findViewById(R.id.tv_app_name);
            view.setTag(holder);
        } else {
            view = convertView;
            // A recycled row still carries the holder attached when it was first inflated.
            holder = (ApkHolder) view.getTag();
        }

        if (apks != null && apks.size() > 0) {
            ApkBean item = apks.get(position);
            String appIconPath = item.getAppIconPath();
            String appName = item.getAppName();
            boolean isChecked = item.isChecked();

            // The icon is replaced if the file exists; otherwise the row's icon is cleared.
            File file=new File(appIconPath);
            if(file.exists()){
                Bitmap icon = BitmapFactory.decodeFile(appIconPath);
                BitmapDrawable iconBitmapDrawable = new BitmapDrawable(icon);
                holder.appIcon.setImageDrawable(iconBitmapDrawable);
            } else {
                holder.appIcon.setImageDrawable(null);
            }

            holder.appName.setText(appName);
            // Sets the checkbox from the item without notifying, then attaches this adapter as listener.
            holder.apkCheckBox.setOnCheckedChangeListener(null);
            holder.apkCheckBox.setTag(position);
            holder.apkCheckBox.setChecked(isChecked);
            holder.apkCheckBox.setOnCheckedChangeListener(this);
        }


        return view;
    }



    /**
     * <p>参数:. buttonView：控件本身
     * 　　　　isChecked：控件状态
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag set in getView is turned back into an int, e.g. a tag of 3 gives apks.get(3).
        int position = Integer.parseInt(buttonView.getTag().toString());
        Log.d("InstallApkAdapter", "onCheckedChanged position = " + position + ", isChecked = " + isChecked);
        // The bean is changed in place, so the state survives row recycling and is seen through
        // getApks.
        apks.get(position).setChecked(isChecked);

    }



    /**
     * Holds one row's three child views, stored as that row view's tag.
     */
    class ApkHolder {
        ImageView appIcon;
        TextView appName;
        CheckBox apkCheckBox;
    }

}
