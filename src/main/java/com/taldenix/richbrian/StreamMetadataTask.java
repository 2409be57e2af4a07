package com.taldenix.richbrian;

import java.util.HashMap;

/** Reads the tags of a remote file from its URI. */
public class StreamMetadataTask extends TrackInfoLoadTask<String> {
    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String uri = params[0];
        return retrieve(uri, retriever -> retriever.setDataSource(uri, new HashMap<String, String>()));
    }
}
