// Stand-in for the sign-in/billing service SDK's BaseResp (not the real library): base of all responses.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    public int errCode;
    public String errStr;

    public abstract int getType();

    /**
     * Only the error code and text are read here; the SDK's BaseResp also restores transaction and
     * openId.
     */
    public void fromBundle(Bundle b) {
        errCode = b.getInt("_wxapi_baseresp_errcode");
        errStr = b.getString("_wxapi_baseresp_errstr");
    }

    public interface ErrCode {
        int ERR_OK = 0;
    }
}
