/*
 * Handles a GCM push intent. It asks the shared MessageReceiver to fetch messages and blocks this
 * worker thread until the receiver reports success or failure, for up to about 30 seconds. It then
 * completes the wakeful intent through GcmBroadcastReceiver. The done flag is written by the
 * observer callbacks and read by the polling loop, which is why it is volatile.
 */
package com.valterio.pext;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService implements MessageReceiver.Observer {
    public GcmIntentService() {
        super(GcmIntentService.class.getSimpleName());
    }

    private volatile boolean done;

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reset for each intent, because the same service instance can handle several intents in
        // turn.
        done = false;
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // For other message types or empty extras no fetch starts, and since done stays false the
        // loop below still waits the full 30 seconds.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            MessageReceiver.sharedReceiver().addObserver(this);
            MessageReceiver.sharedReceiver().receiveMessages();
        }

        // Wait up to 30 seconds for the receiver to finish
        int timeout;
        // Polls once per second for at most 30 passes; an interrupt only cuts a single sleep short
        // and the loop keeps going.
        for (timeout = 0; !done && timeout < 30; timeout++) {
            try {
                Thread.sleep(1000, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        MessageReceiver.sharedReceiver().removeObserver(this);

        try {
            Thread.sleep(1000, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d("", "GcmIntentService finished handling Intent");
        // Completing the wakeful intent releases the wake lock, so it comes last, after all work
        // and waiting are done.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    @Override
    public void messageReceiverDidBeginReceivingMessages(MessageReceiver messageReceiver) {
    }

    @Override
    public void messageReceiverDidSuccessfullyUpdate(MessageReceiver messageReceiver) {
        done = true;
    }

    @Override
    public void messageReceiverDidFailToUpdate(MessageReceiver messageReceiver, VolleyError error) {
        done = true;
    }
}
