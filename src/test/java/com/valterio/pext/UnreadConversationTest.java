/*
 * Checks unread tracking driven only by what is stored in the message database, with no activity
 * or server. With the device's number set, a stored message sent by the user leaves the
 * conversation read, and one stored from the friend makes it unread. markConversationRead clears
 * it again. The observer must be told exactly once each way, unread first, so a repeated or
 * missing notification fails the final list comparison.
 */
package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Uses the Robolectric runner directly instead of AppTest, since no app screens are started.
 */
@RunWith(RobolectricTestRunner.class)
public class UnreadConversationTest {
    private static final String USER = "5550100001";
    private static final String FRIEND = "5550100002";

    @Test
    public void receivedMessageMakesConversationUnreadUntilRead() throws JSONException {
        // Set before any message is stored; the long is country code 1 followed by the ten digits,
        // 15550100001.
        Account.userAccount().setPhoneNumber(Long.parseLong("1" + USER));
        String conversationId = ConversationIds.createForPhoneNumber(Long.parseLong("1" + FRIEND));
        UnreadConversationManager manager = UnreadConversationManager.sharedManager();
        // Records notifications in order, so both their count and their sequence are checked at
        // the end.
        final List<String> events = Lists.newArrayList();
        UnreadConversationManager.Observer observer = new UnreadConversationManager.Observer() {
            @Override
            public void conversationDidBecomeUnread(String id) {
                events.add("unread " + id);
            }

            @Override
            public void conversationDidBecomeRead(String id) {
                events.add("read " + id);
            }
        };
        // Registered before the messages are stored, so the unread notification from the received
        // message is caught.
        manager.addObserver(observer);

        // Sent, stored as MessageSender stores it before the request.
        MessageDatabase.sharedDatabase().addMessage(message(USER, FRIEND), conversationId,
                MessageDatabase.Progress.IN_PROGRESS);
        assertFalse(manager.isConversationUnread(conversationId));

        // Received, stored as MessageReceiver stores it.
        MessageDatabase.sharedDatabase().addMessage(message(FRIEND, USER), conversationId,
                MessageDatabase.Progress.FINISHED);
        assertTrue(manager.isConversationUnread(conversationId));

        manager.markConversationRead(conversationId);
        assertFalse(manager.isConversationUnread(conversationId));
        assertEquals(Lists.newArrayList("unread " + conversationId, "read " + conversationId), events);
    }

    /**
     * Builds a message in the stored JSON shape; swapping from and to is all that decides whether
     * it counts as sent or received here.
     */
    private static JSONObject message(String from, String to) throws JSONException {
        return new JSONObject()
                .put("type", "MESSAGE")
                .put("text", "hi")
                .put("date", 1.0)
                .put("from_country_code", "1")
                .put("from_phone", from)
                .put("to_country_code", "1")
                .put("to_phone", to);
    }
}
