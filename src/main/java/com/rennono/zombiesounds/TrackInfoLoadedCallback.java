/*
 * MetadataListener for one AudioItem: when loading finishes it removes dialog 3, fills
 * Audio115001's track info fields from the item plus any loaded metadata, and shows dialog 2.
 * Cancellation leaves the fields and dialogs untouched.
 */
package com.rennono.zombiesounds;

final class TrackInfoLoadedCallback implements MetadataListener
{
    final Audio115001 audio;
    final AudioItem audioItem;

    TrackInfoLoadedCallback(Audio115001 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public void onLoadFinished(AndroidMetadata metadata, String newBadHtml)
    {
        audio.removeDialog(3);

        audio.trackInfoTitle = audioItem.title;

        // A null result still opens the dialog, with only the item's title and description and the
        // other fields blank.
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on both paths, so text from an earlier shoutcast lookup does not carry over.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.showingTrackInfo = true;
        // Scroll position resets so each newly shown dialog starts at the top.
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }

    @Override
    public void onLoadCancelled()
    {
    }


}
