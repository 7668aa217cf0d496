/*
 * Runs a shell command, here logcat, on its own thread and copies its standard output into a file
 * line by line, after an optional header and the device info. start creates the thread once. stop
 * sets the stop flag, interrupts the thread, destroys the process to unblock the read, and then
 * joins the thread, so the file is closed when stop returns. The process field and the stop flag
 * are volatile because the worker thread writes the process and the calling thread writes the
 * flag.
 */
package com.galtenor.logcat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Description: WorkProcess for input stream
 */

class ProcessWorker {

    /**
     * Written on the worker thread after exec and read by stop on the calling thread. If stop runs
     * before exec, the loop still exits at once because of the flag or the interrupt, and the
     * finally block destroys the process.
     */
    private volatile Process process;
    private Context context;
    private Thread thread;
    private String command;
    private String header;
    private String logFilePath;

    /**
     * Set by stop and never cleared.
     */
    private volatile boolean stopped = false;

    public ProcessWorker(Context context, String command, String logFilePath) {
        this.context = context;
        this.command = command;
        this.logFilePath = logFilePath;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void start() {
        // A second start while a thread exists only logs an error. The reporter must be stopped
        // first.
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runLogcat();
                }
            });
            thread.start();
        } else {
            Log.e("logcat-reporter", String.format("ProcessWorker/start:thread(%s) please stop the logcat work before start with same key", Thread.currentThread().getName()));
        }
    }

    // Copies the command's output into the log file until stopped or the output ends
    private void runLogcat() {
        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;
        File logFile = new File(logFilePath);
        try {
            // Creates the file if it is missing. A failure here is only logged, and the open below
            // is tried anyway.
            org.apache.commons.io.FileUtils.touch(logFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Opens the file without append, so any earlier content of the temp file is replaced.
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFilePath)));
            if (!TextUtils.isEmpty(header)) {
                bufferedWriter.write(header + "\n" + "\n");
            }
            // Device info is always written and the header only when it is non-empty; each is
            // followed by a blank line.
            bufferedWriter.write(ReportUtil.getDeviceInfo(context) + "\n" + "\n");

            process = Runtime.getRuntime().exec(command);

            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // The readLine call blocks until a line arrives or the stream ends; stop destroys the
            // process, which ends the stream.
            while (!Thread.interrupted() && !stopped && ((line = bufferedReader.readLine()) != null)) {
                bufferedWriter.write(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Ends the process when the loop stopped because of the flag or an interrupt rather
            // than the end of the stream.
            if (process != null) {
                process.destroy();
            }
        }
    }

    public void stop() {
        stopped = true;
        if (thread == null) {
            Log.e("logcat-reporter", String.format("ProcessWorker/stop:thread(%s) can not stop log without start", Thread.currentThread().getName()));
        } else {
            Thread runningThread = thread;
            runningThread.interrupt();
            // Clearing the field lets start create a new thread later.
            thread = null;
            Process runningProcess = process;
            if (runningProcess != null) {
                runningProcess.destroy();
            }
            // Waits until the worker has flushed and closed the log file.
            try {
                runningThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt status if the join is interrupted; stop then returns
                // without waiting for the file to close.
                Thread.currentThread().interrupt();
            }
        }
    }
}
