package com.lannonia.lightdj.lightconfig.fragments;

import java.util.List;

/**
 * Allows list to tell the fragment what object it selected without having to send it the selected list item
 */
public interface OnParameterSelectedListener {

    /**
     * Reports a pick by position, section and item index, not by the object itself.
     */
    void onParameterSelected(int position, int section, int item);

    List<?> getReferenceList();

}
