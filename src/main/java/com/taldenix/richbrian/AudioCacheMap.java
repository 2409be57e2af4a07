/*
 * Keeps the download cache as an ordered map from each URI to its CacheItem. A setter creates an
 * entry the first time it names a URI, while a getter falls back to an empty item without adding
 * one. Only status changes reach the listener. One binary layout, written by write() and parsed by
 * read(), serves both the file handled by AudioCacheSaver and AudioCacheLoader and the parcel that
 * carries the map in intents, so the two methods must stay in step.
 */
package com.taldenix.richbrian;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The AudioCache that holds the entries, keyed by URI; it travels whole in intents. */
public class AudioCacheMap implements AudioCache, Parcelable {

    /** A shared placeholder; it is never filled. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so write() emits entries in the order they were first set and
     * read() rebuilds that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * The listener is not part of write(), so a map that comes from read() or from a parcel has
     * none until setListener is called again.
     */
    private transient AudioCache.Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Every setter and read() go through here, and it adds an entry only on first use, so a URI
     * repeated in a stream updates one entry instead of adding a second.
     */
    private CacheItem entry(String file) {
        CacheItem item = items.get(file);
        if (item == null) {
            item = new CacheItem();
            items.put(file, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String file) {
        // Unlike entry(), looking up an unknown URI leaves the map unchanged.
        CacheItem item = items.get(file);
        return item != null ? item : CacheItem.empty();
    }

    /** A folder on external storage that holds the downloaded files. */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.taldenix.richbrian/audio_cache").getPath();
    }

    @Override
    public void setListener(AudioCache.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String file, int progress) {
        entry(file).progress = progress;
    }

    @Override
    public void setItemState(String file, int progress, CacheItem.Status status) {
        // Progress is set first so that the listener, called from setItemStatus, already sees the
        // new progress.
        setProgress(file, progress);
        setItemStatus(file, status);
    }

    @Override
    public void setItemStatus(String file, CacheItem.Status status) {
        entry(file).status = status;
        if (listener != null) {
            listener.onStatusChanged(file, status);
        }
    }

    @Override
    public void setFilePath(String file, String path) {
        entry(file).filePath = path;
    }

    @Override
    public void setDownloaded(String file, boolean downloaded) {
        entry(file).downloaded = downloaded;
    }

    @Override
    public boolean containsItem(String from) {
        return items.containsKey(from);
    }

    @Override
    public boolean isCached(String from) {
        return getItem(from).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String file) {
        return getItem(file).status;
    }

    @Override
    public String getFilePath(String file) {
        return getItem(file).filePath;
    }

    @Override
    public String getFileNameFor(String file) {
        String path = getFilePath(file);
        return new File(path.length() > 0 ? path : createFileName(file)).getName();
    }

    /** A path in the cache folder, unique to the URI, keeping the name of its last segment. */
    @Override
    public String createFileName(String file) {
        String last = file.substring(file.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(file.hashCode()) + "_" + last).getPath();
    }

    void write(DataOutputStream out) throws IOException {
        // Layout: the entry count, then for each entry its URI, path, progress, downloaded flag
        // and status name, which read() takes back in the same order. writeUTF throws an
        // IOException for a string whose encoded form exceeds 65535 bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; --count) {
            CacheItem item = map.entry(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException for a status name the enum does not have.
            item.status = CacheItem.Status.valueOf(in.readUTF());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The map travels in a parcel as the bytes that write() gives. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeToParcel can't throw a checked exception, so an IOException, such as one from
            // an over-long string, is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
