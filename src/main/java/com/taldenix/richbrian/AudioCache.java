package com.taldenix.richbrian;

/** The download cache: an entry for each URI, with the file it is kept in and its status. */
public interface AudioCache {

    interface Listener {
        void onStatusChanged(String file, CacheItem.Status status);
    }

    CacheItem getItem(String file);

    String getCacheDirectory();

    void setListener(Listener listener);

    void setProgress(String file, int progress);

    void setItemState(String file, int progress, CacheItem.Status status);

    void setItemStatus(String file, CacheItem.Status status);

    void setFilePath(String file, String path);

    void setDownloaded(String file, boolean downloaded);

    boolean containsItem(String from);

    boolean isCached(String from);

    CacheItem.Status getStatus(String file);

    String getFilePath(String file);

    String getFileNameFor(String file);

    String createFileName(String file);
}
