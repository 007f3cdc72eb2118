/*
 * Blocking HTTP helpers that fetch a URL by GET or POST and return the body parsed as a JSON
 * object. Both send the User-Agent stored in PreferenceHelper, build a fresh client per call and
 * shut it down in finally. They return null instead of throwing when the status is not 200, when
 * the body is not a JSON object, or when the request fails, so null is the only failure signal
 * callers get. Each call blocks the calling thread until the response has been read.
 */
package com.cytalor.platform.http;

import android.content.Context;
import android.util.Log;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTools {
    public static JSONObject httpGet(final Context ctx, final String url) {
        HttpGet request = new HttpGet(url);
        JSONObject jsonResult = null;
        LogHelp.i("get url", url);
        LogHelp.i("User-Agent", PreferenceHelper.getUserAgent(ctx));

        // A new client is built for each call, so no connection is reused between requests; its
        // connections are released when the call ends.
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            request.setHeader("User-Agent", PreferenceHelper.getUserAgent(ctx));

            HttpResponse httpResponse = client.execute(request);

            // Only status 200 is parsed; any other code is just logged and the result stays null.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse
                        .getEntity());

                LogHelp.i("result", result);
                try {
                    // A body that is valid JSON but not an object, such as an array, throws here
                    // and also leaves the result null.
                    jsonResult = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                LogHelp.i("httpGet-StatusCode",
                        String.valueOf(httpResponse.getStatusLine()
                                .getStatusCode()));

            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            client.getConnectionManager().shutdown();
        }

        return jsonResult;
    }

    /**
     * params must not be null. The loop below runs outside the try, so a null map throws to the
     * caller, although paramsToSring accepts null.
     */
    public static JSONObject httpPost(final Context ctx, final String strUrl, HashMap<String, String> params) {
        JSONObject jsonResult = null;

        LogHelp.i("Post url", strUrl);
        LogHelp.i("postParams", paramsToSring(params));
        Log.d("AndroidTest", "url is " + strUrl);
        Log.d("AndroidTest", paramsToSring(params));

        List<NameValuePair> list = new ArrayList<NameValuePair>();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        HttpPost request = new HttpPost(strUrl);
        DefaultHttpClient client = new DefaultHttpClient();

        try {
            LogHelp.i("User-Agent", PreferenceHelper.getUserAgent(ctx));

            request.setHeader("User-Agent", PreferenceHelper.getUserAgent(ctx));

            // Sends the pairs as a form-urlencoded body in UTF-8, so a map {pay_id=7} goes out as
            // pay_id=7.
            request.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));

            HttpResponse httpResponse = client.execute(request);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse
                        .getEntity());

                LogHelp.i("result", result);

                try {
                    jsonResult = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                LogHelp.i("httpPost-StatusCode",
                        String.valueOf(httpResponse.getStatusLine()
                                .getStatusCode()));

            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            client.getConnectionManager().shutdown();
        }

        return jsonResult;

    }


    /**
     * Builds a log string with a leading ampersand and no URL encoding: {a=1, b=2} gives
     * "&a=1&b=2" in HashMap iteration order, which is unspecified. A null value prints as "null",
     * and a null map gives an empty string.
     */
    public static String paramsToSring(HashMap<String, String> params) {
        if (params == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (String key : params.keySet()) {
            sb.append("&").append(key).append("=").append(params.get(key));
        }
        return sb.toString();
    }
}
