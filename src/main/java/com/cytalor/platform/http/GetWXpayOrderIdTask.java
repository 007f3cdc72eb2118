/*
 * Requests a WeChat Pay order from the server and rebuilds the SDK PayReq the caller uses to start
 * payment, reporting through OnWXPayOrderIdGet. doInBackground posts the pay id, the return URL
 * and pay type wechat via HttpTools. onPostExecute needs status 200 and a data payload whose
 * signData field is itself a JSON string of the signed payment fields. Any missing key makes
 * getString throw, and the catch reports failure with an empty id and a null request.
 */
package com.cytalor.platform.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWXpayOrderIdTask extends PoolAsyncTask<Void, Void, JSONObject> {

    private Context context;
    private OnWXPayOrderIdGet callback;
    private String strOrderId;
    private String payId;
    private String backUrl;

    public GetWXpayOrderIdTask(String strPayId, String strBackUrl, Context ctx, OnWXPayOrderIdGet wxCallback) {
        payId = strPayId;
        backUrl = strBackUrl;
        context = ctx;
        callback = wxCallback;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("pay_id", payId);
        postParams.put("back_url", backUrl);
        postParams.put("paytype", "wechat");
        postParams = Tools.appendParams(postParams, context);
        return HttpTools.httpPost(context, UrlManager.getHttpOrderId(), postParams);
    }

    private void onGetOrderId(boolean success, String orderId, PayReq req) {
        if (callback != null) {
            callback.onGetOrderId(success, orderId, req);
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

        Log.d("AndroidTest", "get wx order id " + result.toString());
        try {
            if (result != null) {
                // Reading data as a string and parsing it again accepts either an object or an
                // encoded string. A missing data field becomes an empty string, which fails to
                // parse.
                String data = result.optString("data");
                JSONObject dataJson = new JSONObject(data);
                // 解析返回的数据, 还原成PayReq对象
                String strContent = dataJson.getString("signData");
                strOrderId = dataJson.getString("orderId");
                if (strContent != null && !TextUtils.isEmpty(strOrderId)) {
                    // The server's lowercase keys map onto PayReq fields, with "package" going to
                    // packageValue because package is a Java keyword. Every value, timestamp
                    // included, is copied as a string.
                    JSONObject jsData = new JSONObject(strContent);
                    PayReq req = new PayReq();
                    req.appId = jsData.getString("appid");
                    req.partnerId = jsData.getString("partnerid");
                    req.prepayId = jsData.getString("prepayid");
                    req.nonceStr = jsData.getString("noncestr");
                    req.timeStamp = jsData.getString("timestamp");
                    req.packageValue = jsData.getString("package");
                    req.sign = jsData.getString("sign");
                    // Fixed text; nothing from the response goes into extData.
                    req.extData = "app data"; // optional

                    onGetOrderId(true, strOrderId, req);
                } else {
                    LogHelp.i("No signData or ordeId");
                    onGetOrderId(false, "", null);
                }
            } else {
                LogHelp.i("return error");
                onGetOrderId(false, "", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogHelp.i("got exception");
            onGetOrderId(false, "", null);
        }
    }

    public interface OnWXPayOrderIdGet {
        void onGetOrderId(boolean success, String orderId, PayReq req);
    }
}
