package com.valterio.pext;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Volley's image loader, plus lookups that never start a request. Network images are loaded with
 * ForciblyCachedImageRequest, android.resource URLs with ResourceImageRequest.
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {
    private final RequestQueue requestQueue;
    private final ImageCache imageCache;

    public ImageLoader(RequestQueue requestQueue, ImageCache imageCache) {
        super(requestQueue, imageCache);
        this.requestQueue = requestQueue;
        this.imageCache = imageCache;
    }

    /**
     * The bitmap that get(url, listener, maxWidth, maxHeight) stored, or null.
     */
    public Bitmap getFromMemoryCache(String url, int maxWidth, int maxHeight) {
        // The key Volley builds for get without a scale type, which means CENTER_INSIDE.
        return imageCache.getBitmap("#W" + maxWidth + "#H" + maxHeight + "#S" +
                ImageView.ScaleType.CENTER_INSIDE.ordinal() + url);
    }

    /**
     * Falls back to decoding the request queue's disk cache entry for the URL, scaled as a network
     * response would be. Returns null when neither cache has the image.
     */
    public Bitmap getFromMemoryOrDiskCache(String url, int maxWidth, int maxHeight) {
        Bitmap bitmap = getFromMemoryCache(url, maxWidth, maxHeight);
        if (bitmap == null) {
            Cache.Entry entry = requestQueue.getCache().get(url);
            if (entry != null) {
                bitmap = new ForciblyCachedImageRequest(url, null, maxWidth, maxHeight,
                        ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, null)
                        .parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders)).result;
            }
        }
        return bitmap;
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                               ImageView.ScaleType scaleType, final String cacheKey) {
        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        };
        if (requestUrl.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
            Request<Bitmap> request = new ResourceImageRequest(Application.getDefaultApplicationContext(),
                    requestUrl, listener, maxWidth, maxHeight, Bitmap.Config.RGB_565, errorListener);
            // It delivers the resource by itself. Cancelled, the queue never fetches its
            // placeholder URL.
            request.cancel();
            return request;
        }
        return new ForciblyCachedImageRequest(requestUrl, listener, maxWidth, maxHeight, scaleType,
                Bitmap.Config.RGB_565, errorListener);
    }
}
