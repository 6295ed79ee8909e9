/*
 * Provides a lookup against a fixed set of four phone numbers, while the current-user check is
 * hard-wired to return false.
 */
package com.valterio.pext;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Code specific for testing/developing the app
 */
public class Developer {
    /**
     * A new set is built on every call, so each lookup allocates and fills it again.
     */
    private static Set<Long> phoneNumbers() {
        return Sets.newHashSet(
                15155091500L,
                15159960708L,
                19134169665L,
                16509605788L
        );
    }

    public static boolean isDeveloperPhoneNumber(long phoneNumber) {
        return phoneNumbers().contains(phoneNumber);
    }

    public static boolean isCurrentUserDeveloper() {
        return false;
    }
}
