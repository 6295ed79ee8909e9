package com.valterio.pext;

import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The app's own Application, with the address book a device has registered before it starts.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
        super.onCreate();
    }
}
