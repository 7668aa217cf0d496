/*
 * Shows every app in every user slot as one list in two sections: whitelisted apps first, then the
 * rest. Tapping a row moves that app to the other section. initAppData builds both lists once,
 * matching each app against saved whitelist entries written as package name, "_" and uid. It also
 * records each app's load position in indexMap, and insertSorted uses that position so a moved app
 * goes back to its original relative place. The adapter reads the two lists directly, and onStop
 * saves the whitelist and, if the platform service is bound, passes it a whitelist string read
 * from preferences.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.repository.MemoryCacheRepository;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.Connect64Helper;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.ImageLoaderUtil;
import com.galtenor.kxqp.util.TaskUtils;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.galtenor.kxqp.widget.IconImageAware;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskManagerWhiteListActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    /**
     * Apps currently whitelisted, kept in load order; they fill adapter rows 0 to size-1.
     */
    private List<GaltenorAppInfo> whiteList;
    /**
     * Apps not whitelisted, kept in load order; they fill the rows after the whitelist section.
     */
    private List<GaltenorAppInfo> nonWhiteList;
    /**
     * Load position of each app across all uids, used as the sort key by insertSorted; every app
     * in either list must have an entry here.
     */
    private HashMap<GaltenorAppInfo, Integer> indexMap;
    private Context context;
    private Resources resources;
    private String packageName;
    /**
     * Bound in onCreate and unbound in onDestroy; onStop only calls it when hasService reports a
     * connection.
     */
    private Connect64Helper platformService;
    private ImageView backView;     // 回退按钮
    private View emptyLayout;
    private int exitAnimId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        resources = getResources();
        packageName = getPackageName();

        setContentView(FlavorUtil.getLayoutId(context, "activity_task_white_list"));

        // initAppData must run before initViews, because initViews picks the empty state from the
        // lists and builds the adapter over them.
        initAppData();
        initViews();

        platformService = Connect64Helper.getInstance(context);

        platformService.bindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        platformService.unbind();
    }

    private void initAppData() {
        indexMap = new HashMap<>();

        List<String> dbData = TaskUtils.getInstance(context).getWhiteListAsList();

        whiteList = new ArrayList<>();
        nonWhiteList = new ArrayList<>();

        int i = 0;
        int mMaxUid = PlatSdk.loadMaxUid(context);
        // Bound is inclusive, so a max uid of 2 loads uids 0, 1 and 2.
        for (int uid = 0; uid < mMaxUid + 1; uid++) {
            List<GaltenorAppInfo> list =
                    InitialData.getInstance(context).getAppList(-1, uid);
            for (GaltenorAppInfo appInfo : list) {
                // The counter keeps running across uids, so indexes are unique: three apps in uid
                // 0 and two in uid 1 get 0 to 4.
                indexMap.put(appInfo, i);
                i++;
                // Membership is an exact string match, so an app with package com.example.app in
                // uid 1 is whitelisted only if the saved list holds "com.example.app_1".
                if (dbData.indexOf(appInfo.getAppPackageName() + "_"
                        + appInfo.getUid()) != -1) {
                    whiteList.add(appInfo);
                } else {
                    nonWhiteList.add(appInfo);
                }
            }
        }
    }

    private void initViews() {

        listView = (ListView) findViewByName("white_listView");
        emptyLayout = findViewByName("add_no_app_layout");

        backView = (ImageView) findViewByName("iv_back");
        // Tag 0 routes the back button to case 0 of onClick, which finishes the activity.
        bindClickTag(backView, 0);

        // With both lists empty, the empty layout is shown and the method returns before any
        // adapter is set.
        if ((whiteList == null || whiteList.size() == 0)
                && (nonWhiteList == null || nonWhiteList.size() == 0)) {
            if (listView != null && emptyLayout != null) {
                listView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }

            return;
        } else {
            if (listView != null && emptyLayout != null) {
                listView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }
        }

        WhiteListAdapter adapter = new WhiteListAdapter();
        listView.setAdapter(adapter);

        exitAnimId = getResources().getIdentifier("slide_right_out", "anim", getPackageName());
    }

    /**
     * Row positions are split at whiteList.size(): lower rows come from whiteList, higher rows
     * from nonWhiteList at position minus that size.
     */
    class WhiteListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return whiteList.size() + nonWhiteList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled view is reused only if its tag is a ViewHolder; otherwise a new row is
            // inflated and its children are looked up by resource name.
            if (convertView == null ||
                    !(convertView.getTag() instanceof ViewHolder)) {
                convertView = LayoutInflater.from(context).inflate(
                        resources.getIdentifier("task_white_list_item",
                                "layout", packageName), null);
                ViewHolder holder = new ViewHolder();
                holder.categoryLayout = (LinearLayout) convertView.findViewById(
                        resources.getIdentifier("ll_category",
                                "id", packageName));
                holder.gapView = convertView.findViewById(
                        resources.getIdentifier("view_gap",
                                "id", packageName));
                holder.categoryText = (TextView) convertView.findViewById(
                        resources.getIdentifier("textView_category",
                                "id", packageName));

                holder.iconView = (ImageView) convertView.findViewById(
                        resources.getIdentifier("iv_appIcon",
                                "id", packageName));
                holder.nameText = (TextView) convertView.findViewById(
                        resources.getIdentifier("tv_appName",
                                "id", packageName));

                holder.checkBox = (ImageView) convertView.findViewById(
                        resources.getIdentifier("iv_checkBox",
                                "id", packageName));

                holder.itemLayout = (RelativeLayout) convertView.findViewById(
                        resources.getIdentifier("rl_item",
                                "id", packageName));

                convertView.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();

            final GaltenorAppInfo appInfo;
            if (position < whiteList.size()) {
                // 位于白名单中的app

                appInfo = whiteList.get(position);

                int checkboxOnResId = FlavorUtil.getDrawableId(context, "task_checkbox_on");
                VmCapFlagBase.setViewBackground((View) holder.checkBox, checkboxOnResId, "iv_checkBox");

                // Only the first row of the whitelist section shows the "already added" header;
                // every other row hides it, so recycled rows lose old headers.
                if (position == 0) {
                    holder.categoryLayout.setVisibility(View.VISIBLE);
                    int alreadyAddedResId = resources.getIdentifier("already_added",
                            "string", packageName);
                    holder.categoryText.setText(alreadyAddedResId);
                } else {
                    holder.categoryLayout.setVisibility(View.GONE);
                }

                holder.gapView.setVisibility(View.GONE);
            } else {
                // 不在白名单中的app
                appInfo = nonWhiteList.get(position - whiteList.size());

                int checkboxOffResId = resources.getIdentifier("task_checkbox_off",
                        "drawable", packageName);
                holder.checkBox.setBackgroundResource(checkboxOffResId);

                // The first non-whitelisted row carries the "not added" header, with the gap shown
                // only when whitelist rows sit above it; with three whitelisted apps, row 3 shows
                // header and gap.
                if (position == whiteList.size()) {
                    holder.categoryLayout.setVisibility(View.VISIBLE);
                    if (position == 0) {
                        holder.gapView.setVisibility(View.GONE);
                    } else {
                        holder.gapView.setVisibility(View.VISIBLE);
                    }

                    int notAddedResId = resources.getIdentifier("not_added",
                            "string", packageName);
                    holder.categoryText.setText(notAddedResId);
                } else {
                    holder.categoryLayout.setVisibility(View.GONE);
                }
            }

            // Icons are tried in this order: the bitmap held by the app info, the memory cache
            // keyed by icon path, a named drawable when the path has no separator, and finally an
            // asynchronous file load.
            if (appInfo.getAppIcon() != null) {
                // On API levels below 16 this branch sets no icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.iconView.setBackground(new BitmapDrawable(resources,
                            appInfo.getAppIcon()));
                }
            } else {
                Bitmap bitmap = MemoryCacheRepository.getInstance(context).getBitmap(appInfo.getIconPath());
                if (bitmap != null) {
                    Drawable iconDrawable = new BitmapDrawable(bitmap);
                    holder.iconView.setBackgroundDrawable(iconDrawable);
                } else {
                    // 图标路径不含分隔符时按名称取图片，否则从文件加载
                    if (!appInfo.getIconPath().contains(File.separator)) {
                        Drawable iconDrawable = DeviceViewHelper.getDrawable(context,
                                appInfo.getIconPath());
                        holder.iconView.setBackgroundDrawable(iconDrawable);
                    } else {
                        ImageLoaderUtil.displayImageBg(context,
                                "file://" + appInfo.getAppIconPath(), new IconImageAware(holder.iconView),
                                new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String s, View view) {
                                    }

                                    @Override
                                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                        // Storing the loaded bitmap on the app info and in the
                                        // cache means later binds of this row take the earlier,
                                        // synchronous branches.
                                        appInfo.setIcon(bitmap);
                                        MemoryCacheRepository.getInstance(context).putBitmap(appInfo.getIconPath(), bitmap);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String s, View view) {
                                    }
                                },
                                0, 0,
                                DeviceViewHelper.getImageResource(context, "default_icon"),
                                true);
                    }
                }
            }

            String name;
            // The main uid shows the bare name; any other uid adds uid plus one, so uid 1 shows
            // "Name 2".
            if (appInfo.getUid() == 0) {
                name = appInfo.getAppName();
            } else {
                name = appInfo.getAppName() + " " + (appInfo.getUid() + 1);
            }

            holder.nameText.setText(name);

            // The position is captured when the row is bound; notifyDataSetChanged rebinds every
            // row, so the listeners get current positions after each move.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position < whiteList.size()) {
                        insertSorted(nonWhiteList, whiteList.remove(position));
                    } else {
                        // The index is computed before the removal, while whiteList.size() still
                        // describes the section boundary for this row.
                        insertSorted(whiteList, nonWhiteList.remove(
                                position - whiteList.size()));
                    }
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }

    class ViewHolder {
        LinearLayout categoryLayout;
        View gapView;
        TextView categoryText;

        ImageView iconView;
        TextView nameText;

        ImageView checkBox;

        RelativeLayout itemLayout;
    }

    /**
     * Inserts the app so the list stays ascending by indexMap, assuming the list is already in
     * that order. For indexes [2,5,9], inserting 7 passes 2 and 5, then at the last item 9 is
     * greater, giving [2,5,7,9]. Inserting 12 appends at the last item, inserting 1 goes in front
     * at i == 0, and an empty list just takes the item.
     */
    public void insertSorted(List<GaltenorAppInfo> list, GaltenorAppInfo appInfo) {

        if (list == null || appInfo == null) {
            return;
        }

        if (list.size() > 0) {
            int insertIndex = indexMap.get(appInfo);

            for (int i = 0; i < list.size(); i++) {
                int index = indexMap.get(list.get(i));

                if (i == 0 && index > insertIndex) {
                    list.add(0, appInfo);
                    return;
                }

                if (i == list.size() - 1 && index < insertIndex) {
                    list.add(appInfo);
                    return;
                }

                if (index > insertIndex) {
                    list.add(i, appInfo);
                    return;
                }
            }
        } else {
            list.add(appInfo);
        }
    }

    /**
     * 设置View通用的OnclickListener
     * @param view view
     * @param id id
     */
    private void bindClickTag(View view, int id) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(this);
        view.setTag(id);
    }

    /**
     * 根据资源名称获取View
     * @param name 资源名称
     * @return name对应的View
     */
    private View findViewByName(String name) {
        int id = resources.getIdentifier(name, "id", packageName);

        // getIdentifier yields 0 for an unknown name, so a missing id gives null, which initViews
        // checks before use.
        return id > 0 ? findViewById(id) : null;
    }

    @Override
    public void onClick(View view) {
        // Every view given this listener must carry an integer tag; only the back button, tag 0,
        // is registered here.
        int id = Integer.valueOf(view.getTag().toString());

        switch (id) {
            //  回退按钮点击事件处理
            case 0:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving on every stop keeps changes when the user leaves or backgrounds the page, not
        // just on back.
        TaskUtils.getInstance(context).saveWhiteList(whiteList);

        // If the service is not yet connected, the push is skipped; a RemoteException is only
        // logged.
        if (platformService.hasService()) {
            try {
                platformService.getService().saveMemoryWhite(
                        PrefsHelper.getString(context, "app_position", "app_white_list", ""));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }
}
