package com.lannonia.lightdj;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.core.graphics.ColorUtils;

/** How well a view stands out from what it is drawn on; the calling test runs in GraphicsMode NATIVE. */
public final class Contrast {
    private Contrast() {
    }

    /**
     * Draws the view's window and returns the highest contrast ratio (1 to 21) between a pixel of
     * the view and the pixel just inside its top-left corner, where what it stands on shows.
     */
    public static double of(View view) {
        View root = view.getRootView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int ground = screen.getPixel(at[0] + 1, at[1] + 1);
        double best = 1;
        for (int x = at[0]; x < at[0] + view.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + view.getHeight(); y++) {
                best = Math.max(best, ColorUtils.calculateContrast(screen.getPixel(x, y), ground));
            }
        }
        return best;
    }
}
