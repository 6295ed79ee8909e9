package com.valterio.pext.model;

/**
 * This is tagged GROUP_NEW_NAME and carries only the inherited GroupOperation fields.
 */
public class GroupNameChangeOperation extends GroupOperation {
    // just a group operation message; its name is used as its type.
}
