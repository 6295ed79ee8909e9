/*
 * Passes each received broadcast, with the same context and intent, to two analytics SDK referrer
 * receivers one after the other.
 */
package com.valterio.pext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.mixpanel.android.mpmetrics.InstallReferrerReceiver;

public class InstallBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new AdjustReferrerReceiver().onReceive(context, intent);
        new InstallReferrerReceiver().onReceive(context, intent);
    }
}
