/*
 * Callback given to ShoutcastInfoLoader for Audio67300: a result goes to showTrackInfo with the
 * item captured at construction, and page or fetch failures store the failing URI in lastBadHtml.
 */
package com.mivorio.dev442089.app485010;

final class Audio67300TrackInfoCallback
implements ShoutcastInfoLoader.TrackInfoCallback
{

    Audio67300TrackInfoCallback(Audio67300 audio67300, AudioItem audioitem)
    {
        outer = audio67300;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastinfo)
    {
        // The captured item ties the result to the track it was requested for.
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String uri, int errorCode)
    {
        // Only ERROR_PAGE and ERROR_FETCH keep the URI as lastBadHtml; every other code is ignored.
        if(errorCode == ShoutcastInfoLoader.ERROR_PAGE || errorCode == ShoutcastInfoLoader.ERROR_FETCH)
            outer.lastBadHtml = uri;
    }

    final Audio67300 outer;
    final AudioItem item;
}
