package com.adjust.sdk;

import android.util.Log;

/**
 * Stand-in for the Adjust attribution SDK, which can't be had here: start-up goes to the device log.
 */
public class Adjust {
    public static void onCreate(AdjustConfig config) {
        Log.i("Adjust", "Started for app token " + config.appToken + " in " + config.environment);
    }
}
