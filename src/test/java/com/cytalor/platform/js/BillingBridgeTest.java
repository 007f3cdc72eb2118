/*
 * Drives the JavaScript bridge that the payment page registers as "CytalorPfJs", calling its
 * methods as page script would. Setup logs in, picks a game server and registers a BillingReceiver
 * whose callback appends "code product price" to results. It then builds BillingActivity for
 * gem_60 and takes the bridge from its WebView. In these tests pay type 1 goes to Alipay, 2 to
 * WeChat and 3 to the WeChat plugin. Outcomes are read from results, the test server's recorded
 * posts, dialogs, toasts and started activities. @After turns the failing endpoints back on so
 * that other tests get answers.
 */
package com.cytalor.platform.js;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.appsflyer.AppsFlyerLib;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.SdkTestBase;
import com.cytalor.platform.WXPayHandlerActivity;
import com.cytalor.platform.billing.BillingActivity;
import com.cytalor.platform.billing.WXPay;
import com.cytalor.platform.billing.WXPluginPay;
import com.cytalor.platform.comm.BillingReceiver;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.WXUtil;
import com.cytalor.platform.service.NavService;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BillingBridgeTest extends SdkTestBase {
    private final List<String> results = new ArrayList<String>();
    private BillingActivity page;
    private BillingJavaScriptInterface js;

    @Before
    public void openThePaymentPage() throws Exception {
        CytalorGameSDK.getInstance().login(app);
        awaitStatus(Constants.LOGIN_SUCCESS);
        CytalorGameSDK.getInstance().setGameServer(app, "S1");
        // Each result becomes one string, such as "SUCCESS gem_60 6.00". Results without a product
        // or price give "FAIL  0", with an empty product and a price of 0.
        new BillingReceiver(app, (code, r) -> results.add(code + " " + r.product_id + " " + r.price));
        page = Robolectric.buildActivity(BillingActivity.class,
                new Intent(app, BillingActivity.class).putExtra("pay_id", "gem_60")).setup().get();
        WebView web = field(page, "webView");
        js = (BillingJavaScriptInterface) shadowOf(web).getJavascriptInterface("CytalorPfJs");
    }

    @After
    public void serverWorksAgain() {
        server.setFailing("/api/order", false);
        server.setFailing("/api/pay_result/wechat", false);
    }

    private void awaitResults(int n) throws Exception {
        // Waits for at least n results, so the wait ends on the nth one; the tests then compare
        // the whole list.
        await(() -> results.size() >= n);
    }

    private String awaitPosted(String path, String key) throws Exception {
        await(() -> server.last(path) != null);
        return server.last(path).get(key);
    }

    /** Clicks a button of the next dialog that is not a loading one. */
    private void click(int button) throws Exception {
        // A loading ProgressDialog is itself an AlertDialog and can be the latest one while a
        // request runs, so it is skipped.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the work that the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent weChatAnswer(int errCode) {
        // Extras shaped like a WeChat SDK response. An errCode of 0 leads to success, and -2 leads
        // to a cancel reported as "User Cancel".
        return new Intent(app, WXPayHandlerActivity.class).putExtra("_wxapi_command_type", 5)
                .putExtra("_wxapi_baseresp_errcode", errCode);
    }

    private static Intent pluginAnswer(String orderId) {
        return new Intent("android.intent.action.Result").putExtra("orderId", orderId);
    }

    @Test
    public void alipayPaidIsConfirmedAndReported() throws Exception {
        // Makes the PayTask stub answer paid.
        PayTask.setPaidForTest(true);
        // Counts the events before paying, so the test can check that exactly one new event is
        // tracked.
        int events = AppsFlyerLib.getInstance().getTrackedEvents().size();
        CytalorGameSDK.getInstance().setPaymentFinishCloseView(true);
        js.clickOnAndroidForPay("gem_60", 1);
        awaitResults(1);
        assertEquals("[SUCCESS gem_60 6.00]", results.toString());
        assertTrue(server.isConfirmed(server.last("/api/pay_result/alipay").get("order_id")));
        assertEquals(events + 1, AppsFlyerLib.getInstance().getTrackedEvents().size());
        assertEquals("6.00", AppsFlyerLib.getInstance().getLastEventValues().get("af_revenue"));
        // The billing flag is cleared once the purchase ends, so another purchase can start.
        assertFalse(Constants.gbIsBilling);
        assertTrue(page.isFinishing());
    }

    @Test
    public void alipayUnpaidInTestModeReportsTheMessageAndFails() throws Exception {
        // In test mode the stub's unpaid answer 6001 is posted as the failure message. The order
        // is kept as a test order and is never confirmed.
        CytalorGameSDK.getInstance().setPaymengTest(true);
        js.clickOnAndroidForPay("gem_60", 1);
        awaitResults(1);
        assertEquals("[FAIL  0]", results.toString());
        assertTrue(awaitPosted("/api/pay_type", "message").contains("6001"));
        String orderId = server.last("/api/pay_type").get("order_id");
        assertTrue(server.isTestOrder(orderId));
        assertFalse(server.isConfirmed(orderId));
        assertFalse(Constants.gbIsBilling);
    }

    @Test
    public void failedOrderOffersCancelAndTryAgain() throws Exception {
        server.setFailing("/api/order", true);
        js.clickOnAndroidForPay("gem_60", 1);
        // Closing is refused while the failed-order dialog is open.
        js.clickOnAndroidForCloseView();
        assertFalse(page.isFinishing());
        click(AlertDialog.BUTTON_NEGATIVE);
        js.clickOnAndroidForCloseView();
        assertTrue(page.isFinishing());
        js.clickOnAndroidForPay("gem_60", 1);
        click(AlertDialog.BUTTON_POSITIVE);
        // Three orders are expected: the first attempt, the second attempt, and the retry chosen
        // with the positive button.
        await(() -> server.requests("/api/order").size() == 3);
        assertTrue(results.isEmpty());
    }

    @Test
    public void weChatPayIsSentAndItsAnswerConfirmed() throws Exception {
        WXUtil.getInstance().initWX(app, "wx_demo");
        // Installs WeChat at a version the SDK accepts for pay. The next test uses a version one
        // lower and gets the unsupported-version toast.
        install("com.tencent.mm", 570425345);
        js.clickOnAndroidForPay("gem_60", 2);
        // The test server's prepay id is "wx" plus the order id, which ties the sent request to
        // this order.
        await(() -> WXAPIFactory.getLastSentReq() instanceof PayReq
                && ("wx" + WXPay.strOrderId).equals(((PayReq) WXAPIFactory.getLastSentReq()).prepayId));
        Robolectric.buildActivity(WXPayHandlerActivity.class, weChatAnswer(0)).setup();
        awaitResults(1);
        assertTrue(server.isConfirmed(WXPay.strOrderId));
        // With the pay-result endpoint failing, a second success answer reaches the game as
        // SERVERERROR with no product.
        server.setFailing("/api/pay_result/wechat", true);
        Robolectric.buildActivity(WXPayHandlerActivity.class, weChatAnswer(0)).setup();
        awaitResults(2);
        assertEquals("[SUCCESS gem_60 6.00, SERVERERROR  0]", results.toString());
    }

    @Test
    public void weChatTooOldOrCancelled() throws Exception {
        WXUtil.getInstance().initWX(app, "wx_demo");
        install("com.tencent.mm", 570425344);
        js.clickOnAndroidForPay("gem_60", 2);
        await(() -> "当前微信版本不支持支付".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Constants.gbIsBilling);
        assertTrue(Robolectric.buildActivity(WXPayHandlerActivity.class, weChatAnswer(-2)).setup().get()
                .isFinishing());
        assertEquals("[FAIL  0]", results.toString());
        assertEquals("User Cancel", awaitPosted("/api/pay_type", "message"));
    }

    @Test
    public void missingPluginIsOfferedForInstall() throws Exception {
        // The storage permission lets the plugin apk be written out.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The plugin is not installed, so the page offers it instead of paying and clears the
        // billing flag.
        js.clickOnAndroidForPay("gem_60", 3);
        assertFalse(Constants.gbIsBilling);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(page.getExternalFilesDir("apk"), "pay.apk");
        // The offered apk is a copy of the plugin.bin asset, checked here by its size.
        assertEquals(app.getAssets().open("plugin.bin").available(), apk.length());
    }

    /** Installs the WeChat pay plugin, whose package a probe names; the probe's install offer is closed. */
    private String installPlugin() throws Exception {
        // A WXPluginPay is built for a probe order only to read its plugin package name. Because
        // the plugin is missing, it opens an install offer, which is dismissed.
        String plugin = field(new WXPluginPay(page, "probe"), "strPluginName");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        install(plugin, 1);
        return plugin;
    }

    @Test
    public void failedPluginOrderCancelledLetsThePageClose() throws Exception {
        installPlugin();
        server.setFailing("/api/order", true);
        js.clickOnAndroidForPay("gem_60", 3);
        click(AlertDialog.BUTTON_NEGATIVE);
        js.clickOnAndroidForCloseView();
        assertTrue(page.isFinishing());
    }

    @Test
    public void pluginPaysAndItsAnswersReachTheGame() throws Exception {
        String plugin = installPlugin();
        js.clickOnAndroidForPay("gem_60", 3);
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(plugin, started[0].getComponent().getPackageName());
        // The plugin receives the order id in the extra named product_id.
        String orderId = started[0].getStringExtra("product_id");

        // A result of 0 is success. A result of -2 here, and -1 through NavService's iPayResult
        // extra, are failures; each is reported to the game and posted to pay_type with the
        // plugin's order id.
        app.sendBroadcast(pluginAnswer(orderId).putExtra("result", 0));
        awaitResults(1);
        assertTrue(server.isConfirmed(orderId));
        await(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        app.sendBroadcast(pluginAnswer(orderId).putExtra("result", -2));
        awaitResults(2);
        Robolectric.buildService(NavService.class, pluginAnswer(orderId).putExtra("iPayResult", -1))
                .create().startCommand(0, 1);
        awaitResults(3);
        assertEquals("[SUCCESS gem_60 6.00, FAIL  0, FAIL  0]", results.toString());
        // each failure is reported for the plugin's order
        await(() -> server.requests("/api/pay_type").size() == 2);
        assertEquals(orderId, server.requests("/api/pay_type").get(0).get("order_id"));
        assertEquals(orderId, server.last("/api/pay_type").get("order_id"));
    }

    @Test
    public void pageResultsReachTheGame() throws Exception {
        String json = "{\"pay_id\":\"gem_60\",\"price\":\"6.00\"}";
        // Results that the page reports itself carry pay_id and price from the JSON. They leave
        // the page open unless setPaymentFinishCloseView(true) has been called.
        js.clickOnAndroidForPaySuccess(json);
        js.clickOnAndroidForPayFail(json);
        js.clickOnAndroidForPayCancel(json);
        js.clickOnAndroidForPayWait(json);
        awaitResults(4);
        assertEquals("[SUCCESS gem_60 6.00, FAIL gem_60 6.00, CANCEL gem_60 6.00, WAIT gem_60 6.00]",
                results.toString());
        assertFalse(page.isFinishing());
        CytalorGameSDK.getInstance().setPaymentFinishCloseView(true);
        js.clickOnAndroidForPayFail(json);
        assertTrue(page.isFinishing());
    }
}
