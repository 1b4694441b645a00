/*
 * Wraps a card row whose CardView root holds three text views for the item id, a merged status and
 * a status. Both inflate overloads inflate recycler_staggered_item and pass the root to bind. bind
 * takes the root itself as the card and looks up the three text views, returning a binding only
 * when all exist. The cardView field and getRoot therefore give the same object.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

/**
 * Immutable: references are set once by the private constructor, which only bind calls.
 */
public final class RecyclerStaggeredItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * The same object as the root, exposed publicly alongside getRoot.
   */
  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView itemId;

  @NonNull
  public final TextView textMerged;

  @NonNull
  public final TextView textStatus;

  private RecyclerStaggeredItemBinding(@NonNull CardView rootView, @NonNull CardView cardView,
      @NonNull TextView itemId, @NonNull TextView textMerged, @NonNull TextView textStatus) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.itemId = itemId;
    this.textMerged = textMerged;
    this.textStatus = textStatus;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerStaggeredItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so no layout parameters are built for the root from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerStaggeredItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; a true attachToParent needs a non-null parent for the later
    // addView.
    View root = inflater.inflate(R.layout.recycler_staggered_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerStaggeredItemBinding bind(@NonNull View rootView) {
    // Leaving the block early keeps the id of the first missing view for the error below.
    int id;
    missingId: {
      // The root is cast before any lookup, so a non-CardView root throws ClassCastException
      // before any missing text view could be reported.
      CardView cardView = (CardView) rootView;

      // Checks item_id, text_merged, then text_status; a card missing text_merged and text_status
      // reports text_merged.
      id = R.id.item_id;
      TextView itemId = ViewBindings.findChildViewById(rootView, id);
      if (itemId == null) {
        break missingId;
      }

      id = R.id.text_merged;
      TextView textMerged = ViewBindings.findChildViewById(rootView, id);
      if (textMerged == null) {
        break missingId;
      }

      id = R.id.text_status;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      return new RecyclerStaggeredItemBinding((CardView) rootView, cardView, itemId, textMerged,
          textStatus);
    }
    // The full resource name goes into the message, for example one ending in id/item_id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
