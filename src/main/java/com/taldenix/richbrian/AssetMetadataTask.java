package com.taldenix.richbrian;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track. The listener hears a null uri, as an asset has none. */
public class AssetMetadataTask extends TrackInfoLoadTask<AssetFileDescriptor> {
    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor file = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackMetadata data;
        try {
            try {
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                data = readTags(retriever);
            } finally {
                retriever.release();
                file.close();
            }
        } catch (IOException | RuntimeException e) {
            return report(null, null, e.getMessage());
        }
        return report(null, data, null);
    }
}
