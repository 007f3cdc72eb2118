/*
 * Stores the SDK's settings and session in one private SharedPreferences file. Login code writes
 * uid, token and login type, and every request reads them back through Tools.appendParams. Other
 * keys hold the app id, the game server and role, and board and navigation state. Writes use
 * apply, so a read right after a write sees the new value while the disk write finishes later.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings, one SharedPreferences file, one key for each pair of accessors.
 */
public class PreferenceHelper {
    private static final String NAME = "cytalor_platform";

    /**
     * Fetched on each call; Android keeps one instance per file name, so all accessors share the
     * same data.
     */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each put makes its own editor and applies one key, so a group of setters does several
     * separate writes.
     */
    private static void putString(Context ctx, String key, String value) {
        sp(ctx).edit().putString(key, value).apply();
    }

    private static void putBoolean(Context ctx, String key, boolean value) {
        sp(ctx).edit().putBoolean(key, value).apply();
    }

    public static void setAppId(Context ctx, String appId) {
        putString(ctx, "AppId", appId);
    }

    public static String getAppId(Context ctx) {
        return sp(ctx).getString("AppId", "");
    }

    public static boolean isReportActive(Context ctx) {
        // Only ever set to true here; once written it stays true for as long as the stored data
        // lasts.
        return sp(ctx).getBoolean("ReportActive", false);
    }

    public static void setReportActive(Context ctx) {
        putBoolean(ctx, "ReportActive", true);
    }

    public static void setScreenOrientation(Context ctx, int orientation) {
        sp(ctx).edit().putInt("ScreenOrientation", orientation).apply();
    }

    public static int getScreenOrientation(Context ctx) {
        // -1 means no orientation was stored.
        return sp(ctx).getInt("ScreenOrientation", -1);
    }

    public static void setEnableDebug(Context ctx, boolean enable) {
        putBoolean(ctx, "EnableDebug", enable);
    }

    public static void setDebugHost(Context ctx, String host) {
        putString(ctx, "DebugHost", host);
    }

    public static void setUid(Context ctx, String uid) {
        putString(ctx, "Uid", uid);
    }

    public static String getUid(Context ctx) {
        return sp(ctx).getString("Uid", "");
    }

    public static void setToken(Context ctx, String token) {
        putString(ctx, "Token", token);
    }

    public static String getToken(Context ctx) {
        return sp(ctx).getString("Token", "");
    }

    public static void setLoginType(Context ctx, int type) {
        sp(ctx).edit().putInt("LoginType", type).apply();
    }

    public static int getLoginType(Context ctx) {
        // 0 until a login stores a type; clientLogin also stores 0 when the answer has no type.
        return sp(ctx).getInt("LoginType", 0);
    }

    public static String getUserAgent(Context ctx) {
        // Falls back to the system http.agent property, and to empty when that property is unset.
        return sp(ctx).getString("UserAgent", System.getProperty("http.agent", ""));
    }

    public static boolean getAlertPermissionShow(Context ctx) {
        // Defaults to true until it is set to false.
        return sp(ctx).getBoolean("AlertPermissionShow", true);
    }

    public static void setAlertPermissionShow(Context ctx, boolean show) {
        putBoolean(ctx, "AlertPermissionShow", show);
    }

    public static boolean isCloseNavigationBar(Context ctx) {
        return sp(ctx).getBoolean("CloseNavigationBar", false);
    }

    public static void setIsPermissionGranted(Context ctx, boolean granted) {
        putBoolean(ctx, "IsPermissionGranted", granted);
    }

    /**
     * Reads the same IsPermissionGranted key that setIsPermissionGranted writes, with a default of
     * false.
     */
    public static boolean getIsPermissionGrandted(Context ctx) {
        return sp(ctx).getBoolean("IsPermissionGranted", false);
    }

    public static void setGameServer(Context ctx, String server) {
        putString(ctx, "GameServer", server);
    }

    public static String getGameServer(Context ctx) {
        // GameServer and GameServerId are separate keys, each empty until written.
        return sp(ctx).getString("GameServer", "");
    }

    public static void setGameServerId(Context ctx, String serverId) {
        putString(ctx, "GameServerId", serverId);
    }

    public static String getGameServerId(Context ctx) {
        return sp(ctx).getString("GameServerId", "");
    }

    public static void setRoleId(Context ctx, String roleId) {
        putString(ctx, "RoleId", roleId);
    }

    public static String getRoleId(Context ctx) {
        return sp(ctx).getString("RoleId", "");
    }

    public static void setIsNotShowBoardToday(Context ctx, boolean notShow) {
        putBoolean(ctx, "IsNotShowBoardToday", notShow);
    }

    public static boolean getIsNotShowBoardToday(Context ctx) {
        return sp(ctx).getBoolean("IsNotShowBoardToday", false);
    }

    public static void setLastShowInfoBoardTime(Context ctx, long time) {
        sp(ctx).edit().putLong("LastShowInfoBoardTime", time).apply();
    }

    public static long getLastShowInfoBoardTime(Context ctx) {
        // 0 means the board has never been recorded as shown.
        return sp(ctx).getLong("LastShowInfoBoardTime", 0);
    }

    /**
     * True until the first auto login succeeds.
     */
    public static boolean getIsFirstTimeLogin(Context ctx) {
        return sp(ctx).getBoolean("IsFirstTimeLogin", true);
    }

    public static void setIsFirstTimeLogin(Context ctx, boolean first) {
        putBoolean(ctx, "IsFirstTimeLogin", first);
    }

    public static void setVersionCode(Context ctx, String versionCode) {
        putString(ctx, "VersionCode", versionCode);
    }

    public static String getVersionCode(Context ctx) {
        return sp(ctx).getString("VersionCode", "");
    }

    public static void setNavJson(Context ctx, String json) {
        putString(ctx, "NavJson", json);
    }

    public static String getNavJson(Context ctx) {
        // Empty until the navigation config is saved; the demo runner waits for it to become
        // non-empty.
        return sp(ctx).getString("NavJson", "");
    }

    public static void setWebViewFrameColor(Context ctx, String color) {
        putString(ctx, "WebViewFrameColor", color);
    }

    public static String getWebViewFrameColor(Context ctx) {
        return sp(ctx).getString("WebViewFrameColor", "");
    }

    public static void setTitleFrame(Context ctx, String json) {
        putString(ctx, "TitleFrame", json);
    }

    public static String getTitleFrame(Context ctx) {
        return sp(ctx).getString("TitleFrame", "");
    }
}
