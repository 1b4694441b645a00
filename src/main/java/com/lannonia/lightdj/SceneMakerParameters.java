/*
 * Wraps the playlists handed to SceneMakerPlayer.runInstructions by
 * SceneMakerController.runPlaylists, with equality and hashing based on the playlist sequence.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;

class SceneMakerParameters
{
    /**
     * The empty list is replaced by whatever the constructor receives; a null argument makes
     * equals and hashCode throw.
     */
    private ArrayList<SMPlaylist> playlists = new ArrayList<SMPlaylist>();

    SceneMakerParameters(ArrayList<SMPlaylist> playlists)
    {
        this.playlists = playlists;
    }

    public ArrayList<SMPlaylist> getPlaylists()
    {
        return playlists;
    }

    public void setPlaylists(ArrayList<SMPlaylist> playlists) {
        this.playlists = playlists;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof SceneMakerParameters == false) return false;

        SceneMakerParameters other = (SceneMakerParameters) obj;

        //the two objects are only equal if each of the objects within the playlists match up
        if(playlists.size() == other.playlists.size())
        {
            boolean allEffectsAreEqual = true;
            for(int x = 0; x < playlists.size(); x++)
            {
                // Uses ==, so playlists count as matching only when both sides hold the same
                // SMPlaylist objects at the same index; content-equal copies do not match.
                allEffectsAreEqual = allEffectsAreEqual && (playlists.get(x) == other.playlists.get(x));
            }
            return allEffectsAreEqual;
        }

        return false;
    }
    @Override
    public int hashCode()
    {
        int hash = 1;

        for(int x = 0; x < playlists.size(); x++)
        {
            // Order matters: for two playlists with hash codes h0 and h1 the result is (1*37 +
            // h0)*37 + h1, and an empty list gives 1.
            hash = hash * 37 + playlists.get(x).hashCode();
        }

        return hash;
    }
}
