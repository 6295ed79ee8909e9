package com.valterio.pext;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.PextServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private PextServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstRunShowsPhoneNumberScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getPextFragmentManager().getTopFragment() instanceof PhoneNumberEntryFragment);
    }

    @Test
    public void registeredShowsConversationListWithReceivedMessage() throws Exception {
        String bobToken = TestSupport.otherUser(server, "2015550124", "Bob");
        TestSupport.signIn(server, "2015550123");
        TestSupport.post(server, "/message/send", "token", bobToken, "country_code", "1", "phone", "2015550123",
                "message", "{\"text\":\"Hello from Bob\",\"item\":{\"link\":\"\",\"image\":{\"thumbnailLink\":\"\",\"width\":1,\"height\":1}},"
                        + "\"textFrame\":{\"x\":0,\"y\":0,\"width\":1,\"height\":1}}");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment top = activity.getPextFragmentManager().getTopFragment();
        assertTrue(top instanceof ConversationListFragment);
        TestSupport.idleUntil(() -> TestSupport.find(top.getView(), ConversationListItemView.class,
                row -> "Hello from Bob".contentEquals(row.messageLabel.getText())) != null);
    }
}
