package com.ixmevan.suaraayamhutanringtones;

final class TrackDetailsCallback implements DialogCallback {

	final Audio482071 owner;
	final AudioItem item;

	TrackDetailsCallback(Audio482071 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDetailsLoaded(TrackDetails details) {
		owner.removeDialog(3);
		owner.showTrackInfoWithoutStats();
		owner.trackInfoTitle = item.title;
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.didShowNoStatsInfo();
		owner.showingTrackInfo = true;
		owner.didShowTrackLoadingError();
		owner.showDialog(2);
	}

}
