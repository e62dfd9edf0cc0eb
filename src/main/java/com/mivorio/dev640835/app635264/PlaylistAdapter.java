/*
 * Each row is bound from the shared Playlist, reading its current index and playback state only at
 * bind time, so a change to either shows once the adapter is notified, as setPlaylist does. The
 * tap and long-press listeners are attached once per inflated row and ask the holder for its
 * position when the event fires, so a recycled row reports the track it shows now.
 */
package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a screen's playlist: each shows a track's title, the current track in bold, and on a
 * highlighted background while the service plays or pauses it. A tap and a long press go to the
 * screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new list may differ in size and current track, so every row is rebound.
		notifyDataSetChanged();
	}

	/** The track at a position, null when there is none. */
	public Object getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist counts as empty, so onBindViewHolder is never called while it is null.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's position is
				// unknown, and the listener receives that value as it is.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// A null or empty title falls back to the track's uri.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// The highlight needs both the current track and a service state other than Stopped, so a
		// stopped current track is bold but unhighlighted; 0 clears a recycled row's colour.
		holder.itemView.setBackgroundColor(current && playlist.playbackState != AudioService.PlaybackState.Stopped ? 0x403F51B5 : 0);
	}
}
