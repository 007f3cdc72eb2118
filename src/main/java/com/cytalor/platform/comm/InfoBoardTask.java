/*
 * Sends the same md5 device hash and common parameters as the other tasks. Before that, it honours
 * the user's "do not show today" choice by skipping the request for 24 hours after the last popup.
 * The reply must have status 200 and a data object with close_url, content and msg. Each content
 * entry supplies a url and an html string, which are collected into a list of maps. That list is
 * passed as an Intent extra, together with the close-button URL and the message.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.CytalorInfoBoardActivity;
import com.cytalor.platform.http.HttpTools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the info board and opens CytalorInfoBoardActivity. Every failure ends in a
 * SHOW_INFO_BOARD_FAILED broadcast.
 */
public class InfoBoardTask extends PoolAsyncTask<Void, Void, JSONObject> {
    private Context mContext;

    public InfoBoardTask(Context context) {
        this.mContext = context;
    }

    private void onGetInfoBoardMsgSuccess(JSONObject data) {
        try {
            // isNull is true for both a missing key and a JSON null. A reply lacking any of the
            // three fields, or a null context, therefore gets the failure broadcast instead of an
            // Activity.
            if (data.isNull("close_url") || data.isNull("content") || data.isNull("msg") || mContext == null) {
                onShowInfoBoardFailed();
                return;
            }

            JSONArray contentArray = data.getJSONArray("content");
            ArrayList<HashMap<String, String>> contentList = new ArrayList<HashMap<String, String>>();

            if (contentArray != null) {
                for (int i = 0; i < contentArray.length(); i++) {
                    HashMap<String, String> contentMap = new HashMap<String, String>();
                    // getJSONObject and getString throw if an entry is not an object or lacks url
                    // or html. The catch then sends the failure broadcast, and no board is shown.
                    JSONObject contentObject = contentArray.getJSONObject(i);
                    contentMap.put("url", contentObject.getString("url"));
                    contentMap.put("html", contentObject.getString("html"));
                    contentList.add(contentMap);
                }

                showInfoBoard(mContext, data.getString("close_url"), data.getString("msg"), contentList);
            } else {
                onShowInfoBoardFailed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onShowInfoBoardFailed();
        }
    }

    private void onShowInfoBoardFailed() {
        Tools.sendStatusBroadcast(mContext, Constants.SHOW_INFO_BOARD_FAILED);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HashMap<String, String> customParams = new HashMap<String, String>();
        customParams.put("md5", Tools.getMD5Str(Tools.getDeviceID(mContext)
                + "|" + Constants.MD5_KEY));

        HashMap<String, String> paramsAll = Tools.appendParams(customParams, mContext);

        long lastPopupTime = PreferenceHelper.getLastShowInfoBoardTime(mContext);
        boolean notShowToday = PreferenceHelper.getIsNotShowBoardToday(mContext);
        Log.d("AndroidTest", "begin getboard ----");
        // 86400000 ms is 24 hours. For example, if the box was ticked and the last popup was 5
        // hours ago, 18000000 < 86400000 holds and the task returns null. onPostExecute then
        // reports SHOW_INFO_BOARD_FAILED. After 25 hours the request is sent again.
        if (notShowToday && (System.currentTimeMillis() - lastPopupTime < 86400000)) {
            Log.d("AndroidTest", "return null while begin ");
            return null;
        }
        Log.d("AndroidTest", "realy get data ---- ");
        return HttpTools.httpPost(mContext, UrlManager.getInfoBoardMsg(), paramsAll);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        Log.d("AndroidTest", "getback the result data ----- " + result);
        if (result == null) {
            onShowInfoBoardFailed();
            return;
        }

        try {
            int status = result.getInt("status");
            // Any status other than 200, or a reply whose data is missing or not an object, ends
            // in the failure broadcast.
            if (status == 200) {
                JSONObject dataJson = result.getJSONObject("data");
                onGetInfoBoardMsgSuccess(dataJson);
            } else {
                onShowInfoBoardFailed();
            }
        } catch (Exception e) {
            onShowInfoBoardFailed();
        }
    }

    private void showInfoBoard(Context context, String closeButtonUrl, String infoString, ArrayList<HashMap<String, String>> contentList) {
        LogHelp.i("showInfoBoard", String.valueOf(contentList.size()));
        Intent intent = new Intent(context, CytalorInfoBoardActivity.class);
        // An ArrayList of HashMap is Serializable, so the whole list travels under htmlList as a
        // serializable extra.
        intent.putExtra("htmlList", contentList);
        intent.putExtra("closeButtonUrl", closeButtonUrl);
        intent.putExtra("msgString", infoString);

        context.startActivity(intent);
    }

}
