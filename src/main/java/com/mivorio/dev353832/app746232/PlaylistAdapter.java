/*
 * Binds a Playlist to RecyclerView rows and turns row taps and long presses into playlist indexes
 * for the screen's two listeners. Each holder gets its listeners once, when the row is created,
 * and they read the row's current adapter position on every event. This keeps them correct after
 * rows are recycled or the playlist is swapped through setPlaylist.
 */
package com.mivorio.dev353832.app746232;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row layout per screen. A click on a row plays it through
 * ItemClickListener; a long press opens the row's context menu, which the screen fills through
 * ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu contextMenu, int index);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	/**
	 * Not final so setPlaylist can swap it; when null the adapter shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn, since the old and new playlists are never compared.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index) {
		// Null for a null playlist or an index the playlist rejects, so a caller holding a stale
		// index gets null rather than an exception.
		return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent is passed only so the row layout's params apply; attachToRoot is false
		// because the RecyclerView adds the row itself.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The position is read at click time, not captured at bind time; NO_POSITION means
				// the row is being removed or the data just changed, so the event is dropped.
				int index = holder.getAdapterPosition();
				if (index != RecyclerView.NO_POSITION) {
					clickListener.onItemClick(index);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				int index = holder.getAdapterPosition();
				if (index != RecyclerView.NO_POSITION) {
					contextMenuListener.onCreateTrackContextMenu(menu, index);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Only called for positions below getItemCount, so the playlist is non-null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
	}
}
