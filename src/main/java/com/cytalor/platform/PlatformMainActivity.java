/*
 * Shows the platform web page inside a square, centered dialog-style activity sized from the
 * device's shorter screen side. The URL comes from the "url" intent extra or from the default main
 * page, and Tools.Paramet appends common parameters before loading, both at creation and on new
 * intents. Page-load callbacks from the base class resize the window: square while navigating,
 * then wrap-content height once loaded, when the page is also zoomed to fit. A broadcast receiver
 * registered in onCreate and removed in onDestroy closes the activity when this package's
 * login-success action arrives.
 */
package com.cytalor.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.drawable.DrawableCreater;
import com.cytalor.platform.http.HttpTools;
import com.cytalor.platform.view.MainLayout;

import java.util.HashMap;

public class PlatformMainActivity extends BaseActivity {

	private WebView mWebView;
	private MainLayout mainLayout;
	/**
	 * Dialog side length in dp, capped at 500.
	 */
	private int width;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first, before super.onCreate, because initContentView and every window-size step
		// read width.
		width = caculateWebViewWidth();
		super.onCreate(savedInstanceState);
		String url = getUrlFromIntent(getIntent());
		if (TextUtils.isEmpty(url)) {
			// With no url extra, the main page is used; in both cases parameters are appended.
			url = UrlManager.getWebMain();
			url = Tools.Paramet(url,this);
		} else {
			url = Tools.Paramet(url,this);
		}
		loadUrl(url);

		registerEventReceiver();

		try {
	        // Touches outside the window do not close it.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	setFinishOnTouchOutside(false);
			}
		} catch (Exception e) {
		}
		// The layout stays hidden until a page finishes loading and end makes it visible.
		View mainLayout = getMainLayout();
		if (mainLayout != null) {
			mainLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String url = getUrlFromIntent(intent);
		// A new intent without a url keeps the current page.
		if (!TextUtils.isEmpty(url)) {
			url = Tools.Paramet(url,this);
			loadUrl(url);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Width is dip2px(width) minus the status bar height in px; for example, 360 dp at density
		// 2 with a 48 px bar gives 672 px.
		params.width = Tools.dip2px(this, width) - getStatusBarHeight();
		getWindow().setAttributes(params);
		setCorner();
        // One-shot flag, cleared before use so the code is passed to the page's sendCode function
        // only once.
        if(Constants.bIsNeedSendCode){
        	Constants.bIsNeedSendCode = false;
        	HashMap<String, String> param = new HashMap<String, String>();
			param.put("code", Constants.WX_Code);
			String paramString = HttpTools.paramsToSring(Tools.appendParams(param, this));
			mWebView.loadUrl("javascript:sendCode(\'"+paramString+"\')");
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Exceptions from unregistering, such as an already removed receiver, are ignored.
		unRegisterEventReceiver();
	}

	/**
	 * get url from intent
	 * 
	 * @param intent
	 * @return the "url" extra, or null
	 */
	private String getUrlFromIntent(Intent intent) {
		if (intent == null) {
			return null;
		}
		return intent.getStringExtra("url");
	}

	@Override
	protected MainLayout initContentView() {
		int statusBarHeight = getStatusBarHeight();
		mainLayout = new MainLayout(this);
		// Square frame whose side is dip2px(width) minus the status bar height, centered in the
		// parent.
		RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
				Tools.dip2px(this, width)-statusBarHeight, Tools.dip2px(this, width)-statusBarHeight);
		frameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mWebView = new WebView(this);
		mWebView.setLayoutParams(frameParams);
		mWebView.setBackgroundColor(Color.WHITE);
		mainLayout.addWorkFrame(mWebView);
		mainLayout.setBackgroundDrawable(DrawableCreater
				.createDialogBackground(this));
		// 8 dp padding on every side, matched by the two 8 dp subtractions in scaleWebView.
		mainLayout.setPadding(Tools.dip2px(this, 8), Tools.dip2px(this, 8),
				Tools.dip2px(this, 8), Tools.dip2px(this, 8));
		return mainLayout;
	}

	@Override
	protected WebView getWebView() {
		return mWebView;
	}

	// zoom the page so that a 650-wide layout fits the dialog width (in dp)
	private void scaleWebView() {
		int statusBarHeight = getStatusBarHeight();
		// Zoom equals width minus the bar height in dp minus 16 dp of padding, divided by the
		// constant; for example, 360 dp with a 24 dp bar divides 320 by it.
		float scale = (float) (width - Tools.px2dp(this, statusBarHeight) - 8 - 8) / Constants.SMALL_HTML_DEFAULT_WIDTH;
		getWebView().loadUrl("javascript:document.body.style.zoom = "+String.valueOf(scale)+";");
	}

	@Override
	public void start(WebView view, String url, Bitmap favicon) {
		super.start(view, url, favicon);
		// Hidden during each load so the resizing happens out of view.
		getMainLayout().setVisibility(View.GONE);
	}

	@Override
	public void end(WebView view, String url) {
		super.end(view, url);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = Tools.dip2px(this, width) - getStatusBarHeight();
		// Once loaded, the height follows the content; urlLoading makes the window square again
		// for the next navigation.
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
		scaleWebView();
		LogHelp.i("load end url: " + url);
		getMainLayout().setVisibility(View.VISIBLE);
		setCorner();
	}


	@Override
	public void urlLoading(WebView view, String url) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = Tools.dip2px(this, width) - getStatusBarHeight();
		params.height = Tools.dip2px(this, width) - getStatusBarHeight();
		getWindow().setAttributes(params);
	}

	@Override
	public void error(WebView view, int errorCode, String description,
			String failingUrl) {
		showAlertDialog(LanguageUtil.getString(this,
				LanguageUtil.STRING_ID.tb_open_web_err_title),
				LanguageUtil.getString(this,
						LanguageUtil.STRING_ID.tb_open_web_err_info),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						relod();
					}
				}, LanguageUtil.getString(this,
						LanguageUtil.STRING_ID.tb_refresh), true);
		// Besides the dialog whose refresh button reloads, the layout switches to its error state.
		if (mainLayout != null) {
			mainLayout.showPageError();
		}
	}

	private int caculateWebViewWidth() {
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		// Shorter side in dp, capped: a 1080x1920 px screen at density 3 gives 360, and a side of
		// 900 dp gives 500.
		int smallSize = screenWidth > screenHeight ? screenHeight : screenWidth;
		smallSize = Tools.px2dp(this, smallSize);
		LogHelp.i("real screen width in dp: " + smallSize);
		if (smallSize >= 500) {
			smallSize = 500;
		}
		return smallSize;
	}

	private int getStatusBarHeight() {
		int statusBarHeight;
		Rect frame = new Rect();
    	getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
    	statusBarHeight = frame.top;
    	LogHelp.i("statusBarHeight window: " + statusBarHeight);
    	// A zero top inset falls back to the system status_bar_height dimension read by
    	// reflection; any failure there leaves 0.
    	if (statusBarHeight == 0) {
    		// fall back to the system dimension resource via reflection
    		try {
    			Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
    			Object dimenInstance = dimenClass.newInstance();
    			int statusBarHeightId = Integer.parseInt(dimenClass.getField("status_bar_height")
    					.get(dimenInstance).toString());
    			statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
    			LogHelp.i("statusBarHeight reflect: " + statusBarHeight);
    		} catch (ClassNotFoundException e) {
    			e.printStackTrace();
    		} catch (IllegalAccessException e) {
    			e.printStackTrace();
    		} catch (InstantiationException e) {
    			e.printStackTrace();
    		} catch (NumberFormatException e) {
    			e.printStackTrace();
    		} catch (IllegalArgumentException e) {
    			e.printStackTrace();
    		} catch (SecurityException e) {
    			e.printStackTrace();
    		} catch (NoSuchFieldException e) {
    			e.printStackTrace();
    		}
		}
    	return statusBarHeight;
	}
	
	private void setCorner() {
	    GradientDrawable background = new GradientDrawable();
	    // Transparent window background with 10 dp corners.
	    background.setCornerRadius(Tools.dip2px(this, 10));
	    background.setColor(Color.TRANSPARENT);
	    getWindow().setBackgroundDrawable(background);
	}
	
	private void registerEventReceiver() {
		// The action is the package name plus a suffix, so only this app's login broadcast
		// matches.
		IntentFilter filter = new IntentFilter(getPackageName()
				+ Constants.ACTION_LOGIN_SUCCESS);
		registerReceiver(eventReceiver, filter);
	}

	private void unRegisterEventReceiver() {

		try {
			unregisterReceiver(eventReceiver);
		} catch (Exception e) {
		}
	}

	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}
			if (action.equals(getPackageName()
					+ Constants.ACTION_LOGIN_SUCCESS)) {
				// A successful login closes the web dialog.
				PlatformMainActivity.this.finish();
			}
		}
	};
}
