package com.taldenix.richbrian;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file from its URI. */
public class StreamMetadataTask extends TrackInfoLoadTask<String> {
    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackMetadata data;
        try {
            try {
                retriever.setDataSource(uri, new HashMap<String, String>());
                data = readTags(retriever);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return report(uri, null, e.getMessage());
        }
        return report(uri, data, null);
    }
}
