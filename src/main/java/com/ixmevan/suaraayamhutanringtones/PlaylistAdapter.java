/*
 * Shows a Playlist in a RecyclerView: the item count and each row's title come from the playlist,
 * and a null playlist shows no rows. The row at the playlist's current index is set activated, and
 * its status view shows the name of the playlist's player state; every other row hides that view.
 * setPlaylist swaps in another list and redraws all rows. Each holder registers itself as the
 * click and context-menu listener of its own row view.
 */
package com.ixmevan.suaraayamhutanringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist. The current track's row is activated and shows the playlist's
 * player state. Taps and context menus are passed on with the row's adapter position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes)
	{
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is redrawn, because the new list may differ in size and in which track is
		// current.
		notifyDataSetChanged();
	}

	/**
	 * Null when the position is out of range or there is no playlist.
	 */
	public AudioItem getItem(int position)
	{
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		// Only reached for positions below getItemCount, so playlist is non-null here.
		boolean current = playlist.isCurrentIndex(position);

		// Set even when the item is null, because holders are reused and would otherwise keep an
		// earlier row's title.
		holder.title.setText((item != null) ? item.title : "");
		holder.itemView.setActivated(current);

		if (current)
		{
			holder.status.setText(playlist.playerState.name());
			holder.status.setVisibility(View.VISIBLE);
		}
		else
		{
			// Cleared and hidden because a recycled holder may still show the state of the current
			// row it held before.
			holder.status.setText("");
			holder.status.setVisibility(View.GONE);
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView status;

		ViewHolder(View itemView)
		{
			super(itemView);
			// The row layout must contain TextViews with ids row_title and row_status.
			title = (TextView)itemView.findViewById(R.id.row_title);
			status = (TextView)itemView.findViewById(R.id.row_status);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row has no position,
			// such as during an update; the listener receives it unchanged.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
