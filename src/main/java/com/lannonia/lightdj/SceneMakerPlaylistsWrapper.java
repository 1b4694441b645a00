/*
 * Holds a playlist list by reference; the getter returns the same list passed in.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;

class SceneMakerPlaylistsWrapper
{
    private ArrayList<SMPlaylist> playlists;

    SceneMakerPlaylistsWrapper(ArrayList<SMPlaylist> playlists)
    {
        this.playlists = playlists;
    }

    ArrayList<SMPlaylist> getPlaylists()
    {
        return playlists;
    }
}
