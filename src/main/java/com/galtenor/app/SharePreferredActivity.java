/*
 * Builds a share picker that lists share targets from the host system and, for each user id
 * reported by PackageManagerProxy, from cloned app spaces, then launches the chosen target with a
 * text or image intent. onCreate may first fetch share info from a server on an IO thread, then
 * setupShareList fills textIntent and imageIntent, groups matching ResolveInfo entries into
 * ShareItem lists and hands them to ShareAdapter. With no items the activity finishes, with one it
 * launches it at once, and with more it shows a bottom popup holding a grid.
 * ShareAdapter.launchItem picks a route from the "from" extra, the item's uid and whether the
 * activity name ends with ".ShareToTimeLineUI". Storage permission, user-info and popup callbacks
 * share the selected* fields and the waitingUserInfo and awaitingPermission flags, which decide
 * when finish may run.
 */
package com.galtenor.app;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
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

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.galtenor.kxqp.bitmap.location.LocationStore;
import com.galtenor.kxqp.image.ImageHelper;
import com.galtenor.kxqp.pay.BasePay;
import com.galtenor.kxqp.pay.PayType;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.share.ShareInfo;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.share.ShareClientUtil;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.IntentUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.PermissionRequester;
import com.galtenor.kxqp.util.QrCodeUtil;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VersionInfo;
import com.galtenor.kxqp.util.WXShare;
import com.galtenor.kxqp.util.DensityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 分享中心
 */
public class SharePreferredActivity extends BaseActivity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Fallback returned by getShareUrl when the share_url string resource is empty.
     */
    public static final String defaultShareUrl= CommonData.multiOpenServerHostUrlSsl;
    private static String logTag="SharePreferredActivity";
    /**
     * Gates two extra debug logs in setupShareList and launchItem.
     */
    private static boolean logEnabled = true;
    private GridView gridView;
    /**
     * Set to this activity in onCreate; the background runnables and adapter use it for resources
     * and startActivity.
     */
    private Context appContext;
    /**
     * Created by showSharePopup; set to null once the hide animation ends or when onDestroy
     * dismisses it.
     */
    private PopupWindow popupWindow;
    //文本分享的 Intent
    private Intent textIntent;
    //图片分享的 Intent
    private Intent imageIntent;
    /**
     * Built at the end of setupShareList; launchItem and getView read its flattened item list.
     */
    private ShareAdapter shareAdapter;
    /**
     * selectedActivity, selectedItem and shareContent are set by launchItem and read again by
     * onRequestPermissionsResult, so a share that stopped for a storage permission prompt can be
     * replayed with the same target and text.
     */
    private ActivityInfo selectedActivity;
    private ShareItem selectedItem;
    private String shareContent;
    /**
     * Starts as getShareUrl's result and is replaced in setupShareList by the part of the stored
     * config that begins with the first "http".
     */
    private String shareUrl;
    /**
     * Text of the config that comes before shareUrl; stays null when shareUrl is not found in the
     * config.
     */
    private String urlPrefix;
    private View popupView;
    /**
     * User ids whose apps are queried in setupShareList; if the proxy throws, the empty list gets
     * 0 added so the host user is still queried.
     */
    List<Integer> userIds=new ArrayList<>();
    /**
     * Display labels keyed by activity class name alone; getView consults it only for items with
     * uid below 0.
     */
    HashMap<String,CharSequence> activityLabels = new HashMap<>();
    public int itemLayoutId;
    /**
     * Message 1 shows the popup. It is sent 100 ms after the list is built, re-sent 200 ms later
     * when showAtLocation throws, and removed in onDestroy so no popup is shown on a destroyed
     * activity.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showSharePopup();
            }
        }
    };
    /**
     * latitude and longitude are read only in timeline-only mode, default to -1, and are pushed to
     * the cloned app by launchWithImage.
     */
    private double latitude;
    private double longitude;
    /**
     * When true, ShareAdapter keeps only cloned-space (uid above -1) ".ShareToTimeLineUI" entries,
     * and prepareShareImage takes the image path from the "imgUrl" extra.
     */
    boolean onlyTimeLine = false;
    /**
     * Set when the "from" extra is "read_encourage"; it drops ".JumpActivity" targets, omits the
     * "more" item and sends launchItem down its link-with-query route.
     */
    boolean fromReadEncourage = false;
    /**
     * Base link from the "content" extra; launchItem and authReceiver append rid, chid and subchid
     * query parameters to it.
     */
    private String encourageContent;
    /**
     * Set when launchItem asks WXShare for user info; while true, the click, dismiss and
     * single-item paths skip finish so authReceiver can still share, and authReceiver then
     * finishes.
     */
    private boolean waitingUserInfo = false;
    /**
     * Target remembered while user info is pending, so authReceiver can pick the friends or
     * friends-circle share type.
     */
    private ActivityInfo pendingActivity;
    /**
     * Keeps hidePopupWithAnimation from starting a second out animation while one is running.
     */
    private boolean animating = false;
    /**
     * Set by needsPermission and cleared by onRequestPermissionsResult; while true, the popup's
     * dismiss listener and the single-item launcher do not finish the activity.
     */
    private boolean awaitingPermission;

    /**
     * Reads R.string.share_url and returns defaultShareUrl when that string is null or empty, so
     * callers always get a non-empty URL as long as defaultShareUrl is one.
     */
    public static String getShareUrl(Context context) {
        String url = context.getResources().getString(R.string.share_url);
        Log.d(logTag, "getShareUrl: " + url);
        if (TextUtils.isEmpty(url)) {
            url = defaultShareUrl;
        }
        return url;
    }

    /**
     * With "from" equal to "client_share", the share info is fetched and saved first and
     * setupShareList runs afterwards on the main thread, on success or failure alike. Every other
     * caller builds the list at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        appContext=this;
        int layoutId = R.layout.share_center_main;
        setContentView(layoutId);
        String from = getIntent().getStringExtra("from");
        if (TextUtils.equals("client_share", from)) {
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    // On success the fetched info is saved; setupShareList calls
                    // buildClientShareText itself, so the saved text reaches the intents even when
                    // they do not exist yet.
                    ShareClientUtil.fetchToServerForShareInfo(appContext, new HttpRequestHelper.ResultCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d(logTag, "fetchToServerForShareInfo onSuccess result>>" + result);
                            ShareInfo shareInfo = ShareClientUtil.getShareInfo(result);
                            ShareClientUtil.saveData(appContext, shareInfo);
                            String content = ShareUtil.getInstance().getShareCode(appContext);
                            if (!TextUtils.isEmpty(content)) {
                                String shareClientText = buildClientShareText();
                                // The intents are created only by setupShareList, which on this
                                // path has normally not run yet, so each one is checked before its
                                // text extra is rewritten.
                                if (imageIntent != null) {
                                    imageIntent.putExtra("Kdescription", shareClientText);
                                }
                                if (textIntent != null) {
                                    textIntent.putExtra(Intent.EXTRA_TEXT, shareClientText);
                                }
                            }
                            // setupShareList shows toasts, posts to the handler and may finish the
                            // activity, so it is posted back to the main thread from the network
                            // callback.
                            ThreadPoolManager.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    setupShareList();
                                }
                            });
                        }

                        @Override
                        public void onFailure(String msg) {
                            Log.d(logTag, "fetchToServerForShareInfo onFailed information " + msg);
                            ThreadPoolManager.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    setupShareList();
                                }
                            });
                        }
                    });
                }
            });
        } else {
            setupShareList();
        }
    }

    /**
     * Asks PermissionRequester for storage permission with the given request code. A false result
     * from it means the grant is still outstanding, so the caller must stop and let
     * onRequestPermissionsResult replay the share; codes 1 to 4 name the routine to replay.
     */
    private boolean needsPermission(int requestCode) {
        if (!PermissionRequester.requestStoragePermissions(appContext, requestCode, null)) {
            awaitingPermission = true;
            return true;
        }
        return false;
    }

    /**
     * Acts only on the WRITE_EXTERNAL_STORAGE entry. A denial shows a one-button notice and ends
     * the loop; a grant replays the share that needsPermission interrupted, using the fields
     * launchItem saved.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(logTag, "onRequestPermissionsResult " + requestCode);
        // Cleared first so later dismiss and launch paths may finish the activity again.
        awaitingPermission = false;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            Log.d(logTag, "onRequestPermissionsResult: permission = " + permission);
            if (TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    // True means the system may still show the prompt, so the notice offers to ask
                    // again; false means it will not, so the notice text and button change and the
                    // button leads out of the screen.
                    boolean result = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    Log.d(logTag, "onRequestPermissionsResult: result = " + result + ", " + permission + ", " + grantResult);
                    // A one-element array lets the click listener record that the button was used;
                    // the dismiss listener below reads it to tell a button press from any other
                    // dismissal.
                    boolean[] handled = {false};
                    Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder()
                            .setMessage(appContext.getResources().getString(
                                    result ? R.string.permission_sd_share_01 : R.string.permission_sd_share_02))
                            .setHideLeft(true)
                            .setRightText(appContext.getResources().getString(
                                    result ? R.string.permission_go_01 : R.string.permission_go_02))
                            .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                                @Override
                                public void onClickRight(Dialog dialog) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    handled[0] = true;
                                    // If a rationale may be shown, the same request code is
                                    // requested again so the result returns here and the share can
                                    // still be replayed.
                                    if (result) {
                                        ActivityCompat.requestPermissions(SharePreferredActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                    } else {
                                        // Otherwise this app's launch intent is started and the
                                        // activity finishes; when getLaunchIntent returns null,
                                        // nothing happens in this branch.
                                        final Intent launchIntent = IntentUtil.getLaunchIntent(appContext.getPackageName());
                                        if (launchIntent != null) {
                                            SharePreferredActivity.this.startActivity(launchIntent);
                                            Log.d(logTag, "finsih 08");
                                            SharePreferredActivity.this.finish();
                                        }
                                    }
                                }

                                @Override
                                public void onClickLeft(Dialog dialog) {
                                }
                            }).show(appContext);
                    // The dialog is configured and shown here only if the builder's show call did
                    // not already show it; the dismiss listener finishes the activity when the
                    // dialog closes without its button.
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!handled[0]) {
                                    Log.d(logTag, "finsih 09");
                                    finish();
                                }
                            }
                        });
                    }
                    // After a denial no further entries are examined and nothing is replayed.
                    return;
                }
                // Codes match launchItem: 1 is a read-encourage timeline share for a host item, 2
                // the same for a cloned item, 3 a host timeline image share, 4 a cloned timeline
                // image share.
                switch (requestCode) {
                    case 1:
                        shareOneWithText(selectedActivity, shareContent);
                        break;
                    case 2:
                        shareTwoWithText(selectedItem, selectedActivity, shareContent);
                        break;
                    case 3:
                        launchTimelineDirect(selectedActivity);
                        break;
                    case 4:
                        launchWithImage(selectedItem, selectedActivity);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setupShareList() {
        //是否仅显示朋友圈分享
        onlyTimeLine = getIntent().getBooleanExtra("onlyAllowShareToTimeLineUI", false);
        // In timeline-only mode the coordinates come from the launching intent; the longitude key
        // is spelled "longtitude" and must match the sender.
        if (onlyTimeLine) {
            latitude = getIntent().getDoubleExtra("latitude", -1);
            longitude = getIntent().getDoubleExtra("longtitude", -1);
            Log.d(logTag, "shareImg: " + latitude + "\t" + longitude + "\t");
        }
        // imageIntent is the base for every share intent here; textIntent and the adapter's copies
        // are all made from it.
        imageIntent = new Intent(Intent.ACTION_SEND);
        imageIntent.setType("image/*");
        imageIntent.removeExtra(Intent.EXTRA_TEXT);
        // A non-empty "addr" value in the appsConfig preferences replaces the share text;
        // otherwise the text is formatted from R.string.wx_url with the app name and share URL.
        SharedPreferences preferences = getSharedPreferences("appsConfig", MODE_PRIVATE);
        String config = preferences.getString("addr", null);
        shareUrl = getShareUrl(appContext);
        String content = "我最近正在使用【双开助手】，可以免费在一部手机上同时登录多个帐号（比如微信，QQ等），无需频繁切换，非常方便，你也来试试吧。" + shareUrl;
        if (!(config == null || config.length() == 0)) {
            int index = config.indexOf("http");
            if (index != -1) {
                shareUrl = config.substring(index);
            }
            content = config;
        } else {
            config = getResources().getString(R.string.wx_url, appContext.getResources().getString(R.string.app_name), getShareUrl(appContext));
            content = config;
        }
        // urlPrefix is the text before shareUrl inside config, "Try it now " in the example above.
        int index = config.indexOf(shareUrl);
        if (index != -1) {
            urlPrefix = config.substring(0, index);
        }
        // The content sources are applied in order, and the last one that applies wins: config,
        // then the "message" extra in timeline-only mode, then the "content" extra for
        // read_encourage or the client share text for client_share.
        if (onlyTimeLine) {
            content = getIntent().getStringExtra("message");
        }
        String from = getIntent().getStringExtra("from");
        if (!TextUtils.equals("read_encourage", from)) {
            fromReadEncourage = false;
        } else {
            fromReadEncourage = true;
            content = getIntent().getStringExtra("content");
            encourageContent = content;
            // The receiver is registered only in read-encourage mode; it receives the user-info
            // result that launchItem requests through WXShare.
            IntentFilter filter = new IntentFilter(appContext.getPackageName() + ".action.authover");
            appContext.registerReceiver(authReceiver, filter);
        }
        if (TextUtils.equals("client_share", from)) {
            content = buildClientShareText();
        }
        // The share text travels in the "Kdescription" extra and the app's own package in
        // "self_pkg"; FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the EXTRA_STREAM
        // URI attached later.
        imageIntent.removeExtra(Intent.EXTRA_TEXT);
        imageIntent.putExtra("Kdescription", content);
        imageIntent.putExtra("self_pkg", appContext.getPackageName());
        String title = getResources().getString(R.string.ic_share);
        imageIntent.putExtra("Kdescription", content);
        imageIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent origIntent=imageIntent;
        int type = origIntent.getIntExtra("type", -1);
        String sharePkg = AppUtils.getSharePkg(type);
        if(logEnabled){
            Log.d(logTag,"origIntent: "+origIntent+", getType = "+origIntent.getType()+", type = "+type+", sPkg = "+sharePkg);
        }
        // The text read back here is the content set above; it becomes EXTRA_TEXT on textIntent.
        String text=origIntent.getStringExtra("Kdescription");
        if(origIntent.getComponent()!=null){
            origIntent.setComponent(null);
        }
        // textIntent copies imageIntent's action and extras, switches to text/plain and drops
        // EXTRA_STREAM so text targets get no image.
        textIntent=new Intent(origIntent);
        textIntent.setType("text/plain");
        textIntent.putExtra(Intent.EXTRA_TEXT,text);
        textIntent.removeExtra(Intent.EXTRA_STREAM);
        textIntent.setComponent(null);
        // The flags are replaced outright by a fixed numeric set, not OR-ed onto the copied ones.
        textIntent.setFlags(453509121);
        Intent imageQuery=new Intent(origIntent.getAction());
        imageQuery.setType(origIntent.getType());
        // textQuery matches any type but only inside package com.tencent.mm, so per-uid text
        // results come from that package alone.
        Intent textQuery=new Intent(origIntent.getAction());
        textQuery.setType("*/*");
        textQuery.setPackage("com.tencent.mm");
        // The proxy is initialised only once, guarded by AppUtils.isPtLoaded; if initialisation
        // throws, the error is printed and the later getUserIds call falls back to user 0.
        try{
            int tryPtLoad=(AppUtils.isPtLoaded())?1:0;
            if(tryPtLoad==0){
                PackageManagerProxy proxy=PackageManagerProxy.getInstance();
                proxy.init((Application) getApplicationContext(), (Application) getApplicationContext());
                proxy.init((Application) getApplicationContext());
                AppUtils.setPtLoaded(true);
            }
        }catch(Exception el){
            el.printStackTrace();
        }
        itemLayoutId = R.layout.share_app_item;
        try {
            userIds = PackageManagerProxy.getInstance().getUserIds();
        } catch (Exception el) {
            userIds.add(0);
        }
        // Each inner list is one group of items; ShareAdapter flattens the groups in this order,
        // so the host group is listed first.
        List<List<ShareItem>> lists=new ArrayList<>();
        // Host-system targets are kept only if they are com.tencent.mm ".ShareImgUI" or
        // ".ShareToTimeLineUI" activities or com.tencent.mobileqq ".JumpActivity"; each gets uid
        // -1.
        List<ResolveInfo> imgRinfos=getPackageManager().queryIntentActivities(imageQuery,PackageManager.MATCH_ALL);
        if(imgRinfos!=null){
            Iterator<ResolveInfo> iterator=imgRinfos.iterator();
            HashMap<String,Bitmap>sIcons=new HashMap<>();
            HashMap<String,CharSequence>sLabels=new HashMap<>();
            List<ShareItem> qqAndWxItems = new ArrayList<>();
            int wxItemCount = 0;
            while (iterator.hasNext()) {
                ResolveInfo info=iterator.next();
                if(info != null
                        && "com.tencent.mm".equals(info.activityInfo.packageName)
                        && info.activityInfo.name != null
                        && (info.activityInfo.name.endsWith(".ShareImgUI")
                        || info.activityInfo.name.endsWith(".ShareToTimeLineUI"))){
                    ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                    ShareItem si = new ShareItem(info, -1, info.activityInfo.loadLabel(getPackageManager()));
                    // ".ShareImgUI" always goes to the front, and ".ShareToTimeLineUI" goes to
                    // index 1 once a ".ShareImgUI" exists, otherwise to the front. Found in the
                    // order timeline, image, jump, the list becomes [timeline], then [image,
                    // timeline], then [image, timeline, jump].
                    if (info.activityInfo.name.endsWith(".ShareImgUI")) {
                        qqAndWxItems.add(0, si);
                        wxItemCount += 1;
                    } else {
                        // 放在第2个
                        if (wxItemCount > 0) {
                            qqAndWxItems.add(1, si);
                        } else {
                            qqAndWxItems.add(0, si);
                        }
                    }

                    // Fixed labels for these host activities are stored by class name, and getView
                    // shows them in place of the app's own label.
                    int labelRes = info.activityInfo.name.endsWith(".ShareImgUI") ? R.string.wx_friend : R.string.wx_circle;
                    if (labelRes != 0) {
                        activityLabels.put(info.activityInfo.name, appContext.getResources().getString(labelRes));
                    }
                }else if (info != null
                        && "com.tencent.mobileqq".equals(info.activityInfo.packageName)
                        && info.activityInfo.name != null
                        && info.activityInfo.name.endsWith(".JumpActivity")) {
                    // Read-encourage shares leave out the ".JumpActivity" target entirely.
                    if (fromReadEncourage) {
                        continue;
                    }
                    ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                    ShareItem si = new ShareItem(info, -1, info.activityInfo.loadLabel(getPackageManager()));
                    qqAndWxItems.add(si);

                    int labelRes = R.string.qq_friend;
                    if (labelRes != 0) {
                        activityLabels.put(info.activityInfo.name, appContext.getResources().getString(labelRes));
                    }
                }
            }
            // The host group is added only when it has at least one entry.
            if (qqAndWxItems.size() > 0) {
                lists.add(qqAndWxItems);
            }
        }
        // appList holds the apps installed in cloned spaces; the per-uid results below are kept
        // only when their package and uid match an entry in it.
        ArrayList<GaltenorAppInfo> appList = InitialData.getInstance(this).getAllApps();
        // The first com.tencent.mm entry from getAppList(1) is added too, so that package's cloned
        // targets can pass the match below.
        ArrayList<GaltenorAppInfo> wxList = InitialData.getInstance(appContext).getAppList(1);
        if (wxList != null) {
            for (int i = 0; i < wxList.size(); i++) {
                GaltenorAppInfo info = wxList.get(i);
                if ("com.tencent.mm".equals(info.getAppPackageName())) {
                    appList.add(info);
                    break;
                }
            }
        }
        // For VIP users, apps from uids 1 to maxNum are added. For example, maxNum 3 adds
        // getAppList(-1, 1), (-1, 2) and (-1, 3).
        int maxNum = PlatSdk.loadMaxUid(this);
        boolean isVip=(PayUtil.isPaid(appContext) || VipManager.isVipWithRefresh(appContext) || VipManager.isVipBySubscription(appContext) || PayUtil.isPaid(appContext));
        if(isVip){
            for (int i = 1; i < maxNum + 1; i++) {
                ArrayList<GaltenorAppInfo> appListN = InitialData.getInstance(this).getAppList(-1, i);
                appList.addAll(appListN);
            }
        }
        Iterator<Integer> iterable=userIds.iterator();
        while(iterable.hasNext()){
            int uid=iterable.next();
            // Non-VIP users get no targets from uids above 0.
            if(!isVip && uid >0){
                continue;
            }
            // Each uid is queried twice: for image targets and for text targets in package
            // com.tencent.mm.
            List<ResolveInfo> imgList=PackageManagerProxy.getInstance().queryActivities(this,uid,imageQuery);
            List<ShareItem> imgItems = new ArrayList<>();
            List<ResolveInfo> textList=PackageManagerProxy.getInstance().queryActivities(this,uid,textQuery);
            List<ShareItem> textItems = new ArrayList<>();
            // A uid adds a group only when its image query returned a list; if the text query
            // returned null, the group holds the image items alone.
            if(imgList!=null){
                Iterator<ResolveInfo> iterator=imgList.iterator();
                while(iterator.hasNext()){
                    ResolveInfo info=iterator.next();
                    boolean isOurs=false;
                    Iterator<GaltenorAppInfo> appListIt = appList.iterator();
                    while (appListIt.hasNext()) {
                        GaltenorAppInfo eai = appListIt.next();
                        // An image result survives only if it is com.tencent.mobileqq
                        // ".JumpActivity", its package and uid match an appList entry, and the
                        // share is not from read_encourage; every other result is removed from the
                        // list.
                        if (eai != null && info.resolvePackageName.equals(eai.getAppPackageName())
                                && uid==(eai.getUid())
                                && "com.tencent.mobileqq".equals(info.resolvePackageName)
                                && info.activityInfo.name != null
                                && info.activityInfo.name.endsWith(".JumpActivity")
                                && !fromReadEncourage) {
                            isOurs = true;
                            break;
                        }
                    }
                    if (!isOurs) {
                        iterator.remove();
                        continue;
                    }
                    CharSequence label=PackageManagerProxy.getInstance().getLabel(uid,info);
                    activityLabels.put(info.activityInfo.name,label);
                    imgItems.add(new ShareItem(info, uid, label));
                }
                if (textList != null) {
                    Iterator<ResolveInfo> textIt = textList.iterator();
                    while (textIt.hasNext()) {
                        ResolveInfo info = textIt.next();
                        boolean isOurs = false;
                        Iterator<GaltenorAppInfo> appListIt = appList.iterator();
                        while (appListIt.hasNext()) {
                            GaltenorAppInfo eai = appListIt.next();
                            // A text result survives only if its package and uid match an appList
                            // entry and the activity name ends with ".ShareImgUI" or
                            // ".ShareToTimeLineUI".
                            if (eai != null && info.resolvePackageName.equals(eai.getAppPackageName())
                                    && uid == (eai.getUid()) && (info.activityInfo.name.endsWith(".ShareImgUI")
                                    || info.activityInfo.name.endsWith(".ShareToTimeLineUI"))) {
                                isOurs = true;
                                break;
                            }
                        }
                        if (!isOurs) {
                            textIt.remove();
                        } else {
                            CharSequence label = PackageManagerProxy.getInstance().getLabel(uid, info);
                            activityLabels.put(info.activityInfo.name, label);
                            textItems.add(new ShareItem(info, uid, PackageManagerProxy.getInstance().getLabel(uid, info)));
                        }
                    }
                    // The text items are ordered like the host group, image first and timeline
                    // second, and the surviving image items are appended, giving one group per
                    // uid.
                    List<ShareItem> qqAndWxItems = new ArrayList<>();//QQ和微信
                    List<ShareItem> otherItems = new ArrayList<>();//剩余Item
                    int wxNum = 0;//微信item个数
                    Iterator<ShareItem> textItemIt = textItems.iterator();
                    while (textItemIt.hasNext()) {
                        ShareItem si = textItemIt.next();
                        if (si.resolveInfo.activityInfo != null) {
                            if (si.resolveInfo.activityInfo.name.endsWith(".ShareImgUI")) {
                                qqAndWxItems.add(0, si);
                                wxNum += 1;
                            } else {
                                if (wxNum > 0) {
                                    qqAndWxItems.add(1, si);
                                } else {
                                    qqAndWxItems.add(0, si);
                                }
                            }
                        }
                    }
                    Iterator<ShareItem> imgItemIt = imgItems.iterator();
                    while (imgItemIt.hasNext()) {
                        ShareItem si = imgItemIt.next();
                        if (si.resolveInfo.activityInfo != null) {
                            otherItems.add(si);
                        }
                    }
                    qqAndWxItems.addAll(otherItems);
                    otherItems = qqAndWxItems;
                    lists.add(otherItems);
                } else {
                    lists.add(imgItems);
                }
            }
        }
        // Outside read-encourage mode the adapter always appends a "more" item, so a count of 0
        // can occur only in read-encourage mode, and a count of 1 outside it means "more" is the
        // only item.
        shareAdapter=new ShareAdapter(this,imageIntent,lists);
        int count=shareAdapter.getCount();
        // With nothing to show, a toast explains it and the activity closes.
        if(count==0){
            int na=R.string.not_support_share_type;
            if(na==0){
                na=R.string.no_share_apps;
            }
            if(na!=0){
                Toast.makeText(this,getResources().getString(na),Toast.LENGTH_SHORT).show();
            }
            Log.d(logTag, "finsih 01");
            finish();
        }else if(count==1){
            // A single item is launched directly without the popup, off the main thread like the
            // grid clicks; finish is skipped when that launch is waiting for user info or
            // permission.
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    shareAdapter.launchItem(0);
                    if(!waitingUserInfo && !awaitingPermission) {
                        Log.d(logTag, "finsih 02");
                        finish();
                    }
                }
            });
        }else {
            // Several items are shown in the popup after 100 ms; if the window is still not ready,
            // showSharePopup retries from its catch block.
            handler.sendEmptyMessageDelayed(1, 100);
        }
    }

    /**
     * Returns the saved share content from ShareUtil; only when that is empty does it format
     * share_receive_coupon_text with the app name, the share code (or an empty string when there
     * is none) and the share URL.
     */
    private String buildClientShareText() {
        String shareClientText = ShareUtil.getInstance().getShareContent(appContext);
        DebugLog.log(logTag, "checkShareClientText: " + shareClientText);
        if(TextUtils.isEmpty(shareClientText)){
            String shareCode=ShareUtil.getInstance().getShareCode(appContext);
            Log.d(logTag,"checkShareClientText: shareCode  "+shareCode);
            if(TextUtils.isEmpty(shareCode)){
                shareCode="";
            }
            shareClientText = String.format(appContext.getResources().getString(R.string.share_receive_coupon_text)
                    , appContext.getResources().getString(R.string.app_name)
                    , shareCode
                    , getShareUrl(appContext));
        }
        return shareClientText;
    }

    /**
     * Makes sure imageIntent carries an EXTRA_STREAM image, then reports through callback. An
     * existing file is used at once; otherwise the image at ImageHelper.getImageUrl is downloaded
     * with Glide, written to the file, attached, and only then is callback run.
     */
    private void prepareShareImage(final ImageHelper.ImageCallback callback) {
        String savePath = ServerConfigSync.getStorageRootPath(appContext);
        Log.d(logTag, "initImageUriForIntent: savePath = " + savePath);
        // Timeline-only shares use the local path passed in "imgUrl"; everything else uses
        // share1.jpg under the storage root's game_res/3rd/icon folder.
        if(onlyTimeLine){
            savePath=getIntent().getStringExtra("imgUrl");
        }else{
            savePath=savePath+"game_res/3rd/icon/share1.jpg";
        }
        File file=new File(savePath);
        boolean exists=file.exists();
        Log.d(logTag,"initImageUriForIntent: savePath = "+savePath+", exists = "+exists);
        // The parent folder is created first so that createNewFile in the download callback has a
        // directory to write into.
        if(!exists){
            file.getParentFile().mkdirs();
            String imageUrl = ImageHelper.getImageUrl();
            // preload only fetches the bitmap; the listener is where the file is written, so the
            // callback runs on load completion, not on this call.
            RequestBuilder<Bitmap> requestBuilder = Glide.with(appContext).asBitmap().load(imageUrl).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Log.d(logTag, "onLoadFailed: " + e.getMessage());
                    if (callback != null) {
                        callback.onResult(false);
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    Log.d(logTag, "onResourceReady: "+resource);
                    FileOutputStream outputStream = null;
                    try {
                        // The bitmap is written as PNG data into the file, whatever its extension.
                        file.createNewFile();
                        outputStream = new FileOutputStream(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        resource.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The URI is attached only if the file now exists, but callback always gets
                    // true on this path, so callers go on to launch either way.
                    if (file.exists()) {
                        Uri savedUri = AppUtils.getUriForFile(appContext, file);
                        imageIntent.putExtra(Intent.EXTRA_STREAM, savedUri);
                    }
                    if (callback != null) {
                        callback.onResult(true);
                    }
                    return false;
                }
            });
            // A failed download reaches onLoadFailed, which passes false to callback; returning
            // false from both listener methods leaves Glide's normal handling in place.
            requestBuilder.preload();
        } else {
            // An existing file is reused as it is, and no download takes place.
            Uri savedUri = AppUtils.getUriForFile(appContext, file);
            imageIntent.putExtra(Intent.EXTRA_STREAM, savedUri);
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }


    /**
     * One grid entry. uid -1 marks a host-system target or the "more" item, and 0 or above names
     * the cloned space whose proxy launches it; icon starts null and getView caches the loaded
     * drawable in it.
     */
    private final class ShareItem {
        ResolveInfo resolveInfo;
        int uid;
        CharSequence label;
        Drawable icon;

        ShareItem(ResolveInfo resolveInfo,int uid,CharSequence label){
            this.resolveInfo=resolveInfo;
            this.uid=uid;
            this.label=label;
        }
    }

    /**
     * Each time the activity resumes, the status bar is set to R.color.transparent.
     */
    @Override
    protected void onResume(){
        super.onResume();
        int transparentId=R.color.transparent;
        if(transparentId!=0){
            setStatusBarColor(appContext, transparentId);
        }
    }

    /**
     * Removes any pending show message, dismisses a visible popup and unregisters authReceiver.
     * The catch absorbs the IllegalArgumentException that unregisterReceiver throws when the
     * receiver was never registered, which happens outside read-encourage mode.
     */
    @Override
    protected void onDestroy() {
        Log.d(logTag,"onDestroy: ");
        super.onDestroy();
        handler.removeMessages(1);
        try {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            if (authReceiver != null) {
                appContext.unregisterReceiver(authReceiver);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A touch that reaches the activity rather than the popup starts the animated hide; the
     * popup's dismiss listener then closes the activity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if(action == MotionEvent.ACTION_DOWN){
            hidePopupWithAnimation();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Inflates ly_share_center, binds the grid to shareAdapter and shows the popup at the bottom,
     * anchored to share_center_main_top, with a slide-in animation.
     */
    private void showSharePopup() {
        int layoutId = R.layout.ly_share_center;
        LayoutInflater inflater = LayoutInflater.from(this);
        popupView = inflater.inflate(layoutId, null, false);

        //默认是匹配父布局的
        popupView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        popupView.measure(0, 0);
        popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);

        int tid=R.id.share_center_title;
        TextView title=(TextView)popupView.findViewById(tid);
        int titleRes=R.string.ic_share;
        if(titleRes!=0){
            title.setText(getResources().getString(titleRes));
        }

        int id=R.id.gv_share_center;
        gridView=(GridView)popupView.findViewById(id);
        gridView.setAdapter(shareAdapter);

        // A transparent background drawable keeps the popup's dismissal working, since the popup
        // is neither focusable nor outside-touchable.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        int topId = R.id.top;
        // Closing the popup closes the activity, except while a permission prompt or user-info
        // request is pending or the activity is already finishing.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Log.d(logTag, "onDismiss");
                if (awaitingPermission) {
                    return;
                }
                if(!SharePreferredActivity.this.isFinishing() && !waitingUserInfo) {
                    Log.d(logTag, "finsih 03");
                    finish();
                }
            }
        });

        if(popupWindow!=null &&!popupWindow.isShowing()){
            int controlRoot = R.id.share_center_root;
            View rootView=findViewById(controlRoot);
            try{
                int counterId = R.id.share_center_main_top;
                View counterView = findViewById(counterId);
                // showAtLocation can throw before the activity window is ready; the catch re-sends
                // message 1 after 200 ms unless the activity is finishing.
                popupWindow.showAtLocation(counterView, Gravity.BOTTOM, 0, 0);
                int popAnim = R.anim.bottom_ok_in;
                popupView.startAnimation(AnimationUtils.loadAnimation(appContext, popAnim));
            }catch(Exception ele){
                if (!isFinishing()) {
                    handler.sendEmptyMessageDelayed(1, 200);
                }
            }
        }
    }

    /**
     * Returns true only when it starts the slide-out animation; false means a hide is already
     * running or no popup is visible, and callers then finish or fall back to the default
     * behaviour.
     */
    private boolean hidePopupWithAnimation() {
        if (animating) {
            return false;
        }
        if (popupWindow != null && popupWindow.isShowing() && !isFinishing()) {
            animating = true;
            int popAnim = R.anim.bottom_ok_out;
            Animation animation = AnimationUtils.loadAnimation(appContext, popAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The popup is dismissed only after the animation ends, which fires the
                    // dismiss listener; the fields are reset even if the popup is already gone.
                    if (popupWindow != null && popupWindow.isShowing() && !isFinishing()) {
                        popupWindow.dismiss();
                    }
                    popupWindow = null;
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            popupView.startAnimation(animation);
            return true;
        }
        return false;
    }

    /**
     * Grid item click. launchItem runs on an IO thread for the position kept in the view's holder,
     * then the main thread tries the animated hide. Only if nothing is there to hide does it
     * finish here, and not while user info is pending.
     */
    @Override
    public void onClick(final View v) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                ShareItemHolder holder = (ShareItemHolder) v.getTag();
                if (holder != null) {
                    shareAdapter.launchItem(holder.position);
                }
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!hidePopupWithAnimation()) {
                            if (!waitingUserInfo) {
                                Log.d(logTag, "finsih 04");
                                finish();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Launches the item at index which on an IO thread and then finishes, unless a user-info
     * request is pending.
     */
    @Override
    public void onClick(DialogInterface dialog, final int which) {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                shareAdapter.launchItem(which);
                if(!waitingUserInfo) {
                    Log.d(logTag, "finsih 05");
                    finish();
                }
            }
        });
    }

    /**
     * Cancelling the dialog closes the activity.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(logTag, "finsih 06");
        finish();
    }

    /**
     * Flattens the groups into one list. Timeline-only mode keeps only cloned ".ShareToTimeLineUI"
     * entries, and outside read-encourage mode a "more" item is appended as the last entry.
     * launchItem relies on that by treating the last position as the chooser.
     */
    private final class ShareAdapter extends BaseAdapter{
        private final LayoutInflater inflater;
        private List<ShareItem> items;
        private final Intent baseIntent;

        public ShareAdapter(Context context,Intent intent,List<List<ShareItem>> lists){
            baseIntent=intent;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(lists!=null){
                items=new ArrayList<>();
                int n=lists.size();
                for(int i=0;i<n;i++){
                    List<ShareItem> list=lists.get(i);
                    if(list!=null){
                        for(ShareItem item : list){
                            if (onlyTimeLine) {
                                if (item.uid > -1 && item.resolveInfo.activityInfo.name.endsWith(".ShareToTimeLineUI")) {
                                    items.add(item);
                                }
                            } else {
                                items.add(item);
                            }
                        }
                    }
                }
            }

            if (!fromReadEncourage) {
                ResolveInfo resolveInfo = new ResolveInfo();
                ActivityInfo info = new ActivityInfo();
                resolveInfo.activityInfo = info;
                // The "more" item has an empty ActivityInfo with no name or package and uid -1;
                // its label and icon come from R.string.more and R.drawable.more.
                ShareItem item = new ShareItem(resolveInfo, -1, "更多");
                int labelRes = R.string.more;
                if (labelRes != 0) {
                    item.label = appContext.getResources().getString(labelRes);
                }
                int iconRes = R.drawable.more;
                if (iconRes != 0) {
                    item.icon = appContext.getResources().getDrawable(iconRes);
                }
                if (!onlyTimeLine || !fromReadEncourage) {
                    items.add(item);
                }
            }
        }

        /**
         * A null list counts as empty.
         */
        @Override
        public int getCount() {
            return items!=null?items.size():0;
        }

        /**
         * Runs off the main thread from both click handlers and the single-item path. It saves the
         * chosen item for a permission replay, then either follows the read-encourage route, which
         * always returns early, or the normal route chosen by position and uid.
         */
        public void launchItem(final int position){
            Log.d(logTag, "launchIntent: " + position);
            if (items == null) {
                return;
            }
            String from = getIntent().getStringExtra("from");
            Log.d(logTag, "launchIntent: from = " + from);
            boolean fromClientShare = TextUtils.equals("client_share", from);
            //统计首页/付费后分享弹窗的分享次数
            if (fromClientShare) {
                // For client shares, a share_for value of 0 or 1 sends a different statistics
                // event; other values send none.
                switch (getIntent().getIntExtra("share_for", -1)) {
                    case 0:
                        StatisticsManager2.getInstance()
                                .newEvent()
                                .setName("首页分享弹窗成功分享的次数")
                                .setDuration(72000)
                                .setCategory(4)
                                .build().send(appContext);
                        break;
                    case 1:
                        StatisticsManager2.getInstance()
                                .newEvent()
                                .setName("付费成功后分享弹窗成功分享的次数")
                                .setDuration(72000)
                                .setCategory(8)
                                .build().send(appContext);
                        break;
                    default:
                        break;
                }
            }

            selectedItem=items.get(position);
            // intent is a copy of imageIntent; it is launched only when a host item has no
            // activity name.
            final Intent intent = new Intent(baseIntent);
            ActivityInfo activity = selectedItem.resolveInfo.activityInfo;
            selectedActivity=activity;
            Log.d(logTag,"launchIntent: ai = "+(activity!=null?activity.name : null));
            if(fromReadEncourage){
                // The shared link is encourageContent plus a query, for example
                // "<content>?rid=<user id>&chid=<main channel>&subchid=<sub channel>".
                StringBuffer sb = new StringBuffer(encourageContent).append("?");
                sb.append("rid=" + SpAesUtil.getInstance().getUserId(appContext)
                + "&chid=" + VersionInfo.ChannelInfo.getApkMainCh(appContext)
                + "&subchid=" + VersionInfo.ChannelInfo.getApkSubCh(appContext));
                shareContent= sb.toString();
                Log.d(logTag, "launchIntent: content = " + shareContent);
                // For host items, pay type 2 together with an available WXShare routes the share
                // through WXShare; otherwise timeline targets get a QR image and the rest get a
                // text link.
                if (selectedItem.uid < 0 ) {
                    BasePay payByType = PayType.getPayByType(appContext, 2);
                    WXShare share = WXShare.getShare(appContext);
                    if (payByType != null && share != null) {
                        AppUtils au = AppUtils.getInstance();
                        au.setContext(appContext);
                        // The "wx" version string must be numeric, since Integer.parseInt throws
                        // on anything else. A version of "9" (above 8) requests user info first,
                        // and authReceiver shares later; "8" shares the link at once.
                        String version = au.getCurrentVersion("wx");
                        int versionCode = Integer.parseInt(version);
                        Log.d(logTag, "launchIntent: wxjarVersion:"+ versionCode);
                        if (versionCode > 8) {
                            pendingActivity = selectedActivity;
                            share.getUserInfo(appContext);
                            waitingUserInfo = true;
                        } else {
                            WXShare.ShareType type = (selectedActivity != null && selectedActivity.name != null
                                    && selectedActivity.name.endsWith(".ShareToTimeLineUI"))
                                    ? WXShare.ShareType.FRIENDSCIRCLE : WXShare.ShareType.FRIENDS;
                            Bitmap bitmap = DensityUtil.drawableToBitmap(appContext.getResources().getDrawable(R.drawable.icon));
                            share.shareWeb(appContext, shareContent, appContext.getResources().getString(R.string.link_title),
                                    appContext.getResources().getString(R.string.link_description), bitmap, type);
                        }
                    } else if (selectedActivity != null && selectedActivity.name != null
                            && selectedActivity.name.endsWith(".ShareToTimeLineUI")) {
                        // Code 1 replays shareOneWithText after the storage grant.
                        if (needsPermission(1)) {
                            return;
                        }
                        shareOneWithText(selectedActivity, shareContent);
                    } else {
                        // Non-timeline host targets get the link with R.string.link_title in
                        // front, started directly through appContext.
                        String linkText = appContext.getResources().getString(R.string.link_title) + shareContent;
                        textIntent.putExtra(Intent.EXTRA_TEXT, linkText);
                        textIntent.setComponent(new ComponentName(selectedActivity.applicationInfo.packageName, selectedActivity.name));
                        appContext.startActivity(textIntent);
                    }
                } else {
                    if (selectedActivity != null && selectedActivity.name != null
                            && selectedActivity.name.endsWith(".ShareToTimeLineUI")) {
                        // Code 2 replays shareTwoWithText for the cloned item after the storage
                        // grant.
                        if (needsPermission(2)) {
                            return;
                        }
                        shareTwoWithText(selectedItem, selectedActivity, shareContent);
                    } else {
                        // shareContent itself gets the title prefix here, so the stored value no
                        // longer equals the bare link.
                        shareContent = appContext.getResources().getString(R.string.link_title) + shareContent;
                        textIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                        textIntent.setComponent(new ComponentName(selectedActivity.applicationInfo.packageName, selectedActivity.name));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            try {
                                // Calls the non-public Intent method setAllowFds(false) by
                                // reflection before the proxy launches the intent; if the call
                                // fails, the exception is printed and the launch goes ahead.
                                Intent.class.getDeclaredMethod("setAllowFds", boolean.class).invoke(textIntent, false);
                            } catch (Exception ele) {
                                ele.printStackTrace();
                            }
                        }
                        // Cloned items are started through the proxy inside their uid, not through
                        // appContext.
                        PackageManagerProxy.getInstance().startActivity(selectedItem.uid,textIntent);
                        ToastUtil.showToast(appContext,appContext.getResources().getString(R.string.starting_please));
                    }
                }
                // The read-encourage route never falls through to the normal route below.
                return;
            }
            // Every position except the last gets an explicit component; the last is the "more"
            // item, which has no package or name to target.
            if(position < items.size()-1){
                intent.setComponent(new ComponentName(selectedActivity.applicationInfo.packageName, selectedActivity.name));
            }
            if(logEnabled){
                Log.d(logTag, "new intent: "+intent);
            }
            if(selectedItem.uid<0){
                //增加微信分享
                boolean isShareSingleApp=selectedItem.uid<0&&
                        (position<items.size()-1);
                // Host items other than "more": a com.tencent.mm target with pay type 2 and an
                // available WXShare is shared through WXShare, as plain text for client shares and
                // as a web link with shareUrl otherwise.
                if(isShareSingleApp){
                    if(selectedActivity != null
                            && selectedActivity.name != null
                            && "com.tencent.mm".equals(selectedActivity.packageName)
                            && PayType.getPayByType(appContext, 2)!=null){
                        WXShare share = WXShare.getShare(appContext);
                        if(share!=null){
                            WXShare.ShareType type = (selectedActivity.name.endsWith(".ShareToTimeLineUI"))? WXShare.ShareType.FRIENDSCIRCLE : WXShare.ShareType.FRIENDS;
                            Bitmap bitmap = DensityUtil.drawableToBitmap(appContext.getResources().getDrawable(R.drawable.icon));
                            if (fromClientShare) {
                                String shareText = buildClientShareText();
                                share.shareText(appContext, shareText, type);
                            } else {
                                share.shareWeb(appContext, shareUrl,
                                        appContext.getResources().getString(R.string.share_description), "", bitmap, type);
                            }
                            return;
                        }
                    }
                    // Host timeline targets get the image share after the storage check (code 3);
                    // other named host targets get textIntent aimed at them.
                    if (selectedActivity != null && selectedActivity.name != null
                            && selectedActivity.name.endsWith(".ShareToTimeLineUI")) {
                        if (needsPermission(3)) {
                            return;
                        }
                        launchTimelineDirect(selectedActivity);
                    } else if (selectedActivity != null && selectedActivity.name != null) {
                        textIntent.setComponent(new ComponentName(selectedActivity.applicationInfo.packageName, selectedActivity.name));
                        appContext.startActivity(textIntent);
                    } else {
                        appContext.startActivity(intent);
                    }
                    ToastUtil.showToast(appContext,appContext.getResources().getString(R.string.starting_please));
                }else{
                    //点击更多
                    int titleRes=R.string.ic_share;
                    // The "more" item opens the system chooser over textIntent with its component
                    // cleared; a failure to start it is ignored.
                    String title=appContext.getResources().getString(titleRes);
                    textIntent.setComponent(null);
                    try{
                        appContext.startActivity(Intent.createChooser(textIntent, title));
                    } catch (Exception e) {

                    }
                }
            } else {
                // Cloned timeline targets get the image share after the storage check (code 4);
                // other cloned targets get textIntent started through the proxy in their uid.
                if (selectedActivity != null && selectedActivity.name != null
                        && selectedActivity.name.endsWith(".ShareToTimeLineUI")) {
                    if (needsPermission(4)) {
                        return;
                    }
                    launchWithImage(selectedItem, selectedActivity);
                } else {
                    textIntent.setComponent(new ComponentName(selectedActivity.applicationInfo.packageName, selectedActivity.name));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        try {
                            Intent.class.getDeclaredMethod("setAllowFds", boolean.class).invoke(textIntent, false);
                        } catch (Exception el) {
                            el.printStackTrace();
                        }
                    }
                    PackageManagerProxy.getInstance().startActivity(selectedItem.uid, textIntent);
                    ToastUtil.showToast(appContext,appContext.getResources().getString(R.string.starting_please));
                }
            }
        }

        /**
         * Items are looked up by position, so the position itself is returned.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled view is reused only if its holder was made for this same position; otherwise
         * a fresh view is inflated. holder.position therefore always matches the item shown, which
         * onClick relies on to launch the right entry. Example: a view built for position 2 and
         * offered for position 5 is replaced.
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            String selfPkg = appContext.getPackageName();
            boolean needRefresh = false;
            if (convertView != null) {
                ShareItemHolder holder = (ShareItemHolder) convertView.getTag();
                if (holder != null && holder.position != position) {
                    needRefresh = true;
                }
            }
            ShareItemHolder holder;
            if (convertView != null && !needRefresh) {
                holder = (ShareItemHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(itemLayoutId, parent, false);
                Versioning.setBackgroundDrawable(R.drawable.dr_light_bg, convertView, convertView.getContext());
                holder = new ShareItemHolder();
                int rootId = R.id.share_root;
                holder.rootLayout = (LinearLayout) convertView.findViewById(rootId);
                int frontId = R.id.share_item_front;
                holder.frontIcon = (ImageView) convertView.findViewById(frontId);
                int tid = R.drawable.icon_front;
                if (tid != 0) {
                    holder.frontIcon.setImageDrawable(appContext.getResources().getDrawable(tid));
                }
                int uidId = R.id.item_uid;
                if (uidId != 0) {
                    holder.uidBadge = (ImageView) convertView.findViewById(uidId);
                }
                holder.appNameView = (TextView) convertView.findViewById(R.id.share_item_app_name);
                holder.appIcon = (ImageView) convertView.findViewById(R.id.share_item_app_icon);
                holder.deleteMark = (ImageView) convertView.findViewById(R.id.share_delete_markView);
                holder.shortcutMark = (ImageView) convertView.findViewById(R.id.share_shortcut_markView);
                holder.notInstalledMark = (ImageView) convertView.findViewById(R.id.share_app_not_install);
                holder.newMark = (ImageView) convertView.findViewById(R.id.share_app_new_icon);
                holder.downloadMark = (ImageView) convertView.findViewById(R.id.share_app_download_icon);
                holder.position = position;
                convertView.setTag(holder);
            }
            LinearLayout rootLayout = holder.rootLayout;
            TextView appNameView = holder.appNameView;
            ImageView appIcon = holder.appIcon;
            ImageView deleteMark = holder.deleteMark;
            ImageView shortcutMark = holder.shortcutMark;
            //点击事件恢复
            rootLayout.setClickable(true);
            // The root's click state is reset on every bind before the final listener is attached
            // below.
            rootLayout.setLongClickable(true);

            ShareItem item = items.get(position);
            // The front marker shows only on cloned-space items.
            if (item.uid < 0) {
                holder.frontIcon.setVisibility(View.GONE);
            } else {
                holder.frontIcon.setVisibility(View.VISIBLE);
            }

            int bg = R.drawable.app_category_item_selector;
            appIcon.setImageDrawable(appContext.getResources().getDrawable(bg));
            int value = R.drawable.app_operate_selector;
            deleteMark.setImageDrawable(appContext.getResources().getDrawable(value));
            shortcutMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            shortcutMark.setImageDrawable(appContext.getResources().getDrawable(value));

            // nameView, iconView and rootView are the same views the holder already holds, looked
            // up again by id.
            TextView nameView = (TextView)convertView.findViewById(R.id.share_item_app_name);
            ImageView iconView = (ImageView)convertView.findViewById(R.id.share_item_app_icon);
            View rootView=convertView.findViewById(R.id.share_root);
            rootView.setClickable(true);
            rootView.setLongClickable(false);
            // Every item routes clicks to the activity's onClick, which reads the holder from this
            // view's tag.
            rootView.setOnClickListener(SharePreferredActivity.this);
            nameView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
            int colorRes=R.color.app_text_color;
            nameView.setTextColor(appContext.getResources().getColor(colorRes));
            // Host items prefer the fixed label stored by class name; the "more" item has no name,
            // finds no entry and keeps its own label.
            if(item.uid<0){
                CharSequence label=activityLabels.get(item.resolveInfo.activityInfo.name);
                if(label!=null){
                    nameView.setText(label);
                }else{
                    nameView.setText(item.label);
                }
            } else {
                nameView.setText(item.label);
            }
            // The icon is loaded once and cached on the item: host entries use
            // ResolveInfo.loadIcon, cloned entries ask the proxy for their uid, and "more" already
            // has one.
            Drawable drawable=item.icon;
            if(drawable==null){
                if(item.uid<0){
                    drawable=item.resolveInfo.loadIcon(appContext.getPackageManager());
                }else{
                    drawable=PackageManagerProxy.getInstance().getIcon(item.uid,item.resolveInfo);
                }
            }
            item.icon = drawable;
            //增加角标
            Bitmap activityInfoBitmap = AppUtils.getDefaultIcon(drawable);
            // The icon is turned into a bitmap and given a badge for the item's uid before it is
            // drawn.
            AppUtils.addBadgeToIcon(activityInfoBitmap, item.uid, appContext);
            if (item.uid >= 0 && holder.uidBadge != null) {
                if (PayUtil.isSupported(appContext)) {
                    // Cloned items show a gray badge numbered uid + 1 when PayUtil.isSupported, so
                    // uid 0 shows 1 and uid 2 shows 3.
                    int posValue = item.uid + 1;
                    Bitmap bitmap2 = AppUtils.createGrayBadgeIcon(activityInfoBitmap, posValue, appContext);
                    BitmapDrawable drawable2 = new BitmapDrawable(bitmap2);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.uidBadge.setBackground(drawable2);
                    } else {
                        holder.uidBadge.setBackgroundDrawable(drawable2);
                    }
                    holder.uidBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.uidBadge.setVisibility(View.GONE);
                }
            } else if (holder.uidBadge != null) {
                holder.uidBadge.setVisibility(View.GONE);
            }

            // The badged bitmap becomes the icon's background.
            BitmapDrawable drawable1 = new BitmapDrawable(activityInfoBitmap);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                appIcon.setBackground(drawable1);
            }else{
                appIcon.setBackgroundDrawable(drawable1);
            }

            // Clearing the image drawable leaves only the badged background visible in the icon
            // view.
            iconView.setImageDrawable(null);

            return convertView;
        }

    }

    /**
     * Cloned timeline share, run after prepareShareImage whatever its result. In timeline-only
     * mode the location is sent to the cloned app first, then imageIntent is started through the
     * proxy in the item's uid and the activity finishes.
     */
    private void launchWithImage(final ShareItem item, final ActivityInfo selectedActivity) {
        Log.d(logTag, "requestFour: ");
        prepareShareImage(new ImageHelper.ImageCallback() {
            @Override
            public void onResult(boolean status) {
                PackageManagerProxy managerProxy = PackageManagerProxy.getInstance();
                if (onlyTimeLine) {
                    String lastLatitude = LocationStore.getLatitude(appContext, item.uid);
                    String lastLongitude = LocationStore.getLongitude(appContext, item.uid);
                    Log.d(logTag, "uid = " + item.uid + ", lastLatitude = " + lastLatitude + ", lastLongitude = " + lastLongitude);
                    Log.d(logTag, "Latitude = " + latitude + ", Longitude = " + longitude);
                    // Locations are stored as the string form of the doubles, for example 31.2
                    // saved as "31.2". If either stored value differs from the current one, the
                    // app in that uid is stopped before the new location is sent and saved.
                    if (!TextUtils.equals(lastLatitude, "" + latitude) || !TextUtils.equals(lastLongitude, "" + longitude)) {
                        PlatSdk.getInstance().stopApp(appContext, selectedActivity.applicationInfo.packageName, item.uid);
                    }
                    PlatSdk.getInstance().sendLocationExt(appContext, selectedActivity.applicationInfo.packageName, item.uid, true, latitude, longitude);
                    LocationStore.saveLatitude(appContext, item.uid, "" + latitude);
                    LocationStore.saveLongitude(appContext, item.uid, "" + longitude);
                }
                imageIntent.setComponent(new ComponentName(selectedActivity.applicationInfo.packageName, selectedActivity.name));
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    try {
                        Intent.class.getDeclaredMethod("setAllowFds", boolean.class).invoke(imageIntent, false);
                    } catch (Exception el) {
                        el.printStackTrace();
                    }
                }
                int re=managerProxy.startActivity(item.uid, imageIntent);
                ToastUtil.showToast(appContext,appContext.getResources().getString(R.string.starting_please));
                DebugLog.log(logTag, "onHandle: " + re);
                finish();
            }
        });
    }

    /**
     * Host timeline share: once the image is prepared, imageIntent is aimed at the activity,
     * started directly and the activity finishes.
     */
    private void launchTimelineDirect(final ActivityInfo activityInfo) {
        Log.d(logTag, "requestThree: ");
        prepareShareImage(new ImageHelper.ImageCallback() {
            @Override
            public void onResult(boolean status) {
                imageIntent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
                appContext.startActivity(imageIntent);
                finish();
            }
        });
    }

    /**
     * Cloned read-encourage timeline share. After the base image, the recommend image is loaded, a
     * 300 by 300 QR code of content is generated with it and the app icon into read_encourage.jpg,
     * and the result is started through the proxy in the item's uid.
     */
    private void shareTwoWithText(final ShareItem item, final ActivityInfo activityInfo, final String content) {
        Log.d(logTag, "requestTwo: ");
        prepareShareImage(new ImageHelper.ImageCallback() {
            @Override
            public void onResult(boolean status) {
                PackageManagerProxy managerProxy = PackageManagerProxy.getInstance();
                final String filePath = VersionManager.getInstance().getLegacyDataPath() + "game_res/3rd/icon/" + "read_encourage.jpg";
                Bitmap bitmap = DensityUtil.drawableToBitmap(appContext.getResources().getDrawable(R.drawable.icon));
                String imageUrl = ImageHelper.getRecommendUrl();
                // finish is called as soon as this load is queued; the launch happens later in
                // onResourceReady, and a failed load launches nothing.
                Glide.with(appContext).asBitmap().load(imageUrl).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Log.d(logTag, "onLoadFailed: " + e.getMessage());
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        Log.d(logTag, "onResourceReady: " + resource);
                        boolean generateResult = QrCodeUtil.generateQrCode(content, 300, 300, resource, 50, 70, bitmap, filePath);
                        // If the QR generation fails, the launch still goes ahead with whatever
                        // EXTRA_STREAM imageIntent already carries.
                        if (generateResult) {
                            final File file = new File(filePath);
                            if (file.exists()) {
                                Uri savedUri = AppUtils.getUriForFile(appContext, file);
                                imageIntent.putExtra(Intent.EXTRA_STREAM, savedUri);
                            }
                        }
                        imageIntent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            try {
                                Intent.class.getDeclaredMethod("setAllowFds", boolean.class).invoke(imageIntent, false);
                            } catch (Exception el) {
                                el.printStackTrace();
                            }
                        }
                        PackageManagerProxy.getInstance().startActivity(item.uid, imageIntent);
                        ToastUtil.showToast(appContext, appContext.getResources().getString(R.string.starting_please));
                        return false;
                    }
                }).preload();
                finish();
            }
        });
    }

    /**
     * Host read-encourage timeline share: same QR image as shareTwoWithText, but started directly
     * through appContext.
     */
    private void shareOneWithText(final ActivityInfo selectedActivity, final String content) {
        Log.d(logTag, "requestOne: " + content);
        prepareShareImage(new ImageHelper.ImageCallback() {
            @Override
            public void onResult(boolean status) {
                final String filePath = VersionManager.getInstance().getLegacyDataPath() + "game_res/3rd/icon/" + "read_encourage.jpg";
                Bitmap bitmap = DensityUtil.drawableToBitmap(appContext.getResources().getDrawable(R.drawable.icon));
                String imageUrl = ImageHelper.getRecommendUrl();
                final Bitmap[] bitmap2 = {null};
                Glide.with(appContext).asBitmap().load(imageUrl).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Log.d(logTag, "onLoadFailed: " + e.getMessage());
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        Log.d(logTag, "onResourceReady: " + resource);
                        boolean generateResult = true;
                        bitmap2[0] = resource;
                        generateResult = QrCodeUtil.generateQrCode(content, 300, 300, bitmap2[0], 50, 70, bitmap, filePath);
                        // Unlike the cloned variant, nothing is launched when QR generation fails
                        // or the recommend image does not load.
                        if (generateResult) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                Uri savedUri = AppUtils.getUriForFile(appContext, file);
                                imageIntent.putExtra(Intent.EXTRA_STREAM, savedUri);
                            }
                            imageIntent.setComponent(new ComponentName(selectedActivity.applicationInfo.packageName, selectedActivity.name));
                            appContext.startActivity(imageIntent);
                        }
                        return false;
                    }
                }).preload();
                finish();
            }
        });
    }

    /**
     * Views for one grid cell plus the item position it was built for; getView rebuilds the view
     * rather than rebinding a holder to a different position.
     */
    private class ShareItemHolder {
        LinearLayout rootLayout;
        TextView appNameView;
        ImageView appIcon;
        int position;
        ImageView deleteMark;
        ImageView shortcutMark;
        ImageView notInstalledMark;
        ImageView newMark;
        ImageView downloadMark;
        ImageView frontIcon;
        ImageView uidBadge;
    }

    /**
     * Registered only in read-encourage mode. When user info arrives, it builds the same link as
     * launchItem, adds the user's name and avatar when present, shares it through WXShare and
     * finishes if a request was pending.
     */
    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(logTag, "onReceive: action:" + action);
            // Only the "<package>.action.authover" broadcast is handled.
            if (!TextUtils.equals(action, context.getPackageName() + ".action.authover")) {
                return;
            }
            String userInfo = intent.getStringExtra("userinfo");
            String name = "";
            String picture = "";
            // A missing or malformed "userinfo" JSON leaves name and picture empty, and the link
            // then carries no user fields.
            if (!TextUtils.isEmpty(userInfo)) {
                try {
                    JSONObject obj = new JSONObject(userInfo);
                    name = obj.optString("nickname");
                    picture = obj.optString("headimgurl");
                } catch (Exception el) {
                    el.printStackTrace();
                }
            }
            WXShare share = WXShare.getShare(appContext);
            if (share == null) {
                return;
            }
            StringBuffer sb = new StringBuffer(encourageContent);
            sb.append("?rid=" + SpAesUtil.getInstance().getUserId(appContext)
                    + "&chid=" + VersionInfo.ChannelInfo.getApkMainCh(appContext)
                    + "&subchid=" + VersionInfo.ChannelInfo.getApkSubCh(appContext));
            // The fields are URI-encoded; a nickname "A B" becomes "username=A%20B". The avatar is
            // added only alongside a non-empty name.
            if (!TextUtils.isEmpty(name)) {
                sb.append("&").append("username=" + Uri.encode(name));
                sb.append("&").append("avatar=" + Uri.encode(picture));
            }
            String content = sb.toString();
            Log.d(logTag, "onReceive: content:" + content);
            // The share type follows the target remembered by launchItem: friends circle for
            // ".ShareToTimeLineUI", friends otherwise.
            WXShare.ShareType type = (pendingActivity != null && pendingActivity.name != null
                    && pendingActivity.name.endsWith(".ShareToTimeLineUI"))
                    ? WXShare.ShareType.FRIENDSCIRCLE : WXShare.ShareType.FRIENDS;
            Bitmap bitmap = DensityUtil.drawableToBitmap(appContext.getResources().getDrawable(R.drawable.icon));
            share.shareWeb(appContext, content, appContext.getResources().getString(R.string.link_title),
                    appContext.getResources().getString(R.string.link_description), bitmap, type);
            if (waitingUserInfo) {
                Log.d(logTag, "finsih 07");
                finish();
            }
        }
    };

    /**
     * Back first slides the popup away, and its dismissal then closes the activity; with no popup
     * showing, the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (!hidePopupWithAnimation()) {
            super.onBackPressed();
        }
    }
}
