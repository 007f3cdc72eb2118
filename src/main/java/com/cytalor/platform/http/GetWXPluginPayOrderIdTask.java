/*
 * Requests a WeChat order from the server by posting pay type wechat with the pay id and return
 * URL, and reports through OnWXPluginPayOrderIdGet. Success needs status 200 and a data payload
 * holding both orderId and signData. On success the callback receives the order id and the whole
 * response text, not the sign data alone. Every failure passes an empty id and null.
 */
package com.cytalor.platform.http;

import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWXPluginPayOrderIdTask extends PoolAsyncTask<Void, Void, JSONObject> {

    private Context context;
    private OnWXPluginPayOrderIdGet callback;
    private String strOrderId;
    private String payId;
    private String backUrl;

    public GetWXPluginPayOrderIdTask(String strPayId, String strBackUrl, Context ctx, OnWXPluginPayOrderIdGet wxCallback) {
        payId = strPayId;
        context = ctx;
        callback = wxCallback;
        backUrl = strBackUrl;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("pay_id", payId);
        postParams.put("paytype", "wechat");
        postParams.put("back_url", backUrl);
        postParams = Tools.appendParams(postParams, context);
        LogHelp.i("333333333333333333333");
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
            onGetOrderId(false, "", null);
            return;
        }
        if (result.optInt("status") != 200) {
            LogHelp.i("statusCode not 200");
            onGetOrderId(false, "", null);
            return;
        }

        LogHelp.i("get wx order id " + result.toString());
        try {
            if (result != null) {
                // data is read as a string and parsed again, so it may arrive as a nested object
                // or as a JSON-encoded string. When data is absent, parsing the empty string
                // throws and the catch reports failure.
                String data = result.optString("data");
                JSONObject dataJson = new JSONObject(data);
                // getString throws JSONException on a missing key; this is how an absent field
                // becomes a failed callback.
                String orderId = dataJson.getString("orderId");
                // signData must be present, otherwise the order is rejected
                dataJson.getString("signData");
                LogHelp.i("orderId :" + orderId);

                onGetOrderId(true, orderId, result.toString());
            } else {
                LogHelp.i("return error");
                onGetOrderId(false, "", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogHelp.i("got exception" + e.getMessage());
            onGetOrderId(false, "", null);
        }
    }

    public interface OnWXPluginPayOrderIdGet {
        void onGetOrderId(boolean success, String orderId, String strContent);
    }
}
