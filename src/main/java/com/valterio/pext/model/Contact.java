/*
 * Holds three public fields that JsonUtil sets by matching JSON keys to field names.
 */
package com.valterio.pext.model;

public class Contact {
    public String name;
    public String num;
    public Integer ppid;
}
