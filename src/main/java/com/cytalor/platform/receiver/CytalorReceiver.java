/*
 * Handles broadcasts carrying a payment result; other actions are only logged. A result of 0 with
 * an order ID starts a PostResultTask behind a loading dialog, and its callback rebroadcasts the
 * outcome, dismisses the dialog and toasts on success. Results -1, -2 and -10000 are reported as
 * failures at once and also start a GetPayTypeTask. Both paths clear Constants.gbIsBilling. The
 * dialog field links the start of the task to its later callback. A result broadcast without an
 * order ID only triggers a config request.
 */
package com.cytalor.platform.receiver;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.PostResultTask;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.FloatViewUtils;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.GetPayTypeTask;

public class CytalorReceiver extends BroadcastReceiver {

    /**
     * Kept in a field so the asynchronous post-result callback can dismiss the dialog created
     * before the task started.
     */
    private Dialog dialog;

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.d("AndroidTest", "get Installer message" + intent.getAction());
        // Only this action is processed; every other action is just logged.
        if (intent.getAction().equals("android.intent.action.Result")) {
            Log.d("AndroidTest", "get cytalor's result" + intent.getIntExtra("result", -10));
            // When the extra is absent this defaults to -10, which matches no branch in
            // handleResult, so the order is neither confirmed nor failed.
            int iResult = intent.getIntExtra("result", -10);
            String orderId = intent.getStringExtra("orderId");
            String strErrorMsg = intent.getStringExtra("errorMsg");
            Log.d("AndroidTest", "orderId is " +orderId+"  error message is :"+strErrorMsg);
            // 验证结果
            handleResult(context,orderId, iResult, strErrorMsg);
        }
    }

    private void handleResult(final Context context,String orderId, int iResult, String strErrorMsg) {

        // With no order ID no payment handling runs at all; the receiver only asks FloatViewUtils
        // for its config.
        if(orderId==null){
            Log.d("AndroidTest", "11111--");
            FloatViewUtils.get(context).getConfig();
        }else{

        Log.d("AndroidTest", "2222--");
        Log.d("AndroidTest", "iResult is " + iResult);
        //支付成功
            if (iResult==0) {
                Log.d("AndroidTest", "33333--");
                // Built from the SDK's stored context rather than the receiver's context.
                dialog = Tools.LoadingDialog(CytalorGameSDK.getInstance().getContext());
                Log.d("AndroidTest", "55555--");
                PostResultTask.PostResultListener listener = new PostResultTask.PostResultListener() {
                    @Override
                    public void onPostResult(int resultCode, BillingResult billingResult) {

                        // Cleared on every callback, whether or not the post succeeded, matching
                        // the failure branch below.
                        Constants.gbIsBilling = false;
                        LogHelp.i("billingResult", billingResult.toString());
                        Log.d("AndroidTest", "44444");
                        // The outcome is broadcast before the dialog is closed; for non-success
                        // codes this broadcast is the only report, with no toast.
                        Tools.sendThirdPayBroadcast(context, Constants.PAY_TYPE_THIRD_PARTY, resultCode, billingResult);
                        if(dialog!=null) {
                            dialog.dismiss();
                        }
                        if (resultCode == Constants.BILLING_SUCCESS) {
                            Log.d("AndroidTest", "55555");
                            // this listener runs on PostResultTask's thread: the toast goes to the main thread
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, LanguageUtil.getString(context,LanguageUtil.STRING_ID.tb_pay_success), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        Log.d("AndroidTest", "44444");
                    }
                };
                PostResultTask task = new PostResultTask(context, listener, orderId, UrlManager.getHttpPostWXPayment());
                task.execute();
            } else if (iResult == -1 || iResult == -2 ||iResult == -10000 ) {
                if (iResult == -2) {
                    strErrorMsg = "支付失败 : 用户取消";
                } else if (iResult == -1) {
                    strErrorMsg = "支付失败 : 用户取消";
                }
                Toast.makeText(context, "支付失败 :" + strErrorMsg, Toast.LENGTH_SHORT).show();
                if (strErrorMsg == null) {
                    if (iResult == -2) {
                        strErrorMsg = "User Cancel";
                    } else if (iResult == -1) {
                        strErrorMsg = "-1,Normal Error";
                    }
                }
                BillingResult billingResult = new BillingResult();
                billingResult.setMessage(strErrorMsg);

                // Started with the order ID and the same message that goes into the broadcast
                // result.
                GetPayTypeTask payTypeTask = new GetPayTypeTask(context, orderId, "", strErrorMsg);
                payTypeTask.execute();

                // All three failure codes are reported the same way, as BILLING_FAIL, with only
                // the message telling them apart.
                Tools.sendThirdPayBroadcast(context, Constants.PAY_TYPE_THIRD_PARTY, Constants.BILLING_FAIL, billingResult);

                Constants.gbIsBilling = false;
            }
    }
    }
}
