/*
 * Starts the app in two states: with nothing stored it must open on phone number entry. After
 * signIn and a message Bob sent through the server, it must open the conversation list and show
 * that message, which may arrive only after start.
 */
package com.valterio.pext;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void firstRunShowsPhoneNumberScreen() {
        start();
        assertTrue(top() instanceof PhoneNumberEntryFragment);
    }

    @Test
    public void registeredShowsConversationListWithReceivedMessage() throws Exception {
        String bobToken = TestSupport.otherUser(server, "2015550124", "Bob");
        TestSupport.signIn(server, "2015550123");
        sendFrom(bobToken, "Hello from Bob");

        start();
        assertTrue(top() instanceof ConversationListFragment);
        TestSupport.idleUntil(() -> conversationRowShowing("Hello from Bob") != null);
    }
}
