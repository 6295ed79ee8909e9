/*
 * Drives the menu behind the own message's row in a conversation. The first test sends to a number
 * the server does not know and waits for the error icon. It resends through the menu until the
 * recipient exists, then deletes the message. The second test checks that deleting the own message
 * leaves the other party's row showing the very same bitmap. The helpers find rows by
 * isOtherPartyView, join the latest AlertDialog's item titles into one string, and click an item
 * by its position.
 */
package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import com.valterio.pext.model.JsonUtil;
import com.valterio.pext.model.PextMessage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MessageMenuTest extends AppTest {
    @Test
    public void failedMessageIsResentOnceRecipientJoinsThenDeleted() throws Exception {
        TestSupport.signIn(server, "2015550123");
        start();
        // Carol isn't on Pext yet, so the server refuses the message.
        send("Hi Carol", 12015550125L);
        TestSupport.idleUntil(() -> conversationRowShowing("Hi Carol") != null);
        clickRow(conversationRowShowing("Hi Carol"));
        Fragment conversation = top();
        TestSupport.idleUntil(() -> failed(conversation));

        // Resent while Carol is still unknown: the error comes back.
        assertEquals("Delete Resend Cancel", openMenu(conversation));
        // Index 1 is Resend in the three-item menu checked just above.
        chooseMenuItem(1);
        // The progress bar shows right after the click, before the send ends, since the check runs
        // without idling.
        assertEquals(View.VISIBLE, messageRow(conversation).leftProgressBar.getVisibility());
        TestSupport.idleUntil(() -> failed(conversation));

        // Carol is registered only now, so this resend succeeds where the earlier one failed.
        String carolToken = TestSupport.otherUser(server, "2015550125", "Carol");
        openMenu(conversation);
        chooseMenuItem(1);
        assertEquals(View.VISIBLE, messageRow(conversation).leftProgressBar.getVisibility());
        TestSupport.idleUntil(() -> messageRow(conversation).leftButton.getVisibility() == View.VISIBLE);
        // A delivered message's button shows the overflow icon instead of the send error icon.
        assertEquals(R.drawable.ic_action_overflow, shadowOf(messageRow(conversation).leftButton.getDrawable()).getCreatedFromResId());
        assertTrue(inbox(carolToken).contains("Hi Carol"));

        // Once the message is sent, Resend is gone, so index 0 is Delete.
        assertEquals("Delete Cancel", openMenu(conversation));
        chooseMenuItem(0);
        TestSupport.idleUntil(() -> messageRow(conversation) == null);
    }

    @Test
    public void deletingAMessageLeavesTheOthersWithTheirProfilePictures() throws Exception {
        String bobToken = TestSupport.otherUser(server, "2015550124", "Bob");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG bytes go out as an ISO-8859-1 string, which maps each byte to one char of the
        // same value.
        TestSupport.post(server, "/user/add/profilepic", "token", bobToken, "picture", new String(png.toByteArray(), StandardCharsets.ISO_8859_1));
        TestSupport.signIn(server, "2015550123");
        sendFrom(bobToken, "Hi from Bob");
        start();
        TestSupport.idleUntil(() -> conversationRowShowing("Hi from Bob") != null);
        clickRow(conversationRowShowing("Hi from Bob"));
        Fragment conversation = top();
        send("Hi Bob", 12015550124L);
        // Both the sent row and Bob's loaded picture are awaited, so the bitmap captured below is
        // the loaded one and not the placeholder.
        TestSupport.idleUntil(() -> messageRow(conversation) != null && messageRow(conversation).leftButton.getVisibility() == View.VISIBLE
                && bobsPicture(conversation) != null);
        Bitmap picture = bobsPicture(conversation);

        openMenu(conversation);
        chooseMenuItem(0);
        TestSupport.idleUntil(() -> messageRow(conversation) == null);
        // assertSame checks identity: the other row keeps the very bitmap object it had before the
        // delete.
        assertSame(picture, bobsPicture(conversation));
    }

    /** Sends a text on a blank picture through the app's sender, as the compose screen does. */
    private static void send(String text, long recipient) throws Exception {
        // The text goes into the JSON literal as is, so a quote or backslash in it would break the
        // parse.
        MessageSender.sharedSender().sendMessage(JsonUtil.createModelFromJsonObject(PextMessage.class, new JSONObject(
                "{\"text\":\"" + text + "\",\"date\":1700000000,\"item\":{\"link\":\"\",\"image\":{\"thumbnailLink\":\"\",\"width\":320,\"height\":160}},"
                        + "\"textFrame\":{\"x\":0,\"y\":0,\"width\":1,\"height\":1}}")),
                ConversationIds.createForPhoneNumber(recipient));
    }

    /** The own message's row. */
    private static MessageListItemView messageRow(Fragment conversation) {
        // The first row that is not the other party's, which is the user's own message; this gives
        // null once that message is deleted.
        return TestSupport.find(conversation.getView(), MessageListItemView.class, r -> !r.isOtherPartyView);
    }

    /** The picture the other party's row shows, or null while it shows the placeholder. */
    private static Bitmap bobsPicture(Fragment conversation) {
        MessageListItemView row = TestSupport.find(conversation.getView(), MessageListItemView.class, r -> r.isOtherPartyView);
        Drawable picture = row == null ? null : row.leftImage.getDrawable();
        // The placeholder can also be a BitmapDrawable, so its resource id is checked to tell it
        // apart from a loaded picture.
        return picture instanceof BitmapDrawable && shadowOf(picture).getCreatedFromResId() != R.drawable.profile_picture_placeholder
                ? ((BitmapDrawable) picture).getBitmap() : null;
    }

    /** The own message's button shows the send error. */
    private static boolean failed(Fragment conversation) {
        MessageListItemView row = messageRow(conversation);
        return row != null && row.leftButton.getVisibility() == View.VISIBLE
                && shadowOf(row.leftButton.getDrawable()).getCreatedFromResId() == R.drawable.ic_send_error;
    }

    /** Presses the row's button and gives the menu's items. */
    private static String openMenu(Fragment conversation) {
        messageRow(conversation).leftButton.performClick();
        idle();
        // The adapter's items are the menu titles; joined with single spaces they read, for
        // example, "Delete Resend Cancel".
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            titles.append(i == 0 ? "" : " ").append(items.getItem(i));
        }
        return titles.toString();
    }

    private static void chooseMenuItem(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, 0);
    }
}
