/*
 * Builds and queues every HTTP POST the app sends to its backend, with one static Volley queue
 * shared by all of them. Each public builder puts its fields in a Guava ImmutableMap, wraps the
 * map in one of three request types, sets a retry policy, adds the request to the queue and
 * returns it so callers can cancel it. The three types differ only in how the response is
 * delivered: as a raw string, a JSONObject or a JSONArray. createRequestQueue must run before any
 * builder, or the add call fails on a null queue. Most builders also read the stored account
 * token, so they assume a logged-in account.
 */
package com.valterio.pext;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.common.collect.ImmutableMap;
import com.valterio.pext.model.JsonModelException;
import com.valterio.pext.model.JsonUtil;
import com.valterio.pext.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Requests {

    /**
     * Default base URL; makeUrlForPath appends each endpoint path such as "/user/register"
     * directly, so paths must start with a slash.
     */
    public static final String SERVER_URL = "https://postcard-service.appspot.com";

    /**
     * Shared by every builder below; it stays null until createRequestQueue runs.
     */
    private static RequestQueue requestQueue;

    public static void createRequestQueue(Context context) {
        // Later calls do nothing, so calling this from several entry points is harmless. The queue
        // is built from the application context, so it does not hold on to the activity that first
        // created it.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    private static String makeUrlForPath(String path) {
        // A JVM system property named "pext.server" replaces the base URL when it is set, so the
        // same paths can reach another server without changing any builder.
        return System.getProperty("pext.server", SERVER_URL) + path;
    }

    public static RequestQueue getRequestQueue() {
        // Returns null if createRequestQueue has not been called yet.
        return requestQueue;
    }

    public static RetryPolicy defaultRetryPolicy() {
        // 10-second timeout with zero retries, so each request is attempted exactly once; with no
        // retries the backoff multiplier never takes effect.
        return new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    /* String Post Request */

    private static class StringPostRequest extends StringRequest {
        /**
         * Form fields that Volley encodes into the POST body through getParams.
         */
        Map<String, String> params;
        StringPostRequest(String path, Map<String, String> params,
                          Response.Listener listener,
                          Response.ErrorListener errorListener)
        {
            // Takes a path rather than a URL and resolves it here, so every string request follows
            // the same base-URL override.
            super(Method.POST, makeUrlForPath(path), listener, errorListener);
            this.params = params;
        }
        @Override
        public Map<String, String> getParams() {
            return params;
        }
    }

    /* JSON Object POST Request */

    private static class JsonFormPostObjectRequest extends Request<JSONObject> {

        /**
         * Receives the parsed object on success; network and parse failures go to the error
         * listener given to the superclass.
         */
        private final Listener<JSONObject> listener;
        Map<String, String> params;

        public JsonFormPostObjectRequest (
                String path,
                Map<String, String> params,
                Listener<JSONObject> listener,
                ErrorListener errorListener)
        {
            super(Method.POST, makeUrlForPath(path), errorListener);
            this.listener = listener;
            this.params = params;
        }

        @Override
        protected void deliverResponse(JSONObject jsonObject) {
            listener.onResponse(jsonObject);
        }

        @Override
        public Map<String, String> getParams() {
            return params;
        }

        /**
         * Decodes the body with the charset from the response's Content-Type header, then parses
         * it as a JSON object. A body that is not valid JSON, or whose top level is an array,
         * becomes a ParseError and reaches the error listener instead of the success listener.
         */
        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            Response<JSONObject> json;
            try {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                // The cache entry comes from the response headers, so the server's caching headers
                // decide whether Volley may reuse this reply.
                json = Response.success(new JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));

            } catch (UnsupportedEncodingException e) {
                json = Response.error(new ParseError(e));
            } catch (JSONException je) {
                json = Response.error(new ParseError(je));
            }
            return json;
        }
    }

    /* JSON Array POST Request */

    private static class JsonFormPostArrayRequest extends Request<JSONArray> {

        /**
         * Same role as in the object request, but it receives a top-level JSON array.
         */
        private final Listener<JSONArray> listener;
        Map<String, String> params;

        public JsonFormPostArrayRequest (
                String path,
                Map<String, String> params,
                Listener<JSONArray> listener,
                ErrorListener errorListener)
        {
            super(Method.POST, makeUrlForPath(path), errorListener);
            this.listener = listener;
            this.params = params;
        }

        @Override
        protected void deliverResponse(JSONArray jsonArray) {
            listener.onResponse(jsonArray);
        }

        @Override
        public Map<String, String> getParams() {
            return params;
        }

        /**
         * Mirrors the object request's parsing, but it requires a top-level array; an object body
         * fails with a ParseError.
         */
        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            Response<JSONArray> json;
            try {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                json = Response.success(new JSONArray(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));

            } catch (UnsupportedEncodingException e) {
                json = Response.error(new ParseError(e));
            } catch (JSONException je) {
                json = Response.error(new ParseError(je));
            }
            return json;
        }
    }

    /* Requests */

    public static Request<JSONObject> registrationRequest(
            String countryCode,
            String nationalNumber,
            Listener listener,
            ErrorListener errorListener)
    {
        String path = "/user/register";

        // Guava's builder rejects null keys and values, so a null country code or number throws
        // here, before anything is queued.
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("country_code", countryCode)
                .put("phone", nationalNumber).build();

        Request<JSONObject> request = new JsonFormPostObjectRequest (
            path, params, listener, errorListener);
        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
        return request;
    }

    public static Request<JSONObject> verificationRequest(
            String countryCode,
            String nationalNumber,
            String verificationCode,
            Listener listener,
            ErrorListener errorListener)
    {
        String path = "/user/verify";

        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("country_code", countryCode)
                .put("phone", nationalNumber)
                .put("verification_code", verificationCode)
                .put("version", "2").build();

        Request<JSONObject> request = new JsonFormPostObjectRequest (
            path, params, listener, errorListener);
        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
        return request;
    }

    public static StringRequest addNameRequest(
            String name,
            Listener listener,
            ErrorListener errorListener)
    {
        String path = "/user/add/name";

        // Authenticated calls send the stored account token as a form field rather than as a
        // header.
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("token", Account.userAccount().userToken())
                .put("name", name).build();

        StringRequest request = new StringPostRequest(path, params, listener, errorListener);
        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
        return request;
    }

    public static StringRequest updateGroupNameRequest(
            long group,
            String name,
            Listener listener,
            ErrorListener errorListener)
    {
        String path = "/group/name/update";

        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("token", Account.userAccount().userToken())
                .put("name", name)
                .put("id", Long.valueOf(group).toString()).build();

        StringRequest request = new StringPostRequest(path, params, listener, errorListener);
        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
        return request;
    }

    public static Request<String> uploadProfilePictureRequest(
            Bitmap image,
            Listener listener,
            ErrorListener errorListener)
    {
        String path = "/user/add/profilepic";

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Scales to exactly 400 by 400 pixels whatever the source size, so a non-square picture is
        // stretched to fit.
        image = Bitmap.createScaledBitmap(image, 400, 400, true);
        // PNG is lossless, so Android ignores the quality value of 100 here.
        image.compress(Bitmap.CompressFormat.PNG, 100, bos);

        // The map holds Objects so that the raw PNG bytes can travel next to the string token.
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put("token", Account.userAccount().userToken())
                .put("picture", bos.toByteArray()).build();

        // MultipartRequest takes a full URL, so the path is resolved here instead of inside the
        // request class.
        MultipartRequest request = new MultipartRequest(
                makeUrlForPath(path),
                params, listener, errorListener);

        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
        return request;
    }

    public static Request<String> uploadGroupProfilePictureRequest(
            long group,
            Bitmap image,
            Listener listener,
            ErrorListener errorListener)
    {
        String path = "/group/add/profilepic";

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Same fixed 400 by 400 scaling and PNG encoding as the user picture upload.
        image = Bitmap.createScaledBitmap(image, 400, 400, true);
        image.compress(Bitmap.CompressFormat.PNG, 100, bos);

        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put("token", Account.userAccount().userToken())
                .put("id", Long.valueOf(group).toString())
                .put("picture", bos.toByteArray()).build();

        MultipartRequest request = new MultipartRequest(
                makeUrlForPath(path),
                params, listener, errorListener);

        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
        return request;
    }

    /**
     * Joins the numbers as countryCode-nationalNumber pairs separated by commas, in the set's own
     * iteration order. For example, two entries give "cc1-nn1,cc2-nn2", and an empty set gives an
     * empty string.
     */
    private static String numbersStringForSet(Set<Long> numbers) {
        boolean first = true;
        String numbersString = "";
        for (long number : numbers) {
            // The flag leaves out the comma before the first entry, so no separator ever leads or
            // trails.
            if (!first)
                numbersString += ",";
            first = false;
            numbersString += PextPhoneNumberUtil.countryCodeForLong(number) + "-" +
                    PextPhoneNumberUtil.nationalNumberForLong(number);
        }
        return numbersString;
    }

    public static Request<JSONObject> registeredContactsRequest(
            Set<Long> contactNumbers,
            Listener<JSONObject> listener,
            ErrorListener errorListener)
    {
        // The enable_groups flag is sent as "1" in every lookup, together with the encoded contact
        // list.
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("token", Account.userAccount().userToken())
                .put("numbers", numbersStringForSet(contactNumbers))
                .put("enable_groups", "1").build();

        String path = "/get-registered-contacts";

        Request<JSONObject> request = new JsonFormPostObjectRequest (
                path, params, listener, errorListener);
        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
        return request;
    }

    public static Request<JSONArray> receiveRequest(
            String sequenceIdentifier,
            Listener<JSONArray> listener,
            ErrorListener errorListener) {
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("token", Account.userAccount().userToken())
                .put("sequence_id", sequenceIdentifier).build();

        String path = "/message/receive";

        Request<JSONArray> request = new JsonFormPostArrayRequest (
                path, params, listener, errorListener);
        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
        return request;
    }

    public static Request<JSONArray> imageSearchRequest(
            String message,
            boolean light,
            Listener<JSONArray> listener,
            ErrorListener errorListener) {

        String path = "/get-pics";

        // The light flag selects the "/get-pics/light" endpoint; the form fields stay the same
        // either way.
        if (light)
            path += "/light";

        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("token", Account.userAccount().userToken())
                .put("message", message).build();

        Request<JSONArray> request = new JsonFormPostArrayRequest(
                path, params, listener, errorListener);
        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
        return request;
    }

    public static Request<String> sendRequest(
            Message message,
            String conversationId,
            Listener<String> listener,
            ErrorListener errorListener) {

        String path = "/message/send";

        JSONObject jsonObject;
        // The message is serialised to JSON and sent as a single string form field.
        try {
            jsonObject = JsonUtil.createJSONObjectFromModel(message);
        } catch (JsonModelException e) {
            // A model that cannot be serialised throws an AssertionError here, so nothing is
            // queued.
            throw new AssertionError(e);
        }
        ImmutableMap.Builder<String, String> paramsBuilder = new ImmutableMap.Builder<String, String>()
                .put("token", Account.userAccount().userToken())
                .put("message", jsonObject.toString());
        // A conversation id is either a phone number, sent as country_code plus phone, or a group,
        // sent as group_id; the recipient fields are never mixed.
        if (ConversationIds.isPhoneNumber(conversationId)) {
            long phoneNumber = ConversationIds.getPhoneNumber(conversationId);
            paramsBuilder.put("country_code",
                    PextPhoneNumberUtil.countryCodeForLong(phoneNumber))
                    .put("phone", PextPhoneNumberUtil.nationalNumberForLong(phoneNumber));
        } else {
            paramsBuilder.put("group_id", Long.toString(ConversationIds.getGroup(conversationId)));
        }
        Map<String, String> params = paramsBuilder.build();

        Request<String> request = new StringPostRequest(path, params, listener, errorListener);
        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
        return request;
    }

    public static Request<JSONObject> createGroupRequest(
            String name,
            Set<Long> phoneNumbers,
            Listener<JSONObject> listener,
            ErrorListener errorListener) {

        String path = "/group/create";

        // Members are encoded with numbersStringForSet, so an empty set sends an empty users
        // field.
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("token", Account.userAccount().userToken())
                .put("name", name)
                .put("users", numbersStringForSet(phoneNumbers)).build();

        Request<JSONObject> request = new JsonFormPostObjectRequest (
                path, params, listener, errorListener);
        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
        return request;
    }

    public static Request<String> removeUsersFromGroupRequest(
            long group,
            Set<Long> phoneNumbers,
            Listener<String> listener,
            ErrorListener errorListener) {

        String path = "/group/user/remove";

        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("token", Account.userAccount().userToken())
                .put("id", Long.valueOf(group).toString())
                .put("users", numbersStringForSet(phoneNumbers)).build();

        Request<String> request = new StringPostRequest(path, params, listener, errorListener);
        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
        return request;
    }

    public static Request<String> addUsersToGroupRequest(
            long group,
            Set<Long> phoneNumbers,
            Listener<String> listener,
            ErrorListener errorListener) {

        String path = "/group/user/add";

        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("token", Account.userAccount().userToken())
                .put("id", Long.valueOf(group).toString())
                .put("users", numbersStringForSet(phoneNumbers)).build();

        Request<String> request = new StringPostRequest(path, params, listener, errorListener);
        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
        return request;
    }

    public static Request<JSONObject> pushServiceRegistrationRequestWithToken(
            String token,
            Listener<JSONObject> listener,
            ErrorListener errorListener) {

        String path = "/user/add/gcmregistrationid";

        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("token", Account.userAccount().userToken())
                .put("id", token).build();

        Request<JSONObject> request = new JsonFormPostObjectRequest(
                path, params, listener, errorListener);
        // Unlike the other builders, this one uses Volley's default timeout, up to five retries,
        // and twice the default backoff multiplier, so each retry waits longer than the last.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT * 2);
        request.setRetryPolicy(retryPolicy);
        getRequestQueue().add(request);
        return request;
    }
    public static Request<JSONObject> resendVerificationRequest(
            String countryCode,
            String nationalNumber,
            String method,
            Listener<JSONObject> listener,
            ErrorListener errorListener)
    {
        String path = "/user/resend-verification";

        // The method field is passed through as the caller gives it; the shown code does not check
        // its value.
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("country_code", countryCode)
                .put("phone", nationalNumber)
                .put("method", method).build();

        Request<JSONObject> request = new JsonFormPostObjectRequest (
                path, params, listener, errorListener);
        request.setRetryPolicy(defaultRetryPolicy());
        getRequestQueue().add(request);
        return request;
    }
}
