/*
 * A client for a line-based TCP text channel, kept as one instance per ip and port. connect and
 * send post to a private HandlerThread, so sockets are opened and lines are written in call order
 * off the caller's thread. A separate reader thread turns each non-empty incoming line into a
 * message for the reply handler; the message's code depends on the mode set with setMode. close
 * stops both threads, closes the socket and clears the singleton.
 */
package com.galtenor.kxqp.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The old device's side of the text channel of TcpCharServer: one line per message. Each line
 * from the new device goes to the reply handler as message 125, 103 or 118 (by mode, as the
 * server does), with arg1 0 for "from the new device".
 */
public class ClientCharTcp {
    private static final String TAG = "ClientCharTcp";
    private static final int MSG_CONNECT = 1;
    private static final int MSG_SEND = 2;
    private static ClientCharTcp instance;

    private final String ip;
    private final int port;
    private volatile Handler replyHandler;
    /**
     * At -1 until setMode is called; in that state every incoming line is dropped.
     */
    private volatile int mode = -1;
    private final HandlerThread thread;
    private final Handler workHandler;
    private Socket socket;
    private BufferedWriter writer;
    private volatile boolean reading;

    private ClientCharTcp(String ip, int port, Handler handler) {
        this.ip = ip;
        this.port = port;
        this.replyHandler = handler;
        thread = new HandlerThread(TAG);
        thread.start();
        workHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_CONNECT) {
                    openSocket();
                } else if (msg.what == MSG_SEND) {
                    writeLine((String) msg.obj);
                }
            }
        };
    }

    /**
     * The instance for this address; a new address closes the old channel.
     */
    public static synchronized ClientCharTcp getInstance(String ip, int port, Handler handler) {
        // If the ip or port differs, the old instance is closed, and close sets instance to null,
        // so a new one is built below. If the address is the same, the handler argument is
        // ignored; use setReplyHandler to change it.
        if (instance != null && (!TextUtils.equals(instance.ip, ip) || instance.port != port)) {
            instance.close();
        }
        if (instance == null) {
            instance = new ClientCharTcp(ip, port, handler);
        }
        return instance;
    }

    public void setReplyHandler(Handler handler) {
        replyHandler = handler;
    }

    /**
     * @param mode 0 data move, 1 WeChat data move, 2 WeChat photos and files
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void connect() {
        workHandler.sendEmptyMessage(MSG_CONNECT);
    }

    /**
     * Sends one line, after the connection (messages are sent in order on the channel's thread).
     */
    public void send(String message) {
        workHandler.obtainMessage(MSG_SEND, message).sendToTarget();
    }

    private void openSocket() {
        // Connecting again while a live socket exists is a no-op, so repeated connect calls are
        // harmless.
        if (socket != null && socket.isConnected() && !socket.isClosed()) {
            return;
        }
        try {
            socket = new Socket();
            // Gives up after 5000 ms. On failure only a log line is written; writer keeps its
            // previous value, and later sends try again through writeLine.
            socket.connect(new InetSocketAddress(ip, port), 5000);
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // The reader runs on its own thread because readLine blocks, which would hold up sends
            // queued on the work thread.
            reading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readLines(reader);
                }
            }, TAG + "-read").start();
        } catch (IOException e) {
            Log.e(TAG, "connect " + ip + ":" + port + " failed: " + e.getMessage());
        }
    }

    private void readLines(BufferedReader reader) {
        try {
            String line;
            while (reading && (line = reader.readLine()) != null) {
                Handler handler = replyHandler;
                // Mode is read for each line, so setMode affects later lines. For example, mode 1
                // sends code 103 with the line as obj.
                int key = mode == 0 ? 125 : mode == 1 ? 103 : mode == 2 ? 118 : -1;
                if (TextUtils.isEmpty(line) || handler == null || key == -1) {
                    continue;
                }
                Message msg = handler.obtainMessage(key);
                msg.arg1 = 0;
                msg.obj = line;
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
            Log.d(TAG, "read ended: " + e.getMessage());
        }
    }

    /**
     * Runs only on the work thread, so writes never interleave.
     */
    private void writeLine(String message) {
        if (writer == null) {
            openSocket();
        }
        // If no connection could be made, the line is dropped without notice to the caller.
        if (writer == null) {
            return;
        }
        try {
            writer.write(message + "\n");
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "send failed: " + e.getMessage());
        }
    }

    public void close() {
        // The reader stops at the next line or when the socket close below makes readLine throw,
        // which ends that thread with a debug log.
        reading = false;
        // Pending connects and sends are discarded, not flushed.
        workHandler.removeCallbacksAndMessages(null);
        thread.quitSafely();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        synchronized (ClientCharTcp.class) {
            // Cleared only if it still points at this object, so closing a replaced instance
            // leaves the newer one in place.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
