package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.PextServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private PextServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** J7 then J8: the address book's Pext users get rows, and one is picked to start a conversation. */
    @Test
    public void addressBookContactsOnPextAreListedAndStartAConversation() throws Exception {
        TestSupport.otherUser(server, "2015550124", "Bob");
        TestSupport.verify(server, "2015550125");
        TestSupport.signIn(server, "2015550123");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment list = activity.getPextFragmentManager().getTopFragment();
        TestSupport.idleUntil(() -> !ContactsDatabase.sharedDatabase().isUpdatingRemoteData());

        AddressBookProvider.addContact("Bobby Tables", "(201) 555-0124");
        // On Pext without a name: the row takes the address book's name.
        AddressBookProvider.addContact("Carol Local", "201-555-0125");
        // Not on Pext: no row.
        AddressBookProvider.addContact("Dan", "2015550126");
        ((ConversationListFragment) list).onRefresh();
        // The contacts database waits out its 10 s floors on the clock.
        idleClockUntil(() -> row(list, "Bob") != null && row(list, "Carol Local") != null);
        assertNull(row(list, "(201) 555-0126"));
        assertEquals("", row(list, "Bob").messageLabel.getText().toString());

        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem selectContact = menu.getItem(0);
        assertEquals(activity.getString(R.string.select_contact), selectContact.getTitle().toString());
        shadowOf(activity).clickMenuItem(selectContact.getItemId());
        shadowOf(Looper.getMainLooper()).idle();
        Fragment picker = activity.getPextFragmentManager().getTopFragment();
        assertTrue(picker instanceof PextContactSelectFragment);
        ContactListItemView bob = TestSupport.find(picker.getView(), ContactListItemView.class,
                r -> "Bob".contentEquals(r.nameLabel.getText()));
        click(bob);
        Fragment conversation = activity.getPextFragmentManager().getTopFragment();
        assertTrue(conversation instanceof ConversationFragment);
        assertEquals("Bob", ((ConversationFragment) conversation).getActionBarViewModel().title);
        // The picker has closed: back leads home.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(list, activity.getPextFragmentManager().getTopFragment());
    }

    private static ConversationListItemView row(Fragment list, String label) {
        return TestSupport.find(list.getView(), ConversationListItemView.class,
                r -> label.contentEquals(r.otherPartyLabel.getText()));
    }

    private static void click(View row) {
        ListView listView = (ListView) row.getParent();
        listView.performItemClick(row, listView.getPositionForView(row), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like TestSupport.idleUntil, but moves the clock on a second at a time. */
    private static void idleClockUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
