/*
 * Rectangle of four floats; JsonUtil reads each JSON number as a double, then narrows it.
 */
package com.valterio.pext.model;

public class Frame {
    public float x;
    public float y;
    public float width;
    public float height;

    public Frame() {

    }
}
