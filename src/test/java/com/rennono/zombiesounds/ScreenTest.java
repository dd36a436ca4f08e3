/*
 * Tests the launcher screen the way a user drives it: the track list, tapping rows and the play
 * controls, the seek bar, the options and context menus, and the playlist's save and reload across
 * the activity lifecycle. Each test gets a new Host and a started screen. Taps go through
 * performClick, followed by host.settle() so that the service calls and broadcasts they start have
 * run before anything is asserted. Playback time advances through the main looper's idleFor.
 */
package com.rennono.zombiesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The launcher screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    private Host host;
    private Audio115001 screen;

    @Before
    public void start()
    {
        host = new Host();
        screen = host.startScreen();
    }

    /**
     * Reads the text shown by a TextView on the screen.
     */
    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A RecyclerView makes row views only after measure and layout, so without these
     * findViewHolderForAdapterPosition would return null. 1080×1600 is tall enough to hold all
     * five rows.
     */
    private void tapRow(int index)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1600);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.settle();
    }

    private void tap(int id)
    {
        screen.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void listsTheSoundsWithNoTrackPlaying()
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The five tracks come from the resource arrays, and no track is chosen until the user
        // taps one.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Zombie Groan", ((AudioListAdapter) list.getAdapter()).getItem(0).title);
        assertEquals("Zombie Sounds", screen.getSupportActionBar().getTitle().toString());
        assertEquals("no track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // The cache service is left pointing at audio_cache.dat, and no file exists under the
        // screen's own cache name.
        assertEquals("audio_cache.dat", host.service(AudioCacheService.class).currentFileName);
        assertTrue(AudioCacheService.isNotFound(screen, "Audio115001_cache.dat"));
    }

    @Test
    public void savesOnStopAndReloadsOnRestart()
    {
        // The started screen has saved its expanded playlist. A second activity then loads that
        // file, so the current playlist is a new object.
        assertEquals(PlaylistStatus.SAVED, Audio115001_PlaylistManager.readStatus(screen));
        Playlist expanded = Audio115001_PlaylistManager.getCurrentPlaylist();
        ActivityController<Audio115001> controller = Robolectric.buildActivity(Audio115001.class).setup();
        host.settle();
        assertNotSame(expanded, Audio115001_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio115001_PlaylistManager.readStatus(screen));

        Playlist loaded = Audio115001_PlaylistManager.getCurrentPlaylist();
        // Stopping and restarting the activity reloads the playlist from the file: a new object
        // with equal items.
        controller.pause().stop();
        host.settle();
        controller.restart();
        host.settle();
        assertNotSame(loaded, Audio115001_PlaylistManager.getCurrentPlaylist());
        assertEquals(loaded.items, Audio115001_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void stopBeforeTheServicesConnectUnbindsThem()
    {
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        // The activity stops before settling, so its services never connect, and the number of
        // bound connections must return to where it was.
        Robolectric.buildActivity(Audio115001.class).create().start().stop();
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollow()
    {
        tapRow(1);
        AudioService service = host.service(AudioService.class);
        assertEquals(text(R.id.track_title), AudioService.State.Playing, service.getState());
        assertEquals("Zombie Growl", text(R.id.track_title));
        // The 1500 ms clip shows as "0:01", so times are cut to whole seconds; likewise 700 ms
        // below shows as "0:00".
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));

        tap(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // One second of looper time lets the screen move the seek bar forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() > 0);
        // Reported as a change of 700 made by the user, which the test expects to move playback to
        // 700 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        host.settle();
        assertEquals(700, service.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));

        tap(R.id.next);
        assertEquals("Zombie Moan", text(R.id.track_title));
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // Stop comes from the options menu and brings the play button back.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void completedTrackMovesOnAndTheLastOneStops()
    {
        // Row 4 is the last of the five. After its 1500 ms have passed, the default repeat mode
        // stops instead of moving on.
        tapRow(4);
        AudioService service = host.service(AudioService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatAreSavedAndRestored()
    {
        // One tap turns shuffle on. Two taps on repeat reach "all", and the toast reports the mode
        // each tap sets.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());

        // A newly started screen reads the saved modes and checks the matching menu items.
        Audio115001 next = host.startScreen();
        Menu menu = shadowOf(next).getOptionsMenu();
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        next.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        next.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesTheChosenSoundAndTheOneThatPlays()
    {
        // Group 4 is share in the context menu; item 2 is the third track, Zombie Moan.
        RoboMenuItem share = new RoboMenuItem(2);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Zombie Moan", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The options-menu share names the track that is playing, row 3, Zombie Scream.
        tapRow(3);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Zombie Scream", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistWithASpinnerUntilDone()
    {
        // The refresh item's action view is expanded as a spinner while the manager expands the
        // playlist; it collapses once the work has settled.
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertNotNull(refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());

        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio115001_PlaylistManager.readStatus(screen));
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
