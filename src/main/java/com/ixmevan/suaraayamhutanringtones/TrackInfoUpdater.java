/*
 * Runnable that shows dialog 2 with track info taken from the item alone. It is the same as
 * TrackInfoDialogCallback with null details, except that the pending track info is cleared before
 * the fields are filled.
 */
package com.ixmevan.suaraayamhutanringtones;

final class TrackInfoUpdater
    implements Runnable
{
    TrackInfoUpdater(Audio482069 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked, so values from an earlier track do not
        // show in the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio482069 owner;
    final AudioItem item;
}
