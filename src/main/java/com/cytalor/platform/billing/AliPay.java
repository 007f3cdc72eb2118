/*
 * Starts an Alipay payment as soon as an instance is constructed. The signed order string is paid
 * on a worker thread, and the SDK's result map comes back through a Handler on the constructing
 * thread. On status 9000 the order id is posted to the server, and that request's callback
 * broadcasts the result, dismisses the loading dialog and may finish the activity. Any other
 * status is reported as a failure at once. Both paths clear Constants.gbIsBilling.
 */
package com.cytalor.platform.billing;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.AuthResult;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.bean.PayResult;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.GetPayTypeTask;

import java.util.Map;

public class AliPay {

	private String mStrSign;
	private Activity mActivity;
	private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    private Dialog dialog;
    private static final int ALIPAY_SUCCESS = 3;
	private String orderId;
	private String productId;
	
	private OnPayFinishHandler handler;
	
	/**
	 * The constructor starts the payment. Field initialisers, including mHandler, have already run
	 * by then, so the handler exists before the worker thread can post to it.
	 */
	public AliPay(Activity activity, String productId, String orderId, String sign){
		this.mActivity = activity;
		this.productId = productId;
		this.orderId = orderId;
		alipay(sign);
	}

	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that constructs
	 * AliPay. That thread must have a Looper, which is normally the main thread.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        dialog = Tools.LoadingDialog(mActivity);
						// The success toast below is shown at once, before this server request
						// reports back. gbIsBilling stays set until this callback runs.
						PostResultTask task = new PostResultTask(mActivity, new PostResultTask.PostResultListener() {
							
							@Override
							public void onPostResult(int errCode, BillingResult billingResult) {
								LogHelp.i("billingResult", billingResult.toString());
								if (errCode == Constants.BILLING_SUCCESS) {
									Log.d("AndroidTest", "alipay 11111");
								}
								Log.d("AndroidTest", "alipay 22222");
								Tools.sendThirdPayBroadcast(mActivity, Constants.PAY_TYPE_THIRD_PARTY, errCode, billingResult);
								if(dialog !=null){
									dialog.dismiss();
								}
								if (CytalorGameSDK.getInstance().isClosePaymentView()) {
									mActivity.finish();
								}
								Constants.gbIsBilling = false;	

							}
						}, orderId, UrlManager.getHttpPostAliPayment());
						task.execute();
                        
                        Toast.makeText(mActivity, "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                    	Toast.makeText(mActivity, "支付失败", Toast.LENGTH_SHORT).show();
                	    // The failure path reports a default BillingResult, with the raw result
                	    // map text stored in the shared static message. It also sends the order id
                	    // and that same text to GetPayTypeTask.
                	    BillingResult billingResult = new BillingResult();
                	    BillingResult.setMessage(msg.obj.toString());
                	    GetPayTypeTask postResult = new GetPayTypeTask(mActivity, orderId, "", msg.obj.toString());
                	    postResult.execute();
                	    Tools.sendThirdPayBroadcast(mActivity, Constants.PAY_TYPE_THIRD_PARTY, Constants.BILLING_FAIL, billingResult);
                	    Constants.gbIsBilling = false;	
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    // Authorisation counts as successful only when the status is 9000 and the
                    // result code is 200. Anything else shows the failure toast.
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(mActivity,
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT)
                                .show();

                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(mActivity,
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                case ALIPAY_SUCCESS: {
                      Toast.makeText(mActivity, "支付成功", Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        };
    };

    public void alipay(final String strSign) {

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // payV2 blocks until the payment UI returns, so it must not run on the Handler's
                // thread. The map it returns becomes msg.obj for the SDK_PAY_FLAG case.
                PayTask alipay = new PayTask(mActivity);
                Map<String, String> result = alipay.payV2(strSign, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    
    public void setOnPaySuccessHandler(OnPayFinishHandler handler) {
    	this.handler = handler;
    }
    
    public interface OnPayFinishHandler {
    	public void onPayFinish();
    }
}
