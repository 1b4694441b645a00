/*
 * Binds each ConnectionItem to a row view. The item's kind decides which text views are visible,
 * whether the bulb count appears, and how the status icon shows the connection state. Clicking a
 * non-placeholder row passes the row's item to the selection listener. The adapter reads from the
 * list it was given on every bind, so changes to that list appear after the usual notify calls.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ConnectionItem} and makes a call to the
 * specified {@link ConnectionItemFragment.ConnectionItemSelectedListener}.
 */
public class ConnectionItemRecyclerViewAdapter extends RecyclerView.Adapter<ConnectionItemRecyclerViewAdapter.ViewHolder> {

    private final List<ConnectionItem> mValues;
    private final ConnectionItemFragment.ConnectionItemSelectedListener mListener;
    /**
     * Used only to resolve the color resources for the status icon tint.
     */
    private Context context;

    public ConnectionItemRecyclerViewAdapter(Context context, List<ConnectionItem> items, ConnectionItemFragment.ConnectionItemSelectedListener listener) {
        this.context = context;
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_connectionitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // An item is one of four kinds: placeholder, LIFX, Hue bridge or Nanoleaf. Each kind shows
        // a different set of views below.
        ConnectionItem currentItem = mValues.get(position);
        String name = currentItem.getConnectionName();

        holder.mItem = currentItem;

        // getConnectionName returns null only when a Nanoleaf or Hue reference reports a null
        // name. In that case the whole row is hidden.
        if(name != null) {
            // The placeholder row shows only grey text and gets no click listener.
            if(currentItem.isEmpty()) {
                holder.mNameView.setVisibility(View.VISIBLE);
                holder.mNameView.setText(name);
                holder.mNameView.setTextColor(Color.DKGRAY);

                holder.mBridgeNameView.setVisibility(View.GONE);
                holder.mBridgeIDView.setVisibility(View.GONE);
                holder.mBulbCountView.setVisibility(View.GONE);
                holder.mBulbImageView.setVisibility(View.GONE);
            }
            else {
                // Both values are computed once before the per-kind branches. isConnected may
                // query the application's light service.
                String bulbCount = currentItem.getBulbCount() + "";
                boolean isConnected = currentItem.isConnected();
                if(currentItem.isLifxConnection()) {
                    holder.mNameView.setVisibility(View.VISIBLE);
                    holder.mNameView.setText(name);
                    holder.mNameView.setTextColor(Color.WHITE);

                    holder.mBridgeNameView.setVisibility(View.GONE);
                    holder.mBridgeIDView.setVisibility(View.GONE);

                    holder.mBulbCountView.setText(bulbCount);
                    holder.mBulbCountView.setVisibility(View.VISIBLE);
                } else if(currentItem.getHueReference() != null) {
                    // A Hue row uses the two-line bridge name and ID layout instead of the single
                    // name view.
                    String bridgeID = "Bridge ID: " + currentItem.getHueBridgeID();
                    holder.mNameView.setVisibility(View.GONE);

                    holder.mBridgeNameView.setVisibility(View.VISIBLE);
                    holder.mBridgeIDView.setVisibility(View.VISIBLE);

                    holder.mBridgeNameView.setText(name);
                    holder.mBridgeIDView.setText(bridgeID);

                    holder.mBulbCountView.setText(bulbCount);
                    holder.mBulbCountView.setVisibility(View.VISIBLE);
                } else if(currentItem.getNanoleafReference() != null) {
                    holder.mNameView.setVisibility(View.VISIBLE);
                    holder.mNameView.setText(name);
                    holder.mNameView.setTextColor(Color.WHITE);

                    holder.mBridgeNameView.setVisibility(View.GONE);
                    holder.mBridgeIDView.setVisibility(View.GONE);

                    holder.mBulbCountView.setVisibility(View.GONE);
                }

                // This is always the same for all connection types
                holder.mBulbImageView.setVisibility(View.VISIBLE);

                // LIFX and Hue share one bulb drawable, recolored with SRC_IN so the whole shape
                // takes the disconnected-gray or green color.
                if (currentItem.isLifxConnection() || currentItem.getHueReference() != null) {
                    holder.mBulbImageView.setImageResource(R.drawable.menubulb);
                    if(!isConnected) {
                        int grayColor = ResourcesCompat.getColor(context.getResources(), R.color.disconnectedGray, null);
                        holder.mBulbImageView.setColorFilter(grayColor, PorterDuff.Mode.SRC_IN);
                    } else {
                        int greenColor = ResourcesCompat.getColor(context.getResources(), R.color.nanoleafGreen, null);
                        holder.mBulbImageView.setColorFilter(greenColor, PorterDuff.Mode.SRC_IN);
                    }
                } else {
                    // Nanoleaf swaps between two drawables instead of tinting. The color filter is
                    // cleared because a recycled holder may still carry a tint from an earlier
                    // LIFX or Hue row.
                    if(!isConnected)
                        holder.mBulbImageView.setImageResource(R.drawable.nanoleaf_off);
                    else
                        holder.mBulbImageView.setImageResource(R.drawable.nanoleaf_on);
                    holder.mBulbImageView.clearColorFilter();
                }


                // The listener reads holder.mItem when clicked, so it always reports the item most
                // recently bound to this holder.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mListener.connectionItemSelected(holder.mItem);
                        }
                    }
                });
            }
        }
        else {
            // Reached when a reference reports a null name, which leaves every view in the row
            // hidden.
            holder.mNameView.setVisibility(View.GONE);
            holder.mBridgeNameView.setVisibility(View.GONE);
            holder.mBridgeIDView.setVisibility(View.GONE);
            holder.mBulbCountView.setVisibility(View.GONE);
            holder.mBulbImageView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up each child view once per inflated row. mItem is reassigned on every bind so clicks
     * can report the current item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final TextView mBridgeNameView;
        public final TextView mBridgeIDView;
        public final TextView mBulbCountView;
        public final ImageView mBulbImageView;
        public ConnectionItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = view.findViewById(R.id.nameView);
            mBridgeNameView = view.findViewById(R.id.bridgeName);
            mBridgeIDView = view.findViewById(R.id.bridgeId);
            mBulbCountView = view.findViewById(R.id.bulbCount);
            mBulbImageView = view.findViewById(R.id.bulbImageView);
        }

        @Override
        public String toString() {
            // Adds the bridge name text to the default description, which helps tell rows apart in
            // debug output.
            return super.toString() + " '" + mBridgeNameView.getText() + "'";
        }
    }
}
