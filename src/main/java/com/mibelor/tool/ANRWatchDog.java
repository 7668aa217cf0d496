package com.mibelor.tool;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.mibelor.tool.chain.AnrHandlerChain;
import com.mibelor.tool.chain.FileAnrHandler;
import com.mibelor.tool.chain.LogAnrHandler;
import com.mibelor.tool.chain.ReportAnrHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ANRWatchDog extends Thread {
    private Handler handler;
    /**
     * Tried in order; the first handler returning true stops the chain.
     */
    private List<AnrHandlerChain> handlers;
    /**
     * <p>主线程是否仍有未处理的检测消息，因multi threads并发访问所以使用volatile</p>
     *
     * <ul>
     * <li>0 - 主线程已处理检测消息</li>
     * <li>1 - 检测消息已投递到主线程但尚未处理</li>
     * </ul>
     */
    private volatile int pingPending = 0;
    private long lastPingTime = 0;
    /**
     * 是否dump处于运行状态下的线程堆栈
     */
    private boolean dumpAllThreads = false;
    private AnrCallback listener;

    /**
     * Leaves handler, handlers and listener null, so run would fail if this instance were started.
     */
    public ANRWatchDog() {

    }

    public ANRWatchDog(AnrCallback listener) {
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        handlers = new ArrayList<>();
        handlers.add(new ReportAnrHandler(listener));
        handlers.add(new LogAnrHandler(listener));
        handlers.add(new FileAnrHandler(listener));
    }

    public void setDumpAllThreads(boolean dumpAllThreads) {
        this.dumpAllThreads = dumpAllThreads;
    }

    @Override
    public void run() {
        // One cycle every 5 seconds: set the flag, post a reset to the main thread, sleep, then
        // check.
        while (!isInterrupted()) {
            /**
             * 每个周期将pingPending置为1并向主线程投递消息, 5秒后若主线程仍未处理该消息, 则认为发生ANR
             */
            pingPending = 1;
            // Post a runnable to the main thread - could take time for the message to be handled
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pingPending = 0;
                }
            });
            // On the next cycle, check if the main thread handled our runnable
            // We have 5 seconds for the message to be handled before calling a report an ANR
            try {
                // And sleep for an interval
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
                //Interrupted: stop watching
                return;
            }
            // If we have reached a point where we're waiting for the debugger don't report an ANR.
            if (pingPending == 1 && !Debug.isDebuggerConnected() && !Debug.waitingForDebugger()) {
                AnrError error;
                if (dumpAllThreads) {
                    error = AnrError.captureAllThreads();
                } else {
                    error = AnrError.captureMainThread();
                }
                StringWriter traceWriter = new StringWriter();
                PrintWriter writer = new PrintWriter(traceWriter);
                error.printStackTrace(writer);
                String anrTrace = traceWriter.toString();
                for (AnrHandlerChain handler : handlers) {
                    if (handler.handle(error, anrTrace)) {
                        break;
                    }
                }
            }
        }
    }
}
