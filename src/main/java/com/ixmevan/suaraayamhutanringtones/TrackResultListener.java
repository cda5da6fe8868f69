package com.ixmevan.suaraayamhutanringtones;

final class TrackResultListener implements Downloader.ResultListener {
	final Audio482070 outer;
	final AudioItem item;

	TrackResultListener(Audio482070 audio482070, AudioItem item) {
		this.outer = audio482070;
		this.item = item;
	}

	@Override
	public final void onResponse(Response response) {
		Audio482070.access$3300(this.outer, this.item, response);
	}

	@Override
	public final void onError(String content, int code) {
		// Only codes -3 and -1 record the content. Other error codes are dropped without effect.
		if ((code == -3) || (code == -1)) {
			this.outer.lastBadHtml = content;
		}
	}
}
