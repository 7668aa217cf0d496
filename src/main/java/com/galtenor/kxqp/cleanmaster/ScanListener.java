package com.galtenor.kxqp.cleanmaster;

/**
 * Told about the progress of a junk scan: each file found on the scan thread, the end on the
 * main thread.
 */
public interface ScanListener {
    /**
     * @param category   the category whose total changed
     * @param totalSize  its new total in bytes
     * @param resultType always 0: cleanable junk
     * @param isCanClean whether the category may be deleted without asking
     */
    void onSizeChanged(String category, long totalSize, int resultType, boolean isCanClean);

    void onScanFinished();

    void onPathFound(String path);

    void onItemFound(String category, BaseAppUselessModel model);

    void onProgress();

    void onCancelled();
}
