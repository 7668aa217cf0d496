package com.galtenor.kxqp.ui;

/**
 * Web page of a pay or activity campaign, opened from messages and the VIP screens.
 */
public class PayWebViewActivity extends AliWebViewActivity {
}
