/*
 * Its two empty nested subclasses let Message map GROUP_ADDED_YOU and GROUP_ADDED_USERS to
 * distinct classes.
 */
package com.valterio.pext.model;

public class GroupAddOperation extends GroupOperation {
    public static class GroupAddYouOperation extends GroupAddOperation {

    }

    public static class GroupAddOthersOperation extends GroupAddOperation {

    }
}
