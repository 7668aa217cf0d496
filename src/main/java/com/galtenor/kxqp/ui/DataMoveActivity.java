/*
 * Runs the phone-to-phone data move screen, where one device takes the old-device role and looks
 * for peers while the other takes the new-device role and waits to be found. On the old device, a
 * DeviceSearcher finds peers. The chosen peer's address and ports drive zipLocalData, and once the
 * archive is ready a ClientCharTcp text channel and a ClientTcp connection are opened to that
 * peer. On the new device, startMatching opens a TcpFileReceiver and a TcpCharServer, and a
 * DeviceWaitingSearch starts once both have reported their ports; a received archive is then
 * unzipped, its preference files copied in, its APKs offered for install, and its per-uid app
 * lists re-added through VersionManager. Background threads post message codes to mainHandler,
 * which makes the view and button changes, and the two devices steer each other with short texts
 * such as next_step_01, import_data_success and back_out_layout.
 */
package com.galtenor.kxqp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.app.AppItem;
import com.galtenor.app.AppUtils;
import com.galtenor.app.GameJNI;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.adapter.DeviceAdapter;
import com.galtenor.kxqp.adapter.InstallApkAdapter;
import com.galtenor.kxqp.bean.ApkBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.device.ClientCharTcp;
import com.galtenor.kxqp.device.ClientTcp;
import com.galtenor.kxqp.device.DataMoveDialogFactory;
import com.galtenor.kxqp.device.DeviceSearcher;
import com.galtenor.kxqp.device.DeviceWaitingSearch;
import com.galtenor.kxqp.device.TcpCharServer;
import com.galtenor.kxqp.device.TcpFileReceiver;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.AppListHelper;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.ApkUpdateUtils;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FileUtil;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.UserUtil;
import com.galtenor.kxqp.util.ZipUtil;
import com.galtenor.kxqp.widget.CustomProgressGzp;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every tappable view here carries an integer tag, and the single onClick switch dispatches on it;
 * taps in the device list go through onItemClick instead.
 */
public class DataMoveActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Tab strip holding oldDeviceTab and newDeviceTab; toggleTopBar shrinks it and sets it GONE
     * once a transfer starts, and nothing on this screen shows it again.
     */
    private View toggleButtons;

    private TextView oldDeviceTab;
    private TextView newDeviceTab;

    private TextView searchTitle;
    private ImageView searchAnimView;
    private View oldDeviceContent;
    private View newDeviceContent;
    private View backButton;

    /**
     * Pulsed by startCenterAnim, which toggleTopBar starts when sending or receiving begins;
     * stopCenterAnim halts it on failures and on a role switch.
     */
    private FrameLayout centerAnimFrame;
    private View enterMainButton;

    private TextView oldDeviceActionButton;
    private TextView newDeviceActionButton;
    private View oldDeviceBottom;
    private View newDeviceBottom;
    private View contentContainer;
    private View oldDeviceScroll;
    private View newDeviceScroll;

    /**
     * Only the newest set is kept, so stopCenterAnim can cancel just the pulse started most
     * recently; both animators repeat forever until cancelled.
     */
    private AnimatorSet centerAnimSet;
    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;

    /**
     * GONE until the first receive progress message arrives; its visibility doubles as the
     * first-message test in MSG_PROGRESS_DOWNMFILE.
     */
    private CustomProgressGzp receiveProgress;

    /**
     * Shown by the first send progress message and hidden again by either send result.
     */
    private CustomProgressGzp sendProgress;

    private View wifiNotConnectView;
    private ListView deviceListView;

    // 当前设备角色："new" 为新手机，"old" 为老手机
    private String deviceRole;
    /**
     * Old-device searcher; startDeviceSearch stops the previous one before making a new one, so at
     * most one is meant to run.
     */
    private DeviceSearcher deviceSearchThread;
    /**
     * New-device responder, made by startWaitingForSearch once portMap holds both server ports; it
     * is stopped on rematch, role switch, match failure and destroy.
     */
    private DeviceWaitingSearch tcpSearchThread;
    /**
     * File receiver on the new device; its port is stored under the "port" key of portMap.
     */
    private TcpFileReceiver serverTcp;
    /**
     * Text server on the new device; its port goes under "port2", and its sendMessage carries
     * next_step_01, import_data_success and back_out_layout to the old device.
     */
    private TcpCharServer serverCharTcp;
    /**
     * Old-device text client to newDevicePort2; it sends send_setting_file after zipping,
     * next_step_01 on a next-step click and back_out_layout on exit.
     */
    private ClientCharTcp oldDeviceClient;
    /**
     * Old-device connection to newDevicePort, opened only after a successful zip.
     */
    private ClientTcp newDeviceSocket;
    /**
     * Set to this activity at the start of onCreate; runnables, receivers and helpers all use it
     * as their Context.
     */
    private Context activityContext2;
    /**
     * Holds at most the two keys "port" and "port2". A repeated OK message overwrites its own key,
     * so the size reaches 2 only when both servers have reported. Example: file-server OK twice,
     * then text-server OK, gives sizes 1, 1, 2, and only the last one starts the waiting thread.
     */
    private Map<String, Integer> portMap = new HashMap<>();
    /**
     * Search results, changed only on the main thread; the same list is given to DeviceAdapter, so
     * clearing it and calling notifyDataSetChanged empties the shown list.
     */
    private List<DeviceSearcher.DeviceInfo> deviceList = new ArrayList<>();
    private DeviceAdapter deviceListAdapter;
    /**
     * Made with the no-argument Handler constructor on the main thread, so it is bound to that
     * thread's Looper and every case below runs there; background threads only post what codes and
     * runnables to it.
     */
    private Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Queued by the network receiver when connectivity comes back in the old role.
                case MSG_SEND_UDP_BROADCAST: {
                    Log.d(TAG, "MSG_SEND_UDP_BROADCAST");
                    // A searcher thread that is still alive is left running instead of being
                    // replaced, so repeated connectivity events do not stack searches.
                    if (deviceSearchThread != null && deviceSearchThread.isAlive()) {
                        Log.d(TAG, "find thread start run");
                        return;
                    }
                    startDeviceSearch();
                }
                break;

                // Sent by the searcher callback after deviceList has been refilled on this thread.
                case MSG_SEARCH_FINISH:
                    onSearchFinished();
                    break;

                // The file receiver is listening; its port is recorded, and advertising starts
                // only when the text server has reported too.
                case MSG_SERVER_TCP_OK:
                    Log.d(TAG, "MSG_SERVER_TCP_OK");
                    if (serverTcp != null) {
                        portMap.put("port", serverTcp.port);
                    }
                    Log.d(TAG, "list size = " + portMap.size());
                    if (portMap.size() == 2) startWaitingForSearch();
                    break;

                // Only a toast; the button keeps its waiting state, and the network receiver drops
                // pending copies of this message when connectivity returns.
                case MSG_SERVER_ERROR:
                    Log.d(TAG, "port alread in use");
                    ToastUtil.showToast(activityContext2, DeviceViewHelper.getString(activityContext2, "data_move_port_in_use"));
                    break;

                // Send failed: the bar is hidden and the send button is enabled again so the user
                // can retry without searching again.
                case MSG_FILE_SEND_FAILED:
                    ToastUtil.showToast(activityContext2, DeviceViewHelper.getString(activityContext2, "file_send_failed"));

                    Log.d(TAG, "file send failed");
                    if (sendProgress != null) {
                        sendProgress.setVisibility(View.GONE);
                    }

                    setOldDeviceButton(OLD_BUTTON_SEND, true,
                            DeviceViewHelper.getString(activityContext2, "send_to_other_device"));

                    if (refreshButton != null) {
                        refreshButton.setVisibility(View.GONE);
                    }
                    break;

                // Send finished on the old device.
                case MSG_FILE_SEND_SUCCESS:
                    ToastUtil.showToast(activityContext2, DeviceViewHelper.getString(activityContext2, "file_send_success"));
                    Log.d(TAG, "file send success");
                    if (sendProgress != null) {
                        sendProgress.setVisibility(View.GONE);
                    }
                    if (refreshButton != null) {
                        refreshButton.setVisibility(View.GONE);
                    }

                    // The next-step button is enabled at once only in FORCE_USE_TEMP_MOVE_MODE,
                    // which is set when the chosen peer has no text port; otherwise it stays
                    // disabled until the peer sends import_data_success.
                    Log.d(TAG, "NEW_DEVICE_IS_OLD_VERSION = " + VersionManager.FORCE_USE_TEMP_MOVE_MODE);
                    setOldDeviceButton(OLD_BUTTON_NEXT_STEP, VersionManager.FORCE_USE_TEMP_MOVE_MODE,
                            DeviceViewHelper.getString(activityContext2, "next_step"));
                    break;

                // Archive fully received: the button becomes a disabled next-step and the user is
                // asked whether to import.
                case MSG_FILE_RECEIVE_SUCCESS:
                    ToastUtil.showToast(activityContext2, DeviceViewHelper.getString(activityContext2, "file_receive_success"));
                    Log.d(TAG, "file receive success");
                    if (receiveProgress != null) {
                        receiveProgress.setVisibility(View.GONE);
                    }

                    // Disabled here; checkImportFinished enables it later if the import ends with
                    // PACKAGE_NAME_WECHAT installed.
                    setNewDeviceButton(NEW_DEVICE_BUTTON_NEXT_STEP, false,
                            DeviceViewHelper.getString(activityContext2, "next_step"));
                    showLeadingInDialog();
                    break;

                // Receive failed: the pulse stops and matching can be started again by hand.
                case MSG_FILE_RECEIVE_FAILED:
                    ToastUtil.showToast(activityContext2, DeviceViewHelper.getString(activityContext2, "file_receive_failed"));
                    stopCenterAnim();
                    setNewDeviceButton(NEW_DEVICE_BUTTON_MATCHING, true, DeviceViewHelper.getString(activityContext2, "matching"));
                    Log.d(TAG, "file receive failed");
                    if (receiveProgress != null) {
                        receiveProgress.setVisibility(View.GONE);
                    }
                    break;

                // msg.obj must be a boxed Long here; any other type makes the cast throw.
                case MSG_PROGRESS_SEND_DOWNMFILE:
                    if (sendProgress != null) {
                        sendProgress.setVisibility(View.VISIBLE);
                        long send = (long) msg.obj;
                        sendProgress.setProgress(send);
                    }
                    break;

                case MSG_PROGRESS_DOWNMFILE:
                    if (receiveProgress != null) {

                        // Only the first progress message finds the bar GONE, so the tabs are
                        // hidden, the pulse started and the button disabled once; later messages
                        // only move the bar.
                        if (receiveProgress.getVisibility() == View.GONE) {
                            toggleTopBar();
                            receiveProgress.setVisibility(View.VISIBLE);
                            setNewDeviceButton(-1, false,
                                    DeviceViewHelper.getString(activityContext2, "receving"));
                        }
                        long progress = (long) msg.obj;
                        receiveProgress.setProgress(progress);

                    }
                    break;

                // zipLocalData has finished: the preparing dialog closes and the send button stays
                // disabled with the sending label.
                case MSG_ZIP_LOCALFILE_SUCCESS:
                    Log.d(TAG, "zip success，start tcp connect");

                    if (preparingLoader != null) {
                        preparingLoader.dismissProgressDialog();
                    }
                    setOldDeviceButton(OLD_BUTTON_SEND, false,
                            DeviceViewHelper.getString(activityContext2, "sending"));

                    // The text channel opens only when the chosen peer has a text port above zero,
                    // the same test that clears FORCE_USE_TEMP_MOVE_MODE.
                    if (!TextUtils.isEmpty(newDeviceIp) && newDevicePort2 > 0) {
                        oldDeviceClient = ClientCharTcp.getInstance(newDeviceIp, newDevicePort2, mainHandler);
                        oldDeviceClient.connect();
                        oldDeviceClient.send("send_setting_file");
                        oldDeviceClient.setMode(0);
                    }

                    // The peer address and both ports are written to the data_move prefs before
                    // the file connection is made; a zero file port skips both.
                    if (!TextUtils.isEmpty(newDeviceIp) && newDevicePort > 0) {
                        newDeviceSocket = ClientTcp.getInstance(newDeviceIp, newDevicePort, mainHandler);
                        PrefsHelper.putString(activityContext2, KEY_SP, "newDeviceIp", newDeviceIp);
                        PrefsHelper.putInt(activityContext2, KEY_SP, "newDevicePort", newDevicePort);
                        PrefsHelper.putInt(activityContext2, KEY_SP, "newDevicePort2", newDevicePort2);
                        newDeviceSocket.connect();
                    }
                    break;

                case MSG_ZIP_LOCALFILE_FAILED:
                    Log.d(TAG, "zip failed");
                    if (preparingLoader != null) {
                        preparingLoader.dismissProgressDialog();
                    }
                    setOldDeviceButton(OLD_BUTTON_SEND, false,
                            DeviceViewHelper.getString(activityContext2, "send_to_other_device"));
                    break;


                // Unzip done; the temp directory is still in place at this point because
                // importLeadingData reads the preference files and icons from it.
                case MSG_UNZIP_SUCCESS:
                    Log.d(TAG, "zip sucess, start import");
                    if (importLoader != null) {
                        importLoader.dismissProgressDialog();
                    }
                    importLeadingData();
                    break;

                case MSG_UNZIP_FAILED:
                    Log.d(TAG, "unzip failed");

                    if (importLoader != null) {
                        importLoader.dismissProgressDialog();
                    }

                    ToastUtil.showToast(activityContext2, DeviceViewHelper.getString(activityContext2, "data_move_uzip_failed"));
                    break;

                //新手机开始监听
                case MSG_SERVER_CHAR_TCP_OK:
                    Log.d(TAG, "MSG_SERVER_CHAR_TCP_OK = " + portMap.size());
                    // Same as MSG_SERVER_TCP_OK, but for the text server under the "port2" key.
                    if (serverCharTcp != null) {
                        portMap.put("port2", serverCharTcp.port);
                    }
                    Log.d(TAG, "list size = " + portMap.size());
                    if (portMap.size() == 2) startWaitingForSearch();
                    break;

                // Result of addAppToMulti: obj is null or a list such as "a=0;b=2;". Entries are
                // queued for installMultiApp only when that list is non-empty and the package
                // named in the ext_app_info prefs is installed; otherwise the import ends through
                // checkImportFinished.
                case MSG_PARSE_JSON_SUCCESS:
                    String multiAppList = null;
                    if (msg.obj != null && msg.obj instanceof String) {
                        multiAppList = (String) msg.obj;
                    }

                    String multiPkg = activityContext2.getSharedPreferences("ext_app_info", Context.MODE_MULTI_PROCESS).getString("pkg", "");
                    boolean multiExists = AppUtils.isPackageInstalled(activityContext2, multiPkg);
                    if (!TextUtils.isEmpty(multiAppList) && multiExists) {
                        // The trailing ';' is cut before splitting, so "a=0;b=2;" becomes
                        // "a=0;b=2" and then the two entries "a=0" and "b=2".
                        if (multiAppList.endsWith(";")) {
                            multiAppList = multiAppList.substring(0, multiAppList.length() - 1);
                            Log.d(TAG, "handleMessage: multiAppList = " + multiAppList);
                            String array[] = multiAppList.split(";");
                            if (array.length > 0) {
                                // The receiver is registered before the first entry is added, so
                                // the done broadcast for the head entry can be caught.
                                registerExtReceiver();
                                for (int i = 0; i < array.length; i++) {
                                    multiAppQueue.add(array[i]);
                                }

                                installMultiApp(multiAppQueue);
                            } else {
                                checkImportFinished();
                            }
                        }
                    } else {
                        checkImportFinished();
                    }
                    break;

                // Text from the peer. arg1 0 is matched against the old-device actions and arg1 1
                // against the new-device action; the next-step openers get false so the command is
                // not echoed back to the peer.
                case MSG_FILE_SEND_READY:
                    String ips = String.valueOf(msg.obj);
                    Log.d(TAG, "msg info = " + ips);
                    // import_data_success is what checkImportFinished sends from the new device
                    // when its import ends with PACKAGE_NAME_WECHAT installed.
                    if (msg.arg1 == 0) {
                        switch (ips) {
                            case "import_data_success":
                                setOldDeviceButton(OLD_BUTTON_NEXT_STEP, true,
                                        DeviceViewHelper.getString(activityContext2, "next_step"));
                                break;

                            case "next_step_01":
                                openOldDeviceNextStep(false);
                                break;

                            case "back_out_layout":
                                finishSelf();
                                break;
                        }
                    } else if (msg.arg1 == 1) {
                        switch (ips) {
                            case "next_step_01":
                                openNewDeviceNextStep(false);
                                break;

                            case "back_out_layout":
                                finishSelf();
                                break;
                        }
                    }
                    break;

                // The responder thread is stopped, and matching becomes available again by hand.
                case MSG_NEW_DEVICE_MATCH_FAILED:
                    if (tcpSearchThread != null) {
                        tcpSearchThread.stopWaiting();
                    }
                    ToastUtil.showToast(activityContext2, DeviceViewHelper.getString(activityContext2, "matching_failed"));
                    stopCenterAnim();
                    setNewDeviceButton(NEW_DEVICE_BUTTON_MATCHING, true,
                            DeviceViewHelper.getString(activityContext2, "matching"));
                    break;

                // The zip produced a 0-byte archive; the send button is shown again but left
                // disabled.
                case MSG_ZIP_SETTING_FILE_FAILED:
                    ToastUtil.showToast(activityContext2, DeviceViewHelper.getString(activityContext2, "zip_is_empty"));
                    setOldDeviceButton(OLD_BUTTON_SEND, false,
                            DeviceViewHelper.getString(activityContext2, "send_to_other_device"));
                    break;

                // Sent by prepareAddAppToMulti when the PackageManagerProxy layer is not loaded
                // yet. Loading runs on an IO thread, and MSG_LOAD_SUCCESS then resumes with
                // addAppToMulti. importInProgress is cleared on every path so that a later
                // prepareAddAppToMulti can try again.
                case MADD_APP_TO_MULTI:
                    try {
                        if (!AppUtils.isPtLoaded()) {
                            ThreadPoolManager.executeIo(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The application object is passed as both attach
                                        // arguments; the loaded flag is set only after attach and
                                        // init both return.
                                        PackageManagerProxy proxy = PackageManagerProxy.getInstance();
                                        proxy.attach((Application) getApplicationContext(), (Application) getApplicationContext());
                                        proxy.init((Application) getApplicationContext());
                                        AppUtils.setPtLoaded(true);
                                        mainHandler.removeMessages(MSG_LOAD_SUCCESS);
                                        mainHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (installLoader != null) {
                                                    installLoader.dismissProgressDialog();
                                                }
                                            }
                                        });
                                    }
                                    importInProgress = false;
                                }
                            });
                        } else {
                            importInProgress = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        importInProgress = false;
                    }
                    break;

                // The proxy is ready, so the re-add step runs now.
                case MSG_LOAD_SUCCESS:
                    Log.d(TAG, "MSG_LOAD_SUCCESS");
                    addAppToMulti();
                    break;
            }
        }
    };

    private static final String TAG = "DataMoveActivity";
    /**
     * View tag values that onClick parses back; the enter-main view uses the literal 120, and -1
     * marks buttons set with no listener.
     */
    private static final int BUTTON_BACK = 1;
    private static final int BUTTON_OLD_DEVICE_TAB = 4;
    private static final int BUTTON_NEW_DEVICE_TAB = 5;
    private static final int OLD_BUTTON_SEND = 6;
    private static final int OLD_BUTTON_NEXT_STEP = 7;
    private static final int NEW_DEVICE_BUTTON_MATCHING = 13;
    private static final int NEW_DEVICE_BUTTON_NEXT_STEP = 14;
    private static final int BUTTON_REFRESH = 119;

    /**
     * what codes for mainHandler. Senders usually call removeMessages first, so at most one copy
     * of a result is queued.
     */
    private static final int MSG_SEARCH_FINISH = 100;
    private static final int MSG_SEND_UDP_BROADCAST = 102;
    private static final int MSG_NEW_DEVICE_MATCH_FAILED = 103;
    private static final int MSG_ZIP_LOCALFILE_SUCCESS = 104;
    private static final int MSG_ZIP_LOCALFILE_FAILED = 105;
    private static final int MSG_FILE_RECEIVE_SUCCESS = 107;
    private static final int MSG_FILE_RECEIVE_FAILED = 108;
    private static final int MSG_FILE_SEND_SUCCESS = 109;
    private static final int MSG_FILE_SEND_FAILED = 110;
    private static final int MSG_FIND_DEVICES_TO_CONNECT = 111;
    private static final int MSG_PROGRESS_SEND_DOWNMFILE = 112;
    private static final int MSG_PROGRESS_DOWNMFILE = 113;
    private static final int MSG_UNZIP_SUCCESS = 114;
    private static final int MSG_UNZIP_FAILED = 115;
    private static final int MSG_PARSE_JSON_SUCCESS = 116;
    private static final int MADD_APP_TO_MULTI = 117;
    private static final int MSG_LOAD_SUCCESS = 118;
    private static final int MSG_SERVER_TCP_OK = 121;
    private static final int MSG_SERVER_ERROR = 122;
    private static final int MSG_ZIP_SETTING_FILE_FAILED = 123;
    private static final int MSG_SERVER_CHAR_TCP_OK = 124;
    private static final int MSG_FILE_SEND_READY = 125;

    /**
     * Values of deviceRole; onResume, the network receiver and exitMoveFlow branch on them.
     */
    private static final String ROLE_NEW_DEVICE = "new";
    private static final String ROLE_OLD_DEVICE = "old";
    /**
     * Name of the SharedPreferences file, which is why zipLocalData and importLeadingData copy
     * shared_prefs/data_move.xml.
     */
    private static final String KEY_SP = "data_move";
    /**
     * When this flag is true in that file, onCreate keeps the old role even for an install version
     * of 559 or more.
     */
    private static final String KEY_S_OLD_DEVICE = "is_old_device_boolean";
    /**
     * Key of the "pkg__name" entries joined with '=', written by zipLocalData and read back by
     * importLeadingData.
     */
    private static final String KEY_S_PKG = "pkgfile";
    /**
     * PACKAGE_NAME_WECHAT gets separate ABI handling throughout; the _32 and _64 names are not
     * looked up as packages but are markers that getInstalledApkList appends and that zipLocalData
     * looks for in the peer's package list.
     */
    private static final String PACKAGE_NAME_WECHAT = "com.tencent.mm";
    private static final String PACKAGE_NAME_WECHAT_32 = "com.tencent.mm.b32";
    private static final String PACKAGE_NAME_WECHAT_64 = "com.tencent.mm.b64";
    /**
     * Appended to this app's package name to form the action DataMoveFinishReceiver listens for.
     */
    private static final String ACTION_FINISH_SELF = ".finishSelf";

    /**
     * The "from" intent extra; the value "hello" shows the enter-main button.
     */
    private String fromSource;
    /**
     * importLoader covers the unzip; installLoader covers the proxy load and the re-add step until
     * checkImportFinished closes it.
     */
    private ProgressDialogHelper importLoader;
    private ProgressDialogHelper installLoader;
    /**
     * The pending 10-second fallback for the head of the install queue; it is cancelled when the
     * matching done broadcast arrives.
     */
    Runnable multiTimeoutTask = null;
    /**
     * Head entry being added, written on the IO thread just before addLocalPkg and compared by
     * extAppReceiver; the uid is kept as a string.
     */
    String installPkgName = null;
    String installUid = null;
    private Dialog installListDialog;
    /**
     * Entries of the form "pkg=uid"; index 0 is the one being added.
     */
    private List<String> multiAppQueue = new ArrayList<>();
    private String receivedPkg;
    private int receivedUid;
    private String receivedPath;
    private long lastClickTime;
    /**
     * Starts true so the first connectivity delivery after registering is ignored.
     */
    private boolean skipFirstNetworkEvent = true;
    /**
     * Set when an install starts from preInstallDialog, so onResume prunes the install list even
     * when installListDialog is not showing.
     */
    private boolean installFromDialog;
    private Dialog preInstallDialog;
    private Dialog secondDialog;
    /**
     * Keeps registerExtReceiver from registering twice and unregisterExtReceiver from
     * unregistering a receiver that was never registered.
     */
    private boolean extReceiverRegistered = false;
    /**
     * True from the queuing of MADD_APP_TO_MULTI until its load attempt ends.
     */
    private boolean importInProgress;

    /**
     * Acts only on the ".action.addList.done" broadcast of the package named in the ext_app_info
     * prefs. The queue advances only when the broadcast's pkg and uid match the head entry; any
     * other broadcast leaves the timeout running. Example: head "x=3" with extras pkg x and uid 3
     * compares "3" with "3", so the timeout is cancelled, "x=3" is removed and the next entry
     * starts.
     */
    BroadcastReceiver extAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            context.getPackageName();
            String apkg = activityContext2.getSharedPreferences("ext_app_info", Context.MODE_MULTI_PROCESS).getString("pkg", "");
            Log.d(TAG, "onReceive: action = " + action + ", apkg = " + apkg);

            if (action.equals(apkg + ".action.addList.done")) {
                Log.d(TAG, apkg + ".action.addList.done");

                receivedPkg = intent.getStringExtra("pkg");
                receivedPath = intent.getStringExtra("path");
                receivedUid = intent.getIntExtra("uid", 0);

                VersionManager.getInstance();

                Log.d(TAG, "onReceive:  uid = " + receivedUid + ", path = " + receivedPath + ", pkg = " + receivedPkg);
                Log.d(TAG, "onReceive: installPkgName = " + installPkgName + ", installUid = " + installUid);
                // The uid extra is an int, so it is turned into a string before being compared
                // with installUid.
                if (TextUtils.equals(installPkgName, receivedPkg) &&
                        TextUtils.equals(installUid, "" + receivedUid)) {
                    if (multiTimeoutTask != null) {
                        mainHandler.removeCallbacks(multiTimeoutTask);
                    }
                    // The timeout is removed first so the same head is not removed a second time
                    // by the fallback.
                    multiAppQueue.remove(0);
                    installMultiApp(multiAppQueue);
                }
            }
        }
    };

    /**
     * Works through the queue one head entry at a time: it splits "pkg=uid", has
     * VersionManager.addLocalPkg add it on an IO thread, and arms a timeout that drops the head
     * and recurses unless a matching done broadcast cancels it first. An empty list ends the run
     * with checkImportFinished. Entries must contain '=', since appInfo[1] is read.
     */
    private void installMultiApp(List<String> list) {
        Log.d(TAG, "installMulitApp: " + list.size());
        if (list != null && list.size() > 0) {
            String[] appInfo = list.get(0).split("=");
            String pkgName = appInfo[0];
            String uid = appInfo[1];
            Log.d(TAG, "handleMessage: pkgName = " + pkgName + ", uid = " + uid + ", appInfo = " + appInfo);
            // An earlier fallback is cancelled so only one timeout is pending at a time.
            if (multiTimeoutTask != null) {
                mainHandler.removeCallbacks(multiTimeoutTask);
            }
            VersionManager versionManager = VersionManager.getInstance();

            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    // Set on the IO thread just before addLocalPkg, so a done broadcast can be
                    // matched against this entry.
                    installPkgName = pkgName;
                    installUid = uid;
                    Log.d(TAG, "run: searchedGame = " + versionManager.addLocalPkg(pkgName, Integer.parseInt(uid), false, true, true));
                }
            });

            // The fallback removes the head whether or not the add finished and moves on to the
            // next entry.
            multiTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run: mPkgFromMulti = " + receivedPkg + ", mUidFromMulti = " + receivedUid +
                            ", pkgName = " + pkgName + ", uid = " + uid);
                    list.remove(0);
                    installMultiApp(list);
                }
            };
            if (TextUtils.equals(pkgName, PACKAGE_NAME_WECHAT)) {
                Arm64Utils.needsArm64Install(activityContext2, PACKAGE_NAME_WECHAT);
            }

            // 10000 ms per entry: three entries that never get a done broadcast finish after about
            // 30 seconds.
            mainHandler.postDelayed(multiTimeoutTask, 10000);
        } else {
            checkImportFinished();
        }
    }

    //检测导入应用情况，判断微信是否安装
    private void checkImportFinished() {
        // The installed list is split on '=' and searched for PACKAGE_NAME_WECHAT; installLoader
        // is closed on both outcomes.
        String installString = getInstalledApkList();
        if (!TextUtils.isEmpty(installString)) {
            List<String> list = Arrays.asList(installString.split("="));
            if (list.contains(PACKAGE_NAME_WECHAT)) {
                stopCenterAnim();
                setNewDeviceButton(NEW_DEVICE_BUTTON_NEXT_STEP, true,
                        DeviceViewHelper.getString(activityContext2, "next_step"));

                // Tells the old device the import succeeded, which enables its next-step button.
                if (serverCharTcp != null) {
                    serverCharTcp.sendMessage("import_data_success");
                }
            } else {
                showImportOverDialog();
            }
        }
        if (installLoader != null) {
            installLoader.dismissProgressDialog();
        }

    }

    /**
     * Starts both new-device servers with mainHandler as their callback; each reports success with
     * its own OK message, and those messages fill portMap. Until a result arrives, the button
     * shows waiting_for_receive with tag -1 and no listener.
     */
    private void startServerTcp() {
        Log.d(TAG, "startServerTcp");
        serverTcp = TcpFileReceiver.getInstance(mainHandler);
        serverTcp.setReceiveType(0);
        serverTcp.startReceiveFile();

        serverCharTcp = TcpCharServer.getInstance(mainHandler);
        serverCharTcp.startServer();
        serverCharTcp.setCallback(mainHandler);
        serverCharTcp.setClientMode(0);
        setNewDeviceButton(-1, false,
                DeviceViewHelper.getString(activityContext2, "waiting_for_receive"));
    }

    /**
     * Drops this device's own address from the results, searches again when nothing else is left,
     * and otherwise shows the list with its first entry selected and the send button enabled.
     * Example: results .5 and .9 with own address .5 leave only .9, which becomes the selected
     * peer.
     */
    private void onSearchFinished() {
        Log.d(TAG, "mIv_search_anim visible = " + (searchAnimView.getVisibility() == View.VISIBLE));
        if (deviceList != null && deviceList.size() > 0) {
            Log.d(TAG, "MSG_SEARCH_FINISH > 0 " + (searchAnimView.getVisibility() == View.VISIBLE));
            /**
             * 搜索到了设备，可能是自己，也可能不是自己。
             */
            String ownWifiIp = getOwnWifiIp();
            Log.d(TAG, "ownWifiIp = " + ownWifiIp);
            // Only the first entry with this device's address is removed.
            int index = -1;
            for (int i = 0; i < deviceList.size(); i++) {
                DeviceSearcher.DeviceInfo device = deviceList.get(i);
                if (TextUtils.equals(ownWifiIp, device.getAddress())) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                deviceList.remove(index);
            }

            // Only this device answered, so it searches again instead of showing an empty list;
            // each retry still has to pass checkWifiAvailable.
            if (deviceList.size() == 0) {
                startDeviceSearch();
                return;
            }

            searchTitle.setText(DeviceViewHelper.getString(activityContext2, "please_select_new_device"));
            stopSearchAnim();

            if (deviceListView != null && wifiNotConnectView != null) {
                deviceListView.setVisibility(View.VISIBLE);
            }

            // The first entry is preselected; onItemClick moves the selection later.
            deviceList.get(0).setOnline(true);

            int port2 = deviceList.get(0).getCharPort();
            Log.d(TAG, "0 port2 = " + port2);
            // A text port above zero clears FORCE_USE_TEMP_MOVE_MODE; zero or less sets it, which
            // later lets the next step open right after sending.
            if (port2 > 0) {
                VersionManager.FORCE_USE_TEMP_MOVE_MODE = false;
            } else {
                VersionManager.FORCE_USE_TEMP_MOVE_MODE = true;
            }

            deviceListAdapter = new DeviceAdapter(activityContext2, deviceList);

            if (deviceListView != null) {
                deviceListView.setAdapter(deviceListAdapter);
            }

            setOldDeviceButton(OLD_BUTTON_SEND, true,
                    DeviceViewHelper.getString(activityContext2, "send_to_other_device"));
        } else {
            searchTitle.setText(DeviceViewHelper.getString(activityContext2, "please_select_new_device"));
            stopSearchAnim();
            ToastUtil.showToast(activityContext2, DeviceViewHelper.getString(activityContext2, "searching_no_result"));
            Log.d(TAG, "no devices");
        }

        // The refresh button comes back after every finished search, whether or not a device was
        // found.
        if (refreshButton != null) {
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the theme before the content is made: the light one without title bar, or with dark
     * the black one.
     */
    private void initTheme(boolean dark) {
        setTheme(dark ? android.R.style.Theme_Black_NoTitleBar : R.style.main_activity_normal);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so it is in place before any view is made.
        if (FlavorUtil.getFlavor()==""){
            initTheme(false);
        }
        super.onCreate(savedInstanceState);
        // Static flag, cleared again in onDestroy.
        PrefsHelper.dataMoveActive = true;
        activityContext2 = this;
        // Static VersionManager switches are set each time the screen opens;
        // FORCE_USE_TEMP_MOVE_MODE stays false until a peer is chosen.
        VersionManager.forceUpdate = true;
        rootView = DeviceViewHelper.getLayoutView(activityContext2, "activity_data_move");
        setContentView(rootView);
        VersionManager.autoConvey = false;
        VersionManager.FORCE_USE_TEMP_MOVE_MODE = false;
        markGuideViewed();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        fromSource = getIntent().getStringExtra("from");

        if (rootView != null) {
            initViews();
            loadSlideAnimations();
        }

        int newUserVersion = DualaidApkInfoUser.getFirstApkVersion(activityContext2);

        Boolean spBoolean = PrefsHelper.getBoolean(activityContext2, KEY_SP, KEY_S_OLD_DEVICE, false);
        Log.d(TAG, "newUserVersion = " + newUserVersion);
        // Role choice: an install version of 559 or more with the old-device flag unset opens the
        // new-device side and starts matching; anything else takes the old role and searches only
        // if the old layout is the one showing.
        if (newUserVersion >= 559 && !spBoolean) {
            setNewDeviceLayout(true);
            deviceRole = ROLE_NEW_DEVICE;
            setNewDeviceButton(-1, false,
                    DeviceViewHelper.getString(activityContext2, "matching_ing"));
        } else {
            deviceRole = ROLE_OLD_DEVICE;
            if (oldDeviceContent != null && oldDeviceContent.getVisibility() == View.VISIBLE) {
                startDeviceSearch();
            }
        }

        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state at
        // once; skipFirstNetworkEvent makes the receiver ignore that first delivery.
        networkReceiver = new DataMoveNetworkReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);


        // Lets any sender of the package-prefixed finish action close this screen.
        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction(getPackageName() + ACTION_FINISH_SELF);
        finishReceiver = new DataMoveFinishReceiver();
        registerReceiver(finishReceiver, finishFilter);
    }

    /**
     * Sets guide_viewed in the "hello" prefs, writing only while it is still false; commit writes
     * on the calling thread.
     */
    private void markGuideViewed() {
        SharedPreferences sharedPreferences = getSharedPreferences("hello",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        if (!sharedPreferences.getBoolean("guide_viewed", false)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("guide_viewed", true);
            editor.commit();
        }
    }

    /**
     * Teardown: the flag and receivers go first, then every pending handler message and runnable,
     * including multiTimeoutTask and the delayed exit, then the sockets and servers, then file
     * cleanup on an IO thread, and last the search threads.
     */
    @Override
    @TargetApi(18)
    protected void onDestroy() {
        super.onDestroy();
        PrefsHelper.dataMoveActive = false;
        // Does nothing unless the ext receiver was registered.
        unregisterExtReceiver();

        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }

        if (mainHandler != null) {
            // Clearing the queue stops result handlers from running against a destroyed screen.
            mainHandler.removeCallbacksAndMessages(null);
        }

        if (newDeviceSocket != null) {
            newDeviceSocket.close();
        }

        if (serverTcp != null) {
            serverTcp.release();
        }

        if (oldDeviceClient != null) {
            oldDeviceClient.close();
        }

        if (serverCharTcp != null) {
            serverCharTcp.release();
        }

        // deleteTempDir waits on an rm process, so it is run off the main thread together with the
        // archive removal.
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                deleteTempDir();
                // 删除movedata.zip文件
                deleteMoveZip();
            }
        });

        // The finish message is removed as well, in case the searcher posted one before stopping.
        if (deviceSearchThread != null) {
            deviceSearchThread.stopSearch();
            if (mainHandler != null) mainHandler.removeMessages(MSG_SEARCH_FINISH);
        }
        if (tcpSearchThread != null) {
            tcpSearchThread.stopWaiting();
        }

        if (finishReceiver != null) unregisterReceiver(finishReceiver);
    }

    /**
     * Resource ids reused by every overridePendingTransition call on this screen.
     */
    private void loadSlideAnimations() {
        slideInAnim = R.anim.slide_left_in;
        slideOutAnim = R.anim.slide_left_out;
    }

    /**
     * Looks up each view once. findView's third argument is the int tag that onClick parses; the
     * two action buttons get their tags from the setters instead.
     */
    private void initViews() {
        // The name shown in the title and both manual texts falls back from title_name to app_name
        // to a built-in literal.
        String app_name = DeviceViewHelper.getString(activityContext2, "title_name");
        if (TextUtils.isEmpty(app_name)) {
            app_name = DeviceViewHelper.getString(activityContext2, "app_name");
            if (TextUtils.isEmpty(app_name)) {
                app_name = "双开助手";
            }
        }

        FindViewUtil findViewUtil = FindViewUtil.getInstance(activityContext2);
        backButton = findViewUtil.findView(rootView, R.id.iv_back, BUTTON_BACK);
        backButton.setOnClickListener(this);

        enterMainButton = findViewUtil.findView(rootView, R.id.enter_main, 120);
        // The enter-main shortcut is shown only when the screen was opened with from=hello.
        if (TextUtils.equals(fromSource, "hello")) {
            enterMainButton.setVisibility(View.VISIBLE);
            enterMainButton.setOnClickListener(this);
        }


        deviceListView = (ListView) findViewById(R.id.lv_phone);
        deviceListView.setOnItemClickListener(this);

        toggleButtons = findViewById(R.id.ll_toggle_button);

        oldDeviceTab = (TextView) findViewUtil.findView(rootView, R.id.tv_old_device, BUTTON_OLD_DEVICE_TAB);
        oldDeviceTab.setOnClickListener(this);
        newDeviceTab = (TextView) findViewUtil.findView(rootView, R.id.tv_new_device, BUTTON_NEW_DEVICE_TAB);
        newDeviceTab.setOnClickListener(this);

        searchTitle = (TextView) findViewById(R.id.tv_search_title);
        searchAnimView = (ImageView) findViewById(R.id.iv_search_anim);
        oldDeviceContent = findViewById(R.id.old_device_content);
        newDeviceContent = findViewById(R.id.new_device_content);
        centerAnimFrame = (FrameLayout) findViewById(R.id.fl_round_center_anim);

        oldDeviceActionButton = (TextView) findViewById(R.id.tv_old_device_handle_button);
        // Send starts disabled until a search finds a peer; matching starts enabled.
        setOldDeviceButton(OLD_BUTTON_SEND, false,
                DeviceViewHelper.getString(activityContext2, "send_to_other_device"));

        newDeviceActionButton = (TextView) findViewById(R.id.tv_new_device_handle_button);
        setNewDeviceButton(NEW_DEVICE_BUTTON_MATCHING, true,
                DeviceViewHelper.getString(activityContext2, "matching"));

        oldDeviceBottom = findViewById(R.id.rl_old_device_bottom);
        newDeviceBottom = findViewById(R.id.rl_new_device_bottom);


        TextView title = (TextView) findViewById(R.id.title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        String setTitle = DeviceViewHelper.getString(activityContext2, "data_move_title_new");
        title.setText(String.format(setTitle, app_name));

        contentContainer = findViewById(R.id.fl_container);

        oldDeviceScroll = findViewById(R.id.sv_old_device);
        newDeviceScroll = findViewById(R.id.sv_new_device);

        wifiNotConnectView = findViewById(R.id.ll_wifi_not_connect);

        sendProgress = (CustomProgressGzp) findViewById(R.id.custom_progress_gzp_send);
        // A 20 dp bar height converted to pixels for the screen density.
        sendProgress.setHeight(DensityUtil.dip2px(activityContext2, 20.0F));

        receiveProgress = (CustomProgressGzp) findViewById(R.id.custom_progress_gzp_receive);
        receiveProgress.setHeight(DensityUtil.dip2px(activityContext2, 20.0F));

        refreshButton = findViewUtil.findView(rootView, R.id.iv_refresh, BUTTON_REFRESH);
        refreshButton.setOnClickListener(this);


        TextView tvManualB = (TextView) findViewById(R.id.tv_manual_old_b);
        String strManual = DeviceViewHelper.getString(activityContext2, "operation_manual_old_b");
        tvManualB.setText(String.format(strManual, app_name));

        TextView tvManualC = (TextView) findViewById(R.id.tv_manual_new_c);
        String strManual1 = DeviceViewHelper.getString(activityContext2, "operation_manual_new_c");
        tvManualC.setText(String.format(strManual1, app_name));
    }

    /**
     * Sets background, text, listener and tag together, so the tag onClick reads always agrees
     * with the state: a disabled button has no listener at all.
     */
    private void setOldDeviceButton(int type, boolean enable, String text) {
        if (oldDeviceActionButton == null) return;
        if (enable) {
            oldDeviceActionButton.setBackgroundResource(FlavorUtil.getDrawableId(activityContext2, "bg_data_move_enable"));
            oldDeviceActionButton.setOnClickListener(this);
        } else {
            oldDeviceActionButton.setBackgroundResource(R.drawable.bg_data_move);
            oldDeviceActionButton.setOnClickListener(null);
        }
        oldDeviceActionButton.setText(text);
        oldDeviceActionButton.setTag(type);
    }

    /**
     * Same as setOldDeviceButton, but finds the button itself when initViews has not set the
     * field, which happens when rootView was null.
     */
    private void setNewDeviceButton(int type, boolean enable, String text) {
        if (newDeviceActionButton == null) {
            FindViewUtil.getInstance(activityContext2);
            newDeviceActionButton = (TextView) findViewById(R.id.tv_new_device_handle_button);
        }

        if (enable) {
            newDeviceActionButton.setBackgroundResource(FlavorUtil.getDrawableId(activityContext2, "bg_data_move_enable"));
            newDeviceActionButton.setOnClickListener(this);
        } else {
            newDeviceActionButton.setBackgroundResource(R.drawable.bg_data_move);
            newDeviceActionButton.setOnClickListener(null);
        }
        newDeviceActionButton.setText(text);
        newDeviceActionButton.setTag(type);
    }

    /**
     * Each time the screen comes back, the active channel's callback is set to mainHandler with
     * mode 0. During an install round, every APK whose package now has a launch intent is then
     * dropped from the install list.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Only the channel that matches the current role is re-pointed.
        if (TextUtils.equals(deviceRole, ROLE_NEW_DEVICE)) {
            if (serverCharTcp != null) {
                serverCharTcp.setCallback(mainHandler);
                serverCharTcp.setClientMode(0);
            }
        } else if (TextUtils.equals(deviceRole, ROLE_OLD_DEVICE)) {
            if (oldDeviceClient != null) {
                oldDeviceClient.setReplyHandler(mainHandler);
                oldDeviceClient.setMode(0);
            }
        }

        // Runs while the install list dialog is up, or after an install started from
        // preInstallDialog.
        if (installFromDialog || (installListDialog != null && installListDialog.isShowing())) {
            if (apkBeanList != null && apkListAdapter != null && apkBeanList.size() > 0) {
                List<ApkBean> removeList = new ArrayList<>();
                for (int i = 0; i < apkBeanList.size(); i++) {
                    ApkBean apkBean = apkBeanList.get(i);
                    if (apkBean != null) {
                        String apkPath = apkBean.getApkPath();
                        if (apkPath == null) continue;
                        String[] split = apkPath.split("/");
                        if (split != null && split.length > 0) {
                            String apkName = split[split.length - 1];
                            // The package name is the file name minus its 4-character ".apk"
                            // ending: ".../Download/com.example.app.apk" gives "com.example.app".
                            String pkg = apkName.substring(0, apkName.length() - 4);
                            Log.d(TAG, "onResume: pkgName = " + pkg);
                            Intent intent = activityContext2.getPackageManager().getLaunchIntentForPackage(pkg);
                            if (intent != null) {
                                removeList.add(apkBean);
                            }
                        }
                    }
                }

                // Removal is done after the scan so the list is not changed while it is indexed.
                int size1 = apkBeanList.size();
                for (int i = 0; i < removeList.size(); i++) {
                    apkBeanList.remove(removeList.get(i));
                }
                int size2 = apkBeanList.size();
                if (size2 != size1) {
                    apkListAdapter.notifyDataSetChanged();
                }

                // Everything offered is installed: the list dialog closes and the install-over
                // dialog leads on to prepareAddAppToMulti.
                if (apkBeanList.size() == 0) {
                    if (installListDialog != null && installListDialog.isShowing()) {
                        installListDialog.dismiss();
                    }
                    showInstallOverDialog();
                }
            }
        }
    }

    /**
     * Passes only when GameJNI.b() returns true; otherwise it shows the please_connect_wifi toast
     * and returns false.
     */
    private boolean checkWifiAvailable() {
        boolean enableWifi = GameJNI.b();
        if (!enableWifi) {
            ToastUtil.showToast(activityContext2, DeviceViewHelper.getString(activityContext2, "please_connect_wifi"));
            return false;
        }
        return true;
    }

    /**
     * A click 500 ms or less from the last accepted one is dropped; the absolute difference also
     * drops clicks when the clock has moved back by up to 500 ms.
     */
    @Override
    public void onClick(View view) {
        if (Math.abs(lastClickTime - System.currentTimeMillis()) <= 500) return;
        lastClickTime = System.currentTimeMillis();
        // Every view given this listener carries an int tag from findView or a button setter; a
        // view with no tag would throw here.
        int index = Integer.parseInt(view.getTag().toString());
        switch (index) {
            case BUTTON_OLD_DEVICE_TAB:
                switchDeviceRole(ROLE_OLD_DEVICE);
                break;

            case BUTTON_NEW_DEVICE_TAB:
                switchDeviceRole(ROLE_NEW_DEVICE);
                break;

            case BUTTON_BACK:
                showExitDialog();
                break;

            case NEW_DEVICE_BUTTON_MATCHING:
                startMatching();
                break;

            case NEW_DEVICE_BUTTON_NEXT_STEP:
                openNewDeviceNextStep(true);
                break;

            // The top bar is hidden first, then the first online device in the adapter supplies
            // the peer address, both ports and its package list. Zipping starts only with an
            // address and a file port above zero; otherwise nothing further happens after the bar
            // animation.
            case OLD_BUTTON_SEND:
                toggleTopBar();

                // Reset so a peer left over from an earlier send cannot be reused; newDevicePort2
                // is overwritten only when an online device is found.
                newDeviceIp = null;
                newDevicePort = 0;
                if (deviceListAdapter != null) {
                    for (int i = 0; i < deviceListAdapter.getDevices().size(); i++) {
                        if (deviceListAdapter.getDevices().get(i).isOnline()) {
                            oldDevicePkg = deviceListAdapter.getDevices().get(i).getPkgList();
                            newDeviceIp = deviceListAdapter.getDevices().get(i).getAddress();
                            newDevicePort = deviceListAdapter.getDevices().get(i).getPort();
                            newDevicePort2 = deviceListAdapter.getDevices().get(i).getCharPort();
                            Log.d(TAG, "newDevicePort2 = " + newDevicePort2);
                            break;
                        }
                    }
                }

                // The refresh button is hidden and a blocking preparing dialog is shown while the
                // archive is built.
                if (!TextUtils.isEmpty(newDeviceIp) && newDevicePort > 0) {
                    if (refreshButton != null) {
                        refreshButton.setVisibility(View.GONE);
                    }

                    preparingLoader = ProgressDialogHelper.getInstance();
                    preparingLoader.setContext(activityContext2);
                    preparingLoader.showProgressDialog("preparing", false);
                    // Disabled while zipping; the zip result messages set the button's next state.
                    setOldDeviceButton(OLD_BUTTON_SEND, false,
                            DeviceViewHelper.getString(activityContext2, "send_to_other_device"));
                    zipLocalData();
                }
                break;

            case OLD_BUTTON_NEXT_STEP:
                openOldDeviceNextStep(true);
                break;

            // The results are cleared and send is disabled before searching again, so no stale
            // peer can be sent to.
            case BUTTON_REFRESH:
                Log.d(TAG, "刷新");

                if (deviceList != null) {
                    deviceList.clear();
                    if (deviceListAdapter != null) {
                        deviceListAdapter.setDevices(deviceList);
                        deviceListAdapter.notifyDataSetChanged();
                    }
                }
                if (oldDeviceActionButton != null) {
                    setOldDeviceButton(OLD_BUTTON_SEND, false,
                            DeviceViewHelper.getString(activityContext2, "send_to_other_device"));
                }

                startDeviceSearch();
                break;

            // Opens MainActivity, shows a loading dialog for 2000 ms, then tells the peer and
            // finishes this screen.
            case 120:
                startActivity(new Intent(activityContext2, MainActivity.class));
                overridePendingTransition(slideInAnim, slideOutAnim);
                ProgressDialogHelper.getInstance().setContext(activityContext2);
                ProgressDialogHelper.getInstance().showProgressDialog("loading2");
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.getInstance().dismissProgressDialog();
                        exitMoveFlow();
                    }
                }, 2000);
                break;
        }
    }

    /**
     * Opens the next activity with device extra "new". Only a user click forwards next_step_01 to
     * the old device, so a command that came from the peer is not sent back.
     */
    private void openNewDeviceNextStep(boolean clicked) {
        Log.d(TAG, "newDeviceClickNextStep");
        if (clicked && serverCharTcp != null) {
            serverCharTcp.sendMessage("next_step_01");
        }

        Intent wxIntent = new Intent(activityContext2, WeChatDataMoveActivity.class);
        wxIntent.putExtra("device", "new");
        startActivity(wxIntent);
        overridePendingTransition(slideInAnim, slideOutAnim);
    }

    /**
     * Mirror for the old role, except that here the activity starts before the peer is told.
     */
    private void openOldDeviceNextStep(boolean clicked) {
        Log.d(TAG, "oldDeviceClickNextStep");

        Intent wxIntent = new Intent(activityContext2, WeChatDataMoveActivity.class);
        wxIntent.putExtra("device", "old");
        startActivity(wxIntent);
        overridePendingTransition(slideInAnim, slideOutAnim);

        if (clicked && oldDeviceClient != null) {
            oldDeviceClient.send("next_step_01");
        }
    }

    //开始监听，进入匹配模式
    private void startMatching() {
        // Without a passing checkWifiAvailable, nothing is reset and the button keeps its current
        // state.
        if (!checkWifiAvailable()) {
            return;
        }
        setNewDeviceButton(NEW_DEVICE_BUTTON_MATCHING, false,
                DeviceViewHelper.getString(activityContext2, "matching_ing"));

        // Earlier servers and the responder are released and portMap emptied first, so the size-2
        // test in the OK handlers counts only ports from this round.
        if (serverTcp != null) serverTcp.release();
        if (serverCharTcp != null) serverCharTcp.release();

        if (tcpSearchThread != null) tcpSearchThread.stopWaiting();
        portMap.clear();
        startServerTcp();
    }

    /**
     * Switches to the new-device side and starts matching. When that side is already visible, the
     * method returns at once, so neither matching nor the tab colours are touched.
     */
    private void setNewDeviceLayout(boolean showAnim) {
        Log.d(TAG, "setNewDeviceLayout");
        if (newDeviceContent != null && newDeviceContent != null) {
            // Nothing is cleared or started when the new side is already visible.
            if (newDeviceContent.getVisibility() == View.VISIBLE) return;
            if (showAnim) {
                slideToNewDevice();
            } else {
                oldDeviceContent.setVisibility(View.GONE);
                oldDeviceBottom.setVisibility(View.GONE);

                newDeviceContent.setVisibility(View.VISIBLE);
                newDeviceBottom.setVisibility(View.VISIBLE);
            }

            if (deviceList != null) {
                deviceList.clear();
                if (deviceListAdapter != null) {
                    deviceListAdapter.setDevices(deviceList);
                    deviceListAdapter.notifyDataSetChanged();
                }
            }
            if (oldDeviceActionButton != null) {
                setOldDeviceButton(OLD_BUTTON_SEND, false,
                        DeviceViewHelper.getString(activityContext2, "send_to_other_device"));
            }
        }

        // Reached also when the content views are null, in which case only matching and the tab
        // colours change.
        startMatching();

        if (oldDeviceTab != null && newDeviceTab != null) {
            newDeviceTab.setTextColor(Color.parseColor("#353c4a"));
            newDeviceTab.setBackgroundResource(R.drawable.new_devices_checked);

            oldDeviceTab.setTextColor(Color.parseColor("#6699ff"));
            oldDeviceTab.setBackgroundResource(R.drawable.old_devices_normal);
        }

        //隐藏搜索动画
        stopSearchAnim();
    }

    /**
     * The role field is set before any early return, so tapping the old tab while it is already
     * showing only sets the role again. Going old stops every new-device server; going new stops
     * the search and closes both client connections before the layout switch starts matching.
     */
    @TargetApi(18)
    private void switchDeviceRole(String role) {
        if (TextUtils.equals(role, ROLE_OLD_DEVICE)) {
            deviceRole = ROLE_OLD_DEVICE;
            if (oldDeviceContent != null && newDeviceContent != null) {
                // The search starts only when the slide actually happens; tab colours and server
                // release below are skipped along with it.
                if (oldDeviceContent.getVisibility() == View.VISIBLE) return;
                slideToOldDevice();
                startDeviceSearch();
            }

            if (oldDeviceTab != null && newDeviceTab != null) {
                oldDeviceTab.setTextColor(Color.parseColor("#353c4a"));
                oldDeviceTab.setBackgroundResource(R.drawable.old_devices_checked);

                newDeviceTab.setTextColor(Color.parseColor("#6699ff"));
                newDeviceTab.setBackgroundResource(R.drawable.new_devices_normal);
            }

            stopCenterAnim();

            if (tcpSearchThread != null) tcpSearchThread.stopWaiting();
            if (serverTcp != null) serverTcp.release();
            if (serverCharTcp != null) serverCharTcp.release();

        } else if (TextUtils.equals(role, ROLE_NEW_DEVICE)) {
            deviceRole = ROLE_NEW_DEVICE;

            // The finish message is removed so a late search result cannot fill the old-device
            // list after the switch.
            if (deviceSearchThread != null) {
                deviceSearchThread.stopSearch();
                if (mainHandler != null) mainHandler.removeMessages(MSG_SEARCH_FINISH);
            }

            if (newDeviceSocket != null) newDeviceSocket.close();
            if (oldDeviceClient != null) oldDeviceClient.close();

            setNewDeviceLayout(true);
        }
    }

    /**
     * When connectivity returns with GameJNI.b() true, the old role queues a search and the new
     * role restarts matching. When it is lost, the old role refreshes its Wi-Fi view and the new
     * role shows a toast and re-enables matching.
     */
    private class DataMoveNetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Ignores the replay of the current state delivered at registration.
                if (skipFirstNetworkEvent) {
                    skipFirstNetworkEvent = false;
                    return;
                }
                boolean connectivity = PhoneInfoUser.isNetworkAvailable(context) && GameJNI.b();
                if (connectivity) {
                    mainHandler.removeMessages(MSG_SERVER_ERROR);
                    //连接上wifi，启动监听
                    if (TextUtils.equals(deviceRole, ROLE_OLD_DEVICE)) {
                        // Any queued copy is removed first so only one search request is pending.
                        mainHandler.removeMessages(MSG_SEND_UDP_BROADCAST);
                        mainHandler.sendEmptyMessage(MSG_SEND_UDP_BROADCAST);
                    } else if (TextUtils.equals(deviceRole, ROLE_NEW_DEVICE)) {
                        startMatching();
                    }
                } else {
                    if (TextUtils.equals(deviceRole, ROLE_OLD_DEVICE)) {
                        updateWifiState();
                    } else if (TextUtils.equals(deviceRole, ROLE_NEW_DEVICE)) {
                        ToastUtil.showToast(activityContext2, DeviceViewHelper.getString(activityContext2, "please_connect_wifi"));
                        setNewDeviceButton(NEW_DEVICE_BUTTON_MATCHING, true,
                                DeviceViewHelper.getString(activityContext2, "matching"));
                    }
                }
            }
        }
    }

    /**
     * 根据wifi状态更新老手机的搜索界面
     */
    private void updateWifiState() {
        Log.d(TAG, "");
        if (oldDeviceContent.getVisibility() == View.VISIBLE) {
            boolean available = checkWifiAvailable();
            if (!available) {
                if (searchTitle != null && searchAnimView != null
                        && wifiNotConnectView != null && deviceListView != null) {
                    searchTitle.setVisibility(View.GONE);
                    searchAnimView.setVisibility(View.GONE);
                    wifiNotConnectView.setVisibility(View.VISIBLE);
                    deviceListView.setVisibility(View.GONE);

                    stopSearchAnim();
                }
                if (refreshButton != null) {
                    refreshButton.setVisibility(View.GONE);
                }
            } else {
                if (searchTitle != null && searchAnimView != null
                        && wifiNotConnectView != null && deviceListView != null) {
                    searchTitle.setVisibility(View.VISIBLE);
                    wifiNotConnectView.setVisibility(View.GONE);
                    deviceListView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Loads a fresh rotation animation on every call and makes the search icon visible.
     */
    private void startSearchAnim() {
        if (searchAnimView != null) {
            int animId = R.anim.search_rotation_anim;
            Animation animation = AnimationUtils.loadAnimation(activityContext2, animId);
            searchAnimView.setVisibility(View.VISIBLE);
            searchAnimView.startAnimation(animation);
        }
    }

    private void stopSearchAnim() {
        if (searchAnimView != null) {
            searchAnimView.clearAnimation();
            searchAnimView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs a view animation and, alongside it, an endless 1.0 to 0.9 to 1.0 pulse on both axes. A
     * new set is made on every call, and stopCenterAnim can cancel only the newest.
     */
    private void startCenterAnim() {
        if (centerAnimFrame != null) {
            int animId = R.anim.round_center_anim;
            Animation animation = AnimationUtils.loadAnimation(activityContext2, animId);
            centerAnimFrame.startAnimation(animation);
            scaleXAnimator = ObjectAnimator.ofFloat(centerAnimFrame, "scaleX", 1.0f, 0.9f, 1.0f);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator = ObjectAnimator.ofFloat(centerAnimFrame, "scaleY", 1.0f, 0.9f, 1.0f);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            centerAnimSet = new AnimatorSet();
            // setDuration on the set gives each child animator 2000 ms per pulse cycle.
            centerAnimSet.setDuration(2000);
            centerAnimSet.play(scaleXAnimator).with(scaleYAnimator);
            centerAnimSet.start();
        }
    }

    /**
     * Clears the view animation and cancels the pulse set only while it is running.
     */
    private void stopCenterAnim() {
        if (centerAnimFrame != null) {
            centerAnimFrame.clearAnimation();
            if (centerAnimSet != null && centerAnimSet.isRunning()) {
                centerAnimSet.cancel();
            }
        }
    }

    /**
     * Slides both old panels left by the display width and both new panels in from the right over
     * 500 ms. New panels are made visible at the start and old ones GONE at the end, so both show
     * only during the slide. Example: at 1080 px wide the old content moves 0 to -1080 while the
     * new moves 1080 to 0.
     */
    private void slideToNewDevice() {
        if (oldDeviceContent != null && newDeviceContent != null) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int width = windowManager.getDefaultDisplay().getWidth();
            final ObjectAnimator animator1 = ObjectAnimator.ofFloat(oldDeviceContent, "translationX",
                    0, -width);
            final ObjectAnimator animator2 = ObjectAnimator.ofFloat(oldDeviceBottom, "translationX", 0, -width);
            final ObjectAnimator animator3 = ObjectAnimator.ofFloat(newDeviceContent, "translationX", width, 0);
            final ObjectAnimator animator4 = ObjectAnimator.ofFloat(newDeviceBottom, "translationX", width, 0);
            AnimatorSet set = new AnimatorSet();
            set.play(animator1).with(animator2).with(animator3).with(animator4);
            set.setDuration(500);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    oldDeviceContent.setVisibility(View.GONE);
                    oldDeviceBottom.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    newDeviceContent.setVisibility(View.VISIBLE);
                    newDeviceBottom.setVisibility(View.VISIBLE);
                }
            });
            set.start();
        }
    }

    /**
     * Reverse of slideToNewDevice: new panels slide right out of view and old panels slide in from
     * the left, with the same visibility handoff.
     */
    private void slideToOldDevice() {
        if (oldDeviceContent != null && newDeviceContent != null) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int width = windowManager.getDefaultDisplay().getWidth();
            final ObjectAnimator animator1 = ObjectAnimator.ofFloat(newDeviceContent, "translationX", 0, width);
            final ObjectAnimator animator2 = ObjectAnimator.ofFloat(newDeviceBottom, "translationX", 0, width);

            final ObjectAnimator animator3 = ObjectAnimator.ofFloat(oldDeviceContent, "translationX", -width, 0);
            final ObjectAnimator animator4 = ObjectAnimator.ofFloat(oldDeviceBottom, "translationX", -width, 0);

            AnimatorSet set = new AnimatorSet();
            set.play(animator3).with(animator1).with(animator4).with(animator2);
            set.setDuration(500);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    newDeviceContent.setVisibility(View.GONE);
                    newDeviceBottom.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    oldDeviceContent.setVisibility(View.VISIBLE);
                    oldDeviceBottom.setVisibility(View.VISIBLE);
                }
            });
            set.start();
        }
    }

    /**
     * 隐藏顶部的切换按钮并启动中心动画
     */
    private void toggleTopBar() {
        // With the tabs showing, they shrink to zero while the content moves up 30 dp over 500 ms.
        // At the end the tabs are GONE, the pulse starts, and the content is moved back down 30 dp
        // at once. With the tabs already gone, only the pulse starts.
        if (toggleButtons != null && contentContainer != null) {
            if (toggleButtons.getVisibility() == View.VISIBLE) {
                final ObjectAnimator animator1 = ObjectAnimator.ofFloat(toggleButtons, "scaleX", 1.0f, 0.0f);
                final ObjectAnimator animator2 = ObjectAnimator.ofFloat(toggleButtons, "scaleY", 1.0f, 0.0f);
                final ObjectAnimator animator3 = ObjectAnimator.ofFloat(contentContainer, "translationY",
                        contentContainer.getTranslationY(), contentContainer.getTranslationY() - AppUtils.dpToPx(activityContext2, 30.0F));
                AnimatorSet set = new AnimatorSet();
                set.play(animator1).with(animator2).with(animator3);
                set.setDuration(500);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        toggleButtons.setVisibility(View.GONE);
                        startCenterAnim();

                        // Zero-duration set, so the content returns to its earlier offset in one
                        // step.
                        final ObjectAnimator animator1 = ObjectAnimator.ofFloat(contentContainer, "translationY",
                                contentContainer.getTranslationY(), contentContainer.getTranslationY() + AppUtils.dpToPx(activityContext2, 30.0F));
                        AnimatorSet set = new AnimatorSet();
                        set.play(animator1);
                        set.setDuration(0);
                        set.start();
                    }
                });
                set.start();

            } else {
                startCenterAnim();
            }
        }
    }

    /**
     * Starts the new-device responder with the device name, device info, installed package string
     * and portMap holding both ports; onDeviceConfirmed only queues MSG_FIND_DEVICES_TO_CONNECT.
     */
    private void startWaitingForSearch() {
        Log.d(TAG, "waitingForSearch");

        tcpSearchThread = new DeviceWaitingSearch(activityContext2, PhoneInfoUser.getDeviceName(), PhoneInfoUser.getDeviceInfo(), getInstalledApkList(), portMap, mainHandler) {
            @Override
            public void onDeviceConfirmed(InetSocketAddress deviceAddr) {
                Log.d(TAG, "主机ip" + deviceAddr.getAddress().getHostAddress() + ":" + deviceAddr.getPort());
                mainHandler.removeMessages(MSG_FIND_DEVICES_TO_CONNECT);
                mainHandler.sendEmptyMessage(MSG_FIND_DEVICES_TO_CONNECT);
            }
        };
        tcpSearchThread.start();
    }

    /**
     * Needs checkWifiAvailable to pass; on failure only the Wi-Fi view is updated.
     */
    private void startDeviceSearch() {
        if (!checkWifiAvailable()) {
            updateWifiState();
            return;
        }

        if (refreshButton != null) {
            refreshButton.setVisibility(View.GONE);
        }

        if (searchTitle != null) {
            searchTitle.setText(DeviceViewHelper.getString(activityContext2, "searching"));
            updateWifiState();
            startSearchAnim();
        }

        // The previous searcher is stopped and its queued finish message removed, so an old result
        // cannot arrive after this search begins.
        if (deviceSearchThread != null) {
            deviceSearchThread.stopSearch();
            if (mainHandler != null) mainHandler.removeMessages(MSG_SEARCH_FINISH);
        }

        // The callbacks pass their work to mainHandler, so deviceList and the views change only on
        // the main thread.
        deviceSearchThread = new DeviceSearcher("deviceSearcher", activityContext2.getApplicationContext()) {
            @Override
            public void onStart() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(activityContext2, DeviceViewHelper.getString(activityContext2, "searching"));
                    }
                });
            }

            @Override
            public void onDevicesFound(Set devices) {
                // Copied right away, so the posted runnable works on this snapshot rather than on
                // the searcher's set.
                final List<DeviceSearcher.DeviceInfo> found = new ArrayList<DeviceSearcher.DeviceInfo>(devices);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each report replaces the earlier results instead of merging with them.
                        deviceList.clear();
                        if (!deviceList.contains(found)) {
                            deviceList.addAll(found);
                        }
                        mainHandler.sendEmptyMessage(MSG_SEARCH_FINISH);
                    }
                });
            }
        };
        deviceSearchThread.start();
    }

    /**
     * Back always goes through the exit confirmation instead of finishing directly.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    private void finishSelf() {
        finish();
    }

    /**
     * Sends back_out_layout over the channel this role uses, so the peer's screen closes too, then
     * finishes; with no open channel it only finishes.
     */
    private void exitMoveFlow() {
        if (TextUtils.equals(deviceRole, ROLE_NEW_DEVICE)) { //新手机
            if (serverCharTcp != null) {
                serverCharTcp.sendMessage("back_out_layout");
            }
        } else if (TextUtils.equals(deviceRole, ROLE_OLD_DEVICE)) { //老手机
            if (oldDeviceClient != null) {
                oldDeviceClient.send("back_out_layout");
            }
        }
        finishSelf();
    }

    /**
     * Makes the tapped device the only online one, which is the one OLD_BUTTON_SEND uses, and sets
     * FORCE_USE_TEMP_MOVE_MODE from its text port the way onSearchFinished does.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (deviceListAdapter != null) {
            List<DeviceSearcher.DeviceInfo> devices = deviceListAdapter.getDevices();
            for (int i = 0; i < devices.size(); i++) {
                devices.get(i).setOnline(false);
            }

            DeviceSearcher.DeviceInfo deviceInfo = devices.get(position);
            if (deviceInfo.getCharPort() > 0) {
                VersionManager.FORCE_USE_TEMP_MOVE_MODE = false;
            } else {
                VersionManager.FORCE_USE_TEMP_MOVE_MODE = true;
            }
            deviceInfo.setOnline(true);
            deviceListAdapter.notifyDataSetChanged();
            DeviceSearcher.DeviceInfo deviceInfo_n = devices.get(position);
        }
    }

    /**
     * Touching outside does not close it; confirming calls exitMoveFlow.
     */
    private void showExitDialog() {

        String content = DeviceViewHelper.getString(activityContext2, "sure_back_move_data_layout");
        String rightText = DeviceViewHelper.getString(activityContext2, "sure_back");
        String leftText = DeviceViewHelper.getString(activityContext2, "dialog_cancel");

        final Dialog noticeDialog = NoticeDialogUtil.createSimpleNoticeDialog(activityContext2, content, false, leftText, rightText, new NoticeDialogUtil.DialogClickListener() {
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
                    exitMoveFlow();
                }
            }
        });
        if (noticeDialog != null && !noticeDialog.isShowing()) {
            noticeDialog.setCanceledOnTouchOutside(false);
            noticeDialog.show();
        }
    }

    /**
     * 获取多开应用列表，每项格式为 包名__应用名
     *
     * @return
     */
    private List<String> getMultiAppPkgList() {
        // Uids run from 0 to getMaxUid inclusive, and an app found under several uids appears
        // once. Example: the same package and name under uid 0 and uid 2 give a single entry.
        int maxUid = PlatSdk.getMaxUid(activityContext2);
        List<GaltenorAppInfo> allApp = new ArrayList<>();
        for (int i = 0; i < maxUid + 1; i++) {
            allApp.addAll(InitialData.getInstance(activityContext2).getAppList(-1, i));
        }

        List<String> multiAppPkgList = new ArrayList<>();
        for (int i = 0; i < allApp.size(); i++) {
            GaltenorAppInfo galtenorAppInfo = allApp.get(i);

            if (!multiAppPkgList.contains(galtenorAppInfo.getAppPackageName() + "__" + galtenorAppInfo.getAppName())) {
                multiAppPkgList.add(galtenorAppInfo.getAppPackageName() + "__" + galtenorAppInfo.getAppName());
            }
        }
        return multiAppPkgList;
    }

    /**
     * Builds the archive on an IO thread. It clears the temp dir and the old movedata.zip, copies
     * the APK and icon of each dual-app package the peer lacks, stores the pkg__name list and
     * per-uid lists in the data_move prefs, copies data_move.xml and USERINFO.xml, and zips the
     * directory. Each outcome goes to mainHandler, and the temp dir is deleted on every path
     * except the 0-byte archive one.
     */
    private void zipLocalData() {
        final VersionManager versionManager = VersionManager.getInstance();
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "zipLocalFile run");
                versionManager.init(activityContext2);
                String dataMovePath = versionManager.getMoveDataPath();
                Log.d(TAG, "dataMovePath = " + dataMovePath);

                // The temp directory comes from VersionManager.getMoveDataPath, after init has run
                // on this thread.
                File moveDir = new File(dataMovePath);

                // 压缩前，先删除临时文件夹
                deleteTempDir();

                // The archive is written in the parent of the temp directory, so zipping the
                // directory never takes in the archive itself.
                String movedataPath = moveDir.getParentFile().getAbsolutePath() + "/movedata.zip";
                File movedata = new File(movedataPath);
                if (movedata.exists()) movedata.delete();

                moveDir.mkdirs();
                List<String> allMultiAppPkgList = getMultiAppPkgList();
                List<String> oldDevicesPkg = new ArrayList<>();
                Log.d(TAG, "oldDevices pkg = " + oldDevicePkg);
                // oldDevicePkg is the '='-joined list from the selected DeviceInfo. When it is
                // empty the list stays empty, wxAbiIs64 becomes true and no package is skipped.
                if (!TextUtils.isEmpty(oldDevicePkg)) {
                    oldDevicesPkg = Arrays.asList(oldDevicePkg.split("="));
                }

                // True unless the peer's list carries the PACKAGE_NAME_WECHAT_32 marker.
                boolean wxAbiIs64 = !oldDevicesPkg.contains(PACKAGE_NAME_WECHAT_32);
                Log.d(TAG, "run: wxAbiIs64 = " + wxAbiIs64);

                StringBuilder sb = new StringBuilder();
                Log.d(TAG, "allMultiAppPkgList size = " + allMultiAppPkgList.size());
                for (int i = 0; i < allMultiAppPkgList.size(); i++) {
                    String pkgName = allMultiAppPkgList.get(i).split("__")[0];
                    boolean copy;
                    Log.d(TAG, "pkgName = " + pkgName);
                    // With wxAbiIs64, PACKAGE_NAME_WECHAT is copied even if the peer already has
                    // it: from the last inner APK path when needsArm64Install is true, otherwise
                    // from the installed APK. Without wxAbiIs64 it is handled like any other
                    // package.
                    if (TextUtils.equals(pkgName, PACKAGE_NAME_WECHAT)) {
                        if (wxAbiIs64) {
                            boolean needsArm64Install = Arm64Utils.needsArm64Install(activityContext2, PACKAGE_NAME_WECHAT);
                            if (needsArm64Install) {
                                String lastInnerApkPath = Arm64Utils.getLastInnerApkPath(activityContext2, PACKAGE_NAME_WECHAT);
                                if (!TextUtils.isEmpty(lastInnerApkPath) && new File(lastInnerApkPath).exists()) {
                                    Log.d(TAG, "新手机上微信是64位，需要copy 32位微信，内置");
                                    copy = FileUtil.copyFile(lastInnerApkPath, dataMovePath + pkgName + ".apk");
                                } else {
                                    copy = false;
                                }
                            } else {
                                Log.d(TAG, "新手机上微信是64位，需要copy 32位微信，外置");
                                copy = AppUtils.getInstance().copyInstalledApk(pkgName, dataMovePath + pkgName + ".apk");
                            }
                        } else {
                            if (oldDevicesPkg != null && oldDevicesPkg.size() > 0) {
                                if (oldDevicesPkg.contains(pkgName)) {
                                    Log.d(TAG, "contain pkg = " + pkgName);
                                    continue;
                                }
                            }
                            copy = AppUtils.getInstance().copyInstalledApk(pkgName, dataMovePath + pkgName + ".apk");
                        }
                    } else {
                        // Packages already on the peer are skipped and left out of the list as
                        // well.
                        if (oldDevicesPkg != null && oldDevicesPkg.size() > 0) {
                            if (oldDevicesPkg.contains(pkgName)) {
                                Log.d(TAG, "contain pkg = " + pkgName);
                                continue;
                            }
                        }
                        copy = AppUtils.getInstance().copyInstalledApk(pkgName, dataMovePath + pkgName + ".apk");
                    }

                    // Icons come from the hidden resource directory and are named after the
                    // package, matching the icon path importLeadingData builds.
                    String iconPath = VersionManager.getInstance().getHiddenResDir() + "game_res/3rd/icon/" + pkgName + ".png";
                    File iconFile = new File(iconPath);
                    if (iconFile.exists()) {
                        try {
                            AppUtils.getInstance().copyFile(iconFile, new File(dataMovePath + pkgName + ".png"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, "cp png exception = " + e.getMessage());
                            mainHandler.removeMessages(MSG_ZIP_LOCALFILE_FAILED);
                            mainHandler.sendEmptyMessage(MSG_ZIP_LOCALFILE_FAILED);
                            deleteTempDir();
                            return;
                        }
                    }

                    // '=' is written between entries; when the last package is skipped a trailing
                    // '=' stays, and String.split drops it when the list is read back.
                    if (i == allMultiAppPkgList.size() - 1) {
                        sb.append(allMultiAppPkgList.get(i));
                    } else {
                        sb.append(allMultiAppPkgList.get(i));
                        sb.append("=");
                    }
                    Log.d(TAG, "copy result = " + copy + ", pkg = " + pkgName);
                }
                Log.d(TAG, "pkg = " + sb.toString());
                // Written before data_move.xml is copied, so the copy carries this list, and
                // saveMultiAppInfo's per-uid lists go in the same way.
                PrefsHelper.putString(activityContext2, KEY_SP, KEY_S_PKG, sb.toString());

                //把data_move.xml文件保存下来
                saveMultiAppInfo();

                // shared_prefs/data_move.xml is the file behind KEY_SP; when it is missing the
                // copy is skipped without error.
                String spPath = activityContext2.getApplicationInfo().dataDir + "/shared_prefs/data_move.xml";
                Log.d(TAG, "spFile = " + spPath);
                File file1 = new File(spPath);
                if (file1.exists()) {
                    try {
                        AppUtils.getInstance().copyFile(file1, new File(dataMovePath + "data_move.xml"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "copy sp file failed " + e.getMessage());
                        mainHandler.removeMessages(MSG_ZIP_LOCALFILE_FAILED);
                        mainHandler.sendEmptyMessage(MSG_ZIP_LOCALFILE_FAILED);
                        deleteTempDir();
                        return;
                    }
                }

                //把USERINFO.xml文件保存下来
                spPath = activityContext2.getApplicationInfo().dataDir + "/shared_prefs/USERINFO.xml";
                Log.d(TAG, "spFile = " + spPath);
                file1 = new File(spPath);
                if (file1.exists()) {
                    try {
                        AppUtils.getInstance().copyFile(file1, new File(dataMovePath + "USERINFO.xml"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "copy sp file failed " + e.getMessage());
                        mainHandler.removeMessages(MSG_ZIP_LOCALFILE_FAILED);
                        mainHandler.sendEmptyMessage(MSG_ZIP_LOCALFILE_FAILED);
                        deleteTempDir();
                        return;
                    }
                }

                // An exception reports MSG_ZIP_LOCALFILE_FAILED and removes the temp dir.
                try {
                    ZipUtil.zipDirectory(dataMovePath, moveDir.getParentFile().getAbsolutePath() + "/movedata.zip");

                    File file = new File(moveDir.getParentFile().getAbsolutePath() + "/movedata.zip");
                    if (file.exists()) {
                        Log.d(TAG, "file1.length = " + file.length());
                        // A 0-byte archive reports MSG_ZIP_SETTING_FILE_FAILED and returns with
                        // the temp dir left in place.
                        if (file.length() == 0) {
                            mainHandler.removeMessages(MSG_ZIP_SETTING_FILE_FAILED);
                            mainHandler.sendEmptyMessage(MSG_ZIP_SETTING_FILE_FAILED);
                            return;
                        }
                    }
                } catch (Exception mE) {
                    mE.printStackTrace();
                    Log.d(TAG, "zipFile failed");
                    mainHandler.removeMessages(MSG_ZIP_LOCALFILE_FAILED);
                    mainHandler.sendEmptyMessage(MSG_ZIP_LOCALFILE_FAILED);
                    deleteTempDir();
                    return;
                }

                // Success is reported before the temp dir is removed; the archive itself stays for
                // the file connection.
                mainHandler.removeMessages(MSG_ZIP_LOCALFILE_SUCCESS);
                mainHandler.sendEmptyMessage(MSG_ZIP_LOCALFILE_SUCCESS);

                deleteTempDir();
            }
        });
    }

    /**
     * Joins the non-system installed packages, each preceded by '='. It then adds
     * PACKAGE_NAME_WECHAT if the package manager knows it and its APK file exists, and always ends
     * with the _64 marker when needsArm64Install is true, the _32 marker otherwise. Example: apps
     * a and b, the package absent, needsArm64Install false gives "=a=b=" followed by
     * PACKAGE_NAME_WECHAT_32.
     */
    private String getInstalledApkList() {
        Log.d(TAG, "getInstallApk start");
        StringBuilder sb = new StringBuilder();
        List<ApplicationInfo> appList = AppListHelper.getApplicationInfos(activityContext2);
        for (int i = 0; i < appList.size(); i++) {
            String pkg = appList.get(i).packageName;
            // Any app with FLAG_SYSTEM set is left out.
            boolean isSystem = (appList.get(i).flags & ApplicationInfo.FLAG_SYSTEM) > 0;
            if (isSystem) continue;
            sb.append("=");
            sb.append(pkg);
        }

        String installPkgList = sb.toString();
        Log.d(TAG, "install pkg = " + installPkgList);


        // The leading '=' makes the first split element an empty string, which does not affect the
        // contains test.
        List<String> apkList = Arrays.asList(installPkgList.split("="));
        if (apkList != null) {
            Log.d(TAG, "apkList size = " + apkList.size());
            if (!apkList.contains(PACKAGE_NAME_WECHAT)) {
                try {
                    ApplicationInfo wechatInfo = activityContext2.getPackageManager()
                            .getApplicationInfo(PACKAGE_NAME_WECHAT, 0);
                    File apk = new File(wechatInfo.sourceDir);
                    if (apk.exists()) installPkgList += "=" + PACKAGE_NAME_WECHAT;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "exception " + e.getMessage());
                }
            }

            // One ABI marker is appended on every call, so the result always carries exactly one
            // of the two markers.
            boolean i = Arm64Utils.needsArm64Install(activityContext2, PACKAGE_NAME_WECHAT);
            if (i) {
                installPkgList += "=" + PACKAGE_NAME_WECHAT_64;
            } else {
                installPkgList += "=" + PACKAGE_NAME_WECHAT_32;
            }
        }
        Log.d(TAG, "install pkg = " + installPkgList);
        return installPkgList;
    }

    /**
     * Stores maxuid_int and, for each uid from 0 to maxUid, the '='-joined package names under
     * multi_app_list_string_<uid>. addAppToMulti reads the same keys after importLeadingData
     * restores this file on the new device.
     */
    private void saveMultiAppInfo() {
        int maxUid = PlatSdk.getMaxUid(activityContext2);
        List<String> pkgList = new ArrayList<>();
        Log.d(TAG, "getMultiAppInfo: maxUid = " + maxUid);
        PrefsHelper.putInt(activityContext2, KEY_SP, "maxuid_int", maxUid);

        for (int i = 0; i < maxUid + 1; i++) {
            ArrayList<GaltenorAppInfo> appList = InitialData.getInstance(activityContext2).getAppList(-1, i);
            if (appList != null && appList.size() > 0) {
                // A uid whose first app returns getSafe() true is skipped, as is an empty uid, so
                // no key is written for it.
                boolean safe = appList.get(0).getSafe();
                if (safe)
                    continue;

                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < appList.size(); j++) {
                    GaltenorAppInfo galtenorAppInfo = appList.get(j);
                    String pkgName = galtenorAppInfo.getAppPackageName();
                    if (j == appList.size() - 1) {
                        sb.append(pkgName);
                    } else {
                        sb.append(pkgName);
                        sb.append("=");
                    }
                }
                // Example: uid 2 holding apps a and b stores "a=b" under multi_app_list_string_2.
                PrefsHelper.putString(activityContext2, KEY_SP, "multi_app_list_string_" + i, sb.toString());
            }
        }
    }

    /**
     * Removes the whole temp directory with an rm -rf process and waits for it; every caller here
     * runs it on an IO thread.
     */
    private void deleteTempDir() {
        final VersionManager versionManager = VersionManager.getInstance();
        versionManager.init(activityContext2);
        String dataMovePath = versionManager.getMoveDataPath();
        File moveDir = new File(dataMovePath);
        if (moveDir.exists()) {
            Runtime runtime = Runtime.getRuntime();
            Process process = null;
            try {
                // The process is waited on so the directory is gone before the caller goes on, for
                // example before zipLocalData recreates it.
                process = runtime.exec("rm -rf " + moveDir.getAbsolutePath());
                process.waitFor();
            } catch (IOException ignored) {
                ignored.printStackTrace();
            } catch (InterruptedException e) {
                // The interrupt flag is restored; the finally block destroys the process on every
                // path.
                Thread.currentThread().interrupt();
            } finally {
                if (process != null) process.destroy();
            }
        }
    }

    /**
     * The left button opens the exit confirmation on top of this dialog; the right one closes it
     * and starts the unzip.
     */
    private void showLeadingInDialog() {
        String content = DeviceViewHelper.getString(activityContext2, "data_leading_in");
        String leftText = DeviceViewHelper.getString(activityContext2, "sure_back");
        String rightText = DeviceViewHelper.getString(activityContext2, "leading_in");
        final Dialog simpleNoticeDialog = NoticeDialogUtil.createSimpleNoticeDialog(activityContext2, content, false, leftText, rightText, new NoticeDialogUtil.DialogClickListener() {
            @Override
            public void onClickLeft(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    showExitDialog();
                }
            }

            @Override
            public void onClickRight(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    leadingInData();
                }
            }
        });

        if (simpleNoticeDialog != null && !simpleNoticeDialog.isShowing()) {
            simpleNoticeDialog.setCancelable(false);
            simpleNoticeDialog.show();
        }
    }

    /**
     * Unzips movedata.zip from the data dir into the temp directory on an IO thread, copies each
     * APK into the download directory, and for PACKAGE_NAME_WECHAT with needsArm64Install also
     * places it at the inner APK path. A missing archive only shows a toast. Success posts
     * MSG_UNZIP_SUCCESS and deletes the archive; any exception posts MSG_UNZIP_FAILED and deletes
     * the temp dir.
     */
    private void leadingInData() {
        final VersionManager versionManager = VersionManager.getInstance();
        importLoader = ProgressDialogHelper.getInstance();
        importLoader.setContext(activityContext2);
        importLoader.showProgressDialog("please_waiting", false);
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                // importLoader stays shown until one of the unzip results, or the missing-file
                // runnable, closes it.
                String zipPath = versionManager.getDataDirPath() + "movedata.zip";
                String dataMovePath = versionManager.getMoveDataPath();
                File movedata1 = new File(zipPath);
                if (!movedata1.exists()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (importLoader != null) {
                                importLoader.dismissProgressDialog();
                            }
                            ToastUtil.showToast(activityContext2, "没有文件");
                        }
                    });
                    return;
                }
                Log.d(TAG, "dataMovePath = " + dataMovePath);
                File moveDir = new File(dataMovePath);
                // File.delete does not remove a directory that still has files in it; the result
                // is only logged.
                if (moveDir.exists()) {
                    boolean delete = moveDir.delete();
                    Log.d(TAG, "delete = " + delete);
                }

                try {
                    ZipUtil.unzipFile(zipPath, dataMovePath);

                    // External Downloads when storage is mounted, otherwise downloadApk under the
                    // data dir; importLeadingData chooses the directory by the same test, so the
                    // APK paths it builds match these copies.
                    String path;

                    //外置目录
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        path = Environment.getExternalStorageDirectory().getPath()
                                + "/" + Environment.DIRECTORY_DOWNLOADS + "/";
                    } else {
                        path = versionManager.getDataDirPath() + "/downloadApk/";
                    }

                    File apkFile = new File(path);
                    // APKs are copied only when that directory already exists; it is not created
                    // here.
                    if (apkFile.exists()) {
                        // list the files under the directory
                        moveDir = new File(dataMovePath);
                        if (moveDir.exists() && moveDir.isDirectory()) {
                            // Every file ending in ".apk" is copied; icons and preference files
                            // stay in the temp directory.
                            File[] fileArray = moveDir.listFiles();
                            for (int i = 0; i < fileArray.length; i++) {
                                String absolutePath = fileArray[i].getAbsolutePath();
                                Log.d(TAG, "file = " + absolutePath);
                                if (absolutePath.endsWith(".apk")) {
                                    String fileName = fileArray[i].getName();
                                    Log.d(TAG, "fileName = " + fileName);
                                    AppUtils.getInstance().copyFile(fileArray[i], new File(path + fileName));
                                    //如果是微信，还需要复制到内置目录
                                    if (fileName != null && fileName.startsWith(PACKAGE_NAME_WECHAT)
                                            && Arm64Utils.needsArm64Install(activityContext2, PACKAGE_NAME_WECHAT)) {
                                        // The inner APK path is used only when it is non-empty,
                                        // and its parent directory is created when missing.
                                        String lastInnerApkPath = Arm64Utils.getInnerApkPath(activityContext2, PACKAGE_NAME_WECHAT);
                                        Log.d(TAG, "lastInnerApkPath: " + lastInnerApkPath);
                                        if (!TextUtils.isEmpty(lastInnerApkPath)) {
                                            File lastInnerApk = new File(lastInnerApkPath);
                                            boolean exits = lastInnerApk.getParentFile().exists();
                                            Log.d(TAG, "run: exits = " + exits);
                                            if (!exits) {
                                                lastInnerApk.getParentFile().mkdirs();
                                            }
                                            // An inner APK that already exists is kept; copying
                                            // and syncing to the SD card happen only when none is
                                            // there.
                                            if (!lastInnerApk.exists()) {
                                                boolean copyFile = FileUtil.copyFile(fileArray[i].getAbsolutePath(), lastInnerApkPath);
                                                String externalApkOrJarPath = Arm64Utils.getExternalApkOrJarPath(activityContext2, PACKAGE_NAME_WECHAT);
                                                if (copyFile) {
                                                    Arm64Utils.syncDataAndSdCard(activityContext2, lastInnerApkPath, externalApkOrJarPath, PACKAGE_NAME_WECHAT);
                                                    File copyApk = new File(externalApkOrJarPath);
                                                    Log.d(TAG, "备份32位微信到sdcard " + copyApk.exists());
                                                }
                                                Log.d(TAG, "copyFile wx = " + copyFile + ", " + fileArray[i].getAbsolutePath() + ", "
                                                        + lastInnerApkPath + ", copyFile = " + copyFile);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Success is posted before the archive is deleted; the temp directory is kept
                    // for importLeadingData.
                    mainHandler.removeMessages(MSG_UNZIP_SUCCESS);
                    mainHandler.sendEmptyMessage(MSG_UNZIP_SUCCESS);

                    deleteMoveZip();
                } catch (Exception e1) {
                    mainHandler.removeMessages(MSG_UNZIP_FAILED);
                    mainHandler.sendEmptyMessage(MSG_UNZIP_FAILED);

                    deleteTempDir();
                    e1.printStackTrace();
                }
            }
        });
    }

    // 删除movedata.zip文件
    private void deleteMoveZip() {
        // Same archive path that leadingInData unzips.
        String zipPath = VersionManager.getInstance().getDataDirPath() + "movedata.zip";
        File movedata1 = new File(zipPath);
        if (movedata1.exists()) movedata1.delete();
    }

    /**
     * Runs on the main thread after unzipping. It restores USERINFO.xml and logs in with its
     * stored values, restores ext_app_info.xml and data_move.xml, and turns the pkg__name list
     * into ApkBeans for the install dialog. With nothing to install it goes straight to
     * prepareAddAppToMulti. A VIP account with engine apps but no ext package installed also gets
     * the pre-install dialog pair.
     */
    private void importLeadingData() {
        VersionManager versionManager = VersionManager.getInstance();
        String dataMovePath = versionManager.getMoveDataPath();
        String userInfoSp = dataMovePath + "USERINFO.xml";
        Log.d(TAG, "userInfoPath = " + userInfoSp);

        File userInfoFile = new File(userInfoSp);
        // Without a USERINFO.xml in the archive, the login step is skipped.
        if (userInfoFile.exists()) {
            String spPath = activityContext2.getApplicationInfo().dataDir + "/shared_prefs/USERINFO.xml";
            Log.d(TAG, "spFile = " + spPath);
            File file2 = new File(spPath);
            // The local file is deleted first so the copy replaces it.
            if (file2.exists()) {
                file2.delete();
            }

            try {
                AppUtils.getInstance().copyFile(userInfoFile, file2);
                // MODE_MULTI_PROCESS makes getSharedPreferences reload the file from disk, so the
                // copied values are the ones read.
                SharedPreferences spUtil = this.getSharedPreferences("USERINFO",
                        Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                String userName = SpAesUtil.getInstance().getString2(spUtil, "USER_NAME");
                String password = SpAesUtil.getInstance().getString2(spUtil, "USER_P002");

                String url = UserUtil.getInstance().buildLoginJson(activityContext2, userName, password, 1);
                UserUtil.getInstance().login(activityContext2, url, userName, password);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "copy userINfoSp exception = " + e.getMessage());
            }
        } else {
            Log.d(TAG, "userInfo is not exists");
        }

        // Restored only when present in the temp directory; a failed copy is logged and the import
        // goes on.
        String multiSp = dataMovePath + "ext_app_info.xml";
        Log.d(TAG, "leadingData: multiSp = " + multiSp);
        File multiSpFile = new File(multiSp);
        if (multiSpFile.exists()) {
            String multiSp1 = activityContext2.getApplicationInfo().dataDir + "/shared_prefs/ext_app_info.xml";
            File multiSpFile1 = new File(multiSp1);
            if (multiSpFile1.exists()) {
                multiSpFile1.delete();
            }
            try {
                AppUtils.getInstance().copyFile(multiSpFile, multiSpFile1);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        String spPath = activityContext2.getApplicationInfo().dataDir + "/shared_prefs/data_move.xml";
        Log.d(TAG, "spFile = " + spPath);
        File file2 = new File(spPath);
        // The local data_move.xml is deleted even when the archive has none, and a failed copy
        // returns before the install step.
        if (file2.exists()) file2.delete();

        File file1 = new File(dataMovePath + "data_move.xml");
        Log.d(TAG, "moveDataSpFile = " + dataMovePath + "data_move.xml");
        // After this copy the prefs file holds the old device's pkgfile, maxuid_int and per-uid
        // lists.
        if (file1.exists()) {
            try {
                AppUtils.getInstance().copyFile(file1, file2);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "multi app exception = " + e.getMessage());
                return;
            }
        }

        SharedPreferences sp_pkg_file = activityContext2.getSharedPreferences
                (KEY_SP, Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // pkgfile holds "pkg__name=pkg__name..." from the old device; an empty value leaves the
        // install list empty.
        String pkgList = sp_pkg_file.getString(KEY_S_PKG, "");
        Log.d(TAG, "pkglist = " + pkgList + ", file2 = " + file2.exists() + ", canRead = " + file2.canRead());

        // A fresh list on every import; onResume and the install dialog read this field.
        apkBeanList = new ArrayList<>();
        if (!TextUtils.isEmpty(pkgList)) {
            String[] pkgArray = pkgList.split("=");

            String apkFileDir;
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                apkFileDir = Environment.getExternalStorageDirectory().getPath()
                        + "/" + Environment.DIRECTORY_DOWNLOADS + "/";
            } else {
                apkFileDir = versionManager.getDataDirPath() + "/downloadApk/";
            }
            Log.d(TAG, "appDir = " + apkFileDir);

            for (int i = 0; i < pkgArray.length; i++) {
                Log.d(TAG, "leadingData: " + pkgArray[i]);
                ApkBean apkBean = new ApkBean();

                // Each entry needs its "__" part, since split[1] is read as the app name.
                String[] split = pkgArray[i].split("__");

                /**
                 * 如果微信已经安装了，就不添加到安装列表里了
                 */
                if (TextUtils.equals(PACKAGE_NAME_WECHAT, split[0])
                        && activityContext2.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME_WECHAT) != null) {
                    Log.d(TAG, "leadingData: 本机已经安装了微信，跳过");
                    continue;
                }

                //图标的路径，
                apkBean.setAppIconPath(dataMovePath + split[0] + ".png");
                // When the download directory is missing the APK path stays null; the install
                // button then throws inside its try and only logs, and onResume skips the entry.
                if (new File(apkFileDir).exists()) apkBean.setApkPath(apkFileDir + split[0] + ".apk");

                // All entries start checked.
                apkBean.setAppName(split[1]);
                apkBean.setChecked(true);
                apkBeanList.add(apkBean);
            }
        }

        // Example: pkgfile "a__A=b__B" with neither package launchable gives two checked rows, so
        // the list dialog is shown.
        if (apkBeanList.size() > 0) {
            View view = LayoutInflater.from(activityContext2).inflate(R.layout.ly_install_apk, null);
            ListView listView = (ListView) view.findViewById(R.id.lv_pkg);
            apkListAdapter = new InstallApkAdapter(activityContext2, apkBeanList);
            // A tap flips that row's checked state.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ApkBean apkBean = apkListAdapter.getApks().get(position);
                    apkListAdapter.getApks().get(position).setChecked(!apkBean.isChecked());
                    apkListAdapter.notifyDataSetChanged();
                }
            });
            listView.setAdapter(apkListAdapter);

            String attach = activityContext2.getString(R.string.not_care);
            String right = activityContext2.getString(R.string.install);

            // The left button skips installing and moves on. The right one launches an installer
            // for each checked APK whose file exists and leaves the dialog open, so onResume can
            // prune installed entries and end the round.
            installListDialog = NoticeDialogUtil.createViewNoticeDialog(
                    activityContext2, view, false, attach, right, new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                                prepareAddAppToMulti();
                            }
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            if (dialog != null && dialog.isShowing()) {
                                // No install is started for unchecked rows or missing files.
                                if (apkListAdapter != null) {
                                    List<ApkBean> apks = apkListAdapter.getApks();
                                    Log.d(TAG, "list size = " + apks.size());
                                    for (int i = 0; i < apks.size(); i++) {
                                        if (apks.get(i).isChecked()) {
                                            String apkPath = apks.get(i).getApkPath();
                                            try {
                                                File file1 = new File(apkPath);
                                                if (file1.exists()) {
                                                    installApk(file1);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Log.d(TAG, "install exception = " + e.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });

            if (installListDialog != null && !installListDialog.isShowing()) {
                installListDialog.setCancelable(false);
                installListDialog.show();
            }
        } else {
            prepareAddAppToMulti();
        }

        // VIP status is refreshed here, after the install dialog has been set up.
        boolean vip = VipManager.isVipWithRefresh(activityContext2);
        Log.d(TAG, "leadingData: vip = " + vip);
        if (vip) {
            int currentCount = AppUtils.getTotalCurrentCountInEngines(activityContext2);
            String multiPkg = activityContext2.getSharedPreferences("ext_app_info", Context.MODE_MULTI_PROCESS).getString("pkg", "");
            boolean result = AppUtils.isPackageInstalled(activityContext2, multiPkg);
            Log.d(TAG, "leadingData: currentCount = " + currentCount);
            // The pre-install dialogs appear only when engine apps exist and the ext package is
            // not installed.
            if (currentCount > 0 && !result) {
                Log.d(TAG, "leadingData: 检测到老手机上使用了防封号，请先安装防封号的应用");
                // Built and shown before secondDialog exists; its left handler reads the
                // secondDialog field at click time, and by then the field has been set.
                preInstallDialog = DataMoveDialogFactory.createDataMoveDialog(activityContext2, 1,
                        new NoticeDialogUtil.DialogClickListener() {
                            @Override
                            public void onClickLeft(Dialog dialog) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                                // The second dialog is shown with cancelling turned off.
                                if (secondDialog != null && !secondDialog.isShowing()) {
                                    secondDialog.setCancelable(false);
                                    secondDialog.show();
                                }
                            }

                            @Override
                            public void onClickRight(Dialog dialog) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                                Log.d(TAG, "onClickRight: multiPkg = " + multiPkg + ", apkBeenList = " + String.valueOf(apkBeanList));

                                if (apkBeanList != null && apkBeanList.size() > 0 && !TextUtils.isEmpty(multiPkg)) {
                                    Log.d(TAG, "onClickRight: apkBeenList size = " + apkBeanList.size());

                                    for (int i = 0; i < apkBeanList.size(); i++) {
                                        ApkBean apkBean = apkBeanList.get(i);
                                        Log.d(TAG, "onClickRight: apkBean = " + apkBean.toString());
                                        // Only the APK whose path ends with the ext package name
                                        // plus ".apk" is installed, and the loop stops after the
                                        // first match.
                                        if (apkBean != null && apkBean.getApkPath() != null && apkBean.getApkPath().endsWith(multiPkg + ".apk")) {
                                            try {
                                                File file1 = new File(apkBean.getApkPath());
                                                boolean exists = file1.exists();
                                                Log.d(TAG, "onClickRight: exists = " + exists);
                                                if (exists) {
                                                    installFromDialog = true;
                                                    installApk(file1);
                                                }
                                                break;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Log.d(TAG, "install exception = " + e.getMessage());
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        });

                if (preInstallDialog != null && !preInstallDialog.isShowing()) {
                    preInstallDialog.setCancelable(false);
                    preInstallDialog.show();
                }

                // Its left button ends this branch; its right button brings the first dialog back.
                secondDialog = DataMoveDialogFactory.createDataMoveDialog(activityContext2, 2, new NoticeDialogUtil.DialogClickListener() {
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

                        if (preInstallDialog != null && !preInstallDialog.isShowing()) {
                            preInstallDialog.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Ends the install round: confirming moves on to prepareAddAppToMulti. The dialog cannot be
     * cancelled and has an empty left label.
     */
    private void showInstallOverDialog() {
        String notice = activityContext2.getString(R.string.install_over);
        String right = activityContext2.getString(R.string.data_move_over);
        Dialog dialog = NoticeDialogUtil.createSimpleNoticeDialog(activityContext2, notice, true, "", right, new NoticeDialogUtil.DialogClickListener() {
            @Override
            public void onClickLeft(Dialog dialog) {

            }

            @Override
            public void onClickRight(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    prepareAddAppToMulti();
                }
            }
        });

        if (dialog != null && !dialog.isShowing()) {
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Shows installLoader, then starts the re-add step. When the proxy is not loaded and no load
     * is running, this goes through MADD_APP_TO_MULTI 10 ms later; otherwise addAppToMulti is
     * called directly.
     */
    private void prepareAddAppToMulti() {
        Log.d(TAG, "addAppToMutiPre");
        installLoader = ProgressDialogHelper.getInstance();
        installLoader.setContext(activityContext2);
        installLoader.showProgressDialog("please_waiting", false);
        String multiing = activityContext2.getString(R.string.multiing);
        ToastUtil.showToast(activityContext2, multiing);

        // importInProgress stops a second call from queuing another load while one is pending.
        if (!AppUtils.isPtLoaded() && !importInProgress) {
            importInProgress = true;
            mainHandler.removeMessages(MADD_APP_TO_MULTI);
            mainHandler.sendEmptyMessageDelayed(MADD_APP_TO_MULTI, 10);
        } else {
            addAppToMulti();
        }
    }

    /**
     * On an IO thread, reads the per-uid package lists restored into the data_move prefs and
     * re-adds each package installed here. Packages with custom multi enabled, when the ext
     * package is installed or launchable, are collected for installMultiApp; the rest go straight
     * to getLocalPkg. The step always ends with MSG_PARSE_JSON_SUCCESS, whose obj is null when
     * nothing was collected.
     */
    private void addAppToMulti() {
        Log.d(TAG, "addAppToMulti: ");
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = activityContext2.getSharedPreferences
                        (KEY_SP, Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                // -1 means the key is absent from the prefs; the flow still ends through
                // MSG_PARSE_JSON_SUCCESS, with no list.
                int maxUid = sharedPreferences.getInt("maxuid_int", -1);
                Log.d(TAG, "addAppToMulti maxUid = " + maxUid);
                if (maxUid < 0) {
                    mainHandler.removeMessages(MSG_PARSE_JSON_SUCCESS);
                    mainHandler.sendEmptyMessage(MSG_PARSE_JSON_SUCCESS);
                    return;
                }

                VersionManager versionManager = VersionManager.getInstance();
                StringBuilder appSb = new StringBuilder();
                // Example: maxuid_int 2 with lists only for uids 0 and 2 reads three keys and
                // skips uid 1 as empty.
                for (int i = 0; i < maxUid + 1; i++) {
                    String pkg = sharedPreferences.getString("multi_app_list_string_" + i, "");
                    if (TextUtils.isEmpty(pkg)) continue;
                    String multiPkg = activityContext2.getSharedPreferences("ext_app_info", Context.MODE_MULTI_PROCESS).getString("pkg", "");
                    boolean result = AppUtils.isPackageInstalled(activityContext2, multiPkg);
                    Log.d(TAG, "run: multiPkg = " + multiPkg + ", exists = " + result);
                    // When the ext package is not reported as installed, a launch intent for it
                    // still counts as present.
                    if (!result) {
                        if (!TextUtils.isEmpty(multiPkg)
                                && activityContext2.getPackageManager().getLaunchIntentForPackage(multiPkg) != null) {
                            result = true;
                        }
                    }
                    String[] multiArray = pkg.split("=");
                    Log.d(TAG, "run: multiArray = " + (multiArray != null ? multiArray.length : 0));
                    for (int j = 0; j < multiArray.length; j++) {
                        String path = AppUtils.getInstance().getInstalledApkPath(multiArray[j]);

                        String appPackageName = multiArray[j];
                        Log.d(TAG, "run: appPkgName = " + appPackageName);

                        // A package not installed on this device has no APK path and is skipped.
                        if (TextUtils.isEmpty(appPackageName) || TextUtils.isEmpty(path)) {
                            continue;
                        }

                        AppItem sg = null;
                        boolean customMultiEnabled = VersionManager.getInstance().isCustomMultiEnabled(activityContext2, multiArray[j], i, true);
                        Log.d(TAG, "run: isMulti = " + customMultiEnabled + ", " + result + ", " + multiArray[j]);
                        // Without custom multi, or without the ext package, the package is
                        // re-added at once through getLocalPkg.
                        if (!customMultiEnabled || !result) {
                            sg = versionManager.getLocalPkg(multiArray[j], i);
                        } else {
                            // "pkg=uid;", as installMultiApp reads each entry of the list
                            appSb.append(multiArray[j]).append("=").append(i).append(";");
                        }

                        int maxUid2 = PlatSdk.getMaxUid(activityContext2);
                        String pkgName = multiArray[j];
                        Log.d(TAG, "run: pkgName = " + pkgName + ", i = " + i);
                        // A PACKAGE_NAME_WECHAT entry under uid 0 also sets has_delete_recomm_mm
                        // in the prefs file of the same name.
                        if (TextUtils.equals(PACKAGE_NAME_WECHAT, multiArray[j]) && i == 0) {
                            PrefsHelper.putBoolean(activityContext2, "has_delete_recomm_mm", "has_delete_recomm_mm", true);
                        }
                        Log.d(TAG, "sg = " + sg + ", maxUidCurrent = " + maxUid2);
                    }
                    Log.d(TAG, "run:  appSb = " + appSb);
                }

                // Any earlier result is removed so only this one reaches the handler.
                mainHandler.removeMessages(MSG_PARSE_JSON_SUCCESS);
                Message message = mainHandler.obtainMessage(MSG_PARSE_JSON_SUCCESS);

                if (!TextUtils.isEmpty(appSb.toString())) {
                    message.obj = appSb.toString();
                }

                mainHandler.sendMessage(message);
            }
        });
    }

    /**
     * Hands the file to ApkUpdateUtils, which starts the installer; the result comes back only
     * through onResume's pruning.
     */
    private void installApk(File file) {
        Log.d(TAG, "installApk: file = " + file);
        ApkUpdateUtils.startInstall(activityContext2, file);
    }

    /**
     * Shown when the import ends without PACKAGE_NAME_WECHAT installed; confirming leaves through
     * exitMoveFlow, which closes the peer's screen too.
     */
    private void showImportOverDialog() {
        String notice = activityContext2.getString(R.string.data_move_over2);
        String right = activityContext2.getString(R.string.data_move_over);
        Dialog dialog = NoticeDialogUtil.createSimpleNoticeDialog(activityContext2, notice, true, "", right, new NoticeDialogUtil.DialogClickListener() {
            @Override
            public void onClickLeft(Dialog dialog) {

            }

            @Override
            public void onClickRight(Dialog dialog) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    exitMoveFlow();
                }
            }
        });

        if (dialog != null && !dialog.isShowing()) {
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Returns "" when Wi-Fi is off or reading the connection throws.
     */
    private String getOwnWifiIp() {
        WifiManager wifiManager = (WifiManager) activityContext2.getSystemService(Context.WIFI_SERVICE);

        // A device with Wi-Fi off gets "", so onSearchFinished removes no result.
        if (!wifiManager.isWifiEnabled()) {
            return "";
        }

        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            Log.d(TAG, " current device IP=" + formatIp(ipAddress));
            return formatIp(ipAddress);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return "";
    }

    /**
     * WifiInfo keeps the first octet in the lowest byte, so the bytes are printed from low to
     * high. Example: 0x0101A8C0 gives 192.168.1.1.
     */
    private String formatIp(int ip) {
        return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff),
                (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    /**
     * Registers once, and only when ext_app_info names a package; with no name the receiver stays
     * unregistered, and the queue then moves on only by timeouts.
     */
    private void registerExtReceiver() {
        Log.d(TAG, "registerExtReceiver: ");
        try {
            // Both the addList and ext done actions are registered, but onReceive acts only on
            // addList.done.
            if (!extReceiverRegistered) {
                String pkg = activityContext2.getSharedPreferences("ext_app_info", Context.MODE_MULTI_PROCESS).getString("pkg", "");
                Log.d(TAG, "registerExtReceiver: pkg = " + pkg);
                if (!TextUtils.isEmpty(pkg)) {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(pkg + ".action.addList.done");
                    intentFilter.addAction(pkg + ".action.ext.done");
                    activityContext2.registerReceiver(extAppReceiver, intentFilter);
                    extReceiverRegistered = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Safe to call from onDestroy on every path, since the flag gates the call.
     */
    private void unregisterExtReceiver() {
        Log.d(TAG, "unregisterExtReceiver: ");
        try {
            if (extAppReceiver != null && extReceiverRegistered) {
                // The flag is cleared before unregistering, so it stays false even if
                // unregisterReceiver throws.
                extReceiverRegistered = false;
                activityContext2.unregisterReceiver(extAppReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes the screen when the package-prefixed finish action arrives; other actions are
     * ignored.
     */
    class DataMoveFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Log.d(TAG, "action = " + action);
                if (TextUtils.equals(action, getPackageName() + ACTION_FINISH_SELF)) finish();
            }
        }
    }

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy.
     */
    private DataMoveNetworkReceiver networkReceiver;
    private DataMoveFinishReceiver finishReceiver;
    private View rootView;
    /**
     * Hidden while a search or send runs and shown after each finished search.
     */
    private View refreshButton;
    /**
     * Shown by OLD_BUTTON_SEND and closed by either zip result message.
     */
    private ProgressDialogHelper preparingLoader;
    /**
     * Peer address and ports taken from the online device at send time; the zip result handler
     * connects with them.
     */
    private String newDeviceIp;
    private int newDevicePort;
    private int newDevicePort2;
    private int slideInAnim;
    private int slideOutAnim;
    private InstallApkAdapter apkListAdapter;
    /**
     * Rows of the install dialog; onResume removes entries whose package has become launchable.
     */
    private ArrayList<ApkBean> apkBeanList;
    /**
     * The selected peer's '='-joined package list, read by zipLocalData to skip packages the peer
     * already has and to find its ABI marker.
     */
    private String oldDevicePkg;

}
