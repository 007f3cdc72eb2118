/*
 * Renews the session from stored credentials. The background step posts the stored uid and token
 * with the common parameters. The result step may clear the token before LoginUtil.onLoginResult
 * turns the answer into a login or a failure broadcast.
 */
package com.cytalor.platform.comm;

import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Logs in again with the stored uid and token: success goes to LoginUtil.clientLogin, anything
 * else to a SILENCE_LOGIN_FAILED status broadcast; a server's refusal also clears the token.
 */
public class SilenceLoginTask extends PoolAsyncTask<Void, Void, JSONObject> {
    private Context context;

    public SilenceLoginTask(Context context) {
        this.context = context;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HashMap<String, String> customParams = new HashMap<String, String>();
        // appendParams writes the same stored uid and token again, so these two entries change
        // nothing in what is sent.
        customParams.put("uid", PreferenceHelper.getUid(context));
        customParams.put("token", PreferenceHelper.getToken(context));
        HashMap<String, String> paramsAll = Tools.appendParams(customParams, context);
        return HttpTools.httpPost(context, UrlManager.getHttpSilenceLogin(), paramsAll);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // a refused token is dropped, so the next regularLogin opens the login page
        if (result != null && result.optInt("status") != 200) {
            PreferenceHelper.setToken(context, "");
        }
        LoginUtil.getInstance().onLoginResult(context, result, Constants.SILENCE_LOGIN_FAILED);
    }
}
