/*
 * Robolectric tests of the floating navigation button and bar. Logging in fetches the navigation
 * config and its pictures from the PlatformServer and stores them through PreferenceHelper, and
 * the SDK's show, invisible and destroy calls add or remove the NavButtonView and NavigationView
 * overlays. The tests find overlays by scanning the list that ShadowWindowManagerImpl keeps of
 * added views, so an assertion sees exactly what the SDK added or removed. The server is shared by
 * all tests, so the @After hook clears the failing flag that one test sets on the navigation
 * endpoint.
 */
package com.cytalor.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.view.NavButtonView;
import com.cytalor.platform.view.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

public class NavigationBarTest extends SdkTestBase {

    /** The overlay view of the given class in the application's window manager, or null. */
    public static <T extends View> T view(Class<T> cls) {
        // The scan stops at the first view of the class in the shadow's list, so a second overlay
        // of the same class would never be returned.
        Object wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (cls.isInstance(v)) {
                return cls.cast(v);
            }
        }
        return null;
    }

    /** Whether the game's process is reported in the foreground. */
    public static void inFront(boolean front) {
        Context app = RuntimeEnvironment.getApplication();
        // The process name is the package name, so the SDK's foreground check finds this entry as
        // its own process.
        RunningAppProcessInfo p = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        p.importance = front ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
        // setProcesses replaces the whole list, so this one entry is all the SDK can see.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(p));
    }

    private void login(Context ctx) throws Exception {
        CytalorGameSDK.getInstance().login(ctx);
        // Login runs in the background, so this waits for the LOGIN_SUCCESS broadcast before the
        // test goes on.
        awaitStatus(Constants.LOGIN_SUCCESS);
    }

    @After
    public void serverAnswers() {
        // The server is static and shared by every test, so a failing endpoint left on would break
        // the next test's login fetch.
        server.setFailing("/api/navigation", false);
    }

    @Test
    public void loginFetchesConfigAndShowNavigationbarOpensBarAndPages() throws Exception {
        // With the process reported in the background, login stores the config but adds no button
        // until showNavigationbar is called.
        inFront(false);
        ShadowSettings.setCanDrawOverlays(true);
        login(app);
        // The pictures are downloaded in the background, so each request is awaited rather than
        // checked once.
        for (String img : new String[]{"nav_icon", "nav_bg", "item1", "item2"}) {
            await(() -> server.last("/img/" + img + ".png") != null);
        }
        assertEquals("2", PreferenceHelper.getVersionCode(app));
        assertEquals("#3366CC", PreferenceHelper.getWebViewFrameColor(app));
        assertTrue(PreferenceHelper.getNavJson(app).contains("item1.png"));
        assertTrue(PreferenceHelper.getTitleFrame(app).contains("Cytalor"));
        assertNull(view(NavButtonView.class));

        CytalorGameSDK.getInstance().showNavigationbar(app);
        // With overlays allowed, showNavigationbar records the permission as granted.
        assertTrue(PreferenceHelper.getIsPermissionGrandted(app));
        // Clicking the button swaps it for the bar, so the button overlay is gone while the bar
        // shows.
        view(NavButtonView.class).performClick();
        NavigationView bar = view(NavigationView.class);
        assertNull(view(NavButtonView.class));
        // the config's background picture shows behind the items
        await(() -> bar.getBackground() instanceof BitmapDrawable);
        // The config has two items and the bar shows one child more, so 2 items give 3 children;
        // the fallback test's single item gives 2.
        assertEquals(3, bar.getChildCount());
        bar.getChildAt(0).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(PlatformMainActivity.class.getName(), page.getComponent().getClassName());
        // The first item opens PlatformMainActivity with the item's url joined to the server host.
        assertEquals(server.getHost() + "/web/home", page.getStringExtra("url"));
        view(NavButtonView.class).performClick();
        // The last child closes the bar and puts the button back.
        view(NavigationView.class).getChildAt(2).performClick();
        assertNull(view(NavigationView.class));
        assertNotNull(view(NavButtonView.class));
    }

    @Test
    public void failedFetchFallsBackToTheStoredNavigation() throws Exception {
        // One stored item with version 1, used only if the fetch fails.
        PreferenceHelper.setNavJson(app, "{\"version_code\":\"1\",\"items\":[{\"title\":\"t\","
                + "\"image_url\":\"/img/cached.png\",\"url\":\"/web/home\"}]}");
        // With the fetch failing, the stored JSON is used: its picture is requested and the
        // version stays "1".
        server.setFailing("/api/navigation", true);
        ShadowSettings.setCanDrawOverlays(true);
        login(app);
        await(() -> server.last("/img/cached.png") != null);
        assertEquals("1", PreferenceHelper.getVersionCode(app));
        view(NavButtonView.class).performClick();
        assertEquals(2, view(NavigationView.class).getChildCount());
    }

    @Test
    public void withoutPermissionTheDialogAsksOnceAndItsButtonsAnswer() throws Exception {
        // Overlays are not allowed here, so login from a game Activity shows the permission
        // dialog.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        login(game);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the overlay settings page for this package, started for a
        // result from the game Activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The dialog asks once: a second showNavigationbar does not show it again.
        CytalorGameSDK.getInstance().showNavigationbar(game);
        assertFalse(dialog.isShowing());

        // Setting this flag lets the next showNavigationbar show the dialog again.
        PreferenceHelper.setAlertPermissionShow(app, true);
        CytalorGameSDK.getInstance().showNavigationbar(game);
        assertTrue(dialog.isShowing());
        // After the negative button the dialog stays closed and no button is added.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CytalorGameSDK.getInstance().showNavigationbar(game);
        assertFalse(dialog.isShowing());
        assertNull(view(NavButtonView.class));
    }

    @Test
    public void hideAndDestroyActUnlessClosedByPreference() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        login(app);
        // The process is not reported in the background here, so login adds the button by itself.
        await(() -> view(NavButtonView.class) != null);
        CytalorGameSDK sdk = CytalorGameSDK.getInstance();
        view(NavButtonView.class).performClick();
        sdk.invisibleNavigationbar(app);
        assertNull(view(NavigationView.class));
        assertNull(view(NavButtonView.class));
        sdk.showNavigationbar(app);
        view(NavButtonView.class).performClick();
        sdk.onDestoryNavigationbar(app);
        assertNull(view(NavigationView.class));
        // Destroy also clears the manager's button reference, not only the views.
        assertNull(MyWindowManager.getInstance(app).getNavBtnView());

        sdk.showNavigationbar(app);
        // With CloseNavigationBar set in the "cytalor_platform" preferences, invisible and destroy
        // leave the button in place.
        app.getSharedPreferences("cytalor_platform", 0).edit().putBoolean("CloseNavigationBar", true).commit();
        sdk.invisibleNavigationbar(app);
        sdk.onDestoryNavigationbar(app);
        assertNotNull(view(NavButtonView.class));
    }

    @Test
    public void alertShowsAsAnOverlayFromAndroid8On() {
        // Only the application context is given, so the dialog window gets the overlay type.
        MyWindowManager.getInstance(app).showAlertDialog(app, "msg", "title");
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().type);
    }
}
