/*
 * A Service that owns at most one MediaPlayer: start intents carry commands, each track is
 * prepared asynchronously and starts in onPrepared, and every state change is copied into the
 * playlist and sent as a local broadcast. A play request for a playlist it does not hold waits in
 * pendingPlaylistId until handOver, called when a playlist is loaded or expanded, posts to the
 * main thread and plays the waiting track. runningService and availablePlaylist are static so
 * handOver can reach the live instance.
 */
package com.rennono.zombiesounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: the app's own sounds from the playlist folder
 * in the assets, other tracks by their address. Its state reaches the screen as local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum State { Preparing, Playing, Paused, Stopped }

    static final String ACTION = "com.example.zombiesounds.audio.action.";
    static final String BROADCAST = "com.example.zombiesounds.broadcast.";
    static final String EXTRA = "com.example.zombiesounds.extra.";

    /** The service that is running, if any, and the playlist last loaded or expanded. */
    private static AudioService runningService;
    /**
     * Kept even with no service running, so a later play request for the same id is served at once
     * in onStartCommand.
     */
    private static Playlist availablePlaylist;

    /**
     * handOver posts through this, so playlist and player changes stay on the main thread where
     * onStartCommand runs.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    private boolean prepared;
    /**
     * prepareCurrent sets it back to true before each prepare, so setAutoPlay(false) counts only
     * between that and onPrepared, which then leaves the track Paused.
     */
    private boolean autoPlay;
    /** Where playback starts once the track is prepared, in milliseconds. */
    public int preparedPosition;
    /** A play request that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /** A playlist the manager loaded: the running service takes it if a play request waits for it. */
    static void setLoadedPlaylist(Playlist loaded)
    {
        handOver(loaded);
    }

    /** A playlist the manager expanded, handed on like a loaded one. */
    static void setExpandedPlaylist(Playlist expanded)
    {
        handOver(expanded);
    }

    private static void handOver(final Playlist handed)
    {
        // Stored before the post, so a play request arriving afterwards finds it directly.
        availablePlaylist = handed;
        final AudioService service = runningService;
        if (service != null)
        {
            service.mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only a waiting request with the same id is served; any other handed playlist
                    // just stays in availablePlaylist.
                    if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(handed.id))
                    {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(handed);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Cleared only if it still refers to this instance, so a newer service that has registered
        // is not unset.
        if (runningService == this)
            runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent can be null; a null action then matches no branch, since equals(null) is
        // false.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            // Without TRACK_INDEX the current track plays, or index 0 when no playlist is set.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Only a different or first playlist needs switching; the same id just plays the index
            // in the current one.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                if (availablePlaylist != null && playlistId.equals(availablePlaylist.id))
                {
                    setPlaylist(availablePlaylist);
                }
                else
                {
                    // Play once the playlist manager has loaded the playlist.
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                    if (loadIntent != null)
                    {
                        // A cancelled load intent is ignored; the request stays pending until a
                        // playlist with that id is handed over.
                        try {loadIntent.send();} catch (PendingIntent.CanceledException e) {}
                    }
                    return START_NOT_STICKY;
                }
            }
            // Asking again for the paused current track resumes at its position; any other case
            // prepares the track anew.
            if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index))
                resume();
            else
                play(index);
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getPreviousAction().equals(action))
        {
            // If previous returns false the current player is left as it is.
            if (playlist != null && playlist.previous())
                prepareCurrent();
        }
        else if (getNextAction().equals(action))
        {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                prepareCurrent();
        }
        return START_NOT_STICKY;
    }

    String getPlayAction() { return ACTION + "PLAY"; }
    String getPauseAction() { return ACTION + "PAUSE"; }
    String getStopAction() { return ACTION + "STOP"; }
    String getPreviousAction() { return ACTION + "PREVIOUS"; }
    String getNextAction() { return ACTION + "NEXT"; }

    Playlist getPlaylist()
    {
        return playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The playlist takes on the current state so AudioListAdapter's playing indicator is right
        // before the next state change.
        if (playlist != null)
            playlist.playerState = state;
    }

    void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    State getState() { return state; }
    boolean isPlaying() { return state == State.Playing; }
    boolean isPaused() { return state == State.Paused; }
    boolean isStopped() { return state == State.Stopped; }
    boolean isPrepared() { return prepared; }

    /** True while a track from the web plays. */
    boolean isStreaming()
    {
        AudioItem item = getCurrentItem();
        // Both remote and live stream tracks count, and only while Playing.
        return isPlaying() && item != null && !item.isAsset();
    }

    int getCurrentPosition()
    {
        // -1 while no track is prepared, including during asynchronous preparation.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    AudioItem getCurrentItem()
    {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    String getNowPlayingText()
    {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void seekTo(int position)
    {
        // A seek before preparation is dropped, not queued; preparedPosition sets a start point
        // instead.
        if (prepared)
        {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void play(int index)
    {
        // No playlist or an invalid index leaves the player and current index untouched and only
        // broadcasts an error.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        prepareCurrent();
    }

    /** Prepares the current track; it starts playing once prepared. */
    private void prepareCurrent()
    {
        // Releasing first keeps one player at a time and sets prepared false until the new one
        // reports.
        releasePlayer();
        AudioItem item = getCurrentItem();
        // With no current item the service is left without a player but keeps its previous state.
        if (item == null)
            return;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                // Example: folder "sounds" and uri "moan.mp3" open "sounds/moan.mp3"; with no
                // folder, the uri alone.
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                player.setDataSource(item.uri);
            }
        }
        catch (IOException | RuntimeException e)
        {
            // On failure the half-built player is released and the message falls back to the
            // track's address when the exception has none.
            releasePlayer();
            setState(State.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }
        autoPlay = true;
        setState(State.Preparing);
        // TRACK_CHANGED and the new title go out before prepareAsync, so the screen can show the
        // track while it loads.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        // Returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;
        // A saved start point is applied once, then cleared so the next track starts at 0.
        if (preparedPosition > 0)
            mediaPlayer.seekTo(preparedPosition);
        preparedPosition = 0;
        if (autoPlay)
        {
            mediaPlayer.start();
            setState(State.Playing);
        }
        else
        {
            setState(State.Paused);
        }
    }

    /** A finished track moves on by the repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // When next returns false, stop releases the finished player and the state becomes
        // Stopped.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
            prepareCurrent();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        stop();
        broadcastError("Playback error " + what);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // for it.
        return true;
    }

    private void resume()
    {
        // A resume during Preparing does nothing, though onPrepared starts the track anyway while
        // autoPlay is set.
        if (prepared)
        {
            player.start();
            setState(State.Playing);
        }
    }

    private void pause()
    {
        // Ignored in any other state, so a pause during Preparing does not keep onPrepared from
        // starting the track.
        if (state == State.Playing)
        {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer()
    {
        // Cleared before release so no getter uses a released player.
        prepared = false;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(State newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // This service always sends 0 as PLAYER_TYPE.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(String name)
    {
        Intent intent = new Intent(BROADCAST + name);
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of an intent has to
        // be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
