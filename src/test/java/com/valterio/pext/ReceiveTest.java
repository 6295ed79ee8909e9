/*
 * Follows a push from arrival to read state. A broadcast shaped like a GCM message starts
 * GcmIntentService. Its onHandleIntent runs on its own thread while the test idles the main
 * looper. The test then checks that the wake lock is released and that the service has left the
 * shared receiver's observers. It also checks the logged receive event and that the conversation
 * stays unread and bold until opened, then plain after going back.
 */
package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;

public class ReceiveTest extends AppTest {
    @Test
    public void pushFetchesMessageShownUnreadUntilOpened() throws Exception {
        String bobToken = TestSupport.otherUser(server, "2015550124", "Bob");
        TestSupport.signIn(server, "2015550123");
        start();
        Fragment list = top();
        // Waiting out the start-up receive means the message sent next is not already fetched by
        // that receive.
        TestSupport.idleUntil(() -> !MessageReceiver.sharedReceiver().isReceivingMessages());

        sendFrom(bobToken, "Pushed hello");
        // The push, as GCM delivers it to the receiver the manifest registers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.valterio.pext").putExtra("new", "1"));
        idle();
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), serviceIntent.getComponent().getClassName());

        // onHandleIntent waits for the receiver's answer, which the main looper delivers.
        GcmIntentService gcmIntentService = Robolectric.buildIntentService(GcmIntentService.class, serviceIntent).create().get();
        // The service runs on another thread because blocking the main thread would stop the
        // looper that delivers the receiver's answer, so onHandleIntent would never return.
        Thread service = new Thread(() -> gcmIntentService.onHandleIntent(serviceIntent));
        service.start();
        TestSupport.idleUntil(() -> !service.isAlive());
        // The wake lock the receiver took is released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The service no longer observes the shared receiver, and the receive is tracked.
        Field observers = MessageReceiver.class.getDeclaredField("observerList");
        observers.setAccessible(true);
        assertFalse(((ObserverList<?>) observers.get(MessageReceiver.sharedReceiver())).getObservers().contains(gcmIntentService));
        // The tracking call is checked through the log line written under that tag.
        assertTrue(ShadowLog.getLogsForTag("Mixpanel").stream().anyMatch(log -> log.msg.startsWith("Track: MessageReceiveSucceeded")));

        String conversationId = ConversationIds.createForPhoneNumber(12015550124L);
        // By the time the service thread has ended, the conversation is already flagged unread in
        // the shared manager.
        assertTrue(UnreadConversationManager.sharedManager().isConversationUnread(conversationId));
        TestSupport.idleUntil(() -> conversationRowShowing("Pushed hello") != null);
        ConversationListItemView row = conversationRowShowing("Pushed hello");
        assertEquals(Typeface.BOLD, row.messageLabel.getTypeface().getStyle());

        clickRow(row);
        assertTrue(top() instanceof ConversationFragment);
        assertFalse(UnreadConversationManager.sharedManager().isConversationUnread(conversationId));

        activity.onBackPressed();
        // Waiting for the same fragment instance shows that back returned to the original list and
        // not to a new one.
        TestSupport.idleUntil(() -> top() == list);
        assertEquals(Typeface.NORMAL, conversationRowShowing("Pushed hello").messageLabel.getTypeface().getStyle());
    }
}
