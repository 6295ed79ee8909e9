/*
 * Sends Mixpanel events, fetching the Mixpanel instance for the application context on each call
 * and converting any property map to JSON.
 */
package com.valterio.pext;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsUtil {
    public static com.mixpanel.android.mpmetrics.MixpanelAPI getMixpanel() {
        return MixpanelAPI.getInstance(Application.getDefaultApplicationContext(), "YOUR_MIXPANEL_TOKEN");
    }

    public static void track(String event) {
        track(event, null);
    }

    public static void track(String event, Map<String, Object> properties) {
        getMixpanel().track(event, properties != null ? new JSONObject(properties) : null);
    }

    /**
     * Sends nothing when required is false; otherwise it behaves like the two-argument track.
     */
    public static void track(String event, Map<String, Object> properties, boolean required) {
        if (required) {
            getMixpanel().track(event, properties != null ? new JSONObject(properties) : null);
        }
    }

    /**
     * Builds a map of status code, headers and decoded body only when a server response exists,
     * then logs the request name plus "Failed", for example "loginFailed", unless the error is a
     * timeout. Without a response the event goes out with no properties.
     */
    public static void trackFailedRequest(String request, VolleyError error) {
        Map<String, Object> map = null;

        if (error.networkResponse != null) {
            String contentString = "";
            try {
                contentString = new String(error.networkResponse.data,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 decoding throws, the body is recorded as an empty string.
                e.printStackTrace();
            }

            map = ImmutableMap.<String, Object>builder()
                    .put("code", error.networkResponse.statusCode)
                    .put("headers", error.networkResponse.headers)
                    .put("response", contentString)
                    .build();
        }

        if (!(error instanceof TimeoutError))
            track(request + "Failed", map);
    }
}
