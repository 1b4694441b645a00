/*
 * Shows the saved playlists as a linear list. The adapter is built from the playlist items that
 * Content derives from the app-wide preferences, and PlaylistConfigAdapter receives the listeners
 * that the base fragment passes in.
 */
package com.lannonia.lightdj.config.playlistconfig;

import com.lannonia.lightdj.Content;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.config.fragments.AbstractFragment;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

/**
 * The saved Scene Maker playlists.
 */
public class PlaylistConfigFragment extends AbstractFragment {

    /**
     * @param columns not used: the list is linear
     */
    public static PlaylistConfigFragment newInstance(int columns) {
        return new PlaylistConfigFragment();
    }

    @Override
    protected FlexibleAdapter<AbstractFlexibleItem> createAdapter(Object listeners) {
        // requireContext throws if the fragment is not attached, so createAdapter must run while
        // it is.
        LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(requireContext().getApplicationContext());
        return new PlaylistConfigAdapter(Content.createPlaylistConfigDatabase(prefs), listeners);
    }
}
