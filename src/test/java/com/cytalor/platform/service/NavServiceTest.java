/*
 * Checks when NavService shows the floating nav button: only when the game is in front, logged in
 * and has the permission flag set. Otherwise the service only stores the config or asks for the
 * permission. loginInBackground logs in while the game is marked as not in front, waits for the
 * nav icon request, then marks the game as in front.
 */
package com.cytalor.platform.service;

import static com.cytalor.platform.NavigationBarTest.inFront;
import static com.cytalor.platform.NavigationBarTest.view;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.SdkTestBase;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.view.NavButtonView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class NavServiceTest extends SdkTestBase {

    private void loginInBackground() throws Exception {
        inFront(false);
        CytalorGameSDK.getInstance().login(app);
        await(() -> server.last("/img/nav_icon.png") != null);
        inFront(true);
    }

    @Test
    public void refreshShowsTheIconWhenTheGameIsInFrontLoggedInAndGranted() throws Exception {
        loginInBackground();
        PreferenceHelper.setIsPermissionGranted(app, true);
        // Starts the service, which Robolectric only records, so the test builds the service from
        // the recorded intent.
        NavService.refereshNavgationBar(app);
        Intent start = shadowOf(app).getNextStartedService();
        NavService service = Robolectric.buildService(NavService.class, start).create().get();
        // from Android 8 on the foreground notification needs a channel
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(channel));
        service.onStartCommand(start, 0, 1);
        await(() -> view(NavButtonView.class) != null);
        assertEquals(2, server.requests("/api/navigation").size());
    }

    @Test
    public void otherwiseItOnlyStoresTheConfigOrAsksForThePermission() throws Exception {
        loginInBackground();
        PreferenceHelper.setNavJson(app, "");
        PreferenceHelper.setIsPermissionGranted(app, true);
        NavService service = Robolectric.buildService(NavService.class).create().get();
        // An initialize intent stores the config fetched from the server but shows neither the
        // button nor a dialog.
        handle(service, new Intent().putExtra("initialize", true));
        assertTrue(PreferenceHelper.getNavJson(app).contains("item1.png"));
        assertNull(view(NavButtonView.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Without the permission flag, a plain intent shows the permission dialog.
        PreferenceHelper.setIsPermissionGranted(app, false);
        handle(service, new Intent());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static void handle(NavService service, Intent intent) {
        // Calls onHandleIntent directly, then idles the main looper so that UI work the handler
        // posted can run.
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
