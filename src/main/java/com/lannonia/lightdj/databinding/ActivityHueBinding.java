/*
 * Binds activity_hue: a LinearLayout root with a ListView, three TextViews, two Buttons and an
 * ImageView, all of which bind must find beneath the root. The one-argument inflate leaves the
 * result detached; the three-argument form can add it to a parent, and either way bind does the
 * lookups. A missing child stops the lookups and raises a NullPointerException naming it, so a
 * returned binding never holds a null view.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class ActivityHueBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, typed as LinearLayout so callers reach LinearLayout methods
   * without a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView bridgeDiscoveryResultList;

  @NonNull
  public final TextView bridgeIpText;

  @NonNull
  public final Button deleteConnectionButton;

  @NonNull
  public final TextView entStatusText;

  @NonNull
  public final Button manualIpButton;

  @NonNull
  public final ImageView pushlinkImage;

  @NonNull
  public final TextView statusText;

  /**
   * Private, so bind is the only caller and supplies views it has already null-checked.
   */
  private ActivityHueBinding(@NonNull LinearLayout rootView,
      @NonNull ListView bridgeDiscoveryResultList, @NonNull TextView bridgeIpText,
      @NonNull Button deleteConnectionButton, @NonNull TextView entStatusText,
      @NonNull Button manualIpButton, @NonNull ImageView pushlinkImage,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.bridgeDiscoveryResultList = bridgeDiscoveryResultList;
    this.bridgeIpText = bridgeIpText;
    this.deleteConnectionButton = deleteConnectionButton;
    this.entStatusText = entStatusText;
    this.manualIpButton = manualIpButton;
    this.pushlinkImage = pushlinkImage;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the returned view is the layout root; parent, when given,
    // only shapes its layout parameters.
    View root = inflater.inflate(R.layout.activity_hue, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHueBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Ids use the layout's snake_case names, such as bridge_discovery_result_list, while the
      // fields use camelCase, such as bridgeDiscoveryResultList.
      id = R.id.bridge_discovery_result_list;
      // A view with this id that is not a ListView makes this assignment throw ClassCastException
      // instead of giving null.
      ListView bridgeDiscoveryResultList = ViewBindings.findChildViewById(rootView, id);
      if (bridgeDiscoveryResultList == null) {
        break missingId;
      }

      id = R.id.bridge_ip_text;
      TextView bridgeIpText = ViewBindings.findChildViewById(rootView, id);
      if (bridgeIpText == null) {
        break missingId;
      }

      id = R.id.delete_connection_button;
      Button deleteConnectionButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteConnectionButton == null) {
        break missingId;
      }

      id = R.id.ent_status_text;
      TextView entStatusText = ViewBindings.findChildViewById(rootView, id);
      if (entStatusText == null) {
        break missingId;
      }

      id = R.id.manual_ip_button;
      Button manualIpButton = ViewBindings.findChildViewById(rootView, id);
      if (manualIpButton == null) {
        break missingId;
      }

      id = R.id.pushlink_image;
      ImageView pushlinkImage = ViewBindings.findChildViewById(rootView, id);
      if (pushlinkImage == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      return new ActivityHueBinding((LinearLayout) rootView, bridgeDiscoveryResultList,
          bridgeIpText, deleteConnectionButton, entStatusText, manualIpButton, pushlinkImage,
          statusText);
    }
    // Reached only by a break, so id names the first child whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
