package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GCM client, which can't be had here (the push service is a
 * host that isn't rebuilt): registration hands back an id made on the device, and a received
 * intent's type is read from its extras.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("No sender id");
        }
        return UUID.randomUUID().toString();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
