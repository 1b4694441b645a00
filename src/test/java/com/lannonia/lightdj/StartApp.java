/*
 * Launches WelcomeActivity under Robolectric with native graphics and lets the main looper settle.
 * It then walks the window's view tree, printing the text of each shown, non-empty TextView.
 * Finally it draws the same decor view into a bitmap and writes it as a PNG, so the printed texts
 * and the image come from one screen.
 */
package com.lannonia.lightdj;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the README's start command: Robolectric starts the launcher, and this prints
 * the texts of the screen it shows and saves a PNG of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        WelcomeActivity launcher = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Runs work posted during setup, so the views are laid out before they are read, measured
        // and drawn.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = launcher.getWindow().getDecorView();
        printTexts(root);
        // Bitmap.createBitmap rejects a zero width or height, so an unmeasured root still gets a
        // 1×1 bitmap instead of an exception.
        Bitmap screen = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(screen));
        // FileOutputStream does not create directories, so this fails unless target already
        // exists.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start-screen.png");
    }

    private void printTexts(View view) {
        // isShown also checks every ancestor's visibility, so texts inside hidden containers are
        // skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("screen text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
