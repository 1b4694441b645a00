/*
 * Picks the localized label for the monthly and the yearly subscription option from a
 * SubscriptionStatus. Both methods check the states in the same order: account hold, grace period,
 * restore, active, then a default message. When the purchase is not local, both append an
 * asterisk.
 */
package com.lannonia.lightdj.billing.utils;

import android.content.res.Resources;

import com.lannonia.lightdj.R;
import com.lannonia.lightdj.billing.BillingUtilities;
import com.lannonia.lightdj.billing.data.SubscriptionStatus;

public class SubscriptionUtilities {
    /**
     * The first check that matches wins, so a status that passes more than one check gets the
     * earliest message; for example, a status that is both on hold and active shows the hold text.
     */
    public static String basicTextForSubscription(Resources res, SubscriptionStatus status) {
        String subStatusText;

        if (BillingUtilities.isAccountHold(status)) {
            subStatusText = res.getString(R.string.subscription_option_monthly_message_account_hold);
        } else if (BillingUtilities.isGracePeriod(status)) {
            subStatusText = res.getString(R.string.subscription_option_monthly_message_grace_period);
        } else if (BillingUtilities.isSubscriptionRestore(status)) {
            subStatusText = res.getString(R.string.subscription_option_monthly_message_restore);
        } else if (BillingUtilities.isSubscriptionActive(status)) {
            subStatusText = res.getString(R.string.subscription_option_monthly_message_current);
        } else {
            subStatusText = res.getString(R.string.subscription_option_monthly_message);
        }

        // A status that is active but not local gets the "current" text followed by "*".
        if (!status.isLocalPurchase) {
            subStatusText += "*";
        }
        return subStatusText;
    }

    /**
     * Uses the same priority order and asterisk rule as basicTextForSubscription, but with the
     * yearly strings.
     */
    public static String premiumTextForSubscription(Resources res, SubscriptionStatus status) {
        String subStatusText;

        if (BillingUtilities.isAccountHold(status)) {
            subStatusText = res.getString(R.string.subscription_option_yearly_message_account_hold);
        } else if (BillingUtilities.isGracePeriod(status)) {
            subStatusText = res.getString(R.string.subscription_option_yearly_message_grace_period);
        } else if (BillingUtilities.isSubscriptionRestore(status)) {
            subStatusText = res.getString(R.string.subscription_option_yearly_message_restore);
        } else if (BillingUtilities.isSubscriptionActive(status)) {
            subStatusText = res.getString(R.string.subscription_option_yearly_message_current);
        } else {
            subStatusText = res.getString(R.string.subscription_option_yearly_message);
        }
        if (!status.isLocalPurchase) {
            subStatusText += "*";
        }
        return subStatusText;
    }
}
