/*
 * Lets the user edit the three visualizer colors kept in LightDJSharedPreferences, each shown as a
 * tappable swatch image. Every edit goes through setColorFromSlot, which redraws all three
 * swatches and writes the changed slot to prefs. When the change should reach other listeners,
 * sendColorsUpdated reads the three slots back and posts a local broadcast of hue, saturation and
 * brightness extras. The activity also listens for that same broadcast action, so colors sent from
 * elsewhere, or its own broadcasts, redraw the swatches. The receiver is registered in onCreate
 * and must be unregistered in onDestroy.
 */
package com.lannonia.lightdj;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorChangedListener;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

public class EditVisualizerColorsActivity extends AppCompatActivity {

    private static String TAG = EditVisualizerColorsActivity.class.getSimpleName();

    /**
     * Holds the application context, not the activity; it is cast to LightDJApplication below and
     * used for prefs, drawables and broadcasts.
     */
    private Context context;

    private LightDJApplication application;

    private LightDJSharedPreferences prefs;

    private BroadcastReceiver colorsAutoUpdatedReceiver;

    private ImageView swatch1Button;
    private ImageView swatch2Button;
    private ImageView swatch3Button;

    private Button color1RandomButton;
    private Button color1OffButton;
    private Button color2RandomButton;
    private Button color2OffButton;
    private Button color3RandomButton;
    private Button color3OffButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout is shared with effect editing, so the enable row is hidden when present and
        // the three off buttons are hidden unconditionally, leaving only swatches and random
        // buttons.
        setContentView(R.layout.activity_edit_effect);

        context = getApplicationContext();
        application = (LightDJApplication) context;

        prefs = LightDJSharedPreferences.getInstance(context);

        RelativeLayout effectEnableLayout = (RelativeLayout) findViewById(R.id.effectEnableLayout);
        if (effectEnableLayout != null) {
            effectEnableLayout.setVisibility(View.GONE);
        }

        // These lookups are not null-checked, so the layout must define every swatch and button id
        // used here or onCreate throws NullPointerException.
        swatch1Button = (ImageView) findViewById(R.id.swatch1Button);
        color1RandomButton = (Button) findViewById(R.id.color1RandomButton);
        color1OffButton = (Button) findViewById(R.id.color1OffButton);
        color1OffButton.setVisibility(View.GONE);

        swatch2Button = (ImageView) findViewById(R.id.swatch2Button);
        color2RandomButton = (Button) findViewById(R.id.color2RandomButton);
        color2OffButton = (Button) findViewById(R.id.color2OffButton);
        color2OffButton.setVisibility(View.GONE);

        swatch3Button = (ImageView) findViewById(R.id.swatch3Button);
        color3RandomButton = (Button) findViewById(R.id.color3RandomButton);
        color3OffButton = (Button) findViewById(R.id.color3OffButton);
        color3OffButton.setVisibility(View.GONE);

        // Swatches 1, 2 and 3 map to slot indexes 0, 1 and 2, the same indexes prefs and
        // getSwatchColor use.
        swatch1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openColorPicker(0);
            }
        });

        swatch2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openColorPicker(1);
            }
        });

        swatch3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openColorPicker(2);
            }
        });

        color1RandomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores HSBColor(501) into slot 0, redraws, then broadcasts; the other two random
                // handlers differ only in the slot index.
                HSBColor hsColor = new HSBColor(501);
                setColorFromSlot(hsColor, 0);
                sendColorsUpdated();
            }
        });

        color2RandomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HSBColor hsColor = new HSBColor(501);
                setColorFromSlot(hsColor, 1);
                sendColorsUpdated();
            }
        });

        color3RandomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HSBColor hsColor = new HSBColor(501);
                setColorFromSlot(hsColor, 2);
                sendColorsUpdated();
            }
        });

        // Redraws the swatches only and never writes prefs; missing extras fall back to hues 0, 60
        // and 120 with SAT_BRT_MAX saturation and brightness.
        colorsAutoUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                int hue1 = intent.getIntExtra(getString(R.string.hue1), 0);
                int sat1 = intent.getIntExtra(getString(R.string.sat1), HSBColor.SAT_BRT_MAX);
                int brt1 = intent.getIntExtra(getString(R.string.brt1), HSBColor.SAT_BRT_MAX);

                int hue2 = intent.getIntExtra(getString(R.string.hue2), 60);
                int sat2 = intent.getIntExtra(getString(R.string.sat2), HSBColor.SAT_BRT_MAX);
                int brt2 = intent.getIntExtra(getString(R.string.brt2), HSBColor.SAT_BRT_MAX);

                int hue3 = intent.getIntExtra(getString(R.string.hue3), 120);
                int sat3 = intent.getIntExtra(getString(R.string.sat3), HSBColor.SAT_BRT_MAX);
                int brt3 = intent.getIntExtra(getString(R.string.brt3), HSBColor.SAT_BRT_MAX);

                HSBColor hsColor1 = new HSBColor(hue1, sat1, brt1);
                HSBColor hsColor2 = new HSBColor(hue2, sat2, brt2);
                HSBColor hsColor3 = new HSBColor(hue3, sat3, brt3);

                setColorSwatches(hsColor1, hsColor2, hsColor3);
            }
        };

        // Registered before the initial draw so broadcasts sent while the window sets up still
        // refresh the swatches.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(colorsAutoUpdatedReceiver,
                new IntentFilter(getString(R.string.visualizercolorsupdated)));

        // Initial swatches come from the persisted colors, not from any broadcast.
        setColorSwatches(prefs.getVisualizerColor(0), prefs.getVisualizerColor(1), prefs.getVisualizerColor(2));

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Each dimension of at least 600 px gets two thirds of the screen, otherwise WRAP_CONTENT;
        // a 1080x1920 display gives a 720x1280 window, while a 500 px wide one wraps its content
        // horizontally.
        int height = metrics.heightPixels >= 600 ? metrics.heightPixels * 2 / 3  : WindowManager.LayoutParams.WRAP_CONTENT;
        int width = metrics.widthPixels >= 600 ? metrics.widthPixels * 2 / 3 : WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setLayout(width, height);
    }

    /**
     * Returns null for any slot outside 0 to 2, and openColorPicker dereferences the result, so
     * callers must pass 0, 1 or 2.
     */
    private HSBColor getSwatchColor(int slot) {
        if (slot == 0)
            return prefs.getVisualizerColor(0);
        else if (slot == 1)
            return prefs.getVisualizerColor(1);
        else if (slot == 2)
            return prefs.getVisualizerColor(2);
        else
            return null;
    }

    /**
     * Reads all three stored colors so the redraw shows the new slot beside the unchanged ones;
     * the prefs write happens for any slot, but the redraw only for 0 to 2, and nothing is
     * broadcast here.
     */
    private void setColorFromSlot(HSBColor color, int slot) {

        HSBColor color1 = prefs.getVisualizerColor(0);
        HSBColor color2 = prefs.getVisualizerColor(1);
        HSBColor color3 = prefs.getVisualizerColor(2);

        if (slot == 0) {
            color1 = color;
            setColorSwatches(color1, color2, color3);
        }
        else if (slot == 1) {
            color2 = color;
            setColorSwatches(color1, color2, color3);
        }
        else if (slot == 2) {
            color3 = color;
            setColorSwatches(color1, color2, color3);
        }

        prefs.setVisualizerColor(slot, color);
    }

    /**
     * Each swatch gets a fresh drawable built from its color; all three are replaced on every
     * call, even when only one slot changed.
     */
    private void setColorSwatches(HSBColor color1, HSBColor color2, HSBColor color3) {

        Drawable drawable1 = DrawingHelpers.generateSelectedColorDrawable(context, color1, false);
        swatch1Button.setImageDrawable(drawable1);

        Drawable drawable2 = DrawingHelpers.generateSelectedColorDrawable(context, color2, false);
        swatch2Button.setImageDrawable(drawable2);

        Drawable drawable3 = DrawingHelpers.generateSelectedColorDrawable(context, color3, false);
        swatch3Button.setImageDrawable(drawable3);
    }

    private void openColorPicker(final int colorIndex) {

        // Captured before the dialog opens because onColorChanged overwrites prefs while the user
        // drags; cancel and back restore this value.
        final HSBColor realInitialColor = getSwatchColor(colorIndex);

        // A color flagged off is shown in the picker as HSBColor(500), since the picker needs a
        // real color int to start from.
        int initialColorValue = DrawingHelpers.HSBToColor(realInitialColor.off ? new HSBColor(500) : realInitialColor);

        Dialog pickerDialog = ColorPickerDialogBuilder
                .with(this)
                .setTitle("Choose color")
                .initialColor(initialColorValue)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .lightnessSliderOnly()
                .density(10)
                .setOnColorChangedListener(new OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int selectedColor) {
                        // Live preview: persists and redraws on every change but does not
                        // broadcast, so listeners only hear about selected or confirmed colors.
                        HSBColor hsColor = DrawingHelpers.ColorToHSB(selectedColor);
                        setColorFromSlot(hsColor, colorIndex);
                    }
                })
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        // Selecting a color both stores it and broadcasts it, even before OK is
                        // pressed.
                        HSBColor hsColor = DrawingHelpers.ColorToHSB(selectedColor);
                        setColorFromSlot(hsColor, colorIndex);
                        sendColorsUpdated();
                    }
                })
                .setPositiveButton("ok", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        // OK converts the final picker int back to HSB and stores and broadcasts
                        // it, repeating what selection may already have done.
                        HSBColor hsColor = DrawingHelpers.ColorToHSB(selectedColor);
                        setColorFromSlot(hsColor, colorIndex);
                        sendColorsUpdated();
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel writes the color captured at open time back into the slot and
                        // broadcasts it, discarding any previewed changes.
                        setColorFromSlot(realInitialColor, colorIndex);
                        sendColorsUpdated();
                    }
                })
                .build();
        pickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back key or outside touch: undo the preview writes as cancel does.
                setColorFromSlot(realInitialColor, colorIndex);
                sendColorsUpdated();
            }
        });
        pickerDialog.show();
    }

    /**
     * Reads from prefs rather than from the swatches, so the broadcast carries exactly what was
     * persisted.
     */
    private void sendColorsUpdated() {
        HSBColor hsColor1 = prefs.getVisualizerColor(0);
        HSBColor hsColor2 = prefs.getVisualizerColor(1);
        HSBColor hsColor3 = prefs.getVisualizerColor(2);
        visualizerColorsUpdated(hsColor1, hsColor2, hsColor3);
    }

    private void visualizerColorsUpdated(HSBColor hsColor1, HSBColor hsColor2, HSBColor hsColor3) {
        // The action and the nine extra keys come from the same string resources the receiver in
        // onCreate reads, so sender and receiver stay in step.
        Intent intent = new Intent(context.getString(R.string.visualizercolorsupdated));
        intent.putExtra(context.getString(R.string.hue1), hsColor1.hue);
        intent.putExtra(context.getString(R.string.sat1), hsColor1.sat);
        intent.putExtra(context.getString(R.string.brt1), hsColor1.brt);
        intent.putExtra(context.getString(R.string.hue2), hsColor2.hue);
        intent.putExtra(context.getString(R.string.sat2), hsColor2.sat);
        intent.putExtra(context.getString(R.string.brt2), hsColor2.brt);
        intent.putExtra(context.getString(R.string.hue3), hsColor3.hue);
        intent.putExtra(context.getString(R.string.sat3), hsColor3.sat);
        intent.putExtra(context.getString(R.string.brt3), hsColor3.brt);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity and keep redrawing its destroyed views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(colorsAutoUpdatedReceiver);
    }
}
