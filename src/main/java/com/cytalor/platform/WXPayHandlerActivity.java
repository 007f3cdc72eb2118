/*
 * Receives WeChat SDK pay results and turns them into billing broadcasts. For a pay response with
 * ERR_OK it shows a loading dialog and runs PostResultTask with WXPay.strOrderId and the payment
 * URL, then broadcasts whatever code that task reports. For -1 or -2 it shows a toast, records the
 * error through GetPayTypeTask, broadcasts BILLING_FAIL and finishes. Both paths clear
 * Constants.gbIsBilling; other types and codes are ignored, leaving the activity open.
 */
package com.cytalor.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.PostResultTask;
import com.cytalor.platform.billing.WXPay;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.comm.WXUtil;
import com.cytalor.platform.http.GetPayTypeTask;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayHandlerActivity extends Activity implements IWXAPIEventHandler{
	private final int N_TOAST = 1000;
	private Dialog dialog;
	/**
	 * Created with the activity, so messages are handled on that thread; an N_TOAST message shows
	 * its text and then finishes the activity.
	 */
	private Handler mHandler =new Handler(){ 
		@Override
         public void handleMessage(Message msg) {
        	 if (msg.what==N_TOAST){
        		 Toast.makeText(WXPayHandlerActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
        		 finish();
        	 }
         }
     };
     
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    WXUtil.getInstance();
	    WXUtil.g_wxapi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		WXUtil.getInstance();
	    WXUtil.g_wxapi.handleIntent(getIntent(), this);
	}
	
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
	    Log.d("AndroidTest", "onPayFinish, errCode = " + resp.errCode+"type ie "+resp.getType());
	    if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
	    {
	    	if (resp.errCode == BaseResp.ErrCode.ERR_OK)
			{
	    		// The dialog stays up until PostResultTask reports back through the listener.
	    		dialog = Tools.LoadingDialog(this);
	    		new PostResultTask(this, new PostResultTask.PostResultListener() {

					@Override
					public void onPostResult(int resultCode, BillingResult billingResult) {
						LogHelp.i("billingResult", billingResult.toString());
						Log.d("AndroidTest","33333");
						// The broadcast carries the code and result that PostResultTask reports,
						// before the dialog is dismissed.
						Tools.sendThirdPayBroadcast(WXPayHandlerActivity.this, Constants.PAY_TYPE_THIRD_PARTY, resultCode, billingResult);
						if(dialog != null)
						{
		 					dialog.dismiss();
		 				}
						// Only BILLING_SUCCESS shows the success toast and finishes. Other codes
						// dismiss the dialog and broadcast the result but leave this activity
						// open.
						if(resultCode == Constants.BILLING_SUCCESS)
						{
							Log.d("AndroidTest","22222");
							// Notify the user of the successful payment
			        		 Message msg= new Message();
			        		 msg.what=N_TOAST;
			        		 msg.obj=LanguageUtil.getString(WXPayHandlerActivity.this, LanguageUtil.STRING_ID.tb_pay_success);
			        		 mHandler.sendMessage(msg );
						}
						Log.d("AndroidTest","44444");
 						// Cleared after every reported code, not only on success.
 						Constants.gbIsBilling = false;
					}
				}, WXPay.strOrderId, UrlManager.getHttpPostWXPayment()).execute();
			}
	    	else if (resp.errCode == -1 || resp.errCode == -2)
	    	{
	    		if(resp.errCode==-2)
	    			 Toast.makeText(this, "支付失败 : 用户取消", Toast.LENGTH_SHORT).show();
	    		else
	    			Toast.makeText(this, "支付失败 :"+resp.errStr, Toast.LENGTH_SHORT).show();
	    		
		    	Log.d("AndroidTest", "resp.errStr is " + resp.errCode+" : "+resp.errStr); 
	    		// Supplies a default message when the SDK sends none, so for -1 and -2 the
	    		// broadcast result and GetPayTypeTask always receive text.
	    		if(resp.errStr == null){
	    			if(resp.errCode==-2)
	    				resp.errStr = "User Cancel";
	    			else if(resp.errCode==-1)
	    				resp.errStr = "-1,Normal Error";
	    		}
				BillingResult billingResult = new BillingResult();
				BillingResult.setMessage(resp.errStr);
	    		// The order id and error text go to GetPayTypeTask, with an empty second argument.
	    		new GetPayTypeTask(this, WXPay.strOrderId, "", resp.errStr).execute();
				// Both failure codes are broadcast as BILLING_FAIL.
				Tools.sendThirdPayBroadcast(this, Constants.PAY_TYPE_THIRD_PARTY, Constants.BILLING_FAIL, billingResult);
				Constants.gbIsBilling = false;
				// Unlike the success path, the failure path finishes at once without waiting on a
				// task.
				finish();
	    	}
	    }
	}
	
}
