package com.taldenix.richbrian;

/** SKELETON (to be filled in). */
public class AssetMetadataTask extends TrackInfoLoadTask<android.content.res.AssetFileDescriptor> {
    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
