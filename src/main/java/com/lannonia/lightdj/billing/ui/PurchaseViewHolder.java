package com.lannonia.lightdj.billing.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannonia.lightdj.R;

/**
 * One row of layout fragment_purchaseitem. The buy button reports its row to the listener until
 * the adapter sets its own click handler.
 */
public class PurchaseViewHolder extends RecyclerView.ViewHolder {

    public final TextView title;
    public final TextView description;
    public final TextView price;
    public final TextView introOffer;
    public final Button button;

    public PurchaseViewHolder(View view, final OnButtonClickListener listener) {
        super(view);
        title = view.findViewById(R.id.title);
        description = view.findViewById(R.id.description);
        price = view.findViewById(R.id.price);
        introOffer = view.findViewById(R.id.introOffer);
        button = view.findViewById(R.id.button);
        button.setOnClickListener(v -> listener.onButtonClicked(getAdapterPosition()));
    }

    public interface OnButtonClickListener {
        void onButtonClicked(int position);
    }
}
