package com.taldenix.richbrian;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: downloads a file over HTTP for the cache (to be filled in). */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
