/*
 * Provides static checks for deciding subscription state. Lookups by SKU run over device Purchase
 * lists and cloud SubscriptionStatus lists, and each lookup returns the first match. Predicates
 * classify one SubscriptionStatus from its flags and the current clock. Every predicate except
 * isTransferRequired requires subAlreadyOwned to be false, so a registration held by another
 * account falls only into that case. The other four split on paymentPending, willRenew and
 * remaining paid time. A non-pending status whose paid time is over matches none of them.
 */
package com.lannonia.lightdj.billing;

import com.android.billingclient.api.Purchase;
import com.lannonia.lightdj.billing.data.SubscriptionStatus;

import java.util.List;

/**
 * Decisions over the Google Play purchases on the device and the subscriptions registered in the
 * cloud. Null lists count as empty.
 */
public class BillingUtilities {

    /**
     * The loop stops at the first purchase whose SKU BillingConstants counts as monthly.
     */
    public static boolean deviceHasGooglePlayMonthlySubscription(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (BillingConstants.isMonthlySubscription(purchase.getSku())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean deviceHasGooglePlayYearlySubscription(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (BillingConstants.isYearlySubscription(purchase.getSku())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean deviceHasGooglePlaySubscription(List<Purchase> purchases, String sku) {
        return getPurchaseForSku(purchases, sku) != null;
    }

    /**
     * Exact SKU match; if two purchases share a SKU, only the earlier one is ever returned.
     */
    public static Purchase getPurchaseForSku(List<Purchase> purchases, String sku) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(sku)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    public static boolean serverHasSubscription(List<SubscriptionStatus> subscriptions, String sku) {
        return getSubscriptionForSku(subscriptions, sku) != null;
    }

    /**
     * The sku argument is the receiver of equals, so a registration with a null sku never matches.
     */
    public static SubscriptionStatus getSubscriptionForSku(List<SubscriptionStatus> subscriptions, String sku) {
        if (subscriptions != null) {
            for (SubscriptionStatus subscription : subscriptions) {
                if (sku.equals(subscription.sku)) {
                    return subscription;
                }
            }
        }
        return null;
    }

    // Payment pending and the paid time is over: access is suspended until the payment is fixed.
    public static boolean isAccountHold(SubscriptionStatus status) {
        return !status.subAlreadyOwned && status.paymentPending && !isPaidTimeLeft(status);
    }

    // Payment pending but the paid time is not over yet.
    public static boolean isGracePeriod(SubscriptionStatus status) {
        return !status.subAlreadyOwned && status.paymentPending && isPaidTimeLeft(status);
    }

    // Cancelled: it still runs until activeUntilMillisec and can be restored in Google Play.
    public static boolean isSubscriptionRestore(SubscriptionStatus status) {
        return !status.subAlreadyOwned && !status.paymentPending && !status.willRenew && isPaidTimeLeft(status);
    }

    /**
     * Running, paid and set to renew; the same status with willRenew false is
     * isSubscriptionRestore instead.
     */
    public static boolean isSubscriptionActive(SubscriptionStatus status) {
        return !status.subAlreadyOwned && !status.paymentPending && status.willRenew && isPaidTimeLeft(status);
    }

    /**
     * Checks only this flag, whatever the payment state or remaining time.
     */
    public static boolean isTransferRequired(SubscriptionStatus status) {
        return status.subAlreadyOwned;
    }

    private static boolean isPaidTimeLeft(SubscriptionStatus status) {
        // The comparison is strict, so a subscription ending exactly now counts as over and moves
        // from grace period to account hold. The clock is read on each call, so two predicates on
        // one status can disagree across that boundary.
        return status.activeUntilMillisec > System.currentTimeMillis();
    }
}
