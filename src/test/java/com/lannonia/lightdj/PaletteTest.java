package com.lannonia.lightdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.skydoves.colorpickerview.ColorPickerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Palettes made and edited in the editors, from the visualizer's palette button. */
@RunWith(RobolectricTestRunner.class)
public class PaletteTest {
    private final ArrayList<HSBColor> visualizerColors = Content.getVisualizerColors();
    private final Palette activePalette = Content.getActivePalette();
    private final Palette matrixPalette = Content.getMatrixPalette();
    private final Palette editingPalette = Content.getEditingPalette();

    @After
    public void tearDown() {
        Content.setVisualizerColors(visualizerColors);
        Content.setActivePalette(activePalette);
        Content.setMatrixPalette(matrixPalette);
        Content.setEditingPalette(editingPalette);
    }

    /**
     * "Add" makes a random palette with saturation and brightness in their own ranges (the lowest
     * draws give saturation 32000, brightness 40000); opening the editor keeps its colours, a colour
     * picked there is saved when the grid comes back, and picking the palette hands its colours to
     * the visualizer.
     */
    @Test
    public void addedPaletteIsEditedSavedAndUsed() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // connects the services
        VisualizerActivity visualizer = Robolectric.buildActivity(VisualizerActivity.class).setup().get();
        visualizer.findViewById(R.id.paletteButton).performClick();
        ActivityController<PaletteSelectActivity> select = Robolectric.buildActivity(PaletteSelectActivity.class,
                shadowOf(visualizer).getNextStartedActivity()).setup();

        Field rand = MBLightService.class.getDeclaredField("rand");
        rand.setAccessible(true);
        Object random = rand.get(null);
        rand.set(null, new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        });
        try {
            clickCell(select.get(), 0);
        } finally {
            rand.set(null, random);
        }
        Intent editIntent = shadowOf(select.get()).getNextStartedActivity();
        assertEquals(PaletteEditActivity.class.getName(), editIntent.getComponent().getClassName());
        LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(visualizer);
        ArrayList<Palette> saved = prefs.getSavedPalettes();
        HSBColor added = saved.get(saved.size() - 1).getColors().get(0);
        assertEquals(32000, added.sat);
        assertEquals(40000, added.brt);

        PaletteEditActivity editor = Robolectric.buildActivity(PaletteEditActivity.class, editIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the picker's first layout
        assertEquals(32000, Content.getEditingPalette().getColors().get(0).sat); // opening keeps the colour
        ColorPickerView picker = editor.findViewById(R.id.colorPickerView);
        picker.setPureColor(Color.GREEN); // what a touch on the wheel does, then it tells the listener
        picker.fireColorListener(Color.GREEN, true);
        editor.finish();
        select.pause().resume();
        saved = prefs.getSavedPalettes();
        assertEquals(120, saved.get(saved.size() - 1).getColors().get(0).hue);

        clickCell(select.get(), saved.size());
        assertEquals(120, Content.getVisualizerColors().get(0).hue);
        assertEquals(saved.get(saved.size() - 1).getColors().get(0).brt, Content.getVisualizerColors().get(0).brt);
    }

    /** The brightness bar, slid by touch right after the editor opens, darkens colour 1 and keeps its hue. */
    @Test
    public void brightnessBarDarkensTheSelectedColour() {
        shadowOf(Looper.getMainLooper()).idle();
        Palette green = new Palette(new ArrayList<>(Collections.singletonList(new HSBColor(120, 65535, 65535))), "Green");
        Content.setEditingPalette(green); // as the palette grid's edit does
        PaletteEditActivity editor = Robolectric.buildActivity(PaletteEditActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the picker's first layout
        View bar = editor.findViewById(R.id.brightnessSlide);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 3f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 3f, bar.getHeight() / 2f, 0));
        HSBColor colour = green.getColors().get(0);
        assertEquals(120, colour.hue);
        assertTrue(colour.brt < 65535 / 2);
    }

    private static void clickCell(PaletteSelectActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.rvNumbers);
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
