/*
 * Stand-in for Google Play Billing (billing services are not rebuilt here); see BillingClient.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
