/*
 * Holds product identifiers for Android billing and for purchases made on other platforms, store
 * account URLs, and helpers that say whether a SKU string is a monthly or yearly subscription.
 */
package com.lannonia.lightdj.billing;

public class BillingConstants {

    public static final String iOSfullAppBundleId = "com.examplemaker.Light-DJ-Pro";
    public static final String iOSiPadProUpgradeId = "IAP5004";
    public static final String iOSiPadClassicUpgradeId = "IAP5005";

    public static final String iOSyearlyProSubId = "com.nrthrnlights.LightDJ.sub.proannual";
    public static final String iOSmonthlyProSubId = "com.nrthrnlights.LightDJ.sub.promonthly";


    // Legacy Upgrade Sale
    public static final String iOSeverythingV1UpgradeId = "IAP5009";
    public static final String iOSeverythingV2UpgradeId = "IAP5011";
    public static final String iOSeverythingV3UpgradeId = "IAP5016";
    // Promo product ID
    public static final String promoProductId = "Promo";

    public static final String iOSlegacyProProductId = "LegacyPro";

    public static final String androidFull = "com.lannonia.lightdj";

    public static final String SKU_LEGACY = "LegacyDeluxe";

    public static final String SKU_SUB_MONTHLY = "deluxe_monthly";
    public static final String SKU_SUB_MONTHLY2 = "deluxe_subscription";
    public static final String SKU_SUB_YEARLY = "deluxe_yearly";
    public static final String SKU_SUB_YEARLY2 = "deluxe_subscription_annual";

    // The new IAP products
    public static final String SKU_FULL = "everything_iap";
    public static final String SKU_VISUALIZER = "visualizer_iap";
    public static final String SKU_SCENEMAKER = "scenemaker_iap";
    public static final String SKU_MATRIX = "matrix_iap";

    // Whether to use the fake backend or not
    public static boolean USE_FAKE_SERVER;

    /**
     * Exact, case-sensitive match against SKU_SUB_MONTHLY, SKU_SUB_MONTHLY2 and SKU_SUB_MONTHLY3
     * only. A null sku throws NullPointerException.
     */
    public static boolean isMonthlySubscription(String sku) {
        return (sku.equals(SKU_SUB_MONTHLY) || sku.equals(SKU_SUB_MONTHLY2) || sku.equals(SKU_SUB_MONTHLY3));
    }

    /**
     * Matches only SKU_SUB_YEARLY and SKU_SUB_YEARLY2. BillingClientLifecycle uses it with the
     * monthly check to sort purchase updates that arrive without a type.
     */
    public static boolean isYearlySubscription(String sku) {
        return (sku.equals(SKU_SUB_YEARLY) || sku.equals(SKU_SUB_YEARLY2));
    }

    /**
     * Declared after isMonthlySubscription uses it, which Java allows because a method body reads
     * static fields when it is called.
     */
    public static final String SKU_SUB_MONTHLY3 = "deluxe_monthly_3";

    public static final String SKU_SUB_MONTHLY4 = "deluxe_monthly_no_cloud";
    public static final String SKU_SUB_YEARLY3 = "deluxe_yearly_no_cloud";

    /**
     * Format string with two %s slots, filled in order with a SKU and then a package name, for
     * example String.format(url, sku, packageName).
     */
    public static final String PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL =
            "https://play.google.com/store/account/subscriptions?sku=%s&package=%s";

    public static final String PLAY_STORE_SUBSCRIPTION_URL =
            "https://play.google.com/store/account/subscriptions";
}
