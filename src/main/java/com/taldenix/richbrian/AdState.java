package com.taldenix.richbrian;

/** The states of an interstitial ad, as InterstitialHelperBase.getAdState() gives them. */
final class AdState {
    static final int LOADING = 0;
    static final int LOADED = 1;
    static final int SHOWING = 2;
    static final int FAILED = 3;

    private AdState() {
    }
}
