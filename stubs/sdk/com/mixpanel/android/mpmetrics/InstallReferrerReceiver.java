package com.mixpanel.android.mpmetrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Mixpanel's install referrer receiver, which can't be had here: logs the referrer.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Mixpanel", "Install referrer: " + intent.getStringExtra("referrer"));
    }
}
