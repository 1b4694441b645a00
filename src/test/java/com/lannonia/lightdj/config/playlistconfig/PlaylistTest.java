/*
 * Covers the playlist screens, which share the current playlist through Content and
 * LightDJSharedPreferences. One test creates a playlist from the toolbar menu and makes it current
 * by tapping its row. The other sets Content's current playlist, changes options and the initial
 * palette through PlaylistOptionsActivity and PaletteSelectActivity, then changes Scene Maker
 * advanced settings. It reads every result back from the preferences, waiting where saves happen
 * off the main thread. tearDown clears the global current playlist so the next test starts without
 * it.
 */
package com.lannonia.lightdj.config.playlistconfig;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lannonia.lightdj.Content;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.Palette;
import com.lannonia.lightdj.PaletteSelectActivity;
import com.lannonia.lightdj.PlaylistOptionsActivity;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.SMPlaylist;
import com.lannonia.lightdj.SMPlaylistOptions;
import com.lannonia.lightdj.SceneMakerAdvancedSettingsActivity;
import com.lannonia.lightdj.config.playlistconfig.model.PlaylistItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @After
    public void tearDown() {
        Content.setCurrentPlaylist(null);
    }

    /** The New menu item saves a named playlist, and tapping its row makes it current. */
    @Test
    public void newPlaylistIsSavedAndChosen() {
        // Connects the application's services before the activity is built.
        shadowOf(getMainLooper()).idle();
        PlaylistConfigActivity activity = Robolectric.buildActivity(PlaylistConfigActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The menu is read from the action bar toolbar, and its first item must be New Playlist.
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertEquals("New Playlist", menu.getItem(0).getTitle());
        activity.onOptionsItemSelected(menu.getItem(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Party");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(activity.getApplicationContext());
        ArrayList<SMPlaylist> saved = prefs.getSavedPlaylists();
        // A new playlist is appended, so it is the last saved one.
        assertEquals("Party", saved.get(saved.size() - 1).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) list.getAdapter();
        // The new playlist's row is the adapter's last item.
        int row = adapter.getItemCount() - 1;
        assertTrue(adapter.getItem(row) instanceof PlaylistItem);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();

        assertEquals("Party", prefs.getCurrentSMPlaylist().getTitle());
        // Choosing a playlist also closes the screen.
        assertTrue(activity.isFinishing());
    }

    /** Playlist options (the initial palette picked in the grid too, kept when they reopen) and Scene Maker advanced settings are saved where the player reads them. */
    @Test
    public void optionsAndAdvancedSettingsAreSaved() throws Exception {
        shadowOf(getMainLooper()).idle();
        LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(RuntimeEnvironment.getApplication());
        Content.setCurrentPlaylist(prefs.getCurrentSMPlaylist()); // as Scene Maker sets it

        PlaylistOptionsActivity options = Robolectric.buildActivity(PlaylistOptionsActivity.class).setup().get();
        options.findViewById(R.id.loopSwitch).performClick(); // loop is on by default
        options.findViewById(R.id.initialPaletteSwitch).performClick(); // picks a random palette
        Thread.sleep(500); // updatePlaylist saves on a thread of its own
        SMPlaylistOptions saved = prefs.getCurrentSMPlaylist().getOptions();
        assertFalse(saved.getLoop());
        assertNotNull(saved.getInitialPalette());

        // A colour well opens the palette grid; the palette picked there is saved with the playlist.
        ArrayList<Palette> palettes = prefs.getSavedPalettes();
        // Picks a saved palette other than the random one already set (index 1 when index 0
        // matches, otherwise 0), so the check below can only pass if the grid click saved it.
        int pick = palettes.get(0).equals(saved.getInitialPalette()) ? 1 : 0;
        options.findViewById(R.id.color1View).performClick();
        // Starts the palette grid with the intent the options screen sent, so any extras it
        // carries reach the grid.
        PaletteSelectActivity select = Robolectric.buildActivity(PaletteSelectActivity.class, shadowOf(options).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();
        ((RecyclerView) select.findViewById(R.id.rvNumbers)).findViewHolderForAdapterPosition(pick + 1).itemView.performClick();
        Thread.sleep(500);
        assertTrue(palettes.get(pick).equals(prefs.getCurrentSMPlaylist().getOptions().getInitialPalette()));
        Robolectric.buildActivity(PlaylistOptionsActivity.class).setup(); // reopened, it keeps the picked palette
        // Building the options screen again leaves Content's current playlist holding the picked
        // palette.
        assertTrue(palettes.get(pick).equals(Content.getCurrentPlaylist().getOptions().getInitialPalette()));

        SceneMakerAdvancedSettingsActivity advanced = Robolectric.buildActivity(SceneMakerAdvancedSettingsActivity.class).setup().get();
        // Turning on "always paused" saves auto-play as off.
        advanced.findViewById(R.id.smAlwaysPausedSwitch).performClick();
        advanced.findViewById(R.id.durationUpButton).performClick();
        View fineTuningUp = advanced.findViewById(R.id.fineTuningUpButton);
        // Down and up share the current uptime, so the pair is a single quick tap that raises fine
        // tuning to 1.
        long now = SystemClock.uptimeMillis();
        fineTuningUp.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        fineTuningUp.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(prefs.getSceneMakerAutoPlay());
        assertEquals(48, prefs.generateFreeEffectsList().get(0).getBeatCount()); // 3 measures of 16
        assertEquals(1, prefs.getFineTuning());
    }
}
