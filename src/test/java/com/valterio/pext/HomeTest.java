package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.PextServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private PextServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void listMarksUnreadOpensSendWithAndFollowsNewMessages() throws Exception {
        String bobToken = TestSupport.otherUser(server, "2015550124", "Bob");
        String carolToken = TestSupport.otherUser(server, "2015550125", "Carol");
        TestSupport.signIn(server, "2015550123");
        send(carolToken, "Hi from Carol");
        send(bobToken, "Hello from Bob");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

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
        top().getView().findViewById(R.id.sendWithButton).performClick();
        idle();
        assertTrue(top() instanceof ComposeFragment);
        activity.onBackPressed();
        idle();

        // A message arriving while the list is shown: pull to refresh moves its conversation up.
        send(carolToken, "Carol again");
        ((ConversationListFragment) top()).onRefresh();
        TestSupport.idleUntil(() -> "Carol again".contentEquals(topRow().messageLabel.getText()));
        assertEquals(Typeface.BOLD, topRow().messageLabel.getTypeface().getStyle());
        // Moved, not added: the top menu, the two conversations and the invite row.
        assertEquals(4, list.getAdapter().getCount());
    }

    private void send(String token, String text) throws Exception {
        TestSupport.post(server, "/message/send", "token", token, "country_code", "1", "phone", "2015550123",
                "message", "{\"text\":\"" + text + "\",\"item\":{\"link\":\"\",\"image\":{\"thumbnailLink\":\"\",\"width\":1,\"height\":1}},"
                        + "\"textFrame\":{\"x\":0,\"y\":0,\"width\":1,\"height\":1}}");
    }

    private Fragment top() {
        return activity.getPextFragmentManager().getTopFragment();
    }

    /** The first conversation row of the list. */
    private ConversationListItemView topRow() {
        return TestSupport.find(top().getView(), ConversationListItemView.class, row -> true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
