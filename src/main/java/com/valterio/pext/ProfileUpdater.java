/*
 * Sends a new profile name or photo for the app user to the server and, on success, writes the
 * change into the user's own record in ContactsDatabase. One shared instance tracks each kind of
 * update by holding its pending request, which is non-null from the update call until its response
 * or error callback. Each callback clears that request before notifying observers, so the finish
 * or fail event is followed by didEndUpdating only once neither kind is still pending.
 */
package com.valterio.pext;

import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valterio.pext.model.Contact;

/**
 * The class for updating the name and photo for the app user profile. This uses the interface
 * NameAndPhotoUpdater.
 *
 */
public class ProfileUpdater implements NameAndPhotoUpdater {
    private static ProfileUpdater instance = new ProfileUpdater();

    /**
     * Non-null while a photo upload is in flight; photoIsUpdating reads only this.
     */
    private Request<String> photoUpdateRequest;
    /**
     * Non-null while a name update is in flight; nameIsUpdating reads only this.
     */
    private StringRequest nameUpdateRequest;
    private ObserverList<Observer> observerList = ObserverListUtil.createObserverList(Observer.class);

    public static ProfileUpdater getSharedUpdater() {
        return instance;
    }

    /**
     * True while either update is in flight; maybeSendDidEndUpdating relies on it.
     */
    public boolean isUpdating() {
        return photoIsUpdating() || nameIsUpdating();
    }

    public boolean photoIsUpdating() {
        return photoUpdateRequest != null;
    }

    public boolean nameIsUpdating() {
        return nameUpdateRequest != null;
    }

    public void updateName(final String name) {
        nameUpdateRequest = Requests.addNameRequest(name,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        // Cleared first so that isUpdating already counts the name as done when
                        // maybeSendDidEndUpdating runs below.
                        nameUpdateRequest = null;

                        long phoneNumber = Account.userAccount().phoneNumber();
                        Contact contact = new Contact();
                        contact.name = name;

                        Contact oldContact = ContactsDatabase.sharedDatabase().contactForPhoneNumber(phoneNumber);
                        // The record is replaced whole, so the existing photo id is carried over,
                        // or 0 when the user has no record yet.
                        contact.ppid = oldContact != null ? oldContact.ppid.intValue() : 0;
                        // Builds the "code-national" form that phoneNumberForString splits back,
                        // e.g. 16502530000 gives "1-6502530000".
                        contact.num = PextPhoneNumberUtil.countryCodeForLong(phoneNumber) + "-" + PextPhoneNumberUtil.nationalNumberForLong(phoneNumber);

                        ContactsDatabase.sharedDatabase().setContact(contact, phoneNumber);
                        // The account's name changes only after the server accepted it.
                        Account.userAccount().setName(name);
                        observerList.proxy().didFinishUpdatingName(ProfileUpdater.this);
                        maybeSendDidEndUpdating();
                        AnalyticsUtil.track("UpdateNameSucceeded");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        nameUpdateRequest = null;

                        observerList.proxy().didFailToUpdateName(ProfileUpdater.this, error);
                        maybeSendDidEndUpdating();
                        AnalyticsUtil.trackFailedRequest("UpdateName", error);
                    }
                });
    }

    public void updatePhoto(Bitmap bitmap) {
        photoUpdateRequest = Requests.uploadProfilePictureRequest(bitmap,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        photoUpdateRequest = null;

                        // The response body is read as the new photo id; 0 leaves the database
                        // unchanged, yet observers are still told the photo finished.
                        int ppid = Integer.parseInt((String) response);
                        if (ppid != 0) {
                            long phoneNumber = Account.userAccount().phoneNumber();
                            Contact contact = new Contact();

                            Contact oldContact = ContactsDatabase.sharedDatabase().contactForPhoneNumber(phoneNumber);
                            // Keeps the existing name, or "" when the user has no record yet.
                            contact.name = oldContact != null ? oldContact.name : "";
                            contact.ppid = ppid;
                            contact.num = PextPhoneNumberUtil.countryCodeForLong(phoneNumber) + "-"
                                    + PextPhoneNumberUtil.nationalNumberForLong(phoneNumber);

                            ContactsDatabase.sharedDatabase().setContact(contact, phoneNumber);
                        }

                        observerList.proxy().didFinishUpdatingPhoto(ProfileUpdater.this);
                        maybeSendDidEndUpdating();
                        AnalyticsUtil.track("UpdatePhotoSucceeded");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        photoUpdateRequest = null;

                        observerList.proxy().didFailToUpdatePhoto(ProfileUpdater.this, error);
                        maybeSendDidEndUpdating();
                        AnalyticsUtil.trackFailedRequest("UpdatePhoto", error);
                    }
                });
    }

    public void addObserver(Observer observer) {
        observerList.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        observerList.removeObserver(observer);
    }

    /**
     * With a name and a photo both in flight, finishing the name sends nothing here; finishing the
     * photo then sends didEndUpdating once.
     */
    private void maybeSendDidEndUpdating() {
        if (!isUpdating()) {
            observerList.proxy().didEndUpdating(this);
        }
    }
}
