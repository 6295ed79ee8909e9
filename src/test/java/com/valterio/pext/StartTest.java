package com.valterio.pext;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubserver.PextServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private PextServer server;

    @Before
    public void startServer() throws Exception {
        server = new PextServer(0);
        System.setProperty("pext.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("pext.server");
    }

    @Test
    public void firstRunShowsPhoneNumberScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getPextFragmentManager().getTopFragment() instanceof PhoneNumberEntryFragment);
    }

    @Test
    public void registeredShowsConversationListWithReceivedMessage() throws Exception {
        String myToken = verify("2015550123");
        String bobToken = verify("2015550124");
        post("/user/add/name", "token", bobToken, "name", "Bob");
        post("/message/send", "token", bobToken, "country_code", "1", "phone", "2015550123",
                "message", "{\"text\":\"Hello from Bob\",\"item\":{\"link\":\"\",\"image\":{\"thumbnailLink\":\"\",\"width\":1,\"height\":1}},"
                        + "\"textFrame\":{\"x\":0,\"y\":0,\"width\":1,\"height\":1}}");
        Account.userAccount().setPhoneNumber(PextPhoneNumberUtil.longRepresentation("1", "2015550123"));
        Account.userAccount().setUserToken(myToken);
        SharedPreferencesUtil.getDefaultSharedPreferences().edit().putBoolean(TutorialFragment.DID_FINISH_TUTORIAL, true).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment top = activity.getPextFragmentManager().getTopFragment();
        assertTrue(top instanceof ConversationListFragment);
        for (int i = 0; i < 200 && rowWithMessage(top.getView(), "Hello from Bob") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(rowWithMessage(top.getView(), "Hello from Bob"));
    }

    /** Registers and verifies a US number with the server, and returns its token. */
    private String verify(String phone) throws Exception {
        post("/user/register", "country_code", "1", "phone", phone);
        return new JSONObject(post("/user/verify", "country_code", "1", "phone", phone,
                "verification_code", server.codeFor("1", phone))).getString("token");
    }

    private String post(String path, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
        }
        return reply.toString("UTF-8");
    }

    private static ConversationListItemView rowWithMessage(View view, String text) {
        if (view instanceof ConversationListItemView) {
            ConversationListItemView row = (ConversationListItemView) view;
            return text.contentEquals(row.messageLabel.getText()) ? row : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ConversationListItemView found = rowWithMessage(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
