package com.taldenix.richbrian;

import android.os.AsyncTask;

/**
 * The base of the tasks that fetch a track's metadata. doInBackground gives the metadata, or null
 * after reporting the failure; the listener hears the outcome on the task's own thread.
 */
public abstract class TrackInfoLoadTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    public interface Listener {
        void onTrackInfoLoaded(String uri, TrackMetadata data);

        void onTrackInfoLoadFailed(String uri, String html);
    }

    final Listener listener;

    TrackInfoLoadTask(Listener listener) {
        this.listener = listener;
    }
}
