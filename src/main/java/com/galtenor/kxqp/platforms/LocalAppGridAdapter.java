/*
 * Shows a list of package names as square grid cells, each with the app's icon and label. Tapping
 * a cell launches that app and reports a statistic. Cell size comes from the screen width read
 * once in the constructor, divided by the column count. Labels and icons are cached per package
 * name for the adapter's lifetime. setAppNames replaces the list and clears the repeat-call state
 * that getView uses to skip rebinding.
 */
package com.galtenor.kxqp.platforms;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FlavorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalAppGridAdapter extends BaseAdapter {


    private Context context;
    private List<String> appNames = new ArrayList<String>();
    private int columnCount = 3;

    private HashMap<String, String> labelCache;
    private HashMap<String, Drawable> iconCache;

    private int screenWidth;
    private int screenHeight;
    public LocalAppGridAdapter(Context context) {
        this.context = context;
        // 屏幕尺寸字符串格式为 "宽,高"
        screenWidth = Integer.parseInt(DensityUtil.getScreenResolution(context).split(",")[0]);
        // For a resolution string such as "1080,1920", this gives width 1080 and height 1920.
        screenHeight = Integer.parseInt(DensityUtil.getScreenResolution(context).split(",")[1]);
        labelCache = new HashMap<>();
        iconCache = new HashMap<>();
    }

    public void setAppNames(List<String> appNames) {
        this.appNames.clear();
        this.appNames.addAll(appNames);
        // Dropping lastView stops the early return in getView from handing back a view bound to
        // the old list.
        lastView = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return appNames.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Records the previous getView call so that a repeated call can be recognised.
     */
    int lastPosition = -1;
    View lastView = null;
    long lastViewTime = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When position 0 is requested again with the same non-null convertView as the last call,
        // that view is returned as is. This skips rebinding and registering a new click listener.
        if(lastPosition==0&&position==lastPosition&&lastView!=null&&lastView==convertView)return convertView;
        Log.d("LocalAppGridAdapter", "getView " + position + ", paramView =" + convertView);
        lastPosition=position;
        lastView=convertView;
        lastViewTime=System.currentTimeMillis();
        ViewHolder holder = null;
        // A new cell is inflated and its views are looked up once, then stored in the tag.
        // Recycled cells take their holder back from the tag.
        if (convertView == null) {
            convertView = FlavorUtil.inflateLayout(context, "app_category_shortcut_activity_recomm");
            holder = new ViewHolder();
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.root_relative);
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_app_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_app_name);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With a flavor name set, the bg_app view is hidden if this layout contains one.
        if(FlavorUtil.getFlavorName() !="") {
            View bgView = convertView.findViewById(R.id.bg_app);
            if(bgView!=null){
                bgView.setVisibility(View.GONE);

            }
        }

        final String packageName = appNames.get(position);
        // Each cell is square with side screenWidth / columnCount; for example 1080 / 3 gives 360
        // px. Integer division drops any remainder.
        holder.rootLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / columnCount, screenWidth / columnCount));
        // The listener captures this position's package name and is replaced each time the cell is
        // rebound.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from the intent lookup or the launch is printed and swallowed. The
                // statistic below is reported whether or not the launch succeeded.
                try {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatisticsManager2.getInstance().createBuilder().setPrimaryKey(118).setSecondaryKey(1).build().report(context);
            }
        });

        // A failed lookup stores null, which reads back as a miss, so it is retried on every bind.
        String appLabel = labelCache.get(packageName);
        if(appLabel == null) {
            appLabel = getAppLabel(context, packageName);
            labelCache.put(packageName, appLabel);
        }

        holder.nameView.setText(appLabel);

        Drawable appIcon = iconCache.get(packageName);
        if(appIcon == null) {
            appIcon = DeviceViewHelper.getAppIcon(packageName, context);
            iconCache.put(packageName, appIcon);
        }
        // The icon is set as the view's background, not as its image source.
        holder.iconView.setBackgroundDrawable(appIcon);
        return convertView;
    }

    /**
     * Holds the child views found once per inflated cell.
     */
    class ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private RelativeLayout rootLayout;
    }

    /**
     * 根据包名 获取应用的名称
     */
    public String getAppLabel(Context context, String packageName) {
        if (packageName == null) {
            return null;
        }
        String label = null;
        // Any failure, such as a package that is not installed, is printed and null is returned.
        // Returning from finally hands back whatever label held at that point.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            label = info.loadLabel(pm).toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return label;
        }
    }
}
