/*
 * Holds one billing outcome (product id, description, price, currency), built from a server JSON
 * object and passed between components as a Parcelable. The message field is static, so every
 * instance shares it, and it travels with whichever object is parcelled last.
 */
package com.cytalor.platform.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BillingResult implements Parcelable {
	
	/**
	 * Static, so setMessage or unparcelling any instance replaces the message for all instances at
	 * once.
	 */
	public static String mStrMessage = "";

	public  String product_id = "";

	public  String product_desc = "";

	public  String price = "0"; 

	public  String currency = "";

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in createFromParcel exactly, or the
		// fields will be swapped on the receiving side.
		dest.writeString(product_id);
		dest.writeString(product_desc);
		dest.writeString(price);
		dest.writeString(currency);
		dest.writeString(mStrMessage);
	}
	
	public static final Parcelable.Creator<BillingResult> CREATOR = new Parcelable.Creator<BillingResult>(){

		@Override
		public BillingResult[] newArray(int size) {
			return new BillingResult[size];
		}

		@Override
		public BillingResult createFromParcel(Parcel source) {
			BillingResult billingResult = new BillingResult();
			billingResult.product_id = source.readString();
			billingResult.product_desc = source.readString();
			billingResult.price = source.readString();
			billingResult.currency = source.readString();
			mStrMessage = source.readString();
			return billingResult;
		}
	};
	
	/**
	 * A missing key leaves that field at its default. A null object throws inside the try and also
	 * yields an all-default result.
	 */
	public static BillingResult fromJson(final JSONObject jsonObject) {

		BillingResult billingResult = new BillingResult();

				try {
					if (jsonObject.has("pay_id")) {
					billingResult.product_id = jsonObject.optString("pay_id");
					}

					if (jsonObject.has("desc")) {
					billingResult.product_desc = jsonObject.optString("desc");
					}

					if (jsonObject.has("price")) {
					billingResult.price = jsonObject.optString("price");
					}

					if (jsonObject.has("price_currency_code")) {
					billingResult.currency = jsonObject.optString("price_currency_code");
					}
				}catch(Exception e){}
		return billingResult;
	}
	
	public static void setMessage(String strMessage){
		mStrMessage = strMessage;
	}
}
