/*
 * Binds each playlist position to a row with a title and an optional description, and marks the
 * current track with the activated state. Clicks and context-menu requests pass the holder's
 * adapter position to the two listeners. For a downloadable, non-stream track the adapter then
 * reads that track's record from the audio cache and adds actions matching its download and
 * playback state. setPlaylist swaps the data and redraws every row.
 */
package com.elnovan.melbourne;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a station's playlist, one row per track: its title, its description, and the current
 * track highlighted. A tap plays the row through the ItemClickListener; a long press opens the
 * row's context menu, which the ContextMenuListener fills. A downloadable row also gets the cache
 * actions for its cache state: the menu group is the action, the item id the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public Object getItem(int position) {
        // Returns Object, so callers cast it to AudioItem.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout must contain views with the ids title and description.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // A missing item still binds, with blank texts and the description hidden.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        holder.description.setVisibility(item != null && item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        // Activated lets the row's state-list background highlight the current track; binding runs
        // only when the count is positive, so playlist is not null here.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() is RecyclerView.NO_POSITION (-1) while an update is pending,
            // and that value reaches the listener unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            // The listener's own items come first, and the cache actions are appended after them.
            menuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = (AudioItem) getItem(position);
            if (item != null && item.isDownloadable() && !item.type.isStream()) {
                addCacheActions(menu, position, item);
            }
        }
    }

    private void addCacheActions(ContextMenu menu, int position, AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Without a loaded cache the track counts as uncached, with state NONE and not downloaded,
        // so the download actions appear.
        CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        CacheItem.CacheState state = cached.state;

        // The first block chooses by download state and the second by playback state, each on its
        // own: a downloaded track that is PAUSED gets play and delete plus resume, stop and
        // restart.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (!cached.downloaded) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        } else if (state == CacheItem.CacheState.PAUSED) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }
}
