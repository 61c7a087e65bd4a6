/*
 * Stand-in for the Play Billing Library class of the same name, for running without Google Play.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
