/*
 * Filters phone numbers by requiring every query word to match the start of a word in the
 * contact's name, ignoring case.
 */
package com.valterio.pext;

import com.google.common.collect.Sets;
import com.valterio.pext.model.Contact;

import java.util.Set;
import java.util.regex.Pattern;

public class ContactSearchUtil {
    public static Set<Long> filterContacts(Set<Long> phoneNumbers, CharSequence query) {
        Set<Long> filteredPhoneNumbers = Sets.newHashSet();

        if (query.length() > 0) {
            String[] queryWords = query.toString().split("\\s");

            for (long phoneNumber : phoneNumbers) {
                boolean allMatched = true;
                Contact contact = ContactsDatabase.sharedDatabase().contactForPhoneNumber(phoneNumber);
                for (String word : queryWords) {
                    // Quoting makes the word literal; with the leading word boundary, "jo sm"
                    // matches "John Smith", but "jo" does not match "Bojo".
                    Pattern pattern = Pattern.compile("\\b" + Pattern.quote(word), Pattern.CASE_INSENSITIVE);

                    if (!pattern.matcher(contact.name).find()) {
                        allMatched = false;
                        break;
                    }
                }

                if (allMatched)
                    filteredPhoneNumbers.add(phoneNumber);
            }
        }
        else {
            // An empty query returns every number with remote info, not the passed-in set.
            filteredPhoneNumbers.addAll(ContactsDatabase.sharedDatabase().allNumbersWithRemoteInfo());
        }

        return filteredPhoneNumbers;
    }
}
