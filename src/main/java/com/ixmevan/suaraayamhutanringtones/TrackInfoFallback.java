package com.ixmevan.suaraayamhutanringtones;

/**
 * Shows the track-info dialog with only the item's title and description, closing the wait dialog
 * and clearing the pending request first.
 */
final class TrackInfoFallback implements Runnable {
	final Audio482070 owner;
	final AudioItem item;

	TrackInfoFallback(Audio482070 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This matches TrackDetailsCallback with null details, except that clearPendingTrackInfo runs before
		// the fields are set.
		this.owner.removeDialog(Audio482070.DIALOG_WAIT_FOR_TRACK_INFO);
		this.owner.clearTrackInfoTask();
		this.owner.clearPendingTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		// The flag is set before showDialog, matching the order used in TrackDetailsCallback.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio482070.DIALOG_TRACK_INFO);
	}
}
