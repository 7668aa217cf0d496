package com.galtenor.staticslio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.galtenor.staticslio.bean.StatBean;
import com.galtenor.staticslio.db.BeanStore;
import com.galtenor.staticslio.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The basic statistics of the app: who the client is (application, channel, build, the common
 * fields put with putExtra_common_info) sent to the basic-data url together with an event.
 */
public class StatisticsManager {
    private static StatisticsManager instance;
    private static int productId;
    private static long newUserValidTime;
    private static long checkPeriod;
    private static int maxCheckCount;
    private static boolean logEnabled;
    private static boolean saveToFile;
    private static String basicDataUrl;
    private static String appName;
    private static String channel;
    private static String compileVersion;
    private static int firstStart;

    private final Context context;
    private final Map<String, Object> commonInfo = new LinkedHashMap<>();

    private StatisticsManager(Context context) {
        this.context = context;
    }

    /**
     * A null context before first creation returns null; later contexts are ignored.
     */
    public static synchronized StatisticsManager getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new StatisticsManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public static void setProductId(int id) {
        productId = id;
    }

    /**
     * @param time how long after the first start (ms) a user still counts as new
     */
    public static void setNewUserValidTime(long time) {
        newUserValidTime = time;
    }

    public static void setCheckPeriod(long period, int maxCount) {
        checkPeriod = period;
        maxCheckCount = maxCount;
    }

    public static void enableLog(boolean enable) {
        logEnabled = enable;
    }

    public static void saveToFile(boolean save) {
        saveToFile = save;
    }

    public static void setBasicDataUrl(String url) {
        basicDataUrl = url;
    }

    /**
     * @param first 1 on the first start of the app, else 0
     */
    public static void initBasicInfo(String name, String ch, String compileVer, int first) {
        appName = name;
        channel = ch;
        compileVersion = compileVer;
        firstStart = first;
    }

    public synchronized void putExtra_common_info(String key, Object value) {
        commonInfo.put(key, value);
    }

    synchronized JSONObject buildBasicInfo() throws Exception {
        JSONObject json = new JSONObject();
        json.put("pid", productId);
        json.put("app", appName);
        json.put("ch", channel);
        json.put("cv", compileVersion);
        json.put("first", firstStart);
        json.put("model", Build.MODEL);
        json.put("sdk", Build.VERSION.SDK_INT);
        for (Map.Entry<String, Object> entry : commonInfo.entrySet()) {
            json.put(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        return json;
    }

    /**
     * Sends what was stored since the last upload, with the basic information, on the calling
     * thread; the plugin's loader calls it when it starts the statistics.
     */
    public boolean start() {
        return upLoadBasicInfoStaticDataSyncImmediate("start", channel, 0, false, "start", true);
    }

    /**
     * Sends the basic information with one event to the basic-data url, on the calling thread, and
     * the stored events with it. The answer's "control" lists the events ("category,action") the
     * server collects: they are kept where the statistics thread reads them.
     *
     * @param funId      the event
     * @param statChannel the statistics channel
     * @param type       the kind of data
     * @param newUser    whether the user still counts as new
     * @param action     what happened
     * @param withCommon whether the common fields go along
     * @return true when the server accepted the data (HTTP 200)
     */
    public boolean upLoadBasicInfoStaticDataSyncImmediate(String funId, String statChannel, int type, boolean newUser,
                                                          String action, boolean withCommon) {
        if (basicDataUrl == null) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            JSONObject json = withCommon ? buildBasicInfo() : new JSONObject();
            json.put("funid", funId);
            json.put("statch", statChannel);
            json.put("type", type);
            json.put("new", newUser ? 1 : 0);
            json.put("action", action);
            json.put("time", System.currentTimeMillis());
            BeanStore store = new BeanStore(context);
            List<StatBean> events = store.all();
            JSONArray sent = new JSONArray();
            for (StatBean bean : events) {
                sent.put(new JSONObject().put("category", bean.getCategory()).put("action", bean.getAction())
                        .put("value", bean.getValue()).put("count", bean.getCount()).put("time", bean.getTime()));
            }
            json.put("events", sent);
            conn = (HttpURLConnection) new URL(basicDataUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                store.delete(events);
                keepControl(new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8")).optJSONArray("control"));
            }
            if (logEnabled) {
                Logger.log("StatisticsManager", "upload " + funId + " -> " + code);
            }
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Logger.log("StatisticsManager", "upload failed: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void keepControl(JSONArray control) {
        if (control == null) {
            return;
        }
        SharedPreferences.Editor prefs = context.getSharedPreferences("staticslio_control", Context.MODE_PRIVATE).edit().clear();
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < control.length(); i++) {
            prefs.putString(control.optString(i), "1");
            map.put(control.optString(i), "1");
        }
        prefs.commit();
        StatisticsWorker.getInstance(context).controlMap = map;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
