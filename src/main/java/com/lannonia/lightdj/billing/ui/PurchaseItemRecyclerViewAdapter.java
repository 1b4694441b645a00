/*
 * Binds PurchaseItem rows to PurchaseViewHolder views, showing the SKU's title, description, price
 * and any introductory offer. Tapping the buy button hands the item to the selection listener.
 * Placeholder rows skip all binding, so their views keep their inflated or previously bound state.
 */
package com.lannonia.lightdj.billing.ui;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.lannonia.lightdj.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link RecyclerView.Adapter} that can display a {@link PurchaseItem} and makes a call to the
 * specified {@link PurchaseItemFragment.PurchaseItemSelectedListener}.
 */
public class PurchaseItemRecyclerViewAdapter extends RecyclerView.Adapter<PurchaseViewHolder> implements PurchaseViewHolder.OnButtonClickListener {

    private Context context;
    /**
     * The list is held as passed in, and its size sets the row count.
     */
    private final List<PurchaseItem> mValues;
    private final PurchaseItemFragment.PurchaseItemSelectedListener mListener;

    public PurchaseItemRecyclerViewAdapter(Context context, List<PurchaseItem> items, PurchaseItemFragment.PurchaseItemSelectedListener listener) {
        this.context = context;
        mValues = items;
        mListener = listener;
    }

    @Override
    public PurchaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_purchaseitem, parent, false);
        return new PurchaseViewHolder(view, this);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Buy clicks are handled by the listener set on each button in onBindViewHolder, not through
     * this callback.
     */
    @Override
    public void onButtonClicked(int position) {

    }

    @Override
    public void onBindViewHolder(final PurchaseViewHolder holder, int position) {

        final PurchaseItem mItem = mValues.get(position);

        boolean empty = mItem.empty;
        String sku = mItem.getSku();
        SkuDetails skuDet = mItem.getSkuDetails();
        if(!empty) {
            // Cuts the title at the first " (", so "Deluxe (Some App)" becomes "Deluxe", while a
            // title without it is kept whole.
            String title = StringUtils.substringBefore(skuDet.getTitle(), " (");
            holder.title.setText(title);
            String description = skuDet.getDescription();
            holder.description.setText(description);
            String price = skuDet.getPrice();
            holder.price.setText(price);

            // Check for introductory price offers
            String introPrice = skuDet.getIntroductoryPrice();
            String introPriceText = "";
            // An empty introductory price means no offer, so the intro line is hidden and the
            // strike-through is cleared. Clearing it matters because a recycled holder may still
            // carry the flag from another row.
            if (!introPrice.equals("")) {
                // A period of P1Y picks the yearly wording, and any other period gets the
                // three-month monthly text.
                if (skuDet.getIntroductoryPricePeriod().equals("P1Y"))
                    introPriceText = "First week free, then " + introPrice + " for the first year for new subscribers.";
                else {
                    introPriceText = "First week free, then " + introPrice + "/mo for the first 3 months for new subscribers.";
                }
                holder.introOffer.setVisibility(View.VISIBLE);
                // ORs in the strike-through flag and leaves the price view's other paint flags
                // unchanged.
                holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.introOffer.setVisibility(View.GONE);
                holder.price.setPaintFlags(holder.price.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
            holder.introOffer.setText(introPriceText);

            // The button state is reset on every bind because holders are reused across rows.
            holder.button.setEnabled(true);

            holder.button.setText(R.string.button_buy);

            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener, the tap does nothing.
                    if (null != mListener) {
                        // Notify the active callback interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.purchaseItemSelected(mItem);
                    }
                }
            });
        }
    }
}
