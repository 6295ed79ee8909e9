/*
 * Empty subclass whose class identity Message maps to the JSON type GROUP_REMOVED.
 */
package com.valterio.pext.model;

public class GroupRemoveOperation extends GroupOperation {

}
