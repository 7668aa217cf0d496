package com.galtenor.kxqp.ui;

/**
 * Web page of a news item opened from a push notification.
 */
public class NewsWebViewActivity extends AliWebViewActivity {
}
