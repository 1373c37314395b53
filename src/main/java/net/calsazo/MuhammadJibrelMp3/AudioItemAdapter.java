/*
 * Binds the tracks of a Playlist to RecyclerView rows. The adapter reads the playlist's items, its
 * current index and its state; the state is the copy that AudioService writes into the playlist.
 * When a cache is attached, its per-file status can replace the play-state text on a row. Each
 * RowHolder sends taps and long presses back to the two listeners with its adapter position. The
 * screen must call setPlaylist or setCache after any change, because the adapter holds no other
 * copy of the data.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each: title, description and a status line with the
 * play state of the current track or, when there is a cache, the track's cache status. A tap
 * selects a row; a long press opens its context menu, whose items reach the activity's
 * onContextItemSelected.
 */
public class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.RowHolder> {

    /**
     * Called from RowHolder.onClick with getAdapterPosition(), which is RecyclerView.NO_POSITION
     * (-1) while the row is being removed or laid out.
     */
    public interface AdapterClickListener {
        void onItemSelected(int position);
    }

    /**
     * The listener adds the items to the menu; the adapter passes the position the same way as for
     * clicks.
     */
    public interface AdapterMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final AdapterClickListener clickListener;
    private final AdapterMenuListener menuListener;
    /**
     * The layout must contain TextViews with ids row_title, row_text and row_status, because
     * RowHolder looks them up by id and casts them.
     */
    private final int rowLayoutResId;
    private Playlist playlist;
    /**
     * While null, the status line shows only the current track's play state.
     */
    private AudioCacheApi cache;

    /**
     * The playlist may be null; the list is then empty.
     */
    public AudioItemAdapter(Context context, AdapterClickListener clickListener,
                            AdapterMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Rows use the audio list's row layout and show the cache status of their tracks. The cache
     * may be null until the cache service is bound.
     */
    public AudioItemAdapter(Context context, AdapterClickListener clickListener,
                            AdapterMenuListener menuListener, Playlist playlist, AudioCacheService cache) {
        // The chained constructor leaves cache null, so it is set afterwards.
        this(context, clickListener, menuListener, playlist, R.layout.audio_list_row_audio316957);
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the item count, the current index and the state may all have
        // changed.
        notifyDataSetChanged();
    }

    /**
     * null detaches the cache, before its service is unbound.
     */
    public void setCache(AudioCacheService cache) {
        this.cache = cache;
        // Rows rebind so that cache labels appear or disappear together.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext())
                .inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is non-null here: getItemCount returns 0 without one, so the RecyclerView never
        // binds a row.
        AudioItem item = playlist.getItem(position);
        String title = item.title;
        String description = item.description;

        // An empty title falls back to a fixed string, so a row is never blank.
        if (title == null || title.length() == 0) {
            title = context.getString(R.string.track_has_no_title);
        }
        holder.titleView.setText(title);

        if (description != null && description.length() > 0) {
            holder.textView.setText(description);
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than empty text, so rows without a description collapse to title and
            // status.
            holder.textView.setVisibility(View.GONE);
        }

        // The current track is shown in bold with its play state.
        boolean current = position == playlist.getCurrentIndex();
        // NORMAL must be set explicitly because a recycled holder keeps the bold typeface of the
        // row it showed before.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // A Stopped current track, or a row that is not current, starts with no status text.
        String status = "";
        if (current) {
            if (playlist.state == AudioService.PlaybackState.Playing) {
                status = context.getString(R.string.cache_state_playing);
            } else if (playlist.state == AudioService.PlaybackState.Paused) {
                status = context.getString(R.string.cache_state_paused);
            } else if (playlist.state == AudioService.PlaybackState.Preparing) {
                status = context.getString(R.string.buffering);
            }
        }
        // A cache status with a label says more (downloaded, streaming...).
        if (cache != null) {
            // Example: the current track is Playing and its file's status is NONE, READY or
            // STOPPED, whose labels are "", so "playing" stays; a DOWNLOADED status replaces it
            // with the downloaded label.
            String label = cache.getStatus(item.file).getLabel(context);
            if (label.length() > 0) {
                status = label;
            }
        }
        holder.statusView.setText(status);
        // The line is hidden when neither source gave text.
        holder.statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView textView;
        final TextView statusView;

        RowHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            textView = (TextView) row.findViewById(R.id.row_text);
            statusView = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            // A long press builds the row's context menu here; the window then sends the chosen
            // item to the activity's onContextItemSelected.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not at bind time, so it follows moves made after
            // binding.
            clickListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // No ContextMenuInfo is used; the row's position is the only link to the item.
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
