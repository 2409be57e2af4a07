/*
 * Serializes the AudioCacheMap carried in the intent into a private app file through
 * AudioCacheMap.write() and announces the outcome by broadcast.
 */
package com.taldenix.richbrian;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the AudioCacheMap of EXTRA_AUDIO_CACHE to the app file named by EXTRA_FILENAME. */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.taldenix.richbrian.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.taldenix.richbrian.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // The error result stands unless the write finishes; a missing name or cache skips the
        // write entirely.
        String result = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0 && cache != null) {
            // MODE_PRIVATE replaces any earlier contents, so each save holds the whole cache.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)))) {
                cache.write(out);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is sent back, not the cache, so receivers match the result to the
        // save they asked for.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
