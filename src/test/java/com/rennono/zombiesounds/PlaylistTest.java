/*
 * Tests the playlist manager's intents and the broadcasts it sends, the Playlist play order under
 * its repeat and shuffle modes, and AudioService driven by play, pause, next and stop intents. The
 * receiver registered in listen adds every matching local broadcast to one list. received() turns
 * that list into short names and empties it, so each assertion sees only what arrived since the
 * previous call. The manager keeps its current playlist in a static, so setup clears it and tests
 * set it before asking for an expansion.
 */
package com.rennono.zombiesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playlist manager's intents, the play order and the player service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Prefix of the manager's actions and broadcasts; "action." or "broadcast." and a name follow
     * it.
     */
    private static final String MANAGER = "com.example.zombiesounds.Audio115001.PlaylistManager.";
    /**
     * Prefix of the extras the manager reads, and of the STATUS extra it sends back.
     */
    private static final String EXTRA = "com.example.zombiesounds.PlaylistManager.extra.";

    private Host host;
    /**
     * Filled by the receiver and drained by received().
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen()
    {
        host = new Host();
        // The playlist is held statically, so without this one test's playlist would still be
        // current in the next.
        Audio115001_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // The filter takes only these five manager broadcasts and the three player broadcasts
        // below; any other action never reaches the list.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(MANAGER + "broadcast." + name);
        for (String name : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED"})
            filter.addAction("com.example.zombiesounds.broadcast." + name);
        // An intent matches only if the filter holds every one of its categories, so this lets
        // broadcasts that carry the default category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The last dotted segment of the action names each broadcast, with ":" and the STATE extra
     * added when present. For example, "...broadcast.STATE_CHANGED" with STATE "Playing" becomes
     * "STATE_CHANGED:Playing".
     */
    private List<String> received()
    {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts)
        {
            String action = intent.getAction();
            String state = intent.getStringExtra("com.example.zombiesounds.extra.STATE");
            names.add(action.substring(action.lastIndexOf('.') + 1) + (state != null ? ":" + state : ""));
        }
        broadcasts.clear();
        return names;
    }

    /**
     * Sends one manager action with a fixed file name, the five track resource arrays and
     * save-after-expanding set. maxAge sets MAX_AGE_MILLISECS: below, a saved file loads under
     * 60000 but counts as stale under 10 after a 20 ms wait.
     */
    private void manager(String action, long maxAge)
    {
        Intent intent = new Intent(MANAGER + "action." + action, null, host.app, Audio115001_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "list.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio115001_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio115001_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio115001_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio115001_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.run(intent);
    }

    /**
     * Builds a playlist that names only a folder, an activity class name and a repeat mode.
     * Expanding it gives the id "Screen/Audio115001/playlist_0" and five items.
     */
    private static Playlist sourcePlaylist()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null);
        expander.folder = "Audio115001/playlist_0";
        expander.activityClassName = "Screen";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.build();
    }

    @Test
    public void loadExpandSaveAndLoadAgain() throws Exception
    {
        // Nothing has been saved yet, so the load fails and the status is NOT_FOUND.
        manager("LOAD", 0);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio115001_PlaylistManager.readStatus(host.app));

        Audio115001_PlaylistManager.setCurrentPlaylist(sourcePlaylist());
        manager("EXPAND", 0);
        // SAVE_AFTER_EXPANDING makes the manager save right after it expands, hence the two
        // broadcasts in this order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        Playlist expanded = Audio115001_PlaylistManager.getCurrentPlaylist();
        assertEquals("Screen/Audio115001/playlist_0", expanded.id);
        assertEquals("Audio115001/playlist_0", expanded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(5, expanded.size());
        assertTrue(new File(host.app.getFilesDir(), "list.json").exists());

        // Clearing first makes the item comparison below prove that the items came from the file.
        Audio115001_PlaylistManager.setCurrentPlaylist(null);
        manager("LOAD", 60000);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received());
        assertEquals(PlaylistStatus.FRESH, Audio115001_PlaylistManager.readStatus(host.app));
        assertEquals(expanded.items, Audio115001_PlaylistManager.getCurrentPlaylist().items);

        // After the 20 ms sleep the file is older than the 10 ms limit, so it is reported STALE
        // and not loaded.
        Thread.sleep(20);
        manager("LOAD", 10);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
        assertEquals(PlaylistStatus.STALE, Audio115001_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void saveWithoutPlaylistAndCancelAreErrors()
    {
        // Setup left no current playlist, so the save fails with ERROR_SAVING.
        manager("SAVE", 0);
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio115001_PlaylistManager.readStatus(host.app));

        Audio115001_PlaylistManager manager = host.service(Audio115001_PlaylistManager.class);
        // Called on the service instance directly, so the cancel is in place before the expansion
        // starts.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, host.app, Audio115001_PlaylistManager.class), 0, 1);
        Audio115001_PlaylistManager.setCurrentPlaylist(sourcePlaylist());
        manager("EXPAND", 0);
        // Read from the raw list before received() empties it; the first broadcast carries the
        // cancelled status.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(received().contains("PLAYLIST_EXPANDED"));
    }

    /**
     * Asset tracks named t0.wav, t1.wav and so on, with the playlist's default modes.
     */
    private static Playlist tracks(int count)
    {
        Playlist playlist = new Playlist();
        for (int i = 0; i < count; i++)
            playlist.items.add(new AudioItem("t" + i + ".wav", "Track " + i, "", AudioItem.Type.ASSET));
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheModes()
    {
        Playlist playlist = tracks(3);
        // A new playlist sits before its first track, so the first next lands on 0, and previous
        // from 0 wraps to the last index, 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        // In the default repeat mode a completed last track returns false, while a manual next
        // wraps to 0.
        assertFalse("a finished last track ends the list", playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue("the user's next starts over", playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK replays the same index when a track completes, but a manual next still moves
        // on, from 0 to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // In ALL_TRACKS mode a completion on the last index, 2, wraps to 0.
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        Playlist shuffled = tracks(10);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.setCurrentIndex(4);
        // shuffle() puts the current index, 4, first in shuffleOrder, and each next then takes the
        // following entry.
        shuffled.shuffle();
        assertEquals(Integer.valueOf(4), shuffled.shuffleOrder.get(0));
        HashSet<Integer> played = new HashSet<>();
        // Nine completions visit the other nine tracks once each, in shuffleOrder; the tenth
        // completion ends the list.
        for (int i = 0; i < 9; i++)
        {
            assertTrue(shuffled.next(Playlist.AdvanceReason.COMPLETED));
            played.add(shuffled.getCurrentIndex());
            assertEquals(shuffled.shuffleOrder.get(i + 1), Integer.valueOf(shuffled.getCurrentIndex()));
        }
        assertEquals(9, played.size());
        assertFalse(played.contains(4));
        assertFalse(shuffled.next(Playlist.AdvanceReason.COMPLETED));
    }

    /**
     * Every action carries a TRACK_INDEX extra; callers pass 0 where the index does not matter to
     * the check.
     */
    private void play(String action, int index)
    {
        Intent intent = new Intent("com.example.zombiesounds.audio.action." + action, null, host.app, AudioService.class);
        intent.putExtra("com.example.zombiesounds.extra.TRACK_INDEX", index);
        host.run(intent);
    }

    private void finishTrack()
    {
        // 1600 ms of main-looper time is more than the 1500 ms duration the service reports for
        // these clips, so the playing track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    @Test
    public void servicePlaysPausesStopsAndAdvances()
    {
        AudioService service = host.service(AudioService.class);
        Playlist playlist = tracks(0);
        for (String name : new String[]{"groan", "growl", "moan"})
            playlist.items.add(new AudioItem("zombie_" + name + ".wav", name, "", AudioItem.Type.ASSET));
        playlist.folder = "Audio115001/playlist_0";
        service.setPlaylist(playlist);

        play("PLAY", 0);
        // Playing from a stopped state broadcasts Preparing, then the track and its text, then
        // Playing.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Playing"), received());
        assertEquals("groan", service.getNowPlayingText());
        assertEquals(1500, service.getDuration());

        play("PAUSE", 0);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), received());
        play("PLAY", 0);
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), received());
        play("NEXT", 0);
        assertEquals(1, playlist.getCurrentIndex());
        play("STOP", 0);
        assertEquals(AudioService.State.Stopped, service.getState());
        // Drains the broadcasts from NEXT and STOP so they do not count later.
        received();

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play("PLAY", 2);
        // With ONE_TRACK, the completed track 2 starts again and playback keeps going.
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Switching to ALL_TRACKS while track 2 plays makes the next completion wrap to 0.
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playWaitsForItsPlaylistToBeLoaded()
    {
        AudioService service = host.service(AudioService.class);
        Intent intent = new Intent("com.example.zombiesounds.audio.action.PLAY", null, host.app, AudioService.class);
        intent.putExtra("com.example.zombiesounds.extra.TRACK_INDEX", 3);
        // Asks for a playlist by an id that nothing has loaded yet, so the service keeps no
        // playlist for now.
        intent.putExtra("com.example.zombiesounds.extra.PLAYLIST_ID", "Screen/Audio115001/playlist_0");
        host.run(intent);
        assertNull(service.getPlaylist());

        Audio115001_PlaylistManager.setCurrentPlaylist(sourcePlaylist());
        // Expanding the playlist with that id hands it to the service, which then plays the
        // waiting index, 3.
        manager("EXPAND", 0);
        assertNotNull(service.getPlaylist());
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
