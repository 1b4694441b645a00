/*
 * Wraps a selectbridge_item layout and exposes its bridgeIp and bridgeMac text views next to its
 * LinearLayout root. The inflate overloads inflate the layout and pass the root to bind. bind
 * looks up both children by ID and throws NullPointerException naming the first one missing.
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

public final class SelectbridgeItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bridgeIp;

  @NonNull
  public final TextView bridgeMac;

  private SelectbridgeItemBinding(@NonNull LinearLayout rootView, @NonNull TextView bridgeIp,
      @NonNull TextView bridgeMac) {
    this.rootView = rootView;
    this.bridgeIp = bridgeIp;
    this.bridgeMac = bridgeMac;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectbridgeItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectbridgeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view, so addView below is the only place
    // it joins the parent.
    View root = inflater.inflate(R.layout.selectbridge_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectbridgeItemBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that the message after this block names the failing view.
    missingId: {
      id = R.id.bridge_ip;
      TextView bridgeIp = ViewBindings.findChildViewById(rootView, id);
      if (bridgeIp == null) {
        break missingId;
      }

      id = R.id.bridge_mac;
      TextView bridgeMac = ViewBindings.findChildViewById(rootView, id);
      if (bridgeMac == null) {
        break missingId;
      }

      return new SelectbridgeItemBinding((LinearLayout) rootView, bridgeIp, bridgeMac);
    }
    // getResourceName turns the numeric ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
