/*
 * Runs the app for one screenshot inside a single JUnit test. A local stub server is started only
 * when no pext.server property is set, and its port is written into that property before the
 * activity is built. The main looper is then pumped for about three seconds. After that, the
 * window's root view is laid out and drawn to a fixed-size bitmap, and the server is stopped only
 * if this test started it.
 */
package com.valterio.pext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.PextServer;

/**
 * Starts the app in its host here, Robolectric: launches MainActivity against the server named by
 * the pext.server property (or one started here), lets it run for a few seconds and writes a
 * picture of the screen to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        PextServer server = null;
        if (System.getProperty("pext.server") == null) {
            server = new PextServer(0);
            System.setProperty("pext.server", "http://127.0.0.1:" + server.port());
        }
        System.out.println("Server: " + System.getProperty("pext.server"));

        // setup() takes the activity through create, start and resume before the loop below
        // begins.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 60 rounds of 50 ms come to about 3 seconds. Each idle runs the tasks already queued on
        // the main looper, and each sleep gives other threads time to post more.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View view = activity.getWindow().getDecorView();
        // The decor view is given an exact 480 by 800 size and laid out at that size, so it fills
        // the bitmap drawn into below.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The relative path needs a target directory under the working directory, or the stream
        // constructor throws.
        try (OutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/first-screen.png");

        if (server != null) {
            server.stop();
        }
    }
}
