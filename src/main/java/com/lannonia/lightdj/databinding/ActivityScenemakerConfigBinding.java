/*
 * Gives typed, final references to the views of the activity_scenemaker_config layout, so callers
 * reach them without repeated id lookups. Either inflate overload builds the view tree from that
 * layout resource and hands its root to bind. bind searches the tree for each required child id in
 * turn, then either constructs the binding or throws, naming the first id it could not find. The
 * constructor is private and is called only from bind, so each instance has every field set once
 * and non-null. getRoot hands back the top RelativeLayout, which the caller must place in a window
 * or parent unless inflate attached it.
 */
package com.lannonia.lightdj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.lannonia.lightdj.R;

/**
 * Implements the ViewBinding contract by returning the bound root from getRoot. The public fields
 * are final and are filled only by the private constructor, so they cannot be reassigned after
 * bind returns.
 */
public final class ActivityScenemakerConfigBinding implements ViewBinding {
  /**
   * The view given to bind, cast to RelativeLayout; it is private and exposed only through
   * getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton addButton;

  @NonNull
  public final ImageButton addDoneButton;

  @NonNull
  public final TextView addEffectsLabel;

  @NonNull
  public final LinearLayout addingEffectsLayout;

  @NonNull
  public final Button blackoutButton;

  @NonNull
  public final LinearLayout bottomSMLayout;

  @NonNull
  public final TextView bpmTextView;

  @NonNull
  public final RelativeLayout brightnessLayout;

  @NonNull
  public final LinearLayout controlLayout;

  @NonNull
  public final ImageButton controlsButton;

  @NonNull
  public final ImageButton doubleTimeButton;

  @NonNull
  public final ImageButton editDoneButton;

  @NonNull
  public final LinearLayout editLayout;

  /**
   * Comes from the co.ceryle.segmentedbutton library; every other bound view type here is an
   * android.widget class.
   */
  @NonNull
  public final SegmentedButtonGroup editModeSeg;

  @NonNull
  public final ProgressBar effectProgress;

  @NonNull
  public final ImageButton emptyButton;

  @NonNull
  public final ImageButton halfTimeButton;

  @NonNull
  public final LinearLayout midTempoLayout;

  @NonNull
  public final ImageButton nextEffectButton;

  @NonNull
  public final ImageButton optionsButton;

  @NonNull
  public final ImageButton paletteButton;

  @NonNull
  public final ImageButton pauseSMButton;

  @NonNull
  public final ImageButton playStopSMButton;

  @NonNull
  public final LinearLayout playlistLayout;

  @NonNull
  public final TextView playlistTitleLabel;

  @NonNull
  public final ImageButton randomizeButton;

  /**
   * Bound from the resource id recycler_view_container, whose spelling differs from this field's
   * name.
   */
  @NonNull
  public final RelativeLayout recyclerViewContainer;

  /**
   * Declared as a LinearLayout, not a RelativeLayout; bind looks it up under the id relativeLayout
   * and expects that type.
   */
  @NonNull
  public final LinearLayout relativeLayout;

  @NonNull
  public final RelativeLayout relativeLayout3;

  @NonNull
  public final RelativeLayout relativeLayout5;

  @NonNull
  public final ImageButton selectPlaylistButton;

  @NonNull
  public final SeekBar smBrtSlider;

  /**
   * star1 through star5 are five separate required ImageViews with the ids star1 to star5; bind
   * checks each one, so a layout lacking any of them fails to bind.
   */
  @NonNull
  public final ImageView star1;

  @NonNull
  public final ImageView star2;

  @NonNull
  public final ImageView star3;

  @NonNull
  public final ImageView star4;

  @NonNull
  public final ImageView star5;

  @NonNull
  public final ImageButton tapBeatsButton;

  @NonNull
  public final RelativeLayout tapBeatsLayout;

  @NonNull
  public final RelativeLayout tempoControlsLayout;

  @NonNull
  public final ImageButton tempoDownButton;

  @NonNull
  public final LinearLayout tempoLayout;

  @NonNull
  public final ImageButton tempoUpButton;

  @NonNull
  public final TextView textView28;

  @NonNull
  public final LinearLayout topSMLayout;

  private ActivityScenemakerConfigBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton addButton, @NonNull ImageButton addDoneButton,
      @NonNull TextView addEffectsLabel, @NonNull LinearLayout addingEffectsLayout,
      @NonNull Button blackoutButton, @NonNull LinearLayout bottomSMLayout,
      @NonNull TextView bpmTextView, @NonNull RelativeLayout brightnessLayout,
      @NonNull LinearLayout controlLayout, @NonNull ImageButton controlsButton,
      @NonNull ImageButton doubleTimeButton, @NonNull ImageButton editDoneButton,
      @NonNull LinearLayout editLayout, @NonNull SegmentedButtonGroup editModeSeg,
      @NonNull ProgressBar effectProgress, @NonNull ImageButton emptyButton,
      @NonNull ImageButton halfTimeButton, @NonNull LinearLayout midTempoLayout,
      @NonNull ImageButton nextEffectButton, @NonNull ImageButton optionsButton,
      @NonNull ImageButton paletteButton, @NonNull ImageButton pauseSMButton,
      @NonNull ImageButton playStopSMButton, @NonNull LinearLayout playlistLayout,
      @NonNull TextView playlistTitleLabel, @NonNull ImageButton randomizeButton,
      @NonNull RelativeLayout recyclerViewContainer, @NonNull LinearLayout relativeLayout,
      @NonNull RelativeLayout relativeLayout3, @NonNull RelativeLayout relativeLayout5,
      @NonNull ImageButton selectPlaylistButton, @NonNull SeekBar smBrtSlider,
      @NonNull ImageView star1, @NonNull ImageView star2, @NonNull ImageView star3,
      @NonNull ImageView star4, @NonNull ImageView star5, @NonNull ImageButton tapBeatsButton,
      @NonNull RelativeLayout tapBeatsLayout, @NonNull RelativeLayout tempoControlsLayout,
      @NonNull ImageButton tempoDownButton, @NonNull LinearLayout tempoLayout,
      @NonNull ImageButton tempoUpButton, @NonNull TextView textView28,
      @NonNull LinearLayout topSMLayout) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.addDoneButton = addDoneButton;
    this.addEffectsLabel = addEffectsLabel;
    this.addingEffectsLayout = addingEffectsLayout;
    this.blackoutButton = blackoutButton;
    this.bottomSMLayout = bottomSMLayout;
    this.bpmTextView = bpmTextView;
    this.brightnessLayout = brightnessLayout;
    this.controlLayout = controlLayout;
    this.controlsButton = controlsButton;
    this.doubleTimeButton = doubleTimeButton;
    this.editDoneButton = editDoneButton;
    this.editLayout = editLayout;
    this.editModeSeg = editModeSeg;
    this.effectProgress = effectProgress;
    this.emptyButton = emptyButton;
    this.halfTimeButton = halfTimeButton;
    this.midTempoLayout = midTempoLayout;
    this.nextEffectButton = nextEffectButton;
    this.optionsButton = optionsButton;
    this.paletteButton = paletteButton;
    this.pauseSMButton = pauseSMButton;
    this.playStopSMButton = playStopSMButton;
    this.playlistLayout = playlistLayout;
    this.playlistTitleLabel = playlistTitleLabel;
    this.randomizeButton = randomizeButton;
    this.recyclerViewContainer = recyclerViewContainer;
    this.relativeLayout = relativeLayout;
    this.relativeLayout3 = relativeLayout3;
    this.relativeLayout5 = relativeLayout5;
    this.selectPlaylistButton = selectPlaylistButton;
    this.smBrtSlider = smBrtSlider;
    this.star1 = star1;
    this.star2 = star2;
    this.star3 = star3;
    this.star4 = star4;
    this.star5 = star5;
    this.tapBeatsButton = tapBeatsButton;
    this.tapBeatsLayout = tapBeatsLayout;
    this.tempoControlsLayout = tempoControlsLayout;
    this.tempoDownButton = tempoDownButton;
    this.tempoLayout = tempoLayout;
    this.tempoUpButton = tempoUpButton;
    this.textView28 = textView28;
    this.topSMLayout = topSMLayout;
  }

  /**
   * Returns the RelativeLayout that bind received, the top of the tree that holds all the bound
   * children.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false, so the returned root has no parent and
   * no layout parameters generated from one; the caller must place it, for instance as an
   * activity's content view.
   */
  @NonNull
  public static ActivityScenemakerConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates R.layout.activity_scenemaker_config, optionally adds it to parent, then binds it; the
   * binding always wraps the layout's own root, whether or not it was attached.
   */
  @NonNull
  public static ActivityScenemakerConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false as the attach flag, even when attachToParent is true, because
    // LayoutInflater with attach true returns the parent instead of the layout's root, and bind
    // needs that root. A non-null parent still lets the inflater build layout parameters for the
    // root.
    View root = inflater.inflate(R.layout.activity_scenemaker_config, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, because the root is then
    // added with parent.addView and a null parent throws NullPointerException there. Adding it
    // after inflation gives the same tree as inflating with attach true, while root stays the
    // layout's top view.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind searches downward from root, so the lookups behave the same whether or not root was
    // just attached to parent.
    return bind(root);
  }

  /**
   * Requires rootView to be the top view of an inflated activity_scenemaker_config layout: each
   * child is found by id beneath it, and at the end it is cast to RelativeLayout. That cast throws
   * ClassCastException if rootView is another kind of view, and it happens only after every lookup
   * has succeeded.
   */
  @NonNull
  public static ActivityScenemakerConfigBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The block exits only by the final return or by a break; a break skips the return and falls
    // to the error code below with id still holding the id that failed. For example, if star3 is
    // absent, the lookups through star2 succeed, id is set to R.id.star3, the null check breaks,
    // and the exception names star3. Lookups run in this fixed sequence, so only the first absent
    // view is reported even when several are absent.
    missingId: {
      // Setting id before each lookup is what makes the error report accurate; any lookup added
      // here must keep the same steps of assigning id, looking up, then testing for null.
      id = R.id.addButton;
      // findChildViewById returns null when no descendant of rootView carries the id, which
      // triggers the break. A view that has the id but is of another class is not reported through
      // missingId, because the assignment to the typed local throws ClassCastException instead.
      ImageButton addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.addDoneButton;
      ImageButton addDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (addDoneButton == null) {
        break missingId;
      }

      id = R.id.addEffectsLabel;
      TextView addEffectsLabel = ViewBindings.findChildViewById(rootView, id);
      if (addEffectsLabel == null) {
        break missingId;
      }

      id = R.id.addingEffectsLayout;
      LinearLayout addingEffectsLayout = ViewBindings.findChildViewById(rootView, id);
      if (addingEffectsLayout == null) {
        break missingId;
      }

      id = R.id.blackoutButton;
      Button blackoutButton = ViewBindings.findChildViewById(rootView, id);
      if (blackoutButton == null) {
        break missingId;
      }

      id = R.id.bottomSMLayout;
      LinearLayout bottomSMLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomSMLayout == null) {
        break missingId;
      }

      id = R.id.bpmTextView;
      TextView bpmTextView = ViewBindings.findChildViewById(rootView, id);
      if (bpmTextView == null) {
        break missingId;
      }

      id = R.id.brightnessLayout;
      RelativeLayout brightnessLayout = ViewBindings.findChildViewById(rootView, id);
      if (brightnessLayout == null) {
        break missingId;
      }

      id = R.id.controlLayout;
      LinearLayout controlLayout = ViewBindings.findChildViewById(rootView, id);
      if (controlLayout == null) {
        break missingId;
      }

      id = R.id.controlsButton;
      ImageButton controlsButton = ViewBindings.findChildViewById(rootView, id);
      if (controlsButton == null) {
        break missingId;
      }

      id = R.id.doubleTimeButton;
      ImageButton doubleTimeButton = ViewBindings.findChildViewById(rootView, id);
      if (doubleTimeButton == null) {
        break missingId;
      }

      id = R.id.editDoneButton;
      ImageButton editDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (editDoneButton == null) {
        break missingId;
      }

      id = R.id.editLayout;
      LinearLayout editLayout = ViewBindings.findChildViewById(rootView, id);
      if (editLayout == null) {
        break missingId;
      }

      id = R.id.editModeSeg;
      SegmentedButtonGroup editModeSeg = ViewBindings.findChildViewById(rootView, id);
      if (editModeSeg == null) {
        break missingId;
      }

      id = R.id.effectProgress;
      ProgressBar effectProgress = ViewBindings.findChildViewById(rootView, id);
      if (effectProgress == null) {
        break missingId;
      }

      id = R.id.emptyButton;
      ImageButton emptyButton = ViewBindings.findChildViewById(rootView, id);
      if (emptyButton == null) {
        break missingId;
      }

      id = R.id.halfTimeButton;
      ImageButton halfTimeButton = ViewBindings.findChildViewById(rootView, id);
      if (halfTimeButton == null) {
        break missingId;
      }

      id = R.id.midTempoLayout;
      LinearLayout midTempoLayout = ViewBindings.findChildViewById(rootView, id);
      if (midTempoLayout == null) {
        break missingId;
      }

      id = R.id.nextEffectButton;
      ImageButton nextEffectButton = ViewBindings.findChildViewById(rootView, id);
      if (nextEffectButton == null) {
        break missingId;
      }

      id = R.id.optionsButton;
      ImageButton optionsButton = ViewBindings.findChildViewById(rootView, id);
      if (optionsButton == null) {
        break missingId;
      }

      id = R.id.paletteButton;
      ImageButton paletteButton = ViewBindings.findChildViewById(rootView, id);
      if (paletteButton == null) {
        break missingId;
      }

      id = R.id.pauseSMButton;
      ImageButton pauseSMButton = ViewBindings.findChildViewById(rootView, id);
      if (pauseSMButton == null) {
        break missingId;
      }

      id = R.id.playStopSMButton;
      ImageButton playStopSMButton = ViewBindings.findChildViewById(rootView, id);
      if (playStopSMButton == null) {
        break missingId;
      }

      id = R.id.playlistLayout;
      LinearLayout playlistLayout = ViewBindings.findChildViewById(rootView, id);
      if (playlistLayout == null) {
        break missingId;
      }

      id = R.id.playlistTitleLabel;
      TextView playlistTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (playlistTitleLabel == null) {
        break missingId;
      }

      id = R.id.randomizeButton;
      ImageButton randomizeButton = ViewBindings.findChildViewById(rootView, id);
      if (randomizeButton == null) {
        break missingId;
      }

      // The id here is recycler_view_container, the layout's name for the view stored as
      // recyclerViewContainer.
      id = R.id.recycler_view_container;
      RelativeLayout recyclerViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewContainer == null) {
        break missingId;
      }

      id = R.id.relativeLayout;
      // Looked up as a LinearLayout even though its id is relativeLayout; the local's declared
      // type, not the id, decides which class is expected.
      LinearLayout relativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout == null) {
        break missingId;
      }

      id = R.id.relativeLayout3;
      RelativeLayout relativeLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout3 == null) {
        break missingId;
      }

      id = R.id.relativeLayout5;
      RelativeLayout relativeLayout5 = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout5 == null) {
        break missingId;
      }

      id = R.id.selectPlaylistButton;
      ImageButton selectPlaylistButton = ViewBindings.findChildViewById(rootView, id);
      if (selectPlaylistButton == null) {
        break missingId;
      }

      id = R.id.smBrtSlider;
      SeekBar smBrtSlider = ViewBindings.findChildViewById(rootView, id);
      if (smBrtSlider == null) {
        break missingId;
      }

      // The five star lookups are independent checks; any one of them alone can end the block if
      // its view is absent.
      id = R.id.star1;
      ImageView star1 = ViewBindings.findChildViewById(rootView, id);
      if (star1 == null) {
        break missingId;
      }

      id = R.id.star2;
      ImageView star2 = ViewBindings.findChildViewById(rootView, id);
      if (star2 == null) {
        break missingId;
      }

      id = R.id.star3;
      ImageView star3 = ViewBindings.findChildViewById(rootView, id);
      if (star3 == null) {
        break missingId;
      }

      id = R.id.star4;
      ImageView star4 = ViewBindings.findChildViewById(rootView, id);
      if (star4 == null) {
        break missingId;
      }

      id = R.id.star5;
      ImageView star5 = ViewBindings.findChildViewById(rootView, id);
      if (star5 == null) {
        break missingId;
      }

      id = R.id.tapBeatsButton;
      ImageButton tapBeatsButton = ViewBindings.findChildViewById(rootView, id);
      if (tapBeatsButton == null) {
        break missingId;
      }

      id = R.id.tapBeatsLayout;
      RelativeLayout tapBeatsLayout = ViewBindings.findChildViewById(rootView, id);
      if (tapBeatsLayout == null) {
        break missingId;
      }

      id = R.id.tempoControlsLayout;
      RelativeLayout tempoControlsLayout = ViewBindings.findChildViewById(rootView, id);
      if (tempoControlsLayout == null) {
        break missingId;
      }

      id = R.id.tempoDownButton;
      ImageButton tempoDownButton = ViewBindings.findChildViewById(rootView, id);
      if (tempoDownButton == null) {
        break missingId;
      }

      id = R.id.tempoLayout;
      LinearLayout tempoLayout = ViewBindings.findChildViewById(rootView, id);
      if (tempoLayout == null) {
        break missingId;
      }

      id = R.id.tempoUpButton;
      ImageButton tempoUpButton = ViewBindings.findChildViewById(rootView, id);
      if (tempoUpButton == null) {
        break missingId;
      }

      id = R.id.textView28;
      TextView textView28 = ViewBindings.findChildViewById(rootView, id);
      if (textView28 == null) {
        break missingId;
      }

      // Last required lookup; reaching the line after it means every local above is non-null.
      id = R.id.topSMLayout;
      LinearLayout topSMLayout = ViewBindings.findChildViewById(rootView, id);
      if (topSMLayout == null) {
        break missingId;
      }

      // Arguments must stay in the constructor's parameter order. Many share a type such as
      // ImageButton or LinearLayout, so swapping two would still compile but store a view under
      // the wrong field. The cast of rootView is the only step here that can still fail.
      return new ActivityScenemakerConfigBinding((RelativeLayout) rootView, addButton, addDoneButton,
          addEffectsLabel, addingEffectsLayout, blackoutButton, bottomSMLayout, bpmTextView,
          brightnessLayout, controlLayout, controlsButton, doubleTimeButton, editDoneButton,
          editLayout, editModeSeg, effectProgress, emptyButton, halfTimeButton, midTempoLayout,
          nextEffectButton, optionsButton, paletteButton, pauseSMButton, playStopSMButton,
          playlistLayout, playlistTitleLabel, randomizeButton, recyclerViewContainer,
          relativeLayout, relativeLayout3, relativeLayout5, selectPlaylistButton, smBrtSlider,
          star1, star2, star3, star4, star5, tapBeatsButton, tapBeatsLayout, tempoControlsLayout,
          tempoDownButton, tempoLayout, tempoUpButton, textView28, topSMLayout);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/entry name so the message is readable; if the id is unknown to these resources,
    // it throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means a caller never receives a binding with some views
    // unset. In the star3 example above, the message reads "Missing required view with ID: "
    // followed by star3's full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
