/*
 * Robolectric tests of the SDK's login flows against the base class's fake server. Each test calls
 * the SDK, waits for the status broadcasts it sends, and then checks the stored preferences and
 * the requests the server saw. The @After hook switches failure mode off for the guest and silent
 * login paths, so a test that leaves a path failing does not affect the next one.
 */
package com.cytalor.platform;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;

public class LoginFlowTest extends SdkTestBase {
    private static CytalorGameSDK sdk() {
        return CytalorGameSDK.getInstance();
    }

    @After
    public void serverAnswersAgain() {
        server.setFailing("/api/guest_login", false);
        server.setFailing("/api/silence_login", false);
    }

    /**
     * Counts the daily_active events recorded by the AppsFlyer library, so a test can compare the
     * count before and after.
     */
    private static int dailyActives() {
        return Collections.frequency(AppsFlyerLib.getInstance().getTrackedEvents(), "daily_active");
    }

    @Test
    public void initializeStoresSettingsAndReportsDailyActiveOnce() {
        assertFalse(sdk().isEmulator);
        // Clearing the SDK preferences makes this a first start. Two initialize calls must still
        // add only one daily_active event.
        app.getSharedPreferences("cytalor_platform", 0).edit().clear().commit();
        int before = dailyActives();
        // The fingerprint is set before initialize. isEmulator changing from false to true shows
        // that initialize reads the build fingerprint.
        ShadowBuild.setFingerprint("generic/sdk_gphone/emu");
        sdk().initialize(app, "app-8", 1);
        sdk().initialize(app, "app-8", 1);
        assertEquals(before + 1, dailyActives());
        assertEquals("app-8", PreferenceHelper.getAppId(app));
        assertEquals(1, PreferenceHelper.getScreenOrientation(app));
        assertTrue(sdk().isEmulator);
    }

    @Test
    public void autoLoginIsRetriedAfterARefusalButNotAfterASuccess() throws Exception {
        // without a device id the server answers status 500
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        sdk().login(app);
        awaitStatus(Constants.AUTO_LOGIN_FAILED);
        assertFalse(LoginUtil.getInstance().isLogin());
        // With a device id the same call succeeds. The request's md5 field must equal the MD5 of
        // the id joined to the key by "|", written as 32 lowercase hex digits with leading zeros
        // kept by %032x.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        sdk().login(app);
        awaitStatus(Constants.LOGIN_SUCCESS);
        byte[] md5 = MessageDigest.getInstance("MD5").digest("device-1|YOUR_MD5_KEY".getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), server.last("/api/auto_login").get("md5"));
        // The LOGIN_SUCCESS broadcast carries the user as JSON in "data", and its uid must match
        // the one stored in preferences.
        Intent told = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getIntExtra("status", -1) == Constants.LOGIN_SUCCESS).findFirst().get();
        assertEquals(PreferenceHelper.getUid(app), new JSONObject(told.getStringExtra("data")).getString("uid"));
        // A third login after a success reports AUTO_LOGIN_FAILED without sending a request; the
        // server still counts only two auto_login calls.
        sdk().login(app);
        await(() -> statuses().size() == 3);
        assertEquals(asList(Constants.AUTO_LOGIN_FAILED, Constants.LOGIN_SUCCESS, Constants.AUTO_LOGIN_FAILED),
                statuses());
        assertEquals(2, server.requests("/api/auto_login").size());
    }

    @Test
    public void guestLoginStoresTheGuestOrReportsLoginFailed() throws Exception {
        sdk().guestLogin(app);
        awaitStatus(Constants.LOGIN_SUCCESS);
        // A guest uid starts with "g", and the guest request carries the device id as device_id.
        assertTrue(PreferenceHelper.getUid(app).startsWith("g"));
        assertEquals("device-1", server.last("/api/guest_login").get("device_id"));
        server.setFailing("/api/guest_login", true);
        sdk().guestLogin(app);
        awaitStatus(Constants.LOGIN_FAILED);
    }

    @Test
    public void regularLoginWithStoredUserLogsInSilentlyOrReportsTheRefusal() throws Exception {
        PreferenceHelper.setUid(app, "u0");
        // A stored uid alone does not allow silent login; canSilentLogin only turns true after a
        // successful login.
        assertFalse(sdk().canSilentLogin(app));
        sdk().login(app);
        awaitStatus(Constants.LOGIN_SUCCESS);
        assertTrue(sdk().canSilentLogin(app));
        sdk().regularLogin(app);
        await(() -> statuses().size() == 2);
        assertEquals(asList(Constants.LOGIN_SUCCESS, Constants.LOGIN_SUCCESS), statuses());
        // no answer keeps the stored token
        server.setFailing("/api/silence_login", true);
        sdk().regularLogin(app);
        awaitStatus(Constants.SILENCE_LOGIN_FAILED);
        assertTrue(sdk().canSilentLogin(app));
        // a refused token is dropped: the next regularLogin opens the login page
        server.setFailing("/api/silence_login", false);
        PreferenceHelper.setToken(app, "stale");
        sdk().regularLogin(app);
        await(() -> Collections.frequency(statuses(), Constants.SILENCE_LOGIN_FAILED) == 2);
        // The refusal drops the token but opens nothing. Only the next regularLogin starts
        // PlatformMainActivity for a manual login.
        assertNull(shadowOf(app).getNextStartedActivity());
        sdk().regularLogin(app);
        assertEquals(PlatformMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
