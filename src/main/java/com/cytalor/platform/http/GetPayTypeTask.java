/*
 * Background task that posts an order id, pay type and message to the pay-type URL, with the
 * common parameters added by Tools.appendParams. It only logs the server's JSON answer on the UI
 * thread; no caller is told the outcome.
 */
package com.cytalor.platform.http;

import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reports a failed payment's message to the server.
 */
public class GetPayTypeTask extends PoolAsyncTask<Void, Void, JSONObject> {
    private Context context;
    private String orderId;
    private String payType;
    private String message;

    public GetPayTypeTask(Context context, String orderId, String payType, String message) {
        this.context = context;
        this.orderId = orderId;
        this.payType = payType;
        this.message = message;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("order_id", orderId);
        postParams.put("pay_type", payType);
        postParams.put("message", message);
        // The request runs in doInBackground, off the main thread. Whatever httpPost returns,
        // including null if it gives one, is passed unchanged to onPostExecute for logging.
        return HttpTools.httpPost(context, UrlManager.getHttpPayType(), Tools.appendParams(postParams, context));
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        LogHelp.i("GetPayTypeTask", result);
    }
}
