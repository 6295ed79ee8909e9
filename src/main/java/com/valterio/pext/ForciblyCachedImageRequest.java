/*
 * A Volley image request that, after a successful decode, replaces the response's cache entry with
 * one whose lifetimes are fixed from now, whatever caching headers the server sent. Failed
 * responses pass through unchanged.
 */
package com.valterio.pext;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

public class ForciblyCachedImageRequest extends ImageRequest {

    public ForciblyCachedImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                                      ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(final NetworkResponse response) {
        Response<Bitmap> standardResponse = super.parseNetworkResponse(response);
        if (standardResponse.isSuccess()) {
            // 86,400,000 ms is 24 × 60 × 60 × 1000; the soft refresh comes after 30 days and the
            // hard expiry after 365.
            final long DAY = 86400000; // 24 hr / day in ms
            final long CACHE_TIME_MS = 30 * DAY; // 30 days
            final long CACHE_EXPIRE_MS = 365 * DAY; // expire after a year

            long now = System.currentTimeMillis();
            long triggerRefreshTime = now + CACHE_TIME_MS;
            long expire = now + CACHE_EXPIRE_MS;

            Cache.Entry cacheEntry = new Cache.Entry();
            // Both TTLs start at now plus 30 days. When the parsed response had a cache entry, its
            // etag and dates are copied and the hard TTL extends to a year, so after 30 days
            // Volley can serve the stale copy while it refreshes. Without a parsed entry, both
            // lifetimes end at 30 days.
            cacheEntry.softTtl = triggerRefreshTime;
            cacheEntry.ttl = triggerRefreshTime;
            // The raw response bytes are cached, not the decoded bitmap, so each cache hit decodes
            // the image again.
            cacheEntry.data    = response.data;
            cacheEntry.responseHeaders = response.headers;

            if (standardResponse.cacheEntry != null) {
                cacheEntry.etag = standardResponse.cacheEntry.etag;
                cacheEntry.serverDate = standardResponse.cacheEntry.serverDate;
                cacheEntry.lastModified = standardResponse.cacheEntry.lastModified;
                cacheEntry.ttl = expire;
            }

            standardResponse = Response.success(standardResponse.result, cacheEntry);
        }
        return standardResponse;
    }

}
