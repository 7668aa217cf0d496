package com.galtenor.app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import com.android.ggapsvc.LBService;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.proxy.PackageManagerProxy;
import com.galtenor.kxqp.service.DynamicJarProcessService;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONObject;

@Deprecated
public class DownloadComponentService extends BaseService {

    private static final String TAG = "DownloadComponentService";

    private static final Map<String, AppRecord> downloadMap = new HashMap<String, AppRecord>();
    private static final Map<String, AppRecord> pendingMap = new HashMap<String, AppRecord>();
    private static final HashSet<String> patchingIds = new HashSet<String>();
    private static final HashSet<String> cancelledIds = new HashSet<String>();
    private Context context;
    private ResultCallback taskRunner;

    private static final HashSet<String> downloadingIcons = new HashSet<String>();
    private static boolean cancelDownloading = false;

    public DownloadComponentService(ResultCallback callback, Context context) {
        super(context);
        this.context = context;
        this.taskRunner = callback;
    }

    public void downloadFile(String loadadress, String downPath,String gameId, String version, String level, boolean autodl, boolean downloadProgressActive) throws IOException {

        File destFile;
        URL url;
        int HttpStat;
        BufferedInputStream httpStream = null;
        RandomAccessFile tmpFile = null;
        int readed = 0;
        int downloaded = 0;
        int total = 0;
        byte buffer[] = new byte[1024];
        int cur_progress = 0;

        destFile = new File(downPath);

        url = new URL(loadadress);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Accept-Encoding", "identity");
        if (destFile.exists()) {
            downloaded = (int)destFile.length();
            conn.setRequestProperty("Range", "bytes=" + downloaded
                    + "-");
            HttpStat = conn.getResponseCode();
            if (HttpStat != HttpURLConnection.HTTP_PARTIAL) {
                conn.disconnect();
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Accept-Encoding", "identity");
                int len = conn.getContentLength();
                if (downloaded == len) {
                    sendProgressBroadcast(gameId, 95, downloadProgressActive?false:true);
                    conn.disconnect();
                    return;
                }
                if (downloadProgressActive) {
                    publishError(gameId, "\u7f03\u6220\u7cb6\u95be\u70ac\u5e34\u95bf\u6b12\ue1e4!");
                }
                Log.e(TAG, "downloadFile error savePath " + downPath);
                if (downloadProgressActive) {
                    conn.disconnect();
                    return;
                }
                else {
                    destFile.delete();
                    downloaded = 0;
                    conn.disconnect();
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("Accept-Encoding",
                            "identity");
                }
            } else {
                Log.e(TAG, "downloadFile !HTTP_PARTIAL downloaded  " + downloaded);
                if (!downloadProgressActive) {
                    destFile.delete();
                    conn.disconnect();
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    downloaded = 0;
                }
            }
        } else {
            destFile.getParentFile().mkdirs();
        }

        total = downloaded + conn.getContentLength();

        httpStream = new BufferedInputStream(conn.getInputStream());
        tmpFile = new RandomAccessFile(destFile, "rw");
        tmpFile.seek(downloaded);

        int lastProgress = 0;

        if (downloaded == 0 && downloadProgressActive) {
            notifyDownloadResult(gameId, 1, 0, version, level, autodl);
        }

        while ((readed = httpStream.read(buffer)) != -1) {
            downloaded += readed;
            tmpFile.write(buffer, 0, readed);
            synchronized (cancelledIds) {
                if (cancelledIds.contains(gameId)) {
                    DebugLog.debug(TAG, "downloadFile canceled gameId " + gameId);
                    break;
                }
            }
            cur_progress = (int) ((downloaded / (float) total) * 100.0f*0.9f);

            if (cur_progress != lastProgress) {
                if (downloadProgressActive) {
                    if (lastProgress < 80 && cur_progress >= 80) {
                        this.notifyDownloadResult(gameId, 3, 80, version, level, autodl);
                    } else if (lastProgress < 60 && cur_progress >= 60) {
                        this.notifyDownloadResult(gameId, 3, 60, version, level, autodl);
                    } else if (lastProgress < 40 && cur_progress >= 40) {
                        this.notifyDownloadResult(gameId, 3, 40, version, level, autodl);
                    } else if (lastProgress < 20 && cur_progress >= 20) {
                        this.notifyDownloadResult(gameId, 3, 20, version, level, autodl);
                    }
                }
                if (downloadProgressActive) {
                    this.reportProgress(gameId, cur_progress);
                }
                lastProgress = cur_progress;
            }
        }

        conn.disconnect();
        httpStream.close();
        tmpFile.close();
    }

    /**
     * Unzip a file
     *
     * @param zipfile The zipped file
     * @param descDir The full path of the descDIR where you want your unzipped files
     * @throws ZipException
     * @throws IOException
     */
    private void unzipFile(File zipfile, String descDir) throws ZipException, IOException {
        byte buffer[] = new byte[1024];
        if (!descDir.endsWith(File.separator)) {
            descDir = descDir + File.separator;
        }
        InputStream is = null;
        OutputStream os = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        ZipFile zipFile = new ZipFile(zipfile);
        try {
        for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            if (entry.isDirectory()) {
                entryTarget(descDir, entry.getName()).mkdir();
                continue;
            } else if (entry.getName().endsWith("logid")) {
                is = new BufferedInputStream(zipFile.getInputStream(entry));
                isr = new InputStreamReader(is);
                br = new BufferedReader(isr);
                String logIdStr = br.readLine();
                br.close();
                DebugLog.debug(TAG, "find logid: " + logIdStr);
                if (logIdStr != null) {
                    int index = logIdStr.indexOf(':');
                    if (index != -1) {
                        String gameid = logIdStr.substring(0,index);
                        String logid = logIdStr.substring(index+1);
                        int flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
                        SharedPreferences.Editor gpEditor = getPrefs("gameInfo", flag).edit();
                        gpEditor.putString(gameid, logid);
                        gpEditor.commit();
                    }
                }

            }
            else {
                File target = entryTarget(descDir, entry.getName());
                target.getParentFile().mkdirs();
                os = new BufferedOutputStream(new FileOutputStream(target));
                is = new BufferedInputStream(zipFile.getInputStream(entry));
                int readLen = 0;
                while ((readLen = is.read(buffer, 0, 1024)) != -1) {
                    os.write(buffer, 0, readLen);
                }
                os.flush();
                os.close();
                is.close();
            }
        }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } finally {
                zipFile.close();
            }
        }
    }

    private static File entryTarget(String descDir, String name) throws IOException {
        String basePath = new File(descDir).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        File target = new File(descDir + name).getCanonicalFile();
        if (!target.getPath().startsWith(prefix) && !target.getPath().equals(basePath)) {
            throw new IOException("Zip entry outside target dir: " + name);
        }
        return target;
    }

    private void reportProgress(String gameId, int progress) {
        sendProgressBroadcast(gameId, progress, false);
    }

    private void sendProgressBroadcast(String gameId, int progress, boolean isIcon) {
        synchronized (downloadMap) {
            if (downloadMap.get(gameId) != null && !downloadMap.get(gameId).autoDownload || progress == 100) {
                Intent intent = new Intent(getPkgName()
                        + "com.galtenor.kxqp.downloadcomponent.progress");
                intent.putExtra("gameid", gameId);
                intent.putExtra("progress", progress);
                intent.putExtra("isicon", isIcon);
                broadcast(intent);
            }
        }
    }

    private void publishError(String gameId, String error) {
        synchronized (downloadMap) {
            DebugLog.debug(TAG, "publishError gameId:" + gameId + ", error=" + error);
            if (downloadMap.get(gameId) != null && !downloadMap.get(gameId).autoDownload) {
                VersionManager.getInstance().updateGame(gameId, 6, null);
                Intent intent = new Intent(getPkgName()
                        + "com.galtenor.kxqp.downloadcomponent.error");
                intent.putExtra("gameid", gameId);
                intent.putExtra("error", error);
                broadcast(intent);
            }
        }
    }

    private static void copyFile(File sourceFile, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(destFile);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } finally {
            in.close();
            out.close();
        }

    }

    private void notifyDownloadResult(final String gameId, final int action, final int progress, final String version, final String level, final boolean auto) {
        try {
            VersionManager manager = VersionManager.getInstance();
            String addr = CommonData.STATISTICS_URL;
            DebugLog.debug(TAG, "notifyDlResult: logUrl = " + addr);
            StringBuilder sb = new StringBuilder(addr).append("?action=" + action);
            JSONObject json = new JSONObject();
            json.put("chid", AppUtils.getInstance().getMainChannelId());
            json.put("subchid", AppUtils.getInstance().getSubChannelId());
            json.put("vc", DualaidApkInfoUser.getApkVersion(context));
            json.put("gid", gameId.replaceAll("[^0-9]", ""));
            json.put("gver", version);
            json.put("glvl", level);

            String uid = manager.getUidAsync();
            if(uid != null) {
                json.put("uid", uid);
            }
            json.put("auto", auto);

            json.put("progress", progress);

            String jsonStr = json.toString();
            byte[] bytes = jsonStr.getBytes();
            String dataparam = Base64.encodeToString(bytes, Base64.DEFAULT);

            sb.append("&data=" + URLEncoder.encode(dataparam, "UTF-8"));

            String result = manager.postRequest(sb.toString(), true, 15000, 15000);
            if (result != null && result.length() > 0) {
                DebugLog.debug(TAG, "notifyDlResult result:" + result);
            } else {
                DebugLog.debug(TAG, "notifyDlResult error ");
            }
        } catch (Exception e) {
            DebugLog.debug(TAG, "notifyDlResult HttpPost Exception:");
            e.printStackTrace();
        }
    }

    private void addShortcutStub(String gameId, int gameType, String gameName, String gameLib, String path, Bitmap bitmap, String notifyTitle, String notifyMsg, boolean addTopIcon, int flag) {

    }

    private void addShortcut(String gameName, String gameLib, String savePath, Bitmap icon,String gameId) {
        try {
            Intent intent = new Intent(getPkgName()+".SHORTCUT");
            intent.putExtra("shortcut_operate_code", 1);
            intent.putExtra("game_id", gameId);
            broadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void writeConfigFile(String editingFile, String configFile) {
        try {
            VersionManager manager = VersionManager.getInstance();
            AppRecord record = manager.readGameConfig(editingFile);
            if (record == null) {
                return;
            }

            String savePath;
            File file = new File(configFile);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            } else {
                file.delete();
            }
            savePath = record.savePath;
            if (record.gameType == 0) {
                String tmp = savePath.substring(savePath.indexOf("game_res"), savePath.indexOf("downloading"));
                record.savePath = context.getApplicationInfo().dataDir + "/"
                        + tmp + "shared/lib" + record.gameLibPath + ".so";
            } else if (savePath.endsWith(".dload")) {
                record.savePath = savePath.substring(0, savePath.lastIndexOf('.'));
                if (manager.isGameRunning(record.gameId)) {
                    record.savePath = record.savePath.replace("/3rd/", "/3rd/ready/");
                }
            }
            DebugLog.debug(TAG, "updateCfgFile dstFile = " + configFile + ",savePath = " + record.savePath);
            manager.writeGameXml(configFile, record, false);
            if (file.exists()) {
                new File(editingFile).delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "writeToFile Exception");
            e.printStackTrace();
        }
    }

    /**
     * 启动一个待更新任务
     */
    private void startPendingDownload() {
        DebugLog.debug(TAG, "pendingMap.size="+pendingMap.size()+", downloadMap.size = "+downloadMap.size());
        synchronized (downloadMap) {
            if (downloadMap.size() > 0) {
                return;
            }
        }
        synchronized (pendingMap) {
            VersionManager manager = VersionManager.getInstance();
            AppRecord toDownload = null;
            boolean isOnMobile = isOnMobileNetwork();
            for (Iterator<Map.Entry<String, AppRecord>> it = pendingMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, AppRecord> ent = it.next();
                String gameId = ent.getKey();
                AppRecord record = ent.getValue();
                SharedPreferences sp = getPrefs("gameCenter_setting", Context.MODE_MULTI_PROCESS);
                boolean settingAuto = sp.getBoolean("auto_download", true);
                DebugLog.debug(TAG, "settingAuto2: " + settingAuto);
                if ((!isOnMobile || hasFlag(record.flag, 4)) && hasFlag(record.flag, 8) && (settingAuto)) {
                    File tempFile = new File(record.savePath);
                    File parent = tempFile.getParentFile();
                    parent.mkdirs();
                    long left = AppUtils.getUsableSpace(parent);
                    if (left < record.size) {
                        DebugLog.debug(TAG, "left=" + AppUtils.getUsableSpace(new File(record.savePath).getParentFile()) + ", value.size=" + record.size);
                        it.remove();
                    } else {
                        synchronized (downloadMap) {
                            if (downloadMap.containsKey(record.gameId)) {
                                it.remove();
                                continue;
                            }
                        }

                        if (toDownload == null ||  toDownload.priority > record.priority) {
                            toDownload = record;
                        }
                    }
                } else {
                    it.remove();
                }
            }
            if (toDownload != null) {
                final AppRecord detail = toDownload;
                String savePath;
                String srcFile;
                savePath = detail.savePath;
                if (detail.gameType == 0) {
                    srcFile = savePath.substring(0, savePath.lastIndexOf("/")) + "/" + detail.gameLibPath + ".cfg";
                } else {
                    srcFile = savePath.substring(0, savePath.indexOf("jar/")) + "downloading/" + detail.gameLibPath + ".cfg";
                }
                if (!new File(srcFile).exists()) {
                    manager.handleConfig(srcFile, detail);
                }
                Intent downloadIntent = new Intent(context, LBService.class);
                downloadIntent.setAction(context.getPackageName() + ".action.downloadcomp");
                downloadIntent.putExtra("gameid", detail.gameId);
                downloadIntent.putExtra("version", detail.version);
                downloadIntent.putExtra("level", detail.level);
                downloadIntent.putExtra("forceUpdate", detail.forceUpdate);
                downloadIntent.putExtra("gamename", detail.gameName);
                downloadIntent.putExtra("gamelib", detail.gameLibPath);
                downloadIntent.putExtra("urlpath", detail.urlPath);
                downloadIntent.putExtra("gametype", detail.gameType);
                downloadIntent.putExtra("savePath", detail.savePath);
                downloadIntent.putExtra("patch", detail.patchMode);
                downloadIntent.putExtra("omd5", detail.originMd5);
                downloadIntent.putExtra("nmd5", detail.newMd5);
                downloadIntent.putExtra("dmd5", detail.dstMd5);
                downloadIntent.putExtra("autodl", detail.autoDownload);
                downloadIntent.putExtra("flag", detail.flag);
                downloadIntent.putExtra("notifytitle", detail.notifyTitle);
                downloadIntent.putExtra("notifymsg", detail.notifyMsg);
                if (detail.iconUrl != null) {
                    downloadIntent.putExtra("iconurl", detail.iconUrl);
                }
                if (detail.upgradeDownload != 0) {
                    downloadIntent.putExtra("upgradeDownload", detail.upgradeDownload);
                }
                DebugLog.debug(TAG, "start an autodownload " + detail.gameId + ", dmd5=" +detail.dstMd5);
                downloadIntent.setPackage(context.getPackageName());
                ServerConfigSync.startServiceSafely(context, downloadIntent);
                pendingMap.remove(detail.gameId);
            } else {
                cancelAlarm();
            }
        }
    }

    private static PowerManager.WakeLock wakeLock = null;

    private void acquireWakeLock() {
        final PowerManager pm = (PowerManager) getService(Context.POWER_SERVICE);
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadComponentService");
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public void downloadImage(final String imageUrl, final String path) {
        DebugLog.debug(TAG, "downImg: " + imageUrl + ", path = " + path);

        synchronized (downloadingIcons) {
            if (downloadingIcons.contains(imageUrl)) {
                return;
            }
            downloadingIcons.add(imageUrl);
        }

        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                byte[] readBuf = new byte[1024];
                String iconPath = Environment.getExternalStorageDirectory().getPath() + "/proic";
                String tmpFileName = path + ".dload";
                String realPath = path;
                File destFile;
                URL url;
                int HttpStat;
                int readed = 0;
                int downloaded = 0;
                int total = 0;
                int cur_progress = 0;

                BufferedInputStream httpStream = null;
                RandomAccessFile tmpFile = null;
                HttpURLConnection conn = null;

                try {
                    new File(iconPath).mkdirs();
                    destFile = new File(tmpFileName);
                    File destRealFile = new File(realPath);

                    url = new URL(imageUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    if (destFile.exists()) {
                        downloaded = (int)destFile.length();
                        conn.setRequestProperty("Range", "bytes=" + downloaded
                                + "-");
                        HttpStat = conn.getResponseCode();
                        if (HttpStat != HttpURLConnection.HTTP_PARTIAL) {
                            conn.disconnect();
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestProperty("Accept-Encoding", "identity");
                            int len = conn.getContentLength();
                            if (downloaded == len) {
                                String mReallyPath = tmpFileName.substring(0, tmpFileName.lastIndexOf(".dload"));
                                new File(mReallyPath).delete();
                                new File(tmpFileName).renameTo(new File(mReallyPath));
                                conn.disconnect();
                                return;
                            } else if (downloaded > len) {
                                destFile.delete();
                                downloaded = 0;
                            }
                        }
                    } else if (destRealFile.exists()) {
                        downloaded = (int) destRealFile.length();
                        conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                            conn.disconnect();
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestProperty("Accept-Encoding", "identity");
                            if (downloaded == conn.getContentLength()) {
                                conn.disconnect();
                                return;
                            } else {
                                destRealFile.delete();
                                downloaded = 0;
                            }
                        }
                    } else {
                        downloaded = 0;
                    }

                    total = downloaded + conn.getContentLength();

                    httpStream = new BufferedInputStream(conn.getInputStream());
                    tmpFile = new RandomAccessFile(destFile, "rw");
                    tmpFile.seek(downloaded);

                    int lastProgress = 0;

                    while ((readed = httpStream.read(readBuf)) != -1) {
                        downloaded += readed;
                        tmpFile.write(readBuf, 0, readed);
                        cur_progress = (int) ((downloaded / (float) total) * 100.0f);
                        if (cur_progress != lastProgress) {
                            lastProgress = cur_progress;
                        }
                    }
                    conn.disconnect();
                    httpStream.close();
                    tmpFile.close();
                    String mReallyPath = tmpFileName.substring(0, tmpFileName.lastIndexOf(".dload"));
                    new File(mReallyPath).delete();
                    new File(tmpFileName).renameTo(new File(mReallyPath));

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (httpStream != null)
                            httpStream.close();
                        if (tmpFile != null)
                            tmpFile.close();
                    } catch (Exception e) {

                    }

                    synchronized (downloadingIcons) {
                        downloadingIcons.remove(imageUrl);
                    }
                }
            }
        });
    }

    @Override
    public void handleIntent(Intent intent) {
        String filePath = intent.getStringExtra("urlpath");
        String savePath = intent.getStringExtra("savePath");
        String gameId = intent.getStringExtra("gameid");
        int gameTypeExtra = intent.getIntExtra("gametype", 0);
        int gameType = gameTypeExtra;
        if (gameType == 2 || gameType == 4) {
            gameType = 1;
        }
        String gameLibPath = intent.getStringExtra("gamelib");
        String gameName = intent.getStringExtra("gamename");
        boolean patchMode = intent.getBooleanExtra("patch", false);
        String orgiMd5 = intent.getStringExtra("omd5");
        String newMd5 = intent.getStringExtra("nmd5");
        String dMd5 = intent.getStringExtra("dmd5");
        String version = intent.getStringExtra("version");
        String level = intent.getStringExtra("level");
        String forceUpdate = intent.getStringExtra("forceUpdate");

        int flag = intent.getIntExtra("flag", 259);
        boolean autoDownload = intent.getBooleanExtra("autodl", false);
        boolean needShortcut = hasFlag(flag, 256);
        boolean ownShortcut = hasFlag(flag, 512);
        boolean addText = hasFlag(flag, 1);
        boolean addTopIcon = hasFlag(flag, 2);

        String title = intent.getStringExtra("notifytitle");
        String msg = intent.getStringExtra("notifymsg");

        boolean downloadProgressActive = hasFlag(flag, 4);
        downloadProgressActive = !downloadProgressActive;

        boolean autoCheck = intent.getBooleanExtra("check", false);
        String iconPath = intent.getStringExtra("iconurl");
        String iconPath1 = intent.getStringExtra("iconurl1");
        String iconSavePath = intent.getStringExtra("iconpath");
        cancelDownloading = intent.getBooleanExtra("canceldownloading", false);

        boolean checkPeriodic = intent.getBooleanExtra("checkPeriod", false);
        boolean downloadGame = iconPath == null || !iconPath.toLowerCase().startsWith("http");
        boolean alarmCheck = intent.getBooleanExtra("alarmcheck", false);

        int upgradeDownload = intent.getIntExtra("upgradeDownload", 0);
        String getTime = intent.getStringExtra("gettime");

        if (getTime != null && getTime.length() > 0) {
            // the value is only parsed, it is not used afterwards
            Integer.parseInt(getTime);
        }

        if (cancelDownloading) {
            if (gameId != null) {
                synchronized (cancelledIds) {
                    if (!cancelledIds.contains(gameId)) {
                        cancelledIds.add(gameId);
                    }
                }
            }
            return;
        } else {
            if (gameId != null) {
                synchronized (cancelledIds) {
                    if (cancelledIds.contains(gameId)) {
                        cancelledIds.remove(gameId);
                    }
                }
            }
        }

        final String savePath2 = savePath;
        final String filePath2 = filePath;
        final int gameType2 = gameType;
        final int gameTypeExtra2 = gameTypeExtra;
        final String gameId2 = gameId;
        final String gameLibPath2 = gameLibPath;
        final String gameName2 = gameName;
        final boolean needShortcut2 = needShortcut;
        final boolean needAutoDownload = autoDownload;
        final boolean addTopIcon2 = addTopIcon;
        final boolean downloadIcon = downloadProgressActive;
        final String originMd5 = orgiMd5;
        final String dstMd5 = dMd5;
        final boolean patchMode2 = patchMode;
        final String title2 = title;
        final String msg2 = msg;
        final String iconPath22 = iconPath;
        final String iconPath21 = iconPath1;
        final String iconSavePath2 = iconSavePath;
        final boolean downloadGame2 = downloadGame;
        final String version2 = version;
        final String level2 = level;
        final boolean addText2 = addText;
        final boolean autoCheck2 = autoCheck;
        final boolean ownShortcut2 = ownShortcut;
        final boolean alarmCheck2 = alarmCheck;
        final int upgradeDownload2 = upgradeDownload;
        final boolean checkPeriodic2 = checkPeriodic;
        final int flag2 = flag;

        AppUtils appUtils = AppUtils.getInstance();
        appUtils.setContext(context);
        VersionManager manager = VersionManager.getInstance();
        manager.init(context);

        DebugLog.debug(TAG, "gameId:" + gameId + " check:" + autoCheck + " gameLib:"
                + gameLibPath + " url:" + filePath + " gameType:" +  gameType + "  savePath:" + savePath + " dmd5:" + dstMd5 + " autodl:"  + needAutoDownload
                + " downloadGame:" + downloadGame + " alarmCheck:"  + alarmCheck2 + " owenShortcut"  + ownShortcut2);

        if (gameId != null) {

            if (!autoCheck) {
                synchronized (patchingIds) {
                    if (patchingIds.contains(gameId)) {
                        reportProgress(gameId, 99);
                        return;
                    }
                }
            }

            synchronized (downloadMap) {
                if (downloadMap.containsKey(gameId)) {
                    DebugLog.debug(TAG, "already in map " + gameId);
                    if (!needAutoDownload) {
                        AppRecord existing = downloadMap.get(gameId);
                        existing.autoDownload = needAutoDownload;//change the status to not auto
                        existing.flag = flag;
                    }
                    return;
                }

                if (downloadGame) {
                    synchronized (pendingMap) {
                        if (pendingMap.containsKey(gameId)) {
                            pendingMap.remove(gameId);
                        }
                    }
                }

                if (downloadMap.size() == 0) {
                    acquireWakeLock();
                    startAlarm();
                }

                AppRecord record = new AppRecord(gameId, gameLibPath, gameName, filePath, gameType, 0, savePath, null, 0L, version, level, forceUpdate, iconPath, 0, patchMode, orgiMd5, newMd5, dMd5, needAutoDownload, flag, title, msg);
                downloadMap.put(gameId, record);
                DebugLog.debug(TAG, "put into downloadMap " + gameId);
            }

            ThreadPoolManager.executeIo(new Runnable() {
                public void run() {
                    try {
                        taskRunner.onSuccess(this);
                        String srcFile = null;
                        if (gameType2 != 0) {
                            srcFile = savePath2.substring(0, savePath2.indexOf("jar/")) + "downloading/" + gameLibPath2 + ".cfg";
                        } else {
                            srcFile = savePath2.substring(0, savePath2.lastIndexOf("/")) + "/" + gameLibPath2 + ".cfg";
                        }

                        if (PlatSdk.getInstance().isSupported()
                                && !new File(savePath2).exists()
                                && new File(savePath2 + ".apk").exists()) {
                            new File(savePath2 + ".apk").renameTo(
                                    new File(savePath2));
                        }

                        // download the file, at most five attempts
                        int attempt = 0;
                        Exception lastError = null;
                        while (true) {
                            int tries = attempt + 1;
                            if (attempt < 5) {
                                try {
                                    Log.e(TAG, "try download " + gameLibPath2 + " (" + tries + ")");
                                    if (downloadIcon && isOnMobileNetwork()
                                            && (iconPath22 == null || iconPath22.length() == 0)) {
                                        // mobile network is not allowed for this download
                                        tries = 6;
                                    } else {
                                        DebugLog.debug(TAG, "download  iconUrl = " + iconPath22+", iconPath = " + iconSavePath2);
                                        if (iconPath22 != null
                                                && iconPath22.length() > 0
                                                && iconPath22.toLowerCase().startsWith("http")) {
                                            String path = iconSavePath2;
                                            if (path == null || path.length() == 0) {
                                                if (TextUtils.isEmpty(gameLibPath2)) {
                                                    path = savePath2.substring(0, savePath2.indexOf("jar/"))
                                                            + "icon" + iconPath22.substring(iconPath22.lastIndexOf("/"));
                                                } else {
                                                    path = savePath2.substring(0, savePath2.indexOf("jar/"))
                                                            + "icon/" + gameLibPath2 + iconPath22.substring(iconPath22.lastIndexOf("."));
                                                }
                                            }
                                            DebugLog.debug(TAG, "download  iconUrl = " + iconPath22+", iconSavePath = " + path);
                                            String iconFolder = savePath2.substring(0, savePath2.indexOf("jar/")) + "icon/";
                                            File iconFile = new File(iconFolder);
                                            if(!iconFile.exists() || !iconFile.isDirectory()) {
                                                iconFile.mkdirs();
                                            }

                                            downloadFile(iconPath22, path, gameId2, version2, level2,  needAutoDownload, downloadGame2);
                                            boolean iconUrl1Available = false;
                                            String path1 = "";
                                            if (iconPath21 != null && iconPath21.length() > 0 && iconPath21.toLowerCase().startsWith("http")) {
                                                if (TextUtils.isEmpty(gameLibPath2)) {
                                                    path1 = savePath2.substring(0, savePath2.indexOf("jar/"))
                                                            + "icon" + iconPath21.substring(iconPath21.lastIndexOf("/"));
                                                } else {
                                                    path1 = savePath2.substring(0, savePath2.indexOf("jar/"))
                                                            + "icon/" + gameLibPath2 + iconPath21.substring(iconPath21.lastIndexOf("."));
                                                }
                                                DebugLog.debug(TAG, "download  iconUrl1 = " + iconPath21+", iconSavePath1 = " + path1);
                                                downloadFile(iconPath21, path1, gameId2, version2, level2,  needAutoDownload, downloadGame2);
                                                iconUrl1Available = true;
                                            }
                                            if (upgradeDownload2 != 2) {
                                                if (iconUrl1Available) {
                                                    manager.updateAppListFile(gameId2, 3, path, path1);
                                                } else {
                                                    manager.updateGame(gameId2, 3, path);
                                                }
                                            } else {
                                                manager.updateUpgradeAppList(gameLibPath2, 2, 3,path);
                                            }
                                        } else {
                                            /*update flag to downloading,because downloading has been started*/
                                            if (!needAutoDownload) {
                                                if (upgradeDownload2 != 2) {
                                                    manager.updateGame(gameId2, 2, null);
                                                } else {
                                                    manager.updateUpgradeAppList(gameLibPath2, 2, 2,null);
                                                }
                                            }
                                            // download it
                                            downloadFile(filePath2, savePath2, gameId2, version2, level2,  needAutoDownload, downloadGame2);
                                        }
                                    }
                                } catch (Exception e) {
                                    lastError = e;
                                    e.printStackTrace();
                                    attempt = tries;
                                    continue;
                                }
                            }
                            if (tries > 5) {
                                throw lastError != null ? new Exception() : lastError;
                            }
                            break;
                        }

                        if (iconPath22!= null && iconPath22.length() > 0 && iconPath22.toLowerCase().startsWith("http")) {
                            sendProgressBroadcast(gameId2, 100, true);
                            synchronized (cancelledIds) {
                                if (cancelledIds.contains(gameId2)) {
                                    cancelledIds.remove(gameId2);
                                }
                            }
                            synchronized (pendingMap) {
                                if (!pendingMap.containsKey(gameId2)) {
                                    DebugLog.debug(TAG, "download  iconUrl srcConfig = " + srcFile+", savePath = " + savePath2);
                                    if (new File(srcFile).exists() && !new File(savePath2).exists()) {
                                        new File(srcFile).delete();//if icon downloaded before apk,should delete the config file
                                    }
                                }
                            }
                            return;
                        }

                        synchronized (cancelledIds) {
                            if (cancelledIds.contains(gameId2)) {
                                synchronized (downloadMap) {
                                    downloadMap.remove(gameId2);
                                    if (downloadMap.size() == 0) {
                                        releaseWakeLock();
                                    }
                                }
                                DebugLog.debug(TAG, "mCancelled  " + gameId2);
                                return;
                            }
                        }

                        String destDir = null;
                        if (gameType2 != 0) {
                            destDir = savePath2.substring(0, savePath2.lastIndexOf("/"));
                        } else {
                            destDir = savePath2.substring(0, savePath2.indexOf("downloading"));
                            unzipFile(new File(savePath2), destDir);
                        }

                        String jarPath = savePath2;
                        if (gameType2 != 0) {
                            reportProgress(gameId2, 95);

                            String dMd5 = AppUtils.getInstance().getFileMd5(savePath2);
                            if (dstMd5 != null && dstMd5.length() > 0 && dMd5 != null && !dstMd5.equals(dMd5)) {
                                DebugLog.debug(TAG, "downloaded file md5 mismatch: real=" + dMd5 + " expected=" + dstMd5);
                                new File(jarPath).delete();
                                new File(srcFile).delete();
                                publishError(gameId2, "MD5 mismatch");
                                return;
                            }

                            if (gameType2 == 1 || gameType2 == 3) {
                                if (patchMode2) {
                                    List<String> searchDirs = new ArrayList<String>();
                                    searchDirs.add(context.getApplicationInfo().dataDir
                                            + "/game_res/3rd/jar/");
                                    if (appUtils.isExternalStorageEnabled(context)) {
                                        searchDirs.add(Environment.getExternalStorageDirectory().toString() + "/."
                                                + manager.getSdcardDirName() + "/game_res/3rd/jar/");
                                    }
                                    String apk = null;
                                    for (Iterator<String> it = searchDirs.iterator(); it.hasNext();) {
                                        final String dir = it.next();
                                        String candidate = dir + gameLibPath2 + ".jar";
                                        if (!new File(candidate).exists()) {
                                            continue;
                                        }
                                        String apkMd5 = appUtils.getFileMd5(candidate);
                                        DebugLog.debug(TAG, "apk=" + candidate + ", apkMd5=" + apkMd5 + ", omd5=" + originMd5);
                                        if (apkMd5 != null && apkMd5.equals(originMd5)) {
                                            apk = candidate;
                                        }
                                        // only the first existing file is checked
                                        break;
                                    }
                                    if (apk != null) {
                                        String availablePath = manager.getAvailablePath(new File(apk).length() + new File(savePath2).length());
                                        if (availablePath == null) {
                                            DebugLog.debug(TAG, "space not enough for generating new apk file");
                                            publishError(gameId2, "space not enough for generating new apk file");
                                        } else {

                                            reportProgress(gameId2, 99);
                                            DebugLog.debug(TAG, "applying patch gameId=" + gameId2 + ", gameType=" + gameType2);
                                            synchronized (patchingIds) {
                                                if (!patchingIds.contains(gameId2)) {
                                                    patchingIds.add(gameId2);
                                                }
                                            }
                                            String duplicateFile = availablePath + "game_res/3rd/jar/" + gameLibPath2 + "_new.jar";
                                            DebugLog.debug(TAG, "apply patch failed");
                                            publishError(gameId2, "apply patch failed");
                                        }
                                    } else {
                                        DebugLog.debug(TAG, "orig file for patch " + savePath2
                                                + " missing or md5 mismatch");
                                        publishError(gameId2, "MD5 of original file mismatch");
                                        new File(jarPath).delete();
                                        new File(srcFile).delete();
                                    }
                                    return;
                                }

                                if (!manager.isGameRunning(gameId2)) {
                                    if (gameType2 ==1 && upgradeDownload2 != 2) {
                                        DebugLog.debug(TAG,"dexopting...");
                                    }
                                }
                            }
                        } else {
                            String soName = savePath2.substring(savePath2.indexOf("game_res"), savePath2.indexOf("downloading"));
                            String srcLib = destDir + "shared/lib" + gameLibPath2 + ".so";
                            String destLib = context.getApplicationInfo().dataDir + "/"
                                    + soName + "shared/lib" + gameLibPath2 + ".so";
                            DebugLog.debug(TAG, "destLib = " + destLib+", srcLib = " + srcLib);
                            if (!destLib.equals(srcLib)) {
                                copyLibrary(srcLib, destLib);
                            }
                            reportProgress(gameId2, 95);
                        }

                        String configFile = srcFile.replace("/downloading/", "/config/");
                        if (gameType2 == 0) {
                            new File(savePath2).delete();
                        } else if (gameType2 == 1 || gameType2 == 3) {
                            if (!patchMode2) {
                                String apk = savePath2.substring(0, savePath2.lastIndexOf("."));
                                if (manager.isGameRunning(gameId2)) {
                                    apk = apk.replace("/3rd/", "/3rd/ready/");
                                    configFile = configFile.replace("/3rd/", "/3rd/ready/");
                                    new File(apk).getParentFile().mkdirs();
                                    new File(configFile).getParentFile().mkdirs();
                                } else {
                                    String desPathSimple = context.getApplicationInfo().dataDir + "/gameplugins/" + gameLibPath2;

                                    File olddexFile;  //old dex
                                    File newdexFile;  //new dex

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                        olddexFile = new File(desPathSimple + apk.substring(apk.lastIndexOf("/")) + ".dex");
                                        newdexFile = new File(desPathSimple + apk.substring(apk.lastIndexOf("/"), apk.lastIndexOf(".jar")) + ".dex");
                                    } else {
                                        olddexFile = new File(desPathSimple + jarPath.substring(jarPath.lastIndexOf("/")) + ".odex");
                                        newdexFile = new File(desPathSimple + apk.substring(apk.lastIndexOf("/"), apk.lastIndexOf(".jar")) + ".odex");
                                    }
                                    if (olddexFile.exists()) {
                                        if (apk.endsWith(".jar")) {
                                            olddexFile.renameTo(newdexFile);
                                        }
                                    }
                                }

                                DebugLog.debug(TAG, "rename jar from " + savePath2 + " to " + apk);

                                new File(savePath2).renameTo(new File(apk));

                                if ((new File(apk)).exists()) {

                                    if (gameType2 == 1) {
                                        // preload plugin
                                        if (!AppUtils.isPtLoaded()) {
                                            try {
                                                if (!AppUtils.isPtLoaded()) {
                                                    PackageManagerProxy ppm = PackageManagerProxy.getInstance();
                                                    ppm.initialize((Application) context.getApplicationContext(), (Application) context.getApplicationContext());
                                                    ppm.install((Application) context.getApplicationContext());
                                                    AppUtils.setPtLoaded(true);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (PlatSdk.getInstance().startAppSimple(context, apk)) {
                                            PlatSdk.getInstance().preStartApp(context, apk, gameLibPath2);
                                        }
                                    }

                                    if (gameType2 == 3) {
                                        if (!hasFlag(flag2, 8) &&
                                                hasFlag(flag2, 16) && hasFlag(flag2, 8192)) {
                                            String apkFile = savePath2.substring(0, savePath2.lastIndexOf("."));
                                            Uri uri = Uri.fromFile(new File(apkFile));
                                            try {
                                                Intent installAPK = new Intent(Intent.ACTION_VIEW);
                                                installAPK.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                installAPK.setDataAndType(uri, "application/vnd.android.package-archive");
                                                installAPK.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
                                                context.startActivity(installAPK);
                                            } catch (Exception ex) {
                                                Intent installAPK = new Intent(Intent.ACTION_VIEW);
                                                installAPK.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                installAPK.setDataAndType(uri, "application/vnd.android.package-archive");
                                                context.startActivity(installAPK);
                                            }
                                        }
                                    }
                                } else {
                                    DebugLog.debug(TAG, "rename from " + savePath2 + " to " + apk + " failed");
                                    publishError(gameId2, "rename file failed");
                                    return;
                                }
                            } else {
                                new File(savePath2).delete();
                                String apk = jarPath.substring(0, jarPath.lastIndexOf("_")) + ".jar";
                                String cfgFile = jarPath.substring(0, jarPath.lastIndexOf("_")) + ".cfg";
                                configFile = new String(cfgFile).replace("/jar/", "/config/");
                                if (manager.isGameRunning(gameId2)) {
                                    apk = apk.replace("/3rd/", "/3rd/ready/");
                                    configFile = configFile.replace("/3rd/", "/3rd/ready/");
                                    new File(apk).getParentFile().mkdirs();
                                    new File(configFile).getParentFile().mkdirs();
                                } else {
                                    String desPathSimple = context.getApplicationInfo().dataDir
                                            + "/gameplugins/" + gameLibPath2;
                                    File olddexFile;  //old dex
                                    File newdexFile;  //new dex
                                    String oldSubName = jarPath.substring(jarPath.lastIndexOf("/"), jarPath.lastIndexOf(".jar") + 4);
                                    String newSubName = apk.substring(apk.lastIndexOf("/"), apk.lastIndexOf(".jar"));
                                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                        olddexFile = new File(desPathSimple + oldSubName + ".odex");
                                        newdexFile = new File(desPathSimple + newSubName + ".odex");
                                    } else {
                                        olddexFile = new File(desPathSimple + oldSubName + ".dex");
                                        newdexFile = new File(desPathSimple + newSubName + ".dex");
                                    }
                                    if (olddexFile.exists()) {
                                        if (apk.endsWith(".jar")) {
                                            olddexFile.renameTo(newdexFile);
                                        }
                                    }
                                }
                                new File(jarPath).renameTo(new File(apk));
                                DebugLog.debug(TAG, "rename from " + jarPath + " to " + apk);
                                if (!(new File(apk)).exists()) {
                                    DebugLog.debug(TAG, "rename from " + jarPath + " to "
                                            + apk + "failed");
                                    publishError(gameId2, "rename file failed");
                                    return;
                                }
                            }
                        }

                        writeConfigFile(srcFile, configFile);
                        DebugLog.debug(TAG, "gameType=" + gameType2);
                        if (!(manager.isGameRunning(gameId2) && gameType2 == 1) && gameType2 != 5) {
                            String windowConfigDir = Environment.getExternalStorageDirectory().toString()
                                    + "/." + manager.getSdcardDirName();

                            String dataBaseDir = context.getApplicationInfo().dataDir;
                            String destConfigDir = "1";
                            if (!GameJNI.d().equals("zh")) {
                                destConfigDir = "10";
                            }
                            String configDir = savePath2.startsWith("/data/") ? (gameType2 == 0 ? windowConfigDir + "/game_res/" + destConfigDir + "/"
                                    : windowConfigDir + "/game_res/3rd/") : (gameType2 == 0 ? dataBaseDir + "/game_res/" + destConfigDir + "/"
                                    : dataBaseDir + "/game_res/3rd/");
                        }

                        if (gameType2 != 0 && !manager.isGameRunning(gameId2)) {
                            String apk = savePath2.substring(0, savePath2.lastIndexOf('.'));
                            String iconDest = iconPath22;
                            if (iconDest == null) {
                                iconDest = savePath2.substring(0, savePath2.lastIndexOf("/jar/")) + "/icon/" + gameLibPath2 + ".png";
                            }
                            Bitmap bitmap = iconDest != null && iconDest.length() > 0
                                    && !iconDest.toLowerCase().startsWith("http") && new File(iconDest).exists()
                                    ? BitmapFactory.decodeFile(iconDest)
                                    : AppUtils.drawableToBitmap(AppUtils.getApkIcon(context, apk));
                            if (addText2) {
                                addShortcutStub(gameId2, gameTypeExtra2, gameName2, gameLibPath2, apk, bitmap, title2, msg2, addTopIcon2, flag2);
                            }
                            if (needShortcut2) {
                                addShortcut(gameName2, gameLibPath2, apk, bitmap, gameId2);
                            }
                            if (ownShortcut2 && gameType2 == 1) {
                                DebugLog.debug(TAG, "addOwnShortCut here");
                                DebugLog.debug(TAG, "addOwnShortCut mMode:" + getPrefs("platform",
                                        Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).getInt("mode", 0));
                            }
                            getPrefs("extractInfo", Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
                        }

                        synchronized (cancelledIds) {
                            if (cancelledIds.contains(gameId2)) {
                                cancelledIds.remove(gameId2);
                            }
                        }

                        if (upgradeDownload2 != 2) {
                            manager.updateGame(gameId2, 1, savePath2.substring(0, savePath2.lastIndexOf(".")));
                            if (upgradeDownload2 == 1) {
                                manager.updateUpgradeAppList(gameLibPath2, 2, 5,null);
                            }
                        } else {
                            DebugLog.debug(TAG, "updateUpgradeAppListFile gameLib = " + gameLibPath2);
                            manager.updateUpgradeAppList(gameLibPath2, 2, 1,savePath2.substring(0, savePath2.lastIndexOf(".")));
                            SharedPreferences.Editor editor = getPrefs(
                                    "platform", Build.VERSION.SDK_INT >= 11 ?
                                            Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).edit();
                            editor.putInt(gameLibPath2, 1);
                            editor.commit();

                            String apk = savePath2.substring(0, savePath2.lastIndexOf("."));
                            Uri uri = Uri.fromFile(new File(apk));

                            try {
                                Intent installAPK = new Intent(Intent.ACTION_VIEW);
                                installAPK.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                installAPK.setDataAndType(uri, "application/vnd.android.package-archive");
                                installAPK.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
                                context.startActivity(installAPK);
                            } catch (Exception ex) {
                                Intent installAPK = new Intent(Intent.ACTION_VIEW);
                                installAPK.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                installAPK.setDataAndType(uri,"application/vnd.android.package-archive");
                                context.startActivity(installAPK);
                            }
                        }

                        reportProgress(gameId2, 100);
                        if (downloadGame2) {
                            notifyDownloadResult(gameId2, 2, 100, version2, level2,  needAutoDownload);

                            if (gameType2 == 1 || gameType2 == 3) {
                                String action = context.getPackageName() + VersionManager.ACTION_SUFFIX_STATISTICS;
                                Intent intent = new Intent(action);
                                intent.putExtra("type", VersionManager.TYPE_DOWNLOADED);
                                intent.putExtra("dlPkg", gameLibPath2);
                                if (hasFlag(flag2, 16)) {
                                    intent.putExtra("dlName", gameName2);
                                }
                                context.sendBroadcast(intent);

                                SharedPreferences sp = context.getSharedPreferences("playTime",
                                        Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
                                sp.edit().putLong(gameLibPath2 + "_dtime", System.currentTimeMillis()).commit();
                            }

                        }
                    } catch (final Exception e) {
                        if (downloadGame2) {
                            publishError(gameId2, "Download Error");
                        }
                        if (upgradeDownload2 == 2 || upgradeDownload2 == 1) {
                            manager.updateUpgradeAppList(gameLibPath2, 2, 6,null);
                        }
                        e.printStackTrace();
                    } finally {
                        if (patchMode2) {
                            synchronized (patchingIds) {
                                if (patchingIds.contains(gameId2)) {
                                    patchingIds.remove(gameId2);
                                }
                            }
                        }

                        synchronized (downloadMap) {
                            downloadMap.remove(gameId2);
                            if (downloadMap.size() == 0) {
                                releaseWakeLock();
                            }
                        }

                        boolean deleted = false;
                        synchronized (cancelledIds) {
                            if (cancelledIds.contains(gameId2)) {
                                cancelledIds.remove(gameId2);
                                deleted = true;
                            }
                        }

                        if (deleted) {
                            if (upgradeDownload2 != 2) {
                                manager.updateGame(gameId2, 4, null);
                            } else {
                                manager.updateUpgradeAppList(gameLibPath2, 2, 4,null);
                            }
                        }

                        // kick next download
                        startPendingDownload();

                        /*call the callback,to stop the taskRunner,next action*/
                        taskRunner.onFailure(this);
                    }
                }
            });
        } else {
            ThreadPoolManager.executeIo(new Runnable() {
                public void run() {
                    taskRunner.onSuccess(this);

                    getPkgName();
                    boolean isOnMobile = isOnMobileNetwork();
                    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
                    boolean isPlayGame = false;
                    for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        String processName = appProcess.processName;
                        if (processName.equals(getPkgName()+":platform.gameplugin")) {
                            isPlayGame = true;
                        }
                    }
                    if (!isPlayGame && context.getSharedPreferences("gameInfo",
                            Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).getString("currentGameId", null) != null) {
                        context.getSharedPreferences("gameInfo",
                                Build.VERSION.SDK_INT >= 11 ?
                                        Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).edit().
                                remove("currentGameId").commit();
                        context.getSharedPreferences("gameInfo",
                                Build.VERSION.SDK_INT >= 11 ?
                                        Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).edit().
                                remove("currentGamePath").commit();
                    }

                    // before download games, install the ready games
                    manager.installReadyGames();

                    if (alarmCheck2) {
                        synchronized (downloadMap) {
                            if (downloadMap.size() > 0) {
                                DebugLog.debug(TAG, "still alive");
                                /*call the callback,to stop the taskRunner,next action*/
                                taskRunner.onFailure(this);
                                return;
                            }
                        }
                    }

                    if (!autoCheck2) {
                        List<AppRecord> upRecords = null;
                        int mode = GameJNI.b() ? 3 : 1;
                        manager.getUid();
                        if (context != null && AppUtils.getInstance().hasNoPendingDownload(context)) {
                            upRecords = manager.queryDlList(mode, 30000, 30000, checkPeriodic2);
                        }

                        SharedPreferences sp = context.getSharedPreferences("appsConfig", Context.MODE_PRIVATE);
                        String strAppList= sp.getString("app_list", null);
                        String strRMInfo = sp.getString("rminfo", null);
                        String strBlackList = sp.getString("black_list", null);

                        if (strAppList == null && strRMInfo == null && strBlackList == null) {
                            manager.queryAppList();
                        }

                        manager.queryConfigAddr();

                        manager.queryJrttChannels();

                        manager.queryCompetingList();
                        manager.queryIconPullTime();

                        long vipTestFirstStartTime = getPrefs("extractInfo",
                                Build.VERSION.SDK_INT >= 11 ?
                                        Context.MODE_MULTI_PROCESS : 0).
                                getLong("vipTestFirstStartTime", -1);
                        DebugLog.debug(TAG, "vipTestFirstStartTime = " + vipTestFirstStartTime);
                        long diffTime = -1;
                        if (vipTestFirstStartTime != -1) {
                            diffTime = System.currentTimeMillis() - vipTestFirstStartTime;
                            DebugLog.debug(TAG, "diffTime = " + diffTime);

                            if (Math.abs(diffTime)> DateUtils.MINUTE_IN_MILLIS * 5) {
                                manager.queryVipPrice(0);
                            }
                        } else {
                            manager.queryVipPrice(0);
                        }

                        Intent userInfoIntent = new Intent(context, SmtServService.class);
                        userInfoIntent.setAction(context.getPackageName() + ".action.PULL_INFO_ALARM");
                        userInfoIntent.setPackage(context.getPackageName());
                        ServerConfigSync.startServiceSafely(context, userInfoIntent);
                        DebugLog.debug(TAG, "action serv pull");

                        manager.reportAppInfo();

                        manager.queryLazySignInfo();

                        manager.queryYybConfig(context);

                        manager.queryHwGift(context);

                        manager.querySearchWord(context);

                        manager.queryAliAppConfig();

                        manager.checkPnUpdate();

                        manager.requestIpConfig();

                        manager.queryLimitPkgProcessConfig(context);

                        if(com.galtenor.kxqp.ui.AppStateHelper.isPayEnabled()) {
                            manager.queryCyclePayRules(context);
                        }

                        ServerConfigSync.pullGlobalConfig(context, false, true, true);
                        ServerConfigSync.pullApiReqCheck(context);
                        ServerConfigSync.pullNewUserGift(context);
                        ServerConfigSync.pullStartAppConfigAll(context);
                        ServerConfigSync.pullBackupPackage(context, true);

                        if (upRecords != null) {
                            for (AppRecord detail : upRecords) {

                                DebugLog.info(TAG, "-------------detail>>>" + detail.toString());
                                boolean hasDownload = detail.iconUrl != null
                                        && detail.iconUrl.toLowerCase().startsWith("http");
                                if (detail.savePath == null && !hasDownload) {
                                    continue;
                                }
                                boolean settingAuto = getPrefs("gameCenter_setting",
                                        Context.MODE_MULTI_PROCESS).getBoolean("auto_download", true);
                                DebugLog.debug(TAG, "settingAuto1: " + settingAuto);
                                if (detail.promoIconUrl != null && detail.promoIconUrl.toLowerCase().startsWith("http")) {
                                    String path = Environment.getExternalStorageDirectory().getPath() + "/proic";
                                    if (detail.promoIconUrl.lastIndexOf("/") >= 0) {
                                        path += detail.promoIconUrl.substring(detail.promoIconUrl.lastIndexOf("/"));
                                    } else {
                                        path += "/" + detail.promoIconUrl;
                                    }
                                    if (!new File(path).exists()) {
                                        downloadImage(detail.promoIconUrl, path);
                                    }
                                }
                                boolean nonAutoDownload = true;
                                if (detail.savePath != null && (!isOnMobile || hasFlag(detail.flag, 4))
                                        && hasFlag(detail.flag, 8)
                                        && settingAuto) {
                                    nonAutoDownload = false;
                                }
                                if (nonAutoDownload && !hasDownload) {
                                    continue;
                                }
                                if (hasDownload) {
                                    if (detail.savePath == null) {
                                        if (detail.gameType == 0) {
                                            String resName = "1";
                                            if (!GameJNI.d().equals("zh")) {
                                                resName = "10";
                                            }
                                            String file = detail.urlPath.substring(detail.urlPath.lastIndexOf('/') + 1) + ".dload";
                                            detail.savePath = AppUtils.getResourceRoot(context)
                                                    + "game_res/" + resName + "/downloading/" + file;
                                        } else {
                                            detail.savePath = AppUtils.getResourceRoot(context)
                                                    + "game_res/3rd/jar/" + detail.gameLibPath + ".jar.dload";
                                        }
                                    }

                                    String cfg = null;
                                    if (detail.gameType == 0) {
                                        cfg = detail.savePath.substring(0, detail.savePath.lastIndexOf("/")) + "/" + detail.gameLibPath + ".cfg";
                                    } else {
                                        cfg = detail.savePath.substring(0, detail.savePath.indexOf("jar/")) + "downloading/" + detail.gameLibPath + ".cfg";
                                    }
                                    if (!new File(cfg).exists()) {
                                        manager.handleConfig(cfg, detail);
                                    }
                                    DebugLog.debug(TAG, "download pending detail.gameId" + detail.gameId + " nonAutoDownload:" + nonAutoDownload);
                                    if (!nonAutoDownload && (!checkPeriodic2
                                            || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
                                        AppRecord record = new AppRecord(detail.gameId, detail.gameLibPath,
                                                detail.gameName, detail.urlPath, detail.gameType,detail.status,
                                                detail.savePath, detail.extraInfo, detail.size, detail.version,
                                                detail.level, detail.forceUpdate, null,detail.iconStatus,
                                                detail.patchMode, detail.originMd5, detail.newMd5, detail.dstMd5,
                                                detail.autoDownload, detail.flag, detail.notifyTitle, detail.notifyMsg);
                                        record.priority = detail.priority;
                                        record.iconUrl1 = detail.iconUrl1;
                                        synchronized (pendingMap) {
                                            synchronized (downloadMap) {
                                                if (!downloadMap.containsKey(record.gameId)) {
                                                    pendingMap.put(record.gameId, record);
                                                } else {
                                                    DebugLog.debug(TAG, "download alread in downmap gameId:" + record.gameId);
                                                }
                                            }
                                        }
                                    }

                                    Intent downloadIntent = new Intent(context, LBService.class);
                                    downloadIntent.setAction(context.getPackageName() + ".action.downloadcomp");
                                    downloadIntent.putExtra("gameid", detail.gameId);
                                    downloadIntent.putExtra("version", detail.version);
                                    downloadIntent.putExtra("level", detail.level);
                                    downloadIntent.putExtra("forceUpdate", detail.forceUpdate);
                                    downloadIntent.putExtra("gamename",detail.gameName);
                                    downloadIntent.putExtra("gamelib", detail.gameLibPath);
                                    downloadIntent.putExtra("urlpath",detail.urlPath);
                                    downloadIntent.putExtra("gametype", detail.gameType);
                                    downloadIntent.putExtra("savePath", detail.savePath);
                                    downloadIntent.putExtra("patch", detail.patchMode);
                                    downloadIntent.putExtra("omd5", detail.originMd5);
                                    downloadIntent.putExtra("nmd5", detail.newMd5);
                                    downloadIntent.putExtra("dmd5", detail.dstMd5);
                                    downloadIntent.putExtra("autodl", false);
                                    downloadIntent.putExtra("flag", detail.flag);
                                    downloadIntent.putExtra("notifytitle", detail.notifyTitle);
                                    downloadIntent.putExtra("notifymsg", detail.notifyMsg);
                                    downloadIntent.putExtra("iconurl",detail.iconUrl);
                                    downloadIntent.putExtra("iconurl1",detail.iconUrl1);
                                    downloadIntent.setPackage(context.getPackageName());
                                    ServerConfigSync.startServiceSafely(context, downloadIntent);
                                    continue;
                                }
                                if (checkPeriodic2
                                        && !Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {
                                    continue;
                                }
                                synchronized (pendingMap) {
                                    synchronized (downloadMap) {
                                        if (!downloadMap.containsKey(detail.gameId)) {
                                            pendingMap.put(detail.gameId, detail);
                                        }
                                    }
                                }
                            }
                            long currentTimeSec = System.currentTimeMillis()/1000;
                            long nextUpdateTime = getNextUpdateTime();
                            boolean canUpdate = false;
                            if (nextUpdateTime != -1) {
                                if (currentTimeSec >= nextUpdateTime + 24 * 60 * 60) {
                                    canUpdate = true;
                                }
                            } else {
                                canUpdate = true;
                            }
                            DebugLog.debug(TAG, "check update checkPeriod = " + checkPeriodic2 + ", canUpdate = " + canUpdate);
                            if (!checkPeriodic2 || GameJNI.b() || canUpdate) {
                                DebugLog.debug(TAG, "check update canUpdate");
                                saveNextUpdateTime(currentTimeSec);
                                manager.setForceUpdate(false);
                                List<DownloadTask> updateInfos = manager.queryUpdateInfo(3000, 3000, false);
                                enqueueUpdates(updateInfos);
                                Intent dynamicIntent = new Intent();
                                dynamicIntent.putExtra("dynamic_jar_request_entrance", 1);
                                dynamicIntent.setComponent(new ComponentName(context, DynamicJarProcessService.class.getName()));
                                ServerConfigSync.startServiceSafely(context, dynamicIntent);

                                updateInfos = manager.queryAdvUpdateInfo(3000,3000);
                                DebugLog.info(TAG, "updateInfoList1:" + (updateInfos != null ? updateInfos.size() : 0));
                                enqueueUpdates(updateInfos);

                                if(com.galtenor.kxqp.swipe.GlobalConfigManager.isResourceUpdateEnabled(context)) {
                                    updateInfos = manager.queryResourceUpdateInfo(3000,3000);
                                    DebugLog.info(TAG, "updateInfoListResources:" + (updateInfos != null ? updateInfos.size() : 0));
                                    enqueueUpdates(updateInfos);
                                }

                                updateInfos = manager.queryFunctionSwitch(false);
                                enqueueUpdates(updateInfos);

                                updateInfos = manager.queryThirdJarInfo();
                                DebugLog.debug(TAG, "thirdUpdateInfos:" + updateInfos.size());
                                enqueueUpdates(updateInfos);

                                manager.queryMultiAppInternal(6000,6000, false);
                                manager.queryMultiIdentifyApp(6000,6000);

                                manager.queryPayMultiOrder(false);
                                manager.requestAlipayContinue(3, null, context);
                                manager.queryGdtSplashSetting(context);
                                manager.pullAdAwardInfo(context);
                            }
                        }

                        new StartupReporter().report(context);

                        startPendingDownload();
                    }
                    /*call the callback,to stop the taskRunner,next action*/
                    taskRunner.onFailure(this);
                }
            });
        }
    }

    private void enqueueUpdates(List<DownloadTask> tasks) {
        if (tasks == null || tasks.size() == 0) {
            return;
        }

        for (DownloadTask info : tasks) {
            if (info == null || info.size.equals("0")) {
                continue;
            }
            DebugLog.debug(TAG, "check update updateInfo.type:"+info.type+", "+info.toString());
            if (info.type.equals("zip") || info.type.equals("main") || info.type.equals("_jar")
                    || Integer.parseInt(info.size) < 10*1024*1024 || GameJNI.b() || info.force) {
                Intent intent = new Intent(context, LBService.class);
                intent.setAction(context.getPackageName()+".action.download");
                intent.putExtra("filename", fileNameOf(info.url));
                intent.putExtra("filepath", getApkDir());
                intent.putExtra("urlpath", info.url);
                intent.putExtra("md5", info.md5);
                intent.putExtra("type", info.type);
                intent.putExtra("version", info.version);
                intent.putExtra("force", info.force);
                intent.putExtra("size", info.size);
                intent.setPackage(context.getPackageName());
                ServerConfigSync.startServiceSafely(context, intent);
            }
        }
    }

    private boolean hasFlag(int flag, int bit) {
        return (flag & bit) != 0;
    }

    private String fileNameOf(String loadadress) {
        return loadadress.substring(loadadress.lastIndexOf("/") + 1);
    }

    private String getApkDir() {
        StringBuffer apkDir = new StringBuffer(context.getApplicationInfo().dataDir)
                .append(File.separator)
                .append("apk");
        return apkDir.toString();
    }

    private boolean isOnMobileNetwork() {
        boolean mobileNet = false;
        try {
            ConnectivityManager connectionManager = (ConnectivityManager) getService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectionManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    mobileNet = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mobileNet;
    }

    private long getNextUpdateTime() {
        return getPrefs("soUpdate", 0).getLong("NextTime", -1);
    }

    private void saveNextUpdateTime(long time) {
        getPrefs("soUpdate", 0).edit().putLong("NextTime", time).commit();
    }

    private void copyLibrary(String srcLib, String destLib) throws IOException {
        final File destFile = new File(destLib);
        final File parent = destFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        copyFile(new File(srcLib), destFile);
    }

    private void startAlarm() {
        DebugLog.debug(TAG, "startAlarm");
        Intent intent = new Intent(context.getPackageName() + ".action.downloadcomp");
        intent.putExtra("alarmcheck", true);
        PendingIntent pendingIntent = PendingIntent.getService(context, 5,
                intent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pendingIntent);
            try {
                am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+20000, 20000, pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void cancelAlarm() {
        DebugLog.debug(TAG, "cancelAlarm");
        Intent intent = new Intent(context.getPackageName() + ".action.downloadcomp");
        intent.putExtra("alarmcheck", true);
        PendingIntent pendingIntent = PendingIntent.getService(context, 5,
                intent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pendingIntent);
        }
    }
}
