/*
 * Gives typed access to every widget of the activity_visualizer layout through one object of final
 * fields, so callers don't need a separate findViewById call for each widget. Either inflate
 * overload builds the hierarchy from that layout and hands its root to bind; bind can also wrap a
 * hierarchy that has already been inflated. bind looks up each widget by ID beneath the root, in
 * the same order the fields are declared. It builds the instance only when every required widget
 * is found; otherwise it throws NullPointerException naming the first ID it could not find. The
 * five fields marked @Nullable are looked up without a check and stay null when their view is
 * absent, so any code reading them must test for null first.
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lannonia.lightdj.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.apptik.widget.MultiSlider;

import it.beppi.knoblibrary.Knob;

public final class ActivityVisualizerBinding implements ViewBinding {
    /**
     * The view that bind was given, which is the inflated layout root when created through
     * inflate; getRoot exposes it and it is never null.
     */
    @NonNull
    private final View rootView;

    /**
     * Optional: bind leaves this null when no view with this ID exists beneath the root, so guard
     * every use with a null check.
     */
    @Nullable
    public final TextView AngleText;

    @NonNull
    public final LinearLayout activeLayout;

    @NonNull
    public final Spinner activeSpinner;

    @NonNull
    public final TextView activecolorslabel;

    @NonNull
    public final LinearLayout angleLayout;

    @NonNull
    public final SwitchCompat autoChangeColors;

    @NonNull
    public final ImageView blueDot;

    /**
     * Optional like AngleText; a missing view yields null here rather than an exception.
     */
    @Nullable
    public final RelativeLayout brightnessLayout;

    @NonNull
    public final SeekBar brightnessSeekBar;

    @NonNull
    public final LinearLayout bulbEffectsLayout;

    /**
     * First of eight ImageViews, color1View to color8View, each required and bound to its own ID;
     * none is derived from another.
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

    @NonNull
    public final LinearLayout colorControlsLayout;

    /**
     * Optional; bind fetches it without setting the error-tracking ID, so its absence never aborts
     * binding.
     */
    @Nullable
    public final LinearLayout colorDisplayAndDotsLayout;

    @NonNull
    public final LinearLayout colorDotsLayout;

    /**
     * Declared as plain View, so bind accepts any widget type under this ID, and callers needing a
     * specific subclass must cast it themselves.
     */
    @NonNull
    public final View colorWellsAndLabelLayout;

    @NonNull
    public final LinearLayout colorWellsLayout;

    @NonNull
    public final ImageView cyanDot;

    @NonNull
    public final TextView dragText;

    /**
     * A SegmentedGroup from an external widget library; the view found under this ID must be that
     * class, or the assignment in bind fails with ClassCastException.
     */
    @NonNull
    public final SegmentedGroup effectSegmentedGroup;

    @NonNull
    public final LinearLayout fillModeLayout;

    @NonNull
    public final Spinner fillModeSpinner;

    @NonNull
    public final TextView fillModeText;

    @NonNull
    public final ProgressBar gainProgress;

    @NonNull
    public final ImageView greenDot;

    /**
     * Optional; null when the inflated hierarchy contains no view with this ID.
     */
    @Nullable
    public final LinearLayout linearLayout;

    @NonNull
    public final LinearLayout mellowLayout;

    @NonNull
    public final Spinner mellowSpinner;

    @NonNull
    public final RadioButton nanoleafControlsButton;

    @NonNull
    public final LinearLayout nanoleafEffectsLayout;

    /**
     * A MultiSlider from an external widget library rather than a platform SeekBar, so its range
     * and listener API differ from brightnessSeekBar and triggerSeekBar.
     */
    @NonNull
    public final MultiSlider nanoleafRangeSeekBar;

    @NonNull
    public final ImageView orangeDot;

    @NonNull
    public final ImageButton paletteButton;

    @NonNull
    public final ImageView pinkDot;

    @NonNull
    public final ImageView purpleDot;

    @NonNull
    public final ImageView rainbowDot;

    @NonNull
    public final ImageView redDot;

    /**
     * A Knob widget from an external library; bind requires it, so the layout must keep a view of
     * that class under this ID.
     */
    @NonNull
    public final Knob rotationKnob;

    @NonNull
    public final ImageButton shuffleButton;

    @NonNull
    public final TextView singleHardwareRangeTextView;

    @NonNull
    public final LinearLayout smoothLayout;

    @NonNull
    public final SwitchCompat smoothNanoleaf;

    @NonNull
    public final TextView smoothText;

    /**
     * Optional and typed as plain View; null when absent from the hierarchy.
     */
    @Nullable
    public final View spacer;

    @NonNull
    public final RelativeLayout startAndEffectsLayout;

    @NonNull
    public final Button startStopButton;

    @NonNull
    public final LinearLayout tableRow1;

    @NonNull
    public final LinearLayout tableRow2;

    @NonNull
    public final TextView textView;

    @NonNull
    public final TextView textView3;

    @NonNull
    public final TextView textView4;

    @NonNull
    public final SeekBar triggerSeekBar;

    @NonNull
    public final RadioButton volTriggerButton;

    @NonNull
    public final ImageView whiteDot;

    @NonNull
    public final ImageView yellowDot;

    /**
     * Takes all 62 references positionally in field order and only stores them. Many neighbouring
     * parameters share a type, such as the run of ImageViews, so swapping two arguments at the
     * call in bind would still compile but wire the wrong widget to a field.
     */
    private ActivityVisualizerBinding(@NonNull View rootView, @Nullable TextView AngleText,
                                      @NonNull LinearLayout activeLayout, @NonNull Spinner activeSpinner,
                                      @NonNull TextView activecolorslabel, @NonNull LinearLayout angleLayout,
                                      @NonNull SwitchCompat autoChangeColors, @NonNull ImageView blueDot,
                                      @Nullable RelativeLayout brightnessLayout, @NonNull SeekBar brightnessSeekBar,
                                      @NonNull LinearLayout bulbEffectsLayout, @NonNull ImageView color1View,
                                      @NonNull ImageView color2View, @NonNull ImageView color3View,
                                      @NonNull ImageView color4View, @NonNull ImageView color5View,
                                      @NonNull ImageView color6View, @NonNull ImageView color7View,
                                      @NonNull ImageView color8View, @NonNull LinearLayout colorControlsLayout,
                                      @Nullable LinearLayout colorDisplayAndDotsLayout,
                                      @NonNull LinearLayout colorDotsLayout,
                                      @NonNull View colorWellsAndLabelLayout,
                                      @NonNull LinearLayout colorWellsLayout, @NonNull ImageView cyanDot,
                                      @NonNull TextView dragText, @NonNull SegmentedGroup effectSegmentedGroup,
                                      @NonNull LinearLayout fillModeLayout, @NonNull Spinner fillModeSpinner,
                                      @NonNull TextView fillModeText, @NonNull ProgressBar gainProgress,
                                      @NonNull ImageView greenDot, @Nullable LinearLayout linearLayout,
                                      @NonNull LinearLayout mellowLayout, @NonNull Spinner mellowSpinner,
                                      @NonNull RadioButton nanoleafControlsButton,
                                      @NonNull LinearLayout nanoleafEffectsLayout,
                                      @NonNull MultiSlider nanoleafRangeSeekBar, @NonNull ImageView orangeDot,
                                      @NonNull ImageButton paletteButton, @NonNull ImageView pinkDot,
                                      @NonNull ImageView purpleDot, @NonNull ImageView rainbowDot,
                                      @NonNull ImageView redDot, @NonNull Knob rotationKnob,
                                      @NonNull ImageButton shuffleButton,
                                      @NonNull TextView singleHardwareRangeTextView,
                                      @NonNull LinearLayout smoothLayout, @NonNull SwitchCompat smoothNanoleaf,
                                      @NonNull TextView smoothText, @Nullable View spacer,
                                      @NonNull RelativeLayout startAndEffectsLayout,
                                      @NonNull Button startStopButton, @NonNull LinearLayout tableRow1,
                                      @NonNull LinearLayout tableRow2, @NonNull TextView textView,
                                      @NonNull TextView textView3, @NonNull TextView textView4,
                                      @NonNull SeekBar triggerSeekBar, @NonNull RadioButton volTriggerButton,
                                      @NonNull ImageView whiteDot, @NonNull ImageView yellowDot) {
        // Plain assignment with no null checks; the non-null guarantees come entirely from the
        // checks bind performs before calling this constructor.
        this.rootView = rootView;
        this.AngleText = AngleText;
        this.activeLayout = activeLayout;
        this.activeSpinner = activeSpinner;
        this.activecolorslabel = activecolorslabel;
        this.angleLayout = angleLayout;
        this.autoChangeColors = autoChangeColors;
        this.blueDot = blueDot;
        this.brightnessLayout = brightnessLayout;
        this.brightnessSeekBar = brightnessSeekBar;
        this.bulbEffectsLayout = bulbEffectsLayout;
        this.color1View = color1View;
        this.color2View = color2View;
        this.color3View = color3View;
        this.color4View = color4View;
        this.color5View = color5View;
        this.color6View = color6View;
        this.color7View = color7View;
        this.color8View = color8View;
        this.colorControlsLayout = colorControlsLayout;
        this.colorDisplayAndDotsLayout = colorDisplayAndDotsLayout;
        this.colorDotsLayout = colorDotsLayout;
        this.colorWellsAndLabelLayout = colorWellsAndLabelLayout;
        this.colorWellsLayout = colorWellsLayout;
        this.cyanDot = cyanDot;
        this.dragText = dragText;
        this.effectSegmentedGroup = effectSegmentedGroup;
        this.fillModeLayout = fillModeLayout;
        this.fillModeSpinner = fillModeSpinner;
        this.fillModeText = fillModeText;
        this.gainProgress = gainProgress;
        this.greenDot = greenDot;
        this.linearLayout = linearLayout;
        this.mellowLayout = mellowLayout;
        this.mellowSpinner = mellowSpinner;
        this.nanoleafControlsButton = nanoleafControlsButton;
        this.nanoleafEffectsLayout = nanoleafEffectsLayout;
        this.nanoleafRangeSeekBar = nanoleafRangeSeekBar;
        this.orangeDot = orangeDot;
        this.paletteButton = paletteButton;
        this.pinkDot = pinkDot;
        this.purpleDot = purpleDot;
        this.rainbowDot = rainbowDot;
        this.redDot = redDot;
        this.rotationKnob = rotationKnob;
        this.shuffleButton = shuffleButton;
        this.singleHardwareRangeTextView = singleHardwareRangeTextView;
        this.smoothLayout = smoothLayout;
        this.smoothNanoleaf = smoothNanoleaf;
        this.smoothText = smoothText;
        this.spacer = spacer;
        this.startAndEffectsLayout = startAndEffectsLayout;
        this.startStopButton = startStopButton;
        this.tableRow1 = tableRow1;
        this.tableRow2 = tableRow2;
        this.textView = textView;
        this.textView3 = textView3;
        this.textView4 = textView4;
        this.triggerSeekBar = triggerSeekBar;
        this.volTriggerButton = volTriggerButton;
        this.whiteDot = whiteDot;
        this.yellowDot = yellowDot;
    }

    /**
     * Returns the stored root rather than looking anything up, so repeated calls give the same
     * view.
     */
    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and without attaching. With a null parent the inflater builds no
     * LayoutParams for the root, so layout_ attributes on the layout's root element are not
     * applied until the caller adds the view to a container.
     */
    @NonNull
    public static ActivityVisualizerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing parent while inflating lets the inflater create LayoutParams suited to that
     * container. When attachToParent is true, parent must be non-null because it is dereferenced
     * to add the view.
     */
    @NonNull
    public static ActivityVisualizerBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach set to false, because attaching here would make the inflater
        // return the parent instead of the new layout root, and bind needs the layout root.
        View root = inflater.inflate(R.layout.activity_visualizer, parent, false);
        // Attaching happens by hand after inflation, so the returned binding's root is the
        // inflated view in both cases, either already added to parent or left detached.
        if (attachToParent) {
            parent.addView(root);
        }
        // Every inflate path ends here, so a layout missing a required ID fails with the same
        // exception whether the hierarchy was inflated or handed in directly.
        return bind(root);
    }

    /**
     * Searches only beneath rootView, not rootView itself, for each widget ID. A view with the
     * right ID but the wrong class fails at the typed assignment with ClassCastException, not with
     * the missing-view exception below.
     */
    @NonNull
    public static ActivityVisualizerBinding bind(@NonNull View rootView) {
        // Holds the ID of the required view currently being looked up, for the error message.
        int id;
        // Labelled block: each break leaves it early and drops to the throw below, while a full
        // pass returns from inside it. Java's definite-assignment rule requires id to be set
        // before every break, because the throw reads it.
        missingId: {
            // Optional lookup: the ID constant is passed straight in and id is left untouched, so
            // this view's absence can never be reported as the missing one.
            TextView AngleText = ViewBindings.findChildViewById(rootView, R.id.AngleText);

            // First required lookup. From here on id is reassigned just before each required
            // search, so a break always reports the widget checked last.
            id = R.id.activeLayout;
            LinearLayout activeLayout = ViewBindings.findChildViewById(rootView, id);
            // Checks run in field order and stop at the first failure. For example, if both
            // activeSpinner and blueDot are absent, the exception names activeSpinner because it
            // is checked earlier.
            if (activeLayout == null) {
                break missingId;
            }

            id = R.id.activeSpinner;
            Spinner activeSpinner = ViewBindings.findChildViewById(rootView, id);
            if (activeSpinner == null) {
                break missingId;
            }

            id = R.id.activecolorslabel;
            TextView activecolorslabel = ViewBindings.findChildViewById(rootView, id);
            if (activecolorslabel == null) {
                break missingId;
            }

            id = R.id.angleLayout;
            LinearLayout angleLayout = ViewBindings.findChildViewById(rootView, id);
            if (angleLayout == null) {
                break missingId;
            }

            id = R.id.autoChangeColors;
            SwitchCompat autoChangeColors = ViewBindings.findChildViewById(rootView, id);
            if (autoChangeColors == null) {
                break missingId;
            }

            id = R.id.blueDot;
            ImageView blueDot = ViewBindings.findChildViewById(rootView, id);
            if (blueDot == null) {
                break missingId;
            }

            // Fetched without the id bookkeeping, like every @Nullable field, so a missing
            // brightnessLayout leaves null and binding continues.
            RelativeLayout brightnessLayout = ViewBindings.findChildViewById(rootView, R.id.brightnessLayout);

            id = R.id.brightnessSeekBar;
            SeekBar brightnessSeekBar = ViewBindings.findChildViewById(rootView, id);
            if (brightnessSeekBar == null) {
                break missingId;
            }

            id = R.id.bulbEffectsLayout;
            LinearLayout bulbEffectsLayout = ViewBindings.findChildViewById(rootView, id);
            if (bulbEffectsLayout == null) {
                break missingId;
            }

            // Same pattern for each of the eight colour ImageViews: set id, look up, break on
            // null. A new required widget must follow this pattern, or a failure would report the
            // previous widget's ID.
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

            id = R.id.colorControlsLayout;
            LinearLayout colorControlsLayout = ViewBindings.findChildViewById(rootView, id);
            if (colorControlsLayout == null) {
                break missingId;
            }

            // Optional lookup placed between two required ones; because id is not changed here, a
            // later failure still names the correct required view.
            LinearLayout colorDisplayAndDotsLayout = ViewBindings.findChildViewById(rootView, R.id.colorDisplayAndDotsLayout);

            id = R.id.colorDotsLayout;
            LinearLayout colorDotsLayout = ViewBindings.findChildViewById(rootView, id);
            if (colorDotsLayout == null) {
                break missingId;
            }

            id = R.id.colorWellsAndLabelLayout;
            // The generic lookup returns whatever type the local declares, and here that is plain
            // View, so any widget class under this ID passes.
            View colorWellsAndLabelLayout = ViewBindings.findChildViewById(rootView, id);
            if (colorWellsAndLabelLayout == null) {
                break missingId;
            }

            id = R.id.colorWellsLayout;
            LinearLayout colorWellsLayout = ViewBindings.findChildViewById(rootView, id);
            if (colorWellsLayout == null) {
                break missingId;
            }

            id = R.id.cyanDot;
            ImageView cyanDot = ViewBindings.findChildViewById(rootView, id);
            if (cyanDot == null) {
                break missingId;
            }

            id = R.id.dragText;
            TextView dragText = ViewBindings.findChildViewById(rootView, id);
            if (dragText == null) {
                break missingId;
            }

            id = R.id.effectSegmentedGroup;
            // This assignment carries a cast to SegmentedGroup; a different widget class under
            // this ID throws ClassCastException here before the null check runs.
            SegmentedGroup effectSegmentedGroup = ViewBindings.findChildViewById(rootView, id);
            if (effectSegmentedGroup == null) {
                break missingId;
            }

            id = R.id.fillModeLayout;
            LinearLayout fillModeLayout = ViewBindings.findChildViewById(rootView, id);
            if (fillModeLayout == null) {
                break missingId;
            }

            id = R.id.fillModeSpinner;
            Spinner fillModeSpinner = ViewBindings.findChildViewById(rootView, id);
            if (fillModeSpinner == null) {
                break missingId;
            }

            id = R.id.fillModeText;
            TextView fillModeText = ViewBindings.findChildViewById(rootView, id);
            if (fillModeText == null) {
                break missingId;
            }

            id = R.id.gainProgress;
            ProgressBar gainProgress = ViewBindings.findChildViewById(rootView, id);
            if (gainProgress == null) {
                break missingId;
            }

            id = R.id.greenDot;
            ImageView greenDot = ViewBindings.findChildViewById(rootView, id);
            if (greenDot == null) {
                break missingId;
            }

            // Optional lookup; null is kept and passed on to the constructor unchanged.
            LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, R.id.linearLayout);

            id = R.id.mellowLayout;
            LinearLayout mellowLayout = ViewBindings.findChildViewById(rootView, id);
            if (mellowLayout == null) {
                break missingId;
            }

            id = R.id.mellowSpinner;
            Spinner mellowSpinner = ViewBindings.findChildViewById(rootView, id);
            if (mellowSpinner == null) {
                break missingId;
            }

            id = R.id.nanoleafControlsButton;
            RadioButton nanoleafControlsButton = ViewBindings.findChildViewById(rootView, id);
            if (nanoleafControlsButton == null) {
                break missingId;
            }

            id = R.id.nanoleafEffectsLayout;
            LinearLayout nanoleafEffectsLayout = ViewBindings.findChildViewById(rootView, id);
            if (nanoleafEffectsLayout == null) {
                break missingId;
            }

            id = R.id.nanoleafRangeSeekBar;
            // Required MultiSlider; a platform SeekBar under this ID would fail the typed
            // assignment rather than the null check.
            MultiSlider nanoleafRangeSeekBar = ViewBindings.findChildViewById(rootView, id);
            if (nanoleafRangeSeekBar == null) {
                break missingId;
            }

            id = R.id.orangeDot;
            ImageView orangeDot = ViewBindings.findChildViewById(rootView, id);
            if (orangeDot == null) {
                break missingId;
            }

            id = R.id.paletteButton;
            ImageButton paletteButton = ViewBindings.findChildViewById(rootView, id);
            if (paletteButton == null) {
                break missingId;
            }

            id = R.id.pinkDot;
            ImageView pinkDot = ViewBindings.findChildViewById(rootView, id);
            if (pinkDot == null) {
                break missingId;
            }

            id = R.id.purpleDot;
            ImageView purpleDot = ViewBindings.findChildViewById(rootView, id);
            if (purpleDot == null) {
                break missingId;
            }

            id = R.id.rainbowDot;
            ImageView rainbowDot = ViewBindings.findChildViewById(rootView, id);
            if (rainbowDot == null) {
                break missingId;
            }

            id = R.id.redDot;
            ImageView redDot = ViewBindings.findChildViewById(rootView, id);
            if (redDot == null) {
                break missingId;
            }

            id = R.id.rotationKnob;
            // Required Knob lookup; like the other library widgets, its class must match exactly
            // or be a subclass.
            Knob rotationKnob = ViewBindings.findChildViewById(rootView, id);
            if (rotationKnob == null) {
                break missingId;
            }

            id = R.id.shuffleButton;
            ImageButton shuffleButton = ViewBindings.findChildViewById(rootView, id);
            if (shuffleButton == null) {
                break missingId;
            }

            id = R.id.singleHardwareRangeTextView;
            TextView singleHardwareRangeTextView = ViewBindings.findChildViewById(rootView, id);
            if (singleHardwareRangeTextView == null) {
                break missingId;
            }

            id = R.id.smoothLayout;
            LinearLayout smoothLayout = ViewBindings.findChildViewById(rootView, id);
            if (smoothLayout == null) {
                break missingId;
            }

            id = R.id.smoothNanoleaf;
            SwitchCompat smoothNanoleaf = ViewBindings.findChildViewById(rootView, id);
            if (smoothNanoleaf == null) {
                break missingId;
            }

            id = R.id.smoothText;
            TextView smoothText = ViewBindings.findChildViewById(rootView, id);
            if (smoothText == null) {
                break missingId;
            }

            // Last optional lookup; a null spacer is stored as is.
            View spacer = ViewBindings.findChildViewById(rootView, R.id.spacer);

            id = R.id.startAndEffectsLayout;
            RelativeLayout startAndEffectsLayout = ViewBindings.findChildViewById(rootView, id);
            if (startAndEffectsLayout == null) {
                break missingId;
            }

            id = R.id.startStopButton;
            Button startStopButton = ViewBindings.findChildViewById(rootView, id);
            if (startStopButton == null) {
                break missingId;
            }

            id = R.id.tableRow1;
            LinearLayout tableRow1 = ViewBindings.findChildViewById(rootView, id);
            if (tableRow1 == null) {
                break missingId;
            }

            id = R.id.tableRow2;
            LinearLayout tableRow2 = ViewBindings.findChildViewById(rootView, id);
            if (tableRow2 == null) {
                break missingId;
            }

            id = R.id.textView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            id = R.id.textView3;
            TextView textView3 = ViewBindings.findChildViewById(rootView, id);
            if (textView3 == null) {
                break missingId;
            }

            id = R.id.textView4;
            TextView textView4 = ViewBindings.findChildViewById(rootView, id);
            if (textView4 == null) {
                break missingId;
            }

            id = R.id.triggerSeekBar;
            SeekBar triggerSeekBar = ViewBindings.findChildViewById(rootView, id);
            if (triggerSeekBar == null) {
                break missingId;
            }

            id = R.id.volTriggerButton;
            RadioButton volTriggerButton = ViewBindings.findChildViewById(rootView, id);
            if (volTriggerButton == null) {
                break missingId;
            }

            id = R.id.whiteDot;
            ImageView whiteDot = ViewBindings.findChildViewById(rootView, id);
            if (whiteDot == null) {
                break missingId;
            }

            // Final required check; reaching the next line means all 56 required lookups returned
            // non-null views.
            id = R.id.yellowDot;
            ImageView yellowDot = ViewBindings.findChildViewById(rootView, id);
            if (yellowDot == null) {
                break missingId;
            }

            // Arguments follow constructor parameter order exactly, with the five optional values
            // possibly null and every other value already checked as non-null above.
            return new ActivityVisualizerBinding(rootView, AngleText, activeLayout, activeSpinner, activecolorslabel, angleLayout, autoChangeColors, blueDot, brightnessLayout, brightnessSeekBar, bulbEffectsLayout, color1View, color2View, color3View, color4View, color5View, color6View, color7View, color8View, colorControlsLayout, colorDisplayAndDotsLayout, colorDotsLayout, colorWellsAndLabelLayout, colorWellsLayout, cyanDot, dragText, effectSegmentedGroup, fillModeLayout, fillModeSpinner, fillModeText, gainProgress, greenDot, linearLayout, mellowLayout, mellowSpinner, nanoleafControlsButton, nanoleafEffectsLayout, nanoleafRangeSeekBar, orangeDot, paletteButton, pinkDot, purpleDot, rainbowDot, redDot, rotationKnob, shuffleButton, singleHardwareRangeTextView, smoothLayout, smoothNanoleaf, smoothText, spacer, startAndEffectsLayout, startStopButton, tableRow1, tableRow2, textView, textView3, textView4, triggerSeekBar, volTriggerButton, whiteDot, yellowDot);
        }
        // At this point "id" holds the ID of the required view that was missing. Every break sits
        // directly after the assignment to "id" for the lookup it checks. getResourceName returns
        // the full "package:type/entry" form, for example "com.lannonia.lightdj:id/activeLayout"
        // when activeLayout is absent.
        String resourceName = rootView.getResources().getResourceName(id);
        // Reported as NullPointerException rather than a checked exception, so callers need no
        // throws clause; the message gives the qualified resource name so the missing widget can
        // be found in the layout.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
