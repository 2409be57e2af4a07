package com.taldenix.richbrian;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.TextView;

/** SKELETON: the rows of the playlist (to be filled in). */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

    public interface PlaylistItemClickListener {
        void onItemClick(int index);
    }

    public interface PlaylistItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int index);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }

    Playlist playlist;
    private final Context context;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
                           PlaylistItemMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(new TextView(context));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((TextView) holder.itemView).setText(playlist.itemAt(position).title);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
