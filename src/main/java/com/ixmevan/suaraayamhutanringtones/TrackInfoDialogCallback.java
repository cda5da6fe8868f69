/*
 * Callback that receives track details and shows dialog 2 on its owner, after filling the owner's
 * track-info fields from the item and the details.
 */
package com.ixmevan.suaraayamhutanringtones;

final class TrackInfoDialogCallback
    implements DialogCallback
{
    TrackInfoDialogCallback(Audio482069 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // Null details still open the dialog, with artist, album and year blank; the title and
        // description always come from the item.
        if (details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackInfo();
        owner.showDialog(2);
    }

    final Audio482069 owner;
    final AudioItem item;
}
