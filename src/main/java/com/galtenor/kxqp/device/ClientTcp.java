/*
 * Sends one file per request to a peer over a new TCP connection, on its own background thread,
 * and reports progress and outcome as Messages to a reply handler that can be swapped. getInstance
 * keeps one shared instance, closing and replacing it when the ip or port changes. Each send is
 * posted to the work thread, so queued sends run one after another. sendFile writes the path, the
 * length and the raw bytes, and notifyReply turns each rise in percentage and the final result
 * into a Message. close drops queued sends, stops the thread, closes any open socket and clears
 * the shared instance if it still points here.
 */
package com.galtenor.kxqp.device;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.VersionManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The old device's side of TcpFileReceiver: sends one file per connection as its path (UTF), its
 * length (long) and its bytes. The settings archive (movedata.zip) reports progress 112, success
 * 109 and failure 110 to the reply handler; the WeChat archive (weixinPhoto.zip) 110, 107 and 108.
 * The progress is a percentage in a Long.
 */
public class ClientTcp {
    private static final String TAG = "ClientTcp";
    /**
     * The shared instance; getInstance and close both change it while holding the class lock.
     */
    private static ClientTcp instance;

    private final String ip;
    private final int port;
    /**
     * Volatile because setReplyHandler writes it from the caller's thread while notifyReply reads
     * it on the work thread.
     */
    private volatile Handler replyHandler;
    private final HandlerThread thread;
    private final Handler workHandler;
    /**
     * The socket of the send in progress, kept in a field so that close, called from another
     * thread, can close it and make a blocked connect or write fail.
     */
    private volatile Socket socket;

    private ClientTcp(String ip, int port, Handler handler) {
        this.ip = ip;
        this.port = port;
        this.replyHandler = handler;
        thread = new HandlerThread(TAG);
        thread.start();
        workHandler = new Handler(thread.getLooper());
    }

    public static synchronized ClientTcp getInstance(String ip, int port, Handler handler) {
        // A different ip or port closes the old instance, which sets the field to null, so the
        // next check builds a new one. With the same ip and port the instance is reused and the
        // handler passed in is ignored; setReplyHandler is the way to change it.
        if (instance != null && (!TextUtils.equals(instance.ip, ip) || instance.port != port)) {
            instance.close();
        }
        if (instance == null) {
            instance = new ClientTcp(ip, port, handler);
        }
        return instance;
    }

    public void setReplyHandler(Handler handler) {
        replyHandler = handler;
    }

    /**
     * Connects to the new device and sends the settings archive.
     */
    public void connect() {
        sendSettingData();
    }

    public void sendSettingData() {
        final String path = VersionManager.getInstance().getDataDirPath() + "movedata.zip";
        // The three codes are this archive's progress, success and failure codes.
        post(path, 112, 109, 110);
    }

    public void sendWeChatData() {
        final String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "tencent"
                + File.separator + "MicroMsg" + File.separator + "weixinPhoto.zip";
        // The three codes are this archive's progress, success and failure codes.
        post(path, 110, 107, 108);
    }

    /**
     * Sends run on the work thread; once close has quit its looper, Handler.post returns false and
     * the send never runs.
     */
    private void post(final String path, final int progressCode, final int successCode, final int failCode) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean sent = sendFile(new File(path), progressCode);
                // The result is sent after all of this send's progress messages, because both are
                // sent from this thread in order.
                notifyReply(sent ? successCode : failCode, null);
            }
        });
    }

    boolean sendFile(File file, int progressCode) {
        FileInputStream in = null;
        try {
            // A missing file gives length 0, but the FileInputStream constructor then throws
            // FileNotFoundException, an IOException, so the send reports failure.
            long length = file.length();
            in = new FileInputStream(file);
            socket = new Socket();
            // Gives up if no connection is made within 5000 ms.
            socket.connect(new InetSocketAddress(ip, port), 5000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // writeUTF rejects a path longer than 65535 encoded bytes with an IOException, so such
            // a send fails.
            out.writeUTF(file.getAbsolutePath());
            out.writeLong(length);
            byte[] buffer = new byte[8192];
            long sent = 0;
            long lastProgress = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                sent += n;
                // Whole percent, rounded down. Example: a 20000-byte file gives 40 after the first
                // 8192 bytes (819200 / 20000), 81 after 16384 and 100 after 20000. The length == 0
                // case avoids dividing by zero.
                long progress = length == 0 ? 100 : sent * 100 / length;
                // A message is sent only when the percentage rises, so a large file does not flood
                // the handler.
                if (progress > lastProgress) {
                    lastProgress = progress;
                    notifyReply(progressCode, progress);
                }
            }
            out.flush();
            // Closing the output side tells the receiver the stream has ended before the socket is
            // closed.
            socket.shutdownOutput();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "send " + file + " failed: " + e.getMessage());
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private void notifyReply(int what, Long progress) {
        Handler handler = replyHandler;
        if (handler == null) {
            return;
        }
        // Drops any message with the same code that has not been delivered yet, so a slow handler
        // sees only the newest progress.
        handler.removeMessages(what);
        Message msg = handler.obtainMessage(what);
        msg.obj = progress;
        handler.sendMessage(msg);
    }

    public void close() {
        // Queued sends are removed before the thread quits; a send that is already running goes on
        // until the socket is closed below and its next write fails.
        workHandler.removeCallbacksAndMessages(null);
        thread.quitSafely();
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
        // Clears the shared instance only if it is this one, so closing an instance that was
        // already replaced does not drop the newer one.
        synchronized (ClientTcp.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
