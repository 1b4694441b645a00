package com.lannonia.lightdj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannonia.lightdj.databinding.ActivityEditEffectBinding;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

/**
 * Edits the primary (color 1) and secondary (color 2) colors of Content's editing effect, the
 * effect object held in the current playlist. Each change is broadcast as effectsUpdated; the
 * Scene Maker screen saves the playlist when it hears it.
 */
public class EditEffectActivity extends AppCompatActivity {

    private ActivityEditEffectBinding binding;
    private Effect effect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityEditEffectBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        effect = Content.getEditingEffect();

        // America plays fixed colors, so it only shows them.
        if (effect.getType() == EffectType.America) {
            binding.color1EditLayout.setVisibility(View.GONE);
            binding.color2EditLayout.setVisibility(View.GONE);
            binding.imageView13.setImageDrawable(DrawingHelpers.generateAmericaDrawable(this));
            return;
        }
        binding.oldGloryLayout.setVisibility(View.GONE);
        // One-color effects have no secondary color.
        if (effect.getSecondaryColor(true) == null) {
            binding.color2EditLayout.setVisibility(View.GONE);
        }

        binding.swatch1Button.setOnClickListener(v -> openColorPicker(0));
        binding.swatch2Button.setOnClickListener(v -> openColorPicker(1));
        binding.color1RandomButton.setOnClickListener(v -> setColorFromIndex(new HSBColor(501), 0));
        binding.color2RandomButton.setOnClickListener(v -> setColorFromIndex(new HSBColor(501), 1));
        binding.color1OffButton.setOnClickListener(v -> setColorFromIndex(HSBColor.getHsbOff(), 0));
        binding.color2OffButton.setOnClickListener(v -> setColorFromIndex(HSBColor.getHsbOff(), 1));

        setColorSwatches();
    }

    /**
     * Index 0 is the primary color, 1 the secondary, as Effect.setColorFromIndex takes them.
     */
    private void setColorFromIndex(HSBColor color, int index) {
        effect.setColorFromIndex(color, index);
        setColorSwatches();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getString(R.string.effectsUpdated)));
    }

    private void setColorSwatches() {
        binding.swatch1Button.setImageDrawable(DrawingHelpers.generateSelectedColorDrawable(this, effect.getPrimaryColor(true)));
        if (effect.getSecondaryColor(true) != null) {
            binding.swatch2Button.setImageDrawable(DrawingHelpers.generateSelectedColorDrawable(this, effect.getSecondaryColor(true)));
        }
    }

    private void openColorPicker(final int index) {
        HSBColor initialColor = index == 0 ? effect.getPrimaryColor(true) : effect.getSecondaryColor(true);

        ColorPickerDialog.Builder builder = new ColorPickerDialog.Builder(this)
                .setTitle("Choose color")
                .setPositiveButton("ok", new ColorEnvelopeListener() {
                    @Override
                    public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                        setColorFromIndex(DrawingHelpers.ColorToHSB(envelope.getColor()), index);
                    }
                })
                .setNegativeButton("cancel", (dialog, which) -> dialog.dismiss())
                .attachBrightnessSlideBar(true);
        // An off or random color does not seed the picker; white stands in for it.
        builder.getColorPickerView().setInitialColor(DrawingHelpers.HSBToColor(initialColor.off || initialColor.random ? new HSBColor(500) : initialColor));
        builder.show();
    }
}
