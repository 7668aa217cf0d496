/*
 * Shows the installed apps that can be added through PlatSdk, as a recommended section followed by
 * an alphabetical section, and adds the app the user taps. onResume posts MSG_ON_RESUME, and
 * loadAppList then starts a worker thread. That thread reads cache_list.config or the package
 * manager, rebuilds appMap in refreshAppMap, and fills allApps and recommendApps with
 * scanCachedApps or scanInstalledApps. The Handler on the main thread is where worker threads
 * report: MSG_UPDATE_APP_LIST shows partial copies, and MSG_REFRESH_UI points the adapter back at
 * the live lists. A tap passes a 64-bit check and then runs installApp on pool threads, which
 * records the result in VersionManager and sends MSG_INSTALL_APP to rescan. Worker threads and the
 * main thread both read and change the shared lists and flags, such as listLoading, totalCount,
 * insertIndex and backPressed.
 */
package com.galtenor.kxqp.platforms;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.app.AppComparator;
import com.galtenor.app.AppItem;
import com.galtenor.app.AppUtils;
import com.galtenor.app.NameIndexer;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.app.Versioning;
import com.galtenor.kxqp.bean.ArmBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.background.GuidelinePresenter;
import com.galtenor.kxqp.background.GifDialogFragment.OnCloseListener;
import com.galtenor.kxqp.guideline.model.AppInfo;
import com.galtenor.kxqp.guideline.model.ManufacturerInfo;
import com.galtenor.kxqp.guideline.model.PhoneModel;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.EventLogger;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.AppListHelper;
import com.galtenor.kxqp.swipe.CachedAppInfo;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.ShortcutHelper;
import com.galtenor.kxqp.ui.BaseFragmentActivity;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.util.AddPathRecordUtil;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.FileCopyUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.PresetConfig;
import com.galtenor.kxqp.util.RecommendListManager;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.galtenor.kxqp.util.ResourceUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements OnCloseListener so that closing the guideline dialog, or giving up in waitForAppList,
 * reposts MSG_ON_RESUME and reloads the list.
 */
public class AddPrivGameActivity extends BaseFragmentActivity implements OnCloseListener {

    /**
     * Set to this activity in onCreate; the adapter, the filters and the install callbacks read
     * resources and preferences through it.
     */
    protected Context context;
    /**
     * Fetched and initialised lazily by loadAppList and toAppInfo; installApp uses it without a
     * null check, so a load must have run before a row can be tapped.
     */
    VersionManager versionManager;

    private ListView listView;
    private View listLayout;
    private ProgressBar loadingBar;
    /**
     * Static, so every instance shares it; onCreate replaces the PresetConfig default with the
     * recommend array, and both scans and addRecentPkg iterate it.
     */
    public static String[] presetPackages = PresetConfig.packages;

    /**
     * MSG_REFRESH_UI sets this after a load, so the next onResume skips one reload and clears it
     * again; onResume forces it false when the cache still has to be generated.
     */
    public boolean noRefresh = false;
    /**
     * Static, so one wake lock is held across instances; installApp releases any lock still held
     * before it takes a new one, and releases it again on every exit path of the shown runnable.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private PackageManager pkgManager;
    /**
     * The alphabetical section. Scans overwrite slots from index 0 through insertIndex, and
     * MSG_REFRESH_UI later removes the stale tail left by a longer previous list.
     */
    private List<AppItem> allApps = new ArrayList<AppItem>();
    /**
     * Packages VersionManager already knows, keyed by package name, plus this app's own package
     * mapped to null; scans and toAppInfo skip or filter packages found here.
     */
    private Map<String, AppItem> appMap = new HashMap<String, AppItem>();
    /**
     * Filled from the glist entries by loadCacheConfig, which parses only while this map is empty,
     * and read by scanInstalledApps for names, versions and icon paths.
     */
    private Map<String, CachedAppInfo> cacheAppMap = new HashMap<String, CachedAppInfo>();

    private List<AppItem> recommendApps = new ArrayList<AppItem>();
    private List<GaltenorAppInfo> galtenorApps = new ArrayList<GaltenorAppInfo>();
    /**
     * Package name to the number of spaces holding it, built by countInitialApps; on channel 93
     * its keys are the recommendation candidates and its values drive sortByGroup.
     */
    private Map<String, Integer> pkgCounts = new HashMap<String, Integer>();
    private AppListAdapter listAdapter = new AppListAdapter();

    private View noAppLayout;
    private TextView noAppText;
    private TextView backText;
    private ImageView backIcon;
    private Toast toast;
    /**
     * Packages that handle SMS, wireless settings or dial intents, gathered at the start of each
     * scan; isExcluded treats any key here as excluded.
     */
    private Map<String, Boolean> systemAppMap = new HashMap<String, Boolean>();
    /**
     * Set while a load runs, so a second MSG_ON_RESUME during a load returns at once instead of
     * starting another thread.
     */
    private boolean loadingCache = false;
    /**
     * Computed in onResume; when true, generateAppCache reloads the list from the freshly written
     * cache and marks the cache as generated.
     */
    private boolean needCacheGen;
    private boolean initFinished = false;
    /**
     * While true, getCount reports zero rows; MSG_INSTALL_APP sets it before a rescan, and
     * scanInstalledApps stops early when it sees it turn true after starting with it false.
     */
    private boolean listLoading = false;
    private boolean firstLoad = true;
    private int appListVersion = -1;
    private boolean canReadAppList;

    private AppComparator sorter;
    private NameIndexer resHelper;
    private Dialog loadingDialog = null;
    private ProgressDialog progressDialog;

    /**
     * Parsed from the comma-separated "first_pkgs" extra; packages listed here are left out of
     * both sections, and isPreset checks them when present.
     */
    private String[] firstPkgs;

    private boolean cacheFileExists;
    /**
     * Static, so one generateAppCache run at a time is shared by all instances of this activity in
     * the process.
     */
    private static boolean cacheBuilding = false;

    /**
     * Both read from GlobalConfigManager in onCreate; installApp takes its first branch when
     * cacheMode is not 0 and cacheFlag is -1.
     */
    private static int cacheMode = 1;
    private static int cacheFlag = -1;

    /**
     * Static and cleared in onCreate; addRecentPkg caps it at ten preset packages, and membership
     * decides which presets enter the recommended section.
     */
    public static final LinkedList<String> recentPkgs = new LinkedList<String>();

    private long lastClickTime;

    private boolean addOtherRecomm = false;

    /**
     * Read from the "DEFAULTRECOMM" extra only when addOtherRecomm is set; scans skip these
     * packages, and isPreset checks them when firstPkgs is absent.
     */
    private ArrayList<String> recommendPkgs;
    private ShortcutHelper shortcutHelper;

    /**
     * Written by loadCacheList: cacheApps holds the filtered cache records, and cacheIndex maps
     * each gameLib to its position in cacheApps.
     */
    private ArrayList<CachedAppInfo> cacheApps;
    private HashMap<String, Integer> cacheIndex;
    private long startTime;

    /**
     * The rows hold recommendApps first, then allApps, so a position below recommendApps.size() is
     * a recommended row and any other position indexes allApps after subtracting that size. These
     * two are the adapter's own, which only the main thread points: at the activity's lists, or
     * during a partial load at the copies sent with MSG_UPDATE_APP_LIST, as the scan goes on
     * filling and sorting the activity's lists on its own thread.
     */
    private class AppListAdapter extends BaseAdapter implements SectionIndexer {
        /**
         * These start out as the activity's lists; the handler swaps them for snapshot copies
         * during partial loads and back again on MSG_REFRESH_UI.
         */
        private List<AppItem> allApps = AddPrivGameActivity.this.allApps;
        private List<AppItem> recommendApps = AddPrivGameActivity.this.recommendApps;

        @Override
        public int getCount() {
            int ret = 0;
            if (listLoading == true) {
                ret = 0;
            } else if (totalCount > 0) {
                // During a partial scan totalCount holds the count sent with MSG_UPDATE_APP_LIST,
                // that of the copies the rows read; MSG_REFRESH_UI resets it to 0.
                ret = totalCount;
            } else {
                ret = allApps.size() + recommendApps.size();
            }
            return ret;
        }

        @Override
        public Object getItem(int position) {
            // Rows resolve their AppItem by position in getView and in the click listener, so no
            // item object is handed out here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View ret = null;
            ViewHolder holder = null;

            getPackageName();
            // Lazily set because getView can run before a scan has created its own PackageManager
            // local.
            if (pkgManager == null) {
                pkgManager = getPackageManager();

            }
            // A fresh row is inflated by layout name and its views are cached in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                ret = FlavorUtil.inflateLayout(AddPrivGameActivity.this, "add_game_list_item");
                holder = new ViewHolder();
                
                // These fills are looked up by resource name through VmCapFlagBase rather than by
                // id, and the name strings are used exactly as written.
                holder.topFill = VmCapFlagBase.findView("top_fill", ret);
                holder.bottomFill = VmCapFlagBase.findView("game_item_header2_fill_ bottom", ret);
                holder.headerTopFill = VmCapFlagBase.findView("game_item_header2_fill_top ", ret);
                
                holder.headerLayout = ret.findViewById(R.id.game_item_header_layout);
                holder.headerText = (TextView) ret.findViewById(R.id.game_item_header);
                holder.itemLayout = ret.findViewById(R.id.game_item_ll);
                 
                holder.header2Layout = ret.findViewById(R.id.game_item_header2_layout);
                holder.header2Text = (TextView) ret.findViewById(R.id.game_item_header2);

                holder.appIcon = (ImageView) ret.findViewById(R.id.add_game_iv);
                holder.appIcon.setImageDrawable(getResources().getDrawable(R.drawable.default_icon));
                holder.appName = (TextView) ret.findViewById(R.id.add_game_tv);
                holder.addButton = ret.findViewById(R.id.add_game_btn);

                // setBackground exists from API 16; older releases need the deprecated
                // setBackgroundDrawable to clear the default button background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.addButton.setBackground(null);
                } else {
                    holder.addButton.setBackgroundDrawable(null);
                }

                // Depending on the inflated layout, the add control is an ImageButton, which gets
                // the icon as its background, or a Button, which gets it as a top compound
                // drawable.
                if(holder.addButton instanceof ImageButton){
                	Versioning.setBackgroundDrawable(R.drawable.button_add, holder.addButton, ret.getContext());
                }
                else if(holder.addButton instanceof Button){
					((Button) holder.addButton).setCompoundDrawablesWithIntrinsicBounds(null, 
							ret.getResources().getDrawable(R.drawable.button_add), null, null);
				}
              
                holder.divider = ret.findViewById(R.id.list_divider);

                ret.setTag(holder);
                
                VmCapFlagBase.setBackground(holder.itemLayout, FlavorUtil.getDrawable(context,"app_list_item_selector"),"itemLl");
            } else {
                ret = convertView;
                holder = (ViewHolder) ret.getTag();
            }

            // Fills are reset on every bind, because a recycled row keeps the visibility set for
            // whatever row it showed before.
            VmCapFlagBase.setVisibility(holder.topFill, View.GONE);
            VmCapFlagBase.setVisibility(holder.bottomFill, View.VISIBLE); 
            VmCapFlagBase.setVisibility(holder.headerTopFill, View.GONE);
            
            if (position < recommendApps.size()) {
                AppItem appItem = recommendApps.get(position);
                // The first recommended row carries the section title with its count; the title
                // string depends on channel 93, and with three recommended apps the text ends in
                // "(3)".
                if (position == 0) {
                	VmCapFlagBase.setVisibility(holder.bottomFill, View.GONE);
                	VmCapFlagBase.setVisibility(holder.headerTopFill, View.VISIBLE);
                    
                    holder.headerLayout.setVisibility(View.GONE);
                    holder.header2Layout.setVisibility(View.VISIBLE);
                    int res = 0;
                    if(GlobalConfigManager.getChannel(context) == 93){
                    	res = R.string.recom_app;
                    }else{
                    	res = R.string.hot_app;
                    }
                    String headerName = getResources().getString(res);
                    holder.header2Text.setText(headerName + "(" + recommendApps.size() + ")");
                } else {
                    holder.header2Layout.setVisibility(View.GONE);
                    holder.headerLayout.setVisibility(View.GONE);
                }
                // Dividers separate recommended rows but not the last one: with three recommended
                // apps, rows 0 and 1 show a divider and row 2 does not.
                if (position < recommendApps.size() - 1) {
                    holder.divider.setVisibility(View.VISIBLE);

                } else {
                    holder.divider.setVisibility(View.GONE);
                }

                // Icons missing from the cache are loaded on first display and stored back on the
                // item, so later binds reuse them; a failed lookup is printed and leaves the icon
                // null.
                if (recommendApps.get(position).icon == null) {
                    try {
                        PackageInfo pkgInfo = pkgManager.getPackageInfo(recommendApps.get(position).packageName, 0);
                        if (pkgInfo != null) {
                            recommendApps.get(position).icon = pkgInfo.applicationInfo.loadIcon(pkgManager);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                holder.appIcon.setImageDrawable(recommendApps.get(position).icon);
                holder.appName.setText(recommendApps.get(position).name);
            } else {
                // Rows after the recommended block index allApps: with 3 recommended apps, list
                // position 5 reads allApps index 2.
                int newPosition = position - recommendApps.size();
                AppItem appItem = allApps.get(newPosition);
                // Sections are the char codes of the first sort letter, so an item sorted under
                // "B" has section 66, and the row after the last one gives -1.
                int section = getSectionForPosition(newPosition);
                int nextSection = getSectionForPosition(newPosition + 1);
                // A row that is the first of its letter group shows the letter header; row 0 also
                // shows the section title, "all apps" when nothing is recommended and "other apps"
                // with a top fill otherwise.
                if (newPosition == getPositionForSection(section)) {
                    if (newPosition == 0) {
                        holder.headerLayout.setVisibility(View.VISIBLE);
                        holder.header2Layout.setVisibility(View.VISIBLE);
                        holder.headerText.setText(appItem.getSortLetters().substring(0, 1));
                        if (recommendApps.size() == 0) {
                            String headerName = getResources().getString(R.string.all_app);
                            holder.header2Text.setText(headerName + "(" + allApps.size() + ")");
                        } else {
                        	VmCapFlagBase.setVisibility(holder.topFill, View.VISIBLE);
                            String headerName = getResources().getString(R.string.other_app);
                            holder.header2Text.setText(headerName + "(" + allApps.size() + ")");
                        }
                    } else {
                        holder.headerLayout.setVisibility(View.VISIBLE);
                        holder.header2Layout.setVisibility(View.GONE);
                        holder.headerText.setText(appItem.getSortLetters().substring(0, 1));
                    }

                } else {
                    holder.headerLayout.setVisibility(View.GONE);
                    holder.header2Layout.setVisibility(View.GONE);
                }

                // The divider is hidden on the last row of a letter group and on the last row of
                // the list, where nextSection is -1.
                if (nextSection < 0 || getPositionForSection(nextSection) == newPosition + 1) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }

                if (allApps.get(newPosition).icon == null) {
                    try {
                        PackageInfo pkgInfo = pkgManager.getPackageInfo(allApps.get(newPosition).packageName, 0);
                        if (pkgInfo != null) {
                            allApps.get(newPosition).icon = pkgInfo.applicationInfo.loadIcon(pkgManager);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                holder.appIcon.setImageDrawable(allApps.get(newPosition).icon);
                holder.appName.setText(allApps.get(newPosition).name);
            }

            // The add button does not take clicks, so a tap anywhere on the row goes to the
            // itemLayout listener below.
            holder.addButton.setClickable(false);

            // A new listener is bound on every bind and captures this position, and it reads the
            // item from the adapter's current lists when the tap happens.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLongPressBlocked()) {
                        return;
                    }
                    AppItem appItem = null;
                    if (position < recommendApps.size()) {
                        appItem = recommendApps.get(position);
                    } else {
                        appItem = allApps.get(position - recommendApps.size());
                    }

                    final String installPkgName = appItem.packageName;
                    VersionManager versionManager = VersionManager.getInstance();
                    Log.e("Tongjisdk", "460||" + installPkgName + "||app_add_a000||1||null||null||null||null||null||");
                    versionManager.init(AddPrivGameActivity.this);
                    final AppItem finalItem = appItem;

                    // A 64-bit app outside SUPPORTED_64BIT_PKGS is refused with a toast; a
                    // supported 64-bit app goes through checkApk first, and any other app is
                    // installed at once.
                    final boolean notSupportFor64 = Arm64Utils.is64BitApp(context, installPkgName);
                    if (notSupportFor64 && !AppConstants.SUPPORTED_64BIT_PKGS.contains(installPkgName)) {
                        ToastUtil.showToast(context, ResourceUtil.getString(context, "priv_space_not_support_64bit_app"));
                    } else {
                        if (notSupportFor64) {
                            Arm64Utils.checkApk(context, 0, installPkgName, new Arm64Utils.ResultCallback() {
                                @Override
                                public void onResult(boolean ignore) {
                                    if (ignore) {
                                        // In this branch the package is in SUPPORTED_64BIT_PKGS,
                                        // so the second argument evaluates to false;
                                        // confirmAndInstall computes the same value.
                                        installApp(finalItem, notSupportFor64 && !AppConstants.SUPPORTED_64BIT_PKGS.contains(installPkgName));
                                    } else {
                                        confirmAndInstall(finalItem, installPkgName, notSupportFor64);
                                    }
                                }
                            });
                        } else {
                            installApp(appItem, false);
                        }
                    }
                }
            });
            return ret;
        }

        @Override
        public int getPositionForSection(int section) {
            // Linear search for the first item whose upper-cased first sort letter has the given
            // char code; for section 66 it returns the first index sorted under "B", and -1 when
            // none matches.
            for (int i = 0; i < getCount(); i++) {
                String s = allApps.get(i).getSortLetters().toUpperCase();
                char firstChar = s.charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns -1 past the end of allApps, and also when reading the first letter throws,
            // for example on an item with empty sort letters.
            if (position < allApps.size()) {
                try {
                    return allApps.get(position).getSortLetters().charAt(0);
                } catch (Exception ex) {
                    return -1;
                }
            } else {
                return -1;
            }
        }

        @Override
        public Object[] getSections() {
            // No section labels are supplied; the SectionIndexer methods serve getView's header
            // and divider logic.
            return null;
        }
    }

    // Ignores a click that follows the previous one within 500 ms.
    private boolean isLongPressBlocked() {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClickTime) < 500) {
            return true;
        } else {
            lastClickTime = currentTime;
            return false;
        }
    }


    /**
     * totalCount is the row count of the partial snapshot being shown (see getCount); insertIndex
     * is the next allApps slot a scan writes, and the slots from it onward are stale once the scan
     * ends.
     */
    private int totalCount = 0;
    private int insertIndex = 0;
    /**
     * Set by the back key and back buttons; scan loops break on it, and each scan resets it when
     * it finishes.
     */
    private boolean backPressed = false;
    private boolean hasFirstPkgs = false;
    private final int maxRecentCount = 10;
    /**
     * Message codes for the handler below; worker threads post them so that views are touched only
     * from the main thread.
     */
    public static final int MSG_ON_RESUME = 0;
    public static final int MSG_INSTALL_APP = 1;
    public static final int MSG_REFRESH_UI = 2;
    public static final int MSG_WHILE_GAME_RUNNING = 3;
    private static final int MSG_UPDATE_APP_LIST = 4;
    private static final int MSG_SHOW_TOAST = 5;
    private static final int MSG_ADD_GAME_FINISH = 6;
    private static final int MSG_REFRESH_CACHE_LIB = 8;
    private static final int MSG_WAIT_FOR_APP_LIST = 9;
    private static final int MSG_LOADING = 10;

    private boolean checkingLib = false;
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may update views and the adapter.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Announces the added package with a "<package name>add_game" broadcast, then
                // sends a type-103 statistics record tagged with the user id.
                case MSG_ADD_GAME_FINISH: {
                    String pkg = (String) msg.obj;
                    Intent intent = new Intent(getPackageName() + "add_game");
                    intent.putExtra("pkg", pkg);
                    sendBroadcast(intent);

                    String uid = SpAesUtil.getInstance().getUserId(context);
                    // A user id of "0" counts as unset, and VersionManager's uid is used instead;
                    // an empty id is sent as 0.
                    if (TextUtils.equals(uid, "0")) {
                        VersionManager versionManager = VersionManager.getInstance();
                        versionManager.init(context);
                        uid = versionManager.getUid();
                    }

                    StatisticsManager2.getInstance()
                            .newBuilder()
                            .setType(103)
                            .setUid(!TextUtils.isEmpty(uid) ? Integer.valueOf(uid) : 0)
                            .build()
                            .send(context);

                    break;
                }
                case MSG_ON_RESUME: {


                    loadAppList();

                    break;
                }
                // arg1 above zero is a partial load, and obj carries copies of both lists for the
                // adapter; arg1 of zero comes from a scan that stopped for a newer rescan, and the
                // live lists are emptied.
                case MSG_UPDATE_APP_LIST: {
                    totalCount = msg.arg1;

                    if (msg.arg1 > 0) {
                        listLoading = false;
                        Pair<List<AppItem>, List<AppItem>> lists = (Pair<List<AppItem>, List<AppItem>>) msg.obj;
                        listAdapter.allApps = lists.first;
                        listAdapter.recommendApps = lists.second;
                    } else {
                        allApps.clear();
                        recommendApps.clear();
                    }
                    if (listLayout != null) {
                        listLayout.setVisibility(View.VISIBLE);
                    }
                    // The first update attaches the adapter and hides the progress bar; later
                    // updates only notify the adapter.
                    if(listView.getAdapter() != null) {
                        listAdapter.notifyDataSetChanged();
                    }else {
                        loadingBar.setVisibility(View.GONE);
                        listView.setAdapter(listAdapter);
                    }
                    break;
                }
                // Follows an add. It drops the dialog, sets listLoading so the adapter shows no
                // rows and a running installed-apps scan stops, then rebuilds on the IO pool and
                // posts MSG_REFRESH_UI.
                case MSG_INSTALL_APP: {

                    dismissDialog();
                    
                    listLoading = true;
                    ThreadPoolManager.executeIo(new Runnable() {
                        @Override
                        public void run() {
                           
                            refreshAppMap();
                            
                            handler.sendEmptyMessage(MSG_REFRESH_UI);
                        }
                    });
                    
                    if (noAppLayout != null) {
                        noAppLayout.setVisibility(allApps.size() == 0 ? View.VISIBLE : View.GONE);
                    }
                    if (toast != null) {
                        toast.cancel();
                    }
                    
                    // arg1 of 0 marks a successful add, which also broadcasts the downloading
                    // state on the dlist action; a failed add sends arg1 1.
                    if (msg.arg1 == 0) {
                        Intent intent = new Intent(getPackageName() + VersionManager.dlistActionSuffix);
                        intent.putExtra("type", VersionManager.STATE_DOWNLOADING);
                        sendBroadcast(intent);
                    }

                    break;
                }
                case MSG_REFRESH_UI: {
                    // Clearing totalCount makes getCount use the live list sizes again instead of
                    // a snapshot count.
                    totalCount = 0;

                    loadingBar.setVisibility(View.GONE);
                    if (listLayout != null) {
                        listLayout.setVisibility(View.VISIBLE);
                    }
                    if (noAppLayout != null) {
                        noAppLayout.setVisibility(allApps.size() + recommendApps.size() == 0 ? View.VISIBLE : View.GONE);
                    }

                    // Skipped while a rescan is still pending. Otherwise the stale tail is removed
                    // from the end backwards: if the previous list had 12 items and this scan
                    // wrote 9, indices 11, 10 and 9 go.
                    if (!listLoading) {

                        for (int j = allApps.size() - 1; j >= insertIndex; j--) {
                            allApps.remove(j);
                        }
                        // The adapter is pointed back at the live lists in place of any
                        // partial-load copies it was showing.
                        listAdapter.allApps = allApps;
                        listAdapter.recommendApps = recommendApps;

                        if (listView.getAdapter() != null) {
                            listAdapter.notifyDataSetChanged();
                        } else {
                            listView.setAdapter(listAdapter);
                        }

                        dismissDialog();
                    }

                    if (AddPrivGameActivity.this.shortcutHelper != null) {
                        AddPrivGameActivity.this.shortcutHelper.onLoadFinished();
                    }

                    // Lets the next onResume skip one reload, for example when returning from the
                    // add dialog.
                    noRefresh = true;
                    break;
                }
                // Polls every 10 seconds while the pid stored as currentGameProcess is still
                // running, then asks for a rescan 500 ms later; a null package skips the check.
                case MSG_WHILE_GAME_RUNNING: {
                    if (msg.obj == null || !isGameProcessRunning((String) msg.obj)) {
                        handler.sendEmptyMessageDelayed(MSG_INSTALL_APP, 500);
                    } else {
                        Message msg2 = handler.obtainMessage(MSG_WHILE_GAME_RUNNING);
                        msg2.obj = msg.obj;
                        handler.sendMessageDelayed(msg2, 10000);
                    }
                    break;
                }
                // Initialises PackageManagerProxy once per process, guarded by AppUtils' flag;
                // clearing checkingLib lets a later onResume schedule this again if initialisation
                // did not finish.
                case MSG_REFRESH_CACHE_LIB: {
                    try {
                        if (AppUtils.isProxyInited() == false) {
                            PackageManagerProxy packageManagerProxy = PackageManagerProxy.getInstance();
                            packageManagerProxy.init(((Application) getApplicationContext()), (Application) getApplicationContext());
                            packageManagerProxy.attach(((Application) getApplicationContext()));
                            AppUtils.setProxyInited(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    checkingLib = false;
                    break;
                }
                case MSG_WAIT_FOR_APP_LIST:
                    waitForAppList();
                    break;
                case MSG_LOADING:
                    showLoadingDialog();
                    break;
                // installApp runs on a pool thread, so it posts its text here, since a Toast has
                // to be made on a thread with a Looper.
                case MSG_SHOW_TOAST: {
                    String text = (String) msg.obj;
                    if (text != null) {
                        Toast.makeText(AddPrivGameActivity.this, text, 500).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }

    };



    /**
     * Runs one load at a time. A worker thread loads cache data, rebuilds the lists and posts
     * MSG_REFRESH_UI; loadingCache is cleared only after that post, so a new request cannot
     * overlap the scan.
     */
    private void loadAppList() {
        if (loadingCache == false) {
            loadingCache = true;

        } else {

            return;
        }
        if (versionManager == null) {
            versionManager = VersionManager.getInstance();
            versionManager.init(AddPrivGameActivity.this);
        }
        cacheThread = new Thread() {
            @Override
            public void run() {
                String cachePath = versionManager
                        .getCachePath() + "game_res/3rd/config/cache_list.config";

                cacheFileExists = new File(cachePath).exists();

                // With a cache file, the cache records are loaded and, once per process at a time,
                // generateAppCache starts adding apps that the cache lacks.
                if (cacheFileExists) {
                    loadCacheList();
                    if (!cacheBuilding) {
                        cacheBuilding = true;
                        generateAppCache();
                    }
                } else {
                    // Here the file was just found missing, so loadCacheConfig parses nothing
                    // unless the file appeared since; the loading dialog is shown while the scan
                    // reads the package manager.
                    loadCacheConfig();
                    handler.removeMessages(MSG_LOADING);
                    handler.sendEmptyMessage(MSG_LOADING);
                }

                refreshAppMap();

                handler.sendEmptyMessage(MSG_REFRESH_UI);
                loadingCache = false;
                // The list version is recorded after the first completed load of this activity.
                if (firstLoad) {
                    versionManager = VersionManager.getInstance();
                    versionManager.init(AddPrivGameActivity.this);
                    appListVersion = versionManager.getListVersion();
                    firstLoad = false;
                }

            }

        };
        cacheThread.start();
    }

    /**
     * The synchronized modifier covers only starting the thread. The thread records launchable
     * installed apps missing from cacheIndex, saves their icons as PNG files, writes the XML
     * through saveCacheList and, on a first run, reloads the list.
     */
    private synchronized void generateAppCache() {
        cacheBuilding = true;
        new Thread() {
            @Override
            public void run() {
                Log.v("AddPrivGameActivity", "checkCacheApp" + " needGeneratgeCache :" + needCacheGen);
                cacheBuilding = true;

                AppListHelper.cacheSystemApps(AddPrivGameActivity.this);
                PackageManager pkgManager = getPackageManager();
                List<ApplicationInfo> installedApps = null;

                try {
                    installedApps = AppListHelper.getApplicationInfos(context);
                } catch (Exception e) {
                }
                int appCnt = 0;
                if (installedApps != null) {
                    appCnt = installedApps.size();
                }
                ArrayList<CachedAppInfo> apps = null;
                PackageInfo pkginfo = null;
                // Every step for an app sits in a try whose catch is empty, so an app that fails,
                // for example one uninstalled during the loop, is skipped without stopping the
                // rest.
                for (int i = 0; i < appCnt; i++) {
                    try {


                        ApplicationInfo appInfoTmp = null;
                        if (installedApps != null && installedApps.size() > 0) {
                            appInfoTmp = installedApps.get(i);
                        }

                        // Packages already in cacheIndex are skipped, so only apps new since the
                        // last cache need icon and label work; with no index, every app is
                        // processed.
                        if (null == cacheIndex || !cacheIndex.containsKey(appInfoTmp.packageName)) {


                            if (AppListHelper.isFilteredApp(appInfoTmp)) {
                                continue;
                            }

                            // Apps with no launcher activity cannot be started, so they are not
                            // recorded.
                            if (pkgManager.getLaunchIntentForPackage(appInfoTmp.packageName) == null) {
           	                    continue;
                            }

                            pkginfo = pkgManager.getPackageInfo(appInfoTmp.packageName, 0);
                            String pkgName = pkginfo.packageName;
                            String verName = pkginfo.versionName;
                            int verCode = pkginfo.versionCode;
                            String name = appInfoTmp.loadLabel(pkgManager).toString();
                            Drawable drawable = pkginfo.applicationInfo.loadIcon(pkgManager);

                            // For a package com.example.game the icon goes to "<icon
                            // root>game_res/3rd/icon/com.example.game.png", and that path is
                            // stored in the cache record.
                            String iconPath = versionManager
                                    .getIconRootPath() + "game_res/3rd/icon/" + pkgName + ".png";


                            Bitmap iconBitmap = AppUtils.drawableToBitmap(drawable);

                            // A record is made only when the icon converts to a bitmap and a label
                            // exists.
                            if (iconBitmap != null && name != null) {
                                AppUtils.saveBitmap(iconBitmap, iconPath);

                                if (apps == null) {
                                    apps = new ArrayList<CachedAppInfo>();
                                }
                                CachedAppInfo appInfo = new CachedAppInfo(pkgName,
                                        name,
                                        verCode,
                                        verName,
                                        iconPath,
                                        appInfoTmp.flags);
                                apps.add(appInfo);
                            }

                        }
                    } catch (Exception e) {
                    }
                }
                if (apps == null) {
                    apps = new ArrayList<CachedAppInfo>();
                }

                apps = AppListHelper.filterGameList(AddPrivGameActivity.this, apps);
                // Each record is serialized with CachedAppInfo.toXml and the pieces are
                // concatenated into one string for saveCacheList; an empty result writes nothing.
                if (apps != null && apps.size() > 0) {
                    StringBuilder strBuilder = new StringBuilder();
                    for (int i = 0; i < apps.size(); i++) {
                        strBuilder.append(CachedAppInfo.toXml(apps.get(i)));
                    }
                    Log.v("AddPrivGameActivity", strBuilder.toString());
                    versionManager.getListVersion();
                    versionManager
                            .saveCacheList(strBuilder.toString());
                }

                AppListHelper.endCacheSession();

                // Cleared before the reload below, so a later loadAppList may start another cache
                // run.
                cacheBuilding = false;


                // On a first build the list is reloaded from the new cache, any pending
                // MSG_REFRESH_UI is replaced by one fresh post, and the cache is marked generated
                // so onResume stops requesting this.
                if (needCacheGen) {
                    needCacheGen = false;
                    Log.v("AddPrivGameActivity", "needGeneratgeCache end ");

                    versionManager.getListVersion();
                    loadCacheList();
                    refreshAppMap();
                    handler.removeMessages(MSG_REFRESH_UI);
                    handler.sendEmptyMessage(MSG_REFRESH_UI);
                    AppListHelper.setCacheGenerated(AddPrivGameActivity.this,true);
                }
            }


        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	EventLogger.log(getApplicationContext(), "460", "app_add_f000", "1");
    	
        startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        context = this;


        // requestWindowFeature must come before setContentView, which is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        firstLoad = true;
        backPressed = false;

        cacheMode = GlobalConfigManager.getCacheMode(this);
        cacheFlag = GlobalConfigManager.getCacheFlag(this);

        // For example, "a.b,c.d" gives two entries in firstPkgs.
        String pkgList = getIntent().getStringExtra("first_pkgs");
        if (pkgList != null) {
            firstPkgs = pkgList.split(",");
            hasFirstPkgs = true;
        } else {
            hasFirstPkgs = false;
        }

        resHelper = NameIndexer.getInstance();
        sorter = new AppComparator();


        setContentView(R.layout.add_game_new);

        bindViews();
        bindListeners();

        // The list stays hidden until the first MSG_UPDATE_APP_LIST or MSG_REFRESH_UI makes it
        // visible.
        if (listLayout != null) {
            listLayout.setVisibility(View.GONE);
        }

        addOtherRecomm = getIntent().getBooleanExtra("addOtherRecomm", false);
        if (addOtherRecomm) recommendPkgs = getIntent().getStringArrayListExtra("DEFAULTRECOMM");

        // Listens for init completion, cache update requests, and the add-list-done broadcast of
        // the ".b64" package; see the receiver field.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galtenor.kxqp.action.init.finish");
        intentFilter.addAction("com.galtenor.kxqp.action.update.cacheap");
        intentFilter.addAction(context.getPackageName() + ".b64.action.addList.done");
        registerReceiver(receiver, intentFilter);

        // Replaces the static preset array for every instance, including the one scans and
        // addRecentPkg read.
        presetPackages = RecommendListManager.getInstance().getRecommendArray(context);

        // Emptied so the recommended presets are chosen afresh for this activity.
        recentPkgs.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flags that the add page is showing, for code elsewhere that reads this flag.
        AppUtils.setAddPageShowing(true);
        if (GlobalConfigManager.needCheckAppList(this)) {
            this.canReadAppList = AppListHelper.canReadAppList(this, false, null);
        } else {
            this.canReadAppList = true;
        }
        // A cache that was never generated forces a reload, even when the previous refresh set
        // noRefresh.
        this.needCacheGen = !AppListHelper.isCacheGenerated(this) && canReadAppList ;
        if (needCacheGen) {
            this.noRefresh = false;
        }

        Log.d("AddPrivGameActivity", "canReadAppList = " + canReadAppList + ", noRefresh = " + noRefresh + ", needGenerateCache = " + needCacheGen);
        // If the app list is unreadable and nothing is loaded yet, the guideline or a retry loop
        // is started instead.
        if (!canReadAppList && (allApps == null || allApps.isEmpty())) {
            waitForAppList();
        }

        // The reload is posted rather than called, and pending copies are removed first, so
        // several triggers in a row run it once.
        if (!noRefresh && canReadAppList) {
            if (needCacheGen) {
                if (versionManager == null) {
                    versionManager = VersionManager.getInstance();
                    versionManager.init(AddPrivGameActivity.this);
                }
            }

            Log.d("AddPrivGameActivity", "MSG_ON_RESUME");
            handler.removeMessages(MSG_ON_RESUME);
            handler.sendEmptyMessageDelayed(MSG_ON_RESUME, 0);
        } else {
            // Clearing the flag means only one resume is skipped after a refresh.
            noRefresh = false;
        }

        // PackageManagerProxy initialisation is scheduled 10 ms later; checkingLib prevents a
        // second message while one is pending.
        if (AppUtils.isProxyInited() == false && checkingLib == false) {
            checkingLib = true;
            handler.removeMessages(MSG_REFRESH_CACHE_LIB);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_CACHE_LIB, 10);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a held back key counts; running scan loops check backPressed
        // and stop.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears the shared lists, interrupts the worker threads, drops every pending and delayed
     * message so that none runs after destruction, and unregisters the receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hasFirstPkgs = false;
        if (allApps != null) {
            allApps.clear();
        }
        if (appMap != null) {
            appMap.clear();
        }

        if (cacheAppMap != null) {
            cacheAppMap.clear();
        }
        if (recommendApps != null) {
            recommendApps.clear();
        }
        if (cacheApps != null) {
            cacheApps.clear();
        }
        if (cacheIndex != null) {
            cacheIndex.clear();
        }
        if (cacheThread != null) {
            cacheThread.interrupt();
            cacheThread = null;
        }
        if (scanThread != null) {
            scanThread.interrupt();
            scanThread = null;
        }
        
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

    }

    // Accepts a preset package into the recent list, which holds at most 10 entries.
    private boolean addRecentPkg(String pkg) {
        if (pkg == null) {
            return false;
        }

        if (isBlacklisted(pkg)) {
            return false;
        }

        // Once ten are recorded, the answer is true only for packages already among them, so a
        // rescan keeps the same ten in the recommended section.
        if (recentPkgs.size() >= 10) {

            return recentPkgs.contains(pkg);
        }

        // Only preset packages qualify; a package not in presetPackages returns false and goes to
        // the alphabetical section.
        for (int i = 0; i < presetPackages.length; i++) {
            if (pkg.equals(presetPackages[i])) {
                if (recentPkgs.size() < 10) {
                    if (!recentPkgs.contains(presetPackages[i])) {
                        recentPkgs.add(presetPackages[i]);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * Synchronized, so loads from the cache thread, the IO pool and generateAppCache run one after
     * another. appMap is rebuilt from VersionManager before a scan is chosen.
     */
    private synchronized void refreshAppMap() {
        this.appMap.clear();
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.init(AddPrivGameActivity.this);

        List<AppItem> appItems = versionManager.getInstalledApps(false);
        appItems.addAll(versionManager.getApps(false, true));
        // This app's own package maps to null, and the filters treat a null entry as "skip", so
        // the app never lists itself.
        this.appMap.put(getPackageName(), null);
        for (AppItem appItem : appItems) {
            this.appMap.put(appItem.packageName, appItem);
        }




        // The cache scan is used only when the cache file exists and both cache structures are
        // non-empty; otherwise the package manager is scanned.
        if (cacheFileExists && cacheIndex != null
                && cacheApps != null
                && cacheIndex.size() > 0 && cacheApps.size() > 0) {
            scanCachedApps();
        } else {
            scanInstalledApps();
        }
    }

    /**
     * Null and empty names are not excluded. A name that appears in systemAppMap, or that ends in
     * ".stk", ".stk1" or ".stk2", is excluded: "x.y.stk1" returns true.
     */
    private boolean isExcluded(String pkgName) {
        if (pkgName == null) {
            return false;
        }
        if (pkgName.length() == 0) {
            return false;
        }

        if (systemAppMap.get(pkgName) != null) {
            return true;
        }
        if (pkgName.endsWith(".stk") || pkgName.endsWith(".stk1") || pkgName.endsWith(".stk2")) {
            return true;
        }
        return false;
    }


    /**
     * With no "app_list" preference every package is allowed. Otherwise a package passes when it
     * contains any non-empty entry of the semicolon list: with "game;chat", "com.a.game" passes.
     */
    private boolean isInAppList(String pkgName) {
        if (pkgName == null) {
            return false;
        }
        if (pkgName.length() == 0) {
            return false;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("appsConfig",
                Context.MODE_PRIVATE);
        String appsList = sharedPreferences.getString("app_list", null);

        if (appsList == null) {
            return true;
        }

        String[] apps = appsList.split(";");

        if (apps != null) {
            for (int i = 0; i < apps.length; i++) {
                if (apps[i].length() > 0) {
                    if (pkgName.contains(apps[i])) {
                        return true;
                    }
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Null is treated as blocked. The check then tries the stored ext_app_info package, the
     * blocked-package list (exact match), and finally the preference or default black list.
     */
    private boolean isBlacklisted(String pkgName) {
        if (pkgName == null) {
            return true;
        }

        String extSecPkg = PrefsHelper.getString(context, "ext_app_info", "pkg", null);
        if (extSecPkg != null && extSecPkg.equals(pkgName)) {
            return true;
        }

        ArrayList<String> blockPkgList = AppUtils.getBlockedPackages(context);
        if (blockPkgList != null && blockPkgList.size() > 0) {
            for (String pkgBlocked : blockPkgList) {
                if (TextUtils.equals(pkgBlocked, pkgName)) {
                    return true;
                }
            }
        }
        SharedPreferences sharedPreferences = getSharedPreferences("appsConfig", Context.MODE_PRIVATE);
        String appsList = sharedPreferences.getString("black_list", null);

        // Without a stored black_list, matching is exact against DEFAULT_BLACK_LIST; with one, any
        // entry contained in the package name blocks it.
        if (appsList == null) {
            String[] packages = AppConstants.DEFAULT_BLACK_LIST;
            for (String pkg : packages) {
                if (pkgName.equals(pkg)) {
                    return true;
                }
            }
        } else {
            // Empty entries from a list such as "a;;b" are skipped, because contains("") is
            // always true.
            String[] apps = appsList.split(";");
            for (String app : apps) {
                if (app.length() > 0 && pkgName.contains(app)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void scanInstalledApps() {
        PackageManager pkgManager = getPackageManager();
        // A snapshot of listLoading at the start: when it was false and turns true mid-scan, a
        // newer rescan is waiting, so a loop sorts, posts MSG_UPDATE_APP_LIST with 0 and breaks.
        boolean orgListLoading = listLoading;
        List<ApplicationInfo> installedApps = null;
        int presetSize = 0;
        // insertIndex restarts at 0, and the old size tells each add whether to overwrite an
        // existing slot or append.
        insertIndex = 0;
        int orgSize = allApps.size();
        try {
            // Failures are ignored; installedApps then stays null, and the last loop falls back to
            // presetPackages.
            installedApps = AppListHelper.getApplicationInfos(context);

        } catch (Exception e) {
        }
        try {
            // The ACTION_SENDTO result is replaced by the mms-sms view query and is used again
            // only when that query finds nothing; every handler found is recorded in systemAppMap.
            Intent i = new Intent(Intent.ACTION_SENDTO);

            List<ResolveInfo> apps_new = pkgManager.queryIntentActivities(i, 0);

            i = new Intent(Intent.ACTION_VIEW);
            i.setType("vnd.android-dir/mms-sms");
            apps_new = pkgManager.queryIntentActivities(i, 0);
            if (apps_new == null || apps_new.size() == 0) {
                apps_new = pkgManager.queryIntentActivities(new Intent(Intent.ACTION_SENDTO), 0);
            }

            for (int n = 0; n < apps_new.size(); n++) {
                ResolveInfo app = apps_new.get(n);
                systemAppMap.put(app.activityInfo.packageName, true);
            }
            apps_new = pkgManager.queryIntentActivities(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);

            for (int n = 0; n < apps_new.size(); n++) {
                ResolveInfo app = apps_new.get(n);
                systemAppMap.put(app.activityInfo.packageName, true);

            }

            apps_new = pkgManager.queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0);

            for (int n = 0; n < apps_new.size(); n++) {
                ResolveInfo app = apps_new.get(n);
                systemAppMap.put(app.activityInfo.packageName, true);
            }
        } catch (Exception e1) {
            try {
                e1.printStackTrace();
            } catch (Exception e) {
            }
        }

        try {
            recommendApps.clear();
            VersionManager versionManager = VersionManager.getInstance();
            versionManager.init(AddPrivGameActivity.this);

            // presetSize is the number of installed apps or, when none were read, of preset
            // packages, and the last loop indexes the same source.
            if (installedApps != null && installedApps.size() > 0) {
                presetSize = installedApps.size();
            } else {
                presetSize = presetPackages.length;
            }

            // Records packages added in this scan, so the later loops skip anything already
            // placed.
            Map<String, String> quickMap = new HashMap<String, String>();


            // On channel 93 the candidates are packages already held by spaces, and they go only
            // to the recommended section, ordered by sortByGroup; other channels use
            // presetPackages and addRecentPkg.
            if (GlobalConfigManager.getChannel(context) == 93) {
                countInitialApps();

                Iterator<String> pkg;
                for (pkg = pkgCounts.keySet().iterator(); pkg.hasNext(); ) {
                    String currPkg = pkg.next();
                    if (backPressed) {
                        break;
                    }
                    if (!orgListLoading && listLoading) {
                        Collections.sort(allApps, sorter);

                        handler.removeMessages(MSG_UPDATE_APP_LIST);
                        Message msg = handler.obtainMessage(MSG_UPDATE_APP_LIST);
                        msg.arg1 = 0;
                        handler.sendMessage(msg);
                        break;

                    }


                    if (quickMap.containsKey(currPkg)) {

                        continue;
                    }

                    if (appMap.containsKey(currPkg)) {
                        continue;
                    }

                    String appName = null;
                    String appPkg = null;
                    String appVerName = null;
                    int appVerCode = 0;
                    Drawable appIcon = null;
                    String appIconPath = null;
                    CachedAppInfo cachedApp = null;
                    try {
                        // Only packages present in the cache config are considered here.
                        if (!cacheAppMap.containsKey(currPkg)) {
                            continue;
                        }
                        cachedApp = cacheAppMap.get(currPkg);
                        appName = cachedApp.gameName;
                        appPkg = cachedApp.gameLib;
                        appVerName = cachedApp.verName;
                        appVerCode = cachedApp.verCode;
                        appIconPath = cachedApp.icon;
                    } catch (Exception e) {
                        continue;
                    }
                    try {
                        // The cached icon file is decoded when it exists; a decode failure leaves
                        // the icon null, and a thrown exception skips the package.
                        if (appIconPath != null) {
                            File iconFile = new File(cachedApp.icon);
                            if (iconFile.exists()) {
                                Bitmap bitMap = BitmapFactory.decodeFile(cachedApp.icon);
                                if (bitMap != null) {
                                    appIcon = new BitmapDrawable(getResources(), bitMap);
                                }
                            }
                        }
                    } catch (Exception e) {
                        continue;
                    }
                    try {
                        PackageInfo pkgInfo = null;

                        pkgInfo = pkgManager.getPackageInfo(currPkg, 0);


                        // A missing cached icon or name is filled from the package manager. The
                        // icon is loaded there only when the cache file exists; an uninstalled
                        // package throws, and the catch below skips it.
                        if (appIcon == null || appName == null) {
                            if (pkgInfo != null) {
                                appName = pkgInfo.applicationInfo.loadLabel(pkgManager).toString();
                                appPkg = pkgInfo.packageName;
                                appVerName = pkgInfo.versionName;
                                appVerCode = pkgInfo.versionCode;
                                if (cacheFileExists) {
                                    appIcon = pkgInfo.applicationInfo.loadIcon(pkgManager);
                                }
                            } 
                        }
                        // Without a cache file an item is created with a possibly null icon, which
                        // getView loads on first display; with a cache file an icon is required.
                        if (appIcon != null || cacheFileExists == false) {
                            if (appName == null) {
                            } else {
                                // The id is the string of the hash of name plus package, so the
                                // same name and package give the same id on every scan.
                                AppItem appInfo = new AppItem("" + (appName + appPkg).hashCode(),
                                        appVerName, "0", appName, appPkg, 1, 1, 0, 1);
                                appInfo.versionCode = "" + appVerCode;
                                appInfo.icon = appIcon;
                                appInfo.source = 1;

                                appInfo.iconPath = versionManager
                                        .getIconPath(appInfo);
                                appInfo.iconUrl = "";
                                appInfo.description = "";
                                appInfo.downloadUrl = "";
                                appInfo.progress = 0;
                                appInfo.selected = false;
                                appInfo.count = "0";
                                appInfo.size = "0";
                                appInfo.apkPath = AppUtils.getInstance()
                                        .getApkPath(appPkg);
                                appInfo.downloadStatus = 0;
                                appInfo.priority = 0;
                                appInfo.hasUpdate = false;
                                appInfo.extra = "";
                                appInfo.remark = "";
                                appInfo.type = 1;
                                appInfo.enabled = "1";
                                appInfo.extraData = null;
                                quickMap.put(appPkg, appPkg);

                                boolean isCachedApp = false;
                                // Packages from the DEFAULTRECOMM list are kept out of both
                                // sections.
                                if (recommendPkgs != null) {
                                    for (String pkg2 : recommendPkgs) {
                                        if (appInfo.packageName.equals(pkg2)) {
                                            isCachedApp = true;
                                            break;
                                        }
                                    }
                                }
                                if (!isCachedApp) {
                                    // The sort key is the first pinyin character in upper case; A
                                    // to Z are kept and anything else becomes "#", so a name
                                    // starting with "3" sorts under "#".
                                    String sortKey = resHelper.toPinyin(appInfo.name).substring(0, 1).toUpperCase();
                                    if (sortKey.matches("[A-Z]")) {
                                        appInfo.setSortLetters(sortKey.toUpperCase());
                                    } else {
                                        appInfo.setSortLetters("#");
                                    }

                                    // A package named in firstPkgs is left out here, since the
                                    // else branch adds it nowhere.
                                    boolean specificPkg = false;
                                    if (firstPkgs != null) {
                                        for (String checkPkg : firstPkgs) {
                                            if (appInfo.packageName.equals(checkPkg)) {
                                                specificPkg = true;
                                            }
                                        }
                                    }
                                    if (specificPkg == false) {
                                        recommendApps.add(appInfo);
                                    } else {
                                        if ((allApps.size() + 1) % 10 == 0) {
                                        }
                                    }
                                }



                            }
                        }

                    } catch (Exception e) {

                    }

                }

                // Reorders the recommended apps by how many spaces hold each one.
                this.recommendApps = sortByGroup(this.recommendApps);

            } else {
                for (int i = 0; i < presetPackages.length; i++) {
                    if (backPressed) {
                        break;
                    }

                    if (!orgListLoading && listLoading) {
                        Collections.sort(allApps, sorter);
                        handler.removeMessages(MSG_UPDATE_APP_LIST);
                        Message msg = handler.obtainMessage(MSG_UPDATE_APP_LIST);
                        msg.arg1 = 0;
                        handler.sendMessage(msg);
                        break;
                    }


                    if (quickMap.containsKey(presetPackages[i])) {
                        continue;
                    }

                    if (appMap.containsKey(presetPackages[i])) {
                        continue;
                    }

                    String appName = null;
                    String appPkg = null;
                    String appVerName = null;
                    int appVerCode = 0;
                    Drawable appIcon = null;
                    String appIconPath = null;
                    try {
                        if (cacheAppMap.containsKey(presetPackages[i])) {
                            CachedAppInfo cachedApp = cacheAppMap.get(presetPackages[i]);
                            appName = cachedApp.gameName;
                            appPkg = cachedApp.gameLib;
                            appVerName = cachedApp.verName;
                            appVerCode = cachedApp.verCode;
                            appIconPath = cachedApp.icon;
                            if (appIconPath != null) {
                                File iconFile = new File(cachedApp.icon);
                                if (iconFile.exists()) {
                                    Bitmap bitMap = BitmapFactory.decodeFile(cachedApp.icon);
                                    if (bitMap != null) {
                                        appIcon = new BitmapDrawable(getResources(), bitMap);
                                    }
                                }
                            }
                        }

                        PackageInfo pkgInfo = null;

                        pkgInfo = pkgManager.getPackageInfo(presetPackages[i], 0);


                        if (appIcon == null || appName == null) {
                            if (pkgInfo != null) {
                                appName = pkgInfo.applicationInfo.loadLabel(pkgManager).toString();
                                appPkg = pkgInfo.packageName;
                                appVerName = pkgInfo.versionName;
                                appVerCode = pkgInfo.versionCode;
                                if (cacheFileExists) {
                                    appIcon = pkgInfo.applicationInfo.loadIcon(pkgManager);
                                }
                            } 
                        }
                        if (appIcon != null || cacheFileExists == false) {
                            if (appName == null) {
                            } else {
                                AppItem appInfo = new AppItem("" + (appName + appPkg).hashCode(),
                                        appVerName, "0", appName, appPkg, 1, 1, 0, 1);
                                appInfo.versionCode = "" + appVerCode;
                                appInfo.icon = appIcon;
                                appInfo.source = 1;

                                appInfo.iconPath = versionManager
                                        .getIconPath(appInfo);
                                appInfo.iconUrl = "";
                                appInfo.description = "";
                                appInfo.downloadUrl = "";
                                appInfo.progress = 0;
                                appInfo.selected = false;
                                appInfo.count = "0";
                                appInfo.size = "0";
                                appInfo.apkPath = AppUtils.getInstance()
                                        .getApkPath(appPkg);
                                appInfo.downloadStatus = 0;
                                appInfo.priority = 0;
                                appInfo.hasUpdate = false;
                                appInfo.extra = "";
                                appInfo.remark = "";
                                appInfo.type = 1;
                                appInfo.enabled = "1";
                                appInfo.extraData = null;
                                quickMap.put(appPkg, appPkg);

                                boolean isCachedApp = false;
                                if (recommendPkgs != null) {
                                    for (String pkg2 : recommendPkgs) {
                                        if (appInfo.packageName.equals(pkg2)) {
                                            isCachedApp = true;
                                            break;
                                        }
                                    }
                                }
                                if (!isCachedApp) {
                                    String sortKey = resHelper.toPinyin(appInfo.name).substring(0, 1).toUpperCase();
                                    if (sortKey.matches("[A-Z]")) {
                                        appInfo.setSortLetters(sortKey.toUpperCase());
                                    } else {
                                        appInfo.setSortLetters("#");
                                    }

                                    boolean specificPkg = false;
                                    if (firstPkgs != null) {
                                        for (String checkPkg : firstPkgs) {
                                            if (appInfo.packageName.equals(checkPkg)) {
                                                specificPkg = true;
                                            }
                                        }
                                    }
                                    if (specificPkg == false) {
                                        // addRecentPkg decides placement: up to ten presets go to
                                        // the recommended section, and the rest go to the
                                        // alphabetical one.
                                        if (addRecentPkg(appInfo.packageName)) {
                                            recommendApps.add(appInfo);
                                        } else {
                                            // With an old size of 5, the first five apps overwrite
                                            // slots 0 to 4 and the sixth is appended, so the list
                                            // object the adapter holds is kept.
                                            if (orgSize > insertIndex) {
                                                allApps.set(insertIndex++, appInfo);
                                            } else {
                                                insertIndex++;
                                                allApps.add(appInfo);
                                            }

                                            if ((allApps.size() + 1) % 10 == 0) {
                                            }
                                        }
                                    } else {
                                        if ((allApps.size() + 1) % 10 == 0) {
                                        }
                                    }
                                }



                            }
                        }

                    } catch (Exception e) {

                    }
                }
            }
            // Walks every installed app, or the presets by name when none were read, applying the
            // filters in order before an app can enter allApps.
            for (int i = 0; i < presetSize; i++) {
                if (backPressed) {
                    break;
                }
                if (!orgListLoading && listLoading) {
                    Collections.sort(allApps, sorter);
                    handler.removeMessages(MSG_UPDATE_APP_LIST);
                    Message msg = handler.obtainMessage(MSG_UPDATE_APP_LIST);
                    msg.arg1 = 0;
                    handler.sendMessage(msg);
                    break;
                }

                ApplicationInfo appInfoTmp = null;
                try {
                    // In the preset fallback, a package that is not installed throws from
                    // getApplicationInfo and is skipped.
                    if (installedApps != null && installedApps.size() > 0) {
                        appInfoTmp = installedApps.get(i);
                    } else {
                        try {
                            appInfoTmp = pkgManager.getApplicationInfo(presetPackages[i], 0);
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    boolean isCachedApp = false;
                    if (recommendPkgs != null) {
                        for (String pkg2 : recommendPkgs) {
                            if (appInfoTmp.packageName.equals(pkg2)) {
                                isCachedApp = true;
                                break;
                            }
                        }
                    }

                    if (isCachedApp) {
                        continue;
                    }

                    String appName = null;
                    String appPkg = null;
                    String appVerName = null;
                    int appVerCode = 0;
                    int flags = 0;
                    Drawable appIcon = null;
                    String appIconPath = null;

                    if (cacheAppMap.containsKey(appInfoTmp.packageName)) {
                        CachedAppInfo cachedApp = cacheAppMap.get(appInfoTmp.packageName);

                        appName = cachedApp.gameName;
                        appPkg = cachedApp.gameLib;
                        appVerName = cachedApp.verName;
                        appVerCode = cachedApp.verCode;
                        flags = cachedApp.flags;
                        appIconPath = cachedApp.icon;
                        if (appIconPath != null) {
                            File iconFile = new File(cachedApp.icon);
                            if (iconFile.exists()) {
                                Bitmap bitMap = BitmapFactory.decodeFile(cachedApp.icon);
                                if (bitMap != null) {
                                    appIcon = new BitmapDrawable(getResources(), bitMap);
                                }
                            }
                        }
                    }

                    // getPackageInfo throws for a package removed since the listing; the catch at
                    // the loop's end then skips it.
                    PackageInfo pkgInfo = pkgManager.getPackageInfo(appInfoTmp.packageName, 0);




                    if (pkgInfo == null) {
                        continue;
                    }

                    if (AppListHelper.isFilteredApp(appInfoTmp)) {
                        continue;
                    }

                    if (!isInAppList(appInfoTmp.packageName)) {
                        continue;
                    }

                    if (isBlacklisted(appInfoTmp.packageName)) {
                        continue;
                    }

                    // When the cache lacks a name or icon, package and version come from the
                    // package manager; the label is filled in further down.
                    if (appName == null || appName.length() == 0 || appIcon == null) {
                        appPkg = pkgInfo.packageName;
                        appVerName = pkgInfo.versionName;
                        appVerCode = pkgInfo.versionCode;
                    }
                    AppUtils.getInstance()
                            .getApkPath(appInfoTmp.packageName);


                    if (quickMap.containsKey(appPkg)) {
                        continue;
                    }

                    // A package VersionManager already lists comes back only with status 4, or
                    // with downloadStatus 0 and no recorded apk file on disk; the null entry for
                    // this app and any other download status are skipped.
                    if (appMap.containsKey(appPkg)) {
                        if (appMap.get(appPkg) == null) {
                            continue;
                        } else if (appMap.get(appPkg).status == 4) {
                        } else {
                            if (appMap.get(appPkg).downloadStatus == 0) {
                                if (appMap.get(appPkg).apkPath != null) {
                                    if (appMap.get(appPkg).apkPath == null) {
                                        continue;
                                    }
                                    File zipFile = new File(appMap.get(appPkg).apkPath);
                                    if (zipFile.exists()) {
                                        continue;
                                    }
                                }
                            } else {
                                continue;
                            }
                        }
                    }

                    if (appName == null || appName.length() == 0) {
                        appName = appInfoTmp.loadLabel(pkgManager).toString();
                    }
                    if (appIcon == null) {
                        // Without a cache file the icon stays null here, and getView loads it on
                        // first display.
                        if (cacheFileExists == true) {
                            appIcon = pkgInfo.applicationInfo.loadIcon(getPackageManager());
                        }
                    }
                    AppItem appInfo = new AppItem("" + (appName + appPkg).hashCode(),
                            appVerName, "0", appName, appPkg, 1, 1, 0, 1);
                    appInfo.versionCode = "" + appVerCode;
                    appInfo.icon = appIcon;
                    appInfo.source = 1;

                    appInfo.iconPath = versionManager
                            .getIconPath(appInfo);
                    appInfo.iconUrl = "";
                    appInfo.description = "";
                    appInfo.downloadUrl = "";
                    appInfo.progress = 0;
                    appInfo.selected = false;
                    appInfo.count = "0";
                    appInfo.size = "0";
                    appInfo.apkPath = "";
                    appInfo.downloadStatus = 0;
                    appInfo.priority = 0;
                    appInfo.hasUpdate = false;
                    appInfo.extra = "";
                    appInfo.remark = "";
                    appInfo.type = 1;
                    appInfo.enabled = "1";
                    appInfo.extraData = null;




                    // Checked again after the item is built, since building it can take long
                    // enough for a back press or a rescan request to arrive.
                    if (backPressed) {
                        break;
                    }
                    if (!orgListLoading && listLoading) {

                        handler.removeMessages(MSG_UPDATE_APP_LIST);
                        Collections.sort(allApps, sorter);
                        Message msg = handler.obtainMessage(MSG_UPDATE_APP_LIST);
                        msg.arg1 = 0;
                        handler.sendMessage(msg);
                        break;

                    }


                    String sortKey = resHelper.toPinyin(appInfo.name).substring(0, 1).toUpperCase();
                    if (sortKey.matches("[A-Z]")) {
                        appInfo.setSortLetters(sortKey.toUpperCase());
                    } else {
                        appInfo.setSortLetters("#");
                    }

                    PackageManager pm = getApplication().getPackageManager();
                    // Apps with no launcher activity are dropped after the item is built.
                    if (pm.getLaunchIntentForPackage(appPkg) == null) {
                        continue;
                    }

                    boolean specificPkg = false;
                    if (firstPkgs != null) {
                        for (String checkPkg : firstPkgs) {
                            if (appInfo.packageName.equals(checkPkg)) {
                                specificPkg = true;
                            }
                        }
                    }
                    if (specificPkg == false) {
                        if (orgSize > insertIndex) {
                            allApps.set(insertIndex++, appInfo);
                        } else {
                            insertIndex++;
                            allApps.add(appInfo);
                        }


                        if ((allApps.size() + 1) % 10 == 0) {
                        }
                    } else {
                        if ((allApps.size() + 1) % 10 == 0) {
                        }
                    }

                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {

                    }
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }

        // If this scan is itself the requested rescan, clearing listLoading lets the adapter count
        // rows again.
        if (orgListLoading) {
            listLoading = false;
        }


        // Resetting backPressed keeps a finished back press from stopping the next scan; the final
        // sort orders allApps by the AppComparator.
        backPressed = false;
        Collections.sort(allApps, sorter);

    }

    /**
     * Builds the lists from the cached records instead of from the package manager, posting
     * snapshot copies to the handler every few items so the list fills in while the scan goes on.
     */
    private void scanCachedApps() {
        PackageManager pkgManager = null;
        pkgManager = getPackageManager();
        insertIndex = 0;
        int orgSize = allApps.size();
        try {
            Intent i = new Intent(Intent.ACTION_SENDTO);

            List<ResolveInfo> apps_new = pkgManager.queryIntentActivities(i, 0);

            i = new Intent(Intent.ACTION_VIEW);
            i.setType("vnd.android-dir/mms-sms");
            apps_new = pkgManager.queryIntentActivities(i, 0);
            if (apps_new == null || apps_new.size() == 0) {
                apps_new = pkgManager.queryIntentActivities(new Intent(Intent.ACTION_SENDTO), 0);
            }

            for (int n = 0; n < apps_new.size(); n++) {
                ResolveInfo app = apps_new.get(n);
                systemAppMap.put(app.activityInfo.packageName, true);
            }
            apps_new = pkgManager.queryIntentActivities(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);

            for (int n = 0; n < apps_new.size(); n++) {
                ResolveInfo app = apps_new.get(n);
                systemAppMap.put(app.activityInfo.packageName, true);

            }

            apps_new = pkgManager.queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0);

            for (int n = 0; n < apps_new.size(); n++) {
                ResolveInfo app = apps_new.get(n);
                systemAppMap.put(app.activityInfo.packageName, true);
            }
        } catch (Exception e1) {

        }

        try {

            // Setting listLoading empties the visible list until the first partial update clears
            // it again.
            listLoading = true;
            recommendApps.clear();
            VersionManager.getInstance().init(AddPrivGameActivity.this);
            // Packages placed in the recommended section, so the alphabetical pass below skips
            // them.
            Set<String> glist = new HashSet<String>();
            if (GlobalConfigManager.getChannel(context) == 93) {
                countInitialApps();
                Set<String> pkgSet = pkgCounts.keySet();
                Iterator<String> pkg;

                for (pkg = pkgSet.iterator(); pkg.hasNext(); ) {
                    String currPkg = pkg.next();

                    if (appMap.containsKey(currPkg)) {
                        continue;
                    }
                    if (isPreset(currPkg)) {
                        continue;
                    }

                    try {
                        AppItem appInfo = null;
                        // toAppInfo returns null for packages the filters reject and for packages
                        // no longer installed; those are skipped.
                        if (cacheIndex.containsKey(currPkg)) {
                            Integer order = cacheIndex.get(currPkg);
                            appInfo = toAppInfo(cacheApps.get(order));
                        }

                        if (appInfo == null) {
                            continue;
                        }
                        if (glist.contains(appInfo.packageName)) {
                            continue;
                        }

                        recommendApps.add(appInfo);
                        glist.add(appInfo.packageName);

                        // A snapshot is posted when recommendApps reaches 9, 19, 29 and so on
                        // items, with arg1 set to that count.
                        if ((recommendApps.size() + 1) % 10 == 0) {
                            Collections.sort(allApps, sorter);
                            handler.removeMessages(MSG_UPDATE_APP_LIST);
                            Message msg = handler.obtainMessage(MSG_UPDATE_APP_LIST);
                            msg.arg1 = recommendApps.size();
                            msg.obj = Pair.create(new ArrayList<AppItem>(allApps), new ArrayList<AppItem>(recommendApps));
                            handler.sendMessage(msg);
                        }

                    } catch (Exception e) {
                        Log.d("AddPrivGameActivity", String.valueOf(e.getLocalizedMessage()));
                    }

                }

                this.recommendApps = sortByGroup(this.recommendApps);

            } else {
                for (int i = 0; i < presetPackages.length; i++) {

                    if (!isInAppList(presetPackages[i])) {
                        continue;
                    }
                    if (appMap.containsKey(presetPackages[i])) {
                        continue;
                    }

                    if (isPreset(presetPackages[i])) {
                        continue;
                    }
                    try {
                        AppItem appInfo = null;
                        if (cacheIndex.containsKey(presetPackages[i])) {
                            Integer order = cacheIndex.get(presetPackages[i]);
                            appInfo = toAppInfo(cacheApps.get(order));
                        }

                        if (appInfo == null) {
                            continue;
                        }
                        // Outside channel 93, only presets accepted by addRecentPkg, at most ten,
                        // become recommended.
                        if (!addRecentPkg(appInfo.packageName)) {
                            continue;
                        }

                        recommendApps.add(appInfo);
                        glist.add(appInfo.packageName);

                        if ((recommendApps.size() + 1) % 10 == 0) {
                            handler.removeMessages(MSG_UPDATE_APP_LIST);
                            Message msg = handler.obtainMessage(MSG_UPDATE_APP_LIST);
                            msg.arg1 = recommendApps.size();
                            msg.obj = Pair.create(new ArrayList<AppItem>(allApps), new ArrayList<AppItem>(recommendApps));
                            handler.sendMessage(msg);
                        }

                    } catch (Exception e) {
                        Log.e("AddPrivGameActivity", String.valueOf(e.getLocalizedMessage()));
                    }
                }
            }
            int initSize = 0;

            // refreshAppMap calls this only when cacheApps is non-empty, so the loop bound is the
            // number of cache records.
            if (cacheApps != null && cacheApps.size() > 0) {
                initSize = cacheApps.size();
            } else {
                initSize = presetPackages.length;
            }

            for (int i = 0; i < initSize; i++) {

                CachedAppInfo appInfoTmp = cacheApps.get(i);

                // Filters in order: black list, app list, already known to VersionManager, already
                // recommended, system handler or .stk suffix, and firstPkgs or DEFAULTRECOMM.
                if (isBlacklisted(appInfoTmp.gameLib)) {
                    continue;
                }
                if (!isInAppList(appInfoTmp.gameLib)) {
                    continue;
                }

                if (appMap.containsKey(appInfoTmp.gameLib)) {
                    continue;
                }

                if (glist.contains(appInfoTmp.gameLib)) {
                    continue;
                }

                if (isExcluded(appInfoTmp.gameLib)) {
                    continue;
                }
                if (isPreset(appInfoTmp.gameLib)) {
                    continue;
                }

                AppItem appInfo = toAppInfo(appInfoTmp);
                if (appInfo == null) continue;
                if (orgSize > insertIndex) {
                    allApps.set(insertIndex++, appInfo);
                } else {
                    insertIndex++;
                    allApps.add(appInfo);
                }


                // A snapshot is posted when the total plus one is a multiple of 10: with 3
                // recommended and 6 others the total is 9, so the update carries arg1 9.
                if ((allApps.size() + recommendApps.size() + 1) % 10 == 0) {
                    Collections.sort(allApps, sorter);
                    handler.removeMessages(MSG_UPDATE_APP_LIST);
                    Message msg = handler.obtainMessage(MSG_UPDATE_APP_LIST);
                    msg.arg1 = recommendApps.size() + allApps.size();
                    msg.obj = Pair.create(new ArrayList<AppItem>(allApps), new ArrayList<AppItem>(recommendApps));
                    handler.sendMessage(msg);
                }
            }

        } catch (Exception e3) {
            Log.e("AddPrivGameActivity", String.valueOf(e3.getLocalizedMessage()));
        }

        // Clearing listLoading lets getCount count the live lists that MSG_REFRESH_UI attaches
        // next.
        if (listLoading) {
            listLoading = false;
        }


        backPressed = false;
        Collections.sort(allApps, sorter);

    }

    /**
     * Checks firstPkgs when it was given, and otherwise the DEFAULTRECOMM list; with neither it
     * returns false.
     */
    boolean isPreset(String pkgName) {
        if (firstPkgs == null) {
            if (recommendPkgs != null) {
                for (String pkg : recommendPkgs) {
                    if (pkgName.equals(pkg)) {
                        return true;
                    }
                }
            }
        } else {
            for (String pkg : firstPkgs) {
                if (pkgName.equals(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    private AppItem toAppInfo(CachedAppInfo cachedApp) {
        AppItem appInfo = null;

        // The local sortLetters holds the apk path from getApkPath, and it becomes the item's
        // apkPath below.
        String sortLetters = AppUtils.getInstance().getApkPath(cachedApp.gameLib);
        if ((cachedApp.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                && (sortLetters == null || !sortLetters.startsWith("/data/app"))) {
            // System apps that were not updated are shown only as recommended presets.
            if (addRecentPkg(cachedApp.gameLib) == false) {
                return null;
            }
        }


        // The same rule as the installed scan: a package already known comes back only with status
        // 4, or with downloadStatus 0 and no apk file on disk.
        if (!appMap.containsKey(cachedApp.gameLib)) {
        } else if (appMap.get(cachedApp.gameLib) == null) {
            return null;
        } else if (appMap.get(cachedApp.gameLib).status == 4) {
        } else {
            if (appMap.get(cachedApp.gameLib).downloadStatus == 0) {
                if (appMap.get(cachedApp.gameLib).apkPath != null) {
                    if (appMap.get(cachedApp.gameLib).apkPath == null) {
                        return null;
                    }
                    File zipFile = new File(appMap.get(cachedApp.gameLib).apkPath);
                    if (zipFile.exists()) {
                        return null;
                    }
                }
            } else {
                return null;
            }
        }

        Drawable icon = null;
        String name = cachedApp.gameName;
        String pkgName = cachedApp.gameLib;
        String verName = cachedApp.verName;
        int verCode = cachedApp.verCode;

        if (cachedApp.icon != null) {
            File iconFile = new File(cachedApp.icon);
            if (iconFile.exists()) {
                Bitmap bitMap = BitmapFactory.decodeFile(cachedApp.icon);
                if (bitMap != null) {
                    icon = new BitmapDrawable(getResources(), bitMap);
                }
            }
        }




        if (pkgManager == null) {
            pkgManager = getPackageManager();
        }
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = pkgManager.getPackageInfo(cachedApp.gameLib, 0);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        } catch (Exception e) {
        }

        // A package that is no longer installed yields null, so stale cache records drop out of
        // the list.
        if (pkgInfo == null) {
            return null;
        }

        // When the cached icon or name is missing, all the fields come from the package manager,
        // including a freshly loaded icon.
        if (icon == null || name == null) {
            if (pkgInfo != null) {
                name = pkgInfo.applicationInfo.loadLabel(pkgManager).toString();
                pkgName = pkgInfo.packageName;
                verName = pkgInfo.versionName;
                verCode = pkgInfo.versionCode;
                icon = pkgInfo.applicationInfo.loadIcon(pkgManager);
            } 
        }



        if (versionManager == null) {
            versionManager = VersionManager.getInstance();
            versionManager.init(AddPrivGameActivity.this);
        }


        appInfo = new AppItem("" + (name + pkgName).hashCode(),
                verName, "0", name, pkgName, 1, 1, 0, 1);
        appInfo.versionCode = "" + verCode;
        appInfo.icon = icon;
        appInfo.source = 1;

        appInfo.iconPath = versionManager
                .getIconPath(appInfo);
        appInfo.iconUrl = "";
        appInfo.description = "";
        appInfo.downloadUrl = "";
        appInfo.progress = 0;
        appInfo.selected = false;
        appInfo.count = "0";
        appInfo.size = "0";
        appInfo.apkPath = sortLetters;
        appInfo.downloadStatus = 0;
        appInfo.priority = 0;
        appInfo.hasUpdate = false;
        appInfo.extra = "";
        appInfo.remark = "";
        appInfo.type = 1;
        appInfo.enabled = "1";
        appInfo.extraData = null;
        // Cached records carry their own sort letters, so no pinyin conversion happens here.
        appInfo.setSortLetters(cachedApp.getSortLetters());

        return appInfo;
    }

    private void bindViews() {
        getPackageName();
        backText = (TextView) findViewById(R.id.add_game_tv_back);

        // The back label and the no-app text are set from this app's string resources.
        backText.setText(R.string.priv_add_to_sz);

        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.add_main_layout);
        VmCapFlagBase.setBackgroundColor(mainLayout, FlavorUtil.getColor(context,"add_game_full_bg_color"), "add_main_layout");

        backIcon = (ImageView) findViewById(R.id.iv_back);
        backIcon.setImageDrawable(getResources().getDrawable(R.drawable.button_back));

        noAppText = (TextView) findViewById(R.id.add_game_no_apk_text);
        noAppText.setText(R.string.no_installed_app);
        noAppLayout = (View) findViewById(R.id.add_game_no_apk_layout);
        loadingBar = (ProgressBar) findViewById(R.id.add_game_loading_progressBar);

        loadingBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.sg_progressbar_style));

        
        listView = (ListView) findViewById(R.id.add_game_lv);
        listLayout = (View) findViewById(R.id.add_game_list_layout);
    }

    private void bindListeners() {

        // The back text gets the handler only when the back icon is missing; either handler flags
        // the back press so a running scan stops before finish.
        if (backIcon != null) {
            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    backPressed = true;
                    finish();

                }
            });
        } else {
            backText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    backPressed = true;
                    finish();

                }
            });
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // The last visible position and on-screen y at which the hint was shown; the hint
            // repeats only when both have changed, and both reset whenever the list is not idle at
            // its end.
            int oldLptV = 0;
            int oldMinY = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Shows a loading hint once when the end of a partially loaded list is reached.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1
                        && totalCount > 0) {
                    // Reads the y coordinate of the last visible child, to tell a new end-of-list
                    // stop from a repeated one at the same place.
                    View vv = view.getChildAt(view.getChildCount() - 1);
                    int[] location = new int[2];
                    vv.getLocationOnScreen(location);
                    int mainV = location[1];

                    if (view.getLastVisiblePosition() != oldLptV && oldMinY != mainV) {
                        String textLoading = view.getContext().getResources().getString(R.string.loading);
                        Toast.makeText(view.getContext(), textLoading, 500).show();
                        oldLptV = view.getLastVisiblePosition();
                        oldMinY = mainV;
                        return;
                    }
                }
                oldLptV = 0;
                oldMinY = 0;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Row views cached in the row's tag, so a recycled row skips its findViewById lookups.
     */
    class ViewHolder {

        View headerLayout;
        View header2Layout;
        TextView headerText;
        TextView header2Text;
        ImageView appIcon;
        TextView appName;
        View addButton;
        View divider;
        View itemLayout;
        
        View topFill;
        View bottomFill;
        View headerTopFill;
		
    }

    /**
     * Reloads the list and closes the loading dialog; waitForAppList also calls this when it gives
     * up.
     */
    @Override
    public void onClose() {
        handler.removeMessages(MSG_ON_RESUME);
        handler.sendEmptyMessageDelayed(MSG_ON_RESUME, 0);
        dismissDialog();
    }

    /**
     * Builds the dialog once and reuses it until dismissDialog drops it; touches outside and the
     * back key cannot close it.
     */
    public void showLoadingDialog() {

        if (loadingDialog == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = (View) inflater.inflate(R.layout.custom_progress_dialog, null, false);
            ImageView imageView = (ImageView) layout.findViewById(R.id.custom_progress_dialog_img);

            Drawable mDrawable = getResources().getDrawable(R.drawable.spinner);
            imageView.setImageDrawable(mDrawable);
            Animation anima = AnimationUtils.loadAnimation(this, R.anim.progress_animator);
            imageView.startAnimation(anima);

            TextView textView = (TextView) layout.findViewById(R.id.progress_note);
            textView.setText(R.string.loading3);

            loadingDialog = new Dialog(this, R.style.custom_dialog_theme);

            loadingDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_transparent_bg));
            loadingDialog.setContentView(layout);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });

            LinearLayout llInfo = (LinearLayout) layout.findViewById(R.id.ll_more_info);
            ImageView imgInfo = (ImageView) layout.findViewById(R.id.iv_more_info);
        }

        if (loadingDialog.isShowing() == false) {
            loadingDialog.show();
        }
    }


    /**
     * Nulling loadingDialog makes the next showLoadingDialog build a fresh one.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    /**
     * The pid comes from the "gameInfo" preferences, read in MODE_MULTI_PROCESS from API 11 on so
     * that values another process wrote are seen; with no stored pid the default 0 is compared.
     */
    public boolean isGameProcessRunning(String pkgName) {
        SharedPreferences sharedPreferences = getSharedPreferences("gameInfo",
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        int currentGameProcess = sharedPreferences.getInt("currentGameProcess", 0);
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> it = processList.iterator();
        while (it.hasNext()) {
            ActivityManager.RunningAppProcessInfo runningProcess = it.next();
            if (currentGameProcess == runningProcess.pid ) {
                return true;
            }
        }

        return false;
    }

    // Fills cacheAppMap from the glist entries of cache_list.config.
    private void loadCacheConfig() {
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.init(AddPrivGameActivity.this);
        String cachePath = versionManager.getCachePath() + "game_res/3rd/config/cache_list.config";
        File cacheFile = new File(cachePath);
        // Parses once per activity: a non-empty map or a missing file returns at once.
        if (cacheAppMap.size() > 0) {
            return;
        }
        if (!cacheFile.exists()) {
            return;
        }
        String content = "";
        try {
            InputStreamReader reader = new InputStreamReader(new FileInputStream(cacheFile), "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;
            // Lines are joined without separators, which is enough for XML whose tags carry the
            // data in attributes.
            while ((line = bufferedReader.readLine()) != null) {
                content = content + line;
            }
            reader.close();
        } catch (Exception e) {
            Log.d("AddPrivGameActivity", "e=" + e);
        }
        getPackageManager();
        ByteArrayInputStream stream;
        try {
            if (content.trim().equals("")) {
                return;
            }
            stream = new ByteArrayInputStream(content.getBytes());
        } catch (Exception e) {
            Log.d("AddPrivGameActivity", "parseAppDetails e" + e);
            e.printStackTrace();
            return;
        }
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(stream, "UTF-8");
            // Each glist start tag becomes one record. A bad gver sets both version and flags to
            // 0, while only a bad flag sets just flags to 0: gver "12" with flag "x" gives 12 and
            // 0.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("glist")) {
                    String verCodeText = parser.getAttributeValue(null, "gver");
                    String verName = parser.getAttributeValue(null, "gvname");
                    String gameName = parser.getAttributeValue(null, "gname");
                    String libName = parser.getAttributeValue(null, "glib");
                    parser.getAttributeValue(null, "savepath");
                    String iconPath = parser.getAttributeValue(null, "ppath");
                    String flagText = parser.getAttributeValue(null, "flag");
                    int verCode;
                    int flags;
                    try {
                        verCode = Integer.parseInt(verCodeText);
                        try {
                            flags = Integer.parseInt(flagText);
                        } catch (Exception e) {
                            flags = 0;
                        }
                    } catch (Exception e) {
                        verCode = 0;
                        flags = 0;
                    }
                    CachedAppInfo cachedApp = new CachedAppInfo(libName, gameName, verCode, verName, iconPath, flags);
                    // Keyed by glib, so a repeated package keeps its last record.
                    cacheAppMap.put(libName, cachedApp);
                }
            }
            stream.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the same cache file and filters it, then indexes positions by gameLib; a repeated
     * gameLib keeps its last position.
     */
    private void loadCacheList() {
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.init(AddPrivGameActivity.this);
        cacheApps = AppListHelper.loadGameList(this, versionManager.getCachePath() + "game_res/3rd/config/cache_list.config");
        cacheApps = AppListHelper.filterGameList(this, cacheApps, false);
        cacheIndex = new HashMap<String, Integer>();
        for (int i = 0; i < cacheApps.size(); i++) {
            cacheIndex.put(cacheApps.get(i).gameLib, i);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // The init-finished action is handled only while initFinished is true, and handling
            // resets it, so one broadcast is acted on per setting.
            if (initFinished && intent.getAction().equals("com.galtenor.kxqp.action.init.finish")) {

                initFinished = false;
                intent.getStringExtra("pkg");

                handler.removeMessages(MSG_WHILE_GAME_RUNNING);
                handler.removeMessages(MSG_INSTALL_APP);

                handler.sendEmptyMessageDelayed(MSG_INSTALL_APP, 500);
            } else if (intent.getAction().equals("com.galtenor.kxqp.action.update.cacheap")) {

                handler.removeMessages(MSG_ON_RESUME);
                handler.sendEmptyMessageDelayed(MSG_ON_RESUME, 0);
            } else if ((AddPrivGameActivity.this.context.getPackageName() + ".b64.action.addList.done").equals(intent.getAction())) {
                Log.d("AddPrivGameActivity", "boadcast .b64.action.addList.done from=" + intent.getIntExtra("from", -1));
                if (intent.getIntExtra("from", -1) == 2) {
                    String pkg = intent.getStringExtra("pkg");
                    handler.removeMessages(MSG_ADD_GAME_FINISH);
                    Message msg = handler.obtainMessage(MSG_ADD_GAME_FINISH);
                    msg.obj = pkg;
                    handler.sendMessage(msg);

                    handler.removeMessages(MSG_INSTALL_APP);
                    Message msg2 = handler.obtainMessage(MSG_INSTALL_APP);
                    msg2.arg1 = 0;
                    msg2.obj = pkg;
                    handler.sendMessageDelayed(msg2, 500);
                }
            }
        }
    };

    /**
     * Orders items by their index in PresetConfig.packages, with absent packages counted as
     * Integer.MAX_VALUE. Indices are never negative, so 3 against an absent package gives 3 minus
     * 2147483647, with no overflow.
     */
    Comparator<AppItem> appComparator = new Comparator<AppItem>() {
        @Override
        public int compare(AppItem f1, AppItem f2) {
            return compareItems(f1, f2);
        }

        public int compareItems(AppItem f1, AppItem f2) {

            boolean pkgInList1 = false;
            int idx1 = Integer.MAX_VALUE;
            boolean pkgInList2 = false;
            int idx2 = Integer.MAX_VALUE;
            for (int i = 0; i < PresetConfig.packages.length; i++) {
                if (TextUtils.equals(f1.packageName, PresetConfig.packages[i])) {
                    idx1 = i;
                    pkgInList1 = true;
                }
                if (TextUtils.equals(f2.packageName, PresetConfig.packages[i])) {
                    idx2 = i;
                    pkgInList2 = true;
                }
                if (pkgInList1 && pkgInList2) {
                    break;
                }
            }

            return idx1 - idx2;
        }

    };
    /**
     * Each retry adds 1000 ms, and the check is strict, so the call that finds waitedMs at 31000
     * gives up after 31 one-second retries.
     */
    final long waitTimeoutMs = 30000L;
    long waitedMs = 0L;
    private Thread cacheThread = null;
    private Thread scanThread = null;

    // Retries every second until the app list is readable, giving up after waitTimeoutMs.
    private void waitForAppList() {
        // On timeout, a guide tip is cleared when a phone resource URL exists, and onClose reloads
        // the list anyway.
        if (waitedMs > waitTimeoutMs) {
            if(!TextUtils.isEmpty(AppListHelper.getPhoneResUrl(this))){
                AppListHelper.clearGuideTip(this);
            }
            onClose();
            return;
        }
        String dirPath = GuidelinePresenter.getResourceDir(this) + AppListHelper.buildAppListKey(this, "_applist");
        File file = new File(dirPath);
        // When the guideline resources are present, the guide from the first phone model of this
        // manufacturer is shown once, with no retry scheduled.
        if (file.exists() && file.isDirectory()) {
            String manuFacturer = ManufacturerInfo.getManufacturer(this);
            ArrayList<PhoneModel> phoneModelList = PhoneModel.getModelsByManufacturer(manuFacturer);
            if (phoneModelList != null && !phoneModelList.isEmpty()) {
                AppInfo app = phoneModelList.get(0).getAppInfo(3);
                if (app != null) {
                    GuidelinePresenter.showGuideline(manuFacturer, dirPath, app.getPackageName(), app.getActivityName(), this, 0, false, app.getHintText(this), app.getKeyOfNoProp());
                }
            }
        } else {
            Log.e("AddPrivGameActivity", file.getAbsolutePath() + " is not exists");
            // Without a resource URL there is nothing to wait for, so the list is reloaded at
            // once; otherwise the dialog stays up and the check repeats a second later.
            if (TextUtils.isEmpty(AppListHelper.getPhoneResUrl(this))) {
                onClose();
            } else {
                showLoadingDialog();
                handler.sendEmptyMessageDelayed(MSG_WAIT_FOR_APP_LIST, 1000);
                waitedMs += 1000;
            }
        }
    }

    /**
     * Loads the ARM info, then downloads the apk the bean describes before installing; a missing
     * bean or a failed load shows a "please wait" toast instead.
     */
    private void confirmAndInstall(final AppItem finalItem, final String installPkgName, final boolean notSupportFor64) {
        Arm64Utils.getInstance().loadArmInfo(context, new Arm64Utils.ArmInfoCallback() {
            @Override
            public void onSuccess() {
                ArmBean bean = Arm64Utils.findArmBean(context, installPkgName);
                if (bean != null) {
                    Arm64Utils.setLastErrorCode(104);
                    bean.setUid(0);
                    bean.setClickPkg(installPkgName);
                    Arm64Utils.checkAndDownloadApk(context, bean, null, new Arm64Utils.ProgressCallback() {
                        @Override
                        public void onSuccess() {
                            installApp(finalItem, notSupportFor64 && !AppConstants.SUPPORTED_64BIT_PKGS.contains(installPkgName));
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            Log.d("AddPrivGameActivity", "onFailed: " + errorMsg);
                            // After a failed download, the add still goes ahead only when the
                            // failure text is "dialog_click_left".
                            if (TextUtils.equals(errorMsg, "dialog_click_left")) {
                                installApp(finalItem, notSupportFor64 && !AppConstants.SUPPORTED_64BIT_PKGS.contains(installPkgName));
                            }
                        }
                    });
                } else {
                    String text = context.getResources().getString(R.string.we_handing_wait);
                    ToastUtil.showToast(context, text);
                }
            }
            @Override
            public void onFailure(String errorMsg) {
                Log.d("AddPrivGameActivity", "onFailed: " + errorMsg);
                String text = context.getResources().getString(R.string.we_handing_wait);
                ToastUtil.showToast(context, text);
            }
        });
    }

    /**
     * Opens the apk as a zip and reports whether it has no top-level classes.dex; the zip is
     * closed in the finally block, and an unreadable file throws IOException to the caller.
     */
    private static boolean hasNoDexEntry(String apkPath) throws IOException {
        ZipFile zip = new ZipFile(apkPath);
        try {
            return zip.getEntry("classes.dex") == null;
        } finally {
            zip.close();
        }
    }

    /**
     * Shows the shortcut dialog on the calling thread, then does the add on pool threads.
     * runXposedScript chooses between launching an activity in the ".b64" package and adding
     * through PlatSdk.
     */
    private void installApp(final AppItem appItem, final boolean runXposedScript) {
        if (AddPrivGameActivity.cacheMode != 0 && cacheFlag == -1) {
            if (shortcutHelper == null) {
                shortcutHelper = new ShortcutHelper();
            }
            shortcutHelper.showDialog(this, appItem.packageName);


        } else {
            // In this branch, entries for this package are taken out of AppShortcutGridAdapter's
            // static recommNum list before the dialog is shown.
            List<AppItem> recommNum = AppShortcutGridAdapter.recommNum;
            if (recommNum != null && recommNum.size() > 0) {

                for (int i = 0; i < recommNum.size(); i++) {
                    if (recommNum.get(i).packageName.equals(appItem.packageName)) {
                        recommNum.remove(i);
                    }
                }
                AppShortcutGridAdapter.recommNum = recommNum;

            }
            shortcutHelper = new ShortcutHelper();
            shortcutHelper.showDialog(this, appItem.packageName);
        }

        final Runnable runnableInner = new Runnable() {
            @Override
            @SuppressLint("InvalidWakeLockTag")
            public void run() {
                try {
                    PowerManager pm = (PowerManager)
                            getSystemService(Context.POWER_SERVICE);
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    // A bright screen lock with ON_AFTER_RELEASE keeps the screen on while the add
                    // runs and briefly after it ends.
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AddPrivGameActivity");

                    wakeLock.acquire();

                    boolean add_success = false;
                    String OrginApkFile = null;
                    // A supported 64-bit app uses the apk path from Arm64Utils when that file
                    // exists, and null otherwise.
                    boolean supported64 = AppConstants.SUPPORTED_64BIT_PKGS.contains(appItem.packageName);
                    if (supported64 && Arm64Utils.is64BitApp(context, appItem.packageName)) {
                        OrginApkFile = Arm64Utils.getApkPath(context, appItem.packageName);
                        File down64bitApk = new File(OrginApkFile);
                        Log.d("AddPrivGameActivity", "file = " + down64bitApk.exists() + ", " + OrginApkFile);
                        if (!down64bitApk.exists()) {
                            OrginApkFile = null;
                        }
                    } else {
                        AppUtils.getInstance();
                        // For other apps, with an inner apk path, the Arm64Utils path is used,
                        // copied first when it is missing; the copy wins when it exists, and null
                        // remains when neither file exists.
                        String newInnerApkPath = AppUtils.getInnerApkPath(context, appItem.packageName);
                        if (!TextUtils.isEmpty(newInnerApkPath)) {
                            OrginApkFile = Arm64Utils.getApkPath(context, appItem.packageName);

                            File innerApk = new File(OrginApkFile);
                            boolean innerApkExist = innerApk.exists();
                            Log.d("AddPrivGameActivity", "addPriApp innerApkPath = " + OrginApkFile + ", exists = " + innerApkExist);
                            String copiedApkFilePath = null;
                            if (!innerApkExist) {
                                copiedApkFilePath = FileCopyUtil.copyApk(context, appItem.packageName, true);
                            }
                            if (!TextUtils.isEmpty(copiedApkFilePath) && new File(copiedApkFilePath).exists()) {
                                OrginApkFile = copiedApkFilePath;
                            } else if (!innerApk.exists()) {
                                OrginApkFile = null;
                            }
                        }
                    }
                    appItem.setImporting(true);
                    // An apk with no classes.dex is refused with a toast and the wake lock
                    // released. A null path throws from new File and ends in the catch below.
                    if (new File(OrginApkFile).isFile() && new File(OrginApkFile).exists()
                            && hasNoDexEntry(OrginApkFile)) {
                        Log.d("AddPrivGameActivity", "no classes.dex continue apk = " + OrginApkFile);
                        String notCompatible = context.getResources().getString(R.string.old_version_not_support);
                        AddPrivGameActivity.this.handler.removeMessages(MSG_SHOW_TOAST);
                        Message toastMsg = AddPrivGameActivity.this.handler.obtainMessage(MSG_SHOW_TOAST);
                        toastMsg.obj = String.format(notCompatible, appItem.name);
                        AddPrivGameActivity.this.handler.sendMessage(toastMsg);
                        AddPrivGameActivity.this.dismissDialog();
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                        return;
                    }
                    // Here the add is handed to an activity in the ".b64" package and counted as
                    // successful. Its completion comes back as the receiver's add-list-done
                    // broadcast with from 2.
                    if (runXposedScript) {
                        final Intent intent = new Intent();
                        intent.setComponent(new ComponentName(context.getPackageName() + ".b64", "com.galtenor.kxqp.sdk.PermissionRequestActivity"));
                        intent.setPackage(context.getPackageName() + ".b64");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("type", 6);
                        intent.putExtra("path", appItem.getPath());
                        intent.putExtra("pkg", appItem.packageName);
                        intent.putExtra("from", 2);
                        add_success = true;
                        // startActivity is posted to the main thread from this pool thread.
                        ThreadPoolManager.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                context.startActivity(intent);
                            }
                        });
                    } else {
                        // The package is first recorded with from 4 through AddPathRecordUtil,
                        // then PlatSdk.addApk returns whether the add worked.
                        PlatSdk.getInstance().prepareAdd(appItem.packageName);
                        AddPathRecordUtil.setFrom(4);
                        AddPathRecordUtil.setPkg(appItem.packageName);
                        add_success = PlatSdk.getInstance().addApk(AddPrivGameActivity.this, OrginApkFile, true);
                    }

                    // A package VersionManager already lists has its entry updated in both the
                    // current list path and the default list path; a new package gets its icon
                    // saved, any older entry replaced, and is added.
                    if (add_success && appMap.containsKey(appItem.packageName) == true) {

                        Map<String, String> extra = new HashMap<String, String>();
                        extra.put("gtype", String.valueOf(1));
                        extra.put("cid", String.valueOf(0));
                        extra.put("savepath", OrginApkFile);
                        extra.put("importFromSdCard", String.valueOf(true));
                        versionManager.updateApp(appItem.id, appItem.packageName, extra, versionManager.getListPath(runXposedScript), true);
                        versionManager.updateApp(appItem.id, appItem.packageName, extra, versionManager.getDefaultListPath(), true);
                    } else if (add_success) {
                        Bitmap bitMap = AppUtils.toBitmapDrawable(appItem.icon, context).getBitmap();
                        String iconPath = appItem.iconPath;
                        AppUtils.saveBitmap(bitMap, iconPath);
                        appItem.extraData = null;

                        appItem.apkPath = OrginApkFile;
                        if (versionManager.hasApp(appItem.packageName, -1, 0, runXposedScript)) {
                            versionManager.removeApp(appItem.packageName, runXposedScript);
                        }
                        versionManager.addApp(appItem, runXposedScript);
                    }

                    if (add_success) {
                        AppUtils.getInstance().onAppAdded(AddPrivGameActivity.this, appItem.packageName);
                        if (AppUtils.getInstance().needRefreshShortcut(appItem.packageName, AddPrivGameActivity.this)) {
                            AppUtils.getInstance().refreshShortcut(AddPrivGameActivity.this);
                        }
                    }

                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    // The package state is set to added whether or not the add worked.
                    versionManager.setState(appItem.packageName, VersionManager.STATE_ADDED);
                    // In the runXposedScript case these messages are left to the receiver, which
                    // sends them when the ".b64" package reports back.
                    if (!runXposedScript) {

                        handler.removeMessages(MSG_ADD_GAME_FINISH);
                        Message msg = handler.obtainMessage(MSG_ADD_GAME_FINISH);
                        msg.obj = appItem.packageName;
                        handler.sendMessage(msg);

                        handler.removeMessages(MSG_INSTALL_APP);
                        Message msg2 = handler.obtainMessage(MSG_INSTALL_APP);
                        // arg1 of 0 tells MSG_INSTALL_APP the add worked, which also triggers the
                        // downloading-state broadcast; 1 means it failed.
                        msg2.arg1 = add_success ? 0 : 1;
                        if (add_success) {
                            msg2.obj = appItem.packageName;
                        }
                        handler.sendMessageDelayed(msg2, 500);
                    }
                    // For this one hard-coded package, a successful add is followed by comparing
                    // the proxy's installed sourceDir with the apk; when they differ,
                    // PlatSdk.updateApk runs.
                    if (add_success && appItem.packageName.equals("com.tencent.mm")) {
                        PackageInfo info = PackageManagerProxy.getInstance().getPackageInfo("com.tencent.mm", 0);
                        if (info != null && info.applicationInfo != null && !TextUtils.isEmpty(info.applicationInfo.sourceDir)
                                && !Arm64Utils.isSameApk(context, "com.tencent.mm", info.applicationInfo.sourceDir)) {
                            PlatSdk.updateApk(context, "com.tencent.mm", 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    // A success already sent before the exception is kept.
                    if (!handler.hasMessages(MSG_INSTALL_APP)) {
                        Message msg = handler.obtainMessage(MSG_INSTALL_APP);
                        msg.arg1 = 1;
                        handler.sendMessageDelayed(msg, 500);
                    }
                }
            }
        };
        // The add is submitted from the background pool to the computation pool, so the UI thread
        // returns at once.
        ThreadPoolManager.executeBackground(new Runnable() {
            @Override
            public void run() {
                ThreadPoolManager.executeComputation(runnableInner);
            }
        });
    }

    // Counts how many spaces already contain each package.
    private void countInitialApps() {
        galtenorApps.clear();
        // Space ids run from 1 to getSpaceCount inclusive; an app held by spaces 1 and 3 ends with
        // a count of 2.
        for (int groupId = 1; groupId <= PlatSdk.getSpaceCount(context); groupId++) {
            galtenorApps.addAll(InitialData.getInstance(context).getAppList(-1, groupId));
        }

        pkgCounts.clear();
        for (int i = 0; i < galtenorApps.size(); i++) {
            GaltenorAppInfo info = galtenorApps.get(i);
            if (!pkgCounts.containsKey(info.getAppPackageName())) {
                pkgCounts.put(info.getAppPackageName(), 1);
            } else {
                int count = pkgCounts.get(info.getAppPackageName());
                pkgCounts.put(info.getAppPackageName(), ++count);
            }
        }
    }

    private ArrayList<AppItem>[] albums;

    // Orders the list by how many spaces contain each app, most first.
    private List<AppItem> sortByGroup(List<AppItem> list) {
        // Lists shorter than two are returned as they are.
        if (list.size() < 2) {
            return list;
        }

        // Bucket count minus one holds apps found in that many spaces. Every item on this path
        // came from pkgCounts keys, so each one lands in a bucket.
        albums = new ArrayList[PlatSdk.getSpaceCount(context) + 1];
        int i;
        for (i = 0; i < albums.length; i++) {
            albums[i] = new ArrayList<AppItem>();
        }

        AppItem item;
        int count;
        Set<String> pkgSet = pkgCounts.keySet();
        for (i = 0; i < list.size(); i++) {
            item = list.get(i);
            if (pkgSet.contains(item.packageName)) {
                count = pkgCounts.get(item.packageName);
                albums[count - 1].add(item);
            }

        }

        for (i = 0; i < albums.length; i++) {
            // Within a bucket, appComparator puts packages in PresetConfig order ahead of the
            // rest.
            Collections.sort(albums[i], this.appComparator);
        }

        // The same list object is refilled from the highest bucket down: an app in 3 spaces comes
        // before one in 1 space.
        list.clear();
        for (i = albums.length - 1; i >= 0; i--) {
            list.addAll(albums[i]);
        }
        return list;
    }

}
