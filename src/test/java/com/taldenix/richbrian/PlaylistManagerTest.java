/*
 * Tests the playlist manager service through its save, load, expand and cancel actions, with the
 * current playlist kept in a static slot that is cleared before each test. run() creates the
 * service, holds its worker while every intent is started, then lets the worker handle them and
 * reads back the broadcasts sent since the previous call. Each answer is the last part of the
 * broadcast action, followed by its status extra when there is one, and readStatus gives the
 * status the manager recorded. Files are written to the app's private storage under FILE.
 */
package com.taldenix.richbrian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio270843_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Index of the first broadcast not yet reported; the app's broadcast list keeps growing across
     * run() calls, so each call reports only its own.
     */
    private int seen;

    @Before
    public void reset() {
        // The current playlist is static and so outlives a test; clearing it keeps one test's
        // playlist out of the next.
        Audio270843_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void saveThenLoadGivesBackTheSamePlaylist() {
        // Sets the key, both modes, the tracks, a current index and an artist, so the round trip
        // checks more than what the resource arrays give.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "k";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.setTracks(array(R.array.Audio270843_track_files), array(R.array.Audio270843_track_titles),
                array(R.array.Audio270843_track_descriptions), array(R.array.Audio270843_track_types));
        Playlist saved = builder.build();
        saved.setCurrentIndex(2);
        saved.items.get(0).artist = "Artist";
        Audio270843_PlaylistManager.setCurrentPlaylist(saved);
        // A save reports PLAYLIST_SAVED with no status.
        assertEquals("PLAYLIST_SAVED", run(intent(Audio270843_PlaylistManager.ACTION_SAVE, FILE)));
        assertEquals(PlaylistManagerStatus.SAVED, Audio270843_PlaylistManager.readStatus(app));

        // Cleared so the load has to rebuild the playlist from the file.
        Audio270843_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(intent(Audio270843_PlaylistManager.ACTION_LOAD, FILE)));
        assertEquals(PlaylistManagerStatus.FRESH, Audio270843_PlaylistManager.readStatus(app));
        Playlist loaded = Audio270843_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.key, loaded.key);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.currentIndex());
        // The shuffle order survives the file too, not only the mode.
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
    }

    @Test
    public void loadTellsStaleMissingBadAndUnnamedFilesApart() throws Exception {
        // No file has been saved yet, so the load reports NOT_FOUND; an empty name gives an ERROR
        // broadcast instead of PLAYLIST_NOT_LOADED.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(intent(Audio270843_PlaylistManager.ACTION_LOAD, FILE)));
        assertEquals("ERROR ERROR_LOADING", run(intent(Audio270843_PlaylistManager.ACTION_LOAD, "")));

        Audio270843_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        run(intent(Audio270843_PlaylistManager.ACTION_SAVE, FILE));
        // The 5 ms sleep makes the saved file older than the 1 ms allowed below, so the load
        // reports STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent(Audio270843_PlaylistManager.ACTION_LOAD, FILE)
                .putExtra(Audio270843_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L)));
        assertEquals(PlaylistManagerStatus.STALE, Audio270843_PlaylistManager.readStatus(app));

        // Replaces the file with JSON cut off after its opening bracket, which the manager must
        // report as ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(intent(Audio270843_PlaylistManager.ACTION_LOAD, FILE)));
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, Audio270843_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandFillsTheTemplateAndSavesWhenAsked() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "k";
        // The template has only a key; expanding fills in the four tracks from the resource arrays
        // and keeps the key.
        Playlist template = builder.build();
        Audio270843_PlaylistManager.setCurrentPlaylist(template);
        assertEquals("PLAYLIST_EXPANDED", run(expand()));
        assertEquals(PlaylistManagerStatus.EXPANDED, Audio270843_PlaylistManager.readStatus(app));
        Playlist expanded = Audio270843_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.isSameAs(template));
        assertEquals(4, expanded.size());
        assertTrue(expanded.itemAt(3).type.isLive());
        // Expanding alone writes no file.
        assertFalse(app.getFileStreamPath(FILE).exists());

        // With the save flag, expansion and save come back as two broadcasts in that order.
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED",
                run(expand().putExtra(Audio270843_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)));
        assertEquals(PlaylistManagerStatus.SAVED, Audio270843_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelMakesQueuedLoadAndExpandReportCancelled() {
        Audio270843_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        Intent cancel = new Intent(Audio270843_PlaylistManager.ACTION_CANCEL);
        // The worker is held until both intents are started, so the cancel arrives before the load
        // is handled and the load reports CANCELLED_LOADING.
        assertEquals("ERROR CANCELLED_LOADING", run(intent(Audio270843_PlaylistManager.ACTION_LOAD, FILE), cancel));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, Audio270843_PlaylistManager.readStatus(app));
        assertEquals("ERROR CANCELLED_EXPANDING", run(expand(), cancel));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio270843_PlaylistManager.readStatus(app));
    }

    private String[] array(int id) {
        return app.getResources().getStringArray(id);
    }

    private static Intent intent(String action, String filename) {
        return new Intent(action).putExtra(Audio270843_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * Passes the ids of the four track arrays; the manager reads the resources itself.
     */
    private static Intent expand() {
        return intent(Audio270843_PlaylistManager.ACTION_EXPAND, FILE)
                .putExtra(Audio270843_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio270843_track_files)
                .putExtra(Audio270843_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio270843_track_titles)
                .putExtra(Audio270843_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio270843_track_descriptions)
                .putExtra(Audio270843_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio270843_track_types);
    }

    /**
     * Starts a manager with its worker held, so that every intent reaches onStartCommand before
     * the first is handled; then lets the worker run them and tells the broadcasts it sent.
     */
    private String run(Intent... intents) {
        ServiceController<Audio270843_PlaylistManager> controller =
                Robolectric.buildService(Audio270843_PlaylistManager.class).create();
        // The service's worker looper, read from its private field, since the service does not
        // expose it.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();
        for (int i = 0; i < intents.length; i++) {
            // Start ids run from 1 and differ for each intent, as the system would give them.
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        shadowOf(worker).idle();
        controller.destroy();
        List<String> answers = new ArrayList<>();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (; seen < broadcasts.size(); seen++) {
            Intent broadcast = broadcasts.get(seen);
            String status = broadcast.getStringExtra(Audio270843_PlaylistManager.EXTRA_STATUS);
            // The greedy pattern removes everything up to the last dot, for example an action
            // ending in .PLAYLIST_NOT_LOADED with status NOT_FOUND gives "PLAYLIST_NOT_LOADED
            // NOT_FOUND".
            answers.add(broadcast.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
        }
        // Answers are joined with ", "; a call that sent no broadcast gives an empty string.
        return String.join(", ", answers);
    }
}
