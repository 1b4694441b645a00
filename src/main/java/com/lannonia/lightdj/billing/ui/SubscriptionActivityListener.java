/*
 * Lets a page ask its host activity to switch tabs by index.
 */
package com.lannonia.lightdj.billing.ui;

public interface SubscriptionActivityListener {
    void changeTab(final int index);
}
