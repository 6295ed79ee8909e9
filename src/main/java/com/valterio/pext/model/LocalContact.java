/*
 * Public-field record of the shape JsonUtil's key-to-field mapping works with.
 */
package com.valterio.pext.model;

public class LocalContact {
    public String name;
    public String id;
    public String lookupKey;
    public int phoneNumberLabel;
}
