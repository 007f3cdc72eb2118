// Stand-in for the sign-in/billing service SDK's BaseReq (not the real library): base of all requests.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {

    public String transaction;

    public abstract int getType();
}
