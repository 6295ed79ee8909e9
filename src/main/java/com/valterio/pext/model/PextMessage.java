/*
 * The default message class: Message picks it for type MESSAGE, or when the JSON has no type key.
 */
package com.valterio.pext.model;

import java.util.ArrayList;

public class PextMessage extends Message {

    public String to_phone;

    public String to_country_code;

    public long group_id;

    public Item item;

    public String text;

    public String localization_key;

    public ArrayList<String> hashtags;

    public Frame textFrame;

    public PextMessage() {

    }
}
