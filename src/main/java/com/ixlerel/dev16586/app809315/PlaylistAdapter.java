/*
 * Turns a Playlist into RecyclerView rows: getItemCount and getItem read whichever playlist
 * setPlaylist last installed, and onBindViewHolder fills a reused RowHolder from the item at that
 * position. The cache status is looked up in the statically registered cache on every bind, so a
 * row's status changes on screen only when that row is bound again. Each RowHolder reports taps
 * and context-menu requests to the two listeners, with its adapter position at the time of the
 * event.
 */
package com.ixlerel.dev16586.app809315;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen, each from the row layout it is given: the track's title and
 * description, the current track in bold, and the cache status where the shared audio cache knows
 * the track. A tap or a long press hands the row's position to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnCreateMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /** The cache file that every screen makes current in AudioCacheService. */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnCreateMenuListener menuListener;
    private final int rowLayout;
    /**
     * Replaced by setPlaylist; while it is null the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnCreateMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since any item and the current index may differ in the new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null only when there is no playlist, and then getItemCount is 0, so onBindViewHolder is
        // never asked for a position and can use the item unchecked.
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
        holder.title.setText(item.title);
        // Set in both directions because holders are reused: a row once bound as the current track
        // would otherwise stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILE);
        CacheItem.ItemStatus status = cache != null && cache.contains(item.url) ? cache.getStatus(item.url) : null;
        // No registered cache, an unknown URL and the NONE status all hide the status text.
        boolean shown = status != null && status != CacheItem.ItemStatus.NONE;
        holder.status.setText(shown ? status.name() : "");
        // GONE rather than INVISIBLE, so a row without a status takes no space for it.
        holder.status.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            status = (TextView) row.findViewById(R.id.status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not bind time, so a row that has moved since
            // binding still reports where it is now.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
