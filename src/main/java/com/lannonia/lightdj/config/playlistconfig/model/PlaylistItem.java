/*
 * Renders one saved Scene Maker playlist as a row that can be dragged but not swiped, inside a
 * header section. bindViewHolder copies the playlist into the reused view holder and reads the
 * hosting PlaylistConfigActivity's delete flag to show or hide the delete button. The holder's
 * click handlers then act on that copied playlist. Rename and delete write their change through
 * the shared preferences and rebuild the adapter's whole data set from them. A plain tap saves the
 * playlist as the current one and finishes the activity.
 */
package com.lannonia.lightdj.config.playlistconfig.model;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lannonia.lightdj.Content;
import com.lannonia.lightdj.LightDJSharedPreferences;
import com.lannonia.lightdj.R;
import com.lannonia.lightdj.SMPlaylist;
import com.lannonia.lightdj.config.lightconfig.model.AbstractItem;
import com.lannonia.lightdj.config.playlistconfig.PlaylistConfigActivity;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * One saved playlist. A tap makes it the current Scene Maker playlist and closes the screen; the
 * row buttons rename it, or delete it once the host has turned delete buttons on.
 */
public class PlaylistItem extends AbstractItem<PlaylistItem.PlaylistViewHolder>
        implements ISectionable<PlaylistItem.PlaylistViewHolder, HeaderItem> {

    /**
     * The playlist this row shows. It is handed to the view holder on every bind, since holders
     * are reused across rows.
     */
    private final SMPlaylist playlist;
    private HeaderItem header;

    public PlaylistItem(String id, SMPlaylist playlist, HeaderItem header) {
        super(id);
        this.playlist = playlist;
        this.header = header;
        // Dragging starts from the row_handle view that the view holder registers as its drag
        // handle.
        setDraggable(true);
        setSwipeable(false);
    }

    @Override
    public HeaderItem getHeader() {
        return header;
    }

    @Override
    public void setHeader(HeaderItem header) {
        this.header = header;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.recycler_playlist_item;
    }

    @Override
    public PlaylistViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new PlaylistViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, PlaylistViewHolder holder, int position, List<Object> payloads) {
        // A recycled holder gets its playlist replaced here, so the handlers wired once in the
        // constructor act on the row currently shown.
        holder.playlist = playlist;
        holder.title.setText(getName());
        holder.subtitle.setText(getSubtitle());
        // The cast assumes the row is shown inside PlaylistConfigActivity; any other host context
        // throws ClassCastException. The flag is read on each bind, so a change only shows once
        // rows are rebound.
        boolean deleting = ((PlaylistConfigActivity) holder.itemView.getContext()).isDeleteButtonsEnabled();
        holder.deleteButton.setVisibility(deleting ? View.VISIBLE : View.GONE);
    }

    static final class PlaylistViewHolder extends FlexibleViewHolder {
        final TextView title;
        final TextView subtitle;
        final ImageButton deleteButton;
        /**
         * Not final because bindViewHolder sets it; it is null until the first bind.
         */
        SMPlaylist playlist;

        /**
         * Looks up the row's views once and wires the rename and delete buttons; taps on the row
         * itself reach onClick through FlexibleViewHolder.
         */
        PlaylistViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            deleteButton = view.findViewById(R.id.deleteButton);
            setDragHandleView(view.findViewById(R.id.row_handle));
            view.findViewById(R.id.renameButton).setOnClickListener(v -> rename(v.getContext()));
            // The item is not removed from the adapter directly; the list is rebuilt from the
            // preferences after the delete.
            deleteButton.setOnClickListener(v -> {
                LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(v.getContext().getApplicationContext());
                prefs.deletePlaylist(playlist);
                refreshList(prefs);
            });
        }

        /**
         * The dialog is pre-filled with the current title. OK writes the entered text as the title
         * of the matching saved playlist and saves the whole list back; Cancel changes nothing.
         */
        private void rename(final Context context) {
            final EditText input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(playlist.getTitle());
            new AlertDialog.Builder(context)
                    .setTitle("Rename Playlist")
                    .setMessage("Please enter a new name for this playlist:")
                    .setView(input)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                        LightDJSharedPreferences prefs = LightDJSharedPreferences.getInstance(context.getApplicationContext());
                        // Holding the preferences instance's lock makes the read, change and save
                        // of the list one step against any other code that synchronizes on the
                        // same instance.
                        synchronized (prefs) {
                            ArrayList<SMPlaylist> playlists = prefs.getSavedPlaylists();
                            // Saved playlists match on title and timestamp, so find it before the
                            // title changes.
                            int index = playlists.indexOf(playlist);
                            // If the playlist is no longer saved, nothing is written, but the list
                            // below is still refreshed.
                            if (index >= 0) {
                                // The title is set on the element taken from the saved list, which
                                // is the list written back.
                                playlists.get(index).setTitle(input.getText().toString());
                                prefs.saveSceneMakerPlaylists(playlists);
                            }
                        }
                        refreshList(prefs);
                    })
                    .show();
        }

        /**
         * Replaces the whole data set with items freshly built from the preferences, so rows and
         * headers match what is saved.
         */
        private void refreshList(LightDJSharedPreferences prefs) {
            mAdapter.updateDataSet(Content.createPlaylistConfigDatabase(prefs));
        }

        @Override
        public void onClick(View view) {
            // Scene Maker reads the current playlist from prefs when it resumes, and applies the
            // playlist's load options at its next start.
            LightDJSharedPreferences.getInstance(view.getContext().getApplicationContext()).saveCurrentSMPlaylist(playlist);
            Content.setPerformPlaylistLoadAtNextAction(true);
            // The adapter's base click handling runs before finish closes the screen.
            super.onClick(view);
            ((Activity) view.getContext()).finish();
        }
    }
}
