/*
 * The five outcomes the demo's thirdPartyBillingResult receives as its code.
 */
package com.cytalor.platform.billing;

/**
 * A payment's outcome as the game receives it (BillingReceiver).
 */
public enum BillingStatus {
	CANCEL, FAIL, SUCCESS, SERVERERROR, WAIT
}
