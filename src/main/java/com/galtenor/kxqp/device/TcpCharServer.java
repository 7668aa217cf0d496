/*
 * Runs a single-client TCP text server on a HandlerThread and relays each received line to a
 * caller-supplied Handler. startServer() posts an init message, and the worker binds a
 * ServerSocket from port 53000 upward, notifies the callback, then blocks in accept(). When a
 * client connects, handleClient() stores the writer and starts a separate thread that reads lines
 * and forwards them with a message code chosen by clientMode. sendMessage() posts text to the same
 * worker, so it is written only after accept() has returned. release() stops the worker, closes
 * both sockets and clears the singleton.
 */
package com.galtenor.kxqp.device;

import android.annotation.TargetApi;
import android.os.Build;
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
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 类功能：服务器实现
 */

public class TcpCharServer {
    /**
     * Worker message: bind if needed, then accept one client.
     */
    private static final int MSG_TCP_SERVER_INIT = 100;
    /**
     * Worker message: write msg.obj to the client as one line.
     */
    private static final int MSG_SERVER_READY = 101;
    /**
     * Sent to the callback once the server socket is set up, before any client connects.
     */
    private static final int MSG_SOCKET_CONNECT_SUCCESS = 124;
    /**
     * Callback codes for incoming lines, chosen by clientMode 0, 1 and 2 in that order: 125, 103
     * and 118.
     */
    private static final int MSG_SERVER_COMPLETE = 125;
    private static final int MSG_SERVER_BACK_UP = 103;
    private static final int MSG_SERVER_IS_CLIENT = 118;

    /**
     * Starts at 53000 and ends at the port actually bound, which is settled only by the time
     * MSG_SOCKET_CONNECT_SUCCESS is sent.
     */
    public int port = 53000;
    private Handler callback;
    /**
     * Only the latest accepted client is kept, and writer belongs to that client.
     */
    private Socket clientSocket;
    private ServerSocket serverSocket;
    private boolean listening = true;
    private boolean reading = true;
    private BufferedWriter writer;

    private final HandlerThread thread;
    private final Handler workHandler;
    private static TcpCharServer instance;
    /**
     * -1 until setClientMode() is called. Any value other than 0, 1 or 2 makes the reader thread
     * stop at the first non-empty line.
     */
    private int clientMode = -1;

    private TcpCharServer(final Handler callback) {
        Log.d("ServerCharTcp", "serverCharTcp constructor");
        this.callback = callback;
        thread = new HandlerThread("ServerCharTcp");
        thread.start();
        // All socket setup and writes run on this one looper, so a write queued while accept()
        // blocks waits until a client connects.
        workHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_TCP_SERVER_INIT:
                        try {
                            // An already open socket is reused, so a repeated init only accepts
                            // another client.
                            if (serverSocket == null || serverSocket.isClosed()) {
                                serverSocket = new ServerSocket();
                                // Address reuse lets a restarted server bind a port whose earlier
                                // connection is still in TIME_WAIT.
                                serverSocket.setReuseAddress(true);
                                try {
                                    serverSocket.bind(new InetSocketAddress(port));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.d("ServerCharTcp", "ServerCharTcp exception = " + e.getMessage() + " : " + port);
                                    port++;
                                    // 绑定失败时依次尝试后面的端口号
                                    while (port < 65535) {
                                        try {
                                            serverSocket.bind(new InetSocketAddress(port));
                                            break;
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                            Log.d("ServerCharTcp", "ServerCharTcp exception = " + e1.getMessage() + " : " + port);
                                            port++;
                                        }
                                    }
                                }

                            }
                            if (callback != null) {
                                callback.removeMessages(MSG_SOCKET_CONNECT_SUCCESS);
                                callback.sendEmptyMessage(MSG_SOCKET_CONNECT_SUCCESS);
                            }
                            // Blocks the worker thread until a client connects or release() closes
                            // the socket.
                            clientSocket = serverSocket.accept();
                            handleClient(clientSocket);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case MSG_SERVER_READY:
                        if (writer != null) {
                            try {
                                // Newline-terminated so the client reads it as one line.
                                writer.write(msg.obj + "\n");
                                writer.flush();
                                Log.d("ServerCharTcp", "bufferedWriter " + msg.obj);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Drops queued work and stops the worker. It closes both sockets so that blocked accept() or
     * readLine() calls throw, and clears the singleton so getInstance() builds a new server.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void release() {
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
        }
        if (thread != null) {
            // quitSafely() needs API 18; older versions use quit(), which drops pending messages.
            if (Build.VERSION.SDK_INT >= 18) {
                thread.quitSafely();
            } else {
                thread.quit();
            }
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (callback != null) {
            callback.removeMessages(MSG_SOCKET_CONNECT_SUCCESS);
        }
        instance = null;
    }


    /**
     * 初始化服务器
     */
    public void startServer() {
        Log.d("ServerCharTcp", "initServerTcp");
        if (workHandler != null) {
            // Removing first keeps at most one init message pending.
            workHandler.removeMessages(MSG_TCP_SERVER_INIT);
            workHandler.sendEmptyMessage(MSG_TCP_SERVER_INIT);
        }
    }


    /**
     * 初始化服务器回复
     */
    private void handleClient(Socket socket) {
        Log.d("ServerCharTcp", "responseClientMsg");
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Stored for later MSG_SERVER_READY writes; each new client replaces it.
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            // Every connection first receives this greeting line.
            writer.write("connect server success" + "\n");
            writer.flush();
            // Returns right after starting the reader thread, which frees the worker for queued
            // writes.
            readClientMessages(in);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("ServerCharTcp", "responseClientMsg EXCEPTION " + e.getMessage());
        }
    }


    private void readClientMessages(final BufferedReader reader) {
        Log.d("ServerCharTcp", "handleClientMsg");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // reading is never cleared in this class, so the loop ends only by returning on
                // end of stream, on an IOException, or on an unmapped clientMode.
                while (reading) {
                    try {
                        String pcMesage = reader.readLine();
                        // null means the client closed its side of the connection.
                        if (pcMesage == null) {
                            // 客户端已断开连接
                            closeClient(reader);
                            return;
                        }
                        // Empty lines are dropped without a callback.
                        if (!TextUtils.isEmpty(pcMesage)) {
                            Log.d("ServerCharTcp", "receive msg from client = " + pcMesage);
                            if (callback != null) {
                                int key = -1;
                                // clientMode is read for each line, so setClientMode() changes the
                                // code used for later lines.
                                switch (clientMode) {
                                    case 0:
                                        key = MSG_SERVER_COMPLETE;
                                        break;
                                    case 1:
                                        key = MSG_SERVER_BACK_UP;
                                        break;
                                    case 2:
                                        key = MSG_SERVER_IS_CLIENT;
                                        break;
                                }
                                if (key == -1) {
                                    return;
                                }
                                Message msg = callback.obtainMessage(key);
                                // Every forwarded message has arg1 = 1 and the line in obj.
                                msg.arg1 = 1;
                                msg.obj = pcMesage;
                                callback.sendMessage(msg);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("ServerCharTcp", "handleClientMsg exception = " + e.getMessage());
                        closeClient(reader);
                        return;
                    }
                }
            }
        }).start();
    }

    /**
     * Only the reader is closed here; the sockets are closed by release().
     */
    private void closeClient(BufferedReader reader) {
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback is used only when the instance is first created. Later calls get the same
     * server and need setCallback() to change it.
     */
    public static TcpCharServer getInstance(Handler callback) {   //单例
        if (instance == null) {
            synchronized (TcpCharServer.class) {
                if (instance == null) {
                    instance = new TcpCharServer(callback);
                }
            }
        }
        Log.d("ServerCharTcp", "getInstance");
        return instance;
    }

    /**
     * Takes effect for later lines and status messages, since both read the field at the time they
     * are sent.
     */
    public void setCallback(Handler callback) {
        this.callback = callback;
    }

    public void setClientMode(int clientMode) {
        this.clientMode = clientMode;
    }

    /**
     * Pending writes are removed first, so when several are queued (for example while accept() is
     * still blocking), only the newest unsent message is written.
     */
    public void sendMessage(String message) {
        Log.d("ServerCharTcp", "sendMessage " + message);
        workHandler.removeMessages(MSG_SERVER_READY);
        Message msg = workHandler.obtainMessage(MSG_SERVER_READY);
        msg.obj = message;
        workHandler.sendMessage(msg);
    }
}
