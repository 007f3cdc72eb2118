/*
 * Tracks whether a user is signed in and finishes every successful login. The login tasks pass
 * their answers to onLoginResult, which calls clientLogin on success. clientLogin writes the user
 * to PreferenceHelper, sets the in-memory flag and broadcasts. The uid and token getters read the
 * stored values.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * The signed-in user. clientLogin is where every login ends: auto, silent, guest and the web page.
 */
public class LoginUtil {
    private static LoginUtil instance;
    /**
     * Held in memory only and never set back to false here, so it is false in a fresh process even
     * when a user is stored.
     */
    private boolean isLogin;

    private LoginUtil() {
    }

    public static synchronized LoginUtil getInstance() {
        if (instance == null) {
            instance = new LoginUtil();
        }
        return instance;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public String getUid(Context ctx) {
        return PreferenceHelper.getUid(ctx);
    }

    public String getToken(Context ctx) {
        return PreferenceHelper.getToken(ctx);
    }

    /**
     * Stores the user, tells the game (LOGIN_SUCCESS with the data), closes the login page
     * (ACTION_LOGIN_SUCCESS) and fetches the navigation config that showNavigationbar needs.
     */
    public void clientLogin(Context ctx, JSONObject data) {
        // Stored before the broadcasts so receivers reading the uid and token see the new values;
        // a missing uid or token becomes empty and a missing type becomes 0.
        PreferenceHelper.setUid(ctx, data.optString("uid"));
        PreferenceHelper.setToken(ctx, data.optString("token"));
        PreferenceHelper.setLoginType(ctx, data.optInt("type"));
        isLogin = true;
        Tools.sendStatusBroadcast(ctx, Constants.LOGIN_SUCCESS, data.toString());
        Intent intent = new Intent(ctx.getPackageName() + Constants.ACTION_LOGIN_SUCCESS);
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
        FloatViewUtils.get(ctx).getConfig();
    }

    /**
     * A login answer: status 200 with the user's data logs in, anything else broadcasts failedStatus.
     */
    public void onLoginResult(Context ctx, JSONObject result, int failedStatus) {
        if (result != null && result.optInt("status") == 200 && result.optJSONObject("data") != null) {
            clientLogin(ctx, result.optJSONObject("data"));
        } else {
            Tools.sendStatusBroadcast(ctx, failedStatus);
        }
    }
}
