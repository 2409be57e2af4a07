package com.taldenix.richbrian;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: sets a track as ringtone, notification or alarm sound (to be filled in). */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
