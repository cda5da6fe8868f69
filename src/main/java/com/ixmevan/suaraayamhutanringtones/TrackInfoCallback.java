package com.ixmevan.suaraayamhutanringtones;

final class TrackInfoCallback implements TrackCallback {
    final Audio482072 owner;
    final AudioItem item;

    TrackInfoCallback(Audio482072 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResponse(String httpResponse, int sc) {
        // Only codes -3 and -1 keep the response body. Other codes leave lastBadHtml untouched.
        if (sc == -3 || sc == -1) {
            owner.lastBadHtml = httpResponse;
        }
    }

    @Override
    public final void onStats(ListenerStats stats) {
        // Stats are passed on unchanged.
        Audio482072.access$3300(owner, item, stats);
    }
}
