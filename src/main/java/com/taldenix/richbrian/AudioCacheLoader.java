package com.taldenix.richbrian;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads back the AudioCacheMap that AudioCacheSaver wrote to the app file named by
 * EXTRA_FILENAME. A file that doesn't exist yet loads as an empty cache, so that the name is
 * known and the cache is saved back to it.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.taldenix.richbrian.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.taldenix.richbrian.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                cache = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(cache != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        if (cache != null) {
            broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(broadcast);
    }
}
