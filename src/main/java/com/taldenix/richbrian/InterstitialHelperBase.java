/*
 * Runs a deferred action around an interstitial ad: show stores it, asks the subclass to display
 * the ad, then runs it at once or leaves it for the dismiss or failure callback, notifying
 * AdsHelper when each cycle ends. Static members share one broadcast receiver that, while
 * awaitingCurrentItem is set, captures the current AudioItem from a Paused playback broadcast.
 */
package com.taldenix.richbrian;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

  private Runnable pendingAction;
  private static AudioServiceReceiver stateReceiver;
  static Context appContext;
  static boolean awaitingCurrentItem = false;
  static boolean paused = false;
  static AudioItem currentItem;
  boolean enabled = true;

  static void registerStateReceiver(
      Context context
  ) {
    // The static guard keeps a second call from registering another receiver while one is already
    // held.
    if (stateReceiver == null) {
      IntentFilter filter = new IntentFilter("com.taldenix.richbrian.broadcast.STATE_CHANGED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      stateReceiver = new AudioServiceReceiver();
      context.registerReceiver(stateReceiver, filter);
    }
  }

  static void unregisterStateReceiver(
      Context context
  ) {
    if (stateReceiver != null) {
      // unregisterReceiver throws IllegalArgumentException if the receiver is not registered; it
      // is logged and the field is still cleared so a later register works.
      try {
        context.unregisterReceiver(stateReceiver);
      } catch (IllegalArgumentException illegalArgument) {
        illegalArgument.printStackTrace();
      }

      stateReceiver = null;
    }

  }

  public final boolean show(
      Activity activity,
      Runnable pendingAction
  ) {
    this.pendingAction = pendingAction;

    // While the ad is still loading nothing is shown: the action runs now and the call reports
    // false.
    if (getAdState() == AdState.LOADING) {
      runPendingAction();
      AdsHelper.onInterstitialFinished();
      return false;
    }

    boolean showing = showAd(activity);

    // Only a started display whose state has moved past LOADED defers the action to onAdDismissed
    // or onAdFailed.
    if (showing && getAdState() != AdState.LOADED) {
      return true;
    } else {

      //Show failed or the ad is still only LOADED: run the pending action now.
      runPendingAction();
      AdsHelper.onInterstitialFinished();
      return showing;
    }
  }

  protected abstract boolean isReadyToShow(
      Activity activity
  );

  protected abstract boolean isLoaded();

  protected abstract boolean showAd(
      Activity activity
  );

  protected abstract void load();

  protected void onAdClosed() {
  }

  protected final void onAdDismissed() {
    // The stored action runs only in the SHOWING or FAILED states, while AdsHelper is notified
    // either way.
    if (getAdState() == AdState.SHOWING || getAdState() == AdState.FAILED) {
      runPendingAction();
    }
    AdsHelper.onInterstitialFinished();
  }

  protected final void onAdFailed() {
    if (getAdState() == AdState.FAILED) {
      runPendingAction();
    }
    AdsHelper.onInterstitialFinished();
  }

  protected abstract int getAdState();

  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      // Clearing after running keeps a later callback from repeating the same action.
      pendingAction = null;
    }
  }

  public static class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(
        Context receiverContext,
        Intent intent
    ) {

      if (intent != null) {
        String action = intent.getAction();

        if ("com.taldenix.richbrian.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.taldenix.richbrian.extra.STATE");
          switch (AudioService.PlaybackState.valueOf(state)) {
            default:
              break;

            case Paused: {
              // The flag is cleared here, so only the first Paused broadcast after it is set
              // stores the item.
              if (InterstitialHelperBase.awaitingCurrentItem) {
                InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.taldenix.richbrian.extra.CURRENT_ITEM");
                InterstitialHelperBase.awaitingCurrentItem = false;
              }
              break;
            }
          }
        }
      }
    }
  }
}
