/*
 * Group record; JsonUtil fills its users list element by element as Strings from a JSON array.
 */
package com.valterio.pext.model;

import java.util.ArrayList;

public class Group {
    public long id;
    public int ppid;
    public String name;
    public ArrayList<String> users;
}
