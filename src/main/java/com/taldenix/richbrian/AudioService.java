/*
 * Keeps one MediaPlayer for the track that the bound Playlist marks as current, and load()
 * rebuilds it for every track and reports each step by broadcast. Commands arrive as start intents
 * (play, pause, stop, previous, next) or as direct calls on the bound instance. Play, previous and
 * next do nothing until setPlaylist has supplied a playlist. The state moves from Stopped through
 * Preparing to Playing or Paused and is copied into the playlist on each change. Completion
 * advances the playlist, an error stops playback with a message, and a separate receiver starts a
 * finished download when the cache asks for autoplay.
 */
package com.taldenix.richbrian;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.taldenix.richbrian.Playlist.AdvanceReason;
import com.taldenix.richbrian.Playlist.RepeatMode;
import com.taldenix.richbrian.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: an asset from the APK, a file the download
 * cache holds, or else the remote URI as a stream. The screens bind it and command it through the
 * actions below; it reports its state in broadcasts.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.taldenix.richbrian.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.taldenix.richbrian.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.taldenix.richbrian.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.taldenix.richbrian.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.taldenix.richbrian.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.taldenix.richbrian.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.taldenix.richbrian.extra.PLAYER_TYPE";

    int queueIndex;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * This is the item last handed to a player. load() compares it with the new current item to
     * decide whether to announce a track change, and release() leaves it set.
     */
    private AudioItem playerItem;
    /**
     * Set only by onPrepared and cleared by release(); duration, position, seek and resume all
     * check it.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * When set, the next onPrepared leaves the track Paused instead of starting it, then clears
     * the flag.
     */
    private boolean startPaused;
    /**
     * Taken from a play intent and echoed in every state broadcast; it has no other effect here.
     */
    private int playerType;
    private BroadcastReceiver cacheReceiver;

    /** Plays a file that the download cache has finished, when the download asked for autoplay. */
    private class CacheReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // The match compares the playlist's URI exactly as stored, without normalizeUri, so an
            // address that differs only by case or a trailing slash is ignored.
            if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && playlist != null && from != null) {
                for (int i = 0; i < playlist.size(); ++i) {
                    if (from.equals(playlist.uriAt(i))) {
                        playlist.setCurrentIndex(i);
                        // The path of the finished file goes to load(), which plays that file
                        // instead of streaming.
                        load(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        cacheReceiver = new CacheReceiver();
        // RECEIVER_NOT_EXPORTED exists from Android 13 on; older versions register without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no autoplay broadcast can call load() after the player is
        // released.
        unregisterReceiver(cacheReceiver);
        cacheReceiver = null;
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A new track is loaded only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                load(null);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(AdvanceReason.MANUAL)) {
                load(null);
            }
        }
        // If the process is killed, the system won't recreate the service until a new start intent
        // arrives.
        return START_NOT_STICKY;
    }

    /** Plays the track at the index, else the current one, else the first in play order. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.currentItem() == null) {
            // With no valid index and no current item, one manual advance picks the first track to
            // play.
            playlist.advance(AdvanceReason.MANUAL);
        }
        // A paused track resumes where it was.
        if (state == PlaybackState.Paused && prepared && AudioItem.isSameTrack(playerItem, playlist.currentItem())) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            load(null);
        }
    }

    /**
     * Loads the playlist's current item into a new player and prepares it; cachedPath, when
     * given, is the file to play it from.
     */
    private void load(String cachedPath) {
        // Any previous player is released first, so at most one player exists and prepared and
        // streaming start out false.
        release();
        AudioItem item = playlist != null ? playlist.currentItem() : null;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // This is computed before playerItem is replaced. Reloading the same track, as ONE_TRACK
        // repeat does, sends no TRACK_CHANGED.
        boolean trackChanged = !AudioItem.isSameTrack(playerItem, item);
        playerItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(item.assetPath(playlist.folder));
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // The descriptor can close once setDataSource returns, because the player
                    // already holds what it needs.
                    descriptor.close();
                }
                streaming = false;
            } else {
                // The cache renames a finished download into this path, so a file there is whole.
                if (cachedPath == null) {
                    // createFileName depends only on the URI and the cache folder, never on the
                    // map's entries, so the empty map gives the same path the download cache uses.
                    cachedPath = AudioCacheMap.EMPTY.createFileName(item.uri);
                }
                // Example: for a remote track whose cache file is absent, the player streams
                // item.uri and streaming is true; once the download exists, the same call plays
                // the local file.
                streaming = !new File(cachedPath).exists();
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // Broadcast order: TRACK_CHANGED (only for a new track), then STATE_CHANGED with
        // Preparing, then the new title.
        if (trackChanged) {
            broadcast(new Intent("com.taldenix.richbrian.broadcast.TRACK_CHANGED"));
        }
        setState(PlaybackState.Preparing);
        Intent text = new Intent("com.taldenix.richbrian.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.taldenix.richbrian.extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcast(text);
    }

    private void pause() {
        // In Stopped or Paused, a pause does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // The player is still preparing, so the pause is remembered and applied in onPrepared.
            startPaused = true;
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // startPaused and playerItem survive a release; only the flags tied to the player are
        // reset.
        prepared = false;
        streaming = false;
    }

    /** Stops, then reports the track that can't be played (after Stopped, which blanks the title). */
    private void fail() {
        stop();
        Intent error = new Intent("com.taldenix.richbrian.broadcast.ERROR");
        // getTrackTitle still names the failed track here, because stop() leaves the playlist's
        // current item in place.
        error.putExtra("com.taldenix.richbrian.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getTrackTitle()));
        broadcast(error);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (startPaused) {
            startPaused = false;
            setState(PlaybackState.Paused);
        } else {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // ONE_TRACK leaves the index where it is, so the same track plays again.
        if (playlist != null && playlist.advance(AdvanceReason.TRACK_ENDED)) {
            load(null);
        } else {
            // When the playlist can't advance, playback ends in Stopped.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, which is kept in step here and in
            // setPlaylist.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent("com.taldenix.richbrian.broadcast.STATE_CHANGED");
        intent.putExtra("com.taldenix.richbrian.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra("com.taldenix.richbrian.extra.CURRENT_ITEM", getCurrentItem());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.currentItem() : null;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        return streaming;
    }

    boolean hasTrack() {
        return player != null && prepared;
    }

    String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : getString(R.string.no_track);
    }

    int getDuration() {
        // -1 means no prepared track, either before onPrepared or after a stop.
        return hasTrack() ? player.getDuration() : -1;
    }

    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        if (hasTrack()) {
            // A seek before preparation is ignored and sends no POSITION_CHANGED.
            player.seekTo(position);
            Intent intent = new Intent("com.taldenix.richbrian.broadcast.POSITION_CHANGED");
            intent.putExtra("com.taldenix.richbrian.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    void setStartPaused(boolean startPaused) {
        // This affects the next onPrepared only; pause() sets the same flag during preparation.
        this.startPaused = startPaused;
    }

    /**
     * The action getters let the screens build start intents for onStartCommand without access to
     * the private constants.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
