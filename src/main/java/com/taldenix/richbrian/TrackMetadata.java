package com.taldenix.richbrian;

/** What a track's server or file tells of it: the song now playing and the listener figures. */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String nowPlaying;

    TrackMetadata(String nowPlaying) {
        this.nowPlaying = nowPlaying != null ? nowPlaying : "";
    }

    /** The one shared instance that stands for no metadata. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getNowPlaying() {
        return nowPlaying;
    }
}
