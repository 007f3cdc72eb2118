/*
 * Gathers the helpers that the login, payment and page code share: the common request parameters,
 * the status and payment broadcasts, activity starts, unit conversion, dialogs and hashing.
 * appendParams is the core. Every request gets the stored session, the app id, device facts and
 * the game's current server and role from it, so whatever was stored last when a request is built
 * is what gets sent. The order-id helpers only start the matching task.
 */
package com.cytalor.platform.comm;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.http.GetAlipayOrderIdTask;
import com.cytalor.platform.http.GetWXPluginPayOrderIdTask;
import com.cytalor.platform.http.GetWXpayOrderIdTask;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Tools {

    /**
     * The game's status broadcast: package name + NOTICE_ACTION with the status code (LOGIN_SUCCESS
     * ... NO_WECHAT) under "status" and, for a login, the user's data under "data".
     */
    public static void sendStatusBroadcast(Context ctx, int status) {
        // The data extra is null here, so receivers must allow for that.
        sendStatusBroadcast(ctx, status, null);
    }

    public static void sendStatusBroadcast(Context ctx, int status, String data) {
        Intent intent = new Intent(ctx.getPackageName() + Constants.NOTICE_ACTION);
        // setPackage keeps delivery inside the app, which is why the demo can register its
        // receiver as not exported.
        intent.setPackage(ctx.getPackageName());
        intent.putExtra("status", status);
        intent.putExtra("data", data);
        ctx.sendBroadcast(intent);
    }

    /**
     * The payment result that BillingReceiver reads.
     */
    public static void sendThirdPayBroadcast(Context ctx, String type, int code, BillingResult result) {
        Intent intent = new Intent(ctx.getPackageName() + Constants.BILLING_ACTION);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(Constants.KEY_PAY_TYPE, type);
        intent.putExtra(Constants.KEY_BILLING_STATUS, code);
        intent.putExtra(Constants.KEY_BILLING_RESULT, result);
        ctx.sendBroadcast(intent);
    }

    public static void intentActivity(Context ctx, Class<?> cls) {
        Intent intent = new Intent(ctx, cls);
        // A context that is not an Activity has no task to join, so Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    /**
     * Opens the authentication page in PlatformMainActivity.
     */
    public static void authentication(Context ctx) {
        Intent intent = new Intent(ctx, PlatformMainActivity.class);
        intent.putExtra("url", UrlManager.getWebAuthentication());
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    public static int dip2px(Context ctx, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, and
        // with the 0.5 added it becomes 5.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dp(Context ctx, float px) {
        // The same rounding the other way: 25 px at density 2 is 12.5, and with the 0.5 added it
        // becomes 13.
        return (int) (px / ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The url with the common parameters as its query.
     */
    public static String Paramet(String url, Context ctx) {
        StringBuilder sb = new StringBuilder(url);
        // For /page the result is /page?key=value&..., and for /page?a=1 the parameters follow an
        // &. Values are URL-encoded but keys are not, and the key order follows the HashMap and is
        // not fixed.
        sb.append(url.contains("?") ? "&" : "?");
        HashMap<String, String> params = appendParams(new HashMap<String, String>(), ctx);
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                sb.append("&");
            }
            first = false;
            sb.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * Adds the common parameters to the map and returns it.
     */
    public static HashMap<String, String> appendParams(HashMap<String, String> params, Context ctx) {
        // These keys overwrite any of the same name the caller put in, so a caller's own uid, type
        // or server is replaced.
        params.put("uid", LoginUtil.getInstance().getUid(ctx));
        params.put("token", LoginUtil.getInstance().getToken(ctx));
        params.put("app_id", getAppId(ctx));
        params.put("type", String.valueOf(PreferenceHelper.getLoginType(ctx)));
        params.put("device_id", getDeviceID(ctx));
        params.put("imei", getIMEI(ctx));
        params.put("language", getLanguage());
        params.put("os_version", getOsVersion());
        params.put("manufacturer", getManufacturer());
        params.put("sdkVersion", getSdkVersion());
        params.put("server", CytalorGameSDK.getInstance().getGameServerId(ctx));
        params.put("role", CytalorGameSDK.getInstance().getRoleId(ctx));
        // pay_test is 1 or 0, taken from the static Constants.bIsPayTest flag.
        params.put("pay_test", Constants.bIsPayTest ? "1" : "0");
        return params;
    }

    public static Dialog LoadingDialog(Context ctx) {
        ProgressDialog dialog = new ProgressDialog(ctx);
        dialog.setMessage(LanguageUtil.getString(ctx, LanguageUtil.STRING_ID.tb_dialog_message));
        // Only touches outside are switched off; the back key can still cancel the dialog, and the
        // caller must dismiss the one returned.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static void toastStr(Context ctx, String str) {
        Toast.makeText(ctx, str, Toast.LENGTH_SHORT).show();
    }

    public static String getMD5Str(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to the range 0 to 255 and written as two lowercase hex digits,
            // so -1 becomes ff and a digest gives 32 characters; any exception yields an empty
            // string.
            for (byte b : md.digest(str.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getAppId(Context ctx) {
        return PreferenceHelper.getAppId(ctx);
    }

    public static String getDeviceID(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null becomes empty, so device_id is never null in the parameter map.
        return id == null ? "" : id;
    }

    /**
     * Empty where the READ_PHONE_STATE permission is missing or the system no longer gives it.
     */
    public static String getIMEI(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getSdkVersion() {
        return CytalorGameSDK.SDK_VERSION;
    }

    public static void getAliPayOrderId(String payId, String backUrl, Context ctx,
                                        GetAlipayOrderIdTask.OnAliPayOrderIdGet listener) {
        // Each order-id helper only creates and starts its task; the result arrives through the
        // listener.
        new GetAlipayOrderIdTask(payId, backUrl, ctx, listener).execute();
    }

    public static void getWXPayOrderId(String payId, String backUrl, Context ctx,
                                       GetWXpayOrderIdTask.OnWXPayOrderIdGet listener) {
        new GetWXpayOrderIdTask(payId, backUrl, ctx, listener).execute();
    }

    public static void getWXPluginPayOrderId(String payId, String backUrl, Context ctx,
                                             GetWXPluginPayOrderIdTask.OnWXPluginPayOrderIdGet listener) {
        new GetWXPluginPayOrderIdTask(payId, backUrl, ctx, listener).execute();
    }
}
