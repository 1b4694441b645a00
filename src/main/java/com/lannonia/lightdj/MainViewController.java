/*
 * Answers purchase-state queries for a BaseSubscriptionActivity by reading static flags on
 * LightDJApplication. Full purchase requires all three unlock flags, and the monthly and yearly
 * checks each mirror one flag. The constructor calls loadData.
 */
package com.lannonia.lightdj;

public class MainViewController {

    private static final String TAG = MainViewController.class.getSimpleName();

    private BaseSubscriptionActivity mActivity;

    public MainViewController(BaseSubscriptionActivity activity) {
        this.mActivity = activity;
        loadData();
    }

    public boolean isFullPurchased() {
        return LightDJApplication.sceneMakerUnlocked && LightDJApplication.visualizerUnlocked && LightDJApplication.matrixUnlocked;
    }

    public boolean isMonthlySubscribed() {
        return LightDJApplication.monthlySubscribed;
    }

    public boolean isYearlySubscribed() {
        return LightDJApplication.yearlySubscribed;
    }

    private void loadData() {
    }

    private void saveData() {
    }
}
