package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Mixpanel SDK, which can't be had here: only the members the app calls.
 * Events and people updates go to the device log instead of the analytics service.
 */
public class MixpanelAPI {
    private static final String TAG = "Mixpanel";
    private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

    /**
     * A new random id in each process; the Mixpanel library keeps the distinct id across launches.
     */
    private String distinctId = UUID.randomUUID().toString();
    private final JSONObject superProperties = new JSONObject();
    private final People people = new People() {
        @Override
        public void identify(String id) {
            Log.i(TAG, "People identify: " + id);
        }

        @Override
        public void set(String property, Object value) {
            Log.i(TAG, "People set: " + property + " = " + value);
        }

        @Override
        public void increment(String property, double value) {
            Log.i(TAG, "People increment: " + property + " by " + value);
        }
    };

    public interface People {
        void identify(String distinctId);
        void set(String property, Object value);
        void increment(String property, double value);
    }

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            instances.put(token, instance);
        }
        return instance;
    }

    /**
     * Super properties are only printed; the Mixpanel library merges them into each event's
     * properties.
     */
    public void track(String eventName, JSONObject properties) {
        Log.i(TAG, "Track: " + eventName + " " + properties + " super: " + superProperties);
    }

    public void alias(String alias, String original) {
        Log.i(TAG, "Alias: " + alias + " for " + (original != null ? original : distinctId));
        distinctId = alias;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public JSONObject getSuperProperties() {
        return superProperties;
    }

    public People getPeople() {
        return people;
    }
}
