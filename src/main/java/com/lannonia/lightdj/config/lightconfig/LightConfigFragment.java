package com.lannonia.lightdj.config.lightconfig;

import com.lannonia.lightdj.LightDJApplication;
import com.lannonia.lightdj.MBLightService;
import com.lannonia.lightdj.config.fragments.AbstractFragment;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The light selection list: Nanoleafs, entertainment areas and lights as MBLightService builds
 * them.
 */
public class LightConfigFragment extends AbstractFragment {

    /**
     * @param columns not used: the list is linear
     */
    public static LightConfigFragment newInstance(int columns) {
        return new LightConfigFragment();
    }

    @Override
    protected FlexibleAdapter<AbstractFlexibleItem> createAdapter(Object listeners) {
        // Before the light service is bound the list starts empty; the host's receivers refill it.
        List<AbstractFlexibleItem> items = new ArrayList<>();
        MBLightService lightService = ((LightDJApplication) requireActivity().getApplicationContext()).getLightService();
        if (lightService != null) {
            lightService.createLightConfigDatabase();
            items = lightService.getDatabaseList();
        }
        return new ComplexLightConfigAdapter(items, listeners);
    }
}
