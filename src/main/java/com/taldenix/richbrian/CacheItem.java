package com.taldenix.richbrian;

/** The download cache's entry for one URI: where its file goes, how far it got and its status. */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    String filePath = "";
    int progress;
    boolean downloaded;
    Status status = Status.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
