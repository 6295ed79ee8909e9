/*
 * Public-field record; JsonUtil fills resend_options element by element as Strings from a JSON
 * array.
 */
package com.valterio.pext.model;

import java.util.ArrayList;

public class VerificationViewModel {
    public String display_number;

    public int timeout;

    public ArrayList<String> resend_options;

    public String current_method;
}
