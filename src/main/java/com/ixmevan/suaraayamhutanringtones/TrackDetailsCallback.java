/*
 * Fills the owner's track-info fields from an item and its fetched details, blanking artist, album
 * and year when no details arrived. It then replaces the wait dialog with the track-info dialog.
 */
package com.ixmevan.suaraayamhutanringtones;

final class TrackDetailsCallback implements DialogCallback {
	final Audio482070 owner;
	final AudioItem item;

	TrackDetailsCallback(Audio482070 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		this.owner.removeDialog(Audio482070.DIALOG_WAIT_FOR_TRACK_INFO);
		this.owner.clearTrackInfoTask();
		this.owner.trackInfoTitle = this.item.title;
		if (trackDetails != null) {
			this.owner.trackInfoArtist = trackDetails.artist;
			this.owner.trackInfoAlbum = trackDetails.album;
			this.owner.trackInfoYear = trackDetails.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Always blanked here, so a Shoutcast value from an earlier track is not shown for this
		// one.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		// The pending request is cleared only after every field is set, just before the dialog
		// opens.
		this.owner.clearPendingTrackInfo();
		this.owner.showDialog(Audio482070.DIALOG_TRACK_INFO);
	}
}
