/*
 * Listens for billing result broadcasts addressed to this app and passes third-party payment
 * outcomes to a BillingResultListener. The constructor registers the receiver at once, and it
 * stays live until onDestory unregisters it. The context passed in must stay valid for that whole
 * span. Each broadcast with the third-party pay type becomes a BillingStatus. A successful one is
 * also reported as a purchase event with its price and currency before the listener is called.
 */
package com.cytalor.platform.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.AppflyerEvent;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.BillingStatus;
import com.cytalor.platform.listener.BillingResultListener;

import java.util.HashMap;
import java.util.Map;

public class BillingReceiver extends BroadcastReceiver {

    private Context context;
    private BillingResultListener billingResultListener;

    public BillingReceiver(Context cxt, BillingResultListener mListener) {
        context = cxt;
        billingResultListener = mListener;
        RegisterReceiver();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra(Constants.KEY_PAY_TYPE);
        BillingStatus status;
        // Other pay types, such as PAY_TYPE_GOOGLE, produce no callback here.
        if (Constants.PAY_TYPE_THIRD_PARTY.equals(type)) {
            // If the status extra is missing, the code defaults to BILLING_CANCEL, so the listener
            // sees CANCEL.
            int code = intent.getIntExtra(Constants.KEY_BILLING_STATUS, Constants.BILLING_CANCEL);
            BillingResult result = intent.getParcelableExtra(Constants.KEY_BILLING_RESULT);
            Log.i("AndroidTest", "third party type result " + code + "price is " + result.price);
            if (code == Constants.BILLING_SUCCESS) {
                Map<String, Object> eventValues = new HashMap<String, Object>();
                eventValues.put("af_revenue", result.price);
                eventValues.put("af_currency", result.currency);
                Log.i("AndroidTest", "upload purchase event interface 02");
                CytalorGameSDK.getInstance().reportEvent(AppflyerEvent.PURCHASE_EVENT, eventValues);
            }
            status = getStatus(code);
            billingResultListener.thirdPartyBillingResult(status, result);
        }
    }

    public void onDestory() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. The
            // catch swallows it, so a repeated call does nothing.
            context.unregisterReceiver(this);
        } catch (Exception e) {

        }
    }

    private void RegisterReceiver() {
        IntentFilter billFilter = new IntentFilter();
        // The action is the package name followed by BILLING_ACTION. Broadcasts built for another
        // app's package therefore do not match this filter.
        billFilter.addAction(context.getPackageName() + Constants.BILLING_ACTION);
        // From API 33 the export flag can be passed. RECEIVER_NOT_EXPORTED stops other apps from
        // delivering to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, billFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, billFilter);
        }
    }

    /**
     * Maps each billing code in Constants one-to-one to a BillingStatus. Any other code, for
     * example 10009, becomes CANCEL.
     */
    private BillingStatus getStatus(int code) {
        BillingStatus status;
        switch (code) {
            case Constants.BILLING_CANCEL:
                status = BillingStatus.CANCEL;
                break;
            case Constants.BILLING_FAIL:
                status = BillingStatus.FAIL;
                break;
            case Constants.BILLING_SUCCESS:
                status = BillingStatus.SUCCESS;
                break;
            case Constants.BILLING_SERVER_ERROR:
                status = BillingStatus.SERVERERROR;
                break;
            case Constants.BILLING_WAIT:
                status = BillingStatus.WAIT;
                break;
            default:
                status = BillingStatus.CANCEL;
                break;
        }
        return status;
    }

}
