/*
 * Shows a playlist's tracks as a RecyclerView list of titles, one plain TextView per row.
 * setTracks rebuilds the list from the playlist's parallel title and file arrays and redraws
 * everything. Binding gives each row a tap listener and a long-press listener, and both pass that
 * row's AudioItem to the PlayerScreen.
 */
package com.caldedex.djfullbass;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The track list of a player screen: one title a cell. A tap asks the screen to play the track, a
 * long press to show its info.
 */
final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder> {

    static final class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }

    private final PlayerScreen screen;
    final List<AudioItem> tracks = new ArrayList<>();

    TrackAdapter(PlayerScreen screen) {
        this.screen = screen;
    }

    /**
     * Lists the playlist's tracks, whose files are resolved against the track server's URL.
     */
    void setTracks(Playlist playlist, String serverUrl) {
        tracks.clear();
        // The loop is bounded by files.length and also reads titles[i], so titles must be at least
        // as long as files. A null playlist leaves the list empty.
        for (int i = 0; playlist != null && i < playlist.files.length; i++) {
            tracks.add(new AudioItem(playlist.titles[i], serverUrl + playlist.files[i]));
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TextView view = new TextView(parent.getContext());
        // Converts 16 dp to pixels, e.g. 32 px at density 2.0.
        final int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(18);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final AudioItem item = tracks.get(position);
        ((TextView) holder.itemView).setText(item.title);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                screen.onTrackClick(item);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                screen.onTrackLongClick(item);
                // Returning true consumes the long press, so no tap is delivered after it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }
}
