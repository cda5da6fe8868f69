/*
 * Takes a track-info result for Audio482072, fills the owner's track-info fields and replaces
 * dialog 3 with dialog 2. Both branches take the title from the list item rather than from the
 * tags, so a file tagged with another title still shows the list title.
 */
package com.ixmevan.suaraayamhutanringtones;

final class TrackInfoDialogCallbackAudio482072 implements DialogCallback {
    final Audio482072 owner;
    final AudioItem item;

    TrackInfoDialogCallbackAudio482072(Audio482072 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails info) {
        // Dialog 3 is removed before dialog 2 opens.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();

        if (null != info) {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoTitle = item.title;
            // Null details, from a file with no tags or a failed read, become empty strings rather
            // than nulls.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Cleared on both paths.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // Set before showDialog(2).
        owner.showingTrackInfo = true;
        owner.clearPendingTrackInfo();
        owner.showDialog(2);
    }
}
