// Stand-in for the sign-in/billing service SDK's API implementation (not the real library): checks the installed app, records sent requests, reads responses from intents.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

class WXApiImplStandIn implements IWXAPI {

    private static final String APP_PACKAGE = "com.tencent.mm";
    private static final String KEY_COMMAND_TYPE = "_wxapi_command_type";

    private final Context mContext;

    WXApiImplStandIn(Context context, String appId) {
        mContext = context;
    }

    @Override
    public boolean registerApp(String appId) {
        // Always true here, without contacting the app; the SDK's registerApp can fail.
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        // Only responses to these three commands reach the handler; the SDK also passes requests
        // to onReq.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey(KEY_COMMAND_TYPE)) {
            return false;
        }
        BaseResp resp;
        // A missing or non-int value reads as 0, which matches no command.
        switch (extras.getInt(KEY_COMMAND_TYPE)) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                resp = new SendAuth.Resp();
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                resp = new SendMessageToWX.Resp();
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                resp = new PayResp();
                break;
            default:
                return false;
        }
        resp.fromBundle(extras);
        if (handler != null) {
            handler.onResp(resp);
        }
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        return installedPackage() != null;
    }

    @Override
    public int getWXAppSupportAPI() {
        PackageInfo info = installedPackage();
        return info == null ? 0 : info.versionCode;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (req == null || !isWXAppInstalled()) {
            return false;
        }
        // Only records the request; the SDK starts the app and first rejects invalid requests.
        WXAPIFactory.recordSentReq(req);
        return true;
    }

    private PackageInfo installedPackage() {
        try {
            return mContext.getPackageManager().getPackageInfo(APP_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
