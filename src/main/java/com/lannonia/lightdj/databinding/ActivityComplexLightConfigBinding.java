/*
 * Binds activity_complex_light_config, whose CoordinatorLayout root is exposed both through
 * getRoot and as mainView and must contain a RelativeLayout with id recycler_view_container.
 * inflate passes the inflated root to bind, which makes that single child lookup and throws if it
 * fails.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

public final class ActivityComplexLightConfigBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Same object as rootView; bind fills both from the one root.
   */
  @NonNull
  public final CoordinatorLayout mainView;

  @NonNull
  public final RelativeLayout recyclerViewContainer;

  private ActivityComplexLightConfigBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout mainView, @NonNull RelativeLayout recyclerViewContainer) {
    this.rootView = rootView;
    this.mainView = mainView;
    this.recyclerViewContainer = recyclerViewContainer;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityComplexLightConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityComplexLightConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the returned view is the layout's root, which bind requires
    // to be a CoordinatorLayout.
    View root = inflater.inflate(R.layout.activity_complex_light_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityComplexLightConfigBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    CoordinatorLayout mainView = (CoordinatorLayout) rootView;

    // mainView was taken above by casting the root itself, because findChildViewById looks only
    // beneath rootView and could never return it; only recycler_view_container remains to be
    // searched.
    int id;
    missingId: {
      id = R.id.recycler_view_container;
      RelativeLayout recyclerViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewContainer == null) {
        break missingId;
      }

      return new ActivityComplexLightConfigBinding((CoordinatorLayout) rootView, mainView,
          recyclerViewContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
