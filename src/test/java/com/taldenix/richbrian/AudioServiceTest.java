/*
 * Drives the audio screen and AudioService together under Robolectric, with every media player
 * replaced by ShadowMediaPlayer. openScreen fixes the fake track lengths and takes the network
 * away before the activity is built, then the tests act through small helpers. Each helper that
 * acts on the screen calls runner.step() afterwards, so the service has handled the command before
 * anything is asserted. awaitTrack polls the service until its state and playlist index both
 * match, and elapse moves the main looper's clock so that track ends and timers fire.
 */
package com.taldenix.richbrian;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taldenix.richbrian.AudioService.PlaybackState;
import com.taldenix.richbrian.start.ServiceRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/** The audio screen on the shipped playlist, played by AudioService (every track lasts 2 s). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Row 2's file, which streams from this address until a cached copy is announced.
     */
    private static final String REMOTE = "http://localhost:8000/tone_880.wav";
    /**
     * Row 3's live stream; the error test schedules a failure on it.
     */
    private static final String LIVE = "http://localhost:8000/live";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where the cache keeps REMOTE; the media info provider and the download broadcast both refer
     * to this path.
     */
    private final File cached = new File(AudioCacheMap.EMPTY.createFileName(REMOTE));
    private ServiceRunner runner;
    private AudioService service;
    private Audio270843 screen;

    /**
     * The provider and the network state are set before the activity is built, so any player or
     * playlist made during setup already sees them.
     */
    @Before
    public void openScreen() {
        // the cached copy of the remote tone lasts over an hour
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(
                source.equals(DataSource.toDataSource(cached.getPath())) ? 3725000 : 2000, 0));
        // offline, so the screen builds its playlist in place
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The test keeps the runner's service so it can query state directly instead of reading it
        // off the screen.
        runner = new ServiceRunner(app);
        service = runner.audioService;
        screen = Robolectric.buildActivity(Audio270843.class).setup().get();
        runner.step();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runner.step();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Both conditions sit in one predicate because the index and the state can change at different
     * steps; the failure message names the pair that never arrived.
     */
    private void awaitTrack(PlaybackState state, int index) {
        assertTrue(state + " " + index, runner.runUntil(() -> service.getPlaybackState() == state
                && service.getPlaylist().currentIndex() == index, 5000));
    }

    /**
     * Calls the screen's row handler directly and waits until that row is playing.
     */
    private void play(int row) {
        screen.onItemClick(row);
        awaitTrack(PlaybackState.Playing, row);
    }

    // the clock moves on a little with each frame the screen draws
    private void assertPosition(int from, int below) {
        // For example, after a seek to 1500 the position may have moved a little, but it must stay
        // below 2000, where the track would end.
        int position = service.getPosition();
        assertTrue(String.valueOf(position), position >= from && position < below);
    }

    /**
     * idleFor runs every delayed message due within the span, such as the fake player's completion
     * and the screen's blink timer.
     */
    private void elapse(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.step();
    }

    @Test
    public void playPauseBlinkSeekResumeStop() {
        play(0);
        assertEquals("Low tone", text(R.id.track_title));
        // The fake length of 2000 ms is shown as whole seconds.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(PlaybackState.Playing, service.getPlaylist().playbackState);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener with fromUser set to true, as a drag by the user would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        runner.step();
        assertPosition(1500, 2000);
        assertEquals(1500, bar.getProgress());
        // 1500 ms shows as 0:01 because the part of a second is dropped.
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500.
        elapse(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        elapse(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // the play button resumes the paused track where it was
        click(R.id.play);
        awaitTrack(PlaybackState.Playing, 0);
        assertPosition(1500, 2000);

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, bar.getProgress());
        // Once stopped, the service reports -1 for both position and duration.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousFollowTheShuffleMode() {
        play(0);
        click(R.id.next);
        awaitTrack(PlaybackState.Playing, 1);
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.prev);
        awaitTrack(PlaybackState.Playing, 0);

        click(R.id.indicator_shuffle);
        // A fixed order replaces the random one so that from row 0, next gives 3 and previous
        // gives 0 again.
        service.getPlaylist().shuffleOrder = Arrays.asList(0, 3, 1, 2);
        click(R.id.next);
        awaitTrack(PlaybackState.Playing, 3);
        // Row 3 is the live stream, so it streams; row 0 does not.
        assertTrue(service.isStreaming());
        click(R.id.prev);
        awaitTrack(PlaybackState.Playing, 0);
        assertFalse(service.isStreaming());
    }

    @Test
    public void trackEndMovesOnByTheRepeatMode() {
        // OFF: the remote file streams, moves on to the last track and stops after it
        play(2);
        assertTrue(service.isStreaming());
        // Each track lasts 2000 ms, so this span ends row 2 and the service moves on to row 3.
        elapse(2000);
        awaitTrack(PlaybackState.Playing, 3);
        elapse(2000);
        // With repeat off, the end of the last row stops playback and leaves the index on it.
        awaitTrack(PlaybackState.Stopped, 3);
        assertEquals("0:00", text(R.id.time_current));

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        play(1);
        elapse(2000);
        awaitTrack(PlaybackState.Playing, 1);
        // Repeating one track restarts row 1, so its position is back under a second.
        assertPosition(0, 1000);

        // A second click changes the mode again; the end of row 3 then wraps round to row 0.
        click(R.id.indicator_repeat);
        play(3);
        elapse(2000);
        awaitTrack(PlaybackState.Playing, 0);
    }

    /**
     * Sends the broadcast the cache service sends once REMOTE is stored at the cached path.
     */
    private void downloaded(boolean autoplay) {
        app.sendBroadcast(new Intent(AudioCacheService.BROADCAST_DOWNLOADED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, REMOTE)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, cached.getPath())
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay));
        runner.step();
    }

    @Test
    public void downloadWithAutoplayPlaysTheCachedFile() throws IOException {
        // 44 bytes of zeros are enough for the file to exist; the fake player takes the length
        // from the provider, not from the bytes.
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[44]);
        }
        downloaded(false);
        // Without autoplay the announcement does not start anything.
        assertTrue(service.isStopped());

        downloaded(true);
        awaitTrack(PlaybackState.Playing, 2);
        assertFalse(service.isStreaming());
        assertEquals("Remote tone", text(R.id.track_title));
        // 3725000 ms is 3725 s, that is 1 hour, 2 minutes and 5 seconds.
        assertEquals("1:02:05", text(R.id.time_total));

        // a tap on the row plays the cached file as well
        shadowOf(screen).clickMenuItem(R.id.stop);
        play(2);
        assertFalse(service.isStreaming());
    }

    @Test
    public void aTrackThatFailsShowsTheError() {
        // The live stream plays for 500 ms and then reports an error; the remote file fails as
        // soon as it is set as a source.
        MediaInfo breaks = new MediaInfo(2000, 0);
        breaks.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), breaks);
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("404"));

        play(3);
        elapse(500);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Live stream", text(R.id.track_title));

        // play() is not used here because row 2 never reaches the playing state.
        screen.onItemClick(2);
        runner.step();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Remote tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }
}
