/*
 * Callback interface with separate hooks for data changes and refreshes.
 */
package com.galtenor.kxqp.platforms;

public interface DataChangeListener {

    /**
     * 数据有改变时的回调
     */
    void onDataChanged();

    /**
     * 数据刷新时的回调
     */
    void onDataRefreshed();
}
