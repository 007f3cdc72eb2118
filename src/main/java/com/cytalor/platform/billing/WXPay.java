/*
 * Hands a prepared WeChat PayReq to the WeChat app as soon as a WXPay is built, and keeps the
 * order id in a static field. If the installed WeChat reports too low a supported API level, it
 * shows a localized toast and clears Constants.gbIsBilling instead.
 */
package com.cytalor.platform.billing;

import android.app.Activity;
import android.util.Log;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.WXUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPay {

    /**
     * Static, so each new WXPay overwrites it, and it can be read without an instance.
     */
    public static String strOrderId = null;
    private Activity mActivity;
    private IWXAPI api;
    private PayReq wxReq;

    public WXPay(Activity activity, String orderId, PayReq req) {
        strOrderId = orderId;
        mActivity = activity;
        wxReq = req;
        Log.i("AndroidTest", "Normal WXPay,orderId is " + strOrderId);
        wxPay(wxReq);

    }

    public void wxPay(PayReq req) {
        // Support is checked on the shared WXUtil API instance, but the request is sent through a
        // new API created below.
        final boolean isPaySupported = WXUtil.getInstance().g_wxapi.getWXAppSupportAPI() >= 570425345;
        if (isPaySupported) {
            api = WXAPIFactory.createWXAPI(mActivity, "YOUR_WX_APP_ID");
            api.sendReq(req);
        } else {
            Log.d("AndroidTest", "not support wechat pay");
            Tools.toastStr(mActivity, LanguageUtil.getString(mActivity, LanguageUtil.STRING_ID.tb_no_support_wxpay));
            Constants.gbIsBilling = false;
        }
    }
}
