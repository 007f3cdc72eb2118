/*
 * Forwards WebView load events to a listener, which BaseActivity supplies as itself. The listener
 * only observes: every call is passed on without changing what the WebView does.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the page's load events to the activity that shows it.
 */
public class MyWebViewClient extends WebViewClient {
    private WebViewClientListener listener;

    public interface WebViewClientListener {
        void urlLoading(WebView view, String url);

        void start(WebView view, String url, Bitmap favicon);

        void end(WebView view, String url);

        void error(WebView view, int errorCode, String description, String failingUrl);
    }

    public MyWebViewClient(Context context, WebViewClientListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        listener.urlLoading(view, url);
        // false lets the WebView load the URL itself; the listener cannot stop the load.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Each page callback reaches the listener only after the default handling has run.
        super.onPageStarted(view, url, favicon);
        listener.start(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        listener.end(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        listener.error(view, errorCode, description, failingUrl);
    }
}
