/*
 * Receives the result of a RemoteInfoTask track lookup for one AudioItem. Stats go to the owner's
 * showTrackInfo; an error closes dialog 3 and clears the task and the pending lookup.
 */
package com.ixmevan.suaraayamhutanringtones;

final class TrackInfoCallback implements RemoteInfoTask.TrackCallback {
    final Audio482072 owner;
    final AudioItem item;

    TrackInfoCallback(Audio482072 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String httpResponse, int code) {
        if (code == -3 || code == -1) {
            owner.lastBadHtml = httpResponse;
        }
        // No stats: the progress dialog closes.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingTrackInfo();
    }

    @Override
    public final void onListenerStats(ListenerStats stats) {
        owner.showTrackInfo(item, stats);
    }
}
