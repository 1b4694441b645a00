/*
 * Lets the user edit one palette's colors in place, using up to eight swatch slots, a remove
 * button per slot, an add button and a color picker with a brightness slider. The palette comes
 * from Content, as the visualizer or the editing palette depending on an intent flag, or is a
 * fresh random one. Each change writes straight into the list returned by getColors, and then
 * redrawPalette refreshes the slots. selectedPaletteIndex names the swatch the picker writes to
 * and is kept inside the list after removals.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.skydoves.colorpickerview.sliders.BrightnessSlideBar;

import java.util.ArrayList;

public class PaletteEditActivity extends AppCompatActivity {

    private Context context;
    private LightDJApplication application;
    private LightDJSharedPreferences prefs;

    private Palette palette;
    /**
     * One slot per possible color; each index matches a position in the palette's color list.
     */
    RelativeLayout[] layouts = new RelativeLayout[8];
    Button[] colorButtons = new Button[8];
    Button[] removeButtons = new Button[8];
    Button addButton;
    ColorPickerView colorPickerView;

    /**
     * Number of slots wired up in onCreate; the arrays above have this many entries.
     */
    int maxAppColors = 8;
    final int maxPaletteColors = 8;
    /**
     * Slots below this index get no remove button, so the first color can never be removed and the
     * palette keeps at least one.
     */
    int minPaletteColors = 1;

    int selectedPaletteIndex = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palette_edit);

        context = getApplicationContext();
        application = (LightDJApplication) context;
        prefs = LightDJSharedPreferences.getInstance(context);
        Intent i = getIntent();
        boolean forVisualizer = i.getBooleanExtra(getString(R.string.asvisualizer), false);
        if (forVisualizer) {
            palette = Content.getVisualizerPalette();
        } else {
            palette = Content.getEditingPalette();
        }
        // Either Content source may be empty, and then a random two-color palette is used so later
        // code has a list to index.
        if (palette == null) {
            palette = new Palette();
        }

        layouts[0] = findViewById(R.id.c1layout);
        layouts[1] = findViewById(R.id.c2layout);
        layouts[2] = findViewById(R.id.c3layout);
        layouts[3] = findViewById(R.id.c4layout);
        layouts[4] = findViewById(R.id.c5layout);
        layouts[5] = findViewById(R.id.c6layout);
        layouts[6] = findViewById(R.id.c7layout);
        layouts[7] = findViewById(R.id.c8layout);

        colorButtons[0] = findViewById(R.id.c1);
        colorButtons[1] = findViewById(R.id.c2);
        colorButtons[2] = findViewById(R.id.c3);
        colorButtons[3] = findViewById(R.id.c4);
        colorButtons[4] = findViewById(R.id.c5);
        colorButtons[5] = findViewById(R.id.c6);
        colorButtons[6] = findViewById(R.id.c7);
        colorButtons[7] = findViewById(R.id.c8);
        for (int x = 0; x < maxAppColors; x++) {
            // The tag carries the slot index into the shared click handler.
            colorButtons[x].setTag(x);
            colorButtons[x].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    // Clicks on slots beyond the list size are ignored.
                    if (index < palette.getColors().size())
                        setActiveIndex(index);
                }
            });
        }

        removeButtons[0] = findViewById(R.id.rc1);
        removeButtons[1] = findViewById(R.id.rc2);
        removeButtons[2] = findViewById(R.id.rc3);
        removeButtons[3] = findViewById(R.id.rc4);
        removeButtons[4] = findViewById(R.id.rc5);
        removeButtons[5] = findViewById(R.id.rc6);
        removeButtons[6] = findViewById(R.id.rc7);
        removeButtons[7] = findViewById(R.id.rc8);
        for (int x = 0; x < maxAppColors; x++) {
            removeButtons[x].setTag(x);
            if (x < minPaletteColors)
                removeButtons[x].setVisibility(View.INVISIBLE);

            else {
                removeButtons[x].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (int) v.getTag();
                        ArrayList<HSBColor> pc = palette.getColors();
                        if (index < pc.size()) {
                            pc.remove(index);
                            // Removing the selected color or any later one resets the selection to
                            // the first color. Removing an earlier one shifts the selection down
                            // so it stays on the same color: with color 3 selected, removing 1
                            // makes the selection 2.
                            if (index >= selectedPaletteIndex) {
                                setActiveIndex(0);
                            } else {
                                selectedPaletteIndex--;
                                redrawPalette();
                            }
                        }
                    }
                });
            }
        }

        addButton = findViewById(R.id.addColorButton);
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<HSBColor> pc = palette.getColors();
                    // Caps the palette at eight colors; redrawPalette also hides the button at
                    // that size.
                    if (pc.size() < maxPaletteColors) {
                        // A new color gets a random hue, and its other two values are drawn from
                        // the upper part of the 16-bit range.
                        int h = MBLightService.getRandom(0, 359);
                        int b = MBLightService.getRandom(32000, 65534);
                        int s = MBLightService.getRandom(40000, 65534);

                        HSBColor newc = new HSBColor(h, s, b);
                        pc.add(newc);
                        palette.setColors(pc);
                        redrawPalette();
                    }
                }
            });
        }

        colorPickerView = findViewById(R.id.colorPickerView);
        if (colorPickerView != null) {
            colorPickerView.setColorListener(new ColorEnvelopeListener() {
                @Override
                public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                    if (!fromUser) return; // the picker's first layout reports its centre (white)
                    ArrayList<HSBColor> pc = palette.getColors();
                    // Clamps the selection if the list has shrunk below it.
                    while (selectedPaletteIndex >= pc.size()) {
                        selectedPaletteIndex--;
                    }
                    HSBColor selectedColor = pc.get(selectedPaletteIndex);
                    int[] argb = envelope.getArgb();
                    // Index 0 of the ARGB array is alpha, so only red, green and blue are passed,
                    // and the selected color object is changed in place.
                    selectedColor.setColorFromRGB(argb[1], argb[2], argb[3]);
                    redrawPalette();
                }
            });

            BrightnessSlideBar brightnessSlideBar = findViewById(R.id.brightnessSlide);
            if (brightnessSlideBar != null) {
                colorPickerView.attachBrightnessSlider(brightnessSlideBar);
            }
        }

        // Requires at least one color, since setActiveIndex reads index 0.
        setActiveIndex(0);
    }

    private void setActiveIndex(int index) {
        selectedPaletteIndex = index;
        // Callers pass an index that lies inside the list.
        HSBColor ph = palette.getColors().get(index);
        int c = ph.getNativeColor(null);
        colorPickerView.setInitialColor(c); // selects it once the picker is laid out
        redrawPalette();
    }

    private void redrawPalette() {
        ArrayList<HSBColor> pc = palette.getColors();
        int size = pc.size();
        for (int x = 0; x < maxAppColors; x++) {
            // Slots past the list size are collapsed but stay in the arrays for when colors are
            // added.
            if (x >= size) {
                layouts[x].setVisibility(View.GONE);
            } else {
                layouts[x].setVisibility(View.VISIBLE);
            }
            if (x == selectedPaletteIndex) {
                layouts[x].setBackgroundResource(R.drawable.palette_color_border);
            } else {
                layouts[x].setBackgroundResource(0);
            }
        }

        // Only the visible slots are recolored; hidden ones keep whatever color they last had.
        for (int x = 0; x < size; x++) {
            colorButtons[x].setBackgroundColor(pc.get(x).getNativeColor(null));
        }
        if (size == maxPaletteColors) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
        }
    }
}
