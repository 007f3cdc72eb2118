/*
 * Base for SDK tests. Before each test it starts the PlatformServer once and clears it, nulls the
 * singletons' instance fields and static flags so that no state carries over, fixes ANDROID_ID,
 * and initializes the SDK in debug mode against the server's host. After each test it idles the
 * main looper so that posted work runs. Reflection helpers, package install, polling and
 * status-broadcast readers serve the subclasses.
 */
package com.cytalor.platform;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;


import com.alipay.sdk.app.PayTask;
import com.cytalor.platform.billing.CheckBillingHandler;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.FloatViewUtils;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.WXUtil;
import com.cytalor.platform.manager.MyWindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import platformserver.PlatformServer;

/**
 * Each test starts with a fresh SDK pointed at the server stand-in, as a game would set it up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Static, so one server serves every test in the JVM; it is cleared, not restarted.
     */
    protected static PlatformServer server;
    protected Application app;

    @Before
    public void setUpSdk() throws Exception {
        if (server == null) {
            server = PlatformServer.start();
        }
        server.clear();
        app = RuntimeEnvironment.getApplication();
        // Each class must declare a static field named "instance", or getDeclaredField throws and
        // every test fails in setup.
        for (Class<?> c : new Class<?>[]{CytalorGameSDK.class, LoginUtil.class, MyWindowManager.class,
                FloatViewUtils.class, WXUtil.class, CheckBillingHandler.class}) {
            setStatic(c, "instance", null);
        }
        WXUtil.g_wxapi = null;
        Constants.gbIsBilling = false;
        Constants.bIsPayTest = false;
        Constants.bIsNeedSendCode = false;
        Constants.bIsNeedCheckCloseView = false;
        PayTask.setPaidForTest(false);
        // The device id "device-1" is what the login URL checks expect.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        CytalorGameSDK.getInstance().setEnableDebug(true);
        CytalorGameSDK.getInstance().setDebugHost(server.getHost());
        // "app-7" is the app_id that tests later find in posted forms and page URLs.
        CytalorGameSDK.getInstance().initialize(app, "app-7", 0);
    }

    @After
    public void idleAfter() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField looks only in the class itself, not in its superclasses.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) throws Exception {
        // The field must be declared on the object's runtime class itself; a wrong T surfaces as
        // ClassCastException at the caller.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** Puts an app on the device, as its installer would. */
    protected void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        // Registering the package lets the SDK find an app such as com.tencent.mm as installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Idles the main looper until the condition holds, as the tasks' background parts end. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked after each idle, so one that already holds returns without
        // sleeping; after 10000 ms, fail throws and ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The sleep gives background threads time to post their results to the main looper.
            Thread.sleep(20);
        }
    }

    /** The status codes broadcast to the game so far. */
    protected List<Integer> statuses() {
        List<Integer> codes = new ArrayList<Integer>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts whose action is the package name plus NOTICE_ACTION count; a missing
            // status extra is read as -1.
            if ((app.getPackageName() + Constants.NOTICE_ACTION).equals(intent.getAction())) {
                codes.add(intent.getIntExtra("status", -1));
            }
        }
        return codes;
    }

    protected void awaitStatus(final int status) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any earlier broadcast of the same status also satisfies the wait.
                return statuses().contains(status);
            }
        });
    }
}
