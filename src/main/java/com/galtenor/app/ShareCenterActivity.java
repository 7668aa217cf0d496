/*
 * Builds a bottom pop-up grid of activities that can receive the launching intent, grouped by
 * virtual user id (vuid), and starts the chosen one under that vuid. onCreate reads the "type" and
 * "selectShow" extras and hands the work to loadShareTargets on a serial background thread. That
 * method queries matching activities for each vuid and keeps only packages found in InitialData's
 * app list. It then flattens the results into a ShareAdapter and picks an outcome on the
 * main-thread handler: finish on zero items, launch directly on one, or show the popup. A grid tap
 * goes through onClick to ShareAdapter.launchItem, and any dismissal of the popup finishes the
 * activity. The three static label fields hold labels across instances in the same process.
 */
package com.galtenor.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 以弹出网格的形式展示可以接收分享内容的应用
 */
public class ShareCenterActivity extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener {

    private static String TAG = "ShareCenterActivity";
    private static boolean DEBUG;
    /**
     * Virtual user ids to list. loadShareTargets replaces this with the proxy's ids and may
     * reorder it for vip users, and that order sets the group order in the grid.
     */
    List<Integer> userIds = new ArrayList<>();

    /**
     * Looks up a view id by name in this app's package at run time. Resources.getIdentifier
     * returns 0 when no such resource exists. getView uses this to find its views.
     */
    public int getIdByName(String packname) {
        int id = getResources().getIdentifier(packname, "id", getPackageName());
        return id;
    }

    /**
     * Same lookup for layout resources; loadShareTargets uses it to fill itemLayoutId before the
     * adapter is built.
     */
    public int getLayoutIdByName(String layoutname) {
        int res = getResources().getIdentifier(layoutname, "layout", getPackageName());
        return res;
    }

    /**
     * Set in loadShareTargets before ShareAdapter is created, because getView inflates every cell
     * from it.
     */
    public int itemLayoutId;//用于存储该界面中子view的 布局 文件
    private ShareAdapter adapter;
    private PopupWindow popupWindow;// 分享列表弹出气泡
    private GridView gridView;
    private Context context;
    private View contentView;
    /**
     * These three labels are cached by the proxy branch of the second-level list and read by the
     * real-PackageManager branch. Being static, they carry over to later instances in the same
     * process.
     */
    private static CharSequence shareImgLabel;
    private static CharSequence addFavoriteLabel;
    private static CharSequence timelineLabel;
    /**
     * Filled while matching sharePkg and used by showPopup for the title. While it is null the
     * title keeps its layout text.
     */
    String targetAppName;

    /**
     * When this extra is non-empty, launchItem never swaps in the image share intent for the
     * timeline entry.
     */
    private String selectShow = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // The layout is resolved by name, so the resource must exist in this app's own package.
        int themeLayoutId = getResources().getIdentifier("share_center_main", "layout", getPackageName());
        setContentView(themeLayoutId);
        final Intent intent = getIntent();
        // -1 when the extra is absent. AppUtils.getSharePkg maps it to sharePkg, and a null
        // sharePkg means a general chooser that leaves out the known share packages.
        int type = intent.getIntExtra("type", -1);
        selectShow =  intent.getStringExtra("selectShow");
        final String sharePkg = AppUtils.getSharePkg(type);
        if (DEBUG) {
            Log.d(TAG, "origIntent: " + intent + ", getType = " + intent.getType() + ", type = " + type + ", sPkg = " + sharePkg);
        }
        // The package queries run off the UI thread. Everything that touches views or finishes the
        // activity is sent back through handler.
        ThreadPoolManager.executeSerial(new Runnable() {
            @Override
            public void run() {
                loadShareTargets(intent, type, sharePkg);
            }
        });
    }

    /**
     * Builds one list of DisplayResolveInfo per vuid, filters and orders them, then decides
     * between finishing, launching directly and showing the popup. It must run after onCreate has
     * set context, and it relies on handler for every UI step.
     */
    private void loadShareTargets(final Intent intent, int type, String sharePkg) {
        /* 初始化基本数据 */
        final Intent baseIntent = new Intent(intent.getAction());
        baseIntent.setType(intent.getType());
        // Wildcard type limited to one fixed package, so the query returns that package's share
        // entry points for the second-level list.
        Intent wBaseIntent = new Intent(intent.getAction());
        wBaseIntent.setType("*/*");
        wBaseIntent.setPackage("com.tencent.mm");

        try {
            // Proxy setup runs once per process behind the AppUtils flag. If it throws, the error
            // is only printed and the flag stays false, so later non-multi vuids get null lists.
            if (!AppUtils.isPtLoaded()) {
                PackageManagerProxy proxy = PackageManagerProxy.getInstance();
                proxy.attach((Application) getApplicationContext(), (Application) getApplicationContext());
                proxy.init((Application) getApplicationContext());
                AppUtils.setPtLoaded(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        itemLayoutId = getLayoutIdByName("share_app_item");

        // Replaces the field's empty list. The loops below reorder this list and iterate it.
        userIds = PackageManagerProxy.getInstance().getUserIds();//获取当前设备已安装的vuid

        /* 加载主界面应用默认列表 */
        List<List<DisplayResolveInfo>> driLists = new ArrayList<List<DisplayResolveInfo>>();
        List<ResolveInfo> mainList;
        List<ResolveInfo> wMainList;
        // The base app list. For vip users each vuid's list is added below, which is why matching
        // compares package and uid together.
        List<GaltenorAppInfo> initData = InitialData.getInstance(this).getAllApps();
        int vuidCount = PlatSdk.getUserCount(this);
        // True for any of the paid or vip checks. Users without it only see vuids of 0 or below in
        // the loop further on.
        boolean isCMainVip = PayUtil.isPaid(context)
                || VipManager.hasVip(context)
                || VipManager.isSuperVip(context) || PayUtil.isPaid(context);

        //如果是含有vip, 需要遍历获取新的list集合
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.setContext(context);
        if (isCMainVip) {
            // Covers vuids 1 through vuidCount inclusive; for example, vuidCount 2 visits vuids 1
            // and 2.
            for (int vuid = 1; vuid < vuidCount + 1; vuid++) {
                List<GaltenorAppInfo> virtualData = InitialData.getInstance(this).getAppList(-1, vuid);
                initData.addAll(virtualData);

                // Only vuids that have a multi version are forced into userIds; the rest keep
                // their place or absence.
                boolean tempMulti = versionManager.getMultiVersion(this, vuid) > 0;
                if (tempMulti) {
                    // Takes the first downloaded entry (status 1) that has a non-empty owning
                    // package. It stays null when no such entry exists.
                    String strPackageName = null;
                    if (virtualData.size() > 0) {
                        for (GaltenorAppInfo temp : virtualData) {
                            if (temp.getDownloadStatus() == 1) {
                                strPackageName = temp.getBelongFfhPkg();
                                if (!TextUtils.isEmpty(strPackageName)) {
                                    break;
                                }
                            }
                        }
                    }
                    // 找到该vuid则移除后放回原位置，找不到则追加到末尾
                    int index = userIds.size();
                    for (int t = 0, count = userIds.size(); t < count; t++) {
                        if (userIds.get(t) == vuid) {
                            index = t;
                            userIds.remove(t);
                            break;
                        }
                    }

                    userIds.add(index, vuid);

                    // Undoes the insertion when the owning package's multi purchase has run out,
                    // so that vuid is not listed.
                    if (MultiPayUtil.isMultiOverdue(context, strPackageName)) {
                        userIds.remove(index);
                    }
                }
            }
        }

        for (int v : userIds) {
            // Reduces to isCMainVip or v <= 0, so users without vip only get non-positive vuids.
            if (isCMainVip || (!isCMainVip && v <= 0)) {
                final int vuid = v;
                // For multi vuids, queries go to the real PackageManager one app package at a time
                // instead of through the proxy.
                boolean isMultiOpen = versionManager.getMultiVersion(this, vuid) > 0;
                Log.d(TAG, "onCreate: multi = " + isMultiOpen);
                PackageManager pm = getPackageManager();
                List<GaltenorAppInfo> virtualData = InitialData.getInstance(this).getAppList(-1, vuid);
                if (isMultiOpen) {
                    mainList = null;
                    Intent multiIntent = new Intent(intent.getAction());
                    multiIntent.setType(intent.getType());
                    wMainList = null;
                    // One query per app in this vuid's list, narrowed with setPackage. Every later
                    // result is appended into the first list returned, and mainList stays null if
                    // no query ran.
                    for (GaltenorAppInfo temp : virtualData) {
                        if (temp != null) {
                            multiIntent.setPackage(temp.getAppPackageName());
                            List<ResolveInfo> tmpinfo = getPackageManager().queryIntentActivities(multiIntent, PackageManager.MATCH_ALL);
                            Log.d(TAG, "onCreate: tmpinfo = " + tmpinfo);
                            if (tmpinfo != null) {
                                if (mainList == null) {
                                    mainList = tmpinfo;
                                } else {
                                    mainList.addAll(tmpinfo);
                                }
                            }

                        }
                    }

                    List<ResolveInfo> wInfo = getPackageManager().queryIntentActivities(wBaseIntent, PackageManager.MATCH_ALL);
                    Log.d(TAG, "onCreate: wInfo = " + wInfo);
                    wMainList = wInfo;
                } else {
                    // Without a loaded proxy there is nothing to query, so both lists become null
                    // and this vuid adds only an empty group.
                    if (AppUtils.isPtLoaded()) {
                        mainList = PackageManagerProxy.getInstance().queryIntentActivities(this, vuid, baseIntent);
                        wMainList = PackageManagerProxy.getInstance().queryIntentActivities(this, vuid, wBaseIntent);
                    } else {
                        mainList = wMainList = null;
                    }
                }
                final List<DisplayResolveInfo> dri = new ArrayList<DisplayResolveInfo>();
                final List<DisplayResolveInfo> wDri = new ArrayList<DisplayResolveInfo>();

                if (mainList != null) {
                    for (Iterator<ResolveInfo> iterator = mainList.iterator(); iterator.hasNext(); ) {
                        ResolveInfo ri = iterator.next();
                        // Some results arrive without resolvePackageName. It is filled from
                        // activityInfo because all the matching below compares against it.
                        if (ri.resolvePackageName == null && ri.activityInfo != null) {
                            ri.resolvePackageName = ri.activityInfo.packageName;
                        }

                        boolean found = false;
                        for (GaltenorAppInfo itemInitData : initData) {
                            int index = itemInitData != null ? AppUtils.indexOfSharePkg(itemInitData.getAppPackageName()) : -1;
                            // Requires the same package and uid. With no sharePkg, only apps that
                            // are not known share packages pass. With a sharePkg, only that
                            // package passes, except the fixed package of wBaseIntent, which is
                            // handled in the second-level list instead.
                            if (itemInitData != null && ri.resolvePackageName.equals(itemInitData.getAppPackageName())
                                    && vuid == itemInitData.getUid()
                                    && ((sharePkg == null && (index < 0)) || (sharePkg != null && sharePkg.equals(ri.resolvePackageName) && !sharePkg.equals("com.tencent.mm")))) {
                                // The first match builds the title name with a "mate" suffix
                                // string: uid 2 looks up "mate3", and uid 0 looks up "mate". The
                                // suffix is added only when cid is 0 and the string exists. A
                                // later match replaces the name with the plain app name.
                                if (null == targetAppName && null != sharePkg && sharePkg.equals(ri.resolvePackageName)) {
                                    int stringMateId = getResources().getIdentifier("mate" + ((itemInitData.getUid()) > 0 ? (itemInitData.getUid() + 1) : ""), "string", getPackageName());
                                    String mate = "";
                                    if ((itemInitData.cid == 0) && (0 != stringMateId)) {
                                        mate = context.getResources().getString(stringMateId);
                                    }

                                    targetAppName = itemInitData.getAppName() + mate;
                                } else if (null != sharePkg && sharePkg.equals(ri.resolvePackageName)) {
                                    targetAppName = itemInitData.getAppName();
                                }
                                found = true;
                                break;
                            }
                        }
                        if (!found) {  // 对于系统应用、没有在初始化app中显示应用不显示
                            // Removes the entry from the list the query returned, so only matched
                            // entries become DisplayResolveInfo.
                            iterator.remove();
                            continue;
                        } else {
                            CharSequence label = null;
                            // Multi vuids take the real installed label. If the package lookup
                            // throws, the proxy label for uid 0 is used instead.
                            if (isMultiOpen) {
                                try {
                                    ApplicationInfo appInfo = pm.getApplicationInfo(ri.resolvePackageName, 0);
                                    label = appInfo.loadLabel(pm);
                                } catch (Exception e) {
                                    label = PackageManagerProxy.getInstance().loadLabel(0, ri);
                                }
                            } else {
                                label = PackageManagerProxy.getInstance().loadLabel(vuid, ri);
                            }
                            DisplayResolveInfo dr = new DisplayResolveInfo(ri, vuid, label);
                            Log.d(TAG, "onCreate: dri = " + dr);
                            dri.add(dr);
                        }
                    }

                    /* 加载微信应用二级列表 */
                    if (wMainList != null && null != sharePkg && sharePkg.equals("com.tencent.mm")) {
                        boolean wFound = false;
                        // The loop's update step resets wFound after each entry, so every result
                        // is judged on its own.
                        for (Iterator<ResolveInfo> iterator = wMainList.iterator(); iterator.hasNext(); wFound = false) {
                            ResolveInfo ri = iterator.next();
                            if (ri.resolvePackageName == null && ri.activityInfo != null) {
                                ri.resolvePackageName = ri.activityInfo.packageName;
                            }
                            for (GaltenorAppInfo itemData : initData) {
                                // Unlike the main list, this match checks only the package and
                                // ignores uid.
                                if (itemData != null && ri.resolvePackageName.equals(itemData.getAppPackageName())) {
                                    wFound = true;
                                    break;
                                }
                            }
                            if (wFound) {
                                CharSequence wLabel = null;
                                if (isMultiOpen) {
                                    try {
                                        //获取去真实app应用信息
                                        ApplicationInfo appInfo = pm.getApplicationInfo(ri.resolvePackageName, 0);
                                        wLabel = appInfo.loadLabel(pm);
                                        String ext = ri.activityInfo.name;
                                        Log.d(TAG, "onCreate: ri.xxx = " + ext + ", ---- = " + ri.activityInfo);
                                        // Known activity names get fixed labels. Once
                                        // shareImgLabel has been cached by the proxy branch, the
                                        // matching cached label is used; otherwise built-in
                                        // Chinese text is shown.
                                        switch (ext) {
                                            case "com.tencent.mm.ui.tools.ShareImgUI":
                                                wLabel = !TextUtils.isEmpty(shareImgLabel) ? shareImgLabel : "发送给朋友";
                                                break;
                                            case "com.tencent.mm.ui.tools.AddFavoriteUI":
                                                wLabel = !TextUtils.isEmpty(shareImgLabel) ? addFavoriteLabel : "添加到微信收藏";
                                                break;
                                            case "com.tencent.mm.ui.tools.ShareToTimeLineUI":
                                                wLabel = !TextUtils.isEmpty(shareImgLabel) ? timelineLabel : "发送到朋友圈";
                                                break;
                                        }
                                    } catch (Exception e) {
                                        wLabel = PackageManagerProxy.getInstance().loadLabel(0, ri);
                                    }
                                } else {
                                    // The proxy label is used directly and also stored in the
                                    // static fields for the three known activities, so later
                                    // real-PackageManager runs can reuse it.
                                    wLabel = PackageManagerProxy.getInstance().loadLabel(vuid, ri);

                                    String ext = ri.activityInfo.name;
                                    Log.d(TAG, "onCreate: name1 = " + ext);
                                    switch (ext) {
                                        case "com.tencent.mm.ui.tools.ShareImgUI":
                                            shareImgLabel = wLabel;
                                            break;
                                        case "com.tencent.mm.ui.tools.AddFavoriteUI":
                                            addFavoriteLabel = wLabel;
                                            break;
                                        case "com.tencent.mm.ui.tools.ShareToTimeLineUI":
                                            timelineLabel = wLabel;
                                            break;
                                    }

                                }
                                DisplayResolveInfo wDr = new DisplayResolveInfo(ri, vuid, wLabel);
                                Log.d(TAG, "onCreate2: dri = " + wDr);

                                // An entry is added only if its package is in this vuid's own app
                                // list, which keeps each vuid group to its installed apps.
                                for (int i = 0; i < virtualData.size(); i++) {
                                    if (TextUtils.equals(virtualData.get(i).getAppPackageName(), ri.resolvePackageName)) {
                                        wDri.add(wDr);
                                        break;
                                    }
                                }
                            } else  //对于系统应用、没有在初始化app中显示应用不显示
                            {
                                iterator.remove();
                            }
                        }

                        // 添加到二级列表
                        Map<String, DisplayResolveInfo> data = new HashMap<>();
                        List<DisplayResolveInfo> oInfo = new ArrayList<DisplayResolveInfo>();
                        for (DisplayResolveInfo displayResolveInfo : dri) {
                            if (displayResolveInfo.resolveInfo.activityInfo != null) {
                                oInfo.add(displayResolveInfo);
                            }
                        }
                        // Puts ShareImgUI first and everything else right behind it. For example,
                        // wDri [Timeline, ShareImg, Favorite] gives [T], then [S, T] with count 1,
                        // then Favorite at index 1: [S, F, T].
                        int count = 0;
                        for (DisplayResolveInfo displayResolveInfo : wDri) {
                            if (displayResolveInfo.resolveInfo.activityInfo != null) {
                                if (displayResolveInfo.resolveInfo.activityInfo.name.endsWith(".ShareImgUI")) {
                                    oInfo.add(0, displayResolveInfo);
                                    count++;
                                } else {
                                    if (count > 0) {
                                        oInfo.add(1, displayResolveInfo);
                                    } else {
                                        oInfo.add(0, displayResolveInfo);
                                    }
                                }
                            }
                        }
                        driLists.add(oInfo);
                    } else {
                        driLists.add(dri);
                    }
                }
            }
        }

        // action friends 不展示朋友圈
        int friend = getIntent().getIntExtra("friend", 2);
        for (ListIterator<List<DisplayResolveInfo>> iterator = driLists.listIterator(); iterator.hasNext(); ) {
            List<DisplayResolveInfo> tmp = iterator.next();
            for (ListIterator<DisplayResolveInfo> it = tmp.listIterator(); it.hasNext(); ) {
                DisplayResolveInfo  displayResolveInfo = it.next();
                if (friend == 0 && displayResolveInfo.resolveInfo.activityInfo.name.equals("com.tencent.mm.ui.tools.ShareToTimeLineUI")) {
                    it.remove();
                } else if (friend == 1 && displayResolveInfo.resolveInfo.activityInfo.name.equals("com.tencent.mm.ui.tools.ShareImgUI")) {
                    it.remove();
                }
            }
        }

        // The adapter flattens all groups into one list in vuid order; getCount below is that
        // total.
        adapter = new ShareAdapter(ShareCenterActivity.this, intent, driLists);

        // Tries the "not_support_share_type" message first and then "no_share_apps". If neither
        // string exists, no toast is shown, but the activity still finishes.
        if (adapter.getCount() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int nId = getResources().getIdentifier("not_support_share_type", "string", getPackageName());
                    if (0 == nId) {
                        nId = getResources().getIdentifier("no_share_apps", "string", getPackageName());
                    }

                    if (0 != nId) {
                        Toast.makeText(ShareCenterActivity.this, getResources().getString(nId), Toast.LENGTH_SHORT).show();
                    }
                    ShareCenterActivity.this.finish();
                }
            });
        } else if (adapter.getCount() == 1 && (null != sharePkg) && AppUtils.indexOfSharePkg(sharePkg) >= 0) { // 只有一个app, 直接返回结果
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.launchItem(0);
                    ShareCenterActivity.this.finish();
                }
            });
        } else {
            // Message 1 makes showPopup run on the main thread after 100 ms.
            handler.sendEmptyMessageDelayed(1, 100);
        }
    }

    /**
     * Handler() binds to the looper of the thread that builds the activity, so posts made from the
     * background task run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) showPopup();
        }
    };


    /**背景点击关闭*/
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A value of 0 is ACTION_DOWN. The activity gets only touches its views did not consume,
        // and it plays the exit animation before dismissing. The dismiss listener then finishes
        // the activity.
        int actionMask = event.getAction();
        int action = actionMask & MotionEvent.ACTION_MASK;
        if (action == 0 && popupWindow != null && popupWindow.isShowing() && !isFinishing()) {
            int shareOutId =  getResources().getIdentifier("bottom_ok_out", "anim", context.getPackageName());
            Animation shareOutAnim = AnimationUtils.loadAnimation(context, shareOutId);
            shareOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (popupWindow != null && popupWindow.isShowing() && !isFinishing()) {
                        popupWindow.dismiss();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            contentView.startAnimation(shareOutAnim);
        }
        return super.onTouchEvent(event);
    }

    /**
     * 显示分享菜单
     */
    private void showPopup() {
        int rootId =  getResources().getIdentifier("ly_share_center", "layout", getPackageName());
        contentView = LayoutInflater.from(this).inflate(rootId, null, false);
        contentView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Passes focusable true here, but setFocusable(false) below overrides it before the popup
        // is shown.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        int titleId =  getResources().getIdentifier("share_center_title", "id", getPackageName());
        TextView title = contentView.findViewById(titleId);
        // Formats the "share_to" string with targetAppName; the title is left unchanged if the
        // string resource is missing.
        if (null != targetAppName) {
            int str_share_to_id =  getResources().getIdentifier("share_to", "string", getPackageName());
            if (0 != str_share_to_id) {
                title.setText(String.format(getResources().getString(str_share_to_id), targetAppName));
            }
        }

        int gvID =  getResources().getIdentifier("gv_share_center", "id", getPackageName());
        gridView = contentView.findViewById(gvID);
        gridView.setAdapter(adapter);
        // Gives the popup a transparent background drawable.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);

        getResources().getIdentifier("top", "id", getPackageName());
        // Every dismissal, whether from the exit animation or elsewhere, ends the activity.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Log.d(TAG, "onDismiss");
                finish();
            }
        });
        if (popupWindow != null && !popupWindow.isShowing()) {
            findViewById(getResources().getIdentifier("share_center_root", "id", getPackageName()));
            try {
                // If showing throws, message 1 is sent again after 200 ms unless the activity is
                // finishing. The retry rebuilds the whole popup, since showPopup inflates a new
                // one each time.
                popupWindow.showAtLocation((View) findViewById(getResources().getIdentifier("share_center_main_top", "id", getPackageName())), Gravity.BOTTOM, 0, 0);

                int shareInId = getResources().getIdentifier("bottom_ok_in", "anim", context.getPackageName());
                Animation shareInAnim = AnimationUtils.loadAnimation(context, shareInId);

                contentView.startAnimation(shareInAnim);
            } catch (Exception e) {
                if (!isFinishing()) {
                    handler.sendEmptyMessageDelayed(1, 200);
                }
            }

        }
    }

    /**
     * 生成带默认分享图片的分享intent
     *
     * @param baddIntent
     * @return
     */
    private Intent buildImageShareIntent(Intent baddIntent) {
        if (baddIntent == null) {
            return null;
        } else {
            //新建intent将分享的内容添加到intent
            Intent addIntent = new Intent(baddIntent);
            addIntent.setType("image/*");

            VersionManager v = VersionManager.getInstance();
            v.setContext(context);
            String md5File = v.getBasePath() + "game_res/3rd/icon/share.jpg";
            File adPath = new File(md5File);//新增图片路径
            Bitmap advbm;

            //判断图片文件是否存在，不存在的话，就将内容创建为一个个图片
            if (!adPath.exists()) {
                adPath.getParentFile().mkdirs();

                int loadId = getResources().getIdentifier("adv_bg", "drawable", context.getPackageName());
                advbm = BitmapFactory.decodeResource(getResources(), loadId);
                FileOutputStream outStream = null;
                try {
                    adPath.createNewFile();
                    outStream = new FileOutputStream(adPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (outStream != null) {
                    advbm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                }
                try {
                    outStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    outStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            addIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(adPath));

            //获取intent 中携带的text信息
            String des = addIntent.getStringExtra(Intent.EXTRA_TEXT);
            addIntent.putExtra("Kdescription", TextUtils.isEmpty(des) ? "" : des);
            // The two flags are separate bits, so the sum equals OR-ing them. setFlags replaces
            // any flags copied from the source intent.
            addIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION + Intent.FLAG_ACTIVITY_NEW_TASK);

            return addIntent;
        }
    }


    @Override
    public void onClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder != null) {
            adapter.launchItem(holder.position);
        }
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        adapter.launchItem(which);
        finish();
    }

    /**
     * 对话框点击取消结束对话框
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    /**
     * Caches the cell's views along with the position and vuid it was built for. getView uses the
     * position to decide whether a recycled cell can be reused.
     */
    private class ViewHolder {
        LinearLayout rootLayout;
        ImageView appIcon;
        ImageView notInstalledMark;
        ImageView newIcon;
        ImageView downloadIcon;
        TextView appName;
        ImageView frontImage;
        ImageView uidBadge;
        int position;
        int userId;
        ImageView deleteMark;
        ImageView shortcutMark;
    }

    /**
     * 创建分享到appItem adapter
     */
    private final class ShareAdapter extends BaseAdapter {
        public ShareAdapter(Context context, Intent baseIntent, List<List<DisplayResolveInfo>> list) {
            mBaseIntent = baseIntent;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (list != null) {
                mList = new ArrayList<>();
                for (int i = 0, size = list.size(); i < size; i++) {
                    List<DisplayResolveInfo> item = list.get(i);
                    if (item != null) {
                        for (DisplayResolveInfo ri : item) {
                            mList.add(ri);
                        }
                    }
                }
            }
        }

        private List<DisplayResolveInfo> mList;
        private final Intent mBaseIntent;
        private final LayoutInflater mInflater;

        /**
         * 获取item个数
         */
        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * 获取互取当前listview item 中的组件；loadlabel 等调整item
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String strPkgName = context.getPackageName();
            boolean needReuserCovertView = false;
            //需要重用view, 且view与传过来的view不同, 重新布局
            if (convertView != null) {
                ViewHolder recycledHolder = (ViewHolder) convertView.getTag();
                if (recycledHolder != null && recycledHolder.position != position) {
                    needReuserCovertView = true;
                }
            }
            DisplayResolveInfo info = mList.get(position);//获取单个元素的内容
            View cv = convertView;
            ViewHolder holder;
            if (null == cv || needReuserCovertView) {
                cv = mInflater.inflate(itemLayoutId, parent, false);

                //设置item view背景
                int resIds = cv.getContext().getResources().getIdentifier(
                        "dr_light_bg", "drawable", cv.getContext().getPackageName());
                Versioning.setBackgroundDrawable(resIds, cv, cv.getContext());
                holder = new ViewHolder();
                holder.rootLayout = (LinearLayout) cv.findViewById(context.getResources().getIdentifier("share_root", "id", strPkgName));
                holder.frontImage = (ImageView) cv.findViewById(context.getResources().getIdentifier("share_item_front", "id", strPkgName));
                int id = context.getResources().getIdentifier("front_share", "drawable", context.getPackageName());
                if (0 != id) {
                    // Draws userId + 1 onto the "front_share" icon, so vuid 0 shows "1". This view
                    // is hidden just below on every call.
                    Bitmap normalIcon = DensityUtil.createTextIcon(context, id, "" + (info.userId + 1));
                    holder.frontImage.setImageDrawable(new BitmapDrawable(normalIcon));
                }

                int nOvid = context.getResources().getIdentifier("item_uid", "id", strPkgName);
                if (0 != nOvid) {
                    holder.uidBadge = (ImageView) cv.findViewById(nOvid);
                }

                holder.appName = (TextView) cv.findViewById(context.getResources().getIdentifier("share_item_app_name", "id", strPkgName));
                holder.appIcon = (ImageView) cv.findViewById(context.getResources().getIdentifier("share_item_app_icon", "id", strPkgName));
                holder.deleteMark = cv.findViewById(context.getResources().getIdentifier("share_delete_markView", "id", strPkgName));
                holder.shortcutMark = cv.findViewById(context.getResources().getIdentifier("share_shortcut_markView", "id", strPkgName));
                holder.notInstalledMark = cv.findViewById(context.getResources().getIdentifier("share_app_not_install", "id", strPkgName));

                holder.newIcon = cv.findViewById(context.getResources().getIdentifier("share_app_new_icon", "id", strPkgName));
                holder.downloadIcon = cv.findViewById(context.getResources().getIdentifier("share_app_download_icon", "id", strPkgName));
                holder.position = position;
                holder.userId = info.userId;

                //把相应的组件放在cv 中
                cv.setTag(holder);
            } else {
                holder = (ViewHolder) cv.getTag();
            }

            LinearLayout rootLayout = holder.rootLayout;
            TextView textView = holder.appName;
            holder.frontImage.setVisibility(View.GONE);

            ImageView imageView = holder.appIcon;
            ImageView deleteMarkView = holder.deleteMark;
            ImageView shortcutMarkView = holder.shortcutMark;

            rootLayout.setClickable(true);
            rootLayout.setLongClickable(true);
            //设置图标显示
            BitmapDrawable drawable1 = info.icon instanceof BitmapDrawable ? (BitmapDrawable) info.icon : null;
            Bitmap icon = AppUtils.getDefaultIcon(info.icon);//获取默认的图标

            AppUtils.createRedBadgeIcon(icon, info.userId, context);

            // The uid badge shows only for non-negative vuids, when the badge view exists and
            // PayUtil.isSupported holds. It carries userId + 1, so vuid 2 shows "3".
            if (info.userId < 0 || (null == holder.uidBadge)) {
                if (null != holder.uidBadge) holder.uidBadge.setVisibility(View.GONE);
            } else {
                boolean cMainChange = PayUtil.isSupported(context);
                if (cMainChange) {
                    Bitmap badge = AppUtils.createGrayBadgeIcon(icon, info.userId + 1, context);

                    Drawable draw = new BitmapDrawable(badge);
                    if (Build.VERSION.SDK_INT >= 16) {
                        holder.uidBadge.setBackground(draw);
                    } else {
                        holder.uidBadge.setBackgroundDrawable(draw);
                    }

                    holder.uidBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.uidBadge.setVisibility(View.GONE);
                }
            }

            // The app icon becomes the background and the selector drawable below becomes the
            // foreground image, so press states draw over the icon.
            Drawable draw = new BitmapDrawable(icon);
            if (Build.VERSION.SDK_INT >= 16) {
                imageView.setBackground(draw);
            } else {
                imageView.setBackgroundDrawable(draw);
            }

            int drItem = context.getResources().getIdentifier("app_category_item_selector", "drawable", strPkgName);
            imageView.setImageDrawable(context.getResources().getDrawable(drItem));
            int dr = context.getResources().getIdentifier("app_operate_selector", "drawable", strPkgName);
            deleteMarkView.setImageDrawable(context.getResources().getDrawable(dr));
            shortcutMarkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            shortcutMarkView.setImageDrawable(context.getResources().getDrawable(dr));

            // The same views are found again by name. Clicks on the root view go to the activity's
            // onClick.
            TextView tv = (TextView) cv.findViewById(getIdByName("share_item_app_name"));
            ImageView image = (ImageView) cv.findViewById(getIdByName("share_item_app_icon"));
            View rootView = cv.findViewById(getIdByName("share_root"));
            rootView.setClickable(true);
            rootView.setLongClickable(false);
            rootView.setOnClickListener(ShareCenterActivity.this);

            tv.setVisibility(View.VISIBLE);
            image.setVisibility(View.VISIBLE);
            int textColorRes = context.getResources().getIdentifier("app_text_color", "color", strPkgName);
            tv.setTextColor(context.getResources().getColor(textColorRes));

            tv.setText(info.label);
            // The icon is loaded through the proxy only on first display and kept in info, so
            // later binds reuse it.
            if (info.icon == null) {
                info.icon = PackageManagerProxy.getInstance().loadIcon(info.userId, info.resolveInfo);
            }
            image.setImageDrawable(info.icon);
            return cv;
        }

        /**
         * 启动对应点击位置的应用
         */
        public int launchItem(int position) {
            Log.d(TAG, "launchIntent: position = " + position);
            if (mList == null) return -1;
            DisplayResolveInfo info = mList.get(position);
            ActivityInfo ai = info.resolveInfo.activityInfo;
            Log.d(TAG, "launchIntent: ai = " + ai);
            Intent intent;
            String selfPkg = mBaseIntent.getStringExtra("self_pkg");
            // The timeline entry gets the image share intent only when "self_pkg" contains this
            // app's package name and selectShow is empty.
            if (ai.name.endsWith(".ShareToTimeLineUI") && selfPkg != null && selfPkg.contains(ShareCenterActivity.this.context.getPackageName()) && TextUtils.isEmpty(selectShow)) {
                intent = new Intent(buildImageShareIntent(mBaseIntent));
            } else {
                intent = new Intent(mBaseIntent);
            }
            // Targets the exact activity, so the copied intent goes only to the chosen app under
            // the chosen vuid.
            intent.setComponent(new ComponentName(ai.applicationInfo.packageName,
                    ai.name));
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
                    | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    // Calls Intent's hidden setAllowFds(false) through reflection. If the method
                    // is missing or the call is refused, the exception is only logged and the
                    // launch goes on.
                    Intent.class.getDeclaredMethod("setAllowFds", boolean.class).invoke(intent, false);
                } catch (Exception e) {
                    Log.d(TAG, "launchIntent e:" + e);
                }
            }

            if (DEBUG) {
                Log.d(TAG, "new intent: " + intent + ", dri.vuid = " + info.userId);
            }

            final int vuid = info.userId;
            // Starts the intent inside the item's vuid through PlatSdk rather than through
            // Activity.startActivity.
            int result = PlatSdk.getInstance().startActivity(context, vuid, intent);

            ToastUtil.showToast(context, DeviceViewHelper.getString(context, "starting_please"));

            return result;
        }
    }

    /**
     * Pairs a query result with its vuid and display label. The icon stays null until getView
     * first loads it.
     */
    private final class DisplayResolveInfo {
        ResolveInfo resolveInfo;
        int userId;//vuid
        CharSequence label;
        Drawable icon;

        DisplayResolveInfo(ResolveInfo ri, int vuid, CharSequence lb) {
            resolveInfo = ri;
            userId = vuid;
            label = lb;
        }

        @Override
        public String toString() {
            return "DisplayResolveInfo{" +
                    "ri=" + resolveInfo +
                    ", vuid=" + userId +
                    ", displayLabel=" + label +
                    ", displayIcon=" + icon +
                    '}';
        }
    }

}
