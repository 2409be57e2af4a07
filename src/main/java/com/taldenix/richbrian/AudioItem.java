package com.taldenix.richbrian;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track's uri is a path in the APK's assets; a remote track's
 * uri is an http or https address. The type tells a live stream from a file.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** Reads an entry of R.array.Audio270843_track_types; anything but "live" is a file. */
        static Type fromName(String name) {
            return "live".equalsIgnoreCase(name != null ? name.trim() : null) ? LIVE : FILE;
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type = Type.FILE;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /** True for a remote file that can be fetched whole over HTTP. */
    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a track that is played over the network rather than from the APK. */
    public boolean isStream() {
        return uri != null && uri.contains("://");
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    /** The asset's path in the APK: its uri inside the playlist's folder, when there is one. */
    String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /** Trims the uri and drops a trailing slash, so that the same address compares equal. */
    public static String normalizeUri(String uri) {
        String result = uri != null ? uri.trim() : "";
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return Equality.equal(uri, item.uri) && Equality.equal(title, item.title)
                && Equality.equal(artist, item.artist) && Equality.equal(album, item.album)
                && Equality.equal(year, item.year) && Equality.equal(description, item.description)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, Type.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
