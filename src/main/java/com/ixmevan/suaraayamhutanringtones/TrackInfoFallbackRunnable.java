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
        // Same result as a null lookup in TrackInfoDialogCallback. Here access$5500 runs before
        // the fields are filled, but there it runs after.
        owner.removeDialog(3);
        Audio482072.access$5300(owner);
        Audio482072.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio482072.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
