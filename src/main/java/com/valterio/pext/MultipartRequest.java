/*
 * A Volley POST request that builds a multipart/form-data body from a parameter map and delivers
 * the response body as a UTF-8 string to its listener. getBody writes one part per map entry and
 * then the closing delimiter, all with the same fixed boundary that getBodyContentType declares.
 * Byte-array values become image/png parts with a filename and binary transfer encoding, and all
 * other values become text/plain parts.
 */
package com.valterio.pext;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

/**
 * Volley does not support multi-part requests out of the box.
 * This class adds support by overriding the default behavior to provide it.
 */
public class MultipartRequest extends Request<String> {

    /* Constants */
    private static final String BOUNDARY = "AaB03x";

    /* Parameters sent as parts of the body */
    Map<String, Object> params;

    /* To inform Volley with Listener and ErrorListener */
    private final Response.Listener<String> listener;

    public MultipartRequest(String url, Map<String, Object> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        // The method is always POST.
        super(Request.Method.POST, url, errorListener);
        this.listener = listener;
        this.params = params;

    }

    @Override
    public String getBodyContentType() {
        // The boundary here must match the one written by appendPartWithBytes and
        // appendBoundaryEnd, or the server cannot split the parts.
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    /**
     * Custom method handle data payload.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        /* Add data to byte array output stream */
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // The HashMap iteration order decides part order. Any value that is not a byte[] is
            // cast to String, so other types throw ClassCastException.
            Set<String> keySet = params.keySet();
            for (String k : keySet) {
                Object ko = params.get(k);
                if(ko instanceof byte[]) {
                    appendPartWithBytes(k, "image/png", (byte[]) params.get(k), "binary", bos);
                } else {
                    appendPartWithString(k, (String)params.get(k), bos);
                }
            }
            // With an empty map, the body is only the closing delimiter.
            appendBoundaryEnd(bos);

        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String responseString;

        /* Decode received data as UTF-8 string */
        try {
            // UTF-8 is always available on the Java platform, so this catch is not expected to
            // run.
            responseString = new String(response.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }

        /* Return response to caller */
        return Response.success(responseString, getCacheEntry());
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);

    }

    private void appendString(String string, ByteArrayOutputStream bos) throws IOException {
        bos.write(string.getBytes("UTF-8"));
    }

    private void appendPartWithString(String partName, String value, ByteArrayOutputStream bos)
            throws IOException {
        // String parts pass an empty transfer encoding, so no Content-Transfer-Encoding header is
        // written for them.
        appendPartWithBytes(partName, "text/plain", value.getBytes("UTF-8"), "", bos);
    }

    private void appendPartWithBytes(String partName, String partInfo, byte[] value,
            String transferEncoding, ByteArrayOutputStream bos) throws IOException {
        // Append begin marker
        String str = ("\r\n--" + BOUNDARY + "\r\n");
        // Each part starts with CRLF, two dashes and the boundary. The leading CRLF also ends the
        // previous part's body.
        appendString(str, bos);

        // Append part header
        if (partInfo.equals("image/png")) {
            // Image parts get a fixed filename, which marks them as a file upload in the form
            // data.
            str = "Content-Disposition: form-data; name=\"" + partName + "\"; filename=\"user.png\"\r\n";
        } else {
            str = "Content-Disposition: form-data; name=\"" + partName + "\"\r\n";
        }
        appendString(str, bos);

        // Empty header values are skipped rather than written as blank headers.
        if (partInfo.length() > 0) {
            str = "Content-Type: " + partInfo + "\r\n";
            appendString(str, bos);
        }

        if (transferEncoding.length() > 0) {
            str = "Content-Transfer-Encoding: " + transferEncoding + "\r\n";
            appendString(str, bos);
        }

        // Append the part body
        appendString("\r\n", bos);
        // The blank line written just before separates part headers from the body, which is
        // written as raw bytes.
        bos.write(value);
    }

    private void appendBoundaryEnd(ByteArrayOutputStream bos) throws IOException {
        // Write end marker
        String str = ("\r\n--" + BOUNDARY + "--\r\n");
        // The closing delimiter is the boundary followed by two dashes, which tells the server no
        // parts follow.
        appendString(str, bos);
    }

}
