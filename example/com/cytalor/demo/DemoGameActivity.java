/*
 * Drives the SDK the way a game would and prints every answer to standard output. onCreate
 * registers the status receiver and builds the BillingReceiver before any SDK call. It then turns
 * on debug mode, sets the host, initializes, sets up WeChat, picks a server and starts login.
 * afterLogin must wait until login has finished, and onDestroy releases the receivers before the
 * SDK. host is static so it can be set before the activity exists.
 */
package com.cytalor.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.BillingStatus;
import com.cytalor.platform.comm.BillingReceiver;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.NoticeReceiver;
import com.cytalor.platform.comm.WXUtil;
import com.cytalor.platform.listener.BillingResultListener;

/**
 * A short demo game: it sets the SDK up and calls it as a game would, and prints what comes back
 * through the status broadcast and the BillingReceiver.
 */
public class DemoGameActivity extends Activity {
    /** The platform host; the runner points it at the server stand-in. */
    public static String host;

    /**
     * Prints the status code, and the data extra only when the broadcast carries one; -1 means the
     * intent had no status at all.
     */
    private final NoticeReceiver statusReceiver = new NoticeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("[demo] status " + intent.getIntExtra("status", -1)
                    + (intent.getStringExtra("data") != null ? " data " + intent.getStringExtra("data") : ""));
        }
    };
    private BillingReceiver billingReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before initialize and login so no status broadcast from them is missed; not
        // exported, which matches the package-restricted broadcasts Tools sends.
        registerReceiver(statusReceiver, new IntentFilter(getPackageName() + Constants.NOTICE_ACTION), RECEIVER_NOT_EXPORTED);
        billingReceiver = new BillingReceiver(this, new BillingResultListener() {
            @Override
            public void thirdPartyBillingResult(BillingStatus code, BillingResult result) {
                System.out.println("[demo] billing " + code + " product " + result.product_id + " price " + result.price
                        + " " + result.currency + " message " + BillingResult.mStrMessage);
            }
        });
        CytalorGameSDK sdk = CytalorGameSDK.getInstance();
        sdk.setEnableDebug(true);
        // host must already be set by this point, since it is read here.
        sdk.setDebugHost(host);
        sdk.initialize(this, "demo-app", getRequestedOrientation());
        WXUtil.getInstance().initWX(this, "wx_demo");
        sdk.setGameServer(this, "S 1");
        sdk.login(this);
    }

    public void afterLogin() {
        CytalorGameSDK.getInstance().reportGamePlay(this, "1", "role-42");
        CytalorGameSDK.getInstance().showInfoBoard(this);
        CytalorGameSDK.getInstance().showNavigationbar(this);
        CytalorGameSDK.getInstance().pay(this, "gem_60");
    }

    @Override
    protected void onDestroy() {
        billingReceiver.onDestory();
        unregisterReceiver(statusReceiver);
        CytalorGameSDK.getInstance().onDestory(this);
        super.onDestroy();
    }
}
