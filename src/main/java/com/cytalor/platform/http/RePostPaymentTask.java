/*
 * Re-sends one stored payment record. doInBackground rebuilds the POST parameters from the
 * record's JSON text and posts them to the payment-result URL. onPostExecute, back on the UI
 * thread, deletes the record's file on success and reports to the listener. The file is touched
 * only after the post, so a failed post leaves it in place.
 */
package com.cytalor.platform.http;

import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.UrlManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Posts a stored payment line (the JSON object of its parameters) to the payment URL again. When
 * the server takes it, the file is deleted and the listener gets (true, 1).
 */
public class RePostPaymentTask extends PoolAsyncTask<Void, Void, Boolean> {
    private Context context;
    private OnPostListener listener;
    private String data;
    private File file;

    public interface OnPostListener {
        void onPostResult(boolean isSuccess, int count);
    }

    public RePostPaymentTask(Context context, OnPostListener listener, String data, File file) {
        this.context = context;
        this.listener = listener;
        this.data = data;
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            JSONObject line = new JSONObject(data);
            HashMap<String, String> postParams = new HashMap<String, String>();
            Iterator<String> keys = line.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns every value into text, so numbers and nested objects are sent in
                // string form; for example, 12 becomes "12".
                postParams.put(key, line.optString(key));
            }
            JSONObject result = HttpTools.httpPost(context, UrlManager.getHttpPayment(), postParams);
            // Only a JSON status of exactly 200 counts as success. A missing status field reads as
            // 0, and a null answer or malformed data text both end as false.
            return result != null && result.optInt("status") == 200;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (success) {
            file.delete();
        }
        listener.onPostResult(success, success ? 1 : 0);
    }
}
