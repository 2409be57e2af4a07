package com.taldenix.richbrian;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the tasks that fetch a track's metadata. doInBackground gives the metadata, or null
 * after reporting the failure; the listener hears the outcome on the task's own thread.
 */
public abstract class TrackInfoLoadTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    public interface Listener {
        void onTrackInfoLoaded(String uri, TrackMetadata data);

        void onTrackInfoLoadFailed(String uri, String html);
    }

    /** Hands the retriever the file whose tags are read. */
    interface Source {
        void open(MediaMetadataRetriever retriever) throws IOException;
    }

    final Listener listener;

    TrackInfoLoadTask(Listener listener) {
        this.listener = listener;
    }

    /** Tells the listener the outcome unless the task was cancelled, and gives the metadata back. */
    TrackMetadata report(String uri, TrackMetadata data, String failure) {
        if (!isCancelled()) {
            if (data != null) {
                listener.onTrackInfoLoaded(uri, data);
            } else {
                listener.onTrackInfoLoadFailed(uri, failure);
            }
        }
        return data;
    }

    /** Reads the tags of the file that the source opens, and reports them under the uri. */
    TrackMetadata retrieve(String uri, Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackMetadata data;
        try {
            try {
                source.open(retriever);
                data = readTags(retriever);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return report(uri, null, e.getMessage());
        }
        return report(uri, data, null);
    }

    /**
     * The tags of the retriever's file: "Title - Artist" (or whichever exists) as now playing, and
     * the bitrate in kbit/s.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        String nowPlaying;
        if (title != null && artist != null) {
            nowPlaying = title + " - " + artist;
        } else {
            nowPlaying = title != null ? title : artist;
        }
        TrackMetadata data = new TrackMetadata(nowPlaying);
        if (bitrate != null) {
            data.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return data;
    }
}
