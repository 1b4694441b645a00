package com.lannonia.lightdj.config.fragments;

import java.util.List;

/**
 * Listener that collects the information when a selection between bulb parameter (Hue, Sat or Bri)
 * has finished.
 */
public interface OnParameterSelectedListener {

    /**
     * A parameter selection between bulb Hue, Sat or Bri was successfully done.
     *
     * @param position                  The position of the item
     * @param selectedParameterPosition The selected parameter position
     * @param selectedValue             The selected value of the parameter
     */
    void onParameterSelected(int position, int selectedParameterPosition, int selectedValue);

    /**
     * The element type is unspecified, so callers must know and cast the element type themselves.
     */
    List<?> getReferenceList();
}
