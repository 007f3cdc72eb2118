/*
 * Asks the server for a Samsung order by posting the pay id, the return URL and pay type samsung,
 * then reports through OnSamsungPayOrderIdGet. HttpTools yields null on any transport, HTTP or
 * parse failure. onPostExecute makes exactly one callback: success with the order id, or failure
 * with an empty string.
 */
package com.cytalor.platform.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.HashMap;

import org.json.JSONObject;

public class GetSamsungPayOrderIdTask extends PoolAsyncTask<Void, Void, JSONObject> {
    private Context context;
    private OnSamsungPayOrderIdGet callback;
    private String payId;
    private String backUrl;

    public GetSamsungPayOrderIdTask(String strPayId, String strBackUrl, Context ctx, OnSamsungPayOrderIdGet samsungCb) {
        payId = strPayId;
        backUrl = strBackUrl;
        context = ctx;
        callback = samsungCb;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("pay_id", payId);
        postParams.put("back_url", backUrl);
        postParams.put("paytype", "samsung");
        postParams = Tools.appendParams(postParams, context);
        return HttpTools.httpPost(context, UrlManager.getHttpOrderId(), postParams);
    }

    private void onGetOrderId(boolean success, String orderId) {
        if (callback != null) {
            callback.onGetOrderId(success, orderId);
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result == null) {
            LogHelp.i("result null");
            onGetOrderId(false, "");
            return;
        }
        // optInt gives 0 when status is missing, so such a response is treated as a failure.
        if (result.optInt("status") != 200) {
            LogHelp.i("statusCode not 200");
            onGetOrderId(false, "");
            return;
        }

        try {
            JSONObject jsData = result.optJSONObject("data");
            // The global price is overwritten before the order id is checked, so a failed order
            // still changes it. Without a data object jsData is null, and the catch reports
            // failure.
            Constants.gStrPrice = jsData.optString("price");
            Log.i("AndroidTest", "---get Price in USD is " + Constants.gStrPrice);

            // optString returns an empty string for a missing orderId, and the emptiness check
            // below turns that into failure.
            String orderId = jsData.optString("orderId");
            if (!TextUtils.isEmpty(orderId)) {
                onGetOrderId(true, orderId);
            } else {
                LogHelp.i("orderId empty");
                onGetOrderId(false, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelp.i("got exception");
            onGetOrderId(false, "");
        }
    }

    public interface OnSamsungPayOrderIdGet {
        void onGetOrderId(boolean success, String orderId);
    }
}
