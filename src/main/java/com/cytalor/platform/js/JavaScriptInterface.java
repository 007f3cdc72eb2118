/*
 * Bridge object exposed to the platform's web pages. Page script calls each @JavascriptInterface
 * method on a WebView binder thread, so every method posts its work to the activity's UI thread
 * with runOnUiThread. That work is finishing the activity, starting a login, or sending a WeChat
 * sign-in request.
 */
package com.cytalor.platform.js;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cytalor.platform.CytalorBaseActivity;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.WXUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;

/**
 * The "CytalorPfJs" object the platform's pages call.
 */
public class JavaScriptInterface {
	private CytalorBaseActivity activity;

	/**
	 * wv and resPluginName are accepted but not kept; only the activity is stored.
	 */
	public JavaScriptInterface(CytalorBaseActivity activity, WebView wv, String resPluginName) {
		this.activity = activity;
	}

	public CytalorBaseActivity getActivity() {
		return activity;
	}

	@JavascriptInterface
	public void clickOnAndroidForCloseView() {
		LogHelp.i("clickOnAndroidForCloseView");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		});
	}

	/**
	 * The login page's user data, as JSON text.
	 */
	@JavascriptInterface
	public void clickOnAndroidForLogin(final String data) {
		LogHelp.i("clickOnAndroidForLogin", data);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Malformed JSON makes the JSONObject constructor throw. That exception, like
					// any thrown by clientLogin, is caught below and turned into a LOGIN_FAILED
					// broadcast, so the game still receives an outcome.
					LoginUtil.getInstance().clientLogin(activity, new JSONObject(data));
				} catch (Exception e) {
					e.printStackTrace();
					Tools.sendStatusBroadcast(activity, Constants.LOGIN_FAILED);
				}
			}
		});
	}

	/**
	 * Asks WeChat to sign in; WXHandlerActivity takes its answer.
	 */
	@JavascriptInterface
	public void clickOnAndroidForWXLogin() {
		LogHelp.i("clickOnAndroidForWXLogin");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Without a registered API object or an installed WeChat app, the user sees a
				// toast, the game receives a NO_WECHAT status, and no request is sent.
				if (WXUtil.g_wxapi == null || !WXUtil.isWXAppInstalled()) {
					Tools.toastStr(activity, LanguageUtil.getString(activity, LanguageUtil.STRING_ID.tb_no_wechat));
					Tools.sendStatusBroadcast(activity, Constants.NO_WECHAT);
					return;
				}
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "cytalor_login";
				WXUtil.g_wxapi.sendReq(req);
			}
		});
	}
}
