/*
 * Listens on a TCP port on its own background looper thread, accepts one connection per start
 * request, and saves the single file sent over it, reporting through a caller-supplied Handler.
 * startReceiveFile posts message 101 to the worker, which binds the server socket if needed,
 * signals PRE_RECEIVE for type 0, blocks in accept, then calls receiveFile. The receive type from
 * setReceiveType picks the target folder and which message codes the callback handler gets: the
 * unsuffixed ones for type 0, the "2" ones for type 1. Set the type and handler before
 * startReceiveFile; release stops the thread and closes the server socket.
 */
package com.galtenor.kxqp.device;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.galtenor.app.VersionManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpFileReceiver {
    private static final String TAG = "ServerTcp";
    private static final int PRE_RECEIVE = 121;
    private static final int ERROR = 108;
    private static final int ERROR2 = 106;
    private static final int PROGRESS_UPDATE = 113;
    private static final int PROGRESS_UPDATE2 = 111;
    private static final int SUCCESS = 107;
    private static final int SUCCESS2 = 105;

    /**
     * Starting port; the bind fallback below increments it, so after a successful fallback it
     * holds the port actually bound.
     */
    public int port = 52000;
    /**
     * Shared receiver; release clears it so the next getInstance builds a new one with a fresh
     * worker thread.
     */
    private static TcpFileReceiver instance;
    private final HandlerThread workerThread;
    private final Handler messageHandler;
    private Handler callbackHandler;
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private boolean enabled = true;
    private int receiveType = 0;
    private DataInputStream inputStream;
    private FileOutputStream fileStream;
    /**
     * Kept as a field so the completion check after the read loop sees the last percentage; reset
     * to 0 once that check has run.
     */
    private long progress;

    private TcpFileReceiver(Handler handler) {
        callbackHandler = handler;
        workerThread = new HandlerThread("ServerTcp");
        workerThread.start();
        messageHandler = new Handler(workerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only message 101 does work, and it runs on the worker thread, so accept and the
                // whole transfer block that thread while later messages wait.
                if (msg.what == 101) {
                    boolean receiveflag = false;
                    try {
                        // The server socket is reused across receives and created only when it is
                        // absent or closed.
                        if (serverSocket == null || serverSocket.isClosed()) {
                            serverSocket = new ServerSocket();
                            // Must be set before bind; it lets the port be rebound while an
                            // earlier connection is still in TIME_WAIT.
                            serverSocket.setReuseAddress(true);
                            try {
                                serverSocket.bind(new InetSocketAddress(port));
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d(TAG, "serverTcp exception = " + e.getMessage() + " : " + port);
                                // Tries each port from port+1 upward until a bind succeeds, e.g.
                                // 52000 busy, then 52001. If every attempt fails the loop ends at
                                // 65535 with the socket unbound, and accept below throws.
                                for (port += 1; port < 65535; port++) {
                                    try {
                                        serverSocket.bind(new InetSocketAddress(port));
                                        break;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        Log.d(TAG, "serverTcp exception = " + ex.getMessage() + " : " + port);
                                    }
                                }
                            }

                        }
                        // Notifications here go to the current callback handler
                        if (callbackHandler != null) {
                            // Tells the handler the receiver is about to wait for a sender, for
                            // type 0 only; removeMessages first leaves a single pending copy.
                            if (receiveType == 0) {
                                callbackHandler.removeMessages(PRE_RECEIVE);
                                callbackHandler.sendEmptyMessage(PRE_RECEIVE);
                            }
                        }
                        // Blocks until a sender connects; receiveflag then records that a
                        // connection exists.
                        clientSocket = serverSocket.accept();
                        receiveflag = true;
                        receiveFile(receiveType);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callbackHandler != null) {
                            if (receiveType == 0) {
                                // For type 0, failures before a connection (bind, or accept
                                // aborted when release closes the socket) are not reported; type 1
                                // reports them either way.
                                if (receiveflag) {
                                    callbackHandler.removeMessages(ERROR);
                                    callbackHandler.sendEmptyMessage(ERROR);
                                }
                            } else if (receiveType == 1) {
                                callbackHandler.removeMessages(ERROR2);
                                callbackHandler.sendEmptyMessage(ERROR2);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * The handler is used only when the instance is first created; later calls return the existing
     * receiver with its handler unchanged, so setCallbackHandler is the way to redirect
     * notifications.
     */
    public static TcpFileReceiver getInstance(Handler handler) {
        if (instance == null) {
            synchronized (TcpFileReceiver.class) {
                if (instance == null) {
                    instance = new TcpFileReceiver(handler);
                }
            }
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void release() {
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (workerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                workerThread.quitSafely();
            } else {
                workerThread.quit();
            }
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (callbackHandler != null) {
            if (receiveType == 0) {
                callbackHandler.removeMessages(PRE_RECEIVE);
            }
        }
        instance = null;
    }

    public void startReceiveFile() {
        Log.d(TAG, "startReceiveFile");
        if (messageHandler != null) {
            // Removing first collapses repeated start calls into one pending 101, but a new 101
            // still queues behind an accept that is already blocking.
            messageHandler.removeMessages(101);
            messageHandler.sendEmptyMessage(101);
        }
    }

    public void setCallbackHandler(Handler handler) {
        this.callbackHandler = handler;
    }

    public void setReceiveType(int type) {
        receiveType = type;
    }

    /**
     * Reads a readUTF name (two-byte length plus bytes), an 8-byte big-endian length, then raw
     * bytes until the sender closes the stream. The declared length only drives progress and the
     * final check; reading stops at end of stream, not at fileLength.
     */
    public void receiveFile(int type) {
        Log.d(TAG, "receiveFile " + type);
        try {
            inputStream = new DataInputStream(clientSocket.getInputStream());
            String fileName = inputStream.readUTF();
            long fileLength = inputStream.readLong();
            Log.d(TAG, "fileName = " + fileName + ", fileLength = " + fileLength);
            long transLen = 0;
            // The sender's path names the file; it is written into the folder that this receive type reads.
            File folder = type == 0 ? new File(VersionManager.getInstance().getDataDirPath())
                    : new File(Environment.getExternalStorageDirectory(), "tencent" + File.separator + "MicroMsg");
            // Only the last path component is kept, e.g. "a/b/x.db" becomes folder/x.db; the
            // canonical check then rejects names such as ".." that still resolve outside the
            // folder.
            File file = new File(folder, new File(fileName).getName()).getCanonicalFile();
            if (!folder.getCanonicalFile().equals(file.getParentFile())) {
                throw new IOException("file name outside its folder: " + fileName);
            }
            // Deletes an existing file before writing; otherwise creates any missing parent
            // folders so the output stream can open.
            if (file.exists()) {
                file.delete();
            } else if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            fileStream = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            long lastProgress = 0;
            // Each chunk arms a 5-second delayed ERROR (or ERROR2) before the disk write and
            // cancels it after, so only a write stalling that long reports an error; waiting on
            // the network is not timed.
            long timeout = 5000L;
            while ((length = inputStream.read(buffer)) != -1) {
                transLen += length;
                if (callbackHandler != null) {
                    // Integer percentage of the declared length, e.g. 4096 of 8192 bytes gives 50;
                    // a declared length of 0 or less gives 100 at once. Only rises are posted, and
                    // removeMessages drops an unhandled update so the handler sees the latest; obj
                    // is a boxed Long.
                    progress = fileLength > 0 ? transLen * 100 / fileLength : 100;
                    if (progress > lastProgress) {
                        lastProgress = progress;
                        Log.d(TAG, "progress = " + progress + ", transLen = " + transLen + ", fileLength = " + fileLength);
                        if (type == 0) {
                            callbackHandler.removeMessages(PROGRESS_UPDATE);
                            Message message = callbackHandler.obtainMessage(PROGRESS_UPDATE);
                            message.obj = progress;
                            callbackHandler.sendMessage(message);
                        } else if (type == 1) {
                            callbackHandler.removeMessages(PROGRESS_UPDATE2);
                            Message message = callbackHandler.obtainMessage(PROGRESS_UPDATE2);
                            message.obj = progress;
                            callbackHandler.sendMessage(message);
                        }
                    }
                }

                if (callbackHandler != null) {
                    if (type == 0) {
                        callbackHandler.removeMessages(ERROR);
                        callbackHandler.sendEmptyMessageDelayed(ERROR, timeout);
                    } else if (type == 1) {
                        callbackHandler.removeMessages(ERROR2);
                        callbackHandler.sendEmptyMessageDelayed(ERROR2, timeout);
                    }
                }

                fileStream.write(buffer, 0, length);
                fileStream.flush();

                if (callbackHandler != null) {
                    if (type == 0) {
                        callbackHandler.removeMessages(ERROR);
                    } else if (type == 1) {
                        callbackHandler.removeMessages(ERROR2);
                    }
                }
            }
            Log.d(TAG, "----receive file <" + fileName + ">success-------");

            if (callbackHandler != null) {
                // Success needs the percentage at exactly 100 or the byte count equal to the
                // declared length. A sender closing after 8000 of 8192 bytes gives 97 and ERROR;
                // an empty file declared as 0 passes because both counts are 0.
                if (progress == 100 || transLen == fileLength) {
                    if (type == 0) {
                        callbackHandler.removeMessages(SUCCESS);
                        callbackHandler.sendEmptyMessage(SUCCESS);
                    } else if (type == 1) {
                        callbackHandler.removeMessages(SUCCESS2);
                        callbackHandler.sendEmptyMessage(SUCCESS2);
                    }
                } else {
                    if (type == 0) {
                        callbackHandler.removeMessages(ERROR);
                        callbackHandler.sendEmptyMessage(ERROR);
                    } else if (type == 1) {
                        callbackHandler.removeMessages(ERROR2);
                        callbackHandler.sendEmptyMessage(ERROR2);
                    }
                }
                // Reset so the next file's completion check does not see this file's 100.
                progress = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callbackHandler != null) {
                if (type == 0) {
                    callbackHandler.removeMessages(ERROR);
                    callbackHandler.sendEmptyMessage(ERROR);
                } else if (type == 1) {
                    callbackHandler.removeMessages(ERROR2);
                    callbackHandler.sendEmptyMessage(ERROR2);
                }
            }
        } finally {
            // Closing the socket's input stream also closes the socket itself, ending this
            // connection before the next accept.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileStream != null) {
                    fileStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
