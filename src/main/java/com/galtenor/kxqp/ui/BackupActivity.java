/*
 * A per-app screen shows an app's icon, name, 1-based space number and last backup time, and lets
 * the user back up or restore that app's data folder. The package name, uid and app name come from
 * the launching Intent. Each confirmed dialog shows a progress overlay, stops the app and copies
 * folders on a background pool thread. The worker reports a result code to BackupHandler, which
 * hides the overlay, clears the busy flags and shows a toast on the main thread. The backingUp and
 * recovering flags block new dialogs and back navigation while a copy runs.
 */
package com.galtenor.kxqp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.repository.MemoryCacheRepository;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.ImageLoaderUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class BackupActivity extends BaseFragmentActivity {
    private static final String TAG = "BackupActivity";
    /**
     * Created in onCreate on the main thread, so its messages and posted runnables run on the main
     * looper even when sent from the worker thread.
     */
    private BackupActivity.BackupHandler handler;
    /**
     * Epoch milliseconds of the last successful backup; -1 means no backup is recorded.
     */
    private long backupTime = -1;
    private TextView backupTimeView;
    private ConstraintLayout progressLayout;
    /**
     * Set on the main thread by showProgress and again by the workers. Cleared by
     * onOperationSucceeded and onOperationFailed, and also by the backup worker when it ends.
     */
    private boolean backingUp = false, recovering = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        handler = new BackupHandler(this);
        int style = GlobalConfigManager.getThemeStyle(this);
        Intent intent = getIntent();
        String packageName = intent.getStringExtra("PackageName");
        // A missing extra gives uid 0, which maps to the plugin data path with no uid folder.
        int uid = intent.getIntExtra("Uid", 0);

        String appName = intent.getStringExtra("AppName");
        // The preference key is the package name with the uid appended, e.g. "com.example.game"
        // with uid 2 gives "com.example.game2".
        backupTime = PrefsHelper.getLong(this,"app_backup_data",packageName+uid, -1L); //备份数据
        backupTimeView = findViewById(R.id.textViewBackupTime);
        TextView nameView = findViewById(R.id.textViewAppName);
        TextView uidView = findViewById(R.id.textViewSpace);
        ImageView iconView = findViewById(R.id.imageViewIcon);
        progressLayout = findViewById(R.id.progress_layout);
        Button recoveryBt = findViewById(R.id.buttonRecovery);
        Button backupBt = findViewById(R.id.buttonBackup);
        // Theme style 8 gives both buttons the purple accent; every other style uses the standard
        // accent.
        if(style == 8){
            recoveryBt.setBackgroundColor(getResources().getColor(R.color.standard_position_text_checked_purple));
            backupBt.setBackgroundColor(getResources().getColor(R.color.standard_position_text_checked_purple));
        }else{
            recoveryBt.setBackgroundColor(getResources().getColor(R.color.standard_position_text_checked));
            backupBt.setBackgroundColor(getResources().getColor(R.color.standard_position_text_checked));
        }

        loadAppIcon(packageName, uid, iconView);

        nameView.setText(appName);
        // The space number is shown 1-based, so uid 0 displays "1".
        uidView.setText(String.valueOf(uid + 1));
        if (backupTime != -1) {
            backupTimeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(backupTime));
        } else {
            backupTimeView.setText(getResources().getString(R.string.never_backup));
        }

        backupBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackupDialog(BackupActivity.this,uid,packageName);
            }
        });

        recoveryBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecoveryDialog(BackupActivity.this,packageName,uid);
            }
        });

        findViewById(R.id.imageButtonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a copy runs, the close button does nothing except the "please wait" toast
                // from isOperationInProgress.
                if(!isOperationInProgress()) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed the same way while a backup or recovery is running.
        if(!isOperationInProgress()) {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Wraps the raw bitmap and passes it to AppUtils.getBadgedIcon with the app's package and uid,
     * then wraps the returned bitmap for the ImageView.
     */
    private BitmapDrawable buildIconDrawable(GaltenorAppInfo appInfo, Bitmap bitmap) {
        Bitmap result = AppUtils.getBadgedIcon(this,
                new BitmapDrawable(bitmap), appInfo.getAppPackageName(),
                appInfo.getUid());
        return new BitmapDrawable(result);
    }

    /**
     * 加载应用图标
     */
    private void loadAppIcon(String packageName, int uid, ImageView iconView) {
        // Fetches the app list for this uid and takes the first entry whose package name matches.
        List<GaltenorAppInfo> appInfoList = InitialData.getInstance(this).getAppList
                (-1, uid);
        GaltenorAppInfo appInfo = null;
        BitmapDrawable bd = null;
        for (GaltenorAppInfo appInfo1 : appInfoList) {
            if (TextUtils.equals(appInfo1.getAppPackageName(), packageName)) {
                appInfo = appInfo1;
                break;
            }
        }

        // Icon sources are tried in order: the bitmap held by the app info, then the memory cache
        // keyed by the icon path, then a named bitmap, and finally a Glide load from the icon
        // file.
        String iconPath = appInfo.getAppIconPath();
        Bitmap iconBitmap = appInfo.getAppIcon();
        if (iconBitmap != null) {
            bd = buildIconDrawable(appInfo, iconBitmap);
        } else {
            Bitmap bitmap = MemoryCacheRepository.getInstance(this).getBitmap(appInfo.getIconPath());
            if (bitmap != null) {
                bd = buildIconDrawable(appInfo, bitmap);
            }
        }

        // Only a bare name with no path separator is treated as a named bitmap; a real file path
        // falls through to the Glide branch.
        if (bd == null && !TextUtils.isEmpty(iconPath) && !iconPath.contains(File.separator)) {
            try {
                iconBitmap = DeviceViewHelper.getBitmapByName(this, iconPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (iconBitmap != null) {
                bd = buildIconDrawable(appInfo, iconBitmap);
            }
        }
        Log.d(TAG, "ZMKJTEST appIconPath = " + iconPath + ", bd = " + bd + ", appInfo count = " + appInfo.count + ", " + appInfo.getAppName());

        if (bd == null) {
            try {
                if (iconPath != null && iconPath.contains(appInfo.getAppPackageName() + "_" + appInfo.getUid())) {
                    ImageLoader imageLoader = ImageLoaderUtil.getImageLoader();
                    if (imageLoader != null) {
                        imageLoader.getDiskCache().remove("file://" + iconPath);
                    }
                }
                final GaltenorAppInfo finalApp = appInfo;
                // A null icon path gives Glide a null model, so the placeholder stays. Both
                // listener methods return false, so Glide still puts the bitmap or error state
                // into the view.
                RequestBuilder<Bitmap> builder = Glide.with(this).asBitmap().load(iconPath == null ? null : new File(iconPath))
                        .placeholder(R.drawable.default_icon)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean
                                    isFirstResource) {
                                Log.d(TAG, "onLoadFailed: " + e.getMessage());
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap>
                                    target, DataSource dataSource, boolean isFirstResource) {
                                Log.d(TAG, "onResourceReady: " + resource);
                                // Storing the loaded bitmap on the shared app info lets a later
                                // call take the first, synchronous branch.
                                finalApp.setIcon(resource);
                                BitmapDrawable bd = new BitmapDrawable(getResources(), resource);
                                return false;
                            }
                        });
                builder.into(iconView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                iconView.setImageDrawable(bd);
            } else {
                iconView.setImageDrawable(bd);
            }
        }
    }

    /**
     * 显示数据恢复对话框
     */
    private void showRecoveryDialog(final Context context, String packageName, int uid) {
        // Shows the wait toast and ignores the tap while another copy is active.
        if(isOperationInProgress()){
            return;
        }
        // The time is re-read from preferences so a backup saved earlier on this screen counts.
        backupTime = PrefsHelper.getLong(this,"app_backup_data",packageName+uid, -1L); //备份数据
        if (backupTime != -1) {
            NoticeDialogUtil.NoticeDialogBuilder noticeDialogBuilder = new NoticeDialogUtil
                    .NoticeDialogBuilder()
                    .setLeftButtonText(getResources().getString(R.string.cap_cancel))
                    .setRightButtonText(getResources().getString(R.string.sure))
                    .setContent(getResources().getString(R.string.confirm_recovery))
                    .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickLeft(Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onClickRight(Dialog dialog) {
                            //开始恢复
                            showProgress(1);
                            // showProgress(1) has already set recovering on the main thread, so a
                            // second tap is refused before this task even starts.
                            ThreadPoolManager.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    recovering = true;
                                    // The app is stopped before its data folder is touched, so the
                                    // folder is replaced without the app running.
                                    PlatSdk.getInstance().stopApp(context, packageName, uid);//1、先杀掉app 2、再拷贝
                                    String from = getBackupPath(uid,packageName);
                                    String to = getPluginDataPath(uid,packageName);
                                    // The live data is deleted only when the backup folder can be
                                    // listed; otherwise nothing is changed and the failure code is
                                    // sent.
                                    boolean copyResult = new File(from).list() != null;
                                    if (copyResult) {
                                        // The target is cleared first so files absent from the
                                        // backup do not survive the restore; copyFolder recreates
                                        // the folders.
                                        deletePath(to);
                                        copyResult = copyFolder(from, to);
                                    }
                                    if (copyResult) {
                                        // Code 2 reports recovery success and 3 reports recovery
                                        // failure; both are handled by BackupHandler on the main
                                        // thread.
                                        handler.sendEmptyMessage(2);
                                    } else {
                                        handler.sendEmptyMessage(3);
                                    }
                                }
                            });
                            // The dialog closes right after the task is queued; the copy continues
                            // behind the progress overlay.
                            dialog.dismiss();
                        }
                    });

            // The builder may return null, in which case no dialog appears and nothing is started.
            Dialog dialog = noticeDialogBuilder.build(BackupActivity.this);
            if (dialog != null) {
                dialog.show();
            }
        } else {
            //说明没备份过
            Toast.makeText(this, getResources().getString(R.string
                    .never_backup), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * 展示数据备份Dialog
     */
    private void showBackupDialog(final Context context, final int uid, final String packageName) {
        if (isOperationInProgress()) {
            return;
        }
        NoticeDialogUtil.NoticeDialogBuilder noticeDialogBuilder = new NoticeDialogUtil
                .NoticeDialogBuilder()
                .setLeftButtonText(getResources().getString(R.string.cap_cancel))
                .setRightButtonText(getResources().getString(R.string.sure))
                .setContent(getResources().getString(R.string.confirm_backup))
                .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onClickLeft(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onClickRight(Dialog dialog) {
                        //开始备份
                        showProgress(0);
                        // Backup mirrors recovery with the roles reversed: the plugin data folder
                        // is the source and the backup folder is the target.
                        ThreadPoolManager.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                backingUp = true;
                                PlatSdk.getInstance().stopApp(context, packageName, uid);//结束进程
                                String to = getBackupPath(uid,packageName);
                                String from = getPluginDataPath(uid,packageName);
                                // Copying into a sibling ".tmp" folder and renaming it means the
                                // previous backup is deleted only after a full copy succeeds. For
                                // example, "files/backup/0/com.example.game" is built as
                                // "files/backup/0/com.example.game.tmp".
                                String tmp = to + ".tmp";
                                // Removes any temp folder left behind by an earlier failed run
                                // before copying.
                                deletePath(tmp);
                                boolean copyResult = copyFolder(from, tmp);
                                if (copyResult) {
                                    deletePath(to);
                                    // The rename result decides success. If it fails after the old
                                    // backup was deleted, code 1 is sent.
                                    copyResult = new File(tmp).renameTo(new File(to));
                                }
                                if (copyResult) {
                                    backupTime = System.currentTimeMillis();
                                    // The time is set on the worker thread, but the TextView is
                                    // updated through the handler because views may only be
                                    // changed on the main thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            backupTimeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                                    .format(backupTime));
                                        }
                                    });

                                    // The time is saved only on success, so a failed run keeps the
                                    // previously stored time.
                                    PrefsHelper.putLong(BackupActivity.this, "app_backup_data", packageName + uid, backupTime);
                                    // Code 0 reports backup success and 1 reports backup failure.
                                    handler.sendEmptyMessage(0);
                                } else {
                                    handler.sendEmptyMessage(1);
                                }
                                backingUp = false;
                            }
                        });
                        dialog.dismiss();
                    }
                });

        final Dialog dialog = noticeDialogBuilder.build(BackupActivity.this);
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * The backup flag is checked before the recovery flag, and each shows its own wait toast. A
     * true result tells callers to abort.
     */
    private boolean isOperationInProgress() {
        if (backingUp) {
            Toast.makeText(BackupActivity.this, getResources().getString(R.string
                    .please_wait_for_backup), Toast.LENGTH_SHORT).show();
            return true;
        }
        if (recovering) {
            Toast.makeText(BackupActivity.this, getResources().getString(R.string
                            .please_wait_for_recovery),
                    Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * 显示进度加载，type=0，为备份，type=1，为恢复
     */
    private void showProgress(int type) {
        // The overlay's child 0 must be a TextView and child 1 an ImageView, and loading_round
        // must inflate to an AnimationDrawable. Any cast failure is printed and the overlay stays
        // partly set up.
        try {
            progressLayout.setVisibility(View.VISIBLE);
            TextView progressTextView = (TextView) progressLayout.getChildAt(0);
            ImageView progressImageView = (ImageView) progressLayout.getChildAt(1);
            // Type 0 marks a backup and type 1 a recovery; any other value leaves both flags
            // unchanged.
            if (type == 0) {
                backingUp = true;
                progressTextView.setText(getResources().getText(R.string
                        .backup_in_progress));
            } else if (type == 1) {
                recovering = true;
                progressTextView.setText(getResources().getText(R.string
                        .recovery_in_progress));
            }
            progressTextView.setTextColor(getResources().getColor(R.color
                    .text_color_white));
            progressImageView.setImageResource(R.drawable.loading_round);
            AnimationDrawable animationDrawable = (AnimationDrawable) progressImageView.getDrawable();
            animationDrawable.start();
            progressLayout.setFocusable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示失败事件
     */
    private void onOperationFailed(int type) {
        // Hides the overlay, clears the flag matching the type and shows the failure toast. When
        // progressLayout is null, nothing happens and the flags stay set.
        try {
            if(progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
                if (type == 0) {
                    backingUp = false;
                    Toast.makeText(this, getResources().getText(R.string
                            .backup_fail), Toast.LENGTH_SHORT).show();
                } else if (type == 1) {
                    recovering = false;
                    Toast.makeText(this, getResources().getText(R.string
                            .recovery_fail), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示成功事件
     */
    private void onOperationSucceeded(int type) {
        // Same steps as onOperationFailed, but with the success toasts.
        try {
            if(progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
                if (type == 0) {
                    backingUp = false;
                    Toast.makeText(this, getResources().getText(R.string
                            .backup_success), Toast.LENGTH_SHORT).show();
                } else if (type == 1) {
                    recovering = false;
                    Toast.makeText(this, getResources().getText(R.string
                            .recovery_success), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //应用数据目录：<本应用数据目录>/gameplugins/[<uid>/]<包名>
    private String getPluginDataPath(int uid,String packageName) {
        // Uid 0 has no uid folder: uid 0 gives "<dataDir>/gameplugins/com.example.game", while uid
        // 2 gives "<dataDir>/gameplugins/2/com.example.game".
        String path = getApplicationInfo().dataDir + "/gameplugins/" + (uid == 0 ? "" : (uid + "/")) + packageName;
        return path.toString();
    }

    //备份目录：<本应用files目录>/backup/<uid>/<包名>，应用私有数据不放到外部存储
    private String getBackupPath(int uid,String packageName){
        // Unlike the data path, the backup path always includes the uid, e.g.
        // "<filesDir>/backup/0/com.example.game".
        String folderDir = getFilesDir().toString()
                + "/backup/"
                + uid + "/" + packageName;
        return folderDir;
    }


    /**
     * Holds the activity weakly so queued result messages do not keep a finished activity alive.
     */
    private static class BackupHandler extends Handler {
        private WeakReference<BackupActivity> activityRef;

        BackupHandler(BackupActivity mainActivity) {
            activityRef = new WeakReference<>(mainActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BackupActivity backupActivity = activityRef.get();
            // If the activity has already been collected, the result is dropped.
            if (backupActivity == null) {
                return;
            }
            // Codes 0 and 1 are backup success and failure, and 2 and 3 are recovery success and
            // failure; other codes are ignored.
            switch (msg.what) {
                case 0:
                    backupActivity.onOperationSucceeded(0);
                    break;
                case 1:
                    backupActivity.onOperationFailed(0);
                    break;
                case 2:
                    backupActivity.onOperationSucceeded(1);
                    break;
                case 3:
                    backupActivity.onOperationFailed(1);
                    break;
            }

        }
    }

    /**
     * 删除文件
     */
    public boolean deleteSingleFile(String fileName) {
        // Returns false when the path is missing or is a directory; otherwise it returns the
        // result of File.delete.
        File file = new File(fileName);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * 删除单个文件夹
     */
    public boolean deleteDirectory(String filePath) {
        boolean flag = false;
        // A trailing separator is added before the existence and directory checks.
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        flag = true;
        File[] files = dirFile.listFiles();
        // Deletes depth-first and stops at the first child that fails, leaving the rest in place
        // and returning false.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteSingleFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            } else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }
        if (!flag) {
            return false;
        }
        // The directory itself is deleted only after all its children have been removed.
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除文件或文件夹
     */
    public boolean deletePath(String filePath){
        // A missing path returns false. The callers ignore the result, so a target that does not
        // exist is simply skipped.
        File dirFile = new File(filePath);
        if(!dirFile.exists()){
            return false;
        }
        if(dirFile.isFile()){
            return deleteSingleFile(filePath);
        }else{
            return deleteDirectory(filePath);
        }
    }


    //递归复制文件夹内容
    public boolean copyFolder(String from, String to) {
        try {
            // Creates the destination with all parents. An existing destination is reused, and
            // files with the same names are overwritten.
            File toDir = new File(to);
            if (!toDir.exists() && !toDir.mkdirs()) {
                Log.e("--Method--", "copyFolder: cannot create directory.");
                return false;
            }
            File fromDir = new File(from);
            // If the source cannot be listed, the null array throws inside the try and the method
            // returns false.
            String[] file = fromDir.list();
            File temp = null;
            for (int i = 0; i < file.length; i++) {
                // Child paths are built with or without an extra separator, depending on whether
                // the source path already ends in one.
                if (from.endsWith(File.separator)) {
                    temp = new File(from + file[i]);
                } else {
                    temp = new File(from + File.separator + file[i]);
                }
                if (temp.isDirectory()) {
                    // Subfolders are copied recursively, and one failing subfolder fails the whole
                    // copy.
                    if (!copyFolder(from + "/" + file[i], to + "/" + file[i])) {
                        return false;
                    }
                } else {
                    // Each regular file must exist, be a file and be readable; otherwise the copy
                    // stops with false.
                    if(temp == null || !temp.exists()){
                        Log.e("--Method--", "copyFolder:  oldFile not exist.");
                        return false;
                    }
                   
                    if(!temp.isFile()){
                        Log.e("--Method--", "copyFolder:  oldFile not file.");
                        return false;
                    }
                    if(!temp.canRead()){
                        Log.e("--Method--", "copyFolder:  oldFile cannot read.");
                        return false;
                    }
                    // Both streams are closed by try-with-resources. Data moves through a
                    // 1024-byte buffer until read returns -1.
                    try (FileInputStream fis = new FileInputStream(temp);
                         FileOutputStream fos = new FileOutputStream(to + "/" + temp.getName())) {
                        byte[] b = new byte[1024];
                        int len;
                        while ((len = fis.read(b)) != -1) {
                            fos.write(b, 0, len);
                        }
                        fos.flush();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
