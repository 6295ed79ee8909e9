package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class GroupTest extends AppTest {
    private static final long ME = 12015550123L;
    private static final long BOB = 12015550124L;
    private static final long CAROL = 12015550125L;

    /**
     * One flow, since the app's singletons live through the class: the user creates a group,
     * then changes it from its info screen and leaves it.
     */
    @Test
    public void createGroupThenChangeItAndLeave() throws Exception {
        String bobToken = TestSupport.otherUser(server, "2015550124", "Bob");
        String carolToken = TestSupport.otherUser(server, "2015550125", "Carol");
        signInAfterSetup();
        AddressBookProvider.addContact("Bob", "2015550124");
        AddressBookProvider.addContact("Carol", "2015550125");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The app's timed address-book scan and contact sync run, 11 s of app time a step.
        TestSupport.idleClockUntil(Duration.ofSeconds(11), () -> ContactsDatabase.sharedDatabase().contactForPhoneNumber(BOB) != null
                && ContactsDatabase.sharedDatabase().contactForPhoneNumber(CAROL) != null);

        // Name, then members, then Done.
        view(R.id.newGroupButton).performClick();
        idle();
        this.<EditText>view(R.id.editText).setText("Friends");
        clickMenuItem(R.string.done);
        assertFalse(menuItem(R.string.done).isEnabled());
        view(R.id.addButton).performClick();
        idle();
        clickRow(contactRow("Bob"));
        clickMenuItem(R.string.done);
        assertTrue(top() instanceof GroupContactEntryFragment && menuItem(R.string.done).isEnabled());
        // The activity is made anew, as after a change of settings, before the server answers: it
        // takes no request while the test holds it.
        synchronized (server) {
            clickMenuItem(R.string.done);
            controller.recreate();
            activity = controller.get();
        }
        // The new list's contacts check, held with the request, can be answered from before the
        // group existed and drop it again; a pull to refresh brings it back.
        TestSupport.idleUntil(() -> top() instanceof ConversationListFragment && !ContactsDatabase.sharedDatabase().isUpdatingRemoteData()
                && conversationRowShowing(activity.getString(R.string.you_created_group_placeholder, "Friends")) != null);
        ((ConversationListFragment) top()).onRefresh();
        TestSupport.idleUntil(() -> conversationRow("Friends") != null);
        JSONObject operation = new JSONArray(inbox(bobToken)).getJSONObject(0);
        assertEquals("GROUP_NEW", operation.getString("type"));
        assertEquals("Friends", operation.getJSONObject("group").getString("name"));

        // The group's conversation, its overflow menu, Group info.
        clickRow(conversationRow("Friends"));
        // Bob takes the user out while the conversation is open: the hourly contacts check drops
        // the group and the screen stays. Added back, the next check brings the group back.
        String group = String.valueOf(groupSeenBy(bobToken).getLong("id"));
        for (String change : new String[] {"/group/user/remove", "/group/user/add"}) {
            TestSupport.post(server, change, "token", bobToken, "id", group, "users", "1-2015550123");
            TestSupport.idleClockUntil(Duration.ofMinutes(30), () -> (ContactsDatabase.sharedDatabase().groupForGroupId(Long.parseLong(group)) == null)
                    == change.endsWith("remove"));
        }
        clickMenuItem(R.string.group_info);
        assertTrue(top() instanceof GroupInfoFragment);

        // Edit: a picture picked in another app, then a new name.
        view(R.id.editButton).performClick();
        idle();
        view(R.id.imageView).performClick();
        Robolectric.setupContentProvider(PictureProvider.class, "com.valterio.pext.test");
        pickPicture(Uri.parse("content://com.valterio.pext.test/picture.png"));
        TestSupport.idleUntil(() -> groupSeenBy(bobToken).optInt("ppid") == 1);
        this.<EditText>view(R.id.editText).setText("Best friends");
        clickMenuItem(R.string.done);
        TestSupport.idleUntil(() -> top() instanceof GroupInfoFragment
                && "Best friends".contentEquals(this.<TextView>view(R.id.nameLabel).getText()));
        assertEquals("Best friends", groupSeenBy(bobToken).getString("name"));
        assertTrue(inbox(bobToken).contains("\"GROUP_NEW_NAME\""));

        // While Bob has taken the user out, adding a member and leaving fail, and say so.
        TestSupport.post(server, "/group/user/remove", "token", bobToken, "id", group, "users", "1-2015550123");
        view(R.id.addMember).performClick();
        idle();
        clickRow(contactRow("Carol"));
        confirmAndSeeConnectionError();
        view(R.id.exitButton).performClick();
        idle();
        confirmAndSeeConnectionError();
        TestSupport.post(server, "/group/user/add", "token", bobToken, "id", group, "users", "1-2015550123");
        clickRow(conversationRow("Best friends"));
        clickMenuItem(R.string.group_info);

        // Add a member: the picker leaves out who is in the group already.
        view(R.id.addMember).performClick();
        idle();
        assertNull(contactRow("Bob"));
        clickRow(contactRow("Carol"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idleUntil(() -> "Best friends".equals(groupSeenBy(carolToken).optString("name")));

        // Leave: the server drops the user, and the group's row goes from the list.
        view(R.id.exitButton).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idleUntil(() -> !String.valueOf(groupSeenBy(bobToken).optJSONArray("users")).contains("1-2015550123"));
        idle();
        assertTrue(top() instanceof ConversationListFragment);
        assertNull(conversationRow("Best friends"));
    }

    /**
     * Taps OK on the dialog, which is gone before the server answers, then sees the connection
     * error in place of the progress dialog, and taps OK.
     */
    private void confirmAndSeeConnectionError() throws InterruptedException {
        // The server takes no request while the test holds it.
        synchronized (server) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
        }
        TestSupport.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(activity.getString(R.string.error_check_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
    }

    /** This device's user as after setup: registered, and its name stored as the setup screen stores it. */
    private void signInAfterSetup() throws Exception {
        TestSupport.signIn(server, "2015550123");
        ProfileUpdater.getSharedUpdater().updateName("Me");
        TestSupport.idleUntil(() -> ContactsDatabase.sharedDatabase().contactForPhoneNumber(ME) != null);
    }

    /** The one group the user with that token is in, as the server tells it, or an empty object. */
    private JSONObject groupSeenBy(String token) {
        try {
            JSONArray groups = new JSONObject(TestSupport.post(server, "/get-registered-contacts", "token", token, "numbers", "", "enable_groups", "1")).getJSONArray("groups");
            return groups.length() > 0 ? groups.getJSONObject(0) : new JSONObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A picture in another app: the path and type the picker's result is looked up by. */
    public static class PictureProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {"/sdcard/picture.png"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
