/*
 * Runs the audio screen as a plain Java program. main hands the test class to JUnitCore, which
 * still uses its RunWith runner, and prints each failure's trace. The test makes the ServiceRunner
 * before the activity, so the services the screen starts and binds during setup find instances and
 * binders. It steps those services until the list has rows, then lays the window out at a fixed
 * size and draws it into a bitmap that is written as PNG.
 */
package com.taldenix.richbrian.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.taldenix.richbrian.Audio270843;
import com.taldenix.richbrian.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the audio screen under Robolectric the way the launcher does, runs the app's
 * services that the screen starts and binds, waits for its playlist and leaves a picture of the
 * screen in target/audio_screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when every test passed, so a calling script can tell the
        // outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void openAudioScreen() throws Exception {
        ServiceRunner services = new ServiceRunner(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Audio270843.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter is checked for null first because it may not be set yet; runUntil steps the
        // services every 10 ms for up to 10 s.
        if (!services.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000)) {
            throw new AssertionError("the playlist did not arrive");
        }
        View screen = activity.getWindow().getDecorView();
        // 400 by 720 px matches the w400dp-h720dp-mdpi qualifier, where one dp is one pixel, so
        // the bitmap holds the whole window.
        screen.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 400, 720);
        Bitmap picture = Bitmap.createBitmap(400, 720, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/audio_screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Audio screen: " + list.getAdapter().getItemCount() + " tracks; picture in " + file.getAbsolutePath());
    }
}
