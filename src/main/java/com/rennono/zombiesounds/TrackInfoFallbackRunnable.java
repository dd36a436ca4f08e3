/*
 * Runnable that fills Audio115001's track info fields from the AudioItem alone: title and
 * description, with artist, album, year and shoutcast text blanked and scroll reset to the top. It
 * then sets showingTrackInfo and shows dialog 2.
 */
package com.rennono.zombiesounds;

final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio115001 audio;
    final AudioItem audioItem;

    TrackInfoFallbackRunnable(Audio115001 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never requested together.
        audio.removeDialog(3);
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
