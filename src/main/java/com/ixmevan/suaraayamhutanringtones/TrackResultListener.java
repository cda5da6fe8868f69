package com.ixmevan.suaraayamhutanringtones;

/**
 * Receives results of a remote track-info task for one item: stats go to owner.showTrackInfo, and
 * an error closes the wait dialog and clears the pending request.
 */
final class TrackResultListener implements RemoteInfoTask.TrackCallback {
	final Audio482070 owner;
	final AudioItem item;

	TrackResultListener(Audio482070 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onListenerStats(ListenerStats response) {
		this.owner.showTrackInfo(this.item, response);
	}

	@Override
	public final void onError(String content, int code) {
		// Only codes -3 and -1 keep the returned content in lastBadHtml; other codes leave it
		// unchanged.
		if ((code == -3) || (code == -1)) {
			this.owner.lastBadHtml = content;
		}
		// No stats: the progress dialog closes.
		this.owner.removeDialog(Audio482070.DIALOG_WAIT_FOR_TRACK_INFO);
		this.owner.clearTrackInfoTask();
		this.owner.clearPendingTrackInfo();
	}
}
