/*
 * Keeps an in-memory list of one entry per conversation. The list is built from the message
 * database's most recent message per conversation, plus placeholder entries for numbers that have
 * remote contact info but no messages. The provider listens to both the message and the contacts
 * databases. A new message moves its conversation to index 0, progress updates patch entries in
 * place, and removals or a changed set of message-less contacts trigger a full reload. Each change
 * is forwarded to registered Observers with the affected indexes, so index-based views built on
 * count() and messageInfoAtIndex() stay in step.
 */
package com.valterio.pext;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valterio.pext.model.ConversationPlaceholderMessage;
import com.valterio.pext.model.JsonModelException;
import com.valterio.pext.model.JsonUtil;
import com.valterio.pext.model.Message;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ConversationProvider implements MessageDatabase.Observer, ContactsDatabase.Observer {
    /**
     * Limits the "ConversationsLoaded" analytics event to the first load of this provider, even
     * though loadMessages runs again on every reload.
     */
    private boolean hasSentInitialAnalytics;
    private static final boolean HIDE_ALL_BUT_WELCOME_PEXT = false;

    /**
     * A conversation that moves to the top is reported as a removal at its old index followed by
     * an add at index 0, not as a single move.
     */
    public interface Observer {
        void conversationProviderDidReloadMessages(ConversationProvider provider);

        void conversationProviderDidAddMessage(ConversationProvider provider, MessageInfo messageInfo, int index);

        void conversationProviderDidChangeMessage(ConversationProvider provider, MessageInfo messageInfo, int index);

        void conversationProviderDidRemoveMessagesAtIndexes(ConversationProvider provider, Set<Integer> indexes);

        void conversationProviderDidUpdateProgress(ConversationProvider provider, MessageDatabase.Progress progress,
                                                   Set<Integer> indexes);
    }

    private ObserverList<Observer> observerList = ObserverListUtil.createObserverList(Observer.class);

    /**
     * Numbers with remote contact info and no real conversation in the list; loadMessages turns
     * each one into a placeholder entry.
     */
    private Set<Long> phoneNumbersWithoutMessages = Sets.newHashSet();
    private List<MessageInfo> messages;

    /**
     * Loads the list before registering with the databases, so messages is already set when the
     * first callback arrives.
     */
    ConversationProvider() {
        loadMessages();
        MessageDatabase.sharedDatabase().addObserver(this);
        ContactsDatabase.sharedDatabase().addObserver(this);
    }

    public void addObserver(Observer observer) {
        observerList.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        observerList.removeObserver(observer);
    }

    private void loadMessages() {
        // Starts from every number with remote info; the loop below strikes out each number that
        // already has a conversation, and what remains becomes placeholders.
        phoneNumbersWithoutMessages = ContactsDatabase.sharedDatabase().allOtherNumbersWithRemoteInfo();
        messages = Lists.newArrayList();
        MessageDatabase.MessageCursor messageCursor = MessageDatabase.sharedDatabase()
                .mostRecentMessagesForEachConversationIdWithLimit(1000, 0);

        if (!hasSentInitialAnalytics) {
            hasSentInitialAnalytics = true;
            Map<String, Object> properties = ImmutableMap.<String, Object>builder()
                    .put("count", messageCursor.count())
                    .build();
            AnalyticsUtil.track("ConversationsLoaded", properties, true);
        }


        // message() returning null ends the loop; moveToNext at the bottom of each pass advances
        // the cursor, and the cursor is closed once the loop is done.
        for (JSONObject messageJson = messageCursor.message(); messageJson != null; messageJson = messageCursor.message()) {
            MessageInfo messageInfo = new MessageInfo();

            try {
                messageInfo.message = JsonUtil.createModelFromJsonObject(Message.class, messageJson);
            } catch (JsonModelException e) {
                // A stored row that cannot be parsed into a Message is treated as impossible and
                // crashes the app rather than being skipped.
                throw new AssertionError(e);
            }

            String conversationId = MessageUtil.getConversationId(messageInfo.message);
            messageInfo.identifier = messageCursor.identifier();
            messageInfo.progress = messageCursor.progress();
            messages.add(messageInfo);

            // Only conversation ids that encode a phone number can cancel a placeholder; other ids
            // leave the set unchanged.
            if (ConversationIds.isPhoneNumber(conversationId)) {
                phoneNumbersWithoutMessages.remove(ConversationIds.getPhoneNumber(conversationId));
            }

            messageCursor.moveToNext();
        }
        messageCursor.close();

        // Placeholders are appended after all real conversations, with date 0, sequence id "0",
        // identifier 0 and FINISHED progress.
        for (long phoneNumber : phoneNumbersWithoutMessages) {
            ConversationPlaceholderMessage message = new ConversationPlaceholderMessage();
            message.from_country_code = PextPhoneNumberUtil.countryCodeForLong(phoneNumber);
            message.from_phone = PextPhoneNumberUtil.nationalNumberForLong(phoneNumber);
            message.sequence_id = "0";

            message.date = 0;
            message.conversation_id = ConversationIds.createForPhoneNumber(phoneNumber);

            MessageInfo messageInfo = new MessageInfo();
            messageInfo.message = message;
            messageInfo.identifier = 0;
            messageInfo.progress = MessageDatabase.Progress.FINISHED;
            messages.add(messageInfo);
        }
    }

    public int count() {
        return messages.size();
    }

    public MessageInfo messageInfoAtIndex(int index) {
        return messages.get(index);
    }

    /**
     * Linear scan that returns the first entry whose conversation id matches, or -1 when none
     * does.
     */
    private int indexOfMessageWithConversationId(String conversationId) {
        for (int i = 0; i < messages.size(); i++) {
            if (MessageUtil.getConversationId(messages.get(i).message).equals(conversationId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An empty result means none of the given identifiers is currently listed.
     */
    private Set<Integer> indexesOfMessagesWithIdentifiers(Set<Long> identifiers) {
        Set<Integer> indexes = Sets.newHashSet();
        for (int i = 0; i < messages.size(); i++) {
            if (identifiers.contains(messages.get(i).identifier)) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    @Override
    public void messageDatabaseDidAddMessage(MessageDatabase messageDatabase, JSONObject message, long identifier,
                                             MessageDatabase.Progress progress) {
        MessageInfo messageInfo = new MessageInfo();

        try {
            messageInfo.message = JsonUtil.createModelFromJsonObject(Message.class, message);
        } catch (JsonModelException e) {
            throw new AssertionError(e);
        }
        messageInfo.identifier = identifier;
        messageInfo.progress = progress;

        String conversationId = MessageUtil.getConversationId(messageInfo.message);
        // If the conversation is already at the top, its entry is replaced in place and reported
        // as a change. Otherwise any existing entry is removed and reported, then the new one is
        // added at 0. For example, a conversation at index 3 produces a removal of {3} and then an
        // add at 0, so the former entries 0 to 2 shift to 1 to 3. A conversation not yet listed
        // (index -1) produces only the add.
        int replacedIndex = indexOfMessageWithConversationId(conversationId);
        if (replacedIndex == 0) {
            messages.set(0, messageInfo);
            observerList.proxy().conversationProviderDidChangeMessage(this, messageInfo, replacedIndex);
        } else {
            if (replacedIndex >= 0) {
                messages.remove(replacedIndex);
                observerList.proxy().conversationProviderDidRemoveMessagesAtIndexes(this, Sets.newHashSet(replacedIndex));
            }

            messages.add(0, messageInfo);
            observerList.proxy().conversationProviderDidAddMessage(this, messageInfo, 0);
        }

        // Keeps the placeholder bookkeeping in step, so a later contacts check does not count this
        // number as message-less.
        if (ConversationIds.isPhoneNumber(conversationId)) {
            long phoneNumber = ConversationIds.getPhoneNumber(conversationId);
            phoneNumbersWithoutMessages.remove(phoneNumber);
        }
    }

    @Override
    public void messageDatabaseDidRemoveMessagesWithIdentifiers(MessageDatabase messageDatabase,
                                                                Set<Long> identifiers) {
        // Reloads only when at least one removed identifier belongs to a listed entry; removals of
        // unlisted messages change nothing here.
        Set<Integer> indexes = indexesOfMessagesWithIdentifiers(identifiers);
        if (indexes.size() > 0) {
            loadMessages();
            observerList.proxy().conversationProviderDidReloadMessages(this);
        }
    }

    @Override
    public void messageDatabaseDidRemoveMessagesWithConversationId(MessageDatabase messageDatabase,
                                                                   String conversationId) {
        // Every conversation removal reloads, so loadMessages can rebuild the list, including a
        // placeholder for the number if it still has remote info.
        loadMessages();
        observerList.proxy().conversationProviderDidReloadMessages(this);
    }

    @Override
    public void messageDatabaseDidUpdateProgress(MessageDatabase messageDatabase, MessageDatabase.Progress progress,
                                                 Set<Long> identifiers) {
        // Progress is patched in place, and observers are notified even when none of the
        // identifiers is listed and the index set is empty.
        Set<Integer> indexes = indexesOfMessagesWithIdentifiers(identifiers);
        for (int index : indexes) {
            messages.get(index).progress = progress;
        }
        observerList.proxy().conversationProviderDidUpdateProgress(this, progress, indexes);
    }

    @Override
    public void didChangeLocalInfo(ContactsDatabase contactsDatabase, Set<Long> updatedPhoneNumbers, Set<Long> removedNumbers, Set<Long> addedNumbers) {

    }

    @Override
    public void didChangeRemoteInfo(ContactsDatabase contactsDatabase, Set<Long> updatedNamePhoneNumbers, Set<Long> updatedPpidNumbers, Set<Long> removedRemoteNumbers, Set<Long> newRemoteNumbers) {
        // Recomputes which numbers with remote info lack a real conversation, skipping
        // placeholders so they do not count as conversations. The list reloads only when that set
        // differs from the one held, for example when a new remote contact without messages should
        // gain a placeholder.
        Set<Long> phoneNumbers = ContactsDatabase.sharedDatabase().allOtherNumbersWithRemoteInfo();
        for (MessageInfo messageInfo : messages) {
            Message message = messageInfo.message;
            if (message instanceof ConversationPlaceholderMessage) {
                continue;
            }
            String conversationId = MessageUtil.getConversationId(message);
            if (ConversationIds.isPhoneNumber(conversationId)) {
                long phoneNumber = ConversationIds.getPhoneNumber(conversationId);
                phoneNumbers.remove(phoneNumber);
            }
        }

        if (!phoneNumbers.equals(phoneNumbersWithoutMessages)) {
            loadMessages();
            observerList.proxy().conversationProviderDidReloadMessages(this);
        }
    }

    @Override
    public void didChangeRemoteGroupInfo(ContactsDatabase contactsDatabase, Set<Long> updatedNameGroupIds, Set<Long> updatedProfilePictureGroupIds, Set<Long> updatedUsersGroupIds, Set<Long> removedRemoteGroupIds, Set<Long> newRemoteGroupIds) {

    }

    @Override
    public void didFailToUpdateRemoteData(ContactsDatabase contactsDatabase) {

    }
}
