/*
 * Binds a Playlist to a RecyclerView: each row shows the item's title, a status line built from
 * the cache state's display text, and an activated look for the playlist's current item. Clicks
 * and context-menu requests go to the two listeners with the row's adapter position. setPlaylist
 * and setCacheApi swap the source and rebind every row.
 */
package com.mivorio.dev94720.app323790;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** One row per item of a {@link Playlist}: the title and, with a cache, the item's cache status. */
public class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int index);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;
    /**
     * May be null; rows then show no status line.
     */
    private CacheApi cacheApi;

    public AudioItemAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist, CacheApi cacheApi) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheApi = cacheApi;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every visible row, since any item may have changed.
        notifyDataSetChanged();
    }

    public void setCacheApi(CacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Null when there is no playlist; binding then shows an empty title.
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.podcast_item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText((item != null) ? item.title : null);
        String status = "";
        if ((cacheApi != null) && (item != null)) {
            // The state comes from the cache by the item's uri, so a row changes only when the
            // adapter is notified again.
            status = cacheApi.getState(item.uri).getDisplayText(context);
        }
        holder.statusView.setText(status);
        // GONE rather than INVISIBLE, so a row with empty status text leaves no gap for it.
        holder.statusView.setVisibility((status.length() > 0) ? View.VISIBLE : View.GONE);
        // The activated state lets the row layout highlight the playlist's current item.
        holder.itemView.setActivated((playlist != null) && playlist.isCurrent(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            statusView = (TextView) itemView.findViewById(R.id.item_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row is being
            // removed or not yet laid out, and the listener receives it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is filled by the listener, which gets the same adapter position, possibly
            // -1.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
