/*
 * Asks the server whether the logged-in user passes authentication for this game and reports the
 * answer through OnAuthListener. The GET request carries the user ID, and the package name as the
 * game name. onPostExecute checks the outer status first and then the inner data status.
 */
package com.cytalor.platform.comm;

import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.http.HttpTools;
import com.cytalor.platform.listener.OnAuthListener;

import org.json.JSONObject;

public class CheckAuthTask extends PoolAsyncTask<Void, Void, JSONObject> {
    private  Context context;
    private OnAuthListener listener;
    public CheckAuthTask(Context context,OnAuthListener listener){
        this.context=context;
        this.listener=listener;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected JSONObject doInBackground(Void... params) {

        String userId=LoginUtil.getInstance().getUid(context);
        String gameName=context.getPackageName();
        return HttpTools.httpGet(context, UrlManager.getCheckAuthUrl(userId,gameName));
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A null reply counts as a failed check.
        if (result == null) {
            listener.onFinish(false);
            return;
        }


        try {
            int status = result.getInt("status");
            LogHelp.i("HEHE", Integer.toString(status));
            if (status == 200) {
                JSONObject dataJson = result.getJSONObject("data");
               int authVlue=dataJson.getInt("status");
               // Codes 2001 to 2003 report failure. Code 2004 hands off to
               // CytalorGameSDK.authentication() and does not call the listener here. A value
               // outside these cases calls neither.
               switch (authVlue){
                   case 2001:
                   case 2002:
                   case 2003:
                       listener.onFinish(false);
                       break;
                   case 2004:
                       CytalorGameSDK.getInstance().authentication();
                       break;
                   // 0 marks the SDK as authenticated before telling the listener it passed.
                   case 0:
                       //通过
                       CytalorGameSDK.getInstance().setAuth(true);
                       listener.onFinish(true);
                       break;
               }
            } else {
                // A non-200 outer status, or any parse error in the catch below, also reports
                // false.
                listener.onFinish(false);
            }
        } catch (Exception e) {

            listener.onFinish(false);
        }
    }
}
