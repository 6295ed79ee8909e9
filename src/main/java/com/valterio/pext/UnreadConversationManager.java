package com.valterio.pext;

import android.util.Log;

import com.google.common.collect.Sets;
import com.valterio.pext.model.JsonModelException;
import com.valterio.pext.model.JsonUtil;
import com.valterio.pext.model.Message;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the set of conversations with a message the user has not read. A message added to the
 * message database that the user did not send makes its conversation unread at once. The set is
 * stored in the default shared preferences, so it survives a restart.
 */
public class UnreadConversationManager implements MessageDatabase.Observer {
    public interface Observer {
        void conversationDidBecomeUnread(String conversationId);
        void conversationDidBecomeRead(String conversationId);
    }

    private static final String UNREAD_CONVERSATION_IDS = "unread_conversation_ids";

    private ObserverList<Observer> observerList = ObserverListUtil.createObserverList(Observer.class);
    private Set<String> unreadConversationIds;

    private UnreadConversationManager() {
        // A copy, because the set getStringSet returns must not be modified.
        unreadConversationIds = Sets.newHashSet(SharedPreferencesUtil.getDefaultSharedPreferences()
                .getStringSet(UNREAD_CONVERSATION_IDS, Sets.<String>newHashSet()));
        MessageDatabase.sharedDatabase().addObserver(this);
    }

    // SINGLETON ///////////////////////////////////////////////////////////////
    private static final UnreadConversationManager instance = new UnreadConversationManager();
    public static UnreadConversationManager sharedManager() {
        return instance;
    }

    public void addObserver(Observer observer) {
        observerList.addObserver(observer);
    }

    public boolean isConversationUnread(String conversationId) {
        return unreadConversationIds.contains(conversationId);
    }

    /**
     * Observers are told only when the conversation was unread.
     */
    public void markConversationRead(String conversationId) {
        if (unreadConversationIds.remove(conversationId)) {
            save();
            observerList.proxy().conversationDidBecomeRead(conversationId);
        }
    }

    private void markConversationUnread(String conversationId) {
        unreadConversationIds.add(conversationId);
        save();
        observerList.proxy().conversationDidBecomeUnread(conversationId);
    }

    private void save() {
        SharedPreferencesUtil.getDefaultSharedPreferences().edit()
                .putStringSet(UNREAD_CONVERSATION_IDS, Sets.newHashSet(unreadConversationIds))
                .apply();
    }

    @Override
    public void messageDatabaseDidAddMessage(MessageDatabase messageDatabase, JSONObject messageJson, long identifier, MessageDatabase.Progress progress) {
        Message message;
        try {
            if (MessageUtil.isSentByYou(messageJson)) {
                return;
            }
            message = JsonUtil.createModelFromJsonObject(Message.class, messageJson);
        } catch (JSONException | JsonModelException e) {
            // A message without a sender or of an unknown type is logged and ignored.
            Log.e("", "", e);
            return;
        }
        markConversationUnread(MessageUtil.getConversationId(message));
    }

    @Override
    public void messageDatabaseDidUpdateProgress(MessageDatabase messageDatabase, MessageDatabase.Progress progress, Set<Long> identifiers) {
    }

    @Override
    public void messageDatabaseDidRemoveMessagesWithIdentifiers(MessageDatabase messageDatabase, Set<Long> identifiers) {
    }

    @Override
    public void messageDatabaseDidRemoveMessagesWithConversationId(MessageDatabase messageDatabase, String conversationId) {
    }
}
