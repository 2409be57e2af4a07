package com.taldenix.richbrian;

/** SKELETON (to be filled in). */
public class MetadataFetchTask extends TrackInfoLoadTask<String> {
    public MetadataFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        return null;
    }
}
