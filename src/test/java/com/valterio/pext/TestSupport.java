package com.valterio.pext;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.PextServer;

/**
 * Starts the stand-in server for a test, acts as other users through its HTTP API, and runs the
 * main looper while the app waits on it.
 */
public class TestSupport {
    public static PextServer startServer() throws Exception {
        PextServer server = new PextServer(0);
        System.setProperty("pext.server", "http://127.0.0.1:" + server.port());
        return server;
    }

    /** Registers and verifies a US number with the server, and returns its token. */
    public static String verify(PextServer server, String phone) throws Exception {
        post(server, "/user/register", "country_code", "1", "phone", phone);
        return new JSONObject(post(server, "/user/verify", "country_code", "1", "phone", phone,
                "verification_code", server.codeFor("1", phone))).getString("token");
    }

    /** A user of the server with a name, as another phone would make one; returns its token. */
    public static String otherUser(PextServer server, String phone, String name) throws Exception {
        String token = verify(server, phone);
        post(server, "/user/add/name", "token", token, "name", name);
        return token;
    }

    /** This device's user, registered and past the tutorial, as after setup. */
    public static String signIn(PextServer server, String phone) throws Exception {
        String token = verify(server, phone);
        Account.userAccount().setPhoneNumber(PextPhoneNumberUtil.longRepresentation("1", phone));
        Account.userAccount().setUserToken(token);
        SharedPreferencesUtil.getDefaultSharedPreferences().edit().putBoolean(TutorialFragment.DID_FINISH_TUTORIAL, true).commit();
        return token;
    }

    public static String post(PextServer server, String path, String... keysAndValues) throws Exception {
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

    /** Runs the main looper, where Volley delivers, until the condition holds or 30 s pass. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        idleClockUntil(Duration.ZERO, condition);
    }

    /** Like idleUntil, but moves the clock on a step at a time, for the app's timed work. */
    public static void idleClockUntil(Duration step, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The first view under root, depth first, of the class that matches, or null. */
    public static <T extends View> T find(View root, Class<T> viewClass, Predicate<T> matches) {
        if (viewClass.isInstance(root) && matches.test(viewClass.cast(root))) {
            return viewClass.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), viewClass, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
