/*
 * Points a metadata retriever at a sound packed in the app's assets, for the MetadataTask base to
 * read.
 */
package com.rennono.zombiesounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a sound in the app's assets.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    AssetMetadataTask(MetadataListener listener)
    {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException
    {
        // The descriptor is closed whether or not setDataSource throws, so it must not be reused
        // after this call.
        try
        {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
        finally
        {
            file.close();
        }
    }
}
