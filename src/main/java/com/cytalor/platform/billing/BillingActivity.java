/*
 * Hosts the web payment page in a pull-to-refresh WebView under a title bar, and exposes a
 * JavaScript bridge named CytalorPfJs. With no pay_id extra it POSTs app and server details to the
 * payment-list page; with one it opens the select-pay page for that product. The chosen mode also
 * steers reloads. WebView page events drive the refresh spinner, relod rebuilds the right request
 * while skipping inline data:text/html error pages, and onResume closes the activity when the SDK
 * flags that the payment view should close.
 */
package com.cytalor.platform.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.cytalor.platform.CytalorBaseActivity;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.MyWebViewClient;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.js.BillingJavaScriptInterface;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.view.PullToRefreshWebView;
import com.cytalor.platform.view.WebViewTitleBar;

@SuppressLint("NewApi")
public class  BillingActivity extends CytalorBaseActivity implements MyWebViewClient.WebViewClientListener,PullToRefreshWebView.ReLoadListener
{

	private Context context;
	private PullToRefreshWebView mPullRefreshWebView;
	private WebView webView;
	private boolean isBilling;
	private RelativeLayout mainLayout;
	private String pay_id;
	/**
	 * True when a pay_id extra was supplied. It picks which page initView and relod load.
	 */
	private boolean isSinglePay;
	private WebViewTitleBar  titleBar;
	/**
	 * Request parameters built once in initView and reused by relod to re-POST the entry page.
	 */
	private String params;
	private WebBackForwardList mWebBackForwardList;
	/**
	 * URL of the entry page without parameters. checkUrl falls back to it when history has no
	 * usable entry.
	 */
	private String mainUrl;
	private boolean hasAddJS;
	private BillingJavaScriptInterface js;
     @Override
     protected void onCreate(Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android requires window features to be requested
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = this;
        
    	MyWindowManager.getInstance(this).invisibleNavigationbar();
    	mainLayout = new RelativeLayout(BillingActivity.this);
    	LayoutParams mainLp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
    	mainLayout.setLayoutParams(mainLp);
    	
   	    titleBar = new WebViewTitleBar (BillingActivity.this,backClick);
    	LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT,Tools.dip2px(BillingActivity.this,60));
    	// The fixed id lets the web view's layout rule place it BELOW the title bar.
    	titleBar.setId(Constants.WEBVIEW_TITLE_BAR_ID);
    	mainLayout.addView(titleBar,titleParams);
    	
    	LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
    	lp.addRule(RelativeLayout.BELOW,Constants.WEBVIEW_TITLE_BAR_ID);
    	mPullRefreshWebView = new PullToRefreshWebView(BillingActivity.this, this);
    	mPullRefreshWebView.setModeNone();
    	mPullRefreshWebView.setPullToRefreshLabel(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_pull_loading));
		mPullRefreshWebView.setLayoutParams(lp);
			
		webView = mPullRefreshWebView.getRefreshableView();
		mainLayout.addView(mPullRefreshWebView);
		mainLayout.setBackgroundColor(0xFFFFFFFF);
		setContentView(mainLayout);	    	    		
		
    	pay_id = getIntent().getStringExtra("pay_id");

        if (!TextUtils.isEmpty(pay_id)) {
        	isSinglePay = true;
        }
        initView();
 
     }
    
    @Override
	protected void onResume() {
    	MyWindowManager.getInstance(this).invisibleNavigationbar();
    	// The stored orientation preference is reapplied only when it differs from the current
    	// requested orientation.
    	int old = getRequestedOrientation();
    	int newOrt = PreferenceHelper.getScreenOrientation(this);
    	if (old != newOrt) {
    		setRequestedOrientation(newOrt);
    	}
		super.onResume();
		Log.d("AndroidTest", "onResume in BillingActivity ---");
		// The flag is cleared before finishing, so the close happens only once. onDestroy also
		// clears it.
		if (Constants.bIsNeedCheckCloseView) {
			Log.w("AndroidTest", "-----need to check close view ------");
			if (CytalorGameSDK.getInstance().isClosePaymentView()) {
				Constants.bIsNeedCheckCloseView = false;
				Log.w("AndroidTest", "----- close view ------");
				finish();
			}
		}
	}

	private void initView(){
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSavePassword(false);
			webView.getSettings().setSaveFormData(false);
			webView.setWebViewClient(new MyWebViewClient(BillingActivity.this,this));
			// hasAddJS keeps the bridge from being registered twice on the same WebView.
			if (!hasAddJS) {
				Log.d("AndroidTest", "billActivity  -- 111");
				
				js = new BillingJavaScriptInterface(this, webView, mainUrl);
				webView.addJavascriptInterface(js, "CytalorPfJs");
				hasAddJS = true;
			}
	    	
			// List mode sends params as the POST body, for example
			// os_type=android&app_id=A&back_url=B. Single-pay mode instead appends them to the URL
			// with a leading '&' and posts no body.
			if (!isSinglePay) {
				Log.d("AndroidTest", "billActivity  -- 222");
				
				params = "os_type=android&app_id="+Tools.getAppId(context)+
				"&back_url="+CytalorGameSDK.getInstance().getGameServer(BillingActivity.this);
				webView.postUrl(Tools.Paramet(UrlManager.getWebPaymentList(),context),params.getBytes());
				// mainUrl is stored without params so that relod and checkUrl can compare it with
				// history entries.
				mainUrl = Tools.Paramet(UrlManager.getWebPaymentList(),context);
			} else {
				Log.d("AndroidTest", "billActivity  -- 3333");
				
				params="&os_type=android&app_id="+Tools.getAppId(context)+
				"&back_url="+CytalorGameSDK.getInstance().getGameServer(BillingActivity.this)+"&pay_id="+pay_id;
				webView.postUrl(Tools.Paramet(UrlManager.getWebSelectPay(),context)+params, null);
				mainUrl = Tools.Paramet(UrlManager.getWebSelectPay(),context);
			}
			LogHelp.i("params", params);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private View.OnClickListener backClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			finish();
		}
    	
    };

	@Override
	public void urlLoading(WebView view, String url) {
	}

	@Override
	public void start(WebView view, String url, Bitmap favicon) {
		// Page start shows the refresh spinner; end, error and complete all stop it.
		mPullRefreshWebView.setRefreshing();
		
	}

	@Override
	public void end(WebView view, String url) {
		mPullRefreshWebView.onRefreshComplete();
		
	}

	@Override
	public void error(WebView view, int errorCode, String description,
			String failingUrl) {
		mPullRefreshWebView.onRefreshComplete();
		
	}

	@Override
	public void relod() {
		 // Empty history leaves currentUrl as "", which matches neither test below, so the plain
		 // reload path is taken.
		 mWebBackForwardList = webView.copyBackForwardList();
		 String currentUrl = "";
		 if (mWebBackForwardList.getSize() > 0) {
			 currentUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()).getUrl();
		 } 
		 if (!isSinglePay) {
			 // A data:text/html entry is an inline error page, so the last real URL is loaded
			 // instead. The entry page is re-POSTed with params because a plain load would not
			 // send them.
			 if (currentUrl.contains("data:text/html")) {
		    		String url = checkUrl();
		    		if (url.equals(Tools.Paramet(UrlManager.getWebPaymentList(),context))) {
		    			webView.postUrl(Tools.Paramet(UrlManager.getWebPaymentList(),context),params.getBytes());
		    		} else {
		    			webView.loadUrl(url);
		    		}
		    	} else {
		    		if (currentUrl.equals(Tools.Paramet(UrlManager.getWebPaymentList(),context))) {
		    			 webView.postUrl(Tools.Paramet(UrlManager.getWebPaymentList(),context),params.getBytes());
		    		} else {
		    			webView.reload();
		    		}
		    	}
		 } else {
			 if (currentUrl.contains("data:text/html")){
		    		String url = checkUrl();
		    		if (url.equals(Tools.Paramet(UrlManager.getWebSelectPay(),context))) {
		    			// In this mode params go in the POST body, whereas initView put them in
		    			// the URL.
		    			webView.postUrl(Tools.Paramet(UrlManager.getWebSelectPay(),context),params.getBytes());
		    		} else{
		    			webView.loadUrl(url);
		    		}
		    	} else {
		    		if (currentUrl.equals(Tools.Paramet(UrlManager.getWebSelectPay(),context))) {
		    			webView.postUrl(Tools.Paramet(UrlManager.getWebSelectPay(),context),params.getBytes());
		    		} else {
		    			webView.reload();
		    		}
		    	} 
		 }
		 
	}
	
	// Returns the most recent history entry that is not an inline error page, or the main url
	private String checkUrl() {
    	// Example: history [list page, pay page, data:text/html page] yields the pay page. History
    	// made only of data pages, or empty history, yields mainUrl.
    	mWebBackForwardList = webView.copyBackForwardList();
    	int length = mWebBackForwardList.getSize();
    	if (length !=0) {
    		for (int i=length - 1; i>=0; --i) {
       		 WebHistoryItem item = mWebBackForwardList.getItemAtIndex(i);
       		 String url = item.getUrl();
       			if (!url.contains("data:text/html")) {
					return url;
				}
       		 }
    	}
    	return mainUrl;
	}

	@Override
	public void complete() {
		mPullRefreshWebView.onRefreshComplete();
	}
	
	@Override
    public void onBackPressed() {
		// Steps back through web history first. Only when no history remains, or the WebView
		// throws, does the default back action close the activity.
		try {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				super.onBackPressed();
			}
		}catch(Exception ex) {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Views are detached and the WebView is cleared before destroy() is called, because no
		// WebView call may follow destroy().
		mainLayout.removeAllViews();
		webView.clearHistory(); 
		webView.clearCache(true);
		webView.removeAllViews(); 
		webView.destroy();
		// Reset so that a later BillingActivity does not act on a stale close request.
		Constants.bIsNeedCheckCloseView = false;
		super.onDestroy();
		
	}
}
