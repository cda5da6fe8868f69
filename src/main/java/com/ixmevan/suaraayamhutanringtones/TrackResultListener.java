package com.ixmevan.suaraayamhutanringtones;

final class TrackResultListener implements RemoteInfoTask.TrackCallback {
	final Audio482070 outer;
	final AudioItem item;

	TrackResultListener(Audio482070 audio482070, AudioItem item) {
		this.outer = audio482070;
		this.item = item;
	}

	@Override
	public final void onListenerStats(ListenerStats response) {
		this.outer.showTrackInfo(this.item, response);
	}

	@Override
	public final void onError(String content, int code) {
		// Only codes -3 and -1 record the content. Other error codes are dropped without effect.
		if ((code == -3) || (code == -1)) {
			this.outer.lastBadHtml = content;
		}
		// No stats: the progress dialog closes.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoTask();
		this.outer.clearPendingTrackInfo();
	}
}
