package com.galtenor.kxqp.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galtenor.app.GameUtilBuild;
import com.galtenor.kxqp.ssl.TlsSocketFactory;
import com.galtenor.kxqp.ssl.TlsTrustManager;
import com.galtenor.kxqp.util.CommonData;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

public class NetUtils {

    private static boolean initialized = false;

    /**
     * 获取当前模式
     *
     * @param context
     */
    public static void fetchDownloadMode(Context context) {
        Log.d("HttpUtils", "getDownloadMode()");
        initSsl();
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpsURLConnection conn = null;
                try {
                    URL url = new URL(CommonData.FILEURL);
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setSSLSocketFactory(createTrustAllSocketFactory());
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    OutputStream out = conn.getOutputStream();
                    String params = "pkg=" + context.getPackageName()
                            + "&versionName=" + getVersionName(context)
                            + "&versionCode=" + getVersionCode(context)
                            + "&mainCh=" + GameUtilBuild.getMainChId(context)
                            + "&subCh=" + GameUtilBuild.getSubChId(context)
                            + "&issl=1";
                    out.write(params.getBytes());
                    out.flush();
                    out.close();
                    int code = conn.getResponseCode();
                    Log.d("HttpUtils", "getResponseCode():" + code);
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStreamReader reader = new InputStreamReader(conn.getInputStream());
                        StringBuilder result = new StringBuilder();
                        char[] buf = new char[1024];
                        int len = 0;
                        while ((len = reader.read(buf)) != -1) {
                            result.append(buf, 0, len);
                        }
                        JSONObject object = new JSONObject(result.toString());
                        Log.d("HttpUtils", object.toString());
                        if ("1".equals((String) object.get("status"))) {
                            String skip = (String) object.get("skip");
                            context.getSharedPreferences("activity_icon_sp_file",
                                    Context.MODE_PRIVATE).edit().putString("wa_download_mode_string",
                                    skip).commit();
                        }
                        reader.close();
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e("HttpUtils", "getDownloadMode", e);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 获取 versionCode
     *
     * @param context
     * @return
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    /**
     * 获取 versionName
     *
     * @param context
     * @return
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    public static void initSsl() {
        if (!initialized) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            initialized = true;
        }
        Log.d("NetUtils", "init inited = " + initialized);
    }

    public static SSLSocketFactory createTrustAllSocketFactory() throws NoSuchAlgorithmException,
            KeyManagementException {
        TrustManager[] trustManagers = new TrustManager[]{new TlsTrustManager()};
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, trustManagers, new SecureRandom());
        return sc.getSocketFactory();
    }
}
