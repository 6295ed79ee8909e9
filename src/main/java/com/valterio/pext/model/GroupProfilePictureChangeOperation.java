package com.valterio.pext.model;

/**
 * This is mapped to type GROUP_NEW_PROFILE_PIC in the Message type map.
 */
public class GroupProfilePictureChangeOperation extends GroupOperation {
    // just a group operation message; its name is used as its type.
}
