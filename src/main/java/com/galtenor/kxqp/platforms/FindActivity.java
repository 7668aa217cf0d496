/*
 * Builds a searchable grid of launchable installed apps and adds a chosen app into the multi-space
 * engine. On each resume, loadThread reads the cached app list config, and may first scan
 * installed packages to extend that cache. It then fills localAppList and posts the current input
 * to the main-thread handler. The handler filters localAppList into filteredResults, and typing
 * feeds it through the TextWatcher. A clicked result passes crash and account lists, tip dialogs,
 * count and membership gates and arm64 plugin checks before addApp does the add work on a
 * background thread and broadcasts the result. Hot keywords and typed, failed and feedback
 * keywords are exchanged with a search endpoint through sendSearchRequest on the IO pool.
 */
package com.galtenor.kxqp.platforms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.galtenor.app.AppConfig;
import com.galtenor.app.AppItem;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.DataWatcher;
import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.ServerConfigSync;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.config.AppConstants;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.model.StartAppConfigBean;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.repository.AppRepository;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.AppListHelper;
import com.galtenor.kxqp.swipe.CachedAppInfo;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.BaseFragmentActivity;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.minify.util.MinifyUtil;
import com.galtenor.kxqp.ui.provider.MultiContentProvider;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.util.AddAppUseTimeUtil;
import com.galtenor.kxqp.util.AddPathRecordUtil;
import com.galtenor.kxqp.util.AppInfoConverter;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.NetUtils;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.PermissionRequester;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.StartOrAddAppCheckUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VersionInfo.ChannelInfo;
import com.galtenor.kxqp.util.VersionInfo.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clicks on the back, clear and feedback views come here through View.OnClickListener and are told
 * apart by the Integer tag set in initViews, not by view id.
 */
public class FindActivity extends BaseFragmentActivity implements View.OnClickListener {
    private Context appContext;
    /**
     * Holds the item whose add was halted to ask for storage permission in onAddClick, so that
     * onRequestPermissionsResult can resume the same add once the user answers.
     */
    private AppItem pendingAppInfo;
    private RelativeLayout topLayout;
    private ImageView backButton;
    private LinearLayout inputLayout;
    private EditText searchEditText;
    private ImageView clearButton;
    private TextView searchButton;
    private GridView resultGrid;
    private TextView detailText;
    private LinearLayout hotSearchLayout;
    private TextView hotSearchTitle;
    private GridView hotSearchGrid;
    private TextView tellOurText;
    private View emptyView;
    private SearchResultAdapter resultAdapter;
    private HotSearchAdapter hotSearchAdapter;
    /**
     * Time of the last accepted result click in epoch milliseconds. isClickTooFast updates it only
     * when a click is let through, so rejected clicks do not extend the 1000 ms window.
     */
    private long lastClickTime;
    /**
     * The type codes 1 to 4 are mapped by reportSearch to the "type" strings hot, search, fail and
     * tell_our. Any other value makes reportSearch return without sending anything.
     */
    private final int typeHot = 1;
    private final int typeSearch = 2;
    private final int typeFail = 3;
    private final int typeTellOur = 4;
    /**
     * Filled by searchLocalApps on loadThread and read by the handler on the main thread. The
     * handler only filters it while isSearching is false, which keeps the two from working on the
     * list at the same time in the normal flow.
     */
    private List<AppItem> localAppList = new ArrayList();
    /**
     * The matches for the current keyword, rebuilt by the handler. The adapter receives a copy
     * through setResults, so clearing this list later does not empty the grid until setResults is
     * called again.
     */
    private List<AppItem> filteredResults = new ArrayList<>();
    private List<String> hotWords = new ArrayList<>();
    /**
     * Keywords waiting to be reported with type "search" in onPause: text the user typed and then
     * shortened, the input present when a result was clicked, and the last text on pause. Being a
     * set, a keyword collected twice is kept once.
     */
    private Set<String> pendingHistory = new HashSet<>();
    /**
     * Keywords already acknowledged by the server. onPause subtracts them so the same keyword is
     * not sent again while this activity instance lives.
     */
    private Set<String> reportedHistory = new HashSet<>();
    /**
     * Keywords already reported as failed searches, so a keyword with no local match is sent with
     * type "fail" at most once per activity instance, however often it is retyped.
     */
    private Set<String> failedKeywords = new HashSet<>();
    private String currentKeyword;
    private String lastSearchText;
    /**
     * Starts as "" so that the first afterTextChanged call always counts as growth and sets
     * lastSearchText before any shrink can read it.
     */
    private String previousText = "";
    private Thread loadThread = null;
    private Thread addThread = null;
    /**
     * Held only while addApp prepares the package on its background thread. Any earlier lock is
     * released before a new one is created, so at most one is held at a time.
     */
    private PowerManager.WakeLock wakeLock = null;
    private VersionManager versionManager;
    /**
     * Snapshot of pay, free-pay, VIP and super-VIP status taken in onCreate. addApp compares it
     * with the live status to notice a privilege gained while this screen was open.
     */
    private boolean hasPayPrivilege;
    /**
     * The msg and type constants below share values 1 to 4; the back and clear buttons carry the
     * literal tags 1 and 2, which onClick switches on.
     */
    public static final String[] PRESET_PACKAGES = AppListHelper.PRESET_PACKAGES;
    /**
     * Entries parsed from cache_list.config by parseCacheConfig. searchLocalApps turns them into
     * AppItems, and checkCacheApps skips packages already in it.
     */
    private ArrayList<CachedAppInfo> cacheAppList;
    /**
     * Maps each cached package name to its position in cacheAppList. If a package appears twice in
     * the config, the later position overwrites the earlier one.
     */
    private HashMap<String, Integer> cacheAppIndexMap;
    public static final String[] SERVICE_PACKAGES = new String[]{"com.google.android.gms", "com.google.android.play.games", "com.android.vending", "com.qihoo360.mobilesafe"};
    /**
     * Packages that isCloneApp treats as excluded. searchLocalApps drops them from the searchable
     * list even when they are installed and cached.
     */
    public static final String[] BLOCKED_PACKAGES = new String[]{"com.android.camera", "com.oppo.camera", "com.huawei.camera", "com.meizu.media.camera", "com.google.android.GoogleCamera", "com.lbe.parallel", "com.bly.dkplat", "com.db.box", "com.godinsec.godinsec_private_space", "com.qihoo.magic", "com.qihoo.magicmutiple", "com.rinzz.avatar", "com.svm.proteinbox", "com.felix.wxmultopen", "com.vmos.app", "com.cxab.magicbox", "com.sheep2.dkfs", "com.deniu.multi", "com.qihoo.magic.xposed", "com.tyzhzxl.duokai", "com.geetol_fenshen", "com.sheep2.xyfs", "com.qqkj66.virtualapp", "com.jtjsb.yingyongfenshen", "com.mibelor.masteraid", "com.ziyi18.virtualapp_9", "com.mibelor.maid", "com.doubleopen.wxfssk", "com.tools.vaclone", "com.mibelor.multiaid", "com.mibelor.dualaid"};
    /**
     * The msg constants are the "what" codes of the handler. msgSearch and msgSearchResult are
     * both 1, msgDialog and msgShowDialog both 2, and msgAddGame and msgBroadcast both 3, so
     * either name of a pair reaches the same case.
     */
    private final int msgSearch = 1;
    private final int msgDialog = 2;
    private final int msgAddGame = 3;
    private final int msgReserved = 4;
    private final int msgSearchResult = 1;
    private final int msgShowDialog = 2;
    private final int msgBroadcast = 3;
    /**
     * The handler is created during activity construction on the main thread, so it runs on the
     * main looper. Background threads post here to touch views: what 1 filters, 2 shows the
     * add-limit dialog, 3 broadcasts the added package.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgSearch:
                    // While loadThread is still rebuilding localAppList, the search is not run.
                    // The message is copied and re-posted 500 ms later until the load finishes and
                    // clears isSearching.
                    if (!isSearching) {
                        currentKeyword = (String) msg.obj;
                        if (TextUtils.isEmpty(currentKeyword)) {
                            return;
                        }
                        // The filter is a case-insensitive substring match on the app name, and
                        // entries with a null name are skipped. For example, the keyword "Cam"
                        // matches an app named "My camera".
                        filteredResults.clear();
                        for (int i = 0; i < localAppList.size(); i++) {
                            String name = localAppList.get(i).appName;
                            if (name != null && name.toLowerCase().contains(currentKeyword.toLowerCase())) {
                                filteredResults.add(localAppList.get(i));
                            }
                        }
                        if(filteredResults.size() > 0){
                            emptyView.setVisibility(View.GONE);
                        }
                        // With no match, the empty view is shown. A keyword shorter than 21
                        // characters that has not failed before is reported once with type 3
                        // ("fail"). A 25-character keyword is never reported this way.
                        if (filteredResults.size() < 1) {
                            emptyView.setVisibility(View.VISIBLE);
                            if (currentKeyword.length() < 21 && !failedKeywords.contains(currentKeyword)) {
                                failedKeywords.add(currentKeyword);
                                Set results = new HashSet();
                                results.add(currentKeyword);
                                sendSearchRequest(results, 3, null);
                            }
                        }
                        resultAdapter.setResults(filteredResults);
                        resultAdapter.notifyDataSetChanged();
                        // When exactly one app matches, checkCrashOrAccount runs with forcePrompt
                        // false. A listed package then gets its notice in detailText without a
                        // toast, before the user taps anything.
                        if (filteredResults != null && filteredResults.size() == 1) {
                            AppItem appSpec = filteredResults.get(0);
                            SharedPreferences sp = appContext.getSharedPreferences("appsConfig", Context.MODE_PRIVATE);
                            Log.d("FindActivity", "onClick: " + sp.getString("crash_list", "") + ", " + sp.getString("account_list", ""));
                            checkCrashOrAccount(appSpec, false);
                        }
                        return;
                    }
                    // Pending what-1 messages are dropped first, so only the newest keyword waits.
                    // A fresh Message is built because the one being handled goes back to the pool
                    // once handleMessage returns and must not be sent again.
                    handler.removeMessages(typeHot);
                    Message message = new Message();
                    message.what = msg.what;
                    message.obj = msg.obj;
                    message.arg1 = msg.arg1;
                    message.arg2 = msg.arg2;
                    handler.sendMessageDelayed(message, 500);
                    break;
                case msgShowDialog:
                    // Only a logged-out user gets a left "login" button, because left stays null
                    // when isUserStatus is true. The right button always leads to the pay page.
                    String title = appContext.getString(R.string.add_game_dialog);
                    String right = appContext.getString(R.string.add_dialog_sure);
                    boolean userStatus = SpAesUtil.getInstance().isUserStatus(appContext);
                    String left = null;
                    if (!userStatus) {
                        left = appContext.getString(R.string.add_dialog_login);
                    }
                    Dialog dialog = NoticeDialogUtil.createSimpleNoticeDialog(appContext, title, userStatus, left, right, new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            openLoginActivity();
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            openPayActivity();
                        }

                    });
                    // A dialog fresh from createSimpleNoticeDialog is dismissed if it already
                    // shows. It is then shown only while this activity is not finishing, because
                    // showing a dialog on a finishing activity's window can throw.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (dialog != null && appContext instanceof Activity && !((Activity) appContext).isFinishing()) {
                        dialog.show();
                        break;
                    }
                    break;
                case msgAddGame:
                    // Tells other screens through a broadcast whose action is this app's package
                    // name followed by "add_game" that the package carried in msg.obj was added.
                    String pkg = (String) msg.obj;
                    Intent intent = new Intent(getPackageName() + "add_game");
                    intent.putExtra("pkg", pkg);
                    sendBroadcast(intent);
                    break;
            }
        }
    };
    private boolean isSearching = false;
    private boolean needCacheRefresh;
    private boolean needGenerateCache;
    private boolean isCaching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because Android rejects window
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        appContext = this;
        setContentView(R.layout.activity_search);
        initViews();
        // Fetches the hot keywords with type 1 and no keywords. The callback runs on the IO pool
        // thread, so the adapter update is moved to the UI thread with runOnUiThread.
        sendSearchRequest(null, 1, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    int code = jo.optInt("code");
                    // Only a response with code 1 is used. Its "data" array is read as strings in
                    // order, and a missing array throws inside the try, leaving the hot list
                    // empty.
                    if (code == 1) {
                        JSONArray data = jo.optJSONArray("data");
                        final List dataStrList = new ArrayList();
                        for (int i = 0; i < data.length(); i++) {
                            dataStrList.add(data.optString(i));
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hotWords.clear();
                                hotWords.addAll(dataStrList);
                                hotSearchAdapter.setKeywords(hotWords);
                                hotSearchAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                Log.d("FindActivity", "onFailed: " + error);
            }
        });
        this.hasPayPrivilege = PayUtil.isFreePayAllowed(appContext) || PayUtil.isPaid(appContext) || VipManager.hasVip(appContext) || VipManager.isSuperVip(appContext);
        SharedPreferences sp = appContext.getSharedPreferences("appsConfig", Context.MODE_PRIVATE);
        String crashList = sp.getString("crash_list", "");
        String accountList = sp.getString("account_list", "");
        // checkCrashOrAccount reads crash_list and account_list from these preferences. When
        // either is still empty, a VersionManager app list query is started on the IO pool, and
        // the screen carries on without waiting for it.
        if (TextUtils.isEmpty(crashList) || TextUtils.isEmpty(accountList)) {
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    if (versionManager == null) {
                        versionManager = VersionManager.getInstance();
                        versionManager.init(appContext);
                    }
                    versionManager.queryAppList();
                }
            });
        }
    }

    private void initViews() {
        topLayout = (RelativeLayout) findViewById(R.id.top);
        backButton = (ImageView) findViewById(R.id.iv_back);
        inputLayout = (LinearLayout) findViewById(R.id.ll_input);
        searchEditText = (EditText) findViewById(R.id.et_input);
        clearButton = (ImageView) findViewById(R.id.iv_clear);
        searchButton = (TextView) findViewById(R.id.tv_search);
        resultGrid = (GridView) findViewById(R.id.gv_result);
        detailText = (TextView) findViewById(R.id.tv_detail);
        hotSearchLayout = (LinearLayout) findViewById(R.id.ll_hot_search);
        hotSearchTitle = (TextView) findViewById(R.id.tv_hot_search);
        hotSearchTitle.setVisibility(View.GONE);
        hotSearchGrid = (GridView) findViewById(R.id.gv_hot_search);
        // setBackgroundDrawable and getDrawable without a theme are deprecated APIs but still set
        // the rounded search background here.
        inputLayout.setBackgroundDrawable(appContext.getResources().getDrawable(R.drawable.edit_search_bg));
        tellOurText = (TextView) findViewById(R.id.tv_tell_our);
        tellOurText.setOnClickListener(this);
        // Integer tags route clicks in onClick: 4 for the feedback text, and the literal 1 and 2
        // for back and clear below.
        tellOurText.setTag(typeTellOur);
        emptyView = findViewById(R.id.fl_null);
        emptyView.setVisibility(View.GONE);
        backButton.setOnClickListener(this);
        backButton.setTag(1);
        clearButton.setOnClickListener(this);
        clearButton.setTag(2);
        resultAdapter = new SearchResultAdapter();
        resultGrid.setAdapter(resultAdapter);
        hotSearchAdapter = new HotSearchAdapter();
        hotSearchGrid.setAdapter(hotSearchAdapter);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Tracks deletions for history. When the trimmed text is at least as long as
                // before, it becomes lastSearchText. When it shrinks, the previous longest text
                // goes to pendingHistory if shorter than 21 characters. For example, typing "abc"
                // then deleting to "ab" records "abc".
                String input = s.toString().trim();
                if (detailText != null) {
                    detailText.setVisibility(View.GONE);
                }
                if (previousText != null) {
                    if (TextUtils.isEmpty(input)) {
                        input = "";
                    }
                    if (input.length() >= previousText.length()) {
                        lastSearchText = input;
                    } else {
                        if (lastSearchText.length() < 21) {
                            pendingHistory.add(lastSearchText);
                        }
                    }
                }
                previousText = input;
                // Empty input clears the grid directly, without going through the handler. The
                // emptyView is left as it was, and the clear button hides it separately.
                if (TextUtils.isEmpty(input)) {
                    filteredResults.clear();
                    resultAdapter.setResults(filteredResults);
                    resultAdapter.notifyDataSetChanged();
                    return;
                }
                // typeHot has the same value as msgSearch, so this removes any queued search and
                // sends the trimmed input to the handler's filter case.
                handler.removeMessages(typeHot);
                Message message = handler.obtainMessage(typeHot);
                message.obj = input;
                handler.sendMessage(message);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The cast unboxes the Integer tag. Views tagged 1 and 2 in initViews close the screen or
        // clear the input, and the feedback view uses typeTellOur.
        switch ((int) v.getTag()) {
            case 1:
                finish();
                break;
            case 2:
                // Clearing the text fires afterTextChanged with empty input, which empties the
                // results. The empty view is hidden here because that path leaves it alone.
                searchEditText.setText("");
                emptyView.setVisibility(View.GONE);
                break;
            case typeTellOur:
                Log.d("FindActivity", "onClick: tell our = " + currentKeyword);
                // Feedback needs a keyword that the handler has searched. currentKeyword is set
                // only there, so before any search the tap does nothing.
                if (TextUtils.isEmpty(currentKeyword)) {
                    return;
                }
                Set results = new HashSet();
                results.add(currentKeyword);
                // Sends the keyword with type 4 ("tell_our"). The success callback runs on the IO
                // thread, so the toast is posted through the main-thread handler and only while
                // the activity is not finishing.
                sendSearchRequest(results, 4, new HttpRequestHelper.ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        if ((handler != null && appContext != null && !isFinishing())) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(appContext, R.string.feedback_submit_success);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(String error) {

                    }

                });
                break;
        }
    }

    /**
     * Each report or fetch runs reportSearch on the IO pool, so the network call stays off the
     * main thread. Any callback is invoked on that same pool thread.
     */
    private void sendSearchRequest(final Set<String> results, final int type, final HttpRequestHelper.ResultCallback callback) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                reportSearch(type, results, callback);
            }
        });
    }

    /**
     * Maps the type code to its string and returns quietly for unknown codes. It builds a JSON
     * body of device and channel fields, adds "kw" only when the keyword set is non-null, and
     * posts it synchronously. An empty reply goes to onFailure, and an exception reaches neither
     * callback.
     */
    private void reportSearch(int s, Set<String> k, HttpRequestHelper.ResultCallback callback) {
        try {
            String t = "";
            switch (s) {
                case typeHot:
                    t = "hot";
                    break;
                case typeSearch:
                    t = "search";
                    break;
                case typeFail:
                    t = "fail";
                    break;
                case typeTellOur:
                    t = "tell_our";
                    break;

            }
            if (TextUtils.isEmpty(t)) {
                return;
            }
            JSONObject message = new JSONObject();
            message.put("aid", DeviceInfo.getAndroidId(appContext));
            message.put("imei", DeviceInfo.getImei(appContext));
            message.put("model", DeviceInfo.getModel());
            message.put("apilevel", DeviceInfo.getApiLevel());
            message.put("andver", DeviceInfo.getAndroidVersion());
            if (k != null) {
                // The keyword set becomes a JSON array in the set's iteration order, so the server
                // should not rely on the order of "kw" entries.
                JSONArray jsonArray = new JSONArray(k);
                message.put("kw", jsonArray);
            }
            message.put("type", t);
            message.put("chid", ChannelInfo.getApkMainCh(appContext));
            message.put("subch", ChannelInfo.getApkSubCh(appContext));
            message.put("vercode", ChannelInfo.getApkVersion(appContext));
            message.put("vername", ChannelInfo.getApkVersionName(appContext));
            String result = NetUtils.postWithDefaults(CommonData.SEARCH_URL, message.toString());
            if (callback != null) {
                if (TextUtils.isEmpty(result)) {
                    callback.onFailure("the result is empty");
                } else {
                    callback.onSuccess(result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The local app list is rebuilt on every resume, so apps installed while the user was away
        // show up when the user returns.
        startLoadThread();
    }

    private void startLoadThread() {
        Log.d("FindActivity", "doInOnResume: ");
        // isSearching blocks a second concurrent load. It also tells the handler to postpone
        // filtering until localAppList is complete.
        if (isSearching) {
            return;
        }
        isSearching = true;
        if (versionManager == null) {
            versionManager = VersionManager.getInstance();
            versionManager.init(appContext);
        }
        loadThread = new Thread() {
            @Override
            public void run() {
                // When the global app list check is off, reading the installed app list is allowed
                // at once. Otherwise canReadAppList decides, and a false result skips the scan so
                // only the existing cache is searched.
                if (GlobalConfigManager.isAppListCheckEnabled(appContext)) {
                    needCacheRefresh = AppListHelper.canReadAppList(appContext, Boolean.FALSE, null);
                } else {
                    needCacheRefresh = true;
                }
                // needGenerateCache is true only before the app list has ever been read and when
                // reading is allowed. In that case checkCacheApps also reparses the config and
                // marks the list as read when its scan ends.
                needGenerateCache = !AppListHelper.isReadAppList(appContext) && needCacheRefresh;
                // The cache config is parsed before the scan so that cacheAppIndexMap lets
                // checkCacheApps skip packages already cached.
                parseCacheConfig();
                if (needCacheRefresh) {
                    // checkCacheApps only queues its work on the IO pool and returns.
                    // searchLocalApps below therefore uses the cache as parsed just now, and
                    // packages found by the scan appear on a later load.
                    checkCacheApps();
                }
                searchLocalApps();
                // The current input is searched again, so text typed while loading is matched
                // against the new list once the handler sees isSearching cleared.
                String text = searchEditText.getText().toString().trim();
                handler.removeMessages(typeHot);
                Message message = handler.obtainMessage(typeHot);
                message.obj = text;
                handler.sendMessage(message);
                // Cleared after the message is sent. A handler run that arrives first still sees
                // true and re-posts itself 500 ms later.
                isSearching = false;

            }
        };
        loadThread.start();
    }

    /**
     * Rebuilds localAppList from cacheAppList. Excluded packages and this app itself are skipped,
     * and buildAppInfo returns null for packages no longer installed, so those drop out as well.
     */
    private void searchLocalApps() {
        Log.d("FindActivity", "searchLocalApp: ");
        localAppList.clear();
        try {
            AppListHelper.cacheSystemApps(appContext);
            VersionManager versionManager = VersionManager.getInstance();
            versionManager.init(appContext);
            int size = 0;
            if (cacheAppList != null) {
                size = cacheAppList.size();
            }
            for (int i = 0; i < size; i++) {
                CachedAppInfo appInfo = cacheAppList.get(i);
                if (isCloneApp(appInfo.gameLib) || TextUtils.equals(appInfo.gameLib, appContext.getPackageName())) {
                    continue;
                }
                AppItem app = buildAppInfo(appInfo);
                if (app != null) {
                    localAppList.add(app);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the installed apps on the IO pool for launchable packages not yet in the cache. It
     * saves their icons and appends the games among them to the cache config. isCaching is true
     * from the call until the scan finishes.
     */
    private synchronized void checkCacheApps() {
        isCaching = true;
        ThreadPoolManager.executeIo(new Runnable() {

            @Override
            public void run() {
                Log.v("FindActivity", "checkCacheApp needGeneratgeCache :" + needGenerateCache);
                AppListHelper.cacheSystemApps(appContext);
                PackageManager packageManager = getPackageManager();
                List<ApplicationInfo> installedAppList = null;
                try {
                    installedAppList = AppListHelper.getApplicationInfos(appContext);
                } catch (Exception ignored) {
                }
                int appCount = 0;
                if (installedAppList != null) {
                    appCount = installedAppList.size();
                }
                Log.v("FindActivity", "appCount:" + appCount);
                VersionManager versionManager = VersionManager.getInstance();
                versionManager.init(appContext);
                ArrayList appInfoList = null;
                // Each package passes four filters in order: not already cached, not filtered by
                // AppListHelper, has a launch intent, and has a label and an icon bitmap. A
                // failure on one package is logged and the loop moves to the next.
                for (int i = 0; i < appCount; i++) {
                    try {
                        ApplicationInfo appInfo = null;
                        if (installedAppList != null && installedAppList.size() > 0) {
                            appInfo = installedAppList.get(i);
                        }
                        //检查是否是已缓存列表包含的应用程序
                        if (cacheAppIndexMap != null && cacheAppIndexMap.containsKey(appInfo.packageName)) {
                            continue;
                        }
                        //检查是否是过滤的应用程序
                        if (AppListHelper.isFilteredApp(appInfo)) {
                            continue;
                        }
                        //检查是否有启动intent
                        try {
                            Intent launchIntent = packageManager.getLaunchIntentForPackage(appInfo.packageName);
                            if (launchIntent == null) {
                                continue;
                            }
                        } catch (Exception ignored) {
                            continue;
                        }

                        PackageInfo pkgInfo = packageManager.getPackageInfo(appInfo.packageName, 0);
                        String pkgName = pkgInfo.packageName;
                        String versionName = pkgInfo.versionName;
                        int versionCode = pkgInfo.versionCode;
                        String appLabel = appInfo.loadLabel(packageManager).toString();
                        //加载应用程序图标,并保存到指定目录
                        Drawable drawable = pkgInfo.applicationInfo.loadIcon(packageManager);
                        // Each icon is saved as a PNG named after its package under the hidden
                        // resource directory. buildAppInfo later decodes it from the path stored
                        // in the CachedAppInfo.
                        String storeIconPath = versionManager.getHiddenResDir() + "game_res/3rd/icon/" + pkgName + ".png";
                        Bitmap iconBitmap = GameUtil.drawableToBitmap(drawable);
                        if (iconBitmap != null && appLabel != null) {
                            GameUtil.saveBitmap(iconBitmap, storeIconPath);
                            if (appInfoList == null) {
                                appInfoList = new ArrayList();
                            }
                            appInfoList.add(new CachedAppInfo(pkgName, appLabel, versionCode, versionName, storeIconPath, appInfo.flags));
                        }
                    } catch (Exception e) {
                        Log.e("FindActivity", "e:" + e.getLocalizedMessage());
                    }
                }
                // A scan that found nothing new yields an empty list, so filterGameList and the
                // XML writing below still run without a null check.
                ArrayList<CachedAppInfo> cacheAppList = appInfoList == null ? new ArrayList<CachedAppInfo>() : appInfoList;
                // Only entries kept by filterGameList are serialized one after another with toXml
                // and handed to addCacheAppInfo as one string. Nothing is written when the filter
                // returns none.
                ArrayList<CachedAppInfo> gameList = AppListHelper.filterGameList(appContext, cacheAppList);
                if (gameList != null && gameList.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < gameList.size(); i++) {
                        CachedAppInfo appInfo = gameList.get(i);
                        sb.append(CachedAppInfo.toXml(appInfo));
                    }
                    versionManager.addCacheAppInfo(sb.toString());
                }
                AppListHelper.endCacheSession();
                isCaching = false;
                // On the first generation the config is parsed again to pick up the new entries,
                // and the list is marked as read. After that, startLoadThread computes
                // needGenerateCache as false.
                if (needGenerateCache) {
                    needGenerateCache = false;
                    Log.v("FindActivity", "needGeneratgeCache end ");
                    parseCacheConfig();
                    AppListHelper.setReadAppList(appContext, true);
                }
            }
        });
    }

    /**
     * Loads cacheAppList from cache_list.config under the default config root and rebuilds the
     * package-to-index map from scratch, so a package removed from the config also leaves the map.
     */
    private void parseCacheConfig() {
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.init(appContext);
        String cachePath = versionManager.getDefaultCfgRootPath() + "game_res/3rd/config/cache_list.config";
        cacheAppList = AppListHelper.loadGameListUnchecked(appContext, cachePath);
        cacheAppIndexMap = new HashMap();
        for (int i = 0; i < cacheAppList.size(); i++) {
            cacheAppIndexMap.put(cacheAppList.get(i).gameLib, i);
        }
        Log.v("FindActivity", "parseAppDetailsNew cache count:" + cacheAppList.size());
    }

    /**
     * Returns true only for a non-empty package name found in BLOCKED_PACKAGES, using exact,
     * case-sensitive string equality.
     */
    private boolean isCloneApp(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        List list = Arrays.asList(BLOCKED_PACKAGES);
        if (list == null || list.size() == 0) {
            return false;
        }
        return list.contains(pkg);
    }

    /**
     * Turns a cache entry into an AppItem, preferring the cached name, version and icon file. The
     * package must still be installed, otherwise null is returned. If the icon file is missing or
     * unreadable, or the cached name is null, label, package, versions and icon all come from
     * PackageManager together.
     */
    private AppItem buildAppInfo(CachedAppInfo cacheItem) {
        String pkg = cacheItem.gameLib;
        String appPath = GameUtil.getInstance().getInstalledApkPath(pkg);
        String label = cacheItem.gameName;
        String packageName = cacheItem.gameLib;
        String versionName = cacheItem.verName;
        int versionCode = cacheItem.verCode;
        Drawable icon = null;
        // A missing file, a failed decode or a Throwable such as out-of-memory leaves icon null,
        // which triggers the PackageManager fallback below.
        if (cacheItem.icon != null && new File(cacheItem.icon).exists()) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(cacheItem.icon);
                if (bitmap != null) {
                    icon = new BitmapDrawable(getResources(), bitmap);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        PackageManager packageManager = getPackageManager();
        //优先从缓存获取,为空再从安装包获取
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(cacheItem.gameLib, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return null;
        }

        if (icon == null || label == null) {
            if (packageInfo != null) {
                label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                packageName = packageInfo.packageName;
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
                icon = packageInfo.applicationInfo.loadIcon(packageManager);
            }
        }
        VersionManager versionManager = VersionManager.getInstance();
        versionManager.init(appContext);
        // The id is the decimal hashCode of label plus package name, so it can be negative. For
        // example, a label "Foo" with package "a.b" hashes the string "Fooa.b".
        AppItem app = new AppItem("" + (label + packageName).hashCode(),
                versionName,
                "0",
                label,
                packageName,
                5,
                1,
                0,
                1);
        app.versionCode = "" + versionCode;
        app.icon = icon;
        app.source = 1;
        app.iconPath = versionManager.getIconPath(app);
        app.remark = "";
        app.url = "";
        app.md5 = "";
        app.progress = 0;
        app.isUpdating = false;
        app.size = "0";
        app.downloadedSize = 0;
        app.apkPath = appPath;
        app.downloadState = 0;
        app.installState = 0;
        app.isNew = false;
        app.category = "";
        app.tag = "";
        app.localFlag = 1;
        app.status = 1;
        app.extra = null;
        app.setSortLetters(cacheItem.getSortLetters());
        return app;
    }

    /**
     * Users with any privilege (unlimited multi config, paid, free pay, VIP or super VIP) are
     * never limited. Others are limited only for a package that is already added, which allows one
     * copy per package.
     */
    private boolean isMultiLimited(String pkg) {
        boolean legality = (GlobalConfigManager.isMultiUnlimited(appContext) || PayUtil.isPaid(FindActivity.this) || PayUtil.isFreePayAllowed(FindActivity.this) || VipManager.hasVip(FindActivity.this) || VipManager.isSuperVip(FindActivity.this));
        if (!legality) {
            return isPackageAdded(pkg);
        }
        return false;
    }

    private boolean isPackageAdded(String pkg) {
        // Merges the two app lists returned by versionManager and compares package names exactly.
        // A null or empty pkg returns false. versionManager is set by startLoadThread on resume
        // before any result can be clicked.
        List<AppItem> installedApps = versionManager.getAppList(false);
        installedApps.addAll(versionManager.getAppList(false, true));
        if (pkg != null && installedApps != null && installedApps.size() > 0) {
            for (AppItem item : installedApps) {
                String installedPkg = item.packageName;
                if (!TextUtils.isEmpty(installedPkg) && !TextUtils.isEmpty(pkg)) {
                    if (installedPkg.equals(pkg)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void openPayActivity() {
        boolean newPayMethod = GlobalConfigManager.useNewPayPage(appContext);
        // Both sides of the condition name the same class, so the pay page opened does not depend
        // on useNewPayPage.
        String className = newPayMethod ? "com.galtenor.kxqp.pay.ali.NewPayVipActivity" :
                "com.galtenor.kxqp.pay.ali.NewPayVipActivity";
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getPackageName(), className));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // The exit animation is looked up by resource name, and getIdentifier returns 0 when no
        // "slide_right_out" anim exists, so the transition is overridden only when the resource is
        // present.
        int slideExit = getResources().getIdentifier("slide_right_out", "anim", getPackageName());
        if (slideExit > 0) {
            overridePendingTransition(0, slideExit);
        }
    }

    private void openLoginActivity() {
        Intent intent = new Intent(appContext, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /**
     * Sizes a grid to show all its rows without inner scrolling. The first item is measured
     * unconstrained, then height = (item height + 10dp) × (count / columns + 1). For example, 5
     * items in 4 columns at 100 px each with 10dp = 30 px give 130 × 2 = 260 px.
     */
    private void adjustGridHeight(GridView gridView) {
        int columnsNumber = gridView.getNumColumns();
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // An empty adapter collapses the grid to zero height, so the hot-search area takes its
        // place when there are no results.
        if (gridView.getAdapter().getCount() == 0) {
            params.height = 0;
        } else {
            View view = gridView.getAdapter().getView(0, null, gridView);
            view.measure(0, 0);
            int paddingInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    getResources().getDisplayMetrics());
            params.height = (view.getMeasuredHeight() + paddingInPx) * (gridView.getAdapter().getCount() / columnsNumber + 1);
        }
    }


    /**
     * Rejects a click less than 1000 ms after the last accepted one. For example, with an accept
     * at t=5000, a click at 5800 is rejected and one at 6100 is accepted and becomes the new
     * reference.
     */
    private boolean isClickTooFast() {
        long currentTime = System.currentTimeMillis();
        long interval = currentTime - lastClickTime;
        if (interval < 1000) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    private void onAddClick(AppItem appInfo) {
        String gameLib = appInfo.getGameLib();
        boolean recommendRal = Arm64Utils.needsArm64Install(appContext, gameLib);
        // When the recommend switch is 0 or a recommend position is set, the shared recommendation
        // list in AppShortcutGridAdapter is emptied in place before the add.
        if (GlobalConfigManager.getRecommendSwitch(FindActivity.this) == 0 || GlobalConfigManager.getRecommendPosition(FindActivity.this) != -1) {
            List<AppItem> recommBean = AppShortcutGridAdapter.recommNum;
            if (recommBean != null && recommBean.size() > 0) {
                recommBean.clear();
                AppShortcutGridAdapter.recommNum = recommBean;
            }
        }
        // The arm64 path is taken only when the app needs the arm64 install and is not in
        // NO_ARM64_PACKAGES.
        boolean isRalArm64 = recommendRal && !AppConstants.NO_ARM64_PACKAGES.contains(gameLib);
        if (isRalArm64) {
            // The runtime storage permission request applies only on Android 6.0+ with target SDK
            // 6.0+. Without the permission the item is parked in pendingAppInfo, request code 1 is
            // used, and the add resumes in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && appContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                boolean sdPermission = GlobalConfigManager.hasSdPermission(appContext);
                Log.d("FindActivity", "showDownloadProgressBar: sdPermission=" + sdPermission);
                boolean hasAgreed = PrefsHelper.getBoolean(appContext, "permission_file",
                        "privacy_dialog_choose_agree", false);
                if (!sdPermission) {
                    String[] perms = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                    ActivityCompat.requestPermissions((Activity) appContext, perms, 1);
                    pendingAppInfo = appInfo;
                    return;
                }
            }

            Log.d("FindActivity", "finalIsRalArm6 = " + isRalArm64 + ", gameLib = " + gameLib);
            // performArm64Click returns true when it showed a plugin dialog that now owns the rest
            // of the flow. Otherwise the add continues with isRalArm64 still true.
            boolean handleArm64 = performArm64Click(appInfo);
            if (handleArm64) {
                return;
            }
        }
        addApp(appInfo, isRalArm64);
    }

    /**
     * Shown for identified apps when the user is not a membership VIP. A statistics event is
     * reported first. The dialog offers a turn-on choice only when an external engine package is
     * stored, installed, and the item has a non-zero uid, and the button labels are loaded by
     * resource name.
     */
    private void showSafeDialog(final AppItem appItem) {
        StatisticsManager2.getInstance().newEvent().setDescription("被识别的应用触发防封号引擎").setPriKey(17000).setSecKey(4).build().reportImmediately(appContext);
        String pkg = PrefsHelper.getString(appContext, "ext_app_info", "pkg", "");
        boolean installed = !TextUtils.isEmpty(pkg) && GameUtil.isAppInstalled(appContext, pkg);
        boolean turnOnNow = installed && appItem.uid != 0;
        String left = !turnOnNow ? "pause_use" : "";
        String right = !turnOnNow ? "enable_now" : "got_it";
        String tip = appContext.getString(R.string.multi_safe_message);
        left = DeviceViewHelper.getStringByName(appContext, left);
        right = DeviceViewHelper.getStringByName(appContext, right);
        Dialog dialog = NoticeDialogUtil.createNoticeDialog(appContext, false, tip, turnOnNow, left,
                right, new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // The left button restarts the use-time clock and continues the add
                        // through onAddClick, which may still branch into the arm64 checks.
                        AddAppUseTimeUtil.markStartTime();
                        onAddClick(appItem);
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        openPayActivity();
                    }
                }
                , false, null);
        if (dialog != null && !dialog.isShowing()) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Records the add path (type 6 on the alternate path, otherwise 5) and the package, reports
     * the add, then does the file work on a new thread so the UI stays free. The thread either
     * broadcasts the add and returns to the main screen, or shows the limit dialog.
     */
    private void addApp(final AppItem appItem, final boolean isRalArm64) {
        Log.d("FindActivity", "addApp: " + appItem.getGameLib() + ", " + isRalArm64);
        AddPathRecordUtil.setPathType(AddPathRecordUtil.isAltPath() ? 6 : 5);
        AddPathRecordUtil.setPackageName(appItem.packageName);
        DataWatcher.StatisticUtil.reportAddAppInSearch(appContext);
        addThread = new Thread() {
            @SuppressLint("InvalidWakeLockTag")
            @Override
            public void run() {
                try {
                    PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    // SCREEN_BRIGHT_WAKE_LOCK with ON_AFTER_RELEASE keeps the screen on while the
                    // APK is copied. It is released before any broadcast, and also in the catch
                    // block.
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ON_AFTER_RELEASE, "FindActivity");
                    wakeLock.acquire();
                    String apkPath;
                    // When versionManager has the package enabled, the installed APK is copied and
                    // the copy's jar path is used. Otherwise the path of the installed APK itself
                    // is used.
                    if (versionManager.isEnabled(appContext, appItem.packageName)) {
                        GameUtil.getInstance().copyInstalledApk(appItem.packageName);
                        apkPath = versionManager.getJarPath(appItem.packageName);
                    } else {
                        apkPath = GameUtil.getInstance().getInstalledApkPath(appItem.packageName);
                    }
                    // The archive is opened only to check for classes.dex and is closed at once. A
                    // missing entry is just logged and the add continues, while an unreadable path
                    // throws and ends the add in the catch block.
                    ZipFile zip = new ZipFile(apkPath);
                    ZipEntry dodex = zip.getEntry("classes.dex");
                    zip.close();
                    boolean dex = dodex != null;
                    if (!dex) {
                        Log.d("FindActivity", "no classes.dex continue apk = " + apkPath);
                    }

                    boolean checkAlreadyAdd = isMultiLimited(appItem.packageName);
                    Log.d("FindActivity", "run: checkAlreadyAdd = " + checkAlreadyAdd);
                    // For a limited user re-adding a known package, both the app list file for
                    // this uid and arm64 flag and the upgrade list file get gtype 5, cid 0 and the
                    // APK path as savepath.
                    if (checkAlreadyAdd) {
                        Map map = new HashMap();
                        map.put("gtype", String.valueOf(5));
                        map.put("cid", String.valueOf(0));
                        map.put("savepath", apkPath);
                        versionManager.editAppListFile(appItem.appId, appItem.packageName, map,
                                versionManager.getAppListPath(appItem.uid, isRalArm64));
                        versionManager.editAppListFile(appItem.appId, appItem.packageName, map,
                                versionManager.getUpgradeListPath());
                    }
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }

                    String pkg = null;
                    try {
                        PackageInfo pkgInfo = appContext.getPackageManager().getPackageInfo(appItem.packageName, 0);
                        pkg = appItem.packageName + (pkgInfo != null ? "/" + pkgInfo.versionName : "");
                    } catch (Exception ignored) {
                    }
                    // The package is announced as "package/versionName" when its PackageInfo can
                    // be read, and by the plain package name otherwise.
                    versionManager.notifyAppStatus(pkg == null ? appItem.packageName : pkg, VersionManager.MODE_OFF);

                    // isMultiLimited is called again. A limited user gets the limit dialog through
                    // the handler, and the thread returns before the broadcasts and before leaving
                    // this screen.
                    if (!isMultiLimited(appItem.packageName)) {
                        Intent intent = new Intent(appContext.getPackageName() +
                                VersionManager.dlistActionSuffix);
                        if (MinifyUtil.isMinifyMode(appContext)) {
                            intent.putExtra("type", VersionManager.MODE_FAILED);
                        } else {
                            // Minify mode sends MODE_FAILED as the type, other modes send
                            // STATE_INSTALLING. The receiver also gets the pay flag, the converted
                            // record, the package, the arm64 flag and appPkgName.
                            intent.putExtra("type", VersionManager.STATE_INSTALLING);
                        }
                        boolean userHasPrivilige = PayUtil.isPaid(appContext) || PayUtil.isFreePayAllowed(appContext)
                                || VipManager.hasVip(appContext) || VipManager.isSuperVip(appContext);
                        intent.putExtra("pay", userHasPrivilige);
                        intent.putExtra("game", AppInfoConverter.toAppRecord(appItem));
                        intent.putExtra("pkg", appItem.packageName);
                        intent.putExtra("arm64", isRalArm64);
                        intent.putExtra("appPkgName", "" + appItem.getGameLib());
                        boolean isTrial = PayUtil.isFreePayAllowed(appContext) || PayUtil.isPaid(appContext)
                                || VipManager.hasVip(appContext) || VipManager.isSuperVip(appContext);
                        // A user who had no privilege at onCreate but has one now gets
                        // AppConfig.noPrivilege cleared, so the process-wide flag matches the new
                        // status.
                        if (isTrial && !hasPayPrivilege) {
                            AppConfig.noPrivilege = false;
                        }
                        Log.d("FindActivity", "run: sendBroadcast = " + intent);
                        sendBroadcast(intent);
                        handler.removeMessages(msgAddGame);
                        Message message = handler.obtainMessage(msgAddGame);
                        message.obj = appItem.packageName;
                        handler.sendMessage(message);

                    } else {
                        handler.removeMessages(msgShowDialog);
                        Message message = handler.obtainMessage(msgShowDialog);
                        handler.sendMessage(message);
                        return;
                    }
                    // For one hard-coded package, the proxy's PackageInfo is checked against the
                    // arm64 compatibility rules. When the APK at its source dir does not pass,
                    // PlatSdk installs that package with 0.
                    if (appItem.packageName.equals("com.tencent.mm")) {
                        PackageInfo packageInfo = com.galtenor.kxqp.proxy.PackageManagerProxy.getInstance()
                                .getPackageInfo("com.tencent.mm", 0);
                        if (packageInfo != null && packageInfo.applicationInfo != null
                                && !TextUtils.isEmpty(packageInfo.applicationInfo.sourceDir)) {
                            if (!Arm64Utils.isApkCompatible(appContext, "com.tencent.mm",
                                    packageInfo.applicationInfo.sourceDir)) {
                                PlatSdk.installApp(appContext, "com.tencent.mm", 0);
                            }
                        }
                    }
                    // finishToMain closes this screen and opens MainActivity, and the broadcast
                    // below asks other screens that listen for finishself to close too.
                    finishToMain();
                    Intent intent = new Intent("com.galtenor.kxqp.action.finishself");
                    appContext.sendBroadcast(intent);

                } catch (Exception e) {
                    // Any failure, such as an unreadable APK, lands here. The wake lock is
                    // released and no broadcast is sent, so the user stays on the search screen.
                    e.printStackTrace();
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                }
            }
        };
        addThread.start();
    }

    private void finishToMain() {
        finish();
        Intent htintent = new Intent(this, MainActivity.class);
        startActivity(htintent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (appContext != null) {
                InputMethodManager m = (InputMethodManager) appContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (m != null && getCurrentFocus() != null) {
                    m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
            if (!TextUtils.isEmpty(lastSearchText) && lastSearchText.length() < 21) {
                pendingHistory.add(lastSearchText);
            }
            if (pendingHistory.size() > 0) {
                Set pendings = new HashSet(pendingHistory);
                pendings.removeAll(reportedHistory);
                if (pendings.size() > 0) {
                    sendSearchRequest(pendings, typeSearch, new HttpRequestHelper.ResultCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // On success, all of pendingHistory, including entries added after
                            // this request started, is marked reported. The update is posted so
                            // the sets change on the main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    reportedHistory.addAll(pendingHistory);
                                }
                            });
                        }

                        @Override
                        public void onFailure(String error) {
                            Log.d("FindActivity", "onFailed: ");
                        }

                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FindActivity", "onPause: has exception = " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Threads are interrupted and their references dropped. The bodies of loadThread and
        // addThread do not check the interrupt flag, so work already started keeps running.
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
        if (addThread != null) {
            addThread.interrupt();
            addThread = null;
        }
    }

    /**
     * crash_list and account_list hold package names separated by ";", and the match is exact. For
     * example, "a.b;c.d" matches c.d but not c. The crash list is checked first, and a match shows
     * its notice and returns true so the caller stops the add.
     */
    private boolean checkCrashOrAccount(AppItem appSpec, boolean forcePrompt) {
        SharedPreferences sp = appContext.getSharedPreferences("appsConfig", Context.MODE_PRIVATE);
        String crashList = sp.getString("crash_list", "");
        String accountList = sp.getString("account_list", "");
        Log.d("FindActivity", "onClick: " + crashList + ", " + accountList);
        if (!TextUtils.isEmpty(crashList) && Arrays.asList(crashList.split(";"))
                .contains(appSpec.packageName)) {
            String message = appContext.getString(R.string.result_into_crash);
            // forcePrompt true (a tapped result) also shows a toast. The single-match case in the
            // handler passes false and only fills detailText.
            if (forcePrompt) {
                com.galtenor.kxqp.widget.ToastUtil.show(appContext, message);
            }
            if (detailText != null) {
                detailText.setVisibility(View.VISIBLE);
                detailText.setText(message);
            }
            return true;
        } else if (!TextUtils.isEmpty(accountList) && Arrays.asList(accountList.split(";"))
                .contains(appSpec.packageName)) {
            String message = appContext.getString(R.string.result_into_account);
            if (forcePrompt) {
                com.galtenor.kxqp.widget.ToastUtil.show(appContext, message);
            }
            if (detailText != null) {
                detailText.setVisibility(View.VISIBLE);
                detailText.setText(message);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the storage request from onAddClick. For each permission that
        // handlePermissionDenied reports as granted, the repository is refreshed and the parked
        // add is retried. If no plugin dialog takes over, addApp runs with arm64 set to true.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                boolean permissionGranted = PermissionRequester.handlePermissionDenied(appContext, requestCode, permission, grantResults[i]);
                Log.d("FindActivity", "onRequestPermissionsResult: " + permissionGranted + ", " + pendingAppInfo);
                if (permissionGranted) {
                    AppRepository.getInstance(appContext).refresh();
                    if (pendingAppInfo != null) {
                        boolean added = performArm64Click(pendingAppInfo);
                        if (!added) {
                            addApp(pendingAppInfo, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null item, or when the arm64 plugin is installed and up to date, leaving
     * the add to the caller. Returns true after showing either the update dialog or, without the
     * plugin, the custom plugin dialog.
     */
    private boolean performArm64Click(AppItem appItem) {
        if (appItem == null) {
            return false;
        }
        boolean needUpdate = Arm64Utils.needsArm64Install(this, appItem.getGameLib());
        Log.d("FindActivity", "performArm64Click: " + needUpdate + ", " + appItem.getGameLib());
        boolean versionB64Exists = Arm64Utils.isArm64PluginInstalled(appContext);
        Log.d("FindActivity", "performArm64Click: versionB64Exists = " + versionB64Exists);
        if (versionB64Exists) {
            boolean needDownloadArm64 = Arm64Utils.checkNeedUpdate(appContext);
            Log.d("FindActivity", "performArm64Click: checkNeedUpdate = " + needDownloadArm64);
            if (needDownloadArm64) {
                // Cancelling the update dialog still adds the app, with needUpdate as the arm64
                // flag, so declining the plugin update does not abort the add.
                Arm64Utils.getInstance().showUpdateDialog(appContext, new Arm64Utils.ActionCallback() {
                    @Override
                    public void onCancel() {
                        Log.d("FindActivity", "clickCancel: " + needUpdate);
                        addApp(appItem, needUpdate);
                    }
                });
                return true;
            }
        } else {
            Arm64Utils.getInstance().showCustomDialog(appContext, appItem.packageName, appItem.uid, null);
            return true;
        }
        return false;
    }

    class SearchResultViewHolder {
        ImageView iconView;
        TextView nameText;
        CheckBox checkBox;
        View dividerView;
    }

    class SearchHotViewHolder {
        TextView titleText;
    }

    /**
     * Holds its own copy of the results. getItem and getItemId return placeholders because click
     * handling reads results by position inside getView.
     */
    class SearchResultAdapter extends BaseAdapter {
        private List<AppItem> results = new ArrayList();

        public void setResults(List<AppItem> results) {
            this.results.clear();
            this.results.addAll(results);
        }

        @Override
        public int getCount() {
            return results.size();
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
         * Reuses the row and its holder when convertView is given. The divider is hidden on the
         * last row only, and a new click listener capturing this position is set on every bind.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                SearchResultViewHolder inner = null;
                if (convertView != null) {
                    inner = (SearchResultViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(appContext).inflate(R.layout.item_search_result, null);
                    inner = new SearchResultViewHolder();
                    inner.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
                    inner.nameText = (TextView) convertView.findViewById(R.id.tv_app_name);
                    inner.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
                    inner.dividerView = convertView.findViewById(R.id.view_divide);
                    convertView.setTag(inner);
                }
                inner.iconView.setImageDrawable(results.get(position).icon);
                inner.nameText.setText(results.get(position).appName);
                inner.checkBox.setVisibility(View.GONE);
                inner.dividerView.setVisibility(position < results.size() - 1 ? View.VISIBLE : View.GONE);
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isClickTooFast()) {
                            return;
                        }
                        // The non-empty input at click time joins pendingHistory, so the search is
                        // reported in onPause even without any deletion.
                        String inputText = searchEditText.getText().toString().trim();
                        if (!TextUtils.isEmpty(inputText)) {
                            pendingHistory.add(inputText);
                        }
                        AppItem appSpec = results.get(position);
                        if (checkCrashOrAccount(appSpec, true)) {
                            return;
                        }

                        // A package with a tip config gets a tip dialog whose "still add" button
                        // continues into launchApp. Without a config, launchApp runs at once.
                        // Either way, the package's start config is pulled in the background.
                        StartAppConfigBean.DataBean.TipBean tipBean = StartOrAddAppCheckUtil.findTipConfig(appContext, appSpec.packageName);
                        if (tipBean != null) {
                            Dialog dialog = StartOrAddAppCheckUtil.buildTipDialog(tipBean,
                                    appContext, new StartOrAddAppCheckUtil.ClickListener() {
                                        @Override
                                        public void onClick() {
                                            launchApp(appSpec);
                                        }
                                    }, null,
                                    getResources().getString(R.string.still_add), appSpec.packageName)
                                    .create(appContext);
                            if (dialog != null) {
                                dialog.show();
                            }
                        } else {
                            launchApp(appSpec);
                        }
                        ThreadPoolManager.executeIo(new Runnable() {
                            @Override
                            public void run() {
                                ServerConfigSync.pullStartAppConfigSingle(appContext, appSpec.packageName);
                            }
                        });
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Runs the gates in order: add limit, exceed-count dialog, overdue dialog, direct ffh
         * launch, safe dialog, then onAddClick. Each dialog branch returns, and its buttons decide
         * whether onAddClick runs later.
         */
        private void launchApp(AppItem clickedApp) {
            AddAppUseTimeUtil.markStartTime();
            AddAppUseTimeUtil.setPendingStart(true);
            String pkg = clickedApp.packageName;
            VersionManager.getInstance().init(appContext);
            boolean identify = VersionManager.getInstance().isIdentifyApp(appContext, pkg);
            // A limited user re-adding a package gets the limit dialog through the handler, and
            // nothing else runs.
            if (isMultiLimited(clickedApp.packageName)) {
                handler.removeMessages(msgShowDialog);
                Message message = handler.obtainMessage(msgShowDialog);
                handler.sendMessage(message);
                return;
            }
            int maxCount = GameUtil.getTotalCountLimit(appContext);
            int currentCount = GameUtil.getTotalCurrentCountInEngines(appContext);
            int getSpaceCounts;
            boolean isWecaht = TextUtils.equals("com.tencent.mm", pkg);
            PrefsHelper.getInt(appContext, "ext_app_info", "enabled", -1);
            getSpaceCounts = GameUtil.countPkgInAllEngines(pkg, appContext);
            Log.d("FindActivity", "currentCount=" + currentCount + ", max=" + maxCount +
                    ", getPkgInMultiCounts=" + getSpaceCounts);
            boolean isFakeDeviceApp = VersionManager.getInstance().isFakeDeviceApp(appContext, pkg);
            // Applies only to the hard-coded package or fake-device apps for a membership VIP. A
            // trial user (free pay allowed but not a full member) uses the ext "cnt" value as the
            // max, 10 if unset, and the trial mute flag.
            if (isWecaht || isFakeDeviceApp) {
                if (VipManager.isMembershipVip(appContext, true)) {
                    boolean notRemind = PrefsHelper.getBoolean(appContext, "ext_app_info", pkg + "_exceed_not_remind", false);
                    String engine = PrefsHelper.getString(appContext, "ext_app_info", "pkg", "");
                    int extSpaceCount = GameUtil.countPkgInEngine(appContext, pkg, engine);
                    int extMaxCount = PrefsHelper.getInt(appContext, "ext_app_info", "cnt", 10);
                    if (PayUtil.isFreePayAllowed(appContext) && !VipManager.isMembershipVip(appContext, false)) {
                        notRemind = PrefsHelper.getBoolean(appContext, "ext_app_info", "trial_exceed_not_remind", false);
                        maxCount = extMaxCount;
                    }
                    Log.d("FindActivity", "onClick: extSpaceCount=" + extSpaceCount + engine + ", " +
                            "notRemind=" + notRemind);
                    // The dialog needs all four: not muted, and the engine, total and per-package
                    // counts each at or above their limits. For example, extSpace 10 of 10,
                    // current 12 of 12 and package count 12 of 12 show it, while a package count
                    // of 11 skips it.
                    if (!notRemind && extSpaceCount >= extMaxCount && currentCount >= maxCount &&
                            getSpaceCounts >= maxCount) {
                        NoticeDialogUtil.showExceedMultiCountDialog(appContext, clickedApp.packageName, false,
                                new NoticeDialogUtil.DialogClickListener() {
                                    @Override
                                    public void onClickLeft(Dialog dialog) {
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        if (VipManager.isMembershipVip(appContext, false)) {
                                            showRepurchaseHints(isWecaht, isFakeDeviceApp);
                                        }
                                        // Declining the purchase reports the decline for members
                                        // and still adds the app in the normal way.
                                        onAddClick(clickedApp);
                                    }

                                    @Override
                                    public void onClickRight(Dialog dialog) {
                                        //购买引擎
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        if (VipManager.isMembershipVip(appContext, false)) {
                                            if (isWecaht) {
                                                StatisticsManager2.getInstance().newEvent()
                                                        .setDescription("微信触发购买弹窗," + "并立即购买")
                                                        .setPriKey(54000).setSecKey(2).build().report(appContext);
                                            }
                                            if (isFakeDeviceApp) {
                                                StatisticsManager2.getInstance().newEvent()
                                                        .setDescription("派派触发购买弹窗," + "并立即购买")
                                                        .setPriKey(54000).setSecKey(5).build().report(appContext);
                                            }
                                            MultiPayUtil.startMultiPayActivity(appContext, pkg, "", 0);
                                        } else {
                                            openPayActivity();
                                        }
                                    }
                                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                    showRepurchaseHints(isWecaht, isFakeDeviceApp);
                                }
                                return false;
                            }
                        });
                        return;
                    }
                }
            }

            String spaceEngine = GameUtil.pickEnginePkg(appContext, pkg, false, false);
            boolean ffhDue = MultiPayUtil.isMultiOverdue(appContext, spaceEngine);
            Log.d("FindActivity", "isMultiOverdue: ffhDue=" + ffhDue);
            int maxEnginecount = GameUtil.getTotalCapacity(appContext, true);
            // The overdue prompt needs a membership VIP, the package count at or above the total
            // capacity, the package being fake-device or the hard-coded one, and the picked engine
            // being overdue. Its left button still adds, and its right button opens the renewal or
            // pay-more page.
            if (VipManager.isMembershipVip(appContext, true) && getSpaceCounts >= maxEnginecount &&
                    (isFakeDeviceApp || isWecaht) && ffhDue) {
                boolean notRemind = PrefsHelper.getBoolean(appContext, "ext_app_info", pkg + "_multi_overdue_not_remind", false);
                if (PayUtil.isFreePayAllowed(appContext) && !VipManager.isMembershipVip(appContext, false)) {
                    notRemind = PrefsHelper.getBoolean(appContext, "ext_app_info", "trial_exceed_not_remind", false);
                }
                if (!notRemind) {
                    NoticeDialogUtil.showOverdueAddDialog(appContext, pkg, spaceEngine,
                            new NoticeDialogUtil.DialogClickListener() {
                                @Override
                                public void onClickLeft(Dialog dialog) {
                                    //继续添加
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    if (VipManager.isMembershipVip(appContext, false)) {
                                        StatisticsManager2.getInstance().newEvent()
                                                .setDescription("ffh会员过期,取消续费").setPriKey(54000).setSecKey(12).build().report(appContext);
                                    }
                                    onAddClick(clickedApp);
                                }

                                @Override
                                public void onClickRight(Dialog dialog) {
                                    //续费引擎
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    if (PayUtil.isFreePayAllowed(appContext) && !VipManager.isMembershipVip(appContext, false)) {
                                        GameUtil.openPayMore(FindActivity.this);
                                    } else {
                                        StatisticsManager2.getInstance().newEvent()
                                                .setDescription("ffh会员过期,续费按钮点击").setPriKey(54000).setSecKey(11).build().report(appContext);
                                        MultiPayUtil.startMultiPayActivity(appContext, pkg,
                                                spaceEngine, 1);
                                    }
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (VipManager.isMembershipVip(appContext, false)) {
                                    StatisticsManager2.getInstance().newEvent()
                                            .setDescription("ffh会员过期,取消续费")
                                            .setPriKey(54000).setSecKey(12).build().report(appContext);
                                }
                            }
                            return false;
                        }
                    });
                    return;
                }
            }


            // 条件满足时跳到ffh启动
            if (VipManager.isMembershipVip(appContext, true) && identify && GameUtil.checkVersionForFakeDevice(pkg, appContext)) {
                Log.d("FindActivity", "currentCount=" + currentCount + ", max=" + maxCount + ", getSpaceCounts=" + getSpaceCounts);
                int uid = MinifyUtil.findFreeUid(appContext, pkg);
                String clonePkg = GameUtil.addToMultiPkg(appContext, pkg, uid, false);
                boolean ffhDue2 = MultiPayUtil.isMultiOverdue(appContext, clonePkg);
                if (GameUtil.isAppInstalled(appContext, clonePkg) && !ffhDue2 && getSpaceCounts < maxCount) {
                    try {
                        PackageManager packageManager = appContext.getPackageManager();
                        Intent launchIntent = packageManager.getLaunchIntentForPackage(clonePkg);
                        Log.d("FindActivity", "nextUid =" + MinifyUtil.getNextUid(appContext, pkg));
                        if (launchIntent != null) {
                            launchIntent.putExtra("appPkg", pkg);
                            launchIntent.putExtra("uid", uid);
                        }
                        appContext.startActivity(launchIntent);
                        // After the launch, the content provider flag is set and a finish-main
                        // broadcast is sent so the main screen closes along with this one.
                        MultiContentProvider.sEnabled = true;
                        appContext.sendBroadcast(new Intent(getPackageName() + ".action.finsih" +
                                ".main"));
                        finish();
                        return;
                    } catch (Throwable throwable) {
                        Log.d("FindActivity", "toFFH: has exception");
                    }

                }
            }

            // Identified apps that are not fake-device apps get the safe dialog when the user is
            // not a membership VIP, and the add then waits for a button choice.
            boolean closeSafe = !isFakeDeviceApp;
            if (identify && closeSafe && !VipManager.isMembershipVip(appContext, true)) {
                showSafeDialog(clickedApp);
                return;
            }

            onAddClick(clickedApp);
        }

        /**
         * Reports that the purchase prompt was declined, once per matching flag, and only for
         * users who are membership VIPs.
         */
        private void showRepurchaseHints(boolean isWecaht, boolean isFakeDeviceApp) {
            if (VipManager.isMembershipVip(appContext, false)) {
                if (isWecaht) {
                    StatisticsManager2.getInstance().newEvent()
                            .setDescription("微信触发购买弹窗,暂不购买").setPriKey(54000).setSecKey(3).build().report(appContext);
                }
                if (isFakeDeviceApp) {
                    StatisticsManager2.getInstance().newEvent()
                            .setDescription("派派触发购买弹窗,暂不购买").setPriKey(54000).setSecKey(6).build().report(appContext);
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // The hot-search block is shown only while there are no results, and the grid height
            // is recomputed after every data change.
            if (hotSearchLayout != null) {
                if (getCount() > 0) {
                    hotSearchLayout.setVisibility(View.GONE);
                } else {
                    hotSearchLayout.setVisibility(View.VISIBLE);
                }
            }
            super.notifyDataSetChanged();
            adjustGridHeight(resultGrid);
        }
    }

    /**
     * Shows the server's hot keywords. Tapping one puts it into the input, which fires the
     * TextWatcher and runs the same local search as typing.
     */
    class HotSearchAdapter extends BaseAdapter {
        List<String> keywords = new ArrayList();

        public void setKeywords(List<String> keywords) {
            this.keywords.clear();
            this.keywords.addAll(keywords);
        }

        @Override
        public int getCount() {
            return keywords.size();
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
            try {
                SearchHotViewHolder inner = null;
                if (convertView != null) {
                    inner = (SearchHotViewHolder) convertView.getTag();
                } else {
                    convertView = LayoutInflater.from(appContext).inflate(R.layout.item_hot_search, null);
                    inner = new SearchHotViewHolder();
                    inner.titleText = (TextView) convertView.findViewById(R.id.tv_app_name);
                    convertView.setTag(inner);
                }
                inner.titleText.setText(keywords.get(position));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataWatcher.StatisticUtil.reportHotAppClickInSearch(appContext);
                        if (searchEditText != null) {
                            searchEditText.setText(keywords.get(position));
                            // The cursor moves to the end so further typing extends the chosen
                            // keyword, which the TextWatcher treats as growth.
                            searchEditText.setSelection(searchEditText.getText().length());
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            if (hotSearchTitle != null) {
                // The "hot search" title stays hidden until at least one keyword has arrived,
                // matching its GONE start in initViews.
                hotSearchTitle.setVisibility(getCount() < 1 ? View.GONE : View.VISIBLE);
            }
            super.notifyDataSetChanged();
            adjustGridHeight(hotSearchGrid);
        }
    }
}
