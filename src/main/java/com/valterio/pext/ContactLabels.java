/*
 * Picks a display label for a phone number: the contact's name from ContactsDatabase, else a
 * non-empty local contact name, else the nationally formatted number.
 */
package com.valterio.pext;

import com.valterio.pext.model.Contact;
import com.valterio.pext.model.LocalContact;

public class ContactLabels {
    public static String labelForPextContactWithPhoneNumber(long phoneNumber) {
        String name = "";

        Contact contact = ContactsDatabase.sharedDatabase().contactForPhoneNumber(phoneNumber);
        if (contact != null) {
            if (contact.name != null) {
                name = contact.name;
            }
        }

        // A blank remote name is treated like a missing contact and falls through to the local
        // name or the number.
        if (name.length() == 0) {
            LocalContact localContact = ContactsDatabase.sharedDatabase().localContactForPhoneNumber(phoneNumber);
            if (localContact != null && localContact.name != null && localContact.name.length() > 0) {
                name = localContact.name;
            }
            else {
                name = PextPhoneNumberUtil.nationalFormattedNumberForLong(phoneNumber);
            }
        }

        return name;
    }
}
