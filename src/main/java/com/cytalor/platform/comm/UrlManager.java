/*
 * Builds every server URL the SDK calls: each getter hands a fixed path to getFullUrl, which puts
 * the host chosen by getHost in front of it. The host is read again on every call, so turning
 * debug on or off in CytalorGameSDK affects the next URL built, and there is no cached value to
 * reset.
 */
package com.cytalor.platform.comm;

import android.net.Uri;
import android.text.TextUtils;

import com.cytalor.platform.CytalorGameSDK;

/**
 * Every server URL of the SDK. The host is the debug host while debug is enabled
 * (CytalorGameSDK.setEnableDebug and setDebugHost), otherwise the production host.
 */
public class UrlManager {
    /**
     * Production host. It is used whenever debug is off or the debug host is empty, so an enabled
     * debug flag alone does not redirect requests.
     */
    private static final String HOST = "https://YOUR_PLATFORM_HOST";

    public static String getHost() {
        CytalorGameSDK sdk = CytalorGameSDK.getInstance();
        if (sdk.isEnableDebug() && !TextUtils.isEmpty(sdk.getDebugHost())) {
            return sdk.getDebugHost();
        }
        return HOST;
    }

    /**
     * A path on the host; a full URL is returned as it is.
     */
    public static String getFullUrl(String path) {
        if (path != null && path.startsWith("http")) {
            return path;
        }
        return getHost() + path;
    }

    public static String getWebMain() {
        return getFullUrl("/web/main");
    }

    public static String getWebAuthentication() {
        return getFullUrl("/web/authentication");
    }

    public static String getWebPaymentList() {
        return getFullUrl("/web/payment_list");
    }

    public static String getWebSelectPay() {
        return getFullUrl("/web/select_pay");
    }

    public static String getHttpAutoLogin() {
        return getFullUrl("/api/auto_login");
    }

    public static String getHttpGuestLogin() {
        return getFullUrl("/api/guest_login");
    }

    public static String getHttpSilenceLogin() {
        return getFullUrl("/api/silence_login");
    }

    public static String getCheckAuthUrl(String uid, String packageName) {
        // uid and packageName are percent-encoded with Uri.encode, so a value like "a b&c" goes
        // out as "a%20b%26c" and cannot split the query string into extra parameters.
        return getFullUrl("/api/check_auth") + "?uid=" + Uri.encode(uid) + "&package_name=" + Uri.encode(packageName);
    }

    public static String getInfoBoardMsg() {
        return getFullUrl("/api/info_board");
    }

    public static String getNavNew() {
        return getFullUrl("/api/navigation");
    }

    /**
     * The order URL of every pay type; the "paytype" parameter tells them apart.
     */
    public static String getHttpOrderId() {
        return getFullUrl("/api/order");
    }

    public static String getHttpPostAliPayment() {
        return getFullUrl("/api/pay_result/alipay");
    }

    public static String getHttpPostWXPayment() {
        return getFullUrl("/api/pay_result/wechat");
    }

    public static String getHttpPayment() {
        return getFullUrl("/api/pay_result/samsung");
    }

    public static String getHttpPayType() {
        return getFullUrl("/api/pay_type");
    }

    public static String getUpdateWXCodeUrl() {
        return getFullUrl("/api/wx_code");
    }

    public static String getPlayInit() {
        return getFullUrl("/api/play_init");
    }

    public static String getUploadEvent() {
        return getFullUrl("/api/event");
    }

    public static String getUploadConsume() {
        return getFullUrl("/api/consume");
    }
}
