/*
 * Binds each row to playlist.itemAt of its position and sends taps and long presses through a
 * Holder to the two listeners given at construction. Rows read the playlist only when they are
 * bound, so the bold title and background of the current row change when rows are rebound, as
 * setPlaylist does for all of them. On a long press the menu listener adds its own entries first,
 * and then addTrackEntries adds the track entries.
 */
package com.taldenix.richbrian;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist. A row shows its track's title and description and highlights the
 * current track; a tap plays the track, a long press opens its context menu. The menu is the
 * activity's context menu, so the entries chosen reach the activity's onContextItemSelected,
 * each with its action as the group id and the row index as the item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

    public interface PlaylistItemClickListener {
        void onItemClick(int index);
    }

    public interface PlaylistItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int index);
    }

    /**
     * There is one Holder per visible row, and it listens for that row's clicks and context menu,
     * so the position is read when the event happens rather than when the row was bound.
     */
    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        Holder(View view) {
            super(view);
            titleView = view.findViewById(R.id.playlist_row_title);
            descriptionView = view.findViewById(R.id.playlist_row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or laid out, and the listener receives that value as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            menuListener.onCreateItemMenu(menu, index);
            // With index -1 no track entries are added, because itemAt returns null.
            addTrackEntries(menu, index);
        }
    }

    /**
     * May be null; getItemCount then reports no rows, so onBindViewHolder is not reached.
     */
    Playlist playlist;
    private final Context context;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemMenuListener menuListener;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
                           PlaylistItemMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in length and in its current track.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        boolean current = playlist.isCurrentIndex(position);
        // Texts, typeface and background are set on every bind, for current and other rows alike,
        // because holders are reused for other positions.
        holder.titleView.setText(item != null ? item.title : null);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item != null ? item.description : null);
        holder.itemView.setBackgroundColor(current
                ? ContextCompat.getColor(context, R.color.playlist_current_row) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Adds the entries that Audio270843.onContextItemSelected handles in groups 11 to 19, each
     * only where its handler can act on the row.
     */
    private void addTrackEntries(ContextMenu menu, int index) {
        AudioItem item = playlist != null ? playlist.itemAt(index) : null;
        if (item == null) {
            return;
        }
        // menu.add takes a group, an item id, an order and a title: the group names the action and
        // the item id carries the row index.
        menu.add(14, index, 0, R.string.playlist_menu_play);
        // The cache and download entries appear only for downloadable tracks that are not live.
        if (item.isDownloadable() && !item.type.isLive()) {
            menu.add(15, index, 0, R.string.playlist_menu_play_from_cache);
            menu.add(11, index, 0, R.string.playlist_menu_download);
            menu.add(12, index, 0, R.string.playlist_menu_store_in_cache);
            menu.add(13, index, 0, R.string.playlist_menu_cancel_download);
            menu.add(19, index, 0, R.string.playlist_menu_delete_local_file);
        }
        // Playback entries appear only on the current row: pause while Playing, stop while Playing
        // or Paused, and rewind in any state.
        if (playlist.isCurrentIndex(index)) {
            AudioService.PlaybackState state = playlist.playbackState;
            if (state == AudioService.PlaybackState.Playing) {
                menu.add(16, index, 0, R.string.playlist_menu_pause);
            }
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
                menu.add(17, index, 0, R.string.playlist_menu_stop);
            }
            menu.add(18, index, 0, R.string.playlist_menu_rewind);
        }
    }
}
