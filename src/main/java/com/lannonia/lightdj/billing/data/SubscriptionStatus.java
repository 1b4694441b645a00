package com.lannonia.lightdj.billing.data;

/**
 * One subscription registered in the cloud (a "purchases" document), as the subscription screens
 * and BillingUtilities read it.
 */
public class SubscriptionStatus {
    public String sku;
    // Id of the "purchases" document holding the registration.
    public String registrationId;
    public long activeUntilMillisec;
    public boolean willRenew;
    // Google Play reports the payment as pending (grace period while active, account hold after).
    public boolean paymentPending;
    // The Google Play purchase of this SKU is on this device.
    public boolean isLocalPurchase;
    // Registered to another app account, although purchased on this device.
    public boolean subAlreadyOwned;
}
