/*
 * Track callback that passes listener stats on to owner.showTrackInfo, or on error clears the
 * owner's pending lookup state.
 */
package com.ixmevan.suaraayamhutanringtones;

final class TrackInfoResultListener
    implements RemoteInfoTask.TrackCallback
{
    TrackInfoResultListener(Audio482069 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onListenerStats(ListenerStats response)
    {
        owner.showTrackInfo(item, response);
    }

    @Override
    public final void onError(String body, int code)
    {
        // Only for codes -3 and -1 is the body kept in owner.lastBadHtml; other codes leave the
        // earlier value in place.
        if ((code == -3) || (code == -1))
            owner.lastBadHtml = body;
        // No stats: the progress dialog closes.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingTrackInfo();
    }

    final Audio482069 owner;
    final AudioItem item;
}
