/*
 * Sends a billing confirmation for one order to a given URL as a URL-encoded form POST, then
 * reports the server's answer through a PostResultListener. doInBackground builds the form from
 * the order id, the signed-in user's uid and token, app and device details, and the game server
 * and role, then hands it to httpPost. httpPost turns a 200 response's "data" object into a
 * BillingResult, copies "message" into it, and calls the listener with a success or server-error
 * code. The listener is called from inside httpPost, so it runs on whatever thread runs
 * doInBackground.
 */
package com.cytalor.platform.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PostResultTask extends PoolAsyncTask<Void, Void, JSONObject> {

    private Context context;
    /**
     * Must be non-null: httpPost calls it without a check whenever a response arrives.
     */
    private PostResultListener onPostListener;
    private String orderId = null;
    private String mStrUrl = null;

    public interface PostResultListener {
        void onPostResult(int errorCode, BillingResult result);
    }

    /**
     * Only stores its arguments; nothing is sent until the task runs.
     */
    public PostResultTask(Context context, PostResultListener l, String orderId, String strUrl) {
        this.context = context;
        this.orderId = orderId;
        mStrUrl = strUrl;
        onPostListener = l;
    }

    /**
     * Receives the JSON returned by doInBackground, but results already went to the listener
     * inside httpPost, so nothing more is done here.
     */
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
    }

    /**
     * Returns the text after the first colon of the last comma-separated piece containing
     * "status": "code:1, status: ok" splits into "code:1" and "status: ok", giving "ok". Returns
     * null if no piece matches; a matching piece with no colon throws
     * ArrayIndexOutOfBoundsException.
     */
    public String startJson(String args) {
        String[] params = args.split(",");
        String statusValue = null;
        for (int i = 0; i < params.length; i++) {
            String param = params[i].trim();
            if (param.contains("status")) {
                statusValue = param.split(":")[1].trim();
            }
        }
        return statusValue;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // HashMap keys have no order, so the form fields are sent in no fixed order.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("order_id", orderId);
        map.put("pay_uid", LoginUtil.getInstance().getUid(context));
        map.put("back_url", CytalorGameSDK.getInstance().getGameServer(context));
        // Carries the same login uid as pay_uid.
        map.put("uid", LoginUtil.getInstance().getUid(context));
        map.put("token", LoginUtil.getInstance().getToken(context));
        map.put("app_id", Tools.getAppId(context));
        map.put("type", String.valueOf(PreferenceHelper.getLoginType(context)));

        map.put("device_id", Tools.getDeviceID(context));
        map.put("imei", Tools.getIMEI(context));
        map.put("language", Tools.getLanguage());
        map.put("os_version", Tools.getOsVersion());
        map.put("manufacturer", Tools.getManufacturer());
        map.put("sdkVersion", Tools.getSdkVersion());

        map.put("server", CytalorGameSDK.getInstance().getGameServerId(context));
        map.put("role", CytalorGameSDK.getInstance().getRoleId(context));
        Log.i("===", "===========234123123=sadfsdafsdafsadfasdfasd===========");

        // The task result is the whole response JSON, or null when the request threw or the status
        // was not 200.
        return httpPost(context, mStrUrl, map);
    }

    public JSONObject httpPost(Context context, String url, HashMap<String, String> map) {
        Log.i("===", "Post url" + url);
        JSONObject reJson = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        HttpPost httpPost = new HttpPost(url);

        try {
            LogHelp.i("User-Agent", PreferenceHelper.getUserAgent(context));
            // The header value comes from the stored preference, read twice here: once for the log
            // and once for the request.
            httpPost.setHeader("User-Agent", PreferenceHelper.getUserAgent(context));
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            Log.i("===", "3333333333----");
            HttpResponse response = new DefaultHttpClient().execute(httpPost);
            Log.i("===", "-------------------------------");
            int status = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as an answer; any other status, including other 2xx codes,
            // goes to the server-error branch.
            if (status == 200) {
                String json = EntityUtils.toString(response.getEntity());
                LogHelp.i("result", json);
                Log.d("AndroidTest", "result form confirm is " + json);
                try {
                    reJson = new JSONObject(json);
                    String statusCode = reJson.optString("message");
                    String statusData = reJson.optString("data");
                    // "data" is read as a string and parsed again, so it must hold a JSON object.
                    // If it is absent, optString gives "" and parsing throws, sending
                    // BILLING_SERVER_ERROR even though reJson is already set and is still
                    // returned.
                    JSONObject statusJson = new JSONObject(statusData);
                    BillingResult result = BillingResult.fromJson(statusJson);
                    result.setMessage(statusCode);
                    onPostListener.onPostResult(Constants.BILLING_SUCCESS, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onPostListener.onPostResult(Constants.BILLING_SERVER_ERROR, new BillingResult());
                }
            } else {
                BillingResult result = new BillingResult();
                // The HTTP status becomes the message, for example "500".
                result.setMessage(String.valueOf(response.getStatusLine().getStatusCode()));
                onPostListener.onPostResult(Constants.BILLING_SERVER_ERROR, result);
                LogHelp.i("httpPost-StatusCode", String.valueOf(response.getStatusLine().getStatusCode()));
            }
        } catch (Exception e) {
            Log.i("===", "2222222222222222222222222222222" + e.getMessage());
            e.printStackTrace();
        }
        return reJson;
    }
}
