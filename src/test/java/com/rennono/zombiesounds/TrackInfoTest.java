package com.rennono.zombiesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** Track info from the screen's context menu: an asset's metadata, a live stream's status page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private Host host;
    private Audio115001 screen;
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception
    {
        host = new Host();
        screen = host.startScreen();
        // Port 0 lets the system choose a free port on the loopback address; backlog 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // The status page is one comma-separated line, and the tests expect the dialog to show
            // 12 listeners, peak 40, max 100, 9 unique, 128 kbps and the trailing title.
            byte[] page = "<html><body>12,1,40,100,9,128,Night of the Living Dead</body></html>".getBytes();
            // Only a request sent by host name is delayed, which gives the cancel test time to act
            // before the answer arrives.
            if (exchange.getRequestHeaders().getFirst("Host").startsWith("localhost"))
            {
                try
                {
                    Thread.sleep(1500);
                }
                catch (InterruptedException e)
                {
                    // answer at once
                }
            }
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(page);
            }
        });
        server.start();
        // Built on the numeric address, so pages fetched through base are answered at once.
        base = "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    /** The first track, made a live stream at the given address. */
    private void makeLiveStream(String uri)
    {
        AudioItem item = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.type = AudioItem.Type.LIVE_STREAM;
        item.uri = uri;
    }

    private void chooseTrackInfo()
    {
        // Group 6 with item 0 asks for the info of the first track.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
    }

    private Dialog infoDialog()
    {
        // Settles until the screen reports the dialog is showing, since the lookup finishes on
        // another thread.
        host.settleUntil(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private String section(Dialog dialog, int id)
    {
        View view = dialog.findViewById(id);
        // A hidden section reads as null, so a test can tell an empty section from one that was
        // never shown.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsMetadataAndHidesEmptySections()
    {
        // Every file descriptor maps to the data source "sound", so reading any asset finds the
        // artist and year registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "sound");
        DataSource sound = DataSource.toDataSource("sound");
        ShadowMediaMetadataRetriever.addMetadata(sound, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Undead");
        ShadowMediaMetadataRetriever.addMetadata(sound, MediaMetadataRetriever.METADATA_KEY_YEAR, "1968");

        chooseTrackInfo();
        Dialog dialog = infoDialog();
        assertEquals("Zombie Groan", section(dialog, R.id.title_text));
        assertEquals("The Undead", section(dialog, R.id.artist_text));
        assertEquals("1968", section(dialog, R.id.year_text));
        // No album was registered, so both its text and its heading are hidden.
        assertEquals(null, section(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals(null, section(dialog, R.id.shoutcast_text));
        assertEquals("A low, hungry groan.", section(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsServersStatus()
    {
        // The stream's status page is fetched from the same host, at the /7.html context.
        makeLiveStream("http://" + base + "/stream");
        chooseTrackInfo();
        Dialog dialog = infoDialog();
        // The page's trailing title is added to the track title after a blank line.
        assertEquals("Zombie Groan\n\nNight of the Living Dead", section(dialog, R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                section(dialog, R.id.shoutcast_text));
        assertEquals(null, section(dialog, R.id.artist_text));
    }

    @Test
    public void failingPageOrAssetTakesTheProgressDialogDown()
    {
        // With the context removed the server has no such page, so the lookup fails. Dialog 3 is
        // the progress dialog, shown during the lookup and gone after it.
        makeLiveStream("http://" + base + "/missing/");
        server.removeContext("/7.html");
        chooseTrackInfo();
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        Dialog dialog = infoDialog();
        assertEquals(null, shadowOf(screen).getDialogById(3));
        assertEquals(null, section(dialog, R.id.shoutcast_text));

        // A missing asset fails as well: the progress dialog is removed and a toast reports the
        // failure.
        makeLiveStream("missing.wav");
        AudioItem item = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.type = AudioItem.Type.ASSET;
        chooseTrackInfo();
        host.settle();
        assertEquals(null, shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
    {
        // Addressed as localhost, so the answer arrives 1500 ms late and the cancel comes first.
        makeLiveStream("http://localhost:" + server.getAddress().getPort() + "/stream");
        chooseTrackInfo();
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        assertEquals(null, screen.pendingTrackItem);
        // The 2000 ms wait outlasts the late answer, which must then open no dialog.
        Thread.sleep(2000);
        host.settle();
        assertFalse(screen.showingTrackInfo);
    }
}
