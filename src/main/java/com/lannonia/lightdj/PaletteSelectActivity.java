/*
 * Shows the saved palettes in a grid and applies the tapped one to the target named by the
 * launching intent: the scene maker, matrix, visualizer, an effect being edited or a playlist's
 * initial palette. Adapter positions start with special cells (disable and add in scene-maker
 * mode, only add otherwise), so a palette index is the position minus that offset. Adding or
 * editing hands a palette to Content and opens the edit screen. onResume redraws and re-saves the
 * whole list when the user comes back.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PaletteSelectActivity extends AppCompatActivity implements PaletteSelectAdapter.ItemClickListener {

    private final static String TAG = "PaletteSelectActivity";

    private Context context;
    private LightDJApplication application;
    private LightDJSharedPreferences prefs;

    PaletteSelectAdapter adapter;
    ArrayList<Palette> palettes;
    PaletteSelectType type = PaletteSelectType.SceneMaker;
    Effect nativeEffect = null;

    SMPlaylist editingPlaylist = null;


    private boolean asVisualizer = false;
    private boolean asMatrix = false;
    private boolean asNativeEffect = false;
    private boolean asInitialPalette = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palette_select);

        context = getApplicationContext();
        application = (LightDJApplication) context;
        prefs = LightDJSharedPreferences.getInstance(context);

        palettes = prefs.getSavedPalettes();
        Intent i = getIntent();
        asVisualizer = i.getBooleanExtra(getString(R.string.asvisualizer), false);
        asMatrix = i.getBooleanExtra(getString(R.string.asmatrix), false);
        asNativeEffect = i.getBooleanExtra(getString(R.string.asnativeeffect), false);
        asInitialPalette = i.getBooleanExtra(getString(R.string.asInitialPalette), false);
        // The flags are checked in this order, so matrix wins if several are set; with none set
        // the type stays SceneMaker.
        if (asMatrix) {
            type = PaletteSelectType.Matrix;
        } else if (asVisualizer) {
            type = PaletteSelectType.Visualizer;
        } else if (asNativeEffect) {
            type = PaletteSelectType.NativeEffect;
            nativeEffect = Content.getEditingEffect();
        } else if (asInitialPalette) {
            type = PaletteSelectType.PlaylistOptions;
            editingPlaylist = Content.getCurrentPlaylist();
        }


        // set up the RecyclerView
        RecyclerView recyclerView = findViewById(R.id.rvNumbers);
        // The column count comes from Util, using a cell width of 80.
        int numberOfColumns = Util.calculateNoOfColumns(context, 80.0F);
        recyclerView.setLayoutManager(new GridLayoutManager(this, numberOfColumns));
        adapter = new PaletteSelectAdapter(this, palettes, type);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs when the screen is first shown and again after returning from the edit screen,
        // which may have changed the colors of palettes in this list.
        adapter.notifyDataSetChanged();
        prefs.savePalettes(palettes);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The disable cell exists only in scene-maker mode.
        if (position == 0 && type == PaletteSelectType.SceneMaker) { // Disable
            Content.clearActivePalette();
            finish();
        } else if ((position == 1 && type == PaletteSelectType.SceneMaker) || position == 0) { // Add
            Palette p = new Palette();
            palettes.add(p);
            prefs.savePalettes(palettes);
            adapter.notifyDataSetChanged();
            Content.setEditingPalette(p);
            Intent i =  new Intent(context, PaletteEditActivity.class);
            adapter.context.startActivity(i);
        } else {
            // For example, in scene-maker mode position 4 maps to saved palette 2, and in other
            // modes it maps to 3.
            int offset = type == PaletteSelectType.SceneMaker ? 2 : 1;
            Palette select = adapter.getItem(position - offset);
            if (type == PaletteSelectType.NativeEffect) {
                if (nativeEffect != null) {
                    nativeEffect.setPalette(select);
                    sendEffectsUpdated();
                }
            } else if (type == PaletteSelectType.PlaylistOptions) {
                if (editingPlaylist != null) {
                    editingPlaylist.getOptions().setInitialPalette(select);
                    // The changed playlist is stored right away; the other targets are only set in
                    // Content.
                    prefs.updatePlaylist(editingPlaylist);
                }
            } else {
                Content.setActivePalette(select);
                Content.setMatrixPalette(select);
                // The visualizer gets a shallow copy of the list, so later adds or removals on the
                // palette do not change its list, while the color objects themselves are shared.
                Content.setVisualizerColors((ArrayList<HSBColor>) select.getColors().clone());
            }
            this.finish();
        }
    }

    private void sendEffectsUpdated() {
        Intent i = new Intent(this.context.getString(R.string.effectsUpdated));
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(i);
    }

    @Override
    public void onItemLongClick(View view, final int position) {

        // only the disable and add cells are excluded from editing
        if (position == 0 || (position == 1 && type == PaletteSelectType.SceneMaker))
            return;

        final int offset = type == PaletteSelectType.SceneMaker ? 2 : 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle("Modify Palette?");
        builder.setCancelable(true);
        builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes by data index and saves at once; the adapter count shrinks by one along
                // with the list.
                palettes.remove(position - offset);
                prefs.savePalettes(palettes);
                adapter.notifyDataSetChanged();
            }
        });
        builder.setPositiveButton("Edit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the palette object taken from the list, not a copy.
                Content.setEditingPalette(adapter.getItem(position - offset));
                Intent i =  new Intent(context, PaletteEditActivity.class);
                adapter.context.startActivity(i);
            }
        });
        builder.show();
    }
}
