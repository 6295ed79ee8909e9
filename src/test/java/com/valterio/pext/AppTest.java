package com.valterio.pext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import stubserver.PextServer;

/**
 * A test of the app against the stand-in server, started for each test, and what the tests do
 * with MainActivity's screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected PextServer server;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        System.clearProperty("pext.server");
        server.stop();
    }

    /** Starts MainActivity and runs the main looper. */
    protected void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    protected Fragment top() {
        return activity.getPextFragmentManager().getTopFragment();
    }

    protected <T extends View> T view(int id) {
        return top().getView().findViewById(id);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The top fragment's options menu, as MainActivity builds it. */
    protected Menu optionsMenu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** The top fragment's options menu item with that title. */
    protected MenuItem menuItem(int title) {
        Menu menu = optionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    protected void clickMenuItem(int title) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(title));
        idle();
    }

    /** Clicks a row of a list, as a tap does. */
    protected static void clickRow(View row) {
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle();
    }

    /** The top fragment's conversation row with that name, or null. */
    protected ConversationListItemView conversationRow(String name) {
        return TestSupport.find(top().getView(), ConversationListItemView.class, row -> name.contentEquals(row.otherPartyLabel.getText()));
    }

    /** The top fragment's conversation row showing that message, or null. */
    protected ConversationListItemView conversationRowShowing(String message) {
        return TestSupport.find(top().getView(), ConversationListItemView.class, row -> message.contentEquals(row.messageLabel.getText()));
    }

    protected ContactListItemView contactRow(String name) {
        return TestSupport.find(top().getView(), ContactListItemView.class, row -> name.contentEquals(row.nameLabel.getText()));
    }

    /** The user with that token sends this device's user (201 555 0123) a text message. */
    protected void sendFrom(String token, String text) throws Exception {
        TestSupport.post(server, "/message/send", "token", token, "country_code", "1", "phone", "2015550123",
                "message", "{\"text\":\"" + text + "\",\"item\":{\"link\":\"\",\"image\":{\"thumbnailLink\":\"\",\"width\":1,\"height\":1}},"
                        + "\"textFrame\":{\"x\":0,\"y\":0,\"width\":1,\"height\":1}}");
    }

    protected String inbox(String token) throws Exception {
        return TestSupport.post(server, "/message/receive", "token", token, "sequence_id", "0");
    }

    /** Types the number on the phone number screen and presses Send SMS. */
    protected void sendNumber(String phone) {
        this.<EditText>view(R.id.phone_number).setText(phone);
        pressSendSms();
    }

    protected void pressSendSms() {
        // The Send SMS item.
        shadowOf(activity).clickMenuItem(1);
    }

    protected void typeCode(String code) {
        this.<EditText>view(R.id.edit_text).setText(code);
    }

    /** Types the name on the name and photo screen and presses Done. */
    protected void enterName(String name) {
        this.<EditText>view(R.id.editText).setText(name);
        shadowOf(activity).clickMenuItem(Menu.FIRST);
    }

    /** Answers the picker the app opened with a 600 x 500 picture at that URI, picked in another app. */
    protected void pickPicture(Uri picture) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
    }
}
