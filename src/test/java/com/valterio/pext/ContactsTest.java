package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import org.junit.Test;

import java.time.Duration;

public class ContactsTest extends AppTest {
    /** J7 then J8: the address book's Pext users get rows, and one is picked to start a conversation. */
    @Test
    public void addressBookContactsOnPextAreListedAndStartAConversation() throws Exception {
        TestSupport.otherUser(server, "2015550124", "Bob");
        TestSupport.verify(server, "2015550125");
        TestSupport.signIn(server, "2015550123");
        start();
        Fragment list = top();
        TestSupport.idleUntil(() -> !ContactsDatabase.sharedDatabase().isUpdatingRemoteData());

        AddressBookProvider.addContact("Bobby Tables", "(201) 555-0124");
        // On Pext without a name: the row takes the address book's name.
        AddressBookProvider.addContact("Carol Local", "201-555-0125");
        // Not on Pext: no row.
        AddressBookProvider.addContact("Dan", "2015550126");
        ((ConversationListFragment) list).onRefresh();
        // The contacts database waits out its 10 s floors on the clock.
        TestSupport.idleClockUntil(Duration.ofSeconds(1), () -> conversationRow("Bob") != null && conversationRow("Carol Local") != null);
        assertNull(conversationRow("(201) 555-0126"));
        assertEquals("", conversationRow("Bob").messageLabel.getText().toString());

        assertEquals(activity.getString(R.string.select_contact), optionsMenu().getItem(0).getTitle().toString());
        clickMenuItem(R.string.select_contact);
        assertTrue(top() instanceof PextContactSelectFragment);
        clickRow(contactRow("Bob"));
        Fragment conversation = top();
        assertTrue(conversation instanceof ConversationFragment);
        assertEquals("Bob", ((ConversationFragment) conversation).getActionBarViewModel().title);
        // The picker has closed: back leads home.
        activity.onBackPressed();
        idle();
        assertSame(list, top());
    }
}
