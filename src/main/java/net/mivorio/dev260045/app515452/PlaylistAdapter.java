/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the layout id given at
 * construction and shows the track's title (its address when the title is empty), its description
 * (hidden when empty) and one status line. For the playlist's current track the status comes from
 * the player state; otherwise it comes from what the shared audio cache holds for the track's
 * address. Taps and context-menu creation on a row go to the two listeners with the row's adapter
 * position, and setPlaylist swaps the data and redraws every row.
 */
package net.mivorio.dev260045.app515452;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the station's row layout (title, description and
 * status: how the current track plays, or what the audio cache holds of the track), and passes
 * taps and context-menu requests on to the screen by position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache file that every station screen makes current in the cache service. */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";

    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    private final LayoutInflater inflater;
    /**
     * May be null. getItemCount then reports 0, so onBindViewHolder, which reads it without a
     * check, is not called.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // 0 means no status; otherwise it holds a string resource id. Example: the current track
        // while paused gets status_paused and the cache is not read, while any other track whose
        // cache entry is downloaded gets status_downloaded.
        int status = 0;
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILE);
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playerState == AudioService.PlaybackState.Playing) {
                status = R.string.status_playing;
            } else if (playlist.playerState == AudioService.PlaybackState.Paused) {
                status = R.string.status_paused;
            } else if (playlist.playerState == AudioService.PlaybackState.Preparing) {
                status = R.string.status_preparing;
            }
        }
        // The cache is read only when the player gave no status, so playback status wins for the
        // current track. A current track in any other player state falls through to the cache.
        CacheItem cached = cache != null && status == 0 ? cache.getItem(item.uri) : null;
        if (cached != null) {
            if (cached.downloaded) {
                status = R.string.status_downloaded;
            } else if (cached.state == CacheItem.CacheState.DOWNLOADING) {
                status = R.string.status_downloading;
            } else if (cached.state == CacheItem.CacheState.QUEUED) {
                status = R.string.status_queued;
            }
        }
        // Empty text and GONE go together, so a row with no status takes no space.
        holder.status.setText(status != 0 ? holder.status.getContext().getString(status) : "");
        holder.status.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            status = (TextView) row.findViewById(R.id.status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not at bind time, so it follows moves made since
            // binding. The screen maps it back to a track, for example with getItem.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
