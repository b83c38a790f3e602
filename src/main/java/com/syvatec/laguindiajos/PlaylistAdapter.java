/*
 * Binds each track of a Playlist to a row that shows its title, in bold and with a now-playing
 * marker when its index is the playlist's current index. Taps and context-menu creation go to two
 * listeners along with the row's adapter position. setPlaylist swaps the data and redraws every
 * row, and a null playlist shows no rows. The rows read the playlist when they are bound, so a
 * moved cursor shows only once the adapter is notified.
 */
package com.syvatec.laguindiajos;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: each shows its track's title, the current track marked. A tap plays the
 * track and a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        /**
         * trackIndex is the adapter position, which matches the playlist index because rows map
         * one to one. It may be RecyclerView.NO_POSITION (-1) while a row is being removed.
         */
        void onTrackClick(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Protected so that subclasses can read it; setPlaylist changes it and refreshes the rows.
     */
    protected Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since no finer change information is kept.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(this.inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        // For a position with no item, getItem's null shows an empty title instead of throwing.
        holder.title.setText(item != null ? item.title : "");
        boolean current = this.playlist.isCurrentIndex(position);
        // Style and marker are set on every bind, because recycled holders would otherwise keep an
        // earlier row's look.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // INVISIBLE rather than GONE, so the row keeps the marker's space and its title does not
        // shift.
        holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The row's context menu is built by the activity (View.OnCreateContextMenuListener), so a
     * long press, or Activity.openContextMenu on the row, shows it and the choice reaches the
     * activity's onContextItemSelected.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView nowPlaying;

        TrackViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.nowPlaying = (TextView) itemView.findViewById(R.id.now_playing);
            // The holder itself handles its row's clicks and context-menu creation.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is built at the moment it opens, with the row's position at that time.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
