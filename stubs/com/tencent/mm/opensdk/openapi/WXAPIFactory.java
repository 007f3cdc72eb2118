// Stand-in for the sign-in/billing service SDK's WXAPIFactory (not the real library): creates API objects.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {

    private static volatile BaseReq sLastSentReq;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * Ignores appId and checkSignature, which the SDK's factory uses for registration and
     * signature checks.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiImplStandIn(context, appId);
    }

    // Stand-in-only helper: the last request accepted by sendReq, so tests can check what was sent.
    public static BaseReq getLastSentReq() {
        return sLastSentReq;
    }

    static void recordSentReq(BaseReq req) {
        sLastSentReq = req;
    }
}
