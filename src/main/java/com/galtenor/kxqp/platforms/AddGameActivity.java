/*
 * Lists apps the user can pick and carries a picked app through a chain of checks until it is
 * added through VersionManager and PlatSdk. onResume posts MES_ON_RESUME, and the main-looper
 * handler turns it into MSG_LOAD_APP_LIST. refreshAppList then builds itemList as recommended
 * rows, one header and sorted other rows; AppListAdapter binds them, SectionDecoration draws the
 * headings and IndexView jumps between letters. A tap goes through an optional batch-count dialog,
 * checkTipAndAdd, handleItemOnClick, checkGameLib and afterCheckNeedInstall32Wx to addApp, which
 * works on a worker thread and reports back through handler messages. A separate set of fields
 * decides when a one-time popup under the search icon appears.
 */
package com.galtenor.kxqp.platforms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.galtenor.app.AppComparator;
import com.galtenor.app.AppConfig;
import com.galtenor.app.AppItem;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.DataWatcher;
import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.ServerConfigSync;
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
import com.galtenor.kxqp.model.StartAppConfigBean;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.repository.AppRepository;
import com.galtenor.kxqp.sdk.EventLogger;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.AppListHelper;
import com.galtenor.kxqp.swipe.CachedAppInfo;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.freetrial.FreeTrialStatus;
import com.galtenor.kxqp.ui.BaseFragmentActivity;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.RecommendHelper;
import com.galtenor.kxqp.ui.deterrent.DialogBuilder;
import com.galtenor.kxqp.ui.minify.util.MinifyUtil;
import com.galtenor.kxqp.ui.provider.MultiContentProvider;
import com.galtenor.kxqp.ui.view.BatchAddingSameAppView;
import com.galtenor.kxqp.ui.view.IndexView;
import com.galtenor.kxqp.ui.view.TriangleDrawable;
import com.galtenor.kxqp.util.AddAppUseTimeUtil;
import com.galtenor.kxqp.util.AddPathRecordUtil;
import com.galtenor.kxqp.util.AppInfoConverter;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.PayPathManager;
import com.galtenor.kxqp.util.PermissionRequester;
import com.galtenor.kxqp.util.PresetConfig;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.SpaceIdUtils;
import com.galtenor.kxqp.util.StartOrAddAppCheckUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.UpdateChecker;
import com.galtenor.kxqp.util.style.StatusBarStyleUtil;
import com.galtenor.kxqp.widget.adapter.BaseRecyclerAdapter;
import com.galtenor.kxqp.widget.adapter.CommonViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the back, search and VIP-rights controls wired in initViews
 * and bindClickListeners. It also implements OnCloseListener, whose onClose reposts MES_ON_RESUME
 * and hides the loading dialog; loadInstalledAppList calls onClose directly as well.
 */
public class AddGameActivity extends BaseFragmentActivity implements
      View.OnClickListener, OnCloseListener {

    private static final String TAG = "AddGameActivity";

    /**
     * Broadcast actions the receiver below handles; it is registered for all three in onCreate and
     * unregistered in onDestroy.
     */
    private static final String ACTION_INIT_FINISH = "com.galtenor.kxqp.action.init.finish";
    private static final String ACTION_FINISH = "com.galtenor.kxqp.action.finishself";
    private static final String ACTION_REFRESH = "com.galtenor.kxqp.action.update.cacheap";

    /**
     * Handler message codes. Together with MSG_GUIDELINE_SEARCH_FUNCTION (11) further down, every
     * value used in the handler switch must stay distinct, or two cases would collide.
     */
    private static final int MES_INIT_FINISH = 1;
    private static final int MES_INIT_FINISH_REFRESH = 12;
    private static final int MES_INIT_WAITING = 3;
    private static final int MES_ON_RESUME = 0;

    private static final int MSG_SHOW_HINT_DIALOG = 8;
    private static final int MSG_LOAD_APP_LIST = 2;
    private static final int MSG_FINISH_ADD_ACTIVITY = 5;
    private static final int HANDLE_SHOW_LOADING = 10;
    private static final int MSG_LOAD_INSTALLED_APKLIST = 9;
    private static final int MES_NOTIFY_ADDAPP = 6;

    /**
     * Request code passed to ActivityCompat.requestPermissions in afterCheckNeedInstall32Wx and
     * matched in onRequestPermissionsResult; sharing the value 1 with MES_INIT_FINISH does not
     * matter because the two are never compared.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    public static String[] defaultList = PresetConfig.defaultPkgs;
    private AppComparator comparator;
    private View listLayout;
    private ImageView searchImage;
    private TextView letterText;
    private RecyclerView recyclerView;

    /**
     * Wait budget for loadInstalledAppList, where each retry adds 1000 to waitedTime. Calls made
     * with waitedTime 0, 1000, ... 30000 each schedule one more attempt, so the 32nd call sees
     * 31000, which exceeds 30000, and gives up through onClose.
     */
    final long maxWaitTime = 30000;
    /**
     * Static, so shared by all instances of the activity. Both values are overwritten in each
     * onCreate from GlobalConfigManager and read in afterCheckNeedInstall32Wx to decide whether to
     * clear AppShortcutGridAdapter.recommNum.
     */
    private static int screenType = 1, screenFlag = -1;
    /**
     * Set true after MSG_LOAD_APP_LIST builds the list, so the next onResume skips one reload and
     * resets it to false. onResume forces it false when needGenerateCache is true.
     */
    public boolean noRefresh = false;
    long waitedTime = 0;
    private boolean addOtherRecommend = false;
    /**
     * Source of the type 2 rows: RecommendHelper's common list, passed through
     * GameUtil.checkAndAddWx and sorted with comparator in refreshAppList.
     */
    private List<AppItem> searchedApps = new ArrayList<>();
    /**
     * addApp writes the extra app-info entries only for packages present as keys here; the map is
     * cleared in onDestroy.
     */
    private Map<String, AppItem> appMap = new HashMap<>();
    private Map<String, CachedAppInfo> swipeMap = new HashMap<>();
    /**
     * Source of the type 1 rows: RecommendHelper's recommended list. Its size also picks the
     * header label in buildHeaderItem, and refreshAppList empties it when the privacy setting
     * turns recommendations off.
     */
    private List<AppItem> installedApps = new ArrayList<>();
    private List<GaltenorAppInfo> appInfoList = new ArrayList<>();
    private Map<String, Integer> countByPkg = new HashMap<>();

    /**
     * Filled from the DEFAULTRECOMM extra only when the addOtherRecomm extra is true; otherwise it
     * stays null.
     */
    private ArrayList<String> defaultRecomm;
    /**
     * dataLoaded becomes true in the MES_INIT_FINISH / MES_INIT_FINISH_REFRESH handler case, after
     * which refreshAppList stops rebuilding itemList. The receiver acts on ACTION_INIT_FINISH only
     * while initWaiting is true.
     */
    private boolean initWaiting = false, dataLoaded = false;

    /**
     * Created lazily by showLoadingDialog and set back to null by hideLoading, so each show after
     * a hide inflates a fresh dialog.
     */
    private Dialog loadingDialog = null;
    private Context context;

    private LinearLayout vipRightsLayout;
    private TextView rightButton, leftButton;
    private CountDownTimer countDownTimer;

    private PackageManager packageManager;

    private TextView backTextView;
    private ImageView backImage;
    private View noAppLayout;
    private AppListAdapter adapter;
    /**
     * The same list instance is handed to AppListAdapter in initViews and again through setItems,
     * so refreshAppList edits these rows in place before passing them on.
     */
    private List<ListItem> itemList;
    /**
     * Parsed from the comma-separated first_pkgs extra in onCreate; for example "a.b,c.d" becomes
     * two entries. hasFirstPkgs records whether the extra was present and is cleared in onDestroy.
     */
    private String[] firstPkgs;
    private boolean hasFirstPkgs;
    private long startTime;
    VersionManager versionManager;
    /**
     * Set true when the screen starts leaving, either by a first back key or by finishAnimal;
     * reset in onCreate.
     */
    private boolean finishing = false;

    private ProgressBar loadingBar;
    /**
     * True only when the app list can be read but AppListHelper reports it has not been read yet;
     * recomputed in each onResume.
     */
    private boolean needGenerateCache;
    /**
     * 0 when a free trial can still be started and 1 when it cannot. updateVipRights sets it, and
     * it is attached as the value of the VIP-rights statistics events.
     */
    private int trialStatus;
    /**
     * Strings loaded from the word_list preference by loadWordList; duplicates collapse because it
     * is a set.
     */
    private Set<String> words = new HashSet<>();

    /**
     * Time of the last accepted row tap, read and updated by isDoubleClick.
     */
    private long lastClickTime;
    /**
     * Whether AppListHelper allows reading the installed-app list; forced true when
     * GlobalConfigManager does not ask for the check.
     */
    private boolean canReadAppList;


    /**
     * One list row. Type 1 rows come from installedApps and type 2 rows from searchedApps. The
     * single type 3 row is a synthetic header whose AppItem carries only a label.
     */
    private static class ListItem {
        int type; // 1: 推荐应用, 2: 其他应用, 3: 分组标题
        AppItem app;

        public int getType() {
            return type;
        }

        public AppItem getApp() {
            return app;
        }

        public ListItem(int type, AppItem app) {
            this.type = type;
            this.app = app;
        }
    }

    /**
     * Reserves space above group-start rows and paints the group band and heading into that space.
     * It reads row types and sort keys through the adapter on every layout and draw pass.
     */
    private static class SectionDecoration extends RecyclerView.ItemDecoration {

        Context context;
        Paint paint;
        AppListAdapter adapter;

        /**
         * The paint color and text size set here are overwritten in onDraw before each use, so
         * they only matter until the first draw.
         */
        public SectionDecoration(Context context, AppListAdapter adapter) {
            super();
            this.context = context;
            this.adapter = adapter;
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(context.getResources().getColor(R.color.color_333333));
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(DensityUtil.sp2px(context, 15));
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Offsets are recomputed per child by adapter position; a heading height of 0 leaves
            // the row flush against the one above.
            int position = parent.getChildAdapterPosition(view);
            int groupHeight = getHeaderHeight(position);
            outRect.top = groupHeight;
        }

        /**
         * Returns 40dp for a type 1 row at position 0, and 24dp for a type 2 row that starts its
         * letter or a type 3 header not at position 0; all other rows get 0. For rows
         * [1,1,3,2:'Apple',2:'Avocado',2:'Banana'], position 2 gets 24dp as a header. Position 3
         * gets 24dp because getPositionForLetter('A') is 3, position 4 gets 0, and position 5 gets
         * 24dp. Since getLetterAt returns -1 for position 0, a type 2 row there never starts a
         * group.
         */
        private int getHeaderHeight(int position) {
            int preLetter = adapter.getLetterAt(position);
            int nextLetter = adapter.getLetterAt(position + 1);
            // getPositionForLetter and getLetterAt both use the upper-cased first char, so each
            // group start matches its own letter.
            int preFirstPos = adapter.getPositionForLetter(preLetter);
            int itemType = ((ListItem) adapter.getItems().get(position)).getType();
            // When no type 1 rows exist, the header is inserted at index 0, so position 0 is type
            // 3 and gets no offset.
            if (position == 0 && itemType == 1) {
                return DensityUtil.dip2px(context, 40);
            } else if ((position == preFirstPos && itemType == 2) ||
                  (position != 0 && itemType == 3)) {
                return DensityUtil.dip2px(context, 24);
            } else {
                return 0;
            }
        }

        /**
         * For each visible child with a non-zero heading, non-type-1 rows get a 24dp gray band
         * directly above the view, and non-type-3 rows get text drawn into that space. The type 3
         * header gets only the band, because its label is shown by the row itself.
         */
        @Override
        public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.onDraw(canvas, parent, state);
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(view);
                int headerHeight = getHeaderHeight(position);
                if (headerHeight == 0) {
                    continue;
                }
                // A failure on one child is printed and the loop moves on to the next child.
                try {
                    ListItem item = (ListItem) adapter.getItems().get(position);
                    if (item.getType() != 1) {
                        paint.setColor(context.getResources().getColor(R.color.color_f2f2f2));
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(new RectF(0, view.getTop()
                              - DensityUtil.dip2px(context, 24), DensityUtil.getScreenWidth(context), view.getTop()), paint);
                    }
                    if (item.getType() != 3) {
                        paint.setColor(context.getResources().getColor(R.color.add_game_app_color_blue));
                        paint.setTextSize(DensityUtil.sp2px(context, 12));
                        paint.setFakeBoldText(true);
                        // A row whose sort key is empty keeps its band but gets no letter.
                        String sortKey = item.getApp().getSortKey();
                        if (!TextUtils.isEmpty(sortKey)) {
                            String group = sortKey.substring(0, 1);
                            float textY = view.getTop() - DensityUtil.dip2px(context, 12)
                                  + ((paint.getFontMetrics().bottom - paint.getFontMetrics().top) / 2
                                  - paint.getFontMetrics().bottom);
                            String hotText = context.getString(R.string.hot_app);
                            // The first recommended row shows the hot-app title at 19sp and, right
                            // after it, a smaller gray hint in parentheses instead of a letter.
                            if (position == 0 && item.getType() == 1) {
                                String text = "(" + context.getString(R.string.receive_personalized_recommendation) + ")";
                                paint.setTextSize(DensityUtil.sp2px(context, 19));
                                paint.setFakeBoldText(false);
                                canvas.drawText(hotText,
                                      DensityUtil.dip2px(context, 12), textY, paint);
                                Rect rect = new Rect();
                                // Measured while the paint is still at 19sp, so the second string
                                // starts at the right edge of the first, 12dp plus rect.right from
                                // the left.
                                paint.getTextBounds(hotText, 0, hotText.length(), rect);
                                paint.setTextSize(DensityUtil.sp2px(context, 14));
                                paint.setColor(context.getResources().getColor(R.color.color_666666));
                                canvas.drawText(text,
                                      DensityUtil.dip2px(context, 12) + rect.right, textY, paint);
                            } else {
                                // Group rows draw the first character of the sort key as stored,
                                // without the upper-casing that getLetterAt applies.
                                canvas.drawText(group,
                                      DensityUtil.dip2px(context, 12), textY, paint);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Non-static inner class, so the row click handler can reach the activity's isDoubleClick,
     * showBatchAddDialog and checkTipAndAdd.
     */
    class AppListAdapter extends BaseRecyclerAdapter<ListItem> {

        public AppListAdapter(Context context, int layoutId, List<ListItem> data) {
            super(context, layoutId, data);
        }

        /**
         * Views are recycled, so visibility and text size are reset on every bind; the header case
         * then hides the icon and button and enlarges the label.
         */
        @Override
        public void convert(CommonViewHolder holder, ListItem item) {

            ImageView imgV = (ImageView) holder.findView(R.id.add_game_iv);
            RelativeLayout mLayout = (RelativeLayout) holder.findView(R.id.game_item_ll);
            TextView button = (TextView) holder.findView(R.id.add_game_btn);
            TextView nameTv = (TextView) holder.findView(R.id.add_game_tv);
            final AppItem app = item.getApp();
            nameTv.setText(app.getLabel());
            imgV.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);

            // Reset to 16 because a holder last used for a header row still has size 19.
            nameTv.setTextSize(16);

            if (item.getType() == 3) {
                imgV.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
                nameTv.setTextSize(19);
            } else {
                // The icon is loaded from PackageManager only when the item has none cached; once
                // loaded, it is stored on the AppItem so later binds skip the lookup. If the
                // package is gone, both catches print the error and no image is requested.
                Drawable drawable = app.icon;
                if (drawable == null) {
                    PackageManager pm = context.getPackageManager();
                    try {
                        PackageInfo pInfo = pm.getPackageInfo(app.getPkgName(), 0);
                        if (pInfo != null) {
                            drawable = pInfo.applicationInfo.loadIcon(pm);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (drawable != null) {
                    ((RequestBuilder) Glide.with(imgV).asDrawable()
                          .load(drawable).placeholder(R.drawable.default_icon)).into(imgV);
                    app.icon = drawable;
                }
            }

            // The add button background is looked up by name through FlavorUtil.
            Versioning.setBackgroundDrawable(FlavorUtil.getDrawableId(context, "add_btn_bg"), button, context);

            // Header rows ignore taps, and taps within one second of the last accepted one are
            // dropped. Any exception in the add chain is printed instead of crashing the list.
            mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getType() == 3) {
                        return;
                    }
                    if (isDoubleClick()) {
                        return;
                    }
                    try {
                        boolean hasMultiApk = false;

                        // Any installed multi APK, or any engine package, sets hasMultiApk; either
                        // one suppresses the batch dialog.
                        ArrayList<String> engines = GameUtil.getMultiEnginePkgs(context, false);
                        if (MultiPayUtil.isMultiApkInstalled(context) || engines.size() > 0) {
                            hasMultiApk = true;
                        }

                        boolean ffhSwitch = PrefsHelper.getInt(context, "ext_app_info", "switch", -1) == 1;
                        DebugLog.d(TAG, "onClick: multiSwitch=" + ffhSwitch + ", " + hasMultiApk + ", " + engines.size());
                        // The batch-count dialog appears only when the ext_app_info switch is not
                        // 1, no multi APK or engine is present, and batch add is enabled; its
                        // default amount is 1. Otherwise the tap goes straight to checkTipAndAdd
                        // with the current multiOpenAmount.
                        if (!ffhSwitch && !hasMultiApk && GlobalConfigManager.isBatchAddEnabled(context)) {
                            showBatchAddDialog(context, app, 1);
                        } else {
                            checkTipAndAdd(app);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Returns the upper-cased first character of the row's sort key as an int. It returns -1
         * for position 0, positions outside the list, type 1 and type 3 rows, and empty keys. For
         * sort key "apple" at position 5, the result is 'A' (65).
         */
        public int getLetterAt(int position) {
            if (position <= 0 || position >= items.size()) {
                return -1;
            }
            try {
                ListItem item = items.get(position);
                if (item.getType() == 1 || item.getType() == 3) {
                    return -1;
                }
                String sortKey = items.get(position).getApp().getSortKey();
                if (!TextUtils.isEmpty(sortKey)) {
                    return sortKey.toUpperCase().charAt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }

        /**
         * First type-2 position whose upper-cased sort-key initial equals letter, or -1. Rows with
         * an empty sort key are skipped.
         */
        public int getPositionForLetter(int letter) {
            // Linear scan from the top on every call. SectionDecoration calls it for each visible
            // child on every offset and draw pass, so its cost grows with list length.
            for (int i = 0; i < getItemCount(); i++) {
                try {
                    ListItem item = items.get(i);
                    if (item.getType() == 1 || item.getType() == 3) {
                        continue;
                    }
                    final String sortKey = item.getApp().getSortKey();
                    if (TextUtils.isEmpty(sortKey)) {
                        continue;
                    } else {
                        if (sortKey.toUpperCase().charAt(0) == letter) {
                            return i;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return -1;
        }
    }

    /**
     * Reloads both source lists and the empty-state view on every call, but rebuilds the rows only
     * until dataLoaded turns true. Rows are built as recommended rows, then a header, then the
     * sorted other rows; excluded packages are skipped in both parts.
     */
    private void refreshAppList() {
        installedApps.clear();
        searchedApps.clear();
        installedApps.addAll(RecommendHelper.getRecommWechatList(context));
        searchedApps.addAll(RecommendHelper.getCommonList());
        GameUtil.checkAndAddWx(context, searchedApps);
        // Only the other-app list is sorted; recommended rows keep RecommendHelper's order.
        Collections.sort(searchedApps, comparator);
        if (listLayout != null) {
            listLayout.setVisibility(View.VISIBLE);
        }
        if (noAppLayout != null) {
            // The empty view counts the raw lists, before excluded packages are removed from the
            // rows.
            noAppLayout.setVisibility((searchedApps.size() + installedApps.size()) == 0 ? View.VISIBLE : View.GONE);
        }

        if (!dataLoaded) {
            itemList.clear();
            // privacy_setting_status defaults to true. When it is false, no recommended rows are
            // added and installedApps is cleared, which also switches the header label to all_app.
            boolean isAllowed = PrefsHelper.getBoolean(context, "app_info", "privacy_setting_status", true);
            if (isAllowed) {
                GameUtil.checkAndAddWx(context, installedApps);
                for (AppItem item : installedApps) {
                    if (item == null) {
                        continue;
                    }
                    if (!RecommendHelper.isExcludedPackage(context, item.packageName)) {
                        itemList.add(new ListItem(1, item));
                    }
                }
            } else {
                installedApps.clear();
            }
            // The header is inserted after excluded packages are filtered, so its count matches
            // the rows shown under it.
            int headerIndex = itemList.size();
            DebugLog.d(TAG, "handleMessage: searchedGameList=" + searchedApps.size());
            for (AppItem item : searchedApps) {
                if (RecommendHelper.isExcludedPackage(context, item.packageName)) {
                    continue;
                }
                itemList.add(new ListItem(2, item));
            }
            // The header count is the number of type 2 rows appended after headerIndex. With 3
            // recommended apps (1 excluded) and 5 other apps, itemList gets 2 type 1 rows and then
            // 5 type 2 rows. The header is inserted at index 2 with count 7 - 2 = 5.
            itemList.add(headerIndex, buildHeaderItem(itemList.size() - headerIndex));
            adapter.setItems(itemList);
            // Hides any loading dialog once the rows are in place.
            hideLoading();
        }
    }

    /**
     * The label is all_app(n) when installedApps is empty and other_app(n) otherwise. The check
     * uses the unfiltered installedApps size, not the number of type 1 rows.
     */
    private ListItem buildHeaderItem(int otherSize) {
        AppItem header = new AppItem();

        header.setLabel(installedApps.size() == 0 ? getResources()
              .getString(R.string.all_app) + "(" + otherSize + ")" : getResources()
              .getString(R.string.other_app) + "(" + otherSize + ")");
        return new ListItem(3, header);
    }

    /**
     * Opens the VIP payment page with request code 1000 and from=addGame; onActivityResult only
     * logs the outcome.
     */
    private void openPayPage() {
        Intent intent = new Intent();
        if (GlobalConfigManager.useNewPayVipPage(context)) {
            intent.setClass(context, NewPayVipActivity.class);
        } else {
            intent.setClass(context, NewPayVipActivity.class);
        }
        intent.putExtra("from", "addGame");
        startActivityForResult(intent, 1000);
        // Only the exit animation is set; 0 means no animation for the entering page.
        int slideRightOut = R.anim.slide_right_out;
        if (slideRightOut > 0) {
            overridePendingTransition(0, slideRightOut);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
    }

    /**
     * Sets up the screen in a fixed order: statistics and timing, window feature, intent extras,
     * layout and views, VersionManager, receiver, payment snapshot, then background preloading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventLogger.log(getApplicationContext(), "460", "app_add_f000", "1");
        startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        context = this;
        if (packageManager == null) {
            packageManager = getPackageManager();
        }
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        finishing = false;

        // Stored in static fields that afterCheckNeedInstall32Wx reads later.
        screenType = GlobalConfigManager.getScreenType(this);
        screenFlag = GlobalConfigManager.getScreenFlag(this);

        Intent intent = getIntent();
        String str = intent.getStringExtra("first_pkgs");
        if (str != null) {
            firstPkgs = str.split(",");
            hasFirstPkgs = true;
        } else {
            hasFirstPkgs = false;
        }
        // A launch built by newIntent carries from=stay_pop, which makes handleItemOnClick report
        // add path 6 instead of 3.
        AddPathRecordUtil.setStayPop("stay_pop".equals(intent.getStringExtra("from")));
        comparator = new AppComparator();

        setContentView(R.layout.add_game_main);
        // initViews must run first, because bindClickListeners only attaches to views that have
        // already been found.
        initViews();
        bindClickListeners();

        versionManager = VersionManager.getInstance();
        // onResume and handleItemOnClick call init again on the same singleton.
        versionManager.init(this);

        // Kept hidden until refreshAppList makes it visible.
        if (listLayout != null) {
            listLayout.setVisibility(View.GONE);
        }

        addOtherRecommend = getIntent().getBooleanExtra("addOtherRecomm",
              false);
        if (addOtherRecommend){
            defaultRecomm = getIntent().getStringArrayListExtra("DEFAULTRECOMM");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_INIT_FINISH);
        filter.addAction(ACTION_REFRESH);
        filter.addAction(ACTION_FINISH);

        // Registered for the three actions above; onDestroy unregisters it.
        registerReceiver(receiver, filter);

        // Snapshot of whether any pay mode is on at creation. addApp compares it with the current
        // state and clears AppConfig.payStateSynced when a pay mode has been turned on since then.
        payEnabled = PayUtil.isFreePayAllowed(context)
              || PayUtil.isSupported(context) || PayUtil.isSupported(context) || PayUtil.isSupported(context);

        loadWordList();

        // Preloading and hot-list loading run on the IO pool so onCreate does not block the main
        // thread; nothing in this activity waits for them.
        ThreadPoolManager.runOnIoThread(new Runnable() {
            @Override
            public void run() {
                versionManager.preload();
                RecommendHelper.loadHotList(context);
                RecommendHelper.checkNeedQueryApplicationInfo(context);
            }
        });
    }

    /**
     * Reads a JSON object of the form {"data":[...]} from preferences and adds each string to
     * words. An empty preference adds nothing. A malformed value or a missing data array ends in
     * the catch, leaving words as it was.
     */
    private void loadWordList() {
        try {
            String json = PrefsHelper.getString(context, "universal_file", "word_list", "");
            if (!TextUtils.isEmpty(json)) {
                JSONObject object = new JSONObject(json);
                JSONArray array = object.optJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    words.add(array.optString(i));
                }
            }
            DebugLog.d(TAG, "fillWords: words.size:" + words.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Decides on each resume whether to reload the list. needGenerateCache forces a reload, and a
     * pending noRefresh skips exactly one. An unreadable app list skips the reload and may start
     * the guideline flow instead.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Re-arms the search hint state for this visit before the list loads.
        startFirstEnterHint();

        // Turned back off in onStop.
        GameUtil.setSwipeOn(true);
        if (GlobalConfigManager.needCheckAppListPermission(this)) {
            this.canReadAppList = AppListHelper.canReadAppList(this, false, null);
        } else {
            canReadAppList = true;
        }
        // canReadAppList true and isReadAppList false gives true; every other combination gives
        // false.
        this.needGenerateCache = AppListHelper.isReadAppList(this)
              || !canReadAppList ? false : true;
        if (needGenerateCache) {
            this.noRefresh = false;
        }
        DebugLog.d(TAG, "canReadAppList = " + canReadAppList
              + ", noRefresh = " +  noRefresh + ", needGenerateCache = " + needGenerateCache);
        // Without read access, and with no rows loaded yet, the phone-specific guideline or its
        // resource download is tried.
        if (!canReadAppList && (searchedApps == null || searchedApps.isEmpty())) {
            loadInstalledAppList();
        }
        // Both cases clear noRefresh, so at most one resume is skipped per load.
        if (noRefresh || !canReadAppList) {
            noRefresh = false;
        } else {
            if (needGenerateCache) {
                if (versionManager == null) {
                    versionManager = VersionManager.getInstance();
                    versionManager.init(this);
                }
            }

            DebugLog.d(TAG, "MSG_ON_RESUME");
            // Any pending MES_ON_RESUME is removed first, so a burst of triggers collapses into
            // one load.
            handler.removeMessages(MES_ON_RESUME);
            handler.sendEmptyMessageDelayed(MES_ON_RESUME, 0);

        }
        // Runs on every resume so the banner reflects VIP or trial changes made on other screens.
        updateVipRights();
    }

    /**
     * Shows the VIP-rights banner only when the config enables it, checkVip reports no VIP, and
     * the current time has reached the stored zero_time_show_vip_rights stamp. The default stamp
     * of 0 means it shows until first closed. While shown, the trial button hides when no free
     * trial can start, and two statistics events are sent on each resume that shows it.
     */
    private void updateVipRights() {
        if (GlobalConfigManager.isVipRightsShown(context)) {
            if (vipRightsLayout != null) {
                long zeroTimeStamp = PrefsHelper.getLong(context, "sundry_config", "zero_time_show_vip_rights", 0L);
                if (!VipManager.hasAnyVip(context) && System.currentTimeMillis() >= zeroTimeStamp) {
                    vipRightsLayout.setVisibility(View.VISIBLE);

                    boolean noTrial = !FreeTrialStatus.getInstance(context).canStartFreeTrial();

                    trialStatus = 0;
                    if (noTrial) {
                        trialStatus = 1;
                        rightButton.setVisibility(View.GONE);
                        leftButton.setBackgroundResource(R.drawable.bg_dialog_trial_btn);
                    } else {
                        rightButton.setVisibility(View.VISIBLE);
                        leftButton.setBackgroundResource(R.drawable.dialog_bt_left_selector);
                    }

                    StatisticsManager2.getInstance().newEvent()
                          .setDesc("\u4f1a\u5458\u6743\u76ca\u6a21\u5757\u7684\u6bcf\u65e5\u5c55\u793a\u6570")
                          .setEventId(93000).setEventType(1).setValue(trialStatus).build().send(context);
                    StatisticsManager2.getInstance().newEvent().setEventId(64000).setEventType(28).build().send(context);
                } else {
                    vipRightsLayout.setVisibility(View.GONE);
                }
            }
        } else {
            vipRightsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For REQUEST_PERMISSIONS, each permission in the result is passed to PermissionRequester. For
     * each one where handlePermissionDenied returns true, the repository is refreshed and the app
     * in pendingPermissionApp resumes. checkArmDownload returning false means the arm64 plugin is
     * installed and current, so the add continues with arm64 true, matching the branch that
     * requested the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    boolean permRet = PermissionRequester.handlePermissionDenied(context, requestCode,
                          permission, grantResults[i]);
                    if (permRet) {
                        AppRepository.getInstance(context).refresh();
                        if (pendingPermissionApp != null) {
                            if (!checkArmDownload(pendingPermissionApp)) {
                                addApp(pendingPermissionApp, true);
                            }
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Pairs with GameUtil.setSwipeOn(true) in onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();

        GameUtil.setSwipeOn(false);
    }

    /**
     * Counts every back key event, repeats included, in backPressCount. On the first non-repeated
     * back, if the search hint was never shown and hinting is enabled, the key is spent on the
     * hint. A true result consumes the key and keeps the screen open; false means the hint could
     * not fire, so finish runs here. Later backs fall through to super, which leads to
     * onBackPressed and finishSelf.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.d(TAG, "onKeyDown: " + keyCode + ", " + event.getRepeatCount());
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backPressCount++;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Set before the hint check, so it is true even when the hint keeps the screen open.
            finishing = true;
            if (backPressCount == 1 && !isHintedSearchFunction() && isHintEnabled()) {
                boolean triggered = triggerHintSearchFunction("keycode back");
                DebugLog.d(TAG, "onKeyDown: keycode_back = " + triggered);
                if (!triggered) {
                    finish();
                }
                return triggered;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rejects a tap less than 1000ms after the last accepted one; rejected taps do not move the
     * window. For taps at 0, 600 and 1100ms, the first is accepted, the second rejected, and the
     * third accepted, since 1100 - 0 >= 1000.
     */
    private boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 1000) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    /**
     * Builds the list before setupScrollListener, which attaches to recyclerView. The adapter is
     * created before SectionDecoration, which holds a reference to it.
     */
    private void initViews() {

        backTextView = (TextView) findViewById(R.id.add_game_tv_back);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.add_main_layout);
        VmCapFlagBase.applyBackground(mainLayout, FlavorUtil.getColor(context, "add_game_full_bg_color"), "add_main_layout");
        backImage = (ImageView) findViewById(R.id.iv_back);
        backImage.setImageDrawable(getResources().getDrawable(R.drawable.button_back));

        noAppLayout = findViewById(R.id.add_game_no_apk_layout);
        TextView noAppText = (TextView) findViewById(R.id.add_game_no_apk_text);
        noAppText.setText(R.string.no_installed_app);

        loadingBar = (ProgressBar) findViewById(R.id.add_game_loading_progressBar);
        loadingBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.sg_progressbar_style));
        recyclerView = (RecyclerView) findViewById(R.id.add_game_recycler);
        itemList = new ArrayList<>();
        // The adapter is built around itemList itself, so later edits to that list are what the
        // adapter shows.
        adapter = new AppListAdapter(context, R.layout.add_game_list_item, itemList);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SectionDecoration(context, adapter));

        listLayout = findViewById(R.id.add_game_list_layout);
        searchImage = (ImageView) findViewById(R.id.iv_search);
        searchImage.setVisibility(View.VISIBLE);
        IndexView indexView = (IndexView) findViewById(R.id.index_view);
        indexView.setTextColor(FlavorUtil.getColor(context, "add_game_app_color"));
        // Needs recyclerView to be assigned above; when the search hint is disabled it attaches
        // nothing.
        setupScrollListener();
        indexView.setmListener(new IndexView.OnLetterChangeListener() {
            @Override
            public void onLetterChanged(char s, int position) {
                DebugLog.d(TAG, "onLetterChanged: s:" + s + " position:" + position);
                if (letterText != null) {
                    letterText.setVisibility(View.VISIBLE);
                    letterText.setText(s + "");
                }
                // Index position 0 scrolls to the top, where the recommended rows are. Other
                // letters jump to the first type 2 row with that upper-cased initial and place it
                // at the top of the list. A letter with no rows leaves the scroll position
                // unchanged.
                if (position == 0) {
                    recyclerView.scrollToPosition(0);
                } else {
                    int index = adapter.getPositionForLetter(s);
                    DebugLog.d(TAG, "onLetterChanged: index:" + index);
                    if (index >= 0) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (linearLayoutManager != null) {
                            linearLayoutManager.scrollToPositionWithOffset(index, 0);
                        }
                    }
                }
            }

            @Override
            public void onLetterReleased() {
                if (letterText != null) {
                    letterText.setVisibility(View.GONE);
                }
            }
        });
        indexView.setVisibility(View.VISIBLE);
        // Found after the listener is set; the listener's null checks cover callbacks that arrive
        // before this line.
        letterText = (TextView) findViewById(R.id.tv_letter);
        letterText.setVisibility(View.GONE);
        vipRightsLayout = (LinearLayout) findViewById(R.id.vip_rights_layout);
        // Returns true for every touch, so touches on the banner never reach the views behind it.
        vipRightsLayout.setOnTouchListener(
              new View.OnTouchListener() {
                  @Override
                  public boolean onTouch(View v, MotionEvent event) {
                      return true;
                  }
              }
        );
        leftButton = (TextView) findViewById(R.id.tv_left);
        rightButton = (TextView) findViewById(R.id.tv_right);
        ImageView closeButton = (ImageView) findViewById(R.id.vip_rights_cancel);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * Plain exit path, used by the back button and by MES_INIT_FINISH.
     */
    private void finishSelf() {
        finishAnimal(false);
    }

    /**
     * After a successful add, starts MainActivity instead of calling finish; otherwise finishes
     * the screen. Both cases use the zoom_out exit animation, and finishing is set before either.
     */
    private void finishAnimal(boolean isAddedApp) {
        DebugLog.d(TAG, "finishAnimal: isAddedApp = " + isAddedApp);
        finishing = true;
        if (isAddedApp) {
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent);
        } else {
            finish();
        }
        AddGameActivity.this.overridePendingTransition(0, R.anim.zoom_out);
    }

    private void bindClickListeners() {
        if (backImage != null) {
            backImage.setOnClickListener(this);
        }
        if (searchImage != null) {
            searchImage.setOnClickListener(this);
        }
    }

    /**
     * Dispatches clicks from the search icon, the back icon and the three VIP-rights banner
     * controls by view id.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_search) {
            DataWatcher.StatisticUtil.reportAddDoubleOpenSearchIcon(context);
            Intent intent = new Intent(this, FindActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in,
                  R.anim.slide_left_out);
            // Opening search counts as using it, so the persisted hinted flag is set and the hint
            // timer is cancelled. The popup is also closed when tap-to-dismiss is configured.
            markHintedAndCancel();
            if (GlobalConfigManager.isSearchHintClickDismiss(context)) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
            }
        } else if (i == R.id.iv_back) {
            finishSelf();
        } else if (i == R.id.vip_rights_cancel) {
            StatisticsManager2.getInstance().newEvent()
                  .setDesc("\u4f1a\u5458\u6743\u76ca\u6a21\u5757\u7684\u6bcf\u65e5\u5173\u95ed\u70b9\u51fb\u6570")
                  .setEventId(93000).setEventType(2).setValue(trialStatus).build().send(context);
            // 计算本地时间次日零点
            long currentTimeStamp = System.currentTimeMillis();
            long timeZoneDiff = TimeZone.getDefault().getRawOffset();
            // Gives the next local midnight in UTC milliseconds, using the zone's raw offset. With
            // an offset of 28,800,000 (UTC+8) and a local time of 10:00, (now + offset) %
            // 86,400,000 is 36,000,000. The stamp is then now - 36,000,000 + 86,400,000 = now +
            // 50,400,000, fourteen hours later.
            long zeroTimeStamp = currentTimeStamp - (currentTimeStamp + timeZoneDiff) % 86400000L
                  + 86400000L;
            // updateVipRights keeps the banner hidden until this stamp has passed.
            PrefsHelper.putLong(context, "sundry_config", "zero_time_show_vip_rights", zeroTimeStamp);
            vipRightsLayout.setVisibility(View.GONE);
        } else if (i == R.id.tv_left) {
            StatisticsManager2.getInstance().newEvent()
                  .setDesc("\u9650\u65f6\u8d2d\u4e70\u6309\u94ae\u7684\u70b9\u51fb\u6570")
                  .setEventId(93000).setEventType(3).setValue(trialStatus).build().send(context);
            // The pay-path values are recorded before openPayMore starts the payment flow.
            PayPathManager.getInstance().setVipRightsPathTypes(4, trialStatus);
            StatisticsManager2.getInstance().newEvent()
                  .setEventId(64000).setEventType(28).buildClick().send(context);
            PayPathManager.getInstance().setPayPath(context, 28);
            GameUtil.openPayMore(this);
        } else if (i == R.id.tv_right) {
            StatisticsManager2.getInstance().newEvent()
                  .setDesc("\u4f1a\u5458\u6743\u76ca\u6a21\u5757\u514d\u8d39\u8bd5\u7528\u6309\u94ae\u7684\u70b9\u51fb\u6570")
                  .setEventId(93000).setEventType(5).setValue(trialStatus).build().send(context);
            // The free-trial check reports back through the callback. onResult hides the trial
            // option, refreshes the banner, and shows the confirmation dialog only when result is
            // true.
            RewardAdManager2.getInstance(context).checkFreeTrial(this,
                  true, new RewardAdManager2.PayCallback() {
                        @Override
                        public void onSuccess() {
                            StatisticsManager2.getInstance().newEvent()
                                  .setDesc("\u8bd5\u7528\u9886\u53d6\u5931\u8d25-\u6dfb\u52a0\u5217\u8868")
                                  .setEventId(106000).setEventType(1).build().send(context);
                        }

                        @Override
                        public void onResult(boolean result) {
                            ShareUtil.getInstance().setFreeTrialHidden(context, true);
                            updateVipRights();
                            if (result) {
                                StatisticsManager2.getInstance().newEvent()
                                      .setDesc("\u4f1a\u5458\u6743\u76ca\u6a21\u5757\u514d\u8d39\u8bd5\u7528\u9886\u53d6\u6210\u529f\u6570")
                                      .setEventId(93000).setEventType(6).setValue(trialStatus).build().send(context);
                                showFreeTrialDialog();
                            } else {
                                StatisticsManager2.getInstance().newEvent()
                                      .setDesc("\u8bd5\u7528\u9886\u53d6\u5931\u8d25-\u6dfb\u52a0\u5217\u8868")
                                      .setEventId(106000).setEventType(1).setValue(2).build().send(context);
                            }
                        }
                    });
        }
    }

    /**
     * Notice dialog with the left button hidden; the right button only dismisses it.
     */
    private void showFreeTrialDialog() {
        String msg = context.getString(R.string.free_trial_dialog_for_add);
        String rightText = context.getString(R.string.i_got_it);
        Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder()
              .setTitle((CharSequence) context.getString(R.string.hint))
              .setMessage((CharSequence) msg)
              .setHideLeft(true)
              .setRightText(rightText)
              .setRightBackground(R.drawable.bg_dialog_trial_btn)
              .setRightTextColor(R.color.color_333333)
              .setClickListener(
                    new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
              ).show(context);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Reposts MES_ON_RESUME to reload the list and hides the loading dialog. loadInstalledAppList
     * calls it when it stops waiting for phone resources.
     */
    @Override
    public void onClose() {
        handler.removeMessages(MES_ON_RESUME);
        handler.sendEmptyMessageDelayed(MES_ON_RESUME, 0);
        hideLoading();
    }

    /**
     * The duplicate check applies only when repeat adds are not allowed and every pay mode is off.
     * Otherwise it returns false, so the same package may be added again.
     */
    private boolean isAppAlreadyAdded(String pkg) {
        if (!GlobalConfigManager.allowRepeatAdd(context) && !PayUtil.isSupported(this) && !PayUtil.isFreePayAllowed(this)
              && !PayUtil.isSupported(this) && !PayUtil.isSupported(this)) {
            return isPkgInAppList(pkg);
        } else {
            return false;
        }
    }

    /**
     * Searches the combined results of getAppList and getAllAppList for an exact package-name
     * match; a null pkg returns false without scanning.
     */
    private boolean isPkgInAppList(String pkg) {
        List<AppItem> listBean = versionManager.getAppList(false);
        listBean.addAll(versionManager.getAllAppList(false, true));
        if (pkg != null && listBean != null && listBean.size() > 0) {
            for (AppItem gameItem : listBean) {
                String itemPkg = gameItem.packageName;
                if (!TextUtils.isEmpty(itemPkg) && !TextUtils.isEmpty(pkg)
                      && itemPkg.equals(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the spinner dialog once and reuses it until hideLoading clears it. The back key is
     * swallowed and outside touches do not cancel it, so only hideLoading takes it down.
     */
    public void showLoadingDialog() {
        if (loadingDialog == null) {
            LayoutInflater factory = LayoutInflater.from(this);
            View view = factory.inflate(R.layout.custom_progress_dialog,
                  null, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.custom_progress_dialog_img);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.spinner));
            Animation anim = AnimationUtils.loadAnimation(this,
                  R.anim.progress_animator);
            imageView.startAnimation(anim);

            TextView note = (TextView) view.findViewById(R.id.progress_note);
            note.setText(R.string.loading3);
            loadingDialog = new Dialog(this, R.style.custom_dialog_theme);
            Window window = loadingDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(getResources()
                      .getDrawable(R.drawable.dialog_transparent_bg));
            }
            loadingDialog.setContentView(view);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });

            LinearLayout moreInfoLayout = (LinearLayout) view.findViewById(R.id.ll_more_info);
            ImageView moreInfoImage = (ImageView) view.findViewById(R.id.iv_more_info);

        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

    }

    private void hideLoading() {
        if (loadingDialog != null) {
            try {
                // Any exception from cancel is caught and printed; the field is set to null either
                // way.
                loadingDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingDialog = null;
        }
    }

    /**
     * Compares the pid stored under currentGameProcess in the gameInfo preferences with the
     * running processes. The default 0 matches no running process, so a missing value reads as not
     * running.
     */
    public boolean isGameProcessRunning(String pkg) {
        boolean current = false;
        SharedPreferences pre = getSharedPreferences("gameInfo",
              MODE_MULTI_PROCESS);
        int gameProcessId = pre.getInt("currentGameProcess", 0);
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (gameProcessId == info.pid) {
                current = true;
                break;
            }
        }
        return current;
    }

    /**
     * Polls once a second for the per-phone guideline resource directory. When the directory
     * exists, the guideline for the first model of this manufacturer is shown. When it is missing
     * and no resource URL exists, the list reloads through onClose. Otherwise a loading dialog
     * stays up, and MSG_LOAD_INSTALLED_APKLIST calls this method again after 1000ms.
     */
    private void loadInstalledAppList() {
        if (waitedTime > maxWaitTime) {
            // Past the wait limit, the resource download is requested if a URL exists, and the
            // screen falls back to a normal reload.
            if (!TextUtils.isEmpty(AppListHelper.getPhoneResUrl(this))) {
                AppListHelper.sendPhoneResDownload(this);
            }
            onClose();
            return;
        }
        String cacheDir = GuidelinePresenter.getResourceDir((Context) this);
        String keyOfCache = AppListHelper.buildAppListKey(this, "_applist");
        // The directory path is the resource root plus a per-phone key ending in _applist.
        String sdPath = cacheDir + keyOfCache;
        File dirFile = new File(sdPath);
        if (dirFile.exists() && dirFile.isDirectory()){
            String thisModel = ManufacturerInfo.getManufacturer(this);
            ArrayList<PhoneModel> models = PhoneModel.getModelsByManufacturer(thisModel);
            if (models != null && !models.isEmpty()) {
                // Uses the entry that getAppInfo(3) returns for the first model. Nothing is shown
                // when the manufacturer has no models or that entry is missing.
                AppInfo appInfo = models.get(0).getAppInfo(3);
                if (appInfo != null) {
                    GuidelinePresenter.showGuideline(thisModel, sdPath, appInfo.getPackageName(),
                          appInfo.getActivityName(), this, 0, false, appInfo.getHintText(this),
                          appInfo.getKeyOfNoProp());
                }
            }
        } else {
            Log.e(TAG, dirFile.getAbsolutePath() + " is not exists");
            if (TextUtils.isEmpty(AppListHelper.getPhoneResUrl(this))) {
                onClose();
            } else {
                showLoadingDialog();
                handler.sendEmptyMessageDelayed(MSG_LOAD_INSTALLED_APKLIST, 1000);
                waitedTime += 1000;
            }
        }
    }

    /**
     * Sends the purchase-declined statistics for the two package kinds, only when checkVip(false)
     * is true.
     */
    private void showTipReport(boolean isWx, boolean isPt) {
        if (VipManager.checkVip(context, false)) {
            if (isWx) {
                StatisticsManager2.getInstance().newEvent()
                      .setDesc("\u5fae\u4fe1\u89e6\u53d1\u8d2d\u4e70\u5f39\u7a97,\u6682\u4e0d\u8d2d\u4e70")
                      .setEventId(54000).setEventType(3).build().send(context);
            }
            if (isPt) {
                StatisticsManager2.getInstance().newEvent()
                      .setDesc("\u6d3e\u6d3e\u89e6\u53d1\u8d2d\u4e70\u5f39\u7a97,\u6682\u4e0d\u8d2d\u4e70")
                      .setEventId(54000).setEventType(6).build().send(context);
            }
        }
    }

    /**
     * Any tap on a row marks the search hint as shown for this visit and cancels its timer. If a
     * tip is configured for the package, a dialog is shown whose confirm button continues to
     * handleItemOnClick; without a tip, the add continues at once. Items with no package skip the
     * tip lookup.
     */
    private void checkTipAndAdd(AppItem item) {
        hintShown = true;
        cancelHintTimer();
        if (item == null||TextUtils.isEmpty(item.packageName)){
            handleItemOnClick(item);
            return;
        }
        final String pkg = item.packageName;
        StartAppConfigBean.DataBean.TipBean tipBean = StartOrAddAppCheckUtil.findTipConfig(context, pkg);
        if (tipBean != null){
            StartOrAddAppCheckUtil.ClickListener listener = new StartOrAddAppCheckUtil.ClickListener() {
                @Override
                public void onClick() {
                    handleItemOnClick(item);
                }
            };
            String btnStillAdd = getResources().getString(R.string.still_add);
            Dialog dialog = StartOrAddAppCheckUtil.buildTipDialog(tipBean, context,  listener,
                  null, btnStillAdd, pkg).create(context);
            if (dialog != null){
                dialog.show();
            }
            DebugLog.d(TAG, "show my dialog");
        } else {
            handleItemOnClick(item);
        }
    }

    /**
     * Lets the user choose how many copies to add. The chosen amount is stored in multiOpenAmount,
     * which addApp reads on the worker thread. The dialog closes after the add chain has been
     * entered.
     */
    public void showBatchAddDialog(Context context, AppItem app, int defaultCount) {
        final Dialog dialog = new Dialog(context, R.style.pop_custom_dialog_theme);
        View view = LayoutInflater.from(context).inflate(R.layout.batch_add_app_dialog, null);
        dialog.setContentView(view);
        ImageView icon = (ImageView) view.findViewById(R.id.batch_add_app_icon);
        TextView name = (TextView) view.findViewById(R.id.batch_add_app_name);
        final BatchAddingSameAppView batchAddingView = (BatchAddingSameAppView) view.findViewById(R.id.batch_adding_same_app_dialog);
        batchAddingView.setAmount(defaultCount);
        Button addButton = (Button) view.findViewById(R.id.batch_add_app_add_btn);

        icon.setImageDrawable(app.icon);
        name.setText(app.label);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiOpenAmount = batchAddingView.getAmount();
                try {
                    checkTipAndAdd(app);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();

    }

    /**
     * Main gate for an add. It records the add path and returns early through MSG_SHOW_HINT_DIALOG
     * for a duplicate. It may then stop at a count-exceeded or overdue dialog, or launch an
     * existing multi package directly. Otherwise it ends at openPayForAdd or checkGameLib.
     */
    private void handleItemOnClick(AppItem item) {
        if (item != null) {
            // Path 6 marks adds from a stay-pop launch; every other add reports path 3.
            if (AddPathRecordUtil.isFromStayPop()) {
                DataWatcher.StatisticUtil.reportAddPath(item.packageName, context, 6);
                AddPathRecordUtil.setPath(6);
                AddPathRecordUtil.setPkg(item.packageName);
            } else {
                DataWatcher.StatisticUtil.reportAddPath(item.packageName, context, 3);
                AddPathRecordUtil.setPath(3);
                AddPathRecordUtil.setPkg(item.packageName);
            }
        }
        // Start time and flag for AddAppUseTimeUtil's add-duration measurement.
        AddAppUseTimeUtil.markStartTime();
        AddAppUseTimeUtil.setAddFlag(true);
        AddPathRecordUtil.setPkg(item.packageName);
        final String pkg = item.packageName;
        VersionManager instance = VersionManager.getInstance();
        Log.e("Tongjisdk", "460||" + pkg + "||app_add_a000||1||null||null||null||null||null||");
        instance.init(this);
        // Whether VersionManager reports the package installed. This flag gates both the direct
        // multi-package launch and the pay prompt below.
        boolean installedInKxqp = VersionManager.getInstance()
              .isInstalled(context, pkg);
        if (isAppAlreadyAdded(pkg)) {
            // Kept so that a positive answer to the repeat-add dialog can continue at checkGameLib
            // with this item.
            pendingHintApp = item;
            handler.removeMessages(MSG_SHOW_HINT_DIALOG);
            Message msg = handler.obtainMessage(MSG_SHOW_HINT_DIALOG);
            handler.sendMessage(msg);
            return;
        } else {
            // maxCount is the total limit, curAllCount the total across all engines, and curCount
            // the copies of this package.
            int maxCount = GameUtil.getTotalCountLimit(context);
            int curAllCount = GameUtil.getTotalCurrentCountInEngines(context);
            PrefsHelper.getInt(context, "ext_app_info", "enabled", -1);
            int curCount = GameUtil.countPkgInAllEngines(pkg, context);

            // isWx is true only for that one literal package name; isPt comes from VersionManager.
            boolean isWx = TextUtils.equals("com.tencent.mm", pkg);

            DebugLog.d(TAG, "currentCount=" + curAllCount + ", max=" + maxCount
                  + ", getPkgInMultiCounts=" + curCount);

            boolean isPt = VersionManager.getInstance().isPtApp(context, pkg);

            boolean ffhSwitch = PrefsHelper.getInt(context, "ext_app_info", "switch_pay", 0) == 1;
            DebugLog.d(TAG, "handleItemOnClick: multiPaySwitch=" + ffhSwitch);
            // True when free pay is allowed and checkVip(false) fails. It swaps in trial-specific
            // limits and not-remind flags below.
            boolean justCouldAddAppByPayTry = false;
            if (PayUtil.isFreePayAllowed(context) && !VipManager.checkVip(context, false)) {
                justCouldAddAppByPayTry = true;
            }
            // The count-exceeded gate applies only when switch_pay is 1, checkVip(true) holds, and
            // the package is one of the two special kinds.
            if (ffhSwitch && VipManager.checkVip(context, true) && (isWx || isPt)) {
                boolean notRemind = PrefsHelper.getBoolean(context, "ext_app_info", pkg + "_exceed_not_remind", false);
                String ffh = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
                int currentPkgCount = GameUtil.countPkgInEngine(context, pkg, ffh);
                int ffhAppCount = PrefsHelper.getInt(context, "ext_app_info", "cnt", 10);
                // In pay-try mode, the shared trial not-remind flag replaces the per-package one,
                // and the ext cnt value (default 10) replaces the total limit.
                if (justCouldAddAppByPayTry) {
                    notRemind = PrefsHelper.getBoolean(context, "ext_app_info", "trial_exceed_not_remind", false);
                    maxCount = ffhAppCount;
                }

                DebugLog.d(TAG, "onClick: extSpaceCount=" + currentPkgCount + ffh + ", notRemind=" + notRemind);
                // Because && binds tighter than ||, this reads: multi engine enabled and maxCount
                // > 0, or currentPkgCount >= ffhAppCount. It then requires both counts to be at
                // the limit. With multi engine on, maxCount 2, curAllCount 3 and curCount 2, the
                // dialog path is taken; with curCount 1 it is skipped.
                if (!notRemind && (GlobalConfigManager.isMultiEngineEnabled(context) && maxCount > 0 || currentPkgCount >= ffhAppCount)
                        && curAllCount >= maxCount && curCount >= maxCount) {
                    if (!justCouldAddAppByPayTry && GlobalConfigManager.isMultiEngineEnabled(context)) {
                        ArrayList<String> pkgs = GameUtil.getMultiEnginePkgs(context, false);
                        DebugLog.d(TAG, "checkMultiEngineShow: " + pkgs.size());
                        // With fewer than 4 engine packages, the multi-engine dialog is shown once
                        // per package, because the per-package not-remind flag is set right after
                        // it; closing the dialog continues the add. With 4 or more, the add
                        // continues without the dialog.
                        if (pkgs.size() < 4) {
                            MultiPayUtil.showMultiEngineDialog(context, new RewardAdManager2.KeyListener() {
                                @Override
                                public void onClose() {
                                    checkGameLib(item);
                                }

                                @Override
                                public void onOpen() {
                                    MultiPayUtil.openMultiEngine(context);
                                }
                            });
                            PrefsHelper.putBoolean(context, "ext_app_info", pkg + "_exceed_not_remind", true);
                        } else {
                            checkGameLib(item);
                        }
                    } else {
                        // Left continues the add after sending statistics. Right buys more:
                        // through the multi pay page when checkVip(false) holds, and through the
                        // VIP page otherwise.
                        NoticeDialogUtil.showExceedMultiCountDialog(context, item.packageName, false, new NoticeDialogUtil.DialogClickListener() {
                            @Override
                            public void onClickLeft(Dialog dialog) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                showTipReport(isWx, isPt);
                                checkGameLib(item);
                            }

                            @Override
                            public void onClickRight(Dialog dialog) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                if (VipManager.checkVip(context, false)) {
                                    if (isWx) {
                                        StatisticsManager2.getInstance().newEvent()
                                                .setDesc("\u5fae\u4fe1\u89e6\u53d1\u8d2d\u4e70\u5f39\u7a97,\u5e76\u7acb\u5373\u8d2d\u4e70")
                                                .setEventId(54000).setEventType(2).build().send(context);
                                    }
                                    if (isPt) {
                                        StatisticsManager2.getInstance().newEvent()
                                                .setDesc("\u6d3e\u6d3e\u89e6\u53d1\u8d2d\u4e70\u5f39\u7a97,\u5e76\u7acb\u5373\u8d2d\u4e70")
                                                .setEventId(54000).setEventType(5).build().send(context);
                                    }
                                    MultiPayUtil.startMultiPayActivity(context, pkg, "", 0);
                                } else {
                                    openPayPage();
                                }
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                    showTipReport(isWx, isPt);
                                }
                                return false;
                            }
                        });
                    }
                    // Every branch of this gate stops here; the add continues only from the dialog
                    // callbacks.
                    return;
                }
            }
            // Second gate: the engine package picked for this app is expired, and this package
            // already uses the whole capacity.
            String ffhPkg = GameUtil.pickEnginePkg(context, pkg, false, false);
            boolean multiOverdue = MultiPayUtil.isMultiOverdue(context, ffhPkg);
            DebugLog.d(TAG, "isMultiOverdue: ffhDue=" + multiOverdue);
            int ffhLimit = GameUtil.getTotalCapacity(context, true);
            if (ffhSwitch && VipManager.checkVip(context, true) && curCount >= ffhLimit
                  && (isPt || isWx) && multiOverdue) {
                Boolean dueIgnore = PrefsHelper.getBoolean(context, "ext_app_info", pkg + "_multi_overdue_not_remind", false);
                if (justCouldAddAppByPayTry) {
                    dueIgnore = PrefsHelper.getBoolean(context, "ext_app_info", "trial_exceed_not_remind", false);
                }
                if (!dueIgnore) {
                    // Copied into a final local because the anonymous listener can only capture
                    // effectively final variables, and justCouldAddAppByPayTry is reassigned
                    // above.
                    boolean finalJustCouldAddAppByPayTry = justCouldAddAppByPayTry;
                    NoticeDialogUtil.showOverdueAddDialog(context, pkg, ffhPkg, new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (VipManager.checkVip(context, false)) {
                                StatisticsManager2.getInstance().newEvent()
                                        .setDesc("ffh\u4f1a\u5458\u8fc7\u671f,\u53d6\u6d88\u7eed\u8d39")
                                        .setEventId(54000).setEventType(12).build().send(context);
                            }
                            checkGameLib(item);
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // In pay-try mode the renew button opens the general pay flow.
                            // Otherwise it opens the multi engine when that engine is enabled and
                            // ready and isVipBySubscription holds; if not, it opens the multi pay
                            // page.
                            if (finalJustCouldAddAppByPayTry) {
                                GameUtil.openPayMore(AddGameActivity.this);
                            } else {
                                StatisticsManager2.getInstance().newEvent()
                                        .setDesc("ffh\u4f1a\u5458\u8fc7\u671f,\u7eed\u8d39\u6309\u94ae\u70b9\u51fb")
                                        .setEventId(54000).setEventType(11).build().send(context);
                                if (GlobalConfigManager.isMultiEngineEnabled(context) && MultiPayUtil.isMultiEngineReady(context)
                                        && VipManager.isVipBySubscription(context)) {
                                    MultiPayUtil.openMultiEngine(context);
                                } else {
                                    MultiPayUtil.startMultiPayActivity(context, pkg, ffhPkg, 1);
                                }
                            }
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            DebugLog.d(TAG, "onKey: keyCode=" + keyCode + ", event=" + event.getAction());
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                dialog.dismiss();
                                if (VipManager.checkVip(context, false)) {
                                    StatisticsManager2.getInstance().newEvent()
                                            .setDesc("ffh\u4f1a\u5458\u8fc7\u671f,\u53d6\u6d88\u7eed\u8d39")
                                            .setEventId(54000).setEventType(12).build().send(context);
                                }
                            }
                            return false;
                        }
                    });
                    // The add continues only from the dialog's left button.
                    return;
                }
            }
            // Third path: when checkVip(true) holds, the package is installed and the version
            // check passes, the app is launched directly in an installed, unexpired multi package,
            // provided this package is still under the limit.
            if (VipManager.checkVip(context, true) && installedInKxqp
                    && GameUtil.checkVersionForFakeDevice(pkg, context)) {
                DebugLog.d(TAG, "currentCount=" + curAllCount + ", max=" + maxCount
                      + ", getSpaceCounts=" + curCount);

                // A free uid for the package picks the multi package; the uid and the original
                // package are passed to it as extras.
                int nextUid = MinifyUtil.findFreeUid(context, pkg);
                String ffhApkPkg = GameUtil.addToMultiPkg(context, pkg, nextUid, false);

                boolean multiOverdue2 = MultiPayUtil.isMultiOverdue(context, ffhApkPkg);
                if (GameUtil.isAppInstalled(context, ffhApkPkg) && !multiOverdue2
                        && curCount < maxCount) {
                    try {
                        Intent intent = context.getPackageManager().
                                getLaunchIntentForPackage(ffhApkPkg);
                        DebugLog.d(TAG, "nextUid =" + MinifyUtil.getNextUid(context, pkg));
                        if (intent != null) {
                            intent.putExtra("appPkg", pkg);
                            intent.putExtra("uid", nextUid);
                        }
                        context.startActivity(intent);
                        // Set before finishing. On any Throwable, the launch is abandoned and the
                        // add falls through to the checks below.
                        MultiContentProvider.sEnabled = true;
                        finish();
                        return;
                    } catch (Throwable e) {
                        DebugLog.d(TAG, "toFFH: has exception");
                    }
                }
            }
            // When checkVip(true) fails, a package that VersionManager reports installed and that
            // is not isPt gets the pay prompt instead of the direct add.
            if (installedInKxqp && !isPt && !VipManager.checkVip(context, true)) {
                openPayForAdd(item);
            } else {
                checkGameLib(item);
            }
        }
    }

    /**
     * For packages in AppConstants.armLibs that need an arm64 install while pay is supported, arm
     * info is fetched and the matching ArmBean's APK is downloaded first. The add continues on
     * download success, on a failure reported as dialog_click_left, or when no ArmBean exists;
     * other failures stop it. All other packages continue at once.
     */
    private void checkGameLib(AppItem item) {
        String gameLib = item.getPkgName();
        final boolean arm64 = Arm64Utils.needsArm64Install(this, gameLib);
        if (PayUtil.isSupported(context) && arm64 && AppConstants.armLibs.contains(gameLib)) {
            Arm64Utils.getInstance().checkArmInfo(context, new Arm64Utils.ArmInfoCallback() {
                @Override
                public void onSuccess() {
                    ArmBean armBean = Arm64Utils.findArmBean(context, gameLib);
                    DebugLog.d(TAG, "onSuccess: armBean = " + armBean);
                    if (armBean != null) {
                        Arm64Utils.setLastErrorCode(103);
                        Arm64Utils.checkAndDownloadApk(context, armBean, null, new Arm64Utils.ProgressCallback() {
                            @Override
                            public void onSuccess() {
                                afterCheckNeedInstall32Wx(item, gameLib, arm64);
                            }

                            @Override
                            public void onFailure(String message) {
                                Arm64Utils.setFlagSet(true);
                                DebugLog.d(TAG, "onFailed: " + message);
                                if (TextUtils.equals(message, "dialog_click_left")) {
                                    afterCheckNeedInstall32Wx(item, gameLib, arm64);
                                }
                            }
                        });
                    } else {
                        afterCheckNeedInstall32Wx(item, gameLib, arm64);
                    }
                }
                @Override
                public void onFailure(String message) {
                    // A failed arm info fetch ends the add here.
                    DebugLog.d(TAG, "onFailed: " + message);
                }
            });
        } else {
            afterCheckNeedInstall32Wx(item, gameLib, arm64);
        }
    }

    /**
     * Last step before addApp. For arm64 packages outside armLibs, storage permission is requested
     * on Android M and later when needed, and the arm64 plugin is checked. Either step may pause
     * the add and resume it from a callback.
     */
    private void afterCheckNeedInstall32Wx(final AppItem item, String gameLib, boolean arm64) {
        // Clears the shared recommendation list when screenType is 0 or a screen flag is set; a
        // null or empty list is left as it is.
        if (screenType == 0 || screenFlag != -1) {
            List<AppItem> apps = AppShortcutGridAdapter.recommNum;
            if (apps != null && apps.size() > 0) {
                apps.clear();
                AppShortcutGridAdapter.recommNum = apps;
            }
        }
        DebugLog.d(TAG, "afterCheckNeedInstall32Wx: gameLib = " + gameLib + ", " + arm64);
        // armLibs packages were handled by checkGameLib's download, so only other arm64 packages
        // take this path. For example, arm64 true with a package in armLibs gives false and leads
        // to addApp(item, false).
        boolean isRalArm64 = arm64 && !AppConstants.armLibs.contains(gameLib);
        DebugLog.d(TAG, "afterCheckNeedInstall32Wx: isRalArm64 = " + isRalArm64);
        if (isRalArm64) {
            // Runtime permissions apply only when both the device and the app target API 23 or
            // later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                boolean sdPermission = GlobalConfigManager.canUseExternalStorage(context);
                DebugLog.d(TAG, "showDownloadProgressBar: sdPermission=" + sdPermission);
                if (!sdPermission) {
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions((Activity) context, permissions, REQUEST_PERMISSIONS);
                    // Stored right after the request; onRequestPermissionsResult arrives later as
                    // a separate callback and reads it there.
                    pendingPermissionApp = item;
                    return;
                }
            }
            DebugLog.d(TAG, "isRalArm64 = " + isRalArm64 + ", gameLib = " + gameLib);
            // A true result means a plugin update dialog or download has taken over the add.
            if (checkArmDownload(item)) {
                return;
            }
        }
        addApp(item, isRalArm64);
    }

    /**
     * Returns false, letting the caller add directly, only for a null item or when the arm64
     * plugin is installed and needs no update. It returns true when it shows an update dialog
     * (whose cancel adds the app anyway) or starts a plugin download.
     */
    private boolean checkArmDownload(AppItem item) {
        if (item == null) {
            return false;
        }
        final boolean arm64 = Arm64Utils.needsArm64Install(this, item.getPkgName());
        if (Arm64Utils.isArm64PluginInstalled(context)) {
            if (Arm64Utils.checkNeedUpdate(context)) {
                Arm64Utils.getInstance().showUpdateDialog(context, new Arm64Utils.ActionCallback() {
                    @Override
                    public void onCancel() {
                        addApp(item, arm64);
                    }
                });
            } else {
                return false;
            }
        } else {
            Arm64Utils.getInstance().downloadArmPlugin(context, item.packageName, item.armFlag, null);
        }
        return true;
    }

    /**
     * 触发防封号引擎插件的提示
     */
    private void openPayForAdd(final AppItem item) {
        // Logged with sendNow, unlike the build().send() events elsewhere in the activity.
        StatisticsManager2.getInstance().newEvent()
              .setDesc("\u88ab\u8bc6\u522b\u7684\u5e94\u7528\u89e6\u53d1\u9632\u5c01\u53f7\u5f15\u64ce")
              .setEventId(17000).setEventType(4).build().sendNow(context);
        // ffhMask is true when the configured engine package is installed and the item has a
        // non-zero armFlag. The dialog then has a single got_it button; otherwise it shows
        // pause_use on the left and enable_now on the right. Left restarts the timing mark and
        // continues the add; right opens the VIP page.
        String ffhPkg = PrefsHelper.getString(context, "ext_app_info", "pkg", "");
        boolean isEngineInstalled = !TextUtils.isEmpty(ffhPkg)
              && GameUtil.isAppInstalled(context, ffhPkg);
        boolean ffhMask = isEngineInstalled && item.armFlag != 0;
        int leftRes = 0, rightRes = 0;
        if (ffhMask) {
            rightRes = R.string.got_it;
        } else {
            rightRes = R.string.enable_now;
            leftRes = R.string.pause_use;
        }
        String text = context.getString(R.string.multi_safe_message);
        String left = leftRes != 0 ? context.getString(leftRes) : "";
        String right = context.getString(rightRes);
        Dialog dialog = NoticeDialogUtil.createNoticeDialog(context, false, text, ffhMask,
              left, right, new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        AddAppUseTimeUtil.markStartTime();
                        checkGameLib(item);
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        openPayPage();
                    }
                }, false, null);
        // Shown only if not already visible; outside touches do not cancel it.
        if (dialog != null && !dialog.isShowing()) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Routes the system back action through finishSelf so the zoom_out exit animation is used.
     */
    @Override
    public void onBackPressed() {
        DebugLog.d(TAG, "onBackPressed: ");
        finishSelf();
    }

    /**
     * Does the add on the work pool. It resolves the APK path, opens it as a zip, writes app info
     * when needed, then broadcasts the add and posts MES_NOTIFY_ADDAPP and MES_INIT_FINISH_REFRESH
     * to the main-looper handler. An exception before the broadcast ends the add without any
     * message to the user.
     */
    private void addApp(final AppItem item, final boolean arm64) {
        ThreadPoolManager.runOnWorkThread(new Runnable() {
            @SuppressLint("InvalidWakeLockTag")
            public void run() {
                try {
                    String path;
                    try {
                        // When VersionManager has the package enabled, the installed APK is copied
                        // first and its jar path is used; otherwise the installed APK path is used
                        // directly.
                        if (versionManager.isEnabled(AddGameActivity.this,
                              item.packageName)) {
                            GameUtil.getInstance().copyInstalledApk(item.packageName);
                            path = versionManager.getJarPath(item.packageName);
                        } else {
                            path = GameUtil.getInstance().getInstalledApkPath(
                                  item.packageName);
                        }
                        if (GameUtil.isAppInstalled(context, item.packageName) && !TextUtils.isEmpty(path)
                                && new File(path).exists()) {
                            // Opening the path as a ZipFile throws for an unreadable archive,
                            // which the outer catch turns into a return, so no broadcast goes out.
                            // A missing classes.dex entry is only logged. The finally block closes
                            // the zip in both cases.
                            ZipFile zipFile = new ZipFile(path);
                            try {
                                if (zipFile.getEntry("classes.dex") == null) {
                                    DebugLog.d(TAG, "no classes.dex continue apk = " + path);
                                }
                            } finally {
                                zipFile.close();
                            }
                        }

                        // Writes the same extras both to the app list for this armFlag / arm64
                        // pair and to the upgrade list.
                        boolean isExist = appMap.containsKey(item.packageName);
                        DebugLog.d(TAG, "containsKey : " + isExist);
                        if (isExist) {
                            final Map<String, String> extras = new HashMap<>();
                            extras.put("gtype", String.valueOf(5));
                            extras.put("cid", String.valueOf(0));
                            extras.put("savepath", path);
                            versionManager
                                    .writeAppInfo(item.gameId, item.packageName, extras,
                                            versionManager.getAppListPath(item.armFlag, arm64));
                            versionManager
                                    .writeAppInfo(item.gameId, item.packageName, extras,
                                            versionManager.getUpgradeListPath());
                        }
                    } catch (Exception e) {
                        // Any failure in path lookup, the zip check or the writes ends the add
                        // here.
                        e.printStackTrace();
                        return;
                    }

                    String pkgExt = null;
                    try {
                        PackageInfo info = getPackageManager().
                              getPackageInfo(item.packageName, 0);
                        // For example, pkgExt becomes "com.example.app/2.1" when the version name
                        // is 2.1.
                        pkgExt = item.packageName
                              + ((info != null) ? "/" + info.versionName : "");
                    } catch (Exception e) {

                    }
                    // If the package lookup failed, pkgExt is still null and the bare package name
                    // is reported instead.
                    versionManager.notifyAppStatus(pkgExt != null ? pkgExt
                          : item.packageName, VersionManager.MODE_OFF);
                    // Checked again after the files are written; a duplicate raises the repeat-add
                    // dialog instead of the broadcast.
                    if (isAppAlreadyAdded(item.packageName)) {
                        handler.removeMessages(MSG_SHOW_HINT_DIALOG);
                        Message msg = handler
                              .obtainMessage(MSG_SHOW_HINT_DIALOG);
                        handler.sendMessage(msg);
                    } else {
                        Intent intent = new Intent(getPackageName()
                              + VersionManager.ACTION_ADD_GAME);
                        DebugLog.d(TAG, "run: multiOpenAppAmount=" + multiOpenAmount);
                        // Batch mode runs only when batch add is enabled and more than one copy
                        // was chosen. Space ids are requested for multiOpenAmount copies, and each
                        // uid that VersionManager accepts is installed through PlatSdk and
                        // reported twice. With multiOpenAmount 3 and three accepted uids,
                        // installApp runs three times.
                        if (GlobalConfigManager.isBatchAddEnabled(context) && multiOpenAmount > 1) {
                            intent.putExtra("type",
                                    VersionManager.STATE_CANCELLED);
                            ArrayList<Integer> uids = SpaceIdUtils.getSpaceIds(context, item, multiOpenAmount);
                            for (int i = 0; i < uids.size(); i++) {
                                int uid = uids.get(i);
                                DebugLog.d(TAG, "addApp: batch add app only show icon: uid = " + uid);
                                AppItem appItem = versionManager.addAppForUid(item.packageName, uid, arm64);
                                if (appItem != null) {
                                    PlatSdk.getInstance().installApp(context, path, item.packageName, uid);
                                    boolean isMultiApk = GameUtil.isMultiApk(context, item.packageName);
                                    String pkg = item.packageName;
                                    String versionName = appItem.getVersionName();
                                    DataWatcher.StatisticUtil.reportBatchAddIcon(context, pkg, uid, versionName, isMultiApk);
                                    DataWatcher.StatisticUtil.reportBatchAddApp(context, pkg, uid, versionName, isMultiApk);
                                }
                            }
                        } else if (MinifyUtil.shouldShowMinifyEntry(AddGameActivity.this)) {
                            // The minify-entry case sends MODE_FAILED and the default case
                            // STATE_INSTALLING, while the batch branch above sends
                            // STATE_CANCELLED.
                            intent.putExtra("type",
                                    VersionManager.MODE_FAILED);
                        } else {
                            intent.putExtra("type",
                                    VersionManager.STATE_INSTALLING);
                        }

                        intent.putExtra(
                              "pay",
                              PayUtil.isSupported(AddGameActivity.this)
                                    || PayUtil.isFreePayAllowed(AddGameActivity.this) || PayUtil.isSupported(context) || PayUtil.isSupported(context));

                        intent.putExtra("game", AppInfoConverter.toAppRecord(item));

                        intent.putExtra("pkg", item.packageName);
                        intent.putExtra("arm64", arm64);
                        intent.putExtra("appPkgName", "" + item.getPkgName());
                        boolean payForUse = PayUtil.isFreePayAllowed(context) || PayUtil.isSupported(context)
                                || PayUtil.isSupported(context) || PayUtil.isSupported(context);
                        // Marks the pay state unsynced when a pay mode is on now but was off at
                        // onCreate.
                        if (payForUse && !payEnabled) {
                            AppConfig.payStateSynced = false;
                        }
                        // Sent from the worker thread; the two handler messages below continue on
                        // the main looper.
                        sendBroadcast(intent);

                        handler.removeMessages(MES_NOTIFY_ADDAPP);
                        Message msg = handler
                              .obtainMessage(MES_NOTIFY_ADDAPP);
                        // The package name travels in msg.obj to the MES_NOTIFY_ADDAPP case, which
                        // sends a second broadcast carrying it.
                        msg.obj = item.packageName;
                        handler.sendMessage(msg);

                        handler.removeMessages(MES_INIT_FINISH_REFRESH);
                        Message msgRefresh = handler.obtainMessage(MES_INIT_FINISH_REFRESH);
                        // arg1 is 0 and there is no delay; the handler case hides loading, sets
                        // dataLoaded and moves on to MainActivity.
                        msgRefresh.arg1 = 0;
                        long delayTime = 0;
                        handler.sendMessageDelayed(msgRefresh, delayTime);

                        // For that one package, PlatSdk.activeMultiApp runs for uid 0 when its
                        // installed APK path is known and Arm64Utils does not flag it as a
                        // non-arm64 app.
                        if (item.packageName.equals("com.tencent.mm")) {
                            PackageInfo packageInfo = com.galtenor.kxqp.proxy.PackageManagerProxy.getInstance()
                                    .getPackageInfo("com.tencent.mm", 0);
                            if (packageInfo != null && packageInfo.applicationInfo != null
									&& !TextUtils.isEmpty(packageInfo.applicationInfo.sourceDir)
                                    && !Arm64Utils.isNotArm64App(context,
                                    "com.tencent.mm", packageInfo.applicationInfo.sourceDir)) {
                                PlatSdk.activeMultiApp(context, "com.tencent.mm", 0);
                            }
                        }
                        // After the add, fetches the start config for this package and runs an
                        // update check.
                        ServerConfigSync.pullStartAppConfigSingle(context, item.packageName);
                        UpdateChecker.getInstance(context).checkVersion(context, false);
                        UpdateChecker.getInstance(context).setExtraPackages((List) null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * ACTION_INIT_FINISH is acted on only while initWaiting is true. It clears the flag and
     * replaces any pending waits with a MES_INIT_FINISH after 500ms, whose arg1 of 0 leads to
     * finishSelf. ACTION_REFRESH reloads the list through MES_ON_RESUME, and ACTION_FINISH closes
     * the screen.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null
                  || intent.getAction() == null) {
                return;
            }
            if (initWaiting && intent.getAction().equals(ACTION_INIT_FINISH)) {
                initWaiting = false;
                intent.getStringExtra("pkg");

                handler.removeMessages(MES_INIT_WAITING);
                handler.removeMessages(MES_INIT_FINISH);
                handler.sendEmptyMessageDelayed(MES_INIT_FINISH, 500);
            } else if (intent.getAction().equals(ACTION_REFRESH)) {
                handler.removeMessages(MES_ON_RESUME);
                handler.sendEmptyMessageDelayed(MES_ON_RESUME, 0);
            } else if (intent.getAction().equals(ACTION_FINISH)) {
                finish();
            }
        }
    };

    /**
     * Launch intent for the stay-pop entry; its from extra makes onCreate mark the path so that
     * adds report path 6.
     */
    public static Intent newIntent(Context context){
        Intent intent = new Intent(context, AddGameActivity.class);
        intent.putExtra("from", "stay_pop");
        return intent;
    }

    /**
     * Hints run when either the plain hint or the tap-to-dismiss hint is enabled in
     * GlobalConfigManager.
     */
    private boolean isHintEnabled() {
        return GlobalConfigManager.isSearchHintEnabled(context)
                || GlobalConfigManager.isSearchHintClickDismiss(context);
    }

    /**
     * Persisted in user_phone_info; once it is true, every hint path stops early.
     */
    private void markHintedSearchFunction() {
        PrefsHelper.putBoolean(context, "user_phone_info",
                "hinted_or_used_search_function", true);
    }

    private boolean isHintedSearchFunction() {
        Boolean hinted = PrefsHelper.getBoolean(context, "user_phone_info",
                "hinted_or_used_search_function", false);
        DebugLog.d(TAG, "isHintedSearchFunction: " + hinted);
        return hinted;
    }

    /**
     * Re-arms the hint for this visit: hintShown is cleared and hintWaiting follows the persisted
     * first-entering flag. That flag defaults to true and is written false by resetHintState in
     * onDestroy. After a visit that ends with hints enabled, later visits have hintWaiting false,
     * so the scroll and back triggers return early.
     */
    private void startFirstEnterHint() {
        if (!isHintEnabled()) {
            return;
        }

        hintShown = false;
        boolean firstEnter = isFirstEnteringApp();
        hintWaiting = firstEnter;
        startHintCountdown(true, TimeUnit.SECONDS.toMillis(5), "first entering");
    }

    /**
     * Cancels the running countdown, if any; the field keeps the old timer object.
     */
    private void cancelHintTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void markHintedAndCancel() {
        markHintedSearchFunction();
        cancelHintTimer();
    }

    /**
     * Called from onDestroy. It clears the per-visit hint state and records that the first visit
     * is over.
     */
    private void resetHintState() {
        if (isHintEnabled()) {
            cancelHintTimer();
            setFirstEnteringApp(false);
            hintShown = false;
            backPressCount = 0;
        }
    }

    /**
     * Requires hintWaiting to be true and the persisted hinted flag to be unset. Each successful
     * call replaces countDownTimer with a new timer whose onFinish triggers the hint.
     */
    private void startHintCountdown(boolean firstEntering, long delayMillis, final String reason) {
        // 只有非首次进入的触发才启动倒计时
        if (firstEntering) {
            return;
        }
        if (!hintWaiting) {
            return;
        }
        if (isHintedSearchFunction()) {
            return;
        }
        // The 1000ms tick does nothing; only onFinish matters, so the delay alone decides when the
        // hint fires.
        countDownTimer = new CountDownTimer(delayMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                triggerHintSearchFunction(reason + "; count down time");
            }
        };
        countDownTimer.start();
    }

    private void setFirstEnteringApp(boolean first) {
        PrefsHelper.putBoolean(context, "user_phone_info",
                "is_first_entering_app_list", first);
    }

    /**
     * Defaults to true, so a device that never wrote the key is treated as being on its first
     * visit.
     */
    private boolean isFirstEnteringApp() {
        return PrefsHelper.getBoolean(context, "user_phone_info",
                "is_first_entering_app_list", true);
    }

    /**
     * Returns true and posts MSG_GUIDELINE_SEARCH_FUNCTION when the hint may show. It returns
     * false when hintWaiting is off, a row tap already set hintShown, or the hint was persisted as
     * shown. onKeyDown uses the result to decide whether to consume the back key.
     */
    private boolean triggerHintSearchFunction(final String reason) {
        DebugLog.d(TAG, "triggerHintSearchFunction: " + reason + ", " + hintWaiting + ", " + hintShown);
        if (!hintWaiting) {
            return false;
        }
        if (hintShown) {
            return false;
        }
        if (isHintedSearchFunction()) {
            return false;
        }
        DebugLog.d(TAG, "triggerHintSearchFunction: the trigger reason = " + reason);
        // Posted through the handler so the popup is built on the main thread, including when the
        // timer fires.
        Message msg = handler.obtainMessage(MSG_GUIDELINE_SEARCH_FUNCTION);
        msg.sendToTarget();
        return true;
    }

    /**
     * Set by checkTipAndAdd so that a row tap suppresses the hint; reset by startFirstEnterHint
     * and resetHintState.
     */
    private boolean hintShown = false;
    private static final int MSG_GUIDELINE_SEARCH_FUNCTION = 11;

    private boolean hintWaiting = false;
    /**
     * Only the first back press can trigger the hint; the count is reset to 0 in resetHintState.
     */
    private int backPressCount = 0;
    /**
     * Marks the hint as shown right after showing it, so it appears at most once per device.
     */
    private void hintSearchFunctionAndMark() {
        DebugLog.d(TAG, "hintSearchFunctionAndMarkedHinted: ");
        showHintSearchPopup();
        markHintedSearchFunction();
    }

    /**
     * Kept so that the search click and the popup's own tap can dismiss it.
     */
    private PopupWindow mPopupWindow;
    /**
     * Builds a popup with a triangle pointer and text, dropped down from the search icon. The text
     * sits below the triangle with an 8dp right margin, and the triangle is indented 15dp.
     */
    private void showHintSearchPopup() {
        DebugLog.d(TAG, "hintSearchFunction: ");
        mPopupWindow = new PopupWindow(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.hint_search_popup_window, null);
        TextView hintSearchFunction = (TextView) view.findViewById(R.id.hint_search_function);
        View guideTriangleView = view.findViewById(R.id.guide_triangle_view);

        int rightMargin = DensityUtil.dip2px(context, 8);
        int leftMargin = DensityUtil.dip2px(context, 15);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hintSearchFunction.getLayoutParams();
        layoutParams.rightMargin = rightMargin;
        layoutParams.addRule(RelativeLayout.BELOW, R.id.guide_triangle_view);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) guideTriangleView.getLayoutParams();
        guideTriangleView.setLayoutParams(params);
        params.leftMargin = leftMargin;

        int drawableColor = context.getResources().getColor(R.color.color_3f3f3f);
        StatusBarStyleUtil.applyDrawable(guideTriangleView,
                new TriangleDrawable(drawableColor, Gravity.TOP), "hint_search_popup_window");

        hintSearchFunction.setText(context.getResources().getString(R.string.search_function_hinting_text));
        hintSearchFunction.setTextColor(Color.WHITE);
        hintSearchFunction.setTextSize(14);
        hintSearchFunction.setGravity(Gravity.CENTER);
        mPopupWindow.setContentView(view);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Outside touches dismiss the popup by default. With tap-to-dismiss configured, outside
        // touches are disabled and a tap on the popup itself closes it.
        mPopupWindow.setOutsideTouchable(true);
        if (GlobalConfigManager.isSearchHintClickDismiss(context)) {
            mPopupWindow.setOutsideTouchable(false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                    }
                }
            });
        }
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                DebugLog.d(TAG, "hintSearchFunction mPopupWindow onDismiss: ");
            }
        });
        int yoffset = DensityUtil.dip2px(context, 8);
        DebugLog.d(TAG, "hintSearchFunction: showAsDropDown = " + searchImage);
        // Shifted up 8dp so the triangle overlaps the bottom of the search icon.
        mPopupWindow.showAsDropDown(searchImage, 0, -yoffset);
    }

    /**
     * Clears the maps and drops every pending handler message, so no retry, refresh or finish
     * message runs after destruction. It then unregisters the receiver registered in onCreate and
     * ends the hint state for this visit.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hasFirstPkgs = false;
        if (appMap != null) {
            appMap.clear();
        }
        if (swipeMap != null) {
            swipeMap.clear();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        resetHintState();
    }

    /**
     * Pay-mode snapshot taken in onCreate.
     */
    private boolean payEnabled;
    /**
     * Number of copies to add. It starts at 1, is set by the batch dialog, and is read by addApp
     * on the worker thread.
     */
    private int multiOpenAmount = 1;
    /**
     * Adds the scroll trigger for the search hint only when hints are enabled. When scrolling
     * comes to rest on the last row after a downward move, a 1-second countdown is started.
     */
    private void setupScrollListener() {
        if (!isHintEnabled()) {
            return;
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean toBottom = false;
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // With 50 rows, the condition holds when row 49 is visible.
                    if (linearLayoutManager.findLastVisibleItemPosition() == linearLayoutManager.getItemCount() - 1) {
                        if (toBottom) {
                            startHintCountdown(false, TimeUnit.SECONDS.toMillis(1), "scroll to bottom");
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Tracks only the most recent scroll step, so an upward nudge before stopping
                // cancels the bottom trigger.
                if (dy > 0) {
                    toBottom = true;
                } else {
                    toBottom = false;
                }
            }
        });
    }

    /**
     * Runs on the main looper, so messages sent from addApp's worker thread do their UI work on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Two-step hop, so callers' removeMessages(MES_ON_RESUME) can collapse repeated
                // triggers before the load itself runs.
                case MES_ON_RESUME:
                    handler.sendEmptyMessage(MSG_LOAD_APP_LIST);
                    break;
                // Both codes hide loading, mark dataLoaded and refresh the empty view.
                // MES_INIT_FINISH_REFRESH moves on to MainActivity. MES_INIT_FINISH finishes only
                // when arg1 is 0, which holds for every empty message sent in this activity.
                case MES_INIT_FINISH:
                case MES_INIT_FINISH_REFRESH:
                    hideLoading();
                    dataLoaded = true;
                    if (noAppLayout != null) {
                        noAppLayout.setVisibility(
                                (searchedApps.size() + installedApps.size()) == 0 ? View.VISIBLE : View.GONE);
                    }
                    DebugLog.d(TAG, "handleMessage: MSG_UPDATE_DATA = " + msg.arg1);
                    if (msg.what == MES_INIT_FINISH_REFRESH) {
                        finishAnimal(true);
                    } else {
                        if (msg.arg1 == 0) {
                            finishSelf();
                        }
                    }
                    break;
                case MSG_LOAD_APP_LIST:
                    // Registers a callback that rebuilds the list on the main thread when
                    // RecommendHelper's local search finishes, then builds the list at once from
                    // the data already loaded.
                    RecommendHelper.setSearchDoneCallback(new RecommendHelper.SearchDoneCallback() {
                        @Override
                        public void onLocalSearchDone() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DebugLog.d(TAG, "run: commonSearchDone");
                                    refreshAppList();
                                }
                            });
                        }

                        @Override
                        public void onSearchDone() {}
                    });
                    refreshAppList();
                    // The next onResume skips one reload.
                    noRefresh = true;
                    break;
                // Re-checks every 10 seconds while the stored game process is alive. Once it is
                // gone, or when no package was given, MES_INIT_FINISH follows after 500ms.
                case MES_INIT_WAITING:
                    if (msg.obj != null && isGameProcessRunning(
                          (String) msg.obj)) {
                        Message msgWait = handler
                              .obtainMessage(MES_INIT_WAITING);
                        msgWait.obj = msg.obj;
                        handler.sendMessageDelayed(msgWait,
                              10000);
                    } else {
                        handler.sendEmptyMessageDelayed(MES_INIT_FINISH, 500);
                    }
                    break;
                // Shows the message text as a toast and does nothing else.
                case MSG_FINISH_ADD_ACTIVITY:
                    String text = (String) msg.obj;
                    if (text != null) {
                        Toast.makeText(AddGameActivity.this, text,
                              Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MES_NOTIFY_ADDAPP:
                    String appPkg = (String) msg.obj;
                    // The action is this app's package name with the add_game suffix, and the
                    // intent carries the added package.
                    Intent intent = new Intent(getPackageName() + ACTION_ADD_APP);
                    intent.putExtra("pkg", appPkg);
                    sendBroadcast(intent);
                    break;
                case MSG_SHOW_HINT_DIALOG:
                    // When the repeat-add dialog is enabled, a positive result continues the add
                    // at checkGameLib with pendingHintApp, skipping the duplicate and count gates
                    // in handleItemOnClick.
                    if (GlobalConfigManager.isRepeatAddDialogEnabled(context)) {
                        DialogBuilder.getInstance(context).showDialog(AddGameActivity.this, new RewardAdManager2.PayCallback() {

                            @Override
                            public void onResult(boolean result) {
                                if (result && GlobalConfigManager.isRepeatAddDialogEnabled(context) && pendingHintApp != null) {
                                    checkGameLib(pendingHintApp);
                                }
                            }
                        });
                        return;
                    }
                    break;
                case MSG_LOAD_INSTALLED_APKLIST:
                    loadInstalledAppList();
                    break;
                case HANDLE_SHOW_LOADING:
                    showLoadingDialog();
                    break;
                case MSG_GUIDELINE_SEARCH_FUNCTION:
                    hintSearchFunctionAndMark();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Item whose add is waiting for the storage permission result.
     */
    private AppItem pendingPermissionApp;
    /**
     * Item behind the current repeat-add dialog; set by handleItemOnClick.
     */
    private AppItem pendingHintApp;
    /**
     * Suffix appended to getPackageName() to form the action of the MES_NOTIFY_ADDAPP broadcast.
     */
    private static final String ACTION_ADD_APP = "add_game";

}
