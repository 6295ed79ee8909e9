/*
 * Decodes a Volley response body as UTF-8 text so callers can match error strings in it.
 */
package com.valterio.pext;

import com.android.volley.NetworkResponse;

import java.io.UnsupportedEncodingException;

public class VolleyUtil {
  public static String stringBodyFromNetworkResponse(NetworkResponse response) {
    String body = "";
    // A missing response or body yields "", so callers can search the result without null checks.
    if (response != null && response.data != null) {
      try {
        if (response != null) {
          body = new String(response.data, "UTF-8");
        } else {
          throw new AssertionError("Network response is null");
        }
      } catch (UnsupportedEncodingException e) {
        throw new AssertionError(e);
      }
    }
    return body;
  }
}
