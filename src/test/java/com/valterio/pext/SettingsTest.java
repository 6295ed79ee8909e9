package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import stubserver.PextServer;

/** Settings and its screens (J16), editing the own name there (J4), and inviting a friend (J17). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private PextServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "2015550123");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void eachSettingsRowOpensItsScreen() {
        clickMenuItem(R.string.settings);
        assertEquals(activity.getString(R.string.settings), activity.getTitle().toString());
        Class<?>[] screens = {AccountFragment.class, EditNameAndPhotoFragment.class, TutorialFragment.class,
                LicensesFragment.class, AboutFragment.class};
        for (int row = 0; row < screens.length; row++) {
            ((ListView) top().getView()).performItemClick(null, row, row);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[row], top().getClass());
            if (row != 2) {
                assertEquals(((ListView) settings().getView()).getItemAtPosition(row), activity.getTitle().toString());
            }
            if (row == 0) {
                assertEquals("+1 201-555-0123", this.<TextView>find(R.id.phoneNumberValueLabel).getText().toString());
            }
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(top() instanceof SettingsListFragment);
        }
    }

    @Test
    public void profileDoneSendsTheNewNameAndReturns() throws Exception {
        clickMenuItem(R.string.settings);
        ((ListView) top().getView()).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        this.<EditText>find(R.id.editText).setText("Alice Smith");
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof SettingsListFragment);
        String bob = TestSupport.otherUser(server, "2015550124", "Bob");
        TestSupport.idleUntil(() -> readName(bob).contains("\"Alice Smith\""));
    }

    @Test
    public void inviteFromTheListAndTheContactPickerSharesTheInviteText() {
        TestSupport.find(top().getView(), NewConversationListItemView.class, row -> true).inviteButton.performClick();
        assertInviteChooser();
        clickMenuItem(R.string.select_contact);
        assertTrue(top() instanceof PextContactSelectFragment);
        clickMenuItem(R.string.invite_a_friend);
        assertInviteChooser();
    }

    private void assertInviteChooser() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.invite_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private String readName(String token) {
        try {
            return TestSupport.post(server, "/get-registered-contacts", "token", token, "numbers", "1-2015550123");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Fragment top() {
        return activity.getPextFragmentManager().getTopFragment();
    }

    private Fragment settings() {
        return activity.getFragmentManager().findFragmentByTag(activity.getFragmentManager()
                .getBackStackEntryAt(1).getName());
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(int id) {
        return (T) top().getView().findViewById(id);
    }

    /** Clicks the options menu item of the top screen that has this title. */
    private void clickMenuItem(int title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
