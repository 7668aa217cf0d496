package com.android.spush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.kxqp.net.http.HttpConfig;
import com.galtenor.kxqp.net.http.HttpRequest;
import com.galtenor.kxqp.net.http.HttpResponse;
import com.galtenor.kxqp.net.http.UrlBuilder;
import com.galtenor.kxqp.util.VersionInfo.ChannelInfo;
import com.galtenor.kxqp.util.VersionInfo.DeviceInfo;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class PushService extends ContextHelper {

    private static final String TAG = "SPushService";
    public static boolean debugEnabled = false;
    public static boolean pushEnabled = true;
    private final static int MSG_REQUEST_PUSH_SHAKEHAND = 1;
    private final static int MSG_REQUEST_PUSH_DETAIL = 2;
    private final static int MSG_REQUEST_PUSH_SAVETODB = 3;

    private String serverUrl = "http://push.example/pushmess.php";
    private List<PushItem> pendingPushes = new ArrayList<PushItem>(5);
    private StringBuffer resultBuffer = new StringBuffer();
    private boolean checkEnabled = true;
    private PushHandler handler;
    private Context mContext;
    private boolean firstRun = true;
    private PushInfoProvider config;

    public PushService(Context context, PushInfoProvider config) {
        super(context);
        this.config = config;
        serverUrl = this.config.getPushUrl(mContext);
        PushUtils.setServiceClassName(this.config.getServiceName(mContext));
        this.mContext = context;
        if (debugEnabled) Log.e(TAG, "onCreate###");
        handler = new PushHandler();
        this.pendingPushes = new LinkedList<PushItem>();
        PushAlarmHelper.start(this.mContext);
    }

    public void scheduleLocalMsg(Context context, int nMsg, int lTime) {
        if (debugEnabled)
            Log.i(TAG, "scheduleLocalMsg nMsg=" + nMsg + ", time = " + lTime);

        handler.removeMessages(nMsg);
        Message msg = handler.obtainMessage(nMsg);
        msg.arg2 = 1;
        handler.sendMessageDelayed(msg, lTime);
    }

    public void onStartCommand(Intent intent, int startId) {
        if (firstRun) {
            firstRun = false;
            Log.d(TAG, "");
            scheduleLocalMsg(mContext, MSG_REQUEST_PUSH_SHAKEHAND, 0);
        }
    }

    public void onDestroy() {
        if (debugEnabled) Log.e(TAG, "onDestroy###");
        PushAlarmHelper.stop(mContext);
        handler.removeCallbacksAndMessages(null);
    }

    public void resetPushAlarm(){
        Log.d(TAG, "resetPushAlarm");
        try {
            Intent i = new Intent(mContext.getPackageName() + ".action.RESET_TIME_ALARM");
            i.setClassName(mContext, PushUtils.getServiceClassName());
            PendingIntent pi = PendingIntent.getService(mContext, 0, i, 0);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            am.set(AlarmManager.RTC, System.currentTimeMillis() + (1 * 60 * 60 * 1000), pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestPushShakehand() {
        Log.d(TAG, "");
        resetPushAlarm();
    }

    public void requestPushData() {
        if (!DeviceInfo.canRequestPush(mContext)) {
            return;
        }

        if (debugEnabled) {
            Toast.makeText(mContext, "pushDetailData", Toast.LENGTH_SHORT).show();
        }
        final HashMap<String,Object> params = new HashMap<String,Object>();
        PushPreferences.setLastPushTime(mContext);
        Runnable runnable = new Runnable() {
            public void run() {
                params.put("chid", ChannelInfo.getMainChId(mContext));
                params.put("subchid", ChannelInfo.getSubChId(mContext));
                params.put("pkg", mContext.getPackageName());
                // 当前apk的版本号
                params.put("", ChannelInfo.getApkVersion(mContext));
                params.put("mainver", ChannelInfo.getCurrentMainVersion(mContext));
                params.put("compver", config.getCompVersion(mContext));
                // 当前apk的版本名字
                params.put("", ChannelInfo.getApkVersionName(mContext));

                params.put("api", android.os.Build.VERSION.SDK_INT);
                params.put("sdkV", android.os.Build.VERSION.RELEASE);
                String brand = DeviceInfo.getBrand();
                params.put("brand", brand.replace(" ", "").toLowerCase().trim());
                String model = DeviceInfo.getModel();
                params.put("model", model.replace(" ", "").toLowerCase().trim());
                String emei = DeviceInfo.getImei(mContext);
                params.put("", emei);

                PackageManager pm = getPackageManager();
                try {
                    PackageInfo wxPackageInfo = pm.getPackageInfo("com.tencent.mm", 0);
                    params.put("wxCode", wxPackageInfo.versionCode);
                    params.put("", wxPackageInfo.versionName);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "exception = " + e.getMessage());
                }

                if(config.isPushEnabled(mContext))
                    params.put("uid", config.getUserId(mContext));

                String ouid = config.getOuid(mContext);
                if (ouid != null) {
                    params.put("ouid", ouid);
                }
                params.put("issl", "1");

                JSONObject data = PushItem.buildIndexJson(mContext);
                Log.d(TAG, "dataJson = " + data);

                String encodeData = Base64.encodeToString(data.toString().getBytes(), Base64.URL_SAFE);

                try {
                    encodeData = URLEncoder.encode(encodeData, "UTF-8");
                    if (debugEnabled) {
                        String decodeData = URLDecoder.decode(encodeData, "UTF-8");
                        Log.v(TAG, "ver encode:" + new String(Base64.decode(decodeData, Base64.URL_SAFE)));
                    }
                    Log.v(TAG, "" + encodeData);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Exception " + e.getMessage());
                }
                params.put("data", encodeData);
                addConfigParams(params);
                String params_url = UrlBuilder.build(serverUrl, params);
                Log.d(TAG, "run: url = " + params_url);
                String result = postRequest(params_url, 15000, 15000);
                try {
                    if (result != null) {
                        Log.d(TAG, "result = " + result);
                        pendingPushes.addAll(PushItem.parseList(result, resultBuffer));

                        //request to save data now
                        savePushesToDb();
                    } else {
                        Log.d(TAG, "handleCheckerShakehandRequest: error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(runnable).start();
        return;
    }

    public void addConfigParams(HashMap<String,Object> params) {
        if (config != null)
            config.addExtras(params);
    }

    private void savePushesToDb() {
        Log.d(TAG, "handleCheckerSaveToDB");
        List<PushItem> list = new ArrayList<PushItem>();
        List<PushItem> temp = new ArrayList<PushItem>();
        list.addAll(pendingPushes);
        pendingPushes.clear();
        for (PushItem item : list) {
            PushDbHelper.getInstance(mContext).insertPushItem(item);
            if (item.getType() != PushItem.THIRD_APP_TYPE) {
                temp.add(item);
            }
        }

        if (temp.size() > 0) {
            //publish intent
            Intent in = new Intent(getPackageName()+".hasNewPushMsg");
            sendBroadcast(in);
        }

        if (debugEnabled) Log.i(TAG, "Asking LBService to impl pushes");
        PushUtils.sendSaveDbOverAlarm(mContext);
    }

    public static String postRequest(final String url, int connTimeout, int readTimeout) {
        HttpConfig httpConfig = new HttpConfig.HttpConfigBuilder()
                .readTimeout(readTimeout)
                .connectTimeout(connTimeout)
                .build();

        HttpRequest httpRequest = new HttpRequest.HttpRequestBuilder()
                .url(url)
                .build();

        HttpResponse httpResponse = httpConfig
                .newCall(httpRequest)
                .execute();
        if(httpResponse.code() == 200) {
            return httpResponse.body().string();
        }
        return null;
    }

    private final class PushHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_PUSH_SHAKEHAND:
                    if (debugEnabled) Log.e(TAG, "MSG_REQUEST_PUSH_SHAKEHAND");
                    requestPushShakehand();
                    break;
                case MSG_REQUEST_PUSH_DETAIL:
                    if (debugEnabled) Log.e(TAG, "MSG_REQUEST_PUSH_DETAIL");
                    break;
                case MSG_REQUEST_PUSH_SAVETODB:
                    if (debugEnabled) Log.e(TAG, "MSG_REQUEST_PUSH_SAVETODB");
                    break;
            }
        }
    }
}
