/*
 * Lists the apps of every user id from 0 to the highest one PlatSdk reports, each with a switch
 * that turns its notices on or off, and pins the apps with notices off to the top. The pinned
 * group sits under one counted header and the rest under a second. loadData gathers the apps and
 * the stored comma-separated key list on an IO thread, then posts to the main thread to merge them
 * into appInfos and noNoticePackages before refreshList redraws. A row tap flips the switch; the
 * change hops back to the main thread, where turning notices on calls enableApp directly and
 * turning them off first asks for confirmation in showNoticeDialog. Both paths record the result
 * through NoNoticeAppManager, and both lists are only changed on the main thread.
 */
package com.galtenor.kxqp.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.Versioning;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.ImageLoaderUtil;
import com.galtenor.kxqp.util.NoNoticeAppManager;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.widget.CustomToggleButton;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知管理界面
 * 
 */
public class NoticeficationCenterActivity extends BaseFragmentActivity implements View.OnClickListener {
    private Context context;
    private View contentView;

    private ListView appListView;
    private AppListAdapter adapter;
    private ImageView backButton;
    private LinearLayout noAppLayout;
    private LinearLayout loadingLayout;

    /**
     * Backing list of the adapter, changed only on the main thread. After a load, apps whose keys
     * are in noNoticePackages come first, which the header placement in getView depends on.
     */
    private List<GaltenorAppInfo> appInfos;
    /**
     * Scratch holder for ids looked up by name through getIdentifier; it is overwritten before
     * each use and carries nothing between calls.
     */
    private int tempResId;
    /**
     * Keys of apps whose notices are off. The row binding reads them to set each switch and
     * header, and they are replaced on each load and edited by the switch handlers.
     */
    private List<String> noNoticePackages;
    private SharedPreferences preferences;
    /**
     * Time of the last row click accepted by isDoubleClick; clicks are measured against it.
     */
    private long lastClickTime;
    /**
     * The confirmation dialog currently or last shown, kept so a second request cannot open
     * another while it is visible.
     */
    private Dialog dialog;
    private boolean showLoading = true;
    /**
     * Set by loadData and cleared by refreshList, so at most one load runs at a time; calls made
     * in between return early.
     */
    private boolean loadingInProgress = false;
    /**
     * True from the moment the dialog is shown until one of its buttons or its dismiss listener
     * has reported the outcome; it makes sure the callback hears only one outcome per dialog.
     */
    boolean dialogPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // When inflation returns null, the content view is not set and initViews is skipped, so
        // the view fields stay null.
        contentView = FlavorUtil.inflateLayout(context, "activity_notice_center");
        if (contentView != null) {
            setContentView(contentView);
            initViews();
        }
        preferences = NoNoticeAppManager.getInstance().getPreferences(context);

        noNoticePackages = new ArrayList<>();
        appInfos = new ArrayList<>();
        // The first load starts here; onResume calls loadData right after, finds this load still
        // in progress and only shows the loading layout again.
        loadData();
    }

    private void initViews() {
        backButton = (ImageView) FindViewUtil.getInstance(context).findViewByIdWithTag(contentView,
                R.id.iv_back, 0);
        // Clicks on the back button go to onClick, which finishes the activity only for a tag of
        // 0.
        backButton.setOnClickListener(this);

        noAppLayout = findViewById(R.id.add_no_app_layout);
        appListView = findViewById(R.id.app_listview_app);
        loadingLayout = findViewById(R.id.ll_loading_all);
    }

    private void showEmptyView() {
        if (appListView != null && noAppLayout != null) {
            appListView.setVisibility(View.GONE);
            noAppLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the screen returns to the front, so the list follows the stored key
        // list again after the user comes back.
        loadData();
    }

    private void loadData() {
        // This runs before the in-progress check, so even a skipped call keeps the loading layout
        // visible until refreshList hides it.
        if (showLoading) loadingLayout.setVisibility(View.VISIBLE);
        if (loadingInProgress) return;
        loadingInProgress = true;
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                // The loop bound is inclusive: with maxUid 2, the apps of uids 0, 1 and 2 are
                // gathered into one list in uid order.
                int maxUid = PlatSdk.loadMaxUid(context);
                List<GaltenorAppInfo> appInfoList = new ArrayList<>();
                for (int uid = 0; uid < maxUid + 1; ++uid) {
                    ArrayList<GaltenorAppInfo> list = InitialData.getInstance(NoticeficationCenterActivity.this).getAppList(-1, uid);
                    if (list.size() != 0) appInfoList.addAll(list);
                }
                // The stored value is a comma-separated list of package_uid keys. Reading stops at
                // the first empty piece, so an empty value, which splits into one empty string,
                // gives no keys. A value of "a_0,b_1" gives the keys a_0 and b_1.
                String noStopGameStrArray = preferences.getString("no_notice_app_package", "");
                String[] splitStr = noStopGameStrArray.split(",");
                // Read into a list of its own: the main thread's rows read noNoticePackages, which
                // takes the new keys together with appInfos in the posted runnable below.
                final List<String> packages = new ArrayList<>();

                if (splitStr != null && splitStr.length > 0) {
                    for (int i = 0; i < splitStr.length; i++) {
                        if (splitStr[i].length() <= 0) {
                            break;
                        }
                        packages.add(splitStr[i]);
                    }
                }

                // Each matched app is moved to index 0. Entries before it shift right by one and
                // the rest stay put, so the forward loop still visits every app once, but the
                // pinned apps end up in reverse order. For example, [A,B,C] with A and C matched
                // becomes [C,A,B].
                for (int i = 0; i < appInfoList.size(); i++) {
                    GaltenorAppInfo appInfo = appInfoList.get(i);
                    int appUid = appInfo.getUid();
                    String currentGameKey = appInfo.getAppPackageName() + "_" + appUid;
                    if (packages.contains(currentGameKey)) {
                        //处于不通知集合的应用置顶
                        appInfoList.remove(appInfo);
                        appInfoList.add(0, appInfo);
                    }
                }
                // The sizes are taken here so the main-thread merge can reuse the existing list
                // object in place instead of giving the adapter a new one.
                final int oldSize = appInfos.size();
                final int newSize = appInfoList.size();
                final int maxSize = Math.max(oldSize, newSize);
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        noNoticePackages.clear();
                        noNoticePackages.addAll(packages);
                        // Merge example: with old size 5 and new size 3, rows 0 to 2 are
                        // overwritten, then i=3 and i=4 each remove index 3, leaving 3 rows. With
                        // old size 2 and new size 4, rows 0 and 1 are set and two rows are
                        // appended.
                        for (int i = 0; i < maxSize; i++) {
                            GaltenorAppInfo appInfo = null;
                            if (i < newSize) {
                                appInfo = appInfoList.get(i);
                            } else {
                                if (newSize < appInfos.size()) {
                                    appInfos.remove(newSize);
                                    continue;
                                }
                            }
                            if (appInfo != null) {
                                if (i < oldSize) {
                                    appInfos.set(i, appInfo);
                                } else {
                                    appInfos.add(appInfo);
                                }
                            }
                        }
                        refreshList();
                    }
                });
            }
        });
    }

    /**
     * Called only from the main thread at the end of a load. It ends the in-progress guard and
     * shows the empty view when no apps were found, and the list again when a later load finds some.
     */
    private void refreshList() {
        loadingInProgress = false;
        if (adapter == null) {
            adapter = new AppListAdapter();
            appListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        loadingLayout.setVisibility(View.GONE);
        if (adapter.getCount() == 0) {
            showEmptyView();
        } else {
            appListView.setVisibility(View.VISIBLE);
            noAppLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The click listener is keyed by the view tag: Integer.parseInt throws on a tag that is
        // not a number string, and only 0 closes the screen.
        int tag = Integer.parseInt(view.getTag()
                .toString());
        if (tag == 0) {
            this.finish();
        }
    }

    /**
     * Turns notices back on for one app and reports whether it worked; NoNoticeAppManager drops
     * the app from its stored list only on success.
     */
    private boolean enableApp(GaltenorAppInfo info) {
        boolean result;
        //64位应用 重定向到b64
        if (info.isArm64()) {
            // For arm64 apps the request is handed to the separate ".b64" package and counted as
            // successful, whether or not requestPermission actually started anything.
            requestPermission(context, info, true);
            result = true;
        } else {
            result = PlatSdk.getInstance().sendExtCommand(context, info.getAppPackageName(), info.getUid(), 33554432L, true);
        }
        if (result) {
            NoNoticeAppManager.getInstance().removeNoNoticeApp(context, info);
            return true;
        }
        return false;
    }

    /**
     * Shows the confirmation dialog for turning an app's notices off. The confirm button applies
     * the change and calls onSuccess; cancelling, or dismissing the dialog any other way, calls
     * onCancel.
     */
    private void showNoticeDialog(final GaltenorAppInfo info, final ToggleCallback callback){
        String contentStr = DeviceViewHelper.getString(context, "noticefication_center_content");
        String leftStr = DeviceViewHelper.getString(context, "dialog_cancel");
        String rightStr = DeviceViewHelper.getString(context, "dialog_sure");
        // A dialog that is already open makes this call return without showing anything and
        // without calling either callback method.
        if (dialog != null && dialog.isShowing()) return;
        dialog = NoticeDialogUtil.createSimpleNoticeDialog(context, contentStr, false, leftStr, rightStr, new NoticeDialogUtil.DialogClickListener(){

            @Override
            public void onClickLeft(Dialog dialog) {
                // Dialog dismissal reports to its OnDismissListener through a posted message, so
                // it runs after this handler has cleared dialogPending and then returns early;
                // that prevents a second onCancel.
                if (!dialogPending) return;
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    if (callback != null) callback.onCancel();
                }
                dialogPending = false;
            }

            @Override
            public void onClickRight(Dialog dialog) {
                if (!dialogPending) return;
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    boolean result = false;
                    //64位应用不走正常的插件功能，直接重定向到b64
                    if (info.isArm64()) {
                        requestPermission(context, info, false);
                        result = true;
                    } else {
                        // An exception from the command leaves result false, so nothing is stored
                        // and onSuccess is not called.
                        try {
                            result = PlatSdk.getInstance().sendExtCommand(context, info.getAppPackageName(), info.getUid(), 33554432L, false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Only a successful command is saved to NoNoticeAppManager; on failure neither
                    // callback method runs.
                    if (result) {
                        NoNoticeAppManager.getInstance().addNoNoticeApp(context, info);
                        if (callback != null) callback.onSuccess();
                    }
                }
                dialogPending = false;
            }
            
        });
        if (dialog != null) {
            // Handles the back key or a touch outside the dialog: while no button has reported an
            // outcome, the dismissal counts as a cancel.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!dialogPending) return;
                    if (callback != null) callback.onCancel();
                    dialogPending = false;
                }
            });
        }
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            // dialogPending turns true only once the dialog is actually shown, so button and
            // dismiss handlers for a dialog that never appeared do nothing.
            dialogPending = true;
        }
    }

    /**
     * Binds appInfos to rows. rowView and holder are fields shared by all getView calls and are
     * only valid within the call that sets them.
     */
    private class AppListAdapter extends BaseAdapter {
        View rowView;
        ViewHolder holder;

        @Override
        public int getCount() {
            return appInfos.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the app; rows read appInfos directly instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A recycled row already carries its ViewHolder as its tag, so the findViewById
            // lookups below run only for newly inflated rows.
            if (view != null) {
                rowView = view;
                holder = (ViewHolder) rowView.getTag();
            } else {
                // Layout, ids and drawables are found by name at run time; getIdentifier returns 0
                // when a name is missing, which skips the inflation.
                tempResId = getResources().getIdentifier("listview_no_notice_app", "layout", getPackageName());
                if (tempResId > 0) {
                    rowView = View.inflate(getApplicationContext(), tempResId, null);
                    holder = new ViewHolder();
                    tempResId = getResources().getIdentifier("lock_game_item_root", "id", getPackageName());
                    holder.itemRoot = rowView.findViewById(tempResId);
                    tempResId = getResources().getIdentifier("first_recomm_item_bg", "drawable", getPackageName());
                    Versioning.setBackgroundDrawable(tempResId, holder.itemRoot, NoticeficationCenterActivity.this);

                    tempResId = getResources().getIdentifier("lock_rl_list_item", "id", getPackageName());
                    holder.rowLayout = rowView.findViewById(tempResId);
                    tempResId = getResources().getIdentifier("tv_app_name", "id", getPackageName());
                    holder.appNameText = rowView.findViewById(tempResId);
                    tempResId = getResources().getIdentifier("iv_app_icon", "id", getPackageName());
                    holder.iconView = rowView.findViewById(tempResId);
                    tempResId = getResources().getIdentifier("but_lockapp", "id", getPackageName());
                    holder.toggleButton = rowView.findViewById(tempResId);

                    tempResId = getResources().getIdentifier("lock_game_item_header_layout", "id", getPackageName());
                    holder.headerLayout = rowView.findViewById(tempResId);
                    tempResId = getResources().getIdentifier("lock_game_item_header", "id", getPackageName());
                    holder.headerText = rowView.findViewById(tempResId);

                    tempResId = getResources().getIdentifier("lock_list_header_divider_up", "id", getPackageName());
                    holder.dividerUp = rowView.findViewById(tempResId);

                    tempResId = getResources().getIdentifier("list_divider", "id", getPackageName());
                    holder.divider = rowView.findViewById(tempResId);
                }
                rowView.setTag(holder);
            }
            
            final GaltenorAppInfo info = appInfos.get(position);

            Bitmap icon = info.getAppIcon();
            // A cached bitmap is shown directly. Otherwise the image loader reads the icon file,
            // shows the default icon until then, and stores the loaded bitmap back into the app
            // info so later binds skip the load.
            if (icon != null) {
                holder.iconView.setImageDrawable(new BitmapDrawable(icon));
            } else {
                ImageLoaderUtil.displayImage(context, "file://" + info.getAppIconPath(), holder.iconView
                        , new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                info.setIcon(bitmap);
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                            }
                        }, 0, 0, DeviceViewHelper.getDrawableId(context, "default_icon"));
            }
            
            String exName = "";
            // The int addition runs before the string concatenation, so uid 1 shows as "Name 2",
            // while uid 0 gets no number.
            if(info.getUid() != 0) exName = info.getUid() + 1 + "";
            String name = info.getAppName() + " " + exName;
            holder.appNameText.setText(name);

            final String key = NoNoticeAppManager.getInstance().getAppKey(info);
            Log.d("NoticeficationCenter", "noNoticeFunctionAppList.size = " + noNoticePackages.size());

            // Header rule: the "stopped" header with the key count goes on row 0 when it holds a
            // stopped app. The "not stopped" header goes on the row whose index equals the key
            // count, which is the first unpinned row when the stopped apps fill positions 0 to
            // count-1. For example, 2 keys and 7 apps put "(2)" above row 0 and "(5)" above row 2.
            if (noNoticePackages.size() > 0 && noNoticePackages.contains(key)) {
                holder.toggleButton.setToggleIndrect(false);
                if (position == 0) {
                    holder.headerLayout.setVisibility(View.VISIBLE);
                    tempResId = getResources().getIdentifier("noticefication_center_is_stop", "string", getPackageName());
                    String headerTitle = getResources().getString(tempResId);
                    holder.headerText.setText(headerTitle + "(" + noNoticePackages.size() + ")");
                } else {
                    holder.headerLayout.setVisibility(View.GONE);
                }
            } else {
                holder.toggleButton.setToggleIndrect(true);
                if (position == noNoticePackages.size()) {
                    holder.headerLayout.setVisibility(View.VISIBLE);
                    tempResId = getResources().getIdentifier("noticefication_center_no_stop", "string", getPackageName());
                    String headerTitle = getResources().getString(tempResId);
                    holder.headerText.setText(headerTitle + "(" + (appInfos.size() - noNoticePackages.size()) + ")");
                } else {
                    holder.headerLayout.setVisibility(View.GONE);
                }
            }

            // The upper divider follows the header, so it only shows above a row that starts a
            // group.
            if (holder.headerLayout.getVisibility() == View.VISIBLE) {
                holder.dividerUp.setVisibility(View.VISIBLE);
            } else {
                holder.dividerUp.setVisibility(View.GONE);
            }
            final CustomToggleButton toggle = holder.toggleButton;
            final View rowLayout = holder.rowLayout;
            final TextView nameView = holder.appNameText;
            
            toggle.setOnSwitchButtonClickListener(new CustomToggleButton.OnSwitchClickListener() {

                @Override
                public void onSwitchClick(final CustomToggleButton button, final boolean toggleOn) {
                    final String k = NoNoticeAppManager.getInstance().getAppKey(info);
                    Log.d("NoticeficationCenter", "setOnSwitchButtonClickListener callBack = " + k + " - " + position + " - " + info.getAppName() + "_" + info.getUid());
                    if (TextUtils.isEmpty(k)) {
                        return;
                    } else {
                        // The switch event goes from the serial executor to the IO pool and then
                        // back to the main thread, where updateNoticeState actually changes the
                        // lists and the adapter.
                        ThreadPoolManager.executeSerial(new Runnable(){
                            @Override
                            public void run() {
                                ThreadPoolManager.executeIo(new Runnable(){
                                    @Override
                                    public void run() {
                                        updateNoticeState(button, toggleOn, info, k);
                                    }
                                });
                            }
                        });
                    }
                }

                private void updateNoticeState(final CustomToggleButton button, final boolean toggleOn, final GaltenorAppInfo info, final String k) {
                    ThreadPoolManager.postToMain(new Runnable(){
                        @Override
                        public void run() {
                            // toggleOn means turning notices back on. This only acts when the key
                            // is still in the stopped set, so a repeated event for an app already
                            // turned on does nothing.
                            if (toggleOn) {
                                if (noNoticePackages.contains(k)) {
                                    if (enableApp(info)) {
                                        Log.d("NoticeficationCenter", "openNoticeFunction success = " + k + " -  - " + info.getAppName() + "_" + info.getUid());
                                        noNoticePackages.remove(k);
                                        // Until the next load, a re-enabled app moves to the end
                                        // of the list rather than back to its place in the loaded
                                        // order.
                                        appInfos.remove(info);
                                        appInfos.add(info);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // On failure the switch is set back to off so it matches
                                        // the stored state.
                                        button.setToggle(false);
                                    }
                                }
                            } else {
                                if (!noNoticePackages.contains(k)) {
                                    showNoticeDialog(info, new ToggleCallback(){

                                        @Override
                                        public void onSuccess() {
                                            Log.d("NoticeficationCenter", "showNoticeManagerDialgo success = " + k + " -  - " + info.getAppName() + "_" + info.getUid());
                                            noNoticePackages.add(k);
                                            appInfos.remove(info);
                                            appInfos.add(0, info);
                                            adapter.notifyDataSetChanged();
                                            // After the change is applied locally, a full reload
                                            // rebuilds both lists from the stored preference.
                                            loadData();
                                        }

                                        @Override
                                        public void onCancel() {
                                            // A cancelled or closed dialog puts the switch back
                                            // on, since notices stayed on.
                                            button.setToggle(true);
                                        }                                     
                                    });
                                }
                            }
                        }
                    });
                }

            });
            // The switch itself ignores touches; the whole row forwards taps to it through
            // performToggle, with double-click filtering.
            toggle.setClickable(false);
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isDoubleClick()) return;
                    toggle.performToggle();
                }
            });

            // Giving the header a click listener makes it clickable, so a tap on it is consumed
            // there and does nothing.
            holder.headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return rowView;
        }
    }

    private void requestPermission(Context context, GaltenorAppInfo info, boolean open) {
        // Without the arm64 plugin installed this returns silently and starts nothing.
        if (!Arm64Utils.isArm64PluginInstalled(context)) return;
        Intent intent = new Intent();
        // The activity is addressed by an explicit component in the package whose name is this
        // app's package plus ".b64".
        intent.setComponent(new ComponentName(context.getPackageName() + ".b64", "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
        intent.setPackage(context.getPackageName() + ".b64");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extras carry a request type, the target package, its user id, and whether notices
        // should be turned on or off.
        intent.putExtra("type", 7);
        intent.putExtra("pkg", info.getAppPackageName());
        intent.putExtra("user", info.getUid());
        intent.putExtra("open", open);
        context.startActivity(intent);
    }

    /**
     * A click within 300 ms of the last accepted click is rejected without updating the time. For
     * example, clicks at 1000 and 1200 ms give accepted then rejected, and a click at 1350 ms is
     * accepted because 350 ms have passed since the accepted one.
     */
    private boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 300L) {
            return true;
        } else {
            lastClickTime = currentTime;
            return false;
        }
    }

    /**
     * Views of one row, found once when the row is inflated and stored as the row's tag for reuse.
     */
    class ViewHolder {
        View itemRoot;
        View rowLayout;
        TextView headerText;
        View headerLayout;
        View divider;
        View dividerUp;
        CustomToggleButton toggleButton;
        TextView appNameText;
        ImageView iconView;
    }

    /**
     * Result of the confirmation dialog: onSuccess after the change has been applied and stored,
     * onCancel when the dialog closes without confirming.
     */
    interface ToggleCallback{
        void onSuccess();
        void onCancel();
    }
}
