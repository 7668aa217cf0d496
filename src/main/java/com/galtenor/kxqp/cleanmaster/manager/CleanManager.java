package com.galtenor.kxqp.cleanmaster.manager;

import android.os.SystemClock;

import com.galtenor.kxqp.cleanmaster.JunkSummarizer;

import java.util.Locale;

/**
 * Shared state of the WeChat cleaner: the last scan result, where the user came from (for the
 * statistics) and the size format of the screens.
 */
public class CleanManager {
    private static final long DOUBLE_CLICK_INTERVAL = 500;
    private static CleanManager instance;
    private static long lastClickTime;

    private volatile JunkSummarizer cache;
    private int flag;
    private int entrance;

    private CleanManager() {
    }

    public static synchronized CleanManager getInstance() {
        if (instance == null) {
            instance = new CleanManager();
        }
        return instance;
    }

    public JunkSummarizer getCache() {
        return cache;
    }

    public void setCache(JunkSummarizer cache) {
        this.cache = cache;
    }

    /**
     * @param flag the screen the cleaner was opened from (2: the settings of the user center)
     */
    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getStatisticsSource() {
        return flag;
    }

    public void setEntrance(int entrance) {
        this.entrance = entrance;
    }

    public int getEntranceValue() {
        return entrance;
    }

    /**
     * @return true when the previous tap was less than half a second ago
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < DOUBLE_CLICK_INTERVAL;
        lastClickTime = now;
        return fast;
    }

    /**
     * Bytes as B, KB, MB or GB with one decimal above bytes, e.g. 1536 gives "1.5KB".
     */
    public String formatSize(long size) {
        if (size < 1024) {
            return Math.max(size, 0) + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}
