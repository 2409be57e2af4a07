package com.taldenix.richbrian;

/** SKELETON (to be filled in). */
public class StreamMetadataTask extends TrackInfoLoadTask<String> {
    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        return null;
    }
}
