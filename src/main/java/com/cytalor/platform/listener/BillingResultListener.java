/*
 * Callback that receives a third-party billing outcome as a status plus a detailed result.
 */
package com.cytalor.platform.listener;

import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.BillingStatus;

public interface BillingResultListener {
    public void thirdPartyBillingResult(BillingStatus code, BillingResult result);
}
