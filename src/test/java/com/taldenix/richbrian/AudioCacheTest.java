/*
 * Exercises AudioCacheService through the screen's context menu and by direct calls, with a
 * MediaServer on port 8000 serving files from stubs/media. Each test opens the screen with a fresh
 * ServiceRunner and waits until the playlist is shown and the service has loaded its cache file.
 * Every later check polls the service's status with runUntil, so all service work runs inside
 * step(). Results are judged by status, by file length against the served file, by the broadcasts
 * the shadow application records and by what is left in the cache directory.
 */
package com.taldenix.richbrian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.taldenix.richbrian.start.ServiceRunner;
import com.taldenix.richbrian.stub.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/** The track menu's cache jobs and the cache file, against the media stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The port and file name must match the server made in setUp; row 2 is the remote track the
     * menu actions are aimed at.
     */
    private static final String REMOTE = "http://localhost:8000/tone_880.wav";
    private static final int REMOTE_ROW = 2;

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;
    private ServiceRunner services;
    private ActivityController<Audio270843> screen;

    @Before
    public void setUp() throws Exception {
        // This setting is static, so the value also stays in force for any later test in the same
        // process.
        CacheSettings.autoDownload = false;
        // Every data source gets a 1000 ms duration and no preparation delay, so playback prepares
        // without reading real audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        server = new MediaServer(8000, new File("stubs/media"), "Song");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen with fresh services and waits for its playlist and its cache file. */
    private AudioCacheService open() {
        services = new ServiceRunner(app);
        screen = Robolectric.buildActivity(Audio270843.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Also waiting for the loaded file name means the cache load made at bind time is done
        // before any test acts.
        assertTrue(services.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && "Audio270843_cache.dat".equals(services.cacheService.loadedFileName), 10000));
        return services.cacheService;
    }

    private void menu(int group, int row) {
        // The row goes in as the item id and the action as the group id; the screen must report
        // the item as handled.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.get().onContextItemSelected(item));
    }

    private boolean reaches(AudioCacheService cache, String uri, CacheItem.Status status) {
        return services.runUntil(() -> cache.getStatus(uri) == status, 10000);
    }

    private Intent lastBroadcast(String action) {
        // Each match overwrites the last, so the newest matching broadcast wins; the result is
        // null when none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void storeInCacheDeleteAndDownloadFile() {
        AudioCacheService cache = open();
        menu(12, REMOTE_ROW);
        assertTrue(reaches(cache, REMOTE, CacheItem.Status.DOWNLOADED));
        File file = new File(cache.getFilePath(REMOTE));
        assertEquals(new File("stubs/media/tone_880.wav").length(), file.length());
        assertTrue(cache.isCached(REMOTE));
        // The default is true, so a missing extra fails the check instead of passing it; the later
        // check uses false for the same reason.
        assertFalse(lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED).getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, true));

        // As driven here, group 19 takes the track back to READY and removes its file, and group
        // 11 then downloads it again with autoplay set.
        menu(19, REMOTE_ROW);
        assertTrue(reaches(cache, REMOTE, CacheItem.Status.READY));
        assertFalse(file.exists());
        assertFalse(cache.isCached(REMOTE));

        menu(11, REMOTE_ROW);
        assertTrue(reaches(cache, REMOTE, CacheItem.Status.DOWNLOADED));
        assertTrue(file.exists() && cache.isCached(REMOTE));
        assertTrue(lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED).getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        AudioCacheService cache = open();
        // 300 ms between chunks keeps the download running long enough to see DOWNLOADING and a
        // partial file, and to cancel it partway.
        server.chunkDelayMillis = 300;
        menu(12, REMOTE_ROW);
        assertTrue(reaches(cache, REMOTE, CacheItem.Status.DOWNLOADING));
        File dir = new File(cache.getCacheDirectory());
        File file = new File(cache.getFilePath(REMOTE));
        // Part of the file has arrived, yet the cache path stays free until it is whole.
        assertTrue(services.runUntil(() -> dir.listFiles().length > 0 && dir.listFiles()[0].length() > 0, 5000));
        assertFalse(file.exists());

        menu(13, REMOTE_ROW);
        assertTrue(reaches(cache, REMOTE, CacheItem.Status.CANCELLED));
        assertEquals(0, dir.listFiles().length);
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void missingFileOrHtmlAnswerIsAnErrorWithNoFile() {
        AudioCacheService cache = open();
        // Both uris are expected to fail. Each must end in ERROR with its uri in the broadcast and
        // in the message, and the directory must still be empty after both.
        for (String uri : new String[] {"http://localhost:8000/missing.wav", "http://localhost:8000/7.html"}) {
            assertTrue(cache.download(uri, false, false));
            assertTrue(reaches(cache, uri, CacheItem.Status.ERROR));
            assertFalse(cache.isCached(uri));
            Intent error = lastBroadcast(AudioCacheService.BROADCAST_ERROR);
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(uri));
        }
        assertEquals(0, new File(cache.getCacheDirectory()).listFiles().length);
    }

    @Test
    public void loadAskedDuringASaveWaitsForIt() {
        AudioCacheService cache = open();
        // Save and load are asked for back to back with no step between. No AudioCacheLoader start
        // may be recorded yet, and the load must still complete once the services run.
        cache.saveCache("copy.dat");
        cache.loadCache("copy.dat");
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertNotEquals(AudioCacheLoader.class.getName(), started.getComponent().getClassName());
        }
        assertTrue(services.runUntil(() -> "copy.dat".equals(cache.loadedFileName), 10000));
    }

    @Test
    public void fileAlreadyAtItsPathIsNotFetchedAgain() throws Exception {
        AudioCacheService cache = open();
        String uri = "http://localhost:8000/gone.wav";
        // mkdirs covers a directory that does not exist yet. A one-byte file then sits where
        // createFileName puts the uri, and the test still expects DOWNLOADED.
        new File(cache.getCacheDirectory()).mkdirs();
        try (FileOutputStream out = new FileOutputStream(cache.createFileName(uri))) {
            out.write(1);
        }
        assertTrue(cache.download(uri, false, false));
        assertTrue(reaches(cache, uri, CacheItem.Status.DOWNLOADED));
    }

    @Test
    public void cacheSavedOnDestroyIsLoadedByNextBindAndGoneFileLosesItsMark() {
        AudioCacheService cache = open();
        menu(12, REMOTE_ROW);
        assertTrue(reaches(cache, REMOTE, CacheItem.Status.DOWNLOADED));
        screen.pause().stop().destroy();
        // ServiceRunner destroys only IntentServices, so the cache service's onDestroy is called
        // by hand before the test waits for AudioCacheSaver's SAVED broadcast.
        cache.onDestroy();
        assertTrue(services.runUntil(() -> lastBroadcast(AudioCacheSaver.BROADCAST_SAVED) != null, 10000));

        // open() makes a new ServiceRunner, so this is a new service instance that must get the
        // mark from the saved file; screen now also holds the new activity.
        AudioCacheService next = open();
        assertTrue(next != cache && next.isCached(REMOTE));
        assertEquals(CacheItem.Status.DOWNLOADED, next.getStatus(REMOTE));

        // The file goes behind the app's back; the next start's sync clears the mark.
        assertTrue(new File(next.getFilePath(REMOTE)).delete());
        screen.pause().stop().start().resume();
        assertTrue(services.runUntil(() -> !next.isCached(REMOTE), 10000));
    }
}
