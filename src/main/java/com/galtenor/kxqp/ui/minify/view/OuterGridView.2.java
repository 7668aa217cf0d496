package com.galtenor.kxqp.ui.minify.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.app.AppConfig;
import com.galtenor.app.AppItem;
import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.minify.model.FolderInfo;
import com.galtenor.kxqp.ui.minify.listener.DragListener;
import com.galtenor.kxqp.ui.minify.listener.MinifyCallback;
import com.galtenor.kxqp.ui.minify.util.FolderInfoManager;
import com.galtenor.kxqp.ui.minify.util.FolderNames;
import com.galtenor.kxqp.ui.minify.view.InnerCellView.CellListener;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.SpAesUtilExt;
import java.util.ArrayList;
import java.util.List;

/**
 * 外部使用的顶层GridView
 */

public class OuterGridView extends MoveGradleView implements DragListener, CellListener, RoofController.RoofListener {
    private static final String TAG = "OuterGridView";
    Context context;
    private Paint gridPaint;
    private int columnCount;
    private boolean isLongPressed = false;

    private SparseArray<List<GaltenorAppInfo>> groupedApps = new SparseArray<>();
    private ArrayList<FolderInfo> adapterList = new ArrayList<>();
    private String packageName = null;
    private int gridColumns = 3;
    private float strokeWidth = 5f;
    private boolean cancelOnMove = false;
    private ArrayList<GaltenorAppInfo> extraAppList = new ArrayList<>();
    List<GaltenorAppInfo> appList = new ArrayList<>();
    private ArrayList<GaltenorAppInfo> extraAppList2 = new ArrayList<>();
    int outerStatus;
    private View anchorView;
    private GaltenorAppInfo currentApp;
    private boolean hasHeader = false;
    private boolean showPrivacySpace = false;
    private boolean showMultiIcon = false;
    private boolean dataMoveAtThird = false;
    private ViewClickCallback dragListener;
    private MinifyCallback minifyCallback;
    private GridAdapter adapter;
    public static List<AppItem> recommendList = new ArrayList<>();
    private boolean isSwipeStyle;
    public int displayMode = 0;//显示模式 0-自定义打平，1-文件夹

    /**
     * 类似于视图焦点的一个角色
     */
    private interface ViewClickCallback {
        void onViewClick(View view);
    }

    private void initData() {
        recommendList = AppShortcutGridAdapter.recommNum;

        // A null list leaves extraAppList as it is; only an empty one clears it.
        if (recommendList != null && recommendList.size() == 0) {
            //如果没有推荐应用了，清空额外的应用
            extraAppList.clear();
        }

        isSwipeStyle = GlobalConfigManager.getDisplayStyle(context) == 21;

        try {
            showPrivacySpace = false;
            showMultiIcon = false;
            hasHeader = false;
            dataMoveAtThird = false;

            boolean folderFile = FolderInfoManager.getInstance().hasFolderFile(context);
            //更新排序
            FolderInfoManager.getInstance().renumberFolders(context);
            //先获取本地配置文件的文件夹
            adapterList = (ArrayList<FolderInfo>) FolderInfoManager.getInstance().loadSortedFolders(context);

            groupedApps.clear();
            appList.clear();
            // When a saved folder file exists, its folder order is kept. It is only resynced when
            // the app set differs.
            if (folderFile) {
                //已有文件夹的配置文件
                int displayLength = PlatSdk.loadMaxUid(context);
                //增加额外的应用
                if (extraAppList.size() > 0) {
                    // Extra apps go first, so they come before all per-uid apps in appList.
                    appList.addAll(extraAppList);
                }
                // loadMaxUid is inclusive, so uids 0 through displayLength are scanned; a negative
                // value scans nothing.
                for (int uid = 0; uid < (displayLength + 1); uid++) {
                    ArrayList<GaltenorAppInfo> listNeedDisplay = InitialData.getInstance(context).getAppList(-1, uid);
                    if (listNeedDisplay.size() > 0) {
                        groupedApps.put(uid, listNeedDisplay);
                        appList.addAll(listNeedDisplay);
                    }
                }

                //比较数据是否有区别，若真，重新设置adapterList
                boolean appListChanged = hasAppListChanged();
                if (appListChanged) {
                    adapterList = (ArrayList<FolderInfo>) FolderInfoManager.getInstance().syncFolders(context, adapterList, groupedApps);
                }
            } else {
                //重新收集数据，并根据文件夹个数重排顺序
                adapterList.clear();
                groupedApps.clear();
                appList.clear();
                int displayLength = PlatSdk.loadMaxUid(context);
                //增加额外的应用
                if (extraAppList.size() > 0) {
                    appList.addAll(extraAppList);
                }
                if (displayLength >= 0) {
                    for (int uid = 0; uid <= displayLength; uid++) {
                        ArrayList<GaltenorAppInfo> listNeedDisplay = InitialData.getInstance(context).getAppList(-1, uid);
                        if (listNeedDisplay.size() > 0) {
                            groupedApps.put(uid, listNeedDisplay);
                            appList.addAll(listNeedDisplay);

                            String folderName = FolderNames.getFolderName(context, uid + 1);
                            FolderInfo folderInfo = new FolderInfo(uid, folderName, uid);
                            adapterList.add(folderInfo);
                        }
                    }

                    if (adapterList.size() > 0) {
                        FolderInfoManager.getInstance().writeFolders(context, adapterList);
                    }
                }
            }



            if (isSwipeStyle) {
                addLocalApps();
            }

            //根据之前的保存的文件排序
            sortAppsBySavedOrder();

            //隐私空间需要将icon显示
            int privacySpace = SpAesUtil.getInstance().getPrivateToggle(context);
            //开关为-1且当前是VIP时按打开处理
            if (privacySpace == -1 && VipManager.isVipWithRefresh(context)) {
                privacySpace = 1;
            }
            if (privacySpace > 0) {
                this.setPrivacySpaceShown(true);
            }

            //分身的开关
            int multiIconOpen = SpAesUtilExt.getExtInstance().getMultiIconOpen(context);
            if (multiIconOpen > 0) {
                this.setMultiIconShown(true);
            }

            //数据移动的开关
            int dataMoveIconOpen = SpAesUtil.getInstance().getDataMove(context);
            DebugLog.log(TAG, "initData: dataMoveIconOpen = " + dataMoveIconOpen);
            if (dataMoveIconOpen > 0) {
                this.showDataMoveIcon(true, false);
            }

            //微信专清图标
            if (AppUtils.needWeChatCleanIcon(context)) {
                this.setWeChatCleanIconShown(true, false);
                if (context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) context;
                    MainFragment mainFragment = (MainFragment) mainActivity.getMainFragment();
                    // The statistics event is sent once per pager activation, because the flag is
                    // cleared here.
                    if (mainFragment.mIsPagerActive) {
                        mainFragment.mIsPagerActive = false;
                        StatisticsManager2.getInstance().createEvent()
                                .setStatName("\u5fae\u4fe1\u4e13\u6e05icon\u5c55\u793a").setCode(74000)
                                .setCount(1)
                                .build().send(context);
                    }
                }
            }


            //保证想要出现的软件，都要被收集
            if (appList != null && extraAppList2 != null) {
                appList.addAll(extraAppList2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshList(boolean isInitData) {
        DebugLog.log(TAG, "refreshList: isInitData = " + isInitData);
        if (isInitData) {
            initData();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public int getAppIndexFromList(String packageName, int uid) {
        DebugLog.log(TAG, "getAppIndexFromList: " + packageName + ", " + uid);
        int index = -1;
        // In folder mode the result is a folder position found by uid, and packageName is ignored.
        // Otherwise it is the position of the app matching both package and uid, or -1 if none
        // matches.
        if (displayMode == 1) {
            if (adapterList != null && !adapterList.isEmpty()) {
                DebugLog.log(TAG, "getAppIndexFromList: sequenceList size = " + adapterList.size());
                for (int i = 0; i < adapterList.size(); i++) {
                    if (adapterList.get(i).getUid() == uid) {
                        index = i;
                        DebugLog.log(TAG, "getAppIndexFromList: TYPE_ADD = " + index);
                        return index;
                    }
                }
            }
        } else {
            if (appList != null && !appList.isEmpty()) {
                for (int i = 0; i < appList.size(); i++) {
                    GaltenorAppInfo info = appList.get(i);
                    if (TextUtils.equals(info.getAppPackageName(), packageName)
                            && uid == info.getUid()) {
                        index = i;
                        DebugLog.log(TAG, "getAppIndexFromList: TYPE_TILED = " + index);
                        return index;
                    }
                }
            }
        }
        DebugLog.log(TAG, "getAppIndexFromList: " + index);
        return index;
    }

    public void setmDrawOverListener(ViewClickCallback dragListener) {
        this.dragListener = dragListener;
    }

    public void setForceStop(boolean cancelOnMove) {
        this.cancelOnMove = cancelOnMove;
    }

    public GridAdapter getCustomAdapter() {
        return adapter;
    }

    public void setmDatas(SparseArray<List<GaltenorAppInfo>> mDatas) {
        if (mDatas == null || mDatas.size() == 0) {
            return;
        }

        // New data is ignored until an adapter exists, and null or empty input never replaces the
        // current groups.
        if (adapter != null) {
            this.groupedApps = mDatas;
            adapter.notifyDataSetChanged();
            invalidate();
        }
    }

    public SparseArray<List<GaltenorAppInfo>> getAppArray() {
        return groupedApps;
    }

    public ArrayList<FolderInfo> getSequenceList() {
        return adapterList;
    }

    public void setSequenceList(List<FolderInfo> list) {
        // The cast needs an ArrayList; any other List implementation throws ClassCastException.
        this.adapterList = (ArrayList<FolderInfo>) list;
    }

    /**
     * 设置列数
     *
     * @param columns
     */
    public void setGridViewNumColumns(int columns) {
        this.gridColumns = columns;
        this.columnCount = columns;
        setNumColumns(columns);
        invalidate();
    }

    /**
     * The huge AT_MOST height makes the grid measure all of its rows, so it can sit inside a
     * scrolling parent without scrolling itself.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //重新计算高度，覆盖super中的测量
        int expandSpec = View.MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);

        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int columnWidth = getNumColumns();
        // The ceiling division rounds up, so 7 children in 3 columns count as 3 rows; the value is
        // computed but not used by the drawing below.
        int line = (int) Math.ceil((float) getChildCount() / columnWidth);
        int childCount = getChildCount();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(strokeWidth);
        gridPaint.setColor(0xfff2f2f2);
        for (int i = 0; i < childCount; i++) {
            View cellView = getChildAt(i);
            if (cellView != null) {
                // The first pass draws the bottom line for every cell and the right line for every
                // cell that is not in the last column. The modulo check in the else branch is
                // always true.
                if ((i + 1) % columnWidth == 0) {//最后一列画横线
                    canvas.drawLine(cellView.getLeft(), cellView.getBottom(), cellView.getRight(), cellView.getBottom(), gridPaint);
                } else if ((i + 1) % columnWidth < columnWidth) { //其他列画横线和右侧竖线
                    canvas.drawLine(cellView.getLeft(), cellView.getBottom(), cellView.getRight(), cellView.getBottom(), gridPaint);
                    canvas.drawLine(cellView.getRight(), cellView.getTop(), cellView.getRight(), cellView.getBottom(), gridPaint);
                }
            }
        }

        //判断每一个有效的格子
        for (int i = 0; i < childCount; i++) {
            View cellView = getChildAt(i);
            if (cellView != null) {
                if ((i + 1) % columnWidth == 0) {//每一行的最后一个，只画下面
                    canvas.drawLine(cellView.getLeft(), cellView.getBottom(), cellView.getRight(), cellView.getBottom(), gridPaint);
                } else if ((i + 1) > (childCount - childCount % columnWidth)) {//如果是最后一行，只画右边的线
                    canvas.drawLine(cellView.getRight(), cellView.getTop(), cellView.getRight(), cellView.getBottom(), gridPaint);
                } else {//其他格子还是都画

                    canvas.drawLine(cellView.getRight(), cellView.getTop(), cellView.getRight(), cellView.getBottom(), gridPaint);
                    canvas.drawLine(cellView.getLeft(), cellView.getBottom(), cellView.getRight(), cellView.getBottom(), gridPaint);
                }
            }
        }

        // With 7 children and 3 columns this is 1, so 2 empty cells in the last row get right-hand
        // lines drawn after the last child.
        int ostRows = childCount % columnWidth;//最后一行剩余的item数

        if (ostRows != 0) {
            for (int i = 0; i < columnWidth - ostRows; i++) {
                View cellView = getChildAt(childCount - 1);
                if (cellView != null) { //最后一行的空格子补画竖线
                    // Each extra line is offset by one more cell width from the last child's right
                    // edge, so empty cells must be the same width as real ones for the lines to
                    // line up.
                    canvas.drawLine(cellView.getRight() + (cellView.getWidth() * i), cellView.getTop(), cellView.getRight() + (cellView.getWidth() * i), cellView.getBottom(), gridPaint);
                }
            }
        }
        // The callback fires after every draw pass, so a one-shot listener has to clear itself
        // first, or it would run again on the next frame.
        if (dragListener != null) {
            dragListener.onViewClick(this);
        }
    }

    public List<Integer> removePreview(int nextUid) {
        DebugLog.log(TAG, "removePreview: uid = " + nextUid);
        List<Integer> list = new ArrayList<>();
        FolderInfo lastFolder = null;
        for (int i = 0; i < adapterList.size(); i++) {
            FolderInfo folderInfo = adapterList.get(i);
            int uid = folderInfo.getUid();
            // Folders with these reserved uids and the target uid keep their status. Every other
            // folder is reset to 0 and returned so its cell can be removed.
            if (uid != nextUid && uid != -2147483647
                    && uid != -2147483645 &&
                    uid != -2147483644 && uid != -2147483643 &&
                    uid != -2147483641) {
                folderInfo.setStatus(0);
                list.add(uid);
                // Only the last folder in the list is a candidate for removal, and it is removed
                // only if it now holds no apps.
                if (i == adapterList.size() - 1) {
                    lastFolder = folderInfo;
                }
            } else if (currentApp != null) {
                currentApp.setPreToList(false);
            }
        }
        currentApp = null;
        if (lastFolder != null) {
            int lastUid = lastFolder.getUid();
            DebugLog.log(TAG, "removePreview: lastUid = " + lastUid);
            ArrayList<GaltenorAppInfo> list1 = InitialData.getInstance(context).getAppList(-1, lastUid);
            if (list1 == null || list1.size() == 0) {
                adapterList.remove(lastFolder);
            }
        }
        // This clears the flag that the non-committing addPreview branch sets.
        AppConfig.flag = false;
        return list;
    }

    public void clearPreview() {
        outerStatus = 0;
        // Passing -1 excludes no real folder uid, so every non-reserved folder is reset and its
        // cell removed.
        List<Integer> list = removePreview(-1);
        setPositionAnimated(0, true);
        if (list != null && list.size() > 0) {
            for (Integer uid : list) {
                removeCell(uid);
            }
        }
    }

    public int addPreview(GaltenorAppInfo appInfo, int nextUid) {
        return addPreview(appInfo, nextUid, false);
    }

    private static boolean flag;

    /**
     * 获取“是否为第三方应用的标识”的包名，用于确定是否应标识应用
     *
     * @param packageName
     */
    private boolean isIdentifiedApp(String packageName) {
        String idAppPkgName = PrefsHelper.getString(context, "identify_app_info"
                , "identify_app_pkg", "");

        // If either string is empty, the prefix list is skipped and only the fake-device check
        // decides.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(idAppPkgName)) {
            return VersionManager.getInstance().isFakeDeviceApp(context, packageName);
        }

        String[] split = idAppPkgName.split(",");
        if (split == null) {
            return VersionManager.getInstance().isFakeDeviceApp(context, packageName);
        }

        for (int i = 0; i < split.length; i++) {
            // This is a substring match. An entry appears anywhere in the package name counts, so
            // an empty entry from ",," would match every package.
            if (packageName.contains(split[i])) {
                return true;
            }
        }
        return VersionManager.getInstance().isFakeDeviceApp(context, packageName);
    }

    /**
     * 添加预览逻辑
     */
    public int addPreview(final GaltenorAppInfo appInfo, int nextUid, final boolean addOne) {
        DebugLog.log(TAG, "addPreview: nexUid = " + nextUid + ", addOne = " + addOne
                + ", infoUid = " + appInfo.getUid() + ", appInfo = " + appInfo);
        setPosition(1);
        currentApp = appInfo;
        String folderName = FolderNames.getFolderName(context, nextUid + 1);
        FolderInfo firstFolder = null;
        // A new folder is appended only if no folder already has the name for nextUid. Duplicate
        // names reuse the existing entry, and firstFolder stays null.
        if (adapterList.size() > 0) {
            ArrayList<String> nameList = new ArrayList<>();
            for (int i = 0; i < adapterList.size(); i++) {
                nameList.add(adapterList.get(i).getName());
            }
            boolean contains = nameList.contains(folderName);
            DebugLog.log(TAG, "addPreview: contains = " + contains);
            if (!contains) {
                firstFolder = new FolderInfo(nextUid, folderName, adapterList.size());
                adapterList.add(firstFolder);
            }
        } else {
            firstFolder = new FolderInfo(nextUid, folderName, adapterList.size());
            adapterList.add(firstFolder);
        }

        List<GaltenorAppInfo> allApps = InitialData.getInstance(context).getAppList(1);
        int length = adapterList.size();
        DebugLog.log(TAG, "addPreview: length = " + length);

        //不是VIP的话，所有的都放在一个文件夹里面
        if (!VipManager.isVipWithRefresh(context) && length > 1) {
            length = 1;
            nextUid = 0;
        }
        DebugLog.log(TAG, "addPreview: length = " + length);
        boolean enabled = PrefsHelper.getInt(context, "ext_app_info", "enabled", -1) == 1;

        DebugLog.log(TAG, "addPreview: length = " + length + ", size = " + adapterList.size() + ", enabled = " + enabled);
        int preAddCount = 0;
        for (int i = 0; i < length; i++) {
            FolderInfo folderInfo = null;
            if (!VipManager.isVipWithRefresh(context)) {
                for (int j = 0; j < adapterList.size(); j++) {
                    if (adapterList.get(j).getUid() == 0) {
                        folderInfo = adapterList.get(j);
                        break;
                    }
                }
                if (folderInfo == null) {
                    folderName = FolderNames.getFolderName(context, 1);
                    folderInfo = new FolderInfo(nextUid, folderName, adapterList.size());
                    adapterList.add(folderInfo);
                }
            } else {
                folderInfo = adapterList.get(i);
            }

            if (folderInfo == null) {
                return 0;
            }
            int uid = folderInfo.getUid();
            List<GaltenorAppInfo> tmpApps = groupedApps.get(uid, null);
            // A folder with no app list gets an empty one, stored under nextUid rather than this
            // folder's uid. Checking an empty list always leaves isAdd false.
            if (tmpApps == null) {
                tmpApps = new ArrayList<>();
                groupedApps.put(nextUid, tmpApps);
            }
            boolean isAdd = false;
            for (GaltenorAppInfo tmpApp : tmpApps) {
                String pkg1 = tmpApp.getAppPackageName();
                String pkg2 = appInfo.getAppPackageName();
                // For a tmpApp whose uid is 0, the app being added is refused whenever its package
                // appears in the full app list. With addOne true, this branch refuses only if
                // nextUid is not 0.
                if (tmpApp.getUid() == 0) {
                    for (GaltenorAppInfo app : allApps) {
                        if (app.getAppPackageName().equals(pkg2)) {
                            if (!addOne) {
                                isAdd = true;
                                break;
                            } else {
                                if (addOne && tmpApp.getUid() != nextUid) {
                                    isAdd = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (isAdd) {
                        break;
                    }
                }
                // The same package counts as a duplicate. With addOne it is refused only when it
                // sits under a different uid from the target.
                if ((!addOne && pkg1.equals(pkg2)) //非开关全局打开或关闭逻辑，重复应用不添加，跳出循环
                        || (addOne && pkg1.equals(pkg2) && tmpApp.getUid() != nextUid)) {//开关全局打开或关闭逻辑，uid不同的重复应用不添加，跳出循环
                    isAdd = true;
                    break;
                }
                //开关打开且当前是需要标识的应用时，不可以被添加
                boolean isFakeDevice = VersionManager.getInstance().isFakeDeviceApp(context, pkg2);
                // The identified-app rule applies only when the ext_app_info switch is on and the
                // package is not a fake-device app.
                if (isIdentifiedApp(pkg2) && !isFakeDevice
                        && enabled && (!tmpApp.getSafe() && tmpApp.getUid() > 0 ||
                        (tmpApp.getUid() == 0 && VipManager.checkVip(context, true)))) {
                    isAdd = true;
                    break;
                }
                DebugLog.log(TAG, "addPreview: info=" + tmpApp);
                // An app tied to a multi-open package that has run out also blocks adding into
                // this folder.
                if (!TextUtils.isEmpty(tmpApp.getBelongFfhPkg())) {
                    //若所属的多开应用已过期，则不可添加
                    boolean multiOverdue = MultiPayUtil.isMultiOverdue(context, tmpApp.getBelongFfhPkg());
                    if (multiOverdue) {
                        isAdd = true;
                    }
                }
            }

            if (!isAdd) {
                // For a single add, the count stays at 1 no matter how many folders accept, so the
                // commit branch still runs.
                if (!addOne || preAddCount == 0) {
                    preAddCount++;//单次添加时只计数一次
                }
                // Status 1 marks a folder that can accept the app and status 2 one that refuses
                // it. outerStatus keeps the value from the last folder checked.
                folderInfo.setStatus(1);
                outerStatus = 1;
            } else {
                folderInfo.setStatus(2);
                outerStatus = 2;
            }
        }
        DebugLog.log(TAG, "addPreview: preAddCount = " + preAddCount + ", outerStatus = " + outerStatus);
        // The add goes ahead only when exactly one folder accepted the app. Zero accepting
        // folders, or more than one when addOne is false, falls through to the highlight-only
        // branch below.
        if (preAddCount == 1) {
            if (adapterList != null && adapterList.size() > 0) {
                for (int i = 0; i < adapterList.size(); i++) {
                    String name = adapterList.get(i).getName();
                    if (TextUtils.equals(name, folderName)) {
                        DebugLog.log(TAG, "addPreview: name1 = " + name);
                        adapterList.get(i).setName(appInfo.getAppName());
                        break;
                    }
                }
            }
            //添加应用之前先将所有额外的应用全部移除
            if (extraAppList2 != null && extraAppList2.size() > 0) {
                for (int i = 0; i < extraAppList2.size(); i++) {
                    appList.remove(extraAppList2.get(i));
                }
            }
            if (isSwipeStyle) {
                addAppIfAbsent(appInfo);
            }
            appList.add(appInfo);

            //重新把额外的应用加入
            if (extraAppList2 != null && extraAppList2.size() > 0) {
                appList.addAll(extraAppList2);
            }
            // The uid is set only after the app is added to appList, so lookups by package and uid
            // find it under the new folder.
            appInfo.setUid(nextUid);
            if (firstFolder != null) {
                firstFolder.setStatus(0);
            }
            outerStatus = 0;
            DebugLog.log(TAG, "addPreview: nextUid = " + nextUid);
            List<GaltenorAppInfo> tmpApps = groupedApps.get(nextUid);
            if (tmpApps != null) {
                tmpApps.add(appInfo);
            }
            // This clears the preview status on every folder except the target and the reserved
            // uids. It may also drop the last folder if that folder has no apps.
            removePreview(nextUid);

            setmDrawOverListener(new ViewClickCallback() {
                @Override
                public void onViewClick(View view) {
                    logDebug("onDrawOver......");
                    // Clearing the listener first keeps this handler from running on later
                    // redraws, because dispatchDraw calls it every frame.
                    setmDrawOverListener(null);
                    outerStatus = 3;
                    GridView gridView = (GridView) view;
                    int childCount = gridView.getChildCount();
                    View lastView;

                    // When the user is not VIP, every app goes into folder uid 0. If that folder
                    // holds only the new app, the last child is chosen; otherwise the first child
                    // is clicked.
                    if (!VipManager.isVipWithRefresh(context) && childCount > 1) {
                        ArrayList<GaltenorAppInfo> list = InitialData.getInstance(context).getAppList(-1, 0);
                        if (list == null || list.size() == 1) {
                            lastView = gridView.getChildAt(gridView.getChildCount() - 1);
                        } else {
                            lastView = gridView.getChildAt(0);
                        }
                    } else {
                        lastView = gridView.getChildAt(gridView.getChildCount() - 1);
                    }
                    if (lastView != null) {
                        Object tag = lastView.getTag();
                        // A cell may use either holder type, and each one exposes a different view
                        // to click, so both checks are needed.
                        if (tag != null && tag instanceof CompactViewHolder) {
                            CompactViewHolder holder = (CompactViewHolder) tag;
                            if (addOne) {
                                checkNeedScroll(1, groupedApps.size(), true);
                            }
                            handleItemClick(holder.itemLayout);
                        }
                        if (tag != null && tag instanceof AppViewHolder) {
                            AppViewHolder holder = (AppViewHolder) tag;
                            if (addOne) {
                                checkNeedScroll(1, groupedApps.size(), true);
                            }
                            handleItemClick(holder.clickArea);
                        }
                    }
                }
            });
            adapter.notifyDataSetChanged();

            if (!addOne) {
                Message message = messageHandler.obtainMessage(12);
                message.arg1 = 1;
                message.arg2 = groupedApps.size();
                // Earlier pending messages of type 12 are removed before sending, so only the
                // newest scroll request is handled.
                messageHandler.removeMessages(12);
                messageHandler.sendMessage(message);
            }

            if (minifyCallback != null) {
                minifyCallback.onPreviewAdded(appInfo);
            }
        } else {
            // No commit happened. Folders keep their 1 or 2 status for display, and AppConfig.flag
            // stays true until removePreview resets it.
            outerStatus = 1;
            AppConfig.flag = true;
            adapter.notifyDataSetChanged();
            Message message = messageHandler.obtainMessage(12);
            message.arg1 = 1;
            message.arg2 = groupedApps.size();
            messageHandler.removeMessages(12);
            messageHandler.sendMessage(message);
        }
        return preAddCount;
    }

    public void setMinifyCallback(MinifyCallback minifyCallback) {
        this.minifyCallback = minifyCallback;
    }

    //============================ 图标开关 ================================

    /**
     * 设置是否显示数据移动图标
     */
    public void showDataMoveIcon(boolean isShowMultiIcon, boolean needUpdateData) {
        DebugLog.log(TAG, "showDataMoveIcon: " + hasHeader + "  isShowMultiIcon   " + isShowMultiIcon);
        // This does nothing when the state is unchanged, so repeated calls do not add the icon
        // twice.
        if (isShowMultiIcon != hasHeader) {
            hasHeader = isShowMultiIcon;
            if (hasHeader) {
                GaltenorAppInfo info = createDataMoveIconInfo();
                addDataMoveIconToMemory(info);
            } else {
                removeDataMoveIconFromMemory();
            }

            if (needUpdateData) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void showDataMoveIcon(boolean isShowMultiIcon) {
        DebugLog.log(TAG, "showDataMoveIcon: " + isShowMultiIcon);
        showDataMoveIcon(isShowMultiIcon, true);
    }

    private void removeDataMoveIconFromMemory() {
        DebugLog.log(TAG, "removeDataMoveIconFromMemory: ");
        if (appList != null && appList.size() > 0) {
            // The data-move entry sits at index 1 when the privacy-space entry is shown, and at
            // index 0 otherwise. Only an entry with the matching uid is removed.
            if (showPrivacySpace) {
                if (appList != null && appList.size() > 1 && appList.get(1).getUid() == -2147483644) {
                    appList.remove(1);
                }
            } else {
                if (appList.get(0).getUid() == -2147483644) {
                    appList.remove(0);
                }
            }
        }
    }


    private class FolderViewHolder {
        LinearLayout rootLayout;
        TextView appName;
        ImageView appIcon;
        FrameLayout frame;
        ImageView flagIcon;
        ImageView deleteIcon;
    }

    private class AppViewHolder {
        ImageView badgeImage;
        TextView nameText;
        ImageView appIcon;
        RelativeLayout clickArea;    //用于触发点击的区域
        ImageView guardFree;
        ImageView freeGuardFlash;
        ImageView cornerIcon;
        ImageView arrowView;
    }

    private class PreviewViewHolder {
        RelativeLayout root;
        FrameLayout frame;
        TextView titleText, subtitleText;
        PreviewImageView previewImage;
        ImageView badgeView;
        ImageView badgeIcon;
        ImageView cornerIcon;
    }

    private class CompactViewHolder {
        ImageView badgeImage;
        PreviewImageView previewImage;
        TextView titleText;
        RelativeLayout itemLayout;
        ImageView hintPoint;
    }
}
