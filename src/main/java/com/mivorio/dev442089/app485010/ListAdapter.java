/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu. Row holders pass
 * clicks and menu creation back through the two listeners, using the row's adapter position.
 * addRowActions reads the download state from the cache map named after the context's class and
 * the playback state from the playlist, both at the moment of the long press. Rows read the
 * playlist only when they are bound, so setPlaylist rebinds every row.
 */
package com.mivorio.dev442089.app485010;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist rows of the audio screens. A row shows the track's title and description and is
 * activated when it is the playlist's current track. A click goes to the screen's onRowClick; a
 * long press builds the row's context menu through the screen, then adds the row actions (groups
 * 11 to 19) that apply to the row, each with itemId = position.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.RowHolder>
{
    public interface OnRowClickListener
    {
        void onRowClick(int position);
    }

    public interface OnRowContextMenuListener
    {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    /**
     * Inflates the rows, and its class name chooses the cache map in addRowActions.
     */
    private final Context context;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener menuListener;
    /**
     * The layout resource for one row; it must contain R.id.row_title and R.id.row_description,
     * because RowHolder sets text on both.
     */
    private final int rowLayout;
    /**
     * May be null; the list is then empty and getItem returns null.
     */
    private Playlist playlist;

    public ListAdapter(Context context, OnRowClickListener clickListener,
        OnRowContextMenuListener menuListener, Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, so the row count and the activated row follow the new list.
        notifyDataSetChanged();
    }

    /** Null without a playlist or for a position outside it. */
    public AudioItem getItem(int position)
    {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);

        holder.title.setText(item == null ? null : item.title);
        holder.description.setText(item == null ? null : item.description);
        // Set on every bind, so a recycled holder does not keep the activation of the row it
        // showed before.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    /**
     * The cache and playback actions of the row. A downloadable file that is not cached offers
     * download (and play); a queued or running download can be cancelled; a cached file can be
     * deleted. The current track offers pause while it plays, and stop and restart while it plays
     * or is paused; any other row offers play.
     */
    void addRowActions(ContextMenu menu, int position)
    {
        // A null item covers both a missing playlist and a stale position, so the code below can
        // use playlist without its own null check.
        AudioItem item = getItem(position);

        if (item == null)
            return;

        // The map is found by a file name built from the context's class: a screen class X uses
        // "X_cache.dat". When no such map is open, every row counts as not cached.
        AudioCacheMap cache = AudioCacheService.getMap(context.getClass().getSimpleName() + "_cache.dat");
        CacheItem.State cacheState = cache == null ? CacheItem.State.NONE : cache.getState(item.uri);

        // At most one cache action is offered: a pending download can only be cancelled, a cached
        // file can only be deleted, and download appears only for a downloadable non-live item
        // that has neither.
        if (cacheState == CacheItem.State.QUEUED || cacheState == CacheItem.State.DOWNLOADING)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        else if (cache != null && cache.hasFile(item.uri))
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
        else if (item.isDownloadable() && !item.source.isLiveStream())
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }

        boolean current = playlist.isCurrentIndex(position);
        // Only the current row carries a playback state; every other row is treated as not
        // playing.
        AudioService.PlaybackState state = current ? playlist.playbackState : null;

        // For example, a Paused current row gets play (15), stop (17) and restart (18); a Stopped
        // current row or any other row gets play only.
        if (state == AudioService.PlaybackState.Playing)
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        else menu.add(15, position, 0, R.string.audio_context_menu_play);

        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)
        {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            description = (TextView)row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is changing,
            // and the listener receives it unchanged.
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();

            // The screen's own items come first, then the row actions; with position -1,
            // addRowActions adds nothing because getItem returns null.
            menuListener.onCreateRowContextMenu(menu, position);
            addRowActions(menu, position);
        }
    }
}
