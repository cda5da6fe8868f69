package com.ixmevan.suaraayamhutanringtones;

final class TrackInfoResultListener
    implements TrackInfoRequest.ResultListener
{
    TrackInfoResultListener(Audio482069 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(Response response)
    {
        owner.showTrackInfo(item, response);
    }

    @Override
    public final void onFailure(String body, int code)
    {
        // The body is kept as lastBadHtml only for codes -3 and -1; other failure codes are
        // ignored.
        if ((code == -3) || (code == -1))
            owner.lastBadHtml = body;
    }

    final Audio482069 owner;
    final AudioItem item;
}
