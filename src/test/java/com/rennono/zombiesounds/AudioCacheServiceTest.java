/*
 * Drives the download cache service through intents, its binder and Host against a local HTTP
 * server. The server has three paths: a 40,000-byte sound, a 4-byte HTML page, and a slow sound
 * that cancels its own download halfway. A local receiver records the last part of each answer's
 * action in order of arrival. request sends one action and then settles, so each test can check
 * the answers, the items' states, the files on disk and the saved cache files.
 */
package com.rennono.zombiesounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The download cache service as its intents and its binder drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String PREFIX = "com.rennono.zombiesounds.";
    private static final byte[] SOUND = new byte[40000];

    private Host host;
    private AudioCacheService service;
    private HttpServer server;
    private String base;
    /**
     * Only the part after the last dot is stored, such as "DOWNLOADED", in order of arrival.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void start() throws Exception
    {
        // Code that asks Environment for the storage state sees storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Host resets the broadcast manager, so it must be built before the receiver is
        // registered. Registering first would leave the receiver on the old manager, which the
        // service no longer uses.
        host = new Host();
        // This is the same instance that Host hands started intents to, so the tests can inspect
        // its items directly.
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        // Without this category the filter would not match answers that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);

        // Port 0 lets the system pick a free port, and the server listens on loopback only.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/groan.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The declared length equals the body, so this download can finish completely.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(SOUND);
            }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A small HTML page with a 200 answer; the tests expect it to end in ERROR.
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write("<p/>".getBytes());
            }
        });
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The server declares twice the sound's length but sends only half before cancelling,
            // so the download is still in progress when the cancel arrives.
            exchange.sendResponseHeaders(200, SOUND.length * 2);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(SOUND);
                out.flush();
                Intent cancel = new Intent(FileDownloader.CANCEL, null, host.app, FileDownloader.class);
                cancel.putExtra(PREFIX + "extra.FROM_URI", base + "/slow.wav");
                cancel.putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
                // The cancel runs on the server's thread directly on the downloader instance Host
                // holds. It names the same uri, so it matches the download in progress.
                host.service(FileDownloader.class).onStartCommand(cancel, 0, 1);
                out.write(SOUND);
            }
            catch (java.io.IOException e)
            {
                // the downloader hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private void request(String action, String uri)
    {
        // Every request names cache.dat as its cache file and targets the service by component.
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        intent.putExtra(PREFIX + "extra.FILENAME", "cache.dat");
        // Settling afterwards runs any intents the action started, such as the download, before
        // the test checks anything.
        host.run(intent);
        host.settle();
    }

    @Test
    public void downloadsKeepsAndDeletesAFile() throws Exception
    {
        String uri = base + "/groan.wav";
        request("DOWNLOAD", uri);
        assertTrue(broadcasts.contains("DOWNLOADED"));
        File file = new File(service.getFilePath(uri));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.getItem(uri).cached);

        // Asking for a file that is already cached answers ALREADY_IN_CACHE. It must leave no
        // download counted, so the foreground state stops, and the item goes back to READY.
        request("DOWNLOAD", uri);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertTrue("no download is left counted", shadowOf(service).isForegroundStopped());
        assertEquals(CacheItem.ItemState.READY, service.getItem(uri).state);

        request("DELETE", uri);
        // The delete finishes on a background thread, so the test polls until DELETED arrives.
        host.settleUntil(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).cached);
    }

    @Test
    public void savedCacheLoadsInANewService()
    {
        String uri = base + "/groan.wav";
        // Switching to cache.dat first means SAVE_CACHE writes this file.
        service.switchCache("cache.dat", false);
        request("DOWNLOAD", uri);
        request("SAVE_CACHE", null);
        assertTrue(broadcasts.contains("SAVED"));
        service.onDestroy();
        // Null is registered under cache.dat, so the next service must read the saved file, and
        // LOADED shows that it did.
        AudioCacheService.registerCache("cache.dat", null);

        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.switchCache("cache.dat", false);
        host.settle();
        assertTrue(broadcasts.contains("LOADED"));
        assertEquals(CacheItem.ItemState.DOWNLOADED, next.getItem(uri).state);
        assertTrue(next.hasFile(uri));
    }

    @Test
    public void mergeAndDeleteTakesTheScreensCacheIntoTheShared() throws Exception
    {
        // A screen's own cache with one downloaded item is saved under that screen's file name, to
        // be merged.
        AudioCacheMap screenCache = new AudioCacheMap(10, null);
        screenCache.setFileName("http://host/moan.wav", "moan.wav");
        screenCache.setState("http://host/moan.wav", CacheItem.ItemState.DOWNLOADED);
        screenCache.save(host.app, "Audio115001_cache.dat");
        service.switchCache("audio_cache.dat", false);
        host.settle();

        Intent merge = new Intent(host.app, AudioCacheLoader.class);
        merge.putExtra(PREFIX + "extra.FILENAME", "Audio115001_cache.dat");
        merge.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
        // AudioCacheLoader is an IntentService, so Host runs the merge right away on this thread.
        host.run(merge);
        assertTrue(service.containsItem("http://host/moan.wav"));
        assertEquals("moan.wav", service.getFileName("http://host/moan.wav"));
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio115001_cache.dat"));
        assertNull(AudioCacheService.findCache("Audio115001_cache.dat"));
        // The file is removed in the background, so the test polls until it is gone.
        host.settleUntil(() -> !host.app.getFileStreamPath("Audio115001_cache.dat").exists());
    }

    @Test
    public void downloadForACacheThatIsNoLongerCurrentMarksThatCache()
    {
        String uri = base + "/groan.wav";
        service.switchCache("first.dat", false);
        host.settle();
        service.startDownload(uri, false, false, null);
        // The switch happens before the download runs in the settle below, so its result belongs
        // to first.dat. That cache is updated and saved, while the current cache never gets the
        // item.
        service.switchCache("second.dat", false);
        host.settle();
        assertEquals(CacheItem.ItemState.DOWNLOADED, AudioCacheService.findCache("first.dat").getState(uri));
        assertTrue(host.app.getFileStreamPath("first.dat").exists());
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertFalse(service.containsItem(uri));
    }

    @Test
    public void failedRefusedAndCancelledDownloadsLeaveNoFile()
    {
        // Three ways to fail: a path the server doesn't know, an HTML page, and a download
        // cancelled halfway. None of them may leave a file.
        for (String path : new String[]{"/missing.wav", "/page.html", "/slow.wav"})
        {
            String uri = base + path;
            request("DOWNLOAD", uri);
            assertFalse(path, new File(service.getFilePath(uri)).exists());
            assertEquals(path, path.equals("/slow.wav") ? CacheItem.ItemState.CANCELLED : CacheItem.ItemState.ERROR,
                    service.getItem(uri).state);
        }
        // Only the two failures answer ERROR; the cancelled download answers no ERROR.
        assertEquals(2, broadcasts.stream().filter("ERROR"::equals).count());
    }
}
