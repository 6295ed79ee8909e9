/*
 * Drives the settings screens through the running activity after signing in 2015550123 with the
 * server. It checks that each settings row opens its screen with a matching title, that a profile
 * edit reaches the server as a second user sees it, and that invites share the invite text from
 * two entry points. The @Before method does the sign-in, so every test starts past setup. Rows are
 * picked by list position, so the order account, profile, tutorial, licenses, about is assumed
 * throughout.
 */
package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

/** Settings and its screens, editing the own name there, and inviting a friend. */
public class SettingsTest extends AppTest {
    @Before
    public void signInAndStart() throws Exception {
        // signIn stores the number and token in Account and marks the tutorial finished, so it
        // must run before start() for the app to open past setup.
        TestSupport.signIn(server, "2015550123");
        start();
    }

    @Test
    public void eachSettingsRowOpensItsScreen() {
        clickMenuItem(R.string.settings);
        assertEquals(activity.getString(R.string.settings), activity.getTitle().toString());
        // Indexed by row position in the settings list; a reordered list fails the class check
        // below.
        Class<?>[] screens = {AccountFragment.class, EditNameAndPhotoFragment.class, TutorialFragment.class,
                LicensesFragment.class, AboutFragment.class};
        for (int row = 0; row < screens.length; row++) {
            ((ListView) top().getView()).performItemClick(null, row, row);
            idle();
            assertEquals(screens[row], top().getClass());
            // Row 2 is the tutorial screen, the only one whose title is not compared with its row
            // text.
            if (row != 2) {
                // top() is now the pushed screen, so the list is looked up through settings() to
                // read its row text.
                assertEquals(((ListView) settings().getView()).getItemAtPosition(row), activity.getTitle().toString());
            }
            if (row == 0) {
                // The account screen shows the number signIn registered, country code 1 with
                // 2015550123, in formatted form.
                assertEquals("+1 201-555-0123", this.<TextView>view(R.id.phoneNumberValueLabel).getText().toString());
            }
            activity.onBackPressed();
            idle();
            assertTrue(top() instanceof SettingsListFragment);
        }
        // Back right after a row is tapped, before the push's commit has run, pops that screen.
        ((ListView) top().getView()).performItemClick(null, 4, 4);
        activity.onBackPressed();
        idle();
        assertTrue(top() instanceof SettingsListFragment);
    }

    @Test
    public void profileDoneSendsTheNewNameAndPhotoAndReturns() throws Exception {
        clickMenuItem(R.string.settings);
        openProfile();
        pickCloudPicture();
        enterName("Alice Smith");
        idle();
        assertTrue(top() instanceof SettingsListFragment);
        // Bob is made only after the edit and reads the profile as a contact; he is not part of
        // the device user's state.
        String bob = TestSupport.otherUser(server, "2015550124", "Bob");
        // The server gives ppid 1 to a user's first picture upload, so this waits for both the new
        // name and that upload to be stored.
        TestSupport.idleUntil(() -> readName(bob).contains("\"Alice Smith\"") && readName(bob).contains("\"ppid\":1"));

        // Shown once, the picture comes from the cache the next time, and a new one can be picked.
        openProfile();
        // The request is keyed by the number as one long: country code 1 followed by the ten
        // digits.
        TestSupport.idleUntil(() -> ImageRequests.imageFromMemoryCache(new ImageRequests.ProfileImageRequestParams(12015550123L)) != null);
        activity.onBackPressed();
        idle();
        openProfile();
        pickCloudPicture();
        // The image view is checked only once the shared updater reports no update running.
        TestSupport.idleUntil(() -> !ProfileUpdater.getSharedUpdater().isUpdating());
        assertTrue(view(R.id.imageView).isEnabled());
    }

    /**
     * Row 1 is the name and photo screen, matching index 1 of the screens array above.
     */
    private void openProfile() {
        ((ListView) top().getView()).performItemClick(null, 1, 1);
        idle();
    }

    /** Picks a picture from a cloud provider, which gives no file path for it. */
    private void pickCloudPicture() {
        view(R.id.imageView).performClick();
        pickPicture(Uri.parse("content://com.valterio.pext.cloud/picture.png"));
    }

    @Test
    public void inviteFromTheListAndTheContactPickerSharesTheInviteText() {
        // The predicate accepts any row, so this taps the invite button of the first
        // conversation-list item found depth first.
        TestSupport.find(top().getView(), NewConversationListItemView.class, row -> true).inviteButton.performClick();
        assertInviteChooser();
        clickMenuItem(R.string.select_contact);
        assertTrue(top() instanceof PextContactSelectFragment);
        clickMenuItem(R.string.invite_a_friend);
        assertInviteChooser();
    }

    private void assertInviteChooser() {
        // getNextStartedActivity removes the intent it returns, so each call of this helper checks
        // the next activity started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.invite_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Wraps checked exceptions in AssertionError so the call can sit inside the BooleanSupplier
     * passed to idleUntil.
     */
    private String readName(String token) {
        try {
            return TestSupport.post(server, "/get-registered-contacts", "token", token, "numbers", "1-2015550123");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Relies on the settings list being the second back-stack entry and on it having been added
     * with that entry's name as its tag.
     */
    private Fragment settings() {
        return activity.getFragmentManager().findFragmentByTag(activity.getFragmentManager()
                .getBackStackEntryAt(1).getName());
    }
}
