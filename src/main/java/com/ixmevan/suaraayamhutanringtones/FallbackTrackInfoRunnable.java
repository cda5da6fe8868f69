package com.ixmevan.suaraayamhutanringtones;

final class FallbackTrackInfoRunnable implements Runnable {

    final Audio482073 audio;
    final AudioItem item;

    FallbackTrackInfoRunnable(Audio482073 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        // Here clearPendingTrackInfo clears the pending item before the fields are set. Every
        // field except title and description is blank.
        audio.clearPendingTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
