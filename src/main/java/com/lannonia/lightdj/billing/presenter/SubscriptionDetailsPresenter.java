/*
 * Fills a leanback details description from a SubscriptionContent item: a null item sets nothing,
 * title and subtitle are always set otherwise, and the body only when the description is
 * non-empty.
 */
package com.lannonia.lightdj.billing.presenter;

import android.text.TextUtils;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.lannonia.lightdj.billing.data.SubscriptionContent;

public class SubscriptionDetailsPresenter extends AbstractDetailsDescriptionPresenter {
    @Override
    public void onBindDescription(final ViewHolder vh, final Object item) {
        SubscriptionContent subscription = (SubscriptionContent) item;

        if (subscription != null) {
            vh.getTitle().setText(subscription.title);
            vh.getSubtitle().setText(subscription.subtitle);
            // A null or empty description leaves the body view's current text in place.
            if (!TextUtils.isEmpty(subscription.description)) {
                vh.getBody().setText(subscription.description);
            }
        }
    }
}
