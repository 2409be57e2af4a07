/*
 * Tests the screen's context menu actions, the track info dialog and setting a ringtone, against
 * fake metadata, a stub media server and the fake media store. Each screen is opened with no
 * current playlist and the test waits until its list shows four rows. select() calls the context
 * menu handler with a group and a row. The last test feeds MetadataFetchTask status pages that do
 * not parse from a local HTTP server and checks that each failure carries the page's text.
 */
package com.taldenix.richbrian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.taldenix.richbrian.start.ServiceRunner;
import com.taldenix.richbrian.stub.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceRunner runner;
    private Audio270843 screen;
    private MediaServer server;

    @Before
    public void startServices() {
        // Clearing the static playlist makes each screen build its own list from the resources.
        Audio270843_PlaylistManager.setCurrentPlaylist(null);
        runner = new ServiceRunner(app);
    }

    private void openScreen() {
        screen = Robolectric.buildActivity(Audio270843.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits for the list to fill, because the playlist is built asynchronously.
        assertTrue(runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 10000));
    }

    @After
    public void stopServer() {
        // Only one test starts the server; stopping it here also covers a failed assertion.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The group picks the action and the item id the row, so the menu item needs nothing else.
     */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(group);
        item.setItemId(index);
        screen.onContextItemSelected(item);
    }

    /** Track info on the row: the info dialog's title and stream texts; then the dialog is closed. */
    private String[] trackInfo(int index) {
        // A new screen each time: Robolectric runs onPrepareDialog only when it creates the dialog.
        openScreen();
        select(6, index);
        // Waits for both the screen's flag and the dialog itself, since the metadata is fetched
        // before the dialog shows.
        assertTrue(runner.runUntil(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[] texts = {((TextView) dialog.findViewById(R.id.title_text)).getText().toString(),
                ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()};
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.step();
        return texts;
    }

    @Test
    public void trackInfoShowsWhatEachSourceGave() throws Exception {
        // The transform turns row 0's asset file descriptor into the key "asset@" plus its offset,
        // so metadata can be registered for it before the screen opens it.
        long offset = app.getAssets().openFd("tone_440.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource asset = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        // 705600 is shown as 705 kbps, the fraction dropped.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/tone_880.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "High");

        String[] info = trackInfo(0);
        // The title text is the track title, a blank line, then the metadata title and artist
        // joined by " - ".
        assertEquals("Low tone\n\nLow - Oscillator", info[0]);
        assertTrue(info[1], info[1].contains("Bitrate: 705 kbps"));
        assertEquals("Remote tone\n\nHigh", trackInfo(2)[0]);

        server = new MediaServer(8000, new File("stubs/media"), "Song, with a comma");
        // Holding one connection open makes the server count one listener while the info is
        // fetched.
        try (InputStream listener = new URL("http://localhost:8000/live").openStream()) {
            listener.read();
            info = trackInfo(3);
        }
        // The song title keeps its comma even though the status page fields are comma separated.
        assertEquals("Live stream\n\nSong, with a comma", info[0]);
        assertEquals("Status: online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps", info[1]);

        // With the server gone, the fetch fails, lastBadHtml is set and the progress dialog with
        // id 3 is removed.
        server.stop();
        server = null;
        select(6, 3);
        // The failed fetch takes its progress dialog down.
        assertTrue(runner.runUntil(() -> screen.lastBadHtml != null && shadowOf(screen).getDialogById(3) == null, 10000));
        runner.step();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void setAsRingtoneCopiesTheTrackAndMakesItTheDefault() throws Exception {
        // Mounted storage and both permissions are needed before a track can be copied out and
        // made the ringtone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        openScreen();

        select(1, 0);
        // Group 1 sets row 0 as the ringtone; the copy runs in the background, so the test waits
        // for the default to change.
        assertTrue(runner.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null, 10000));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // The copy lands in a Ringtones directory, has the asset's full length and is marked
            // as a ringtone.
            assertEquals(Environment.DIRECTORY_RINGTONES, file.getParentFile().getName());
            assertEquals(app.getAssets().openFd("tone_440.wav").getLength(), file.length());
            assertEquals(1, row.getInt(1));
        }

        // Row 3 is a live stream, so the screen only shows a toast.
        select(1, 3);
        runner.step();
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusPageThatDoesNotParseFailsWithItsText() throws Exception {
        // A one-element array lets the handler read a body that changes for each case.
        String[] page = new String[1];
        // Port 0 lets the system pick a free port, read back below.
        HttpServer status = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        status.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        status.start();
        List<String> heard = new ArrayList<>();
        TrackInfoLoadTask.Listener listener = new TrackInfoLoadTask.Listener() {
            @Override
            public void onTrackInfoLoaded(String uri, TrackMetadata data) {
                heard.add("loaded");
            }

            @Override
            public void onTrackInfoLoadFailed(String uri, String html) {
                heard.add(html);
            }
        };
        try {
            // Three pages: too few fields, a field that is not a number, and no HTML at all; each
            // must fail and hand back exactly that page text.
            for (String text : new String[]{"<html><body>1,1,1</body></html>", "<html><body>1,x,1,32,1,128,Song</body></html>", "Stream off"}) {
                page[0] = text;
                heard.clear();
                // doInBackground is called directly, so the fetch and its listener calls run on
                // the test thread before the assertion.
                new MetadataFetchTask(listener).doInBackground("http://localhost:" + status.getAddress().getPort() + "/live");
                assertEquals(List.of(text), heard);
            }
        } finally {
            status.stop(0);
        }
    }
}
