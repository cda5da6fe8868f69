package com.ixmevan.suaraayamhutanringtones;

final class TrackInfoDialogCallback implements DialogCallback {
    final Audio482072 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Audio482072 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackDetails info) {
        // Dialog 3 is removed before dialog 2 opens.
        owner.removeDialog(3);
        Audio482072.access$5300(owner);

        if (null != info) {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Cleared on both paths.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio482072.access$5100(owner);
        // Set before showDialog(2).
        owner.showingTrackInfo = true;
        Audio482072.access$5500(owner);
        owner.showDialog(2);
    }
}
