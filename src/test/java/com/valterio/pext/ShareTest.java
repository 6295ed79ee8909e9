/*
 * Checks that sending a composed picture with other apps writes a JPEG under the files/share
 * directory and offers it through a FileProvider URI inside a chooser wrapping ACTION_SEND. The
 * test signs in, opens the compose screen with the send-with button and types text. It lets the
 * delayed search fire, then asks the server the same search to learn the first picture's size.
 * After waiting for the pager to show a real image, it sends. NATIVE graphics mode makes
 * Robolectric decode real bitmaps, so the saved file's bounds can be read.
 */
package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppTest {
    @Test
    public void sendWithOtherAppsSharesJpegThroughFileProvider() throws Exception {
        String token = TestSupport.signIn(server, "2015550123");
        start();
        View sendWith = TestSupport.find(activity.getWindow().getDecorView(), View.class, v -> v.getId() == R.id.sendWithButton);
        sendWith.performClick();
        idle();

        Fragment top = top();
        assertTrue(top instanceof ComposeFragment);
        ComposeFragment compose = (ComposeFragment) top;
        compose.composeBar.editText.setText("sunny beach");
        // The search starts 500 ms after the last change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The server computes each word's picture and size from the word alone, so this reply
        // matches what the app got, and item 0 is the one for "sunny".
        JSONObject picture = new JSONArray(TestSupport.post(server, "/get-pics", "token", token, "message", "sunny beach"))
                .getJSONObject(0).getJSONObject("image");
        ImagePageViewFragment pager = compose.imagePageViewFragment;
        // Waits for both the image info and the bitmap of the current page, because the send
        // button is pressed with no idling in between.
        TestSupport.idleUntil(() -> !pager.isBlankImageInfo(pager.imageInfoForCurrentImage()) && pager.currentImage() != null);
        compose.composeBar.sendButton.performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valterio.pext.fileprovider", stream.getAuthority());
        // Assumes the provider serves the files/share directory by file name, so the URI's last
        // segment names the written file.
        File shared = new File(new File(activity.getFilesDir(), "share"), stream.getLastPathSegment());
        byte[] jpeg = Files.readAllBytes(shared.toPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header: MIME type and size are read, no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        // The server's first picture, scaled up to 640 wide for the words drawn over it.
        assertEquals(640, options.outWidth);
        // Height keeps the aspect ratio with integer division; a 400x600 picture gives 600 * 640 /
        // 400 = 960, and a 500x700 one gives 896.
        assertEquals(picture.getInt("height") * 640 / picture.getInt("width"), options.outHeight);
    }
}
