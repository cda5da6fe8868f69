/*
 * A Runnable that closes dialog 3, clears the owner's pending track-info work and fills the
 * track-info fields from the item's title and description, leaving the other fields blank. It then
 * shows dialog 2.
 */
package com.ixmevan.suaraayamhutanringtones;

final class TrackInfoRefreshTask implements Runnable {

	final Audio482071 owner;
	final AudioItem item;

	TrackInfoRefreshTask(Audio482071 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
