/*
 * Tests the payment path. pay needs a game server and asks the PlatformServer's /api/check_auth
 * before it opens BillingActivity or the web authentication page. BillingActivity posts its page
 * form through its WebView. The PostingWebView shadow records each postUrl as "url body", so a
 * test can compare the exact form. awaitStarted reduces the next started intent to "SimpleName
 * extra".
 */
package com.cytalor.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.billing.BillingActivity;
import com.cytalor.platform.comm.CheckAuthTask;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.manager.MyWindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Config(shadows = PayTest.PostingWebView.class)
public class PayTest extends SdkTestBase {

    /** Records postUrl, which ShadowWebView leaves to a provider that does nothing. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * One entry per postUrl. The body is decoded with the default charset, and a missing body
         * is written as "null", as in "url null".
         */
        final List<String> posts = new ArrayList<String>();

        @Implementation
        protected void postUrl(String url, byte[] data) {
            posts.add(url + " " + (data == null ? null : new String(data)));
        }
    }

    /** The next activity started, as "SimpleName extra" where the extra is its pay_id or url. */
    private String awaitStarted() throws Exception {
        Intent[] got = new Intent[1];
        // The array carries the intent out of the lambda; starting the activity follows the
        // background auth check, so it is awaited.
        await(() -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Stripping everything up to the last dot turns
        // "com.cytalor.platform.billing.BillingActivity" into "BillingActivity"; a url extra takes
        // precedence over pay_id.
        return got[0].getComponent().getClassName().replaceAll(".*\\.", "") + " "
                + (got[0].hasExtra("url") ? got[0].getStringExtra("url") : got[0].getStringExtra("pay_id"));
    }

    private BillingActivity billing(String payId) {
        // A null payId still puts the extra, with a null value, and the activity then shows the
        // payment list instead of one item's page.
        return Robolectric.buildActivity(BillingActivity.class,
                new Intent(app, BillingActivity.class).putExtra("pay_id", payId)).setup().get();
    }

    @Test
    public void payOpensBillingAfterTheAuthCheck() throws Exception {
        CytalorGameSDK sdk = CytalorGameSDK.getInstance();
        sdk.login(app);
        awaitStatus(Constants.LOGIN_SUCCESS);
        sdk.setGameServer(app, "S 1");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.pay(game, "gem_60");
        assertEquals("BillingActivity gem_60", awaitStarted());
        // The check sends the stored uid.
        assertEquals(PreferenceHelper.getUid(app), server.last("/api/check_auth").get("uid"));
        // status 0 marked the user as checked: the next payment opens at once
        sdk.pay(game, "gem_61");
        assertEquals("BillingActivity gem_61", awaitStarted());
        // Two payments but only one check request.
        assertEquals(1, server.requests("/api/check_auth").size());
        // the check itself tells its listener that the user passed
        Boolean[] passed = new Boolean[1];
        // The task is run directly here, and its listener receives true.
        new CheckAuthTask(app, ok -> passed[0] = ok).execute();
        await(() -> passed[0] != null);
        assertTrue(passed[0]);
    }

    @Test
    public void payNeedsAGameServerAndFollowsTheAuthStatus() throws Exception {
        CytalorGameSDK sdk = CytalorGameSDK.getInstance();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.pay(game, "gem_60");
        // Without a game server, pay broadcasts only GAME_SERVER_NOT_EXIST and starts nothing.
        assertEquals("[" + Constants.GAME_SERVER_NOT_EXIST + "]", statuses().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        sdk.setGameServer(app, "S1");
        // A uid unknown to the server still passes the check and opens billing.
        PreferenceHelper.setUid(app, "nobody");
        sdk.pay(game, "gem_60");
        assertEquals("BillingActivity gem_60", awaitStarted());

        // Status 2004 for this uid sends pay to PlatformMainActivity at the web authentication URL
        // instead of billing.
        server.setAuthStatus("nobody", 2004);
        sdk.pay(game, "gem_60");
        assertEquals("PlatformMainActivity " + UrlManager.getWebAuthentication(), awaitStarted());
        // Both payments in this test asked the server.
        assertEquals(2, server.requests("/api/check_auth").size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void billingPostsItsPageHidesTheBarAndClosesOnBack() throws Exception {
        CytalorGameSDK.getInstance().setGameServer(app, "S 1");
        MyWindowManager wm = MyWindowManager.getInstance(app);
        // The button is shown first so that BillingActivity hiding it can be seen.
        wm.showTbButton(app, new Navigation(new JSONObject("{\"icon\":{\"pic_url\":\"/img/nav_icon.png\"}}")));
        BillingActivity list = billing(null);
        assertEquals(View.GONE, wm.getNavBtnView().getVisibility());
        // The list page is posted to the Paramet form of the list URL, with the form as the body;
        // the game server "S 1" goes out encoded as "S+1".
        assertEquals("[" + Tools.Paramet(UrlManager.getWebPaymentList(), app)
                + " os_type=android&app_id=app-7&back_url=S+1]", posts(list).posts.toString());

        BillingActivity one = billing("gem_60");
        // For one item, the form is joined to the URL after "&" and no body is sent, hence "null".
        assertEquals("[" + Tools.Paramet(UrlManager.getWebSelectPay(), app)
                + "&os_type=android&app_id=app-7&back_url=S+1&pay_id=gem_60 null]", posts(one).posts.toString());
        // The first child of the private titleBar acts as back and finishes the activity.
        this.<ViewGroup>field(one, "titleBar").getChildAt(0).performClick();
        assertTrue(one.isFinishing());
    }

    private PostingWebView posts(BillingActivity a) throws Exception {
        return Shadow.extract(field(a, "webView"));
    }

    @Test
    public void relodPostsTheListAgainOrReloadsThePage() throws Exception {
        BillingActivity a = billing(null);
        PostingWebView web = posts(a);
        // With the payment list as the current page, relod posts it again, and the second post
        // equals the first.
        web.pushEntryToHistory(Tools.Paramet(UrlManager.getWebPaymentList(), app));
        a.relod();
        assertEquals(2, web.posts.size());
        assertEquals(web.posts.get(0), web.posts.get(1));

        String other = server.getHost() + "/web/home";
        web.pushEntryToHistory(other);
        // Any other page is reloaded, not posted.
        a.relod();
        assertEquals(1, web.getReloadInvocations());
        // on an inline error page the last real page is loaded again
        web.pushEntryToHistory("data:text/html,error");
        a.relod();
        assertEquals(other, web.getLastLoadedUrl());
        assertEquals(2, web.posts.size());
    }
}
