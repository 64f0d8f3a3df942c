/*
 * Binds a Playlist into RecyclerView rows. setPlaylist and setCacheController swap the data and
 * redraw every row. onBindViewHolder reads the item at a position, checks whether it is the
 * playlist's current index, and fills only the views the row layout actually has. The status text
 * comes from getStatusText, and a progress bar shows while the cache reports the item as
 * downloading. Each RowHolder keeps the position from its last bind and reports that position to
 * the listeners.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The rows of a playlist: each item's title, description, date, duration and its state (the player's state for the current
 * item, else the cache state when a cache controller is set). A tap reports the row's position to
 * the ItemClickListener; a long press opens the row's context menu through the
 * ContextMenuListener, which uses the position as the menu items' id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu contextMenu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Any layout can be used: views whose ids it lacks come back null from findViewById and are
	 * skipped when binding.
	 */
	private final int rowLayoutResId;
	/**
	 * May be null; then rows show no cache status and the progress bar stays hidden.
	 */
	private AudioCacheController cacheController;
	/**
	 * May be null; the adapter then reports zero rows and getItem returns null.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist) {
		// The short form has no cache controller and uses R.layout.audio_list_row.
		this(context, itemClickListener, contextMenuListener, playlist, null, R.layout.audio_list_row);
	}

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist,
			AudioCacheController cacheController, int rowLayoutResId) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheController = cacheController;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the new playlist may differ in size and content.
		notifyDataSetChanged();
	}

	public void setCacheController(AudioCacheController cacheController) {
		this.cacheController = cacheController;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
		return new RowHolder(row);
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Stored so that a later tap or long press reports the position this holder was last bound
		// to.
		holder.position = position;
		AudioItem item = getItem(position);
		// The current item's title is drawn bold; every other row uses the normal typeface.
		boolean current = playlist != null && playlist.isCurrentIndex(position);
		if (holder.titleView != null) {
			holder.titleView.setText(item != null ? item.title : "");
			holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (holder.descriptionView != null)
			holder.descriptionView.setText(item != null && item.description != null ? item.description : "");
		if (holder.dateView != null)
			holder.dateView.setText(item != null && item.pubDate != null ? item.pubDate : "");
		if (holder.durationView != null)
			holder.durationView.setText(item != null && item.duration > 0 ? TextFormatter.formatSeconds(item.duration) : "");
		if (holder.statusView != null)
			holder.statusView.setText(item != null ? getStatusText(item, current) : "");
		if (holder.progressBar != null) {
			boolean downloading = item != null && cacheController != null
					&& cacheController.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
			// Indeterminate because the row shows that a download is running, not how far it has
			// got.
			holder.progressBar.setIndeterminate(true);
			holder.progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Player state wins only for the current item and only when it is Playing or Paused. Any other
	 * state, or any non-current item, falls through to the cache status, and "" is returned when
	 * neither applies. Example: if the current item is paused and also cached, the row shows the
	 * PAUSED label.
	 */
	private String getStatusText(AudioItem item, boolean current) {
		if (current && playlist.playerState != null) {
			switch (playlist.playerState) {
				case Playing:
					return CacheItem.CacheStatus.PLAYING.getLabel(context);
				case Paused:
					return CacheItem.CacheStatus.PAUSED.getLabel(context);
				default:
					break;
			}
		}
		if (cacheController != null) {
			CacheItem.CacheStatus status = cacheController.getStatus(item.uri);
			if (status != null)
				return status.getLabel(context);
		}
		return "";
	}

	public class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView statusView;
		final TextView descriptionView;
		final TextView dateView;
		final TextView durationView;
		final ProgressBar progressBar;
		/**
		 * Stays -1 until the holder is first bound.
		 */
		int position = -1;

		RowHolder(View row) {
			super(row);
			titleView = (TextView) row.findViewById(R.id.row_title);
			statusView = (TextView) row.findViewById(R.id.row_status);
			descriptionView = (TextView) row.findViewById(R.id.row_description);
			dateView = (TextView) row.findViewById(R.id.row_date);
			durationView = (TextView) row.findViewById(R.id.row_duration);
			progressBar = (ProgressBar) row.findViewById(R.id.row_progress);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (itemClickListener != null)
				itemClickListener.onTrackSelected(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null)
				contextMenuListener.onCreateItemContextMenu(menu, position);
		}
	}
}
