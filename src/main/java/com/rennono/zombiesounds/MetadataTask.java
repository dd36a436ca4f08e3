package com.rennono.zombiesounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata through Android's metadata retriever and reports it to the listener:
 * the metadata, null when it can't be read, or the cancel.
 */
abstract class MetadataTask<Source> extends AsyncTask<Source, Void, AndroidMetadata> implements TrackInfoTask
{
    private final MetadataListener listener;

    MetadataTask(MetadataListener listener)
    {
        this.listener = listener;
    }

    /** Points the retriever at the track. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws IOException;

    @Override
    protected final AndroidMetadata doInBackground(Source... sources)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only the first source is read; the others are ignored.
            setDataSource(retriever, sources[0]);
            return new AndroidMetadata(retriever);
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure while reading gives a null result, which the listener receives as
            // unreadable metadata.
            return null;
        }
        finally
        {
            // The retriever is released on every path; a failure to release is only printed, so it
            // does not replace the result.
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
        // The second argument is always null from this task.
        listener.onLoadFinished(result, null);
    }

    @Override
    protected void onCancelled()
    {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled.
        listener.onLoadCancelled();
    }
}
