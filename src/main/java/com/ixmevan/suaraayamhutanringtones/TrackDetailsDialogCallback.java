/*
 * Fills the track info fields of Audio482073 from an AudioItem and an optional TrackDetails,
 * removes dialog 3, clears the running task and shows dialog 2. The shoutcast field is always left
 * blank here.
 */
package com.ixmevan.suaraayamhutanringtones;

final class TrackDetailsDialogCallback implements DialogCallback {
    final Audio482073 audio;
    final AudioItem item;

    TrackDetailsDialogCallback(Audio482073 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;

        // A null TrackDetails leaves artist, album and year blank.
        if (trackDetails != null) {
            audio.trackInfoArtist = trackDetails.artist;
            audio.trackInfoAlbum = trackDetails.album;
            audio.trackInfoYear = trackDetails.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before resetTrackInfoScroll and before the dialog is shown.
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearPendingTrackInfo();
        audio.showDialog(2);
    }
}
