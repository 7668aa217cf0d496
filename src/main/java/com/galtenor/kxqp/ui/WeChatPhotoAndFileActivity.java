/*
 * Runs one side of a two-device transfer of a photo folder on external storage; the "device" extra
 * picks the sending side ("old") or the receiving side (any other value in initViews). The sender
 * ticks a checkbox to enable the send button, zips the folder on a worker thread, and on message
 * 103 asks the file connection to send the archive; progress and results come back as 110, 107 and
 * 108. The receiver starts a file receiver at creation, gets progress as 111, and on 105 extracts
 * the archive into a temporary folder, renames it into place, media-scans it and reports 113 or
 * 112. A separate text channel carries "back_out_layout" and "data_move_finish" between the peers,
 * handled here as message 118, so either side can close both screens. The sending, receiving and
 * unzipping flags block leaving the screen while work is running.
 */
package com.galtenor.kxqp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.device.ClientCharTcp;
import com.galtenor.kxqp.device.ClientTcp;
import com.galtenor.kxqp.device.TcpCharServer;
import com.galtenor.kxqp.device.TcpFileReceiver;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.ZipUtil;
import com.galtenor.kxqp.widget.CustomProgressGzp;

import java.io.File;
import java.io.IOException;

/**
 * 微信图片加文件移动主界面
 */
public class WeChatPhotoAndFileActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Set to this activity in onCreate and used for toasts, preferences, resource lookups and
     * dialogs.
     */
    private Context context;
    //根布局
    private View rootView;
    private View backView;
    private View oldDeviceLayout;
    private View newDeviceLayout;

    private View photoView;
    private View checkboxView;
    private ImageView checkBoxImage;

    private TextView sendToText;
    private CustomProgressGzp progressView;

    private View finishView;

    /**
     * These three flags gate handleBack and the finish button: while any is true, leaving only
     * shows a toast. The handler sets sending and receiving from transfer messages, and
     * unzipPhotoData sets unzipping.
     */
    private boolean sending = false;
    private boolean receiving = false;
    private boolean unzipping = false;

    /**
     * Holds the "device" intent extra; only the exact strings "new" and "old" pick a peer channel
     * in onResume, handleBack and notifyDataMoveFinish.
     */
    private String deviceType;

    /**
     * The old side has two links to the new device: this text session, which carries control
     * strings through send(), and oldDeviceConnection, which carries the zipped data.
     */
    private ClientCharTcp oldDeviceSession;
    /**
     * Text channel on the new side, used with sendMessage() for the same control strings the old
     * side sends.
     */
    private TcpCharServer newDeviceSession;
    private ClientTcp oldDeviceConnection;  //旧设备连接新设备主机
    private TcpFileReceiver newDeviceHost;  //新设备接收文件
    private ProgressDialogHelper zipTask;
    private ProgressDialogHelper unzipTask;

    /**
     * Whether the photo folder is selected for sending; it drives the checkbox image and, through
     * onClick tag 115, whether the send button is clickable.
     */
    private boolean checked;

    /**
     * Every transfer, zip and unzip result reaches the UI through this handler. It is given to the
     * TCP objects in initViews and onResume and receives sendEmptyMessage calls from the worker
     * threads, so all the view changes below run on the main thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Receive progress: msg.obj must carry a Long for the progress bar, and receiving
                // is set so the user cannot leave mid-transfer.
                case 111:
                    if(progressView != null){
                        progressView.setVisibility(View.VISIBLE);
                        progressView.setProgress((Long)msg.obj);
                        receiving = true;
                    }
                    break;

                // Ends the receive phase; unzipPhotoData sets unzipping before receiving is
                // cleared, so back stays blocked through the change-over.
                case 105:
                    //数据接收完成之后，进行解压
                    if(progressView != null){
                        progressView.setVisibility(View.GONE);
                    }
                    unzipPhotoData();
                    receiving = false;
                    break;

                // Hides the progress bar and clears receiving without starting extraction.
                case 106:
                    if(progressView != null){
                        progressView.setVisibility(View.GONE);
                    }
                    receiving = false;
                    break;

                // Zip finished on the worker thread: closes the "preparing" dialog, marks sending,
                // and starts the data send on the file connection.
                case 103:
                    //在数据压缩完成之后发送数据
                    if(zipTask != null){
                        zipTask.dismissProgressDialog();
                    }
                    sending = true;//开始发送数据
                    if(oldDeviceConnection != null){
                        oldDeviceConnection.sendWeChatData();
                    }
                    break;

                // Zip threw: the dialog is closed and sendSettingData is called instead of the
                // data send.
                case 104:
                    if(zipTask != null){
                        zipTask.dismissProgressDialog();
                    }
                    if(oldDeviceConnection != null){
                        oldDeviceConnection.sendSettingData();
                    }
                    break;

                // Send progress; while it shows, the folder and checkbox click listeners are
                // removed so the selection cannot change mid-send.
                case 110:
                    if(progressView != null){
                        progressView.setVisibility(View.VISIBLE);
                        progressView.setProgress((Long)msg.obj);
                        if(photoView != null){
                            photoView.setOnClickListener(null);
                        }
                        if(checkboxView != null){
                            checkboxView.setOnClickListener(null);
                        }
                    }
                    break;

                // Send succeeded: listeners are restored, the selection is cleared and the finish
                // dialog opens.
                case 107:
                    if(progressView != null){
                        progressView.setVisibility(View.GONE);
                    }
                    sending = false;
                    if(photoView != null){
                        photoView.setOnClickListener(WeChatPhotoAndFileActivity.this);
                    }
                    if(checkboxView != null){
                        checkboxView.setOnClickListener(WeChatPhotoAndFileActivity.this);
                    }
                    ToastUtil.showToast(context, DeviceViewHelper.getStringByName(context, "file_send_success"));
                    //文件发送成功之后取消选中，并显示结束对话框
                    checked = false;
                    updateCheckBox();
                    showFinishDialog();
                    break;

                // Send failed: listeners are restored and the send button is rebuilt with the
                // current checked value, so a still-ticked folder can be sent again.
                case 108:
                    sending = false;
                    if(progressView != null){
                        progressView.setVisibility(View.GONE);
                    }
                    if(photoView != null){
                        photoView.setOnClickListener(WeChatPhotoAndFileActivity.this);
                    }
                    if(checkboxView != null){
                        checkboxView.setOnClickListener(WeChatPhotoAndFileActivity.this);
                    }
                    // Tag 3 keeps the button routed to the zip-and-send case of onClick.
                    updateSendButton(3, checked, DeviceViewHelper.getStringByName(context, "send_to_other_device"));
                    ToastUtil.showToast(context, DeviceViewHelper.getStringByName(context, "file_send_failed"));
                    break;

                case 113:
                    //解压完成之后，关闭加载对话框，显示目标文件夹，隐藏掉选择按钮
                    if(unzipTask != null){
                        unzipTask.dismissProgressDialog();
                    }
                    ToastUtil.showToast(context, DeviceViewHelper.getStringByName(context, "wechat_photo_dir"));
                    // photoView starts hidden on the receiving side; showing it here lets the user
                    // open the restored folder through onClick tag 114.
                    if(photoView != null){
                        photoView.setVisibility(View.VISIBLE);
                        if(checkboxView != null){
                            checkboxView.setVisibility(View.GONE);
                        }
                        photoView.setOnClickListener(WeChatPhotoAndFileActivity.this);
                    }
                    showFinishDialog();
                    break;

                // Extraction failed: only the unzip dialog is closed, and no finish dialog is
                // shown.
                case 112:
                    Log.d("WeChatPhotoAndFileActi", "unzip file failed");
                    if(unzipTask != null){
                        unzipTask.dismissProgressDialog();
                    }
                    break;

                // Posted by zipPhotoDir when the folder is missing or a directory with no entries.
                case 116:
                    ToastUtil.showToast(context, DeviceViewHelper.getStringByName(context, "current_dir_no_files"));
                    break;

                case 118:
                    // Control string from the peer; an arg1 of 0 or 1 gets the same handling, and
                    // any other arg1 or string is ignored.
                    String info = String.valueOf(msg.obj);
                    Log.d("WeChatPhotoAndFileActi", "msg info = " + info);
                    //此处表示对端设备的返回或finish按钮点击，直接结束该页面
                    if(msg.arg1 == 0){
                        // "back_out_layout" closes only this screen, while "data_move_finish" also
                        // broadcasts finishSelf first.
                        switch(info){
                            case "back_out_layout":
                                finish();
                                break;
                            case "data_move_finish":
                                finishSelf();
                                break;
                        }
                    }else if(msg.arg1 == 1){
                        switch(info){
                            case "back_out_layout":
                                finish();
                                break;
                            case "data_move_finish":
                                finishSelf();
                                break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Broadcasts the action "<package>.finishSelf" and finishes this activity 200 ms later through
     * the handler. onDestroy clears the handler, so the delayed runnable is dropped if the
     * activity is destroyed first.
     */
    private void finishSelf(){
        sendBroadcast(new Intent(getPackageName() + ".finishSelf"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 200);
    }

    /**
     * Shown after a send succeeds (107) or after extraction completes (113); the outside-touch
     * cancel is turned off, so the right button is the way out.
     */
    private void showFinishDialog(){
        String title = DeviceViewHelper.getStringByName(context, "move_data_finished");
        String rightText = DeviceViewHelper.getStringByName(context, "user_click_finish");
        final Dialog dialog = NoticeDialogUtil.createSimpleNoticeDialog(context, title, true, "", rightText, new NoticeDialogUtil.DialogClickListener() {
            @Override
            public void onClickRight(Dialog dialog) {
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                // Stores true under "is_old_device_boolean" in the "data_move" preferences before
                // the peer is told to finish.
                PrefsHelper.putBoolean(context, "data_move", "is_old_device_boolean", true);
                //点击了完成按钮，通知对端设备也结束相关页面，并结束该页面
                notifyDataMoveFinish();
                // Reports event type 166, subtype 2 with commitEvent; the finish button in onClick
                // reports exitEvent instead.
                finishSelf();
                //数据迁移结束
                StatisticsManager2.getInstance().getBuilder().setEventType(166)
                        .setSubType(2)
                        .commitEvent()
                        .report(context);
            }

            @Override
            public void onClickLeft(Dialog dialog) {

            }
        });
        if(dialog != null && !dialog.isShowing()){
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Asks the media scanner, through the ACTION_MEDIA_SCANNER_SCAN_FILE broadcast, to index the
     * given path so restored files show up in gallery-style apps.
     */
    public void scanFile(Context context, String filePath){
        File file = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Reports an enter event for type 166, subtype 2, paired with the commit or exit event
        // sent when the user finishes.
        StatisticsManager2.getInstance().getBuilder().setEventType(166)
                .setSubType(2)
                .enterEvent()
                .report(context);
        // The layout is resolved by name, so rootView can be null; views and TCP objects are only
        // set up when it resolved.
        rootView = DeviceViewHelper.getLayoutByName(context, "activity_wechat_photo_file");
        setContentView(rootView);
        // Keeps the screen on for the whole transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        deviceType = getIntent().getStringExtra("device");
        Log.d("WeChatPhotoAndFileActi", "device = " + deviceType);
        if(rootView != null) {
            initViews();
            initData();
        }
    }

    /**
     * On each resume this activity's handler and mode 2 are set again on the text session, so peer
     * messages are delivered to this screen after returning from another one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //再次设置对应的handler对象
        if(TextUtils.equals(deviceType, "new")){
            if(newDeviceSession != null){
                newDeviceSession.setCallback(handler);
                newDeviceSession.setClientMode(2);
            }
        }else if(TextUtils.equals(deviceType, "old")){
            if(oldDeviceSession != null){
                oldDeviceSession.setReplyHandler(handler);
                oldDeviceSession.setMode(2);
            }
        }
    }

    /**
     * Drops all queued messages and the delayed finish runnable, so nothing posted later touches
     * this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each clickable view gets a numeric tag through findViewByIdWithTag (1 back, 3 send, 114
     * folder, 115 checkbox, 117 finish), and onClick dispatches on that tag.
     */
    private void initViews() {
        FindViewUtil findViewUtil = FindViewUtil.getInstance(context);
        backView = findViewUtil.findViewByIdWithTag(rootView, R.id.iv_back, 1);
        backView.setOnClickListener(this);

        findViewById(R.id.title);

        checkBoxImage = (ImageView) findViewById(R.id.cb_box);

        sendToText = (TextView) findViewUtil.findViewByIdWithTag(rootView, R.id.tv_send_to, 3);
        progressView = (CustomProgressGzp) findViewById(R.id.custom_progress_gzp);
        // The progress bar height is 20 dp converted to pixels.
        progressView.setHeight(DensityUtil.dpToPx(context, 20.0F));//设置高度
        //加载内部的旧设备和新设备的相关布局
        oldDeviceLayout = findViewById(R.id.ll_old_device);
        newDeviceLayout = findViewById(R.id.ll_new_device);
        //文件选择布局
        photoView = findViewUtil.findViewByIdWithTag(rootView, R.id.rl_photo, 114);
        photoView.setOnClickListener(this);
        checkboxView = findViewUtil.findViewByIdWithTag(rootView, R.id.fl_checkbox, 115);
        checkboxView.setOnClickListener(this);
        //结束按钮布局
        finishView = findViewUtil.findViewByIdWithTag(rootView, R.id.tv_finish, 117);
        finishView.setOnClickListener(this);

        // Sending side: file connection and text session are built from the new device's address
        // and ports saved in the "data_move" preferences.
        if(TextUtils.equals(deviceType, "old")){
            oldDeviceLayout.setVisibility(View.VISIBLE);
            newDeviceLayout.setVisibility(View.GONE);
            //从设置项中获取新设备的地址和端口
            String newDeviceIp = PrefsHelper.getString(context, "data_move", "newDeviceIp", "");
            // With no saved port, 60000 is used.
            int newDevicePort = PrefsHelper.getInt(context, "data_move", "newDevicePort", 60000);
            oldDeviceConnection = ClientTcp.getInstance(newDeviceIp, newDevicePort, handler);
            oldDeviceConnection.setReplyHandler(handler);
            // The text port defaults to -1, which fails the check below, so oldDeviceSession stays
            // null and peer notifications are skipped.
            int newDeviceAppListPort = PrefsHelper.getInt(context, "data_move", "newDevicePort2", -1);
            if(!TextUtils.isEmpty(newDeviceIp) && newDeviceAppListPort > 0){
                oldDeviceSession = ClientCharTcp.getInstance(newDeviceIp, newDeviceAppListPort, handler);
                oldDeviceSession.setReplyHandler(handler);
                oldDeviceSession.setMode(2);
            }
            if(sendToText != null){
                sendToText.setVisibility(View.VISIBLE);
            }
        }else{
            oldDeviceLayout.setVisibility(View.GONE);
            newDeviceLayout.setVisibility(View.VISIBLE);
            // Receiving side: the folder entry stays hidden until extraction completes (message
            // 113).
            photoView.setVisibility(View.GONE);
            //新设备准备接收数据
            newDeviceHost = TcpFileReceiver.getInstance(handler);
            // The receiver is set to type 1, given the handler for its progress and result
            // messages, and started at once so the sender can connect.
            newDeviceHost.setReceiveType(1);
            newDeviceHost.setCallbackHandler(handler);
            newDeviceHost.startReceiveFile();
            // The text server uses the same handler, so peer control strings arrive as message
            // 118.
            newDeviceSession = TcpCharServer.getInstance(handler);
            //为接收数据的handler设置回调
            newDeviceSession.setCallback(handler);
            newDeviceSession.setClientMode(2);
            if(sendToText != null){
                sendToText.setVisibility(View.GONE);
            }
            if(finishView != null){
                finishView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 更新发送按钮属性
     * @param tag tag，用来作为点击事件的区分
     * @param clickable 是否可点击
     * @param content 发送按钮的内容
     */
    private void updateSendButton(int tag, boolean clickable, String content) {
        // Both the style and the click listener change together: only a clickable button has this
        // activity as its listener. The text and the tag used by onClick are set in either case.
        if (sendToText == null) {
            return;
        }
        if (clickable) {
            sendToText.setBackgroundResource(FlavorUtil.getDrawableId(context, "bg_data_move_enable"));
            sendToText.setOnClickListener(this);
        } else {
            sendToText.setBackgroundResource(DeviceViewHelper.getDrawableByName(context, "bg_data_move"));
            sendToText.setOnClickListener(null);
        }
        sendToText.setText(content);
        sendToText.setTag(tag);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    //退出界面相关操作
    private void handleBack(){
        // Any running transfer or extraction keeps the user here with a toast.
        if(sending){
            ToastUtil.showToast(context, DeviceViewHelper.getStringByName(context, "sending_data"));
            return;
        }
        if(receiving){
            ToastUtil.showToast(context, DeviceViewHelper.getStringByName(context, "receving_data"));
            return;
        }
        if(unzipping){
            ToastUtil.showToast(context, DeviceViewHelper.getStringByName(context, "unzip_data_ing"));
            return;
        }
        //返回时通知对端设备也进行对应的返回处理
        if(TextUtils.equals(deviceType, "new")){
            if(newDeviceSession != null){
                newDeviceSession.sendMessage("back_out_layout");
            }
        }else if(TextUtils.equals(deviceType, "old")){
            if(oldDeviceSession != null){
                oldDeviceSession.send("back_out_layout");
            }
        }
        // The exit animation is looked up by name; 0 means no enter animation.
        finish();
        overridePendingTransition(0,
                getResources().getIdentifier("slide_right_out",
                        "anim", getPackageName()));
    }

    @Override
    public void onClick(View v) {
        // Dispatch relies on the numeric tags set in initViews and updateSendButton.
        int tag = Integer.parseInt(v.getTag().toString());
        switch(tag){
            case 1:
                handleBack();
                break;

            // Example: with checked false, the button becomes clickable, checked turns true and
            // the image switches to "cus_checked"; a second tap reverses all three.
            case 115:
                if(checked){
                    updateSendButton(3, false, DeviceViewHelper.getStringByName(context, "send_to_other_device"));
                }else{
                    updateSendButton(3, true, DeviceViewHelper.getStringByName(context, "send_to_other_device"));
                }
                checked = !checked;
                updateCheckBox();
                break;

            // Same guards as handleBack, then the peer is told the move is done and both screens
            // close.
            case 117:
                if(sending){
                    ToastUtil.showToast(context, DeviceViewHelper.getStringByName(context, "sending_data"));
                    return;
                }
                if(receiving){
                    ToastUtil.showToast(context, DeviceViewHelper.getStringByName(context, "receving_data"));
                    return;
                }
                if(unzipping){
                    ToastUtil.showToast(context, DeviceViewHelper.getStringByName(context, "unzip_data_ing"));
                    return;
                }
                //点击了完成按钮，通知对端设备也结束相关页面，并结束该页面
                notifyDataMoveFinish();
                finishSelf();
                //数据迁移结束
                StatisticsManager2.getInstance().getBuilder().setEventType(166)
                        .setSubType(2)
                        .exitEvent()
                        .report(context);
                break;

            // Opens a system file picker at the photo folder; if the folder does not exist, the
            // tap does nothing.
            case 114:
                //打开微信目录进行文件选择
                String weiXinPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "tencent" + File.separator + "MicroMsg" + File.separator + "WeiXin" + File.separator;
                File file = new File(weiXinPath);
                if(file.exists()){
                    openFileChooser(weiXinPath);
                }
                break;

            // The button is made unclickable right after the zip starts, so repeated taps cannot
            // start a second zip; message 108 makes it clickable again.
            case 3:
                //将微信目录下的相关图片文件进行压缩
                zipPhotoDir();
                //发送按钮设置为点击不可用
                updateSendButton(3, false, DeviceViewHelper.getStringByName(context, "send_to_other_device"));
                break;
        }
    }

    /**
     * Sends "data_move_finish" on the side's text channel; the peer handles it in message 118 by
     * broadcasting finishSelf and closing.
     */
    private void notifyDataMoveFinish() {
        if(TextUtils.equals(deviceType, "new")){
            if(newDeviceSession != null){
                newDeviceSession.sendMessage("data_move_finish");
            }
        }else if(TextUtils.equals(deviceType, "old")){
            if(oldDeviceSession != null){
                oldDeviceSession.send("data_move_finish");
            }
        }
    }

    /**
     * Keeps the image in step with checked; callers change checked first.
     */
    private void updateCheckBox() {
        if (checkBoxImage != null) {
            checkBoxImage.setImageResource(FlavorUtil.getDrawableId(context, checked ? "cus_checked" : "cus_unchecked"));
        }
    }

    //打开指定目录的文件选择器
    private void openFileChooser(String path) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(Uri.fromFile(new File(path)), "*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing but log when external storage is not mounted.
     */
    private void zipPhotoDir(){
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            String photoDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "tencent" + File.separator + "MicroMsg" + File.separator + "WeiXin";
            Log.d("WeChatPhotoAndFileActi", "photoDir = " + photoDir);
            File source = new File(photoDir);
            if(source.exists()){
                //压缩包存放在tencent/MicroMsg/weixinPhoto.zip
                if(source.isDirectory()){
                    // A null or empty listing counts as nothing to send; a plain file at this path
                    // skips the check and is zipped as it is.
                    File[] subFile = source.listFiles();
                    if(subFile == null || subFile.length == 0){
                        handler.removeMessages(116);
                        handler.sendEmptyMessage(116);
                        return;
                    }
                }
                // The archive sits beside the source folder, at the same path unzipPhotoData reads
                // on the receiving side.
                String zipPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "tencent" + File.separator + "MicroMsg" + File.separator + "weixinPhoto.zip";
                Log.d("WeChatPhotoAndFileActi", "zipPath = " + zipPath);
                zipTask = ProgressDialogHelper.getInstance();
                zipTask.setContext(context);
                zipTask.showProgressDialog("preparing", false);
                //在子线程中进行压缩
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the main thread; the outcome goes back to the handler as 103 on
                        // success or 104 on any exception.
                        try {
                            ZipUtil.zipDirectory(photoDir, zipPath);
                            // Each removeMessages before sendEmptyMessage drops an earlier queued
                            // copy, so at most one of each result code waits at a time.
                            handler.removeMessages(103);
                            handler.sendEmptyMessage(103);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("WeChatPhotoAndFileActi", "zip exception = " + e.getMessage());
                            handler.removeMessages(104);
                            handler.sendEmptyMessage(104);
                        }
                    }
                }).start();
            }else{
                handler.removeMessages(116);
                handler.sendEmptyMessage(116);
            }
        }else{
            Log.d("WeChatPhotoAndFileActi", "无法读取sd卡");
        }
    }

    private void unzipPhotoData() {
        // Set before the worker starts so handleBack is blocked at once; every exit path of the
        // worker clears it.
        unzipping = true;
        VersionManager.getInstance();
        //接收完成之后进行数据的解压
        unzipTask = ProgressDialogHelper.getInstance();
        unzipTask.setContext(context);
        unzipTask.showProgressDialog("unziping", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                //将tencent/MicroMsg中的weixinPhoto.zip解压到tencent/MicroMsg/tmpWeXin中
                String zipPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "tencent" + File.separator + "MicroMsg" + File.separator + "weixinPhoto.zip";
                // Extraction goes to a temporary folder next to the final one, so the final folder
                // only appears through the rename below.
                String dataMovePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "tencent" + File.separator + "MicroMsg" + File.separator + "tmpWeXin/";
                File zipFile = new File(zipPath);
                // Without the archive, a toast is posted to the main thread and failure 112 is
                // reported.
                if(!zipFile.exists()){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(context, "没有文件");
                        }
                    });
                    handler.removeMessages(112);
                    handler.sendEmptyMessage(112);
                    unzipping = false;
                    return;
                }
                Log.d("WeChatPhotoAndFileActi", "dataMovePath = " + dataMovePath);
                File dataMoveDir = new File(dataMovePath);
                // Clears an earlier temporary folder; the result is only logged.
                if(dataMoveDir.exists()){
                    boolean deleteResult = dataMoveDir.delete();
                    Log.d("WeChatPhotoAndFileActi", "delete = " + deleteResult);
                }
                try {
                    ZipUtil.unzipFile(zipPath, dataMovePath);//解压到指定目录
                    // The archive is removed as soon as extraction succeeds, before the rename.
                    deleteZipFile();
                    //在解压完成之后，需要修改文件夹名称，tmpWeXin -> WeiXin，同时扫描这些文件
                    if(dataMoveDir.isDirectory()){
                        try {
                            // The final folder is a sibling of the temporary one inside the same
                            // parent directory.
                            String wechatPath = dataMoveDir.getParentFile() + File.separator + "WeiXin/";
                            File wechatFile = new File(wechatPath);
                            // renameTo returns false instead of throwing; on failure the temporary
                            // folder is kept and 112 is reported.
                            boolean result = dataMoveDir.renameTo(wechatFile);//修改文件夹名称
                            Log.d("WeChatPhotoAndFileActi", "result = " + result);
                            if(!result){
                                handler.removeMessages(112);
                                handler.sendEmptyMessage(112);
                                unzipping = false;
                                return;
                            }
                            //修改文件夹名称后，需要扫描当前文件夹下的所有文件
                            if(wechatFile.exists() && wechatFile.isDirectory()){
                                // Only direct children are scanned: with three entries in the
                                // folder, three scan broadcasts are sent, and nested files are not
                                // walked here.
                                int length = wechatFile.listFiles().length;
                                for(int i = 0; i < length; i++){
                                    scanFile(context, wechatFile.listFiles()[i].getAbsolutePath());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("WeChatPhotoAndFileActi", "exception = " + e.getMessage());
                        }
                    }
                    //最后删除临时解压目录
                    deleteDir(dataMovePath);
                    // After a successful rename the temporary path no longer exists, so deleteDir
                    // finds nothing to remove.
                    handler.removeMessages(113);
                    //通知数据解压完成
                    handler.sendEmptyMessage(113);
                } catch (Exception e) {
                    //解压缩失败，删除掉相关文件，通知用户解压缩失败
                    handler.removeMessages(112);
                    // On an extraction exception, failure is reported and the partial temporary
                    // folder is removed.
                    handler.sendEmptyMessage(112);
                    deleteDir(dataMovePath);
                    e.printStackTrace();
                }
                unzipping = false;
            }
        }).start();
    }

    /**
     * Removes the archive once it has been extracted; a failed delete is ignored.
     */
    private void deleteZipFile() {
        String zipPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "tencent" + File.separator + "MicroMsg" + File.separator + "weixinPhoto.zip";
        File zipFile = new File(zipPath);
        if(zipFile.exists()){
            zipFile.delete();
        }
    }

    /**
     * Removes the whole tree at the path with a shell rm -rf. Runtime.exec does not wait for the
     * process, so deletion may still be running when this returns, and only an exec IOException is
     * caught.
     */
    private void deleteDir(String path){
        //删除这一层级下的所有文件
        File zipFile = new File(path);
        if(zipFile.exists()){
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec("rm -rf " + zipFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void initData() {
    }
}
