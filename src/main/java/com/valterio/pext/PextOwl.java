/*
 * Returns a fixed phone number constant as a long.
 */
package com.valterio.pext;

public class PextOwl {

    public static long phoneNumber() {
        return 16504198036L;
    }
}
