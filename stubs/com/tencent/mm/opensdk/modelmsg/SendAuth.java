// Stand-in for the sign-in/billing service SDK's SendAuth (not the real library): sign-in request and response.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {

        public String scope;
        public String state;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }
    }

    public static class Resp extends BaseResp {

        public String code;
        public String state;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void fromBundle(Bundle b) {
            super.fromBundle(b);
            // Reads only code and state here, unlike the real SDK, which also reads url, lang and
            // country.
            code = b.getString("_wxapi_sendauth_resp_token");
            state = b.getString("_wxapi_sendauth_resp_state");
        }
    }
}
