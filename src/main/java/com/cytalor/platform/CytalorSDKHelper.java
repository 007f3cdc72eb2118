/*
 * Sends the game's play, event and consume reports. Each builds its own parameters, adds the
 * common ones through Tools.appendParams and hands them to post. post sends them in a background
 * task and only logs the answer. Nothing is returned to the caller, so a failed report leaves no
 * trace but the log line.
 */
package com.cytalor.platform;

import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The game's reports: each posts its values with the common parameters off the main thread.
 */
public class CytalorSDKHelper {

	/**
	 * server_id and role_id travel alongside the common server and role keys, which come from the
	 * stored values.
	 */
	public static void playInit(Context ctx, String serverId, String roleId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("server_id", serverId);
		params.put("role_id", roleId);
		post(ctx, UrlManager.getPlayInit(), params);
	}

	public static void uploadEvent(Context ctx, String number, String serverName, String playerId, String extend) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("number", number);
		params.put("server_name", serverName);
		params.put("player_id", playerId);
		params.put("extend", extend);
		post(ctx, UrlManager.getUploadEvent(), params);
	}

	/**
	 * The caller's map itself gets the common parameters added, since appendParams writes into the
	 * map it is given.
	 */
	public static void uploadConsumeEvent(Context ctx, HashMap<String, String> params) {
		post(ctx, UrlManager.getUploadConsume(), params);
	}

	private static void post(final Context ctx, final String url, HashMap<String, String> params) {
		// the common parameters are read now, so a later report's server and role stay out of this one
		final HashMap<String, String> paramsAll = Tools.appendParams(params, ctx);
		new PoolAsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... v) {
				return HttpTools.httpPost(ctx, url, paramsAll);
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				LogHelp.i(url, result);
			}
		}.execute();
	}
}
