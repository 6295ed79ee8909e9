/*
 * Encodes a conversation as a string id and decodes it back. The id is a one-letter prefix, "p"
 * for a phone number or "g" for a group id, followed by the decimal number. The run-if helpers
 * branch on the prefix; for groups and contacts they first look the record up in the shared
 * ContactsDatabase, then call the callback.
 */
package com.valterio.pext;

import com.google.common.collect.Sets;
import com.valterio.pext.model.Contact;
import com.valterio.pext.model.Group;
import com.valterio.pext.model.LocalContact;

import java.util.Set;

public class ConversationIds {

    /**
     * E.g. 42 gives "g42", which getGroup turns back into 42.
     */
    public static String createForGroup(long groupId) {
        return "g" + Long.valueOf(groupId).toString();
    }

    public static String createForPhoneNumber(long phoneNumber) {
        return "p" + Long.valueOf(phoneNumber).toString();
    }

    /**
     * The length check rejects a bare prefix; only the first character is tested, so the rest is
     * not checked to be numeric.
     */
    public static boolean isPhoneNumber(String conversationId) {
        return conversationId.length() > 1 && conversationId.substring(0, 1).equals("p");
    }

    public static boolean isGroup(String conversationId) {
        return conversationId.length() > 1 && conversationId.substring(0, 1).equals("g");
    }

    /**
     * Throws IllegalArgumentException for an id of the other kind, and Long.parseLong throws
     * NumberFormatException if the text after the prefix is not a number.
     */
    public static long getPhoneNumber(String conversationId) {
        if (isPhoneNumber(conversationId)) {
            return Long.parseLong(conversationId.substring(1));
        } else {
            throw new IllegalArgumentException("Conversation ID is not a phone number " + conversationId);
        }
    }

    public static long getGroup(String conversationId) {
        if (isGroup(conversationId)) {
            return Long.parseLong(conversationId.substring(1));
        } else {
            throw new IllegalArgumentException("Conversation ID is not a group " + conversationId);
        }
    }

    /**
     * An empty input gives an empty set.
     */
    public static Set<String> createConversationIdsForPhoneNumbersInSet(Set<Long> phoneNumbers) {
        Set<String> conversationIds = Sets.newHashSet();
        for (long phoneNumber : phoneNumbers) {
            conversationIds.add(createForPhoneNumber(phoneNumber));
        }
        return conversationIds;
    }

    public static Set<String> createConversationIdsForGroupIdsInSet(Set<Long> groupIds) {
        Set<String> conversationIds = Sets.newHashSet();
        for (long groupId : groupIds) {
            conversationIds.add(createForGroup(groupId));
        }
        return conversationIds;
    }


    /**
     * The result says whether the id was a group id, which here is also whether the runnable was
     * called.
     */
    public static boolean runIfGroupId(String conversationId, GroupIdRunnable runnable) {
        boolean ran;
        if (isGroup(conversationId)) {
            runnable.run(getGroup(conversationId));
            ran = true;
        } else {
            ran = false;
        }
        return ran;
    }

    /**
     * Returns true for any group id, even when the group is not in the database and the runnable
     * is skipped; false only means the id is not a group.
     */
    public static boolean runIfGroup(String conversationId, GroupRunnable runnable) {
        boolean ran;
        if (isGroup(conversationId)) {
            Group group = ContactsDatabase.sharedDatabase().groupForGroupId(getGroup(conversationId));
            if (group != null) {
                runnable.run(group);
            }
            ran = true;
        } else {
            ran = false;
        }
        return ran;
    }

    public static boolean runIfPhoneNumber(String conversationId, PhoneNumberRunnable runnable) {
        boolean ran;
        if (isPhoneNumber(conversationId)) {
            runnable.run(getPhoneNumber(conversationId));
            ran = true;
        } else {
            ran = false;
        }
        return ran;
    }

    /**
     * Same rule as runIfGroup: true for any phone number id, whether or not a contact was found
     * and passed on.
     */
    public static boolean runIfContact(String conversationId, ContactRunnable runnable) {
        boolean ran;
        if (isPhoneNumber(conversationId)) {
            Contact contact = ContactsDatabase.sharedDatabase().contactForPhoneNumber(getPhoneNumber(conversationId));
            if (contact != null) {
                runnable.run(contact);
            }
            ran = true;
        } else {
            ran = false;
        }
        return ran;
    }

    /**
     * Looks up the local contact instead; true for any phone number id, even without a match.
     */
    public static boolean runIfLocalContact(String conversationId, LocalContactRunnable runnable) {
        boolean ran;
        if (isPhoneNumber(conversationId)) {
            LocalContact contact = ContactsDatabase.sharedDatabase().localContactForPhoneNumber(getPhoneNumber(conversationId));
            if (contact != null) {
                runnable.run(contact);
            }
            ran = true;
        } else {
            ran = false;
        }
        return ran;
    }

    /**
     * Callbacks for the run-if helpers, each receiving either the decoded number or the record
     * looked up for it.
     */
    public interface GroupIdRunnable {
        void run(long groupId);
    }

    public interface GroupRunnable {
        void run(Group group);
    }

    public interface PhoneNumberRunnable {
        void run(long phoneNumber);
    }

    public interface ContactRunnable {
        void run(Contact contact);
    }

    public interface LocalContactRunnable {
        void run(LocalContact localContact);
    }
}
