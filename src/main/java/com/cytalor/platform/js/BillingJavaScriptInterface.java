/*
 * Connects a payment web page in a WebView to native Android payment. JavaScript calls the
 * annotated methods off the UI thread, and each method moves its work to the UI thread with
 * runOnUiThread. A pay request picks Alipay, WeChat Pay or the WeChat plugin by type code; the
 * first two fetch an order id from the game server behind a progress dialog and then hand it to
 * the payment class. Result callbacks parse the page's JSON into a BillingResult and broadcast it
 * as success, fail, cancel or wait. The static Constants.gbIsBilling flag marks a payment in
 * progress and blocks closing the view, while attempPay records whether any non-cancel result
 * arrived.
 */
package com.cytalor.platform.js;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cytalor.platform.CytalorBaseActivity;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.AliPay;
import com.cytalor.platform.billing.WXPay;
import com.cytalor.platform.billing.WXPluginPay;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.http.GetAlipayOrderIdTask;
import com.cytalor.platform.http.GetWXpayOrderIdTask;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONObject;

public class BillingJavaScriptInterface extends JavaScriptInterface {
	private String productId;
	/**
	 * Set by the success, fail and wait callbacks but never by cancel, and never reset in this
	 * class.
	 */
	private boolean attempPay;
	/**
	 * Kept with its concrete type so it can be passed to the AliPay, WXPay and WXPluginPay
	 * constructors.
	 */
	private CytalorBaseActivity bjActivity;

	public BillingJavaScriptInterface(CytalorBaseActivity activity,
			WebView wv, String resPluginName) {
		super(activity, wv, resPluginName);
		this.bjActivity = activity;
	}

	@JavascriptInterface
	public void clickOnAndroidForPaymentInfo(final String product_Id) {
		LogHelp.i("clickOnAndroidForPaymentInfo", product_Id);
		// When a payment is already flagged the call is ignored; otherwise it only marks billing
		// as started and records the product, without starting any payment.
		if (!Constants.gbIsBilling) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Constants.gbIsBilling = true;
					productId = product_Id;
				}
			});
		}
	}

	@JavascriptInterface
	public void clickOnAndroidForPay(final String product_Id, final int nType) {
		LogHelp.i("AndroidTest", "product id is " + product_Id + "pay type is " + nType);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (CytalorGameSDK.getInstance().isClosePaymentView()) {
					Constants.bIsNeedCheckCloseView = true;
				}

				// An nType that matches none of the three codes does nothing, and gbIsBilling
				// keeps its previous value.
				if (nType==Constants.INT_ALIPAY) {
					Constants.gbIsBilling = true;
					productId = product_Id;
					startAlipay(product_Id);
				} else if (nType==Constants.INT_WXPAY){
					Constants.gbIsBilling = true;
					productId = product_Id;
					startWXPay(product_Id);

				} else if (nType==Constants.INT_PLUGIN_WXPAY) {
					Constants.gbIsBilling = true;
					productId = product_Id;
					// Plugin pay skips the order-id fetch that the other two channels do;
					// constructing WXPluginPay is the whole hand-off.
					new WXPluginPay(bjActivity, product_Id);
					LogHelp.i("clickOnAndroidForPay", "we goto wx plugin pay ---");
				}
			}
		});
	}

	@Override
	@JavascriptInterface
	public void clickOnAndroidForCloseView() {
		LogHelp.i("clickOnAndroidForCloseView");
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// While gbIsBilling is set the close request is dropped, so the page can't close
				// in the middle of a payment.
				if (!Constants.gbIsBilling) {
					getActivity().finish();
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForPaySuccess(final String message) {
		LogHelp.i("clickOnAndroidForPaySuccess", message);
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A malformed message throws before the broadcast, so no success is sent and the
				// view stays open, although attempPay is already true.
				try {
					attempPay = true;
					BillingResult billingResult = BillingResult
							.fromJson(new JSONObject(message));
					Tools.sendThirdPayBroadcast(getActivity(),
							Constants.PAY_TYPE_THIRD_PARTY, Constants.BILLING_SUCCESS,
							billingResult);
					if (CytalorGameSDK.getInstance().isClosePaymentView()) {
						getActivity().finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForPayFail(final String message) {
		LogHelp.i("clickOnAndroidForPayFail", message);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				attempPay = true;
				// Unlike success, fail still broadcasts when the message can't be parsed, using an
				// empty BillingResult, and may then close the view.
				BillingResult billingResult = new BillingResult();
				try {
					billingResult = BillingResult
							.fromJson(new JSONObject(message));
				} catch (Exception e) {

				}
				Tools.sendThirdPayBroadcast(getActivity(),
						Constants.PAY_TYPE_THIRD_PARTY, Constants.BILLING_FAIL, billingResult);
				if (CytalorGameSDK.getInstance().isClosePaymentView()) {
					getActivity().finish();
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForPayCancel(final String message) {
		LogHelp.i("clickOnAndroidForPayCancel");
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cancel leaves attempPay unchanged and never closes the view; an unparseable
				// message sends nothing.
				try {
					BillingResult billingResult = BillingResult
							.fromJson(new JSONObject(message));
					Tools.sendThirdPayBroadcast(getActivity(),
							Constants.PAY_TYPE_THIRD_PARTY, Constants.BILLING_CANCEL,
							billingResult);
				} catch (Exception e) {

				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForPayWait(final String message) {
		LogHelp.i("clickOnAndroidForPayWait");
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Wait counts as an attempt but, unlike success and fail, leaves the view open.
				attempPay = true;
				try {
					BillingResult billingResult = BillingResult
							.fromJson(new JSONObject(message));
					Tools.sendThirdPayBroadcast(getActivity(),
							Constants.PAY_TYPE_THIRD_PARTY, Constants.BILLING_WAIT,
							billingResult);
				} catch (Exception e) {

				}
			}
		});
	}

	private void startAlipay(final String productId) {
		// This modal progress dialog blocks the page until the order-id callback dismisses it,
		// whether the fetch succeeded or failed.
		final ProgressDialog loading = ProgressDialog.show(getActivity(), "",
				LanguageUtil.getString(getActivity(), LanguageUtil.STRING_ID.tb_dialog_message), true);
		loading.setCanceledOnTouchOutside(false);
		GetAlipayOrderIdTask.OnAliPayOrderIdGet listener = new GetAlipayOrderIdTask.OnAliPayOrderIdGet() {

			@Override
			public void onGetOrderId(boolean suc, String orderId, String aliPayOrder) {
				loading.dismiss();
				// On success, the server order id and the Alipay order string go to AliPay; on
				// failure, the retry dialog is shown for the Alipay channel.
				if (suc) {
					Log.d("AndroidTest", "alipay is " + aliPayOrder);
					new AliPay(bjActivity, productId, orderId, aliPayOrder);
				} else {
					showGetOrderIdFailure(productId, true);
				}
			}
		};
		// The order request is sent to the game server that the SDK reports, and its result comes
		// back through the listener above.
		Tools.getAliPayOrderId(productId, CytalorGameSDK.getInstance().getGameServer(getActivity()),
				getActivity(), listener);
	}

	private void startWXPay(final String productId) {
		final ProgressDialog loading = ProgressDialog.show(getActivity(), "",
				LanguageUtil.getString(getActivity(), LanguageUtil.STRING_ID.tb_dialog_message), true);
		loading.setCanceledOnTouchOutside(false);
		GetWXpayOrderIdTask.OnWXPayOrderIdGet listener = new GetWXpayOrderIdTask.OnWXPayOrderIdGet() {

			@Override
			public void onGetOrderId(boolean suc, String orderId, PayReq request) {
				loading.dismiss();
				// WXPay receives the PayReq built from the server response together with the order
				// id; the product id is not passed to it.
				if (suc) {
					new WXPay(bjActivity, orderId, request);
				} else {
					showGetOrderIdFailure(productId, false);
				}
			}
		};
		Tools.getWXPayOrderId(productId, CytalorGameSDK.getInstance().getGameServer(getActivity()),
				getActivity(), listener);
	}
	
	// Retry restarts the same payment channel that failed to create an order.
	private void showGetOrderIdFailure(final String productId, final boolean aliPay) {
		// Every way out of this dialog clears gbIsBilling. Retry clears the flag before
		// restarting, and startAlipay and startWXPay don't set it again, so the page can be closed
		// while the retried payment runs.
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
		.setTitle("Alert")
		.setCancelable(false)
		.setMessage(
				LanguageUtil.getString(getActivity(), LanguageUtil.STRING_ID.tb_failed_to_init_order))
				.setPositiveButton(LanguageUtil.getString(getActivity(), LanguageUtil.STRING_ID.tb_try_again), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Constants.gbIsBilling = false;
						if (aliPay) {
							startAlipay(productId);
						} else {
							startWXPay(productId);
						}
					}
				})
				.setNegativeButton(LanguageUtil.getString(getActivity(), LanguageUtil.STRING_ID.tb_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								Constants.gbIsBilling = false;
							}
						}).create();
		alertDialog.setCanceledOnTouchOutside(false);
		// setCancelable(false) already blocks cancelling with the back button, so this listener
		// only covers any other way the dialog gets cancelled.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				Constants.gbIsBilling = false;
			}
		});
		alertDialog.show();
	}

	/**
	 * True once a success, fail or wait result has arrived, and it stays true for the life of this
	 * object.
	 */
	public boolean hasAttempPay() {
		return attempPay;
	}
}
