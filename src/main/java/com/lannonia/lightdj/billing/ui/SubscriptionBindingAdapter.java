/*
 * Static helpers that fill subscription views from the global Content state and from lists of
 * SubscriptionStatus. updateHomeViews resets the home page so only the paywall message shows. It
 * then shows an unlocked message when a cloud subscription, legacy deluxe status or full one-time
 * purchase is present; otherwise it walks the status list, and each matching case reveals its own
 * message and hides the paywall. updateSettingsViews labels the monthly and yearly buttons from
 * matching statuses and builds a transfer prompt naming one or both products. The other helpers
 * format expiry dates, open the privacy page and show a terms dialog.
 */
package com.lannonia.lightdj.billing.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannonia.lightdj.Content;
import com.lannonia.lightdj.FirebaseService;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.billing.BillingConstants;
import com.lannonia.lightdj.billing.BillingUtilities;
import com.lannonia.lightdj.billing.data.ContentResource;
import com.lannonia.lightdj.billing.data.SubscriptionStatus;
import com.lannonia.lightdj.billing.utils.SubscriptionUtilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Binding adapters that handle all subscription UI update logic.
 */
public class SubscriptionBindingAdapter
{
    private static final String TAG = "BindingAdapter";
    
    /**
     * Makes a [ProgressBar] visible while data is loading.
     */
    public static void loadingProgressBar(ProgressBar view, boolean isDataLoading)
    {
        // GONE rather than INVISIBLE, so the hidden bar takes up no layout space.
        view.setVisibility(isDataLoading ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Shows the active subscription message and banner.
     */
    public static void updateBasicContent(View view, ContentResource basicContent)
    {
        ImageView purchaseBanner = view.findViewById(R.id.home_monthly_image);
        TextView purchaseMessage = view.findViewById(R.id.home_monthly_text);
        
        // The message always ends with a newline. The expiry line is added only when the stored
        // value is above 65535, and the value is read as milliseconds since the epoch in the
        // default time zone; 0 adds nothing.
        String currentText = view.getResources().getString(R.string.active_subscription_message) + "\n";
        long cloudSubscriptionExpiration = Content.nativeSubscriptionExpiration;
        if (cloudSubscriptionExpiration > 65535)
            currentText += "Your subscription expires on:\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(cloudSubscriptionExpiration));
        purchaseMessage.setText(currentText);
        
        purchaseBanner.setImageResource(R.drawable.purchase_thanks_banner);
    }
    
    /**
     * Sets the views of elements specific to the Home fragment.
     */
    public static void updateHomeViews(final View view, List<SubscriptionStatus> subscriptions)
    {
        final TextView restoreMessageView = view.findViewById(R.id.home_restore_message);
        final View paywallMessageView = view.findViewById(R.id.home_paywall_message);
        final View gracePeriodMessageView = view.findViewById(R.id.home_grace_period_message);
        final View transferMessageView = view.findViewById(R.id.home_transfer_message);
        final View accountHoldMessageView = view.findViewById(R.id.home_account_hold_message);
        final View monthlyMessageView = view.findViewById(R.id.home_monthly_message);
        final View accountUnlockedMessageView = view.findViewById(R.id.home_account_unlocked_message);
        TextView otherStatusTextView = view.findViewById(R.id.otherStatusText);
        TextView privacyButton = view.findViewById(R.id.privacyButton);
        TextView termsButton = view.findViewById(R.id.termsButton);
        
        // Show only the paywall message by default
        paywallMessageView.setVisibility(View.VISIBLE);
        restoreMessageView.setVisibility(View.GONE);
        gracePeriodMessageView.setVisibility(View.GONE);
        transferMessageView.setVisibility(View.GONE);
        accountHoldMessageView.setVisibility(View.GONE);
        monthlyMessageView.setVisibility(View.GONE);
        accountUnlockedMessageView.setVisibility(View.GONE);
        // The context is captured once, so both click listeners can start an activity or show a
        // dialog.
        final Context c = view.getContext();
        privacyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPrivacyPolicy(c);
            }
        });
        termsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTermsAndConditions(c);
            }
        });
        
        boolean hasCloudSubscription = Content.isCloudSubscriptionActive();
        boolean isLegacyDeluxe = Content.isLegacyDeluxe();
        boolean isFullIAP = Content.isFullIAP();
        
        // This branch takes priority: when any of the three flags is set, the status list is not
        // examined at all.
        if (hasCloudSubscription || isLegacyDeluxe || isFullIAP)
        {
            String accountUnlockedText = c.getString(R.string.app_unlocked);
            // The default unlocked text stays unless the cloud subscription has a real expiry. The
            // marker value FirebaseService uses for a full purchase keeps the default; any other
            // value gives the product type plus the formatted date.
            if (hasCloudSubscription)
            {
                long cloudSubscriptionExpiration = Content.cloudSubscriptionExpiration;
                if (cloudSubscriptionExpiration != FirebaseService.getInstance().fullPurchaseFakeExpirationMs)
                {
                    String expirationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(cloudSubscriptionExpiration));
                    accountUnlockedText = Content.getCloudProductType(Content.cloudProductId) + " subscription expires:\n" + expirationDate;
                }
                
            }
            otherStatusTextView.setText(accountUnlockedText);
            paywallMessageView.setVisibility(View.GONE);
            accountUnlockedMessageView.setVisibility(View.VISIBLE);
        } else if (subscriptions != null)
        {
            for (SubscriptionStatus subscription : subscriptions)
            {
                if (BillingUtilities.isSubscriptionRestore(subscription))
                {
                    Log.d(TAG, "restore VISIBLE");
                    restoreMessageView.setVisibility(View.VISIBLE);
                    String expiryTime = getHumanReadableExpiryDate(subscription);
                    restoreMessageView
                            .setText(
                                    view.getResources()
                                            .getString(
                                                    R.string.restore_message_with_date,
                                                    expiryTime));
                    paywallMessageView.setVisibility(View.GONE);
                }
                
                if (BillingUtilities.isGracePeriod(subscription))
                {
                    Log.d(TAG, "grace period VISIBLE");
                    gracePeriodMessageView.setVisibility(View.VISIBLE);
                    paywallMessageView.setVisibility(View.GONE);
                }
                
                // Only the monthly sku prompts a transfer on this page.
                if (BillingUtilities.isTransferRequired(subscription) &&
                        TextUtils.equals(subscription.sku, "deluxe_monthly_3"))
                {
                    // Note: Prompting transfer for premium subscription is handled in Settings tab.
                    Log.d(TAG, "transfer VISIBLE");
                    transferMessageView.setVisibility(View.VISIBLE);
                    paywallMessageView.setVisibility(View.GONE);
                }
                
                if (BillingUtilities.isAccountHold(subscription))
                {
                    Log.d(TAG, "account hold VISIBLE");
                    accountHoldMessageView.setVisibility(View.VISIBLE);
                    paywallMessageView.setVisibility(View.GONE);
                }
                
                if (BillingUtilities.isSubscriptionActive(subscription))
                {
                    Log.d(TAG, "basic VISIBLE");
                    monthlyMessageView.setVisibility(View.VISIBLE);
                    paywallMessageView.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Opens the policy page in whichever app handles web links.
     */
    public static void showPrivacyPolicy(Context c)
    {
        c.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.vendor.example/terms")
        ));
    }
    
    private static void showTermsAndConditions(Context c)
    {
        // The OK listener does nothing, because AlertDialog closes itself when a button is
        // pressed.
        new AlertDialog.Builder(c, R.style.AlertDialogStyle)
                .setTitle(R.string.terms_and_conditions)
                .setMessage(R.string.tc_details)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .show();
    }
    
    /**
     * Sets the views of elements specific to the Settings fragment.
     */
    public static void updateSettingsViews(View view, List<SubscriptionStatus> subscriptions)
    {
        TextView monthlyButton = view.findViewById(R.id.subscription_option_monthly_button);
        TextView yearlyButton = view.findViewById(R.id.subscription_option_yearly_button);
        View transferMessageView = view.findViewById(R.id.settings_transfer_message);
        TextView transferMessageText =
                view.findViewById(R.id.settings_transfer_message_text);
        // Both buttons are reset to their generic labels first; a matching status below replaces
        // the label, and the last match of each kind wins.
        yearlyButton.setText(
                view.getResources().getString(R.string.subscription_option_yearly_message));
        monthlyButton.setText(
                view.getResources().getString(R.string.subscription_option_monthly_message));
        transferMessageView.setVisibility(View.GONE);
        
        // The flags collect across all statuses, so a monthly and a yearly subscription that both
        // need a transfer produce one combined message.
        boolean prompDeluxeTransfer = false;
        boolean promptPremiumTransfer = false;
        if (subscriptions != null)
        {
            for (SubscriptionStatus subscription : subscriptions)
            {
                String sku = subscription.sku;
                // Statuses without a sku are skipped, because the constant checks below need one.
                if (null != sku)
                {
                    if (BillingConstants.isMonthlySubscription(sku))
                    {
                        monthlyButton.setText(
                                SubscriptionUtilities.basicTextForSubscription(view.getResources(), subscription));
                        if (BillingUtilities.isTransferRequired(subscription))
                        {
                            prompDeluxeTransfer = true;
                        }
                        
                    } else if (BillingConstants.isYearlySubscription(sku))
                    {
                        yearlyButton.setText(
                                SubscriptionUtilities.premiumTextForSubscription(view.getResources(), subscription));
                        if (BillingUtilities.isTransferRequired(subscription))
                        {
                            promptPremiumTransfer = true;
                        }
                    }
                }
            }
        }
        
        String transferString = null;
        // Both flags set gives the two-product message, with the monthly name first and the yearly
        // name second; a single flag gives the one-product message with that product's display
        // name.
        if (prompDeluxeTransfer && promptPremiumTransfer)
        {
            String deluxeSku = view.getResources().getString(R.string.monthly_button_text);
            String premiumSku = view.getResources().getString(R.string.yearly_button_text);
            transferString =
                    view.getResources()
                            .getString(
                                    R.string.transfer_message_with_two_skus, deluxeSku, premiumSku);
        } else if (prompDeluxeTransfer)
        {
            String deluxeSku = view.getResources().getString(R.string.monthly_button_text);
            transferString =
                    view.getResources().getString(R.string.transfer_message_with_sku, deluxeSku);
        } else if (promptPremiumTransfer)
        {
            String premiumSKU = view.getResources().getString(R.string.yearly_button_text);
            transferString =
                    view.getResources().getString(R.string.transfer_message_with_sku, premiumSKU);
        }
        
        // With no transfer needed the view stays hidden, and its text is reset to the generic
        // transfer message.
        if (transferString != null)
        {
            Log.d(TAG, "transfer VISIBLE");
            transferMessageView.setVisibility(View.VISIBLE);
            transferMessageText.setText(transferString);
        } else
        {
            transferMessageText.setText(view.getResources().getString(R.string.transfer_message));
        }
    }
    
    private static String getHumanReadableExpiryDate(SubscriptionStatus subscription)
    {
        // A value of 0 is logged but still formatted, giving the epoch date in the local time
        // zone, for example 1 Jan 1970 or 31 Dec 1969 depending on the zone.
        Long activeUntilMillisec = subscription.activeUntilMillisec;
        // getDateInstance uses the default date style and locale, so the output shows the date
        // only, with no time.
        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(activeUntilMillisec);
        if (activeUntilMillisec == 0)
        {
            Log.d(TAG, "Suspicious time: 0 milliseconds. JSON: " + subscription.toString());
        } else
        {
            Log.d(TAG, "Expiry time millis: " + subscription.activeUntilMillisec);
        }
        
        return dateFormat.format(c.getTime());
    }
    
}
