/*
 * Gives a Volley ImageRequest that actually reads its bitmap from a content URI through the
 * ContentResolver. The constructor posts the load to the main looper, so decoding and listener
 * calls happen on the main thread after the constructor returns, whether or not the request is
 * ever queued. Open or read failures are wrapped in VolleyError and passed to the error listener.
 */
package com.valterio.pext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ResourceImageRequest extends ImageRequest {

    private Listener<Bitmap> listener;
    private ErrorListener errorListener;
    private String url;
    /**
     * Bound to the main looper, so the posted load runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // The superclass gets a placeholder URL; the bitmap is actually loaded from the
    // content resolver on the main thread and delivered to the listeners directly.
    public ResourceImageRequest(
            final Context context,
            final String url,
            final Listener<Bitmap> listener,
            int maxWidth, int maxHeight,
            Config decodeConfig,
            final ErrorListener errorListener)
    {
        super("http://www.google.com/images/srpr/logo1w.png",
                listener, maxWidth, maxHeight, decodeConfig, errorListener);
        this.listener = listener;
        this.errorListener = errorListener;
        this.url = url;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The runnable uses the constructor arguments and not the fields. maxWidth,
                // maxHeight and decodeConfig go only to the superclass; the decode here uses
                // BitmapFactory defaults.
                Uri uri = Uri.parse(url);
                Bitmap result;
                try {
                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    // BitmapFactory.decodeStream returns null for data it cannot decode, and that
                    // null is handed to the success listener.
                    result = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (FileNotFoundException e) {
                    errorListener.onErrorResponse(new VolleyError(e));
                    return;
                } catch (IOException e) {
                    errorListener.onErrorResponse(new VolleyError(e));
                    return;
                }
                listener.onResponse(result);
            }
        });

    }

}
