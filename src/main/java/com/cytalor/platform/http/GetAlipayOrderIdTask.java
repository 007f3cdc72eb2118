/*
 * Asks the server for an Alipay order by posting the pay id, the return URL and pay type alipay,
 * then reports the outcome through OnAliPayOrderIdGet. doInBackground does the blocking post
 * through HttpTools, which gives null on any transport, HTTP or parse failure. onPostExecute turns
 * the JSON it receives into exactly one callback: success with the order id and sign data, or
 * failure with empty strings.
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

public class GetAlipayOrderIdTask extends PoolAsyncTask<Void, Void, JSONObject> {
    private Context context;
    private OnAliPayOrderIdGet callback;
    private String payId;
    private String backUrl;
    private String strSignData;

    public GetAlipayOrderIdTask(String strPayId, String strBackUrl, Context ctx, OnAliPayOrderIdGet aliCallback) {
        payId = strPayId;
        backUrl = strBackUrl;
        context = ctx;
        callback = aliCallback;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("pay_id", payId);
        postParams.put("back_url", backUrl);
        postParams.put("paytype", "alipay");
        // The three entries above are merged with whatever Tools.appendParams adds before the
        // post.
        postParams = Tools.appendParams(postParams, context);
        return HttpTools.httpPost(context, UrlManager.getHttpOrderId(), postParams);
    }

    private void onGetOrderId(boolean success, String orderId, String signData) {
        if (callback != null) {
            callback.onGetOrderId(success, orderId, signData);
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result == null) {
            LogHelp.i("result null");
            onGetOrderId(false, "", "");
            return;
        }
        // optInt gives 0 when status is absent, so a response without that field counts as a
        // failure.
        if (result.optInt("status") != 200) {
            LogHelp.i("statusCode not 200");
            onGetOrderId(false, "", "");
            return;
        }

        try {
            JSONObject jsData = result.optJSONObject("data");
            // The price is stored globally before the order id is checked, so it is overwritten
            // even when the order then fails. A missing data object leaves jsData null, and the
            // resulting exception is reported as failure by the catch.
            Constants.gStrPrice = jsData.optString("price");
            Log.i("AndroidTest", "---get Price in USD is " + Constants.gStrPrice);

            String orderId = jsData.optString("orderId");
            // optString returns an empty string when signData is absent, so a success can carry
            // empty sign data.
            String signData = jsData.optString("signData");
            if (!TextUtils.isEmpty(orderId)) {
                onGetOrderId(true, orderId, signData);
            } else {
                LogHelp.i("orderId empty");
                onGetOrderId(false, "", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelp.i("got exception");
            onGetOrderId(false, "", "");
        }
    }

    public interface OnAliPayOrderIdGet {
        void onGetOrderId(boolean success, String orderId, String signData);
    }
}
