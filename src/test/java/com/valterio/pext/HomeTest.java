package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.ListView;

import org.junit.Test;

public class HomeTest extends AppTest {
    @Test
    public void listMarksUnreadOpensSendWithAndFollowsNewMessages() throws Exception {
        String bobToken = TestSupport.otherUser(server, "2015550124", "Bob");
        String carolToken = TestSupport.otherUser(server, "2015550125", "Carol");
        TestSupport.signIn(server, "2015550123");
        sendFrom(carolToken, "Hi from Carol");
        sendFrom(bobToken, "Hello from Bob");
        start();

        // Received from another user: unread, in bold, newest first.
        TestSupport.idleUntil(() -> topRow() != null && "Hello from Bob".contentEquals(topRow().messageLabel.getText()));
        assertEquals(Typeface.BOLD, topRow().messageLabel.getTypeface().getStyle());
        ListView list = (ListView) topRow().getParent();
        list.performItemClick(topRow(), 1, 0);
        idle();
        assertTrue(top() instanceof ConversationFragment);
        activity.onBackPressed();
        idle();
        assertEquals(Typeface.NORMAL, topRow().messageLabel.getTypeface().getStyle());

        // Send with: the compose screen for other apps.
        view(R.id.sendWithButton).performClick();
        idle();
        assertTrue(top() instanceof ComposeFragment);
        activity.onBackPressed();
        idle();

        // A message arriving while the list is shown: pull to refresh moves its conversation up.
        sendFrom(carolToken, "Carol again");
        ((ConversationListFragment) top()).onRefresh();
        TestSupport.idleUntil(() -> "Carol again".contentEquals(topRow().messageLabel.getText()));
        assertEquals(Typeface.BOLD, topRow().messageLabel.getTypeface().getStyle());
        // Moved, not added: the top menu, the two conversations and the invite row.
        assertEquals(4, list.getAdapter().getCount());
    }

    /** The first conversation row of the list. */
    private ConversationListItemView topRow() {
        return TestSupport.find(top().getView(), ConversationListItemView.class, row -> true);
    }
}
