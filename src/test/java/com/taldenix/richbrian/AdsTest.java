/*
 * Checks, under Robolectric, the ad handling around the audio screen and the Glide setup. The
 * first test opens the screen with services running and checks that the banner layout is gone. It
 * also checks that an interstitial with no ad runs its action once, and that a paused state
 * broadcast carrying an item fills the static fields of InterstitialHelperBase. The second test
 * reads the Glide modules declared in the manifest and records what the only one passes to the
 * builder.
 */
package com.taldenix.richbrian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.taldenix.richbrian.start.ServiceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private ServiceRunner services;

    @Test
    public void screenHidesBannerRunsActionsAtOnceAndKeepsThePausedItem() {
        services = new ServiceRunner(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Audio270843.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());

        // The interstitial never has an ad, so show() runs the pending action at once, and once.
        int[] runs = {0};
        assertFalse(AdsHelper.interstitial.show(activity, () -> runs[0]++));
        assertEquals(1, runs[0]);

        AudioItem item = new AudioItem("tone_440.wav", "Low tone", null, AudioItem.Type.FILE);
        // The flag is raised first so the broadcast has something to clear; both static fields are
        // checked after delivery.
        InterstitialHelperBase.awaitingCurrentItem = true;
        Intent paused = new Intent("com.taldenix.richbrian.broadcast.STATE_CHANGED");
        paused.addCategory(Intent.CATEGORY_DEFAULT);
        paused.putExtra("com.taldenix.richbrian.extra.STATE", AudioService.PlaybackState.Paused.name());
        paused.putExtra("com.taldenix.richbrian.extra.CURRENT_ITEM", item);
        activity.sendBroadcast(paused);
        // Robolectric queues the broadcast on the main looper, and idling it delivers the
        // broadcast before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(item, InterstitialHelperBase.currentItem);
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndItAsksForArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        DecodeFormat[] format = {null};
        // The subclass records the format it is given and still calls super. A one-element array
        // is used because the inner class can only capture effectively final locals.
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        };
        modules.get(0).applyOptions(context, builder);
        assertSame(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
