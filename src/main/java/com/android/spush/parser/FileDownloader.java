/*
 * Downloads a URL to a local path on a background thread, then checks the saved file's MD5 against
 * an expected hex digest. start() launches a DownloadTask thread that streams an HTTP 200 body
 * into savePath. Results are posted through a Handler to the thread that built the object. On that
 * thread getFileMd5 hashes the file and the DownloadListener receives onSuccess or onFailure. A
 * bad response code, a thrown exception or an error while closing the streams is also reported
 * through onFailure with a message.
 */
package com.android.spush.parser;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class FileDownloader {

    private String url;

    private String savePath;

    /**
     * Expected digest as hex text; it is compared case-insensitively with the output of
     * getFileMd5.
     */
    private String md5;

    private DownloadListener listener;

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * FileDownloader; every listener callback is posted here, and that thread must have a Looper.
     */
    Handler handler = new Handler();

    /**
     * Only stores the arguments; nothing is fetched until start() is called.
     */
    public FileDownloader(String url, String savePath, String md5, DownloadListener listener) {
        this.url = url;
        this.savePath = savePath;
        this.md5 = md5;
        this.listener = listener;
    }

    /**
     * Each call starts a separate thread and returns at once; the outcome arrives later through
     * the listener.
     */
    public void start() {
        DownloadTask task = new DownloadTask();
        task.start();
    }

    class DownloadTask extends Thread {
        @Override
        public void run() {
            super.run();
            // If any of the three inputs is null or empty, the task ends here and the listener is
            // never called.
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath) || TextUtils.isEmpty(md5)) {
                return;
            }

            Log.d("DownLoadUtil", "start");
            FileOutputStream os = null;
            InputStream inputStream = null;
            HttpURLConnection connection = null;
            try {
                URL u = new URL(url);
                connection = (HttpURLConnection) u.openConnection();
                // Sends the request and blocks until the status line arrives; only 200 counts as
                // success, so any other code, such as 204 or 206, takes the failure branch.
                final int responseCode = connection.getResponseCode();
                Log.d("DownLoadUtil", "responseCode = " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    //如果连接成功，获取远程服务变为服务端的输出流，进行读取流
                    inputStream = connection.getInputStream();
                    //在指定位置创建文件
                    final File file = new File(savePath);
                    // An existing file is removed first; otherwise the parent directories are
                    // created so the FileOutputStream below can open the path.
                    if (file.exists()) {//存在就删除再创建
                        file.delete();
                    } else {
                        //不存在则创建父路径
                        file.getParentFile().mkdirs();
                    }
                    os = new FileOutputStream(file);
                    //写入到本地
                    int len = 0;
                    // Copies in 4 KB chunks until read returns -1 (or 0), writing only the len
                    // bytes actually filled on each pass.
                    byte[] bytes = new byte[1024 * 4];
                    while ((len = inputStream.read(bytes)) > 0) {
                        os.write(bytes, 0, len);
                    }
                    Log.d("DownLoadUtil", "file path = " + file.getAbsolutePath() + ", isDirectory = "
                            + file.isDirectory() + ", isFile = " + file.isFile());
                    Log.d("DownLoadUtil", "\u6d93\u5b2d\u6d47\u7039\u5c7e\u762f");
                    // Hashing and the listener call run on the handler's thread, not on this
                    // download thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String fileMd5 = getFileMd5(file.getAbsolutePath());
                            Log.d("DownLoadUtil", "fileMd5 = " + fileMd5 + ", md5 = " + md5);
                            // Lowercasing both sides lets an uppercase expected digest such as
                            // "9E10..." match the lowercase hex that getFileMd5 produces.
                            if (TextUtils.equals(fileMd5.toLowerCase(), md5.toLowerCase())) {
                                listener.onSuccess();
                            } else {
                                listener.onFailure("md5\u6d93\u5d84\u7af4\u93cd\ufffd");
                            }
                        }
                    });
                    Log.d("DownLoadUtil", "end");
                } else {
                    // responseCode is final so the posted Runnable can read it; the listener
                    // receives a message carrying the numeric code.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure("reponse Code = " + responseCode);
                        }
                    });

                }
            } catch (Exception e) {
                // Covers a malformed URL and I/O errors while connecting or copying; the listener
                // gets getMessage(), which can be null for some exceptions.
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(e.getMessage());
                    }
                });
            } finally {
                // The output file is closed before the input stream; a close error posts its own
                // onFailure, separate from any result already posted.
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(e.getMessage());
                        }
                    });
                }
                // Disconnect comes after both streams are closed and runs even when closing threw.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, a missing file, or any exception while reading or
     * digesting; otherwise it returns the 32-character lowercase hex MD5 of the whole file, read
     * in 1 KB blocks.
     */
    public String getFileMd5(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return null;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            return null;
        }

        byte[] buffer = new byte[1024];
        int len;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
            //获得二进制对象
            byte[] bytes = digest.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // giving a zero-padded byte: 0x0a gives 266, "10a", "0a"; byte -1 gives
                // 255+256=511, "1ff", "ff".
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Both methods are invoked on the handler's thread; at most one result is posted per run,
     * apart from an extra failure posted when closing a stream fails.
     */
    public interface DownloadListener {
        void onSuccess();
        void onFailure(String errMsg);
    }
}
