package com.taldenix.richbrian;

final class CacheSettings {
    /** Whether queued entries start downloading on their own; off as shipped. */
    static boolean autoDownload = false;

    private CacheSettings() {
    }

    static boolean isAutoDownloadEnabled() {
        return autoDownload;
    }
}
