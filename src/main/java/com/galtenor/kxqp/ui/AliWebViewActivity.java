/*
 * Shows one WebView filling the screen, with JavaScript on and navigation kept inside the view. It
 * finishes at once if no URL is found, lets back walk the page history before leaving, and
 * destroys the WebView along with the activity.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app web page: loads the "click_url" extra (or "url"); downloads the page starts are handed to
 * the system.
 */
public class AliWebViewActivity extends Activity {

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                try {
                    // The download URL is opened with ACTION_VIEW; if no app can handle it, the
                    // exception is dropped and the page stays.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                }
            }
        });
        setContentView(webView);
        String url = getPageUrl(getIntent());
        // Checked after setContentView, so the window already has its view before the activity
        // finishes.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    protected String getPageUrl(Intent intent) {
        if (intent == null) {
            return null;
        }
        String url = intent.getStringExtra("click_url");
        // click_url wins, and an empty one falls back to url, which may itself be null.
        return TextUtils.isEmpty(url) ? intent.getStringExtra("url") : url;
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
