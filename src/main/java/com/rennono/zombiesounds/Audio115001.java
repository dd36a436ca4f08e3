/*
 * Plays a fixed list of audio tracks through a bound AudioService while a bound AudioCacheService
 * tracks downloads and cached files. The playlist is built straight from string-array resources
 * or, when expandable, is loaded, expanded and saved as a JSON file by
 * Audio115001_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes that, so audioService, audioCacheService and currentPlaylist are checked for null
 * throughout. Shuffle and repeat modes persist in shared preferences. Context-menu actions cover
 * playback, caching, ringtones, sharing and a track-info dialog filled by background tasks.
 */
package com.rennono.zombiesounds;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

//
// A package activity for playing audio
//

public class Audio115001 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Shared by all instances; isParentReachable is its only reader here and passes it the fixed
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** The toolbar swatch color used for the music controls background */
    private int toolbarColor;

    /** The status text for the current Listening to... selection */
    private String statusText;

    /** The audio service */
    private AudioService audioService;

    /** The intent receiver for audio service events */
    private AudioServiceReceiver audioServiceReceiver;

    /** If true, we are bound to the AudioCacheService service */
    private boolean cacheServiceBound;

    /** If true, we are binding the AudioCacheService service */
    private boolean cacheServiceBinding;

    /** The audio cache service */
    private AudioCacheService audioCacheService;

    /** The intent receiver for ringtone set events */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** The intent receiver for playlist manager service events */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** The local broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /** A task for syncing the state of the media cache */
    private Audio115001.MediaCacheSyncTask mediaCacheSyncTask;

    /** The view of the track info dialog */
    private View trackInfoView;

    /** The scroll y value for the audio track info dialog */
    int trackInfoScrollY;

    /** The title for the track info dialog. */
    String trackInfoTitle;

    /** The album name for the track info dialog. */
    String trackInfoAlbum;

    /** The artist name for the track info dialog. */
    String trackInfoArtist;

    /** The year for the track info dialog. */
    String trackInfoYear;

    /** The shoutcast info panel for the track info dialog. */
    String trackInfoShoutcast;

    /** The description text for the track info dialog. */
    String trackInfoDescription;

    /** The details of the track we are currently getting info about. */
    AudioItem pendingTrackItem;

    /** The task for loading track info */
    TrackInfoTask trackInfoTask;

    /** The last bad html parsed. */
    volatile String lastBadHtml;

    /** If true, the playlist can be expanded */
    private boolean playlistExpandable;

    /** If true, we want to start playing on the next playlist load */
    private boolean autoPlayPending;

    /** If true, the activity has been retained */
    private boolean retainedInstance;

    /** The recycler view containing the list */
    protected RecyclerView recyclerView;

    /** The layout manager for the list view */
    protected LinearLayoutManager layoutManager;

    /** The refresh views menu item */
    private MenuItem refreshMenuItem;

    /** If true, we want to start the progress indicator when supported */
    private boolean startProgressWhenReady;

    /** If true, we need a refresh action */
    private boolean needRefreshAction;

    /** If true, we are showing the dialog */
    boolean showingTrackInfo;

    /** The current playlist */
    private Playlist currentPlaylist;

    /** The index of this activity in the activity class list */
    int activityIndex = -1;

    /** Cleared when the cache service disconnects */
    private StatusListener cacheStatusListener;

    /** The seek bar for the audio player */
    private SeekBar seekBar;

    /** The label for the current time for the audio player */
    private TextView currentTimeView;

    /** The label for the total time for the audio player */
    private TextView totalTimeView;

    /** The label for the current title for the audio player */
    private TextView trackTitleView;

    /** The play image button */
    private ImageButton playButton;

    /** The pause image button */
    private ImageButton pauseButton;

    /** The pending ringtone type we need to check permission for */
    private int pendingRingtoneType = -1;

    /** The pending track we need to check permission for */
    private int pendingTrackIndex = -1;

    /** The podcast mode the user chose */
    private PodcastMode podcastMode = PodcastMode.STREAM;

    /** If not null, the currently showing toast */
    private Toast toast = null;

    /** The active tint color for indicators */
    private int activeTint = -536870913;

    /** The inactive tint color for indicators */
    private int inactiveTint = -536870913;

    /** If true, the service is bound to the activity and audioService member is valid */
    private boolean audioServiceBound = false;

    /** If true, we are binding the audio service */
    private boolean audioServiceBinding = false;

    /** If true, the set ringtone option should be enabled */
    private boolean ringtoneEnabled = true;

    /** If true, the set notification sound option should be enabled */
    private boolean notificationEnabled = true;

    /** If true, the set alarm sound option should be enabled */
    private boolean alarmEnabled = true;

    /** If true, the share option should be enabled */
    private boolean shareEnabled = true;

    /** If true, the share item in the options menu should be enabled */
    private boolean shareOptionEnabled = true;

    /** If true, the label is currently showing */
    private boolean labelVisible = false;

    /** The main handler */
    private final Handler mainHandler = new Handler();

    /** The current device rotation */
    private int displayRotation = -1;

    /** The index of the track we want to autoplay on load, if > -1 */
    private int autoPlayIndex = -1;

    /** The service connection for binding to AudioService */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrackAt succeeds: it takes the service out of the
        // LocalBinder, refreshes the controls, then reconciles the playlists. A non-empty service
        // playlist that isSameAs ours replaces ours, so both sides share one object. A non-empty
        // one that differs is left playing untouched, and a null or empty one receives ours. A
        // pending autoplay is honoured here or in refreshPlaylistView, whichever first finds both
        // a playlist and a service, and both clear the request.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            // Marks the binding complete; onStop checks this flag together with
            // audioServiceBinding to decide whether to unbind.
            audioServiceBound = true;
            // Runs before the playlists are reconciled, so it reflects whatever currentPlaylist
            // held when the connection arrived; with no playlist yet it shows the disabled,
            // no-track state.
            updatePlayerControls();

            // Only when our playlist is the service's and playback is paused does the label start
            // blinking through delayedHideLabel.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                // Show the current time label only when the seek bar has been touched.
                startHideLabelTimer();
            }

            // Match the playlist to the one the service is playing

            if (currentPlaylist != null && audioService != null) {
                // Reconciliation runs only when both sides exist; if the playlist arrives later,
                // PlaylistManagerReceiver does the matching through syncServicePlaylist instead.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    // When isSameAs holds, the adapter is rebound to the service's instance, so
                    // the rows follow the object the service updates.
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        // Our playlist matches the one the audio service is playing
                        currentPlaylist = servicePlaylist;
                        // Both branches clear the prepared position and turn autoplay off, so
                        // connecting never starts playback by itself; only the autoplay checks
                        // below can.
                        audioService.preparedPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Else set the service playlist to the current playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.preparedPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The explicit track from the AutoPlayTrack extra wins over the generic pending
                // flag, and both are reset after one use. Example: started with AutoPlayTrack 2,
                // playTrackAt(2) runs and autoPlayIndex returns to -1, so a later reconnect does
                // not replay it. Unlike refreshPlaylistView, this path does not look at whether
                // the service is already playing.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn with the resolved modes, which prefer the values saved in
            // preferences over the playlist's or the service's own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared here; the audioService field keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /** The service connection for binding to AudioCacheService */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at the shared cache file and queues a one-time merge of this
        // screen's own cache file into it. It then starts MediaCacheSyncTask to bring item states
        // in line with the files on disk and the current playback.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Open the shared cache file, saving any other cache file that is open
            // The shared cache file name is fixed, so the length check below always passes; it
            // keeps the same shape as the activity-specific merge step.
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                // When another cache is open under a different name, it is saved and registered
                // before switching, so its contents are kept; an open cache without a name is
                // switched with the flag set to true instead. With no cache open at all, the
                // switch passes false.
                if (audioCacheService.currentCache != null) {
                    if (!cacheFileName.equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.switchCache(cacheFileName, true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            AudioCacheService.registerCache(audioCacheService.currentFileName, null);
                            audioCacheService.switchCache(cacheFileName, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(cacheFileName, false);
                }
            }

            // Merge this activity's cache file into the shared one
            // The per-activity cache file is merged into the shared one at most once; isNotFound and
            // the name comparison stop a second merge, or a merge of a file into itself.
            String activityCacheFileName = "Audio115001_cache.dat";
            if (activityCacheFileName.length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, activityCacheFileName)
                    && !activityCacheFileName.equals(audioCacheService.currentFileName)) {
                // The merge is handed to AudioCacheLoader as a separate service start carrying the
                // MERGE_AND_DELETE flag, so this callback does not wait for it.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.rennono.zombiesounds.extra.FILENAME", activityCacheFileName);
                intent.putExtra("com.rennono.zombiesounds.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The task reads activity fields from its background thread, so the reference is set
            // before execute(); onStop cancels the task and clears this field.
            mediaCacheSyncTask = new MediaCacheSyncTask();
            mediaCacheSyncTask.activity = Audio115001.this;
            mediaCacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache status listener depends on the cache service, so it is dropped together
            // with the connection.
            cacheStatusListener = null;
        }
    };

    /** A delayed listener for hiding the label */
    private DelayedRunner delayedHideLabel = new DelayedRunner(new Runnable() {
        // Example: with labelVisible false the label is hidden and the flag becomes true, so the
        // next run shows it again. Nothing happens until setCurrentTimeText has looked up
        // currentTimeView.
        @Override
        public final void run() {
            // Each run flips labelVisible, so repeated runs make the current-time label blink.
            if (currentTimeView != null) {
                int visibility;
                if (labelVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                labelVisible = !labelVisible;
            }
        }
    });

    /** Seek updater task to update the seek bar */
    private Runnable seekBarUpdater = new Runnable() {
        // Refreshes the seek bar and time label once a second, but reposts itself only while the
        // service reports isPlaying, so a pause or stop ends the loop; updatePlayerControls posts
        // it again when playback resumes. A position of -1 leaves the label at 0:00.
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPos = audioService.getCurrentPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeUtils.formatTime(currentPos));
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title plus a parenthesised list of whichever of
     * artist, album and year are non-empty, then the uri when includeUriInShare asks for it, all
     * wrapped in the listening_to string. Example: title Growl, album Horde and no artist or year
     * give "Growl (Horde)". A null item gives the listening_to text with an empty name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // If the item asks for it, also show its uri

        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Add the artist, album and year, if any
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean useArtist = (artist != null && artist.length() > 0);
                boolean useAlbum = (album != null && album.length() > 0);
                boolean useYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one extra field exists, and the
                // separators depend on which ones do, so no leading or doubled comma appears.
                if (useArtist || useAlbum || useYear) {
                    String np = "";
                    np += title;
                    np += " (";
                    if (useArtist) {
                        np += artist;
                        if (useAlbum) {
                            np += ", ";
                            np += album;
                        }
                        if (useYear) {
                            np += ", ";
                            np += year;
                        }
                    } else {
                        if (useAlbum) {
                            np += album;
                            if (useYear) {
                                np += ", ";
                                np += year;
                            }
                        } else {
                            if (useYear) {
                                np += year;
                            }
                        }
                    }
                    np += ")";
                    title = np;
                }
                nowPlaying = title;
                // The uri is appended after one space; this happens only on the titled path, since
                // the untitled path already shows the uri.
                if (audioItem.includeUriInShare()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                // Without a title the raw uri is shown; a null or empty uri leaves the name empty.
                String track = audioItem.uri;
                if (track != null && track.length() > 0) {
                    // Display the file name
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a sound, reached once the system write-settings permission is
     * available. It records type and index as pending, then either sets the sound at once when
     * storage permission is granted, shows a rationale before asking, or asks directly. Types 1, 2
     * and 3 map to ringtone, notification and alarm; any other type with permission granted just
     * clears the pending values.
     */
    private void checkPermissionAndSetRingtone(final int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(Audio115001.this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio115001.this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, which
                                        // onRequestPermissionsResult maps back to a ringtone type;
                                        // the track index travels separately in pendingTrackIndex.
                                        ActivityCompat.requestPermissions(
                                                Audio115001.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        break;
                                    // Cancel, any other button and dismissal all clear the pending
                                    // pair, so onActivityResult later finds nothing to resume.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale to show, the request goes straight out, again using the type
                // as request code.
                ActivityCompat.requestPermissions(Audio115001.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // These type values are the same numbers used as context-menu group ids for ringtone,
            // notification and alarm, so onContextItemSelected can pass its choice straight
            // through.
            switch (type) {
                case 1:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the given maximum age in
     * milliseconds. The outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long millisecs) {
        final Intent intent = new Intent("com.example.zombiesounds.Audio115001.PlaylistManager.action.LOAD",
                null,
                this,
                Audio115001_PlaylistManager.class);
        intent.putExtra("com.example.zombiesounds.PlaylistManager.extra.FILENAME", "Audio115001_playlist.json");
        intent.putExtra("com.example.zombiesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }

    /**
     * Ends a live-stream info request. It drops the task and pending item on the calling thread,
     * then on the main thread removes progress dialog 3, fills the trackInfo fields from the item
     * and the remote result, and opens dialog 2. It is reached from the ShoutcastInfoTask
     * listener, and directly with empty info when the stream's uri matches lastBadHtml.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo remoteResult) {
        // Called on main thread to show track into dialog

        trackInfoTask = null;

        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // The remote result is compared by reference with ShoutcastInfo.empty(); that
                    // or null means no remote data, so only the item title is shown and the
                    // Shoutcast text stays empty, which onPrepareDialog hides.
                    if (remoteResult == null || remoteResult == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With remote data the title becomes the item title, a blank line and the
                        // current song title. Example: item Zombie Radio and song Growl give three
                        // lines with Growl last; an empty song title keeps just the item title.
                        String NL = System.getProperty("line.separator");
                        String title = remoteResult.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + NL + NL + remoteResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status;
                        // A non-zero status counts as online; the following lines list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        if (remoteResult.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        status += NL;
                        status += getString(R.string.metadata_current_listeners, remoteResult.currentListeners,
                                remoteResult.uniqueListeners);
                        status += NL;
                        status += getString(R.string.metadata_peak_listeners, remoteResult.peakListeners);
                        status += NL;
                        status += getString(R.string.metadata_max_listeners, remoteResult.maxListeners);
                        status += NL;
                        status += getString(R.string.metadata_bitrate, remoteResult.bitrate);
                        trackInfoShoutcast = status;
                    }
                    // Artist, album and year are blanked on this path; empty values make
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog opens at the top; onSaveInstanceState stores the real offset
                    // if the screen is recreated while it is shown.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog(2), since onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Redraws the shuffle toggle: SEQUENTIAL gets the plain shuffle icon with the inactive tint,
     * SHUFFLE keeps the current icon with the active tint, and any other mode returns early after
     * the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, then to the indicator, preferences and an optional
     * toast. Turning shuffle on reshuffles our playlist each time, so switching off and on gives a
     * new order. The service's copy takes our order when the sizes fit and reshuffles itself
     * otherwise.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy shuffled order from current playlist, if necessary
                boolean didCopy = false;
                if (currentPlaylist != null) {
                    Playlist copyFrom = currentPlaylist;
                    // Copying requires our order to exist and either match the service's item
                    // count or the service to have no items. Example: our order of 10 against 10
                    // service items is copied; against 12 items the service shuffles on its own.
                    if (copyFrom != null &&
                            copyFrom.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                                    servicePlaylist.items.size() == 0 ||
                                    (copyFrom.shuffleOrder.size() == servicePlaylist.items.size()))) {
                        // A new list is made so a later reshuffle of one playlist does not change
                        // the other's order.
                        servicePlaylist.shuffleOrder = new ArrayList<>(copyFrom.shuffleOrder);
                        didCopy = true;
                    }
                }
                if (!didCopy) {
                    // The service playlist isn't the same as ours, so generate a new order
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // The mode is stored by enum name under PLAYLIST_MODE, which loadSavedShuffleMode turns
        // back with valueOf; commit() writes synchronously on this thread.
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null and stay silent; the toolbar toggle passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Redraws the repeat toggle: OFF shows the repeat icon with the inactive tint, while ONE_TRACK
     * shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending with the active tint
     * applied after the switch. Any other mode returns early with the inactive look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets repeat on the service first, then on our playlist, so both hold the new mode even when
     * the service plays another playlist; the indicator, the REPEAT_MODE preference and the
     * optional toast follow as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode playlistMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(playlistMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = playlistMode;
        }

        updateRepeatIndicator(playlistMode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by buttonId, while back-press or
     * touching outside reaches cancelListener instead; callers use both to clear pending ringtone
     * state.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when show is true and our playlist is the
     * service's, play otherwise. Buttons are found lazily and cached, so a view missing now is
     * looked up again on the next call.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPause = (show && isCurrentPlaylistPlaying());

        // Show/hide the play button

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            int buttonVisibility;
            if (showPause) {
                buttonVisibility = View.GONE;
            } else {
                buttonVisibility = View.VISIBLE;
            }
            playButton.setVisibility(buttonVisibility);
        }

        // Show/hide the pause button

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int buttonVisibility;
            if (showPause) {
                buttonVisibility = View.VISIBLE;
            } else {
                buttonVisibility = View.GONE;
            }
            pauseButton.setVisibility(buttonVisibility);
        }
    }

    /**
     * True when html is non-null and differs from the last value recorded in lastBadHtml; null
     * gives false. onPrepareDialog uses it to skip a new Shoutcast fetch for a stream whose uri is
     * already recorded.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null) {
            return !html.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * First step of setting a sound when canWriteSettings is false. After the user agrees, the
     * system write-settings screen opens for this package with request code 50. onActivityResult
     * then resumes with the pending type and index once that permission is present.
     */
    private void checkWriteSettingsAndSetRingtone(final int type, int index) {
        // Check the write settings permission
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service. When the service already has a playlist that
     * differs from ours, the new one is first aligned to the track the service is on: its current
     * index if that item matches what the service plays, else the first equal item, else the first
     * uri match ignoring case. Example: the service sits on index 3 but the item there differs;
     * the playing item equals entry 5, so 5 becomes current. The player state is copied before the
     * handover.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                // Compare our playlist with the service playlist field by field
                Playlist ourPlaylist = currentPlaylist;
                boolean same = true;
                // Identical references count as the same without comparing fields; otherwise every
                // listed field must be equal for the playlists to match.
                if (ourPlaylist != servicePlaylist) {
                    if (ourPlaylist != null) {
                        if (!ObjectUtils.equal(servicePlaylist.title, ourPlaylist.title)
                                || !ObjectUtils.equal(servicePlaylist.id, ourPlaylist.id)
                                || !ObjectUtils.equal(servicePlaylist.description, ourPlaylist.description)
                                || !ObjectUtils.equal(servicePlaylist.folder, ourPlaylist.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, ourPlaylist.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.imageUrl, ourPlaylist.imageUrl)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, ourPlaylist.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.lastModified, ourPlaylist.lastModified)
                                || !ObjectUtils.equal(servicePlaylist.items, ourPlaylist.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, ourPlaylist.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    // Returning here also skips the setPlaylist call at the end, so the service
                    // keeps its own playlist.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // Service playlist is still loading
                        return;
                    }

                    // Try to match the current track position
                    int targetIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only when its item isSame as the item
                    // actually playing; otherwise the search below starts from -1.
                    if (targetIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(targetIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        targetIndex = -1;
                        if (trackItem != null) {
                            // Match the current playing track
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (trackItem.equals(playlist.items.get(index))) {
                                        targetIndex = index;
                                        break;
                                    }
                                }
                            }
                            if (targetIndex == -1) {
                                // Try to match the track uri
                                String trackUri = trackItem.uri;
                                // The second pass compares only uris, ignoring case, for items
                                // that fail equals.
                                if (playlist.items != null && trackUri != null) {
                                    int size = playlist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (trackUri.equalsIgnoreCase(playlist.items.get(index).uri)) {
                                            targetIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // With no match targetIndex stays -1 and the playlist keeps its existing
                    // index.
                    if (playlist.isValidIndex(targetIndex)) {
                        playlist.setCurrentIndex(targetIndex);
                    }
                }

                // Copy the player state so it can be saved
                playlist.playerState = audioService.getState();
            }

            // Set the service playlist to the new one
            audioService.setPlaylist(playlist);
            // The handover runs whenever the service exists, including when it had no playlist at
            // all, and the prepared position is reset with it.
            audioService.preparedPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so a quick run of messages replaces the text shown instead of queueing
     * several toasts; null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio115001.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Derives two tints and applies them: -1 takes the active tint from the toolbar theme's text
     * color, and if no theme resolves activeTint keeps its previous value; any other argument is
     * used directly. The inactive tint comes from the theme and the active tint, or equals the
     * active tint without a toolbar theme. Playback controls and time labels get the active tint;
     * the shuffle and repeat indicators start inactive until their update methods reapply the
     * mode's tint.
     */
    private void applyToolbarColors(int color) {
        // Setup toolbar colors

        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        } else {
            activeTint = color;
        }

        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarTheme), activeTint);
        }

        // Tint the play and pause buttons

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Set the text color

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        // Set the image tint

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Tint the indicator images

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        // Set the text color

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Final step of setting a sound. It checks external storage, the playlist, the index, the
     * live-stream type and, for ringtones only, telephony, showing a long toast for the first
     * check that fails. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type. Notification and alarm sounds are allowed without telephony.
     */
    private void setRingtoneOrSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    // Live streams can't be set
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio115001.this, message, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Ringtone can't be set if there is no telephony
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio115001.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Launch service
                    Intent intent = new Intent(Audio115001.this, SetRingtoneService.class);
                    intent.putExtra("com.example.zombiesounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.zombiesounds.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.example.zombiesounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio115001.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(Audio115001.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(Audio115001.this, message, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the label up lazily and caches it; nothing happens until the layout provides it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current in our playlist, then, if the adapter has an item there and a service is
     * connected, hands the playlist to the service and sends a play intent with the index. Without
     * a connected service only the index moves.
     */
    private void playTrackAt(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        // The adapter's item serves as the existence check for index; recyclerView is assigned in
        // onCreate.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.preparedPosition = 0;
                // Autoplay is turned off and the prepared position reset before the explicit play
                // request, as in the other handover paths.
                audioService.setAutoPlay(false);

                // Start the service. If it's running, it will ignore this request
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.zombiesounds.extra.TRACK_INDEX", index);
                startService(intent);

                // Look up the track title view again on the next update
                trackTitleView = null;

                // Clearing trackTitleView above makes updatePlayerControls refill the title from
                // the service's now-playing text. If not yet bound, the play intent itself is used
                // to bind, so onServiceConnected refreshes the controls; otherwise they refresh
                // now.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Cached after the first lookup; onStop clears only trackTitleView and seekBar, so this
     * reference survives a restart.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event" by lower-casing the fixed type name and adding a suffix.
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * statusText is kept even when no view exists yet, because updatePlayerControls compares it
     * with the no_track text and onSaveInstanceState saves it.
     */
    private void setTrackTitleText(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    // Playlist manager methods

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the four track resource arrays
        // and save it afterwards, with the result arriving as PLAYLIST_EXPANDED. The expander
        // carries the folder, automatic update mode, the resolved shuffle and repeat modes and
        // this class name. The refresh spinner runs until that broadcast or an expand error hides
        // it.
        Intent intent = new Intent("com.example.zombiesounds.Audio115001.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio115001_PlaylistManager.class);

        // Build the expander
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio115001/playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // Set the expanded playlist for use by the service
        Audio115001_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.example.zombiesounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio115001_track_files);
        intent.putExtra("com.example.zombiesounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio115001_track_titles);
        intent.putExtra("com.example.zombiesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio115001_track_descriptions);
        intent.putExtra("com.example.zombiesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio115001_track_types);
        intent.putExtra("com.example.zombiesounds.PlaylistManager.extra.FILENAME", "Audio115001_playlist.json");
        intent.putExtra("com.example.zombiesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Binds currentPlaylist to the list, creating the adapter on first use, restores the saved
     * scroll position, then settles any pending autoplay. Autoplay starts only if the service is
     * stopped, or paused on a different playlist, so paused playback of this same playlist is not
     * replaced; the request is dropped either way. Example: paused on this list with autoPlayIndex
     * 2 leaves playback alone and resets the index to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity fills three constructor slots; it implements both listener interfaces
            // the adapter declares.
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, currentPlaylist);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListScrollPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !samePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Modes live in one named file rather than in getPreferences, which is keyed to the activity
     * class, so any screen opening this same name shares the shuffle and repeat modes.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.example.zombiesounds.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode with the saved preference first. A missing key already yields OFF
     * from loadSavedRepeatMode, so the playlist and service fallbacks apply only when no
     * preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode; a missing key yields SEQUENTIAL, so the fallbacks apply only
     * without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stored values come from setRepeatMode via name(), so valueOf gets a constant name; any other
     * string under the key would throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(mode);
        }
        return null;
    }

    /**
     * Reads PLAYLIST_MODE, the key setShuffleMode writes, defaulting to SEQUENTIAL; valueOf throws
     * on a name that is not a constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(mode);
        }
        return null;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's own preferences, or to row 0
     * when nothing was saved.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, 0 when none is, plus the playlist's player state name
     * and current index. The player state is the one syncServicePlaylist copied from the service.
     */
    private void saveListScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the bar and the label; the bar is looked up lazily because onStop clears the field.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service's playlist isSameAs ours, whatever the playback state, so a paused or
     * stopped service still counts. Many handlers use it to ignore events and controls that
     * concern another playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && currentPlaylist != null) {
            Playlist playlist = audioService.getPlaylist();
            result = currentPlaylist.isSameAs(playlist);
        }
        return result;
    }

    /**
     * Below Android M the permission comes from the manifest, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Permission checked in manifest on this version and earlier
            return true;
        } else {
            // M or greater, use new permission system
            return Settings.System.canWrite(this);
        }
    }

    /**
     * A phone type of NONE means no telephony; when the manager is unavailable, telephony is
     * assumed present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Posts the blink runnable through the runner's own handler and delay, and marks it scheduled
     * so repeated calls while a post is pending do not stack posts.
     */
    private void startHideLabelTimer() {
        if (delayedHideLabel != null) {
            if (!delayedHideLabel.scheduled) {
                delayedHideLabel.handler.postDelayed(delayedHideLabel.runnable, delayedHideLabel.delayMillis);
                delayedHideLabel.scheduled = true;
            }
        }
    }

    /**
     * Only a writable mount counts; MEDIA_MOUNTED_READ_ONLY fails here, unlike the wider check in
     * MediaCacheSyncTask.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady stays true so onCreateOptionsMenu shows it once the item is created.
     */
    private void showRefreshAction() {
        boolean needInitialRefresh = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needInitialRefresh = false;
        }

        startProgressWhenReady = needInitialRefresh;
    }

    /**
     * Collapses the action view and drops any deferred request, so a recreated menu does not
     * restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. With no
     * service, or one playing another playlist, the bar is disabled and zeroed, both labels read
     * 0:00 under the no_track title, and the list is refreshed. Otherwise the bar is enabled and,
     * once the service is prepared, its range, position, total time and updater follow from the
     * service; the seek listener and the play or pause button are set either way.
     */
    private void updatePlayerControls() {
        // The bar is looked up on every call rather than taken from the field, since onStop clears
        // it.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                // Disable the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                // Reset the time
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                // Always show the label
                showCurrentTimeLabel();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Enable the seek bar
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The duration becomes the bar's maximum, so progress values are positions in
                    // the unit the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // Show the current track
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitleText(title);
                    }

                    // Show the current position
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeUtils.formatTime(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    // A duration of -1 shows 0:00 instead of a formatted time.
                    setTotalTimeText((totalDuration != -1) ? TimeUtils.formatTime(totalDuration) : "0:00");

                    // Update the seek bar along the way
                    if (audioService.isPlaying()) {
                        // Starts the seekBarUpdater loop, which keeps reposting itself while the
                        // service plays.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Update when the user changes the seek position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService == null) {
                                return;
                            }

                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            // Update the displayed time
                            setCurrentTimeText(TimeUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Sends SAVE for the playlist file to the manager; the PLAYLIST_SAVED broadcast that follows
     * needs no action in the receiver.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.example.zombiesounds.Audio115001.PlaylistManager.action.SAVE",
                null,
                this,
                Audio115001_PlaylistManager.class);
        intent.putExtra("com.example.zombiesounds.PlaylistManager.extra.FILENAME", "Audio115001_playlist.json");

        // Hand the playlist to the manager before starting the service
        Audio115001_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Cancels a pending blink and forces the label visible; does nothing until currentTimeView has
     * been looked up.
     */
    private void showCurrentTimeLabel() {
        if (delayedHideLabel != null) {
            if (currentTimeView != null) {
                delayedHideLabel.cancel();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adapter callback for a tap; negative indexes are ignored and others go through playTrackAt.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track: the group id names the action and the item id
     * carries the track index, which onContextItemSelected reads back. Example: a long-press on
     * track 4 adds the ringtone entry as group 1, id 4. No playlist or an invalid index gives an
     * empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(index)) {
                AudioItem audioItem = currentPlaylist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    // Track info is offered only when an item exists; its group 6 selects the info
                    // branch on selection.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // A ringtone needs telephony
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Override this for the analytics activity name
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio115001_activity_title);
    }

    /**
     * Override this for the analytics activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array is searched in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by checkWriteSettingsAndSetRingtone. If
     * the permission is now there and a pending type and index survive, the storage-permission
     * step continues; otherwise the pending pair is cleared. The base class is called afterwards
     * for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Returned from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music-control buttons by view id. Play, pause and stop need a connected
     * service; prev and next drive the service only for our own playlist and otherwise move the
     * list's selection; the two indicators cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands our playlist to the service and starts it at the playlist's current index, or
        // at 0 with no playlist, using player type 0.
        if (id == R.id.play) {
            // The user pressed the Play button.
            if (audioService != null) {
                // Set the service playlist to the current playlist
                audioService.setPlaylist(currentPlaylist);

                // Reset the prepared position
                audioService.preparedPosition = 0;

                // Start the service. If it's running, it will ignore this request
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex;
                if (currentPlaylist != null) {
                    // Play the selected track of the current playlist.
                    trackIndex = currentPlaylist.getCurrentIndex();
                } else {
                    // Otherwise default to the first track.
                    trackIndex = 0;
                }

                intent.putExtra("com.example.zombiesounds.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.example.zombiesounds.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // The user pressed the Pause button.
            if (audioService != null) {
                // Pause and stop reach the service as intents with its own action strings rather
                // than as direct calls.
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // The user pressed the Stop button.
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isCurrentPlaylistPlaying is true only with a non-null audioService, so the service
            // is present in this branch.
            if (isCurrentPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                // Without playback of this list, prev and next only move the highlighted selection
                // and refresh the rows; nothing starts playing.
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio115001.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio115001.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle Shuffle Mode
            Playlist.ShuffleMode sMode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so a press from there always leads back
            // to SEQUENTIAL.
            if (sMode == Playlist.ShuffleMode.SEQUENTIAL) {
                sMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(sMode, message);
            } else {
                sMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(sMode, message);
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle Repeat Mode
            Playlist.RepeatMode rMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new state.
            switch (rMode) {
                case OFF:
                    rMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(rMode, message);
                    break;
                case ONE_TRACK:
                    rMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(rMode, message);
                    break;
                case ALL_TRACKS:
                    rMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(rMode, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles context-menu choices: the item id is the track index and the group id the action. An
     * id of -1 or an unknown group goes to the base class; handled groups return true even when a
     * guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Process context menu item selection
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            // Pause and stop apply only when our playlist is the service's and the chosen row is
            // its current track; any other row does nothing.
            case 16: // Pause
                if (audioService != null) {
                    if (currentPlaylist != null) {
                        boolean isPlaylistPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
                        if (isPlaylistPlaying && currentPlaylist.isCurrentIndex(index)) {
                            audioService.preparedPosition = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null) {
                    if (currentPlaylist != null) {
                        boolean isPlaylistPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
                        if (isPlaylistPlaying && currentPlaylist.isCurrentIndex(index)) {
                            audioService.preparedPosition = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Resets a track to its start: the current track of an active playlist is sought to 0
            // and its cache progress zeroed, while any other track only has its cache progress
            // zeroed, which needs the cache service. The list refreshes only when something was
            // reset.
            case 18: // Back to the start of the track
                boolean reset = false;
                if (audioService != null) {
                    if (currentPlaylist != null) {
                        boolean isPlaylistPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
                        if (isPlaylistPlaying && currentPlaylist.isCurrentIndex(index)) {
                            audioService.preparedPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(currentPlaylist.getUri(index), 0);
                            }

                            reset = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(currentPlaylist.getUri(index), 0);
                                reset = true;
                            }
                        }
                    }
                }
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it when done. A PLAY intent for
            // AudioService carries the index, player type 0, playlist id, manager prefix, title
            // and a nested PendingIntent that reloads the playlist file, and it is wrapped as the
            // completion PendingIntent. The download goes through the bound cache service, or as a
            // DOWNLOAD intent with autoplay set when it is not bound.
            case 11: // Download and play
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        // Live streams can't be cached
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Extras do not count when PendingIntents are matched, so the request
                            // code is what keeps the completion intents of different tracks apart;
                            // the reload intent takes a second code.
                            int requestId = RequestCodes.next();

                            // Create the intent for autoplay
                            final Playlist autoplayPlaylist = currentPlaylist;
                            final String itemTitle = audioItem.title;
                            final Intent callbackIntent = new Intent("com.example.zombiesounds.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            callbackIntent.putExtra("com.example.zombiesounds.extra.TRACK_INDEX", index);
                            callbackIntent.putExtra("com.example.zombiesounds.extra.PLAYER_TYPE", 0);
                            if (autoplayPlaylist != null) {
                                callbackIntent.putExtra("com.example.zombiesounds.extra.PLAYLIST_ID",
                                        autoplayPlaylist.id);
                            }
                            callbackIntent.putExtra("com.example.zombiesounds.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio115001_PlaylistManager.getPackagePrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                callbackIntent.putExtra("com.example.zombiesounds.extra.TITLE", itemTitle);
                            }
                            Intent intent = Audio115001_PlaylistManager.createLoadIntent(Audio115001.this,
                                    "Audio115001_playlist.json");
                            callbackIntent.putExtra("com.example.zombiesounds.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio115001.this,
                                            RequestCodes.next(),
                                            intent,
                                            0));
                            PendingIntent onComplete = PendingIntent.getService(Audio115001.this,
                                    requestId,
                                    callbackIntent,
                                    0);

                            if (onComplete != null) {
                                if (audioCacheService != null) {
                                    // Start caching via the audio cache service
                                    audioCacheService.startDownload(audioItem.uri, false, true, onComplete);
                                } else {
                                    // Start the service to handle the request
                                    Intent downloadIntent = new Intent(
                                            "com.rennono.zombiesounds.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.rennono.zombiesounds.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.rennono.zombiesounds.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.rennono.zombiesounds.extra.AUTOPLAY_INTENT",
                                            onComplete);
                                    startService(downloadIntent);
                                }

                                // Analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }
                break;
            // Deleting goes through the bound cache service directly, or as a DELETE intent when
            // it is not bound, whatever the track's cache state.
            case 19: // Delete
                // Delete the specified track from the cache
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.rennono.zombiesounds.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.rennono.zombiesounds.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // A plain download applies the same cacheable and non-live checks as download-and-play
            // but sets no autoplay.
            case 12: // Download
                if (currentPlaylist != null) {
                    AudioItem podcastItem = currentPlaylist.getItem(index);
                    if (podcastItem != null) {
                        // Live streams can't be cached
                        if (podcastItem.isCacheable() && !podcastItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(podcastItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.rennono.zombiesounds.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.rennono.zombiesounds.extra.FROM_URI", podcastItem.uri);
                                intent.putExtra("com.rennono.zombiesounds.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service with an open cache and applies only to a
            // QUEUED or DOWNLOADING track; the CANCEL intent goes to FileDownloader with the uri,
            // the current time and the cache file name.
            case 13: // Cancel download
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService.currentCache != null && uri != null && uri.length() > 0) {
                            CacheItem.ItemState state = audioCacheService.currentCache.getState(uri);
                            if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.rennono.zombiesounds.FileDownloader.action.CANCEL",
                                        null,
                                        audioCacheService.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.rennono.zombiesounds.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.rennono.zombiesounds.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.rennono.zombiesounds.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Track info only records the pending item and opens progress dialog 3;
            // onPrepareDialog starts the fetch that later opens dialog 2.
            case 6: // Track info
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14: // Play
            case 15:
                playTrackAt(index);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Each sound type first needs the system write-settings permission, then the storage
            // permission; the type numbers 1 to 3 travel through both steps.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Check the write settings permission
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, index);
                    } else {
                        checkWriteSettingsAndSetRingtone(1, index);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, index);
                    } else {
                        checkWriteSettingsAndSetRingtone(2, index);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, index);
                    } else {
                        checkWriteSettingsAndSetRingtone(3, index);
                    }
                }
                break;
            // Sharing one row sends buildNowPlayingText as plain text, with the activity title
            // from ActivityTitles as a fallback; a missing playlist or item shows a toast and
            // sends nothing.
            case 4: // Share
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (currentPlaylist != null) {

                        // Get the audio item

                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {

                            // Build the string to share

                            String textToShare = buildNowPlayingText(audioItem);
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to,
                                        ActivityTitles.get(Audio115001.this,
                                                activityIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Setup content and services when the activity is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: inflates the music controls, wires the buttons, sets up the list,
        // finds this activity's index and restores dialog and menu state. It then obtains the
        // playlist, either by asking the manager to load it when expandable or by building it from
        // resources on the spot. When the manager is already loading or expanding, nothing new is
        // started and its broadcast is awaited. Services are bound later, in onStart.
        super.onCreate(savedInstanceState);

        // Get the broadcast manager

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio115001_activity_title);

        // The stub swaps in the music_controls layout; with NO_ID as the inflated id the root
        // keeps the id given in that layout, which onToolbarSwatchReady looks up. If inflation
        // gives no view, the stub is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The activity is the click listener for every control, and onClick tells them apart by
        // view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Setup the recycler view

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that its own size does not change with the
        // adapter's content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio115001.this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the activity index

        if (activityIndex == -1) {
            // Finds this class in the activity list by prefixing each entry with the app package
            // and a dot. Example: entry Audio115001 in package p becomes p.Audio115001 and must
            // equal getClass().getName(). With no match activityIndex stays -1; sharing uses it to
            // look up the fallback title.
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String packageName = getPackageName() + ".";
            int nClasses = activityClasses.length;
            for (int index = 0; index < nClasses; index++) {
                String className = packageName + activityClasses[index];
                if (thisClassName.equals(className)) {
                    activityIndex = index;
                    break;
                }
            }
        }

        // If a saved instance state is specified, restore the state
        boolean needInitialRefresh = false;
        // Restores the track-info dialog state, the status text and the refresh flags written by
        // onSaveInstanceState; each key must match the one used there, including LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted track-info fetch makes the load below pass a maximum age of 0.
            needInitialRefresh |= (pendingTrackItem != null);

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restored text goes straight to the title label so it shows before the service
                // reconnects.
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once playlist and service are both ready; -1
            // means none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // With the pending flag cleared, only autoPlayIndex can start a track on load.
        autoPlayPending = false;

        // A load or expand already in progress is left to finish and report back through its
        // broadcast.
        if (!Audio115001_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Expandable playlists get a refresh menu item; onCreateOptionsMenu removes it
                // while this flag is false.
                needRefreshAction = true;

                // First, try to load the playlist from the playlist file

                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                // The maximum age sent is one day, or 0 when a track-info dialog was showing or
                // its fetch was pending.
                if (showingTrackInfo || needInitialRefresh) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylistWithMaxAge(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built here from the four track resource arrays with
                // the resolved modes, and the list is filled without waiting for any service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio115001/playlist_0";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCES;

                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio115001_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio115001_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio115001_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio115001_track_types);
                expander.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);

                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();

                currentPlaylist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation it was restored
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner for an expand already running; showRefreshAction defers it until
            // the menu exists.
            if (Audio115001_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Setup volume controls to adjust media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Cache the rotation

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the tints from the toolbar theme;
        // onToolbarSwatchReady applies tints again later.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the track-info view, whose OK and cancel clear
     * showingTrackInfo, which onPrepareDialog and onSaveInstanceState consult; 3 is the
     * indeterminate progress shown while metadata loads. Cancelling dialog 3 cancels a running
     * task and removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, (new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        }))
                        .setOnCancelListener((new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }))
                        .create();
                break;
            case 3:
                // Progress dialog while getting the track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Builds the options menu: the share item is always shown as an action with the share icon, or
     * removed when sharing is off. The refresh item stays only while needRefreshAction is set, and
     * its reference is kept for showRefreshAction and hideRefreshAction. A spinner requested
     * before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set the icon to the share icon
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If refresh animation was started, show until onStop()
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // No refresh option
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the ad into the same layout whenever the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    // Activity lifecycle

    @Override
    public void onDestroy() {
        // Stops the track-info fetch and drops the pending item and the service reference;
        // unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items; a choice that sets result true is consumed, and the others, including
     * both shuffle choices, still reach the base class. Repeat choices need a loaded playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                // The user pressed the Stop button.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // Shares what is playing: with a prepared service, its now-playing text unless it is
            // the no_track placeholder, plus the uri when the item allows it; otherwise the
            // current item of our playlist through buildNowPlayingText; if still empty, the
            // activity title.
            case R.id.share:
                // Share item from menu

                String textToShare = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.includeUriInShare()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += audioItem.uri;
                    }
                } else if (currentPlaylist != null &&
                        currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    textToShare = buildNowPlayingText(audioItem);
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to,
                            ActivityTitles.get(Audio115001.this, activityIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

                startActivity(sendIntent);

                result = true;

                break;
            case R.id.goto_current_track:
                // This choice only shows the no_current_track message and moves nothing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                result = true;
                break;
            case R.id.refresh:
                // Reload the playlist
                saveListScrollPosition();
                // The scroll position is saved first so refreshPlaylistView can restore it when
                // PLAYLIST_EXPANDED arrives.
                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            default:
                break;
        }
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position, track index and player state each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScrollPosition();
        retainedInstance = false;
    }

    /**
     * Fills managed dialogs just before they show. For 2 it writes the stored title and, for
     * artist, album, year, Shoutcast and description, shows heading, divider and text only when
     * the value is non-empty. For 3 it starts the right metadata fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty title shows the track_has_no_title text instead of a blank
                            // line.
                            if (trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                String title = getString(R.string.track_has_no_title);
                                textView.setText(title);
                            }
                        }

                        // Setup the artist section

                        View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                        View artist_line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist_text = trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist == null ||
                                trackInfoArtist.length() <= 0) {
                            if (artist_heading != null) {
                                artist_heading.setVisibility(View.GONE);
                            }
                            if (artist_line != null) {
                                artist_line.setVisibility(View.GONE);
                            }
                            if (artist_text != null) {
                                artist_text.setVisibility(View.GONE);
                            }

                        } else {
                            if (artist_heading != null) {
                                artist_heading.setVisibility(View.VISIBLE);
                            }
                            if (artist_line != null) {
                                artist_line.setVisibility(View.VISIBLE);
                            }
                            if (artist_text != null) {
                                artist_text.setText(trackInfoArtist);
                                artist_text.setVisibility(View.VISIBLE);
                            }
                        }

                        // Setup the album section

                        View album_heading = trackInfoView.findViewById(R.id.album_heading);
                        View album_line = trackInfoView.findViewById(R.id.album_line);
                        TextView album_text = trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum == null ||
                                trackInfoAlbum.length() <= 0) {
                            if (album_heading != null) {
                                album_heading.setVisibility(View.GONE);
                            }
                            if (album_line != null) {
                                album_line.setVisibility(View.GONE);
                            }
                            if (album_text != null) {
                                album_text.setVisibility(View.GONE);
                            }

                        } else {
                            if (album_heading != null) {
                                album_heading.setVisibility(View.VISIBLE);
                            }
                            if (album_line != null) {
                                album_line.setVisibility(View.VISIBLE);
                            }
                            if (album_text != null) {
                                album_text.setText(trackInfoAlbum);
                                album_text.setVisibility(View.VISIBLE);
                            }
                        }

                        // Setup the Year section

                        View year_heading = trackInfoView.findViewById(R.id.year_heading);
                        View year_line = trackInfoView.findViewById(R.id.year_line);
                        TextView year_text = trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear == null ||
                                trackInfoYear.length() <= 0) {
                            if (year_heading != null) {
                                year_heading.setVisibility(View.GONE);
                            }
                            if (year_line != null) {
                                year_line.setVisibility(View.GONE);
                            }
                            if (year_text != null) {
                                year_text.setVisibility(View.GONE);
                            }

                        } else {
                            if (year_heading != null) {
                                year_heading.setVisibility(View.VISIBLE);
                            }
                            if (year_line != null) {
                                year_line.setVisibility(View.VISIBLE);
                            }
                            if (year_text != null) {
                                year_text.setText(trackInfoYear);
                                year_text.setVisibility(View.VISIBLE);
                            }
                        }

                        // Setup the shoutcast section

                        View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast_text = trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast == null ||
                                trackInfoShoutcast.length() <= 0) {
                            if (shoutcast_heading != null) {
                                shoutcast_heading.setVisibility(View.GONE);
                            }
                            if (shoutcast_line != null) {
                                shoutcast_line.setVisibility(View.GONE);
                            }
                            if (shoutcast_text != null) {
                                shoutcast_text.setVisibility(View.GONE);
                            }

                        } else {
                            if (shoutcast_heading != null) {
                                shoutcast_heading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast_line != null) {
                                shoutcast_line.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast_text != null) {
                                shoutcast_text.setText(trackInfoShoutcast);
                                shoutcast_text.setVisibility(View.VISIBLE);
                            }
                        }

                        // Setup the description section

                        View description_heading = trackInfoView.findViewById(R.id.description_heading);
                        View description_line = trackInfoView.findViewById(R.id.description_line);
                        TextView description_text = trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription == null ||
                                trackInfoDescription.length() <= 0) {
                            if (description_heading != null) {
                                description_heading.setVisibility(View.GONE);
                            }
                            if (description_line != null) {
                                description_line.setVisibility(View.GONE);
                            }
                            if (description_text != null) {
                                description_text.setVisibility(View.GONE);
                            }
                        } else {
                            if (description_heading != null) {
                                description_heading.setVisibility(View.VISIBLE);
                            }
                            if (description_line != null) {
                                description_line.setVisibility(View.VISIBLE);
                            }
                            if (description_text != null) {
                                description_text.setText(trackInfoDescription);
                                description_text.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position

                                final ScrollView scrollView =
                                        trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the new description text
                                // has been laid out.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            // Chooses the fetch: a live stream whose uri is new to lastBadHtml gets a
            // ShoutcastInfoTask, while a recorded one shows empty info at once; other tracks read
            // metadata with AssetMetadataTask for assets or StreamMetadataTask otherwise. Each
            // task is stored in trackInfoTask so cancelling dialog 3 or onDestroy can stop it.
            // With no pending item the dialog is removed on a later main-loop pass.
            case 3:
                final AudioItem pendingAudioItem = pendingTrackItem;
                if (pendingAudioItem != null) {
                    if (pendingAudioItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingAudioItem.uri)) {
                            pendingTrackItem = pendingAudioItem;

                            ShoutcastInfoTask shoutcastTask =
                                    new ShoutcastInfoTask(
                                            new ShoutcastInfoTask.Listener() {
                                                @Override
                                                public void onLoadFinished(ShoutcastInfo result) {
                                                    trackInfoTask = null;
                                                    showTrackInfoDialog(pendingAudioItem, result);
                                                }

                                                @Override
                                                public void onLoadCancelled() {
                                                    trackInfoTask = null;
                                                    pendingTrackItem = null;
                                                }
                                            }
                                    );
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{pendingAudioItem.uri});
                        } else {
                            showTrackInfoDialog(pendingAudioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = pendingAudioItem;

                        MetadataListener metadataListener = new MetadataListener() {
                            @Override
                            public void onLoadFinished(final AndroidMetadata result,
                                                       final String newBadHtml) {
                                // The task and pending item are cleared right away; the dialog
                                // fields are set inside a runnable posted to the main handler.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = pendingAudioItem.title;
                                            // A null result leaves album, artist and year empty,
                                            // so onPrepareDialog hides those sections.
                                            trackInfoAlbum = (result != null) ? result.getAlbum() : "";
                                            trackInfoArtist = (result != null) ? result.getArtist() : "";
                                            trackInfoYear = (result != null) ? result.getYear() : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pendingAudioItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            // The value recorded here is what isNewBadHtml
                                            // compares stream uris against.
                                            lastBadHtml = newBadHtml;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onLoadCancelled() {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                            }
                        };

                        if (pendingAudioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = pendingAudioItem.uri;
                                // Asset paths are relative to the playlist folder when it is set.
                                // Example: folder Audio115001/playlist_0 and uri growl.mp3 open
                                // Audio115001/playlist_0/growl.mp3.
                                String folderPath = currentPlaylist.folder;
                                if (folderPath != null &&
                                        !"".equals(folderPath)) {
                                    assetPath = folderPath + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task never runs; state is
                                // cleared and TrackInfoErrorRunnable is posted instead.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new TrackInfoErrorRunnable(Audio115001.this));
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{pendingAudioItem.uri});
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entry for the current shuffle and repeat modes each time the menu opens,
     * so the marks follow changes made with the toolbar toggles.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode sMode = getShuffleMode();
                int modeId;
                if (sMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleMode = subMenu.findItem(modeId);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode rMode = getRepeatMode();

                int modeId = R.id.repeat_mode_off;
                switch (rMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatMode = subMenu.findItem(modeId);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are pendingRingtoneType values sent by checkPermissionAndSetRingtone, and a
     * grant sets that sound for pendingTrackIndex. The pending pair is cleared afterwards for
     * every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's stored status picks the action:
     * EXPANDED expands again, SAVED loads the file with a one-day age, and other statuses do
     * nothing. The ad helper is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio115001_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The pending item is written only when present, so its absence
     * after restore means no fetch was interrupted. The dialog's scroll offset is read from the
     * live view and written only while the dialog shows, so onCreate otherwise falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService and registers the three local receivers, each
     * receiver guarded by its null field. updatePlayerControls runs before any connection arrives,
     * so without a service yet the controls show the disabled state until onServiceConnected
     * refreshes them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the default podcast preference
        podcastMode = PodcastPreferences.getPodcastMode(this);

        // Bind to AudioService
        if (!audioServiceBound) {
            if (!audioServiceBinding) {
                // The binding flag is set before bindService, so a second onStart before the
                // connection arrives does not bind again; the cache service uses the same pair of
                // flags.
                audioServiceBinding = true;
                Intent intent = new Intent("com.example.zombiesounds.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra("com.example.zombiesounds.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Bind to AudioCacheService
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Setup receiver for AudioService state notifications
        if (audioServiceReceiver == null) {
            // Listens for state, position, now-playing text, track and error broadcasts;
            // AudioServiceReceiver ignores them unless our playlist is the service's.
            IntentFilter filter = new IntentFilter("com.example.zombiesounds.broadcast.STATE_CHANGED");
            filter.addAction("com.example.zombiesounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.zombiesounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.zombiesounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.zombiesounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Setup receiver for ringtone set notifications
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.zombiesounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.zombiesounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Setup receiver for playlist manager service notifications
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.zombiesounds.Audio115001.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.zombiesounds.Audio115001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.zombiesounds.Audio115001.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.zombiesounds.Audio115001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.zombiesounds.Audio115001.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the player controls

        updatePlayerControls();
    }

    /**
     * Undoes onStart: the playlist is saved unless the manager is already saving or expanding, the
     * sync task is cancelled, both services are unbound, and all three receivers are unregistered
     * and nulled so onStart registers them again. The cached title view and seek bar are dropped,
     * and the spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if necessary
        if (playlistExpandable &&
                !Audio115001_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (mediaCacheSyncTask != null) {
            mediaCacheSyncTask.cancel(true);
            mediaCacheSyncTask = null;
        }

        // Unbind from AudioService, also while the bind is pending or after a disconnect
        if (audioServiceBound || audioServiceBinding) {
            unbindService(playerConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Unbind from AudioCacheService
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        // Close the receiver for AudioService notifications
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Close the receiver for ringtone set notifications
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Close the receiver for playlist manager service notifications
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These two views are looked up again after a restart; the list and the other labels keep
        // their cached references.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Paints the music-control bar with the swatch color when one is given, then reapplies the
     * tints by passing index to applyToolbarColors, where -1 selects the theme tints.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int index) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(index);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and,
     * when the audio service is known, with what is playing. doInBackground returns whether any
     * entry changed, and onPostExecute refreshes the list only for a change on a task that was not
     * cancelled. It is started on each cache-service connection and cancelled in onStop.
     */
    final class MediaCacheSyncTask extends AsyncTask {
        Audio115001 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the activity's fields from the worker thread; the activity field was set
            // before execute().
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null &&
                    activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only media counts as available here, since only the existence of files is
                // checked.
                boolean externalStorageAvailable =
                        (Environment.MEDIA_MOUNTED.equals(state) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean isOnWifi = NetworkUtils.isOnWifi();

                if (activity.audioService != null) {
                    // Playback states are applied only when our playlist is the service's;
                    // otherwise the comparison below uses AudioItem.empty().
                    boolean playlistIsPlaying = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistIsPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int nItems = activity.currentPlaylist.size();
                    for (int index = 0; index < nItems; index++) {
                        // Cancellation is checked once per item, so the cancel from onStop stops
                        // the loop between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String fullFileName = audioItem.uri;

                            boolean isCurrent = false;
                            // Rows are matched to the playing item by file name, ignoring case,
                            // rather than by full uri.
                            if (currentItem != null &&
                                    audioItem.uri != null &&
                                    currentItem.uri != null) {
                                // Compare the file names of the two tracks
                                String currentFileName = AudioItem.getFileName(audioItem.uri);
                                String cachedFileName = AudioItem.getFileName(currentItem.uri);
                                isCurrent = currentFileName.equalsIgnoreCase(cachedFileName);
                            }

                            if (activity.audioCacheService.containsItem(fullFileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fullFileName);
                                // A cached entry whose file is gone, or whose storage is
                                // unavailable, is unpinned.
                                if (cacheItem.cached) {
                                    // Check if the cached file still exists
                                    boolean sdFileExists = false;

                                    if (externalStorageAvailable) {
                                        if (activity.audioCacheService != null) {
                                            String sdFilePath = cacheItem.path;
                                            if (sdFilePath != null && sdFilePath.length() > 0) {
                                                String fullSdFilePath =
                                                        activity.audioCacheService.getFilePath(fullFileName);
                                                File sdFile = new File(fullSdFilePath);
                                                sdFileExists = sdFile.exists();
                                            }
                                        }
                                    }

                                    if (!sdFileExists) {
                                        activity.audioCacheService.setItemPinned(fullFileName, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry that is not cached becomes pinned when
                                    // its file exists and returns to NONE when it does not.
                                    // Example: file present gives setItemPinned(true); storage
                                    // unmounted gives NONE.
                                    if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                        // See if the cached file still exists, in which case, just
                                        // change its state, otherwise reset the state to NONE

                                        boolean cacheFileExists = false;
                                        if (externalStorageAvailable) {
                                            if (activity.audioCacheService != null) {
                                                String cacheFilePath = cacheItem.path;
                                                if (cacheFilePath != null && cacheFilePath.length() > 0) {
                                                    String fullCacheFilePath =
                                                            activity.audioCacheService.getFilePath(fullFileName);
                                                    File cacheFile = new File(fullCacheFilePath);
                                                    cacheFileExists = cacheFile.exists();
                                                }
                                            }
                                        }
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setItemPinned(fullFileName, true);
                                        } else {
                                            activity.audioCacheService.setItemState(fullFileName,
                                                    CacheItem.ItemState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Start queued downloads on wifi, stop items that are no longer playing

                                CacheItem.ItemState itemState = cacheItem.state;
                                // On wifi, queued cacheable non-live items start downloading;
                                // entries marked PLAYING or STREAMING that are not the current
                                // track of an active playlist become STOPPED.
                                if (isOnWifi &&
                                        itemState == CacheItem.ItemState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.download(audioItem.uri);
                                        }
                                    }
                                } else if ((itemState == CacheItem.ItemState.PLAYING
                                        || itemState == CacheItem.ItemState.STREAMING)) {
                                    if (!playlistIsPlaying || !isCurrent) {
                                        activity.audioCacheService.setItemState(fullFileName,
                                                CacheItem.ItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playlistIsPlaying && isCurrent) {
                                CacheItem.ItemState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.ItemState.STREAMING;
                                    } else {
                                        newState = CacheItem.ItemState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.ItemState.PAUSED;
                                } else {
                                    // Any other service state leaves the entry unchanged and does
                                    // not set the changed flag.
                                    continue;
                                }

                                activity.audioCacheService.setItemState(fullFileName, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The audio service is not bound. Just update the cache states
                    // where the files don't exist on disk.

                    int nItems = activity.currentPlaylist.size();
                    // Without a service only the file-existence rules above run.
                    for (int index = 0; index < nItems; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String fullFileName = audioItem.uri;
                            if (activity.audioCacheService.containsItem(fullFileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fullFileName);
                                if (cacheItem.cached) {
                                    // Check if the cached file still exists
                                    boolean sdFileExists = false;

                                    if (externalStorageAvailable) {
                                        if (activity.audioCacheService != null) {
                                            String sdFilePath = cacheItem.path;
                                            if (sdFilePath != null && sdFilePath.length() > 0) {
                                                String fullSdFilePath =
                                                        activity.audioCacheService.getFilePath(fullFileName);
                                                File sdFile = new File(fullSdFilePath);
                                                sdFileExists = sdFile.exists();
                                            }
                                        }
                                    }

                                    if (!sdFileExists) {
                                        activity.audioCacheService.setItemPinned(fullFileName, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                        // See if the cached file still exists, in which case, just
                                        // change its state, otherwise reset the state to NONE

                                        boolean cacheFileExists = false;
                                        if (externalStorageAvailable) {
                                            if (activity.audioCacheService != null) {
                                                String cacheFilePath = cacheItem.path;
                                                if (cacheFilePath != null && cacheFilePath.length() > 0) {
                                                    String fullCacheFilePath =
                                                            activity.audioCacheService.getFilePath(fullFileName);
                                                    File cacheFile = new File(fullCacheFilePath);
                                                    cacheFileExists = cacheFile.exists();
                                                }
                                            }
                                        }
                                        if (cacheFileExists) {
                                            activity.audioCacheService.setItemPinned(fullFileName, true);
                                        } else {
                                            activity.audioCacheService.setItemState(fullFileName,
                                                    CacheItem.ItemState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // The result is the Boolean from doInBackground, unboxed below.
            Boolean changedResult = (Boolean) changed;
            if (!isCancelled()) {
                if (changedResult) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for playlist manager service events
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist
         * with the resolved modes, match it to the service, refresh the list and indicators, and
         * hand it to the service when allowed; LOADED also saves it and refreshes the controls,
         * while EXPANDED hides the spinner. NOT_LOADED starts an expand, and an ERROR_EXPANDING
         * status hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.zombiesounds.Audio115001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Whether to push to the service is decided before currentPlaylist is replaced:
                // the service is left alone when missing or when it plays a playlist other than
                // the old one.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    updateService = false;
                }

                // Modes are resolved before the swap so the loaded playlist takes the saved
                // choices rather than whatever its file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio115001_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;

                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Match the playlist to the one the service is playing
                    syncServicePlaylist(currentPlaylist);

                    // Update the view

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving straight after a load rewrites the file with the modes and state just
                    // applied.
                    savePlaylist();

                    if (updateService) {
                        // Set the service playlist to the current playlist
                        audioService.setPlaylist(currentPlaylist);

                        // Reset the prepared position
                        audioService.preparedPosition = 0;
                    }

                    // Update the player controls
                    updatePlayerControls();

                    // If we are playing, but paused, don't show the time right away
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startHideLabelTimer();
                    }
                }
            } else if ("com.example.zombiesounds.Audio115001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // NOT_LOADED falls back to an expand, which reports back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.example.zombiesounds.Audio115001.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(currentPlaylist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio115001_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;

                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Match the playlist to the one the service is playing
                    syncServicePlaylist(currentPlaylist);

                    // Update the view

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.preparedPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.example.zombiesounds.Audio115001.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing when the playlist is saved
            } else if ("com.example.zombiesounds.Audio115001.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.zombiesounds.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is an enum name; valueOf throws IllegalArgumentException
                    // for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Matches the ringtone service's success and error actions but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.zombiesounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.zombiesounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors service events onto the controls, but only while our playlist is the service's;
     * events about any other playlist return early. State changes also refresh the list so the row
     * indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle events for our own playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.example.zombiesounds.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.zombiesounds.extra.STATE");
                intent.getIntExtra("com.example.zombiesounds.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is converted with valueOf.
                AudioService.State playerState = AudioService.State.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title and the pause button, and resets the bar and
                    // label to zero.
                    case Preparing:
                        // Show the current track
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitleText(title);
                        }

                        updatePlayPauseButtons(true);

                        // Always show the time label
                        showCurrentTimeLabel();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar, shows play and blanks the title unless the
                    // placeholder already shows.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        // Always show the time label
                        showCurrentTimeLabel();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing runs a full updatePlayerControls, which also restarts the
                    // once-a-second updater.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);

                        showCurrentTimeLabel();
                        break;
                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused
                        startHideLabelTimer();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.zombiesounds.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek position
                if (seekBar != null) {
                    // Position broadcasts move the bar directly; a missing extra reads as 0.
                    int currentPos = intent.getIntExtra("com.example.zombiesounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeUtils.formatTime(currentPos));
                }
            } else if ("com.example.zombiesounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The status text changed
                String msg = intent.getStringExtra("com.example.zombiesounds.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while the service is stopped, new
                // text blanks the title unless the placeholder shows.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Don't show the text when it's stopped
                    AudioService.State playerState = audioService.getState();
                    if (playerState == AudioService.State.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }
                setTrackTitleText(msg);
            } else if ("com.example.zombiesounds.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.example.zombiesounds.broadcast.ERROR".equals(action)) {
                // Show the error message as the track title
                String message = intent.getStringExtra("com.example.zombiesounds.extra.ERROR_MESSAGE");
                // Error messages replace the title; a null message leaves it as is.
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }
}
