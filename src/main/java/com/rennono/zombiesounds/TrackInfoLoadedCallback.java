package com.rennono.zombiesounds;

final class TrackInfoLoadedCallback implements Mp3TrackInfoListener
{
    final Audio115001 audio;
    final AudioItem audioItem;

    TrackInfoLoadedCallback(Audio115001 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfoLoaded(Mp3TrackInfo mp3TrackInfo)
    {
        // Takes down the loading dialogs, fills in the track-info fields, then shows dialog 2.
        audio.removeDialog(3);
        Audio115001.dismissProgressDialog(audio);

        audio.trackInfoTitle = audioItem.title;

        // A null result still shows the dialog, with the title and description only and blank
        // artist, album and year.
        if (mp3TrackInfo != null)
        {
            audio.trackInfoArtist = mp3TrackInfo.artist;
            audio.trackInfoAlbum = mp3TrackInfo.album;
            audio.trackInfoYear = mp3TrackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.refreshTrackInfo();
        // The loaded flag is set before the dialog is reset and shown, so the dialog's setup sees
        // the new data.
        audio.trackInfoLoaded = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }


}
