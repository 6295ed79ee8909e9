/*
 * Pairs an Image with a link; JsonUtil deserializes the nested image object recursively.
 */
package com.valterio.pext.model;

public class Item {
    public Image image;
    public String link;

    public Item() {
    }
}
