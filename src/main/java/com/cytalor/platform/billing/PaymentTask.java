/*
 * Sends a Samsung purchase to the payment server in the background. doInBackground puts the
 * purchase id and verify URL from the bean, the order id, and login and device details into a form
 * map. httpPost sends that map as a UTF-8 form POST and parses the reply as JSON. onPostExecute
 * does nothing beyond the base class, so this class does not deliver the parsed result anywhere.
 */
package com.cytalor.platform.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.SansungBean;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PaymentTask extends PoolAsyncTask<Void, Void, JSONObject> {

	private Context context;
	private String orderId;
	SansungBean bean;
	
	public PaymentTask(Context context, String orderId, SansungBean bean) {
		this.context = context;
		this.orderId = orderId;
		this.bean = bean;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
	}
	
	/**
	 * Takes the text after the first colon of any comma-separated piece that contains "status",
	 * and the last such piece wins. Example: {"status": 1, "msg":"ok"} gives the piece {"status":
	 * 1, whose part after the colon trims to 1. Returns null when no piece matches. A matching
	 * piece with no colon throws ArrayIndexOutOfBoundsException.
	 */
	public String startJson(String result){
		String sign = null;
		String[] params = result.split(",");
		for(int i=0; i< params.length; i++){
			String param = params[i];
			param = param.trim();
			if(param.contains("status")){
				String[] mParams = param.split(":");
				sign = mParams[1];
				sign = sign.trim();
			}
		}
		return sign;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		
		
		
		HashMap<String, String> kvs = new HashMap<String, String>();
		kvs.put("purchaseID",bean.PurchaseId);
		kvs.put("order_id", orderId);
		kvs.put("VerifyUrl", bean.VerifyUrl);
		kvs.put("paytype", "samsung");
		
		// pay_uid and uid carry the same login uid.
		kvs.put("pay_uid",LoginUtil.getInstance().getUid(context));
		kvs.put("back_url", CytalorGameSDK.getInstance().getGameServer(context));
		kvs.put("uid", LoginUtil.getInstance().getUid(context));
		kvs.put("token", LoginUtil.getInstance().getToken(context));
		kvs.put("app_id", Tools.getAppId(context));
		kvs.put("type", String.valueOf(PreferenceHelper.getLoginType(context)));
		kvs.put("device_id", Tools.getDeviceID(context));
		kvs.put("imei", Tools.getIMEI(context));
		kvs.put("language", Tools.getLanguage());
		kvs.put("os_version", Tools.getOsVersion());
		kvs.put("manufacturer", Tools.getManufacturer());
		kvs.put("sdkVersion", Tools.getSdkVersion());

		kvs.put("server", CytalorGameSDK.getInstance().getGameServerId(context));
		kvs.put("role", CytalorGameSDK.getInstance().getRoleId(context));
		
		Log.i("===", "===========234123123============"+bean.PurchaseId);
		Log.i("===", "===========234123123=sadfsdafsdafsadfasdfasd===========");
		
		
		// Runs on the task's worker thread, since httpPost blocks on the network.
		return httpPost(context, UrlManager.getHttpPayment(), kvs);

	}
	public JSONObject httpPost(Context context, String url,
			HashMap<String, String> kvs) {
		Log.i("===", "Post url"+url);
		final List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		// HashMap iteration order is unspecified, so the order of form fields varies between
		// calls; servers that read fields by name are unaffected.
		Set<Map.Entry<String, String>> entrys = kvs.entrySet();
		Iterator<Map.Entry<String, String>> iterator = entrys.iterator();
		Map.Entry<String, String> entry = null;
		while (iterator.hasNext()) {
			entry = iterator.next();
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}

		// A new DefaultHttpClient is built for each call, with the stored user agent sent as a
		// header.
		final HttpPost post = new HttpPost(url);
		HttpResponse response = null;
		String result = null;

		JSONObject jsonResult = null;

		try {
			LogHelp.i("User-Agent", PreferenceHelper.getUserAgent(context));
			post.setHeader("User-Agent", PreferenceHelper.getUserAgent(context));
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			Log.i("===", "3333333333----");
			response = new DefaultHttpClient().execute(post);
			Log.i("===", "-------------------------------");
			// Returns null for any non-200 status, a body that is not a JSON object, or any
			// exception during the request, so callers must handle null.
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity());
				LogHelp.i("result", result);
				try {
					jsonResult = new JSONObject(result);
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			} else {
				LogHelp.i("httpPost-StatusCode", String.valueOf(response
						.getStatusLine().getStatusCode()));
			}
		} catch (final Exception e) {
			Log.i("===", "2222222222222222222222222222222"+e.getMessage());
			e.printStackTrace();
		}
		return jsonResult;
	}
}
