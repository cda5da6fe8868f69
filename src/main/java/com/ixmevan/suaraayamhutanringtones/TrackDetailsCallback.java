package com.ixmevan.suaraayamhutanringtones;

final class TrackDetailsCallback implements DialogCallback {
	final Audio482070 outer;
	final AudioItem item;

	TrackDetailsCallback(Audio482070 audio482070, AudioItem item) {
		this.outer = audio482070;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoTask();
		this.outer.trackInfoTitle = this.item.title;
		// Null details leave artist, album and year blank instead of keeping the previous track's
		// values.
		if (trackDetails != null) {
			this.outer.trackInfoArtist = trackDetails.artist;
			this.outer.trackInfoAlbum = trackDetails.album;
			this.outer.trackInfoYear = trackDetails.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Always cleared, because this path has no such data.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.clearPendingTrackInfo();
		this.outer.showDialog(2);
	}
}
