/*
 * Binds the playlist options screen: eight ImageViews color1View to color8View, two LinearLayouts
 * for color wells and an initial palette section, and four SwitchCompat toggles. inflate loads the
 * layout and hands its root to bind, which finds each of the fourteen children by id in a fixed
 * order and passes them to the private constructor. If any is missing, bind stops at the first one
 * and throws a NullPointerException carrying that id's resource name, so a binding is never
 * returned with a view left out.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

/**
 * All fields are final and assigned once, so the binding refers to one inflated tree for its whole
 * life.
 */
public final class ActivityPlaylistOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * color1View to color8View are separate fields, not an array; code that walks them in order has
   * to list all eight names.
   */
  @NonNull
  public final ImageView color1View;

  @NonNull
  public final ImageView color2View;

  @NonNull
  public final ImageView color3View;

  @NonNull
  public final ImageView color4View;

  @NonNull
  public final ImageView color5View;

  @NonNull
  public final ImageView color6View;

  @NonNull
  public final ImageView color7View;

  @NonNull
  public final ImageView color8View;

  /**
   * colorWellsLayout and initialPaletteLayout are found by their own ids, independently of the
   * ImageViews, so this class does not establish which views each layout contains.
   */
  @NonNull
  public final LinearLayout colorWellsLayout;

  @NonNull
  public final LinearLayout initialPaletteLayout;

  /**
   * The four switches are only located here; their checked state and listeners are left as the
   * layout defines them, and nothing in this class links one switch to another.
   */
  @NonNull
  public final SwitchCompat initialPaletteSwitch;

  @NonNull
  public final SwitchCompat initializeRandomPaletteSwitch;

  @NonNull
  public final SwitchCompat loopSwitch;

  @NonNull
  public final SwitchCompat randomizePaletteOnLoopSwitch;

  /**
   * Private; the arguments come from bind, which has already confirmed that each one is non-null.
   */
  private ActivityPlaylistOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView color1View, @NonNull ImageView color2View, @NonNull ImageView color3View,
      @NonNull ImageView color4View, @NonNull ImageView color5View, @NonNull ImageView color6View,
      @NonNull ImageView color7View, @NonNull ImageView color8View,
      @NonNull LinearLayout colorWellsLayout, @NonNull LinearLayout initialPaletteLayout,
      @NonNull SwitchCompat initialPaletteSwitch,
      @NonNull SwitchCompat initializeRandomPaletteSwitch, @NonNull SwitchCompat loopSwitch,
      @NonNull SwitchCompat randomizePaletteOnLoopSwitch) {
    this.rootView = rootView;
    this.color1View = color1View;
    this.color2View = color2View;
    this.color3View = color3View;
    this.color4View = color4View;
    this.color5View = color5View;
    this.color6View = color6View;
    this.color7View = color7View;
    this.color8View = color8View;
    this.colorWellsLayout = colorWellsLayout;
    this.initialPaletteLayout = initialPaletteLayout;
    this.initialPaletteSwitch = initialPaletteSwitch;
    this.initializeRandomPaletteSwitch = initializeRandomPaletteSwitch;
    this.loopSwitch = loopSwitch;
    this.randomizePaletteOnLoopSwitch = randomizePaletteOnLoopSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlaylistOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlaylistOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so the inflater returns the options root itself, not the parent; parent is
    // still used for the root's layout params.
    View root = inflater.inflate(R.layout.activity_playlist_options, parent, false);
    // When attaching is requested the parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaylistOptionsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first, so a break leaves id naming the view not found; for example, if
    // only loopSwitch is missing, the first twelve lookups succeed and the error names
    // loopSwitch's id.
    missingId: {
      id = R.id.color1View;
      ImageView color1View = ViewBindings.findChildViewById(rootView, id);
      if (color1View == null) {
        break missingId;
      }

      id = R.id.color2View;
      ImageView color2View = ViewBindings.findChildViewById(rootView, id);
      if (color2View == null) {
        break missingId;
      }

      id = R.id.color3View;
      ImageView color3View = ViewBindings.findChildViewById(rootView, id);
      if (color3View == null) {
        break missingId;
      }

      id = R.id.color4View;
      ImageView color4View = ViewBindings.findChildViewById(rootView, id);
      if (color4View == null) {
        break missingId;
      }

      id = R.id.color5View;
      ImageView color5View = ViewBindings.findChildViewById(rootView, id);
      if (color5View == null) {
        break missingId;
      }

      id = R.id.color6View;
      ImageView color6View = ViewBindings.findChildViewById(rootView, id);
      if (color6View == null) {
        break missingId;
      }

      id = R.id.color7View;
      ImageView color7View = ViewBindings.findChildViewById(rootView, id);
      if (color7View == null) {
        break missingId;
      }

      id = R.id.color8View;
      ImageView color8View = ViewBindings.findChildViewById(rootView, id);
      if (color8View == null) {
        break missingId;
      }

      id = R.id.colorWellsLayout;
      LinearLayout colorWellsLayout = ViewBindings.findChildViewById(rootView, id);
      if (colorWellsLayout == null) {
        break missingId;
      }

      id = R.id.initialPaletteLayout;
      LinearLayout initialPaletteLayout = ViewBindings.findChildViewById(rootView, id);
      if (initialPaletteLayout == null) {
        break missingId;
      }

      id = R.id.initialPaletteSwitch;
      SwitchCompat initialPaletteSwitch = ViewBindings.findChildViewById(rootView, id);
      if (initialPaletteSwitch == null) {
        break missingId;
      }

      id = R.id.initializeRandomPaletteSwitch;
      SwitchCompat initializeRandomPaletteSwitch = ViewBindings.findChildViewById(rootView, id);
      if (initializeRandomPaletteSwitch == null) {
        break missingId;
      }

      id = R.id.loopSwitch;
      SwitchCompat loopSwitch = ViewBindings.findChildViewById(rootView, id);
      if (loopSwitch == null) {
        break missingId;
      }

      id = R.id.randomizePaletteOnLoopSwitch;
      SwitchCompat randomizePaletteOnLoopSwitch = ViewBindings.findChildViewById(rootView, id);
      if (randomizePaletteOnLoopSwitch == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new ActivityPlaylistOptionsBinding((LinearLayout) rootView, color1View, color2View,
          color3View, color4View, color5View, color6View, color7View, color8View, colorWellsLayout,
          initialPaletteLayout, initialPaletteSwitch, initializeRandomPaletteSwitch, loopSwitch,
          randomizePaletteOnLoopSwitch);
    }
    // getResourceName gives the id as package:type/entry text, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
