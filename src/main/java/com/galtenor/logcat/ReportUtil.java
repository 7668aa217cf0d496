/*
 * Sends text fields and files to a server as one multipart/form-data POST and reports whether the
 * server replied "ok". It also builds a plain-text summary of the app and device, checks whether
 * the active network is Wi-Fi, and handles temp files named by adding "w" to a source path.
 * uploadFiles writes the field parts from buildFormFields first, then one part per file, then the
 * closing delimiter. Every part and the Content-Type header share one static boundary. The temp
 * helpers are meant to be used in order: write to getTempFilePath, then commitTempFile renames
 * that file over the source.
 */
package com.galtenor.logcat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ReportUtil {

    /**
     * Generated once when the class loads, so every request from this process uses the same
     * boundary; the header value and each part delimiter must match it exactly.
     */
    private static final String boundary = UUID.randomUUID().toString();

    public static UploadResult uploadFiles(String url,
                                           Map<String, String> fields, Map<String, File> files) throws IOException {
        HttpURLConnection httpConn = null;
        UploadResult uploadResult = new UploadResult();
        try {
            httpConn = (HttpURLConnection) new URL(url).openConnection();
            httpConn.setRequestMethod("POST");
            // Read and connect timeouts are both 8 seconds (8 * 1000 ms).
            httpConn.setReadTimeout(8 * 1000);
            httpConn.setConnectTimeout(8 * 1000);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setUseCaches(false);
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            httpConn.setRequestProperty("Charset", "UTF-8");
            httpConn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);

            DataOutputStream writer = new DataOutputStream(httpConn.getOutputStream());

            // Field parts are written first, so on the wire all text fields come before any file
            // part.
            String formFields = buildFormFields(fields);
            writer.write(formFields.getBytes("UTF-8"));
            writer.flush();

            // upload
            StringBuilder sb = new StringBuilder();
            // Each file becomes a part named "uploadfile" whose filename is the map key; the part
            // has no Content-Type header of its own.
            for (Map.Entry<String, File> entry : files.entrySet()) {
                // form-data begin
                sb.append("--");
                sb.append(boundary);
                sb.append("\r\n");
                sb.append("Content-Disposition: form-data; "
                        + "name=\"uploadfile\"; filename=\""
                        + entry.getKey() + "\"\r\n");
                sb.append("\r\n");
                writer.write(sb.toString().getBytes("UTF-8"));
                writer.flush();

                // The stream is closed whether the read completes or fails.
                InputStream is = new FileInputStream(entry.getValue());
                try {
                    byte[] buffer = new byte[4096];
                    int bytes;
                    while ((bytes = is.read(buffer)) != -1) {
                        writer.write(buffer, 0, bytes);
                    }
                } finally {
                    is.close();
                }
                // form-data end
                writer.writeBytes("\r\n");
                // Clearing the builder keeps the next entry's header from carrying this entry's
                // text.
                sb.setLength(0);
            }

            // The closing delimiter is the boundary wrapped in "--" on both sides, followed by
            // CRLF; it ends the whole body.
            writer.writeBytes("--" + boundary + "--\r\n");
            writer.flush();
            writer.close();

            // Reading the status waits for the server's reply; an IOException here or earlier goes
            // to the caller after the finally block disconnects.
            int responseCode = httpConn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                InputStream is = httpConn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder result = new StringBuilder();
                String line = "";
                // readLine strips line breaks and the lines are joined, so "ok\n" or "OK" gives
                // resultCode 1, while "error\n" gives 0 with message "error".
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                String message = result.toString();
                if ("ok".equalsIgnoreCase(message)) {
                    uploadResult.resultCode = 1;
                } else {
                    uploadResult.resultCode = 0;
                    uploadResult.message = message;
                }
            } else {
                // Any status other than 200 gives resultCode 0 and leaves message null.
                uploadResult.resultCode = 0;
            }
        } catch (IOException e) {
            // The exception is rethrown unchanged; the finally block still runs disconnect.
            throw e;
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return uploadResult;
    }

    private static String buildFormFields(Map<String, String> fields) {
        // Returning an empty string keeps the caller's write call valid with no fields.
        if (fields == null || fields.size() == 0) return "";

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n");
            sb.append("Content-Type: text/plain; charset=utf-8\r\n");
            sb.append("Content-Transfer-Encoding: 8bit\r\n");
            sb.append("\r\n");
            sb.append(field.getValue());
            sb.append("\r\n");
        }

        return sb.toString();

    }

    /**
     * resultCode is 1 only for a 200 reply whose body equals "ok" ignoring case; message is set
     * only for a 200 reply with any other body.
     */
    static class UploadResult {
        //0  上传失败  不为1就直接走失败的流程
        int resultCode;
        //上传失败 返回的消息
        String message;

        public UploadResult() {
        }
    }

    public static String getDeviceInfo(Context context) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        pw.print("pkgName: ");
        pw.println(context.getPackageName());

        long uploadTime = System.currentTimeMillis();
        // The pattern gives a four-digit year, two-digit month and day, then 24-hour time, taken
        // at the moment of the call.
        String timeStr = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA).format(new Date(uploadTime));
        pw.print("time: ");
        pw.println(timeStr);

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;

            if (metaData != null) {
                // Bundle.getInt returns 0 when the key is absent or not an int, so missing channel
                // ids print as 0.
                int mainChId = metaData.getInt("MainChId");//获取一个Application标签下meta-data的设置int值
                int subChId = metaData.getInt("SubChId");
                pw.print("mainChId: ");
                pw.println(mainChId);
                // Each channel value prints on its own line.
                pw.print("subChId: ");
                pw.println(subChId);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        pw.print("apk: ");
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The apk line is the version name and the version code joined by an underscore.
        pw.print(pi.versionName);
        pw.print('_');
        pw.println(pi.versionCode);

        pw.print("sdk: ");
        pw.print(android.os.Build.VERSION.RELEASE);
        pw.print("_");
        // The release string and the API level are joined by an underscore, so release "10" at
        // level 29 prints "sdk: 10_29".
        pw.println(android.os.Build.VERSION.SDK_INT);

        // V, B and M label the manufacturer, brand and model values, one per line.
        pw.print("V: ");
        pw.println(android.os.Build.MANUFACTURER);
        pw.printf("B: ");
        pw.println(android.os.Build.BRAND);
        pw.print("M: ");
        pw.println(android.os.Build.MODEL);
        pw.print("CPU: ");
        pw.println(android.os.Build.CPU_ABI);

        return sw.toString();
    }

    // 是否连接wifi
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        // False when there is no active network, and also when the active network is of any type
        // other than Wi-Fi.
        return (activeNetInfo != null) && (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * 获取临时文件路径
     */
    public static String getTempFilePath(String srcPath) {
        // For example, "/data/log.txt" becomes "/data/log.txtw".
        return srcPath + "w";
    }

    /**
     * 重命名
     */
    public static void commitTempFile(String srcPath) {
        final String tmpPath = getTempFilePath(srcPath);
        final File tmpfile = new File(tmpPath);
        // If no temp file exists, the call does nothing and the source file is left as it is.
        if (tmpfile.exists()) {
            tmpfile.renameTo(new File(srcPath));
        }
    }

    /**
     * 检查是否为临时文件
     *
     * @return true if the file path ends with 'w', otherwise false.
     */
    public static boolean isTempFile(String srcPath) {
        // Every check is logged at debug level with the current thread name and the path.
        Log.d("logcat-reporter", String.format("UploadFileUtil/isMaskFile:thread(%s) filePath(%s)", Thread.currentThread().getName(), srcPath));
        // Null or empty paths are never temp files; any other path ending in "w" matches, even if
        // getTempFilePath did not make it.
        if (!TextUtils.isEmpty(srcPath)) {
            return srcPath.endsWith("w");
        }
        return false;
    }
}
