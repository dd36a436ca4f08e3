package com.rennono.zombiesounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track on the web.
 */
class StreamMetadataTask extends MetadataTask<String>
{
    StreamMetadataTask(MetadataListener listener)
    {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri)
    {
        // The header map selects the overload that takes a network URI rather than a local file
        // path.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
