package com.ixmevan.suaraayamhutanringtones;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio482072 owner;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(Audio482072 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null lookup in TrackInfoDialogCallbackAudio482072. Here
        // clearPendingTrackInfo runs before the fields are filled, but there it runs after.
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
