/*
 * Binds the playlist configuration screen, whose root is a CoordinatorLayout holding a
 * RelativeLayout container; bind looks up that container by id and builds the binding, and inflate
 * loads the layout and routes its root through bind.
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

public final class ActivityPlaylistConfigBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * mainView and the private rootView hold the same object, since bind takes mainView straight
   * from the root rather than by id lookup.
   */
  @NonNull
  public final CoordinatorLayout mainView;

  @NonNull
  public final RelativeLayout recyclerViewContainer;

  private ActivityPlaylistConfigBinding(@NonNull CoordinatorLayout rootView,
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
  public static ActivityPlaylistConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlaylistConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the inflated root; if attachToParent is true, parent
    // must be non-null for the addView call below.
    View root = inflater.inflate(R.layout.activity_playlist_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaylistConfigBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // No lookup is needed here because this view is the root itself; the cast throws
      // ClassCastException if the root is not a CoordinatorLayout.
      CoordinatorLayout mainView = (CoordinatorLayout) rootView;

      id = R.id.recycler_view_container;
      RelativeLayout recyclerViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewContainer == null) {
        break missingId;
      }

      return new ActivityPlaylistConfigBinding((CoordinatorLayout) rootView, mainView,
          recyclerViewContainer);
    }
    // Reached only if recycler_view_container is absent, the one lookup that can break out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
