/*
 * Posts a WeChat code to the server's update URL and tells UpdateWXCodeListener whether the server
 * accepted it. The listener gets true only when the response JSON has status 200. A null response,
 * any other status or a missing status field all give false.
 */
package com.cytalor.platform.http;

import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWXCodeTask  extends PoolAsyncTask<Void, Void, JSONObject> {
    private Context context;
    private String mStrWXCode = "";
    private UpdateWXCodeListener wxCodeListener;

    /**
     * The listener must be non-null, because onPostExecute calls it without a check.
     */
    public UpdateWXCodeTask(Context context,
                            UpdateWXCodeListener listener, String mStrWXCode) {
        this.context = context;
        this.wxCodeListener = listener;
        this.mStrWXCode = mStrWXCode;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("code", mStrWXCode);
        postParams = Tools.appendParams(postParams, context);

        return HttpTools.httpPost(context,
                UrlManager.getUpdateWXCodeUrl(), postParams);
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        if (result != null) {
            try {

                // getInt throws when status is absent, and the catch turns that into false, unlike
                // the optInt checks in the order tasks.
                if (result.getInt("status") == 200) {
                    wxCodeListener.result(true);
                } else {
                    wxCodeListener.result(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                wxCodeListener.result(false);
            }
        } else {
            wxCodeListener.result(false);
        }
        super.onPostExecute(result);
    }

    public interface UpdateWXCodeListener {
        public void result(boolean result);
    }
}
