package com.lannonia.lightdj.config.scenemaker;

import com.lannonia.lightdj.Content;
import com.lannonia.lightdj.config.fragments.AbstractFragment;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

/**
 * The effects of the current Scene Maker playlist.
 */
public class SceneMakerConfigFragment extends AbstractFragment {

    /**
     * @param columns not used: the list is linear
     */
    public static SceneMakerConfigFragment newInstance(int columns) {
        return new SceneMakerConfigFragment();
    }

    @Override
    protected FlexibleAdapter<AbstractFlexibleItem> createAdapter(Object listeners) {
        // No stable ids: two rows can share an effect instance and so an item id.
        return new FlexibleAdapter<>(Content.createSceneMakerConfigDatabase(), listeners);
    }

    public void smoothScrollToPosition(int position) {
        mRecyclerView.smoothScrollToPosition(position);
    }
}
