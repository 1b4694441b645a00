/*
 * Shows the LIFX troubleshooting layout and switches its image between its natural size and
 * filling the screen on each tap. The isImageFitToScreen flag records which of the two layouts is
 * current, so every click flips it and applies the other set of layout params.
 */
package com.lannonia.lightdj;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class LIFXTroubleshootingActivity extends AppCompatActivity {

    private ImageView imageView;
    /**
     * Starts false, so the first tap enlarges the image.
     */
    private boolean isImageFitToScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lifxtroubleshooting);
        imageView = findViewById(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wrap-content with adjusted view bounds keeps the aspect ratio, while
                // match-parent with FIT_XY stretches the image over the whole parent.
                if (isImageFitToScreen) {
                    isImageFitToScreen = false;
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    imageView.setAdjustViewBounds(true);
                } else {
                    isImageFitToScreen = true;
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            }
        });
    }
}
