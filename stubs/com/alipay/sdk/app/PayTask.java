// Stand-in for the pay SDK's PayTask (not the real library): answers unpaid unless a test switches it to paid.
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean sPaidForTest = false;

    public PayTask(Activity activity) {
    }

    // Stand-in-only switch: lets a test make payV2 answer paid.
    public static void setPaidForTest(boolean paid) {
        sPaidForTest = paid;
    }

    /**
     * Returns at once and ignores showLoading, whereas the real payV2 opens Alipay's payment flow
     * and blocks until it ends.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (!sPaidForTest) {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "unpaid (stand-in)");
            return result;
        }
        String body;
        try {
            JSONObject response = new JSONObject();
            response.put("out_trade_no", orderInfo);
            JSONObject root = new JSONObject();
            root.put("alipay_trade_app_pay_response", response);
            body = root.toString();
        } catch (JSONException e) {
            body = "";
        }
        result.put("resultStatus", "9000");
        result.put("result", body);
        result.put("memo", "");
        return result;
    }
}
