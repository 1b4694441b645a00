/*
 * Builds the about screen through view binding, shows the build's version name, and makes two text
 * rows open the troubleshooting and licences screens.
 */
package com.lannonia.lightdj;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lannonia.lightdj.databinding.ActivityAboutBinding;

/**
 * Shows the app version and links to LIFX troubleshooting and the open source licences.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityAboutBinding binding = ActivityAboutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.versionLabel.setText(BuildConfig.VERSION_NAME);
        // Each tap starts the target activity on top of this one with no extras, so Back returns
        // here.
        binding.lifxNotConnecting.setOnClickListener(v -> startActivity(new Intent(this, LIFXTroubleshootingActivity.class)));
        binding.textView13.setOnClickListener(v -> startActivity(new Intent(this, LicensesActivity.class)));
    }
}
