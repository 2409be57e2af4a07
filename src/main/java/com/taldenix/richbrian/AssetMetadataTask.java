package com.taldenix.richbrian;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset track. The listener hears a null uri, as an asset has none. */
public class AssetMetadataTask extends TrackInfoLoadTask<AssetFileDescriptor> {
    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor file = params[0];
        // The retriever has read what it needs once setDataSource returns, so the file closes then.
        return retrieve(null, retriever -> {
            try {
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                file.close();
            }
        });
    }
}
