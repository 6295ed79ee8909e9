/*
 * Exercises first-run registration through the UI. The first test picks the United Kingdom from
 * the country dialog and rejects a short number. It then enters a wrong code, asks for a call, and
 * enters the right code. After setting a name it reaches the tutorial and checks that another user
 * sees that name. The second test starts with the tutorial marked done and types the number key by
 * key while clearing the country code. It recreates the activity during a request, registers
 * again, and ends at the conversation list. The third test checks that a signed-in start posts a
 * push registration id.
 */
package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Phone number, country, verification, push registration and first-run setup. */
public class RegistrationTest extends AppTest {
    @Test
    public void registerVerifyAndSetUpOpenTheTutorial() throws Exception {
        start();
        activity.findViewById(R.id.country_button).performClick();
        idle();
        AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = countries.getListView();
        // The country's display name in the default locale, so the match against the dialog's
        // items holds in whatever language the tests run.
        String uk = new Locale("", "GB").getDisplayCountry();
        for (int i = 0; i < list.getCount(); i++) {
            // Every matching row is clicked, and the loop goes on after a match.
            if (uk.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        countries.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("44", this.<EditText>view(R.id.country_code).getText().toString());

        // Five digits are refused as an invalid number, shown in the dialog that replaces the
        // progress dialog.
        sendNumber("12345");
        assertEquals(activity.getString(R.string.invalid_phone_number), awaitDialogMessage());
        sendNumber("7400123456");
        TestSupport.idleUntil(() -> top() instanceof VerificationFragment);

        String code = server.codeFor("44", "7400123456");
        // Picks a code that is surely wrong: "0000", or "1111" when the real code is "0000".
        typeCode(code.equals("0000") ? "1111" : "0000");
        assertEquals(activity.getString(R.string.incorrect_verification_code), awaitDialogMessage());
        // After a wrong code, the first digit box is back to its dash.
        assertEquals("-", this.<TextView>view(R.id.digit1).getText().toString());
        // The resend buttons show once the 60 s countdown ends; a click works before that too.
        view(R.id.button2).performClick();
        TestSupport.idleUntil(() -> activity.getString(R.string.we_are_calling_you)
                .contentEquals(this.<TextView>view(R.id.messageLabel).getText()));

        typeCode(code);
        TestSupport.idleUntil(() -> top() instanceof EditNameAndPhotoFragment);
        // The name screen that follows verification offers no way back to the verification step.
        assertFalse(((EditNameAndPhotoFragment) top()).getActionBarViewModel().canNavigateBack);
        // The push registration id reaches the server in the background; this waits for it before
        // the name is sent.
        TestSupport.idleUntil(() -> server.registrationIdFor("44", "7400123456") != null);

        enterName("Alice");
        TestSupport.idleUntil(() -> top() instanceof TutorialFragment);
        String bob = TestSupport.otherUser(server, "2015550124", "Bob");
        // Bob's lookup of the new number returns the name typed in setup, which shows it reached
        // the server.
        assertTrue(TestSupport.post(server, "/get-registered-contacts", "token", bob, "numbers", "44-7400123456")
                .contains("\"Alice\""));
    }

    @Test
    public void setupAfterAFinishedTutorialOpensTheConversationList() throws Exception {
        SharedPreferencesUtil.getDefaultSharedPreferences().edit().putBoolean(TutorialFragment.DID_FINISH_TUTORIAL, true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        this.<EditText>view(R.id.country_code).setText("1");
        // Typed a digit at a time, as the keyboard does, part of it while the code is cleared.
        typeNumber("20155");
        this.<EditText>view(R.id.country_code).setText("");
        typeNumber("50123");
        this.<EditText>view(R.id.country_code).setText("1");
        pressSendSms();
        TestSupport.idleUntil(() -> top() instanceof VerificationFragment);
        // A resend, and the activity is made anew, as after a change of settings, before the server
        // answers (it takes no request while the test holds it): the app starts over at the number.
        synchronized (server) {
            view(R.id.button1).performClick();
            controller.recreate();
            activity = controller.get();
        }
        // After the recreation, the app is back at the number screen, so the number is sent a
        // second time.
        sendNumber("2015550123");
        TestSupport.idleUntil(() -> top() instanceof VerificationFragment);
        typeCode(server.codeFor("1", "2015550123"));
        TestSupport.idleUntil(() -> top() instanceof EditNameAndPhotoFragment);
        enterName("Alice");
        TestSupport.idleUntil(() -> top() instanceof ConversationListFragment);
    }

    @Test
    public void startWhenRegisteredSendsAPushRegistrationId() throws Exception {
        TestSupport.signIn(server, "2015550123");
        start();
        TestSupport.idleUntil(() -> server.registrationIdFor("1", "2015550123") != null);
    }

    private void typeNumber(String digits) {
        // The input connection comes from the phone field itself, so each commitText inserts one
        // digit as typed input.
        InputConnection keyboard = this.<EditText>view(R.id.phone_number).onCreateInputConnection(new EditorInfo());
        for (char digit : digits.toCharArray()) {
            keyboard.commitText(String.valueOf(digit), 1);
        }
    }

    /** The message of the dialog that follows the progress dialog. */
    private String awaitDialogMessage() throws InterruptedException {
        // While the request runs, the latest dialog is the progress dialog; once another dialog is
        // latest, its message is the result.
        TestSupport.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
