package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

public class ContactsTest extends AppTest {
    /** The address book's Pext users get rows, and one is picked to start a conversation. */
    @Test
    public void addressBookContactsOnPextAreListedAndStartAConversation() throws Exception {
        TestSupport.otherUser(server, "2015550124", "Bob");
        TestSupport.verify(server, "2015550125");
        TestSupport.signIn(server, "2015550123");
        start();
        Fragment list = top();
        TestSupport.idleUntil(() -> !ContactsDatabase.sharedDatabase().isUpdatingRemoteData());

        AddressBookProvider.addContact("Bobby Tables", "(201) 555-0124");
        ((ConversationListFragment) list).onRefresh();
        // The contacts database waits out its 10 s floors on the clock.
        TestSupport.idleClockUntil(Duration.ofSeconds(1), () -> conversationRow("Bob") != null);
        // On Pext without a name: the row takes the address book's name.
        AddressBookProvider.addContact("Carol Local", "201-555-0125");
        // Not on Pext: no row.
        AddressBookProvider.addContact("Dan", "2015550126");
        TestSupport.idleClockUntil(Duration.ofSeconds(1), () -> conversationRow("Carol Local") != null);
        assertNull(conversationRow("(201) 555-0126"));
        // Within the hour of the full check at the start, a check asks only about the numbers new
        // to the address book.
        assertEquals(new HashSet<>(Arrays.asList("1-2015550125", "1-2015550126")),
                new HashSet<>(Arrays.asList(server.lastContactNumbers().split(","))));

        // Frank is saved while the scan for the operator's entry runs, after it read the address
        // book: the scan after it finds him.
        TestSupport.otherUser(server, "2015550128", "Frank");
        CountDownLatch scan = new CountDownLatch(1);
        AddressBookProvider.slowQuery = scan;
        AddressBookProvider.addContact("Operator", "0");
        TestSupport.idleClockUntil(Duration.ofSeconds(1), () -> AddressBookProvider.waiting);
        AddressBookProvider.addContact("Frank", "2015550128");
        idle();
        scan.countDown();
        TestSupport.idleClockUntil(Duration.ofSeconds(1), () -> conversationRow("Frank") != null);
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

        // The invite list shows a number saved as "000", which is no country's number, by its digits.
        AddressBookProvider.addContact("Emergency", "000");
        TestSupport.idleClockUntil(Duration.ofSeconds(1), () -> ContactsDatabase.sharedDatabase().localContactForPhoneNumber(10) != null);
        activity.getPextFragmentManager().pushFragment(new ContactSelectFragment());
        idle();
        assertEquals("+10", contactRow("Emergency").phoneLabel.getText().toString());
    }
}
