package com.taldenix.richbrian;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: the player that the audio screen binds and commands (to be filled in). */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    int queueIndex;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    AudioItem getCurrentItem() { return playlist != null ? playlist.currentItem() : null; }
    PlaybackState getPlaybackState() { return state; }
    boolean isPlaying() { return state == PlaybackState.Playing; }
    boolean isPaused() { return state == PlaybackState.Paused; }
    boolean isStopped() { return state == PlaybackState.Stopped; }
    boolean isStreaming() { return false; }
    boolean hasTrack() { return false; }
    String getTrackTitle() { return ""; }
    int getDuration() { return -1; }
    int getPosition() { return -1; }
    void seekTo(int position) { }
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    void setRepeatMode(Playlist.RepeatMode mode) { }
    void setStartPaused(boolean startPaused) { }
    String getPlayAction() { return "com.taldenix.richbrian.audio.action.PLAY"; }
    String getPauseAction() { return "com.taldenix.richbrian.audio.action.PAUSE"; }
    String getStopAction() { return "com.taldenix.richbrian.audio.action.STOP"; }
    String getPrevAction() { return "com.taldenix.richbrian.audio.action.PREVIOUS"; }
    String getNextAction() { return "com.taldenix.richbrian.audio.action.NEXT"; }
}
