/*
 * Runs a one-time, device-based auto login in the background. The reply goes either to the client
 * login handler or to a failure status broadcast. doInBackground posts a hashed device identifier
 * together with the common request parameters. onPostExecute, which runs on the UI thread, reads
 * the reply's status field to decide the outcome. The first-time-login flag checked before the
 * request is cleared only after a 200 reply, so a failed attempt runs again on a later execution.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.util.Log;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

public class AutoLoginTask extends PoolAsyncTask<Void, Void, JSONObject> {
    private Context context;

    public AutoLoginTask(Context context) {
        this.context = context;
    }

    private void onAutoLoginSuccess(JSONObject data) {
        // 将登录成功后的数据传给客户端，以供区分是哪个用户和游戏服
        LoginUtil.getInstance().clientLogin(context, data);
    }

    private void onAutoLoginFailed(String msg) {
        // 自动登录失败，广播失败信息即可
        Tools.sendStatusBroadcast(context, Constants.AUTO_LOGIN_FAILED);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // Once a login has succeeded this flag is false. The task then returns null with no
        // network call, and onPostExecute reports AUTO_LOGIN_FAILED.
        if (!PreferenceHelper.getIsFirstTimeLogin(context))
            return null;
        HashMap<String, String> customParams = new HashMap<String, String>();
        // The md5 value is the hash of the device ID and MD5_KEY joined by a vertical bar.
        customParams.put("md5", Tools.getMD5Str(Tools.getDeviceID(context)
                        + "|" + Constants.MD5_KEY));
        HashMap<String, String> paramsAll = Tools.appendParams(
                customParams, context);
        Log.d("abba", UrlManager.getHttpAutoLogin());
        return HttpTools.httpPost(
                context, UrlManager.getHttpAutoLogin(),
                paramsAll);
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        if (result == null) {
            onAutoLoginFailed(LanguageUtil.getString(
                    context, LanguageUtil.STRING_ID.tb_login_fail));
            return;
        }

        try {
            int status = result.getInt("status");
            LogHelp.i("HEHE", Integer.toString(status));
            if (status == 200) {
                JSONObject dataJson = result.getJSONObject("data");
                onAutoLoginSuccess(dataJson);
                // The flag is cleared only after clientLogin has received the data, so every later
                // run skips the request.
                PreferenceHelper.setIsFirstTimeLogin(context, false);
            } else if (status == 500 || status == 505) {
                onAutoLoginFailed(result.getString("messages"));
            } else {
                onAutoLoginFailed(LanguageUtil.getString(context,
                        LanguageUtil.STRING_ID.tb_login_fail));
            }
        } catch (Exception e) {
            onAutoLoginFailed(LanguageUtil.getString(context,
                    LanguageUtil.STRING_ID.tb_login_fail));
        }
    }

}
