/*
 * Binds the palette editing screen's layout to typed fields: inflate loads the layout and hands
 * its root to bind, which looks up each required child by id and passes them all to the private
 * constructor. The result holds a color picker with a brightness slider, an add button, eight
 * color buttons each inside its own RelativeLayout, and eight more buttons named rc1 to rc8.
 * Lookups run in a fixed order and stop at the first missing view, whose resource name is put in a
 * NullPointerException, so a binding only exists when every view was found.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.sliders.BrightnessSlideBar;

/**
 * Every field is final and set once by the constructor, so a binding stays tied to the one view
 * tree it was built from; inflating again yields a new binding with new views.
 */
public final class ActivityPaletteEditBinding implements ViewBinding {
  /**
   * Private and reached through getRoot; it is the same object bind received, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addColorButton;

  @NonNull
  public final BrightnessSlideBar brightnessSlide;

  /**
   * Buttons c1 to c8 each pair with the RelativeLayout of the same number, c1 with c1layout and so
   * on; each pair is looked up as two separate ids, so neither field is derived from the other.
   */
  @NonNull
  public final Button c1;

  @NonNull
  public final RelativeLayout c1layout;

  @NonNull
  public final Button c2;

  @NonNull
  public final RelativeLayout c2layout;

  @NonNull
  public final Button c3;

  @NonNull
  public final RelativeLayout c3layout;

  @NonNull
  public final Button c4;

  @NonNull
  public final RelativeLayout c4layout;

  @NonNull
  public final Button c5;

  @NonNull
  public final RelativeLayout c5layout;

  @NonNull
  public final Button c6;

  @NonNull
  public final RelativeLayout c6layout;

  @NonNull
  public final Button c7;

  @NonNull
  public final RelativeLayout c7layout;

  @NonNull
  public final Button c8;

  @NonNull
  public final RelativeLayout c8layout;

  /**
   * The picker and brightnessSlide are stored as two independent fields; nothing in this class
   * connects the slider to the picker.
   */
  @NonNull
  public final ColorPickerView colorPickerView;

  /**
   * rc1 to rc8 are eight further buttons that, unlike c1 to c8, have no paired layout field.
   */
  @NonNull
  public final Button rc1;

  @NonNull
  public final Button rc2;

  @NonNull
  public final Button rc3;

  @NonNull
  public final Button rc4;

  @NonNull
  public final Button rc5;

  @NonNull
  public final Button rc6;

  @NonNull
  public final Button rc7;

  @NonNull
  public final Button rc8;

  /**
   * Private, so bindings come only from bind or the inflate overloads, which have already checked
   * every argument for null.
   */
  private ActivityPaletteEditBinding(@NonNull LinearLayout rootView, @NonNull Button addColorButton,
      @NonNull BrightnessSlideBar brightnessSlide, @NonNull Button c1,
      @NonNull RelativeLayout c1layout, @NonNull Button c2, @NonNull RelativeLayout c2layout,
      @NonNull Button c3, @NonNull RelativeLayout c3layout, @NonNull Button c4,
      @NonNull RelativeLayout c4layout, @NonNull Button c5, @NonNull RelativeLayout c5layout,
      @NonNull Button c6, @NonNull RelativeLayout c6layout, @NonNull Button c7,
      @NonNull RelativeLayout c7layout, @NonNull Button c8, @NonNull RelativeLayout c8layout,
      @NonNull ColorPickerView colorPickerView, @NonNull Button rc1, @NonNull Button rc2,
      @NonNull Button rc3, @NonNull Button rc4, @NonNull Button rc5, @NonNull Button rc6,
      @NonNull Button rc7, @NonNull Button rc8) {
    this.rootView = rootView;
    this.addColorButton = addColorButton;
    this.brightnessSlide = brightnessSlide;
    this.c1 = c1;
    this.c1layout = c1layout;
    this.c2 = c2;
    this.c2layout = c2layout;
    this.c3 = c3;
    this.c3layout = c3layout;
    this.c4 = c4;
    this.c4layout = c4layout;
    this.c5 = c5;
    this.c5layout = c5layout;
    this.c6 = c6;
    this.c6layout = c6layout;
    this.c7 = c7;
    this.c7layout = c7layout;
    this.c8 = c8;
    this.c8layout = c8layout;
    this.colorPickerView = colorPickerView;
    this.rc1 = rc1;
    this.rc2 = rc2;
    this.rc3 = rc3;
    this.rc4 = rc4;
    this.rc5 = rc5;
    this.rc6 = rc6;
    this.rc7 = rc7;
    this.rc8 = rc8;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Satisfies ViewBinding by handing back the top-level view that bind was given.
    return rootView;
  }

  @NonNull
  public static ActivityPaletteEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching, so the root gets no layout
    // params derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaletteEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when attaching is wanted, because with true the
    // inflater returns the parent instead of the new view; the parent is still given so the root
    // gets layout params that fit it.
    View root = inflater.inflate(R.layout.activity_palette_edit, parent, false);
    // A true attachToParent needs a non-null parent, otherwise addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaletteEditBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block used as a forward jump: any failed lookup breaks out to the error code after
    // it, and because each id is stored just before its lookup, id then names the view that was
    // missing.
    missingId: {
      // Lookups run in declaration order, so when several views are missing only the first in this
      // order is reported.
      id = R.id.addColorButton;
      Button addColorButton = ViewBindings.findChildViewById(rootView, id);
      if (addColorButton == null) {
        break missingId;
      }

      id = R.id.brightnessSlide;
      BrightnessSlideBar brightnessSlide = ViewBindings.findChildViewById(rootView, id);
      if (brightnessSlide == null) {
        break missingId;
      }

      id = R.id.c1;
      Button c1 = ViewBindings.findChildViewById(rootView, id);
      if (c1 == null) {
        break missingId;
      }

      id = R.id.c1layout;
      RelativeLayout c1layout = ViewBindings.findChildViewById(rootView, id);
      if (c1layout == null) {
        break missingId;
      }

      id = R.id.c2;
      Button c2 = ViewBindings.findChildViewById(rootView, id);
      if (c2 == null) {
        break missingId;
      }

      id = R.id.c2layout;
      RelativeLayout c2layout = ViewBindings.findChildViewById(rootView, id);
      if (c2layout == null) {
        break missingId;
      }

      id = R.id.c3;
      Button c3 = ViewBindings.findChildViewById(rootView, id);
      if (c3 == null) {
        break missingId;
      }

      id = R.id.c3layout;
      RelativeLayout c3layout = ViewBindings.findChildViewById(rootView, id);
      if (c3layout == null) {
        break missingId;
      }

      id = R.id.c4;
      Button c4 = ViewBindings.findChildViewById(rootView, id);
      if (c4 == null) {
        break missingId;
      }

      id = R.id.c4layout;
      RelativeLayout c4layout = ViewBindings.findChildViewById(rootView, id);
      if (c4layout == null) {
        break missingId;
      }

      id = R.id.c5;
      Button c5 = ViewBindings.findChildViewById(rootView, id);
      if (c5 == null) {
        break missingId;
      }

      id = R.id.c5layout;
      RelativeLayout c5layout = ViewBindings.findChildViewById(rootView, id);
      if (c5layout == null) {
        break missingId;
      }

      id = R.id.c6;
      Button c6 = ViewBindings.findChildViewById(rootView, id);
      if (c6 == null) {
        break missingId;
      }

      id = R.id.c6layout;
      RelativeLayout c6layout = ViewBindings.findChildViewById(rootView, id);
      if (c6layout == null) {
        break missingId;
      }

      id = R.id.c7;
      Button c7 = ViewBindings.findChildViewById(rootView, id);
      if (c7 == null) {
        break missingId;
      }

      id = R.id.c7layout;
      RelativeLayout c7layout = ViewBindings.findChildViewById(rootView, id);
      if (c7layout == null) {
        break missingId;
      }

      id = R.id.c8;
      Button c8 = ViewBindings.findChildViewById(rootView, id);
      if (c8 == null) {
        break missingId;
      }

      id = R.id.c8layout;
      RelativeLayout c8layout = ViewBindings.findChildViewById(rootView, id);
      if (c8layout == null) {
        break missingId;
      }

      id = R.id.colorPickerView;
      ColorPickerView colorPickerView = ViewBindings.findChildViewById(rootView, id);
      if (colorPickerView == null) {
        break missingId;
      }

      id = R.id.rc1;
      Button rc1 = ViewBindings.findChildViewById(rootView, id);
      if (rc1 == null) {
        break missingId;
      }

      id = R.id.rc2;
      Button rc2 = ViewBindings.findChildViewById(rootView, id);
      if (rc2 == null) {
        break missingId;
      }

      id = R.id.rc3;
      Button rc3 = ViewBindings.findChildViewById(rootView, id);
      if (rc3 == null) {
        break missingId;
      }

      id = R.id.rc4;
      Button rc4 = ViewBindings.findChildViewById(rootView, id);
      if (rc4 == null) {
        break missingId;
      }

      id = R.id.rc5;
      Button rc5 = ViewBindings.findChildViewById(rootView, id);
      if (rc5 == null) {
        break missingId;
      }

      id = R.id.rc6;
      Button rc6 = ViewBindings.findChildViewById(rootView, id);
      if (rc6 == null) {
        break missingId;
      }

      id = R.id.rc7;
      Button rc7 = ViewBindings.findChildViewById(rootView, id);
      if (rc7 == null) {
        break missingId;
      }

      id = R.id.rc8;
      Button rc8 = ViewBindings.findChildViewById(rootView, id);
      if (rc8 == null) {
        break missingId;
      }

      // Reached only when all 27 lookups found a view; the cast throws ClassCastException if the
      // layout's root is not a LinearLayout.
      return new ActivityPaletteEditBinding((LinearLayout) rootView, addColorButton,
          brightnessSlide, c1, c1layout, c2, c2layout, c3, c3layout, c4, c4layout, c5, c5layout,
          c6, c6layout, c7, c7layout, c8, c8layout, colorPickerView, rc1, rc2, rc3, rc4, rc5, rc6,
          rc7, rc8);
    }
    // getResourceName turns the numeric id into a package:type/entry name; for example, if only c3
    // is missing, addColorButton through c2layout succeed, the break leaves id at R.id.c3, and the
    // message ends with that id's name.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException rather than a return of null, so callers never receive a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
