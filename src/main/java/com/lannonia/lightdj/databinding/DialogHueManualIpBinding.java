/*
 * Binds a manual-entry dialog built on a RelativeLayout. The layout has two EditTexts for a bridge
 * ID and an IP address, an intro TextView, a TableLayout and five more TextViews. Inflate produces
 * the view tree and passes it to bind. Bind resolves all nine child views in a fixed order and
 * throws as soon as one is missing; only then does it build the binding, with the root cast to
 * RelativeLayout. Reading what the user typed goes through the two EditText fields, which refer to
 * views inside this one inflated tree.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class DialogHueManualIpBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Refers to the EditText found in the tree itself, so getText on this field returns what the
   * dialog currently shows.
   */
  @NonNull
  public final EditText bridgeIDTextField;

  @NonNull
  public final EditText ipAddressTextField;

  @NonNull
  public final TextView manualIPIntro;

  /**
   * Found by ID like the other views. A lookup succeeds whether the view sits directly under the
   * root or deeper inside a nested group such as this table.
   */
  @NonNull
  public final TableLayout tableLayout;

  @NonNull
  public final TextView textView16;

  @NonNull
  public final TextView textView17;

  @NonNull
  public final TextView textView18;

  @NonNull
  public final TextView textView19;

  @NonNull
  public final TextView textView20;

  /**
   * Private, so instances come only from bind after every argument has been checked as non-null.
   */
  private DialogHueManualIpBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText bridgeIDTextField, @NonNull EditText ipAddressTextField,
      @NonNull TextView manualIPIntro, @NonNull TableLayout tableLayout,
      @NonNull TextView textView16, @NonNull TextView textView17, @NonNull TextView textView18,
      @NonNull TextView textView19, @NonNull TextView textView20) {
    this.rootView = rootView;
    this.bridgeIDTextField = bridgeIDTextField;
    this.ipAddressTextField = ipAddressTextField;
    this.manualIPIntro = manualIPIntro;
    this.tableLayout = tableLayout;
    this.textView16 = textView16;
    this.textView17 = textView17;
    this.textView18 = textView18;
    this.textView19 = textView19;
    this.textView20 = textView20;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHueManualIpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHueManualIpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent gives fitting layout params without attaching the view.
    View root = inflater.inflate(R.layout.dialog_hue_manual_ip, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHueManualIpBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its ID left in id.
    int id;
    // All nine lookups are required, with no optional ones, so any missing view ends the binding.
    // For example, a tree without textView18 fails after six lookups have succeeded.
    missingId: {
      id = R.id.bridgeIDTextField;
      EditText bridgeIDTextField = ViewBindings.findChildViewById(rootView, id);
      if (bridgeIDTextField == null) {
        break missingId;
      }

      id = R.id.ipAddressTextField;
      EditText ipAddressTextField = ViewBindings.findChildViewById(rootView, id);
      if (ipAddressTextField == null) {
        break missingId;
      }

      id = R.id.manualIPIntro;
      TextView manualIPIntro = ViewBindings.findChildViewById(rootView, id);
      if (manualIPIntro == null) {
        break missingId;
      }

      id = R.id.tableLayout;
      // The table is bound as a whole; its rows are not exposed as separate fields.
      TableLayout tableLayout = ViewBindings.findChildViewById(rootView, id);
      if (tableLayout == null) {
        break missingId;
      }

      id = R.id.textView16;
      TextView textView16 = ViewBindings.findChildViewById(rootView, id);
      if (textView16 == null) {
        break missingId;
      }

      id = R.id.textView17;
      TextView textView17 = ViewBindings.findChildViewById(rootView, id);
      if (textView17 == null) {
        break missingId;
      }

      id = R.id.textView18;
      TextView textView18 = ViewBindings.findChildViewById(rootView, id);
      if (textView18 == null) {
        break missingId;
      }

      id = R.id.textView19;
      TextView textView19 = ViewBindings.findChildViewById(rootView, id);
      if (textView19 == null) {
        break missingId;
      }

      id = R.id.textView20;
      TextView textView20 = ViewBindings.findChildViewById(rootView, id);
      if (textView20 == null) {
        break missingId;
      }

      // The cast runs after every lookup, so a root of another type fails with ClassCastException
      // instead of a missing-view error.
      return new DialogHueManualIpBinding((RelativeLayout) rootView, bridgeIDTextField,
          ipAddressTextField, manualIPIntro, tableLayout, textView16, textView17, textView18,
          textView19, textView20);
    }
    // The message names the view by its resource name, taken from the ID left in id by the failing
    // break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
