/*
 * Runs the demo game end to end on Robolectric. It starts the server, fixes the device id and the
 * overlay permission, builds the game activity, then waits for each step before the next: login,
 * the board, the navigation icon, the billing page and the server's pay_type request. Robolectric
 * does not launch the activities the SDK starts, so the runner takes their intents from the shadow
 * application and builds them itself. It presses the pages' buttons by calling their JavaScript
 * bridges.
 */
package com.cytalor.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.cytalor.platform.CytalorInfoBoardActivity;
import com.cytalor.platform.billing.BillingActivity;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.js.BillingJavaScriptInterface;
import com.cytalor.platform.manager.MyWindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import platformserver.PlatformServer;

/**
 * Runs the demo game on Robolectric against the server stand-in, playing the device's and the
 * web pages' part (the pages' buttons, which a real WebView would run). Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class RunDemo {

    @Test
    public void run() throws Exception {
        PlatformServer server = PlatformServer.start();
        // Set before buildActivity, because onCreate passes it to setDebugHost.
        DemoGameActivity.host = server.getHost();
        ShadowSettings.setCanDrawOverlays(true);
        // Fixes ANDROID_ID, which Tools.getDeviceID sends as device_id in every request.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "demo-device");
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        // clientLogin fetches the navigation config after marking the login, so both must hold
        // before afterLogin asks for the navigation bar.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LoginUtil.getInstance().isLogin() && !PreferenceHelper.getNavJson(game).isEmpty();
            }
        });
        game.afterLogin();

        // waitForActivity returns the very intent the game started, so building the activity from
        // it gives the board the same extras.
        Intent board = waitForActivity(game, CytalorInfoBoardActivity.class);
        Activity boardActivity = Robolectric.buildActivity(CytalorInfoBoardActivity.class, board).setup().get();
        System.out.println("[demo] info board page 1: " + lastHtml(boardActivity));
        boardActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        System.out.println("[demo] info board page 2: " + lastHtml(boardActivity));
        boardActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MyWindowManager.getInstance(game).getNavBtnView() != null;
            }
        });
        System.out.println("[demo] navigation icon shown: " + MyWindowManager.getInstance(game).getNavBtnView().isShown());

        Intent billing = waitForActivity(game, BillingActivity.class);
        BillingActivity pay = Robolectric.buildActivity(BillingActivity.class, billing).setup().get();
        WebView page = (WebView) findWebView(pay.getWindow().getDecorView());
        // The bridge registered as CytalorPfJs on the billing page; calling it does what the
        // page's pay button would.
        BillingJavaScriptInterface js = (BillingJavaScriptInterface) shadowOf(page).getJavascriptInterface("CytalorPfJs");
        js.clickOnAndroidForPay("gem_60", 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.last("/api/pay_type") != null;
            }
        });
        System.out.println("[demo] play_init the server got: " + server.last("/api/play_init"));
        System.out.println("[demo] alipay order the server made for: " + server.last("/api/order"));
        server.stop();
    }

    private static String lastHtml(Activity activity) {
        WebView webView = (WebView) findWebView(activity.getWindow().getDecorView());
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Depth-first search of the view tree; returns the first WebView found, or null when there is
     * none.
     */
    private static android.view.View findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Kept across waits because getNextStartedActivity removes each intent from the queue, so a
     * wait for one class would otherwise lose intents it drained while looking for another.
     * Nothing clears it, so the first matching intent ever started is the one returned.
     */
    private static final List<Intent> started = new ArrayList<Intent>();

    private static Intent waitForActivity(final Activity game, final Class<?> cls) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next;
                while ((next = shadowOf(game.getApplication()).getNextStartedActivity()) != null) {
                    started.add(next);
                }
                for (Intent intent : started) {
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                        found[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /**
     * Polls every 20 ms and idles the main looper each time, so posted work such as broadcasts and
     * task results gets to run. The condition is first checked after one idle, and after 15
     * seconds the wait fails with an AssertionError.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the demo waited too long");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!condition.call());
    }
}
