/*
 * Binds the palette grid, where every cell uses the same item layout and shows one of three faces:
 * a disable icon, an add icon, or up to eight color swatches. In scene-maker mode the first two
 * positions are the disable and add cells; in other modes only the first is the add cell, and
 * extrasCount records this offset for counting and indexing. The current palette for the mode is
 * read from Content and outlined by comparing colors with Palette.equals. Clicks and long clicks
 * pass the raw adapter position to the listener.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PaletteSelectAdapter extends RecyclerView.Adapter<PaletteSelectAdapter.ViewHolder> {

    Context context;
    private ArrayList<Palette> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * Number of special cells before the palettes: 2 for SceneMaker and 1 otherwise.
     */
    private int extrasCount = 2;
    private PaletteSelectType type;


    // data is passed into the constructor
    PaletteSelectAdapter(Context context, ArrayList<Palette> data, PaletteSelectType type) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
        this.type = type;
        if (type != PaletteSelectType.SceneMaker)
            this.extrasCount = 1;

    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.palette_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the palette colors to each cell
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each branch sets the visibility of every part of the cell, because a recycled holder
        // keeps whatever an earlier position showed.
        if (position == 0 && type == PaletteSelectType.SceneMaker) {
            holder.disable.setVisibility(View.VISIBLE);
            for (int x = 0; x < 8; x++) {
                holder.colorViews[x].setVisibility(View.GONE);
            }
            holder.add.setVisibility(View.GONE);
            holder.myTextView.setVisibility(View.GONE);
            // The disable cell is outlined when no palette is active.
            if (Content.getActivePalette() == null) {
                holder.layout.setBackgroundResource(R.drawable.scenemakerrowborder);
            } else {
                holder.layout.setBackgroundResource(0);
            }
        } else if ((position == 1 && type == PaletteSelectType.SceneMaker) || position == 0) {
            holder.add.setVisibility(View.VISIBLE);
            for (int x = 0; x < 8; x++) {
                holder.colorViews[x].setVisibility(View.GONE);
            }
            holder.disable.setVisibility(View.GONE);
            holder.myTextView.setVisibility(View.GONE);
            holder.layout.setBackgroundResource(0);
        } else if (position >= extrasCount) {
            // For example, in scene-maker mode position 3 reads mData[1], and in other modes
            // position 3 reads mData[2].
            Palette p = mData.get(position - extrasCount);
            ArrayList<HSBColor> pc = p.getColors();
            int size = pc.size();

            holder.myTextView.setVisibility(View.GONE);
            // Only eight swatch views exist, so colors past the eighth are not drawn.
            for (int x = 0; x < 8; x++) {
                if (x < size) {
                    HSBColor ph = pc.get(x);
                    // Colors flagged as random are drawn with a rainbow image instead of a solid
                    // color.
                    if (ph.random) {
                        holder.colorViews[x].setBackgroundResource(R.drawable.rainbowfill170);
                    } else {
                        int c = ph.getNativeColor(null);
                        holder.colorViews[x].setBackgroundColor(c);
                    }
                    holder.colorViews[x].setVisibility(View.VISIBLE);
                } else {
                    holder.colorViews[x].setVisibility(View.GONE);
                }

            }
            holder.add.setVisibility(View.GONE);
            holder.disable.setVisibility(View.GONE);

            // Each mode reads its own current palette from Content; the default case leaves no
            // cell outlined.
            Palette selected = null;
            switch(type) {
                case SceneMaker:
                    selected = Content.getActivePalette();
                    break;
                case Matrix:
                    selected = Content.getMatrixPalette();
                    break;
                case Visualizer:
                    selected = Content.getVisualizerPalette();
                    break;
                case NativeEffect:
                    // Requires Content to hold an editing effect here; the playlist branch below
                    // likewise requires a current playlist.
                    selected = Content.getEditingEffect().getPalette(true);
                    break;
                case PlaylistOptions:
                    selected = Content.getCurrentPlaylist().getOptions().getInitialPalette();
                    break;
                default:
                    break;
            }
            // Matching is by colors only, so two saved palettes with identical colors are both
            // outlined.
            if (selected != null && selected.equals(p)) {
                holder.layout.setBackgroundResource(R.drawable.scenemakerrowborder);
            } else {
                holder.layout.setBackgroundResource(0);
            }

        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Special cells plus one per palette, so an empty list still shows the disable and add
        // cells, or the add cell alone.
        return mData.size() + this.extrasCount;
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * The name text is hidden in every branch of onBindViewHolder.
         */
        TextView myTextView;
        View[] colorViews = new View[8];
        ImageView add;
        ImageView disable;
        LinearLayout layout;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(R.id.nameTextView);
            colorViews[0] = itemView.findViewById(R.id.pv1);
            colorViews[1] = itemView.findViewById(R.id.pv2);
            colorViews[2] = itemView.findViewById(R.id.pv3);
            colorViews[3] = itemView.findViewById(R.id.pv4);
            colorViews[4] = itemView.findViewById(R.id.pv5);
            colorViews[5] = itemView.findViewById(R.id.pv6);
            colorViews[6] = itemView.findViewById(R.id.pv7);
            colorViews[7] = itemView.findViewById(R.id.pv8);
            add = itemView.findViewById(R.id.add);
            disable = itemView.findViewById(R.id.disable);
            layout = itemView.findViewById(R.id.layout);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the cell's current position, which the listener maps back
            // to a palette using the extras offset.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if (mClickListener != null) {
                mClickListener.onItemLongClick(view, getAdapterPosition());
                // Returning true consumes the long press, so it does not also fire a click.
                return true;
            }
            return false;
        }
    }

    // convenience method for getting data at click position
    Palette getItem(int id) {
        // Takes a data index, not an adapter position; callers subtract the extras offset first.
        return mData.get(id);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement these methods to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
}
