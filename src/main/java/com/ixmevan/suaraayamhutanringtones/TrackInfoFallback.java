package com.ixmevan.suaraayamhutanringtones;

final class TrackInfoFallback implements Runnable {
	final Audio482070 outer;
	final AudioItem item;

	TrackInfoFallback(Audio482070 audio482070, AudioItem item) {
		this.outer = audio482070;
		this.item = item;
	}

	@Override
	public final void run() {
		// This matches TrackDetailsCallback with null details, except that clearPendingTrackInfo runs before
		// the fields are set.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoTask();
		this.outer.clearPendingTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		// The title and description come from the item, so they show even without fetched details.
		this.outer.trackInfoDescription = this.item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
