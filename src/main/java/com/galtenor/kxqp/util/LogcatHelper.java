/*
 * Runs the device `logcat` command on a background thread and appends its output to a daily file
 * in a "log" directory. `createLogDir` picks external storage when it is mounted, otherwise the
 * app's files directory, and stores the path in a static field. `startLogging` reads that path, so
 * `createLogDir` has to run first. `startLogging` creates the dumper thread, opens its file and
 * starts it. `stopLogging` clears the running flag and destroys the logcat process, which ends the
 * thread's blocking read.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.galtenor.app.ServerConfigSync;
import com.galtenor.kxqp.info.DualaidApkInfoUser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogcatHelper {
    /**
     * Doubles as the re-entry guard for `startLogging` and as a live condition in the dumper loop.
     * While it is true, the loop keeps running even after logcat's output ends.
     */
    public static boolean logEnabled = false;
    /**
     * Lazily created by `getInstance` without locking. Only the context passed on the first call
     * is kept; later contexts are ignored.
     */
    private static LogcatHelper INSTANCE = null;
    private static boolean mbDebug = false;
    private static long mStartDumpTime;
    private static String mStrPackageName;
    private static String mLogDir;
    private LogDumper mLogDumper = null;
    private int mPId;
    private Context appContext;

    /**
     * 10 minutes
     */
    private long maxIdleMillis = (long) 10 * 60 * 1000;

    private LogcatHelper(Context context) {
        appContext = context;
        mPId = android.os.Process.myPid();
    }

    public static LogcatHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LogcatHelper(context);
            mStrPackageName = context.getPackageName();
        }
        return INSTANCE;
    }

    /**
     * Builds a new formatter on each call because `SimpleDateFormat` is not thread-safe. The
     * year-month-day result names one log file per day.
     */
    public static String getToday() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(new Date(System.currentTimeMillis()));
    }

    /**
     * The chosen path is kept in the static `mLogDir`, so it is shared by every instance and read
     * later by `startLogging`.
     */
    public void createLogDir(Context context) {
        //如果外部存储器可以用，就使用外部存储器，否则使用内部存储器
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            mLogDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + "log";
        } else {
            mLogDir = context.getFilesDir().getAbsolutePath() +
                    File.separator + "log";
        }
        // Creates the directory when the path is missing or is a plain file. Any missing parent
        // folders are created too.
        File f = new File(mLogDir);
        //如果目录不存在，就创建它
        if (!f.exists() || !f.isDirectory()) {
            f.mkdirs();
        }
    }

    public void startLogging() {
        if (logEnabled) {
            return;
        }
        // This is set before the dumper is constructed, so the constructor always sees
        // `logEnabled` true here and chooses the "logcat -v threadtime" command.
        logEnabled = true;
        if (mLogDumper == null) {
            mLogDumper = new LogDumper(String.valueOf(mPId), mLogDir);
        }
        // The first directory is null, so only the appending "Log-<day>.log" file in `mLogDir` is
        // opened. A null `mLogDir` leaves both streams closed and nothing is written.
        mLogDumper.openFiles(null, mLogDir);
        // With `mbDebug` set, the dumper is built and its file opened, but the thread is not
        // started.
        if (!mbDebug) {
            mLogDumper.start();
        }
    }

    public void stopLogging() {
        if (mLogDumper != null) {
            if (!mbDebug) {
                // stopDumping also destroys logcat, so a thread blocked in read() ends at once.
                mLogDumper.stopDumping();
                // The dumper is dropped because a Java thread cannot be started twice. The next
                // `startLogging` builds a fresh one.
                mLogDumper = null;
            }
            // Clearing this lets a later `startLogging` pass its guard again.
            logEnabled = false;
        }
    }

    /**
     * Builds "MainChId_SubChId_package_version_<day>.log" from the manifest meta-data. For
     * example, ids 3 and 7 give "3_7_<pkg>_<ver>_<day>.log". A missing key reads as 0. If the
     * lookup throws, for example because there is no meta-data bundle, the prefix is empty and the
     * name is just "<day>.log".
     */
    private String buildLogFileName(Context context) {
        String versionString;
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            Bundle bundle =
                    packageManager.getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA).metaData;
            versionString = bundle.getInt("MainChId") + "_"
                    + bundle.getInt("SubChId") + "_"
                    + packageName + "_"
                    + DualaidApkInfoUser.getApkVersion(context) + "_";
        } catch (Exception e) {
            e.printStackTrace();
            versionString = "";
        }
        versionString += (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(System.currentTimeMillis())) + ".log";
        return versionString;
    }

    private class LogDumper extends Thread {
        String command = null;
        /**
         * Volatile so that `stopDumping`, called from another thread, sees the process that `run`
         * started and can destroy it.
         */
        private volatile Process logcatProc;
        private BufferedInputStream mReader = null;
        private volatile boolean mRunning = true;
        private FileOutputStream out = null, outDebug = null;

        private String mPID;

        LogDumper(String pid, String logDir) {
            mPID = pid;
            // The logcat command is fixed here at construction time. Later changes to `logEnabled`
            // do not change which command is run.
            if (logEnabled) {
                command = "logcat -v threadtime";
            } else {
                command = "logcat  | grep \"" + mStrPackageName + "\"";
            }
            Log.d("LogcatHelper", "LogDumper cmds: " + command);
        }

        /**
         * Each stream is opened at most once, because of the null checks. An open failure is
         * printed and leaves the stream null, so writes to it are skipped. The debug file is
         * opened in append mode, so restarts on the same day add to one file.
         */
        void openFiles(String dir, String dirDebug) {
            if (dir != null && out == null) {
                try {
                    out = new FileOutputStream(new File(dir, buildLogFileName(appContext)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (dirDebug != null && outDebug == null) {
                try {
                    Log.d("LogcatHelper", "initFile dirDebug: " + dirDebug + "/" + LogcatHelper.getToday());
                    outDebug = new FileOutputStream(new File(dirDebug, "Log-" + LogcatHelper.getToday() + ".log"), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * The flag is cleared before the process is destroyed, so the loop sees it when the
         * destroyed stream makes `read()` return. The process is read into a local so that `run`
         * nulling the field cannot race the null check.
         */
        void stopDumping() {
            mRunning = false;
            Process runningProc = logcatProc;
            if (runningProc != null) {
                runningProc.destroy();
            }
        }

        @Override
        public void run() {
            try {
                // `exec` splits the command on spaces and does not use a shell.
                logcatProc = Runtime.getRuntime().exec(command);
                mReader = new BufferedInputStream(logcatProc.getInputStream(), 1024);

                long lastActiveTime = System.currentTimeMillis();
                // The banner and common parameters are written only to the named-file stream, not
                // to the debug file.
                if (out != null) {
                    out.write("\n\n=================================================================== start ==================================================================\n\n".getBytes());
                    out.write(("{" + ServerConfigSync.getCommonParams(appContext) + "}").getBytes());
                    out.write(("\n\n").getBytes());
                }

                byte[] buffer = new byte[1024];
                int length = -1;
                // `&&` binds tighter than `||`, so the read always runs first. The loop goes on
                // while running and either data arrived within the idle window or `logEnabled` is
                // true. For example, with `logEnabled` true, a read returning -1 still enters the
                // body, which restarts logcat.
                while (mRunning && ((length = mReader.read(buffer))
                        != -1 && (lastActiveTime - mStartDumpTime)
                        < maxIdleMillis || logEnabled)) {
                    // Re-checked because `stopDumping` may have run while `read()` was blocking.
                    if (!mRunning) {
                        break;
                    }
                    if (length == -1 || length == 0) {
                        if (length == -1) {
                            // At end of stream, while logging is enabled, the old reader is closed
                            // and the process destroyed before a new logcat is launched. Without
                            // this the loop would spin on -1 reads.
                            if (logEnabled) {
                                try {
                                    StreamUtil.closeQuietly(mReader);
                                    if (logcatProc != null) {
                                        logcatProc.destroy();
                                    }
                                } catch (Exception e) {

                                }

                                //重新开始运行
                                logcatProc = Runtime.getRuntime().exec(command);
                                mReader = new BufferedInputStream(logcatProc.getInputStream(), 1024);
                            }
                        }

                        // Skips the writes and the 40 ms pause for an empty or ended read.
                        continue;
                    }

                    try {
                        if (out != null) {
                            out.write(buffer, 0, length);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Output goes to the debug file only while `logEnabled` is true. Chunks
                        // read after `stopLogging` are not written there.
                        if (logEnabled && outDebug != null) {
                            outDebug.write(buffer, 0, length);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The 40 ms pause after each chunk of up to 1024 bytes throttles how often
                        // the file is written. The idle timestamp is refreshed only after the
                        // pause.
                        sleep(40);
                        lastActiveTime = System.currentTimeMillis();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                if (out != null) {
                    out.write("\n\n=================================================================== e n d ===========================================\n\n".getBytes());
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // This cleanup runs however the loop ends, including when `exec` or a write
                // throws. It kills logcat and closes the reader and both files.
                if (logcatProc != null) {
                    logcatProc.destroy();
                    logcatProc = null;
                }
                StreamUtil.closeQuietly(mReader);
                StreamUtil.closeQuietly(out);
                StreamUtil.closeQuietly(outDebug);
            }
        }

    }
}
