// Stand-in for Play Billing 3.x (com.android.billingclient.api): not the library's code, written from
// this project's calls. There is no store behind it: nothing is ever paid.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
