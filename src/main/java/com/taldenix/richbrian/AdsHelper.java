package com.taldenix.richbrian;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Places ads for the screens. No ad network is built in: the banner slot stays hidden and the
 * interstitial is the stand-in of stubs/, which never has an ad to show.
 */
final class AdsHelper {
    static InterstitialHelperBase interstitial;

    private AdsHelper() {
    }

    static void load(Activity activity, LinearLayout bannerSlot) {
        if (bannerSlot != null) {
            bannerSlot.removeAllViews();
            bannerSlot.setVisibility(View.GONE);
        }
        InterstitialHelperBase.appContext = activity.getApplicationContext();
        InterstitialHelperBase.registerStateReceiver(InterstitialHelperBase.appContext);
        if (interstitial == null) {
            interstitial = new NoAdInterstitial();
        }
        interstitial.load();
    }

    static void resume() {
        if (interstitial != null) {
            interstitial.load();
        }
    }

    /** Called whenever an interstitial is done with; the next one is asked for. */
    static void onInterstitialFinished() {
        resume();
    }
}
