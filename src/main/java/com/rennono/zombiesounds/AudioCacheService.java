/*
 * Runs an Android service that owns the current audio cache map, keyed by source URI. It starts
 * separate services to download items, save the map, load it and update other maps, and it learns
 * their results through local broadcasts. It then re-broadcasts its own events under AudioCache
 * actions. The shared state is currentCache and currentFileName, the static name-to-map registry,
 * the pendingDownloads set and the activeDownloads counter. The savingFileName and loadingFileName
 * guards stop a second save or load of the same file. lastChangeTime and lastSavedTime decide
 * whether a save is needed. The service stays in the foreground while activeDownloads is above
 * zero; when the last download ends it saves if changed and leaves the foreground.
 */
package com.rennono.zombiesounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through onBind and call the public final methods directly;
 * started clients send actions to onStartCommand. Both paths end in the same helpers, such as
 * startDownload, deleteFile, saveCache and loadFile.
 */
public class AudioCacheService
    extends Service
    implements AudioCacheApi
{
    // pending downloads
    private Set<String> pendingDownloads;
    /**
     * Raised once per started download in startForegroundDownload and lowered when a pending item
     * reaches downloaded, cancelled or error. It is clamped at zero, and reaching zero triggers
     * saveCacheIfChanged and stopForeground(true).
     */
    private int activeDownloads;

    // key = filename, value = audiocachemap
    private static Map<String,AudioCacheMap> cacheMap;

    // file name of the current cache
    String currentFileName= "";

    // most recent timestamps for changes and saved changes
    private long lastChangeTime;
    /**
     * hasChangedSinceSave compares these two stamps. Both start at 0, so nothing counts as changed
     * until a status change, load or merge sets lastChangeTime. For example, a change at 1000 and
     * a save at 900 means a save is due.
     */
    private long lastSavedTime;

    // file names of the caches being saved, loaded, or waiting to be loaded
    private String savingFileName;
    /**
     * Holds the file a loader is working on; loadFile refuses to start a second load of that name.
     * The LOADED, CANCELLED, FILE_NOT_FOUND and ERROR handlers reset it to "".
     */
    private String loadingFileName;
    /**
     * Read whenever a save ends with SAVED, CANCELLED or ERROR: a non-empty name is passed to
     * loadFile and then cleared.
     */
    private String queuedFileName= "";

    // receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is null while it is not registered. onCreate registers only the null ones, and
     * onDestroy unregisters and nulls them, so a repeated create does not register a receiver
     * twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // listener
    private StatusListener listener;

    // broadcast manager
    LocalBroadcastManager broadcastManager;

    // notified when the cache has tried to delete an item's file
    private AudioCacheMap.DeleteListener deleteListener=
        new AudioCacheMap.DeleteListener()
        {
            // Passed to every map this service takes over. A successful delete becomes a DELETED
            // broadcast with key and path; a failure becomes an ERROR broadcast that carries the
            // key and a localized message naming the path.
            @Override
            public void onFileDeleted(String key,String path,boolean deleted)
            {
                if (deleted)
                    broadcastDeleted(key,path);
                else
                    broadcastErrorFor(key,getString(R.string.unable_to_delete_file,path));
            }
        };

    // used for getting/setting cache items/files
    AudioCacheMap currentCache= new AudioCacheMap(defaultCacheSize(),deleteListener);

    // listener for changes in status/progress on cache items
    private StatusListener statusListener=
        new StatusListener()
        {
            // Installed as the statusListener of whichever map is current. Setting lastChangeTime
            // here is what makes a later saveCacheIfChanged or an ONLY_IF_CHANGED save actually
            // write the file.
            @Override
            public void onStatusChanged(String fileName, CacheItem.ItemState status)
            {
                // record changes
                lastChangeTime= System.currentTimeMillis();

                // broadcast the status change
                Intent intent = new Intent();
                intent.setAction("com.rennono.zombiesounds.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The state is sent as its enum name, so a receiver can rebuild it with
                // ItemState.valueOf.
                intent.putExtra("com.rennono.zombiesounds.extra.STATUS",status.name());
                intent.putExtra("com.rennono.zombiesounds.extra.FILE",fileName);
                broadcastManager.sendBroadcast(intent);

                // The optional in-process listener is called after the broadcast has been sent.
                if (listener!=null)
                    listener.onStatusChanged(fileName,status);
            }
        };

    // receive broadcasts from FileDownloader
    // ie. when a download is complete
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        /**
         * The action checks are independent if blocks, but each broadcast carries one action, so
         * only one block runs. isCurrentCache is computed once from the AUDIO_CACHE_FILENAME extra
         * that startDownload attached when it launched the download.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String downloadFileName= intent.getStringExtra("com.rennono.zombiesounds.extra.AUDIO_CACHE_FILENAME");
            // Because currentFileName starts as "", a download tagged with an empty cache name
            // also counts as current until a file name is set.
            boolean isCurrentCache= (downloadFileName!=null && downloadFileName.equals(currentFileName)); // true if the download is for the current filename

            if ("com.rennono.zombiesounds.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromURI = intent.getStringExtra("com.rennono.zombiesounds.extra.FROM_URI");
                // A download from another cache still counts when its URI is also a key of the
                // current map; the same test guards the other actions below.
                if (fromURI!=null && fromURI.length()>0 &&                                              // if the from-uri is valid
                    (isCurrentCache || currentCache.contains(fromURI)) )                                // >and< (it's for the current cache >or< it belongs to the current cache)
                {
                    String toPath = intent.getStringExtra("com.rennono.zombiesounds.extra.TO_PATH");

                    currentCache.setState(fromURI,CacheItem.ItemState.DOWNLOADING);
                    // The URI goes into the pending set here as well as in startDownload; being a
                    // set, a repeated DOWNLOADING broadcast adds nothing new.
                    addPending(fromURI);

                    // broadcast that the item is being downloaded
                    Intent passOnIntent = new Intent();
                    // Clients are told under the service's own action, so they need to listen only
                    // to AudioCache broadcasts and not to the downloader's.
                    passOnIntent.setAction("com.rennono.zombiesounds.AudioCache.broadcast.DOWNLOADING");
                    passOnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    passOnIntent.putExtra("com.rennono.zombiesounds.extra.FROM_URI",fromURI);
                    passOnIntent.putExtra("com.rennono.zombiesounds.extra.TO_PATH",toPath);
                    broadcastManager.sendBroadcast(passOnIntent);
                }
            }

            if ("com.rennono.zombiesounds.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.rennono.zombiesounds.extra.FROM_URI");
                if (fromURI!=null && fromURI.length()>0)
                {
                    if (isCurrentCache || currentCache.contains(fromURI))
                    {
                        String toPath = intent.getStringExtra("com.rennono.zombiesounds.extra.TO_PATH");

                        // A finished file is pinned and then marked DOWNLOADED in the current map.
                        currentCache.setPinned(fromURI,true);
                        currentCache.setState(fromURI,CacheItem.ItemState.DOWNLOADED);

                        // autoplay
                        if (intent.getBooleanExtra("com.rennono.zombiesounds.extra.AUTOPLAY",false))
                        {
                            // The PendingIntent the client supplied travels through the
                            // downloader's extras. A cancelled PendingIntent is ignored so the
                            // bookkeeping below still runs.
                            PendingIntent pendingIntent= intent.getParcelableExtra("com.rennono.zombiesounds.extra.AUTOPLAY_INTENT");
                            if (pendingIntent!=null)
                            {
                                try {pendingIntent.send();} catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Evaluated before the URI is removed, because removal would make
                        // isPending false. A download for the current cache counts as ours even
                        // when its URI is not in the set.
                        boolean isPending= (isCurrentCache ? true : isPending(fromURI));
                        // An empty set is turned back into null; addPending creates a new one on
                        // demand, and isPending treats null as nothing pending.
                        if (pendingDownloads!=null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads=null;
                        }

                        Intent passOnIntent = new Intent();
                        passOnIntent.setAction("com.rennono.zombiesounds.AudioCache.broadcast.DOWNLOADED");
                        passOnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        passOnIntent.putExtra("com.rennono.zombiesounds.extra.FROM_URI",fromURI);
                        passOnIntent.putExtra("com.rennono.zombiesounds.extra.TO_PATH",toPath);
                        broadcastManager.sendBroadcast(passOnIntent);

                        // Only downloads this service counted may lower activeDownloads. Clamping
                        // at zero absorbs extra end events, and at zero the map is saved before
                        // the foreground notification is removed.
                        if (isPending)
                        {
                            activeDownloads--;
                            if (activeDownloads<=0)
                            {
                                activeDownloads=0;

                                // our downloads are done, release foreground status
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // if this download pertains to a cache map that isn't the current one,
                    // start the updater so that cache gets marked as well
                    if (!isCurrentCache)
                    {
                        String toPath = intent.getStringExtra("com.rennono.zombiesounds.extra.TO_PATH");
                        // All three values must be non-empty, or the updater is not started and
                        // the other cache file is left as it is.
                        if (    downloadFileName!=null && !downloadFileName.isEmpty() &&
                            fromURI!=null && !fromURI.isEmpty() &&
                            toPath!=null && !toPath.isEmpty() )
                        {
                            Intent updaterIntent= new Intent("com.rennono.zombiesounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent!=null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.rennono.zombiesounds.extra.AUDIO_CACHE_FILENAME",downloadFileName);
                            updaterIntent.putExtra("com.rennono.zombiesounds.extra.KEY",fromURI);
                            updaterIntent.putExtra("com.rennono.zombiesounds.extra.PATH",toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                        }
                    }
                }
            }

            if ("com.rennono.zombiesounds.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromURI = intent.getStringExtra("com.rennono.zombiesounds.extra.FROM_URI");
                if (fromURI!=null && fromURI.length()>0)
                {
                    if (isCurrentCache || currentCache.contains(fromURI))
                    {
                        // Both sizes default to 0 when the downloader leaves them out.
                        long progressBytes = intent.getLongExtra("com.rennono.zombiesounds.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.rennono.zombiesounds.extra.TOTAL_BYTES", 0);

                        // get the file name off the end of the total path
                        String fileName = "";
                        String toPath = intent.getStringExtra("com.rennono.zombiesounds.extra.TO_PATH");
                        if (toPath != null)
                        {
                            fileName = toPath;
                            int lastIndexOfSlash = fileName.lastIndexOf('/');
                            if (lastIndexOfSlash < 0)
                                lastIndexOfSlash = fileName.lastIndexOf('\\');
                            if (lastIndexOfSlash >= 0)
                                fileName = fileName.substring(lastIndexOfSlash + 1);
                        }

                        // update foreground notification
                        Notification notification =
                            getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // The same id that startForeground used, so this replaces the foreground
                        // notification's text and progress instead of adding a second
                        // notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancel does the same pending and counter bookkeeping as a finished download, but
            // it sends no DOWNLOADED broadcast.
            if ("com.rennono.zombiesounds.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.rennono.zombiesounds.extra.FROM_URI");
                if (fromURI!=null && fromURI.length()>0)
                {
                    if (isCurrentCache || currentCache.contains(fromURI))
                    {
                        // cache will set item status to CANCELLED
                        currentCache.setState(fromURI,CacheItem.ItemState.CANCELLED);

                        boolean isPending= (isCurrentCache ? true : isPending(fromURI));
                        if (pendingDownloads!=null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads=null;
                        }

                        if (isPending)
                        {
                            activeDownloads--;
                            if (activeDownloads<=0)
                            {
                                activeDownloads=0;
                                // our downloads are done, release foreground status
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.rennono.zombiesounds.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromURI = intent.getStringExtra("com.rennono.zombiesounds.extra.FROM_URI");
                if (fromURI!=null && fromURI.length()>0)
                {
                    if (isCurrentCache || currentCache.contains(fromURI))
                    {
                        // set item state to ERROR no matter what
                        currentCache.setState(fromURI,CacheItem.ItemState.ERROR);

                        // With a message, the error is tied to the item's URI; without one, a
                        // generic ERROR with an empty FILE extra is sent.
                        String errorMessage = intent.getStringExtra("com.rennono.zombiesounds.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorFor(fromURI,errorMessage);
                        else
                            broadcastError();

                        boolean isPending= (isCurrentCache ? true : isPending(fromURI));
                        if (pendingDownloads!=null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads=null;
                        }

                        if (isPending)
                        {
                            activeDownloads--;
                            if (activeDownloads<=0)
                            {
                                activeDownloads=0;
                                // our downloads are done, release foreground status
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // save the cache if it changed since the last save
    private void saveCacheIfChanged()
    {
        // startSaving writes to currentFileName, so nothing is saved while no file name is set or
        // while that same file is already being saved.
        if (hasChangedSinceSave())
        {
            System.currentTimeMillis();
            startSaving(currentFileName,currentCache);
        }
    }

    /**
     * Each outcome is acted on only when its file name matches savingFileName, so results for an
     * earlier save that was superseded are ignored. Every matching outcome clears the guard and
     * then starts the queued load, if there is one.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.rennono.zombiesounds.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.rennono.zombiesounds.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))
                {
                    // record the save time
                    lastSavedTime = System.currentTimeMillis();

                    // broadcast that the cache was saved

                    Intent passOnIntent = new Intent();
                    passOnIntent.setAction("com.rennono.zombiesounds.AudioCache.broadcast.SAVED");
                    passOnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    passOnIntent.putExtra("com.rennono.zombiesounds.extra.FILENAME",fileName);
                    broadcastManager.sendBroadcast(passOnIntent);

                    // Cleared so a later startSaving for the same name is no longer refused.
                    savingFileName= "";

                    if (queuedFileName!=null && queuedFileName.length()>0)
                    {
                        // start loading the pending cache file
                        loadFile(queuedFileName);
                        queuedFileName= "";
                    }
                }
            }

            if ("com.rennono.zombiesounds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.rennono.zombiesounds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName= "";

                    if (queuedFileName!=null && queuedFileName.length()>0)
                    {
                        // start loading the pending cache file
                        loadFile(queuedFileName);
                        queuedFileName= "";
                    }
                }
            }

            if ("com.rennono.zombiesounds.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.rennono.zombiesounds.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName= "";

                    if (queuedFileName!=null && queuedFileName.length()>0)
                    {
                        // start loading the pending cache file
                        loadFile(queuedFileName);
                        queuedFileName= "";
                    }
                }
            }
        }
    }

    /**
     * Every AudioCacheMap this service creates gets this capacity, and defaultCacheSize exposes it
     * within the package.
     */
    private static final int DEFAULT_CACHE_SIZE= 1024; // number of cache items

    static int defaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * LOADED has two modes. With MERGE_AND_DELETE, another cache file is folded into the current
     * map and then removed. Without it, the loaded file becomes current, but only if it is still
     * the one selected.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.rennono.zombiesounds.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.rennono.zombiesounds.extra.FILENAME");

                if (fileName!=null && fileName.length()>0 &&
                    intent.getBooleanExtra("com.rennono.zombiesounds.extra.MERGE_AND_DELETE",false))
                {
                    // the loaded file is merged into the current cache and then deleted
                    boolean merged= false;

                    // only merge a cache other than the current one
                    if (fileName!=null && fileName.length()>0 &&
                        !fileName.equals(currentFileName))
                    {
                        // Only a map already registered under that name can be merged. When none
                        // is found nothing changes and nothing is broadcast.
                        final AudioCacheMap cacheMap= findCache(fileName);
                        if (cacheMap!=null)
                        {
                            // take over the listeners for the loaded cache
                            cacheMap.deleteListener= deleteListener;
                            cacheMap.statusListener = statusListener;

                            // The current entries go into the loaded map. That map then becomes
                            // current and is registered under currentFileName, so the current name
                            // now points to the combined entries.
                            if (cacheMap != currentCache && currentCache != null)
                            {
                                // merge the current cache into the loaded one
                                cacheMap.merge(currentCache);
                            }

                            // switch over to that cache
                            currentCache= cacheMap;
                            registerCache(currentFileName,currentCache);

                            // delete the loaded cache's file
                            File file = getFileStreamPath(fileName);
                            final String filePath= file.getAbsolutePath();
                            if (file.exists())
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() { @Override public void onDeleteResult(boolean deleted) { } } ).execute(filePath);

                            // remember that this cache file is gone
                            markNotFound(AudioCacheService.this,fileName);

                            // forget the loaded cache
                            if (fileName!=null && fileName.length()>0 && AudioCacheService.cacheMap!=null)
                                AudioCacheService.cacheMap.remove(fileName);

                            merged= true;
                        }
                    }

                    if (merged)
                    {
                        // updated the cache, broadcast that it was loaded
                        lastChangeTime= System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                else
                {
                    // if this is the current filename, then we can load it
                    if (fileName!=null && fileName.length()>0 &&
                        fileName.equals(currentFileName))
                    {
                        // switch over to that cache
                        switchCache(fileName,true);

                        if (fileName.equals(queuedFileName))
                            queuedFileName= "";

                        // updated the cache, broadcast that it was loaded
                        lastChangeTime= System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        loadingFileName= "";
                    }
                    // a load for another file is done too, so that file can be loaded again
                    else if (fileName!=null && fileName.equals(loadingFileName))
                        loadingFileName= "";
                }
            }

            // A cancelled load is reported only for the file this service is loading; the guard is
            // then cleared so that file can be requested again.
            if ("com.rennono.zombiesounds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.rennono.zombiesounds.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName= "";
                }
            }

            // For a normal load, a missing file is reported as a generic error. For a merge, it is
            // only recorded as not found, since there is nothing to merge.
            if ("com.rennono.zombiesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {

                String fileName = intent.getStringExtra("com.rennono.zombiesounds.extra.FILENAME");
                if (!intent.getBooleanExtra("com.rennono.zombiesounds.extra.MERGE_AND_DELETE",false))
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        // report the failed load
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                else
                {
                    markNotFound(AudioCacheService.this,fileName);
                }
            }

            // Errors during a merge load are dropped without a broadcast; a normal load reports a
            // generic error and clears its guard.
            if ("com.rennono.zombiesounds.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.rennono.zombiesounds.extra.FILENAME");

                if (!intent.getBooleanExtra("com.rennono.zombiesounds.extra.MERGE_AND_DELETE",false))
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the results of the AudioCacheUpdater runs started for downloads that belong to a
     * cache other than the current one.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.rennono.zombiesounds.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.rennono.zombiesounds.extra.KEY");

                if (fromURI!=null && fromURI.length()>0)
                {
                    String toPath = intent.getStringExtra("com.rennono.zombiesounds.extra.PATH");

                    // autoplay
                    if (intent.getBooleanExtra("com.rennono.zombiesounds.extra.AUTOPLAY",false))
                    {
                        // This fires the autoplay PendingIntent carried in the updater's
                        // broadcast, if the updater set one.
                        PendingIntent pendingIntent= intent.getParcelableExtra("com.rennono.zombiesounds.extra.AUTOPLAY_INTENT");
                        if (pendingIntent!=null)
                        {
                            try {pendingIntent.send();} catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // A pending item is removed, announced and counted down, and the early return
                    // avoids announcing it twice; an item that is not pending is only announced.
                    if (isPending(fromURI))
                    {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads=null;

                        broadcastDownloaded(fromURI,toPath);

                        activeDownloads--;
                        if (activeDownloads<=0)
                        {
                            activeDownloads=0;
                            // our downloads are done, release foreground status
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }

                    broadcastDownloaded(fromURI,toPath);
                }
            }

            if ("com.rennono.zombiesounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.rennono.zombiesounds.extra.KEY");

                if (fromURI!=null && fromURI.length()>0)
                {
                    // Cancel and error results matter only for the counter, so they are ignored
                    // for URIs that are not pending.
                    if (isPending(fromURI))
                    {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads=null;

                        activeDownloads--;
                        if (activeDownloads<=0)
                        {
                            activeDownloads=0;
                            // our downloads are done, release foreground status
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.rennono.zombiesounds.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromURI = intent.getStringExtra("com.rennono.zombiesounds.extra.KEY");

                if (fromURI!=null && fromURI.length()>0)
                {
                    if (isPending(fromURI))
                    {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads=null;

                        activeDownloads--;
                        if (activeDownloads<=0)
                        {
                            activeDownloads=0;
                            // our downloads are done, release foreground status
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set first: the receivers and listeners below send through it, and broadcasts can
        // only reach this service after it is set up.
        broadcastManager=LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // if the platform supports notification channels, make sure this service belongs to one
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String description = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", description, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }

        // The field is set when the object is built; this replaces a missing map or the shared
        // nullCache sentinel with a fresh empty map.
        if (currentCache==null || currentCache== AudioCacheMap.nullCache)
            currentCache=new AudioCacheMap(defaultCacheSize(),deleteListener);

        // operations on the cache can change the status of items
        // monitor the cache for changes so that listeners can also get the word if necessary
        currentCache.statusListener = statusListener;

        // receiver for FileDownloader, for downloads
        if (downloaderReceiver==null)
        {
            // Each filter includes CATEGORY_DEFAULT, matching the category that this class adds to
            // its own broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.rennono.zombiesounds.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.rennono.zombiesounds.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.rennono.zombiesounds.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.rennono.zombiesounds.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.rennono.zombiesounds.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null)
                broadcastManager.registerReceiver(downloaderReceiver,intentFilter);
        }

        // receiver for Saver, for saving
        if (saverReceiver==null)
        {
            IntentFilter intentFilter = new IntentFilter("com.rennono.zombiesounds.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.rennono.zombiesounds.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.rennono.zombiesounds.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh registration starts with no save in progress, so the first startSaving
                // is not refused.
                savingFileName = "";
            }
        }

        // receiver for Loader, for loading
        if (loaderReceiver==null)
        {
            IntentFilter intentFilter = new IntentFilter("com.rennono.zombiesounds.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.rennono.zombiesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.rennono.zombiesounds.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.rennono.zombiesounds.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver,intentFilter);
                // Likewise, no load is in progress right after the loader receiver is registered.
                loadingFileName = "";
            }
        }

        // receiver for Updater, for updating caches that aren't the current one
        if (updaterReceiver==null)
        {
            IntentFilter intentFilter = new IntentFilter("com.rennono.zombiesounds.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.rennono.zombiesounds.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.rennono.zombiesounds.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver= new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null)
                broadcastManager.registerReceiver(updaterReceiver,intentFilter);
        }
    }

    /**
     * Set in onCreate; the PROGRESS handler uses it to update the foreground notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused, so values set on it, such as progress or content text, remain for
     * later builds until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder==null)
        {
            notificationBuilder= new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // counts a download and keeps the service in the foreground
    private void startForegroundDownload(Notification notification)
    {
        // Counted before startForeground. Later downloads reuse the same notification id, so the
        // single notification is updated rather than duplicated.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder built around this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action chooses one of the blocks below. The result START_NOT_STICKY tells the system
        // not to restart the service after it is killed.
        String action= intent.getAction();

        if (action.equals("com.rennono.zombiesounds.AudioCache.action.START"))
        {
            // Service start
            // Do nothing.
        }

        if (action.equals("com.rennono.zombiesounds.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.rennono.zombiesounds.extra.FILENAME");
            // With no file name given, the current file is used; if both are empty, saveCache does
            // nothing.
            if ((fileName==null || fileName.length()==0) &&
                currentFileName!=null && currentFileName.length()>0)
            {
                fileName= currentFileName;
            }

            boolean onlyIfChanged= intent.getBooleanExtra("com.rennono.zombiesounds.extra.ONLY_IF_CHANGED",false);

            // With ONLY_IF_CHANGED false the save always runs; with it true, it runs only when
            // lastChangeTime is later than lastSavedTime.
            boolean shouldSave= !onlyIfChanged || hasChangedSinceSave();

            if (shouldSave)
                saveCache(fileName);
        }

        if (action.equals("com.rennono.zombiesounds.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.rennono.zombiesounds.extra.FILENAME");
            // The same fallback as for saving: with no name, the current file is reloaded.
            if ((fileName==null || fileName.length()==0) &&
                currentFileName!=null && currentFileName.length()>0)
            {
                fileName= currentFileName;
            }

            loadFile(fileName);
        }

        // The extras map one to one onto startDownload's parameters; the boolean result is not
        // used here.
        if (action.equals("com.rennono.zombiesounds.AudioCache.action.DOWNLOAD"))
            startDownload(intent.getStringExtra("com.rennono.zombiesounds.extra.FROM_URI"),
                intent.getBooleanExtra("com.rennono.zombiesounds.extra.OVERWRITE",false),
                intent.getBooleanExtra("com.rennono.zombiesounds.extra.AUTOPLAY",false),
                (PendingIntent) intent.getParcelableExtra("com.rennono.zombiesounds.extra.AUTOPLAY_INTENT"));

        if (action.equals("com.rennono.zombiesounds.AudioCache.action.DELETE"))
            deleteFile(intent.getStringExtra("com.rennono.zombiesounds.extra.FROM_URI"));

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the final save, so results from the loaders, savers
        // and downloaders no longer reach this instance.
        if (downloaderReceiver!=null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }

        if (saverReceiver!=null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFileName= "";
        }

        if (loaderReceiver!=null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFileName= "";
        }

        if (updaterReceiver!=null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }

        // save the cache if it changed
        saveCacheIfChanged();

        // Listeners are detached because the map can stay reachable through the static registry
        // after this service is gone.
        if (currentCache!=null)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache=null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * An empty or null name is ignored; a null map removes the entry for that name. The registry
     * is created lazily on the first valid call.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName!=null && fileName.length()>0)
        {
            // create cache map if necessary
            if (AudioCacheService.cacheMap==null)
                AudioCacheService.cacheMap=new ConcurrentHashMap<>();

            if (AudioCacheService.cacheMap!=null)
            {
                if (cacheMap!=null)
                    AudioCacheService.cacheMap.put(fileName,cacheMap);
                else
                    AudioCacheService.cacheMap.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, or before any map has been
     * registered.
     */
    public static AudioCacheMap findCache(String fileName)
    {
        AudioCacheMap cache= null;
        if (fileName!=null && fileName.length()>0 && cacheMap!=null)
        {
            cache = cacheMap.get(fileName);
        }
        return cache;
    }

    // true if the cache file was recorded as not found
    static boolean isNotFound(Context context, String fileName)
    {
        boolean notFound=false;

        if (fileName.length()>0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if (sharedPreferences!=null)
            {
                notFound= sharedPreferences.getBoolean("notfound_"+fileName,false);
            }
        }

        return notFound;
    }

    // records that the cache file is not found
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName!=null && fileName.length()>0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if (sharedPreferences!=null)
            {
                SharedPreferences.Editor editor= sharedPreferences.edit();
                if (editor!=null)
                {
                    editor.putBoolean("notfound_"+fileName,true);
                    editor.apply();
                }
            }
        }
    }

    // starts saving the cache to the file unless that file is already being saved
    private void startSaving(String fileName, AudioCacheMap cache)
    {
        if (fileName!=null && fileName.length()>0 && cache!=null && !fileName.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName,cache);
            intent.putExtra("com.rennono.zombiesounds.extra.FILENAME",fileName);
            savingFileName= fileName;
            ContextCompat.startForegroundService(this,intent);
        }
    }

    /**
     * Strictly later: equal timestamps count as saved.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime>lastSavedTime;
    }

    /**
     * Sent by startDownload when the file already exists and no download is started.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennono.zombiesounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennono.zombiesounds.extra.FROM_URI",fromURI);
        intent.putExtra("com.rennono.zombiesounds.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An ArraySet holds the pending URIs and is created on first use.
     */
    private void addPending(String fromURI)
    {
        if (pendingDownloads==null)
            pendingDownloads= new ArraySet<>();
        pendingDownloads.add(fromURI);
    }

    /**
     * The current map is always saved, under whatever name is given.
     */
    final void saveCache(String fileName)
    {
        startSaving(fileName,currentCache);
    }

    /**
     * These setters act on the current map and do nothing when there is none.
     */
    public final void setItemProgress(String fromURI, int progress)
    {
        if (currentCache!=null)
            currentCache.setProgress(fromURI,progress);
    }

    public final void setItemStateWithProgress(String fromURI, int progress, CacheItem.ItemState state)
    {
        if (currentCache!=null)
            currentCache.setProgressAndState(fromURI,progress,state);
    }

    public final void setItemState(String fromURI, CacheItem.ItemState state)
    {
        if (currentCache!=null)
            currentCache.setState(fromURI,state);
    }

    /**
     * Used by the updater receiver; it matches the DOWNLOADED broadcast that the downloader
     * receiver builds for current-cache downloads.
     */
    final void broadcastDownloaded(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennono.zombiesounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennono.zombiesounds.extra.FROM_URI",fromURI);
        intent.putExtra("com.rennono.zombiesounds.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // makes the cache of this file name current, loading it if it isn't registered yet
    final void switchCache(String fileName, boolean merge)
    {
        AudioCacheMap cache= findCache(fileName);
        if (cache==null)
        {
            currentCache= new AudioCacheMap(defaultCacheSize(),deleteListener);
            currentCache.statusListener= statusListener;
            registerCache(fileName,currentCache);
            loadFile(fileName);
        }
        else
        {
            cache.deleteListener= deleteListener;
            cache.statusListener= statusListener;
            if (merge && currentCache!=null && cache!=currentCache)
                cache.merge(currentCache);
            currentCache= cache;
        }
        currentFileName= fileName;
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk, or when a
     * download was started. It returns false with no current map, with an empty URI, or when
     * storage is unavailable.
     */
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fromURI))
            return true;

        if (currentCache!=null && fromURI!=null && fromURI.length()>0)
        {
            // When overwrite is false, an item whose file exists is marked READY and announced
            // instead of downloaded. A recorded file that is missing on disk falls through to a
            // new download.
            if (!overwrite && currentCache.hasFile(fromURI))
            {
                String path= currentCache.getFilePath(fromURI);
                if (new File(path).exists())
                {
                    currentCache.setState(fromURI,CacheItem.ItemState.READY);
                    broadcastAlreadyInCache(fromURI,path);
                    return true;
                }
            }

            if (Storage.isAvailable())
            {
                // The item is queued and its directory created before a file name is generated and
                // stored. TO_PATH below is read back from that stored name.
                currentCache.setState(fromURI,CacheItem.ItemState.QUEUED);
                new File(currentCache.getDirectory()).mkdirs();
                String fileName= currentCache.createFileName(fromURI);
                currentCache.setFileName(fromURI,fileName);

                Intent downloadIntent= new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.rennono.zombiesounds.extra.FROM_URI",fromURI);
                downloadIntent.putExtra("com.rennono.zombiesounds.extra.TO_PATH",currentCache.getFilePath(fromURI));
                downloadIntent.putExtra("com.rennono.zombiesounds.extra.ACCEPT_HEADER","audio/*");
                downloadIntent.putExtra("com.rennono.zombiesounds.extra.AUTOPLAY",autoplay);
                // Tagging the download with the current cache name lets FileDownloaderReceiver
                // decide whether later broadcasts belong to the current map.
                downloadIntent.putExtra("com.rennono.zombiesounds.extra.AUDIO_CACHE_FILENAME",currentFileName);
                downloadIntent.putExtra("com.rennono.zombiesounds.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoplayIntent!=null)
                    downloadIntent.putExtra("com.rennono.zombiesounds.extra.AUTOPLAY_INTENT",autoplayIntent);
                downloadIntent.putExtra("com.rennono.zombiesounds.extra.OVERWRITE",false);
                ArrayList<String> unacceptableMimeTypes= new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.rennono.zombiesounds.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);
                // Only a download that is started is counted and goes to the foreground.
                startForegroundDownload(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                addPending(fromURI);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheDirectory()
    {
        if (currentCache!=null)
            return currentCache.getDirectory();
        return "";
    }

    // starts loading the cache file unless it is already being loaded
    final void loadFile(String fileName)
    {
        // A null or empty name, or the file already being loaded, starts nothing. The loader is
        // started with startService, not as a foreground service.
        if (fileName!=null && fileName.length()>0 && !fileName.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rennono.zombiesounds.extra.FILENAME",fileName);
            loadingFileName= fileName;
            startService(intent);
            if (fileName.equals(queuedFileName))
                queuedFileName= "";
        }
    }

    final void broadcastDeleted(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennono.zombiesounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennono.zombiesounds.extra.FROM_URI",fromURI);
        intent.putExtra("com.rennono.zombiesounds.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemPinned(String fromURI, boolean pinned)
    {
        if (currentCache!=null)
            currentCache.setPinned(fromURI,pinned);
    }

    /**
     * The empty FILE extra marks an error that is not tied to any item.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.rennono.zombiesounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennono.zombiesounds.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennono.zombiesounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennono.zombiesounds.extra.ERROR_MESSAGE",errorMessage);
        intent.putExtra("com.rennono.zombiesounds.extra.FILE",file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Safe for a null URI and for an empty set that was reset to null.
     */
    final boolean isPending(String fromURI)
    {
        return pendingDownloads!=null && fromURI!=null && pendingDownloads.contains(fromURI);
    }

    /**
     * A plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String fromURI)
    {
        return startDownload(fromURI,false,false,null);
    }

    public final boolean deleteFile(final String fromURI)
    {
        // The item must have a recorded file, storage must be available and a current map must
        // exist, or false is returned and nothing changes.
        if (currentCache!=null && fromURI!=null && fromURI.length()>0 && Storage.isAvailable() && currentCache.hasFile(fromURI))
        {
            final String path= currentCache.getFilePath(fromURI);
            // The callback runs later, so it keeps the map that was current at call time; a cache
            // switch in between does not redirect the update.
            final AudioCacheMap cache= currentCache;
            if (path!=null && path.length()>0)
            {
                if (new File(path).exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onDeleteResult(boolean deleted)
                        {
                            // On success the item is unpinned, set back to READY and announced; on
                            // failure only an error naming the path is sent.
                            if (deleted)
                            {
                                cache.setPinned(fromURI,false);
                                cache.setState(fromURI,CacheItem.ItemState.READY);
                                broadcastDeleted(fromURI,path);
                                return;
                            }
                            broadcastErrorFor(fromURI,getString(R.string.unable_to_delete_file,path));
                        }
                    }).execute(path);
                }
                else
                {
                    // A file already gone from disk is reset at once, with no background task and
                    // no DELETED broadcast.
                    currentCache.setPinned(fromURI,false);
                    currentCache.setState(fromURI,CacheItem.ItemState.READY);
                }
            }
            // True whenever the item had a recorded file, even if its path was empty and nothing
            // was done.
            return true;
        }
        return false;
    }

    /**
     * Without a current map, the shared null item from CacheItem is returned instead of null.
     */
    public final CacheItem getItem(String fromURI)
    {
        if (currentCache!=null)
            return currentCache.getItem(fromURI);
        return CacheItem.getNullItem();
    }

    public final boolean containsItem(String fromURI)
    {
        if (currentCache!=null)
            return currentCache.contains(fromURI);
        return false;
    }

    public final boolean hasFile(String fromURI)
    {
        if (currentCache!=null)
            return currentCache.hasFile(fromURI);
        return false;
    }

    /**
     * Both path and name fall back to "" when there is no current map.
     */
    public final String getFilePath(String fromURI)
    {
        if (currentCache!=null)
            return currentCache.getFilePath(fromURI);
        return "";
    }

    public final String getFileName(String fromURI)
    {
        if (currentCache!=null)
            return currentCache.getFileName(fromURI);
        return "";
    }

    /**
     * Sent after a normal load that became current and after a successful merge, naming the file
     * that was loaded.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennono.zombiesounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennono.zombiesounds.extra.FILENAME",fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; receivers can tell them apart only by the
     * file name.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.rennono.zombiesounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennono.zombiesounds.extra.FILENAME",fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
