/*
 * Calls Requests.registrationRequest and then verificationRequest directly. The success and error
 * listeners both write into a one-slot array, which is polled while the main looper runs. The
 * registration reply must name sms as its method. The code the server generated is then read from
 * the server and sent back. The verification reply must give the number in E.164 form and a
 * non-empty token.
 */
package com.valterio.pext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Registers and verifies a number through the app's own Requests against the stand-in server.
 */
public class ServerRegistrationTest extends AppTest {
    @Test
    public void registrationAndVerificationGiveAToken() throws Exception {
        // A one-element array lets the lambdas store the reply, because a captured local must be
        // effectively final.
        Object[] reply = new Object[1];
        Response.Listener<JSONObject> listener = response -> reply[0] = response;
        Response.ErrorListener errorListener = error -> reply[0] = error;

        Requests.registrationRequest("1", "2015550123", listener, errorListener);
        JSONObject registration = (JSONObject) await(reply);
        assertEquals("sms", registration.getString("current_method"));

        String code = server.codeFor("1", "2015550123");
        assertNotNull(code);
        // Cleared so that await waits for the verification reply instead of returning the
        // registration one.
        reply[0] = null;
        Requests.verificationRequest("1", "2015550123", code, listener, errorListener);
        JSONObject verification = (JSONObject) await(reply);
        assertEquals("+12015550123", verification.getString("e164"));
        assertTrue(verification.getString("token").length() > 0);
    }

    /** Runs the main looper, where Volley delivers, until a reply arrives or about 10 s pass. */
    private static Object await(Object[] reply) throws InterruptedException {
        // 200 rounds of a 50 ms sleep give the bound of about 10 s.
        for (int i = 0; i < 200 && reply[0] == null; i++) {
            Thread.sleep(50);
            idle();
        }
        if (reply[0] instanceof VolleyError) {
            VolleyError error = (VolleyError) reply[0];
            // When the server sent an error body, that body becomes the assertion message.
            throw new AssertionError(error.networkResponse == null ? error.toString()
                    : new String(error.networkResponse.data), error);
        }
        assertNotNull("no reply from the server", reply[0]);
        return reply[0];
    }
}
