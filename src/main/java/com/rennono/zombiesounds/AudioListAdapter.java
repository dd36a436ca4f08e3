/*
 * Binds a Playlist to a RecyclerView, one row per track. Each bind reads the title, the current
 * index and the player state straight from the playlist, so changes show only after a notify call
 * such as the one setPlaylist makes. Taps and long presses go to the two listeners with the row's
 * adapter position.
 */
package com.rennono.zombiesounds;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The list of a playlist's tracks: a row a track, showing its title, which row is current and
 * whether it plays. A tap selects the track; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder>
{
    public interface OnTrackSelectedListener
    {
        void onTrackSelected(int index);
    }

    public interface OnTrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null; the count is then 0 and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.context = context;
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in length and current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index)
    {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed so the row's layout params are resolved.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // No null check is needed: rows are bound only for positions below getItemCount, which is
        // 0 without a playlist.
        boolean current = playlist.isCurrentIndex(position);
        // 0 is fully transparent, which clears the highlight from a recycled row that was current
        // before.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
        // Shown only when the row is current and the player is Playing; Preparing, Paused or
        // Stopped hide it.
        holder.playingIndicator.setVisibility(current && playlist.playerState == AudioService.State.Playing ? View.VISIBLE : View.GONE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final View playingIndicator;

        TrackViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            playingIndicator = itemView.findViewById(R.id.playing_indicator);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition gives the row's position now, not at bind time, and is
            // RecyclerView.NO_POSITION during some layout changes; the listener receives it as it
            // is.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // Same position rule as for taps; the listener fills the menu for that track.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
