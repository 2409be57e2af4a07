package com.taldenix.richbrian;

import android.app.Service;

/** The typed form of ServiceBinder. */
public class LocalBinder<S extends Service> extends ServiceBinder {
    public LocalBinder(S service) {
        super(service);
    }
}
