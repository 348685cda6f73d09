/*
 * Turns a Playlist into RecyclerView rows. getItemCount and onBindViewHolder read whatever
 * playlist the adapter holds at that moment. Each TrackViewHolder passes taps and context-menu
 * creation to the two listeners, along with the row's position. The caller picks the row layout,
 * which must contain the row_title and row_description views.
 */
package com.torvevio.ray.suonolires;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: title (the uri when there is none), description, and the
 * current track marked as activated and selected. A tap and a long-press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * May be null, whether from the constructor or from setPlaylist; getItemCount then reports 0
	 * rows and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since a new playlist may differ anywhere: in length, in its items or
		// in its current index.
		notifyDataSetChanged();
	}

	/**
	 * The AudioItem at the position, or null.
	 */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// An item with a null or empty title shows its uri, for example title "" with uri "a.mp3"
		// shows "a.mp3".
		holder.titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		if (item.description != null && item.description.length() > 0) {
			holder.descriptionView.setText(item.description);
			// Rows are reused, so a row whose description was hidden for an earlier item must be
			// made visible again here.
			holder.descriptionView.setVisibility(View.VISIBLE);
		}
		else {
			holder.descriptionView.setVisibility(View.GONE);
		}
		// Both flags are set, so row backgrounds keyed to either the activated or the selected
		// state mark the current track.
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		holder.itemView.setSelected(current);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.row_title);
			descriptionView = itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(this);
			// This also makes the row long-clickable, and a long-press opens the context menu.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition reads the position at tap time rather than at bind time, so it
			// stays right after rows move.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
