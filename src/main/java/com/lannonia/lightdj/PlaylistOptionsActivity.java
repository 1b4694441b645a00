/*
 * Screen for editing the current playlist's options: four switches write the loop, random-palette
 * and initial-palette settings into the playlist's options object and save the playlist through
 * the shared preferences on every change. Up to eight color wells show the initial palette's
 * colors. Tapping a well while the initial-palette switch is on opens the palette picker, and the
 * wells are redrawn whenever this activity resumes or the initial-palette switch changes.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

public class PlaylistOptionsActivity extends AppCompatActivity {

    SMPlaylist playlist;
    private SwitchCompat loopSwitch;
    private SwitchCompat initializeRandomPaletteSwitch;
    private SwitchCompat randomizePaletteOnLoopSwitch;
    private SwitchCompat initialPaletteSwitch;

    /**
     * Fixed at eight slots; a slot stays null if its view is missing from the layout, and every
     * loop over the array skips nulls.
     */
    private ImageView[] colorWells = new ImageView[8];

    private LightDJSharedPreferences prefs;

    private Context context;
    private LightDJApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_options);

        Context context = getApplicationContext();
        this.context = context;

        // Get application and prefs
        this.application = (LightDJApplication)context;
        this.prefs = LightDJSharedPreferences.getInstance(context);

        this.playlist = Content.getCurrentPlaylist();
        // The listeners below change this options object taken at creation, but each one saves
        // whatever playlist this.playlist refers to when it fires, which onResume may have
        // replaced.
        final SMPlaylistOptions options = this.playlist.getOptions();

        this.loopSwitch = findViewById(R.id.loopSwitch);
        if(this.loopSwitch != null) {
            this.loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    options.setLoop(isChecked);
                    PlaylistOptionsActivity.this.prefs.updatePlaylist(PlaylistOptionsActivity.this.playlist);
                }
            });
            // The listener is attached before the state is restored, so restoring a true value
            // fires it once and saves the unchanged playlist again; the next two switches behave
            // the same way.
            this.loopSwitch.setChecked(options.getLoop());
        }
        this.initializeRandomPaletteSwitch = findViewById(R.id.initializeRandomPaletteSwitch);
        if(this.initializeRandomPaletteSwitch != null) {
            this.initializeRandomPaletteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    options.setRandomizeInitialPalette(isChecked);
                    PlaylistOptionsActivity.this.prefs.updatePlaylist(PlaylistOptionsActivity.this.playlist);
                }
            });
            this.initializeRandomPaletteSwitch.setChecked(options.getRandomizeInitialPalette());
        }

        this.randomizePaletteOnLoopSwitch = findViewById(R.id.randomizePaletteOnLoopSwitch);
        if(this.randomizePaletteOnLoopSwitch != null) {
            this.randomizePaletteOnLoopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    options.setRandomizePalette(isChecked);
                    PlaylistOptionsActivity.this.prefs.updatePlaylist(PlaylistOptionsActivity.this.playlist);
                }
            });
            this.randomizePaletteOnLoopSwitch.setChecked(options.getRandomizePalette());
        }

        this.initialPaletteSwitch = findViewById(R.id.initialPaletteSwitch);
        if(this.initialPaletteSwitch != null) {
            Palette initialPalette = options.getInitialPalette();
            // Set before the listener is attached, so the saved palette is kept.
            this.initialPaletteSwitch.setChecked(initialPalette != null);
            this.initialPaletteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch on picks a fresh random palette rather than restoring an
                    // earlier one; turning it off discards the palette.
                    if(isChecked) {
                        Palette randomPalette = Content.getRandomPalette(PlaylistOptionsActivity.this.getApplicationContext());
                        options.setInitialPalette(randomPalette);
                    }
                    else {
                        options.setInitialPalette(null);
                    }

                    PlaylistOptionsActivity.this.prefs.updatePlaylist(PlaylistOptionsActivity.this.playlist);
                    PlaylistOptionsActivity.this.updateColorWells();
                }
            });
        }

        ImageView color1View = findViewById(R.id.color1View);
        ImageView color2View = findViewById(R.id.color2View);
        ImageView color3View = findViewById(R.id.color3View);
        ImageView color4View = findViewById(R.id.color4View);
        ImageView color5View = findViewById(R.id.color5View);
        ImageView color6View = findViewById(R.id.color6View);
        ImageView color7View = findViewById(R.id.color7View);
        ImageView color8View = findViewById(R.id.color8View);

        this.colorWells[0] = color1View;
        this.colorWells[1] = color2View;
        this.colorWells[2] = color3View;
        this.colorWells[3] = color4View;
        this.colorWells[4] = color5View;
        this.colorWells[5] = color6View;
        this.colorWells[6] = color7View;
        this.colorWells[7] = color8View;

        for(int wellIndex = 0; wellIndex < this.colorWells.length;wellIndex++) {
            final ImageView well = this.colorWells[wellIndex];
            if(well != null) {
                // Each well's tag is its position, 0 to 7.
                well.setTag(R.id.color_well_tag, wellIndex);
                well.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps do nothing while the initial-palette switch is off.
                        if(PlaylistOptionsActivity.this.initialPaletteSwitch.isChecked()) {
                            PlaylistOptionsActivity.this.openPaletteSelect();
                        }
                    }
                });
            }
        }

        this.updateColorWells();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded each time the activity returns to the foreground, including when the palette
        // picker started below returns, and the wells are redrawn from it.
        this.playlist = Content.getCurrentPlaylist();
        this.updateColorWells();
    }

    private void updateColorWells() {
        // Reads the palette from Content's current playlist on each call rather than from
        // this.playlist.
        this.updateColorWells(Content.getCurrentPlaylist().getOptions().getInitialPalette());
    }

    private void updateColorWells(Palette p) {
        ArrayList<HSBColor> colors = new ArrayList<>();

        if(p != null) {
            colors = p.getColors();
        }

        for(int wellIndex = 0; wellIndex < this.colorWells.length; wellIndex++) {
            ImageView well = this.colorWells[wellIndex];
            if(well != null) {
                // Wells are shown for as many colors as the palette has and hidden with GONE
                // beyond that: a five-color palette shows wells 0 to 4 and hides 5 to 7, a null
                // palette hides all eight, and colors past the eighth are not drawn.
                if (wellIndex < colors.size()) {
                    well.setImageDrawable(DrawingHelpers.generateSelectedColorDrawable(this, colors.get(wellIndex), false));
                    well.setVisibility(View.VISIBLE);
                }
                else {
                    well.setVisibility((View.GONE));
                }
            }
        }
    }

    private void openPaletteSelect() {
        Intent intent = new Intent(this, PaletteSelectActivity.class);
        // Passes allowdisable false and asInitialPalette true as extras; how the picker reads them
        // is up to PaletteSelectActivity.
        intent.putExtra(getString(R.string.allowdisable), false);
        intent.putExtra(getString(R.string.asInitialPalette), true);
        startActivity(intent);
    }
}
