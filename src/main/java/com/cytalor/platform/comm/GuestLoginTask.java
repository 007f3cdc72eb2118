/*
 * Signs in as a guest. The background step posts only the common parameters, whose uid and token
 * are whatever is stored (empty before any login). The result step hands the answer to
 * LoginUtil.onLoginResult.
 */
package com.cytalor.platform.comm;

import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Runs one guest login on the pool: success goes to LoginUtil.clientLogin, anything else to a
 * LOGIN_FAILED status broadcast.
 */
public class GuestLoginTask extends PoolAsyncTask<Void, Void, JSONObject> {
    private Context context;

    public GuestLoginTask(Context context) {
        this.context = context;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HashMap<String, String> paramsAll = Tools.appendParams(new HashMap<String, String>(), context);
        return HttpTools.httpPost(context, UrlManager.getHttpGuestLogin(), paramsAll);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // A null answer or any status other than 200 ends in LOGIN_FAILED.
        LoginUtil.getInstance().onLoginResult(context, result, Constants.LOGIN_FAILED);
    }
}
