package com.taldenix.richbrian;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial, which is not built in here. It never gets an ad:
 * each load fails, so it is never ready and shows nothing.
 */
class NoAdInterstitial extends InterstitialHelperBase {
    private int state = AdState.LOADING;

    @Override
    protected boolean isReadyToShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected void load() {
        state = AdState.FAILED;
    }

    @Override
    protected int getAdState() {
        return state;
    }
}
