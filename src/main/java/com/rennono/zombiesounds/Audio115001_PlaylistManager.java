/*
 * Loads, expands, saves and cancels playlists as an IntentService, handling one request at a time
 * on its worker thread. onHandleIntent dispatches on the intent action: LOAD reads a Playlist
 * through a PlaylistStore and checks its age, EXPAND builds a new playlist from the current one
 * plus four string-array resources through a PlaylistExpander, and SAVE writes the current
 * playlist through a new store. Each step records its PlaylistStatus both in a field and in
 * private SharedPreferences, so static helpers elsewhere can read progress without a service
 * instance. Results go out as local broadcasts carrying a file name, a playlist id or a status.
 * CANCEL is acted on in onStartCommand, on the main thread, by flagging whatever store and
 * expander the worker may be using.
 */
package com.rennono.zombiesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.rennono.zombiesounds.Playlist.PlaylistExpander.ExpanderState;
import com.rennono.zombiesounds.Playlist.PlaylistStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio115001_PlaylistManager extends IntentService {

    /**
     * Written by onStartCommand on the main thread and read by the worker thread; volatile makes
     * the write visible across them.
     */
    private volatile boolean cancelled;
    /**
     * Last status set through setStatus; the error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each load or save, and read from other threads by onStartCommand and onDestroy
     * to cancel the running operation.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives the service instance, which stops when its queue drains;
     * EXPAND and SAVE work on what an earlier LOAD or EXPAND left here.
     */
    private static Playlist currentPlaylist;

    public Audio115001_PlaylistManager() {
        super("Audio115001_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent;
        intent = new Intent(Actions.LOAD, null, context, Audio115001_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, fileName);
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return(intent);
    }

    /**
     * Reads the persisted status rather than the field, so it works when no service instance is
     * running; returns UNKNOWN when the key was never written.
     */
    static PlaylistStatus readStatus(final ContextWrapper context){
        PlaylistStatus status;
        SharedPreferences sharedPreferences;
        status = PlaylistStatus.UNKNOWN;
        sharedPreferences = context.getSharedPreferences(Preferences.FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(Preferences.KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(Preferences.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    /**
     * Gives the preference file name plus a dot, the prefix that every Actions string begins with.
     */
    public static String getPackagePrefix(){return(Preferences.FILENAME + '.');}

    /**
     * Returns null when the file is missing, unreadable, stale, or the store reports failure; in
     * that last case no status is set, so it stays LOADING. The time is taken before the load, so
     * age runs from the start of reading. Example: with a one-day limit of 86,400,000 ms and a
     * timestamp 90,000,000 ms before now, age exceeds the limit and the result is STALE. A
     * timestamp in the future gives a negative age, which is also STALE when a limit is set.
     */
    private Playlist loadPlaylist(final String sourceFile, final long maxAgeMillis) {
        Playlist playlist;
        long now, age;
        playlist = null;
        // Stored in the field before loading so a CANCEL arriving mid-load can mark this store
        // cancelled.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                now = System.currentTimeMillis();
                store.load(this, sourceFile);
                if (!store.isFailed() && !(store.state == Playlist.PlaylistStore.StoreState.ERROR)) {
                    age = now - (store.timestamp);
                    // A non-positive maximum age disables the staleness check.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = new Playlist(store, this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hands the fresh playlist to AudioService before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.setLoadedPlaylist(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    static void setCurrentPlaylist(final Playlist playlist){currentPlaylist = playlist;}

    /**
     * Keeps the field and the persisted value in step; commit writes synchronously, so the value
     * is on disk before any broadcast that follows.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(Preferences.KEY_STATUS, status);
    }

    private void putStatus(final String key, final PlaylistStatus value) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        sharedPreferences = getSharedPreferences(Preferences.FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field as it stands, so callers set the matching error status first; file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(Actions.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(Extras.FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        // A local broadcast reaches only receivers registered in this app's process.
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist(){return(currentPlaylist);}

    static boolean isExpanding(final ContextWrapper context){
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context){
        PlaylistStatus status;
        status = readStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context){
        PlaylistStatus status;
        status = readStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcast manager is set up here, before any intent reaches onHandleIntent.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled, and any pending or running expansion is cancelled.
        if(status != PlaylistStatus.SAVING){
            if(store != null){
                if(store.state == StoreState.PENDING || store.state == StoreState.RUNNING){
                    store.state = StoreState.CANCELLED;
                }
            }
        }
        if(expander != null){
            if(expander.state == ExpanderState.PENDING || expander.state == ExpanderState.RUNNING){
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        boolean saveAfterExpanding;
        Resources resources;
        int trackKeysResId;
        String[] trackKeys;
        int trackTitlesResId;
        String[] trackTitles;
        int trackDescriptionsResId;
        String[] trackDescriptions;
        int trackTypesResId;
        String[] trackTypeIds;
        String action, srcName, destName;
        long maxAgeMillis;
        Intent out;
        Playlist source, playlist;
        if(intent != null){
            action = intent.getAction();
            if (Actions.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                srcName = intent.getStringExtra(Extras.FILENAME);
                // When the extra is absent, the default max age is one day.
                maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name skips loading and reports ERROR_LOADING.
                if (srcName != null && !"".equals(srcName)) {
                    playlist = loadPlaylist(srcName, maxAgeMillis);
                    // Cancellation is checked only after loading returns, so a flagged cancel wins
                    // over a loaded playlist; the expander checked here may be left over from an
                    // earlier EXPAND in this instance.
                    if(cancelled || (store != null && store.isFailed()) || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(srcName, null);
                    }else if (playlist != null) {
                        if (playlist != null) {
                            out = new Intent();
                            out.setAction(Actions.PLAYLIST_LOADED);
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on a successful load.
                            currentPlaylist = playlist;
                            out.putExtra(Extras.FILENAME, srcName);
                            out.putExtra(Extras.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(out);
                        }
                    }else{
                        // The status sent tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the store failed without an exception.
                        out = new Intent();
                        out.setAction(Actions.PLAYLIST_NOT_LOADED);
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        out.putExtra(Extras.STATUS, status.name());
                        out.putExtra(Extras.FILENAME, srcName);
                        broadcastManager.sendBroadcast(out);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(srcName, null);
                }
            } else if (Actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier LOAD or EXPAND; without one it
                // reports ERROR_EXPANDING with neither file name nor id.
                source = currentPlaylist;
                if(source != null){
                    srcName = source.id;
                    // Each of the four extras must name a string-array resource; a missing extra
                    // leaves the id at 0.
                    trackKeysResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    trackTitlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    trackDescriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    destName = intent.getStringExtra(Extras.FILENAME);
                    saveAfterExpanding = false;
                    // Only an empty name disables saving; a null name still reads the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(destName)) {
                        saveAfterExpanding = intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
                    }
                    playlist = null;
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    }else if(source != null){
                        resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(this);
                            if (expander != null) {
                                trackKeys = resources.getStringArray(trackKeysResId);
                                trackTitles = resources.getStringArray(trackTitlesResId);
                                trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                                trackTypeIds = resources.getStringArray(trackTypesResId);
                                // Id, title, description, folder, shuffle and repeat mode are
                                // copied from the source playlist; tracks come from the four
                                // resource arrays.
                                expander.id = source.id;
                                expander.title = source.title;
                                expander.description = source.description;
                                expander.folder = source.folder;
                                expander.shuffleMode = source.shuffleMode;
                                expander.repeatMode = source.repeatMode;
                                expander.setTracks(trackKeys, trackTitles, trackDescriptions, trackTypeIds);
                                playlist = expander.build();
                            }
                        }
                    }
                    // A CANCEL received during build is seen here through the expander, even when
                    // build returned a playlist.
                    if(expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcName);
                    }else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hands the expanded playlist to AudioService before receivers are told.
                        AudioService.setExpandedPlaylist(playlist);
                        if (playlist != null) {
                            out = new Intent();
                            out.setAction(Actions.PLAYLIST_EXPANDED);
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            out.putExtra(Extras.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(out);
                        }
                        // Saving happens after the broadcast, so receivers get PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, destName);
                        }
                    }else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcName);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Actions.SAVE.equals(action)) {
                // SAVING keeps onDestroy from marking the store cancelled; a null current playlist
                // or missing name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
            }else if(Actions.CANCEL.equals(action)){
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Success returns early after broadcasting PLAYLIST_SAVED; an invalid argument or an
     * IOException falls through to one shared ERROR_SAVING exit that broadcasts the name, possibly
     * null.
     */
    private void savePlaylist(final Playlist playlist, final String destinationFilename){
        if (playlist != null && destinationFilename != null && !"".equals(destinationFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new store wraps the playlist and replaces the field, so onDestroy and
            // onStartCommand see the store in use.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, destinationFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(destinationFilename);
                    return;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(destinationFilename, null);

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (Actions.CANCEL.equals(action)) {
                cancelled = true;
                if(store != null){
                    store.state = StoreState.CANCELLED;
                }
                if(expander != null){
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sent only after store.save returns without an exception.
     */
    private void broadcastSaved(final String fileName){
        Intent intent;
        intent = new Intent();
        intent.setAction(Actions.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * FILENAME serves both as the SharedPreferences file and as the prefix of every action string.
     */
    static final class Preferences {
        static final String FILENAME = "com.example.zombiesounds.Audio115001.PlaylistManager";
        static final String KEY_STATUS = "STATUS";
    }

    /**
     * LOAD, SAVE, EXPAND and CANCEL are requests this service handles; the rest are local
     * broadcasts it sends.
     */
    public static final class Actions {
        static final String LOAD = Preferences.FILENAME + ".action.LOAD";
        static final String SAVE = Preferences.FILENAME + ".action.SAVE";
        static final String EXPAND = Preferences.FILENAME + ".action.EXPAND";
        static final String CANCEL = Preferences.FILENAME + ".action.CANCEL";
        public static final String PLAYLIST_LOADED = Preferences.FILENAME + ".broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED = Preferences.FILENAME + ".broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_SAVED = Preferences.FILENAME + ".broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_EXPANDED = Preferences.FILENAME + ".broadcast.PLAYLIST_EXPANDED";
        public static final String ERROR = Preferences.FILENAME + ".broadcast.ERROR";
    }

    /**
     * Extra keys use a prefix of their own, not Preferences.FILENAME.
     */
    public static final class Extras {
        public static final String FILENAME = "com.example.zombiesounds.PlaylistManager.extra.FILENAME";
        static final String FILES_RES_ID = "com.example.zombiesounds.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID = "com.example.zombiesounds.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "com.example.zombiesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = "com.example.zombiesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String SAVE_AFTER_EXPANDING = "com.example.zombiesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String STATUS = "com.example.zombiesounds.PlaylistManager.extra.STATUS";
        static final String MAX_AGE_MILLISECS = "com.example.zombiesounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String PLAYLIST_ID = "com.example.zombiesounds.PlaylistManager.extra.PLAYLIST_ID";
    }

}
