package com.taldenix.richbrian;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that the app's services return to a screen in the same process. */
public class ServiceBinder extends Binder {
    public final WeakReference<Service> serviceRef;

    public ServiceBinder(Service service) {
        serviceRef = new WeakReference<Service>(service);
    }
}
