package com.lannonia.lightdj;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public class DrawingHelpers {

    public static Drawable generateSelectedColorDrawable(Context context, HSBColor color) {
        return generateSelectedColorDrawable(context, color, false);
    }

    /**
     * A round swatch in the color. A random color shows the rainbow fill, as the palette lists
     * do. With outlined, a white ring is drawn around the swatch.
     */
    public static Drawable generateSelectedColorDrawable(Context context, HSBColor color, boolean outlined) {
        if (color.random) {
            return ContextCompat.getDrawable(context, R.drawable.rainbowfill170);
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(HSBToColor(color));
        if (outlined) {
            drawable.setStroke(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    context.getResources().getDisplayMetrics())), Color.WHITE);
        }
        return drawable;
    }

    /**
     * Red, white and blue swatch for "Old Glory", in the colors its effect loop plays.
     */
    public static Drawable generateAmericaDrawable(Context context) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
                HSBToColor(new HSBColor(0)), HSBToColor(new HSBColor(500)), HSBToColor(new HSBColor(250))});
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }

    /**
     * Drawable resource id for an effect's image base name, or 0 if there is none.
     */
    public static int getImageId(Context context, String imageBase) {
        return context.getResources().getIdentifier(imageBase, "drawable", context.getPackageName());
    }

    /**
     * Decodes the resource sampled down by a power of two, keeping both sides at least as large
     * as requested.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Hue in whole degrees, saturation and brightness scaled to 0..65535, as HSBColor keeps them.
     */
    public static HSBColor ColorToHSB(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return new HSBColor(Math.round(hsv[0]) % 360, Math.round(hsv[1] * HSBColor.SAT_BRT_MAX),
                Math.round(hsv[2] * HSBColor.SAT_BRT_MAX));
    }

    public static int HSBToColor(HSBColor color) {
        return color.getNativeColor(null);
    }
}
