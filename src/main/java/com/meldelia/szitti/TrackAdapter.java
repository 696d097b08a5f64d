/*
 * Binds rows from a Playlist that setPlaylist can replace at any time. Taps and long presses in
 * each row's view holder are passed to the two listeners with the row's adapter position. Binding
 * reads each item and the current index from the playlist, so rows are only as fresh as the last
 * notify call.
 */
package com.meldelia.szitti;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows the playlist's tracks, one row each, with the current track marked. */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    /** Told when a row is tapped. */
    public interface ClickListener {
        void onItemClick(int position);
    }

    /** Fills a row's context menu. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null, in which case getItemCount reports no rows and no binding happens.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final ClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int currentRowColor;

    public TrackAdapter(Context context, ClickListener clickListener,
        ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        // Resolved once here, so a theme change after construction does not recolour the marked
        // row.
        this.currentRowColor = ContextCompat.getColor(context, R.color.current_row);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row because the whole list may differ.
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        return new TrackViewHolder(inflater.inflate(R.layout.track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // A null item gives a blank row rather than a failure.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // The background is set on every bind because holders are reused; otherwise a recycled row
        // would keep an old highlight.
        holder.itemView.setBackgroundColor(
            playlist.isCurrentIndex(position) ? currentRowColor : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            // A long press opens the row's context menu; the activity handles the chosen item.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the data has changed
            // but layout has not yet run, and the listener receives that value as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rule as for taps applies; the listener adds entries to the menu,
            // and the activity handles the chosen one.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
