package com.galtenor.kxqp.common;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Locks are keyed by the absolute path of "<name>.lock". The map is a ConcurrentHashMap, as threads
 * lock and release at the same time.
 */
public class FileLockManager {

    private static volatile FileLockManager sInstance;

    private Map<String, FileLock> locks = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, Semaphore> holds = new ConcurrentHashMap<>();

    private FileLockManager() {

    }

    public static FileLockManager getInstance() {
        if (sInstance == null) {
            synchronized (FileLockManager.class) {
                if (sInstance == null) {
                    sInstance = new FileLockManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Blocks until the OS file lock is free. A file lock held by one JVM cannot be taken twice in
     * the same process, so a second thread there first waits on the file's semaphore until the
     * holder releases. The RandomAccessFile stays open while the lock is held.
     */
    public void lock(String fileName) {
        File lockFile = new File(fileName + ".lock");
        if (!lockFile.exists()) {
            try {
                lockFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("FileLockManager", "FileLockManager/lock:" + e.toString());
            }
        }
        holds.putIfAbsent(lockFile.getAbsolutePath(), new Semaphore(1));
        Semaphore hold = holds.get(lockFile.getAbsolutePath());
        hold.acquireUninterruptibly();
        try {
            RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
            FileLock lock = raf.getChannel().lock();
            if (raf.length() > 0) {
                // A holder marked this file before it let it go and deletes it: lock the new one.
                raf.close();
                hold.release();
                lock(fileName);
                return;
            }
            Log.w("FileLockManager", String.format("FileLockManager/lock:thread(%s) lock file(%s)",
                    Thread.currentThread().getName(), fileName));
            locks.put(lockFile.getAbsolutePath(), lock);
        } catch (Exception e) {
            hold.release();
            e.printStackTrace();
            Log.e("FileLockManager", "FileLockManager/lock:" + e.toString());
        }
    }

    /**
     * Does nothing unless the lock file exists and this instance holds its lock. The map entry is
     * removed on release. The file is marked before unlocking and deleted right after, so that a
     * waiter that had opened it sees the mark and locks the file that a new caller makes.
     */
    public void release(String fileName) {
        File lockFile = new File(fileName + ".lock");
        if (lockFile.exists()) {
            FileLock lock = locks.remove(lockFile.getAbsolutePath());
            if (lock != null) {
                try {
                    lock.channel().write(ByteBuffer.wrap(new byte[]{1}), 0);
                    lock.release();
                    boolean deleted = lockFile.delete();
                    Log.d("FileLockManager", String.format("FileLockManager/release:thread(%s) release file(%s) deleted(%s)",
                            Thread.currentThread().getName(), fileName, deleted));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("FileLockManager", "FileLockManager/release:" + e.toString());
                }
                holds.get(lockFile.getAbsolutePath()).release();
            }
        }
    }

}
