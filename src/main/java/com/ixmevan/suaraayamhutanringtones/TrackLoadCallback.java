/*
 * A track-request callback that passes listener stats and the item to the owner for display. On
 * error, it keeps the HTML for codes -1 and -3 and clears the pending track-info state.
 */
package com.ixmevan.suaraayamhutanringtones;

final class TrackLoadCallback implements RemoteInfoTask.TrackCallback {

	final Audio482071 owner;
	final AudioItem item;

	TrackLoadCallback(Audio482071 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onListenerStats(ListenerStats listenerStats) {
		owner.showTrackInfo(this.item, listenerStats);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -1
				|| errorCode == -3) {
			owner.lastBadHtml = html;
		}
		// No stats: the progress dialog closes.
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingTrackInfo();
	}

}
