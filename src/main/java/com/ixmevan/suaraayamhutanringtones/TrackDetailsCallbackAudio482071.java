/*
 * Receives a track-info result for Audio482071 and copies it into the owner's track-info fields,
 * then replaces dialog 3 with dialog 2. The title always comes from the item, not from the tags.
 * Null details give empty artist, album and year.
 */
package com.ixmevan.suaraayamhutanringtones;

final class TrackDetailsCallbackAudio482071 implements DialogCallback {

	final Audio482071 owner;
	final AudioItem item;

	TrackDetailsCallbackAudio482071(Audio482071 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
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
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfo();
		owner.showDialog(2);
	}

}
