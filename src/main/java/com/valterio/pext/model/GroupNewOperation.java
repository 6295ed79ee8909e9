/*
 * Empty subclass whose class identity Message maps to the JSON type GROUP_NEW.
 */
package com.valterio.pext.model;

public class GroupNewOperation extends GroupOperation {

}
