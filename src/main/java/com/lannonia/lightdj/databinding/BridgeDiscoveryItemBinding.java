/*
 * Binds one entry of a bridge discovery list: a LinearLayout holding three TextViews for a
 * bridge's ID, IP and name. Both inflate overloads inflate the layout without attaching it,
 * optionally add it to the parent, and then pass it to bind. Bind resolves the three TextViews in
 * order and throws on the first one missing. The resulting fields are final, so they stay tied to
 * one inflated tree for the life of the binding.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class BridgeDiscoveryItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bridgeId;

  @NonNull
  public final TextView bridgeIp;

  @NonNull
  public final TextView bridgeName;

  private BridgeDiscoveryItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bridgeId, @NonNull TextView bridgeIp, @NonNull TextView bridgeName) {
    this.rootView = rootView;
    this.bridgeId = bridgeId;
    this.bridgeIp = bridgeIp;
    this.bridgeName = bridgeName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BridgeDiscoveryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BridgeDiscoveryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent gives layout params that suit it, while the false flag leaves
    // attaching to the check below. With true, the inflater would return the parent rather than
    // the entry's root.
    View root = inflater.inflate(R.layout.bridge_discovery_item, parent, false);
    // A true attachToParent requires a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BridgeDiscoveryItemBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its ID left in id.
    int id;
    missingId: {
      // Lookups run in the order ID, IP, name. If both bridge_ip and bridge_name are missing, only
      // bridge_ip is named in the exception.
      id = R.id.bridge_id;
      TextView bridgeId = ViewBindings.findChildViewById(rootView, id);
      if (bridgeId == null) {
        break missingId;
      }

      id = R.id.bridge_ip;
      TextView bridgeIp = ViewBindings.findChildViewById(rootView, id);
      if (bridgeIp == null) {
        break missingId;
      }

      id = R.id.bridge_name;
      TextView bridgeName = ViewBindings.findChildViewById(rootView, id);
      if (bridgeName == null) {
        break missingId;
      }

      // The cast follows all lookups, so a root that is not a LinearLayout fails with
      // ClassCastException, not a missing-view error.
      return new BridgeDiscoveryItemBinding((LinearLayout) rootView, bridgeId, bridgeIp,
          bridgeName);
    }
    // The ID left by the failing break is turned into its resource name so the message identifies
    // the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
