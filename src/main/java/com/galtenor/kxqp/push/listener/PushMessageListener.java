package com.galtenor.kxqp.push.listener;

import com.galtenor.kxqp.bean.InfoItemBean;

/**
 * Told when the user taps a push message in the information center.
 */
public interface PushMessageListener {
    void onMessageClick(InfoItemBean item);
}
