package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import stubserver.PextServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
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
    public void pushFetchesMessageShownUnreadUntilOpened() throws Exception {
        String bobToken = TestSupport.otherUser(server, "2015550124", "Bob");
        TestSupport.signIn(server, "2015550123");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment list = activity.getPextFragmentManager().getTopFragment();
        TestSupport.idleUntil(() -> !MessageReceiver.sharedReceiver().isReceivingMessages());

        TestSupport.post(server, "/message/send", "token", bobToken, "country_code", "1", "phone", "2015550123",
                "message", "{\"text\":\"Pushed hello\",\"item\":{\"link\":\"\",\"image\":{\"thumbnailLink\":\"\",\"width\":1,\"height\":1}},"
                        + "\"textFrame\":{\"x\":0,\"y\":0,\"width\":1,\"height\":1}}");
        // The push, as GCM delivers it to the receiver the manifest registers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.valterio.pext").putExtra("new", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), serviceIntent.getComponent().getClassName());

        // onHandleIntent waits for the receiver's answer, which the main looper delivers.
        GcmIntentService gcmIntentService = Robolectric.buildIntentService(GcmIntentService.class, serviceIntent).create().get();
        Thread service = new Thread(() -> gcmIntentService.onHandleIntent(serviceIntent));
        service.start();
        TestSupport.idleUntil(() -> !service.isAlive());
        // The wake lock the receiver took is released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        String conversationId = ConversationIds.createForPhoneNumber(12015550124L);
        assertTrue(UnreadConversationManager.sharedManager().isConversationUnread(conversationId));
        TestSupport.idleUntil(() -> row(list) != null);
        ConversationListItemView row = row(list);
        assertEquals(Typeface.BOLD, row.messageLabel.getTypeface().getStyle());

        ListView listView = (ListView) row.getParent();
        listView.performItemClick(row, listView.getPositionForView(row), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getPextFragmentManager().getTopFragment() instanceof ConversationFragment);
        assertFalse(UnreadConversationManager.sharedManager().isConversationUnread(conversationId));

        activity.onBackPressed();
        TestSupport.idleUntil(() -> activity.getPextFragmentManager().getTopFragment() == list);
        assertEquals(Typeface.NORMAL, row(list).messageLabel.getTypeface().getStyle());
    }

    private static ConversationListItemView row(Fragment list) {
        return TestSupport.find(list.getView(), ConversationListItemView.class,
                r -> "Pushed hello".contentEquals(r.messageLabel.getText()));
    }
}
