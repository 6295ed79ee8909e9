package com.valterio.pext;

/**
 * A mutable wrapper around a primitive int value.
 */
public final class MutableInt {
    /**
     * Public and mutable, so every holder of one instance sees changes made through any reference.
     */
    public int value;
    public MutableInt(int value) {
        this.value = value;
    }
}
