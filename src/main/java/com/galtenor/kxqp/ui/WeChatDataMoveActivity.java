package com.galtenor.kxqp.ui;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.adapter.WeChatAccountAdapter;
import com.galtenor.kxqp.bean.PackageInfoBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.device.ClientCharTcp;
import com.galtenor.kxqp.device.ClientTcp;
import com.galtenor.kxqp.device.DataMoveDialogFactory;
import com.galtenor.kxqp.device.TcpCharServer;
import com.galtenor.kxqp.device.TcpFileReceiver;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据迁移-微信数据迁移
 */

public class WeChatDataMoveActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
    private static final String TAG = "WeChatDataMoveActivity";

    /**新旧设备*/
    private String deviceType;
    private ListView listView;
    private View oldDeviceLayout;
    private View newDeviceLayout;
    private TextView nextText;
    private Context context;
    private View rootView;
    private View jumpText;
    private ClientCharTcp oldDeviceClient;
    private boolean hasPhoto;
    private TcpCharServer newDeviceServer;
    private long lastClickTime;
    private List<PackageInfoBean> appList;
    private WeChatAccountAdapter accountAdapter;
    private ProgressDialogHelper loadingHelper;
    /**标记当前正在启动微信*/
    private boolean startingWeChat;
    private ProgressDialogHelper loadingHelperTwo;
    /**当前选中的微信是否已登录*/
    private boolean loggedIn;
    /**尚未选择过的分身uid列表*/
    private ArrayList<String> uidSet;
    private int uid;
    private String apkPath;
    /**照片,文件过度界面的动画*/
    private int slideInAnim;
    private int slideOutAnim;
    private FinishSelfReceiver finishReceiver;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 103:
                    String info = String.valueOf(msg.obj);
                    Log.d(TAG, "msg info = " + info);
                    // arg1 1 and arg1 0 take the same actions for back, skip and finish. Only arg1
                    // 1 also handles the peer's photo-state messages, which set the next button to
                    // step 3 or step 4.
                    if (msg.arg1 == 1) {
                        switch (info) {
                            case "back_out_layout":
                                finishActivity();
                                break;
                            case "has_weixin_photo":
                                if (jumpText != null) {
                                    jumpText.setVisibility(View.VISIBLE);
                                }
                                if (nextText != null) {
                                    nextText.setVisibility(View.VISIBLE);
                                }
                                // The button is shown but disabled until an account is picked in
                                // onItemClick.
                                setNextButton(3, false, DeviceViewHelper.getString(context, "next_step"));
                                hasPhoto = true;
                                break;
                            case "no_weixin_photo":
                                if (jumpText != null) {
                                    jumpText.setVisibility(View.GONE);
                                }
                                if (nextText != null) {
                                    nextText.setVisibility(View.VISIBLE);
                                }
                                setNextButton(4, false, DeviceViewHelper.getString(context, "user_click_finish"));
                                hasPhoto = false;
                                break;
                            case "next_step_01":
                                break;
                            case "jump_to_next":
                                openPhotoAndFileActivity();
                                break;
                            case "data_move_finish":
                                finishWithBroadcast();
                                break;
                            default:
                                break;
                        }
                    } else if (msg.arg1 == 0) {
                        switch (info) {
                            case "back_out_layout":
                                finishActivity();
                                break;
                            case "next_step_01":
                                break;
                            case "jump_to_next":
                                openPhotoAndFileActivity();
                                break;
                            case "data_move_finish":
                                finishWithBroadcast();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 100:
                    if (loadingHelper != null) {
                        loadingHelper.dismissProgressDialog();
                    }
                    // Both a null list and an empty list lead to the no-WeChat dialog.
                    if (listView != null && (appList != null)) {
                        if (appList.size() == 0) {
                            showNoWeChatDialog();
                        } else {
                            // The adapter and uidSet are built only once. A later onResume reload
                            // refreshes only the adapter data, so uids already picked stay out of
                            // uidSet.
                            if (accountAdapter == null) {
                                accountAdapter = new WeChatAccountAdapter(context, appList);
                                listView.setAdapter(accountAdapter);
                                listView.setOnItemClickListener(WeChatDataMoveActivity.this);

                                uidSet = new ArrayList<String>();
                                for (int i = 0; i < appList.size(); i++) {
                                    // getVersionCode holds the clone uid, set in
                                    // loadWeChatAccounts. Duplicates are skipped so each uid
                                    // appears once.
                                    if (!uidSet.contains("" + appList.get(i).getVersionCode())) {
                                        uidSet.add("" + appList.get(i).getVersionCode());
                                    }
                                }
                            } else {
                                accountAdapter.setData(appList);
                            }
                        }
                    } else {
                        showNoWeChatDialog();
                    }
                    break;
                case 101:
                    try {
                        if (!AppUtils.isProxyInitialized()) {
                            // The proxy init runs off the main thread. Message 102 is posted only
                            // on success, and a failed init dismisses loadingHelperTwo.
                            // startingWeChat is cleared either way.
                            ThreadPoolManager.runOnWorkerThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        PackageManagerProxy mPackageManagerProxy = PackageManagerProxy.getInstance();
                                        mPackageManagerProxy.init((Application) WeChatDataMoveActivity.this.getApplicationContext(), (Application) WeChatDataMoveActivity.this.getApplicationContext());
                                        mPackageManagerProxy.install((Application) WeChatDataMoveActivity.this.getApplicationContext());
                                        AppUtils.setProxyInitialized(true);
                                        // removeMessages comes before sending, so at most one
                                        // pending 102 exists and WeChat is not launched twice.
                                        handler.removeMessages(102);
                                        handler.sendEmptyMessage(102);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (loadingHelperTwo != null) {
                                                    loadingHelperTwo.dismissProgressDialog();
                                                }
                                            }
                                        });
                                    }
                                    startingWeChat = false;

                                }
                            });
                        } else {
                            startingWeChat = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        startingWeChat = false;
                        if (loadingHelperTwo != null) {
                            loadingHelperTwo.dismissProgressDialog();
                            Log.d(TAG, "启动失败");
                        }
                    }
                    break;
                case 102:
                    if (loadingHelperTwo != null) {
                        loadingHelperTwo.dismissProgressDialog();
                        // The launch uses the loggedIn, uid and apkPath fields saved by the last
                        // onItemClick.
                        startWeChat(loggedIn, uid, apkPath);
                    }
                    break;
            }
        }
    };

    private void showNoWeChatDialog() {
        String message = DeviceViewHelper.getString(context, "current_app_not_contain_wechat");
        String confirm = DeviceViewHelper.getString(context, "dialog_sure");
        Dialog dialog = NoticeDialogUtil.createDialog(context, message, true, "", confirm, new NoticeDialogUtil.DialogClickListener() {
            @Override
            public void onClickRight(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onClickLeft(Dialog dialog) {
            }
        });

        if (dialog != null && !dialog.isShowing()) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        StatisticsManager2.getInstance().newBuilder().setPriKey1(166).setPriKey2(1).setPageShown().report(this.context);

        rootView = DeviceViewHelper.inflateLayout(this, "activity_wechat_data_move");
        setContentView(rootView);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        deviceType = getIntent().getStringExtra("device");
        if (rootView != null) {
            initViews();
            loadSlideAnimations();
        }
        Log.d(TAG, "mDevice = " + deviceType);
        if (TextUtils.equals(deviceType, "old")) {//旧设备
            String ip = PrefsHelper.getString(context, "data_move", "newDeviceIp", "");
            int port = PrefsHelper.getInt(context, "data_move", "newDevicePort2", -1);
            Log.d(TAG, "ip = " + ip + ", port2 = " + port);
            // The client is created only when a peer address was saved earlier. Without one,
            // nothing is sent to the new device.
            if (!TextUtils.isEmpty(ip) && port > 0) {
                oldDeviceClient = ClientCharTcp.getInstance(ip, port, handler);
                oldDeviceClient.setReplyHandler(handler);
                oldDeviceClient.setMode(1);
            }

            //判断当前设备里是否存在名为WeiXin的文件
            String photoDir = Environment.getExternalStorageDirectory().getPath() + File.separator
                    + "tencent" + File.separator + "MicroMsg" + File.separator + "WeiXin";
            Log.d(TAG, "photoDir = " + photoDir);
            File file = new File(photoDir);
            if (file.exists()) {
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    // listFiles returns null when the directory cannot be read, which is treated
                    // as no photos. A path that exists but is not a directory shows neither state.
                    if (files != null && files.length > 0) {
                        showHasPhotoState();
                    } else {
                        showNoPhotoState();
                    }
                }
            } else {
                showNoPhotoState();
            }
        } else if (TextUtils.equals(deviceType, "new")) {//新设备
            Log.d(TAG, "OLD_DEVICE_IS_OLD_VERSION = " + VersionManager.OLD_DEVICE_IS_OLD_VERSION);
            // This flag is one-shot: it is reset here, and the screen goes straight to the photo
            // state without starting the server.
            if (VersionManager.OLD_DEVICE_IS_OLD_VERSION) {
                VersionManager.OLD_DEVICE_IS_OLD_VERSION = false;
                showHasPhotoState();
            }else {
                newDeviceServer = TcpCharServer.getInstance(handler);
                newDeviceServer.setCallback(handler);
                newDeviceServer.setClientMode(1);
            }

        }

        // The receiver lets finishWithBroadcast from this screen or another one close this screen
        // too.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + ".finishSelf");
        finishReceiver = new FinishSelfReceiver();
        registerReceiver(finishReceiver, intentFilter);
    }

    private void showHasPhotoState() {
        if (jumpText != null) {
            jumpText.setVisibility(View.VISIBLE);
        }
        hasPhoto = true;
        if (nextText != null) {
            nextText.setVisibility(View.VISIBLE);
            setNextButton(3, false, DeviceViewHelper.getString(context, "next_step"));
        }
        if (oldDeviceClient != null) {
            // The state is sent to the peer after a 600 ms delay. The message is removed if the
            // activity is destroyed first, because onDestroy clears the handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WeChatDataMoveActivity.this.oldDeviceClient.send("has_weixin_photo");
                }
            }, 600);
        }
    }

    private void showNoPhotoState() {
        if (jumpText != null) {
            jumpText.setVisibility(View.GONE);
        }
        if (nextText != null) {
            nextText.setVisibility(View.VISIBLE);
            setNextButton(4, false, DeviceViewHelper.getString(context, "user_click_finish"));
        }
        if (oldDeviceClient != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WeChatDataMoveActivity.this.oldDeviceClient.send("no_weixin_photo");
                }
            }, 600);

        }
        hasPhoto = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (TextUtils.equals(deviceType, "new")) {
            if (newDeviceServer!=null) {
                newDeviceServer.setCallback(handler);
                newDeviceServer.setClientMode(1);
            }
        } else if (TextUtils.equals(deviceType, "old")) {
            if (oldDeviceClient != null) {
                oldDeviceClient.setReplyHandler(handler);
                oldDeviceClient.setMode(1);
            }
        }

        // Accounts are reloaded on every resume, which covers the return from the launched WeChat.
        // Message 100 dismisses the loading dialog.
        loadingHelper = ProgressDialogHelper.getInstance();
        loadingHelper.setContext(context);
        loadingHelper.showProgressDialog("loading3", false);
        ThreadPoolManager.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                appList = loadWeChatAccounts();
                // This keeps only the newest pending 100, so two quick resumes trigger one
                // refresh.
                handler.removeMessages(100);
                handler.sendEmptyMessage(100);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Queued messages and delayed sends are dropped, so none of them run after destroy.
            handler.removeCallbacksAndMessages(null);
        }

        //终止之前在接收数据的socket
        ClientTcp.getInstance(PrefsHelper.getString(context, "data_move", "newDeviceIp", ""),
                PrefsHelper.getInt(context, "data_move", "newDevicePort", 52000), handler).close();
        TcpFileReceiver.getInstance(handler).release();

        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
    }

    /**
     * 加载照片，文件界面切换的动画
     */
    private void loadSlideAnimations() {
        slideInAnim = R.anim.slide_left_in;
        slideOutAnim = R.anim.slide_left_out;
    }

    private void initViews() {
        FindViewUtil find = FindViewUtil.getInstance(context);
        View backText = find.findViewByIdWithTag(rootView, R.id.iv_back, 1);
        backText.setOnClickListener(this);
        // The result is discarded.
        findViewById(R.id.title);
        jumpText = find.findViewByIdWithTag(rootView, R.id.tv_jump, 2);
        jumpText.setOnClickListener(this);
        nextText = (TextView) find.findViewByIdWithTag(rootView, R.id.tv_next_step, 3);

        listView = (ListView) findViewById(R.id.lv_wechat);
        oldDeviceLayout = findViewById(R.id.ll_old_device);
        newDeviceLayout = findViewById(R.id.ll_new_device);
        if (TextUtils.equals(deviceType, "old")) {//旧设备
            oldDeviceLayout.setVisibility(View.VISIBLE);
            newDeviceLayout.setVisibility(View.GONE);
        } else {//新设备
            oldDeviceLayout.setVisibility(View.GONE);
            newDeviceLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * position becomes the view tag that onClick reads back as 3 or 4. With enable false the
     * listener is removed, so the button does nothing.
     */
    private void setNextButton(int position, boolean enable, String text) {
        if (nextText == null) {
            return;
        }
        if (enable) {
            nextText.setBackgroundResource(FlavorUtil.getDrawableId(context, "bg_data_move_enable"));
            nextText.setOnClickListener(this);
        } else {
            nextText.setBackgroundResource(FlavorUtil.getDrawableId(context, "bg_data_move"));
            nextText.setOnClickListener(null);
        }
        nextText.setText(text);
        // The tag is stored as an Integer; onClick parses it through toString.
        nextText.setTag(position);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void finishActivity() {
        finish();
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    private void handleBack() {
        // The peer is told to leave this step as well, so both devices go back together.
        if (TextUtils.equals(deviceType, "new")) {//新设备
            Log.d(TAG, "serverCharTcp = " + newDeviceServer);
            if (newDeviceServer != null) {
                //通知老设备，返回到上一页
                newDeviceServer.sendMessage("back_out_layout");
            }
        } else if (TextUtils.equals(deviceType, "old")) {//老设备
            if (oldDeviceClient != null) {
                oldDeviceClient.send("back_out_layout");
            }
        }
        finishActivity();
    }

    @Override
    public void onClick(View v) {
        // Clicks that come within 500 ms of the last accepted click are dropped. Math.abs also
        // drops a click when the clock has moved back by up to 500 ms.
        if (Math.abs(lastClickTime - System.currentTimeMillis()) <= 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // Every view routed here carries an integer tag: 1 is back, 2 is skip, 3 is next step and
        // 4 is finish. A view without a tag, or with a non-numeric one, throws here.
        switch (Integer.parseInt(v.getTag().toString())) {
            case 1:
                handleBack();
                break;
            case 2:
                if (TextUtils.equals(deviceType, "new")) {
                    if (newDeviceServer != null) {
                        newDeviceServer.sendMessage("jump_to_next");
                    }
                } else if (TextUtils.equals(deviceType, "old")) {
                    if (oldDeviceClient != null) {
                        oldDeviceClient.send("jump_to_next");
                    }
                }

                openPhotoAndFileActivity();
                StatisticsManager2.getInstance().newBuilder().setPriKey1(166).setPriKey2(1).setJumpClicked().report(this.context);
                break;
            case 3:
                if (TextUtils.equals(deviceType, "new")) {
                    if (newDeviceServer != null) {
                        newDeviceServer.sendMessage("jump_to_next");
                    }
                } else if (TextUtils.equals(deviceType, "old")) {
                    if (oldDeviceClient != null) {
                        oldDeviceClient.send("jump_to_next");
                    }
                }
                StatisticsManager2.getInstance().newBuilder().setPriKey1(166).setPriKey2(1).setNextStepClicked().report(this.context);
                openPhotoAndFileActivity();
                break;
            case 4:
                if (TextUtils.equals(deviceType, "new")) {
                    if (newDeviceServer != null) {
                        newDeviceServer.sendMessage("data_move_finish");
                    }
                } else if (TextUtils.equals(deviceType, "old")) {
                    if (oldDeviceClient != null) {
                        oldDeviceClient.send("data_move_finish");
                    }
                }
                StatisticsManager2.getInstance().newBuilder().setPriKey1(166).setPriKey2(1).setFinishClicked().report(this.context);
                // This flag is written only when finish is clicked.
                PrefsHelper.putBoolean(context, "data_move", "is_old_device_boolean", true);
                finishWithBroadcast();
                break;
        }
    }

    /**
     * The broadcast closes every screen that registered for finishSelf. The 200 ms delay comes
     * before this screen finishes on its own.
     */
    private void finishWithBroadcast() {
        sendBroadcast(new Intent(getPackageName() + ".finishSelf"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 200);
    }

    private void openPhotoAndFileActivity() {
        Intent intent = new Intent(context, WeChatPhotoAndFileActivity.class);
        intent.putExtra("device", deviceType);
        startActivity(intent);
        overridePendingTransition(slideInAnim, slideOutAnim);
    }


    private List<PackageInfoBean> loadWeChatAccounts() {
        String path = context.getApplicationInfo().dataDir + "/gameplugins/";
        int maxUid = PlatSdk.loadMaxUid(context);
        Log.d(TAG, "maxUid = " + maxUid);
        ArrayList<PackageInfoBean> arrayList = new ArrayList<>();

        // The loop is inclusive of maxUid. Uid 0 is the main app and 1..maxUid are clones.
        for (int j = 0; j < maxUid + 1; j++) {
            ArrayList<GaltenorAppInfo> galtenorAppInfos = InitialData.getInstance(context).getAppList(-1, j);
            if (galtenorAppInfos != null && galtenorAppInfos.size() > 0) {
                for (int m = 0; m < galtenorAppInfos.size(); m++) {
                    if (TextUtils.equals("com.tencent.mm", galtenorAppInfos.get(m).getAppPackageName())) {
                        PackageInfoBean packageInfoBean = new PackageInfoBean();

                        // Uid 0 lives directly under gameplugins. Clones live under a subfolder
                        // named after the uid, for example gameplugins/2/com.tencent.mm/....
                        String parent = j > 0 ? (j + "/") : "";
                        String spPath = path + parent + "com.tencent.mm/shared_prefs/com.tencent.mm_preferences.xml";
                        // The prefs file is copied into this app's shared_prefs so
                        // getSharedPreferences can read it by the name com.tencent.mm_sp_<uid>.
                        String pathName = context.getApplicationInfo().dataDir + "/shared_prefs/com.tencent.mm_sp_" + j + ".xml";
                        Log.d(TAG, "spPath = " + spPath + ", pathName = " + pathName);
                        //拷贝分身的sp文件
                        try {
                            File file = new File(spPath);
                            if (file.exists()) {
                                AppUtils.getInstance().copyFile(file, new File(pathName));
                            }else {
                                Log.d(TAG, spPath +"不存在");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // When the copy failed or the source was missing, the read gives the
                        // defaults: logged out and empty strings.
                        SharedPreferences pref = getSharedPreferences("com.tencent.mm_sp_" + j, Context.MODE_MULTI_PROCESS);
                        if (pref != null) {
                            boolean islogin = pref.getBoolean("isLogin", false);
                            String account = pref.getString("login_user_name", "");
                            String avatar = pref.getString("last_avatar_path", "");
                            String nickName = pref.getString("last_login_nick_name", "");
                            Log.d(TAG, "islogin = " + islogin + ", account = " + account + ", avatar = " + avatar + ", nickName = " + nickName);

                            packageInfoBean.setDataPath(galtenorAppInfos.get(m).getPath());//用于startapp
                            packageInfoBean.setEnabled(islogin);//是否处于登录状态
                            // The bean's fields are reused for other data, as the trailing notes
                            // say.
                            packageInfoBean.setIconPath(account);//微信号
                            packageInfoBean.setPackageName(avatar);//头像路径
                            packageInfoBean.setLabel(nickName);//昵称
                            packageInfoBean.setVersionCode(j); //uid
                            if (TextUtils.equals(deviceType, "new")) {//新设备
                                packageInfoBean.setApkPath("导入");
                            }
                        }
                        // The bean is added even when pref is null, with empty fields.
                        arrayList.add(packageInfoBean);

                        //删除我们拷贝的sp文件
                        try {
                            // The copy is deleted after reading, so the next load reads fresh
                            // data.
                            File file2 = new File(pathName);
                            if (file2.exists()) {
                                file2.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return arrayList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (accountAdapter != null) {
            if (uidSet != null) {
                for (int i = 0; i < accountAdapter.getData().size(); i++) {
                    // Entries whose uid is missing from uidSet, that is already picked, get
                    // marked.
                    if (!uidSet.contains("" + accountAdapter.getData().get(i).getVersionCode())) {
                        accountAdapter.getData().get(i).setSystemApp(true);
                    }
                }
            }

            // The tapped entry is always marked, whether or not its uid is still in uidSet.
            accountAdapter.getData().get(position).setSystemApp(true);
            accountAdapter.notifyDataSetChanged();


            PackageInfoBean packageInfoBean = accountAdapter.getData().get(position);
            loggedIn = packageInfoBean.isEnabled();
            uid = packageInfoBean.getVersionCode();
            apkPath = packageInfoBean.getDataPath();
            // The chosen uid is dropped from the set of clones not yet picked. The return value is
            // ignored here.
            removeUid(uid);
            if (hasPhoto) {//有照片流程
                setNextButton(3, true, DeviceViewHelper.getString(context, "next_step"));
            } else {//无照片流程
                setNextButton(4, true, DeviceViewHelper.getString(context, "user_click_finish"));
            }

            // A tap launches WeChat at once. The next button is enabled before the launch.
            startWeChat(loggedIn, uid, apkPath);
        }

    }


    /**
     * This returns true when uidSet is null, or when removing the uid left it empty. Removing a
     * uid that is not in the set leaves the set unchanged.
     */
    private boolean removeUid(int uid) {
        boolean isLast = true;
        if (uidSet != null) {
            uidSet.remove("" + uid);
            isLast = (uidSet.size() == 0);
        }
        return isLast;
    }

    /**
     * 根据登录状态，启动安装包
     */
    private void startWeChat(boolean loggedIn, int uid, String apkPath) {
        Log.d(TAG, "login = " + loggedIn + ", uid = " + uid + ", apkPath = " + apkPath);
        //代理尚未初始化时，先初始化，完成后再启动
        if ((!AppUtils.isProxyInitialized()) && !startingWeChat) {
            loadingHelperTwo = ProgressDialogHelper.getInstance();
            loadingHelperTwo.setContext(context);
            loadingHelperTwo.showProgressDialog("hello_jump_initial", false);
            startingWeChat = true;
            handler.removeMessages(101);
            // This sends message 101 after 10 ms, so the progress dialog is shown before init work
            // is queued. Message 102 then calls back into this method once the proxy is ready.
            handler.sendEmptyMessageDelayed(101, 10);
            return;
        }

        try {
            boolean isNewDevice = TextUtils.equals(deviceType, "new");
            Log.d(TAG, "startActivityForWeChart: isNewDevice = " + isNewDevice + ", login = " + loggedIn);
            // A logged-in account launches directly. A logged-out one on the new device needs
            // confirmation first. On the old device a clone needs a dialog, while the main app
            // launches directly.
            if (loggedIn) {//已登录
                prepareWeChatLogin(uid);
                PlatSdk.getInstance().startAppByUid(context, apkPath, "com.tencent.mm", uid);
            } else {//未登录
                if (isNewDevice) {//导入目标设备
                    confirmDataMove(apkPath, uid);
                } else {//老设备
                    boolean isCustomMulti = VersionManager.getInstance().isCustomMulti(context, "com.tencent.mm", uid);
                    Log.d(TAG, "startActivityForWeChart: multiApp = " + isCustomMulti + ", uid = " + uid);
                    if (isCustomMulti) {//分身
                        Dialog dialog = DataMoveDialogFactory.createDataMoveDialog(context, 3, new NoticeDialogUtil.DialogClickListener() {
                            @Override
                            public void onClickRight(Dialog cusDialog) {
                                if (cusDialog != null && cusDialog.isShowing()) {
                                    cusDialog.dismiss();
                                    prepareWeChatLogin(uid);
                                    PlatSdk.getInstance().startAppByUid(context, apkPath, "com.tencent.mm", uid);
                                }
                            }

                            @Override
                            public void onClickLeft(Dialog cusDialog) {
                            }
                        });
                        if (dialog != null && !dialog.isShowing()) {
                            dialog.show();
                        }
                    } else {//主应用
                        prepareWeChatLogin(uid);
                        PlatSdk.getInstance().startAppByUid(context, apkPath, "com.tencent.mm", uid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void prepareWeChatLogin(int uid) {
        if (!PlatSdk.getInstance().isRunning(context, "com.tencent.mm", uid)) {
            // WAITING_APP_LAUNCH is set only when the app is not already running. After 60 s the
            // dialog is dismissed if the flag is still set, which stops the spinner from hanging.
            VersionManager.WAITING_APP_LAUNCH = true;
            ProgressDialogHelper.getInstance().setContext(context);
            ProgressDialogHelper.getInstance().showProgressDialog("hello_jump_initial");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (VersionManager.WAITING_APP_LAUNCH) {
                        ProgressDialogHelper.getInstance().dismissProgressDialog();
                    }
                }
            }, 60 * 1000);
        }
    }

    private void confirmDataMove(final String apkPath, final int uid) {
        String message = DeviceViewHelper.getString(context, "old_device_sure_enter_data_move");
        SpannableString spannableString = new SpannableString(message);
        ForegroundColorSpan foreColor1 = new ForegroundColorSpan(Color.RED);
        // The span covers the characters from length-5 up to length-2, three in all, counted from
        // the end of the message. For a 20-char message that is indexes 15 to 17. A message
        // shorter than 5 characters gives a negative start, and setSpan throws.
        spannableString.setSpan(foreColor1, message.length() - 5, message.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String confirm = DeviceViewHelper.getString(context, "dialog_sure");
        String cancel = DeviceViewHelper.getString(context, "dialog_cancel");
        Dialog dialog = NoticeDialogUtil.createDialog(context, spannableString, false, cancel, confirm, new NoticeDialogUtil.DialogClickListener() {
            @Override
            public void onClickRight(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    prepareWeChatLogin(uid);
                    PlatSdk.getInstance().startAppByUid(context, apkPath, "com.tencent.mm", uid);
                }
            }

            @Override
            public void onClickLeft(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        if (dialog != null && !dialog.isShowing()) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }


    class FinishSelfReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Log.d(TAG, "action = " + action);
                // The action is checked again, so only finishSelf closes the screen.
                if (TextUtils.equals(action, getPackageName() + ".finishSelf")) {
                    finish();
                }
            }
        }
    }


}
