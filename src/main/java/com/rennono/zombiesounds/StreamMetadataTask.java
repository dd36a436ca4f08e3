package com.rennono.zombiesounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a track on the web.
 */
class StreamMetadataTask extends AsyncTask<String, Void, AndroidMetadata> implements TrackInfoTask
{
    private final MetadataListener listener;

    StreamMetadataTask(MetadataListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected AndroidMetadata doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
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
