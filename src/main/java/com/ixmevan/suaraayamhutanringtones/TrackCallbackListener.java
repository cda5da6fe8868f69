package com.ixmevan.suaraayamhutanringtones;

/**
 * Passes the remote info results for one item back to the activity, holding both until a callback
 * fires.
 */
final class TrackCallbackListener implements RemoteInfoTask.TrackCallback {

    final Audio482073 audio;
    final AudioItem item;

    TrackCallbackListener(Audio482073 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onListenerStats(final ListenerStats listenerStats) {
        audio.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(final String html, final int error) {
        // Keep the received page for the error codes -3 and -1.
        if ((error == -3)
                || (error == -1)) {
            // Any other error code leaves lastBadHtml unchanged.
            audio.lastBadHtml = html;
        }
        // The info dialog still appears, without stats, so the progress dialog closes.
        audio.showTrackInfo(item, null);
    }
}
