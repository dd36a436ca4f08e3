/*
 * Looks up the status of a SHOUTcast stream on a background thread and hands the result to a
 * Listener on the main thread. The status page is /7.html at the stream's host and port, and
 * ShoutcastInfo.parse reads it. A non-200 answer, an I/O failure or an unparsable page all give
 * null. Only an unparsable page also keeps its text in badHtml. A cancelled task reports through
 * onLoadCancelled, not onLoadFinished.
 */
package com.rennono.zombiesounds;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its status page, /7.html, and parses it. A page it
 * can't parse is kept as bad HTML, and the listener gets null.
 */
class ShoutcastInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask
{
    interface Listener
    {
        void onLoadFinished(ShoutcastInfo result);

        void onLoadCancelled();
    }

    private final Listener listener;
    /**
     * This field is written on the background thread and read from other threads, so it is
     * volatile.
     */
    volatile String badHtml;

    ShoutcastInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUris)
    {
        try
        {
            URL stream = new URL(streamUris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // The server answers with its status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The size check runs before each write, so the page stops growing once it reaches
                // 64 KB but may pass that by up to one 4096-byte buffer.
                while ((n = in.read(buffer)) > 0 && page.size() < 65536)
                    page.write(buffer, 0, n);
                in.close();
                String html = page.toString("UTF-8");
                ShoutcastInfo info = ShoutcastInfo.parse(html);
                if (info == null)
                    badHtml = html;
                return info;
            }
            finally
            {
                // The connection is closed in this finally block, so it is also closed on the
                // early null return.
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            // This also catches a malformed stream URL, since MalformedURLException is an
            // IOException.
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo result)
    {
        listener.onLoadFinished(result);
    }

    @Override
    protected void onCancelled()
    {
        listener.onLoadCancelled();
    }
}
