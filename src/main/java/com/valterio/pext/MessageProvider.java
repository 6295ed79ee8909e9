/*
 * Keeps an in-memory, newest-first list of one conversation's messages, loaded from the shared
 * MessageDatabase in pages of 50. Database notifications keep the list in step. The provider
 * registers as a database observer on construction and turns database identifiers into list
 * positions for its own observers. Looking up an index past the end loads more pages, so callers
 * address the whole conversation by position.
 */
package com.valterio.pext;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valterio.pext.model.JsonModelException;
import com.valterio.pext.model.JsonUtil;
import com.valterio.pext.model.Message;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class MessageProvider implements MessageDatabase.Observer {
    private String conversationId;
    private List<MessageInfo> messages;
    /**
     * Total messages in the conversation as last reported by a page query, then adjusted by add
     * and remove notifications.
     */
    private int count;

    /**
     * Loads the first page before registering with the database, so the initial list does not
     * depend on notifications.
     */
    public MessageProvider(String conversationId) {
        this.conversationId = conversationId;
        this.observerList = ObserverListUtil.createObserverList(Observer.class);
        this.messages = Lists.newArrayList();

        this.addMoreMessages();
        MessageDatabase.sharedDatabase().addObserver(this);
    }


    public interface Observer {
        void messageProviderDidAddMessage(MessageProvider messageProvider, MessageInfo messageInfo);
        void messageProviderDidUpdateMessages(MessageProvider messageProvider, Set<Integer> indexes);
        void messageProviderDidRemoveMessages(MessageProvider messageProvider, Set<Integer> indexes);
        void messageProviderDidRemoveAllMessages(MessageProvider messageProvider);
    }

    private ObserverList<Observer> observerList;

    public void addObserver(Observer observer) {
        this.observerList.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        this.observerList.removeObserver(observer);
    }



    /**
     * Uses the current list size as the offset, so each page continues where the list ends; 50
     * loaded rows give offset 50, which fetches rows 51 to 100. Each load also overwrites count
     * with the database total. A row that fails to parse throws AssertionError.
     */
    private void addMoreMessages() {
        MessageDatabase db = MessageDatabase.sharedDatabase();
        int INCREMENT = 50;
        MessageDatabase.MessageCursor cursor = db.
                messagesWithConversationIdByMostRecent(this.conversationId, INCREMENT, this.messages.size());
        this.count = cursor.count();
        while (cursor.valid()) {

            MessageInfo messageInfo = new MessageInfo();
            try {
                messageInfo.message = JsonUtil.createModelFromJsonObject(Message.class, cursor.message());
            } catch (JsonModelException e) {
                throw new AssertionError(e);
            }
            messageInfo.identifier = cursor.identifier();
            messageInfo.progress = cursor.progress();
            this.messages.add(messageInfo);

            cursor.moveToNext();
        }

    }

    // TODO: This is not an accurate representation of the messages. The database
    // can be updated without this object knowing.
    public int count() {
        return this.count;
    }

    /**
     * Loads pages until the list reaches the index; asking for index 120 with 50 loaded fetches
     * two more pages, giving 150.
     */
    public MessageInfo messageInfoAtIndex(int index) {
        while (this.messages.size() <= index) {
            this.addMoreMessages();
        }

        return this.messages.get(index);
    }

    /**
     * Returns the index of the message with the given identifier, or -1.
     */
    private int indexOfMessageWithIdentifier(long identifier) {
        // Linear scan from the newest entry; returns the first match.
        int index = 0;
        for (MessageInfo messageInfo : messages) {
            if (identifier == messageInfo.identifier) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Parses the message and keeps it only if its conversation id matches this provider. It is
     * inserted at position 0 because the list is newest first, which shifts every existing index
     * by one.
     */
    @Override
    public void messageDatabaseDidAddMessage(MessageDatabase messageDatabase, JSONObject messageJson, long identifier, MessageDatabase.Progress progress) {
        Message message = null;
        try {
            message = JsonUtil.createModelFromJsonObject(Message.class, messageJson);
        } catch (JsonModelException e) {
            throw new AssertionError(e);
        }

        if (MessageUtil.getConversationId(message).equals(this.conversationId)) {
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.message = message;
            messageInfo.identifier = identifier;
            messageInfo.progress = progress;

            this.messages.add(0, messageInfo);
            this.count++;
            this.observerList.proxy().messageProviderDidAddMessage(this, messageInfo);
        }
    }

    /**
     * The first pass collects indexes from the unmodified list, so the reported indexes are
     * positions before removal. The second pass looks each identifier up again, because each
     * removal shifts later entries. For example, identifiers at 2 and 5 report {2, 5}; after 2 is
     * removed, the other is found at 4.
     */
    @Override
    public void messageDatabaseDidRemoveMessagesWithIdentifiers(MessageDatabase messageDatabase, Set<Long> identifiers) {
        Set<Integer> indexesToRemove = Sets.newHashSet();

        for (long identifier : identifiers) {
            int index = indexOfMessageWithIdentifier(identifier);
            if (index >= 0) {
                indexesToRemove.add(index);
            }
        }

        this.count -= indexesToRemove.size();
        for (long identifier : identifiers) {
            int index = indexOfMessageWithIdentifier(identifier);
            if (index >= 0) {
                this.messages.remove(index);
            }
        }

        this.observerList.proxy().messageProviderDidRemoveMessages(this, indexesToRemove);
    }

    /**
     * Clears the list only when the conversation matches; other conversations' notifications are
     * ignored.
     */
    @Override
    public void messageDatabaseDidRemoveMessagesWithConversationId(MessageDatabase messageDatabase, String conversationId) {
        if (conversationId.equals(this.conversationId)) {
            this.count = 0;
            this.messages.clear();
            this.observerList.proxy().messageProviderDidRemoveAllMessages(this);
        }
    }

    /**
     * Updates the progress in place and reports the affected indexes; identifiers not loaded into
     * the list are skipped, and an empty set is still reported.
     */
    @Override
    public void messageDatabaseDidUpdateProgress(MessageDatabase messageDatabase, MessageDatabase.Progress progress, Set<Long> identifiers) {
        Set<Integer> indexesUpdated = Sets.newHashSet();

        for (long identifier : identifiers) {
            int index = indexOfMessageWithIdentifier(identifier);
            if (index >= 0) {
                indexesUpdated.add(index);

                MessageInfo messageInfo = this.messages.get(index);
                messageInfo.progress = progress;
            }
        }

        this.observerList.proxy().messageProviderDidUpdateMessages(this, indexesUpdated);
    }
}
