/*
 * Application subclass that, on start, records itself for the static context getter, refreshes
 * analytics identities for a registered account, starts Adjust, creates the request queue and
 * holds the shared contact, message, unread and receiver singletons.
 */
package com.valterio.pext;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

public class Application extends android.app.Application {
    private ContactsDatabase contactsDatabase;
    private MessageDatabase messageDatabase;
    private UnreadConversationManager unreadConversationManager;
    private MessageReceiver messageReceiver;

    @Override
    public void onCreate() {
        // Must come first: Account reaches its preferences through getDefaultApplicationContext,
        // which reads this field.
        application = this;

        if (Account.userAccount().isRegistered()) {
            Account.userAccount().updateAnalyticsIdentities();
        }

        AdjustConfig config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", "production");
        Adjust.onCreate(config);

        Requests.createRequestQueue(this);

        contactsDatabase = ContactsDatabase.sharedDatabase();
        messageDatabase = MessageDatabase.sharedDatabase();
        unreadConversationManager = UnreadConversationManager.sharedManager();
        messageReceiver = MessageReceiver.sharedReceiver();

        super.onCreate();
    }

    private static Application application;
    public static Context getDefaultApplicationContext() {
        return application.getApplicationContext();
    }
}
