/*
 * Base for SDK pages that show web content. onCreate lets the subclass build the layout, then
 * wires the WebView it names with JavaScript, a MyWebViewClient that reports back to this
 * activity, and the CytalorPfJs bridge. Subclasses load content through loadUrl or loadData and
 * override the four empty load callbacks to react to navigation, start, finish and errors.
 */
package com.cytalor.platform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import com.cytalor.platform.comm.MyWebViewClient;
import com.cytalor.platform.js.JavaScriptInterface;
import com.cytalor.platform.view.MainLayout;

/**
 * A web page in a dialog: the subclass builds the layout and names its WebView, which gets
 * JavaScript, this activity as its load listener and the "CytalorPfJs" bridge.
 */
public abstract class BaseActivity extends CytalorBaseActivity implements MyWebViewClient.WebViewClientListener {

	private MainLayout mainLayout;

	protected abstract MainLayout initContentView();

	protected abstract WebView getWebView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainLayout = initContentView();
		setContentView(mainLayout);
		// getWebView is called only after the layout is set, so a subclass may return a view from
		// inside its layout.
		WebView webView = getWebView();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyWebViewClient(this, this));
		webView.addJavascriptInterface(new JavaScriptInterface(this, webView, null), "CytalorPfJs");
	}

	public MainLayout getMainLayout() {
		return mainLayout;
	}

	public void loadUrl(String url) {
		getWebView().loadUrl(url);
	}

	public void loadData(String html) {
		// A null base URL, with the HTML taken as UTF-8 text.
		getWebView().loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	public void relod() {
		getWebView().reload();
	}

	public void showAlertDialog(String title, String msg, DialogInterface.OnClickListener listener,
			String button, boolean cancelable) {
		// Only one positive button; with cancelable false the back key cannot close the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setPositiveButton(button, listener).setCancelable(cancelable).show();
	}

	@Override
	public void urlLoading(WebView view, String url) {
	}

	@Override
	public void start(WebView view, String url, Bitmap favicon) {
	}

	@Override
	public void end(WebView view, String url) {
	}

	@Override
	public void error(WebView view, int errorCode, String description, String failingUrl) {
	}
}
