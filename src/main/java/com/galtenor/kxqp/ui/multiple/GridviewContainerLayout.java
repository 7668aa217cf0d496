/*
 * Builds and maintains a vertical stack of per-uid app grids, one RelativeLayout frame per uid
 * holding a divider strip, a three-column CustomGridView, a hat icon and a number label. Frames go
 * into this LinearLayout and their grids into gridViewList, both kept in ascending tag order.
 * reload and initGridViews choose which uids to show from VIP status, a migrated-uid count and a
 * folded ("shrink") uid list read from prefs. Unpaid users in the plain style instead see one grid
 * tagged Integer.MIN_VALUE + 1, holding a single app plus a "more app" entry. The removal methods
 * share removedCount so loops can shift their index while entries vanish, and grids report back
 * through removeGridViewByTag, which arms one-shot listener notifications.
 */
package com.galtenor.kxqp.ui.multiple;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.WxDataMoveUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements GridViewListener so that every CustomGridView built here can call removeGridViewByTag
 * on its container.
 */
public class GridviewContainerLayout extends LinearLayout implements GridViewListener {

    /**
     * 分身变化回调
     */
    public MultiSpaceChangeListener multiSpaceChangeListener;
    /**
     * 本轮刷新中移除的GridView数量
     */
    private int removedCount;
    private SharedPreferences prefs;
    /**
     * Second comma-separated field of DensityUtil.getScreenSizeConfig; it stays 0 if parsing
     * fails, and then any changed layout bottom above 0 arms scrollToAddPosition.
     */
    private int threshold = 0;
    /**
     * 添加后是否需要自动滚动到底部
     */
    private boolean scrollToAddPosition = false;
    /**
     * Holds the same grids as the child frames, in the same ascending tag order, so the grid at an
     * index here sits in the child frame at that index; every removal must take the frame out of
     * this layout and the grid out of this list together.
     */
    private List<CustomGridView> gridViewList;
    private Context context;
    /**
     * Host application's package name, passed as the first argument of the synthetic "more app"
     * entry.
     */
    private String packageName;
    /**
     * Handed to each grid on creation; setFragment pushes a new value to grids that already exist.
     */
    public MainFragment fragment;

    /**
     * Armed by removeGridViewByTag and consumed once by the next dispatchDraw.
     */
    private boolean needNotifyOnDraw;
    /**
     * Armed when the last grid has gone and consumed once by the next onLayout.
     */
    private boolean needNotifyOnLayout;

    /**
     * Only swaps the field; updateContext also pushes the new context into the existing grids.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public GridviewContainerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds no grids; the container stays empty until reload (via initGridViews) or addGridViews
     * is called.
     */
    public GridviewContainerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        packageName = context.getPackageName();

        prefs = context.getSharedPreferences("lyl_gridView_num", Build.VERSION.SDK_INT >= 11 ? 4 : Context.MODE_PRIVATE);
        gridViewList = new ArrayList<>();

        // For a config string whose second field is 1920, threshold becomes 1920; a missing field
        // or a non-number is caught and logged.
        try {
            String s = DensityUtil.getScreenSizeConfig(context);
            String[] split = s.split(",");
            threshold = Integer.parseInt(split[1]);
        } catch (Exception e) {
            logDebug("e" + e);
        }
        if (getVisibility() == View.GONE) {
            return;
        }
    }

    public GridviewContainerLayout(Context context) {
        this(context, null);
    }

    /**
     * Fallback id source for API levels without View.generateViewId, shared by every instance in
     * the process.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Compare-and-set loop: it returns the current value and stores the next one, retrying if
     * another thread moved the counter in between. Past 0xFFFFFF the counter wraps to 1, so
     * results stay in 1..0xFFFFFF and are never 0; at 0xFFFFFF it returns 0xFFFFFF and stores 1.
     */
    public static int nextCounterId() {
        for (; ; ) {
            int current = idCounter.get();
            int next = current + 1;
            if (next > 0xFFFFFF) {
                next = 1;
            }
            if (idCounter.compareAndSet(current, next)) {
                return current;
            }
        }
    }

    public boolean isNeedScrollToAddPosition() {
        return scrollToAddPosition;
    }

    /**
     * The layout listener only ever sets this flag, so a caller has to clear it here once the
     * scroll has been done.
     */
    public void setNeedScrollToAddPosition(boolean needScrollToAddPosition) {
        this.scrollToAddPosition = needScrollToAddPosition;
    }


    /**
     * Read again on every call, so the loops below re-evaluate their bound on each pass.
     */
    public int getMaxGridViewNum() {
        return PlatSdk.loadMaxUid(context);
    }

    public int getGridViewListSize() {
        return gridViewList.size();
    }

    /**
     * 添加appList
     * @param num 添加的数量
     * <pre>
     *  addGridView 将会根据appList是否为空来进行创建
     * </pre>
     */
    public void addGridViews(int num) {
        // Zero or negative requests still add one grid.
        if (num < 1) {
            num = 1;
        }
        try {
            logDebug("addGridView......" + num + "   max size:" + getMaxGridViewNum());
            int addNum = 0;
            // Scans uids 1..max+num so new uids past the current maximum can be created;
            // loadAppList returns an empty list for any uid above max, so such uids count as
            // empty. With max 3, num 2 and only uid 2 empty, grids are added for uids 2 and 4.
            for (int i = 0; i < getMaxGridViewNum() + num; i++) {

                //不是vip时跳过被折叠的分身
                if (!VipManager.hasAnyVip(context)) {
                    String shrinkList = PrefsHelper.getPrefString(context, "sundry_config", "shrink_folder_uid_list", "");
                    Log.d("GridviewContainerLayout", "initView: AppShortcutGridAdapter.shrinkList=" + shrinkList);
                    List<String> uidList = Arrays.asList(shrinkList.split(","));
                    if (uidList.contains(String.valueOf(i + 1))) {
                        continue;
                    }
                }
                // With no grids yet, uids are added in order without checking their app lists,
                // starting at uid 1.
                if (gridViewList.size() != 0) {
                    boolean have = false;
                    for (int j = 0; j < gridViewList.size(); j++) {
                        int tag = Integer.parseInt(gridViewList.get(j).getTag().toString());
                        if (tag == i + 1) {
                            have = true;
                            break;
                        }
                    }
                    if (!have) {
                        logDebug("addGridView3......" + gridViewList.size() + "  ==  " + i);
                        int id = i + 1;
                        List<GaltenorAppInfo> list = loadAppList(id);
                        // Only uids that have no grid and no apps get a new, blank grid; the loop
                        // ends as soon as num grids have been added.
                        if (list == null || list.size() == 0) {
                            addGridView(i + 1);
                            ++addNum;
                            if (addNum == num) {
                                break;
                            }
                        }
                    }

                } else {
                    addGridView(i + 1);
                    ++addNum;
                    if (addNum == num) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An out-of-range position is caught and logged, and null is returned.
     */
    public CustomGridView getGridViewAt(int position) {
        CustomGridView gridView = null;
        try {
            gridView = gridViewList.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gridView;
    }

    /**
     * Returns the live list that this class inserts into and removes from.
     */
    public List<CustomGridView> getGridViewList() {
        return gridViewList;
    }

    /**
     * Both child frames and the grid list are cleared before rebuilding, so the two stay in step.
     */
    public void reload() {
        if (gridViewList != null) {
            removeAllViews();
            gridViewList.clear();
        }
        initGridViews();
    }

    private void initGridViews() {
        try {

            // VIP users, or users with migrated uids, see every uid from 1 to max whose app list
            // is non-empty.
            if (VipManager.hasAnyVip(context)
                    || WxDataMoveUtil.getUidListSize(context) != 0) {
                for (int i = 0; i < getMaxGridViewNum(); i++) {
                    List<GaltenorAppInfo> list = loadAppList(i + 1);
                    if (list != null && list.size() > 0) {
                        addGridView(i + 1);
                    }
                }

                refreshGridViews();
            } else {
                // Folding styles show the same as the VIP path minus the folded uids; while
                // AppShortcutGridAdapter.needShrinkRefresh is set nothing is built, so a reload
                // leaves the container empty.
                if(GlobalConfigManager.isShrinkStyleA(context) || GlobalConfigManager.isShrinkStyleB(context)) {
                    //折叠ab方案的情况
                    if (AppShortcutGridAdapter.needShrinkRefresh) {
                        return;
                    }
                    String shrinkList = PrefsHelper.getPrefString(context, "sundry_config", "shrink_folder_uid_list", "");
                    Log.d("GridviewContainerLayout", "initView: AppShortcutGridAdapter.shrinkList=" + shrinkList);
                    List<String> uidList = Arrays.asList(shrinkList.split(","));
                    for (int i = 0; i < getMaxGridViewNum(); i++) {
                        if (uidList.contains(String.valueOf(i + 1))) {
                            continue;
                        }
                        List<GaltenorAppInfo> list = loadAppList(i + 1);
                        if (list != null && list.size() > 0) {
                            addGridView(i + 1);
                        }
                    }
                    refreshGridViews();
                } else {
                    // Plain style for non-VIP users: a single sentinel grid is built. loadAppList
                    // gives it one app plus the "more app" entry for unpaid users, or an empty
                    // list for paid ones, in which case removeGridViewIfEmpty takes it out again.
                    addMoreAppGridView(Integer.MIN_VALUE + 1);
                    int size = gridViewList.size();
                    removedCount = 0;
                    // Runs once, for index 0; after reload's clear the sentinel grid is the only
                    // entry, and its tag would sort ahead of any positive uid anyway.
                    for (int i = 0; i < 1; i++) {
                        final int index = i - removedCount;
                        final CustomGridView myGridView = gridViewList.get(index);
                        final List<GaltenorAppInfo> list = loadAppList(Integer.MIN_VALUE + 1);
                        myGridView.setList(list);
                        removeGridViewIfEmpty(myGridView);
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            logDebug(" initView  e:" + e);
        }

    }

    /**
     * Reloads each grid's list from its tag. removedCount shifts the index as empty grids are
     * removed: with three grids, if index 0 is removed, i = 1 reads index 0.
     */
    private void refreshGridViews() {
        int size = gridViewList.size();
        removedCount = 0;
        for (int i = 0; i < size; i++) {
            int index = i - removedCount;
            final CustomGridView myGridView = gridViewList.get(index);
            List<GaltenorAppInfo> list = loadAppList(Integer.parseInt(myGridView.getTag().toString()));
            myGridView.setList(list);
            removeGridViewIfEmpty(myGridView);
        }
    }

    /**
     * Grids with null entries are skipped, and any exception is only logged.
     */
    public void updateContext(Context context) {
        this.context = context;
        try {
            int size = gridViewList.size();
            for (int i = 0; i < size; i++) {
                CustomGridView view = gridViewList.get(i);
                if (view != null) {
                    view.setContext(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        //该方法标记是否需要添加之后滚动到底部
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (shouldScrollToAdd((ViewGroup) v, top, bottom, oldBottom)) {
                    scrollToAddPosition = true;
                }
            }
        });
    }

    //底部超过阈值才翻到最底部
    private boolean shouldScrollToAdd(ViewGroup scrollView, int top, int bottom, int oldBottom) {
        // An unchanged bottom means nothing grew. With threshold 1920, a bottom moving from 1800
        // to 2000 returns true, while a move to 1500 returns false.
        if (bottom == oldBottom) {
            return false;
        } else {
            return bottom > threshold;
        }
    }


    /**
     * With contain true, each grid is reloaded from its tag and removed if its list is empty; with
     * false, removeGridViewAt removes only empty grids and refreshes the rest. Returns how many
     * were removed, or 0 if an exception is caught.
     */
    public int refreshAllViews(boolean contain) {
        try {
            removedCount = 0;
            int size = gridViewList.size();
            Log.d("GridviewContainerLayout", "refreshAllView = " + contain + ", size = " + size);
            for (int i = 0; i < size; i++) {
                if (contain) {
                    List<GaltenorAppInfo> list = loadAppList(Integer.parseInt(gridViewList.get(i - removedCount).getTag().toString()));
                    // A null list leaves the grid untouched, while an empty list removes it in
                    // refreshGridViewData.
                    if (list != null) {
                        refreshGridViewData(list, i - removedCount);
                    }
                } else {
                    removeGridViewAt(i - removedCount);
                }
            }
            return removedCount;
        } catch (Exception e) {
            e.printStackTrace();
            logDebug(" initView  e:" + e);
        }
        return 0;
    }

    /**
     * 为空时移除该gridView，否则刷新其适配器
     */
    public boolean removeGridViewIfEmpty(CustomGridView myGridView) {
        if (myGridView != null && myGridView.getCount() == 0) {
            View view = (View) myGridView.getParent();
            if (view == null) {
                return false;
            }
            removeView(view);

            requestLayout();
            invalidate();
            for (GridView gridView : gridViewList) {
                if (myGridView.equals(gridView)) {
                    gridViewList.remove(gridView);
                    removedCount++;
                    return true;
                }
            }
        } else {
            myGridView.refreshAdapter();
        }
        return false;
    }

    /**
     * 为空时移除指定位置的gridView，否则刷新其适配器
     */
    public boolean removeGridViewAt(int index) {
        CustomGridView myGridView = gridViewList.get(index);
        if (myGridView != null && myGridView.getCount() == 0) {
            View view = (View) myGridView.getParent();
            if (view == null) {
                return false;
            }
            removeView(view);
            gridViewList.remove(index);
            int uid = myGridView.getUid();
            removedCount++;
            requestLayout();
            invalidate();
            return true;
        } else {
            gridViewList.get(index).refreshAdapter();
        }
        return false;
    }

    /**
     * 用新数据刷新指定位置的gridView，数据为空时移除
     */
    public boolean refreshGridViewData(List list, int position) {
        CustomGridView myGridView = gridViewList.get(position);
        logDebug("refreshData  myGridView " + position + " : " + myGridView);
        if (myGridView == null) {
            return false;
        }
        if (list != null && list.size() != 0) {
            logDebug("refreshData  list" + position + " : " + list + "    " + list.size());
            myGridView.setList(list);
            myGridView.refreshAdapter();
        } else {
            View view = (View) myGridView.getParent();
            logDebug("refreshData  parent " + position + " : " + view);
            if (view == null) {
                return false;
            }
            removeView(view);
            gridViewList.remove(position);
            removedCount++;
            requestLayout();
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Paid, VIP or normal uids get the list stored for that uid, but only for uids in 1..max; any
     * other uid yields an empty list. The sentinel uid for unpaid users takes the first uid that
     * has apps, keeps its first app and appends the "more app" entry.
     */
    private List<GaltenorAppInfo> loadAppList(int uid) {
        List<GaltenorAppInfo> appList = new ArrayList<>();
        logDebug("createList:" + uid);
        if (PayUtil.isPaid(context) || VipManager.isVipWithRefresh(context)
                || VipManager.isVipBySubscription(context) || PayUtil.isPaid(context)
                || uid != Integer.MIN_VALUE + 1) {
            if (uid > 0 && uid <= getMaxGridViewNum()) {
                InitialData initialData = InitialData.getInstance(context);
                appList = initialData.getAppList(-1, uid);
            }
        } else {
            for (int i = 0; i < getMaxGridViewNum(); i++) {
                InitialData initialData = InitialData.getInstance(context);
                appList = initialData.getAppList(-1, i + 1);
                if (appList.size() >= 1) {
                    break;
                }
            }
            if (appList.size() >= 1) {
                // Clearing the subList trims appList to its first element in place; a four-app
                // list becomes [first app, more app].
                List<GaltenorAppInfo> subList = appList.subList(1, appList.size());
                subList.clear();
                appList.add(createMoreAppInfo());
            }
        }
        return appList;
    }

    /**
     * Builds a placeholder entry from the more_app string and drawable, with the drawable's
     * resource id as its path, an empty target package name and the sentinel uid.
     */
    private GaltenorAppInfo createMoreAppInfo() {
        String app_name = context.getResources().getString(R.string.more_app);
        Drawable app_icon = context.getResources().getDrawable(R.drawable.more_app);
        Bitmap appIcon = AppUtils.renderDrawable(app_icon);
        String path = String.valueOf(R.drawable.more_app);
        String packageName = "";

        String flag = "1";
        String isUninstall = "6";
        String isLock = "1";
        long lastInstallDate = 0L;

        GaltenorAppInfo appInfo = new GaltenorAppInfo(context, this.packageName, app_name, appIcon, path, packageName,
                flag, isUninstall, isLock, lastInstallDate);
        appInfo.setUid(Integer.MIN_VALUE + 1);
        return appInfo;
    }

    /**
     * Counts uids whose list contains the package, compared case-insensitively. Each uid counts at
     * most once because of the break, and folded uids are skipped for non-VIP users.
     */
    public int countAppInstances(GaltenorAppInfo app) {
        String packageName = app.getAppPackageName();
        int count = 0;
        for (int i = 0; i < getMaxGridViewNum(); i++) {

            //不是vip时跳过被折叠的分身
            if (!VipManager.hasAnyVip(context)) {
                String shrinkList = PrefsHelper.getPrefString(context, "sundry_config", "shrink_folder_uid_list", "");
                Log.d("GridviewContainerLayout", "initView: AppShortcutGridAdapter.shrinkList=" + shrinkList);
                List<String> uidList = Arrays.asList(shrinkList.split(","));
                if (uidList.contains(String.valueOf(i + 1))) {
                    continue;
                }
            }
            List<GaltenorAppInfo> appList = loadAppList(i + 1);
            if (appList != null && appList.size() > 0) {
                for (GaltenorAppInfo info : appList) {
                    if (packageName.equalsIgnoreCase(info.getAppPackageName())) {
                        count++;
                        break;
                    }
                }
            }
        }
        return count;
    }

    /**
     * First uid in 1..max whose list is empty, or max+1 when all are full. With max 4 and only uid
     * 4 empty it returns 4; with all four full it returns 5.
     */
    public int getNextUid() {
        int nextUid = -1;
        nextUid = getMaxGridViewNum() + 1;

        for (int i = 0; i < getMaxGridViewNum(); i++) {
            List<GaltenorAppInfo> list = loadAppList(i + 1);
            if (list == null || list.size() == 0) {
                nextUid = i + 1;
                break;
            }
        }
        logDebug("getNextUid:" + nextUid);
        return nextUid;
    }

    /**
     * First uid in 1..max that is not a custom multi space and whose list lacks the package,
     * matched case-sensitively, unlike countAppInstances; max+1 when there is none.
     */
    public int findUidWithoutPackage(String packageName) {
        int flag = getMaxGridViewNum() + 1;

        for(int i = 1; i<=getMaxGridViewNum(); i++){
            if(VersionManager.getInstance().isCustomMulti(this.context,null,i)){
                continue;
            }
            InitialData mInitialData = InitialData.getInstance(this.context);
            List<GaltenorAppInfo> appList = mInitialData.getAppList(-1, i);

            List<String> packageList = new ArrayList<String>();
            for(GaltenorAppInfo bean : appList){
                packageList.add(bean.getAppPackageName());
            }
            if(!packageList.contains(packageName)){
                //找到不含该包名的uid
                flag = i;
                Log.d("GridviewContainerLayout", "getNextUid: flag=" + flag);
                break;
            }
        }
        return flag;
    }

    /**
     * position is the uid; it becomes the tag of both the grid and its frame, which drives the
     * sort order and every tag lookup.
     */
    private void addGridView(int position) {
        RelativeLayout childFrame = new RelativeLayout(context);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.toPx(context, 11));
        ImageView lastLine = new ImageView(context);
        lastLine.setBackgroundColor(FlavorUtil.getColorByName(context, "priv_main_color_bg"));
        lastLine.setLayoutParams(layoutParams);
        // The divider needs an id because the grid's BELOW rule and the overlays' ALIGN_TOP rules
        // refer to it.
        lastLine.setId(createViewId());
        childFrame.addView(lastLine);

        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        CustomGridView customGridView = new CustomGridView(context);
        customGridView.setFragment(fragment);
        customGridView.setNumColumns(3); //三列
        customGridView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        customGridView.setBackgroundColor(FlavorUtil.getColorByName(context, "home_full_bg"));

        layoutParams.addRule(RelativeLayout.BELOW, lastLine.getId());
        layoutParams.setMargins(0, 0, 0, 0);
        customGridView.setLayoutParams(layoutParams);
        customGridView.setTag(position);
        childFrame.addView(customGridView);

        // The grid enters gridViewList in tag order here, before its frame is added to the layout
        // at the end of the method.
        insertGridViewSorted(customGridView);
        customGridView.setListener(this);

        layoutParams = new RelativeLayout.LayoutParams(DensityUtil.toPx(context, 22), DensityUtil.toPx(context, 22));
        ImageView hat = new ImageView(context);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, lastLine.getId());
        hat.setImageDrawable(FlavorUtil.getDrawableByName(context,"hat"));
        layoutParams.setMargins(0, DensityUtil.toPx(context, 8), 0, 0);
        hat.setLayoutParams(layoutParams);
        childFrame.addView(hat);

        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView changeNum = new TextView(context);
        float textSize = 8f;
        // The label shows position+1. From uid 99 (label "100") the text shrinks, and from uid 9
        // (label "10") the left margin drops to 0, so wider labels still fit on the hat icon.
        if (position >= 99) {
            textSize = 6f;
        }
        changeNum.setTextColor(0xFFFFFFFF);
        changeNum.setTextSize(textSize);
        changeNum.setText("" + (position + 1));
        int space = 3;
        if (position >= 9) {
            space = 0;
        }
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, lastLine.getId());
        layoutParams.setMargins(DensityUtil.toPx(context, space), DensityUtil.toPx(context, 9), 0, 0);
        changeNum.setLayoutParams(layoutParams);
        childFrame.addView(changeNum);

        LinearLayout.LayoutParams lllayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        childFrame.setTag(position); //这里需要先设置tag，再插入排序
        childFrame.setBackgroundDrawable(null);
        insertLayoutSorted(childFrame, lllayoutParams);
    }

    /**
     * Same frame as addGridView, except that the label uses a fixed 6sp and reads "other" only for
     * the sentinel uid with an unpaid user; otherwise it is left blank.
     */
    private void addMoreAppGridView(int position) {
        RelativeLayout childFrame = new RelativeLayout(context);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.toPx(context, 11));
        ImageView lastLine = new ImageView(context);
        lastLine.setBackgroundColor(FlavorUtil.getColorByName(context, "priv_main_color_bg"));
        lastLine.setLayoutParams(layoutParams);
        lastLine.setId(createViewId());
        childFrame.addView(lastLine);

        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        CustomGridView customGridView = new CustomGridView(context);
        customGridView.setFragment(fragment);
        customGridView.setNumColumns(3); //三列
        customGridView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        customGridView.setBackgroundColor(FlavorUtil.getColorByName(context, "home_full_bg"));

        layoutParams.addRule(RelativeLayout.BELOW, lastLine.getId());
        layoutParams.setMargins(0, 0, 0, 0);
        customGridView.setLayoutParams(layoutParams);
        customGridView.setTag(position);
        childFrame.addView(customGridView);

        insertGridViewSorted(customGridView);
        customGridView.setListener(this);

        layoutParams = new RelativeLayout.LayoutParams(DensityUtil.toPx(context, 22), DensityUtil.toPx(context, 22));
        ImageView hat = new ImageView(context);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, lastLine.getId());
        hat.setImageDrawable(FlavorUtil.getDrawableByName(context,"hat"));
        layoutParams.setMargins(0, DensityUtil.toPx(context, 8), 0, 0);
        hat.setLayoutParams(layoutParams);
        childFrame.addView(hat);

        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView changeNum = new TextView(context);
        float textSize = 6f;
        changeNum.setTextColor(0xFFFFFFFF);
        changeNum.setTextSize(textSize);
        if (Integer.MIN_VALUE + 1 == position
                && !PayUtil.isPaid(context)
                && !VipManager.isVipWithRefresh(context)
                && !VipManager.isVipBySubscription(context)
                && !PayUtil.isPaid(context)) {
            String tip = context.getResources().getString(R.string.other);
            changeNum.setText(tip);
        }
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, lastLine.getId());
        layoutParams.setMargins(DensityUtil.toPx(context, 0), DensityUtil.toPx(context, 9), 0, 0);
        changeNum.setLayoutParams(layoutParams);
        childFrame.addView(changeNum);

        LinearLayout.LayoutParams lllayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        childFrame.setTag(position); //这里需要先设置tag，再插入排序
        childFrame.setBackgroundDrawable(null);
        insertLayoutSorted(childFrame, lllayoutParams);
    }

    /**
     * 向Linearlayout中按tag值顺序插入layout
     *
     * @param childFrame
     * @param lllayoutParams
     */
    private void insertLayoutSorted(RelativeLayout childFrame, LinearLayout.LayoutParams lllayoutParams) {
        try {
            int tagPosition = Integer.valueOf(childFrame.getTag().toString());
            //addView 时采用重载的方法，按照指定的顺序添加View，是在父布局中该view的index
            int index = 0;
            for (int i = 0; i < getChildCount(); i++) {
                if (Integer.valueOf(getChildAt(i).getTag().toString()) <= tagPosition) {
                    index = index + 1;
                } else {
                    break;
                }
            }
            addView(childFrame, index, lllayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            logDebug(" initView  e:" + e);
        }
    }

    /**
     * 插入gridView到列表 按照tag值顺序排列
     * @param customGridView
     */
    private void insertGridViewSorted(CustomGridView customGridView) {
        try {
            int tagPosition = Integer.valueOf(customGridView.getTag().toString());
            int index = 0;
            for (int i = 0; i < gridViewList.size(); i++) {
                if (Integer.valueOf(gridViewList.get(i).getTag().toString()) <= tagPosition) {
                    index = index + 1;
                } else {
                    break;
                }
            }

            customGridView.setDataChangeListener((MainFragment) ((MainActivity) context).getMainFragment());
            gridViewList.add(index, customGridView);
        } catch (Exception e) {
            e.printStackTrace();
            logDebug(" initView  e:" + e);
        }
    }

    /**
     * Uses View.generateViewId on API 18 and above and the shared counter below that.
     */
    public int createViewId() {
        int viewId = 0;
        if (Build.VERSION.SDK_INT > 17) {
            viewId = View.generateViewId();
        } else {
            viewId = nextCounterId();
        }
        if (viewId == 0) {
            viewId = new Random().nextInt(1000) + 20 ^ 2;
        }
        return viewId;
    }

    /**
     * Prefixes every message with the class name under a fixed log tag.
     */
    private void logDebug(Object msg) {
        Log.d("lyl", "GridviewContainerLayout:" + msg);
    }

    /**
     * The notification comes after the children are drawn and fires once per arming.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (needNotifyOnDraw) {
            if (multiSpaceChangeListener != null) {
                multiSpaceChangeListener.onMultiSpaceChanged();
            }
            needNotifyOnDraw = false;
        }

    }

    /**
     * Notifies after the children are laid out, once per arming, so listeners see the empty
     * container.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        //最后一个分身被删除后，在布局时通知变化
        if (needNotifyOnLayout) {
            if (multiSpaceChangeListener != null) {
                multiSpaceChangeListener.onMultiSpaceChanged();
            }
            needNotifyOnLayout = false;
        }
    }

    /**
     * Removes the grid with that uid only if it is empty (removeGridViewAt refreshes it
     * otherwise), but the draw notification is armed whenever the tag is found. For unpaid users,
     * the whole container is rebuilt when the sentinel grid is first or was the one named, so its
     * single app is picked afresh.
     */
    @Override
    public void removeGridViewByTag(int uid) {
        int size = getGridViewListSize();
        for (int i = 0; i < size; i++) {
            int tag = Integer.parseInt(gridViewList.get(i).getTag().toString());
            if (tag == uid) {
                //先把gridview扣掉
                removeGridViewAt(i);
                needNotifyOnDraw = true;
                break;
            }
        }
        if (getGridViewListSize() > 0
                && (Integer.MIN_VALUE + 1 == Integer.parseInt(gridViewList.get(0).getTag().toString())
                || Integer.MIN_VALUE + 1 == uid)
                && (!PayUtil.isPaid(context)
                && !VipManager.isVipWithRefresh(context)
                && !VipManager.isVipBySubscription(context)
                && !PayUtil.isPaid(context))) {
            reload();
        }

        if (getGridViewListSize() == 0) {
            needNotifyOnLayout = true;
        }
    }

    /**
     * Linear scan by tag; returns null when no grid carries the uid.
     */
    public CustomGridView getGridViewByTag(int uid) {
        int size = getGridViewListSize();
        for (int i = 0; i < size; i++) {
            int tag = Integer.parseInt(gridViewList.get(i).getTag().toString());
            if (tag == uid) {
                return gridViewList.get(i);
            }
        }
        return null;
    }

    public void setOnMultiSpaceChangeListener(MultiSpaceChangeListener multiSpaceChangeListener) {
        this.multiSpaceChangeListener = multiSpaceChangeListener;
    }

    public interface MultiSpaceChangeListener {
        void onMultiSpaceChanged();
    }

    //关闭gridview的长按弹窗
    public void removeFirstEmptyGrid(){
        int size = gridViewList.size();
        for (int i = 0; i < size; i++) {
            int index = i;
            final CustomGridView myGridView = gridViewList.get(index);
            boolean isEmpty = myGridView.dismissPopupMenu();
            if(isEmpty){
                return;
            }
        }
    }

    public MainFragment getFragment() {
        return fragment;
    }

    //给每个gridview设置MainFragment
    public void setFragment(MainFragment fragment) {
        this.fragment = fragment;
        int size = gridViewList.size();
        for (int i = 0; i < size; i++) {
            int index = i;
            final CustomGridView myGridView = gridViewList.get(index);
            if(myGridView != null){
                myGridView.setFragment(fragment);
            }
        }
    }
}
