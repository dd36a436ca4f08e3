/*
 * Runs HTTP downloads on the IntentService worker thread, one queued intent at a time, streaming
 * FROM_URI into the file at TO_PATH and reporting each stage as a local broadcast that copies the
 * request's extras. Cancels are recorded by onStartCommand on the main thread as soon as they
 * arrive, in a concurrent map the worker checks between chunks, so a cancel reaches a download
 * that is running or still queued. A request with both addresses gets DOWNLOADING, any throttled
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR; a request missing an address gets only ERROR.
 */
package com.rennono.zombiesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and tells how it goes in local
 * broadcasts that carry the request's extras back. A CANCEL for the same address stops the
 * downloads requested before it.
 */
public class FileDownloader extends IntentService
{
    /**
     * Prefix of every extra key, so a request's timestamp travels as EXTRA + "TIMESTAMP".
     */
    static final String EXTRA = "com.rennono.zombiesounds.extra.";
    static final String CANCEL = "com.rennono.zombiesounds.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus the stage name, such as BROADCAST + "ERROR".
     */
    private static final String BROADCAST = "com.rennono.zombiesounds.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** The time of the latest cancel for each address. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A cancel without a TIMESTAMP extra is stamped with the time it arrives here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is taken at once, not after the download it stops.
        if (intent != null && CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null)
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        // Every intent, cancels included, still goes to the worker queue, where onHandleIntent
        // drops the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long requestTime)
    {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request stamped 1000 is stopped by a cancel stamped 1000 or 1500, while a later
        // request stamped 2000 is not. A request without TIMESTAMP counts as time 0, so a cancel
        // stamped with a clock time stops it.
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (fromUri == null || toPath == null)
        {
            broadcast("ERROR", intent, "Nothing to download");
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status but 200 is an error, including other 2xx codes and redirects the
            // connection has not followed itself.
            if (code != HttpURLConnection.HTTP_OK)
            {
                broadcast("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so the list must hold lowercase types. A response
            // with no type skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            {
                broadcast("ERROR", intent, "Unacceptable type " + type + ": " + fromUri);
                return;
            }
            // The length is -1 when the server does not send it; then done never equals total and
            // progress comes from the timer alone.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always send progress.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0)
                {
                    // The cancel is checked after each read and before writing, so the partial
                    // file is closed and deleted and no DOWNLOADED follows.
                    if (isCancelled(fromUri, requestTime))
                    {
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS per 250 ms, plus one when the last byte of a known
                    // length arrives; a 1 MB file read in 16 KB chunks over one second sends about
                    // five, not 64.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total)
                    {
                        lastProgress = now;
                        Intent progress = reply("PROGRESS", intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            finally
            {
                in.close();
                out.close();
            }
            broadcast("DOWNLOADED", intent, null);
        }
        catch (IOException e)
        {
            // On any I/O failure the partly written file is deleted, so no truncated file stays at
            // TO_PATH.
            file.delete();
            broadcast("ERROR", intent, e.toString());
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** A broadcast that carries the request's extras back. */
    private static Intent reply(String name, Intent request)
    {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver match the broadcast to its request by
        // FROM_URI or TO_PATH.
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        return intent;
    }

    private void broadcast(String name, Intent request, String errorMessage)
    {
        Intent intent = reply(name, request);
        // Only the ERROR broadcasts pass a message here.
        if (errorMessage != null)
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
