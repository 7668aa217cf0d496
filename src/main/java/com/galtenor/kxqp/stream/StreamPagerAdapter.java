/*
 * Serves each page's fragment and title straight from a list of StreamChannelBean objects. Because
 * getItemPosition returns POSITION_NONE, every notifyDataSetChanged destroys and recreates all
 * pages, and saveState returns null, so no page state is kept.
 */
package com.galtenor.kxqp.stream;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galtenor.kxqp.stream.bean.StreamChannelBean;

import java.util.ArrayList;
import java.util.List;

public class StreamPagerAdapter extends FragmentStatePagerAdapter {
    private List<StreamChannelBean> items = new ArrayList<>();
    public StreamPagerAdapter(FragmentManager fm, List<StreamChannelBean> items) {
        super(fm);
        this.items = items;
    }

    public void update(List<StreamChannelBean> beans) {
        // A null list keeps the current one, but the pages are still refreshed.
        if (beans != null) items = beans;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int i) {
        return items.get(i).getFragment();
    }

    @Override
    public int getCount() {
        // A null list yields zero pages.
        return items == null ? 0 : items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).getTitle();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
