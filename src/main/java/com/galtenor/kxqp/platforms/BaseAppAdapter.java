/*
 * Abstract list adapter with empty default hooks for adding, refreshing and uninstalling app
 * entries and a null change listener, plus a settable MainFragment reference for subclasses.
 */
package com.galtenor.kxqp.platforms;

import android.widget.BaseAdapter;

import com.galtenor.kxqp.ui.MainFragment;

import java.util.List;

public abstract class BaseAppAdapter extends BaseAdapter {


    public MainFragment mFragment;

    public void addList(List<GaltenorAppInfo> list) {}

    public DataChangeListener getDataChangeListener() {
        return null;
    }

    public void notifyData() {}

    public MainFragment getmFragment() {
        return mFragment;
    }

    public void setmFragment(MainFragment mFragment) {
        this.mFragment = mFragment;
    }

    public void uninstallApp(GaltenorAppInfo data) {}
}
