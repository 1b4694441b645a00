package com.lannonia.lightdj;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public class Util {

    /**
     * How many columns of the given width in dp fit across the screen, rounded to the nearest.
     */
    public static int calculateNoOfColumns(Context context, float columnWidthDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        return (int) (screenWidthDp / columnWidthDp + 0.5f);
    }

    /**
     * Splits the list, in order, into the given number of parts whose sizes differ by at most one.
     * Empty parts are left out, so a list shorter than parts gives one part per element.
     */
    public static <T> List<List<T>> chopIntoParts(List<T> list, int parts) {
        List<List<T>> result = new ArrayList<>();
        int size = list.size();
        for (int i = 0; i < parts; i++) {
            int from = i * size / parts;
            int to = (i + 1) * size / parts;
            if (to > from) {
                result.add(new ArrayList<>(list.subList(from, to)));
            }
        }
        return result;
    }
}
