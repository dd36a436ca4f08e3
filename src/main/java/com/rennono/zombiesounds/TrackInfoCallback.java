/*
 * Receives ShoutcastInfoTask results for one AudioItem and hands loaded track info to
 * Audio115001's dialog; errors only record HTML and cancellation is ignored.
 */
package com.rennono.zombiesounds;

final class TrackInfoCallback implements ShoutcastInfoTask.Listener
{
    final Audio115001 audio;
    final AudioItem audioItem;

    TrackInfoCallback(Audio115001 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public void onLoadFinished(ShoutcastInfo trackInfo)
    {
        audio.showTrackInfoDialog(audioItem, trackInfo);
    }

    @Override
    public void onLoadCancelled()
    {
    }

    public void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the HTML; any other code is dropped.
        if (errorCode == -3 || errorCode == -1)
        {
            audio.lastBadHtml = html;
        }
    }
}
