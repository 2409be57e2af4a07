package com.taldenix.richbrian;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    /** Keeps the application's context, which isConnected asks for the network state. */
    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /** True when the device has a connected network; false before any context was set. */
    static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
