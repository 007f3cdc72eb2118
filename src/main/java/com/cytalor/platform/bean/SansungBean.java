/*
 * Carries a purchase id and a verification URL in public fields, with no logic.
 */
package com.cytalor.platform.bean;

/**
 * A Samsung purchase to verify (PaymentTask).
 */
public class SansungBean {
	public String PurchaseId;
	public String VerifyUrl;
}
