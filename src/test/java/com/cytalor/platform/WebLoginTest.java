/*
 * Tests the web login page, PlatformMainActivity. regularLogin starts the page, which loads
 * /web/main with app and device parameters. The "CytalorPfJs" JavaScriptInterface finishes the
 * login, and a load error shows a refresh dialog. For WeChat login, the bridge sends a SendAuth
 * request and WXHandlerActivity stores the returned code. The resumed page then passes the code to
 * its sendCode script, and posting those parameters to /api/wx_code gives the user that the bridge
 * logs in.
 */
package com.cytalor.platform;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.WXUtil;
import com.cytalor.platform.http.UpdateWXCodeTask;
import com.cytalor.platform.js.JavaScriptInterface;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class WebLoginTest extends SdkTestBase {

    // a token without a uid: regularLogin opens the login page
    private ActivityController<PlatformMainActivity> openPage() {
        PreferenceHelper.setToken(app, "t0");
        CytalorGameSDK.getInstance().regularLogin(app);
        // setup runs the started intent through create, start and resume, so the page has loaded
        // when this returns.
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PlatformMainActivity.class, started).setup();
    }

    private static JavaScriptInterface bridge(WebView webView) {
        // The name must match the one the activity registers, or this returns null.
        return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("CytalorPfJs");
    }

    private Intent weChatAuthAnswer(int errCode, String code) {
        // Command type 1 marks an auth answer, with the code in the sendauth token extra.
        return new Intent(app, WXHandlerActivity.class).putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_baseresp_errcode", errCode).putExtra("_wxapi_sendauth_resp_token", code);
    }

    @Test
    public void loginPageOpensTheMainPageAndClosesOnTheBridgeLogin() {
        PlatformMainActivity page = openPage().get();
        String url = shadowOf(page.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getHost() + "/web/main?"));
        assertTrue(url, url.contains("app_id=app-7") && url.contains("device_id=device-1"));
        // The bridge stores the uid, broadcasts LOGIN_SUCCESS and finishes the page.
        bridge(page.getWebView()).clickOnAndroidForLogin("{\"uid\":\"g5\",\"token\":\"t5\",\"type\":2}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("g5", PreferenceHelper.getUid(app));
        assertTrue(statuses().contains(Constants.LOGIN_SUCCESS));
        assertTrue(page.isFinishing());
    }

    @Test
    public void loadErrorShowsTheRefreshDialogWhoseButtonReloads() {
        WebView webView = openPage().get().getWebView();
        // Any error code and URL serve here; the error shows the refresh dialog.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "http://x/");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button reloads the page once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void weChatLoginPassesTheCodeToThePageWhichLogsIn() throws Exception {
        WXUtil.getInstance().initWX(app, "wx_demo");
        ActivityController<PlatformMainActivity> page = openPage();
        WebView webView = page.get().getWebView();
        BaseReq before = WXAPIFactory.getLastSentReq();
        bridge(webView).clickOnAndroidForWXLogin();
        // Without WeChat the bridge shows a toast, sends no request and broadcasts NO_WECHAT,
        // which appears at the start of the statuses later.
        assertEquals(app.getString(R.string.tb_no_wechat), ShadowToast.getTextOfLatestToast());
        assertSame(before, WXAPIFactory.getLastSentReq());
        install("com.tencent.mm", 0);
        bridge(webView).clickOnAndroidForWXLogin();
        assertTrue(WXAPIFactory.getLastSentReq() instanceof SendAuth.Req);
        // The page is paused while WXHandlerActivity takes the answer, so resuming it is what
        // sends the code.
        page.pause();
        // a cancelled sign-in stores nothing
        assertTrue(Robolectric.buildActivity(WXHandlerActivity.class, weChatAuthAnswer(-2, "no"))
                .setup().get().isFinishing());
        // A cancel with error code -2 leaves nothing to send on resume.
        assertFalse(Constants.bIsNeedSendCode);
        assertTrue(Robolectric.buildActivity(WXHandlerActivity.class, weChatAuthAnswer(0, "code-9"))
                .setup().get().isFinishing());
        assertEquals("code-9", Constants.WX_Code);
        page.resume();
        String js = shadowOf(webView).getLastLoadedUrl();
        // On resume the page runs sendCode with its parameters and "&code=code-9", then clears the
        // flag so the code is sent once.
        assertTrue(js, js.startsWith("javascript:sendCode('") && js.contains("&code=code-9"));
        assertFalse(Constants.bIsNeedSendCode);
        // the page's sendCode posts the parameters and hands the answer's user to the bridge
        HttpURLConnection post = (HttpURLConnection) new URL(server.getHost() + "/api/wx_code").openConnection();
        post.setDoOutput(true);
        // The text between the first and the last single quote is the parameter string, posted as
        // the request body.
        post.getOutputStream().write(js.substring(js.indexOf('\'') + 1, js.lastIndexOf('\'')).getBytes("UTF-8"));
        // The "\A" delimiter makes the scanner read the whole answer as one token.
        JSONObject answer = new JSONObject(new Scanner(post.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        bridge(webView).clickOnAndroidForLogin(answer.getJSONObject("data").toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly these two statuses, in this order.
        assertEquals(asList(Constants.NO_WECHAT, Constants.LOGIN_SUCCESS), statuses());
        assertTrue(PreferenceHelper.getUid(app).startsWith("w"));
        assertEquals(3, PreferenceHelper.getLoginType(app));
        assertTrue(page.get().isFinishing());
        // After a WeChat login the SDK can log in silently.
        assertTrue(CytalorGameSDK.getInstance().canSilentLogin(app));
    }

    @Test
    public void updateWXCodeTaskReportsWhetherTheServerTookTheCode() throws Exception {
        List<Boolean> results = new ArrayList<Boolean>();
        new UpdateWXCodeTask(app, results::add, "code-9").execute();
        await(() -> results.size() == 1);
        assertEquals("code-9", server.last("/api/wx_code").get("code"));
        // Each result is awaited before the next task runs, so the list order is the task order:
        // the real code gives true and the empty one gives false.
        new UpdateWXCodeTask(app, results::add, "").execute();
        await(() -> results.size() == 2);
        assertEquals(asList(true, false), results);
    }
}
