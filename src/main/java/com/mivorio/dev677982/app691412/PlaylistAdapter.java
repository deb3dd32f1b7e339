/*
 * Shows a Playlist's tracks as RecyclerView rows. Each row is inflated from the layout passed in,
 * then filled with its track's title and description. A row is marked as playing when its position
 * is the playlist's current index. Taps and long presses reach the two listener interfaces through
 * each row's holder, together with the holder's adapter position. With no playlist the list is
 * empty, and setPlaylist swaps in another playlist.
 */
package com.mivorio.dev677982.app691412;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist in a screen's own row layout, with the current track marked. A tap plays
 * the track; a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface TrackSelectListener {
		void onTrackSelected(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackSelectListener selectListener;
	private final TrackContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new playlist may differ in size and order, so every row is rebound.
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist gives zero rows, so onBindViewHolder is never called without a playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// INVISIBLE rather than GONE keeps the indicator's space, so the row's text does not shift
		// when the current track changes.
		holder.playing.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
		// The activated state lets the row layout's background mark the current track as well.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View playing;

		TrackHolder(View row) {
			super(row);
			title = row.findViewById(R.id.track_row_title);
			description = row.findViewById(R.id.track_row_description);
			playing = row.findViewById(R.id.track_row_playing);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at tap time, so it follows any rows that moved after binding.
			selectListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The listener fills the menu for the row that was long-pressed, keyed by that row's
			// position.
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
