/*
 * Plays the onboarding tutorial by driving its buttons, hint circles and image pager, and checks
 * how it is left. After the demo, DID_FINISH_TUTORIAL is set. Closed after first setup, it leaves
 * the conversation list alone on the back stack. Closed when replayed from Settings, it returns to
 * the settings list. The demo's animations and timed steps advance only as play() moves the paused
 * main-looper clock, so no real time is waited.
 */
package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The onboarding demo played, skipped after setup, and replayed from Settings. */
public class TutorialTest extends AppTest {
    @Test
    public void demoPlaysThroughToConversationList() throws Exception {
        // The hint circles animate in endless loops, so frames run only as play() moves the clock.
        ShadowChoreographer.setPaused(true);
        TestSupport.signIn(server, "2015550123");
        // signIn sets the finished flag to true, so it is cleared again here for start() to show
        // the tutorial instead of the list.
        SharedPreferencesUtil.getDefaultSharedPreferences().edit().putBoolean(TutorialFragment.DID_FINISH_TUTORIAL, false).commit();
        start();
        TutorialFragment tutorial = (TutorialFragment) top();
        TextView mainButton = tutorial.getView().findViewById(R.id.begin_button);
        View tapCircle = tutorial.getView().findViewById(R.id.tap_circle);
        View swipeCircle = tutorial.getView().findViewById(R.id.swipe_circle);
        ComposeFragment composer = (ComposeFragment) tutorial.getChildFragmentManager().findFragmentById(R.id.composer);
        EditText text = composer.composeBar.editText;

        mainButton.performClick();
        play(() -> tapCircle.getVisibility() == View.VISIBLE);
        tapCircle.performClick();
        play(() -> swipeCircle.getVisibility() == View.VISIBLE);
        assertEquals("Lunch?", text.getText().toString());
        ViewPager pager = composer.imagePageViewFragment.viewPager;
        // The demo text yields five pages of pictures in the composer's pager.
        assertEquals(5, pager.getAdapter().getCount());
        pager.beginFakeDrag();
        // A negative drag moves the content left, turning to the next page, which the swipe hint
        // asks for.
        pager.fakeDragBy(-100);
        pager.endFakeDrag();
        play(() -> tapCircle.getVisibility() == View.VISIBLE);
        tapCircle.performClick();
        play(() -> mainButton.getVisibility() == View.VISIBLE);
        // Swiping to a new picture and tapping again adds the hashtag to the demo text.
        assertEquals("Lunch? #happy", text.getText().toString());
        assertEquals(activity.getString(R.string.get_started), mainButton.getText().toString());
        mainButton.performClick();
        play(() -> top() instanceof ConversationListFragment);
        assertTrue(SharedPreferencesUtil.getDefaultSharedPreferences().getBoolean(TutorialFragment.DID_FINISH_TUTORIAL, false));
    }

    @Test
    public void skipAfterSetupLeavesOnlyTheListAndReplayReturnsToSettings() throws Exception {
        start();
        // Runs the real setup flow against the server, reading the pending verification code
        // straight from it with codeFor.
        sendNumber("2015550123");
        TestSupport.idleUntil(() -> top() instanceof VerificationFragment);
        typeCode(server.codeFor("1", "2015550123"));
        TestSupport.idleUntil(() -> top() instanceof EditNameAndPhotoFragment);
        enterName("Alice");
        TestSupport.idleUntil(() -> top() instanceof TutorialFragment);
        TutorialFragment tutorial = (TutorialFragment) top();

        tutorial.getView().findViewById(R.id.close_button).performClick();
        idle();
        assertTrue(top() instanceof ConversationListFragment);
        // Only the conversation list stays: closing after setup removes the tutorial rather than
        // leaving it under the list.
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        assertFalse(tutorial.isAdded());

        clickMenuItem(R.string.settings);
        ((ListView) top().getView()).performItemClick(null, 2, 2);
        idle();
        assertTrue(top() instanceof TutorialFragment);
        view(R.id.close_button).performClick();
        idle();
        assertTrue(top() instanceof SettingsListFragment);
        // Here closing pops back, leaving the list and settings entries.
        assertEquals(2, activity.getFragmentManager().getBackStackEntryCount());
    }

    /** Moves the clock a frame at a time, running the demo's timed steps, until the condition holds. */
    private static void play(BooleanSupplier condition) {
        // At most 400 steps of 50 ms, so 20 s of looper time, with no real sleeping, unlike
        // TestSupport.idleClockUntil; then the assertion reports a timeout.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
