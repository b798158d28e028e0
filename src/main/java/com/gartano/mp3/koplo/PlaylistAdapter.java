/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates the given row layout and
 * wires the row's click and context-menu callbacks, and onBindViewHolder fills the title and the
 * state mark each time a row is bound. setPlaylist can swap the playlist at any time and forces a
 * full rebind, and a null playlist shows an empty list. Row holders are inner classes so they can
 * reach the adapter's two listeners. They read the position only when the event happens, so a row
 * moved after binding still reports where it is now.
 */
package com.gartano.mp3.koplo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track title, and the current track carries a mark of the
 * player state. A tap goes to the ItemClickListener and a long press opens a context menu that
 * the ContextMenuListener fills, both with the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it. It may be null, and then getItemCount is 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No finer-grained change is known here, so every row is rebound and the state mark moves
        // to the new current index.
        notifyDataSetChanged();
    }

    /** Null for a position without an item. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        // A value of 0 clears the image, so a recycled row that carried the current track's mark
        // loses it when it is bound to another position.
        int mark = 0;
        // playlist cannot be null here: a null playlist makes getItemCount 0, so no row is bound.
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Paused:
                    mark = R.drawable.ic_pause;
                    break;
                case Stopped:
                    mark = R.drawable.ic_stop;
                    break;
                // Every state other than Paused and Stopped shows the play mark.
                default:
                    mark = R.drawable.ic_play;
                    break;
            }
        }
        holder.state.setImageResource(mark);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION while an update is pending or after
            // the row was removed, and that value is passed on unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
