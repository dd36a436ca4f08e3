package com.rennono.zombiesounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the metadata of a sound in the app's assets.
 */
class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, AndroidMetadata> implements TrackInfoTask
{
    private final MetadataListener listener;

    AssetMetadataTask(MetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected AndroidMetadata doInBackground(AssetFileDescriptor... files)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new AndroidMetadata(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
                files[0].close();
            }
            catch (IOException | RuntimeException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AndroidMetadata result)
    {
        listener.onLoadFinished(result, null);
    }

    @Override
    protected void onCancelled()
    {
        listener.onLoadCancelled();
    }
}
