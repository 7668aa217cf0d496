/*
 * Holds one stream channel's title and page fragment. getJrttChannelFragment narrows that fragment
 * to JrttChannelFragment, so callers reach list-specific behaviour without casting themselves.
 */
package com.galtenor.kxqp.stream.bean;

import androidx.fragment.app.Fragment;

import com.galtenor.kxqp.stream.JrttChannelFragment;

/**
 * 信息流的一个频道页：标题和页面
 */
public class StreamChannelBean {

    private String title;
    private Fragment fragment;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 页面是资讯列表时返回它，否则为 null
     */
    public JrttChannelFragment getJrttChannelFragment() {
        // instanceof is false for null, so an unset fragment also gives null.
        return fragment instanceof JrttChannelFragment ? (JrttChannelFragment) fragment : null;
    }
}
